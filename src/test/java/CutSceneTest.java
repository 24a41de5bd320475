import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The NPC's "Scene" entry: letterbox (35/36), music and sound (30), camera focus (38), shake (44),
 * background scroll (46), freezing enemies (43/42), 41, a path (29, RSK skips), 31, a walk (27), and
 * the wipe to black (33) and back (34).
 */
public class CutSceneTest {
    private static Object world(String field) throws Exception {
        return GameDriver.world(field);
    }

    private static int flags(Object actor) throws Exception {
        return GameDriver.getInt(actor, "flags");
    }

    private static int x(Object actor) throws Exception {
        return GameDriver.getInt(actor, "posX");
    }

    @Test
    public void sceneEntryRunsTheCutSceneCommands() throws Exception {
        GameDriver.boot(false);
        GameDriver.newGame();
        Npc.talk();
        Object[] objects = (Object[]) world("objects");
        // Fixed slots of this stage: 1 hero, 2 enemy, 3 NPC, 4 director.
        Object hero = objects[1];
        Object enemy = objects[2];
        Object npc = objects[3];
        Object director = objects[4];
        int mapWidth = GameDriver.getInt(GameDriver.game.getClass(), "mapWidth");
        Npc.pick(4);
        Npc.pick(5);
        // Bit 8 is clear at this point, and is set again by the time the path plays.
        GameDriver.waitFor("the enemy unfrozen", 5000, () -> (flags(enemy) & 8) == 0);
        assertTrue((Boolean) world("cutsceneMode"));
        assertEquals(13, world("currentTrack"));
        assertEquals(-1, world("loopCount"));
        assertSame(npc, world("cameraTarget"));
        assertTrue((Boolean) world("shaking"));
        assertEquals(1, world("backgroundScrollMode"));

        // The NPC's first path key is at frame 4: until then the path leaves it where it stands.
        GameDriver.waitFor("the path", 5000, () -> (Boolean) world("pathPlaying") && x(npc) > 170);
        assertSame(director, world("followTarget"));
        assertEquals(8, flags(enemy) & 8);
        // RSK skips the rest of the path, so the NPC lands at its end, x 160.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the walk", 5000, () -> x(hero) < 140);
        assertFalse((Boolean) world("pathPlaying"));
        assertEquals(160, x(npc));
        // Skipping leaves the camera on the director; 31 locked its right edge.
        assertSame(director, world("cameraTarget"));
        // Index 2 is the right edge: below mapWidth means 31 locked it.
        assertTrue(((int[]) world("cameraBounds"))[2] < mapWidth);

        // After the walk, 33 fills the screen with the grid wipe, and the script goes on to 34,
        // whose wipe clears it again; then the script goes on to its end.
        GameDriver.waitFor("the wipe to black", 5000, () -> Game.pixel(120, 160) == 0);
        assertEquals(1, world("transitionDirection"));
        GameDriver.waitFor("the wipe back", 5000, () -> (Integer) world("transitionDirection") == 2
                && !(Boolean) world("transitionActive") && (Integer) world("transitionStep") == 0);
        assertEquals("Shop", Npc.entries()[0]);
        assertEquals(100, x(hero));
        assertFalse((Boolean) world("cutsceneMode"));
        assertEquals(0, world("backgroundScrollMode"));
        assertSame(hero, world("cameraTarget"));
        assertEquals(mapWidth, ((int[]) world("cameraBounds"))[2]);
        assertEquals(0, world("currentTrack"));
        // Track 0 stopped the scene's track 13 on its way in.
        assertNull(((Object[]) world("players"))[13]);
    }
}
