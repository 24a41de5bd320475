/*
 * Checks each stage change on the new hero object and on the save that Play.Save.read() returns.
 * The tests share one game in name order. a_ boots it and changes the entry point within section
 * 0, b_ moves to section 1, c_ starts a new game over the save and d_ continues from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage changes by script command 37, their autosave, and new game / continue over that save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageFlowTest {
    /**
     * A raw key code passed to press as it is, unlike the Canvas game actions, which go through
     * GameDriver.key.
     */
    static final int FIRE = -5;

    // The NPC's Errands -> Gift: a sword, and five red potions equipped.
    static void gift() throws Exception {
        Play.pick(2);
        Play.pick(0);
        Play.talkUntil(Play.NPC, 16);
    }

    @Test
    public void a_entryPointWithinTheSectionPlacesAndSavesTheHero() throws Exception {
        GameDriver.boot(false);
        // No save exists yet, so fire on the row below the first leaves the main menu in place,
        // checked half a second later.
        assertNull(Play.Save.read());
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(FIRE);
        Thread.sleep(500);
        assertEquals(4, GameDriver.state());
        assertFalse((Boolean) GameDriver.get(GameDriver.game, "inTransition"));
        GameDriver.press(GameDriver.key(Canvas.UP));
        GameDriver.newGame();
        Play.talkToNpc();
        gift();
        Object before = GameDriver.player();
        int[][] items = Play.heroItems();
        // Travel, then Entry 1; the GO command for that row carries x 400, y 240 and 1 as its last
        // argument, and the new hero shows that as flag 1.
        Play.pick(4);
        Play.pick(1);
        Play.changeStage(0);

        Object hero = GameDriver.player();
        // The change builds a new hero object but carries the items over.
        assertNotSame(before, hero);
        assertEquals(400, Play.hero("posX"));
        assertEquals(240, Play.hero("groundY"));
        assertTrue((Boolean) GameDriver.call(hero, "hasFlag", 1));
        assertEquals(1, Play.num("currentSub"));
        assertArrayEquals(items, Play.heroItems());
        Play.Save save = Play.Save.read();
        assertEquals(0, save.section);
        assertEquals(1, save.sub);
        assertEquals(400, save.x);
        assertEquals(240, save.y);
    }

    @Test
    public void b_stageChangeKeepsTheHeroLoadsTheSectionAndSaves() throws Exception {
        Play.talkToNpc();
        Object before = GameDriver.player();
        int[] stats = Play.heroStats();
        int[][] items = Play.heroItems();
        Play.pick(4);
        Play.pick(0);
        // Section 1 places its own hero at x 40, while stats, items and equipment come from the
        // old hero.
        Play.changeStage(1);

        assertNotSame(before, GameDriver.player());
        assertEquals(40, Play.hero("posX"));
        assertEquals(240, Play.hero("groundY"));
        assertArrayEquals(stats, Play.heroStats());
        assertArrayEquals(items, Play.heroItems());
        // Only slot 3 is filled, from the gift's equipped potions.
        assertArrayEquals(new int[] {-1, -1, -1, 3, -1, -1}, Play.heroSlots());
        Play.Save save = Play.Save.read();
        assertEquals(1, save.section);
        // A change of section saves x as -1, unlike the entry-point change in a_, which saved 400.
        assertEquals(-1, save.x);
        assertArrayEquals(stats, save.stats);
        assertArrayEquals(items, save.items);
        assertEquals(Play.num("gold"), save.gold);
    }

    @Test
    public void c_newGameOverTheSaveAsksFirstThenStartsAfresh() throws Exception {
        // The cursor starts on row 1 when a save exists, so UP selects row 0; the first question
        // is answered no with the right soft key and the second yes with fire.
        Play.toMainMenu();
        assertTrue((Boolean) GameDriver.get(GameDriver.game, "saveExists"));
        GameDriver.press(GameDriver.key(Canvas.UP));
        GameDriver.press(FIRE);
        GameDriver.waitFor("the question", 5000, () -> GameDriver.call(GameDriver.game, "getTopScene") != null);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the answer no", 5000, () -> GameDriver.call(GameDriver.game, "getTopScene") == null);
        assertEquals(4, GameDriver.state());
        GameDriver.press(FIRE);
        GameDriver.waitFor("the question", 5000, () -> GameDriver.call(GameDriver.game, "getTopScene") != null);
        GameDriver.press(FIRE);
        GameDriver.waitFor("section 0", 30000, () -> Play.settled() && Play.num("currentSection") == 0);

        // The new game starts from section 0's values: the hero at x 80, 500 gold, no items and
        // the gift flag (variable 13) at 0, while the save still holds section 1.
        assertEquals(80, Play.hero("posX"));
        assertEquals(500, Play.num("gold"));
        assertEquals(0, Play.heroItems().length);
        assertEquals(0, ((short[]) GameDriver.world("variables"))[13]);
        assertEquals(1, Play.Save.read().section);
    }

    @Test
    public void d_continueLoadsTheSavedGame() throws Exception {
        Play.toMainMenu();
        // With a save present, the main menu opens on row 1, and fire there continues the game.
        assertEquals(1, GameDriver.getInt(GameDriver.game, "menuCursor"));
        assertTrue((Boolean) GameDriver.get(GameDriver.game, "saveExists"));
        Play.Save save = Play.Save.read();
        GameDriver.press(FIRE);
        GameDriver.waitFor("section 1", 30000, () -> Play.settled() && Play.num("currentSection") == 1);

        assertEquals(save.name, GameDriver.world("playerName"));
        assertArrayEquals(save.stats, Play.heroStats());
        assertEquals(save.gold, Play.num("gold"));
        assertArrayEquals(save.items, Play.heroItems());
        assertArrayEquals(save.slots, Play.heroSlots());
        Object hero = GameDriver.player();
        // Equipment slot 3 must be the same object as inventory entry 1, not an equal copy.
        assertSame(GameDriver.call(GameDriver.get(hero, "inventory"), "getEntry", 1), ((Object[]) GameDriver.get(hero, "equipment"))[3]);
        short[] variables = (short[]) GameDriver.world("variables");
        // Variable 13, set by the gift, comes back from the save.
        assertEquals(1, variables[13]);
        for (int i = 0; i < variables.length; i++) {
            if (i != 2 && (i < 50 || i > 69)) {     // the level's load sets 2 and clears 50..69
                assertEquals("variable " + i, save.variables[i], variables[i]);
            }
        }
    }
}
