/*
 * Enters the first level once for the class and runs its tests in name order, since each continues
 * from the state the previous one left: a_ returns to play, b_ restarts the level and c_ leaves
 * for the main menu. pause() opens the pause menu with soft key 1 and waits for screen 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/** In a level, soft key 1 opens the pause menu, whose items do what they name. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    static final int LEFT = -3, FIRE = -5, PAUSE = -6, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
        Emulator.toFirstLevel();
    }

    private static void pause() throws Exception {
        Emulator.key(PAUSE);
        assertTrue("soft key 1 opens the pause menu", Emulator.waitForScreen(14));
    }

    @Test
    public void a_supportLinkSettingsAndAboutThenBackResumes() throws Exception {
        pause();
        int[] items = {112, 82, 111, 73, 87};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], GameCanvas.menuItems[i]);
        }
        // Item 112 is chosen but the pause menu must remain on screen 14.
        Emulator.choose(112);
        assertEquals("the support link leaves the menu as it is", 14, GameCanvas.currentScreen);
        Emulator.opens(82, 15);
        boolean sound = GameCanvas.allSoundsOn;
        // In the settings submenu, item 30 flips allSoundsOn and item 83 opens screen 19; three
        // backs then climb 19, 15, 14 and on to play.
        Emulator.choose(30);
        assertEquals(!sound, GameCanvas.allSoundsOn);
        Emulator.choose(83);
        assertTrue("about", Emulator.waitForScreen(19));
        Emulator.key(BACK);
        assertTrue(Emulator.waitForScreen(15));
        Emulator.key(BACK);
        assertTrue(Emulator.waitForScreen(14));
        Emulator.key(BACK);
        assertTrue("back resumes play", Emulator.waitForScreen(20));
        assertFalse(Emulator.errorOutput(), Emulator.errorOutput().indexOf("Exception") >= 0);
    }

    @Test
    public void b_retryRestoresTheLevel() throws Exception {
        Hero hero = GameCanvas.player;
        int start = hero.posX;
        // The hero is moved 40 units on, so only a real restart puts it back at the recorded
        // start.
        hero.posX += 40 << 8;
        pause();
        Emulator.choose(111);
        // Retry asks for confirmation; LEFT selects answer 1, as on the sound prompt, and FIRE
        // confirms it.
        assertEquals(42, GameCanvas.lastKey);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertTrue(Emulator.waitForScreen(20));
        Thread.sleep(300);
        assertEquals("the level starts over", start, GameCanvas.player.posX);
    }

    @Test
    public void c_mainMenuThroughItsPrompt() throws Exception {
        pause();
        Emulator.choose(73);
        // The main-menu item raises its own prompt, answered the same way.
        assertEquals(113, GameCanvas.lastKey);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertTrue("yes goes to the main menu", Emulator.waitForScreen(6));
    }
}
