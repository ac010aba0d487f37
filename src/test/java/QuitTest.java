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
        assertTrue("the MIDlet is destroyed", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ((Integer) Emulator.field("fpsCounter")).intValue() == -1;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000));
        int frames = GameCanvas.frameIndex;
        Thread.sleep(1000);
        assertEquals("the loop has stopped", frames, GameCanvas.frameIndex);
    }
}
