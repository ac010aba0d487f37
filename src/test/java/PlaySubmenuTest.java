/*
 * Shares one emulator between its two tests, run in name order. a_ starts a new game through the
 * play submenu with items 76 then 75, enters level 0 and goes back through the pause menu's item
 * 73 to screen 6, which b_ needs as its start. b_ then opens the level list with item 47 and
 * confirms its first row, which leads to the intro of level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play submenu starts a new game, and the level list starts the level it confirms. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaySubmenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    @Test
    public void a_newGameLoadsTheFirstLevel() throws Exception {
        Emulator.opens(76, 7);
        Emulator.opens(75, 4);
        assertEquals(20, GameCanvas.nextScreen);
        assertEquals(0, GameCanvas.levelNumber);
        assertTrue(Emulator.waitForLoaded());
        Emulator.key(-5);
        assertTrue(Emulator.waitForScreen(20));
        Thread.sleep(300);
        Emulator.key(-6);
        assertTrue(Emulator.waitForScreen(14));
        Emulator.choose(73);
        // LEFT then FIRE answers yes to the prompt of item 73.
        Emulator.key(-3);
        Emulator.key(-5);
        assertTrue(Emulator.waitForScreen(6));
    }

    @Test
    public void b_theLevelListStartsTheConfirmedLevel() throws Exception {
        Emulator.opens(76, 7);
        Emulator.opens(47, 8);
        Emulator.key(-5);
        assertTrue("the level's intro", Emulator.waitForScreen(4));
        assertEquals(20, GameCanvas.nextScreen);
        assertEquals(0, GameCanvas.levelNumber);
    }
}
