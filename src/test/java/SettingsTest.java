/*
 * The tests run in name order and share one booted game, so each one starts where the last one
 * stopped, mostly on the main menu (state 4). Game state is read through GameDriver's reflective
 * getters. Each step that depends on the game polls a condition under a timeout rather than
 * sleeping. The sound option is byte 0 of the world's optionBytes. A save writes it to the
 * GFXZoption record store, and the settings screen (state 7) shows the saved value again when it
 * is reopened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start with sound off, the settings, a new game, a save made in the game (the NPC's travel to
// entry 1 of section 0 saves on the scene change), and a new game over that save.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * Option byte 0 as the settings hold it: in b_ the value 0 goes with track 0 playing and 1
     * with it stopped.
     */
    private static int sound() throws Exception {
        return ((byte[]) GameDriver.world("optionBytes"))[0];
    }

    private static boolean musicOn() throws Exception {
        return (Boolean) GameDriver.world("musicOn");
    }

    /**
     * Polls for up to 5 s instead of reading the byte once right after the key press.
     */
    private static void waitSound(int value) throws Exception {
        GameDriver.waitFor("sound option " + value, 5000, () -> sound() == value);
    }

    // Moves the cursor of the list on top down to the row and chooses it.
    private static void pick(int row) throws Exception {
        GameDriver.waitFor("a list", 10000, () -> GameDriver.top() != null);
        Object list = GameDriver.top();
        // Only DOWN is pressed, at most six times, and the loop stops once the cursor is on the
        // row; if six presses never reach it, the wait below fails after 5 s instead of looping
        // on.
        for (int i = 0; i < 6 && GameDriver.getInt(list, "selectedIndex") != row; i++) {
            MenuHelper.press(Canvas.DOWN);
        }
        GameDriver.waitFor("row " + row, 5000, () -> GameDriver.getInt(list, "selectedIndex") == row);
        MenuHelper.press(Canvas.FIRE);
        // Waits until the chosen list has left the top, so the next pick does not act on it again.
        GameDriver.waitFor("the list closed", 5000, () -> GameDriver.top() != list);
    }

    private static byte[] record(String store) throws Exception {
        // With false the store is opened without being created, so a missing store throws rather
        // than reading an empty new one; the finally closes it even when getRecord throws.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_theRightSoftKeyAtTheSoundPromptTurnsSoundOff() throws Exception {
        // boot(false) starts the game with false as its argument; afterwards no music is on, the
        // static currentTrack is 0 and track 0 is not playing.
        GameDriver.boot(false);
        assertFalse(musicOn());
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "currentTrack"));
        assertFalse(MenuHelper.playing(0));
    }

    @Test
    public void b_settingsSwitchTheSoundAndTheMusicFollowsAtOnce() throws Exception {
        MenuHelper.choose(5);
        GameDriver.waitState(7);
        assertEquals(0, sound());
        // Each horizontal press flips the option whatever its direction: LEFT turns 0 to 1, RIGHT
        // turns 1 to 0 and then 0 to 1 again, and track 0 starts and stops at once.
        MenuHelper.press(Canvas.LEFT);
        waitSound(1);
        assertFalse(musicOn());
        MenuHelper.press(Canvas.RIGHT);
        waitSound(0);
        assertTrue(MenuHelper.playing(0));
        MenuHelper.press(Canvas.RIGHT);
        waitSound(1);
        assertFalse(MenuHelper.playing(0));
        // The right soft key leaves for the main menu (state 4) with the option at 1, so the music
        // stays off there.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(4);
        assertFalse(musicOn());
        assertFalse(MenuHelper.playing(0));
    }

    @Test
    public void c_aNewGameWithoutASaveStartsSectionZeroWithTheNewGameValues() throws Exception {
        // Before any save, saveExists is false and the static gold is 0; a new game (row 0) sets
        // 500 gold, two free combo-skill uses, section 0 and a hero with 500 health.
        assertFalse((Boolean) GameDriver.get(GameDriver.game, "saveExists"));
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "gold"));
        MenuHelper.choose(0);
        GameDriver.waitState(10);
        GameDriver.waitFor("the hero", 20000, () -> GameDriver.player() != null);
        assertEquals(500, GameDriver.getInt(GameDriver.game.getClass(), "gold"));
        assertEquals(2, GameDriver.getInt(GameDriver.game.getClass(), "freeComboSkillUses"));
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "currentSection"));
        assertEquals(500, GameDriver.getInt(GameDriver.player(), "health"));
    }

    @Test
    public void d_theSaveStoresTheSoundOptionAndTheSettingsReadItBack() throws Exception {
        // keyPressed and keyReleased are called directly, so RIGHT stays down until the NPC's
        // greeting is on top.
        GameDriver.call(GameDriver.game, "keyPressed", GameDriver.key(Canvas.RIGHT));
        GameDriver.waitFor("the NPC's greeting", 20000, () -> GameDriver.top() != null);
        GameDriver.call(GameDriver.game, "keyReleased", GameDriver.key(Canvas.RIGHT));
        Object greeting = GameDriver.top();
        // Fire is pressed up to five times until the greeting leaves the top.
        for (int i = 0; i < 5 && GameDriver.top() == greeting; i++) {
            MenuHelper.press(Canvas.FIRE);
        }
        pick(4); // Travel
        pick(1); // Entry 1
        pick(0); // the yes/no box: fire is yes
        // listRecordStores returns null while no store exists, so that is checked before the list
        // is searched.
        GameDriver.waitFor("the save", 30000, () -> RecordStore.listRecordStores() != null
                && Arrays.asList(RecordStore.listRecordStores()).contains("GFXZoption"));
        // The saved option is 1, the value b_ left.
        assertArrayEquals(new byte[] {1}, record("GFXZoption"));
        GameDriver.waitState(10);
        // The left soft key opens the in-game menu, and UP replaces its first list with the
        // options tab.
        GameDriver.press(GameDriver.LSK);
        GameDriver.waitFor("the in-game menu", 5000, () -> GameDriver.top() != null);
        Object status = GameDriver.top();
        MenuHelper.press(Canvas.UP);
        GameDriver.waitFor("the options tab", 5000, () -> GameDriver.top() != status);
        MenuHelper.press(Canvas.FIRE);
        pick(3); // 回主菜单
        GameDriver.waitState(4);
        assertEquals(1, MenuHelper.cursor());
        MenuHelper.choose(5);
        GameDriver.waitState(7);
        // The option is set to 0 and the screen is left; when it is reopened it shows 1 again, the
        // value from the save.
        MenuHelper.press(Canvas.LEFT);
        waitSound(0);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(4);
        MenuHelper.choose(5);
        GameDriver.waitState(7);
        assertEquals(1, sound());
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitState(4);
    }

    @Test
    public void e_aNewGameOverTheSaveAsksFirst() throws Exception {
        // With a save present, row 0 asks first: a scene titled newGame goes on top.
        MenuHelper.choose(0);
        GameDriver.waitFor("the question", 5000, () -> GameDriver.top() != null);
        assertEquals("newGame", GameDriver.get(GameDriver.top(), "title"));
        // The right soft key answers no: the question closes, and half a second later the menu is
        // still in state 4 with no transition started.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the question closed", 5000, () -> GameDriver.top() == null);
        Thread.sleep(500);
        assertEquals(4, GameDriver.state());
        assertFalse((Boolean) GameDriver.get(GameDriver.game, "inTransition"));
        MenuHelper.press(Canvas.FIRE);
        GameDriver.waitFor("the question", 5000, () -> GameDriver.top() != null);
        // The left soft key answers yes, and the new game starts in sub-section 0 even though the
        // save was made at entry 1.
        GameDriver.press(GameDriver.LSK);
        GameDriver.waitState(10);
        GameDriver.waitFor("the hero", 20000, () -> GameDriver.player() != null);
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "currentSub"));
    }
}
