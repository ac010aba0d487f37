import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose screens are each driven by a run* method taking a mode: 0 sets the screen up, 1
 * handles input for one frame, 2 paints, 3 stores the cursor, 4 clears curInput. All state is
 * static, so every screen shares cameraY, needsRedraw, initPending and actionPending.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static Dialog dialog;

    public static int screenId;
    public static int curInput;
    private static int pendingAction;
    private static boolean actionQueued;
    private static boolean pendingRedraw;

    public static int phase;
    public static int nextScreen;

    public static int fontIndex;

    private static int[] itemIds;
    private static int[] menuItems2;
    public static int[] menuItems;

    private static int cameraY;
    private static int frameCounter;

    private static int animPhase2;
    public static int actionTimer;
    private static int keyHeld;

    private static int[] layoutA;
    private static int[] layoutB;
    private static int[] layoutC;
    private static int[] layoutD;
    private static int[] layoutE;
    public static boolean gameRunning;
    private static boolean fireHeld;
    public static int lastKey;
    public static int difficultyFlag;
    public static int levelIndex;
    public static int animFrame;
    private static boolean deathFlag;
    public static final int[] angleTable;
    public static final int[] blockCounts;
    public static int scrollX;
    public static int scrollY;
    public static int counter;
    private static int menuTimer;
    public static boolean hasMap;
    public static int levelTotal;
    private static boolean loadingFlag;
    private static boolean actionPending;
    private static int pageIndex;
    private static int pageCount;
    private static boolean flagM;
    private static int cachedMenuState;

    static int drawCount;

    public static boolean[] enabledFlags;
    public static int frameDelay2;
    public static boolean autoRepeat2;
    public static Image[] images;
    public static Sprite[] sprites;
    public static Animator cursorAnim;
    public static Sprite[] spriteSheets;
    public static String currentText;
    public static short[] indexTable;
    public static boolean needsRedraw;
    private static boolean busy;

    public static boolean initPending;
    public static int currentLevel3;
    public static int cursorCol;
    public static int bestLevel;
    public static int cursorStep;
    public static final int[] levelCodes;
    public static int unlockedLevels;
    public static boolean allSoundsOn;

    private static boolean ambientSoundOn;

    public static Graphics screenGraphics = null;

    private static int fpsCounter;

    static boolean canResume;

    private static MIDlet midlet;

    private static Image background;


    /**
     * Main menu. Entry ids 109/256, 76, 83, 82 and 254 map to cursor slots 0 to 4 in the painted
     * layout.
     */
    private void runMainMenu(int mode)
    {

        if (mode == 0)
        {

            GameWorld.createBuffer();
            initPending = true;
            ensureSoundLoaded(0);

            setMenuItems(0, this.layoutA, 4);

            // hasMap only ever turns on here: once true it stays true, and it also becomes true
            // whenever more than one level is unlocked.
            hasMap = hasMap || (unlockedLevels > 1);
            // Exactly one of entries 109 and 256 is marked, matching the label painted in the top
            // slot.
            if (!hasMap) markEntryDone(109, true);
            if (hasMap) markEntryDone(256, true);
            if (!DataChecker.isValid())
                markEntryDone(254, true);

            setCursor(0, 2, false);

            needsRedraw = true;
            setMenuPosition(this.animPhase2);

            // Vertical menu offset shrinks as cachedMenuState grows; for example, cachedMenuState
            // 20 gives 55 - 10 = 45.
            menuTimer = (55 - (cachedMenuState >> 1));

            // loadingFlag suppresses startTask(0) for a single entry only, because it is cleared
            // just below.
            if (!loadingFlag) {
                int screen = screenId;
                // Screens 18, 7, 9 and 21 are the submenus this menu opens, so coming back from
                // them does not call startTask(0) again.
                if ((screen != 3) && (screen != 18) && (screen != 7) && (screen != 9) && (screen != 21) && (!busy)) {
                    startTask(0);
                }
            }
            loadingFlag = false;

            // Loaded only while the slot is empty. The first chunk is read and discarded; the
            // image is built from the second.
            if (images[0] == null) {
                openResource("/7");
                readChunk(0);
                byte[] data = readChunk(0);
                images[0] = Image.createImage(data, 0, data.length);
                releaseResource();
            }
        }

        if (mode == 3) {
            // Cursor is kept in itemIds[0]; the settings screen keeps its own in itemIds[2].
            itemIds[0] = cameraY;
            actionPending = false;
            // Action 25 is queued by entry 254. These sprite slots are nulled so they can be
            // collected, and any later drawing through them needs them loaded again.
            if (pendingAction == 25) {
                GameWorld.clearImages();

                sprites[2].release();
                sprites[2] = null;

                sprites[10].release();
                sprites[10] = null;

                sprites[12].release();
                sprites[12] = null;

                sprites[8].release();
                sprites[8] = null;

                System.gc();
            }
        }

        if (mode == 1) {
            flagM = false;

            // While fireHeld is set, this frame only consumes it; no menu navigation is read.
            if (fireHeld) {
                fireHeld = false;

                if ((lastKey == 40) && (difficultyFlag == 1)) {
                    try {
                        // Blocks the calling thread for 1.2 s. The return below also skips
                        // GameWorld.handleState for this frame.
                        Thread.sleep(1200L);
                    } catch (Exception e) {}

                    stopSound();
                    fpsCounter = -1;
                    return;
                }
                actionPending = false;
            } else {

                // Two key sequences; completing the first one skips checking the second
                sequenceCheck: {
                    // Each sequence index advances while the expected key is held and drops to 0
                    // on any other key. Resetting it on completion keeps it inside the table, and
                    // the break keeps one frame from completing both sequences.
                    if (GameWorld.isHeld(angleTable[scrollX])) {
                        if (++scrollX == angleTable.length) {
                            scrollX = 0;
                            actionTimer = 2;
                            setTitle(getStringAt(105));
                            break sequenceCheck;
                        }
                    } else {
                        scrollX = 0;
                    }

                    if (GameWorld.isHeld(blockCounts[scrollY])) {
                        if (++scrollY == blockCounts.length) {
                            scrollY = 0;
                            actionTimer = 2;
                            setTitle(getStringAt(106));
                        }
                    } else {
                        scrollY = 0;
                    }
                }

                if (GameWorld.isHeld(1028)) {
                    startTask(16);
                    cameraY--;
                    // Moving up from the first item wraps to the last (animPhase2 - 1).
                    if (cameraY < 0) cameraY = animPhase2 - 1;
                    needsRedraw = true;
                }

                if (GameWorld.isHeld(0x3050)) {
                    int mi = menuItems[cameraY];

                    // On items 82 and 83 these key groups move the cursor one step with no
                    // wrap-around, unlike the up and down handlers.
                    if ((mi == 82) && (GameWorld.isHeld(4112))) {
                        startTask(16);
                        cameraY -= 1;
                    }
                    if ((mi == 83) && (GameWorld.isHeld(8256))) {
                        startTask(16);
                        cameraY += 1;
                    }
                    needsRedraw = true;
                }

                if (GameWorld.isHeld(2304)) {
                    startTask(16);
                    cameraY += 1;
                    // Moving down from the last item wraps to 0.
                    if (cameraY > animPhase2 - 1) cameraY = 0;
                    needsRedraw = true;
                }

                if (GameWorld.isHeld(49184)) {
                    int id = menuItems[cameraY];
                    startTask(15);
                    if (id == 109) {
                        nextScreen = 20;
                        phase = 1;
                        queueAction(4);
                        // Clamps to the last valid index; with 8 level codes, a drawCount of 9
                        // becomes 7.
                        if (drawCount >= levelCodes.length) {
                            drawCount = levelCodes.length - 1;
                        }
                        currentLevel3 = drawCount;
                    } else if (id == 82) {
                        actionTimer = 4;
                        nextScreen = 9;
                        keyHeld = 6;
                        // Clears the settings cursor slot, which settings itself fills in mode 3.
                        itemIds[2] = 0;
                    } else if (id == 83) {
                        actionTimer = 4;
                        nextScreen = 18;
                    } else if (id == 76) {
                        actionTimer = 4;
                        nextScreen = 7;
                    } else if (id == 256) {
                        nextScreen = 20;
                        phase = 1;
                        queueAction(4);
                    } else if (id == 87) {
                        actionTimer = 2;
                        GameWorld.loadLevel(40, 0, false);
                    } else if (id == 254) {
                        queueAction(25);
                    }
                } else if (GameWorld.isHeld(65536)) {
                    startTask(15);
                    if (!actionPending) {
                        actionTimer = 2;
                        GameWorld.loadLevel(40, 0, false);
                        actionPending = true;
                    } else {
                        actionTimer = 4;
                        nextScreen = 6;
                    }
                }
            }
            GameWorld.handleState(true);
        }

        if (mode == 2) {
            // difficultyFlag is re-derived from curInput only while both canResume and gameRunning
            // hold.
            if (canResume && gameRunning) {
                if (curInput == 3) difficultyFlag = 1; else difficultyFlag = 0;
            }
            if ((needsRedraw) || (canResume)) {
                // The static layer is drawn once between useBackBuffer and restoreGraphics.
                // Clearing initPending stops it being redrawn until something sets the flag again.
                if (initPending) {
                    useBackBuffer();

                    drawTopBar();

                    if ((sprites[10] != null) && (!gameRunning)) {
                        sprites[10].drawFrame(screenGraphics, 0, 0, sprites[10].getFrameWidth(0) / 2, 0);
                    }
                    if (gameRunning) {

                        menuTimer = (55 - (cachedMenuState >> 1));
                        // setSelectionPosition runs only when cachedMenuState is not already
                        // levelIndex + 16.
                        if (cachedMenuState != levelIndex + 16) this.setSelectionPosition(this.levelIndex);
                        drawMenuItems(24, menuTimer, levelIndex, difficultyFlag == 1 ? 0 : 1, false, currentText);
                    } else {

                        // Even frames are the plain buttons. The odd frame for the cursor slot is
                        // drawn over them, and slot 4 exists only while DataChecker.isValid()
                        // holds.
                        sprites[8].drawFrame(screenGraphics, 0, 64, 40, 0);

                        sprites[8].drawFrame(screenGraphics, 2, 64, 80, 0);

                        sprites[8].drawFrame(screenGraphics, 4, 36, 116, 0);

                        sprites[8].drawFrame(screenGraphics, 6, 92, 116, 0);

                        if (DataChecker.isValid()) {
                            sprites[8].drawFrame(screenGraphics, 9, 64, 140, 0);
                        }

                        if (cameraY == 0) {
                            sprites[8].drawFrame(screenGraphics, 1, 64, 40, 0);
                        } else if (cameraY == 1) {
                            sprites[8].drawFrame(screenGraphics, 3, 64, 80, 0);
                        } else if (cameraY == 2) {
                            sprites[8].drawFrame(screenGraphics, 5, 36, 116, 0);
                        } else if (cameraY == 3) {
                            sprites[8].drawFrame(screenGraphics, 7, 92, 116, 0);
                        }
                        else if (cameraY == 4) {
                            sprites[8].drawFrame(screenGraphics, 10, 64, 140, 0);
                        }

                        sprites[5].setFont(0);
                        if (hasMap)
                            sprites[5].drawText(screenGraphics, getStringAt(109), 20, 28, 6);
                        else
                            sprites[5].drawText(screenGraphics, getStringAt(256), 20, 28, 6);
                        sprites[5].drawText(screenGraphics, getStringAt(76), 20, 69, 6);

                        sprites[5].drawText(screenGraphics, getStringAt(83), 12, 112, 6);

                        sprites[5].drawText(screenGraphics, getStringAt(82), 73, 112, 6);

                        sprites[5].setFont(3);

                        if (DataChecker.isValid()) {
                            sprites[5].drawText(screenGraphics, getStringAt(254), 64, 139, 3);
                        }
                    }
                    drawSoftKeys();
                    restoreGraphics();
                    initPending = false;
                }
                GameWorld.drawBuffer();
                // Foreground repeats the same layout every painted frame after the buffer is
                // blitted, so positions and frames here must stay in step with the block above.
                if (gameRunning) {
                    drawMenuItems(24, menuTimer, levelIndex, difficultyFlag == 1 ? 0 : 1, true, currentText);
                } else {

                    sprites[8].drawFrame(screenGraphics, 0, 64, 40, 0);

                    sprites[8].drawFrame(screenGraphics, 2, 64, 80, 0);

                    sprites[8].drawFrame(screenGraphics, 4, 36, 116, 0);

                    sprites[8].drawFrame(screenGraphics, 6, 92, 116, 0);

                    if (DataChecker.isValid()) {
                        sprites[8].drawFrame(screenGraphics, 9, 64, 140, 0);
                    }

                    if (cameraY == 0) {
                        sprites[8].drawFrame(screenGraphics, 1, 64, 40, 0);
                    } else if (cameraY == 1) {
                        sprites[8].drawFrame(screenGraphics, 3, 64, 80, 0);
                    } else if (cameraY == 2) {
                        sprites[8].drawFrame(screenGraphics, 5, 36, 116, 0);
                    } else if (cameraY == 3) {
                        sprites[8].drawFrame(screenGraphics, 7, 92, 116, 0);
                    }
                    else if (cameraY == 4) {
                        sprites[8].drawFrame(screenGraphics, 10, 64, 140, 0);
                    }

                    sprites[5].setFont(0);
                    if (hasMap)
                        sprites[5].drawText(screenGraphics, getStringAt(109), 20, 28, 6);
                    else
                        sprites[5].drawText(screenGraphics, getStringAt(256), 20, 28, 6);
                    sprites[5].drawText(screenGraphics, getStringAt(76), 20, 69, 6);

                    sprites[5].drawText(screenGraphics, getStringAt(83), 12, 112, 6);

                    sprites[5].drawText(screenGraphics, getStringAt(82), 73, 112, 6);

                    sprites[5].setFont(3);

                    if (DataChecker.isValid()) {
                        sprites[5].drawText(screenGraphics, getStringAt(254), 64, 139, 3);
                    }
                }
                needsRedraw = false;
            }
        }

        if (mode == 4) {
            curInput = 0;
        }
    }

    /**
     * Settings screen. Menu entries are compared by id after masking.
     */
    private void runSettings(int mode)
    {

        if (mode == 0) {
            setMenuItems(2, layoutD, 4);

            setCursor(2, 0, false);

            needsRedraw = true;
            setMenuPosition(animPhase2);
            initPending = true;
            // Entry 100 is marked when there is no map, and again every input frame while
            // autoRepeat2 is set.
            if (!hasMap) markEntryDone(100, true);
        }

        if (mode == 3) {
            itemIds[2] = cameraY;
            actionPending = false;
        }
        if (mode == 4) {
            curInput = 0;
        }
        if (mode == 1) {
            if (fireHeld) {
                fireHeld = false;

                // With lastKey 103 and difficultyFlag 1 the save state is reset, slot 3 is written
                // and gameRunning is switched on.
                if ((lastKey == 103) && (difficultyFlag == 1)) {
                    GameWorld.resetSaveState();

                    GameWorld.writeSaveData(3);
                    setTitle(getStringAt(104));
                    gameRunning = true;
                    frameCounter = 0;
                }

                actionPending = false;
            } else {

                moveMenuCursor();

                if (GameWorld.isHeld(0xD04))
                    startTask(16);
                if (GameWorld.isHeld(49184)) {
                    // The top four bits are masked off, so an entry matches its id whatever those
                    // bits hold.
                    if ((menuItems[cameraY] & 0xFFFFFFF) == 100) {
                        startTask(15);
                        actionTimer = 2;
                        GameWorld.loadLevel(103, 0, false);
                        // Level select returns to screen 9 when keyHeld is 9.
                        keyHeld = 9;
                        actionPending = true;
                    }
                    else if ((menuItems[cameraY] & 0xFFFFFFF) == 30)
                    {
                        allSoundsOn = !allSoundsOn;
                        if (allSoundsOn) {
                            stopSound();
                        }
                        startTask(15);
                        needsRedraw = true;
                    }
                    else if ((menuItems[cameraY] & 0xFFFFFFF) == 31)
                    {
                        // Sound is always stopped first; task 0 is restarted only when ambient
                        // sound is switched back on.
                        ambientSoundOn = !ambientSoundOn;
                        needsRedraw = true;
                        stopSound();
                        if (ambientSoundOn) {
                            startTask(0);
                        }
                    }
                    else if ((menuItems[cameraY] & 0xFFFFFFF) == 59) {
                        startTask(15);
                        actionTimer = 4;
                        nextScreen = 13;
                        keyHeld = 9;
                    } else if ((menuItems[cameraY] & 0xFFFFFFF) == 85) {
                        startTask(15);
                        actionTimer = 4;
                        nextScreen = 21;
                    }
                }
                else if (GameWorld.isHeld(65536)) {
                    startTask(14);

                    actionTimer = 4;
                    // Back goes to screen 9 after entry 100 has been chosen on this visit, and to
                    // screen 6 otherwise.
                    if (actionPending)
                        nextScreen = 9;
                    else {
                        nextScreen = 6;
                    }

                }

            }

            if (autoRepeat2) {
                markEntryDone(100, true);
            }
            GameWorld.handleState(true);
        }
        if (mode == 2) {
            if (canResume && gameRunning) {
                if (curInput == 3) difficultyFlag = 1; else difficultyFlag = 0;
            }
            if ((!needsRedraw) && (!canResume)) {
                return;
            }

            if (initPending) {
                useBackBuffer();

                // lastKey -1 switches the running-game view from the menu to wrapped text.
                if ((gameRunning) && (lastKey == -1)) {
                    sprites[2].setFont(1);
                    sprites[2].drawAnimFrame(screenGraphics, 0, 0, 64, 80, 0);
                }
                drawTopBar();
                if (gameRunning) {

                    if (lastKey == -1) {
                        indexTable = sprites[5].wrapText(currentText, 140, 0);
                        sprites[5].setFont(0);
                        sprites[5].drawWrapped(screenGraphics, currentText, indexTable, 64, 85, 0, 999, 17);
                    } else {

                        if (cachedMenuState != levelIndex + 16) this.setSelectionPosition(this.levelIndex);
                        drawMenuItems(24, 35, levelIndex, difficultyFlag == 1 ? 0 : 1, false, currentText);
                    }
                }
                else {
                    sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                    sprites[5].drawText(screenGraphics, getStringAt(82), 64, 5, 3);
                    drawMenuAt(63, 42, true);
                }

                restoreGraphics();
                initPending = false;
            }

            GameWorld.drawBuffer();

            if (gameRunning) {
                drawMenuItems(24, 35, levelIndex, difficultyFlag == 1 ? 0 : 1, true, currentText);
            }
            else {
                drawMenuAt(63, 42, false);
            }
            needsRedraw = false;
        }
    }

    /**
     * Version text, paged 7 wrapped lines at a time, drawn through the back buffer.
     */
    private static void runVersionScreen(int mode)
    {
        if (mode == 0)
        {
            setCursor(-1, 2, false);

            currentText = getStringAt(238);
            // getAppProperty returns null when the attribute is in neither the descriptor nor the
            // manifest.
            currentText = formatString(currentText, midlet.getAppProperty("MIDlet-Version"));
            indexTable = sprites[4].wrapText(currentText, 123, 0);
            pageIndex = 0;
            // pageCount is the last page index, not the number of pages. For example, 15 lines
            // give 15 / 7 = 2, so pages show as 1/3 to 3/3.
            pageCount = (indexTable[0] / 7);

            needsRedraw = true;
            initPending = true;
        }
        if (mode == 1) {
            if (GameWorld.isHeld(0x1010)) {
                startTask(16);
                // initPending must be set with needsRedraw, because page text is drawn only inside
                // the back-buffer block.
                initPending = true;
                needsRedraw = true;
                // Paging wraps both ways over 0..pageCount.
                if (--pageIndex < 0) pageIndex = pageCount;
            }
            else if (GameWorld.isHeld(0x2040)) {
                startTask(16);
                initPending = true;
                needsRedraw = true;
                if (++pageIndex > pageCount) pageIndex = 0;
            }
            else if (GameWorld.isHeld(65536)) {
                startTask(14);

                queueAction(6);
            }

            GameWorld.handleState(true);
        }

        if (mode == 2) {
            if ((!needsRedraw) && (!canResume)) return;
            if (initPending) {
                initPending = false;

                useBackBuffer();
                drawTopBar();

                indexTable = sprites[4].wrapText(currentText, 123, 0);

                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawText(screenGraphics, getStringAt(83), 64, 5, 3);

                sprites[4].setFont(0);
                sprites[4].setSpacing(2);
                // Draws 7 lines starting at line pageIndex * 7.
                sprites[4].drawWrapped(screenGraphics, currentText, indexTable, 64, 80, pageIndex * 7, 7, 3);

                sprites[5].drawText(screenGraphics,
                        "" + (pageIndex + 1) + "/" + (pageCount + 1), 64, 140, 3);

                sprites[9].drawFrame(screenGraphics, 9, 90, 142, 3);

                sprites[9].drawFrame(screenGraphics, 8, 38, 142, 3);

                restoreGraphics();
                needsRedraw = false;
            }

            GameWorld.drawBuffer();
        }
        // Next visit starts on the first page.
        if (mode == 3) {
            pageIndex = 0;
        }
    }

    /**
     * Same paged text as the version screen, but repainted directly on every redraw without the
     * back buffer.
     */
    private static void runAboutScreen(int mode)
    {
        if (mode == 0)
        {
            setCursor(-1, 2, false);

            currentText = getStringAt(238);
            currentText = formatString(currentText, midlet.getAppProperty("MIDlet-Version"));
            indexTable = sprites[4].wrapText(currentText, 123, 0);
            pageCount = (indexTable[0] / 7);
            pageIndex = 0;

            needsRedraw = true;
        }
        if (mode == 1) {
            if (GameWorld.isHeld(0x1010)) {
                startTask(16);

                needsRedraw = true;
                if (--pageIndex < 0) pageIndex = pageCount;
            }
            else if (GameWorld.isHeld(0x2040)) {
                startTask(16);

                needsRedraw = true;
                if (++pageIndex > pageCount) pageIndex = 0;
            }
            else if (GameWorld.isHeld(65536)) {
                startTask(14);

                // Back queues action 15 here, where the version screen queues 6.
                queueAction(15);
            }

            GameWorld.handleState(true);
        }

        if (mode == 2) {
            if ((!needsRedraw) && (!canResume)) return;

            if (background != null) {
                screenGraphics.drawImage(background, 0, 0, 0);
            }
            screenGraphics.setColor(10538479);
            fillRect(screenGraphics, 0, 0, 128, 160);
            drawTopBar();

            indexTable = sprites[4].wrapText(currentText, 123, 0);

            sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
            sprites[5].drawText(screenGraphics, getStringAt(83), 64, 5, 3);

            sprites[4].drawWrapped(screenGraphics, currentText, indexTable, 64, 80, pageIndex * 7, 7, 3);

            sprites[5].drawText(screenGraphics,
                    "" + (pageIndex + 1) + "/" + (pageCount + 1), 64, 140, 3);

            needsRedraw = false;

            sprites[9].drawFrame(screenGraphics, 8, 34, 140, 3);

            sprites[9].drawFrame(screenGraphics, 9, 94, 140, 3);

            needsRedraw = false;
        }
    }

    /**
     * Level select. Confirming rewrites enabledFlags and then saves slots 2 and 1.
     */
    private void runLevelSelect(int mode)
    {
        if (mode == 0) {
            setMenuItems(-1, this.layoutC, 4);

            // With cursorStep below 1 entry 61 is marked, and below 2 entry 62 as well, both with
            // false.
            if (cursorStep < 4) {
                if (cursorStep < 1) markEntryDone(61, false);
                if (cursorStep < 2) markEntryDone(62, false);
            }

            // Cursor starts at the last confirmed row, saved in cursorCol on confirm.
            cameraY = cursorCol;
            setCursor(2, 0, false);

            needsRedraw = true;
            setMenuPosition(animPhase2);
            initPending = true;
        }

        if (mode == 1) {
            moveMenuCursor();

            if (GameWorld.isHeld(0xD04))
                startTask(16);
            if (GameWorld.isHeld(49184)) {
                cursorCol = cameraY;
                startTask(15);
                actionTimer = 4;

                // Opened from settings (keyHeld 9) it returns there; otherwise it queues action 4
                // towards screen 20 and makes 13 the return screen.
                if (keyHeld == 9) nextScreen = 9; else {
                    actionTimer = 0;
                    nextScreen = 20;
                    phase = 1;
                    keyHeld = 13;
                    queueAction(4);
                }

                // This combination resets progress: level counters go to 0, one level is unlocked,
                // and every flag except index 0 is cleared. It runs before the next check, which
                // then sees bestLevel 0.
                if ((currentLevel3 == 6) && (cameraY == cursorStep) && (bestLevel == 7)) {

                    bestLevel = currentLevel3 = drawCount = 0;
                    unlockedLevels = 1;
                    for (int i = 1; i < enabledFlags.length; i++) enabledFlags[i] = false;
                }

                // Picking row cursorStep (other than row 0) resumes at bestLevel and clears the
                // flags above it.
                if ((cameraY == cursorStep) && (cameraY != 0)) {
                    drawCount = currentLevel3 = bestLevel;
                    for (int i = bestLevel + 1; i < enabledFlags.length; i++) enabledFlags[i] = false;
                }

                // A row below cursorStep re-enables every flag from index 1.
                if (cameraY < cursorStep)
                    for (int i = 1; i < enabledFlags.length; i++) enabledFlags[i] = true;
                GameWorld.writeSaveData(2);
                GameWorld.writeSaveData(1);
            }
            else if (GameWorld.isHeld(65536)) {
                startTask(14);

                actionTimer = 4;
                // Back returns to whichever screen keyHeld names: 6, 9 or 13.
                nextScreen = keyHeld;
            }
            GameWorld.handleState(true);
        }

        if (mode == 2) {
            if ((!needsRedraw) && (!canResume)) return;
            if (initPending) {
                useBackBuffer();

                drawTopBar();

                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawText(screenGraphics, getStringAt(59), 64, 5, 3);
                drawMenuAt(63, 47, true);

                restoreGraphics();
                initPending = false;
            }

            GameWorld.drawBuffer();
            drawMenuAt(63, 47, false);

            needsRedraw = false;
        }
    }
}
