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
        System.setErr(new PrintStream(errors, true));
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftMC4M"});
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

    static String errorOutput() {
        return errors.toString();
    }
}
