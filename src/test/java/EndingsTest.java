import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ending (level 1000), and the triggers, gate and chase of section 1 with the closing banner. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingsTest {
    static final int FIRE = -5;

    // The two banner halves close in (frameCounter reaches 120); then a key goes to the main menu.
    static void bannerToMainMenu() throws Exception {
        assertNotNull(((Object[]) GameDriver.world("images"))[7]);
        GameDriver.waitFor("the banner", 10000, () -> Play.num("frameCounter") == 120);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(4);
    }

    static void continueToSection1() throws Exception {
        GameDriver.press(FIRE);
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

    @Test
    public void b_triggersOpenABossWaveThenTheNextWave() throws Exception {
        GameDriver.newGame();
        Play.talkToNpc();
        Play.pick(4);
        Play.pick(0);
        Play.changeStage(1);
        Play.walk(Canvas.UP, "groundY", 210, false);
        Play.walk(Canvas.RIGHT, "posX", 184, true);
        GameDriver.waitFor("the boss wave", 5000, () -> (Boolean) GameDriver.world("bossActive"));
        Play.walk(Canvas.RIGHT, "posX", 254, true);
        GameDriver.waitFor("the next wave", 5000, () -> !(Boolean) GameDriver.world("bossActive"));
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
        assertEquals(1, Play.num("endingType"));
        assertTrue(Play.num("cameraX") >= 224);
        bannerToMainMenu();
    }
}
