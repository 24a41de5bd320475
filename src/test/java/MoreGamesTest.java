/*
 * Opens the fourth main-menu entry (index 3), which shows the question page in state 35, from a
 * fresh boot. The first test leaves it with LSK back to the main menu (state 4). The second
 * installs the platform-request recorder before answering with RSK, so the request is recorded and
 * answered false rather than reaching the host. It then checks that the MIDlet ends with that
 * request recorded, the last image loaded and the game released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 更多游戏: the question page, its way back, and its way out, which ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    @Test
    public void a_theLeftSoftKeyReturnsToTheMenu() throws Exception {
        GameDriver.boot(true);
        MenuHelper.choose(3);
        GameDriver.waitState(35);
        assertEquals("\u66f4\u591a\u6e38\u620f", GameDriver.get(GameDriver.game, "pendingText"));
        GameDriver.press(GameDriver.LSK);
        GameDriver.waitState(4);
    }

    @Test
    public void b_theRightSoftKeyLoadsLastRequestsThePageAndEndsTheGame() throws Exception {
        MenuHelper.watchPlatformRequests();
        MenuHelper.choose(3);
        GameDriver.waitState(35);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the MIDlet's end", 10000, MenuHelper::destroyed);
        // Exactly one request must have been recorded, and nothing else.
        assertEquals(Collections.singletonList("http://portal.example/more/games"), MenuHelper.requests);
        assertNotNull(GameDriver.get(GameDriver.game, "lastImage"));
        assertTrue((Boolean) GameDriver.get(GameDriver.game, "finished"));
        assertNull(GameDriver.get(MenuHelper.midlet().getClass(), "game"));
    }
}
