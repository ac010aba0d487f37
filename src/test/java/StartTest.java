/*
 * Starts the emulator and waits up to ten seconds for screen 2, reached from screen 1. It then
 * needs more than five further frames within five seconds, the first sprite sheet loaded, the loop
 * not suspended and no exception text in the error output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theLoopGoesFromInitToTheLogoAndPaintsIt() throws Exception {
        Emulator.start();
        assertTrue("screen 2 reached", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentScreen == 2;
            }
        }, 10000));
        assertEquals(1, GameCanvas.previousScreen);
        // Kept final so the anonymous condition can read it.
        final int painted = GameCanvas.frameIndex;
        assertTrue("the logo is painted", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.frameIndex > painted + 5;
            }
        }, 5000));
        assertEquals(2, GameCanvas.currentScreen);
        assertNotNull("the logo sheet is loaded", GameCanvas.sprites[0]);
        assertFalse(GameCanvas.suspended);
        assertFalse(Emulator.errorOutput(), Emulator.errorOutput().indexOf("Exception") >= 0);
    }
}
