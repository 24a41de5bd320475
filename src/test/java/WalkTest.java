/*
 * Plays section 0 with held keys, in name order, from one start made in stage(); each test leaves
 * the hero where the next one expects him. Positions, actions and world values are polled under
 * timeouts. Screen pixels are sampled to see the letterbox.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Section 0 from its start: the two pick-ups by the start, the walls, the camera, the cut scene, a
// dialog holding the hero.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
    @BeforeClass
    public static void stage() throws Exception {
        // Runs once for the class, so the hero's position carries across tests.
        Game.start();
    }

    @Test
    public void a_pickUpsBringThePartnerAndAddScoreAndGold() throws Exception {
        Class<?> actor = GameDriver.type("Actor");
        // Walking left reaches the partner pick-up, and the static partner field is set once it is
        // taken.
        Game.holdUntil(GameDriver.key(Canvas.LEFT), "the partner", () -> GameDriver.get(actor, "partner") != null);
        Object partner = GameDriver.get(actor, "partner");
        int score = Game.world("score");
        int gold = Game.world("gold");
        // The score pick-up adds exactly 100 score and 50 gold.
        Game.holdUntil(GameDriver.key(Canvas.UP), "the score pick-up", () -> Game.world("score") > score);
        assertEquals(score + 100, Game.world("score"));
        assertEquals(gold + 50, Game.world("gold"));

        // The partner copies the hero's moves: each attack is a joint one and uses up a turn.
        Game.down(GameDriver.key(Canvas.RIGHT));
        // The partner copies the walk (action 1) while RIGHT is down; after release the hero is
        // idle (0) before the attack.
        GameDriver.waitFor("the partner walking", 5000, () -> Game.action(partner) == 1);
        Game.up(GameDriver.key(Canvas.RIGHT));
        GameDriver.waitFor("the hero standing", 5000, () -> Game.hero("action") == 0);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        // Fire from idle is the joint attack: hero action 28, and partner action 29 with its timer
        // at 19.
        GameDriver.waitFor("the joint attack", 5000, () -> Game.hero("action") == 28);
        assertEquals(29, Game.action(partner));
        assertEquals(19, Game.get(partner, "actionTimer"));
        // Cutting the partner's timer to 1 shortens the wait for the hero to stand again.
        GameDriver.set(partner, "actionTimer", (short) 1);
        GameDriver.waitFor("the hero standing", 5000, () -> Game.hero("action") == 0);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        // After the second joint attack the static partner field is null again.
        GameDriver.waitFor("the partner gone", 5000, () -> GameDriver.get(actor, "partner") == null);
    }

    @Test
    public void b_wallsStopTheHeroAndTheCameraFollows() throws Exception {
        // Each wall is found by holding the key well past reaching it, then holding it longer and
        // seeing groundY stay the same; the top must be at least 176 and the bottom below 288.
        GameDriver.hold(GameDriver.key(Canvas.UP), 800);
        int top = Game.hero("groundY");
        assertTrue("top " + top, top >= 176);
        GameDriver.hold(GameDriver.key(Canvas.UP), 300);
        assertEquals(top, Game.hero("groundY"));
        Game.holdUntil(GameDriver.key(Canvas.DOWN), "the bottom wall", () -> Game.hero("groundY") > 270);
        GameDriver.hold(GameDriver.key(Canvas.DOWN), 800);
        int bottom = Game.hero("groundY");
        assertTrue("bottom " + bottom, bottom < 288);
        GameDriver.hold(GameDriver.key(Canvas.DOWN), 300);
        assertEquals(bottom, Game.hero("groundY"));

        Game.holdUntil(GameDriver.key(Canvas.RIGHT), "the hero past x 300", () -> Game.hero("posX") > 300);
        // The camera keeps its left edge 120 px behind the hero, going right and back left; for
        // example, the hero at x 310 gives cameraX 190.
        GameDriver.waitFor("the camera on the hero", 5000,
                () -> Game.world("cameraX") == Game.hero("posX") - 120);
        int x = Game.hero("posX");
        Game.holdUntil(GameDriver.key(Canvas.LEFT), "the hero back", () -> Game.hero("posX") < x - 40);
        GameDriver.waitFor("the camera back on the hero", 5000,
                () -> Game.world("cameraX") == Game.hero("posX") - 120);
    }

    @Test
    public void c_cutSceneShowsTheLetterbox() throws Exception {
        // Around the NPC (x 140..180, y 230..250) to its left side, then in from there.
        Game.walkTo(100, 280, () -> Math.abs(Game.hero("posX") - 100) <= 4);
        Game.walkTo(100, 240, () -> Math.abs(Game.hero("groundY") - 240) <= 3);
        // Before the scene this pixel is not black; the letterbox blacks it and one near the
        // bottom.
        assertNotEquals(0, Game.pixel(120, 60));
        Npc.talk();
        Npc.pick(4);
        Npc.pick(5); // Travel, Scene: the NPC's cut scene
        GameDriver.waitFor("the letterbox", 5000, () -> Game.pixel(120, 60) == 0 && Game.pixel(4, 284) == 0);
        GameDriver.press(GameDriver.RSK); // skips its path
        // The return of the choice list is awaited before the bars are checked gone.
        Npc.waitTop("selectIcon");
        GameDriver.waitFor("the letterbox gone", 5000, () -> Game.pixel(120, 60) != 0 && Game.pixel(4, 284) != 0);
    }

    @Test
    public void d_heroHeldByADialogStandsStillUntilAKeyMovesHim() throws Exception {
        Npc.pick(5); // Leave
        GameDriver.waitFor("the unlock", 5000, () -> !Game.is(GameDriver.game, "inputLocked"));
        // Below the NPC (y 230..250), then UP held into it.
        Game.walkTo(160, 280, () -> Math.abs(Game.hero("posX") - 160) <= 4 && Math.abs(Game.hero("groundY") - 280) <= 3);
        Game.down(GameDriver.key(Canvas.UP));
        GameDriver.waitFor("the greeting", 10000, () -> Npc.topIs("shown"));
        // With UP still held for half a second, the dialog keeps the hero at the same depth, and
        // he stays there after the key is released.
        int y = Game.hero("groundY");
        Thread.sleep(500);
        Game.up(GameDriver.key(Canvas.UP));
        assertEquals(y, Game.hero("groundY"));
        Npc.fireUntil("selectIcon");
        Npc.pick(5);
        GameDriver.waitFor("the unlock", 5000, () -> !Game.is(GameDriver.game, "inputLocked"));
        // After the unlock, with no key down, he still stands at that depth; only a new DOWN press
        // moves him.
        Thread.sleep(500);
        assertEquals(y, Game.hero("groundY"));
        Game.holdUntil(GameDriver.key(Canvas.DOWN), "a key moving him again", () -> Game.hero("groundY") > y);
    }
}
