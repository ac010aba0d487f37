import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    static boolean hasBlood;
    static Hero player;
    static Actor mainActor;
    static boolean started;
    static Actor selectedActor;
    public static Scene scene;
    public static Dialog dialog;
    public static Actor heroActor;
    public static int gameState;
    public static int curInput;
    private static boolean paused;
    public static int phase;
    public static int nextScreen;
    public static int subState;
    private static boolean menuVisible;
    private static int[] menuStack;
    private static int[] menuValues;
    public static int[] menuItems;
    private static int cameraY;
    private static int animPhase2;
    public static int actionTimer;
    private static int[] optionIds;
    private static int[] optionValues;
    private static int[] optionStates;
    private static int[] optionLabels;
    private static int[] animSpeeds;
    private static int[] pauseItems;
    public static boolean gameRunning;
    private static boolean fireHeld;
    public static int lastKey;
    public static String titleText;
    public static int difficultyFlag;
    public static boolean keyLocked;
    public static int levelIndex;
    public static int menuOffset;
    private static boolean vibraEnabled;
    private static boolean backlightEnabled;
    private static boolean tutorialShown;
    private static boolean deathFlag;
    public static int scrollX;
    public static int scrollY;
    private static boolean actionPending;
    private static boolean skipRedraw;
    private static int cachedMenuState;
    static Image bufferImage;
    static int drawCount;
    static int[] levelData2;
    public static boolean[] enabledFlags;
    public static int score;
    public static boolean levelComplete;
    public static Sprite[] sprites;
    public static Animator hudAnimator;
    public static Animator effectAnimator;
    public static Sprite[] spriteSheets;
    public static String currentText;
    public static boolean needsRedraw;
    public static boolean initPending;
    public static int currentLevel3;
    public static int cursorCol;
    public static int bestLevel;
    public static int cursorStep;
    private static boolean bonus1Unlocked;
    private static boolean bonus2Unlocked;
    private static boolean bonus3Unlocked;
    public static final int[] levelCodes;
    public static Actor[] actors;
    public static int[] queueX;
    public static int[] queueY;
    public static int[] queueType;
    public static int queueCount;
    public static int animTimer;
    private static int animPhase;
    public static int shakeTimer;
    public static boolean flushPending;
    public static boolean repeatEnabled;
    public static int playerLevel;
    static int[] slotTargets;
    static int[] slotStates;
    private static int[] slotXPos;
    private static int[] slotHealth;
    private static int[] slotSpeed;
    private static int[] slotLifetime;
    public static int tabIndex;
    public static int unlockedLevels;
    private static boolean audioReady;
    private static int[] bonusCounters;
    static int[] levelTimes;
    private static int[][][] animTable;
    private static Animator resultPanel;
    private static int medalTier;
    private static boolean skipHeld;
    public static byte[] packedData;
    private static String[] mimeTypes;
    private static ByteArrayInputStream[] soundStreams;
    private static int[] soundFormats;
    static byte[] decodeBuffer;
    private static Player musicPlayer;
    private static int currentSoundIndex;
    static boolean threadBusy;
    public static boolean allSoundsOn;
    private static boolean ambientSoundOn;
    private static int[] channelVolumes;
    public static int[][] channelBindings;
    public static Graphics screenGraphics = null;
    static boolean canResume;
    private static MIDlet midlet;
    static int animTick;
    private static int frameCount;

    public static boolean spritesOverlap(Actor a, Actor b) {
        if (a != null && b != null) {
            if (a.state != 2) {
                return false;
            }
            // b's bounds are refreshed first so the test never uses a stale box.
            b.updateBounds(0);
            return spriteHitsRect(a, b.bounds);
        }
        return false;
    }

    /**
     * Swept hit test along the path from the actor's previous position to its current one, so an
     * actor that moves clear through the box in one frame still hits. lastPosition entries are
     * scaled by 256 before being compared with posX/posY and the box, so those must share that
     * 8-bit fixed-point scale. Only actors in state 2 can hit; null input gives false.
     */
    public static boolean spriteHitsRect(Actor a, int[] box) {
        if (a != null && box != null) {
            if (a.state != 2) {
                return false;
            }
            int ax = a.lastPosition[1] << 8;
            int ay = a.lastPosition[2] << 8;
            int agx = a.posX;
            int agy = a.posY;
            int aw = box[2] - box[0];
            int ah = box[3] - box[1];
            int bx = box[0];
            int by = box[1];
            // Quick reject: if both the previous and the current position lie on the same outer
            // side of the box, the path between them cannot cross it.
            if ((ax < bx && agx < bx) || (ay < by && agy < by)
                    || (ay > by + ah && agy > by + ah)
                    || (ax > bx + aw && agx > bx + aw)) {
                return false;
            }
            // A nonzero result from segmentIntersect counts as a hit.
            return segmentIntersect(ax, ay, agx, agy, bx, by, aw, ah) != 0;
        }
        return false;
    }

    /**
     * Inputs are 8-bit fixed point and the result is in whole units. It is an octagonal estimate,
     * about max + 0.375 * min. For dx=40, dy=30: 70 - 15 - 7 + 3 = 51, against a true 50. For
     * dx=3, dy=4, integer shifts give 6 rather than 5.
     */
    public static int approximateDistance(int ax, int ay, int bx, int by) {
        int dx = (bx - ax) >> 8;
        int dy = (by - ay) >> 8;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int smaller = (dx > dy) ? dy : dx;
        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approximateSpriteDistance(Actor a, Actor b) {
        return approximateDistance(a.posX, a.posY, b.posX, b.posY);
    }

    public static void queueTap(int x, int y) {
        queueEvent(x, y, 0);
    }

    public static void queueEvent(int x, int y, int type) {
        // The queue holds at most 20 events; further events are silently dropped. An event is
        // queued only when the tile at (x, y) equals its type.
        if (queueCount < 20 && Game.tileAt(x, y) == type) {
            queueX[queueCount] = x;
            queueY[queueCount] = y;
            queueType[queueCount] = type;
            queueCount++;
        }
    }

    public static void setAnimFast() {
        animPhase = 2;
        animTimer = 0;
    }

    public static void setAnimSlow() {
        animPhase = 1;
        animTimer = 16;
    }

    public static void startShake(int frames) {
        shakeTimer = 5;
    }

    public static void requestSound() {
        if (!hasBlood) {
            return;
        }
        flushPending = true;
    }

    public static void setRepeatCount(int count) {
        // A count of zero or less gives the same state as clearRepeat.
        if (count <= 0) {
            playerLevel = 1;
            repeatEnabled = false;
            return;
        }
        playerLevel = count;
        repeatEnabled = true;
    }

    public static void clearRepeat() {
        repeatEnabled = false;
        playerLevel = 1;
    }

    /**
     * Nine slots; a target of -1 marks a slot as free. These defaults must match the reset in
     * updateSlots.
     */
    private static void initSlots() {
        slotTargets = new int[9];
        slotStates = new int[9];
        slotXPos = new int[9];
        slotHealth = new int[9];
        slotSpeed = new int[9];
        slotLifetime = new int[9];
        for (int i = 0; i < 9; i++) {
            slotStates[i] = 1;
            slotTargets[i] = -1;
            slotHealth[i] = 100;
            slotSpeed[i] = 5;
            slotLifetime[i] = 12;
            slotXPos[i] = 13;
        }
    }

    private static void updateSlots() {
        for (int i = 0; i < slotTargets.length; i++) {
            if (slotTargets[i] != -1) {
                Sprite s = spriteSheets[7];
                if (animTimer == 0 && dialog != null) {
                    dialog.refresh = true;
                }
                sprites[4].selectPalette(0);
                // While x is beyond 70 plus the frame width, the slot slides left 6 px per call.
                // Once there, its lifetime counts down, and at 0 the slot is freed.
                if (slotXPos[i] > 70 + s.getFrameWidth(s.getFrameId(slotTargets[i], 0))) {
                    slotXPos[i] -= 6;
                } else {
                    slotLifetime[i]--;
                }
                if (slotLifetime[i] <= 0) {
                    slotTargets[i] = -1;
                }
            } else {
                // Free slots are reset on every call, so a newly assigned target always starts
                // from the defaults.
                slotXPos[i] = 13;
                slotLifetime[i] = 12;
                slotSpeed[i] = 5;
                slotStates[i] = 1;
            }
        }
    }

    /**
     * Negative values are drawn as 0. At least two digits are always drawn, so 5 shows as "05".
     * Once a thousands digit is drawn the hundreds digit follows, so 1005 shows as "1005". Digit
     * frames start at frame 7, and each digit advances 5 px. The thousands digit is value / 1000
     * unsplit, so values are expected below 10000.
     */
    private static void drawNumber(Graphics g, int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }
        Sprite f = spriteSheets[8];
        int remaining = value;
        int drawn = 0;
        if (remaining >= 1000) {
            int digit = remaining / 1000;
            drawn = digit;
            f.drawAnimFrame(g, digit + 7, 0, x, y, 0);
            x += 5;
            remaining %= 1000;
        }
        if (remaining >= 100 || drawn > 0) {
            int digit = remaining / 100;
            f.drawAnimFrame(g, digit + 7, 0, x, y, 0);
            x += 5;
            remaining %= 100;
        }
        int digit = remaining / 10;
        f.drawAnimFrame(g, digit + 7, 0, x, y, 0);
        x += 5;
        f.drawAnimFrame(g, remaining % 10 + 7, 0, x, y, 0);
    }

    public static void advanceLevel() {
        stopSound();
        phase = 2;
        nextScreen = 24;
        queueAction(4);
        // Moves to the entry after the current level in levelData2. The loop stops one short of
        // the end so i + 1 stays in range. If the level is last or not found, it is left
        // unchanged.
        for (int i = 0; i < levelData2.length - 1; i++) {
            if (currentLevel3 == levelData2[i]) {
                currentLevel3 = levelData2[i + 1];
                break;
            }
        }
        enabledFlags[currentLevel3] = true;
        // unlockedLevels is a count, one past the highest unlocked index, and is capped at
        // levelCodes.length.
        if (currentLevel3 >= unlockedLevels) {
            unlockedLevels = currentLevel3 + 1;
            if (unlockedLevels > levelCodes.length) {
                unlockedLevels = levelCodes.length;
            }
        }
        if ((cursorCol == 2 && !bonus3Unlocked) || (cursorCol == 1 && !bonus2Unlocked)) {
            bestLevel = currentLevel3;
        }
        // Saves only after the level, unlock count and best level are updated.
        Game.save(2);
        drawCount = currentLevel3;
    }

    public static void openMenu() {
        stopSound();
        if (player.moving) {
            player.stop();
        }
        // Only tabs 0 and 1 exist; any other value falls back to 0.
        if (tabIndex < 0 || tabIndex >= 2) {
            tabIndex = 0;
        }
        queueAction(23);
    }

    private void handleStep(int step) {
        if (step == 0) {
            setMenuItems(-1, animSpeeds, 4);
            if (!hasSaveData()) {
                markEntryDone(249, true);
            }
            setCursor(2, -1, false);
            needsRedraw = true;
            setMenuPosition(animPhase2);
            initPending = true;
            startTask(5);
        }
        if (step == 4) {
            difficultyFlag = 0;
        }
        if (step == 1) {
            if (fireHeld) {
                fireHeld = false;
                // lastKey holds the id of the prompt just answered: 113 is opened for item 73, 42
                // for item 111. difficultyFlag 1 means confirmed and is set in step 2 when
                // curInput is 3.
                if (lastKey == 113 && difficultyFlag == 1) {
                    skipRedraw = true;
                    phase = 2;
                    nextScreen = 6;
                    queueAction(4);
                    return;
                } else if (lastKey == 42 && difficultyFlag == 1) {
                    Game.startGame(true);
                    nextScreen = 20;
                    queueAction(20);
                }
            } else {
                moveMenuCursor();
                if (Game.isKeyPressed(3332)) {
                    startTask(16);
                }
                if (Game.isKeyPressed(49184)) {
                    startTask(15);
                    // The mask keeps the low 28 bits, dropping the top four flag bits before
                    // comparing item ids.
                    if ((menuItems[cameraY] & 268435455) == 111) {
                        actionPending = true;
                        actionTimer = 2;
                        Game.showPrompt(42, 0, false);
                    }
                    if ((menuItems[cameraY] & 268435455) == 249) {
                        if (!hasSaveData()) {
                            deathFlag = true;
                        }
                        Game.startGame(false);
                        nextScreen = 20;
                        queueAction(20);
                    } else if ((menuItems[cameraY] & 268435455) == 73) {
                        actionPending = true;
                        actionTimer = 2;
                        Game.showPrompt(113, 0, false);
                    }
                }
                Game.clearKeys(true);
            }
        }
        if (step == 2) {
            // Drawing happens only when a redraw was requested or canResume is set.
            if (!needsRedraw && !canResume) {
                return;
            }
            if (canResume && gameRunning) {
                if (curInput == 3) {
                    difficultyFlag = 1;
                } else {
                    difficultyFlag = 0;
                }
            }
            // One draw pass is skipped after leaving for screen 6.
            if (skipRedraw) {
                skipRedraw = false;
                return;
            }
            // The background menu and soft keys are drawn once per entry, not every pass.
            if (initPending) {
                if (hasSaveData()) {
                    drawMenu(63, 42, false, true);
                } else {
                    drawMenu(63, 62, false, true);
                }
                drawSoftKeys();
                initPending = false;
            }
            drawTopBar();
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
                sprites[5].drawString(screenGraphics, getStringAt(46), 64, 5, 3);
                if (hasSaveData()) {
                    drawMenu(63, 42, false, true);
                } else {
                    drawMenu(63, 62, false, true);
                }
            }
            needsRedraw = false;
        }
    }

    private static void updateLevelScreen(int step) {
        if (step == 0) {
            if (cursorStep >= 1) {
                bonus1Unlocked = true;
            }
            if (cursorStep >= 2) {
                bonus2Unlocked = true;
            }
            if (cursorStep >= 3) {
                bonus3Unlocked = true;
            }
            // A level index past the last one means the final level was finished, so the cursor
            // setup differs.
            if (currentLevel3 >= levelCodes.length) {
                setCursor(0, -1, false);
            } else {
                setCursor(0, 2, false);
            }
            Game.unloadLevel();
            Game.resetKeys(true);
            // Sprite sheets are released and the collector is run before the result sprites are
            // loaded from "/6", so both sets are not held in memory at once.
            if (spriteSheets != null) {
                for (int i = 0; i < 12; i++) {
                    if (spriteSheets[i] != null) {
                        spriteSheets[i].release();
                        spriteSheets[i] = null;
                    }
                }
            }
            spriteSheets = null;
            Game.unloadResources();
            System.gc();
            Actor.renderEnabled = false;
            randomRange(0, 20);
            if (sprites[12] == null || sprites[13] == null) {
                openResource("/6");
                if (sprites[13] == null) {
                    sprites[13] = createSprite(6, 1, true, true);
                }
                releaseResource();
            }
            audioReady = false;
            // currentLevel3 is 1-based here, so level 1 reads string 48.
            currentText = getStringAt(48 + currentLevel3 - 1);
            if (bonusCounters == null) {
                bonusCounters = new int[4];
            }
            int idx;
            for (idx = 0; idx < bonusCounters.length; idx++) {
                bonusCounters[idx] = 0;
            }
            // The threshold tables are indexed by level minus one.
            idx = currentLevel3 - 1;
            // Medal tier is 0 when all four stats meet the row 0 limits, 1 when they meet only row
            // 1, and 2 otherwise. Row 0 is checked only after row 1 passes. Stat 0 is in
            // milliseconds and is compared in seconds. Stats 0 and 2 must be at most the limit,
            // stats 1 and 3 at least.
            medalTier = ((levelTimes[0] / 1000 <= animTable[1][0][idx])
                    && levelTimes[1] >= animTable[1][1][idx]
                    && levelTimes[2] <= animTable[1][2][idx]
                    && levelTimes[3] >= animTable[1][3][idx]) ? (
                    (levelTimes[0] / 1000 <= animTable[0][0][idx])
                    && levelTimes[1] >= animTable[0][1][idx]
                    && levelTimes[2] <= animTable[0][2][idx]
                    && levelTimes[3] >= animTable[0][3][idx]) ? 0 : 1 : 2;
            // The panel starts off-screen at y = -100 and is moved to y = 127 when drawn.
            resultPanel = new Animator(sprites[13], 0, -100);
            resultPanel.setAnimation(medalTier, -1);
            needsRedraw = true;
            startTask(4);
        }
        if (step == 1) {
            if (currentLevel3 >= levelCodes.length) {
                skipHeld = false;
            } else {
                skipHeld = Game.isKeyPressed(65536);
            }
            // audioReady is set only once the result screen has been drawn, so key presses are
            // ignored until the player has seen it.
            if (audioReady && (Game.isKeyPressed(32768) || skipHeld)) {
                if (currentLevel3 >= levelCodes.length) {
                    // After the final level the index is clamped back to the last valid level
                    // before saving.
                    currentLevel3 = levelCodes.length - 1;
                    loadCursorSprite();
                    if (cursorCol == 2 && cursorStep <= 3) {
                        cursorStep++;
                    } else if (cursorCol <= 1 && cursorCol == cursorStep) {
                        cursorStep++;
                    }
                    startTask(15);
                    Game.save(2);
                    queueAction(26);
                } else {
                    if (Game.isKeyPressed(65536)) {
                        startTask(14);
                        phase = 2;
                        nextScreen = 6;
                        queueAction(4);
                    }
                    if (Game.isKeyPressed(32768)) {
                        startTask(15);
                        nextScreen = 20;
                        phase = 1;
                        queueAction(4);
                    }
                }
            }
        }
        if (step == 2) {
            if (needsRedraw || canResume) {
                sprites[5].selectPalette(0);
                sprites[2].selectPalette(1);
                sprites[2].drawAnimFrame(GameCanvas.screenGraphics, 0, 0, 64, 80, 0);
                sprites[5].selectPalette(0);
                sprites[5].drawString(GameCanvas.screenGraphics, getStringAt(263).toUpperCase(), 64, 20, 3);
                GameCanvas.screenGraphics.setColor(3355443);
                setCurrentClip(0, 0, 128, 160);
                fillRect(GameCanvas.screenGraphics, 8, 27, 112, 115);
                GameCanvas.screenGraphics.setColor(16711680);
                drawLineCurrent(10, 49, 112, 49);
                drawLineCurrent(10, 115, 112, 115);
                if (sprites[9] == null) {
                    openResource("/6");
                    sprites[9] = createSprite(3, 2, true, false);
                    releaseResource();
                }
                sprites[9].drawFrame(GameCanvas.screenGraphics, 12, 40, 28, 0);
                sprites[9].drawFrame(GameCanvas.screenGraphics, 13, 25, 120, 0);
                audioReady = true;
                sprites[5].drawString(GameCanvas.screenGraphics, currentText.toUpperCase(), 10, 40, 6);
                for (int i = 0; i < bonusCounters.length; i++) {
                    int firstIndex = 257 + i;
                    if (i == 2) {
                        if (levelTimes[i] <= 1) {
                            firstIndex = 259;
                        }
                    } else {
                        firstIndex = 257 + i;
                    }
                    sprites[5].drawString(GameCanvas.screenGraphics, getStringAt(firstIndex), 14, 55 + (i << 4), 0);
                    if (i == 0) {
                        // level time shown as minutes:seconds
                        int seconds = levelTimes[i] / 1000;
                        String timeText;
                        if (levelTimes == null) {
                            timeText = null;
                        } else {
                            // Only minutes within the hour are kept; hours are dropped. For 3725
                            // s: 3725 - 3600 = 125, giving 2 minutes and 5 seconds, shown as
                            // "2:05".
                            int minutes = (seconds - seconds / 60 / 60 * 60) / 60;
                            int secs = seconds % 60;
                            String secText = new StringBuffer().append("").append(secs).toString();
                            // Seconds are zero-padded to two digits.
                            if (secs < 10) {
                                secText = new StringBuffer().append("0").append(secText).toString();
                            }
                            timeText = new StringBuffer().append(minutes).append(":").append(secText).toString();
                        }
                        sprites[5].drawString(GameCanvas.screenGraphics, timeText, 109, 55 + (i << 4), 24);
                    } else {
                        sprites[5].drawString(GameCanvas.screenGraphics, new StringBuffer().append(levelTimes[i]).append("").toString(), 109, 55 + (i << 4), 24);
                    }
                }
                if (audioReady) {
                    audioReady = false;
                    resultPanel.setPosition(64, 127);
                    audioReady = true;
                    resultPanel.advance(animTick);
                    resultPanel.draw();
                }
                needsRedraw = false;
            }
        }
        // Clears the stats and counters so the next level starts from zero, and drops the result
        // sprites.
        if (step == 3) {
            for (int i = 0; i < bonusCounters.length; i++) {
                levelTimes[i] = 0;
                bonusCounters[i] = 0;
            }
            resultPanel = null;
            if (sprites[13] != null) {
                sprites[13] = null;
            }
        }
    }

    public static boolean hasSaveData() {
        // Save data counts only at exactly 4686 bytes with a positive short at offset 4.
        if (packedData != null && packedData.length == 4686) {
            short magic = readShort(packedData, 4);
            return magic > 0;
        }
        return false;
    }

    private static int measureText(String text) {
        int total = 0;
        for (int i = 0; i < text.length() - 1; i++) {
            total += sprites[4].charWidth(text.charAt(i));
        }
        return total;
    }

    static void loadSoundData() {
        openResource("/3");
        for (int i = 0; i < 34; i++) {
            try {
                byte[] buf = readChunk(i);
                // The first byte of each chunk selects the index into mimeTypes. Any other byte
                // leaves the slot's earlier format value as it was.
                if (buf[0] == 82) {
                    soundFormats[i] = 0;
                } else if (buf[0] == 77) {
                    soundFormats[i] = 1;
                } else if (buf[0] == 35) {
                    soundFormats[i] = 2;
                } else if (buf[0] == -1) {
                    soundFormats[i] = 3;
                }
                if (soundFormats[i] < 0 || soundFormats[i] > 3) {
                    soundFormats[i] = -1;
                }
                // If reading a chunk throws, its stream slot stays null and loading continues with
                // the next one.
                soundStreams[i] = new ByteArrayInputStream(buf);
            } catch (Exception e) {
            }
        }
        releaseResource();
    }

    static void ensureSoundLoaded(int id) {
        if (soundStreams[0] == null) {
            openResource("/3");
            soundStreams[0] = new ByteArrayInputStream(readChunk(0));
            releaseResource();
        }
    }

    static void playSound(int id, int loops) {
        // Ids 1 to 3 are interchangeable and are replaced by a randomRange(1, 4) pick.
        if (id > 0 && id < 4) {
            id = randomRange(1, 4);
        }
        new StringBuffer().append("Play soundIndex = ").append(id).append(" Priority ").append(decodeBuffer[id]);
        if (id < 0 || id >= 34) {
            return;
        }
        // Ids above 5 need allSoundsOn; ids 0 to 5 need ambientSoundOn.
        if (!allSoundsOn && id > 5) {
            return;
        }
        if (!ambientSoundOn && id <= 5) {
            return;
        }
        if (isSoundPlaying()) {
            // decodeBuffer holds a priority per sound, and a lower value wins. A new sound whose
            // value is equal to or above the one playing is dropped; otherwise the current one is
            // stopped.
            if (decodeBuffer[id] >= decodeBuffer[currentSoundIndex]) {
                return;
            }
        }
        stopSound();
        try {
            // Streams are shared between plays and must be rewound before each new Player reads
            // them.
            soundStreams[id].reset();
            musicPlayer = Manager.createPlayer(soundStreams[id], mimeTypes[soundFormats[id]]);
            // A loop count of 0 means play forever, which setLoopCount expresses as -1.
            if (loops == 0) {
                loops = -1;
            }
            musicPlayer.setLoopCount(loops);
            new StringBuffer().append("Play sound Id: ").append(id);
            musicPlayer.start();
            currentSoundIndex = id;
        } catch (Exception e) {
            new StringBuffer().append("exception when player start, index = ").append(id);
        }
    }

    private static void stopSound() {
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception ignored) {
        }
        currentSoundIndex = -1;
    }

    private static boolean isSoundPlaying() {
        // 400 is Player.STARTED; a prefetched or stopped player does not count as playing.
        return musicPlayer != null && musicPlayer.getState() == 400;
    }

    public static void startTask(int id) {
        try {
            // Only one task thread runs at a time. If it is still busy after one yield, the
            // request is dropped rather than queued.
            if (threadBusy) {
                Thread.yield();
                if (threadBusy) {
                    return;
                }
            }
            threadBusy = true;
            (new Thread(new TaskRunner(id, 1))).start();
            Thread.yield();
        } catch (Exception ignored) {
        }
    }

    public static void stopAudio() {
        stopSound();
    }

    private static void silence() {
        stopSound();
    }

    public static void playEventSound(int kind) {
        switch (kind) {
            case 0:
            case 3:
                startTask(27);
                break;
            case 1:
            case 10:
            case 15:
                startTask(26);
        }
    }

    public static void resetLevelTimes() {
        for (int i = 0; i < levelTimes.length; i++) {
            levelTimes[i] = 0;
        }
    }

    private static void applyVolumes() {
        // Five channels, each set from channelVolumes.
        Sprite.initChannels(5);
        for (int i = 0; i < 5; i++) {
            Sprite.setChannel(i, channelVolumes[i]);
        }
    }

    private static void reapplyBindings() {
        for (int channel = 0; channel < 5; channel++) {
            int stream = channel;
            for (int s = 0; s < channelBindings.length; s++) {
                if (stream == channelBindings[s][2]) {
                    for (int ev = 0; ev < Sprite.channelEntries[stream].length; ev++) {
                        Sprite sprite = Sprite.channelSprites[stream][ev];
                        short packed = Sprite.channelEntries[stream][ev];
                        // packed entry: upper bits and lower 10 bits
                        if (sprite != null && packed != -1) {
                            // The upper bits and the low 10 bits are passed separately, so 2053
                            // splits into 2 and 5. The short is sign-extended, so negative entries
                            // give a negative upper part; -1 marks an empty entry.
                            sprite.applyMapping(packed >> 10, packed & 1023);
                        }
                    }
                }
            }
            // Each channel is reset and its volume restored after its mappings are reapplied.
            Sprite.resetChannel(channel);
            Sprite.setChannel(channel, channelVolumes[channel]);
        }
    }

}
