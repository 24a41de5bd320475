import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void fireAtTheSoundPromptTurnsSoundOnAndOpensTheMenu() throws Exception {
        GameDriver.boot(true);
        assertTrue((Boolean) GameDriver.world("musicOn"));
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "currentTrack"));
        Object[] players = (Object[]) GameDriver.world("players");
        assertEquals(400, ((Number) GameDriver.call(players[0], "getState")).intValue());
    }
}
