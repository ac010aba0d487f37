/*
 * Starts RestartRun in fresh JVMs that share one temporary user home, so the file record store
 * left by one run is what the next run reads. A check on the empty home gives the default state,
 * then a play run changes it, and a second check must print the saved state.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** Progress and settings survive closing the MIDlet and starting it again on a file record store. */
public class RestartTest {
    /**
     * Starts a headless child JVM with this JVM's java binary and class path and with user.home
     * set to the given directory. Standard error is merged into the output, which is read to the
     * end before waitFor so the child never blocks on a full pipe.
     */
    private static String run(File home, String step) throws Exception {
        ProcessBuilder b = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
            "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "RestartRun", step});
        b.redirectErrorStream(true);
        Process p = b.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer out = new StringBuffer();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            out.append(line).append('\n');
        }
        p.waitFor();
        return out.toString();
    }

    @Test
    public void theDifficultyTheUnlockedLevelAndTheMenuSurviveARestart() throws Exception {
        // createTempFile only supplies a unique name; the file is deleted and a directory of that
        // name takes its place as the home.
        File home = File.createTempFile("gloft", "home");
        home.delete();
        home.mkdirs();
        String fresh = run(home, "check");
        assertTrue(fresh, fresh.indexOf("difficulty=0 unlocked=1 level2=false first=256") >= 0);
        assertTrue(fresh, fresh.indexOf("opens chapter 0") >= 0);
        run(home, "play");
        String after = run(home, "check");
        assertTrue(after, after.indexOf("difficulty=2 unlocked=2 level2=true first=109") >= 0);
        assertTrue("continue opens the saved chapter", after.indexOf("opens chapter 1") >= 0);
    }
}
