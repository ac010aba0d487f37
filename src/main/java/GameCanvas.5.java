import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas keeps nearly all of its state in static fields, so every screen handler reads and
 * writes the same globals. The constructor stores the single object in instance. The screen
 * handlers take a message code: 0 sets the screen up, 1 reads input, 2 paints, and 3 and 4 do
 * per-screen setup or reset.
 */
public class GameCanvas extends Canvas implements Runnable
{
    static boolean paused;
    static Resources resources;
    static Entity player;
    static Entity opponent;
    public static Controller controller;
    public static GameDialog dialog;
    public static int screenId;
    private static int pendingAction;
    private static boolean actionQueued;
    private static boolean pendingRedraw;
    private static int frameTicks;
    private static int elapsedTicks;
    public static boolean blinkOn;
    public static int phase;
    public static int nextScreen;
    public static int fontIndex;
    public static boolean bufferReady;
    private static int[] itemIds;
    private static int[] menuItems2;
    public static int[] menuItems;
    private static int cameraX;
    private static int cameraY;
    private static int frameCounter;
    private static int animPhase2;
    public static int actionTimer;
    private static int[] layoutA;
    private static int[] layoutB;
    private static int[] layoutC;
    private static int[] layoutD;
    private static int[] animTypes;
    private static int[] layoutE;
    public static boolean gameRunning;
    private static boolean fireHeld;
    public static int lastKey;
    public static int difficultyFlag;
    public static int levelIndex;
    private static boolean inMenu;
    private static boolean errorShown;
    private static int fadeAlpha;
    private static boolean deathFlag;
    private static boolean justResumed;
    private static long lastBlinkTime;
    private static boolean actionPending;
    private static boolean skipDraw;
    private static int scrollStep;
    private static int difficultyLevel;
    private static int pageCount2;
    private static int cachedMenuState;
    private static int enemyCount2;
    private static int ammo;
    private static int[][] mapLayout;
    static Graphics backBuffer;
    private static Graphics bufferGraphics;
    static int renderMode;
    public static boolean[] enabledFlags;
    public static int subState;
    public static Sprite[] sprites;
    public static Animator mainAnimator;
    private static Animator menuList;
    public static Animator cursorAnimator;
    public static Sprite[] fonts;
    public static String currentText;
    public static short[] indexTable;
    private static int idleTicks;
    public static int currentLevel3;
    public static int savedSelection;
    private static Player musicPlayer;
    private static int currentSoundIndex;
    public static boolean allSoundsOn;
    private static boolean ambientSoundOn;
    private static int heldKeyCode;
    private static Display display;
    private long lastFrameTime;

