/*
 * Drives the running game through an emulator to check what follows a level: cheat digits end the
 * current level as complete or failed. The tests then check the results screen, the unlocks, the
 * retry menu and the ending text. All tests share one session that the class setup brings to the
 * first level, and they run in name order, so each starts on the level screen the one before left
 * behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat keys, the results and the next level, and the level-failed menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AfterLevelTest {
    static final int LEFT = -3, FIRE = -5, NEXT = -6, POUND = 35;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
        Emulator.toFirstLevel();
    }

    /** # and then 1, 3, 5, 7, 9 open cheat mode, which stays open; a digit and # run that digit's action. */
    private static void cheat(int digit) throws Exception {
        // Cheat mode is opened only once per session, and later calls go straight to the digit.
        if (!((Boolean) Emulator.field("cheatsOpen")).booleanValue()) {
            Emulator.key(POUND);
            int[] open = {'1', '3', '5', '7', '9'};
            for (int i = 0; i < open.length; i++) {
                Emulator.key(open[i]);
            }
            assertEquals("Open Cheat", Emulator.field("cheatMessage"));
        }
        Emulator.key('0' + digit);
        Emulator.key(POUND);
    }

    @Test
    public void a_levelCompleteShowsTheResultsAndGoesOnToTheNextLevel() throws Exception {
        // Digit 8 ends the level as complete and reaches results screen 24.
        cheat(8);
        assertTrue("the results", Emulator.waitForScreen(24));
        assertEquals(1, GameCanvas.levelNumber);
        assertTrue("the next level is unlocked", GameCanvas.enabledFlags[1]);
        assertEquals(2, GameCanvas.unlockedLevels);
        Thread.sleep(1000);
        Emulator.key(NEXT);
        assertTrue("the next level's intro", Emulator.waitForScreen(4));
        assertTrue(Emulator.waitForLoaded());
        Emulator.key(FIRE);
        assertTrue(Emulator.waitForScreen(20));
        Thread.sleep(500);
    }

    @Test
    public void b_levelFailedOffersARetryThatRestartsTheLevel() throws Exception {
        // Digit 9 ends the level as failed; LEFT then FIRE picks retry, which restarts the level
        // with health back at 100.
        cheat(9);
        assertTrue("the level-failed menu", Emulator.waitForScreen(23));
        assertEquals(111, GameCanvas.menuItems[0] & 0xfffffff);
        Emulator.key(FIRE);
        assertEquals(42, GameCanvas.lastKey);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertTrue("retry restarts the level", Emulator.waitForScreen(20));
        Thread.sleep(300);
        assertEquals(100, GameCanvas.player.health);
    }

    @Test
    public void c_afterTheLastLevelTheEndingTextShows() throws Exception {
        // Set to 6 so completing it leads, after NEXT, to ending screen 26 instead of another
        // level's intro screen 4.
        GameCanvas.levelNumber = 6;
        cheat(8);
        assertTrue(Emulator.waitForScreen(24));
        Thread.sleep(1000);
        Emulator.key(NEXT);
        assertTrue("the ending text", Emulator.waitForScreen(26));
    }
}
