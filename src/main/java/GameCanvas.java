import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field except lastFrameTime is static. Any second instance would share all game state with
 * the first.
 */
public class GameCanvas extends Canvas implements Runnable {

    private static long frameStartTime;
    static boolean INITSOUND = true;
    static Character player;
    static Actor currentLevel2;
    public static Actor pendingMenu;
    static boolean paused;
    static boolean enemyVisible;
    static Actor activeSprite;
    static Actor helpMenu;
    public static Hero enemy;
    public static Dialog dialog;
    public static Actor followEntity;
    public static Actor boss;
    public static int screenId;
    public static int curInput;
    private static int pendingAction;
    private static boolean actionQueued;
    private static boolean pendingRedraw;
    private static int frameTicks;
    private static int elapsedTicks;
    public static int cameraMode = 0;
    public static boolean blinkOn = true;
    public static int phase;
    public static int nextScreen;
    public static int fontIndex;
    public static int bonus;
    public static boolean animating;
    public static boolean bufferReady;
    /**
     * Both button indices start at -1, which lies outside every array index.
     */
    private static int focusedButton = -1;
    private static int hoveredButton = -1;
    private static boolean gameOver = false;
    private static int[] itemIds = new int[9];
    private static int[] itemValues;
    public static int[] menuItems = new int[20];
    private static int menuLeft;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuCursor;
    public static int actionTimer;
    private static int keyHeld;
    private static int[] menuItems2 = {256, 109, 76, 83, 82, 254};
    private static int[] layoutA = {0x70, 0x52, 0x6f, 0xf9, 0x49, 0x57};
    private static int[] layoutC = {0x3c, 0x3d, 0x3e};
    private static int[] animTypes = {0x1f, 0x1e, 0x3b, 0x64, 0x55};
    private static int[] animLoop = {0x1f, 0x1e, 0x53};
    private static int[] layoutF = {75, 47};
    private static int[] layoutG = {249, 111, 73};
    private static int[] layoutE = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36};
    public static boolean gameRunning = false;
    private static boolean fireHeld;
    public static int playerMode = 0;
    public static int lastKey = 0;
    public static String currentLevel;
    public static int difficultyFlag = 0;
    public static boolean bonusEnabled = false;
    public static int levelIndex = 0;
    public static byte[] fileBuffer = null;
    public static int animFrame = 0;
    private static boolean inMenu = false;
    private static boolean inGame = false;
    private static boolean errorShown = false;
    private static int fadeAlpha = 0;
    private static boolean deathFlag = false;
    private static int flickerCount = 0;
    public static final int[] angleTable = {4, 0x100, 128, 0x100, 8, 8};
    public static final int[] blockCounts = {64, 4, 16, 16, 4};
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Read as 0xRRGGBB, the form Graphics.setColor(int) takes, the last four entries (0xff) are
     * pure blue, not white. Valid indices are 0 to 11.
     */
    public static int[] palette = {0x000000, 0x33cc33, 0x330000, 0xff0000, 0xff9900,
            0xffff00, 0x9900ff, 0xff00cc, 0xff, 0xff, 0xff, 0xff};
    private static boolean forceRedraw = false;
    public static int counter = 0;
    private static int maxPage = 0;
    private static long lastBlinkTime = 0L;
    private static int menuTimer = 0;
    public static boolean hasMap = false;
    public static int levelTotal = 0;
    private static boolean loadingFlag = false;
    private static boolean actionPending = false;
    private static int pageIndex = 0;
    private static int pageCount = 0;
    private static boolean flagM = false;
    private static int scrollStep = 2;
    private static int difficultyLevel = 0;
    private static int pageCount2 = 0;
    private static int stickTimer;
    private static int stickFrame;
    private static int hitCount = 0;
    private static int deathCount = 1;
    private static int[][] mapLayout = {{5, 3}, {6, 4}};
    static Image bufferImage;
    static Graphics bufferGraphics;
    private static Graphics overlayGraphics;
    static int drawCount = 0;
    static int[] levelData2 = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Only the first of the eight flags starts true. This array matches levelData2 in length.
     */
    public static boolean[] enabledFlags = {true, false, false, false, false, false, false, false};
    public static int selectedIndex;
    private static boolean refreshPending;
    public static boolean resourcesLoaded;
    public static Image[] images;
    public static SpriteSheet[] sprites;
    public static Animator mainAnimator;
    private static Animator menuAnimator;
    public static Animator hudAnimator;
    public static SpriteSheet[] menuSprites;
    public static String statusText;
    public static short[] mapData;
    public static boolean mapLoaded;
    private static boolean dirty = false;
    public static boolean levelStarted;
    private static int idleTicks = 0;
    public static int currentLevel3 = 0;
    public static int cursorCol = 0;
    public static int cursorStep = 7;
    public static int cursorRow = 0;
    private static boolean bonus1Unlocked = false;
    private static boolean bonus2Unlocked = false;
    private static boolean flagR = false;
    public static int[] levelScores;
    public static byte[] levelStates;
    public static byte[] levelStars;
    public static SpriteSheet[] levelSprites;
    public static final int[] levelCodes = {0, 0, 1, 0, 0, 0, 0};
    /**
     * These fourteen entries fall into seven pairs. In each pair the second entry runs in order
     * from /13 to /19.
     */
    public static final String[] labels = {"/10", "/13", "/10", "/14", "/10", "/15", "/12", "/16", "/12", "/17", "/11", "/18", "/11", "/19"};
    public static int playerLevel = 1;
    public static int cameraState = 0;
    public static int cameraX2 = 0;
    private static int cameraTargetX = 0;
    private static int cameraTargetY = 0;
    public static int[] boundsMax = new int[4];
    private static int[] boundsMin = new int[4];
    public static int[] cellTable = new int[4];
    public static int arrivedFlag = 0xb;
    public static Actor activeWeapon = null;
    public static int followSpeed = 5;
    private static int clipLeft = 0;
    private static int clipTop = 0;
    private static int clipRight = 0;
    private static int bottomBound = 0;
    static int bossDefeats = 0;
    static int bossStage = 0;
    public static int cameraLockTimer = 0;
    public static int enemyCount = 0;
    public static Actor[] enemies = new Actor[20];
    public static int[] loadedFlags = new int[12];
    /**
     * This table has 31 entries, so valid indices are 0 to 30. Slots with no direction hold -1,
     * and a caller must treat -1 as "none" rather than use it as an index.
     */
    public static final int[] directionMap = {0, 1, -1, -1, -1, 2, -1, -1, 0, 4, -1, 5, -1, -1, -1, 7, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1};
    public static final int[][] collisionTable = {{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}};
    public static final int[] dropTable = {3};
    public static final int[] spawnTable2 = {9};
    public static int activeEffects = 0;
    /**
     * This holds 290 slots, compared with 20 for enemies, npcs and bosses. Writing at index 290 or
     * beyond throws ArrayIndexOutOfBoundsException.
     */
    public static Actor[] effects = new Actor[290];
    public static int effectCount = 0;
    public static Actor[] npcs = new Actor[20];
    public static int bossCount = 0;
    public static Actor[] bosses = new Actor[20];
    static boolean cameraLocked = false;
    public static Animator bossSprite = null;
    private static int lastInputIndex = -1;
    static int attackCooldown = -1;
    static boolean isLoading = false;
    public static boolean entitiesDirty = false;
    static int dialogIndex;
    static int dialogCount;
    static int dialogTimer;
    static int dialogPage;
    private static int dialogSpeed;
    static int dialogStep;
    private static int dialogLineCount;
    private static int dialogCharIndex;
    /**
     * These five values are bits 1, 3, 5, 7 and 9. Each is also one of the single-bit entries in
     * cheatMasks.
     */
    private static int[] cheatKeysClose = {0x2, 0x8, 0x20, 0x80, 0x200};
    /**
     * Each mask has exactly one bit set: 262144 is 1<<18, and the rest are 1<<1 through 1<<9.
     * Several masks can be OR-ed together without overlapping.
     */
    private static int[] cheatMasks = {262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * This array has the same ten entries as cheatMasks, so entry i of each lines up by position.
     * Adding to one array without the other breaks that pairing.
     */
    private static String[] labelNames = {"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used", "no used", "unlock level", "Level Complete", "Level Failed"};
    private static boolean cheatArmed = false;
    private static int cheatPos;
    private static boolean buttonPressed = false;
    private static boolean buttonReleased = false;
    public static boolean cheatEnabledB = false;
    private static boolean cheatEnabledC = false;
    public static boolean cheatEnabled = false;
    public static boolean cheatEnabledE = false;
    private static String cheatMessage = null;
    private static int menuMessageTimer = 0;
    /**
     * queueX, queueY and queueType are each 20 long and are indexed together. A count or index
     * above 19 runs past the end of all three.
     */
    public static int[] queueX = new int[20];
    public static int[] queueY = new int[20];
    public static int[] queueType = new int[20];
    public static int queueCount = 0;
    /**
     * queueHead, queueTail and queueMark start at -1, before any entry has been placed.
     */
    static int queueHead = -1;
    static int queueTail = -1;
    static int queueMark = -1;
    static boolean queueFull = false;
    public static int animTimer = 0;
    private static int animPhase = 0;
    public static int shakeTimer = 0;
    public static boolean doubleScore = false;
    public static int bonusTimer = 0;
    public static int maxHealth = 100;
    public static boolean playerDead = false;
    public static int stageNumber = 1;
    public static byte[][][] animationFrames;
    public static short[] levelOffsets;
    public static Cutscene activeEntityGroup;
    static final int[] keyRepeatDelays = {6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2};
    public static int checkpointX = 0;
    public static int checkpointY = 0;
    public static String[] levelNames = null;
    static Animator cursorTween;
    private static int flashRadius;
    static Animator arrowSprite;
    static Animator compassSprite;
    static int[] slotTargets;
    static int[] slotStates;
    private static int[] slotXPos;
    private static int[] slotHealth;
    private static int[] slotSpeed;
    private static int[] slotLifetime;
    private static Animator titleSprite;
    private static String titleText;
    static int selectedLevel = -1;
    public static int tabIndex;
    public static int unlockedLevels = 1;
    private static boolean audioReady = false;
    private static int[] bonusCounters;
    static int[] levelTimes = new int[4];
    /**
     * The shape is 2 x 4 x 7, with every innermost row seven entries long. For example,
     * animTable[1][0][1] is 520 and animTable[0][3][5] is 0.
     */
    private static int[][][] animTable = {{{230, 350, 330, 250, 330, 310, 330}, {8, 8, 8, 8, 8, 0, 8}, {0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 3, 3, 0, 3}},
            {{320, 520, 420, 340, 420, 440, 420}, {6, 6, 6, 6, 6, 0, 6}, {2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 0, 1}}};
    private static Animator resultPanel;
    private static int medalTier = 0;
    private static boolean skipHeld = false;
    public static byte[] packedData;
	public static int bgColor = 0xffffff;
	public static int textColor = 0x000000;
	private static String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/amr", "audio/mpeg"};
	/**
	 * soundStreams and soundLengths both have 34 slots. Any sound index must stay between 0 and
	 * 33.
	 */
	private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[34];
	private static int[] soundLengths = new int[34];
	static byte[] soundData;
	private static Player currentPlayer = null;
	private static int currentSoundIndex = -1;
	static boolean recordOpen = false;
	public static boolean allSoundsOn = false;
	private static boolean ambientSoundOn = false;
	static boolean fileOpened = false;
	static final String[] fileNames = {"/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
	private static int[] channelVolumes = {30, 45, 40, 60, 45};
	/**
	 * These GameWorld.indexOfString lookups run once, when GameCanvas is first loaded, and that
	 * also forces GameWorld to initialize first. The results are fixed from then on. A later
	 * change to the strings GameWorld holds does not update these rows.
	 */
	public static int[][] channelBindings = {{1, GameWorld.indexOfString("/2"), 0}, {0, GameWorld.indexOfString("/10"), 1},
			{0, GameWorld.indexOfString("/8"), 2}, {1, GameWorld.indexOfString("/8"), 3},
			{2, GameWorld.indexOfString("/8"), 4}, {7, GameWorld.indexOfString("/8"), 4}, {8, GameWorld.indexOfString("/8"), 4}, {5, GameWorld.indexOfString("/8"), 4}, {3, GameWorld.indexOfString("/8"), 4}, {9, GameWorld.indexOfString("/8"), 4},
			{4, GameWorld.indexOfString("/8"), 4}, {10, GameWorld.indexOfString("/8"), 4}};
	static final int[] soundIds = {3, 12, 6, 27, 23, 14, 26, 23, 21, 13, 10, 31};
	private static int[][] spawnTable = {{6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463}};
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
    public static Graphics screenGraphics = null;
    private static Graphics hudGraphics = null;
    private static Graphics canvasGraphics = null;
    static boolean mirrored;
    private static int fpsCounter;
    private static long frameStart;
    static boolean canResume;
    /**
     * These dimensions start at 128 by 160 until other values are assigned.
     */
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Display display;
    private static boolean initialized;
    private static MIDlet midlet;
    private static int frameDelay = 90;
    /**
     * This is the one per-instance field. Every other timer in this class is static.
     */
    private long lastFrameTime;
    private static int lastSelected = -1;
    private static Image cachedImage = null;
    private static Graphics cachedGraphics = null;
    private static boolean autoRepeat = true;
    static int animTick;
    private static long idleStart;
    private static int accumTime;
    static int frameIndex;
    static GameCanvas instance;
    private static int lastScoreDelta;
    private static int lastLevelDelta;
    private static int lastLivesDelta;
    private static int lastCoinDelta;
    private static int lastAmmoDelta;
    private static int fadeTimer;
    private static Hashtable imageCache;
    private static Hashtable softKeyMap;
    private static int tileSize = 24;
    /**
     * 0x100 is 256.
     */
    static final int maxFrames = 0x100;
    private static Random random;
    static int pointX;
    static int pointY;
    private static int[] sineTable;
    private static int[] angleIndexTable;
    private static int angleScale = 0x100;
    /**
     * Java runs static initializers in the order they are written, so angleToTable already sees
     * angleScale as 0x100 here. Any field declared further down, such as screenSizeLimit, is still
     * at its default of zero during these calls. Moving angleScale below these lines would change
     * what they compute.
     */
    private static int angle90 = angleToTable(90);
    private static int angle180 = angleToTable(180);
    private static int angle270 = angleToTable(270);
    private static int angle360 = angleToTable(360);
    private static int screenSizeLimit = 804;
    static int[][] gridCells = new int[2][2];
    private static String currentResource;
    private static InputStream resourceStream;
    private static int loadMode;
    private static byte[] embeddedData;
    private static int dataOffset;
    private static int readLimit;
    private static short chunkDataEnd;
    private static int[] chunkSamples;
    private static short chunkCount;
    private static short[] chunkOffsets;
    private static int chunkIndex;
    private static int inputLockTimer;
    private static boolean inputEnabled;
	private static byte[] skipBuffer;
	private static byte[][] levelBytes;
	private static int bytesConsumed = 0;
	private static int levelStep;
	/**
	 * String(byte[], String) recognizes this encoding name on CLDC and MIDP.
	 */
	private static String encoding = "UTF-8";
	private static byte[] stringData;
	private static int[] pathOffsets;
	private static String[] pathNames;
	private static String labelZero = "EN";
	private static String labelOne = "DE";
	private static String labelTwo = "FR";
	private static String labelThree = "IT";
	private static String labelFour = "ES";
	private static String labelFive = "BR";
	private static String labelSix = "PT";
	private static String labelSeven = "JP";
	private static String labelEight = "CN";
	private static String labelNine = "KR";
	private static String labelTen = "RU";
	private static String labelEleven = "TR";
	private static String labelTwelve = "PL";
	private static String labelThirteen = "CZ";
	private static String labelFourteen = "NL";
	private static RecordStore recordStore;
	private static int fillColor;
	private static int[] fillPattern;
	private static boolean debugBuild = false;
	static final boolean releaseBuild = false;
	private static boolean firstRun = false;
	private static int fadeStep = 0;
	private static int[][] fontMetrics = null;
	private static Image background = null;
	private static Graphics titleGraphics = null;
	private static int dialogStep2 = 0;
	private static int endingStep = 0;
	private static int canvasWidth;
	private static int canvasHeight;

    static {
        // Unused tables kept from the original initializer.
        int[] layoutB = {35, 36};
        int[] layoutD = {6, 7};
        int[] typeCounts = {1, 1, 1, 3, 2, 2, 2};
        (new int[1])[0] = 1;
    }

    /**
     * Queues an action for the game loop; -1 only performs the reset.
     */
    public static void queueAction(int action) {
        // The reset runs before the -1 test, so it happens for every call, including -1.
        GameWorld.reset();
        // Returning here leaves pendingAction and actionQueued as they were. An action queued
        // earlier therefore stays queued after a -1 call.
        if (action == -1) {
            return;
        }
        // A second call before the loop consumes the first action overwrites it. Only the latest
        // action is kept.
        pendingAction = action;
        actionQueued = true;
    }
}