    private void updateScreen(int paramInt) {
        if (paramInt == 0) {
            setMenuItems(3, layoutB, 4);
            if (!hasSaveData()) {
                markEntryDone(0x0000_00f9, true);
            }
            setCursor(2, 0, false);
            needsRedraw = true;
            skipDraw = false;
            if (screenId == 20) {
                frameCounter = 0;
                cameraY = 0;
            }
            if (screenId == 15) {
                String str = midlet.getAppProperty("URL-SUPPORT");
                if (str.equals("0")) {
                    cameraY = 0;
                } else {
                    cameraY = 1;
                }
            }
            setMenuPosition(animPhase2);
            if (isSoundPlaying() && currentSoundIndex <= 4) {
                stopSound();
            }
            initPending = true;
            String str = midlet.getAppProperty("URL-SUPPORT");
            if (str.equals("0")) {
                markEntryDone(0x0000_0070, true);
            }
        }

        if (paramInt == 3) {
            Animator.freeBuffer(0);
            inMenu = true;
            if (dialog != null) {
                dialog.visible = true;
            }
            actionPending = false;
        }
        if (paramInt == 4) {
            difficultyFlag = 0;
        }

        if (paramInt == 1) {
            if (fireHeld) {
                fireHeld = false;
                // These lastKey values match the first argument given to GameWorld.loadLevel in
                // the selection branch below. With difficultyFlag 1, each one carries out the
                // action chosen there.
                if (lastKey == 113 && difficultyFlag == 1) {
                    skipDraw = true;
                    phase = 2;
                    nextScreen = 6;
                    queueAction(0x0000_0004);
                    return;
                }
                if (lastKey == 40 && difficultyFlag == 1) {
                    try {
                        // The thread blocks for 1.2 s before sound stops and the MIDlet is
                        // destroyed.
                        Thread.sleep(1200L);
                    } catch (Exception exception) {}
                    stopSound();
                    GloftMC4M.instance.destroyApp(true);
                    return;
                }
                if (lastKey == 42 && difficultyFlag == 1) {
                    if (!hasSaveData()) {
                        deathFlag = true;
                    }
                    // the low 28 bits hold the menu entry's id
                    if ((menuItems[cameraY] & 0xfffffff) == 111) {
                        GameWorld.restoreLevel(true);
                        skipDraw = true;
                    } else {
                        GameWorld.restoreLevel(false);
                    }
                    if ((menuItems[cameraY] & 0xfffffff) == 249) {
                        if (!hasSaveData()) {
                            deathFlag = true;
                        }
                        GameWorld.restoreLevel(false);
                        skipDraw = true;
                    }
                    nextScreen = 20;
                    queueAction(0x0000_0014);
                    return;
                }
            } else {
                moveMenuCursor();
                if (GameWorld.isHeld(0x0000_0d04)) {
                    startTask(16);
                }
                if (GameWorld.isHeld(0x0000_c020)) {
                    startTask(15);
                    if ((menuItems[cameraY] & 0xfffffff) == 112) {
                        try {
                            String str1;
                            if ((str1 = ((MIDlet) GloftMC4M.instance).getAppProperty("URL-SUPPORT")) != null) {
                                midlet.platformRequest(str1);
                            }
                        } catch (Exception exception) {}
                    } else if ((menuItems[cameraY] & 0xfffffff) == 111 || (menuItems[cameraY] & 0xfffffff) == 249) {
                        actionTimer = 2;
                        GameWorld.loadLevel(42, 0, false);
                    } else if ((menuItems[cameraY] & 0xfffffff) == 82) {
                        actionTimer = 4;
                        nextScreen = 15;
                    } else if ((menuItems[cameraY] & 0xfffffff) == 83) {
                        actionTimer = 4;
                        nextScreen = 19;
                    } else if ((menuItems[cameraY] & 0xfffffff) == 73) {
                        actionTimer = 2;
                        GameWorld.loadLevel(113, 0, false);
                    } else if ((menuItems[cameraY] & 0xfffffff) == 87) {
                        actionTimer = 2;
                        GameWorld.loadLevel(40, 0, false);
                    }
                } else if (GameWorld.isHeld(0x0001_0000)) {
                    startTask(14);
                    actionTimer = 4;
                    if (actionPending) {
                        nextScreen = 14;
                    } else {
                        nextScreen = 20;
                        blinkOn = true;
                        idleTicks = 0;
                    }
                }
                GameWorld.handleState(true);
            }
        }
        if (paramInt == 2) {
            // On screen 20 with input state 14 and errorShown set, the first three paint calls
            // each fill the 128x160 screen black and return. The fourth call falls through and
            // resets the counter.
            if (screenId == 20 && curInput == 14 && errorShown) {
                if (++fadeAlpha <= 3) {
                    screenGraphics.setColor(0);
                    setCurrentClip(0, 0, 128, 160);
                    fillRect(screenGraphics, 0, 0, 128, 160);
                    return;
                }
            }
            errorShown = false;
            fadeAlpha = 0;
            // Nothing is painted unless a redraw was requested or the canvas is resuming.
            if (!needsRedraw && !canResume) {
                return;
            }
            if (skipDraw) {
                return;
            }
            if (initPending) {
                // vertical colour gradient, channels kept in 16.16 fixed point
                int k = 42 << 16;
                int m = 76 << 16;
                int n = 119 << 16;
                for (int b = 0; b <= 159; b++) {
                    screenGraphics.setColor(0xff000000 | k >> 16 << 16 | m >> 16 << 8 | n >> 16);
                    drawLineCurrent(0, b, 127, b);
                    k += 23081;
                    m += 20196;
                    n += 12777;
                }
                if (gameRunning) {
                    if (cachedMenuState != 16 + levelIndex) {
                        setSelectionPosition(levelIndex);
                    }
                    drawMenuItems(24, 100, levelIndex, (difficultyFlag == 1) ? 0 : 1, false, currentText);
                } else if (pendingAction == -1) {
                    drawMenuAt(63, 47, true);
                }
                drawSoftKeys();
                initPending = false;
            }
            drawTopBar();

            // While gameRunning is set, the static pass runs before the animated pass, so the
            // highlight is drawn over the text.
            if (gameRunning) {
                if (cachedMenuState != 16 + levelIndex) {
                    setSelectionPosition(levelIndex);
                }
                drawMenuItems(24, 100, levelIndex, (difficultyFlag == 1) ? 0 : 1, false, currentText);
            }
            if (gameRunning) {
                drawMenuItems(24, 100, levelIndex, (difficultyFlag == 1) ? 0 : 1, true, currentText);
            } else {
                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawString(screenGraphics, getStringAt(108), 64, 5, 3);
                drawMenu(63, 42, false, true);
            }
            needsRedraw = false;
        }
    }

