import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Starts GloftMC4M in MicroEmulator, headless, in this JVM (each test class runs in a JVM of its
 * own), and waits for the game's state.
 */
final class Emulator {
    interface Condition {
        boolean holds();
    }

    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    static void start() throws InterruptedException {
        start("memory");
    }

    /** Starts the game on a record store of the kind given ("memory" or "file"). */
    static void start(final String recordStore) throws InterruptedException {
        System.setErr(new PrintStream(errors, true));
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", recordStore, "--appclassloader", "system", "GloftMC4M", "--propertiesjad", "GloftMC4M.jad"});
            }
        };
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null;
            }
        }, 10000);
    }

    static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Presses and releases a key through the emulator's display, holding it over a frame. */
    static void key(int code) throws InterruptedException {
        hold(code, 200);
    }

    /** Holds a key down for a while. */
    static void hold(int code, long millis) throws InterruptedException {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(250);
    }

    /** From the main menu, starts a new game and enters its first level. */
    static void toFirstLevel() throws Exception {
        choose(256);
        waitForScreen(4);
        waitForLoaded();
        key(-5);
        waitForScreen(20);
        Thread.sleep(500);
    }

    /** Waits for the loading screen to finish its steps. */
    static boolean waitForLoaded() throws InterruptedException {
        boolean loaded = waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.bufferReady;
            }
        }, 15000);
        Thread.sleep(500);
        return loaded;
    }

    static boolean waitForScreen(final int screen) throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentScreen == screen;
            }
        }, 15000);
    }

    /** Reads a static field of GameCanvas that the game keeps private. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Starts the game and answers the sound prompt with no, up to the main menu. */
    static void toMainMenu() throws InterruptedException {
        toMainMenu("memory");
    }

    static void toMainMenu(String recordStore) throws InterruptedException {
        start(recordStore);
        waitForScreen(3);
        key(-4);
        key(-5);
        key(-5);
        waitForScreen(6);
        Thread.sleep(300);
    }

    /** Moves the menu cursor to the row holding id and confirms it. */
    static void choose(int id) throws Exception {
        for (int i = 0; i < 10 && (GameCanvas.menuItems[((Integer) field("menuCursor")).intValue()] & 0xfffffff) != id; i++) {
            key(-2);
        }
        key(-5);
    }

    /** Chooses the menu item id and asserts that it opens screen. */
    static void opens(int id, int screen) throws Exception {
        choose(id);
        org.junit.Assert.assertTrue("item " + id + " opens screen " + screen, waitForScreen(screen));
    }

    /** Waits for the game loop to end, as it does before the MIDlet is destroyed. */
    static boolean waitForEnd() throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                try {
                    return ((Integer) field("loopState")).intValue() == -1;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000);
    }

    static String errorOutput() {
        return errors.toString();
    }
}
