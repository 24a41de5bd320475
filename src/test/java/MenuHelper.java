import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * What the start and main-menu tests share: menu choice by keys, the music check, and a watch on
 * the MIDlet's end that keeps its platform requests from reaching the host.
 */
final class MenuHelper {
    /**
     * Thread-safe, because the MIDlet's thread adds to it while the test thread reads it.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    // Puts a recorder between the MIDlet and the emulator: platform requests are recorded and
    // answered false, everything else goes on to the emulator.
    static void watchPlatformRequests() throws Exception {
        // Replaces the bridge's static emulator, so every call the MIDlet makes to the host goes
        // through the proxy.
        Field f = MIDletBridge.class.getDeclaredField("emulator");
        f.setAccessible(true);
        MicroEmulator host = (MicroEmulator) f.get(null);
        f.set(null, Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        return false;
                    }
                    try {
                        return method.invoke(host, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the exception so callers see the emulator's own exception, not
                        // the reflection wrapper.
                        throw e.getCause();
                    }
                }));
    }

    static Object midlet() throws Exception {
        return GameDriver.get(GameDriver.game, "connection");
    }

    // The MIDlet has called notifyDestroyed.
    static boolean destroyed() throws Exception {
        return (Boolean) GameDriver.get(midlet(), "destroyed");
    }

    static boolean playing(int track) throws Exception {
        Object player = ((Object[]) GameDriver.world("players"))[track];
        // 400 is Player.STARTED. A null entry means the track has no player.
        return player != null && ((Number) GameDriver.call(player, "getState")).intValue() == 400;
    }

    static void press(int gameAction) throws Exception {
        GameDriver.press(GameDriver.key(gameAction));
    }

    static int cursor() throws Exception {
        return GameDriver.getInt(GameDriver.game, "menuCursor");
    }

    // Moves the main menu cursor down to the item and chooses it with fire.
    static void choose(int item) throws Exception {
        // Each DOWN waits for the cursor to move so no press is lost. The limit of 7 stops the
        // loop when the item is never reached.
        for (int i = 0; i < 7 && cursor() != item; i++) {
            int before = cursor();
            press(Canvas.DOWN);
            GameDriver.waitFor("the menu cursor", 5000, () -> cursor() != before);
        }
        press(Canvas.FIRE);
    }

}