    private static void updateInfoScreen(int level) {
        long l;
        if (level == 0) {
            setCursor(-1, 2, false);
            String str = getStringAt(154);
            currentText = str;
            currentText = formatString(str, midlet.getAppProperty("MIDlet-Version"));
            indexTable = sprites[4].wrapText(currentText, screenWidth - 20, 0);
            // There are 7 lines per page, so 10 wrapped lines give 10/7+1 = 2 pages. The page
            // index steps through the text 7 lines at a time when drawn.
            pageCount2 = indexTable[0] / 7 + 1;
            fontIndex = screenHeight - 32;
            scrollStep = 2;
            needsRedraw = true;
            GameWorld.createBuffer();
            initPending = true;
        }
        if (level == 4) {
            GameWorld.resetCounters();
            scrollStep = 2;
        }
        if (level == 1) {
            // startTask(0) runs at most once per second, however often this update is called.
            if ((l = System.currentTimeMillis()) - lastBlinkTime > 1000L) {
                startTask(0);
                lastBlinkTime = l;
            }
            if (curInput == 21 && screenId == 26) {
                if (GameWorld.isHeld(32768)) {
                    startTask(15);
                    if (DataChecker.isAvailable()) {
                        queueAction(0x0000_001a);
                    } else {
                        queueAction(0x0000_0006);
                    }
                }
            } else if (GameWorld.isHeld(65536)) {
                startTask(14);
                queueAction(0x0000_0009);
            }
            if (GameWorld.isHeld(4112)) {
                startTask(16);
                needsRedraw = true;
                // Paging wraps in both directions: back from page 0 goes to the last page, and
                // forward from the last page goes to page 0.
                if (--difficultyLevel < 0) {
                    difficultyLevel = pageCount2 - 1;
                }
                initPending = true;
            } else if (GameWorld.isHeld(8256)) {
                startTask(16);
                needsRedraw = true;
                if (++difficultyLevel > pageCount2 - 1) {
                    difficultyLevel = 0;
                }
                initPending = true;
            } else if (GameWorld.isFlagSet(2304)) {
                scrollStep = 4;
            } else {
                scrollStep = 2;
            }
            int i = sprites[4].getLineHeight() + sprites[4].getLineGap() + 1;
            // The text scrolls up by scrollStep pixels per tick until it has moved past its full
            // height, then restarts. For example, a 10 px line pitch and 30 lines give a threshold
            // of 160-300-230 = -370, and scrolling restarts at screenHeight-32 = 128.
            if (fontIndex > 160 - i * indexTable[0] - 230) {
                fontIndex -= scrollStep;
            } else {
                fontIndex = screenHeight - 32;
            }
        }
        if (level == 2) {
            if (!needsRedraw && !canResume) {
                return;
            }
            if (initPending) {
                useBackBuffer();
                drawTopBar();
                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawString(screenGraphics, getStringAt(85), 64, 5, 3);
                // The text is wrapped again at 108 px. With the default 128 px width this equals
                // the screenWidth - 20 used in message 0.
                indexTable = sprites[4].wrapText(currentText, 108, 0);
                restoreGraphics();
                initPending = false;
            }
            GameWorld.drawBuffer();
            sprites[4].setPalette(1);
            sprites[4].setLineSpacing(1);
            sprites[4].drawWrappedString(screenGraphics, currentText, indexTable, 64, 80, difficultyLevel * 7, 7, 3);
            sprites[5].setPalette(0);
            sprites[5].drawString(screenGraphics, "" + (difficultyLevel + 1) + "/" + pageCount2, 64, 140, 3);
            sprites[9].drawFrame(screenGraphics, 9, 94, 140, 3);
            sprites[9].drawFrame(screenGraphics, 8, 34, 140, 3);
            needsRedraw = false;
        }
        if (level == 3) {
            difficultyLevel = 0;
        }
    }

