/*
 * Starts the game, checks the sound prompt on screen 3, answers it yes and waits for a clip to
 * start on NullAudioDevice, then opens the main menu on screen 6 and checks its five items and the
 * cursor wrapping at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Test
    public void yesTurnsSoundOnAndConfirmOpensTheMainMenuWhoseCursorWraps() throws Exception {
        Emulator.start();
        assertTrue("the sound prompt", Emulator.waitForScreen(3));
        assertEquals(4, GameCanvas.previousScreen);
        assertTrue("loading finished", GameCanvas.bufferReady);
        assertEquals(28, GameCanvas.lastKey);
        assertEquals(1, GameCanvas.playerMode);
        // RIGHT moves the answer to 0 and LEFT back to 1; FIRE then confirms 1, which turns the
        // sounds on.
        Emulator.key(RIGHT);
        assertEquals(0, GameCanvas.promptAnswer);
        Emulator.key(LEFT);
        assertEquals(1, GameCanvas.promptAnswer);
        Emulator.key(FIRE);
        assertTrue(GameCanvas.allSoundsOn);
        assertTrue((Boolean) Emulator.field("ambientSoundOn"));
        assertFalse(GameCanvas.gameRunning);
        // started counts clip starts, so a positive value shows that the music player actually
        // began playing.
        assertTrue("a player starts", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.musicPlayer != null && NullAudioDevice.started > 0;
            }
        }, 3000));

        Emulator.key(FIRE);
        assertTrue("the main menu", Emulator.waitForScreen(6));
        assertEquals(5, Emulator.field("menuItemCount"));
        int[] items = {256, 76, 83, 82, 254};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], GameCanvas.menuItems[i]);
        }
        assertEquals(0, Emulator.field("menuCursor"));
        Emulator.key(UP);
        assertEquals("up from the first item wraps to the last", 4, Emulator.field("menuCursor"));
        Emulator.key(DOWN);
        assertEquals("down from the last item wraps to the first", 0, Emulator.field("menuCursor"));
        Emulator.key(DOWN);
        assertEquals(1, Emulator.field("menuCursor"));
        // Any exception the emulator printed to standard error, captured by Emulator, fails the
        // test.
        assertFalse(Emulator.errorOutput(), Emulator.errorOutput().indexOf("Exception") >= 0);
    }
}
