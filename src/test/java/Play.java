import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/** Key sequences on the shipped street, and the saved game record, for the stage-flow tests. */
final class Play {
    static final int NPC = 3;

    static int num(String staticField) throws Exception {
        return ((Number) GameDriver.world(staticField)).intValue();
    }

    static int hero(String field) throws Exception {
        return GameDriver.getInt(GameDriver.player(), field);
    }

    static boolean settled() throws Exception {
        // Settled means state 10, no transition running, and a hero present.
        return GameDriver.state() == 10 && !(Boolean) GameDriver.get(GameDriver.game, "inTransition")
                && GameDriver.player() != null;
    }

    // Opcode of the command the actor in the slot waits on, or -1.
    static int waitingOn(int slot) throws Exception {
        Object[] objects = (Object[]) GameDriver.world("objects");
        // Gives -1 while not settled, so callers never read the actors mid-load.
        Object a = objects == null || !settled() ? null : objects[slot];
        if (a == null || !(Boolean) GameDriver.get(a, "scriptRunning") || !(Boolean) GameDriver.get(a, "scriptWaiting")) {
            return -1;
        }
        short[][][] scripts = (short[][][]) GameDriver.world("scripts");
        // The first short of the command at scriptPos is its opcode.
        return scripts[GameDriver.getInt(a, "scriptIndex")][GameDriver.getInt(a, "scriptPos")][0];
    }

    // Holds the key until the hero's field reaches the mark (from below when up, else from above),
    // or the scene changes.
    static void walk(int gameAction, String field, int mark, boolean up) throws Exception {
        GameDriver.call(GameDriver.game, "keyPressed", GameDriver.key(gameAction));
        try {
            GameDriver.waitFor(field + " " + mark, 20000,
                    () -> !settled() || (up ? hero(field) >= mark : hero(field) <= mark));
        } finally {
            GameDriver.call(GameDriver.game, "keyReleased", GameDriver.key(gameAction));
        }
    }

    // Presses FIRE through the actor's dialog pages and notices until it waits on the command.
    static void talkUntil(int slot, int opcode) throws Exception {
        GameDriver.waitFor("command " + opcode, 15000, () -> {
            int on = waitingOn(slot);
            // FIRE is pressed only at these three commands. At any other command FIRE could pick a
            // menu entry.
            if (on == 11 || on == 56 || on == 57) {
                GameDriver.press(GameDriver.key(Canvas.FIRE));
            }
            return waitingOn(slot) == opcode;
        });
    }

    // Walks into the NPC of section 0 (bounds x 140..180) from either side, up to its top menu.
    static void talkToNpc() throws Exception {
        // From the left it stops at the left edge, 140. From the right it stops at the right edge,
        // 180.
        if (hero("posX") < 140) {
            walk(Canvas.RIGHT, "posX", 140, true);
        } else {
            walk(Canvas.LEFT, "posX", 180, false);
        }
        // The NPC first waits on 11 (the greeting), then on 16 (the top menu).
        GameDriver.waitFor("the greeting", 10000, () -> waitingOn(NPC) == 11);
        talkUntil(NPC, 16);
    }

    // Picks entry k of the NPC's list and waits until its script waits again or the scene changes.
    static void pick(int k) throws Exception {
        Object npc = ((Object[]) GameDriver.world("objects"))[NPC];
        // Reading scriptPos first lets the wait tell that the script moved on, not that it is
        // still waiting on the old list.
        int before = GameDriver.getInt(npc, "scriptPos");
        for (int i = 0; i < k; i++) {
            GameDriver.press(GameDriver.key(Canvas.DOWN));
        }
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.waitFor("the NPC's next command", 10000, () -> !settled()
                || GameDriver.getInt(npc, "scriptPos") != before && waitingOn(NPC) != -1);
    }

    // Answers the stage change's yes/no with yes and waits through the loading bar.
    static void changeStage(int section) throws Exception {
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        // Waits for the loading bar first, otherwise the old section could look settled before
        // loading has begun.
        GameDriver.waitFor("the loading bar", 10000, () -> GameDriver.get(GameDriver.game, "loadingActor") != null);
        GameDriver.waitFor("section " + section, 30000, () -> settled() && num("currentSection") == section);
    }

    // In-game menu: status tab, UP to the options tab, FIRE into its list, 回主菜单 (entry 3).
    static void toMainMenu() throws Exception {
        GameDriver.press(GameDriver.LSK);
        GameDriver.waitState(20);
        GameDriver.press(GameDriver.key(Canvas.UP));
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.key(Canvas.DOWN));
        }
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.waitState(4);
    }

    /** The record "GFXZ0" as formats.md §15 lays it out; null fields when there is none. */
    static final class Save {
        String name;
        int sub, section, x, y, gold;
        int[] stats = new int[12];
        int[][] items;                  // kind, count, equipped
        int[] slots;
        short[] variables;

        static Save read() throws Exception {
            byte[] b;
            try {
                // A missing store throws, and read then returns null.
                RecordStore s = RecordStore.openRecordStore("GFXZ0", false);
                b = s.getRecord(1);
                s.closeRecordStore();
            } catch (Exception e) {
                return null;
            }
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
            Save r = new Save();
            r.name = d.readUTF();
            d.readShort();
            r.sub = d.readShort();
            r.section = d.readShort();
            r.x = d.readShort();
            r.y = d.readShort();
            // Twelve ints in the order of STATS below.
            for (int i = 0; i < 12; i++) {
                r.stats[i] = d.readInt();
            }
            r.gold = d.readInt();
            // Fourteen bytes that the tests do not read.
            d.skipBytes(8 + 6);
            r.items = new int[d.readShort()][];
            for (int i = 0; i < r.items.length; i++) {
                // Each row is {kind, count, equipped}, the same shape heroItems builds so the two
                // can be compared.
                r.items[i] = new int[] {d.readShort(), d.readShort(), d.readBoolean() ? 1 : 0};
            }
            r.slots = new int[d.readShort()];
            for (int i = 0; i < r.slots.length; i++) {
                r.slots[i] = d.readShort();
            }
            r.variables = new short[d.readShort()];
            for (int i = 0; i < r.variables.length; i++) {
                r.variables[i] = d.readShort();
            }
            return r;
        }
    }

    // The hero's 12 saved stats, in the record's order.
    static final String[] STATS = {"strength", "technique", "agility", "charm", "rank", "heroAttack", "skillPoints",
            "heroDefense", "health", "energy", "maxHealth", "maxEnergy"};

    static int[] heroStats() throws Exception {
        int[] v = new int[12];
        for (int i = 0; i < 12; i++) {
            v[i] = hero(STATS[i]);
        }
        return v;
    }

    // The hero's inventory as {kind, count, equipped} rows, and its slots as kinds (-1 empty).
    static int[][] heroItems() throws Exception {
        Object list = GameDriver.get(GameDriver.player(), "inventory");
        int[][] rows = new int[GameDriver.getInt(list, "size")][];
        for (int i = 0; i < rows.length; i++) {
            Object u = GameDriver.call(list, "getEntry", i);
            rows[i] = new int[] {GameDriver.getInt(u, "itemId"), GameDriver.getInt(u, "quantity"),
                    (Boolean) GameDriver.get(u, "equipped") ? 1 : 0};
        }
        return rows;
    }

    static int[] heroSlots() throws Exception {
        Object[] slots = (Object[]) GameDriver.get(GameDriver.player(), "equipment");
        int[] kinds = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            kinds[i] = slots[i] == null ? -1 : GameDriver.getInt(slots[i], "itemId");
        }
        return kinds;
    }
}