    private void setMenuPosition(int paramInt) {
        // A row count of 4 gives 140. That value never equals 16 plus a level index below 124, so
        // the next selection draw always reinitialises. State 0 makes drawMenuItems draw nothing
        // and return false.
        cachedMenuState = 60 + paramInt * 20;
        enemyCount2 = 0;
    }

    private void setSelectionPosition(int paramInt) {
        // State 2 lets drawMenuItems run once it is called. It moves the state to 4, and the same
        // level is not set up again while cachedMenuState still equals 16+level.
        cachedMenuState = paramInt + 16;
        enemyCount2 = 2;
    }

    private static boolean drawMenuItems(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, String paramString) {
        // Only states 2 to 4 draw. With the flag false the call paints the static frames, the
        // wrapped text and the soft keys. With it true the call paints the animated highlight.
        switch (enemyCount2) {
            case 2:
            case 3:
            case 4:
                if (menuList != null) {
                    menuList.update(animTick);
                }
                if (paramBoolean == false) {
                    sprites[9].drawFrameAt(screenGraphics, 1, 0, 64, 40, 0);
                    for (int b = 0; b < mapLayout[0].length; b++) {
                        sprites[9].drawFrameAt(screenGraphics, mapLayout[0][b], 0, 64, (b == 0) ? 80 : 110, 0);
                    }
                }
                if (paramBoolean) {
                    if (menuList == null) {
                        menuList = new Animator(sprites[9], 0, 0);
                    }
                    // Choice 0 puts the highlight at y 80 and any other choice at y 110, the same
                    // rows the two option strings use below.
                    menuList.setAnimation((paramInt4 == 0) ? 6 : 4, -1);
                    menuList.setPosition(64, (paramInt4 == 0) ? 80 : 110);
                    if (lastKey != -1) {
                        menuList.draw();
                    }
                    // The animation restarts from the table entry for the current choice when the
                    // current loop ends or when a different animation is still set.
                    if (menuList.isFinished() || menuList.getAnimation() != mapLayout[ammo][paramInt4]) {
                        menuList.setAnimation(mapLayout[ammo][paramInt4], -1);
                    }
                }
                if (paramBoolean == false) {
                    sprites[5].setPalette(0);
                    sprites[5].setLineSpacing(1);
                    sprites[5].drawWrappedString(screenGraphics, paramString, indexTable, 64, 40, 0, 100, 3);
                    drawSoftKeys();
                }
                if (lastKey != -1) {
                    // Palette 4 marks the option that matches difficultyFlag, and the other option
                    // uses palette 0.
                    sprites[5].setPalette((difficultyFlag == 1) ? 4 : 0);
                    sprites[5].drawString(screenGraphics, getStringAt(6), 64, 80, 3);
                    sprites[5].setPalette((difficultyFlag == 0) ? 4 : 0);
                    sprites[5].drawString(screenGraphics, getStringAt(7), 64, 110, 3);
                }
                enemyCount2 = 4;
                return true;
        }
        return false;
    }

    public static boolean isBlinkOn() {
        // Bit 9 of the millisecond clock flips every 512 ms, which gives a blink period of 1024
        // ms.
        if ((System.currentTimeMillis() & 512L) != 0L) {
            return true;
        }
        return false;
    }

