/*
 * Drives the NPC's talk menu to run each show and checks the result through reflected fields. The
 * tests run in name order on one game: test1 boots and starts it. Each test then leaves the NPC's
 * top menu open for the next one, and each checks this by finding "Shop" as the first entry once
 * its show is over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The controls tutorial (cmd 18), the tally (17), narration (12), title cards (51/52) and notices (13/55). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShowsTest {
    private static int hero(String field) throws Exception {
        return GameDriver.getInt(GameDriver.player(), field);
    }

    @Test
    public void test1_tutorialWaitsForEachKeyAndPlaysTheMove() throws Exception {
        GameDriver.boot(false);
        GameDriver.newGame();
        Npc.talk();
        Npc.pick(2);
        Npc.pick(1);
        // Errands (row 2), then Tutorial (row 1); the scene on top that has a phase field is the
        // tutorial.
        Object tutorial = Npc.waitTop("phase");
        int x = hero("posX");
        // A key out of turn: '4' at phase 0 neither advances the tutorial nor moves the hero,
        // because the first key expected is '2'.
        GameDriver.press('4');
        assertEquals(0, GameDriver.getInt(tutorial, "phase"));
        assertEquals(x, hero("posX"));
        // Digit, then the way the hero goes: x or depth (groundY), -1 or +1.
        int[][] moves = {{'2', 0, -1}, {'4', 1, -1}, {'6', 1, 1}, {'8', 0, 1}};
        for (int step = 0; step < moves.length; step++) {
            int[] m = moves[step];
            String axis = m[1] == 1 ? "posX" : "groundY";
            int from = hero(axis);
            int phase = step + 1;
            GameDriver.press(m[0]);
            // A step counts as done once phase equals step + 1 and the tutorial no longer waits;
            // the move is then checked by its sign only, so '2' must lower groundY.
            GameDriver.waitFor("move " + (char) m[0], 5000,
                    () -> GameDriver.getInt(tutorial, "phase") == phase && !(Boolean) GameDriver.get(tutorial, "waiting"));
            assertEquals(m[2], Integer.signum(hero(axis) - from));
        }
        // The actions are brief and the main thread is blocked in waits, so a second thread
        // samples the hero's animation every 10 ms; a concurrent set lets it add values while the
        // main thread reads them.
        Set<Integer> actions = new ConcurrentSkipListSet<>();
        Thread watch = new Thread(() -> {
            try {
                // The thread ends either on the interrupted flag or when sleep throws
                // InterruptedException, which the catch swallows.
                while (!Thread.interrupted()) {
                    actions.add(((Number) GameDriver.call(GameDriver.player(), "getAnimation")).intValue());
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // interrupted: done
            }
        });
        watch.start();
        int phase = 4;
        // Fire and the diagonals take phases 5 to 9; the wait also ends once no scene with a phase
        // field is on top, since the last key closes the tutorial.
        for (int key : new int[] {Npc.FIRE, '3', '1', '7', '9'}) {
            GameDriver.press(key);
            int next = ++phase;
            GameDriver.waitFor("step " + next, 5000, () -> !Npc.topIs("phase")
                    || GameDriver.getInt(tutorial, "phase") == next && !(Boolean) GameDriver.get(tutorial, "waiting"));
        }
        watch.interrupt();
        // Each key must have played its animation at least once, so 3, 14, 24, 22 and 18 must all
        // be among the sampled values.
        assertTrue(actions.toString(), actions.containsAll(Arrays.asList(3, 14, 24, 22, 18)));
        assertEquals("Shop", Npc.entries()[0]);
    }

    @Test
    public void test2_tutorialRightSoftKeySkipsIt() throws Exception {
        Npc.pick(2);
        Npc.pick(1);
        Npc.waitTop("phase");
        // The right soft key at the first step goes straight back to the top menu.
        GameDriver.press(GameDriver.RSK);
        assertEquals("Shop", Npc.entries()[0]);
    }

    @Test
    public void test3_tallyCountsTheBonusIntoTheScore() throws Exception {
        Class<?> world = GameDriver.game.getClass();
        // maxCombo and score are static fields; setting them makes the expected total exact.
        GameDriver.set(world, "maxCombo", 3);
        GameDriver.set(world, "score", 1000);
        int health = hero("health");
        Npc.pick(2);
        Npc.pick(2);
        Object tally = Npc.waitTop("baseScore");
        // The first fire brings the count to frame 100 or beyond, and the second closes the tally.
        GameDriver.press(Npc.FIRE);
        assertTrue(GameDriver.getInt(tally, "frame") >= 100);
        GameDriver.press(Npc.FIRE);
        assertEquals("Shop", Npc.entries()[0]);
        // The score gains 20000, plus 100 per health point and 100 per combo. With 500 health this
        // would be 1000 + 20000 + 50000 + 300 = 71300. maxCombo is then reset to 0.
        assertEquals(1000 + 20000 + health * 100 + 3 * 100, GameDriver.getInt(world, "score"));
        assertEquals(0, GameDriver.getInt(world, "maxCombo"));
    }

    @Test
    public void test4_narrationHidesTheWorldAndLeftSoftKeyEndsIt() throws Exception {
        Npc.pick(3);
        Npc.pick(0);
        Object pages = Npc.waitTop("bottomIndex");
        // The story pages hold the two texts with an empty line before and after them.
        assertArrayEquals(new String[] {"", "Long ago...", "The story begins here.", ""}, (String[]) GameDriver.get(pages, "lines"));
        assertTrue((Boolean) GameDriver.get(GameDriver.type("Screens"), "textPagesActive"));
        // While the pages show, every slot of the world's players array is null.
        for (Object player : (Object[]) GameDriver.world("players")) {
            assertNull(player);
        }
        GameDriver.press(GameDriver.LSK);
        assertEquals("Shop", Npc.entries()[0]);
        assertFalse((Boolean) GameDriver.get(GameDriver.type("Screens"), "textPagesActive"));
    }

    @Test
    public void test5_titleCardsPlayTheirAnimationAndResume() throws Exception {
        for (int card = 1; card <= 2; card++) {
            Npc.pick(3);
            Npc.pick(card);
            Object scene = Npc.waitTop("clearSlots");
            Object actor = GameDriver.get(scene, "actor");
            // Each card is played by an actor of type 22, and frame image 1 is loaded while it
            // runs.
            assertEquals(22, GameDriver.getInt(actor, "typeId"));
            assertNotNull(((Object[]) GameDriver.world("frameImages"))[1]);
            // Every sprite element is patched: field 9 becomes the card number, and field 5 is 10
            // only for card 2.
            for (short[] element : (short[][]) GameDriver.get(GameDriver.get(actor, "spriteData"), "elements")) {
                assertEquals(card, element[9]);
                assertEquals(card == 2, element[5] == 10);
            }
            assertEquals("Shop", Npc.entries()[0]);
            // Once the menu is back, frame image 1 is null again.
            assertNull(((Object[]) GameDriver.world("frameImages"))[1]);
        }
    }

    @Test
    public void test6_noticeAndBannerShowOverTheGameAndCloseThemselves() throws Exception {
        Object game = GameDriver.game;
        int[][] shows = {{3, 13}, {4, 55}};
        for (int[] show : shows) {
            Npc.pick(3);
            // Rows 3 and 4 show a notice (type 13) and a banner (type 55). The menu returns at
            // once while the message stays over the game, and the message closes by itself within
            // 15 s.
            Npc.pick(show[0]);
            assertEquals("Shop", Npc.entries()[0]);
            assertTrue((Boolean) GameDriver.get(game, "messageShown"));
            assertEquals(show[1], GameDriver.getInt(game, "messageType"));
            assertEquals("News", GameDriver.get(game, "messageText"));
            GameDriver.waitFor("the notice to close", 15000, () -> !(Boolean) GameDriver.get(game, "messageShown"));
        }
    }
}
