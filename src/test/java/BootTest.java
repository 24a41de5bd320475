/*
 * Walks the MIDlet from its first screen through the main menu, one step per test, with JUnit
 * running the tests in name order. Each test starts where the last one left the game, because
 * GameDriver.start launches it only once. So a_ must run first, to answer the sound prompt and
 * reach the menu in state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start with sound on, then the main menu's jobs that keep the MIDlet running. No save exists.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    /**
     * Returns the first entry of the game's scrollTextLines array; the help and about tests
     * compare it to tell which page is showing.
     */
    private static String firstLine() throws Exception {
        return ((String[]) GameDriver.get(GameDriver.game, "scrollTextLines"))[0];
    }

    @Test
    public void a_fireAtTheSoundPromptTurnsSoundOnAndOpensTheMenuWithItsMusic() throws Exception {
        GameDriver.start();
        GameDriver.waitState(102);
        // FIRE is sent only once the prompt actor exists and plays animation 1, after state 102 is
        // reached.
        GameDriver.waitFor("the sound prompt", 10000, () -> {
            Object prompt = GameDriver.get(GameDriver.game, "promptActor");
            return prompt != null && ((Number) GameDriver.call(prompt, "getAnimation")).intValue() == 1;
        });
        assertEquals(63, GameDriver.getInt(GameDriver.get(GameDriver.game, "promptActor"), "typeId"));
        assertFalse((Boolean) GameDriver.world("musicOn"));
        MenuHelper.press(Canvas.FIRE);
        GameDriver.waitFor("the loading bar", 10000, () -> (Boolean) GameDriver.get(GameDriver.game, "showLoading")
                && GameDriver.get(GameDriver.game, "loadingActor") != null);
        GameDriver.waitState(4);
        assertTrue((Boolean) GameDriver.world("musicOn"));
        // currentTrack is static on the game's class; the menu plays track 0, which later tests
        // check again with playing(0).
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "currentTrack"));
        assertTrue(MenuHelper.playing(0));
    }

    @Test
    public void b_theMenuCursorWrapsAndContinueDoesNothingWithoutASave() throws Exception {
        assertEquals(0, MenuHelper.cursor());
        MenuHelper.press(Canvas.UP);
        // UP on index 0 wraps to index 6, the last item, and RIGHT on 6 wraps forward to 0.
        GameDriver.waitFor("the cursor on the last item", 5000, () -> MenuHelper.cursor() == 6);
        MenuHelper.press(Canvas.RIGHT);
        GameDriver.waitFor("the cursor back on the first item", 5000, () -> MenuHelper.cursor() == 0);
        MenuHelper.choose(1);
        GameDriver.press(GameDriver.LSK);
        // A fixed wait, as nothing should happen: the game must still be in state 4 with no
        // transition started and continuingGame false.
        Thread.sleep(1000);
        assertEquals(4, GameDriver.state());
        assertFalse((Boolean) GameDriver.get(GameDriver.game, "inTransition"));
        assertFalse((Boolean) GameDriver.get(GameDriver.game, "continuingGame"));
    }

    @Test
    public void c_helpTurnsItsPagesBothWaysAndReturnsToTheMenu() throws Exception {
        MenuHelper.choose(2);
        GameDriver.waitState(6);
        assertEquals("\u6e38\u620f\u7b80\u4ecb", firstLine());
        MenuHelper.press(Canvas.RIGHT);
        // RIGHT twice returns to the first page and LEFT from it shows the last, so the help has
        // two pages and wraps both ways.
        GameDriver.waitFor("the controls page", 5000, () -> firstLine().equals("\u64cd\u4f5c\u5e2e\u52a9"));
        MenuHelper.press(Canvas.RIGHT);
        GameDriver.waitFor("the first page again", 5000, () -> firstLine().equals("\u6e38\u620f\u7b80\u4ecb"));
        MenuHelper.press(Canvas.LEFT);
        GameDriver.waitFor("the last page", 5000, () -> firstLine().equals("\u64cd\u4f5c\u5e2e\u52a9"));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(4);
        assertTrue(MenuHelper.playing(0));
    }

    @Test
    public void d_aboutShowsItsTextAndTheRightSoftKeyReturns() throws Exception {
        MenuHelper.choose(4);
        GameDriver.waitState(5);
        assertTrue(firstLine().startsWith("\u8fd0\u8425\u5546"));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(4);
        assertTrue(MenuHelper.playing(0));
    }

    @Test
    public void e_losingTheScreenPausesTheGameAndItsMusicUntilTheRightSoftKey() throws Exception {
        // Showing a Form in place of the canvas pauses the game and stops its music; putting the
        // canvas back keeps it paused.
        Display display = Display.getDisplay((MIDlet) MenuHelper.midlet());
        display.setCurrent(new Form("call"));
        GameDriver.waitFor("the pause", 5000, () -> (Boolean) GameDriver.get(GameDriver.game, "paused"));
        assertFalse(MenuHelper.playing(0));
        display.setCurrent(GameDriver.game);
        int cursor = MenuHelper.cursor();
        MenuHelper.press(Canvas.DOWN);
        Thread.sleep(500);
        // DOWN while paused must leave the cursor where it was; the RSK press below resumes the
        // game and the menu music.
        assertEquals(cursor, MenuHelper.cursor());
        assertTrue((Boolean) GameDriver.get(GameDriver.game, "paused"));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the game resumed", 5000, () -> !(Boolean) GameDriver.get(GameDriver.game, "paused"));
        assertTrue(MenuHelper.playing(0));
    }

    @Test
    public void f_helpFromTheInGameOptionsReturnsToTheGame() throws Exception {
        MenuHelper.choose(0);
        GameDriver.waitState(10);
        GameDriver.waitFor("the hero", 20000, () -> GameDriver.player() != null);
        Object hero = GameDriver.player();
        GameDriver.press(GameDriver.LSK);
        // LSK in play opens the in-game menu in state 20; UP switches to the options tab, which
        // shows as a new top Scene object.
        GameDriver.waitFor("the in-game menu", 5000, () -> GameDriver.state() == 20 && GameDriver.top() != null);
        Object status = GameDriver.top();
        MenuHelper.press(Canvas.UP);
        GameDriver.waitFor("the options tab", 5000, () -> GameDriver.top() != status);
        MenuHelper.press(Canvas.FIRE);
        MenuHelper.press(Canvas.DOWN);
        // FIRE enters the tab and DOWN moves its selectedIndex to 1, the help option, which the
        // next FIRE opens in state 6.
        GameDriver.waitFor("the help option", 5000, () -> GameDriver.getInt(GameDriver.top(), "selectedIndex") == 1);
        MenuHelper.press(Canvas.FIRE);
        GameDriver.waitState(6);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(10);
        // Returning with RSK to state 10 must keep the same hero object, so the stage was not
        // started again.
        assertSame(hero, GameDriver.player());
    }
}