    private void updateSettingsScreen(int paramInt) {
        if (paramInt == 0) {
            setMenuItems(2, animTypes, 4);
            markEntryDone(100, true);
            markEntryDone(59, true);
            setCursor(2, 0, false);
            needsRedraw = true;
            setMenuPosition(animPhase2);
            initPending = true;
            cameraY = 0;
        }
        if (paramInt == 3) {
            // The settings cursor row is kept in itemIds[2] when the screen leaves.
            itemIds[2] = cameraY;
        }
        if (paramInt == 1) {
            moveMenuCursor();
            if (GameWorld.isHeld(3332)) {
                startTask(16);
            }
            if (GameWorld.isHeld(49184)) {
                if ((menuItems[cameraY] & 0xfffffff) == 31) {
                    // Any playing sound always stops. A sound restarts only when ambient sound is
                    // now on.
                    ambientSoundOn = !ambientSoundOn;
                    needsRedraw = true;
                    stopSound();
                    if (ambientSoundOn) {
                        startTask(4);
                    }
                } else if ((menuItems[cameraY] & 0xfffffff) == 30) {
                    allSoundsOn = !allSoundsOn;
                    if (allSoundsOn) {
                        stopSound();
                    }
                    startTask(15);
                    needsRedraw = true;
                } else if ((menuItems[cameraY] & 0xfffffff) == 83) {
                    startTask(15);
                    actionTimer = 4;
                    nextScreen = 19;
                }
            } else if (GameWorld.isHeld(65536)) {
                startTask(14);
                actionTimer = 4;
                nextScreen = 14;
            }
            GameWorld.handleState(true);
        }
        if (paramInt == 2) {
            if (!needsRedraw && !canResume) {
                return;
            }
            // While resuming, only the top bar is painted and needsRedraw is left set.
            if (canResume) {
                drawTopBar();
                return;
            }
            drawTopBar();
            if (initPending) {
                // The static parts are drawn once into offscreen buffer 0. screenGraphics must be
                // swapped back before this block ends, or later drawing would go to the buffer.
                bufferGraphics = screenGraphics;
                screenGraphics = Animator.getBufferGraphics(0);
                drawTopBar();
                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawString(screenGraphics, getStringAt(82), 64, 5, 3);
                drawMenuAt(63, 47, true);
                drawSoftKeys();
                screenGraphics = bufferGraphics;
                bufferGraphics = null;
                initPending = false;
            }
            if (!bufferReady) {
                setCurrentClip(0, 0, 128, 160);
            }
            // Each repaint copies the cached background and draws only the live menu over it.
            screenGraphics.drawImage(Animator.getBufferImage(0), 0, 0, 0);
            drawMenuAt(63, 47, false);
            needsRedraw = false;
        }
    }

    /**
     * This pairs with restoreGraphics and holds only one saved Graphics. A second call before the
     * restore would overwrite the saved screen Graphics.
     */
    private static void useBackBuffer() {
        bufferGraphics = screenGraphics;
        screenGraphics = backBuffer;
    }

    private static void restoreGraphics() {
        screenGraphics = bufferGraphics;
        bufferGraphics = null;
    }

    private void updateMainMenu(int paramInt) {
        if (paramInt == 0) {
            int b1;
            int[] arrayOfInt = layoutE;
            menuItems2 = arrayOfInt;
            animPhase2 = arrayOfInt.length;
            cameraX = 47;
            // menuItems must be at least as long as layoutE.
            for (b1 = 0; b1 < animPhase2; b1++) {
                menuItems[b1] = arrayOfInt[b1];
            }
            setVisibleRows(-1, 4);
            setCursor(2, 0, false);
            needsRedraw = true;
            GameWorld.createBuffer();
            initPending = true;
        }
        if (paramInt == 1) {
            if (fireHeld) {
                fireHeld = false;
            }
            moveMenuCursor();
            if (GameWorld.isHeld(3332)) {
                startTask(16);
            }
            int b = 0;
            // Every input tick, each entry whose enabledFlags slot is false is marked again.
            // enabledFlags must cover every layoutE entry.
            while (b < layoutE.length) {
                if (!enabledFlags[b]) {
                    markEntryDone(layoutE[b], false);
                }
                b++;
            }
            if (GameWorld.isHeld(49184)) {
                startTask(15);
                // The chosen row is kept in currentLevel3 before the queued switch to screen 20.
                currentLevel3 = cameraY;
                nextScreen = 20;
                phase = 1;
                queueAction(0x0000_0004);
            } else if (GameWorld.isHeld(0x0001_0000)) {
                startTask(14);
                queueAction(0x0000_0007);
            }
            GameWorld.handleState(true);
        }
        if (paramInt == 2) {
            if (!needsRedraw && !canResume) {
                return;
            }
            if (initPending) {
                useBackBuffer();
                drawTopBar();
                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawString(screenGraphics, getStringAt(47), 64, 5, 3);
                drawMenuAt(63, 47, true);
                restoreGraphics();
                initPending = false;
            }
            GameWorld.drawBuffer();
            drawMenuAt(63, 47, false);
            needsRedraw = false;
        }
    }

