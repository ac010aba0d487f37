/*
 * Tests the save record, the level save and the MIDlet's pause and resume. The tests run in name
 * order and share the game's static state: the main menu is reached once before all of them, b
 * enters the first level, c works on b's player and save, and d expects the level screen that c
 * leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved progress, the level save and the MIDlet's pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndResumeTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    /**
     * Writes raw bytes as record 1 of the "MC4" store, replacing it when a record exists and
     * adding it otherwise.
     */
    private static void record(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MC4", true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    @Test
    public void a_aShortOrCorruptRecordStartsFreshAndProgressRoundTrips() throws Exception {
        // Three bytes is shorter than the full record, so loading starts a new game and rewrites a
        // complete 13-byte record.
        record(new byte[] {1, 0, 0});
        GameWorld.loadSaveData();
        assertTrue("a short record starts fresh", GameCanvas.newGame);
        assertEquals("and a full one is written", 13, GameCanvas.loadRecord("MC4").length);
        record(new byte[13]);
        GameWorld.loadSaveData();
        assertTrue("no save flag starts fresh", GameCanvas.newGame);

        // Writes one set of values, scrambles them, then loads them back; unlockedLevels of 4 must
        // also enable the fourth level flag.
        GameCanvas.levelNumber = 3;
        GameCanvas.optionLevel = 5;
        GameCanvas.unlockedLevels = 4;
        GameCanvas.difficulty = 2;
        GameWorld.writeSaveData(0);
        GameCanvas.levelNumber = 0;
        GameCanvas.optionLevel = 7;
        GameCanvas.unlockedLevels = 1;
        GameCanvas.difficulty = 0;
        GameWorld.loadSaveData();
        assertEquals(3, GameCanvas.levelNumber);
        assertEquals(5, GameCanvas.optionLevel);
        assertEquals(4, GameCanvas.unlockedLevels);
        assertTrue(GameCanvas.enabledFlags[3]);
        assertEquals(2, GameCanvas.difficulty);
        // Put back to 0 because the following tests share this static field.
        GameCanvas.levelNumber = 0;
    }

    @Test
    public void b_theLevelSaveRestoresTheEntities() throws Exception {
        Emulator.toFirstLevel();
        Hero hero = GameCanvas.player;
        Actor enemy = LevelPlayTest.entity(1);
        // Positions are fixed point with 8 fraction bits, so 30 << 8 moves 30 whole units and >> 8
        // compares whole units.
        hero.posX += 30 << 8;
        GameWorld.saveLevelInfo();
        assertTrue(GameCanvas.hasSaveData());
        int heroX = hero.posX >> 8;
        int enemyX = enemy.posX >> 8;
        // Moving the hero after the save makes the restore visible: it must return to the saved x,
        // not the moved one.
        hero.posX += 50 << 8;
        GameWorld.restoreLevel(false);
        assertEquals(heroX, GameCanvas.player.posX >> 8);
        assertEquals(enemyX, LevelPlayTest.entity(1).posX >> 8);
        assertEquals(8, GameCanvas.entityCount);
        assertEquals("the retry is counted", 1, GameCanvas.levelTimes[2]);
    }

    @Test
    public void c_aCheckpointSavesTheLevelAndContinueRestoresIt() throws Exception {
        final Hero hero = GameCanvas.player;
        // Cleared so that the save from test b cannot satisfy the wait below.
        GameCanvas.saveBuffer = null;
        Actor checkpoint = LevelPlayTest.entity(3);
        // The hero starts 20 units short of the checkpoint and the key is held, not tapped, until
        // the save appears or three seconds pass.
        hero.posX = checkpoint.posX - (20 << 8);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-4);
        assertTrue("reaching the checkpoint saves the level", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.hasSaveData();
            }
        }, 3000));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-4);
        Thread.sleep(300);
        // The saved x is read as a short at byte offset 8 of the save buffer.
        int savedX = GameCanvas.getShort(GameCanvas.saveBuffer, 8);
        GameCanvas.player.posX = 40 << 8;
        Emulator.key(-6);
        assertTrue(Emulator.waitForScreen(14));
        // The mask drops the top four bits of the menu entry before comparing it.
        assertEquals("continue is offered", 249, GameCanvas.menuItems[3] & 0xfffffff);
        Emulator.choose(249);
        Emulator.key(-3);
        Emulator.key(-5);
        assertTrue(Emulator.waitForScreen(20));
        Thread.sleep(300);
        assertEquals("the player is back at the checkpoint", savedX, GameCanvas.player.posX >> 8);
        // After continuing, the checkpoint entity is gone, so it cannot save again.
        assertEquals("the checkpoint is used up", null, LevelPlayTest.entity(3));
    }

    @Test
    public void d_pausingAndResumingTheMidletInALevelShowsThePauseMenu() throws Exception {
        assertEquals(20, GameCanvas.currentScreen);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue("pauseApp holds the loop", GameCanvas.suspended);
        // A frame count that stays the same for half a second shows pauseApp holds the loop.
        int frames = GameCanvas.frameIndex;
        Thread.sleep(500);
        assertEquals(frames, GameCanvas.frameIndex);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        assertFalse("startApp goes on", GameCanvas.suspended);
        // The display hides and shows the canvas around an interruption.
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.suspended);
        assertEquals("sound is stopped", null, GameCanvas.musicPlayer);
        GameCanvas.instance.showNotify();
        assertFalse(GameCanvas.suspended);
        assertTrue("the pause menu shows", Emulator.waitForScreen(14));
    }
}
