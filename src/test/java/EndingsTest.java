/*
 * Plays the game to its end screens, one route per test, with JUnit running the tests in name
 * order so each test continues the game the last one left. a_ reaches the ending through the NPC's
 * menu, and b_ starts anew and fights two trigger waves. c_ ends section 1 three ways, each time
 * through state 34 and the banner back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ending (level 1000), and the triggers and their waves, gate and chase of section 1 with the closing banner. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingsTest {
    /**
     * A raw key code handed straight to press, where other tests ask the canvas with
     * GameDriver.key(Canvas.FIRE).
     */
    static final int FIRE = -5;

    // The two banner halves close in (frameCounter reaches 120); then a key goes to the main menu.
    static void bannerToMainMenu() throws Exception {
        // Image slot 7 must already be loaded when the banner starts; the RSK press is sent only
        // after frameCounter has counted to 120.
        assertNotNull(((Object[]) GameDriver.world("images"))[7]);
        GameDriver.waitFor("the banner", 10000, () -> Play.num("frameCounter") == 120);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(4);
    }

    static void continueToSection1() throws Exception {
        GameDriver.press(FIRE);
        // From the menu, FIRE goes back into play; the wait allows 30 seconds for Play.settled to
        // hold with currentSection at 1.
        GameDriver.waitFor("section 1", 30000, () -> Play.settled() && Play.num("currentSection") == 1);
    }

    @Test
    public void a_stageChangeToLevel1000ShowsTheEnding() throws Exception {
        GameDriver.boot(false);
        GameDriver.newGame();
        Play.talkToNpc();
        Play.pick(4);
        Play.pick(2);
        GameDriver.press(FIRE);
        GameDriver.waitState(8);
        bannerToMainMenu();
    }

    // The wave's enemy comes to its start and fights the hero; its defeat flashes and slows the game once.
    static void beatTheWave(int slot, int startX, boolean boss) throws Exception {
        Object enemy = Game.object(slot);
        // The enemy counts as arrived once its flag 16 clears. It is then placed in front of the
        // hero again on every poll, first until the hero loses health and then while FIRE is
        // pressed until flag 4 is set.
        GameDriver.waitFor("the wave's enemy", 5000, () -> !Game.flag(enemy, 16));
        assertEquals(startX, Game.get(enemy, "posX"));
        int health = Game.hero("health");
        GameDriver.waitFor("its blow", 20000, () -> {
            Game.enemyInFront(enemy);
            return Game.hero("health") < health;
        });
        Game.pressUntil(FIRE, "its defeat", () -> {
            Game.enemyInFront(enemy);
            return Game.flag(enemy, 4);
        });
        assertEquals(boss, GameDriver.world("bossActive"));
        GameDriver.waitFor("the flash", 3000, () -> GameDriver.world("flashImage") != null);
        long flash = System.currentTimeMillis();
        GameDriver.waitFor("the flash over", 10000, () -> GameDriver.world("flashImage") == null);
        // The flash must last at least 1.5 seconds and must not come back within half a second
        // after it ends.
        assertTrue(System.currentTimeMillis() - flash >= 1500);
        Thread.sleep(500);
        assertNull(GameDriver.world("flashImage"));
    }

    @Test
    public void b_triggersBringABossWaveThenTheNextWave() throws Exception {
        GameDriver.newGame();
        Play.talkToNpc();
        Play.pick(4);
        Play.pick(0);
        Play.changeStage(1);
        Play.walk(Canvas.UP, "groundY", 210, false);
        Play.walk(Canvas.RIGHT, "posX", 184, true);
        GameDriver.waitFor("the boss wave", 5000, () -> (Boolean) GameDriver.world("bossActive"));
        // While the boss wave in slot 8 fights, slot 9 still has flag 16 set; it comes in once the
        // hero walks on to x 254.
        assertTrue(Game.flag(Game.object(9), 16));
        beatTheWave(8, 260, true);
        Play.walk(Canvas.RIGHT, "posX", 254, true);
        GameDriver.waitFor("the next wave", 5000, () -> !(Boolean) GameDriver.world("bossActive"));
        beatTheWave(9, 330, false);
        assertEquals(10, GameDriver.state());
    }

    @Test
    public void c_theLevelEndsAtTheTopTriggerTheGateAndTheChase() throws Exception {
        Play.walk(Canvas.UP, "groundY", 190, false);
        Play.walk(Canvas.RIGHT, "posX", 300, true);
        GameDriver.waitState(34);
        bannerToMainMenu();

        continueToSection1();
        Play.walk(Canvas.DOWN, "groundY", 274, true);
        Play.walk(Canvas.RIGHT, "posX", 284, true);
        Play.talkUntil(5, 14);
        GameDriver.press(FIRE);
        GameDriver.waitState(34);
        bannerToMainMenu();

        continueToSection1();
        assertFalse(Play.num("endingType") == 1);
        Play.walk(Canvas.UP, "groundY", 210, false);
        Play.walk(Canvas.RIGHT, "posX", 344, true);
        GameDriver.waitState(34);
        // endingType is not 1 before the third route and is 1 after it, and by then the camera has
        // scrolled to x 224 or more.
        assertEquals(1, Play.num("endingType"));
        assertTrue(Play.num("cameraX") >= 224);
        bannerToMainMenu();
    }
}