    public static Graphics screenGraphics = null;
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static boolean initialized;
    private static MIDlet midlet;
    static int animTick;

    private static Hashtable imageCache;
    private static Hashtable softKeyMap;

    static boolean canResume;

    public static boolean needsRedraw;
    public static boolean initPending;
    public static int curInput;

    GameCanvas(Object paramObject1, Object paramObject2) {
        super();
        // instance is set first, so static code reached during construction can already see this
        // canvas.
        instance = this;
        heldKeyCode = -1;
        initialized = true;
        midlet = (MIDlet) paramObject1;
        display = (Display) paramObject2;
        enterFullScreen();
        // In imageCache the keys 48..57, 35 and 42 are the Canvas codes KEY_NUM0..KEY_NUM9,
        // KEY_POUND and KEY_STAR. softKeyMap maps 1..5 onto themselves.
        softKeyMap = new Hashtable();
        imageCache = new Hashtable();
        Integer integer1 = new Integer(48);
        Integer integer2 = new Integer(49);
        Integer integer3 = new Integer(50);
        Integer integer4 = new Integer(51);
        Integer integer5 = new Integer(52);
        Integer integer6 = new Integer(53);
        Integer integer7 = new Integer(54);
        Integer integer8 = new Integer(55);
        Integer integer9 = new Integer(56);
        Integer integer10 = new Integer(57);
        Integer integer11 = new Integer(35);
        Integer integer12 = new Integer(42);
        Integer integer13 = new Integer(6);
        Integer integer14 = new Integer(7);
        imageCache.put(integer1, new Integer(6));
        imageCache.put(integer2, new Integer(7));
        imageCache.put(integer3, new Integer(1));
        imageCache.put(integer4, new Integer(9));
        imageCache.put(integer5, new Integer(3));
        imageCache.put(integer6, new Integer(5));
        imageCache.put(integer7, new Integer(4));
        imageCache.put(integer8, new Integer(13));
        imageCache.put(integer9, new Integer(2));
        imageCache.put(integer10, new Integer(15));
        imageCache.put(integer11, new Integer(17));
        imageCache.put(integer12, new Integer(16));
        imageCache.put(integer13, new Integer(18));
        imageCache.put(integer14, new Integer(19));
        Integer integer15 = new Integer(5);
        Integer integer16 = new Integer(1);
        Integer integer17 = new Integer(2);
        Integer integer18 = new Integer(3);
        Integer integer19 = new Integer(4);
        softKeyMap.put(integer15, new Integer(5));
        softKeyMap.put(integer16, new Integer(1));
        softKeyMap.put(integer17, new Integer(2));
        softKeyMap.put(integer18, new Integer(3));
        softKeyMap.put(integer19, new Integer(4));

        // The frame clock and the idle clock start at the same timestamp.
        lastFrameTime = idleStart = System.currentTimeMillis();
        curInput = 1;
        // A value of -1 means no screen is active and no action is queued. pendingAction -1 is
        // also tested when the main screen is painted.
        screenId = -1;
        pendingAction = -1;
        actionQueued = false;
        pendingRedraw = true;
        frameTicks = 0;
        elapsedTicks = 0;
    }

    /**
     * The system calls this when the canvas is hidden. Message 5 is sent and sound is stopped.
     */
    public void hideNotify() {
        initAudio();
        processMessage(5);
        stopSound();
        stopSound();
    }

    /**
     * The system calls this when the canvas becomes visible again. Both flags are set so that the
     * cached backgrounds are rebuilt and fully repainted.
     */
    public void showNotify() {
        resumeGame();
        needsRedraw = true;
        initPending = true;
        justResumed = true;
        processMessage(4);
        stopSound();
    }

    private static long idleStart;
    static GameCanvas instance;
}
