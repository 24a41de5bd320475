import javax.microedition.lcdui.Canvas;

/** Walks the hero to the stage's NPC and drives the overlays its script opens. */
public final class Npc {
    public static final int FIRE = -5;

    // Overlays are anonymous Scenes; each kind is told by a field only it declares.
    public static boolean topIs(String field) throws Exception {
        Object s = GameDriver.top();
        if (s != null) {
            for (java.lang.reflect.Field f : s.getClass().getDeclaredFields()) {
                if (f.getName().equals(field)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Object waitTop(String field) throws Exception {
        GameDriver.waitFor("overlay with " + field, 20000, () -> topIs(field));
        return GameDriver.top();
    }

    // Holds a key until the check holds.
    public static void holdUntil(int gameAction, String what, GameDriver.Check check) throws Exception {
        // The game's key handlers are called directly, so the key stays down between them. The
        // finally block releases it even when the wait fails, so a held key cannot carry over into
        // later steps.
        GameDriver.call(GameDriver.game, "keyPressed", GameDriver.key(gameAction));
        try {
            GameDriver.waitFor(what, 20000, check);
        } finally {
            GameDriver.call(GameDriver.game, "keyReleased", GameDriver.key(gameAction));
        }
    }

    // From outside the NPC's bounds, walks right into them; returns the greeting (a dialog declares shown).
    public static Object walkIn() throws Exception {
        holdUntil(Canvas.RIGHT, "the greeting", () -> topIs("shown"));
        return GameDriver.top();
    }

    // Walks in, answers the greeting and waits for the top menu (a choice list declares selectIcon).
    public static void talk() throws Exception {
        walkIn();
        fireUntil("selectIcon");
    }

    public static void fireUntil(String field) throws Exception {
        // FIRE is pressed only while the target is absent, at most once per poll, so it never
        // presses past the target.
        GameDriver.waitFor("FIRE to reach " + field, 20000, () -> {
            if (!topIs(field)) {
                GameDriver.press(FIRE);
            }
            return topIs(field);
        });
    }

    // In a choice list: DOWN k times, then FIRE.
    public static void pick(int k) throws Exception {
        Object list = waitTop("selectIcon");
        for (int i = 0; i < k; i++) {
            GameDriver.press(GameDriver.key(Canvas.DOWN));
        }
        // Waits for the cursor before FIRE, since DOWN presses take effect asynchronously.
        GameDriver.waitFor("cursor " + k, 5000, () -> GameDriver.getInt(list, "selectedIndex") == k);
        GameDriver.press(FIRE);
        // Waits for the list to go, so the next waitTop does not match this same list.
        GameDriver.waitFor("the list to close", 5000, () -> GameDriver.top() != list);
    }

    // The entries of the choice list on top.
    public static String[] entries() throws Exception {
        // The labels are a local captured by the anonymous list class.
        return (String[]) GameDriver.get(waitTop("selectIcon"), "val$rowLabels");
    }

    public static int var(int v) throws Exception {
        return ((short[]) GameDriver.world("variables"))[v];
    }

    // The text of the notice box (Screens.showMessageBox) on top.
    public static String notice() throws Exception {
        return (String) GameDriver.get(waitTop("multiline"), "text");
    }
}
