import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Section 0 from its start: the two pick-ups by the start, the walls, the camera, the cut scene.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
    @BeforeClass
    public static void stage() throws Exception {
        Play.start();
    }

    @Test
    public void a_pickUpsBringThePartnerAndAddScoreAndGold() throws Exception {
        Class<?> actor = GameDriver.type("Actor");
        Play.holdUntil(Play.key(Canvas.LEFT), "the partner", () -> GameDriver.get(actor, "partner") != null);
        Object partner = GameDriver.get(actor, "partner");
        int score = Play.world("score");
        int gold = Play.world("gold");
        Play.holdUntil(Play.key(Canvas.UP), "the score pick-up", () -> Play.world("score") > score);
        assertEquals(score + 100, Play.world("score"));
        assertEquals(gold + 50, Play.world("gold"));

        // The partner copies the hero's moves: each attack is a joint one and uses up a turn.
        Play.down(Play.key(Canvas.RIGHT));
        GameDriver.waitFor("the partner walking", 5000, () -> Play.action(partner) == 1);
        Play.up(Play.key(Canvas.RIGHT));
        GameDriver.waitFor("the hero standing", 5000, () -> Play.hero("action") == 0);
        GameDriver.press(Play.key(Canvas.FIRE));
        GameDriver.waitFor("the joint attack", 5000, () -> Play.hero("action") == 28);
        assertEquals(29, Play.action(partner));
        assertEquals(19, Play.get(partner, "actionTimer"));
        GameDriver.set(partner, "actionTimer", (short) 1);
        GameDriver.waitFor("the hero standing", 5000, () -> Play.hero("action") == 0);
        GameDriver.press(Play.key(Canvas.FIRE));
        GameDriver.waitFor("the partner gone", 5000, () -> GameDriver.get(actor, "partner") == null);
    }

    @Test
    public void b_wallsStopTheHeroAndTheCameraFollows() throws Exception {
        GameDriver.hold(Play.key(Canvas.UP), 800);
        int top = Play.hero("groundY");
        assertTrue("top " + top, top >= 176);
        GameDriver.hold(Play.key(Canvas.UP), 300);
        assertEquals(top, Play.hero("groundY"));
        Play.holdUntil(Play.key(Canvas.DOWN), "the bottom wall", () -> Play.hero("groundY") > 270);
        GameDriver.hold(Play.key(Canvas.DOWN), 800);
        int bottom = Play.hero("groundY");
        assertTrue("bottom " + bottom, bottom < 288);
        GameDriver.hold(Play.key(Canvas.DOWN), 300);
        assertEquals(bottom, Play.hero("groundY"));

        Play.holdUntil(Play.key(Canvas.RIGHT), "the hero past x 300", () -> Play.hero("posX") > 300);
        GameDriver.waitFor("the camera on the hero", 5000,
                () -> Play.world("cameraX") == Play.hero("posX") - 120);
        int x = Play.hero("posX");
        Play.holdUntil(Play.key(Canvas.LEFT), "the hero back", () -> Play.hero("posX") < x - 40);
        GameDriver.waitFor("the camera back on the hero", 5000,
                () -> Play.world("cameraX") == Play.hero("posX") - 120);
    }

    @Test
    public void c_cutSceneShowsTheLetterbox() throws Exception {
        int seen = Play.pixel(120, 60);
        assertNotEquals(0, seen);
        Play.walkTo(440, 180, () -> Play.is(GameDriver.game, "cutsceneMode"));
        GameDriver.waitFor("the letterbox", 5000, () -> Play.pixel(120, 60) == 0 && Play.pixel(4, 284) == 0);
        assertTrue(Play.is(GameDriver.game, "inputLocked"));
        GameDriver.waitFor("the cut scene's end", 10000, () -> !Play.is(GameDriver.game, "cutsceneMode"));
        GameDriver.waitFor("the letterbox gone", 5000, () -> Play.pixel(120, 60) != 0);
        assertTrue(!Play.is(GameDriver.game, "inputLocked"));
    }
}
