/*
 * Walks through the NPC's talk script in name order on one game, which test1 boots: the typed
 * greeting, a choice list, name entry, leaving and the yes/no box. Each test leaves the NPC's top
 * menu open for the next one, except test4, which leaves the talk; test5 then talks again. Results
 * are read from reflected world fields and script variables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The NPC's talk (cmd 11), its choice lists (16, 2, 3), the yes/no box (14), name entry (15) and locking (20/21). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
    private static String shown(Object box) throws Exception {
        return GameDriver.get(box, "shown").toString();
    }

    /**
     * True while the script's lock holds the hero.
     */
    private static boolean locked() throws Exception {
        return (Boolean) GameDriver.world("inputLocked");
    }

    @Test
    public void test1_greetingTypesOutAndFireFinishesAndClosesIt() throws Exception {
        GameDriver.boot(false);
        GameDriver.newGame();
        Object box = Npc.walkIn();
        assertTrue(locked());
        assertEquals("Wang", GameDriver.world("speaker"));
        assertEquals(0, GameDriver.getInt(GameDriver.game.getClass(), "portraitIndex"));
        assertFalse((Boolean) GameDriver.get(box, "rightSide"));
        String line = ((String[]) GameDriver.world("dialogLines"))[0];
        // The line types out over time: its length grows but stays short of the whole line, so the
        // fire below cuts the typing short.
        int typed = shown(box).length();
        GameDriver.waitFor("typing", 5000, () -> shown(box).length() > typed);
        assertTrue(shown(box).length() < line.length());
        // The first fire completes the line and keeps the box on top; the second closes it, and
        // the top menu follows.
        GameDriver.press(Npc.FIRE);
        assertEquals(line, shown(box));
        assertSame(box, GameDriver.top());
        GameDriver.press(Npc.FIRE);
        assertEquals("Shop", Npc.entries()[0]);
    }

    @Test
    public void test2_choiceStoresTheIndexAndTheScriptBranchesOnIt() throws Exception {
        Npc.pick(3);
        // The choice's index, 3 for Shows, is stored in variable 10 before the script branches to
        // the Shows list.
        assertEquals(3, Npc.var(10));
        assertEquals("Story", Npc.entries()[0]);
        // The right soft key leaves the list with 5, the index of its Back row, in variable 11,
        // and the script returns to the top menu.
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitFor("the top menu", 5000, () -> "Shop".equals(Npc.entries()[0]));
        assertEquals(5, Npc.var(11));
    }

    @Test
    public void test3_nameEntryStoresSavesAndDialogsUseTheName() throws Exception {
        // Errands, then Name: the game pauses and a form takes the display, holding the default
        // name and allowing at most 6 characters.
        Npc.pick(2);
        Npc.pick(3);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        GameDriver.waitFor("the form", 10000, () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        TextField field = (TextField) form.get(0);
        assertEquals("请输入名字", form.getTitle());
        assertEquals("艾亚", field.getString());
        assertEquals(6, field.getMaxSize());
        assertTrue((Boolean) GameDriver.get(GameDriver.game, "paused"));
        // An empty name is refused: OK leaves the form on the display.
        field.setString("");
        GameDriver.call(midlet, "commandAction", GameDriver.get(midlet, "okCommand"), form);
        assertSame(form, display.getCurrent());
        field.setString("Bob");
        // OK is sent through the MIDlet's own commandAction. A valid name returns the display to
        // the game, unpauses it and writes the name as the first UTF string of record 1 in GFXZ0.
        GameDriver.call(midlet, "commandAction", GameDriver.get(midlet, "okCommand"), form);
        GameDriver.waitFor("the game", 10000, () -> display.getCurrent() == GameDriver.game);
        assertFalse((Boolean) GameDriver.get(GameDriver.game, "paused"));
        assertEquals("Bob", GameDriver.world("playerName"));
        RecordStore store = RecordStore.openRecordStore("GFXZ0", false);
        assertEquals("Bob", new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
        store.closeRecordStore();

        // The script goes on to the hero's own words: two pages, portrait 1 on the right.
        Object box = Npc.waitTop("shown");
        assertEquals("Bob", GameDriver.world("speaker"));
        assertTrue((Boolean) GameDriver.get(box, "rightSide"));
        assertEquals(1, GameDriver.getInt(GameDriver.game.getClass(), "portraitIndex"));
        String[] lines = (String[]) GameDriver.world("dialogLines");
        // The script's text holds the default name; the entered name stands in its place, and the
        // text is split into four lines.
        assertArrayEquals(new String[] {"So my name is Bob.", "I will remember it.", "Glad to meet you.", "Good luck, Bob!"}, lines);
        // One fire shows the third line; a second turns to page 1 at its first line; fireUntil
        // keeps pressing until the choice list's selectIcon is back.
        GameDriver.press(Npc.FIRE);
        assertEquals(lines[2], shown(box));
        GameDriver.press(Npc.FIRE);
        assertEquals(1, GameDriver.getInt(GameDriver.game.getClass(), "dialogPage"));
        assertEquals(0, GameDriver.getInt(box, "pageLine"));
        Npc.fireUntil("selectIcon");
        assertEquals("Shop", Npc.entries()[0]);
    }

    @Test
    public void test4_leaveUnlocksTheHero() throws Exception {
        // Leave (row 5) unlocks the hero, and holding LEFT then moves him more than 30 px.
        Npc.pick(5);
        GameDriver.waitFor("the unlock", 5000, () -> !locked());
        Object hero = GameDriver.player();
        int x = GameDriver.getInt(hero, "posX");
        Npc.holdUntil(Canvas.LEFT, "the hero to walk out", () -> GameDriver.getInt(hero, "posX") < x - 30);
    }

    /**
     * Variable 12 is preset to 7, so the 0 after a no shows that the box wrote it.
     */
    @Test
    public void test5_yesNoStoresTheAnswer() throws Exception {
        ((short[]) GameDriver.world("variables"))[12] = 7;
        Npc.talk();
        // Travel, then Entry 1, which asks before going; the right soft key says no, and the
        // script returns to the top menu.
        Npc.pick(4);
        Npc.pick(1);
        assertEquals("确认吗?", Npc.notice());
        GameDriver.press(GameDriver.RSK);
        assertEquals("Shop", Npc.entries()[0]);
        assertEquals(0, Npc.var(12));
        Npc.pick(4);
        Npc.pick(1);
        Npc.notice();
        // Fire says yes, and variable 12 becomes 1.
        GameDriver.press(Npc.FIRE);
        GameDriver.waitFor("yes", 5000, () -> Npc.var(12) == 1);
    }
}
