/*
 * Runs the game on one full-screen canvas: the constructor starts a thread whose loop asks for a
 * repaint about every 125 ms, and each paint latches the keys, calls update for the current
 * screenId, then drawScreen. Screens change only through setScreen, which sets cursors, soft-key
 * commands and text banks before it stores the new id. Stage data comes from packed resources read
 * by loadResource and readResource. Tiles live in a wrap-around off-screen buffer, sprite pixels
 * become images through a small PNG writer, and a byte-code runner drives script actors and the
 * camera. Settings, unlocks and high scores persist in one record-store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Written as the first byte of the record and set true by every saveGame. While it is false,
     * entry 0 of the options screen (the reset entry, which asks confirm action 6) is hidden and
     * skipped by the cursor.
     */
    public static boolean musicEnabled;
    /**
     * Continue slots per difficulty: slotLevelN is the stage to resume on difficulty N and
     * slotCharN the difficulty it was stored with. The value -1 marks an empty slot, which changes
     * which main-menu entries show. It is saved as byte 0xff and reads back as -1 because record
     * bytes are sign-extended.
     */
    private static int slotLevel0 = -1;
    private static int slotLevel1 = -1;
    private static int slotLevel2 = -1;
    private static int slotChar0 = -1;
    private static int slotChar1 = -1;
    private static int slotChar2 = -1;
    /**
     * Enables the third difficulty entry. It is set once the last stage is finished on difficulty
     * 1 (screen 25) and is kept in the record.
     */
    public static boolean unlocked = false;
    /**
     * Kept in the record; openOperatorUrl sets it to 1.
     */
    public static int progress = 0;
    /**
     * Font sprites cached by getFont on first request, indexed by their entry in the font
     * resource.
     */
    static Sprite[] fonts = new Sprite[3];
    static Sprite mainFont;
    /**
     * Three helper actors rebuilt by createActors for every stage, all starting inactive.
     */
    public static Actor[] actors = new Actor[3];
    /**
     * Strings of the main text bank (indices 0 to 71), loaded on screen 22; menu item arrays hold
     * indices into it.
     */
    public static String[] texts;
    /**
     * Set by hideNotify and cleared by showNotify; while true the run loop issues no repaints, so
     * update and drawing stop.
     */
    static boolean paused;
    /**
     * Incremented once per update and reset after 10000; blinking prompts test frameCounter % 10.
     */
    static int frameCounter;
    /**
     * Visible play-area rectangle as left, top, right, bottom in 8.8 fixed point, refreshed by
     * updateCameraMode each game frame.
     */
    static int[] cameraBounds = new int[4];
    /**
     * Handshake flag: run sets it before repaint and waits until paint clears it, so only one
     * frame is in flight at a time.
     */
    public static boolean frameReady;
    public static long lastInputTime = 0L;
    /**
     * Sound id chosen by hideNotify and replayed once by showNotify; -1 means nothing to replay.
     */
    public static int pendingScreen = -1;
    /**
     * Sound ids from which one is picked at random when play starts.
     */
    public static byte[] soundIds = {2, 3, 4};
    /**
     * Milliseconds added by the run loop on every frame, whatever the screen.
     */
    public static int elapsedTime;
    public static long lastFrameTime;
    public static int tickCount;
    /**
     * Guards paint against re-entry while a frame is still being drawn.
     */
    private boolean painting;
    public static Graphics gfx;
    /**
     * HUD cache: drawHud repaints the health bar, grenade count and ammo text only when the value
     * differs from what was drawn; -1 forces a repaint.
     */
    private static int lastHpDrawn;
    private static boolean needRedraw;
    private static int lastScoreDrawn;
    private static int lastCoinsDrawn;
    /**
     * Text shown in the message box; each page is a group of three lines separated by newlines.
     */
    public static String currentText;
    /**
     * Cleared while the message box shows a page and set again when it closes; eventFlag and
     * textBoxHidden are derived from it.
     */
    public static boolean canAdvanceText;
    /**
     * Set when the grenade icon was switched to its highlight frame; the next drawHud puts back
     * the normal frame, giving a one-frame flash.
     */
    public static boolean coinIconPending;
    /**
     * Index in currentText where the current page starts; textLineEnd is the newline that ends it,
     * or -1 on the last page.
     */
    public static int textOffset;
    public static int textLineEnd;
    /**
     * Pages still to show; 0 closes the box, and drawHud counts it down as the player advances.
     */
    public static int textPagesLeft;
    /**
     * Object id (message target / 100) the marker actor points at, or -1; textTargetIndex is its
     * slot in Actor.objects.
     */
    public static int textTargetId;
    public static int textTargetIndex;
    /**
     * Menu definitions as indices into texts; the order of entries fixes what each menuCursor
     * value means in the matching handler.
     */
    public static final int[] optionsMenuItems;
    public static final int[] soundMenuItems;
    public static final int[] playMenuItems;
    private static final int[] retryMenuItems;
    /**
     * Screen run by update and drawn by drawScreen; -1 ends the run loop, and update calls quitApp
     * for it.
     */
    public static int screenId;
    /**
     * Screen to go back to when the in-game menu is closed.
     */
    public static int returnScreen;
    /**
     * Frame counter of the logo screen: -1 loads the logo, and once it passes 21 the fonts and
     * sounds are loaded.
     */
    static int loadStep;
    /**
     * Which of the two confirm buttons has focus: true highlights the upper button, which the
     * handlers treat as yes.
     */
    public static boolean confirmFocus;
    /**
     * Small sprite whose frames serve as soft-key icons, list arrows and the lock mark; rendered
     * once with palette 0.
     */
    public static Sprite loadingFont;
    public static boolean eventFlag;
    public static boolean textBoxHidden;
    /**
     * Input state: keyPressed and keyReleased change keysDown and keysReleased at any time, and
     * advanceInput turns them into keysHeld and keysPressed once per frame, so handlers see one
     * stable snapshot per frame.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysDown;
    public static int keysReleased;
    /**
     * Frames left during which key callbacks are ignored.
     */
    public static int inputDelay;
    /**
     * Mask ANDed into every key test; -1 lets all keys through.
     */
    private static int keyLock;
    /**
     * Last key mask tapped, how many times in a row within 300 ms, and when.
     */
    private static int lastTapKey;
    private static int tapCount;
    private static long lastTapTime;
    /**
     * Mask of the key being held and for how many frames.
     */
    public static int heldKey;
    public static int heldTicks;
    /**
     * State of the resource file opened by loadResource: entry count, next entry a streamed read
     * may return, entry offsets, entries buffered when read whole, and the open stream.
     */
    static int resourceCount;
    static int resourceNextIndex;
    static int[] resourceOffsets;
    static byte[][] resourceData;
    static InputStream resourceStream;
    /**
     * Camera handling chosen in updateCameraMode: 0 follow, 1 script camera, 2 pan, 3 ease onto
     * the controller and then switch to 0, 4 timed scroll.
     */
    public static int cameraMode;
    /**
     * Top-left of the 128 by 110 play view in world pixels; the view is drawn at screen y 20,
     * below the top band.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Last per-frame camera step computed by applyCamera.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * Position the camera eases toward, in world pixels.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Stage whose data is loaded; also picks the colour of the top band.
     */
    public static int currentStage;
    /**
     * Lower limit for cameraY in follow mode; -1 means no limit.
     */
    public static int cameraMaxY;
    /**
     * cameraBounds widened by 30 pixels on each side, in 8.8 fixed point.
     */
    static int[] activeBounds;
    /**
     * Timed scroll of camera mode 4: the step count, the step at which it ends, and the step
     * direction.
     */
    static int scrollStep;
    static int scrollLimit;
    static int scrollDir;
    /**
     * Pan position in 16.16 fixed point; delta, per-tick step and ticks left are set by panTo.
     */
    static int panPosX;
    static int panPosY;
    private static int panDeltaX;
    private static int panDeltaY;
    private static int panStepX;
    private static int panStepY;
    public static int panTicks;
    /**
     * Raw actor records of the stage, parsed by createActors.
     */
    public static byte[] actorData;
    /**
     * Shared counter with a meaning per screen: loading percent up to 105 on screen 2, height of
     * the opening black bars on screen 3, and a curtain count from 128 on screens 4 and 5.
     */
    public static int loadProgress;
    /**
     * Next sprite to load and next sprite to render during loadStage.
     */
    public static int spriteLoadIndex;
    public static int spriteRenderIndex;
    /**
     * Sprite resource indices loaded for every stage. stageSpriteModes says how each becomes
     * images: -1 renders a mirrored copy too, -2 renders without it, and a value of zero or more
     * names a PNG resource.
     */
    public static final int[] stageSpriteIds;
    public static final int[] stageSpriteModes;
    /**
     * Per-stage resources, one per layer, read at stage * 2 + layer; stageMapBase is the first of
     * three map resources per layer, six per stage.
     */
    static final int[] layerSpriteIds;
    static final int[] layerFlagIds;
    static final int[][] layerPalettes;
    static final int[] stageMapBase;
    /**
     * Number of tile layers; loadStage always sets 2.
     */
    public static int layerCount;
    private static Sprite[] layerSprites;
    /**
     * Per-layer tile data: tileFlags maps a tile index to collision bits after remapTileFlags,
     * tileFrames maps a tile index to a sprite module (negative when empty), tileMaps holds one
     * tile byte per cell (255 empty), tileImages holds the atlas and mirrored module images.
     */
    public static byte[][] tileFlags;
    public static short[][] tileFrames;
    public static byte[][] tileMaps;
    public static Image[][] tileImages;
    /**
     * Width, height and cell count of each layer map, in tiles.
     */
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int[] mapSizes;
    /**
     * Two bits per layer per cell (layer 0 in bits 0-1, layer 1 in bits 2-3); non-zero bits draw
     * the module's mirrored image.
     */
    public static byte[] tileMirrorFlags;
    /**
     * Collision bits per layer-0 cell, the OR of both layers' tile flags; collisionBuffer is built
     * first and then published as collisionMap.
     */
    public static byte[] collisionMap;
    public static byte[] collisionBuffer;
    /**
     * Size of layer 0 in tiles; the camera limits are mapWidth * 8 - 128 and mapHeight * 8 - 110.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Camera position at the last buffer update, in pixels and in tiles; -1 tiles force a full
     * buffer redraw.
     */
    static int lastBufferX;
    static int lastBufferY;
    static int lastTileX;
    static int lastTileY;
    /**
     * Buffer origin, moved in 8-pixel steps to follow the camera.
     */
    static int bufferOriginX;
    static int bufferOriginY;
    /**
     * Screen area into which the map buffer is copied: the 128 by 110 play area below the 20-pixel
     * top band.
     */
    static int bufferClipX;
    static int bufferClipY;
    static int bufferClipWidth;
    static int bufferClipHeight;
    /**
     * 144 by 128 off-screen buffer (18 by 16 tiles) holding map tiles at their world position
     * modulo the buffer size.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    /**
     * Stage sprites indexed by resource index; getSprite maps actor sprite ids onto it.
     */
    public static Sprite[] sprites;
    /**
     * Scripts of the stage; startScript describes the layout.
     */
    static byte[] scriptData;
    /**
     * Script runner state: scriptStart and scriptEnd bound the running script, scriptPc is the
     * next op, scriptWait counts frames to wait.
     */
    static boolean scriptRunning;
    static int scriptIndex;
    static int scriptStart;
    static int scriptEnd;
    static int scriptPc;
    static int scriptOpCount;
    static int scriptWait;
    /**
     * Script camera position and target in 8.8 fixed point; scriptCamSteps frames of easing
     * remain.
     */
    static int scriptCamX;
    static int scriptCamY;
    static int scriptCamTargetX;
    static int scriptCamTargetY;
    static int scriptCamSteps;
    /**
     * Actors created by script ops, by slot, and byte variables that op 27 adds to animations.
     */
    static Actor[] scriptActors;
    static int[] scriptVars;
    // Unit vectors of the eight directions (fixed point, 256 = 1.0)
    public static final int[][] directions;
    /**
     * Zero vector used as the reference point by directionOf.
     */
    public static final int[] origin;
    /**
     * Seeded with the start time; used by randomRange.
     */
    public static Random random;
    /**
     * Logo shown on screen 0 until the fonts are loaded.
     */
    public static Image logoImage;
    /**
     * Checkpoint saved by saveCheckpoint; null means none, which hides the retry entries of the
     * in-game and retry menus.
     */
    static int[] checkpoint;
    /**
     * Digit strings compared with typed input by checkCheatCodes; only entries 8, 9 and 10 are
     * checked.
     */
    public static final String[] cheatCodes;
    /**
     * Digits typed before the last '0' or '#'; typedDigits is a 32-slot ring of released key
     * digits and typedCount its next slot.
     */
    public static String typedCode;
    public static int[] typedDigits;
    public static boolean codeEntered;
    public static int typedCount;
    /**
     * Text indices of the left and right soft-key labels; -1 hides that side.
     */
    static int leftCommand;
    static int rightCommand;
    /**
     * Selected entry of the current menu.
     */
    public static int menuCursor;
    /**
     * Stage loaded on screen 2.
     */
    public static int selectedStage;
    /**
     * Screen active before the last setScreen; the confirm and difficulty screens return to it.
     */
    public static int prevScreenId;
    public static int playMode; // 0 = continue/save slot, 1 = quick play
    // highest unlocked stage per difficulty
    public static int unlockedA;
    public static int unlockedB;
    public static int unlockedC;
    int menuX = (128 - 18 * stageNameItems.length) / 2 + 5;
    /**
     * Text indices of the stage names in menu order.
     */
    public static final int[] stageNameItems;
    /**
     * Current difficulty 0 to 2; selects the continue slot, unlock count, high-score row and score
     * multiplier.
     */
    public static int difficulty;
    public static final int[] difficultyItems;
    /**
     * Best score per difficulty and stage; -9999 means none.
     */
    public static int[][] highScores;
    /**
     * Redraw request; 3 asks for a full redraw, and several screens set it back to 0 once drawn.
     */
    public static int redrawState;
    private static Sprite backgroundSprite;
    private static Sprite titleSprite;
    /**
     * About text, wrapped and paginated by setScreen; pageTitle is the banner of the current text
     * page.
     */
    private static String aboutText;
    public static String pageTitle;
    private static String helpText;
    /**
     * Main menu scroll window: first entry shown and how many rows.
     */
    public int scrollTop = 0;
    public int visibleCount = 7;
    /**
     * Scroll window for the in-game, stage select and options lists.
     */
    public int listScrollTop = 0;
    public int listVisibleRows = 4;
    /**
     * Set while drawing the locked third difficulty entry; greys its box.
     */
    public static boolean lockedItem;
    private static String operatorUrl;
    public static final int[] mainMenuItems;
    /**
     * Whether the current difficulty has a continue slot; entry 0 of the main menu is hidden when
     * true and entry 1 when false.
     */
    public static boolean canContinue;
    /**
     * Menu labels with the on or off state appended.
     */
    public static String musicLabel;
    public static String soundLabel;
    /**
     * Evaluates to 21 with six main menu entries: (128 - 120) / 2 + 17.
     */
    public static final int menuTopY;
    static final int[] ingameMenuItems;
    /**
     * True once play has run and until the main menu runs again; changes what the help and options
     * screens allow.
     */
    public static boolean inGame;
    /**
     * Value of the URL-SUPPORT property; null or fewer than 10 characters hide the support entry
     * of the in-game menu.
     */
    public static String supportUrl;
    /**
     * Entry count passed to navigation on the in-game menu.
     */
    public static int ingameMenuCount;
    int menuLeft = (128 - listVisibleRows * 20) / 2;
    /**
     * Stage intro text, wrapped to 114 pixels by setScreen(2).
     */
    private static String stageIntroText;
    /**
     * Bytes of the loaded text bank and the position of each zero separator.
     */
    static byte[] textData;
    static short[] textOffsets;
    /**
     * Clip rectangle last set by setClipRect, used by the manual clipping of tile images.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Output buffer of encodePng (32768 bytes, made on first use) and its write position.
     */
    static byte[] pngBuffer;
    static int pngPos;
    /**
     * CRC-32 lookup table, filled by initCrcTable when the run thread starts.
     */
    public static int[] crcTable;
    /**
     * Buffer position of the current PNG chunk's type, where its CRC starts.
     */
    static int chunkStart;
    /**
     * Action confirmed on screen 24, as chosen by askConfirm.
     */
    private static int confirmAction;
    /**
     * Stage statistics used for score and rank; playTime grows only while screen 3 runs.
     */
    public static long playTime;
    public static int killCount;
    public static int hitCount;
    public static int coinCount;
    public static int retryCount;
    public static int rank;
    /**
     * Requests the menu track once, the next time the main menu is entered.
     */
    public static boolean playMenuMusic;
    /**
     * Music switch (ids up to 5) and effect switch (ids above 5).
     */
    static boolean musicOn;
    static boolean soundOn;
    /**
     * Sound resources, the one player object for the sound now loaded, its id (-1 none), and the
     * number of sounds.
     */
    static byte[][] soundData;
    static Sound sound;
    static int currentSound;
    static int soundCount;
    /**
     * Priority per sound id; a playing sound is replaced only by one with a smaller number.
     */
    public static int[] soundPriorities;

    static {
        int[] unusedColors = {8341248, 9197849, 10054707, 10845773, 11702630};
        // -1 never equals a drawn value, so the first drawHud paints every HUD field.
        lastHpDrawn = -1;
        lastScoreDrawn = -1;
        lastCoinsDrawn = -1;
        canAdvanceText = true;
        coinIconPending = true;
        textOffset = 0;
        textLineEnd = 0;
        textTargetId = -1;
        textTargetIndex = -1;
        // Options entries in cursor order: reset, music, sound, difficulty, help.
        optionsMenuItems = new int[]{12, 13, 14, 59, 16};
        soundMenuItems = new int[]{13, 14, 15};
        playMenuItems = new int[]{7, 9};
        // Retry entries in cursor order: retry from checkpoint, restart, main menu.
        retryMenuItems = new int[]{26, 22, 23};
        loadStep = -1;
        confirmFocus = false;
        loadingFont = null;
        keyLock = -1;
        cameraMaxY = -1;
        activeBounds = new int[4];
        scrollStep = 0;
        scrollLimit = 0;
        scrollDir = 2;
        stageSpriteIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Sprites 0 and 1 are rendered with a mirrored copy, the others without.
        stageSpriteModes = new int[]{-1, -1, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        // Consecutive pairs give layer 0 and layer 1 of one stage; stages 2 and 3 use the same
        // resources.
        layerSpriteIds = new int[]{2, 10, 6, 14, 0, 8, 0, 8, 4, 12};
        layerFlagIds = new int[]{3, 11, 7, 15, 1, 9, 1, 9, 5, 13};
        layerPalettes = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        // Three resources per layer and two layers give six entries per stage.
        stageMapBase = new int[]{0, 6, 12, 18, 24};
        directions = new int[][]{{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
        origin = new int[]{0, 0};
        int[] unusedSine = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        random = new Random(System.currentTimeMillis());
        cheatCodes = new String[]{"1234", "9999", "8888", "7777", "6666", "5555", "4444", "3333", "2222", "3333", "1111"};
        leftCommand = -1;
        rightCommand = -1;
        playMode = -1;
        stageNameItems = new int[]{40, 41, 42, 43, 44};
        difficultyItems = new int[]{60, 61, 62};
        // Three difficulties by five stages.
        highScores = new int[3][5];
        redrawState = 2;
        lockedItem = false;
        int[] unusedOutline = {6, 64, 6, 54, 2, 54, 2, 4, 35, 4, 35, 1, 64, 1};
        mainMenuItems = new int[]{5, 8, 6, 15, 11, 10};
        canContinue = false;
        musicLabel = "";
        soundLabel = "";
        menuTopY = (128 - 20 * mainMenuItems.length) / 2 + 17;
        // In-game entries in cursor order: support link, sound, retry from checkpoint, restart,
        // main menu, quit.
        ingameMenuItems = new int[]{18, 11, 26, 22, 23, 24};
        inGame = false;
        supportUrl = "";
        ingameMenuCount = 6;
        Font.getDefaultFont().stringWidth("MISSION 5");
        pngPos = 0;
        crcTable = new int[256];
        playMenuMusic = false;
        sound = null;
        currentSound = -1;
        // Ids 0 to 5 have priority 1, so while one of them plays no other sound can start; a
        // playing effect of priority 2 or 3 yields to any sound with a smaller number.
        soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 2, 2, 2};
    }

    private static void resetStatsPartial() {
        // Only the current difficulty's slot, unlocked stage and high scores are cleared.
        if (difficulty == 0) {
            slotLevel0 = -1;
            slotChar0 = -1;
            unlockedA = 0;
        } else if (difficulty == 1) {
            slotLevel1 = -1;
            slotChar1 = -1;
            unlockedB = 0;
        } else {
            slotLevel2 = -1;
            slotChar2 = -1;
            unlockedC = 0;
        }
        // -9999 lies below any value computeScore can give, since every term is zero or positive,
        // so the first finish always records.
        for (int j = 0; j < highScores[difficulty].length; j++) {
            highScores[difficulty][j] = -9999;
        }
    }

    /**
     * Empties all three continue slots, unlock counts and score rows; the all-difficulty
     * counterpart of resetStatsPartial.
     */
    private static void resetStats() {
        slotLevel0 = -1;
        slotChar0 = -1;
        unlockedA = 0;
        slotLevel1 = -1;
        slotChar1 = -1;
        unlockedB = 0;
        slotLevel2 = -1;
        slotChar2 = -1;
        unlockedC = 0;
        for (int i = 0; i < highScores.length; i++) {
            for (int j = 0; j < highScores[i].length; j++) {
                highScores[i][j] = -9999;
            }
        }
    }

    /**
     * Returns to a first-start state and saves it at once; musicOn is written with whatever value
     * it has.
     */
    private static void resetProgress() {
        currentStage = 0;
        selectedStage = 0;
        difficulty = 0;
        resetStats();
        musicEnabled = false;
        unlocked = false;
        typedCode = "";
        saveOrLoadRecord(true);
    }

    /**
     * Loads or saves the one persistent record. Save writes 13 switch, unlock and slot bytes
     * followed by 15 little-endian ints of high scores (73 bytes), adding the record when the
     * store is empty and overwriting record 1 otherwise. Load reads the same layout back. Any
     * record-store error is printed and the fields keep what they had.
     */
    private static void saveOrLoadRecord(boolean save) {
        if (!save) {
            // Before loading, the current difficulty's slot and high scores get their defaults,
            // so a store without records leaves them reset.
            resetStatsPartial();
        }
        try {
            // Store named "GR", created when missing.
            RecordStore store = RecordStore.openRecordStore("GR", true);
            if (save) {
                // Only the first pos bytes of this buffer are stored.
                byte[] data = new byte[800];
                int pos = 0;
                data[pos++] = (byte) (musicEnabled ? 1 : 0);
                data[pos++] = (byte) (musicOn ? 1 : 0);
                data[pos++] = (byte) unlockedA;
                data[pos++] = (byte) unlockedB;
                data[pos++] = (byte) unlockedC;
                data[pos++] = (byte) slotChar0;
                data[pos++] = (byte) slotChar1;
                data[pos++] = (byte) slotChar2;
                // The & 0xff keeps -1 as byte 0xff, which loads back as -1.
                data[pos++] = (byte) (slotLevel0 & 0xff);
                data[pos++] = (byte) (slotLevel1 & 0xff);
                data[pos++] = (byte) (slotLevel2 & 0xff);
                data[pos++] = (byte) progress;
                data[pos++] = (byte) (unlocked ? 1 : 0);
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        pos = writeInt(data, pos, highScores[i][j]);
                    }
                }
                // Record ids start at 1, so the first addRecord into an empty store makes the
                // record that setRecord(1) and getRecord(1) use later.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, pos);
                } else {
                    store.setRecord(1, data, 0, pos);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                int pos = 0;
                // Same order as the save branch; bytes are sign-extended, so a stored 0xff gives
                // -1 for the slot fields.
                musicEnabled = record[pos++] != 0;
                musicOn = record[pos++] != 0;
                unlockedA = record[pos++];
                unlockedB = record[pos++];
                unlockedC = record[pos++];
                slotChar0 = record[pos++];
                slotChar1 = record[pos++];
                slotChar2 = record[pos++];
                slotLevel0 = record[pos++];
                slotLevel1 = record[pos++];
                slotLevel2 = record[pos++];
                progress = record[pos++];
                unlocked = record[pos++] != 0;
                // Each score is a four-byte little-endian int, decoded with readInt to match
                // writeInt.
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        highScores[i][j] = readInt(record, pos);
                        pos += 4;
                    }
                }
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Marks that a save exists (musicEnabled) before writing the record.
     */
    private static void saveGame() {
        musicEnabled = true;
        saveOrLoadRecord(true);
    }

    /**
     * Only loads; saveOrLoadRecord resets the current difficulty's slot and scores first, so an
     * empty store leaves them cleared.
     */
    private static void loadRecord() throws Exception {
        saveOrLoadRecord(false);
    }

    /**
     * Goes full screen and starts the game thread at once; screenId starts at 0, so the logo
     * screen runs first.
     */
    GameScreen() {
        setFullScreenMode(true);
        typedDigits = new int[32];
        codeEntered = false;
        typedCode = "";
        new Thread(this).start();
    }

    /**
     * Pauses the loop, tells a living controller it was hidden, stops the player when it is in
     * state 0, and asks pendingScreenFor which sound to replay on return, based on currentSound
     * after that stop.
     */
    protected final void hideNotify() {
        paused = true;
        if (Actor.controller != null && Actor.controller.health > 0) {
            Actor.controller.onHide();
        }
        stopFinishedSound();
        pendingScreen = pendingScreenFor(currentSound);
    }

    /**
     * Picks the sound id to restore after the canvas is hidden. The cases fall through, so id 5 is
     * tested against 3200 ms, then against 22500 ms for result 1, then against 4000 ms for result
     * 0; ids other than 0, 1 and 5 give -1. Times are measured from lastInputTime.
     */
    private static int pendingScreenFor(int soundId) {
        switch (soundId) {
            case 5:
                if (System.currentTimeMillis() - lastInputTime < 3200L) {
                    return 5;
                }
            case 1:
                if (System.currentTimeMillis() - lastInputTime < 22500L) {
                    return 1;
                }
            case 0:
                if (System.currentTimeMillis() - lastInputTime < 4000L) {
                    return 0;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * On the sound prompt (screen 11) focus goes to yes, elsewhere to no. During play the in-game
     * menu is forced open so the game does not carry on unseen, with the cursor on the support
     * entry only when that entry is shown. Then a full redraw is requested, the remembered sound
     * replays and the tile buffer is marked for a full refresh.
     */
    protected final void showNotify() {
        if (screenId == 11) {
            confirmFocus = true;
        } else {
            confirmFocus = false;
        }
        if (screenId == 3) {
            openIngameMenu(true);
            if (supportUrl != null && supportUrl.length() >= 10) {
                menuCursor = 0;
            } else {
                menuCursor = 1;
            }
        }
        redrawState = 3;
        paused = false;
        if (pendingScreen != -1) {
            playSfx(pendingScreen);
            pendingScreen = -1;
        }
        resetCameraTargets();
    }

    /**
     * Saves first when playing with continue slots (playMode 0), then asks the MIDlet class to
     * quit.
     */
    private static void quitApp() {
        if (playMode == 0) {
            saveGame();
        }
        GloftMC4M.quit();
    }

    /**
     * Game loop on its own thread, running until screenId becomes -1; exceptions are printed and
     * the loop goes on.
     */
    public final void run() {
        tickCount = 0;
        lastFrameTime = System.currentTimeMillis();
        // The CRC table must be filled before the first PNG is built during loading.
        initCrcTable();
        Font.getFont(0, 0, 8);
        while (screenId != -1) {
            try {
                // While paused the loop spins without repainting.
                if (paused) {
                    continue;
                }
                frameReady = true;
                tickCount++;
                // repaint only queues a paint; the loop waits until paint clears frameReady.
                repaint();
                while (frameReady) {
                    Thread.sleep(1L);
                }
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {}
                // hold the frame rate at one frame per 125 ms
                while (lastFrameTime + 125L > System.currentTimeMillis()) {
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                }
                // delta covers the whole frame including the wait, so it is about 125 ms or more.
                long now = System.currentTimeMillis();
                int delta = (int) (now - lastFrameTime);
                elapsedTime += delta;
                lastFrameTime = now;
                // Play time counts only on the game screen, so menus and pauses do not add to it.
                if (screenId == 3) {
                    playTime += (long) delta;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Saves the continue slot when the loop ends.
        if (playMode == 0) {
            saveGame();
        }
    }

    /**
     * Clears frameReady first so the run thread continues even when this call returns early. Keys
     * are latched before update so every wasPressed in this frame sees the same edges. Exceptions
     * from update are dropped so the screen is still drawn; gfx is valid only inside this method
     * and is null afterwards.
     */
    public final void paint(Graphics graphics) {
        frameReady = false;
        if (painting) {
            return;
        }
        painting = true;
        gfx = graphics;
        advanceInput();
        try {
            update();
        } catch (Exception ex) {}
        drawScreen();
        painting = false;
        gfx = null;
        // Runs after drawing, so a matched code acts on the next frame.
        checkCheatCodes();
    }

    /**
     * Loads the title art and the menu background, then asks whether to enable sound (screen 11).
     */
    private static void enterTitleScreen() {
        loadTitleSprite(true);
        loadBackground(0, true);
        setScreen(11);
    }

    /**
     * Clears the 12-pixel top bar and draws the title centred on x 64 with palette 0.
     */
    private static void drawTitleBanner(Graphics graphics, String s) {
        drawTopBar(graphics);
        mainFont.setPalette(0);
        mainFont.drawString(graphics, s, 64, 9, 17);
    }

    private static void fillRectBox(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Draws a menu button: dark fill, a 4-pixel coloured stripe at the left, and three short
     * diagonal marks near the right end, each 3 by 3 pixels and 5 pixels apart. The selection
     * colour 16652571 turns the marks white and adds a white outline; the outline goes through
     * gfx, so this must run inside paint.
     */
    private static void drawButton(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(1446154);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y, 4, h);
        if (color == 16652571) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(5721149);
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                graphics.fillRect(x + w - (i + 1) * 5 + j, y + 1 + j, 3, 1);
            }
        }
        graphics.setColor(color);
        if (color == 16652571) {
            graphics.setColor(16777215);
            gfx.drawRect(x, y, w - 1, h - 1);
        }
    }

    private static void drawBackground(Graphics graphics) {
        fillRectColor(graphics, 0, 0, 128, 128, 9136964);
    }

    /**
     * Draws 16 lines on the same row, each narrower and lighter than the last, so the row
     * brightens toward the centre: i = 0 spans all 128 pixels at shade 15, i = 15 spans x 60 to 67
     * at shade 255.
     */
    private static void drawGradient(Graphics graphics, int y) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            graphics.setColor(shade, shade, shade);
            int half = 64 - (i * 64 >> 4);
            graphics.drawLine(64 - half, y, 64 + half - 1, y);
        }
    }

    /**
     * Puts back the full-screen clip afterwards.
     */
    private static void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, 128, 12);
        fillRectBox(graphics, 0, 0, 128, 12, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Renders the current screen; every screen ends with the soft keys.
     */
    private void drawScreen() {
        switch (screenId) {
            case 0:
                fillScreen(0);
                if (logoImage != null) {
                    gfx.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (128 - logoImage.getHeight()) / 2, 20);
                }
                break;
            case 2: {
                // The stage name and intro are painted only on the first frame after setScreen(2),
                // which sets redrawState to 3.
                if (redrawState == 3) {
                    fillScreen(0);
                    drawStageName(gfx);
                    mainFont.lineSpacing = 2;
                    // Text bank 2 is loaded on this screen, so these indices refer to that bank.
                    mainFont.drawText(gfx, getText(0 + selectedStage + 5), 64, 49, 33);
                    mainFont.drawText(gfx, stageIntroText, 64, 59, 17);
                    redrawState = 0;
                }
                gfx.setClip(0, 0, 128, 128);
                drawGradient(gfx, 49);
                gfx.setClip(0, 118, 128, 7);
                int color = gfx.getColor();
                gfx.setColor(14714643);
                gfx.drawRect(0, 118, 128, 6);
                fillRectColor(gfx, 0, 119, 128, 5, 3486255);
                // The bar fills 128 * loadProgress / 100 pixels; at 105 it would be 134 wide and
                // the clip cuts it.
                fillRectColor(gfx, 0, 119, 0 + 128 * loadProgress / 100, 5, 16315392);
                // Once loading reaches 105 the loading label gives way to a prompt shown on 4 of
                // every 10 frames.
                if (loadProgress < 105) {
                    mainFont.drawString(gfx, texts[0], 64, 116, 17);
                } else {
                    gfx.setClip(0, 0, 128, 128);
                    fillRectColor(gfx, 0, 103, 128, 15, 0);
                    if (frameCounter % 10 > 5) {
                        mainFont.drawString(gfx, texts[4], 64, 116, 17);
                    }
                }
                gfx.setColor(color);
                break;
            }
            case 3:
                // Game screen order: map buffer, overlay, actors, any camera jump, the top band
                // when needed, HUD, opening bars, controller tick, and letterbox bars in view mode
                // 3.
                gfx.setClip(0, 20, 128, 110);
                setClipRect(0, 20, 128, 110);
                drawBufferedMap();
                if (Actor.overlayActive) {
                    Actor.drawOverlay(gfx);
                }
                gfx.setClip(0, 20, 128, 110);
                drawWorld();
                // A camera jump moves the player by jumpX and jumpY tiles (8 pixels each, shifted
                // into 8.8 fixed point) between two centrings, then repaints the top band.
                if (Actor.cameraJump) {
                    centerCamera();
                    Actor.player.position[0] += Actor.jumpX * 8 << 8;
                    Actor.player.position[1] += Actor.jumpY * 8 << 8;
                    centerCamera();
                    drawGameScene(gfx);
                    Actor.cameraJump = false;
                }
                if (needRedraw) {
                    drawGameScene(gfx);
                }
                drawHud(gfx);
                // Two black bars of loadProgress pixels cover the play area from top and bottom;
                // resetLevel sets 105 and updateLevel takes 5 per frame, so they open over 21
                // frames.
                if (loadProgress > 0) {
                    gfx.setClip(0, 20, 128, 110);
                    gfx.setColor(0);
                    gfx.fillRect(0, 20, 128, loadProgress);
                    gfx.fillRect(0, 130 - loadProgress, 128, loadProgress);
                }
                // The controller is ticked here in the draw pass, after the HUD.
                Actor.controller.tick();
                if (Actor.viewMode == 3) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 20);
                    gfx.fillRect(0, 108, 128, 20);
                }
                break;
            case 4:
                drawRetryMenu(gfx);
                break;
            case 5:
                drawStageComplete(gfx);
                break;
            case 7:
                drawBackground(gfx);
                redrawState = 0;
                drawTitleBanner(gfx, texts[9]);
                drawMenuList(gfx, stageNameItems, stageNameItems.length, menuCursor, 64, 20, 124);
                break;
            case 9:
                clearToBackground();
                redrawState = 0;
                // The list window starts at entry 1 when the support entry is hidden.
                if (supportUrl != null && supportUrl.length() >= 10) {
                    listScrollTop = 0;
                } else {
                    listScrollTop = 1;
                }
                drawMenuList(gfx, ingameMenuItems, ingameMenuItems.length, menuCursor, 64, 20, 124);
                gfx.setClip(0, 20, 128, 155);
                gfx.setClip(0, 0, 128, 128);
                drawTitleBanner(gfx, texts[19]);
                break;
            case 10:
                drawSoundMenu(gfx);
                break;
            case 11:
                drawBackground(gfx);
                fillRectBox(gfx, 10, 39, 108, 40, 1446154);
                fillRectBox(gfx, 11, 40, 106, 38, 16777215);
                fillRectBox(gfx, 12, 41, 104, 36, 1446154);
                gfx.setColor(16777215);
                mainFont.drawString(gfx, texts[2], 64, 58, 17);
                break;
            case 12:
                titleSprite.drawFrame(gfx, 0, 0, 0, 0, 0, 4);
                redrawState = 0;
                if (frameCounter % 10 > 5) {
                    mainFont.drawString(gfx, texts[4], 64, 64, 17);
                }
                break;
            case 13:
                drawTitleBackground(gfx, 1);
                redrawState = 0;
                drawMainMenu(gfx, menuCursor);
                break;
            case 14:
                // The reset entry is hidden during play or before any save, so the window starts
                // at entry 1 then.
                if (musicEnabled && !inGame) {
                    listScrollTop = 0;
                } else {
                    listScrollTop = 1;
                }
                drawOptionsMenu(gfx);
                break;
            case 18:
                drawDifficultyMenu(gfx);
                break;
            case 19:
                drawPlayMenu(gfx);
                break;
            case 20:
                drawHelp(gfx);
                break;
            case 21:
                drawAbout(gfx);
                break;
            case 22:
                setClipRect(0, 0, 128, 128);
                mainFont.lineSpacing = 4;
                break;
            case 23:
                drawAbout(gfx);
                break;
            case 24:
                // Confirmation dialog drawn over the screen that asked; the question depends on
                // that screen and its cursor, matching the action askConfirm received.
                if (prevScreenId != 13 && prevScreenId != 4) {
                    clearToBackground();
                } else if (prevScreenId == 13) {
                    drawTitleBackground(gfx, 0);
                } else {
                    fillScreen(0);
                }
                gfx.setClip(1, 18, 126, 68);
                fillRectBox(gfx, 1, 19, 126, 58, 1446154);
                fillRectBox(gfx, 2, 20, 124, 56, 16777215);
                fillRectBox(gfx, 3, 21, 122, 54, 1446154);
                mainFont.setPalette(0);
                if (prevScreenId == 13) {
                    mainFont.drawText(gfx, texts[17], 64, 56, 3);
                    break;
                }
                if (prevScreenId == 9) {
                    // In-game entries 2, 3 and 4 ask about retrying from the checkpoint,
                    // restarting and leaving to the main menu.
                    if (menuCursor == 3) {
                        mainFont.drawText(gfx, texts[29], 64, 56, 3);
                        break;
                    }
                    if (menuCursor == 4) {
                        mainFont.drawText(gfx, texts[30], 64, 56, 3);
                        break;
                    }
                    if (menuCursor == 2) {
                        mainFont.drawText(gfx, texts[25], 64, 56, 3);
                        break;
                    }
                    mainFont.drawText(gfx, texts[17], 64, 56, 3);
                    break;
                }
                if (prevScreenId == 14) {
                    mainFont.drawText(gfx, texts[64], 64, 56, 3);
                    break;
                }
                // Retry-menu entries 0, 1 and 2 map onto the same three questions as in-game
                // entries 2, 3 and 4.
                if (prevScreenId == 4) {
                    if (menuCursor == 1) {
                        mainFont.drawText(gfx, texts[29], 64, 56, 3);
                        break;
                    }
                    if (menuCursor == 0) {
                        mainFont.drawText(gfx, texts[25], 64, 56, 3);
                        break;
                    }
                    mainFont.drawText(gfx, texts[30], 64, 56, 3);
                    break;
                }
                // Any other asking screen, such as the play menu, shows texts[70].
                mainFont.drawText(gfx, texts[70], 64, 54, 3);
                break;
            case 25:
                fillRectColor(gfx, 0, 0, 128, 128, 0);
                mainFont.drawText(gfx, texts[65], 64, 56, 3);
                break;
            case 26:
                fillRectColor(gfx, 0, 0, 128, 128, 0);
                mainFont.drawText(gfx, texts[66], 64, 56, 3);
                break;
            case 27:
                fillRectColor(gfx, 0, 0, 128, 128, 0);
                mainFont.drawText(gfx, texts[71], 64, 56, 3);
                break;
            default:
                fillScreen(0);
                break;
        }
        drawSoftKeys(gfx);
    }

    private static void drawBottomIcon(Graphics graphics) {
        sprites[6].drawFrame(graphics, 56, 123, 128, 0, 0, 0);
    }

    /**
     * Repaints the static chrome: the stage-coloured top band and its sprite frames, then resets
     * the HUD caches so drawHud repaints every value next.
     */
    private static void drawGameScene(Graphics graphics) {
        fillScreen(0);
        graphics.setClip(0, 0, 128, 20);
        fillRectColor(graphics, 0, 0, 128, 20, StageColors.colors[currentStage]);
        canAdvanceText = true;
        textBoxHidden = !canAdvanceText;
        setClipRect(0, 0, 128, 128);
        sprites[6].paintFrame(graphics, 44, 0, 0, 0, 0, 0, 0);
        drawBottomIcon(graphics);
        needRedraw = false;
        lastHpDrawn = -1;
        lastScoreDrawn = -1;
        lastCoinsDrawn = -1;
        setClipRect(0, 0, 128, 110);
    }

    /**
     * Updates the HUD incrementally, each value repainting only when it changed since the last
     * draw. It also runs the message box: clearing it when no pages remain, turning pages on key 5
     * or select, blinking the hint box, and drawing the current three-line page.
     */
    private static void drawHud(Graphics graphics) {
        if (lastHpDrawn != Actor.player.health || Actor.playerKilled) {
            if (Actor.playerKilled) {
                Actor.player.health = 0;
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(5657686);
            graphics.fillRect(14, 8, 45, 3);
            if (Actor.player.health != 0) {
                graphics.setColor(16742400);
                // The bar is 45 pixels at full health; health 30 with a maximum of 60 on this
                // difficulty fills 22 pixels.
                graphics.fillRect(14, 8, 45 * Actor.player.health / Actor.maxHealth[difficulty], 3);
            }
            // red border flash when health drops
            if (lastHpDrawn > Actor.player.health) {
                graphics.setClip(0, 20, 128, 110);
                graphics.setColor(16711680);
                graphics.drawLine(0, 20, 128, 20);
                graphics.drawLine(0, 21, 128, 21);
                graphics.drawLine(0, 127, 128, 127);
                graphics.drawLine(0, 126, 128, 126);
                graphics.drawLine(0, 20, 0, 128);
                graphics.drawLine(1, 20, 1, 128);
                graphics.drawLine(127, 20, 127, 128);
                graphics.drawLine(126, 20, 126, 128);
                playSfx(9);
            }
            lastHpDrawn = Actor.player.health;
        }
        if (coinIconPending) {
            setClipRect(0, 0, 128, 128);
            sprites[6].drawFrame(graphics, 73, 0, 0, 0, 0, 0);
            coinIconPending = false;
        }
        // The count comes from controller.grenades[1]. When it rises the icon switches to frame
        // 72, and coinIconPending puts frame 73 back on the next frame.
        if (lastCoinsDrawn != Actor.controller.grenades[1]) {
            if (lastCoinsDrawn <= Actor.controller.grenades[1]) {
                setClipRect(0, 0, 128, 128);
                sprites[6].drawFrame(graphics, 72, 0, 0, 0, 0, 0);
                coinIconPending = true;
            }
            graphics.setClip(73, 9, 10, 7);
            fillRectColor(graphics, 73, 9, 10, 7, 5657686);
            setClipRect(0, 0, 128, 128);
            mainFont.drawString(graphics, Actor.controller.grenades[1] + "", 78, 15, 17);
            lastCoinsDrawn = Actor.controller.grenades[1];
        }
        // Shows ammo[1] and the rest of ammo[2]: with 12 and 42 it displays "12/30".
        if (lastScoreDrawn != Actor.controller.ammo[1]) {
            graphics.setClip(93, 9, 33, 7);
            fillRectColor(graphics, 93, 9, 33, 7, 5657686);
            setClipRect(0, 0, 128, 128);
            mainFont.drawString(graphics,
                    Actor.controller.ammo[1] + "/" + (Actor.controller.ammo[2] - Actor.controller.ammo[1]),
                    109, 15, 17);
            lastScoreDrawn = Actor.controller.ammo[1];
        }
        // With no pages left the box state is cleared every frame; a cleared level moves to the
        // results page only once the last message is gone.
        if (textPagesLeft == 0) {
            if (Actor.levelCleared) {
                showStageComplete();
            }
            Actor.messageDelay = -1;
            canAdvanceText = true;
            eventFlag = !canAdvanceText;
            textBoxHidden = !canAdvanceText;
            textTargetId = -1;
            textTargetIndex = -1;
            textOffset = 0;
            textLineEnd = 0;
        }
        // If the pointed-at object disappears or dies, the message shrinks to its final page; slot
        // 0 is not checked.
        if (textTargetIndex > 0 && (Actor.objects[textTargetIndex] == null || Actor.objects[textTargetIndex].health <= 0)) {
            textPagesLeft = 1;
        }
        // Pages hold three lines: findNewline with count 3 returns the newline after the third
        // line, or -1 on the last page.
        if (textPagesLeft > 0 && Actor.messageDelay <= -1) {
            textLineEnd = findNewline(currentText, textOffset, 3);
            String page;
            if (textLineEnd > -1) {
                page = currentText.substring(textOffset, textLineEnd);
            } else {
                page = currentText.substring(textOffset);
            }
            if (Actor.messageDelay > 0) {
                Actor.messageDelay--;
                textPagesLeft = Actor.messageDelay;
            } else if (wasPressed(16416)) {
                playSfx(10);
                textPagesLeft--;
                if (textLineEnd != -1) {
                    textOffset = textLineEnd + 1;
                }
            }
            graphics.setClip(0, 20, 128, 30);
            if (Actor.messageDelay <= -1) {
                fillRectColor(graphics, 0, 20, 128, 30, 0);
            }
            if (Actor.messageDelay <= -1) {
                eventFlag = !canAdvanceText;
                textBoxHidden = !canAdvanceText;
                setClipRect(0, 20, 128, 110);
                // The hint box is red for 3 of every 5 ticks.
                if (tickCount % 5 <= 2) {
                    fillRectBox(graphics, 114, 51, 12, 8, 16711680);
                } else {
                    fillRectBox(graphics, 114, 51, 12, 8, 0);
                }
                mainFont.drawString(graphics, "5", 118, 58, 20);
            }
            setClipRect(0, 20, 128, 30);
            if (currentText != null) {
                mainFont.lineSpacing = 2;
                if (mainFont.countLines(currentText) > 0) {
                    mainFont.drawText(graphics, page, 64, 29, 17);
                } else {
                    mainFont.drawText(graphics, page, 64, 32, 17);
                }
            }
            // Stays false until the box closes, so from the next frame eventFlag and textBoxHidden
            // read true while a page is shown.
            canAdvanceText = false;
        }
        // Timed messages count messageDelay down and keep textPagesLeft equal to it, so the box
        // closes when the delay reaches 0.
        if (Actor.messageDelay > 0) {
            Actor.messageDelay--;
            textPagesLeft = Actor.messageDelay;
        }
        setClipRect(0, 20, 128, 110);
    }

    /**
     * Returns the index of the count-th newline at or after start, or -1: for "a\nb\nc\nd" from 0
     * with count 3 it returns 5.
     */
    private static int findNewline(String s, int start, int count) {
        int length = s.length();
        for (int i = start; i < length; i++) {
            if (s.charAt(i) == '\n' && --count == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts line breaks; showMessage turns the count into pages.
     */
    private static int countNewlines(String s) {
        int count = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            if (s.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Opens message 5 + messageId of the current text bank, one page per three lines: 7 newlines
     * give 7 / 3 + 1 = 3 pages. target / 100 is the object id to point at; 0 or less means no
     * pointer. The marker sits 34 pixels above objects of type 100 and otherwise takes an offset
     * from the object's top point, 8 higher, shifted into 8.8 fixed point. When several objects
     * share the id, the last one found wins.
     */
    public static void showMessage(int messageId, int target) {
        canAdvanceText = true;
        textBoxHidden = !canAdvanceText;
        currentText = getText(5 + messageId);
        textPagesLeft = countNewlines(currentText) / 3 + 1;
        textTargetId = target / 100;
        if (textTargetId <= 0) {
            textTargetId = -1;
            return;
        }
        for (int i = 0; i < Actor.objects.length; i++) {
            if (Actor.objects[i] != null && Actor.objects[i].id == textTargetId) {
                int offsetX = 0;
                int offsetY;
                if (Actor.objects[i].type == 100) {
                    offsetY = -34;
                } else {
                    int[] top = Actor.objects[i].getTopPoint();
                    offsetY = top[1] - Actor.objects[i].position[1] - 8;
                }
                Actor.marker.position[0] = Actor.objects[i].position[0] + offsetX;
                Actor.marker.position[1] = Actor.objects[i].position[1] + (offsetY << 8);
                Actor.marker.setAnimation(41);
                textTargetIndex = i;
            }
        }
    }

    /**
     * Play menu: start a game or pick a stage.
     */
    private void drawPlayMenu(Graphics graphics) {
        drawBackground(graphics);
        drawTitleBanner(graphics, texts[6]);
        drawMenuList(gfx, playMenuItems, playMenuItems.length, menuCursor, 64, 20, 124);
    }

    private void drawSoundMenu(Graphics graphics) {
        drawBackground(graphics);
        drawTitleBanner(graphics, texts[11]);
        drawMenuList(gfx, soundMenuItems, soundMenuItems.length, menuCursor, 64, 20, 124);
    }

    /**
     * Reuses the sound screen's title text (texts[11]).
     */
    private void drawOptionsMenu(Graphics graphics) {
        drawBackground(graphics);
        drawTitleBanner(graphics, texts[11]);
        drawMenuList(gfx, optionsMenuItems, optionsMenuItems.length, menuCursor, 64, 20, 124);
    }

    /**
     * Handles the sound submenu. handleMenuNavigation returns the key mask it handled: 49184 for
     * confirm (masks of key codes -6, -5 and '5') and 65536 for the right soft key.
     */
    private static void handleSoundMenu() {
        switch (handleMenuNavigation(soundMenuItems.length)) {
            case 49184:
                switch (menuCursor) {
                    case 0:
                        clearInput();
                        // Turning music off stops whatever plays; turning it on starts sound 0.
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopSound(currentSound);
                        } else {
                            playSfx(0);
                        }
                        musicLabel = texts[13] + ": " + (musicOn ? texts[33] : texts[34]);
                        return;
                    case 1:
                        clearInput();
                        // Enabling effects stops the current sound and plays effect 10 as
                        // feedback; disabling leaves a playing sound alone.
                        soundOn = !soundOn;
                        if (soundOn) {
                            stopSound(currentSound);
                            playSfx(10);
                        }
                        soundLabel = texts[14] + ": " + (soundOn ? texts[33] : texts[34]);
                        return;
                    case 2:
                        playSfx(10);
                        // Entry 2 shows the credits pages (screen 23), whose back key returns
                        // here.
                        setScreen(23);
                        break;
                    default:
                        break;
                }
                return;
            case 65536:
                // Back returns to the in-game menu.
                setScreen(9);
                break;
            default:
                break;
        }
    }

    /**
     * Options entries: 0 asks to reset progress (confirm 6), 1 and 2 toggle music and effects, 3
     * opens the difficulty list, 4 opens help.
     */
    private static void handleOptionsMenu() {
        switch (handleMenuNavigation(optionsMenuItems.length)) {
            case 49184:
                switch (menuCursor) {
                    case 0:
                        playSfx(10);
                        askConfirm(6);
                        return;
                    case 1:
                        clearInput();
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopSound(currentSound);
                        } else {
                            // Music on starts sound 1 here rather than sound 0.
                            playSfx(1);
                        }
                        musicLabel = texts[13] + ": " + (musicOn ? texts[33] : texts[34]);
                        return;
                    case 2:
                        clearInput();
                        soundOn = !soundOn;
                        if (soundOn) {
                            stopSound(currentSound);
                            playSfx(10);
                        }
                        soundLabel = texts[14] + ": " + (soundOn ? texts[33] : texts[34]);
                        return;
                    case 3:
                        playSfx(10);
                        setScreen(18);
                        return;
                    case 4:
                        playSfx(10);
                        try {
                            Thread.sleep(300L);
                        } catch (Exception ex) {}
                        setScreen(20);
                        break;
                    default:
                        break;
                }
                return;
            case 65536:
                // Back goes to the main menu outside play and to the in-game menu during play.
                playMenuMusic = false;
                if (!inGame) {
                    setScreen(13);
                    return;
                }
                setScreen(9);
                break;
            default:
                break;
        }
    }

    /**
     * Entry 0 starts loading selectedStage in continue mode, first asking (confirm 5) when the
     * current difficulty already has a continue slot; entry 1 opens stage select.
     */
    private static void handlePlayMenu() {
        switch (handleMenuNavigation(playMenuItems.length)) {
            case 49184:
                playSfx(10);
                switch (menuCursor) {
                    case 0:
                        if (slotLevel0 >= 0 && difficulty == 0 || slotLevel1 >= 0 && difficulty == 1
                                || slotLevel2 >= 0 && difficulty == 2) {
                            askConfirm(5);
                            return;
                        }
                        try {
                            Thread.sleep(300L);
                        } catch (Exception ex) {}
                        // playMode 0 makes stage loads and exits write the continue slot.
                        playMode = 0;
                        setScreen(2);
                        return;
                    case 1:
                        setScreen(7);
                        break;
                    default:
                        break;
                }
                return;
            case 65536:
                playSfx(11);
                setScreen(13);
                break;
            default:
                break;
        }
    }

    /**
     * While the curtain count is above 0 the failure title is shown; drawLoadingScreen takes 8 per
     * frame, so from 128 it lasts 16 frames.
     */
    private void drawRetryMenu(Graphics graphics) {
        if (loadProgress > 0) {
            drawLoadingScreen(graphics, texts[57], texts[69]);
            return;
        }
        setMenuCommands(36, -1);
        drawBackground(graphics);
        spriteRenderIndex = 0;
        drawMenuList(graphics, retryMenuItems, retryMenuItems.length, menuCursor, 64, 20, 120);
        drawTitleBanner(gfx, texts[20]);
    }

    /**
     * Input is dropped until the curtain ends. Entry 0 retries from the checkpoint at once and
     * counts a retry; entries 1 and 2 ask first (restart, main menu).
     */
    private void handleRetryMenu() {
        if (loadProgress > 0) {
            clearInput();
            return;
        }
        switch (handleMenuNavigation(retryMenuItems.length)) {
            case 49184:
                stopCurrentSound();
                playSfx(10);
                switch (menuCursor) {
                    case 0:
                        clearInput();
                        resetLevel(checkpoint);
                        setScreen(3);
                        retryCount++;
                        return;
                    case 1:
                        clearInput();
                        askConfirm(0);
                        return;
                    case 2:
                        askConfirm(2);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Paints the whole screen in the current colour, two centred lines of text, and steps the
     * curtain count down by 8.
     */
    private static void drawLoadingScreen(Graphics graphics, String title, String subtitle) {
        Font.getDefaultFont().stringWidth(title);
        Font.getDefaultFont().stringWidth(subtitle);
        drawBufferedMap();
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        setClipRect(0, 0, 128, 128);
        graphics.setColor(16711680);
        mainFont.drawString(graphics, title, 64, 61, 33);
        mainFont.drawString(graphics, subtitle, 64, 70, 17);
        loadProgress -= 8;
    }

    /**
     * Curtain first, then the results page with the score sheet.
     */
    private void drawStageComplete(Graphics graphics) {
        if (loadProgress > 0) {
            drawLoadingScreen(graphics, texts[67], texts[68]);
            return;
        }
        setMenuCommands(37, 35);
        fillRectColor(graphics, 0, 0, 128, 128, 0);
        graphics.setColor(16777215);
        graphics.drawLine(0, 1, 128, 1);
        graphics.drawLine(0, 15, 128, 15);
        fillRectColor(graphics, 0, 2, 128, 13, 0);
        mainFont.drawString(graphics, texts[56], 64, 11, 17);
        drawStats(graphics);
    }

    /**
     * Left soft goes on to the next stage, or to the ending screen (25) after the last one. Right
     * soft unloads the stage and returns to stage select; it does nothing after the last stage.
     */
    private static void handleStageComplete() {
        if (loadProgress > 0) {
            clearInput();
            return;
        }
        if (wasPressed(32768)) {
            playSfx(10);
            if (selectedStage < 4) {
                try {
                    Thread.sleep(300L);
                } catch (Exception ex) {}
                clearInput();
                advanceStage();
                return;
            }
            setScreen(25);
            unloadStage();
            return;
        }
        if (wasPressed(65536)) {
            if (selectedStage == 4) {
                return;
            }
            clearInput();
            unloadStage();
            loadProgress = 0;
            menuCursor = 0;
            playMenuMusic = true;
            loadBackground(0, true);
            playSfx(11);
            setScreen(7);
        }
    }

    /**
     * Splits the segment from (x2, y2) toward (x1, y1) into 10 equal parts and draws every other
     * one, giving 5 dashes.
     */
    private static void drawDashedLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        for (int i = 0; i < 10; i++) {
            if (i % 2 == 0) {
                graphics.drawLine(x2 + dx * i / 10, y2 + dy * i / 10, x2 + dx * (i + 1) / 10,
                        y2 + dy * (i + 1) / 10);
            }
        }
    }

    /**
     * Draws the scope view: crosshair lines, a black mask around the opening, corner frames and
     * the time left. A shot lifts the mask by 5 pixels for one frame before sniperShot is cleared.
     */
    private static void drawSniperView() {
        if (Actor.sniperShot) {
            sprites[1].drawFrame(gfx, 127, 64, 71, 0, 0, 0);
        }
        gfx.setClip(0, 20, 128, 110);
        int shift = Actor.sniperShot ? 5 : 0;
        gfx.setColor(0);
        gfx.drawLine(64, 0, 64, 67 - shift);
        gfx.drawLine(64, 128 - shift, 64, 81 - shift);
        gfx.drawLine(0, 74 - shift, 57, 74 - shift);
        gfx.drawLine(128, 74 - shift, 71, 74 - shift);
        gfx.setColor(0);
        gfx.fillRect(0, 20 - shift, 128, 34);
        gfx.fillRect(0, 94 - shift, 128, 34 + shift);
        gfx.fillRect(0, 20, 27, 108);
        gfx.fillRect(101, 20, 44, 108);
        sprites[6].drawFrame(gfx, 68, 27, 20 - shift + 34, 0, 0, 0);
        sprites[6].drawFrame(gfx, 70, 27, 94 - shift, 0, 0, 0);
        sprites[6].drawFrame(gfx, 71, 101, 94 - shift, 0, 0, 0);
        sprites[6].drawFrame(gfx, 69, 101, 20 - shift + 34, 0, 0, 0);
        // Whole seconds left of 30 s since sniperStartTime: with 12500 ms used it prints "00 :
        // 17".
        mainFont.drawString(gfx, "00 : " + (30000L - (playTime - Actor.sniperStartTime)) / 1000L, 110, 27, 1);
        if (Actor.sniperTarget != null) {
            gfx.setClip(0, 20, 128, 110);
            gfx.setColor(16711680);
            gfx.drawLine(64, 71, 64, 77);
            gfx.drawLine(61, 74, 67, 74);
        }
        if (Actor.sniperShot) {
            Actor.sniperShot = false;
        }
    }

    /**
     * Draws the aim line, all actors, the target and the crosshair; world positions become screen
     * positions by subtracting the camera and adding the 20-pixel top band.
     */
    private void drawWorld() {
        if (Actor.targetActive && Actor.showTargetLine) {
            int targetX = (Actor.target.position[0] >> 8) - (cameraX - 0);
            int targetY = (Actor.target.position[1] >> 8) - (cameraY - 20);
            int playerX = (Actor.player.position[0] >> 8) - (cameraX - 0);
            int playerY = (Actor.player.position[1] >> 8) - (cameraY - 20);
            gfx.setClip(0, 20, 128, 110);
            gfx.setColor(65280);
            drawDashedLine(gfx, targetX, targetY, playerX, playerY);
        }
        Actor.drawAll(gfx, cameraX - 0, cameraY - 20);
        if (!Actor.sniperMode) {
            if (Actor.targetActive && Actor.target.state != 16) {
                Actor.target.draw();
            }
            // The crosshair appears only while grenades[1] is above 0.
            if (Actor.crosshairVisible && Actor.controller.grenades[1] > 0) {
                Actor.crosshair.draw();
            }
        }
        if (Actor.sniperMode) {
            drawSniperView();
        }
    }

    private static void fillScreen(int color) {
        gfx.setClip(0, 0, 128, 128);
        fillRectColor(gfx, 0, 0, 128, 128, color);
    }

    /**
     * Runs one frame of logic for the current screen. On screen 3 the right soft key first skips
     * the rest of a multi-page message.
     */
    private void update() throws Exception {
        if (textPagesLeft > 1 && Actor.messageDelay <= 0 && screenId == 3 && wasPressed(65536)) {
            playSfx(10);
            textPagesLeft = 0;
        }
        frameCounter++;
        if (frameCounter > 10000) {
            frameCounter = 0;
        }
        switch (screenId) {
            case -1:
                quitApp();
                return;
            case 0:
                // Loading is spread over frames so the logo stays visible: frame -1 loads it, and
                // past frame 21 the fonts and sounds load in one frame before the switch to screen
                // 22.
                if (loadStep == -1) {
                    loadLogo();
                } else if (loadStep > 21) {
                    if (loadingFont == null) {
                        loadResource("/font_spr", false);
                        loadingFont = new Sprite(1);
                        loadingFont.load(readResource(1), 0);
                        closeResource();
                        // Each font palette gets its own image set; the source pixels are released
                        // once every palette is rendered.
                        loadingFont.images = new Image[loadingFont.paletteCount][2];
                        loadingFont.setPalette(0);
                        renderSprite(loadingFont, loadingFont.images[0], false);
                        loadingFont.releaseData();
                    }
                    loadSounds();
                    mainFont = getFont(0);
                    mainFont.images = new Image[mainFont.paletteCount][2];
                    for (int i = 0; i < mainFont.paletteCount; i++) {
                        mainFont.setPalette(i);
                        renderSprite(mainFont, mainFont.images[i], false);
                    }
                    mainFont.releaseData();
                    logoImage = null;
                    setScreen(22);
                    System.gc();
                }
                loadStep++;
                return;
            case 1:
                clearInput();
                if (redrawState != 0 && redrawState != 3) {
                    if (wasPressed(16416)) {
                        setScreen(2);
                    }
                    resetLevelStats();
                    if (wasPressed(15700)) {
                        if (wasPressed(5140)) {
                            Sprite.page--;
                        }
                        if (wasPressed(10560)) {
                            Sprite.page++;
                        }
                        if (Sprite.page < 0) {
                            Sprite.page = 0;
                            return;
                        }
                        if (Sprite.page >= Sprite.pageCount) {
                            Sprite.page = Sprite.pageCount - 1;
                            return;
                        }
                        redrawState = 1;
                        return;
                    }
                    break;
                }
                if (wasPressed(-1)) {
                    redrawState = 1;
                    return;
                }
                break;
            case 2: {
                // loadStage runs one step per frame until 100.
                if (loadProgress < 100) {
                    loadStage(selectedStage);
                    return;
                }
                // At 104 the stage starts; resetLevel inside it sets loadProgress to 105, which
                // finishes the bar.
                if (loadProgress == 104) {
                    resetLevelStats();
                    startStage();
                }
                if (loadProgress < 105) {
                    loadProgress += 4;
                } else {
                    loadProgress = 105;
                }
                // Waits at 105 for key 5 or select, then starts play with a random track from
                // soundIds.
                if (!wasPressed(32) && !wasPressed(16384) || loadProgress < 105) {
                    break;
                }
                setScreen(3);
                Random startRandom = new Random();
                playSfx(soundIds[Math.abs(startRandom.nextInt()) % soundIds.length]);
                return;
            }
            case 3:
                inGame = true;
                // Left soft opens the in-game menu and skips this frame's play.
                if (openIngameMenu(false)) {
                    return;
                }
                // Camera first, then timers, then the level, so actors update against this frame's
                // camera bounds.
                updateCameraMode();
                updateTimers();
                updateLevel();
                return;
            case 4:
                handleRetryMenu();
                return;
            case 5:
                handleStageComplete();
                return;
            case 7:
                handleStageSelect();
                return;
            case 9:
                handleIngameMenu();
                return;
            case 10:
                handleSoundMenu();
                return;
            case 11:
                // Up or down toggles the focus; confirm loads the record and then sets music and
                // effects from the answer, overriding the stored music switch.
                if (!wasPressed(1028) && !wasPressed(2304)) {
                    if (wasPressed(49184)) {
                        loadRecord();
                        musicOn = false;
                        soundOn = false;
                        if (confirmFocus) {
                            musicOn = true;
                            soundOn = true;
                            playSfx(1);
                        }
                        setScreen(12);
                        return;
                    }
                    break;
                }
                confirmFocus = !confirmFocus;
                return;
            case 12:
                // Key 5 or select leaves the title for the main menu and drops the title sprite.
                if (!wasPressed(32) && !wasPressed(16384)) {
                    break;
                }
                playSfx(10);
                setScreen(13);
                titleSprite = null;
                return;
            case 13:
                handleMainMenu();
                return;
            case 14:
                handleOptionsMenu();
                return;
            case 18:
                handleDifficultyMenu();
                return;
            case 19:
                handlePlayMenu();
                return;
            case 20:
                handleHelp();
                return;
            case 21:
                handleAbout();
                return;
            case 22:
                // The support URL is read once here; a missing property gives null, which hides
                // the support entry.
                try {
                    supportUrl = ((MIDlet) GloftMC4M.instance).getAppProperty("URL-SUPPORT");
                } catch (Exception ex) {}
                enterTitleScreen();
                return;
            case 23:
                handleCredits();
                return;
            case 24:
                handleConfirm();
                break;
            case 25:
                if (wasPressed(49184)) {
                    // Finishing the last stage on difficulty 1 unlocks the third difficulty once
                    // and shows its notice (screen 26); otherwise the help pages follow.
                    if (selectedStage >= 4 && difficulty == 1 && !unlocked) {
                        unlocked = true;
                        saveGame();
                        setScreen(26);
                        return;
                    }
                    loadBackground(0, true);
                    setScreen(20);
                    return;
                }
                break;
            case 26:
                if (wasPressed(49184)) {
                    loadBackground(0, true);
                    setScreen(20);
                    return;
                }
                break;
            case 27:
                if (wasPressed(49184)) {
                    // Confirm opens the operator link and returns to the main menu.
                    openOperatorUrl();
                    setScreen(13);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the level from the loaded stage data; state is a checkpoint, or null for a fresh
     * start. Collision is built before restore creates the actors, and the bar count is set to 105
     * so the level opens behind closing bars. Camera mode 3 eases onto the controller and then
     * hands over to follow mode.
     */
    private static void resetLevel(int[] state) {
        Actor.levelCleared = false;
        backgroundSprite = null;
        resetCameraTargets();
        stopScript();
        Actor.clearAll();
        Actor.reset();
        cameraTargetX = 0;
        cameraTargetX = 0;
        System.gc();
        buildCollisionMap();
        restore(state);
        Actor.init();
        // Also clears the keys so input from before the reset does not leak in.
        setInputDelay(0);
        loadProgress = 105;
        Actor.hitFlash = 0;
        setCameraMode(3);
        Actor.showTargetLine = false;
        eventFlag = false;
        textBoxHidden = false;
        Actor.resetHud();
        Actor.sniperMode = false;
        Actor.alertLevel = 0;
        scrollStep = 0;
        scrollDir = 0;
        textPagesLeft = 0;
        Actor.alarm = false;
        Actor.playerKilled = false;
    }

    /**
     * The tile buffer is updated before actors run, so static actors drawn into it match this
     * frame's camera.
     */
    private static void updateLevel() {
        updateBuffer(cameraX, cameraY);
        if (loadProgress > 0) {
            loadProgress -= 5;
            // While the bars open, keys are cleared every frame, so play ignores input.
            setInputDelay(0);
        }
        if (scriptRunning) {
            runScript(false);
        }
        Actor.updateAll();
    }

    /**
     * Counts repeated taps of the same key mask; a tap more than 300 ms after the last one, or of
     * another key, restarts the count at 1.
     */
    private static void recordTap(int key) {
        if (lastTapKey == key && System.currentTimeMillis() <= 300L + lastTapTime) {
            tapCount++;
        } else {
            lastTapKey = key;
            tapCount = 1;
        }
        lastTapTime = System.currentTimeMillis();
    }

    /**
     * True when key shares a bit with the held key and it has been held for at least ticks frames.
     */
    public static boolean isHeldFor(int key, long ticks) {
        if ((heldKey & key) != 0 && heldTicks >= ticks) {
            return true;
        }
        return false;
    }

    public static void clearHeldTime() {
        heldTicks = 0;
    }

    /**
     * A new press restarts the hold time.
     */
    private static void setHeld(int key) {
        heldKey = key;
        heldTicks = 0;
    }

    /**
     * Releasing any bit of the held mask ends the hold.
     */
    private static void clearHeldBit(int key) {
        if ((heldKey & key) != 0) {
            heldKey = 0;
        }
    }

    public static void setKeyLock(int mask) {
        keyLock = mask;
    }

    /**
     * Once per frame: keysPressed gets the bits that are down now but were not held last frame,
     * then the snapshot is taken. Releases that came before their press was latched are applied
     * one frame late, so a press and release between two frames still counts as pressed once.
     */
    private static void advanceInput() {
        if (inputDelay > 0) {
            inputDelay--;
        }
        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
        keysDown &= ~keysReleased;
        keysReleased = 0;
        heldTicks++;
    }

    /**
     * Edge test: true only in the frame the key went down, and only for bits allowed by keyLock.
     */
    public static boolean wasPressed(int mask) {
        if ((keysPressed & keyLock & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Level test: true on every frame the key stays down.
     */
    public static boolean isDown(int mask) {
        if ((keysHeld & keyLock & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Setting a delay also clears all key state; with 0 it only clears.
     */
    private static void setInputDelay(int frames) {
        inputDelay = frames;
        clearInput();
    }

    public static void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Presses during inputDelay are ignored, including their hold and tap records.
     */
    protected final void keyPressed(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        int mask = keyToMask(keyCode);
        keysDown |= mask;
        recordTap(mask);
        setHeld(mask);
    }

    protected final void keyRepeated(int keyCode) {}

    protected final void keyReleased(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        int mask = keyToMask(keyCode);
        // A key already latched as held is cleared now; otherwise its release waits for
        // advanceInput, so a quick tap is not lost.
        if ((keysHeld & mask) != 0) {
            keysDown &= ~mask;
        } else {
            keysReleased |= mask;
        }
        clearHeldBit(mask);
        // Every release outside inputDelay is also stored as a digit (key code - 48) in the
        // 32-slot ring; '0' or '#' ends a code for checkCheatCodes.
        typedDigits[typedCount] = keyToDigit(keyCode);
        if (keyCode == 48 || keyCode == 35) {
            codeEntered = true;
        }
        typedCount++;
        if (typedCount >= typedDigits.length) {
            typedCount = 0;
        }
    }

    /**
     * Maps key codes to bit masks: the number keys 48 to 57 ('0' to '9') get bits 1 to 512, the
     * device codes -1 to -7 get 1024 to 65536, and '*', '#' and codes 10, 11 and 23 get higher
     * bits. Masks used elsewhere are sums of these, e.g. 16416 = 16384 + 32 for code -5 and '5'.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Opens a packed resource: a 16-bit little-endian entry count, then that many 32-bit
     * little-endian offsets. Entry i spans offsets[i] to offsets[i + 1], so the last offset only
     * closes the entry before it. With readAll every entry is buffered and the stream closed;
     * otherwise entries are streamed forward. Errors are dropped, leaving whatever was read.
     */
    private static void loadResource(String name, boolean readAll) {
        closeResource();
        try {
            resourceStream = "".getClass().getResourceAsStream(name);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (readAll) {
                resourceData = new byte[resourceCount][];
                // Empty entries keep a null slot.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[size];
                        new DataInputStream(resourceStream).readFully(resourceData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                resourceNextIndex = 0;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    /**
     * Closes the stream and forgets offsets and buffered entries; with resourceCount 0 every
     * readResource returns null.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {}
        }
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns entry index, or null for an out-of-range or empty entry. Streamed files are read
     * forward only: after entry 5 has been read, a request for entry 3 returns null, so callers
     * must ask in rising order.
     */
    private static byte[] readResource(int index) {
        byte[] data = null;
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceData == null) {
                try {
                    // streamed resources can only be read forward
                    if (index < resourceNextIndex) {
                        return null;
                    }
                    // The offset difference from the next unread entry is skipped; skip may move
                    // fewer bytes than asked, hence the loop.
                    for (long skip = resourceOffsets[index] - resourceOffsets[resourceNextIndex]; skip > 0L; skip -= resourceStream.skip(skip)) {}
                    data = new byte[size];
                    new DataInputStream(resourceStream).readFully(data);
                    resourceNextIndex = index + 1;
                } catch (Exception ex) {}
                System.gc();
                return data;
            }
            // Buffered files allow any order.
            data = resourceData[index];
            return data;
        }
        return null;
    }

    /**
     * Puts the camera on the controller at once.
     */
    private static void centerCamera() {
        updateCameraTarget(true);
        setCameraPos(cameraTargetX, cameraTargetY);
    }

    /**
     * Moves camera and target together; the -1 tiles make the next buffer update redraw
     * everything.
     */
    private static void setCameraPos(int x, int y) {
        cameraX = x;
        cameraY = y;
        cameraTargetX = x;
        cameraTargetY = y;
        lastTileX = -1;
        lastTileY = -1;
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    /**
     * Sets this frame's camera target. With living enemies near the player it aims part of the way
     * toward their average: player x 300 and enemies at 400 give goal 300 - (-100) * 90 / 100 / 2
     * - 64 = 281, putting the view centre at 345, 45 pixels toward them. Without enemies it leads
     * in the facing or aim direction. A target more than 128 pixels across or 110 down from the
     * player jumps instead of easing, and the result is clamped to the map.
     */
    private static void updateCameraTarget(boolean snapToController) {
        int sumX = 0;
        int sumY = 0;
        int count = 0;
        for (int i = 0; i < Actor.visibleCount; i++) {
            Actor actor;
            int[] delta;
            int distance;
            // Only living enemies within an approximate 99 pixels, and less than 115 across and 99
            // down, are averaged.
            if ((actor = Actor.visible[i]).health > 0 && actor.isEnemy()
                    && (distance = lengthVec2(delta = difference(Actor.player.position, actor.position)) >> 8) < 99
                    && Math.abs(delta[0] >> 8) < 115 && Math.abs(delta[1] >> 8) < 99) {
                sumX += actor.position[0] >> 8;
                // delta is player minus enemy, so enemies above the player are counted 24 pixels
                // higher still.
                if (delta[1] > 0) {
                    sumY += (actor.position[1] >> 8) - 24;
                } else {
                    sumY += actor.position[1] >> 8;
                }
                count++;
            }
        }
        if (count > 0) {
            int playerX = Actor.player.position[0] >> 8;
            int playerY = Actor.player.position[1] >> 8;
            int goalX = playerX - (playerX - sumX / count) * 90 / 100 / 2 - 64;
            int goalY = playerY - (playerY - sumY / count) * 90 / 100 / 2 - 55;
            if (Math.abs(cameraTargetX - (Actor.player.position[0] >> 8)) > 128) {
                cameraTargetX = goalX;
            } else {
                // Eases a quarter of the remaining distance per frame.
                cameraTargetX += (goalX - cameraTargetX) * 2 / 8;
            }
            if (Math.abs(cameraTargetY - (Actor.player.position[1] >> 8)) > 110) {
                cameraTargetY = goalY;
            } else {
                cameraTargetY += (goalY - cameraTargetY) * 2 / 8;
            }
            applyCamera(true, false);
        } else {
            // Easing moves (cameraSpeed + 1) / 8 of the distance per frame, at most 7 / 8.
            int speed = Actor.cameraSpeed;
            if (++speed >= 8) {
                speed = 7;
            }
            if (Actor.cameraFollow == 0) {
                int direction = Actor.player.direction;
                // cameraOffsets holds an x, y pair per pair of directions, indexed by direction /
                // 2 * 2. While aiming up or down (0 or 4) x comes from cameraOffsets[0]; other
                // aims take y from cameraOffsets[3].
                int offsetX = Actor.cameraOffsets[direction / 2 * 2];
                int offsetY = Actor.cameraOffsets[direction / 2 * 2 + 1];
                if (Actor.aimLock) {
                    if (Actor.aimDirection != 4 && Actor.aimDirection != 0) {
                        offsetY = Actor.cameraOffsets[3];
                        offsetX = Actor.cameraOffsets[Actor.aimDirection / 2 * 2];
                    } else {
                        offsetY = Actor.cameraOffsets[Actor.aimDirection / 2 * 2 + 1];
                        offsetX = Actor.cameraOffsets[0];
                    }
                }
                if (Math.abs(cameraTargetX - (Actor.player.position[0] >> 8)) > 128) {
                    cameraTargetX = offsetX + (Actor.player.position[0] >> 8);
                } else if (Actor.isMoving()) {
                    int goalX = offsetX + (Actor.player.position[0] >> 8);
                    cameraTargetX += (goalX - cameraTargetX) * speed / 8;
                }
                if (Math.abs(cameraTargetY - (Actor.player.position[1] >> 8)) > 110) {
                    cameraTargetY = offsetY + (Actor.player.position[1] >> 8);
                } else if (Actor.isMoving()) {
                    int goalY = offsetY + (Actor.player.position[1] >> 8);
                    cameraTargetY += (goalY - cameraTargetY) * speed / 8;
                }
            }
        }
        // Follow mode 1, or an explicit snap, puts the controller at point (64, 55) of the play
        // view.
        if (Actor.cameraFollow == 1 || snapToController) {
            cameraTargetX = (Actor.controller.position[0] >> 8) - 64;
            cameraTargetY = (Actor.controller.position[1] >> 8) - 55;
        }
        // Clamped so the 128 by 110 view stays inside the map; a 40-tile-wide map keeps x within 0
        // to 192.
        if (cameraTargetX < 0) {
            cameraTargetX = 0;
        } else if (cameraTargetX + 128 > mapWidth * 8) {
            cameraTargetX = mapWidth * 8 - 128;
        }
        if (cameraTargetY < 0) {
            cameraTargetY = 0;
            return;
        }
        if (cameraTargetY + 110 > mapHeight * 8) {
            cameraTargetY = mapHeight * 8 - 110;
        }
    }

    /**
     * still freezes the axis; otherwise the step comes from damp.
     */
    private static int axisDelta(int distance, boolean still) {
        if (still) {
            return 0;
        }
        return damp(distance);
    }

    /**
     * Turns a distance into a step with the same sign: 20 or more gives 9, 5 to 19 give a quarter
     * plus one (12 gives 4), 2 to 4 give 1, and 0 or 1 pass unchanged.
     */
    private static int damp(int distance) {
        int sign;
        if (distance > 0) {
            sign = 1;
        } else if (distance == 0) {
            sign = 0;
        } else {
            sign = -1;
        }
        int step;
        if ((step = distance * sign) >= 20) {
            step = 9;
        } else if (step >= 5) {
            step = step * 25 / 100 + 1;
        } else if (step > 1) {
            step = 1;
        }
        return step * sign;
    }

    /**
     * Without smoothing the camera jumps to its target. With it, the longer axis moves by its
     * damped step and the shorter one is scaled down so the camera heads straight at the target:
     * dx 40 and dy 10 move x by 9 and y by 3 * 10 / 40 = 0.
     */
    private static void applyCamera(boolean smooth, boolean still) {
        if (!smooth) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        } else {
            int dx = cameraTargetX - cameraX;
            int dy = cameraTargetY - cameraY;
            cameraStepX = axisDelta(dx, still);
            cameraStepY = axisDelta(dy, still);
            if (Math.abs(dx) > Math.abs(dy)) {
                cameraStepY = cameraStepY * Math.abs(dy) / Math.abs(dx);
            } else if (dy != 0) {
                cameraStepX = cameraStepX * Math.abs(dx) / Math.abs(dy);
            }
            cameraX += cameraStepX;
            cameraY += cameraStepY;
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth * 8 - 128) {
            cameraX = mapWidth * 8 - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > mapHeight * 8 - 110) {
            cameraY = mapHeight * 8 - 110;
        }
    }

    /**
     * Applies the camera mode, then recomputes the visible rectangle and the 30-pixel wider active
     * rectangle in 8.8 fixed point for the actors.
     */
    private static void updateCameraMode() {
        switch (cameraMode) {
            case 0:
                updateCameraTarget(false);
                applyCamera(true, Actor.cameraSpeed == 0);
                // In follow mode cameraMaxY stops the view from scrolling further down.
                if (cameraMaxY != -1 && cameraY >= cameraMaxY) {
                    cameraY = cameraMaxY;
                }
                break;
            case 1:
                // Script mode copies the script camera (8.8 fixed point) directly.
                cameraTargetX = fromFixed(scriptCamX);
                cameraTargetY = fromFixed(scriptCamY);
                applyCamera(false, false);
                break;
            case 2:
                stepPan();
                break;
            case 3:
                updateCameraTarget(true);
                applyCamera(true, false);
                // Mode 3 hands over to follow mode once it is within 1 pixel of the target on both
                // axes.
                if (Math.abs(cameraTargetX - cameraX) <= 1 && Math.abs(cameraTargetY - cameraY) <= 1) {
                    setCameraMode(0);
                }
                break;
            case 4:
                // Mode 4 puts the camera scrollStep * 8 pixels right of the player and steps by
                // scrollDir; at scrollLimit the step resets, and once a step reaches 0 or below
                // the view moves 51 pixels left and mode 3 takes over.
                if (scrollStep >= scrollLimit) {
                    scrollStep = 0;
                    scrollDir = -1;
                }
                cameraX = (Actor.player.position[0] >> 8) + scrollStep * 8;
                scrollStep += scrollDir;
                if (scrollStep <= 0) {
                    cameraX -= 51;
                    setCameraMode(3);
                    scrollDir = 0;
                }
                break;
            default:
                break;
        }
        cameraBounds[0] = cameraX << 8;
        cameraBounds[1] = cameraY << 8;
        cameraBounds[2] = cameraX + 128 << 8;
        cameraBounds[3] = cameraY + 110 << 8;
        activeBounds[0] = cameraX - 30 << 8;
        activeBounds[1] = cameraY - 30 << 8;
        activeBounds[2] = cameraX + 128 + 30 << 8;
        activeBounds[3] = cameraY + 110 + 30 << 8;
    }

    /**
     * Starts a pan that brings world point (x, y) to view point (64, 55) over ticks frames; ticks
     * of 0 or less are ignored. Steps are 16.16 fixed point with the lowest bit cleared: 100
     * pixels over 10 ticks give 655360, 10 pixels per tick.
     */
    public static void panTo(int x, int y, int ticks) {
        if (ticks > 0) {
            panDeltaX = x - cameraX - 64;
            panDeltaY = y - cameraY - 55;
            panTicks = ticks;
            panStepX = (panDeltaX << 16) / panTicks / 2 << 1;
            panStepY = (panDeltaY << 16) / panTicks / 2 << 1;
            panPosX = cameraX << 16;
            panPosY = cameraY << 16;
        }
    }

    /**
     * Advances the pan; once panTicks reaches 0 the position holds. Outside sniper mode the result
     * is clamped to the map.
     */
    private static void stepPan() {
        if (panTicks > 0) {
            panPosX += panStepX;
            panPosY += panStepY;
            panTicks--;
        }
        cameraX = (short) (panPosX >> 16);
        cameraY = (short) (panPosY >> 16);
        if (!Actor.sniperMode) {
            cameraX = (short) Math.min(mapWidth * 8 - 128, cameraX);
            cameraX = (short) Math.max(cameraX, 0);
            cameraY = (short) Math.min(mapHeight * 8 - 110, cameraY);
            cameraY = (short) Math.max(cameraY, 0);
        }
    }

    // Loads the stage in several steps; loadProgress tracks the current step
    private static void loadStage(int stage) {
        // Each call does one step and returns, so the bar is drawn between steps: 0, 4 and 8 read
        // data, 12 to 60 load sprites, 60 to 90 render them, 90 frees buffers and 95 remaps flags
        // to reach 100.
        System.gc();
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {}
        currentStage = stage;
        // Step 0 stores the stage in the current difficulty's continue slot and saves before
        // loading anything.
        if (loadProgress == 0) {
            if (difficulty == 0) {
                slotLevel0 = selectedStage;
                slotChar0 = difficulty;
                saveGame();
            } else if (difficulty == 1) {
                slotLevel1 = selectedStage;
                slotChar1 = difficulty;
                saveGame();
            } else {
                slotLevel2 = selectedStage;
                slotChar2 = difficulty;
                saveGame();
            }
            if (backgroundSprite != null) {
                backgroundSprite.images = null;
            }
            backgroundSprite = null;
            loadResource("/c", false);
            layerCount = 2;
            layerSprites = new Sprite[layerCount];
            tileFlags = new byte[layerCount][];
            tileImages = new Image[layerCount][];
            for (int i = 0; i < layerCount; i++) {
                layerSprites[i] = new Sprite();
                int offset = 0;
                if (i == 2) {
                    offset = 192;
                }
                // Reads layer sprite, flags, sprite, flags in rising entry order as the
                // forward-only stream needs; stage 1 uses sprites 6 and 14 with flags 7 and 15.
                layerSprites[i].loadFrom(readResource(layerSpriteIds[stage * 2 + i]), 0, offset);
                layerSprites[i].setPalette(layerPalettes[stage][i]);
                tileImages[i] = new Image[1 + layerSprites[i].moduleCount];
                byte[] flags;
                // Flags are copied byte by byte; a missing entry leaves the layer's flags null.
                if ((flags = readResource(layerFlagIds[stage * 2 + i])) != null) {
                    tileFlags[i] = new byte[flags.length];
                    for (int j = 0; j < tileFlags[i].length; j++) {
                        tileFlags[i][j] = (byte) (flags[j] & 0xff);
                    }
                }
            }
            closeResource();
            loadProgress += 4;
            return;
        }
        if (loadProgress == 4) {
            // Step 4: actor records come from entry stage * 2 and scripts from stage * 2 + 1 of
            // "/b".
            loadResource("/b", false);
            actorData = readResource(stage * 2);
            scriptData = readResource(stage * 2 + 1);
            closeResource();
            loadProgress += 4;
            return;
        }
        if (loadProgress == 8) {
            tileMaps = new byte[layerCount][];
            tileFrames = new short[layerCount][];
            mapWidths = new int[layerCount];
            mapHeights = new int[layerCount];
            mapSizes = new int[layerCount];
            loadResource("/a", false);
            for (int i = 0; i < layerCount; i++) {
                int base;
                byte[] header = readResource(base = stageMapBase[stage] + i * 3);
                tileMaps[i] = readResource(base + 1);
                mapWidths[i] = readShort(header, 0);
                mapHeights[i] = readShort(header, 2);
                mapSizes[i] = mapWidths[i] * mapHeights[i];
                int frameCount = header[4] & 0xff;
                tileFrames[i] = new short[frameCount];
                int frame = 0;
                int pos = 5;
                while (frame < frameCount) {
                    tileFrames[i][frame] = readShort(header, pos);
                    frame++;
                    pos += 2;
                }
                if (i == 0) {
                    tileMirrorFlags = readResource(base + 2);
                } else {
                    byte[] mirror = readResource(base + 2);
                    for (int j = 0; j < mirror.length; j++) {
                        tileMirrorFlags[j] |= mirror[j] << i * 2;
                    }
                }
                boolean[] mirrored = new boolean[layerSprites[i].moduleCount];
                for (int j = 0; j < tileMaps[i].length; j++) {
                    int tile;
                    short module;
                    if ((tile = tileMaps[i][j] & 0xff) != 255 && (module = tileFrames[i][tile]) >= 0
                            && (tileMirrorFlags[j] & 3 << i * 2) != 0) {
                        mirrored[module] = true;
                    }
                }
                renderSpriteFrames(layerSprites[i], tileImages[i], true, mirrored);
                layerSprites[i].releaseData();
            }
            closeResource();
            System.gc();
            mapWidth = mapWidths[0];
            mapHeight = mapHeights[0];
            sprites = new Sprite[50];
            loadResource("/spr", false);
            loadProgress += 4;
            spriteLoadIndex = 0;
            spriteRenderIndex = 0;
            return;
        }
        if (loadProgress < 60) {
            loadSprite(stageSpriteIds[spriteLoadIndex]);
            loadProgress += (60 - loadProgress) / (stageSpriteIds.length - spriteLoadIndex++);
            return;
        }
        if (loadProgress < 90) {
            if ((sprites[stageSpriteIds[spriteRenderIndex]].flags & 2) != 0) {
                if (stageSpriteModes[spriteRenderIndex] < 0) {
                    sprites[stageSpriteIds[spriteRenderIndex]].images = new Image[sprites[stageSpriteIds[spriteRenderIndex]].paletteCount][2];
                    for (int i = 0; i < 1; i++) {
                        sprites[stageSpriteIds[spriteRenderIndex]].setPalette(0);
                        renderSprite(sprites[stageSpriteIds[spriteRenderIndex]], sprites[stageSpriteIds[spriteRenderIndex]].images[0],
                                stageSpriteModes[spriteRenderIndex] == -1);
                    }
                    sprites[stageSpriteIds[spriteRenderIndex]].releaseData();
                } else {
                    for (int i = 0; i < 1; i++) {
                        byte[] png = readResource(stageSpriteModes[spriteRenderIndex] + 0);
                        sprites[stageSpriteIds[spriteRenderIndex]].images[0][0] = Image.createImage(png, 0, png.length);
                    }
                }
            }
            loadProgress += (90 - loadProgress) / (stageSpriteIds.length - spriteRenderIndex++);
            return;
        }
        if (loadProgress == 90) {
            closeResource();
            pngBuffer = null;
            Sprite.cache = null;
            loadProgress += 5;
            return;
        }
        if (loadProgress == 95) {
            remapTileFlags();
            loadProgress += 5;
        }
    }

    private void startStage() {
        cameraMaxY = -1;
        cameraX = 0;
        cameraY = 0;
        initBuffers();
        resetLevel((int[]) null);
        Actor.setMap(mapWidth, mapHeight, 8, 8, collisionMap);
    }

    private static void unloadStage() {
        unloadMap();
        unloadActors();
        System.gc();
    }

    private static void unloadMap() {
        layerSprites = null;
        tileFlags = null;
        tileFrames = null;
        tileMaps = null;
        tileImages = null;
        mapWidths = null;
        mapHeights = null;
        mapSizes = null;
        tileMirrorFlags = null;
        collisionMap = null;
        collisionBuffer = null;
        mapWidth = 0;
        mapHeight = 0;
        spriteRenderIndex = 0;
        Actor.unloadMap();
        checkpoint = null;
        bufferImage = null;
        bufferGraphics = null;
    }

    private static void unloadActors() {
        Actor.controller = null;
        Actor.player = null;
        Actor.objects = null;
        Actor.clearAll();
        Actor.unloadAll();
        for (int i = 0; i < stageSpriteIds.length; i++) {
            sprites[stageSpriteIds[i]].images[0] = null;
        }
        sprites = null;
        actorData = null;
        checkpoint = null;
        Actor.target = null;
        Actor.crosshair = null;
        Actor.freeResources();
    }

    private static void createActors() {
        int pos = 0;
        int[] values = new int[44];
        byte[] data = actorData;
        Actor.objects = new Actor[400];
        if (Actor.paths == null) {
            Actor.paths = new int[255][];
        }
        while (pos < data.length) {
            for (int i = 0; i < 44; i++) {
                values[i] = 0;
            }
            int count = data[pos++] & 0xff;
            for (int i = 0; i < count; i++) {
                values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int kind = values[0];
            int id = values[1];
            int x = values[2];
            int y = values[3];
            int[] params = new int[count - 4];
            for (int i = 0; i < count - 4; i++) {
                params[i] = values[i + 4];
            }
            if (kind == 0) {
                Actor.objects[id] = new Actor(kind, x, y, params);
                if (1 == Actor.objects[id].type) {
                    Actor actor = new Actor(kind, x, y, params);
                    Actor.objects[id] = actor;
                    Actor.player = Actor.objects[id];
                    Actor.objects[id].initPlayer();
                    centerCamera();
                }
            } else if (kind != 1 && kind != 4) {
                if (kind == 202) {
                    Actor.objects[id] = new Actor(kind, x, y, params);
                } else if (kind == 106) {
                    Actor.objects[id] = new Actor(6, x, y, params);
                } else if (kind == 302) {
                    Actor.objects[id] = new Actor(6, x, y, params);
                } else if (kind == 107) {
                    Actor.objects[id] = new Actor(8, x, y, params);
                } else if (kind == 100) {
                    if (id < Actor.paths.length) {
                        Actor.paths[id] = Actor.createPath(x, y, params);
                    }
                } else if (kind == 103) {
                    Actor.objects[id] = new Actor(2, x, y, params);
                    Actor.objects[id].state = 9;
                } else {
                    Actor.objects[id] = new Actor(kind, x, y, params);
                }
            } else {
                Actor.objects[id] = new Actor(kind, x, y, params);
            }
            if (Actor.objects[id] != null) {
                Actor.objects[id].id = id;
            }
        }
        if (Actor.objects != null) {
            for (int i = 0; i < Actor.objects.length; i++) {
                if (Actor.objects[i] != null && (Actor.objects[i].type == 100 || Actor.objects[i].type == 104)) {
                    Actor actor = Actor.objects[i];
                    actor.link();
                }
            }
        }
        if (actors != null) {
            actors[0] = new Actor(6, 0, 0, 0, 0, 33);
            actors[1] = new Actor(6, 0, 0, 0, 0, 34);
            actors[2] = new Actor(6, 0, 0, 0, 0, 35);
            for (int i = 0; i < 3; i++) {
                actors[i].active = false;
            }
        }
        Actor.marker = new Actor(6, 0, 0, 0, 0, 0);
    }

    public static Sprite getSprite(int id) {
        if (id >= 0 && id % 100 < sprites.length && (id <= 99 || id >= 200)) {
            int index = id % 100;
            return sprites[index];
        }
        return null;
    }

    private static Sprite getFont(int index) {
        if (fonts[index] == null) {
            loadResource("/font_spr", false);
            fonts[index] = new Sprite(index);
            fonts[index].load(readResource(index), 0);
            closeResource();
        }
        return fonts[index];
    }

    private static void loadSprite(int index) {
        if (sprites[index] == null) {
            sprites[index] = new Sprite(index);
            sprites[index].load(readResource(index), 0);
        }
    }

    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 0xff);
        data[pos++] = (byte) (value >>> 8 & 0xff);
        data[pos++] = (byte) (value >>> 16 & 0xff);
        data[pos++] = (byte) (value >>> 24 & 0xff);
        return pos;
    }

    private static short readShort(byte[] data, int pos) {
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    private static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
    }

    private static void buildCollisionMap() {
        collisionBuffer = new byte[tileMaps[0].length];
        for (int i = 0; i < tileMaps[0].length; i++) {
            if ((tileMaps[0][i] & 0xff) != 255 && tileFrames[0][tileMaps[0][i] & 0xff] >= 0) {
                collisionBuffer[i] = tileFlags[0][tileMaps[0][i] & 0xff];
            } else {
                collisionBuffer[i] = 0;
            }
        }
        for (int i = 0; i < tileMaps[1].length; i++) {
            if ((tileMaps[1][i] & 0xff) != 255 && tileFrames[1][tileMaps[1][i] & 0xff] >= 0) {
                collisionBuffer[i] |= tileFlags[1][tileMaps[1][i] & 0xff];
            }
        }
        commitCollision();
    }

    private static void commitCollision() {
        collisionMap = collisionBuffer;
    }

    private static void remapTileFlags() {
        for (int i = 0; i < layerCount; i++) {
            byte[] flags = tileFlags[i];
            tileFlags[i] = new byte[tileFrames[i].length];
            for (int j = 0; j < tileFrames[i].length; j++) {
                if (tileFrames[i][j] >= 0) {
                    try {
                        tileFlags[i][j] = flags[tileFrames[i][j]];
                    } catch (Exception ex) {}
                }
            }
        }
        System.gc();
    }

    private static void drawTile(Graphics graphics, int cell, int x, int y, int layer) {
        if (cell < 0) {
            return;
        }
        int column = cell % mapWidth;
        int row = cell / mapWidth;
        int index;
        if ((index = row * mapWidths[layer] + column) < 0) {
            return;
        }
        int tile;
        if ((tile = tileMaps[layer][index] & 0xff) != 255 && tileFlags[layer][tile] != 64 && tileImages[layer] != null) {
            short module;
            if ((module = tileFrames[layer][tile]) < 0) {
                return;
            }
            if ((tileMirrorFlags[index] >> layer * 2 & 3) != 0) {
                drawImageInClip(graphics, tileImages[layer][module + 1], 0, 0, 8, 8, x, y);
                return;
            }
            drawTileImage(graphics, tileImages[layer], layerSprites[layer].moduleX[module], layerSprites[layer].moduleY[module], 8, 8, 0, x, y);
        }
    }

    private static void drawTileLayers(Graphics graphics, int cell, int x, int y) {
        if (cell < 0) {
            return;
        }
        for (int layer = 0; layer < layerCount; layer++) {
            drawTile(graphics, cell, x, y, layer);
        }
    }

    public static boolean lineOfSight(int x1, int y1, int x2, int y2, int mask) {
        return lineOfSightPath(x1, y1, x2, y2, mask, null);
    }

    public static boolean lineOfSightPath(int x1, int y1, int x2, int y2, int mask, int[] hit) {
        if (hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) << 1;
        steps++;
        int stepX = (dx << 12) / steps;
        int stepY = (dy << 12) / steps;
        int x = x1 << 12;
        int y = y1 << 12;
        for (int i = 0; i < steps; i++) {
            x += stepX;
            y += stepY;
            if (isBlocked(x >> 12, y >> 12, mask)) {
                if (hit != null) {
                    hit[0] = x >> 12;
                    hit[1] = y >> 12;
                }
                return false;
            }
        }
        return true;
    }

    private static boolean collidesAt(int column, int row, int mask) {
        if (column >= 0 && column < mapWidths[0] && row >= 0 && row < mapHeights[0]) {
            int index = row * mapWidths[0] + column;
            if ((collisionMap[index] & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((0xc & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isBlocked(int x, int y, int mask) {
        return collidesAt(x / 8, y / 8, mask);
    }

    public static boolean isFree(int column, int row) {
        if (!collidesAt(column, row, 8)) {
            return true;
        }
        return false;
    }

    private static void resetCameraTargets() {
        lastTileX = -1;
        lastTileY = -1;
        lastBufferX = -1;
        lastBufferY = -1;
    }

    private static void initBuffers() {
        bufferImage = Image.createImage(144, 128);
        bufferGraphics = bufferImage.getGraphics();
        bufferClipX = 0;
        bufferClipY = 20;
        bufferClipWidth = 128;
        bufferClipHeight = 110;
    }

    private static void updateBuffer(int x, int y) {
        drawBufferPart(x, y, null);
    }

    // Redraws only the tile rows and columns that scrolled into the wrap-around buffer
    static void drawBufferPart(int x, int y, Actor actor) {
        int tileX = x / 8;
        int tileY = y / 8;
        while (x + 128 > bufferOriginX + 144) {
            bufferOriginX += 8;
        }
        while (x < bufferOriginX && bufferOriginX > 0) {
            bufferOriginX -= 8;
        }
        while (y + 110 > bufferOriginY + 128) {
            bufferOriginY += 8;
        }
        while (y < bufferOriginY && bufferOriginY > 0) {
            bufferOriginY -= 8;
        }
        int previousX = lastBufferX / 8;
        int previousY = lastBufferY / 8;
        if (tileX == lastTileX && tileY == lastTileY) {
            lastBufferX = x;
            lastBufferY = y;
            return;
        }
        if (lastTileX == -1 && lastTileY == -1 || Math.abs(tileX - previousX) >= 18 || Math.abs(tileY - previousY) >= 16) {
            drawBufferPartRect(tileX, tileY, tileX + 18, tileY + 16, actor);
        } else {
            int minX = x >= lastBufferX ? previousX : tileX;
            int minY = y >= lastBufferY ? previousY : tileY;
            int otherX = tileX + previousX - minX;
            int otherY = tileY + previousY - minY;
            int columnStart;
            int columnEnd = (columnStart = lastBufferX < x ? minX + 18 : minX) - minX + otherX;
            if (columnStart == columnEnd) {
                if (x > lastBufferX) {
                    columnStart--;
                } else if (x < lastBufferX) {
                    columnEnd++;
                }
            }
            int rowStart = lastBufferY <= y ? otherY : minY;
            drawBufferPartRect(columnStart, rowStart, columnEnd, rowStart + 16, actor);
            int rowFrom = lastBufferY < y ? minY + 16 : minY;
            int rowTo = lastBufferY < y ? otherY + 16 : otherY;
            if (rowFrom == rowTo) {
                if (y > lastBufferY) {
                    rowFrom--;
                } else if (y < lastBufferY) {
                    rowTo++;
                }
            }
            drawBufferPartRect(otherX, rowFrom, minX + 18, rowTo, actor);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastBufferX = x;
        lastBufferY = y;
    }

    private static void drawBufferPartRect(int left, int top, int right, int bottom, Actor actor) {
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        if (left != right && top != bottom) {
            if (actor == null) {
                bufferGraphics.setClip(0, 0, 144, 128);
                setClipRect(0, 0, 144, 128);
                for (int column = left; column < right; column++) {
                    int cell = column + top * mapWidth;
                    int bufferX = column * 8 % 144;
                    for (int row = top; row < bottom; row++) {
                        int bufferY = row * 8 % 128;
                        drawTileLayers(bufferGraphics, cell, bufferX, bufferY);
                        cell += mapWidth;
                    }
                }
            }
            int pixelX = left * 8;
            int pixelY = top * 8;
            int clipLeft = pixelX % 144;
            int clipWidth = (right - left) * 8;
            int originX = pixelX - clipLeft;
            for (int i = 0; i < 2; i++) {
                int clipTop = pixelY % 128;
                int clipHeight = (bottom - top) * 8;
                int originY = pixelY - clipTop;
                for (int j = 0; j < 2; j++) {
                    bufferGraphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                    setClipRect(clipLeft, clipTop, clipWidth, clipHeight);
                    int[] rect = new int[4];
                    rect[0] = left * 8 << 8;
                    rect[2] = right * 8 << 8;
                    rect[1] = top * 8 << 8;
                    rect[3] = bottom * 8 << 8;
                    if (actor == null) {
                        for (int k = 0; k < Actor.drawableCount; k++) {
                            if (Actor.drawables[k].isStatic && Actor.overlaps(Actor.drawables[k].bounds, rect)) {
                                Actor.drawables[k].drawTo(bufferGraphics, originX, originY);
                            }
                        }
                    } else {
                        actor.drawTo(bufferGraphics, originX, originY);
                    }
                    if (clipTop + clipHeight <= 128) {
                        break;
                    }
                    originY += 128;
                    clipHeight -= 128 - clipTop;
                    clipTop = 0;
                }
                if (clipLeft + clipWidth <= 144) {
                    return;
                }
                originX += 144;
                clipWidth -= 144 - clipLeft;
                clipLeft = 0;
            }
        }
    }

    private static void drawBufferedMap() {
        int offsetX = cameraX % 144;
        int offsetY = cameraY % 128;
        int leftWidth = 144 - offsetX;
        int rightWidth = offsetX;
        int topHeight = 128 - offsetY;
        int bottomHeight = offsetY;
        drawBufferPartScreen(0, 20, leftWidth, topHeight, 0 - offsetX, 20 - offsetY);
        drawBufferPartScreen(0 + leftWidth, 20, rightWidth, topHeight, 0 + leftWidth, 20 - offsetY);
        drawBufferPartScreen(0, 20 + topHeight, leftWidth, bottomHeight, 0 - offsetX, 20 + topHeight);
        drawBufferPartScreen(0 + leftWidth, 20 + topHeight, rightWidth, bottomHeight, 0 + leftWidth, 20 + topHeight);
    }

    private static void drawBufferPartScreen(int x, int y, int w, int h, int imageX, int imageY) {
        drawImageClipped(gfx, bufferImage, bufferClipX, bufferClipY, bufferClipWidth, bufferClipHeight, x, y, w, h, imageX, imageY);
    }

    private static void drawImageClipped(Graphics graphics, Image image, int areaX, int areaY, int areaW, int areaH,
            int x, int y, int w, int h, int imageX, int imageY) {
        if (x < areaX) {
            w = w - areaX + x;
            x = areaX;
        }
        if (y < areaY) {
            h = h - areaY + y;
            y = areaY;
        }
        if (x + w > areaX + areaW) {
            w = areaX + areaW - x;
        }
        if (y + h > areaY + areaH) {
            h = areaY + areaH - y;
        }
        if (w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, imageX, imageY, 20);
        }
    }

    static boolean startScript(int index) {
        if (!scriptRunning) {
            scriptRunning = true;
        }
        if (index < 0) {
            scriptIndex = -1;
            scriptCamTargetX = 0;
            scriptCamTargetY = 0;
            scriptCamSteps = 0;
            return false;
        }
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptData, scriptStart);
        while (scriptIndex < index) {
            scriptIndex++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = readShort(scriptData, scriptStart);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPc = scriptStart;
        scriptOpCount = 0;
        scriptWait = 0;
        scriptCamTargetX = 0;
        scriptCamTargetY = 0;
        scriptCamSteps = 0;
        scriptActors = new Actor[150];
        scriptVars = new int[32];
        scriptCamX = toFixed(cameraX);
        scriptCamY = toFixed(cameraY);
        return true;
    }

    static void stopScript() {
        if (!scriptRunning) {
            return;
        }
        scriptRunning = false;
        scriptActors = null;
        scriptVars = null;
    }

    private static void runScript(boolean skip) {
        if (scriptPc == scriptEnd && scriptWait == 0) {
            stopScript();
            return;
        }
        if (scriptCamSteps > 0) {
            scriptCamX = ((scriptCamSteps - 1) * scriptCamX + scriptCamTargetX) / scriptCamSteps;
            scriptCamY = ((scriptCamSteps - 1) * scriptCamY + scriptCamTargetY) / scriptCamSteps;
            scriptCamSteps--;
        }
        for (int i = 0; i < 150; i++) {
            Actor actor;
            if ((actor = scriptActors[i]) != null && (actor.flags & 0x20000000) == 0) {
                actor.update();
                actor.animate();
            }
        }
        do {
            if (scriptWait > 0) {
                scriptWait--;
                if (skip) {
                    scriptWait = 0;
                    return;
                }
                return;
            }
            if (scriptPc >= scriptEnd) {
                return;
            }
            int opStart = scriptPc;
            byte op = scriptData[scriptPc++];
            scriptOpCount++;
            switch (op) {
                case 11: {
                    short targetX = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    short targetY = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    int steps = scriptData[scriptPc++] & 0xff;
                    scriptCamTargetX = toFixed(targetX);
                    scriptCamTargetY = toFixed(targetY);
                    if (steps == 0) {
                        scriptCamX = scriptCamTargetX;
                        scriptCamY = scriptCamTargetY;
                    }
                    scriptCamSteps = steps;
                    if (steps == 0) {
                        setCameraPos(fromFixed(scriptCamX), fromFixed(scriptCamY));
                    }
                    break;
                }
                case 21: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    scriptPc++;
                    int kind = scriptData[scriptPc++] & 0xff;
                    short x = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    int param = scriptData[scriptPc++] & 0xff;
                    scriptActors[slot] = new Actor(kind, x, y, param);
                    break;
                }
                case 22: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    scriptActors[slot] = null;
                    break;
                }
                case 23: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int bits = readInt(scriptData, scriptPc);
                    scriptPc += 4;
                    scriptActors[slot].flags |= bits;
                    break;
                }
                case 24: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int bits = readInt(scriptData, scriptPc);
                    scriptPc += 4;
                    scriptActors[slot].flags &= ~bits;
                    break;
                }
                case 26: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int animation = scriptData[scriptPc++] & 0xff;
                    scriptActors[slot].setAnimation(animation);
                    break;
                }
                case 27: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int animation = scriptData[scriptPc++] & 0xff;
                    int variable = scriptData[scriptPc++] & 0xff;
                    scriptActors[slot].setAnimation(animation + scriptVars[variable]);
                    break;
                }
                case 29:
                    scriptPc++;
                    break;
                case 30: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    short x = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    scriptActors[slot].position[0] = x << 8;
                    scriptActors[slot].position[1] = y << 8;
                    break;
                }
                case 31: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    short vx = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    short vy = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    scriptActors[slot].velocityX = vx << 8;
                    scriptActors[slot].velocityY = vy << 8;
                    break;
                }
                case 33: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int layer = scriptData[scriptPc++] & 0xff;
                    scriptActors[slot].layer = layer;
                    break;
                }
                case 41: {
                    // wait until the actor has finished its animation
                    int slot = scriptData[scriptPc++] & 0xff;
                    if (!skip && !scriptActors[slot].isIdle()) {
                        scriptPc = opStart;
                        scriptOpCount--;
                        return;
                    }
                    break;
                }
                case 42:
                    scriptWait = scriptData[scriptPc++] & 0xff;
                    break;
                case 43:
                    executeEvent(scriptData[scriptPc++] & 0xff, scriptData[scriptPc++] & 0xff);
                    break;
                case 44:
                    startScript(scriptData[scriptPc++] & 0xff);
                    return;
                case 46: {
                    int variable = scriptData[scriptPc++] & 0xff;
                    int value = scriptData[scriptPc++] & 0xff;
                    scriptVars[variable] = value;
                    break;
                }
                default:
                    break;
            }
        } while (scriptPc != scriptEnd);
    }

    private static void executeEvent(int event, int param) {
        if (event == -1) {
            return;
        }
        if (event == 5) {
            startScript(param);
            return;
        }
        if (event == 0) {
            switch (param) {
                case 0:
                    Actor.pauseActors();
                    return;
                case 1:
                    Actor.resumeActors();
                    return;
                case 2:
                    Actor.player.flags = bitClear(Actor.player.flags, 8388608);
                    return;
                case 3:
                    Actor.player.flags = bitOr(Actor.player.flags, 8388608);
                    return;
                default:
                    return;
            }
        }
        if (event == 2) {
            switch (param) {
                case 0:
                    setCameraMode(3);
                    return;
                case 1:
                    setCameraMode(1);
                    return;
                case 2:
                    setCameraMode(0);
                    return;
                default:
                    return;
            }
        }
        if (event == 3) {
            new StringBuffer().append("...EVENT_ACTIVE_ACTOR...").append(param);
            Actor.activateActor(param);
            return;
        }
        if (event == 7) {
            Actor.enableActor(param);
            return;
        }
        if (event == 8) {
            Actor.disableActor(param);
            return;
        }
        if (event == 4) {
            return;
        }
        if (event == 6) {
            return;
        }
        if (event == 9) {
            eventFlag = true;
            return;
        }
        if (event == 10) {
            eventFlag = false;
            return;
        }
        if (event == 11) {
            playSfx(param);
            return;
        }
        if (event == 12) {
            return;
        }
        if (event == 13) {
            playSfx(param);
        }
    }

    private static int mulFixed(int a, int b) {
        return a * b >> 8;
    }

    private static int divFixed(int a, int b) {
        return (a << 8) / b;
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int fromFixed(int value) {
        return value >> 8;
    }

    private static int shiftLeft16(int value) {
        return value << 16;
    }

    public static final int[] newVec2() {
        return new int[2];
    }

    public static final int[] makeVec2(int x, int y) {
        int[] vec;
        setVec2(vec = newVec2(), x, y);
        return vec;
    }

    private static void setVec2(int[] vec, int x, int y) {
        vec[0] = x;
        vec[1] = y;
    }

    public static final void copyVec2(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    public static final void addVec2(int[] a, int[] b, int[] result) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
    }

    public static final void subVec2(int[] a, int[] b, int[] result) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
    }

    public static final int[] difference(int[] a, int[] b) {
        int[] result;
        (result = newVec2())[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        return result;
    }

    public static final void scaleVec2(int factor, int[] vec) {
        vec[0] = mulFixed(factor, vec[0]);
        vec[1] = mulFixed(factor, vec[1]);
    }

    public static final int dotVec2(int[] a, int[] b) {
        return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
    }

    public static final int lengthVec2(int[] vec) {
        return approxLength(vec[0], vec[1]);
    }

    public static final void normalizeVec2(int[] vec) {
        int length;
        if ((length = approxLength(vec[0], vec[1])) < 4) {
            return;
        }
        vec[0] = divFixed(vec[0], length);
        vec[1] = divFixed(vec[1], length);
    }

    // Octagonal approximation of the vector length
    public static int approxLength(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int min = Math.min(absX, absY);
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }

    public static int sweepBox(int[] box, int[] other, int[] motion) {
        long enter = shiftLeft16(0);
        long exit = shiftLeft16(1);
        if (motion[0] == 0) {
            if (box[0] >= other[2] || box[2] <= other[0]) {
                return -1;
            }
        } else {
            long near = ((long) (box[0] - other[2]) << 16) / motion[0];
            long far = ((long) (box[2] - other[0]) << 16) / motion[0];
            if (near > far) {
                long swap = near;
                near = far;
                far = swap;
            }
            if (near > enter) {
                enter = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (enter > exit) {
                return -1;
            }
        }
        if (motion[1] == 0) {
            if (box[1] >= other[3] || box[3] <= other[1]) {
                return -1;
            }
        } else {
            long near = ((long) (box[1] - other[3]) << 16) / motion[1];
            long far = ((long) (box[3] - other[1]) << 16) / motion[1];
            if (near > far) {
                long swap = near;
                near = far;
                far = swap;
            }
            if (near > enter) {
                enter = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (enter > exit) {
                return -1;
            }
        }
        return (int) (enter >> 8);
    }

    public static final int directionOf(int[] vec) {
        return directionIndex(vec, origin);
    }

    public static int directionIndex(int[] a, int[] b) {
        int[] delta;
        normalizeVec2(delta = difference(a, b));
        int right = dotVec2(directions[2], delta);
        int down = dotVec2(directions[4], delta);
        int left = dotVec2(directions[6], delta);
        int up = dotVec2(directions[0], delta);
        if (right > 237) {
            return 2;
        }
        if (down > 237) {
            return 4;
        }
        if (left > 237) {
            return 6;
        }
        if (up > 237) {
            return 0;
        }
        if (right > 0 && down > 0) {
            return 3;
        }
        if (right > 0 && down < 0) {
            return 1;
        }
        if (right < 0 && down > 0) {
            return 5;
        }
        if (right < 0 && down < 0) {
            return 7;
        }
        return 2;
    }

    public static int cardinalIndex(int[] a, int[] b) {
        int[] delta;
        normalizeVec2(delta = difference(a, b));
        int right = dotVec2(directions[2], delta);
        int down = dotVec2(directions[4], delta);
        int left = dotVec2(directions[6], delta);
        int up = dotVec2(directions[0], delta);
        if (right > 181) {
            return 2;
        }
        if (down > 181) {
            return 4;
        }
        if (left > 181) {
            return 6;
        }
        if (up > 181) {
            return 0;
        }
        return 2;
    }

    public static boolean isNear(int[] a, int[] b, int distance) {
        if (approxLength(a[0] - b[0], a[1] - b[1]) < distance) {
            return true;
        }
        return false;
    }

    public static final boolean hasBit(int value, int mask) {
        if ((value & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final int bitOr(int value, int mask) {
        return value | mask;
    }

    public static final int bitClear(int value, int mask) {
        return value & ~mask;
    }

    public static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static void loadLogo() {
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ex) {}
    }

    public static boolean inBox(int[] box, int x, int y) {
        if (x < box[0]) {
            return false;
        }
        if (x > box[2]) {
            return false;
        }
        if (y < box[1]) {
            return false;
        }
        if (y > box[3]) {
            return false;
        }
        return true;
    }

    // Stores the controller state and two bits per object (alive, active)
    public static void saveCheckpoint() {
        checkpoint = null;
        checkpoint = new int[12 + Actor.objects.length / 16 + 1];
        checkpoint[0] = Actor.controller.position[0];
        checkpoint[1] = Actor.controller.position[1];
        checkpoint[2] = -1;
        checkpoint[3] = -1;
        checkpoint[4] = Actor.controller.flags;
        if (Actor.controller.grenades != null) {
            checkpoint[2] = Actor.controller.grenades[0];
            checkpoint[3] = Actor.controller.grenades[2];
        }
        checkpoint[8] = killCount;
        checkpoint[9] = hitCount;
        checkpoint[10] = Actor.controller.ammo[2];
        checkpoint[11] = coinCount;
        for (int i = 0; i < Actor.objects.length; i++) {
            int word = 12 + i / 16;
            int shift = i * 2 % 32;
            Actor actor;
            if ((actor = Actor.objects[i]) != null) {
                if (actor.health != 0) {
                    checkpoint[word] |= 1 << shift;
                }
                if (actor.active) {
                    checkpoint[word] |= 2 << shift;
                }
            }
        }
    }

    private static boolean isStateBit(int index, int bit) {
        int word = 12 + index / 16;
        int shift = index * 2 % 32;
        if ((checkpoint[word] >> shift & bit) != 0) {
            return true;
        }
        return false;
    }

    private static void restore(int[] state) {
        createActors();
        if (state != null) {
            Actor.controller.position[0] = state[0];
            Actor.controller.position[1] = state[1];
            killCount = state[8];
            hitCount = state[9];
            coinCount = state[11];
            if (state[2] >= 0) {
                Actor.controller.flags = checkpoint[4];
                Actor.controller.setWeapon(state[3], 2);
            }
            Actor.controller.ammo[2] = checkpoint[10];
            Actor.controller.ammo[1] = Actor.controller.ammo[2] % 30;
            if (Actor.controller.ammo[1] == 0) {
                Actor.controller.ammo[1] = 30;
            }
            centerCamera();
            for (int i = 0; i < 400; i++) {
                if (Actor.objects[i] == null || Actor.objects[i].type != 0) {
                    if (!isStateBit(i, 1)) {
                        Actor.objects[i] = null;
                    } else {
                        Actor.objects[i].active = isStateBit(i, 2);
                    }
                }
            }
        }
        for (int i = 0; i < 400; i++) {
            if (Actor.objects[i] != null) {
                try {
                    if (Actor.objects[i].active) {
                        Actor.objects[i].activate();
                    }
                } catch (Exception ex) {}
            }
        }
    }

    public static final void drawSpriteFrame(Graphics graphics, int spriteId, int frame, int x, int y, int flags, int palette, int anchor) {
        sprites[spriteId].setPalette(palette);
        sprites[spriteId].paintFrame(graphics, frame, x, y, flags, anchor, 0, 0);
    }

    private static void updateTimers() {
        Actor.hitFlash = Actor.hitFlash > 0 ? --Actor.hitFlash : 0;
        if (--Actor.effectTimer <= 0) {
            Actor.effectTimer = 0;
            Actor.effectSource = null;
            Actor.effectTarget = null;
        }
    }

    private static void checkCheatCodes() {
        if (codeEntered) {
            typedCode = "";
            for (int i = 0; i < typedCount - 1; i++) {
                typedCode = typedCode + Integer.toString(typedDigits[i]);
            }
            typedCount = 0;
            codeEntered = false;
        }
        if (typedCode.equals(cheatCodes[8])) {
            showStageComplete();
            typedCode = "";
        }
        if (typedCode.equals(cheatCodes[9])) {
            showRetryScreen();
            typedCode = "";
        }
        if (typedCode.equals(cheatCodes[10])) {
            unlockedA = 4;
            unlockedB = 4;
            unlockedC = 4;
        }
    }

    public static void showRetryScreen() {
        playSfx(5);
        loadProgress = 128;
        setScreen(4);
    }

    public static void showStageComplete() {
        playSfx(0);
        loadProgress = 128;
        setScreen(5);
    }

    private static int keyToDigit(int keyCode) {
        return keyCode - 48;
    }

    private static void setMenuCommands(int left, int right) {
        if (leftCommand == left && rightCommand == right) {
            return;
        }
        leftCommand = left;
        rightCommand = right;
    }

    private static void drawSoftKeys(Graphics graphics) {
        if (mainFont == null) {
            return;
        }
        int offsetY = 0;
        if (screenId == 11 || screenId == 24) {
            graphics.setClip(0, 0, 128, 128);
            int yesColor = 7276038;
            if (confirmFocus) {
                yesColor = 16652571;
            }
            drawButton(graphics, 46, 80, 40, 18, yesColor);
            int noColor = 7276038;
            if (!confirmFocus) {
                noColor = 16652571;
            }
            drawButton(graphics, 46, 100, 40, 18, noColor);
            offsetY = 98;
        }
        mainFont.setPalette(0);
        if (leftCommand != -1) {
            if (screenId != 9 && screenId != 13 && screenId != 7 && screenId != 4 && screenId != 18 && screenId != 5
                    && screenId != 26 && screenId != 25 && screenId != 27 && screenId != 19 && screenId != 10
                    && screenId != 14) {
                if (screenId == 11 || screenId == 24) {
                    graphics.setClip(0, 114, 28, 14);
                    for (int i = 0; i < 14; i++) {
                        if (i < 3) {
                            graphics.setColor(16652571);
                        } else {
                            graphics.setColor(1446154);
                        }
                        graphics.fillRect(0, 114 + i, 14 + i, 1);
                    }
                    loadingFont.drawFrame(graphics, 0, 2, 125, 0, 0, 0);
                }
                if (confirmFocus) {
                    mainFont.setPalette(0);
                } else {
                    mainFont.setPalette(1);
                }
                mainFont.drawString(graphics, texts[leftCommand], 64, offsetY, 33);
                mainFont.setPalette(0);
            } else {
                graphics.setClip(0, 114, 28, 14);
                for (int i = 0; i < 14; i++) {
                    if (i < 3) {
                        graphics.setColor(16652571);
                    } else {
                        graphics.setColor(1446154);
                    }
                    graphics.fillRect(0, 114 + i, 14 + i, 1);
                }
                loadingFont.drawFrame(graphics, 0, 2, 125, 0, 0, 0);
            }
            if (screenId == 13) {
                graphics.setClip(100, 114, 28, 14);
                for (int i = 0; i < 14; i++) {
                    if (i < 3) {
                        graphics.setColor(16652571);
                    } else {
                        graphics.setColor(1446154);
                    }
                    graphics.fillRect(128 - (14 + i), 114 + i, 14 + i, 1);
                }
                loadingFont.drawFrame(graphics, 4, 120, 125, 0, 0, 0);
            }
        }
        if (rightCommand != -1) {
            if (screenId == 3) {
                if (textPagesLeft > 1 || cameraMode == 4) {
                    sprites[6].drawFrame(graphics, 67, 122, 125, 0, 0, 0);
                }
                sprites[6].drawFrame(graphics, 57, 5, 125, 0, 0, 0);
                return;
            }
            if (screenId != 9 && screenId != 23 && screenId != 21 && screenId != 7 && screenId != 5 && screenId != 18
                    && screenId != 19 && screenId != 10 && screenId != 14) {
                if (screenId == 20) {
                    if (!inGame) {
                        loadingFont.drawFrame(graphics, 1, 122, 125, 0, 0, 0);
                        return;
                    }
                    loadingFont.drawFrame(graphics, 0, 2, 125, 0, 0, 0);
                    return;
                }
                if (confirmFocus) {
                    mainFont.setPalette(1);
                } else {
                    mainFont.setPalette(0);
                }
                mainFont.drawString(graphics, texts[rightCommand], 64, 20 + offsetY, 33);
                mainFont.setPalette(0);
            } else {
                graphics.setClip(100, 114, 28, 14);
                for (int i = 0; i < 14; i++) {
                    if (i < 3) {
                        graphics.setColor(16652571);
                    } else {
                        graphics.setColor(1446154);
                    }
                    graphics.fillRect(128 - (14 + i), 114 + i, 14 + i, 1);
                }
                if (screenId == 5 && selectedStage != 4 || screenId != 5) {
                    loadingFont.drawFrame(graphics, 1, 122, 125, 0, 0, 0);
                    return;
                }
            }
        }
    }

    // Moves the menu cursor, skipping hidden entries, and returns the key that was handled
    private static int handleMenuNavigation(int itemCount) {
        if (wasPressed(1028)) {
            menuCursor--;
            if (canContinue && menuCursor == 0 && 13 == screenId) {
                menuCursor--;
            }
            if (!canContinue && menuCursor == 1 && 13 == screenId) {
                menuCursor--;
            }
            if (!hasOperatorUrl() && menuCursor == 5 && 13 == screenId) {
                menuCursor--;
            }
            if (!musicEnabled && menuCursor == 0 && screenId == 14) {
                menuCursor--;
            }
            if (screenId == 9) {
                if ((supportUrl == null || supportUrl.length() < 10) && menuCursor == 0) {
                    menuCursor--;
                }
                if (checkpoint == null && menuCursor == 2) {
                    menuCursor--;
                }
            }
            if (screenId == 4 && checkpoint == null && menuCursor == 0) {
                menuCursor--;
            }
            menuCursor = menuCursor < 0 ? itemCount - 1 : menuCursor % itemCount;
            if (!hasOperatorUrl() && menuCursor == 5 && 13 == screenId) {
                menuCursor--;
            }
            return 1028;
        }
        if (wasPressed(2304)) {
            menuCursor++;
            if (!canContinue && menuCursor == 1 && 13 == screenId) {
                menuCursor++;
            }
            if (canContinue && menuCursor == 0 && 13 == screenId) {
                menuCursor++;
            }
            if (!hasOperatorUrl() && menuCursor == 5 && 13 == screenId) {
                menuCursor++;
            }
            if (!musicEnabled && menuCursor == 0 && screenId == 14) {
                menuCursor--;
            }
            if (screenId == 9) {
                if ((supportUrl == null || supportUrl.length() < 10) && menuCursor == 0) {
                    menuCursor--;
                }
                if (checkpoint == null && menuCursor == 2) {
                    menuCursor++;
                }
            }
            if (screenId == 4 && checkpoint == null && menuCursor == 0) {
                menuCursor++;
            }
            menuCursor = menuCursor < 0 ? itemCount - 1 : menuCursor % itemCount;
            if (canContinue && menuCursor == 0 && 13 == screenId) {
                menuCursor = menuCursor == 0 ? 1 : menuCursor;
            }
            if (!musicEnabled && menuCursor == 0 && screenId == 14) {
                menuCursor = 1 - menuCursor;
            }
            if ((supportUrl == null || supportUrl.length() < 10) && menuCursor == 0 && screenId == 9) {
                menuCursor = 1 - menuCursor;
            }
            if (screenId == 4 && checkpoint == null && menuCursor == 0) {
                menuCursor = 1 - menuCursor;
            }
            return 2304;
        }
        if (wasPressed(4112)) {
            if (13 == screenId && menuCursor == 4) {
                menuCursor--;
            }
            return 4112;
        }
        if (wasPressed(8256)) {
            if (13 == screenId && menuCursor == 3) {
                menuCursor++;
            }
            return 8256;
        }
        if (wasPressed(49184)) {
            return 49184;
        }
        if (wasPressed(65536)) {
            if (screenId != 13) {
                playSfx(11);
            }
            return 65536;
        }
        return 0;
    }

    private static void handleStageSelect() {
        int action = 0;
        if (difficulty == 0) {
            action = handleMenuNavigation(unlockedA + 1);
        } else if (difficulty == 1) {
            action = handleMenuNavigation(unlockedB + 1);
        } else if (difficulty == 2) {
            action = handleMenuNavigation(unlockedC + 1);
        }
        switch (action) {
            case 49184:
                playSfx(10);
                // menu entries 2 and 3 are stored in swapped order
                if (menuCursor == 2) {
                    selectedStage = 3;
                } else if (menuCursor == 3) {
                    selectedStage = 2;
                } else {
                    selectedStage = menuCursor;
                }
                try {
                    Thread.sleep(300L);
                } catch (Exception ex) {}
                setScreen(2);
                return;
            case 65536:
                playSfx(11);
                setScreen(19);
                break;
            default:
                break;
        }
    }

    private static void advanceStage() {
        unloadStage();
        loadProgress = 0;
        switch (selectedStage) {
            case 0:
                selectedStage = 1;
                break;
            case 1:
                selectedStage = 3;
                break;
            case 2:
                selectedStage = 4;
                break;
            case 3:
                selectedStage = 2;
                break;
            case 4:
                selectedStage = 5;
                break;
            default:
                break;
        }
        if (selectedStage >= 5) {
            setScreen(25);
            return;
        }
        setScreen(2);
    }

    private static void setScreen(int next) {
        switch (next) {
            case -1:
                setMenuCommands(-1, -1);
                break;
            case 0:
                setMenuCommands(-1, -1);
                break;
            case 1:
                redrawState = 3;
                setMenuCommands(-1, -1);
                break;
            case 2:
                redrawState = 3;
                stopMusic();
                loadProgress = 0;
                loadTextBank(2);
                stageIntroText = mainFont.wrapText(getText(selectedStage + 0), 114);
                setMenuCommands(-1, -1);
                break;
            case 3:
                loadTextBank(1);
                needRedraw = true;
                lastHpDrawn = -1;
                setMenuCommands(-1, 38);
                break;
            case 4:
                redrawState = 3;
                menuCursor = 0;
                if (checkpoint == null) {
                    menuCursor = 1;
                }
                setMenuCommands(-1, -1);
                break;
            case 5: {
                int reachedStage = 0;
                int savedStage = selectedStage;
                switch (selectedStage) {
                    case 0:
                        reachedStage = 1;
                        selectedStage = 1;
                        break;
                    case 1:
                        reachedStage = 2;
                        selectedStage = 3;
                        break;
                    case 2:
                        reachedStage = 4;
                        selectedStage = 4;
                        break;
                    case 3:
                        reachedStage = 3;
                        selectedStage = 2;
                        break;
                    case 4:
                        reachedStage = 5;
                        selectedStage = 5;
                        break;
                    default:
                        break;
                }
                if (difficulty == 0) {
                    slotLevel0 = selectedStage > 4 ? 4 : selectedStage;
                    selectedStage = savedStage;
                    slotChar0 = difficulty;
                } else if (difficulty == 1) {
                    slotLevel1 = selectedStage > 4 ? 4 : selectedStage;
                    selectedStage = savedStage;
                    slotChar1 = difficulty;
                } else {
                    slotLevel2 = selectedStage > 4 ? 4 : selectedStage;
                    selectedStage = savedStage;
                    slotChar2 = difficulty;
                }
                int unlockedStage = reachedStage > 4 ? 4 : reachedStage;
                if (difficulty == 0) {
                    unlockedA = unlockedA > unlockedStage ? unlockedA : unlockedStage;
                } else if (difficulty == 1) {
                    unlockedB = unlockedB > unlockedStage ? unlockedB : unlockedStage;
                } else {
                    unlockedC = unlockedC > unlockedStage ? unlockedC : unlockedStage;
                }
                if (playMode == 1) {}
                setMenuCommands(-1, -1);
                if (highScores[difficulty][selectedStage] < computeScore()) {
                    highScores[difficulty][selectedStage] = (int) computeScore();
                }
                saveGame();
                break;
            }
            case 6:
                break;
            case 7:
                playMode = 1;
                redrawState = 3;
                setMenuCommands(36, 35);
                menuCursor = 0;
                break;
            case 9:
                redrawState = 3;
                setMenuCommands(36, 35);
                if (supportUrl != null && supportUrl.length() >= 10) {
                    menuCursor = 0;
                    break;
                }
                menuCursor = 1;
                break;
            case 10:
                menuCursor = 0;
                redrawState = 3;
                setMenuCommands(36, 35);
                break;
            case 11:
                redrawState = 3;
                setMenuCommands(27, 28);
                confirmFocus = true;
                break;
            case 12:
                redrawState = 3;
                setMenuCommands(-1, -1);
                break;
            case 13:
                redrawState = 3;
                setMenuCommands(36, -1);
                if (difficulty == 0) {
                    canContinue = slotLevel0 != -1;
                } else if (difficulty == 1) {
                    canContinue = slotLevel1 != -1;
                } else {
                    canContinue = slotLevel2 != -1;
                }
                menuCursor = canContinue ? 1 : 0;
                musicLabel = texts[13] + ": " + (musicOn ? texts[33] : texts[34]);
                soundLabel = texts[14] + ": " + (soundOn ? texts[33] : texts[34]);
                if (playMenuMusic) {
                    playSfx(1);
                    playMenuMusic = false;
                }
                if (playMode == 0) {
                    saveGame();
                }
                break;
            case 14:
                menuCursor = 0;
                if (!musicEnabled) {
                    menuCursor = 1;
                }
                redrawState = 3;
                setMenuCommands(36, 35);
                break;
            case 18:
                redrawState = 3;
                setMenuCommands(36, 35);
                menuCursor = difficulty;
                break;
            case 19:
                menuCursor = 0;
                redrawState = 3;
                setMenuCommands(36, 35);
                break;
            case 20:
                helpText = mainFont.wrapText(helpText, 123);
                pageTitle = texts[16];
                setMenuCommands(-1, 38);
                Sprite.paginate(helpText, 8);
                break;
            case 21:
            case 23:
                setMenuCommands(-1, 35);
                aboutText = texts[45];
                pageTitle = texts[15];
                aboutText = mainFont.wrapText(aboutText, 123);
                Sprite.paginate(aboutText, 10);
                break;
            case 22: {
                loadTextBank(3);
                texts = getTexts(0, 8);
                helpText = texts[0] + texts[1] + texts[2] + texts[3] + texts[4] + texts[5] + texts[6] + texts[7] + texts[8];
                String appProperty = ((MIDlet) GloftMC4M.instance).getAppProperty("MIDlet-Version");
                // the version number replaces the '^' marker in the help text
                int indexOf;
                if ((indexOf = helpText.indexOf("^")) < 0) {
                    indexOf = 1;
                }
                if (indexOf >= helpText.length() - 1) {
                    indexOf = helpText.length() - 2;
                }
                String text = helpText;
                helpText = text.substring(0, indexOf) + " " + appProperty + text.substring(indexOf + 1);
                texts = null;
                loadTextBank(0);
                texts = getTexts(0, 71);
                break;
            }
            case 24:
                setMenuCommands(27, 28);
                break;
            case 25:
                setMenuCommands(37, -1);
                texts[65] = mainFont.wrapText(texts[65], 123);
                break;
            case 26:
                setMenuCommands(37, -1);
                texts[66] = mainFont.wrapText(texts[66], 123);
                break;
            case 27:
                setMenuCommands(37, -1);
                texts[71] = mainFont.wrapText(texts[71], 123);
                break;
            default:
                setMenuCommands(-1, -1);
                break;
        }
        clearInput();
        prevScreenId = screenId;
        screenId = next;
    }

    private void drawDifficultyMenu(Graphics graphics) {
        drawBackground(gfx);
        drawTitleBanner(graphics, texts[59]);
        drawMenuList(graphics, difficultyItems, 3, menuCursor, 64, 20, 124);
    }

    private static void handleDifficultyMenu() {
        int count = 3;
        if (!unlocked) {
            count--;
        }
        switch (handleMenuNavigation(count)) {
            case 49184:
                playSfx(10);
                difficulty = menuCursor;
                setScreen(prevScreenId);
                return;
            case 65536:
                if (24 == prevScreenId) {
                    prevScreenId = 19;
                }
                playSfx(11);
                setScreen(prevScreenId);
                break;
            default:
                break;
        }
    }

    private static void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private void drawTitleBackground(Graphics graphics, int frame) {
        if (frame == 1) {
            frame = 0;
        }
        drawTitleFrame(graphics, frame, 0, 0, 128, 128);
    }

    private static void drawTitleFrame(Graphics graphics, int frame, int x, int y, int w, int h) {
        if (backgroundSprite == null) {
            return;
        }
        setClipRect(x, y, w, h);
        if (frame > 1) {
            drawBackground(graphics);
            return;
        }
        backgroundSprite.setPalette(frame);
        backgroundSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 20);
    }

    private static void loadTitleSprite(boolean release) {
        if (titleSprite == null) {
            loadResource("/mm", false);
            titleSprite = new Sprite();
            titleSprite.loadFrom(readResource(1), 0, 0);
            closeResource();
            titleSprite.images = new Image[titleSprite.paletteCount][1];
            renderSprite(titleSprite, titleSprite.images[0], false);
            if (release) {
                titleSprite.releaseData();
            }
        }
    }

    private static void loadBackground(int frame, boolean release) {
        if (frame == 1) {
            frame = 0;
        }
        if (backgroundSprite == null) {
            backgroundSprite = null;
            loadResource("/mm", false);
            backgroundSprite = new Sprite();
            backgroundSprite.loadFrom(readResource(0), 0, 0);
            closeResource();
            backgroundSprite.images = new Image[backgroundSprite.paletteCount][1];
        }
        if (frame >= backgroundSprite.paletteCount) {
            return;
        }
        backgroundSprite.setPalette(frame);
        if (backgroundSprite.images[frame][0] == null && backgroundSprite.pixelData != null) {
            renderSprite(backgroundSprite, backgroundSprite.images[frame], false);
            if (release) {
                backgroundSprite.releaseData();
            }
        }
    }

    private static void drawAbout(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 128, 128);
        drawTitleBanner(graphics, pageTitle);
        mainFont.setPalette(0);
        int spacing = mainFont.lineSpacing;
        mainFont.lineSpacing = 2;
        mainFont.drawPage(gfx, aboutText, Sprite.page, 64, 66, 3);
        if (Sprite.pageCount > 1) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(16777215);
            if (Sprite.page != 0) {
                graphics.fillTriangle(49, 115, 49, 121, 42, 118);
            }
            if (Sprite.page != Sprite.pageCount - 1) {
                graphics.fillTriangle(79, 115, 86, 118, 79, 121);
            }
            mainFont.drawString(graphics, "" + (Sprite.page + 1) + "/" + Sprite.pageCount, 64, 128, 33);
        }
        mainFont.lineSpacing = spacing;
    }

    private static void drawHelp(Graphics graphics) {
        if (helpText == null) {
            return;
        }
        fillRectColor(graphics, 0, 0, 128, 128, 0);
        drawTitleBanner(graphics, pageTitle);
        mainFont.lineSpacing = 4;
        mainFont.setPalette(0);
        mainFont.drawPage(graphics, helpText, Sprite.page, 64, 25, 17);
        int pageNumber = Sprite.page + 1;
        mainFont.drawString(graphics, "" + pageNumber + "/" + Sprite.pageCount, 64, 128, 33);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        if (pageNumber != 1) {
            graphics.fillTriangle(49, 115, 49, 121, 42, 118);
        }
        if (pageNumber != Sprite.pageCount) {
            graphics.fillTriangle(79, 115, 86, 118, 79, 121);
        }
    }

    private static void handleHelp() {
        playSfx(1);
        if (wasPressed(65536)) {
            if (inGame) {
                return;
            }
            Sprite.page = 0;
            playMenuMusic = true;
            setScreen(14);
        }
        if (wasPressed(49184)) {
            if (!inGame) {
                return;
            }
            Sprite.page = 0;
            playMenuMusic = true;
            if (hasOperatorUrl() && inGame) {
                setScreen(27);
            } else {
                setScreen(13);
            }
        }
        if (Sprite.page != 0 && wasPressed(4112)) {
            Sprite.page--;
        }
        if (Sprite.page != Sprite.pageCount - 1 && wasPressed(8256)) {
            Sprite.page++;
        }
    }

    private static void handleAbout() {
        if (wasPressed(65536)) {
            playSfx(11);
            setScreen(13);
            return;
        }
        if (wasPressed(4112)) {
            if (Sprite.page > 0) {
                Sprite.page--;
            }
        } else if (wasPressed(8256) && Sprite.page < Sprite.pageCount - 1) {
            Sprite.page++;
        }
    }

    private static void handleCredits() {
        if (wasPressed(65536)) {
            playSfx(11);
            setScreen(10);
            return;
        }
        if (wasPressed(4112)) {
            if (Sprite.page > 0) {
                Sprite.page--;
            }
        } else if (wasPressed(8256) && Sprite.page < Sprite.pageCount - 1) {
            Sprite.page++;
        }
    }

    private void drawMainMenu(Graphics graphics, int selected) {
        drawMenuList(graphics, mainMenuItems, mainMenuItems.length, selected, 64, 20, 124);
    }

    private void drawMenuList(Graphics graphics, int[] items, int itemCount, int selected, int centerX, int spacing, int width) {
        int count = itemCount;
        int total = itemCount;
        int skipped = 0;
        // count the entries hidden on this screen
        for (int i = 0; i < count; i++) {
            if (13 == screenId) {
                if (canContinue) {
                    if (i == 0) {
                        i++;
                        skipped++;
                    }
                } else if (i == 1) {
                    i++;
                    skipped++;
                }
                if (i == 5 && !hasOperatorUrl()) {
                    i++;
                    skipped++;
                }
            }
            if (screenId == 14 && (!musicEnabled || inGame) && i == 0) {
                i++;
                skipped++;
            }
            if (screenId == 9) {
                if ((supportUrl == null || supportUrl.length() < 10) && i == 0) {
                    i++;
                    skipped++;
                }
                if (checkpoint == null && i == 2) {
                    i++;
                    skipped++;
                }
            }
            if (screenId == 4 && checkpoint == null && i == 0) {
                i++;
                skipped++;
            }
        }
        int shown = total - skipped;
        int itemY;
        int arrowTopY = (itemY = 64 - ((shown > 4 ? 4 : shown) - 1) * spacing / 2 - 10) - 9;
        int arrowBottomY = itemY + (shown > 4 ? 4 : shown) * spacing;
        boolean highlighted = false;
        lockedItem = false;
        if (13 == screenId) {
            visibleCount = 7;
            if (!hasOperatorUrl()) {
                visibleCount = 5;
            }
        }
        if (shown > 1 && screenId != 13) {
            graphics.setClip(0, 0, 128, 128);
            loadingFont.drawFrame(graphics, 3, 64, arrowTopY, 0, 0, 0);
            loadingFont.drawFrame(graphics, 2, 64, arrowBottomY, 0, 0, 0);
        }
        for (int i = 0; i < count; i++) {
            if (13 == screenId) {
                if (canContinue) {
                    if (i == 0) {
                        i++;
                    }
                } else if (i == 1) {
                    i++;
                }
                highlighted = false;
                if (i == 5) {
                    if (hasOperatorUrl()) {
                        highlighted = true;
                    } else {
                        i++;
                    }
                }
            }
            if (screenId == 14 && (!musicEnabled || inGame) && i == 0) {
                i++;
            }
            if (screenId == 9) {
                if ((supportUrl == null || supportUrl.length() < 10) && i == 0) {
                    i++;
                }
                if (checkpoint == null && i == 2) {
                    i++;
                }
            }
            if (screenId == 4 && checkpoint == null && i == 0) {
                i++;
            }
            if (i >= count) {
                return;
            }
            String label;
            if (texts[items[i]].equals(texts[13])) {
                label = musicLabel;
            } else if (texts[items[i]].equals(texts[14])) {
                label = soundLabel;
            } else {
                label = texts[items[i]];
            }
            int x = centerX;
            boolean isSelected = false;
            if (selected == i) {
                isSelected = true;
            }
            if (screenId == 13) {
                int extra = 0;
                if (scrollTop + visibleCount <= 4) {
                    extra++;
                }
                if (selected > scrollTop + visibleCount - 1 + extra && scrollTop + visibleCount - 1 < itemCount) {
                    scrollTop += 1 + extra;
                }
                if (i < scrollTop || i > scrollTop + visibleCount - 1 + extra) {
                    continue;
                }
                // entries 3 and 4 share one row
                if (i == 3) {
                    drawMenuItem(graphics, label, x - (width >> 1), itemY, width / 2 - 1, isSelected, highlighted);
                    continue;
                }
                if (i == 4) {
                    drawMenuItem(graphics, label, x + 1, itemY, width / 2 - 1, isSelected, highlighted);
                } else {
                    drawMenuItem(graphics, label, x - (width >> 1), itemY, width, isSelected, highlighted);
                }
            } else if (screenId != 9 && screenId != 7 && screenId != 14) {
                if (screenId == 18 && i == 2 && !unlocked) {
                    lockedItem = true;
                }
                drawMenuItem(graphics, label, x - (width >> 1), itemY, width, isSelected, highlighted);
                if (lockedItem) {
                    loadingFont.drawFrame(graphics, 5, x - (width >> 1) + 9, itemY + 12, 0, 0, 0);
                }
            } else {
                if (selected < listScrollTop) {
                    listScrollTop = selected;
                }
                if (supportUrl != null && supportUrl.length() >= 10 || screenId != 9) {
                    if (selected > listScrollTop + listVisibleRows - 1 + skipped && listScrollTop + listVisibleRows - 1 + skipped < itemCount) {
                        listScrollTop++;
                    }
                    if (i >= listScrollTop && i <= listScrollTop + listVisibleRows - 1 + skipped) {
                        drawMenuItem(graphics, label, x - (width >> 1), itemY, width, isSelected, highlighted);
                        if ((i > unlockedA && difficulty == 0 || i > unlockedB && difficulty == 1 || i > unlockedC && difficulty == 2) && screenId == 7) {
                            loadingFont.drawFrame(graphics, 5, x - (width >> 1) + 9, itemY + 12, 0, 0, 0);
                        }
                        itemY += spacing;
                    }
                    continue;
                }
                if (selected > listScrollTop + listVisibleRows - 1 + skipped - (checkpoint == null ? 0 : 1)
                        && listScrollTop + listVisibleRows - 1 + skipped < itemCount) {
                    listScrollTop++;
                }
                if (i < listScrollTop || i >= listScrollTop + listVisibleRows - 1 + skipped) {
                    continue;
                }
                drawMenuItem(graphics, label, x - (width >> 1), itemY, width, isSelected, highlighted);
            }
            itemY += spacing;
        }
    }

    private void drawMenuItem(Graphics graphics, String text, int x, int y, int width, boolean selected, boolean highlighted) {
        drawMenuItemBox(graphics, x, y, width, selected);
        if (!selected) {
            mainFont.setPalette(1);
            graphics.setColor(16711680);
        } else {
            mainFont.setPalette(0);
            graphics.setColor(35020);
        }
        setClipRect(0, 0, 128, 128);
        mainFont.drawString(graphics, text, x + (width >> 1), y + 9 + 3, 17);
        setClipRect(0, 0, 128, 128);
    }

    private static void drawMenuItemBox(Graphics graphics, int x, int y, int width, boolean selected) {
        int color = 7276038;
        if (lockedItem) {
            color = 7896192;
        }
        if (selected) {
            color = 16652571;
        }
        graphics.setClip(x, y, width, 18);
        drawButton(graphics, x, y, width, 18, color);
    }

    private static boolean hasOperatorUrl() {
        try {
            operatorUrl = ((MIDlet) GloftMC4M.instance).getAppProperty("URL-OPERATOR");
        } catch (Exception ex) {}
        if (operatorUrl != null && operatorUrl.length() > 10) {
            return true;
        }
        return false;
    }

    private static void openOperatorUrl() {
        try {
            ((MIDlet) GloftMC4M.instance).platformRequest(operatorUrl);
            quitApp();
        } catch (Exception ex) {}
        progress = 1;
        saveGame();
    }

    private static void handleMainMenu() {
        inGame = false;
        switch (handleMenuNavigation(mainMenuItems.length)) {
            case 49184:
                playSfx(10);
                switch (menuCursor) {
                    case 0:
                        playMode = 0;
                        try {
                            Thread.sleep(300L);
                        } catch (Exception ex) {}
                        selectedStage = 0;
                        setScreen(2);
                        break;
                    case 1:
                        playMode = 0;
                        if (difficulty == 0) {
                            if (slotLevel0 >= 0) {
                                selectedStage = slotLevel0;
                                difficulty = slotChar0;
                            }
                        } else if (difficulty == 1) {
                            if (slotLevel1 >= 0) {
                                selectedStage = slotLevel1;
                                difficulty = slotChar1;
                            }
                        } else if (slotLevel2 >= 0) {
                            selectedStage = slotLevel2;
                            difficulty = slotChar2;
                        }
                        try {
                            Thread.sleep(300L);
                        } catch (Exception ex) {}
                        setScreen(2);
                        break;
                    case 2:
                        setScreen(19);
                        break;
                    case 3:
                        setScreen(21);
                        break;
                    case 4:
                        setScreen(14);
                        break;
                    case 5:
                        openOperatorUrl();
                        break;
                    default:
                        break;
                }
                break;
            case 65536:
                playSfx(10);
                askConfirm(4);
                break;
            default:
                break;
        }
    }

    private static void handleIngameMenu() {
        switch (handleMenuNavigation(ingameMenuCount)) {
            case 49184:
                playSfx(10);
                switch (menuCursor) {
                    case 0:
                        try {
                            ((MIDlet) GloftMC4M.instance).platformRequest(supportUrl);
                            quitApp();
                        } catch (Exception ex) {}
                        break;
                    case 1:
                        setScreen(10);
                        break;
                    case 2:
                        askConfirm(1);
                        break;
                    case 3:
                        askConfirm(0);
                        break;
                    case 4:
                        askConfirm(2);
                        break;
                    case 5:
                        askConfirm(3);
                        break;
                    default:
                        break;
                }
                break;
            case 65536:
                stopSound(currentSound);
                playSfx(11);
                resumeFromMenu();
                break;
            default:
                break;
        }
    }

    private static void drawStageName(Graphics graphics) {
        graphics.setColor(16711680);
        int number;
        if (selectedStage == 3) {
            number = 3;
        } else if (selectedStage == 2) {
            number = 4;
        } else {
            number = 1 + selectedStage;
        }
        mainFont.drawString(graphics, texts[stageNameItems[number - 1]], 64, 12, 3);
    }

    private static void clearToBackground() {
        gfx.setClip(0, 0, 128, 128);
        drawBackground(gfx);
    }

    private static void resumeFromMenu() {
        menuCursor = 0;
        setScreen(returnScreen);
    }

    private static boolean openIngameMenu(boolean force) {
        if (!wasPressed(32768) && !force) {
            return false;
        }
        if (wasPressed(32768)) {
            stopSound(currentSound);
            playSfx(10);
        }
        menuCursor = 0;
        returnScreen = screenId;
        setScreen(9);
        return true;
    }

    // Texts are zero-separated strings; textOffsets holds the start of each one
    private static void loadTextBank(int bank) {
        textOffsets = null;
        textData = null;
        loadResource("/Game_text", false);
        textData = readResource(bank);
        int count = 1;
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                count++;
            }
        }
        if (textOffsets != null) {
            textOffsets = null;
        }
        textOffsets = new short[count + 2];
        int index = 0;
        for (short i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                index++;
                textOffsets[index] = i;
            }
        }
        textOffsets[count + 1] = (short) textData.length;
        closeResource();
    }

    private static String getText(int index) {
        if (textData == null) {
            return "";
        }
        if (index >= 0 && index < textOffsets.length) {
            int start;
            if ((start = textOffsets[index] & 0xffff) != 0) {
                start++;
            }
            int length;
            if ((length = (textOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            try {
                return new String(textData, start, length, "ISO-8859-1");
            } catch (Exception ex) {
                return null;
            }
        }
        return "";
    }

    private static String[] getTexts(int first, int last) {
        String[] result = new String[last - first + 1];
        for (int i = first; i <= last; i++) {
            result[i - first] = getText(i);
        }
        return result;
    }

    private static void drawImageInClip(Graphics graphics, Image image, int imageX, int imageY, int w, int h, int x, int y) {
        if (x < clipX + clipWidth && y < clipY + clipHeight && x + w >= clipX && y + h >= clipY) {
            int left = x;
            int top = y;
            if (x < clipX) {
                left = clipX;
                w += x - clipX;
            }
            if (y < clipY) {
                top = clipY;
                h += y - clipY;
            }
            if (left + w > clipX + clipWidth) {
                w = clipX + clipWidth - left;
            }
            if (top + h > clipY + clipHeight) {
                h = clipY + clipHeight - top;
            }
            graphics.setClip(left, top, w, h);
            graphics.drawImage(image, x - imageX, y - imageY, 0);
        }
    }

    private static void drawTileImage(Graphics graphics, Image[] images, int imageX, int imageY, int w, int h, int flags, int x, int y) {
        if (x < clipX + clipWidth && y < clipY + clipHeight && x + w >= clipX && y + h >= clipY) {
            int left = x;
            int top = y;
            if (x < clipX) {
                left = clipX;
                w += x - clipX;
            }
            if (y < clipY) {
                top = clipY;
                h += y - clipY;
            }
            if (left + w > clipX + clipWidth) {
                w = clipX + clipWidth - left;
            }
            if (top + h > clipY + clipHeight) {
                h = clipY + clipHeight - top;
            }
            graphics.setClip(left, top, w, h);
            if (0 != (flags & 1)) {
                if (images[1] != null) {
                    graphics.drawImage(images[1], x - imageX, y - imageY, 0);
                }
            } else {
                graphics.drawImage(images[0], x - imageX, y - imageY, 0);
            }
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        if (gfx != null) {
            gfx.setClip(x, y, w, h);
        }
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    private static void renderSprite(Sprite sprite, Image[] images, boolean withMirror) {
        renderSpriteFrames(sprite, images, withMirror, null);
    }

    // Packs all modules into one paletted PNG; optionally builds mirrored images too
    private static void renderSpriteFrames(Sprite sprite, Image[] images, boolean withMirror, boolean[] mirroredModules) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < sprite.moduleCount; i++) {
            int right = (sprite.moduleX[i] & 0xff) + (sprite.moduleWidth[i] & 0xff);
            int bottom = (sprite.moduleY[i] & 0xff) + (sprite.moduleHeight[i] & 0xff);
            width = right > width ? right : width;
            height = bottom > height ? bottom : height;
        }
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < sprite.moduleCount; i++) {
            copyPixels(pixels, sprite.getModulePixels(i), sprite.moduleX[i] & 0xff, sprite.moduleY[i] & 0xff, width, 0, 0,
                    sprite.moduleWidth[i] & 0xff, sprite.moduleHeight[i] & 0xff);
        }
        pngPos = 0;
        encodePng(sprite.palettes[sprite.currentPalette], false, pixels, width, height, 0);
        images[0] = Image.createImage(pngBuffer, 0, pngBuffer.length);
        if (!withMirror) {
            return;
        }
        if (mirroredModules != null) {
            for (int i = 0; i < sprite.moduleCount; i++) {
                if (mirroredModules[i]) {
                    byte[] modulePixels;
                    mirrorRows(modulePixels = sprite.getModulePixels(i), sprite.moduleWidth[i] & 0xff);
                    encodePng(sprite.palettes[sprite.currentPalette], false, modulePixels, sprite.moduleWidth[i] & 0xff,
                            sprite.moduleHeight[i] & 0xff, 0);
                    images[i + 1] = Image.createImage(pngBuffer, 0, pngBuffer.length);
                }
            }
        } else {
            for (int i = 0; i < sprite.moduleCount; i++) {
                mirrorRegion(pixels, sprite.moduleX[i] & 0xff, sprite.moduleY[i] & 0xff, width,
                        sprite.moduleWidth[i] & 0xff, sprite.moduleHeight[i] & 0xff);
            }
            pngPos = 0;
            encodePng(sprite.palettes[sprite.currentPalette], false, pixels, width, height, 0);
            images[1] = Image.createImage(pngBuffer, 0, pngBuffer.length);
        }
    }

    private static void copyPixels(byte[] target, byte[] source, int x, int y, int targetWidth, int sourceX, int sourceY,
            int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(source, sourceX + (row + sourceY) * w, target, (y + row) * targetWidth + x, w);
        }
    }

    private static void mirrorRows(byte[] pixels, int width) {
        int rows = pixels.length / width;
        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < width / 2; i++) {
                byte swap = pixels[row * width + i];
                pixels[row * width + i] = pixels[row * width + (width - i - 1)];
                pixels[row * width + (width - i - 1)] = swap;
            }
        }
    }

    private static void mirrorRegion(byte[] pixels, int x, int y, int stride, int w, int h) {
        for (int row = 0; row < h; row++) {
            int start = (y + row) * stride + x;
            for (int i = 0; i < w >> 1; i++) {
                byte swap = pixels[start + i];
                pixels[start + i] = pixels[start + (w - i - 1)];
                pixels[start + (w - i - 1)] = swap;
            }
        }
    }

    // Writes an uncompressed 8-bit paletted PNG into pngBuffer
    private static void encodePng(int[] palette, boolean paletteOnly, byte[] pixels, int width, int height, int mode) {
        int savedPos = pngPos;
        pngPos = 0;
        if (pngBuffer == null) {
            pngBuffer = new byte[32768];
        }
        writePngInt(-1991225785);
        writePngInt(218765834);
        beginChunk(1229472850, 13);
        writePngInt((mode & 1) != 0 ? width << 1 : width);
        writePngInt(height);
        writePngInt(134414336);
        pngBuffer[pngPos++] = 0;
        writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        beginChunk(1347179589, palette.length * 3);
        for (int i = 0; i < palette.length; i++) {
            int color = palette[i];
            pngBuffer[pngPos++] = (byte) ((color & 0xff0000) >>> 16);
            pngBuffer[pngPos++] = (byte) ((color & 0xff00) >>> 8);
            pngBuffer[pngPos++] = (byte) (color & 0xff);
        }
        writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        if (paletteOnly) {
            pngPos = savedPos;
            return;
        }
        beginChunk(1951551059, palette.length);
        for (int i = 0; i < palette.length; i++) {
            pngBuffer[pngPos++] = (byte) ((palette[i] & ~0xffffff) >> 24);
        }
        writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        int dataSize = ((mode & 1) != 0 ? width << 1 : width) * height + height;
        beginChunk(1229209940, dataSize + 11);
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) dataSize;
        pngBuffer[pngPos++] = (byte) (dataSize >>> 8);
        pngBuffer[pngPos++] = (byte) ~dataSize;
        pngBuffer[pngPos++] = (byte) (~dataSize >>> 8);
        int dataStart = pngPos;
        for (int row = 0; row < height; row++) {
            pngBuffer[pngPos++] = 0;
            System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
            pngPos += width;
            if ((mode & 1) != 0) {
                int source = (row + 1) * width;
                for (int i = 0; i < width; i++) {
                    source--;
                    pngBuffer[pngPos++] = pixels[source];
                }
            }
        }
        writePngInt((int) adler32(1L, pngBuffer, dataStart, dataSize));
        writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        writePngInt(0);
        writePngInt(1229278788);
        writePngInt(-1371381630);
    }

    private static int crc32(byte[] data, int offset, int length, int seed) {
        int crc = ~seed;
        while (length-- != 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    private static long adler32(long seed, byte[] data, int offset, int length) {
        long low = seed & 0xffffL;
        long high = seed >> 16 & 0xffffL;
        while (length-- > 0) {
            long sum = low + (data[offset++] & 0xff);
            long total = high + sum;
            low = sum % 65521L;
            high = total % 65521L;
        }
        return high << 16 | low;
    }

    private static void initCrcTable() {
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int j = 0; j < 8; j++) {
                value = (value & 1) != 0 ? 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000)
                        : value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;
            }
            crcTable[i] = value;
        }
    }

    private static void writePngInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 0xff);
        pngBuffer[pngPos++] = (byte) (value & 0xff);
    }

    private static void beginChunk(int type, int length) {
        writePngInt(length);
        chunkStart = pngPos;
        writePngInt(type);
    }

    private static void askConfirm(int action) {
        confirmFocus = false;
        setScreen(24);
        confirmAction = action;
    }

    private void handleConfirm() {
        if (!wasPressed(1028) && !wasPressed(2304)) {
            if (wasPressed(49184)) {
                playSfx(10);
                if (!confirmFocus) {
                    clearInput();
                    switch (confirmAction) {
                        case 4:
                            menuCursor = 0;
                            break;
                        case 5:
                            menuCursor = 0;
                            break;
                        default:
                            break;
                    }
                    setScreen(prevScreenId);
                    return;
                }
                if (confirmFocus) {
                    playSfx(10);
                    clearInput();
                    switch (confirmAction) {
                        case 0: {
                            Actor.savedState = null;
                            checkpoint = null;
                            resetCounters();
                            resetLevel((int[]) null);
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {}
                            setScreen(3);
                            Random startRandom = new Random();
                            playSfx(soundIds[Math.abs(startRandom.nextInt()) % soundIds.length]);
                            return;
                        }
                        case 1:
                            clearInput();
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {}
                            resetLevel(checkpoint);
                            setScreen(3);
                            retryCount++;
                            return;
                        case 2:
                            unloadStage();
                            loadProgress = 0;
                            menuCursor = 0;
                            playMenuMusic = true;
                            loadBackground(0, true);
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {}
                            setScreen(13);
                            return;
                        case 3:
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {}
                            quitApp();
                            return;
                        case 4:
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {}
                            quitApp();
                            return;
                        case 5:
                            playMode = 0;
                            selectedStage = 0;
                            resetStatsPartial();
                            saveOrLoadRecord(true);
                            loadBackground(0, true);
                            setScreen(2);
                            return;
                        case 6:
                            resetProgress();
                            setScreen(14);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        confirmFocus = !confirmFocus;
    }

    private static void resetLevelStats() {
        playTime = 0L;
        killCount = 0;
        hitCount = 0;
        coinCount = 0;
        retryCount = 0;
        rank = 0;
    }

    private static void resetCounters() {
        killCount = 0;
        hitCount = 0;
        coinCount = 0;
    }

    private static String formatTime() {
        long time = playTime < 0L ? -playTime : playTime;
        long seconds = time / 1000L % 60L;
        long minutes;
        if ((minutes = time / 60000L) > 59L) {
            minutes = 59L;
            seconds = 59L;
        }
        return (minutes < 10L ? "0" + minutes : "" + minutes) + ":" + (seconds < 10L ? "0" + seconds : "" + seconds);
    }

    private static long computeScore() {
        long timeBonus = 10L * (playTime / 1000L) > 5000L ? 0L : 5000L - 10L * (playTime / 1000L);
        return (long) (50 * killCount * difficulty) + 100 * hitCount * difficulty + 100 * coinCount * difficulty
                + (timeBonus + (50 * retryCount > 500 ? 0 : 500 - 50 * retryCount));
    }

    private static int rankIndex() {
        if (playTime < 200000L && retryCount == 0 && hitCount > 3) {
            return 5;
        }
        if (playTime < 250000L && retryCount < 3 && hitCount > 1) {
            return 4;
        }
        if (playTime < 250000L && retryCount < 5) {
            return 3;
        }
        if (playTime > 300000L && playTime < 600000L || retryCount > 10 && retryCount < 15) {
            return 2;
        }
        if (playTime >= 600000L && retryCount >= 15) {
            return 1;
        }
        return 1;
    }

    private static int rankTextId() {
        int index;
        if ((index = rankIndex()) != 1 && index != 2) {
            if (index != 3 && index != 4) {
                if (index == 5) {
                    return 50;
                }
                return 47;
            }
            return 48;
        }
        return 47;
    }

    private static void drawStats(Graphics graphics) {
        setClipRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawLine(4, 89, 122, 89);
        rank = rankIndex();
        mainFont.drawString(graphics, texts[46], 64, 25, 17);
        mainFont.drawString(graphics, texts[rankTextId()], 64, 35, 17);
        mainFont.drawString(graphics, texts[49], 2, 44, 20);
        mainFont.drawString(graphics, texts[51], 2, 54, 20);
        mainFont.drawString(graphics, texts[52], 2, 64, 20);
        mainFont.drawString(graphics, texts[53], 2, 74, 20);
        mainFont.drawString(graphics, texts[58], 2, 84, 20);
        mainFont.drawString(graphics, formatTime(), 124, 44, 24);
        mainFont.drawString(graphics, "" + killCount, 124, 54, 24);
        mainFont.drawString(graphics, "" + hitCount, 124, 64, 24);
        mainFont.drawString(graphics, "" + coinCount, 124, 74, 24);
        mainFont.drawString(graphics, "" + retryCount, 124, 84, 24);
        mainFont.drawString(graphics, texts[54], 2, 99, 20);
        mainFont.drawString(graphics, "" + computeScore(), 124, 99, 24);
        mainFont.drawString(graphics, texts[55], 2, 109, 20);
        for (int i = 0; i < rank; i++) {
            sprites[6].paintFrame(graphics, 43, 0, 124 - 8 * i - 4, 107, 0, 0, 0);
        }
    }

    private static void loadSounds() {
        soundCount = 13;
        soundData = new byte[soundCount][];
        loadResource("/sound", false);
        for (int i = 0; i < soundCount; i++) {
            byte[] data = readResource(i);
            soundData[i] = data;
        }
        System.gc();
        currentSound = -1;
        musicOn = true;
        soundOn = true;
    }

    private static void createSound(byte[] data, int id) {
        if (!musicOn && !soundOn) {
            return;
        }
        if (id < soundCount && id >= 0) {
            try {
                InputStream stream = new ByteArrayInputStream(data);
                sound = new Sound(data, 1);
                stream.close();
            } catch (Exception ex) {}
        }
    }

    private static void releaseSound(int id) {
        if (id >= 0 && id < soundCount && sound != null) {
            try {
                sound.release();
                sound = null;
            } catch (Exception ex) {}
        }
    }

    private static boolean isPlaying(int id) {
        if (id >= 0 && sound != null) {
            try {
                if (sound.getState() == 0 && id == currentSound) {
                    return true;
                }
                return false;
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private static void playSound(int id, int unused) {
        try {
            // ids above 5 are effects, the rest are music
            if (id > 5 && !soundOn) {
                return;
            }
            if (id <= 5 && !musicOn) {
                return;
            }
            if (isPlaying(currentSound) && soundPriorities[currentSound] <= soundPriorities[id]) {
                return;
            }
            stopSound(currentSound);
            createSound(soundData[id], id);
            sound.play(1);
            currentSound = id;
        } catch (Exception ex) {}
    }

    static void playSfx(int id) {
        playSound(id, 0);
    }

    private static void stopSound(int id) {
        try {
            if (id < 0 || id >= soundCount || sound == null) {
                return;
            }
            sound.stop();
            releaseSound(id);
            currentSound = -1;
        } catch (Exception ex) {}
    }

    private static void stopCurrentSound() {
        stopSound(currentSound);
    }

    private static void stopMusic() {
        if (currentSound <= 5) {
            stopSound(currentSound);
        }
    }

    private static void stopFinishedSound() {
        if (currentSound == -1) {
            return;
        }
        if (sound == null) {
            return;
        }
        if (sound.getState() == 0) {
            stopSound(currentSound);
        }
    }
}
