/*
 * Checks both answers to the exit question, in name order on one running game. a_ boots with sound
 * on and answers no with FIRE, back to the menu. b_ answers yes with RSK, reaches the splash in
 * state 101 and leaves it with RSK, which ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 退出游戏: the confirmation, its 否, and 是 then 退出 on the splash, which ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    /**
     * Picks menu item 6 and waits for state 100, the question.
     */
    static void confirmExit() throws Exception {
        MenuHelper.choose(6);
        GameDriver.waitFor("the exit question", 5000, () -> GameDriver.state() == 100);
    }

    @Test
    public void a_noReturnsToTheMenuWithItsMusic() throws Exception {
        GameDriver.boot(true);
        confirmExit();
        MenuHelper.press(Canvas.FIRE);
        GameDriver.waitState(4);
        assertTrue(MenuHelper.playing(0));
    }

    @Test
    public void b_yesShowsTheSplashAndExitThereEndsTheMidlet() throws Exception {
        MenuHelper.watchPlatformRequests();
        confirmExit();
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the exit splash", 5000, () -> GameDriver.state() == 101);
        assertNotNull(GameDriver.get(GameDriver.game, "lastImage"));
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the MIDlet's end", 10000, MenuHelper::destroyed);
        assertTrue((Boolean) GameDriver.get(GameDriver.game, "finished"));
        // Leaving by RSK sets finished and sends no platform request.
        assertEquals(0, MenuHelper.requests.size());
    }
}
