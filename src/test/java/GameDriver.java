/*
 * Keeps the one running game for every test. start launches MicroEmulator in this JVM on a 240x320
 * resizable device with in-memory record stores and runs XConnection from target/classes, then
 * keeps the MIDlet's static game canvas. Every other helper goes through game, so start or boot
 * must run first. Fields and methods are reached by name through reflection, and keys are fed by
 * calling the canvas's key handlers directly.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator (the host, as the README's start command does) and drives it
 * by its keys. The MIDlet's classes live in the emulator's class loader, so the game is read
 * through reflection.
 */
public final class GameDriver {
    public static final int LSK = -6;
    public static final int RSK = -7;
    /**
     * Set once by start and never cleared, so later test classes in the same JVM continue the game
     * where the last one left it.
     */
    public static Canvas game;

    public static synchronized void start() throws Exception {
        // A second call returns at once, so boot and the tests can all call start.
        if (game != null) {
            return;
        }
        org.microemu.app.Main.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclasspath", "target/classes", "XConnection"});
        game = (Canvas) get(MIDletBridge.getCurrentMIDlet().getClass(), "game");
    }

    // Starts the MIDlet and answers the boot sound prompt, with sound on or off, up to the menu.
    public static void boot(boolean soundOn) throws Exception {
        start();
        waitState(102);
        waitFor("sound prompt", 10000, () -> {
            Object prompt = get(game, "promptActor");
            return prompt != null && ((Number) call(prompt, "getAnimation")).intValue() == 1;
        });
        press(soundOn ? key(Canvas.FIRE) : RSK);
        waitState(4);
    }

    // From the main menu without a save: 开始游戏 starts stage section 0.
    public static void newGame() throws Exception {
        press(LSK);
        waitState(10);
        waitFor("the hero", 20000, () -> player() != null);
    }

    public static Object player() throws Exception {
        return get(type("Actor"), "player");
    }

    // The top overlay (the last Scene on GameWorld's stack), or null.
    public static Object top() throws Exception {
        return call(game, "getTopScene");
    }

    public static Class<?> type(String name) throws Exception {
        // Loads through the game's class loader, since the same name loaded through the test's
        // loader would give a different Class.
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // The first class up the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // target is an object, or a Class for a static field.
    public static Object get(Object target, String name) throws Exception {
        boolean isStatic = target instanceof Class;
        return field(isStatic ? (Class<?>) target : target.getClass(), name).get(isStatic ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        boolean isStatic = target instanceof Class;
        field(isStatic ? (Class<?>) target : target.getClass(), name).set(isStatic ? null : target, value);
    }

    public static int getInt(Object target, String name) throws Exception {
        // Any Number field (byte, short, int) comes back as an int; a Boolean field throws
        // ClassCastException.
        return ((Number) get(target, name)).intValue();
    }

    public static Object world(String name) throws Exception {
        return get(game.getClass(), name);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        boolean isStatic = target instanceof Class;
        // Matches on name and argument count only, taking the first such method found from the
        // runtime class upward; invoke unboxes the arguments.
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int state() throws Exception {
        return getInt(game, "currentState");
    }

    public static int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    public static void press(int keyCode) throws Exception {
        // One press takes about 240 ms: the key is held for 120 ms, then there is a 120 ms pause
        // before the next key.
        hold(keyCode, 120);
        Thread.sleep(120);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        call(game, "keyPressed", keyCode);
        Thread.sleep(millis);
        call(game, "keyReleased", keyCode);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * The check runs before each sleep, so a check that is already true returns at once; the
     * timeout throws an AssertionError, so it fails the test like an assert.
     */
    public static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static void waitState(int state) throws Exception {
        // A state reached while inTransition is still true does not count.
        waitFor("state " + state, 20000, () -> state() == state && !(Boolean) get(game, "inTransition"));
    }
}
