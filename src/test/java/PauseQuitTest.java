/*
 * Opens the pause menu in the first level, picks item 87, answers its prompt with LEFT and FIRE,
 * and waits for the game loop to end.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseQuitTest {
    @Test
    public void quitFromThePauseMenuEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Emulator.toFirstLevel();
        Emulator.key(-6);
        assertTrue(Emulator.waitForScreen(14));
        Emulator.choose(87);
        Emulator.key(-3);
        Emulator.key(-5);
        assertTrue("the MIDlet is destroyed", Emulator.waitForEnd());
    }
}
