/*
 * Checks that answering yes to the quit prompt reached from the main menu destroys the MIDlet, and
 * that the game loop stops counting frames afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void yesToTheQuitPromptEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Emulator.key(MenusTest.BACK);
        Emulator.key(MenusTest.LEFT);
        Emulator.key(MenusTest.FIRE);
        assertTrue("the MIDlet is destroyed", Emulator.waitForEnd());
        int frames = GameCanvas.frameIndex;
        // An unchanged frame count across a full second shows the loop has ended.
        Thread.sleep(1000);
        assertEquals("the loop has stopped", frames, GameCanvas.frameIndex);
    }
}
