import static org.junit.Assert.assertEquals;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// 确定 on the exit splash requests the page that openUrl names and ends the MIDlet.
public class ExitSplashOkTest {
    @Test
    public void okOnTheExitSplashRequestsThePageAndEndsTheMidlet() throws Exception {
        GameDriver.boot(true);
        MenuHelper.watchPlatformRequests();
        // Leaves the exit question (state 100) open, where RSK answers yes.
        ExitTest.confirmExit();
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the exit splash", 5000, () -> GameDriver.state() == 101);
        MenuHelper.press(Canvas.FIRE);
        GameDriver.waitFor("the MIDlet's end", 10000, MenuHelper::destroyed);
        // Exactly one platform request, for the page openUrl names.
        assertEquals(Collections.singletonList("http://portal.example/more/games"), MenuHelper.requests);
    }
}
