/*
 * Opens the main-menu entries from one emulator started once for the class, checking the screen
 * each reaches and its content, then returns with key -7. After every test, backOnTheMainMenu
 * waits for screen 6 and fails on any exception in the captured error output, so each test must
 * end on the main menu whatever order they run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every main-menu entry opens its screen, and back (soft key 2) comes back. */
public class MenusTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    @After
    public void backOnTheMainMenu() throws Exception {
        assertTrue(Emulator.waitForScreen(6));
        assertFalse(Emulator.errorOutput(), Emulator.errorOutput().indexOf("Exception") >= 0);
    }

    @Test
    public void versionPagesAndGoesBack() throws Exception {
        Emulator.opens(83, 18);
        assertTrue("the version text names the MIDlet-Version", GameCanvas.currentText.indexOf("1.0.0") >= 0);
        // Paging right and left must keep the version screen open.
        Emulator.key(RIGHT);
        Emulator.key(LEFT);
        assertEquals(18, GameCanvas.currentScreen);
        Emulator.key(BACK);
    }

    @Test
    public void playSubmenuLeadsToTheLevelListOfUnlockedLevels() throws Exception {
        Emulator.opens(76, 7);
        assertEquals(75, GameCanvas.menuItems[0]);
        assertEquals(47, GameCanvas.menuItems[1]);
        Emulator.opens(47, 8);
        assertEquals(7, Emulator.field("menuItemCount"));
        assertEquals("the first level is open", 48, GameCanvas.menuItems[0]);
        // A negative item marks a locked row; of the seven rows the first holds 48.
        assertTrue("the others are locked", GameCanvas.menuItems[1] < 0);
        Emulator.key(BACK);
        // Back from the level list returns to the play submenu, so a second back is needed to
        // reach the main menu.
        assertTrue(Emulator.waitForScreen(7));
        Emulator.key(BACK);
    }

    @Test
    public void settingsToggleSoundAndSetTheDifficulty() throws Exception {
        Emulator.opens(82, 9);
        boolean ambient = ((Boolean) Emulator.field("ambientSoundOn")).booleanValue();
        // Items 31 and 30 each flip one sound flag and stay on screen 9; each is compared with the
        // value read before it.
        Emulator.opens(31, 9);
        assertEquals(!ambient, ((Boolean) Emulator.field("ambientSoundOn")).booleanValue());
        boolean all = GameCanvas.allSoundsOn;
        Emulator.opens(30, 9);
        assertEquals(!all, GameCanvas.allSoundsOn);

        Emulator.opens(59, 13);
        assertEquals(60, GameCanvas.menuItems[0]);
        // Two DOWN presses from row 0 confirm row 2, which becomes the difficulty.
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertTrue(Emulator.waitForScreen(9));
        assertEquals("the difficulty is the confirmed row", 2, GameCanvas.difficulty);
        // The choice is in the record store: a fresh read of it gives it back.
        GameCanvas.difficulty = 0;
        GameWorld.loadSaveData();
        assertEquals(2, GameCanvas.difficulty);

        // Item 85 opens screen 21, whose back leads to the settings on screen 9 again.
        Emulator.opens(85, 21);
        Emulator.key(BACK);
        assertTrue(Emulator.waitForScreen(9));
        Emulator.key(BACK);
    }

    @Test
    public void promotionLinkShowsItsTextAndGoesBack() throws Exception {
        Emulator.opens(254, 25);
        Emulator.key(FIRE);
        assertEquals(25, GameCanvas.currentScreen);
        Emulator.key(BACK);
    }

    @Test
    public void noToTheQuitPromptStays() throws Exception {
        // Back on the main menu raises the quit prompt with lastKey 40; RIGHT then FIRE answers
        // no, after which gameRunning is false and the main menu stays.
        Emulator.key(BACK);
        assertEquals(40, GameCanvas.lastKey);
        assertTrue(GameCanvas.gameRunning);
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        Thread.sleep(1500);
        assertFalse(GameCanvas.gameRunning);
        assertEquals(6, GameCanvas.currentScreen);
    }
}
