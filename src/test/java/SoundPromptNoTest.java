/*
 * Starts the MIDlet and answers the sound prompt by moving right and firing. Afterwards the game
 * is not running, every sound flag is off, no music player exists, the null audio device was never
 * started, and sound stays off on the next screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptNoTest {
    @Test
    public void noLeavesSoundOff() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForScreen(3));
        Emulator.key(MainMenuTest.RIGHT);
        Emulator.key(MainMenuTest.FIRE);
        assertFalse(GameCanvas.gameRunning);
        assertFalse(GameCanvas.allSoundsOn);
        assertFalse((Boolean) Emulator.field("ambientSoundOn"));
        Thread.sleep(300);
        assertNull("no player starts", GameCanvas.musicPlayer);
        assertEquals(0, NullAudioDevice.started);
        Emulator.key(MainMenuTest.FIRE);
        assertTrue(Emulator.waitForScreen(6));
        assertFalse(GameCanvas.allSoundsOn);
    }
}
