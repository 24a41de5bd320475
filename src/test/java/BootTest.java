import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BootTest {
    @Test
    public void fireAtTheSoundPromptTurnsSoundOnAndOpensTheMenu() throws Exception {
        GameDriver.start();
        GameDriver.waitState(102);
        GameDriver.waitFor("prompt waiting", 10000, () -> {
            Object prompt = GameDriver.get(GameDriver.game, "promptActor");
            return prompt != null && ((Number) GameDriver.call(prompt, "getAction")).intValue() == 1;
        });
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.waitState(4);
        assertTrue((Boolean) GameDriver.world("musicOn"));
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "currentTrack"));
        Object[] players = (Object[]) GameDriver.world("players");
        assertEquals(400, ((Number) GameDriver.call(players[0], "getState")).intValue());
    }
}
