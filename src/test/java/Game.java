import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;

// Helpers for the gameplay tests: the stage, the hero, keys held until something happens, the screen.
final class Game {
    /**
     * MIDP's KEY_STAR and KEY_POUND.
     */
    static final int STAR = 42, HASH = 35;

    // The main menu's 开始游戏, up to the first updated frame of stage section 0.
    static void start() throws Exception {
        GameDriver.boot(false);
        GameDriver.newGame();
    }

    static Class<?> actors() throws Exception {
        return GameDriver.type("Actor");
    }

    static Object hero() throws Exception {
        return GameDriver.player();
    }

    static int hero(String field) throws Exception {
        return GameDriver.getInt(hero(), field);
    }

    static void setHero(String field, int value) throws Exception {
        // The fields are short, and reflection will not narrow an Integer, so the value is boxed
        // as a Short.
        GameDriver.set(hero(), field, (short) value);
    }

    static int get(Object target, String field) throws Exception {
        return GameDriver.getInt(target, field);
    }

    static boolean is(Object target, String field) throws Exception {
        return (Boolean) GameDriver.get(target, field);
    }

    static int action(Object actor) throws Exception {
        return ((Number) GameDriver.call(actor, "getAnimation")).intValue();
    }

    static Object object(int slot) throws Exception {
        return ((Object[]) GameDriver.world("objects"))[slot];
    }

    static boolean flag(Object actor, int bit) throws Exception {
        return (Boolean) GameDriver.call(actor, "hasFlag", bit);
    }

    static int world(String field) throws Exception {
        return ((Number) GameDriver.world(field)).intValue();
    }

    // The open overlay has these fields (each panel is an anonymous Scene, told by its own fields).
    static boolean topHas(String fields) throws Exception {
        // A NullPointerException means there is no overlay open.
        try {
            for (String f : fields.split(" ")) {
                GameDriver.get(GameDriver.top(), f);
            }
            return true;
        } catch (NoSuchFieldException | NullPointerException e) {
            return false;
        }
    }

    static void down(int keyCode) throws Exception {
        GameDriver.call(GameDriver.game, "keyPressed", keyCode);
    }

    static void up(int keyCode) throws Exception {
        GameDriver.call(GameDriver.game, "keyReleased", keyCode);
    }

    static void holdUntil(int keyCode, String what, GameDriver.Check done) throws Exception {
        down(keyCode);
        try {
            GameDriver.waitFor(what, 15000, done);
        } finally {
            up(keyCode);
        }
        // Waits until the release is taken too, so the next step starts with no key held.
        settle();
    }

    // The game takes one queued key change a tick: waits until it has taken them all.
    static void settle() throws Exception {
        // The queue is empty when head equals tail.
        GameDriver.waitFor("the keys taken", 5000, () -> world("queueHead") == world("queueTail"));
    }

    /**
     * The check runs before each press; each press takes about 240 ms.
     */
    static void pressUntil(int keyCode, String what, GameDriver.Check done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            GameDriver.press(keyCode);
        }
    }

    // Puts the enemy 20 px in front of the hero, on his lane, as script command 23 would.
    static void enemyInFront(Object enemy) throws Exception {
        // With bit 1 set the hero faces left, so his front is at -20.
        GameDriver.set(enemy, "posX", hero("posX") + (flag(hero(), 1) ? -20 : 20));
        GameDriver.set(enemy, "groundY", hero("groundY"));
        GameDriver.set(enemy, "posY", hero("groundY"));
    }

    // Walks the hero onto a point: depth first, then across.
    static void walkTo(int x, int y, GameDriver.Check done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.ok() && System.currentTimeMillis() < end) {
            int dx = x - hero("posX");
            int dy = y - hero("groundY");
            // Depth within 3 px first, then across within 4 px; 0 means on the spot.
            int k = Math.abs(dy) > 3 ? GameDriver.key(dy < 0 ? Canvas.UP : Canvas.DOWN)
                    : Math.abs(dx) > 4 ? GameDriver.key(dx < 0 ? Canvas.LEFT : Canvas.RIGHT) : 0;
            if (k == 0) {
                Thread.sleep(50);
            } else {
                // Short holds, each taken before the next distance is measured.
                GameDriver.hold(k, 60);
                settle();
            }
        }
        // After the 20 s loop, a timeout here names the point that was never reached.
        GameDriver.waitFor("the hero at " + x + "," + y, 1000, done);
    }

    static int pixel(int x, int y) throws Exception {
        int[] px = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return px[0] & 0xFFFFFF;
    }

    static int imagePixel(int id, int x, int y) throws Exception {
        int[] px = new int[1];
        ((Image) GameDriver.call(GameDriver.game.getClass(), "getImage", id)).getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    // The screen shows value (at least n digits) in digit strip image id, cells cell px wide, its
    // digits step px apart from x, y.
    static boolean shows(int id, int cell, int value, int n, int x, int y, int step) throws Exception {
        // Pads to n digits, e.g. 42 with n 4 gives "0042"; longer values print in full.
        String digits = String.format("%0" + n + "d", value);
        for (int i = 0; i < digits.length(); i++) {
            // Digit d sits at d * cell in the strip; both sides are sampled 2 px into the cell.
            if (pixel(x + i * step + 2, y + 2) != imagePixel(id, (digits.charAt(i) - '0') * cell + 2, 2)) {
                return false;
            }
        }
        return true;
    }

    // The screen shows the item's icon (image 18) at x, y.
    static boolean icon(Object item, int x, int y) throws Exception {
        int frame = get(item, "iconFrame");
        // 18 px cells, 5 per row: frame 7 is column 2, row 1, sampled at (45, 27).
        return pixel(x + 9, y + 9) == imagePixel(18, frame % 5 * 18 + 9, frame / 5 * 18 + 9);
    }
}
