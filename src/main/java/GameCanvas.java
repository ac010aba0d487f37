/*
 * Runs the game on a full-screen MIDP canvas. It drives a screen state machine from a loop thread
 * and keeps nearly all of its state in static fields shared with GameWorld, Actor, Hero, Sprite
 * and Animator. Each pass of run() first latches the keys, then handles a queued switch: message 3
 * goes to the outgoing screen and message 0 to the new one. It then sends message 1 for logic, and
 * paint() sends message 2 to draw. Fixed-point camera and collision helpers, a table-based sine
 * and angle lookup, and MMAPI sound playback from in-memory streams serve the screens. Assets come
 * from chunked packs through openResource, seekChunk and readChunk, strings from a table read by
 * loadResource, and saves go to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Start of the previous loop pass in milliseconds. It starts at 0, so on the first pass the
     * measured gap equals the whole clock value. That gap exceeds 3000, and run() performs one
     * hideNotify/showNotify pair before the first screen gets its message 0.
     */
    private static long frameStartTime;
    static boolean hasBlood = true;
    /**
     * Hero that updateCamera follows. Its posX and posY carry 8 fraction bits, so posX >> 8 is the
     * pixel column.
     */
    static Hero player;
    static Actor currentLevel2;
    public static Actor pendingMenu;
    /**
     * Set every normal in-game tick to whether the player's collision box overlaps the view
     * rectangle boundsMax.
     */
    static boolean paused;
    /**
     * Set every normal in-game tick to whether enemy's collision box overlaps the view rectangle
     * boundsMax.
     */
    static boolean enemyVisible;
    static Actor activeSprite;
    static Actor helpMenu;
    public static Hero enemy;
    /**
     * Dialog shown in game. It is updated every tick and dropped once isActive() turns false.
     * While it is non-null the player is not updated.
     */
    public static Dialog dialog;
    public static Actor followEntity;
    public static Actor boss;
    /**
     * Screen that was current before the last switch. run() copies currentScreen here just before
     * entering the queued screen, and several handlers use it to pick a fade or a return path.
     */
    public static int previousScreen;
    /**
     * Screen whose handler processMessage dispatches to. run() changes it when it takes a queued
     * action.
     */
    public static int currentScreen;
    /**
     * Target given to the last queueAction call, reset to -1 once run() takes it. In message 3 the
     * main menu and ending screens test it for 25, and the pause menu draws its list only while it
     * is -1.
     */
    private static int queuedScreen;
    private static boolean actionQueued;
    /**
     * Set on every switch. On the same pass run() clears it, zeroes frameTicks and elapsedTicks,
     * and sends message 0 to the new screen. It starts true, so screen 1 is set up on the first
     * pass.
     */
    private static boolean pendingRedraw;
    private static int frameTicks;
    /**
     * Sum of animTick milliseconds since the current screen was entered. The logo screen moves on
     * once it passes 6000.
     */
    private static int elapsedTicks;
    public static int cameraMode = 0;
    public static boolean blinkOn = true;
    /**
     * Loading phase read by screen 4. It picks how many steps the progress bar is divided into: 0
     * gives 18, 1 gives 30, 2 gives 4 and 4 gives 3. Phase 3 is set on leaving and keeps the
     * previous count.
     */
    public static int phase;
    /**
     * Screen to enter after loading, or after a menu's actionTimer runs out. Loading sets it to -1
     * once it has handed over.
     */
    public static int nextScreen;
    /**
     * On the loading screen, the number of load steps done. The info screen uses it as a scroll
     * position.
     */
    public static int fontIndex;
    /**
     * Number of load steps on the loading screen. The bar width is 128 * fontIndex / bonus, so 9
     * of 18 steps gives 64 pixels.
     */
    public static int bonus;
    public static boolean animating;
    public static boolean bufferReady;
    /**
     * Soft-key choice set through setCursor. focusedButton picks the right-hand icon and
     * hoveredButton the left-hand one. The value -1 hides a key, and -2 and -3 select the in-game
     * variants in drawSoftKeys.
     */
    private static int focusedButton = -1;
    private static int hoveredButton = -1;
    /**
     * When set, drawSoftKeys first blacks out the 15-pixel strip at the bottom of the screen.
     */
    private static boolean gameOver = false;
    /**
     * Saved cursor row per menu, indexed by the first argument of setMenuItems. Slot 0 is the main
     * menu, slot 2 is shared by the play, settings and pause-settings menus, and slot 3 is the
     * pause menu.
     */
    private static int[] savedCursorRows = new int[9];
    /**
     * Non-null when the menu rows are string ids. drawMenu then labels each row with getStringAt
     * of its id. When it is null, rows are numbered after menuLabelId instead.
     */
    private static int[] menuStringIds;
    /**
     * Menu entries. The low 28 bits are the string id and the top bit marks a greyed-out entry
     * that the cursor skips. Only the first menuItemCount slots are in the list.
     */
    public static int[] menuItems = new int[20];
    /**
     * String id that numbered rows begin with when menuStringIds is null.
     */
    private static int menuLabelId;
    /**
     * Index into menuItems of the highlighted entry.
     */
    private static int menuCursor;
    /**
     * First visible entry of a menu with more entries than menuRows. moveMenuCursor scrolls it so
     * that the cursor stays in view.
     */
    private static int menuFirstRow;
    private static int menuItemCount;
    private static int menuRows;
    /**
     * Delay that menus set before GameWorld.handleState(true) runs. It is 2 next to a
     * GameWorld.loadLevel call and 4 next to a change of nextScreen.
     */
    public static int actionTimer;
    /**
     * Screen that the difficulty screen's back key returns to. It is 9 when opened from settings
     * and 13 after a new game is started.
     */
    private static int returnScreen;
    /**
     * String ids of the main menu. runMainMenu removes 109 or 256 depending on hasMap, and removes
     * 254 unless DataChecker.isValid().
     */
    private static int[] mainMenuItems = {256, 109, 76, 83, 82, 254};
    /**
     * Pause menu ids. Entry 249 is removed when there is no save data, and 112 when the
     * URL-SUPPORT property is "0".
     */
    private static int[] pauseMenuItems = {0x70, 0x52, 0x6f, 0xf9, 0x49, 0x57};
    private static int[] difficultyItems = {0x3c, 0x3d, 0x3e};
    private static int[] settingsItems = {0x1f, 0x1e, 0x3b, 0x64, 0x55};
    private static int[] pauseSettingsItems = {0x1f, 0x1e, 0x53};
    private static int[] playMenuItems = {75, 47};
    /**
     * Failed-level menu ids. Entry 249 is removed without save data; 111 and 73 open prompts 42
     * and 113.
     */
    private static int[] failedMenuItems = {249, 111, 73};
    /**
     * Level list ids, one per level. Each greys out while its enabledFlags slot is false.
     */
    private static int[] levelListItems = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36};
    /**
     * While true, a yes/no prompt or message is up. run() reads its keys itself and sends message
     * 1 only on a pass where GameWorld.handleState(true) has cleared the flag.
     */
    public static boolean gameRunning = false;
    /**
     * Set by run() when a confirm key is pressed during a prompt. On the next message 1 the screen
     * clears it, reads lastKey and promptAnswer, and acts on the answer.
     */
    private static boolean fireHeld;
    /**
     * When 1, run() lets the up/down and left/right keys change promptAnswer. showTitle sets 0 for
     * a message that has no choice.
     */
    public static int playerMode = 0;
    /**
     * Id of the open prompt, the value the screens passed to GameWorld.loadLevel. It is -1 for a
     * plain message from showTitle. Screens compare it with the id they opened; for example, 40
     * answered yes ends the loop.
     */
    public static int lastKey = 0;
    public static String currentLevel;
    /**
     * 1 for the upper option of a prompt and 0 for the lower one. run() changes it and plays task
     * 16 only when the value actually changes.
     */
    public static int promptAnswer = 0;
    public static boolean bonusEnabled = false;
    /**
     * Text id from Sprite.nextId() for the current message. openPrompt stores it plus 16 in
     * cachedMenuState.
     */
    public static int titleTextId = 0;
    public static byte[] fileBuffer = null;
    public static int animFrame = 0;
    /**
     * Set when the pause menu is left. The first in-game frame after it then refills the black
     * bars while action 38 or 18 is on.
     */
    private static boolean inMenu = false;
    private static boolean inGame = false;
    private static boolean errorShown = false;
    /**
     * Counts the three black frames drawn right after a switch between the pause menu and the
     * game.
     */
    private static int fadeAlpha = 0;
    private static boolean deathFlag = false;
    /**
     * Frames blacked out after a switch into screen 20 with deathFlag set. At 16 it stops and
     * resets.
     */
    private static int flickerCount = 0;
    /**
     * Six key masks the main menu tests in order. scrollX counts how many have matched, and
     * completing all six shows string 105.
     */
    public static final int[] angleTable = {4, 0x100, 128, 0x100, 8, 8};
    /**
     * Five key masks tested the same way with scrollY. Completing all five shows string 106.
     */
    public static final int[] blockCounts = {64, 4, 16, 16, 4};
    /**
     * How far the main menu has matched the angleTable sequence. It drops to 0 on any tick where
     * the expected mask is not held.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Outline colour per tile value in the physics overlay. A tile of value k is drawn in
     * palette[k], so tile values must stay below 12.
     */
    public static int[] palette = {0x000000, 0x33cc33, 0x330000, 0xff0000, 0xff9900,
            0xffff00, 0x9900ff, 0xff00cc, 0xff, 0xff, 0xff, 0xff};
    /**
     * Set on entering the loading screen and cleared by the first draw that reaches the
     * level-intro branch.
     */
    private static boolean forceRedraw = false;
    /**
     * Page of the level intro shown on the loading screen. It wraps between 0 and maxPage - 1.
     */
    public static int counter = 0;
    /**
     * Page count of the level intro at four lines a page, rounded up: 9 wrapped lines give 3
     * pages.
     */
    private static int maxPage = 0;
    private static long lastBlinkTime = 0L;
    private static int menuTimer = 0;
    /**
     * True once a game has been started. The main menu then offers continue (109) instead of new
     * game (256), and entry 75 of the play menu asks before starting over.
     */
    public static boolean hasMap = false;
    public static int levelTotal = 0;
    /**
     * Set when the loading screen is redrawn on resume while heading for screen 6. The main menu
     * then skips restarting task 0 one time.
     */
    private static boolean loadingFlag = false;
    /**
     * Marks that a prompt was opened from the current menu. While it is set, the back key
     * re-enters this menu instead of leaving. It is cleared on exit and after an answer.
     */
    private static boolean actionPending = false;
    /**
     * Page shown on the version and about screens. pageCount holds the last page index, not the
     * number of pages.
     */
    private static int pageIndex = 0;
    private static int pageCount = 0;
    private static boolean skipSoftKeys = false;
    /**
     * Pixels the info text moves per tick: 2, or 4 while the down key is held.
     */
    private static int scrollStep = 2;
    private static int infoPage = 0;
    private static int infoPageCount = 0;
    private static int stickTimer;
    private static int stickFrame;
    private static int hitCount = 0;
    private static int deathCount = 1;
    /**
     * Animation ids for the prompt's option rows. Row 0 is drawn by the plain pass, and row ammo
     * supplies the highlight for option 0 or 1.
     */
    private static int[][] mapLayout = {{5, 3}, {6, 4}};
    static Image bufferImage;
    /**
     * Holds the real screen Graphics while screenGraphics points at the back buffer, and null
     * otherwise.
     */
    static Graphics bufferGraphics;
    private static Graphics overlayGraphics;
    /**
     * Level that continue starts from. It is set when a level is entered and by advanceLevel.
     */
    static int continueLevel = 0;
    /**
     * Order that advanceLevel walks through. The entry after the current level becomes the next
     * level.
     */
    static int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Only the first of the eight flags starts true. This array matches levelOrder in length.
     */
    public static boolean[] enabledFlags = {true, false, false, false, false, false, false, false};
    public static int selectedIndex;
    private static boolean refreshPending;
    public static boolean resourcesLoaded;
    /**
     * images[0] is the main menu picture, read from pack /7 the first time the menu opens.
     */
    public static Image[] images;
    /**
     * UI sheets by slot. Slots 4 and 5 draw text, 9 holds the menu frames, 2 the backgrounds, and
     * 12 and 13 come from pack /6.
     */
    public static Sprite[] sprites;
    /**
     * Animator for animation 26 of sheet 8, drawn in the middle of the status bar. It is created
     * on first use.
     */
    public static Animator currentScene;
    private static Animator menuList;
    /**
     * Animation that replaces the weapon icon on the status bar until it finishes. It is then
     * dropped and the icon returns.
     */
    public static Animator cursorAnim;
    /**
     * Level sprite sheets by index, filled by loadMenuSprite and all released when the results
     * screen opens.
     */
    public static Sprite[] spriteSheets;
    public static String currentText;
    /**
     * Line-break table returned by wrapText. Element 0 holds the line count.
     */
    public static short[] indexTable;
    /**
     * Asks the screen to redraw on its next message 2. Screens clear it after drawing.
     */
    public static boolean needsRedraw;
    private static boolean dirty = false;
    /**
     * When set, message 2 first rebuilds the screen's static layer in the back buffer and then
     * clears the flag. Later frames only call GameWorld.drawBuffer and draw what changes.
     */
    public static boolean initPending;
    /**
     * Incremented by run() on every pass. The in-game hint panel shows while it is below 32.
     */
    private static int idleTicks = 0;
    /**
     * Level being played or chosen. It indexes levelCodes and enabledFlags.
     */
    public static int levelNumber = 0;
    /**
     * Difficulty row last confirmed on the difficulty screen, 0 to 2.
     */
    public static int difficulty = 0;
    /**
     * Progress value for the difficulty rows. Below 1 it greys entry 61 and below 2 entry 62. The
     * results screen raises it and turns it into the bonus flags.
     */
    public static int optionLevel = 7;
    public static int cursorRow = 0;
    /**
     * Set by the results screen once optionLevel reaches 1. It picks the ending text for
     * difficulty 0.
     */
    private static boolean bonus1Unlocked = false;
    private static boolean bonus2Unlocked = false;
    private static boolean flagR = false;
    /**
     * Map metrics filled by initScreen. Slots 2 and 3 are the map size in pixels, 0 and 1 the size
     * in 11-pixel tiles, and 4 the tile count. Slots 7 to 10 are the camera limits: x from [7] to
     * [8] and y from [9] to [10].
     */
    public static int[] moveSpeeds;
    /**
     * Chunk 2 of the level pack, read by initScreen.
     */
    public static byte[] levelData;
    /**
     * Chunk 0 of the level pack, read by loadLevelData.
     */
    public static byte[] mapData;
    /**
     * itemDefs[0] is the tile sheet that initScreen hands to Animator layer 0.
     */
    public static Sprite[] itemDefs;
    /**
     * One entry per level. Value 1 makes initScreen use Animator.loadSprite instead of
     * loadSpriteMode. The array length caps unlocked levels and continue.
     */
    public static final int[] levelCodes = {0, 0, 1, 0, 0, 0, 0};
    public static final String[] labels = {"/10", "/13", "/10", "/14", "/10", "/15", "/12", "/16", "/12", "/17", "/11", "/18", "/11", "/19"};
    /**
     * Divisor for the auto-scroll speed of camera state 10 while playerDead is set. setRepeatCount
     * keeps it at least 1.
     */
    public static int playerLevel = 1;
    /**
     * Selects the rule in updateCamera. State 0 centres on the player at once, 1 leads the player,
     * 3, 4 and 6 follow fast, 8 and 9 follow activeWeapon, and 10 scrolls on its own.
     */
    public static int cameraState = 0;
    /**
     * Camera left edge in pixels; cameraY2 is its top edge. Both are clamped to the limits on
     * every update.
     */
    public static int cameraX2 = 0;
    private static int cameraY2 = 0;
    private static int cameraTargetY = 0;
    /**
     * View rectangle in fixed point (left, top, right, bottom), rebuilt by updateCamera. Camera
     * (100, 50) gives {25600, 12800, 58368, 53760}.
     */
    public static int[] boundsMax = new int[4];
    /**
     * Rectangle around the view, 89 pixels wider on each side, 112 above and 48 below. It is in
     * fixed point and tested by isInteractable and for type-9 actors.
     */
    private static int[] boundsMin = new int[4];
    /**
     * Optional camera limits in pixels: left, top, right, bottom. A non-zero entry replaces the
     * map limit, clamped into the map. Camera states 0 clears it through GameWorld.clearRect.
     */
    public static int[] cellTable = new int[4];
    /**
     * State given to GameWorld.setState when camera state 8 reaches its target. A weapon of type 0
     * forces it to 1.
     */
    public static int arrivedFlag = 0xb;
    /**
     * Actor that camera states 8 and 9 follow. State 8 drops it on arrival.
     */
    public static Actor activeWeapon = null;
    public static int followSpeed = 5;
    /**
     * Camera limits of the last update: clipLeft and clipRight for cameraX2, clipTop and
     * bottomBound for cameraY2. The compass arrows compare the camera with them.
     */
    private static int clipLeft = 0;
    private static int clipTop = 0;
    private static int clipRight = 0;
    private static int bottomBound = 0;
    /**
     * When non-zero, replaces the vertical offset in camera states 3, 4 and 6. bossStage does the
     * same for the horizontal offset.
     */
    static int bossDefeats = 0;
    static int bossStage = 0;
    /**
     * Ticks during which camera state 1 keeps following sideways. It is set to 32 on arrival in
     * state 8 with arrivedFlag 1 and decremented on every state-1 update.
     */
    public static int cameraLockTimer = 0;
    /**
     * Number of leading entries of enemies updated every in-game tick.
     */
    public static int collidableCount = 0;
    public static Actor[] enemies = new Actor[20];
    /**
     * Per sheet index, 1 when loadMenuSprite should load that sheet. loadEntityType sets it.
     */
    public static int[] loadedFlags = new int[12];
    /**
     * Sheet index per entity type, with -1 where the type has none.
     */
    public static final int[] typeSprites = {0, 1, -1, -1, -1, 2, -1, -1, 0, 4, -1, 5, -1, -1, -1, 7, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1};
    public static final int[][] spriteLinks = {{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}};
    public static final int[] enemySprites = {3};
    public static final int[] platformSprites = {9};
    /**
     * Number of leading valid slots in entities. removeDeadEntities compacts the list.
     */
    public static int entityCount = 0;
    public static Actor[] entities = new Actor[290];
    /**
     * Number of leading slots of npcs drawn each frame.
     */
    public static int visibleCount = 0;
    public static Actor[] npcs = new Actor[20];
    /**
     * Number of leading slots of bosses. Each is updated only while isActive().
     */
    public static int bossCount = 0;
    public static Actor[] bosses = new Actor[20];
    /**
     * True on a tick where a running cutscene does not allow control. It is passed to every update
     * call that tick.
     */
    static boolean cameraLocked = false;
    /**
     * Marker animation drawn over the player's target.
     */
    public static Animator bossSprite = null;
    /**
     * Id of the target the marker animation was last chosen for, and -1 with no target.
     */
    private static int lastInputIndex = -1;
    /**
     * Decremented every in-game frame. While it is 0 or more and the confirm mask is not set,
     * marker animation 3 is held at its middle frame.
     */
    static int attackCooldown = -1;
    /**
     * Lets the marker appear once over a type-11 target. Drawing the marker clears it.
     */
    static boolean isLoading = false;
    /**
     * Set when some entity carries flag 0x8000. removeDeadEntities compacts only then.
     */
    public static boolean entitiesDirty = false;
    static int dialogIndex;
    /**
     * Keys pressed since the last pass and not released in it, rebuilt by run() on every pass.
     */
    static int keysHeld;
    /**
     * Keys pressed since the last pass. run() clears it.
     */
    static int newKeys;
    static int keysPressed;
    /**
     * keysPressed as run() saw it on the previous pass.
     */
    static int keysLast;
    /**
     * Passes the same non-zero key state has lasted. It restarts from -1 on any change.
     */
    static int keyRepeat;
    /**
     * Keys released since the last pass. run() masks them out and clears it.
     */
    static int keysReleased;
    /**
     * Last non-zero keysHeld. The open cheat menu reads it to find which key picked an action.
     */
    private static int lastKeys;
    /**
     * Passes since lastKeys was last set.
     */
    private static int lastKeysAge;
    /**
     * These five values are bits 1, 3, 5, 7 and 9. Each is also one of the single-bit entries in
     * cheatKeys.
     */
    private static int[] cheatOpenSequence = {0x2, 0x8, 0x20, 0x80, 0x200};
    private static int[] cheatKeys = {262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * This array has the same ten entries as cheatKeys, so entry i of each lines up by position.
     * Adding to one array without the other breaks that pairing.
     */
    private static String[] labelNames = {"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used", "no used", "unlock level", "Level Complete", "Level Failed"};
    /**
     * Set by the key of mask 524288 while the menu is closed. Each later press must then match the
     * next mask of cheatOpenSequence, and any other key disarms it.
     */
    private static boolean cheatArmed = false;
    /**
     * How many masks of cheatOpenSequence have been matched.
     */
    private static int cheatPos;
    /**
     * While set, mask 262144 toggles action 0 and mask 524288 runs the action of the key in
     * lastKeys.
     */
    private static boolean cheatsOpen = false;
    private static boolean fastMove = false;
    public static boolean showRects = false;
    private static boolean showPhysics = false;
    public static boolean showWays = false;
    public static boolean golden = false;
    /**
     * Text set by cheat actions. paint counts menuMessageTimer down from 30 and then drops it.
     */
    private static String cheatMessage = null;
    private static int menuMessageTimer = 0;
    /**
     * Up to 20 tile positions recorded by queueEvent; queueCount says how many.
     */
    public static int[] queueX = new int[20];
    public static int[] queueY = new int[20];
    public static int[] queueType = new int[20];
    public static int queueCount = 0;
    /**
     * Cutscene text pages. queueHead is the page shown, queueTail the last page, and queueMark the
     * page timing. All three at -1 means no pages.
     */
    static int queueHead = -1;
    static int queueTail = -1;
    static int queueMark = -1;
    /**
     * Picks the source of page text: GameWorld.getLevelName when true, levelNames otherwise.
     */
    static boolean queueFull = false;
    /**
     * Letterbox size, 0 to 16. In phase 1 it shrinks to 0, which ends the phase; in phase 2 it
     * grows to 16 and stays.
     */
    public static int animTimer = 0;
    private static int animPhase = 0;
    /**
     * Counted down once per in-game frame.
     */
    public static int shakeTimer = 0;
    /**
     * One-frame request to draw two frames of sheet 8 over the status bar. It is cleared after
     * drawing.
     */
    public static boolean doubleScore = false;
    public static int bonusTimer = 0;
    public static int maxHealth = 100;
    public static boolean playerDead = false;
    public static int stageNumber = 1;
    /**
     * Per map, the entry records copied by loadLevelData, each with two extra bytes at the end.
     */
    public static byte[][][] animationFrames;
    /**
     * The 16-bit value at the start of each map's block in chunk 1.
     */
    public static short[] levelOffsets;
    /**
     * Running cutscene. While it is non-null, play time is not counted and the soft keys change.
     */
    public static Cutscene activeEntityGroup;
    static final int[] valueTable = {6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2};
    /**
     * Height of the in-game top and bottom bars, 0 to 16. checkpointY is added every frame, so a
     * positive value opens the bars and a negative one closes them.
     */
    public static int checkpointX = 0;
    public static int checkpointY = 0;
    /**
     * Page strings used when queueFull is false.
     */
    public static String[] levelNames = null;
    static Animator cursorTween;
    /**
     * Diameter of the ring drawn around the in-game hint key. It shrinks by 10 each frame it is
     * drawn.
     */
    private static int flashRadius;
    static Animator arrowSprite;
    static Animator compassSprite;
    /**
     * Nine notification slots. A target of -1 means free; otherwise it is a frame group of sheet
     * 7, and the other slot arrays hold its position and countdown.
     */
    static int[] slotTargets;
    static int[] slotStates;
    private static int[] slotXPos;
    private static int[] slotHealth;
    private static int[] slotSpeed;
    private static int[] slotLifetime;
    private static Animator titleSprite;
    private static String titleText;
    /**
     * Title banner state. 0 builds it, 1 plays it and -1 means none.
     */
    static int selectedLevel = -1;
    /**
     * Kept in 0..1. openMenu resets any other value to 0.
     */
    public static int tabIndex;
    /**
     * Number of levels that can be reached, at most levelCodes.length.
     */
    public static int unlockedLevels = 1;
    /**
     * On the results screen, set once the panel has been drawn. Keys are ignored until then.
     */
    private static boolean audioReady = false;
    private static int[] bonusCounters;
    /**
     * Results statistics. Slot 0 is play time in milliseconds; the other slots are counts.
     */
    static int[] levelTimes = new int[4];
    /**
     * Medal limits, indexed [tier][stat][level]. For stats 0 and 2 the level's result must be at
     * most the limit, and for stats 1 and 3 at least the limit. Stat 0 is compared in seconds.
     */
    private static int[][][] animTable = {{{230, 350, 330, 250, 330, 310, 330}, {8, 8, 8, 8, 8, 0, 8}, {0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 3, 3, 0, 3}},
            {{320, 520, 420, 340, 420, 440, 420}, {6, 6, 6, 6, 6, 0, 6}, {2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 0, 1}}};
    private static Animator resultPanel;
    /**
     * 0, 1 or 2 from the medal limits. It picks the results panel animation.
     */
    private static int medalTier = 0;
    private static boolean skipHeld = false;
    /**
     * Save bytes. hasSaveData accepts only a length of exactly 4686.
     */
    public static byte[] saveBuffer;
	public static int bgColor = 0xffffff;
	public static int textColor = 0x000000;
	/**
	 * MIME types indexed by soundFormats.
	 */
	private static String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/amr", "audio/mpeg"};
	/**
	 * soundStreams and soundFormats both have 34 slots. Any sound index must stay between 0 and
	 * 33.
	 */
	private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[34];
	/**
	 * Index into mimeTypes for each sound, taken from the first byte of its data.
	 */
	private static int[] soundFormats = new int[34];
	static byte[] soundData;
	private static Player currentPlayer = null;
	/**
	 * Sound of the player now playing, or -1. New sounds are compared against its priority.
	 */
	private static int currentSoundIndex = -1;
	static boolean recordOpen = false;
	/**
	 * Must be on for sounds above 5 to play.
	 */
	public static boolean allSoundsOn = false;
	/**
	 * Must be on for sounds 0 to 5 to play.
	 */
	private static boolean ambientSoundOn = false;
	/**
	 * One-frame in-game request, cleared on the frame it is seen.
	 */
	static boolean fileOpened = false;
	static final String[] fileNames = {"/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
	/**
	 * Value for channels 0 to 4, passed to Sprite.setChannel.
	 */
	private static int[] channelVolumes = {30, 45, 40, 60, 45};
	/**
	 * Rows of {id, string index, channel}. matchesCode tests the first two columns, and the third
	 * picks the channel that reapplyBindings and Sprite.setOffset use.
	 */
	public static int[][] channelBindings = {{1, GameWorld.indexOfString("/2"), 0}, {0, GameWorld.indexOfString("/10"), 1},
			{0, GameWorld.indexOfString("/8"), 2}, {1, GameWorld.indexOfString("/8"), 3},
			{2, GameWorld.indexOfString("/8"), 4}, {7, GameWorld.indexOfString("/8"), 4}, {8, GameWorld.indexOfString("/8"), 4}, {5, GameWorld.indexOfString("/8"), 4}, {3, GameWorld.indexOfString("/8"), 4}, {9, GameWorld.indexOfString("/8"), 4},
			{4, GameWorld.indexOfString("/8"), 4}, {10, GameWorld.indexOfString("/8"), 4}};
	static final int[] soundIds = {3, 12, 6, 27, 23, 14, 26, 23, 21, 13, 10, 31};
	/**
	 * Each row is a level number followed by actor ids that isVisible reports as visible on that
	 * level wherever they are.
	 */
	private static int[][] spawnTable = {{6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463}};
	/**
	 * Clip that cacheClip copied from screenGraphics.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
    /**
     * Graphics used by every draw helper. It is the canvas Graphics during paint, and
     * useBackBuffer swaps it for backBuffer.
     */
    public static Graphics screenGraphics = null;
    private static Graphics hudGraphics = null;
    private static Graphics canvasGraphics = null;
    /**
     * Set by pauseGame. While it is set, run() sleeps without doing work and paint returns at
     * once.
     */
    static boolean suspended;
    /**
     * Negative means the loop is stopped. Setting it to -1 ends run(), which then destroys the
     * MIDlet.
     */
    private static int loopState = -1;
    private static long frameStart;
    /**
     * Set by resumeGame so that screens redraw everything. run() clears it at the end of each
     * pass.
     */
    static boolean canResume;
    /**
     * Screen size, 128 by 160 until sizeChanged reports otherwise. startGame sets it back to 128
     * by 160.
     */
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Display display;
    /**
     * Records that setCurrent was asked once while the display had no current screen.
     */
    private static boolean showRequested;
    /**
     * True while paint runs, and from construction until run() starts. paint does nothing in
     * either case.
     */
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target length of one loop pass in milliseconds.
     */
    private static int frameDelay = 90;
    /**
     * Time the last loop pass ended; run() sleeps for what remains of frameDelay.
     */
    private long lastFrameTime;
    private static int lastSelected = -1;
    private static Image cachedImage = null;
    private static Graphics cachedGraphics = null;
    private static boolean autoRepeat = true;
    static int animTick;
    /**
     * Time of the previous paint. animTick is measured from it.
     */
    private static long idleStart;
    private static int accumTime;
    /**
     * Number of paints. The reward animation advances on every third.
     */
    static int frameIndex;
    static GameCanvas instance;
    private static int lastScoreDelta;
    private static int lastLevelDelta;
    private static int lastLivesDelta;
    private static int lastCoinDelta;
    private static int lastAmmoDelta;
    /**
     * While it is positive, each paint counts it down by animTick, unless it is Integer.MAX_VALUE,
     * and clears the frame deltas.
     */
    private static int fadeTimer;
    /**
     * Filled in the constructor. Its keys are the MIDP key codes of '0' to '9', '#' and '*', plus
     * 6 and 7.
     */
    private static Hashtable imageCache;
    private static Hashtable softKeyMap;
    private static int tileSize = 24;
    /**
     * 256: the scale of tangent ratios in lookupAngle and of the curve parameter in blendPoint.
     */
    static final int maxFrames = 0x100;
    /**
     * Created by startGame. randomRange needs it.
     */
    private static Random random;
    /**
     * Result of blendPoint.
     */
    static int pointX;
    static int pointY;
    /**
     * Quarter-wave sine table loaded from pack /1, with angle90 + 1 entries.
     */
    private static int[] sineTable;
    /**
     * Angle for each 8.8 tangent from 0 to 256, built on first use by lookupAngle.
     */
    private static int[] angleIndexTable;
    /**
     * Angle units in a full turn, so angle90 is 64, angle180 128, angle270 192 and angle360 256.
     */
    private static int angleScale = 0x100;
    private static int angle90 = angleToTable(90);
    private static int angle180 = angleToTable(180);
    private static int angle270 = angleToTable(270);
    private static int angle360 = angleToTable(360);
    private static int screenSizeLimit = 804;
    /**
     * End points written by segmentIntersect: [0] is the first point and [1] the second, each {x,
     * y}.
     */
    static int[][] gridCells = new int[2][2];
    /**
     * Name of the open pack. openResource does nothing when it is given the same name.
     */
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * 1 reads packs as class resources and 3 reads them from embeddedData.
     */
    private static int loadMode;
    private static byte[] embeddedData;
    private static int dataOffset;
    /**
     * Bytes consumed from resourceStream since it was opened, header included. seekChunk compares
     * it with an entry's position to skip forward or reopen.
     */
    private static int readLimit;
    /**
     * Total number of entries, from the pack header.
     */
    private static short chunkDataEnd;
    /**
     * Byte positions of the entries in the open file. It holds one more value than there are
     * entries, so each length is a difference of neighbours.
     */
    private static int[] chunkSamples;
    /**
     * Number of files the pack is split into.
     */
    private static short chunkCount;
    /**
     * Index of the first entry in each file.
     */
    private static short[] chunkOffsets;
    /**
     * File now open: 0 is the named file and n is the same name with ".n" appended.
     */
    private static int chunkIndex;
    /**
     * First byte of the last entry read. seekChunk takes it off before the entry's data.
     */
    private static int inputLockTimer;
    private static boolean inputEnabled;
	private static byte[] skipBuffer;
	/**
	 * Dropped when the loop ends.
	 */
	private static byte[][] levelBytes;
	/**
	 * Bytes read by readTypedValue for the current object. readObject adds it to readLimit.
	 */
	private static int bytesConsumed = 0;
	/**
	 * Number of strings in the table.
	 */
	private static int levelStep;
	/**
	 * Encoding of the string table. "UTF-8" uses decodeUtf8; anything else goes to the String
	 * constructor.
	 */
	private static String encoding = "UTF-8";
	/**
	 * Bytes of all strings. pathOffsets[i] to pathOffsets[i + 1] span string i.
	 */
	private static byte[] stringData;
	private static int[] pathOffsets;
	private static String[] pathNames;
	/**
	 * Language codes returned by getLabel for indices 0 to 14.
	 */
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
	/**
	 * Open only while loadRecord or saveRecord runs.
	 */
	private static RecordStore recordStore;
	/**
	 * Colour the fill pattern was last built for.
	 */
	private static int fillColor;
	private static int[] fillPattern;
	private static boolean debugBuild = false;
	static final boolean releaseBuild = false;
	private static boolean firstRun = false;
	private static int fadeStep = 0;
	private static int[][] fontMetrics = null;
	/**
	 * Drawn under the about screen when set.
	 */
	private static Image background = null;
	private static Graphics titleGraphics = null;
	private static int dialogStep2 = 0;
	private static int endingStep = 0;
	private static int canvasWidth;
	private static int canvasHeight;

    private static long lastTime;
    private static boolean flagF;
    /**
     * 16 plus the text id the prompt was last opened for, or 60 + 20 * rows after hidePrompt.
     */
    private static int cachedMenuState;
    public static int frameDelay2;
    /**
     * When set, the settings menu removes entry 100 on every tick.
     */
    public static boolean autoRepeat2;
    /**
     * The one Player in use. stopSound closes it before another sound starts.
     */
    static Player musicPlayer;
    /**
     * Set when the data-check screen queues the main menu. The main menu then skips restarting
     * task 0.
     */
    private static boolean busy;
    /**
     * Level that a game at the unlocked difficulty resumes from.
     */
    public static int bestLevel;
    private static boolean justResumed;
    /**
     * Stops the pause menu drawing once an action that leaves it has been chosen.
     */
    private static boolean skipDraw;
    /**
     * 0 hidden, 2 opened, 4 drawn. drawPrompt draws only in states 2 to 4.
     */
    private static int promptState;
    /**
     * Row of mapLayout the prompt highlight uses.
     */
    private static int ammo;
    /**
     * Off-screen Graphics that useBackBuffer swaps in. Screens call GameWorld.drawBuffer on later
     * frames instead of redrawing.
     */
    static Graphics backBuffer;
    static int renderMode;
    public static int subState;
    public static int savedSelection;
    private static int heldKeyCode;
    static Actor mainActor;
    static boolean started;
    static Actor selectedActor;
    public static Actor heroActor;
    public static int gameState;
    private static boolean menuVisible;
    private static int[] menuStack;
    private static int[] menuValues;
    private static int[] optionIds;
    private static int[] optionValues;
    private static int[] optionStates;
    private static int[] optionLabels;
    private static int[] pauseItems;
    public static boolean keyLocked;
    public static int menuOffset;
    private static boolean vibraEnabled;
    private static boolean backlightEnabled;
    private static boolean tutorialShown;
    private static boolean skipRedraw;
    public static int score;
    public static boolean levelComplete;
    public static Animator hudAnimator;
    public static Animator effectAnimator;
    private static boolean bonus3Unlocked;
    public static Actor[] actors;
    public static boolean flushPending;
    public static boolean repeatEnabled;
    // The priority of each sound: a playing sound is stopped only for one with a lower value.
    static byte[] soundPriorities = new byte[34];
    /**
     * Set by startTask when it starts a TaskRunner. While it stays set, further requests are
     * dropped.
     */
    static boolean threadBusy;
    private static int frameCount;

    static Image backgroundImage;
    private static boolean stateFlag;


    // Level and save state that GameWorld keeps through GameCore.
    static Npc activeNpc;
    static byte[] levelScript;
    static byte[] levelEvents;
    static Image foregroundImage;
    static Image[] tileImages;
    static int[] levelPalette;
    static Image splashImage;
    static Image overlayImage;
    static byte[] overlayData;
    static Sprite levelRenderer;
    static int[] skippedTypes = new int[0];
    static byte[][] levelRows;
    static byte[] levelTable;
    static int[] changedTileX;
    static int[] changedTileY;
    static int[] changedTileValue;
    static int changedTileCount;
    static int deviceVariant;
    static int shakeX;
    static int shakeY;
    static int fadeColor;
    static int fadeLevel;
    static int levelCounter;
    static int levelTimer;
    static int spawnMargin;
    static byte[] soundBank;
    static boolean startLoading;
    static boolean levelShown;
    static boolean newGame;
    static int quickSave;
    static byte[] saveData;
    static String[] texts;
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
        // The counter reset runs on every call, including one with -1.
        GameWorld.resetCounters();
        // Returning here leaves queuedScreen and actionQueued as they were. An action queued
        // earlier therefore stays queued after a -1 call.
        if (action == -1) {
            return;
        }
        // run() takes this at the top of its next pass: message 3 to the old screen, then message
        // 0 to the new one. A second call before then replaces the target, so only the last action
        // queued takes effect.
        queuedScreen = action;
        actionQueued = true;
    }


  /**
   * Sends msgId to the handler of the current screen, currentScreen. In the inline handlers, 0 sets the
   * screen up, 1 runs per-tick logic, 2 draws and 3 runs on exit. 4 clears dirty and 5 sets it.
   */
  private void processMessage(int msgId)
  {
    try
    {
      // These three flags are computed from currentScreen before the switch. inGame is set on screen
      // 14, left as it is on screen 20 and cleared on any other screen, so it only survives the
      // move from 14 into 20. errorShown works the same way for the pair 20 and 14. deathFlag is
      // set on screen 4 and survives only through screens 20, 23 and 14.
      if (currentScreen == 14)
        inGame = true;
      else if (currentScreen != 20)
        inGame = false;
      if (currentScreen == 20)
        errorShown = true;
      else if (currentScreen != 14)
        errorShown = false;
      if (currentScreen == 4)
        deathFlag = true;
      else if (currentScreen != 20 && currentScreen != 23 && currentScreen != 14)
        deathFlag = false;

      // One case per screen. Screens other than 1 to 4, 7 and 20 hand the message to their own
      // method, and an undefined screen only builds a message string.
      switch (currentScreen)
      {
        // -- Initialize game data
        case 1:
        {
          if (msgId == 0)
          {
            // Reads the sine table from pack /1 before anything calls sine, cosine or lookupAngle.
            loadLevel("/1", 0, 1);
            encoding = "UTF-8";

            // One image slot and fourteen sprite slots are made here. Later screens fill them.
            images = new Image[1];
            sprites = new Sprite[14];
            allSoundsOn = false;
            ambientSoundOn = false;
            dirty = false;
            frameDelay2 = 10;
            fadeStep = 0;
            // 128 by 160 unless sizeChanged has already reported another size.
            canvasWidth = getScreenWidth();
            canvasHeight = getScreenHeight();
            fontMetrics = new int[14][];
            dialogStep2 = 0;
            firstRun = true;
            // Channel values reach Sprite before any sheet is bound to a channel.
            applyVolumes();
            initSlots();

            try
            {
              // getAppProperty returns null when HAS-BLOOD is missing, so equals throws and the
              // catch leaves blood on. Any value other than "0" also turns it on.
              hasBlood = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            }

            catch (Exception e)
            {
              hasBlood = true;
            }

          }  // end msgId == 0

          if (msgId == 1)
          {
            // The first tick queues the logo, so this screen lasts one pass.
            queueAction(2);
          }

          if (msgId == 4)
            dirty = false;
          if (msgId == 5)
            dirty = true;
          break;
        }  // end case 1

        // -- Logo
        case 2:
        {
          if (msgId == 0)
          {
            // The logo sheet is read from pack /5 only while slot 0 is empty. Message 3 empties it
            // again.
            if (sprites[0] == null)
            {
              openResource("/5");
              sprites[0] = createSprite(0, 1, true, true);
              closePack();
            }

            needsRedraw = true;
            loadLevel("/1", 0, 1);
            levelNumber = 0;
            difficulty = 0;
            fontIndex = 0;
            bonus = 0;
          }

          if (msgId == 1)
          {
            // elapsedTicks grows by animTick each pass, so about six seconds after the logo
            // appears this starts loading with phase 0, headed for screen 3.
            if (elapsedTicks > 6000)
            {
              nextScreen = 3;
              phase = 0;
              queueAction(4);
            }
          }

          if (msgId == 2)
          {
            // The logo is drawn only on a full redraw or after a resume, not every frame.
            if (needsRedraw || canResume)
            {
              setDrawColor(0);
              fillRectCurrent(0, 0, getScreenWidth(), getScreenHeight());


              needsRedraw = false;
              sprites[0].drawFrame(screenGraphics, 0, 0, 64, 80, 0);
              sprites[0].drawFrame(screenGraphics, 2, 0, 64, 80, 0);

              // Slot 12 is filled from pack /6 while the logo is showing.
              loadCursorSprite();
            }
          }  // end msgID 2

          if (msgId == 3)
          {
            fontIndex = 0;
            sprites[0] = null;
            levelNumber = 0;
            // Save data is read when the logo screen is left.
            GameWorld.loadSaveData();
          }
          break;
        }  // end case 2

        // -- Title screen with the sound prompt
        case 3:
        {
          if (msgId == 0)
          {
            // The title's static layer goes to an off-screen buffer, which message 2 fills while
            // initPending is set.
            GameWorld.createBuffer();
            initPending = true;
            setCursor(0, -1, false);

            // Opens prompt 28, the sound question. Because gameRunning is now true, run() handles
            // its keys.
            GameWorld.loadLevel(28, 1, false);
            startTask(0);
            gameRunning = true;

            openPrompt(titleTextId);

          }

          if (msgId == 1)
          {
            if (fireHeld)
            {
              fireHeld = false;
              // Prompt 28 answered. Yes turns both sound groups on and starts task 0; no turns
              // both off. Either way, both soft keys are then hidden.
              if (lastKey == 28)
              {
                if (promptAnswer == 1)
                {
                  allSoundsOn = true;
                  ambientSoundOn = true;
                  startTask(0);
                }
                else
                {
                  allSoundsOn = false;
                  ambientSoundOn = false;
                }
                setCursor(-1, -1, false);
              }
            }

            else
            {
              // After the prompt is answered, a confirm press plays task 15 and goes straight to
              // the main menu.
              if (GameWorld.isHeld(16416))
              {
                startTask(15);
                queueAction(6);
              }
            }
          }

          if (msgId == 4)
          {
            // When the app is shown again, the sound question's answer returns to yes.
            promptAnswer = 1;
          }

          if (msgId == 2)
          {
            // On a resume the prompt answer is reset to the screen's default. On the title screen
            // currentScreen is 3, so this sets yes. The same code on screen 7 sets no.
            if (canResume && gameRunning)
              if (currentScreen == 3)
                promptAnswer = 1;
              else
                promptAnswer = 0;
            if (needsRedraw || canResume)
            {
              // The layer is rebuilt only while initPending is set. On other frames the stored
              // buffer is drawn and only the highlight or the blinking text goes over it.
              if (initPending)
              {
                useBackBuffer();
                boolean flag = gameRunning;
                drawTopBar();
                
                if (!gameRunning)
                {
                	sprites[2].drawFrame(screenGraphics, 1, 0, 64, 160, 0);                	
                }
                
                if (gameRunning)
                {
                  // drawPrompt ignores its position arguments. With highlight false it draws the
                  // option frames, the text and the soft keys.
                  drawPrompt(16, 55, titleTextId, promptAnswer == 1 ? 0 : 1, false, GameWorld.getLevelName(28));
                }
                else
                {
                  sprites[4].drawString(screenGraphics, "\u00A9 2013 Example Studio", 126, 10, 10);
                }
                
                restoreGraphics();
                initPending = false;
              }
              GameWorld.drawBuffer();
              if (gameRunning)
              {
                drawPrompt(16, 55, titleTextId, promptAnswer == 1 ? 0 : 1, true, GameWorld.getLevelName(28));
              }
              else
              if (isBlinkOn())
                {
                  // String 39 blinks with isBlinkOn, roughly half a second on and half off.
                  sprites[4].drawString(screenGraphics, getStringAt(39), 64, 97, 3);
                }
            }
          }
          break;
        }

        // -- Loading screen with progress bar
        case 4:
        {
          if (msgId == 0)
          {
            // Before a level, its intro (string 220 + levelNumber) is wrapped to 117 pixels and
            // cut into pages of four lines. maxPage rounds up, so 9 lines make 3 pages.
            if (nextScreen == 20)
            {
              currentText = GameWorld.getLevelName(220 + levelNumber);
              if (currentText == null)
                currentText = "";
              indexTable = sprites[4].wrapText(currentText, 117, 0);
              maxPage = indexTable[0] % 4 == 0 ? indexTable[0] / 4 : indexTable[0] / 4 + 1;

              counter = 0;
            }
            // No soft keys while loading.
            setCursor(-1, -1, false);

            bufferReady = false;
            animating = true;
            fontIndex = 0;

            // number of loading steps for this phase
            switch (phase)
            {
              case 0:
              {
                bonus = 18;
                break;
              }
              case 1:
              {
                bonus = 30;
                break;
              }
              case 2:
              {
                bonus = 4;
                break;
              }
              case 4:
              {
                bonus = 3;
                break;
              }
            }
            // A sound of index 0 to 5 still playing is stopped before loading.
            if (isSoundPlaying() && currentSoundIndex <= 5)
            {
              silence();
            }
            if (sprites[4] != null)
            {
              sprites[4].setPalette(0);
            }
            needsRedraw = true;
            // Channel bindings are redone here except for a level, which redoes them once the
            // player confirms.
            if (nextScreen != 20)
            {
              reapplyBindings();
            }
            
            forceRedraw = true;
          }  // end text init

          if (msgId == 3)
          {
            // Phase 3 is not in the step table, so the step count stays as it was.
            phase = 3;
          }

          if (msgId == 1)
          {
            // Left and right flip the intro pages, wrapping at both ends, and mark the buffer for
            // rebuilding.
            if (GameWorld.isHeld(4112))
            {  // LEFT
              startTask(16);
              needsRedraw = true;
              counter--;
              if (counter < 0)
                counter = maxPage - 1;
              initPending = true;
            }
            else
            if (GameWorld.isHeld(8256))
            { // RIGHT
              startTask(16);
              needsRedraw = true;
              counter++;
              if (counter > maxPage - 1)
                counter = 0;
              initPending = true;
            }
            // A level starts only once loading is done and the player confirms. Bindings and
            // channel values are reapplied first.
            if (nextScreen == 20 && bufferReady && GameWorld.isHeld(16416))
            {
              if (nextScreen == 20)
              {
                reapplyBindings();
                applyVolumes();
              }
              startTask(15);
              queueAction(nextScreen);
              nextScreen = -1;
            }
            // One loading step runs per tick.
            GameWorld.runLoadStep();
            // Any target other than a level is entered as soon as loading is done. Clearing
            // animating keeps this to one time.
            if (animating && bufferReady)
            {
              if (nextScreen != 20)
              {
                queueAction(nextScreen);
                nextScreen = -1;
              }
              animating = false;
            }
          }

          if (msgId == 2)
          {
            // Phase 4 shows string 37 above a simple bar. Its width i is the share of steps done,
            // capped at 128 pixels.
            if (phase == 4)
            {
              setDrawColor(0);
              fillRectCurrent(0, 0, 128, 160);

              // With phase 1 (30 steps) and 15 done, i is 128 * 15 / 30 = 64.
              int i = (128 * fontIndex) / bonus;
              if (i > 128)
                i = 128;

              sprites[5].drawString(screenGraphics, GameWorld.getLevelName(37), 64, 70, 3);

              setDrawColor(0xff9900);
              drawRectCurrent(0, 80, 128, 6);
              setDrawColor(0xffff33);
              fillRectCurrent(0, 81, i, 5);
            }  // end phase 4
            else
            {
              if (phase != 0)
              {
                if (canResume && nextScreen == 6)
                  loadingFlag = true;

                // A redraw or resume repaints the whole screen. Otherwise only the strip holding
                // the bar is cleared, and the bar is redrawn every frame.
                if (needsRedraw || canResume || bufferReady)
                {
                  if (canResume || needsRedraw)
                  {
                    setCurrentClip(0, 0, 128, 160);
                  }
                  else
                  {
                    // only the bottom strip changes
                    setCurrentClip(0, 138, 128, 28);
                  }
                  setDrawColor(0);
                  fillRectCurrent(0, 0, 128, 160);
                }
              }
              else
              {
                setDrawColor(0);
                fillRectCurrent(0, 0, 128, 160);
              }
              int i = (128 * fontIndex) / bonus;
              if (i > 128)
                i = 128;
              if (sprites[5] != null)
              {
                // Only level loads show an intro page. Other targets draw the bar alone.
                if (nextScreen == 20)
                {

                  if (forceRedraw)
                  {
                    forceRedraw = false;
                  }
                  if (flagF)
                  {
                    flagF = false;
                  }
                  else
                  {
                    if (needsRedraw || canResume)
                    {
                      if (nextScreen != 24)
                      {
                        // level intro text
                        sprites[4].setPalette(0);
                        GameWorld.drawLabel(220);
                        GameWorld.drawLabel(267);
                        sprites[4].setPalette(0 + 4);
                        // The level title is string 48 + levelNumber. Level 6 places string 274
                        // higher, at y 80 instead of 95.
                        sprites[4].drawString(screenGraphics, GameWorld.getLevelName(48 + levelNumber), 65, 7, 3);
                        if (levelNumber == 6)
                        {
                          sprites[4].drawString(screenGraphics, GameWorld.getLevelName(274), 64, 80, 3);
                        }
                        else
                        {
                          sprites[4].drawString(screenGraphics, GameWorld.getLevelName(274), 64, 95, 3);
                        }

                      }

                      needsRedraw = false;
                    }
                  }

                  // Once loading is done, page arrows show for multi-page text and string 39
                  // blinks. The break leaves before the bar is drawn.
                  if (bufferReady)
                  {
                    if (maxPage > 1)
                    {
                      sprites[9].drawFrame(screenGraphics, 9, 92, 77, 3);
                      sprites[9].drawFrame(screenGraphics, 8, 36, 77, 3);
                    }

                    if (isBlinkOn())
                    {
                      sprites[4].setPalette(4);
                      sprites[4].drawString(screenGraphics, getStringAt(39), 64, 152, 3);
                    }

                    sprites[5].setPalette(0);
                    break;
                  }
                  if (maxPage > 1)
                  {
                    sprites[9].drawFrame(screenGraphics, 9, 92, 77, 3);
                    sprites[9].drawFrame(screenGraphics, 8, 36, 77, 3);
                  }
                }
                else
                {
                  GameWorld.getLevelName(37);
                }
              }
              // With nextScreen at -1 the handover has happened, so no bar is drawn.
              if (nextScreen == -1)
              {
                return;
              }
              setDrawColor(0xc75709);
              drawRectCurrent(0, 150, 128, 6);
              setDrawColor(0xf07f1d);
              fillRectCurrent(0, 151, i, 5);
              setCurrentClip(0, 0, 128, 160);
            }
          }  // end MSGID 2

          break;
        }  // end case 4

        case 6:
        {
          runMainMenu(msgId);
          break;
        }

        // -- Level Selection Menu
        case 7:
        {
          if (msgId == 0)
          {
            // Entry 75 starts a game and entry 47 opens the level list. The cursor row comes from
            // savedCursorRows[2].
            setMenuItems(2, playMenuItems, 4);
            setCursor(2, 0, false);
            menuCursor = 0;
            needsRedraw = true;
            hidePrompt(menuItemCount);
            initPending = true;
          }

          if (msgId == 3)
          {
            // The cursor row is saved in savedCursorRows[2] when leaving this menu.
            savedCursorRows[2] = menuCursor;
            actionPending = false;
          }
          if (msgId == 4)
            promptAnswer = 0;

          if (msgId == 1)
          {
            if (fireHeld)
            {
              fireHeld = false;
              // Prompt 43 is the question raised by entry 75 when a game exists. Yes clears
              // progress, writes slot 3 and loads toward screen 20 with phase 1, with the
              // difficulty screen as return screen.
              if (lastKey == 43 && promptAnswer == 1)
              {
                GameWorld.resetProgress();
                GameWorld.writeSaveData(3);
                nextScreen = 20;
                phase = 1;
                returnScreen = 13;
                needsRedraw = false;
                queueAction(4);
                savedCursorRows[1] = 0;
              }
              actionPending = false;
            }

            else
            {
              moveMenuCursor();
              // 3332 is the up mask 1028 and the down mask 2304 together, so this only plays the
              // click for a move.
              if (GameWorld.isHeld(3332))
              {
                startTask(16);
              }
              if (GameWorld.isHeld(49184))
              {
                startTask(15);
                // Masking with 0xfffffff drops the greyed bit before the id is compared.
                if ((menuItems[menuCursor] & 0xfffffff) == 75)
                {

                  // With a game already started, entry 75 asks first through prompt 43. Otherwise
                  // level 0 loads at once.
                  if (hasMap)
                  {
                    actionTimer = 2;
                    GameWorld.loadLevel(43, 0, false);
                    actionPending = true;
                  }
                  else
                  {
                    nextScreen = 20;
                    phase = 1;
                    returnScreen = 13;
                    queueAction(4);
                    levelNumber = 0;
                    savedCursorRows[1] = 0;
                  }
                }
                else
                  if ((menuItems[menuCursor] & 0xfffffff) == 47)
                  {
                    // The level list opens once actionTimer runs out in GameWorld.handleState.
                    actionTimer = 4;
                    nextScreen = 8;
                  }
              }
              else
              if (GameWorld.isHeld(65536))
              {
                // Back re-enters this menu while a prompt is pending, otherwise it goes to the
                // main menu.
                startTask(14);
                actionTimer = 4;
                if (actionPending)
                {
                  nextScreen = 7;
                }
                else
                {
                  nextScreen = 6;
                }
              }
            }
            GameWorld.handleState(true);
          }

          if (msgId == 2)
          {
        	  if (canResume && gameRunning)
              if (currentScreen == 3)
                promptAnswer = 1;
              else
                promptAnswer = 0;
            if (needsRedraw || canResume)
            {
              if (initPending)
              {
                useBackBuffer();
                // A plain message (lastKey -1) draws a background and the wrapped text. A prompt
                // draws its option rows.
                if (gameRunning && lastKey == -1)
                {
                  sprites[2].setPalette(1);
                  sprites[2].drawFrame(screenGraphics, 0, 0, 64, 80, 0);
                }
                drawTopBar();

                if (gameRunning)
                {
                  if (lastKey == -1)
                  {
                    indexTable = sprites[5].wrapText(currentText, 140, 0);
                    sprites[5].setPalette(0);
                    sprites[5].drawWrappedText(screenGraphics, currentText, indexTable, 64, 85, 0, 999, 17);
                  }
                  else
                  {
                    // The selection position is recomputed only when the cached state no longer
                    // equals 16 + titleTextId.
                    if (cachedMenuState != 16 + titleTextId)
                    {
                      openPrompt(titleTextId);
                    }
                    drawPrompt(24, 35, titleTextId, promptAnswer == 1 ? 0 : 1, false, currentText);
                  }
                }
                else
                {
                  // Title bar frame 10 with string 76. The menu is drawn at y 65 with text off
                  // into the buffer, and its text is drawn on each frame.
                  sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                  sprites[5].drawString(screenGraphics, getStringAt(76), 64, 5, 3);
                  drawMenuAt(63, 65, true);
                }
                restoreGraphics();
                initPending = false;
              }
              GameWorld.drawBuffer();
              if (gameRunning)
              {
                drawPrompt(24, 35, titleTextId, promptAnswer == 1 ? 0 : 1, true, currentText);
              }
              else
              {
                drawMenuAt(63, 65, false);
              }
              needsRedraw = false;
            }
          }
          break;
        }

        case 8:
        {
          runLevelList(msgId);
          break;
        } 

        case 9:
        {
          runSettings(msgId);
          break;
        } 

        case 13:
        {
          runDifficultySelect(msgId);
          break;
        }

        case 14:
        {
          runPauseMenu(msgId);
          break;
        }

        case 15:
        {
          runPauseSettings(msgId);
          break;
        }

        case 18:
        {
          runVersionScreen(msgId);
          break;
        }

        case 19:
        {
          runAboutScreen(msgId);
          break;
        } 

        // -- In game
        case 20:
        {
          if (msgId == 0)
          {
            // Entering a level marks a game as started and writes save slot 2.
            hasMap = true;
            levelTotal = 1;
            GameWorld.writeSaveData(2);
            // -3 and -2 select the in-game soft keys.
            setCursor(-3, -2, false);
            initSlots();

            phase = 3;
            // The level being entered becomes the one continue starts from.
            continueLevel = levelNumber;
            savedCursorRows[0] = 0;
            Actor.targetFlash = false;
            if (levelNumber == 0)
            {
              hasMap = true;
            }
            break;
          }

          if (msgId == 1)
          {
            if (dialog != null)
            {
              dialog.update();
              if (!dialog.isActive())
              {
                dialog = null;
              }
            }

            // With the fast-move cheat the arrows move the camera 11 pixels and the player the
            // same distance in fixed point (11 << 8 = 2816). Only one direction applies per tick,
            // tested in the order up, down, left, right.
            if (fastMove)
            {
              // free camera: arrow keys move the view and the player with it
              if (GameWorld.isFlagSet(1028))
              { // UP
                cameraY2 -= 11;
                if (player != null)
                {
                  player.posY -= 2816;
                }
              }
              else if (GameWorld.isFlagSet(2304))
              { // DOWN
                cameraY2 += 11;
                if (player != null)
                {
                  player.posY += 2816;
                }
              }
              else if (GameWorld.isFlagSet(4112))
              { // LEFT
                cameraX2 -= 11;
                if (player != null)
                {
                  player.posX -= 2816;
                }
              }
              else if (GameWorld.isFlagSet(8256))
              { // RIGHT
                cameraX2 += 11;
                if (player != null)
                {
                  player.posX += 2816;
                }
              }
              // Constrain Player to Camera bounds:
              if (player != null)
              {
                // Keeps the player inside the view. With the camera at x 100 the player's posX
                // stays between 25600 and 58368.
                player.posX = clamp(player.posX, cameraX2 << 8, cameraX2 + 128 << 8);
                player.posY = clamp(player.posY, cameraY2 << 8, cameraY2 + 160 << 8);
              }
              if (player.mount != null)
              {
                player.mount.posX = player.posX;
                player.mount.posY = player.posY;
              }
              // cameraState is forced to 0 for this one update, so the camera centres on the
              // player, and is then put back.
              int i = cameraState;
              cameraState = 0;
              updateCamera();
              GameWorld.updateEntities();
              cameraState = i;
            }

            else
            {
              // Order matters: the camera moves first so that boundsMax is current for the
              // visibility tests, then boxes, entities, the cutscene, enemies, bosses and finally
              // the player.
              updateCamera();

              if (player != null && player.isVisible())
              {
                player.computeBox(1);
                player.computeBox(0);
                player.computeBox(2);
                player.updateCollisionBox();
                // Recomputed every tick: whether the player is on screen.
                paused = rectsOverlap(player.collisionBox, boundsMax);
              }
              if (enemy != null && enemy.isVisible())
              {
                enemy.computeBox(0);
                enemy.computeBox(1);
                enemy.updateCollisionBox();
                enemyVisible = rectsOverlap(enemy.collisionBox, boundsMax);
              }
              GameWorld.updateEntities();

              cameraLocked = false;

              if (activeEntityGroup != null)
              {
                // A running cutscene steps once per tick. If it does not allow control,
                // cameraLocked holds every actor this tick.
                if (activeEntityGroup.isRunning())
                {
                  activeEntityGroup.step();
                  if (!activeEntityGroup.allowsControl)
                  {
                    cameraLocked = true;
                  }
                }
                if (activeEntityGroup.isFinished())
                {
                  // When the cutscene ends, the confirm (16416), pause (32768) and back (65536)
                  // masks are cleared.
                  activeEntityGroup = null;
                  GameWorld.clearFlags(16416);
                  GameWorld.clearFlags(32768);
                  GameWorld.clearFlags(65536);
                }
                else if (activeEntityGroup.skipRequested)
                {
                  // run the rest of the cutscene at once
                  while (!activeEntityGroup.isFinished())
                  {
                    activeEntityGroup.step();
                  }
                  fadeStep = 0;
                  activeEntityGroup = null;

                  if (dialog != null)
                  {
                    dialog.close();
                    Dialog.reset();
                    dialog = null;
                  }
                  GameWorld.clearFlags(16416);
                  GameWorld.clearFlags(32768);
                  GameWorld.clearFlags(65536);
                }
              }

              // Enemies update every tick, bosses only while active, and the player only when no
              // dialog is open. A mount updates right after its rider.
              for (int j = 0; j < collidableCount; j++)
              {
                enemies[j].update(cameraLocked);
              }
              for (int k = 0; k < bossCount; k++)
              {
                if (bosses[k].isActive())
                {
                  bosses[k].update(cameraLocked);
                }
              }
              if (player != null && dialog == null)
              {
                player.update(cameraLocked);
                if (player.mount != null)
                {
                  player.mount.update(cameraLocked);
                }
              }
              if (Actor.effectActive)
              {
                Actor.updateEffect();
              }
              // Phase 1 shrinks animTimer to 0 and then ends. Phase 2 grows it to 16 and holds
              // there.
              switch (animPhase)
              {
                case 1:
                {
                  animTimer--;
                  if (animTimer <= 0)
                  {
                    animTimer = 0;
                    animPhase = 0;
                  }
                  break;
                }
                case 2:
                {
                  animTimer++;
                  if (animTimer >= 16)
                  {
                    animTimer = 16;
                  }
                  break;
                }
              }
            }
            // In game menu
            if (GameWorld.isHeld(32768) || canResume && !dirty)
            {
              startTask(15);
              dirty = true;
              endingStep = 1;
              setDrawColor(0);
              setCurrentClip(0, 0, 128, 160);
              fillRect(screenGraphics, 0, 0, 128, 160);

              queueAction(14);
            }
            if (activeEntityGroup == null)
            {
              // Play time in milliseconds, at most 100 per tick. It is not counted during
              // cutscenes.
              levelTimes[0] += minValue(animTick, 100);
            }
            break;
          }

          if (msgId == 2)
          {
            // The first three frames after returning from the pause menu are black. fadeAlpha
            // counts them.
            if (previousScreen == 14 && currentScreen == 20 && inGame && ++fadeAlpha <= 3)
            {
              setDrawColor(0);
              setCurrentClip(0, 0, 128, 160);
              fillRect(screenGraphics, 0, 0, 128, 160);
            }
            else
            {
              inGame = false;
              fadeAlpha = 0;
              if (animPhase != 0)
              {
                setDrawColor(0);
                setCurrentClip(0, 0, 128, 160);
                fillRect(screenGraphics, 0, 0, 128, 160);
                // The letterbox band is 160 - 2i pixels high, starting at y i. With animTimer 8, i
                // is 80 * 8 / 16 = 40, so drawing is limited to rows 40 to 120.
                int i = (80 * animTimer) / 16;
                setCurrentClip(0, i, 128, 160 - (i << 1));
              }
              else
              {

                // The bar height moves by checkpointY each frame and is clamped to 0..16.
                checkpointX += checkpointY;
                if (checkpointX <= 0)
                {
                  checkpointX = 0;
                }
                else if (checkpointX >= 16)
                {
                  checkpointX = 16;
                }
                // With height 16 the bottom bar fills rows 134 to 160, the top bar is filled only
                // while cameraLocked, and drawing is clipped to rows 16 to 144.
                if (checkpointX > 0)
                {
                  int i = 160 - checkpointX;

                  setDrawColor(0);
                  setCurrentClip(0, 0, 128, 160);

                  if (cameraLocked)
                  {
                    fillRectCurrent(0, 0, 128, (checkpointX << 1) + 20);
                    fillRectCurrent(0, 160 - (checkpointX << 1) - 10, 128, (checkpointX << 1) + 10);
                  }
                  fillRectCurrent(0, i - 10, 128, checkpointX + 10);
                  setCurrentClip(0, checkpointX, 128, 160 - (checkpointX << 1));
                }
              }
              // Actions 38 and 18 limit drawing to the band from y 42 to 118. The black bars above
              // and below it are refilled only on full redraws or after the pause menu.
              if ((player.action == 38 || player.action == 18) && animPhase == 0)
              {
                if (needsRedraw || canResume || inMenu)
                {
                  setDrawColor(0);
                  fillRect(screenGraphics, 0, 0, 128, 42);
                  fillRect(screenGraphics, 0, 118, 128, 42);
                  needsRedraw = false;
                  inMenu = false;
                }
                setClip(screenGraphics, 0, 42, 128, 76);
              }

              // Map layer 0 is drawn first, then the actors in list order.
              Animator.setLayer(0);
              Animator.drawLayer(screenGraphics, 0);

              for (int j = 0; j < visibleCount; j++)
              {
                // Inactive actors are skipped, except those of type 2.
                if (npcs[j].isActive() || npcs[j].type == 2)
                {
                  npcs[j].draw(screenGraphics);

                  if (showRects)
                  {
                    // debug overlay: id, boxes and position
                    npcs[j].computeBox(3);

                    // Debug overlay: the actor id on a white tag, its boxes (attack box when it
                    // has one, animation box, collision box) and its anchor pixel. The player and
                    // partner also show their position in pixels.
                    int x = toScreenX(npcs[j].box[0]);
                    int y = toScreenY(npcs[j].box[1]) + 30;

                    setDrawColor(-1);
                    fillRectCurrent(x, y - 10, 20, 10);
                    setDrawColor(0);
                    drawText(Integer.toString(npcs[j].id), x, y, 36);

                    if (npcs[j].type == 1 && npcs[j].hasAttackBox())
                    {
                      int[] bboxtemp = new int[4];
                      bboxtemp[0] = npcs[j].posX + npcs[j].data[5];
                      bboxtemp[1] = npcs[j].posY + npcs[j].data[6];
                      bboxtemp[2] = bboxtemp[0] + npcs[j].data[7];
                      bboxtemp[3] = bboxtemp[1] + npcs[j].data[8];
                      GameWorld.drawRegion(bboxtemp, 255);
                    }
                    else
                    {
                      GameWorld.drawRegion(npcs[j].box, 255);
                    }

                    if (npcs[j] == player || npcs[j] == player.partner)
                    {
                      setDrawColor(-1);
                      x = toScreenX(npcs[j].box[0]);
                      y = toScreenY(npcs[j].box[1]) + 30;
                      fillRectCurrent(x, y, 30, 20);
                      setDrawColor(0);
                      drawText(Integer.toString(npcs[j].posX >> 8), x, y, 20);
                      drawText(Integer.toString(npcs[j].posY >> 8), x, y + 10, 20);
                    }
                    npcs[j].computeBox(1);
                    GameWorld.drawRegion(npcs[j].animBox, 65280);
                    if (npcs[j].type != 12)
                    {
                      npcs[j].computeBox(0);
                    }
                    GameWorld.drawRegion(npcs[j].collisionBox, 16711680);
                    setDrawColor(0xff0000);
                    drawRectCurrent(npcs[j].anchorX, npcs[j].anchorY, 1, 1);
                  }
                }
              }

              // The labelled block lets target types that get no marker leave before it is drawn.
              targetMarker:
              {
                // For action 72 the marker sits at the mount's stored point, pinned to x 0 or 128
                // when that point is off screen.
                if (player.action == 72)
                {

                  if (player.mount != null)
                  {
                    if (bossSprite == null)
                    {
                      bossSprite = new Animator(spriteSheets[6], 0, 0);
                    }

                    bossSprite.setAnimation(0, 1);
                    if (toScreenX(player.mount.data[18]) < 0)
                    {
                      bossSprite.setPosition(0, toScreenY(player.mount.data[19]));
                    }

                    else if (toScreenX(player.mount.data[18]) > 128)
                    {
                      bossSprite.setPosition(128, toScreenY(player.mount.data[19]));
                    }

                    else
                    {
                      bossSprite.setPosition(toScreenX(player.mount.data[18]), toScreenY(player.mount.data[19]));
                    }

                    bossSprite.update(animTick);
                    bossSprite.draw();
                  }
                }
                else
                {
                  Actor enemy2 = player.target;
                  attackCooldown--;

                  // The marker is shown only outside cutscenes, and only when the player is not
                  // mounted or holds nothing.
                  if (activeEntityGroup == null && (!player.isMounted() || player.heldItem == -1))
                  {
                    if (enemy2 == null)
                    {
                      lastInputIndex = -1;
                    }
                    else
                    {
                      if (bossSprite == null)
                      {
                        bossSprite = new Animator(spriteSheets[6], toScreenX(enemy2.posX), toScreenY(enemy2.posY));
                        bossSprite.setAnimation(1, 1);
                        lastInputIndex = -1;
                      }

                      // The marker animation is chosen again only when the target changes.
                      if (lastInputIndex != enemy2.id)
                      {
                        lastInputIndex = enemy2.id;
                        if (player.target.type == 1)
                        {
                          bossSprite.setAnimation(3, 1);
                        }
                        else
                        {
                          bossSprite.setAnimation(4, -1);
                        }
                      }
                      if (player.action != 3)
                      {
                        bossSprite.update(animTick);
                      }

                      int i2 = toScreenX(enemy2.posX);
                      int j2 = toScreenY(enemy2.posY);
                      if (enemy2.type != 11)
                      {
                        // A type-1 target gets the marker 22 pixels above its position, or 35 when
                        // the player is mounted. It moves 7 pixels lower during actions 38, 39, 22
                        // and 5, and shifts 1 pixel depending on which way the target faces.
                        if (enemy2.type == 1)
                        {
                          if (player.isMounted())
                          {
                            bossSprite.setAnimation(2, -1);
                          }
                          else if (player.target.type == 1)
                          {
                            bossSprite.setAnimation(3, -1);
                          }
                          else
                          {
                            bossSprite.setAnimation(4, -1);
                          }

                          if (bossSprite.getAnimation() == 3)
                          {
                            if (attackCooldown >= 0 && !GameWorld.isFlagSet(16416))
                            {
                              bossSprite.setFrame(bossSprite.getLength() / 2);
                            }
                          }

                          if (enemy2.isFlipped())
                          {
                            i2--;
                          }
                          else
                          {
                            i2++;
                          }

                          if (player.isMounted())
                          {
                            j2 -= 35;
                          }
                          else
                          {
                            j2 -= 22;
                          }


                          if (enemy2.getAction() == 38 ||
                                  enemy2.getAction() == 39 ||
                                  enemy2.getAction() == 22 ||
                                  enemy2.getAction() == 5)
                          {
                            j2 += 7;
                          }
                        }
                        else
                        {
                          // Type 19 puts the marker 17 pixels up. Types other than 1, 11, 12 and
                          // 19 get no marker.
                          if (enemy2.type == 19)
                          {
                            j2 -= 17;
                          }
                          else
                          if (enemy2.type != 12)
                          {
                            break targetMarker;
                          }
                        }
                      }
                      bossSprite.setPosition(i2, j2);

                      // The marker is drawn only while the player has a weapon. Over a type-11
                      // target it is drawn only when isLoading was set, which this clears.
                      if (player.weapon != -1 && (enemy2.type != 11 || isLoading))
                      {
                        isLoading = false;
                        bossSprite.draw();
                      }
                      Actor.targetFlash = false;
                      // Frames 12 and 13 of the marker animation are the only ones that set
                      // Entity.targetFlash. It is cleared every other frame.
                      if (bossSprite.getFrame() == 13 || bossSprite.getFrame() == 12)
                      {
                        Actor.targetFlash = true;
                      }
                    }
                  }
                }
              }

              if (enemy != null && enemy.isVisible())
              {
                enemy.drawEffects();
              }

              if (Actor.effectActive)
              {
                Actor.drawEffect(screenGraphics);
              }

              // debug: draw the tile map values
              if (showPhysics)
              {
                // Physics overlay on an 11-pixel grid covering the view. With cameraX2 100 the
                // first column is 9, drawn at screen x -1.
                int k = cameraX2 / 11;
                int k1 = (cameraY2 + 1) / 11;
                int l1 = (cameraX2 + 128) / 11;
                int i2 = (cameraY2 + 160 + 1) / 11;

                int j2 = k * 11 - cameraX2;

                for (int i3 = k; i3 <= l1; i3++)
                {
                  int k2 = k1 * 11 - cameraY2;
                  for (int j3 = k1; j3 <= i2; j3++)
                  {
                    int i, j;
                    j = k2;
                    i = j2;
                    int k3;

                    // Tiles with value 0 or less are not drawn.
                    if ((k3 = GameWorld.getTile((i + cameraX2) / 11, (j + cameraY2) / 11)) > 0)
                    {
                      setDrawColor(palette[k3]);
                      drawRectCurrent(i, j, 11, 11);
                      screenGraphics.drawString(String.valueOf(k3), i + 5, j + 5, 0);
                    }
                    k2 += 11;
                  }
                  j2 += 11;
                }
              }

              // The HUD is drawn only in normal play, not with the fast-move cheat.
              if (!fastMove && currentScreen == 20)
              {
                if (player != null && player.effectAnim != null)
                {
                  if (player.effectAnim.getSprite() == spriteSheets[6])
                  {
                    player.effectAnim.draw();
                  }
                }

                Graphics g2 = screenGraphics;
                if (shakeTimer > 0)
                {
                  shakeTimer--;
                }
                statusBar:
                {
                  // Action 38 shows the compass overlay in place of the status bar.
                  if (player.action == 38)
                  {
                    if (dialog == null)
                    {
                      Graphics g = screenGraphics;
                      setCurrentClip(0, 0, 128, 160);

                      if (arrowSprite == null)
                      {
                        arrowSprite = new Animator(spriteSheets[10], 0, 0);
                      }
                      else
                        if (arrowSprite.getSprite() != spriteSheets[10])
                        {
                          arrowSprite.setSprite(spriteSheets[10]);
                        }
                      arrowSprite.setAnimation(1, -1);

                      arrowSprite.update(animTick);
                      arrowSprite.setPosition(64, 80);
                      arrowSprite.draw();

                      if (compassSprite == null)
                      {
                        compassSprite = new Animator(spriteSheets[10], 0, 0);
                      }

                      int l2 = 8;

                      // Compass frame 8 before any progress, 9 for progress 1 to 9, and 10 from 10
                      // on.
                      if (Hero.progress > 0 && Hero.progress < 10)
                      {
                        l2 = 9;
                      }
                      else if (Hero.progress >= 10)
                      {
                        l2 = 10;
                      }
                      compassSprite.setAnimation(l2, -1);
                      compassSprite.update(animTick);
                      compassSprite.setPosition(64, 80);
                      compassSprite.draw();

                      if (!cameraLocked && animTimer == 0 && (
                              dialog == null ||
                                      ((
                                              dialog != null) && !dialog.isBlocking()))
                              && GameWorld.getState() != 8)
                      {

                        // arrows towards the edges the camera can still scroll to
                        if (cameraX2 > clipLeft)
                        {
                          int i1 = Hero.progress < 10 ? 4 : 13;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }
                        if (cameraX2 < clipRight)
                        {
                          int i1 = Hero.progress < 10 ? 5 : 14;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }
                        if (cameraY2 > clipTop)
                        {
                          int i1 = Hero.progress < 10 ? 2 : 11;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }
                        if (cameraY2 < bottomBound)
                        {
                          int i1 = Hero.progress < 10 ? 3 : 12;
                          arrowSprite.getSprite().drawFrame(g, i1, 0, 64, 80, 0);
                        }

                        // While idleTicks is below 32 the hint panel is drawn. Reaching 32 sets it
                        // back to 0.
                        if (idleTicks < 32)
                        {

                          // Holding an item with progress below 9 shows no hint. At progress 0 it
                          // only blacks the bottom strip.
                          if (player.heldItem != -1)
                          {
                            if (Hero.progress < 9)
                            {
                              if (Hero.progress == 0)
                              {
                                setDrawColor(0);
                                fillRect(g, 0, 118, 128, 42);
                              }
                              break statusBar;
                            }
                            if (Hero.progress == 9)
                            {
                              needsRedraw = true;
                            }
                          }
                          else
                          {
                            needsRedraw = true;
                          }
                          if (needsRedraw || canResume)
                          {
                            // Hint text is string 216, or 218 while an item is held. String 215
                            // with its icon appears only with empty hands.
                            int k2 = 216;

                            if (player.heldItem != -1)
                            {
                              k2 = 218;
                            }

                            sprites[4].setPalette(0);
                            if (player.heldItem == -1)
                            {
                              spriteSheets[4].drawFrame(g, 71, 0, 37 + measureText(GameWorld.getLevelName(215)) + 10, 122, 0);
                              sprites[4].drawString(g, GameWorld.getLevelName(215), 37, 123, 20);
                            }

                            sprites[4].drawWrappedText(g, GameWorld.getLevelName(k2), sprites[4].wrapText(GameWorld.getLevelName(k2), 150, 320),
                                    64, 137, 0, 4, 17);
                            needsRedraw = false;
                          }

                        }
                        else
                        {
                          idleTicks = 0;
                        }
                      }
                    }
                  }

                  // status bar
                  else if (checkpointX <= 0 && animPhase == 0)
                  {
                    // Status bar, drawn when the bars are closed and no letterbox runs.
                    Graphics g = screenGraphics;

                    spriteSheets[11].drawFrame(g, 1, 0, 64, 81, 0);
                    spriteSheets[11].drawFrame(g, 2, 0, 64, 81, 0);

                    Sprite sprite = spriteSheets[8];
                    Sprite sprite2 = spriteSheets[11];

                    if (currentScene == null)
                    {
                      currentScene = new Animator(sprite, 0, 0);
                      currentScene.setAnimation(26, -1);
                    }

                    sprite2.drawFrame(g, 0, 0, 64, 81, 0);

                    currentScene.setPosition(64, 81);

                    currentScene.update(animTick);
                    currentScene.draw();

                    spriteSheets[8].drawFrame(g, 47, 0, 18, 81, 0);
                    // health bar, clipped to the current share of the maximum
                    setCurrentClip(12 + 32 * player.data[2] / player.data[1], 5, 32, 10);
                    sprite.drawFrame(g, 25, 0, 64, 81, 0);

                    setCurrentClip(0, 0, 128, 160);

                    sprites[4].setPalette(0);
                    sprite2.drawFrame(g, 1, 0, 64, 81, 0);
                    sprite.drawFrame(g, 4, 0, 6, 72, 0);
                    drawNumber(g, player.data[11], 63, 7);
                    if (player.weapon != -1)
                    {
                      if (cursorAnim != null && cursorAnim.isFinished())
                      {
                        cursorAnim = null;
                      }

                      if (cursorAnim != null)
                      {
                        cursorAnim.setPosition(66, 81);
                        cursorAnim.update(animTick);
                        cursorAnim.draw();
                      }
                      if (cursorAnim == null)
                      {
                        sprite.drawFrame(g, Hero.weaponFrames[(player.weapon * 7 + 5)], 0, 66, 81, 0);
                        // With both ammo counts at zero, frame 46 blinks over the weapon icon.
                        if (player.data[9] == 0 && player.data[10] == 0)
                        {
                          if (isBlinkOn())
                          {
                            sprite.drawFrame(g, 46, 0, 64, 81, 0);
                          }
                        }
                      }
                    }
                    // The ammo numbers are shown unless the player has a weapon with no ammo and
                    // the blink is off. data[10] of -1 draws frame 6 instead of a number.
                    if (player.weapon == -1 ||
                            player.data[9] != 0 || player.data[10] != 0 || isBlinkOn())
                    {
                      drawNumber(g, player.data[9], 78, 10);
                      if (player.data[10] == -1)
                      {
                        sprite.drawFrame(g, 6, 0, 92, 10, 0);
                      }
                      else
                      {
                        drawNumber(g, player.data[10], 92, 10);
                      }
                    }
                    sprite.drawFrame(g, 17, 0, 87, 10, 0);
                  }
                }

                // A dialog that needs repainting is drawn over the whole screen and keeps
                // needsRepaint set. Otherwise the notification slots advance.
                if (animTimer == 0 && dialog != null && dialog.needsRepaint)
                {
                  cacheClip();
                  setCurrentClip(0, 0, 128, 160);
                  dialog.draw();
                  GameWorld.drawHud();
                  dialog.needsRepaint = true;
                }
                else
                {
                  updateSlots();
                }
                // cutscene text pages
                if (queueHead != -1 && queueTail != -1 && queueMark != -1 && activeEntityGroup != null)
                {

                  screenGraphics.setColor(0);
                  screenGraphics.fillRect(0, 0, 128, 160);

                  sprites[4].setPalette(2);
                  String s;
                  if (queueFull)
                  {
                    s = GameWorld.getLevelName(queueHead);
                  }
                  else
                  {
                    s = levelNames[queueHead];
                  }

                  short[] tempa;
                  tempa = sprites[4].wrapText(s, 108, 120);
                  sprites[4].drawWrappedText(screenGraphics, s, tempa, 64, 80, 0, 100, 3);
                  if (queueMark == 0)
                  {
                    if (isBlinkOn())
                    {
                      sprites[4].drawString(screenGraphics, getStringAt(39), 64, 152, 3);
                    }

                    activeEntityGroup.updateText();

                    if (GameWorld.isHeld(16416))
                    {
                      if (queueHead < queueTail)
                      {
                        queueHead++;
                      }
                      else
                      {
                        queueMark = -1;
                        queueTail = -1;
                        queueHead = -1;
                        activeEntityGroup.advance();
                      }
                    }
                  }
                  else if (queueMark-- > 0)
                  {
                    activeEntityGroup.updateText();
                  }
                  else if (queueMark < 0)
                  {
                    if (queueHead < queueTail)
                    {
                      queueHead++;
                    }
                    else
                    {
                      queueMark = -1;
                      queueTail = -1;
                      queueHead = -1;
                      activeEntityGroup.advance();
                    }
                  }
                }
              }

              // The reward overlay plays group 0 of sheet 10, one frame every third paint, while
              // the player shows a reward with empty hands.
              if (player != null && player.showReward)
              {
                if (player.heldItem == -1)
                {
                  if (dialog == null)
                  {
                    int i = 0;

                    cacheClip();
                    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
                    if (spriteSheets[10] != null)
                    {
                      if (frameIndex % 3 == 0)
                      {
                        animFrame++;
                      }

                      i = spriteSheets[10].getFrameCount(0);
                      if (animFrame >= i)
                      {
                        animFrame = 0;
                      }

                      spriteSheets[10].drawFrame(screenGraphics, 0, animFrame, 64, 80, 0);
                    }
                    GameWorld.drawHud();
                  }

                  // The reward texts (strings 218, 215 and 217) are redrawn on full redraws or
                  // while blinkOn is set.
                  if (blinkOn || needsRedraw || canResume)
                  {
                    setCurrentClip(0, 0, 128, 160);
                    setDrawColor(0);
                    fillRect(screenGraphics, 0, 118, 128, 42);

                    if (!cameraLocked &&
                            (dialog == null ||
                                    ((dialog != null) && !dialog.isBlocking()))
                            && GameWorld.getState() != 8
                            )
                    {
                      setDrawColor(0x8f0100);
                      fillRect(screenGraphics, 0, 30, 128, 15);

                      sprites[4].drawWrappedText(screenGraphics, GameWorld.getLevelName(218), sprites[4].wrapText(GameWorld.getLevelName(218),
                              200, 250),
                              64, 33, 0, 4, 17);

                      spriteSheets[4].drawFrame(screenGraphics, 70, 0, 37 + measureText(GameWorld.getLevelName(215)) + 10, 122, 0);
                      sprites[4].setPalette(0);
                      sprites[4].drawString(screenGraphics, GameWorld.getLevelName(215), 27, 123, 20);
                      sprites[4].drawWrappedText(screenGraphics, GameWorld.getLevelName(217),
                              sprites[4].wrapText(GameWorld.getLevelName(217), 110, 200),
                              62, 137, 0, 4, 17);

                    }
                    else
                    {
                      idleTicks = 0;
                    }
                  }
                }
              }
              GameWorld.render(screenGraphics);
              if (doubleScore)
              {
                doubleScore = false;

                setCurrentClip(0, 0, 128, 160);
                spriteSheets[8].drawFrame(screenGraphics, 48, 0, 18, 81, 0);
                spriteSheets[8].drawFrame(screenGraphics, 27, 0, 64, 81, 0);
              }

              // The cutscene draws over the HUD.
              if (activeEntityGroup != null)
              {
                activeEntityGroup.draw(screenGraphics);
              }

              if (fileOpened)
              {
                int i = 0;
                if (isBlinkOn())
                {
                  int j = 0x44ff0000;
                  setFillPattern(0x44ff0000);
                  fillRect(screenGraphics, 0, 0, 128, 160);
                }
                // Cleared after one frame, whether or not the blink was on.
                fileOpened = false;
              }
              // Every frame with a switch pending is blacked out.
              if (actionQueued)
              {
                setDrawColor(0);
                fillRect(screenGraphics, 0, 0, 128, 160);
              }

              Sprite sprite1 = spriteSheets[8];
              cacheClip();
              setCurrentClip(0, 0, 128, 160);
              // Banner state 0 builds the banner with string 262 and falls into state 1, which
              // plays it until it finishes and then sets -1.
              switch (selectedLevel)
              {
                case 0:
                {
                  titleText = GameWorld.getLevelName(262);

                  titleSprite = new Animator(sprite1, 0, 0);
                  titleSprite.setAnimation(33, 2);
                  sprites[5].cacheText(titleText);
                  titleSprite.setPosition(5, 40);

                  selectedLevel = 1;
                  startTask(15);
                }
                // falls through to draw the first frame at once
                case 1:
                {
                  if (!titleSprite.isFinished())
                  {
                    titleSprite.update(animTick);
                    titleSprite.draw();
                    sprites[5].drawString(screenGraphics, titleText, 25, 36, 20);
                  }
                  else
                  {
                    selectedLevel = -1;
                  }
                  break;
                }
              }


              GameWorld.drawHud();

              // After a switch from loading, pause or the failed menu with deathFlag set, the next
              // 15 frames are black.
              if ((previousScreen == 4 || previousScreen == 14 || previousScreen == 23) && currentScreen == 20 && deathFlag)
              {
                flickerCount++;
                if (flickerCount > 15)
                {
                  deathFlag = false;
                  flickerCount = 0;
                }
                else
                {
                  setDrawColor(0);
                  setCurrentClip(0, 0, 128, 160);
                  fillRect(screenGraphics, 0, 0, 128, 160);
                }
              }
              else
              {
                deathFlag = false;
                flickerCount = 0;
              }
            }

          }

          // Message 4 (shown) clears dirty and marks the dialog for repainting. Message 5 (hidden)
          // sets dirty.
          if (msgId == 4)
          {
            dirty = false; 
            if (dialog != null)
            {
              dialog.needsRepaint = true;
            }
          }

          if (msgId == 5)
          {
            dirty = true;
          }
          break;
        } //end case 20

        case 21:
        {
          updateInfoScreen(msgId);
          break;
        } 

        case 23:
        {
          runFailedMenu(msgId);
          break;
        } 

        case 24:
        {
          runResultsScreen(msgId);
          break;
        }

        case 25:
        {
          runPromotionScreen(msgId);
          break;
        }

        case 26:
        {
          runEndingScreen(msgId);
          break;
        } 

        default:
        {
          new StringBuffer().append("State [").append(currentScreen).append("] is undefined. Message sent was: ").append(msgId);
        } break;
      } // END SWITCH
    } // END TRY

    catch (Exception exception)
    {
      // An exception ends only this message. The stack trace is printed, and currentScreen stays
      // unchanged.
      new StringBuffer().append("Exception from StateMachine messageID[").append(msgId).append("] and stateID[").append(currentScreen).append("]");
      exception.printStackTrace();
      return;
    }
  }


   public static void loadMenuSprite(int index) {
      // Only flagged sheets load, plus 3, 4, 6, 7, 8 and 11 always, and 10 when levelNumber is 1
      // or 4. For any other level, 10 falls through to the return.
      if (loadedFlags[index] != 1) {
         int index2 = index;
         switch(index) {
         case 3:
         case 4:
         case 6:
         case 7:
         case 8:
         case 11:
            break;
         default:
            switch(index) {
            case 10:
               if (levelNumber == 1 || levelNumber == 4) {
                  break;
               }
            default:
               return;
            }
         }
      }

      // A sheet is loaded only once. It stays until the results screen releases every sheet.
      if (spriteSheets[index] == null) {
         spriteSheets[index] = new Sprite();
         // Each sheet is chunk index of the pack that must already be open.
         switch(index) {
         case 0:
            spriteSheets[index] = createSprite(index, 0, false, false);
            // Sheet 0 shows frame 1 from levelNumber 5 upward.
            if (levelNumber >= 5) {
               spriteSheets[index].setPalette(1);
            } else {
               spriteSheets[index].setPalette(0);
            }
            break;
         case 1:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 2:
            spriteSheets[index] = createSprite(index, 0, false, false);
            spriteSheets[index].setPalette(0);
            break;
         case 3:
         case 9:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 4:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 5:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 6:
            spriteSheets[index] = createSprite(index, 1, true, true);
            break;
         case 7:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 8:
            spriteSheets[index] = createSprite(index, 1, false, false);
            break;
         case 10:
            spriteSheets[index] = createSprite(index, 0, false, false);
            break;
         case 11:
            spriteSheets[index] = createSpriteFull(index, 1, true, true, false);
            break;
         default:
            spriteSheets[index] = createSprite(index, 1, true, true);
         }

         // When GameWorld.findEntry finds a binding for this sheet under "/8", the sheet is bound
         // to that row and its channel offset is set from channelBindings.
         int entry;
         if ((entry = GameWorld.findEntry(index, "/8")) != -1) {
            Sprite.setOffset(entry, channelBindings[entry][2]);
            spriteSheets[index].setBinding(entry);
         }

      }
   }


   private static void drawTopBar() {
      int layer = 2;
      // Screens 14, 15, 19, 23 and 26 get a flat fill. Screen 3 switches the background to palette
      // 1 only under a prompt, and other screens always do.
      switch(currentScreen) {
      case 3:
         if (gameRunning) {
            sprites[2].setPalette(1);
         }
         break;
      case 14:
      case 15:
      case 19:
      case 23:
      case 26:
         layer = 11;
         break;
      default:
         sprites[2].setPalette(1);
      }

      // The flat fill covers 170 rows.
      if (layer == 11) {
         screenGraphics.setColor(6969667);
         fillRectCurrent(0, 0, 128, 170);
      } else {
         sprites[2].drawFrame(screenGraphics, 0, 0, 0, 0);
         sprites[2].setPalette(0);
      }

      // Under a prompt the soft keys come from redrawOverlay, otherwise from drawSoftKeys.
      if (gameRunning) {
         redrawOverlay();
      } else {
         drawSoftKeys();
      }

   }


   public static Sprite createSprite(int sheet, int frame, boolean mirrored, boolean flipped) {
      return createSpriteFull(sheet, frame, mirrored, flipped, false);
   }


   /**
    * frame is a bit mask: each set bit adds that frame set through addFrame when mirrored is true.
    * For example, 2 adds set 1 and 3 adds sets 0 and 1. Data is chunk sheet of the open pack, and
    * fixed is not read.
    */
   private static Sprite createSpriteFull(int sheet, int frame, boolean mirrored, boolean flipped, boolean fixed) {
      Sprite sprite;
      (sprite = new Sprite()).load(readChunk(sheet), 0);

      for(int bit = 0; frame >> bit != 0; ++bit) {
         if ((frame >> bit & 1) != 0 && mirrored) {
            sprite.addFrame(bit, 0, -1, -1);
         }
      }

      if (mirrored && flipped) {
         sprite.finish();
      }

      return sprite;
   }


   /**
    * Stores the soft-key choice that drawSoftKeys reads next time.
    */
   private static void setCursor(int focused, int hovered, boolean over) {
      focusedButton = focused;
      hoveredButton = hovered;
      gameOver = over;
   }


   private static void drawSoftKeys() {
      if (skipSoftKeys) {
         // skipSoftKeys suppresses exactly one soft-key draw and is cleared here.
         skipSoftKeys = false;
      } else {
         Graphics graphics = screenGraphics;
         if ((endingStep != 0 || dialogStep2 != 0)) {
            graphics = screenGraphics;
         }

         // Keys are drawn on full redraws, and on every frame on screens 20, 23 and 24 or during a
         // cutscene outside the pause screens.
         if (needsRedraw || canResume || activeEntityGroup != null && currentScreen != 14 && currentScreen != 15 || currentScreen == 24 || currentScreen == 23 || currentScreen == 20) {
            if (gameOver) {
               graphics.setColor(0);
               fillRect(graphics, 0, 145, 128, 15);
            }

            // Right key: in game, frame 32 of sheet 8 unless a pause fade or a switch is pending.
            // Elsewhere it is frame 10 of sheet 9.
            if (focusedButton != -1 && hoveredButton != -3 && focusedButton != -2) {
               if (currentScreen == 20) {
                  if (!inGame && !actionQueued) {
                     spriteSheets[8].drawFrame(screenGraphics, 32, 0, 125, 157, 0);
                  }
               } else if (!errorShown) {
                  sprites[9].drawFrame(screenGraphics, 10, 0, 125, 157, 0);
               }
            }

            // The left key is hidden under a prompt unless bonusEnabled is set. The main menu uses
            // frame 13, and the info screen reached from screen 26 draws frame 10 on the left.
            if (hoveredButton != -1 && hoveredButton != -3 && hoveredButton != -2 && !(gameRunning && !bonusEnabled)) {
               if (currentScreen == 6) {
                  if (!errorShown) {
                     sprites[9].drawFrame(screenGraphics, 13, 0, 3, 157, 0);
                  }
               } else if (!errorShown && !skipSoftKeys) {
                  if (currentScreen == 21 && previousScreen == 26) {
                     sprites[9].drawFrame(screenGraphics, 10, 0, 125, 157, 0);
                  } else {
                     sprites[9].drawFrame(screenGraphics, 12, 0, 3, 157, 0);
                  }
               }
            }

            if (sprites != null && sprites[5] != null) {
               sprites[5].setPalette(0);
               if (focusedButton != -1 && focusedButton == -2 && spriteSheets != null && spriteSheets[8] != null) {
                  spriteSheets[8].drawFrame(graphics, 32, 0, 125, 157, 0);
               }

               if (hoveredButton != -1) {
                  // When a cutscene has finished in game, the left key becomes frame 29 of sheet
                  // 8.
                  if (activeEntityGroup != null && activeEntityGroup.finished && currentScreen == 20) {
                     if (currentScreen == 20) {
                        cacheClip();
                        setCurrentClip(0, 0, 128, 160);
                        if (!inGame && !actionQueued) {
                           spriteSheets[8].drawFrame(graphics, 29, 0, 3, 157, 0);
                           return;
                        }
                     }
                  } else if (hoveredButton != -2 && hoveredButton == -3) {
                     if (currentScreen != 20 || player.target != null && player.target.state == 26) {
                        return;
                     }

                     if (checkpointX > 0 || animPhase != 0 || dialog != null) {
                        return;
                     }

                     Sprite sprite = spriteSheets[8];
                     if (cursorTween == null) {
                        cursorTween = new Animator(sprite, 0, 0);
                     }

                     cursorTween.setStart(animTick);
                     cursorTween.setPosition(0, 160);
                     if (enemy == null || !enemy.isAlive() || !enemy.dying && !enemy.stunned) {
                        if (player.moveX == 1 || player.moveX == -1 || player.moveY == 1 || player.moveY == -1 || player.jumping || player.attackId == 38) {
                           return;
                        }
                     }

                     spriteSheets[11].drawFrame(screenGraphics, 7, 0, 128, 160, 0);
                     cursorTween.step();
                     if (flashRadius > 0) {
                        screenGraphics.setColor(-1);
                        drawArc(117 - (flashRadius >> 1), 155 - (flashRadius >> 1), flashRadius, flashRadius, 0, 360);
                        flashRadius -= 10;
                     }

                  }
               }
            }
         }
      }
   }


   /**
    * The third argument is not read. The visible row count is fixed at 4.
    */
   private static void setMenuItems(int selected, int[] items, int extra) {
      menuStringIds = items;
      // menuItems must be at least as long as items. Keeping
      // menuStringIds makes drawMenu read string ids instead of numbered labels.
      menuItemCount = items.length;

      for(int i = 0; i < menuItemCount; ++i) {
         menuItems[i] = items[i];
      }

      setVisibleRows(selected, 4);
   }


   /**
    * With savedCursorRows[0] at 5 and four rows, the cursor sits on entry 5 and the window starts
    * at entry 2.
    */
   private static void setVisibleRows(int index, int rows) {
      menuFirstRow = 0;
      menuRows = rows;
      // A negative index starts at the top. Otherwise savedCursorRows maps the index to a cursor row,
      // which is reset to 0 if it lies beyond the item count.
      menuCursor = index < 0 ? 0 : savedCursorRows[index];
      if (menuCursor > menuItemCount) {
         menuCursor = 0;
      }

      if (menuCursor > menuRows - 1) {
         menuFirstRow = menuCursor - (menuRows - 1);
      }

   }


   /**
    * With a true flag the matching entry is removed and later entries move up. Removing 109 from
    * the main menu list gives 256, 76, 83, 82, 254 with a count of 5. With false it stays and is
    * greyed.
    */
   private static void markEntryDone(int index, boolean flag) {
      int shift = 0;

      for(int i = 0; i < menuItemCount; ++i) {
         if (menuItems[i] == index) {
            // the high bit marks an entry as greyed out
            menuItems[i] |= Integer.MIN_VALUE;
            if (flag) {
               shift = 1;
            }
         }

         // During removal, each later slot takes the next one's value, including the slot just
         // past the list, so menuItems needs a spare slot.
         if (shift != 0) {
            menuItems[i] = menuItems[i + 1];
         }
      }

      if (shift != 0) {
         --menuItemCount;
         if (menuCursor > menuItemCount) {
            menuCursor = 0;
         }

         if (menuCursor > menuRows - 1) {
            menuFirstRow = menuCursor - (menuRows - 1);
         }

      }
   }


   private static void moveMenuCursor() {
      // Up moves to the previous entry that is not greyed. A short list wraps to its end; a long
      // list scrolls its window.
      if (GameWorld.isHeld(1028)) {
         if (menuItemCount <= menuRows) {
            int cursor = menuCursor;
            while (cursor > -1) {
               if (--cursor < 0) {
                  cursor = menuItemCount - 1;
               }

               if ((menuItems[cursor] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  menuCursor = cursor;
                  break;
               }
            }
         } else {
            do {
               if (--menuCursor < 0) {
                  menuCursor = menuItemCount - 1;
               }
            } while((menuItems[menuCursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            if (menuCursor < menuFirstRow) {
               menuFirstRow = menuCursor;
            } else if (menuCursor >= menuFirstRow + menuRows) {
               menuFirstRow = menuCursor - menuRows + 1;
            }
         }

         needsRedraw = true;
      }

      // Down moves to the next entry that is not greyed. On a short list, passing the end wraps to
      // row 0 without testing it. A long list scrolls and, from the last entry, returns to the
      // top.
      if (GameWorld.isHeld(2304)) {
         if (menuItemCount <= menuRows) {
            int cursor = menuCursor;
            while (cursor < menuItemCount) {
               ++cursor;
               if (cursor > menuItemCount - 1) {
                  menuCursor = 0;
                  break;
               }

               if ((menuItems[cursor] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  menuCursor = cursor;
                  break;
               }
            }
         } else {
            do {
               if (++menuCursor > menuFirstRow + menuRows - 1) {
                  ++menuFirstRow;
               }

               if (menuCursor == menuItemCount) {
                  menuCursor = 0;
                  menuFirstRow = 0;
               }
            } while((menuItems[menuCursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
         }

         needsRedraw = true;
      }

   }


   private static void drawMenuAt(int ignored, int y, boolean active) {
      // The x argument is ignored and the menu is centred at 63.
      drawMenu(63, y, active, false);
   }


   private static void drawMenu(int x, int y, boolean textOff, boolean forceText) {
      int savedCursor = menuCursor;
      // While the buffer is being built, the cursor is hidden so that no row is drawn highlighted
      // into it.
      if (initPending) {
         menuCursor = -1;
      }

      // Frame 3 caps the top of the list. Frame 4 closes the bottom and moves up 21 pixels for
      // each row a short list lacks.
      sprites[9].drawFrame(screenGraphics, 3, 64, y - sprites[9].getLineHeight(3) * 3 / 2, 0);
      if (menuItemCount < menuRows) {
         sprites[9].drawFrame(screenGraphics, 4, 64, y + menuRows * 21 + sprites[9].getLineHeight(3) / 2 - (menuRows - menuItemCount) * 21, 0);
      } else {
         sprites[9].drawFrame(screenGraphics, 4, 64, y + menuRows * 21 + sprites[9].getLineHeight(3) / 2, 0);
      }

      String text = "";

      for(int row = 0; row < (menuItemCount < menuRows ? menuItemCount : menuRows); ++row) {
         int index;
         if ((index = (menuFirstRow + row) % menuItemCount) >= 0) {
            if (!textOff || forceText) {
               String label;
               if (menuStringIds != null) {
                  label = getStringAt(menuItems[index] & 268435455);
               } else {
                  // Without an id list, each row is the string at menuLabelId plus a 1-based number,
                  // so index 0 reads as that string followed by " 1".
                  label = (new StringBuffer()).append(getStringAt(menuLabelId)).append(" ").append(index + 1).toString();
               }

               text = label;
               // Labels are shown in upper case. Entries 31 and 30 add the on or off string (35 or
               // 36) for the ambient and full sound flags.
               if (label != "" && text != null) {
                  text = text.toUpperCase();
               }

               if ((menuItems[index] & 268435455) == 31) {
                  StringBuffer buffer = (new StringBuffer()).append(text).append(" ");
                  String part;
                  if (ambientSoundOn) {
                     part = getStringAt(35);
                  } else {
                     part = getStringAt(36);
                  }

                  text = buffer.append(part).toString();
               }

               if ((menuItems[index] & 268435455) == 30) {
                  StringBuffer buffer = (new StringBuffer()).append(text).append(" ");
                  String part;
                  if (allSoundsOn) {
                     part = getStringAt(35);
                  } else {
                     part = getStringAt(36);
                  }

                  text = buffer.append(part).toString();
               }

               sprites[5].setText(text);
               // Entry 254 uses palette 3 and greyed entries palette 2.
               if (menuItems[index] == 254) {
                  sprites[5].setPalette(3);
               } else if ((menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                  sprites[5].setPalette(2);
               } else if (!gameRunning) {
                  sprites[5].setPalette(0);
               }
            }

            int selected = menuCursor == index ? 1 : 0;
            boolean forceTextCopy = forceText;
            boolean textOffCopy = textOff;
            int pad = 3;
            int sel = selected;
            int rowY = y + row * 21;
            int drawX = x;
            int itemIndex = index;
            String label = text;
            // The selected row gets frame 2. Unselected rows get frame 0 only on the buffer pass,
            // with a marker for greyed entries. Text is drawn when textOff is false or forceText
            // is set.
            if (sel != 0) {
               sprites[9].drawFrame(screenGraphics, 2, 64, rowY, 0);
            } else if (textOffCopy || forceTextCopy) {
               sprites[9].drawFrame(screenGraphics, 0, 64, rowY, 0);
               if ((menuItems[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE && sprites[8] != null) {
                  sprites[8].drawFrame(screenGraphics, 8, 25, rowY, 0);
               }
            }

            if (!textOffCopy || forceTextCopy) {
               sprites[5].drawString(screenGraphics, label, drawX, rowY + 1, 3);
            }
         }
      }

      menuCursor = savedCursor;
   }


   /**
    * Shows a plain message with no choice: lastKey -1 and playerMode 0. The text is wrapped to 106
    * pixels.
    */
   public static void showTitle(String title) {
      playerMode = 0;
      lastKey = -1;
      currentLevel = title;
      currentText = sprites[5].wrapText(currentLevel, 106);
      sprites[5].setText(currentText);
      titleTextId = Sprite.nextId();
      needsRedraw = true;
   }


   /**
    * Sets the prompt's soft keys just for this draw. With playerMode 1 both keys show when
    * bonusEnabled is set and only the right one otherwise; a plain message shows one key. The
    * screen's own choice is then put back.
    */
   private static void redrawOverlay() {
      int focused = focusedButton;
      int hovered = hoveredButton;
      boolean over = gameOver;
      if (playerMode == 1) {
         if (bonusEnabled) {
            setCursor(2, 0, over);
         } else {
            setCursor(0, -1, false);
         }
      } else {
         setCursor(1, -1, over);
      }

      drawSoftKeys();
      setCursor(focused, hovered, over);
   }


   public static void loadCursorSprite() {
      if (sprites[12] == null) {
         // The sheet is read between openResource and closePack, and only while slot 12 is
         // empty.
         openResource("/6");
         sprites[12] = createSprite(5, 1, true, true);
         closePack();
      }

   }


   /**
    * Data-check screen. Message 1 picks a target from the first matching key and, once
    * DataChecker.checkLevel accepts it, loads the main menu with phase 4.
    */
   private static void runPromotionScreen(int step) {
      if (step == 0) {
         setCursor(-1, -1, false);
         DataChecker.showText("LOADING", 0);
         GameWorld.writeSaveData(0);
         stopSound();
      }

      if (step == 1) {
         int target = 0;
         // The keysHeld bits are tested in this order and the first match picks the level. With
         // none set, the target stays 0.
         if ((keysHeld & 65536) != 0) {
            target = 26;
         } else if ((keysHeld & 4112) != 0) {
            target = 23;
         } else if ((keysHeld & 8256) != 0) {
            target = 24;
         } else if ((keysHeld & 1028) != 0) {
            target = 21;
         } else if ((keysHeld & 2304) != 0) {
            target = 32;
         } else if ((keysHeld & 32768) != 0 || (keysHeld & 16416) != 0) {
            target = 25;
         }

         if (DataChecker.checkLevel(target)) {
            nextScreen = 6;
            phase = 4;
            queueAction(4);
            busy = true;
         }
      }

      if (step == 2) {
         DataChecker.render(screenGraphics);
      }

   }


   private static void runEndingScreen(int step) {
      if (step == 0) {
         reapplyBindings();
         if (sprites[12] != null) {
            sprites[12] = null;
         }

         needsRedraw = true;
         setCursor(0, -1, false);
      }

      // Confirm goes to the info screen, or to screen 25 when the ending was reached from it.
      if (step == 1 && GameWorld.isHeld(49184)) {
         if (previousScreen != 21) {
            startTask(15);
            queueAction(21);
         } else {
            queueAction(25);
         }
      }

      if (step == 2) {
         drawTopBar();
         screenGraphics.setColor(-1);
         String title = getStringAt(261);
         getStringAt(39);
         sprites[5].setRowCount(1);
         sprites[5].setPalette(0);
         // Outside screen 21 the text depends on difficulty and on whether its bonus is unlocked:
         // 265 or 275 for difficulty 0, 266 or 276 for difficulty 1, and 277 for difficulty 2.
         if (previousScreen != 21) {
            if (difficulty == 0) {
               if (!bonus1Unlocked) {
                  String text = getStringAt(265);
                  sprites[5].drawWrappedText(screenGraphics, text, sprites[4].wrapBalanced(text, 100, 200), 64, 80, 0, 4, 3);
               } else {
                  String text = getStringAt(275);
                  sprites[5].drawWrappedText(screenGraphics, text, sprites[4].wrapBalanced(text, 100, 200), 64, 80, 0, 4, 3);
               }
            }

            if (difficulty == 1) {
               if (!bonus2Unlocked) {
                  String text = getStringAt(266);
                  sprites[5].drawWrappedText(screenGraphics, text, sprites[4].wrapBalanced(text, 100, 200), 64, 80, 0, 4, 3);
               } else {
                  String text = getStringAt(276);
                  sprites[5].drawWrappedText(screenGraphics, text, sprites[4].wrapBalanced(text, 100, 200), 64, 80, 0, 4, 3);
               }
            }

            if (difficulty == 2) {
               String text = getStringAt(277);
               sprites[5].drawWrappedText(screenGraphics, text, sprites[4].wrapBalanced(text, 100, 200), 64, 80, 0, 4, 3);
            }
         } else {
            sprites[5].drawWrappedText(screenGraphics, title, sprites[4].wrapBalanced(title, 100, 200), 64, 80, 0, 4, 3);
         }
      }

      // Leaving for screen 25 frees the shared sheets and the loaded images.
      if (step == 3 && queuedScreen == 25) {
         GameWorld.clearImages();
         sprites[2].release();
         sprites[2] = null;
         sprites[10].release();
         sprites[10] = null;
         // Step 0 has already emptied slot 12.
         if (sprites[12] != null) {
            sprites[12].release();
         }
         sprites[12] = null;
         sprites[8].release();
         sprites[8] = null;
         System.gc();
      }

   }



    private void runMainMenu(int mode)
    {

        if (mode == 0)
        {

            GameWorld.createBuffer();
            initPending = true;
            ensureSoundLoaded(0);

            setMenuItems(0, this.mainMenuItems, 4);

            // Having unlocked a second level also counts as a started game.
            hasMap = hasMap || (unlockedLevels > 1);
            if (!hasMap) markEntryDone(109, true);
            if (hasMap) markEntryDone(256, true);
            if (!DataChecker.isValid())
                markEntryDone(254, true);

            setCursor(0, 2, false);

            needsRedraw = true;
            hidePrompt(this.menuItemCount);

            // drawPrompt ignores its y argument, so this value affects nothing drawn.
            menuTimer = (55 - (cachedMenuState >> 1));

            // Task 0 restarts unless the menu was reached from the title, version, play, settings
            // or info screens, or after the data check.
            if (!loadingFlag) {
                int screen = previousScreen;
                if ((screen != 3) && (screen != 18) && (screen != 7) && (screen != 9) && (screen != 21) && (!busy)) {
                    startTask(0);
                }
            }
            loadingFlag = false;

            if (images[0] == null) {
                // The picture is chunk 0 of pack /7, read only while images[0] is empty.
                openResource("/7");
                readChunk(0);
                byte[] data = readChunk(0);
                images[0] = Image.createImage(data, 0, data.length);
                closePack();
            }
        }

        if (mode == 3) {
            // Cursor is kept in savedCursorRows[0]; the settings screen keeps its own in savedCursorRows[2].
            savedCursorRows[0] = menuCursor;
            actionPending = false;
            // Leaving for screen 25 releases sheets 2, 8, 10 and 12 and the loaded images.
            if (queuedScreen == 25) {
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
            skipSoftKeys = false;

            if (fireHeld) {
                fireHeld = false;

                // Prompt 40 answered yes: after a 1.2-second pause for the sound, music stops and
                // loopState -1 ends run(), which destroys the MIDlet.
                if ((lastKey == 40) && (promptAnswer == 1)) {
                    try {
                        Thread.sleep(1200L);
                    } catch (Exception e) {}

                    stopSound();
                    loopState = -1;
                    return;
                }
                actionPending = false;
            } else {

                // Two key sequences; completing the first one skips checking the second
                sequenceCheck: {
                    // Each tick either advances a sequence or resets it to 0. The first sequence
                    // is tested first, and completing it skips the second this tick.
                    if (GameWorld.isHeld(angleTable[scrollX])) {
                        if (++scrollX == angleTable.length) {
                            scrollX = 0;
                            actionTimer = 2;
                            showTitle(getStringAt(105));
                            break sequenceCheck;
                        }
                    } else {
                        scrollX = 0;
                    }

                    if (GameWorld.isHeld(blockCounts[scrollY])) {
                        if (++scrollY == blockCounts.length) {
                            scrollY = 0;
                            actionTimer = 2;
                            showTitle(getStringAt(106));
                        }
                    } else {
                        scrollY = 0;
                    }
                }

                if (GameWorld.isHeld(1028)) {
                    startTask(16);
                    menuCursor--;
                    // Moving up from the first item wraps to the last (menuItemCount - 1).
                    if (menuCursor < 0) menuCursor = menuItemCount - 1;
                    needsRedraw = true;
                }

                // 0x3050 is the left and right masks together. Left on entry 82 and right on entry
                // 83 step the cursor between the two bottom buttons.
                if (GameWorld.isHeld(0x3050)) {
                    int mi = menuItems[menuCursor];

                    if ((mi == 82) && (GameWorld.isHeld(4112))) {
                        startTask(16);
                        menuCursor -= 1;
                    }
                    if ((mi == 83) && (GameWorld.isHeld(8256))) {
                        startTask(16);
                        menuCursor += 1;
                    }
                    needsRedraw = true;
                }

                if (GameWorld.isHeld(2304)) {
                    startTask(16);
                    menuCursor += 1;
                    if (menuCursor > menuItemCount - 1) menuCursor = 0;
                    needsRedraw = true;
                }

                // The entry id picks the action. 109 continues at continueLevel, 256 starts a new
                // game, 76 opens the play menu, 83 the version screen, 82 the settings, 87 prompt
                // 40, and 254 the data-check screen.
                if (GameWorld.isHeld(49184)) {
                    int id = menuItems[menuCursor];
                    startTask(15);
                    if (id == 109) {
                        nextScreen = 20;
                        phase = 1;
                        queueAction(4);
                        // Clamps to the last valid index; with 8 level codes, a continueLevel of 9
                        // becomes 7.
                        if (continueLevel >= levelCodes.length) {
                            continueLevel = levelCodes.length - 1;
                        }
                        levelNumber = continueLevel;
                    } else if (id == 82) {
                        actionTimer = 4;
                        nextScreen = 9;
                        returnScreen = 6;
                        savedCursorRows[2] = 0;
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
            // promptAnswer is re-derived from currentScreen only while both canResume and gameRunning
            // hold.
            if (canResume && gameRunning) {
                if (currentScreen == 3) promptAnswer = 1; else promptAnswer = 0;
            }
            if ((needsRedraw) || (canResume)) {
                // Buttons are sheet 8 frames in pairs: the even frame is the button and the next
                // odd frame its highlight. The extra button at y 140 shows only when
                // DataChecker.isValid().
                if (initPending) {
                    useBackBuffer();

                    drawTopBar();

                    if ((sprites[10] != null) && (!gameRunning)) {
                        sprites[10].drawFrame(screenGraphics, 0, 0, sprites[10].getFrameWidth(0) / 2, 0);
                    }
                    if (gameRunning) {

                        menuTimer = (55 - (cachedMenuState >> 1));
                        // openPrompt runs only when cachedMenuState is not already
                        // titleTextId + 16.
                        if (cachedMenuState != titleTextId + 16) this.openPrompt(this.titleTextId);
                        drawPrompt(24, menuTimer, titleTextId, promptAnswer == 1 ? 0 : 1, false, currentText);
                    } else {

                        sprites[8].drawFrame(screenGraphics, 0, 64, 40, 0);

                        sprites[8].drawFrame(screenGraphics, 2, 64, 80, 0);

                        sprites[8].drawFrame(screenGraphics, 4, 36, 116, 0);

                        sprites[8].drawFrame(screenGraphics, 6, 92, 116, 0);

                        if (DataChecker.isValid()) {
                            sprites[8].drawFrame(screenGraphics, 9, 64, 140, 0);
                        }

                        if (menuCursor == 0) {
                            sprites[8].drawFrame(screenGraphics, 1, 64, 40, 0);
                        } else if (menuCursor == 1) {
                            sprites[8].drawFrame(screenGraphics, 3, 64, 80, 0);
                        } else if (menuCursor == 2) {
                            sprites[8].drawFrame(screenGraphics, 5, 36, 116, 0);
                        } else if (menuCursor == 3) {
                            sprites[8].drawFrame(screenGraphics, 7, 92, 116, 0);
                        }
                        else if (menuCursor == 4) {
                            sprites[8].drawFrame(screenGraphics, 10, 64, 140, 0);
                        }

                        sprites[5].setPalette(0);
                        if (hasMap)
                            sprites[5].drawString(screenGraphics, getStringAt(109), 20, 28, 6);
                        else
                            sprites[5].drawString(screenGraphics, getStringAt(256), 20, 28, 6);
                        sprites[5].drawString(screenGraphics, getStringAt(76), 20, 69, 6);

                        sprites[5].drawString(screenGraphics, getStringAt(83), 12, 112, 6);

                        sprites[5].drawString(screenGraphics, getStringAt(82), 73, 112, 6);

                        sprites[5].setPalette(3);

                        if (DataChecker.isValid()) {
                            sprites[5].drawString(screenGraphics, getStringAt(254), 64, 139, 3);
                        }
                    }
                    drawSoftKeys();
                    restoreGraphics();
                    initPending = false;
                }
                GameWorld.drawBuffer();
                if (gameRunning) {
                    drawPrompt(24, menuTimer, titleTextId, promptAnswer == 1 ? 0 : 1, true, currentText);
                } else {

                    sprites[8].drawFrame(screenGraphics, 0, 64, 40, 0);

                    sprites[8].drawFrame(screenGraphics, 2, 64, 80, 0);

                    sprites[8].drawFrame(screenGraphics, 4, 36, 116, 0);

                    sprites[8].drawFrame(screenGraphics, 6, 92, 116, 0);

                    if (DataChecker.isValid()) {
                        sprites[8].drawFrame(screenGraphics, 9, 64, 140, 0);
                    }

                    if (menuCursor == 0) {
                        sprites[8].drawFrame(screenGraphics, 1, 64, 40, 0);
                    } else if (menuCursor == 1) {
                        sprites[8].drawFrame(screenGraphics, 3, 64, 80, 0);
                    } else if (menuCursor == 2) {
                        sprites[8].drawFrame(screenGraphics, 5, 36, 116, 0);
                    } else if (menuCursor == 3) {
                        sprites[8].drawFrame(screenGraphics, 7, 92, 116, 0);
                    }
                    else if (menuCursor == 4) {
                        sprites[8].drawFrame(screenGraphics, 10, 64, 140, 0);
                    }

                    sprites[5].setPalette(0);
                    if (hasMap)
                        sprites[5].drawString(screenGraphics, getStringAt(109), 20, 28, 6);
                    else
                        sprites[5].drawString(screenGraphics, getStringAt(256), 20, 28, 6);
                    sprites[5].drawString(screenGraphics, getStringAt(76), 20, 69, 6);

                    sprites[5].drawString(screenGraphics, getStringAt(83), 12, 112, 6);

                    sprites[5].drawString(screenGraphics, getStringAt(82), 73, 112, 6);

                    sprites[5].setPalette(3);

                    if (DataChecker.isValid()) {
                        sprites[5].drawString(screenGraphics, getStringAt(254), 64, 139, 3);
                    }
                }
                needsRedraw = false;
            }
        }

        if (mode == 4) {
            // Message 4 sets currentScreen to 0.
            currentScreen = 0;
        }
    }


    private void runSettings(int mode)
    {

        if (mode == 0) {
            // Entries 31 (ambient sound), 30 (all sounds), 59 (difficulty), 100 (reset) and 85
            // (info). Entry 100 is removed before a game is started.
            setMenuItems(2, settingsItems, 4);

            setCursor(2, 0, false);

            needsRedraw = true;
            hidePrompt(menuItemCount);
            initPending = true;
            if (!hasMap) markEntryDone(100, true);
        }

        if (mode == 3) {
            savedCursorRows[2] = menuCursor;
            actionPending = false;
        }
        if (mode == 4) {
            currentScreen = 0;
        }
        if (mode == 1) {
            if (fireHeld) {
                fireHeld = false;

                // With lastKey 103 and promptAnswer 1 the save state is reset, slot 3 is written
                // and gameRunning is switched on.
                if ((lastKey == 103) && (promptAnswer == 1)) {
                    GameWorld.resetProgress();

                    GameWorld.writeSaveData(3);
                    showTitle(getStringAt(104));
                    gameRunning = true;
                    menuFirstRow = 0;
                }

                actionPending = false;
            } else {

                moveMenuCursor();

                if (GameWorld.isHeld(0xD04))
                    startTask(16);
                if (GameWorld.isHeld(49184)) {
                    // Entry 100 opens prompt 103. Entries 30 and 31 toggle their sound flag, and
                    // 31 restarts task 0 when switched on. Entry 59 opens the difficulty screen
                    // and 85 the info screen.
                    if ((menuItems[menuCursor] & 0xFFFFFFF) == 100) {
                        startTask(15);
                        actionTimer = 2;
                        GameWorld.loadLevel(103, 0, false);
                        // Level select returns to screen 9 when returnScreen is 9.
                        returnScreen = 9;
                        actionPending = true;
                    }
                    else if ((menuItems[menuCursor] & 0xFFFFFFF) == 30)
                    {
                        allSoundsOn = !allSoundsOn;
                        if (allSoundsOn) {
                            stopSound();
                        }
                        startTask(15);
                        needsRedraw = true;
                    }
                    else if ((menuItems[menuCursor] & 0xFFFFFFF) == 31)
                    {
                        ambientSoundOn = !ambientSoundOn;
                        needsRedraw = true;
                        stopSound();
                        if (ambientSoundOn) {
                            startTask(0);
                        }
                    }
                    else if ((menuItems[menuCursor] & 0xFFFFFFF) == 59) {
                        startTask(15);
                        actionTimer = 4;
                        nextScreen = 13;
                        returnScreen = 9;
                    } else if ((menuItems[menuCursor] & 0xFFFFFFF) == 85) {
                        startTask(15);
                        actionTimer = 4;
                        nextScreen = 21;
                    }
                }
                else if (GameWorld.isHeld(65536)) {
                    startTask(14);

                    actionTimer = 4;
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
                if (currentScreen == 3) promptAnswer = 1; else promptAnswer = 0;
            }
            if ((!needsRedraw) && (!canResume)) {
                return;
            }

            if (initPending) {
                useBackBuffer();

                if ((gameRunning) && (lastKey == -1)) {
                    sprites[2].setPalette(1);
                    sprites[2].drawFrame(screenGraphics, 0, 0, 64, 80, 0);
                }
                drawTopBar();
                if (gameRunning) {

                    if (lastKey == -1) {
                        indexTable = sprites[5].wrapText(currentText, 140, 0);
                        sprites[5].setPalette(0);
                        sprites[5].drawWrappedText(screenGraphics, currentText, indexTable, 64, 85, 0, 999, 17);
                    } else {

                        if (cachedMenuState != titleTextId + 16) this.openPrompt(this.titleTextId);
                        drawPrompt(24, 35, titleTextId, promptAnswer == 1 ? 0 : 1, false, currentText);
                    }
                }
                else {
                    sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                    sprites[5].drawString(screenGraphics, getStringAt(82), 64, 5, 3);
                    drawMenuAt(63, 42, true);
                }

                restoreGraphics();
                initPending = false;
            }

            GameWorld.drawBuffer();

            if (gameRunning) {
                drawPrompt(24, 35, titleTextId, promptAnswer == 1 ? 0 : 1, true, currentText);
            }
            else {
                drawMenuAt(63, 42, false);
            }
            needsRedraw = false;
        }
    }


    /**
     * Version text: string 238 with %s0 replaced by the MIDlet-Version property. It is wrapped to
     * 123 pixels and paged seven lines at a time.
     */
    private static void runVersionScreen(int mode)
    {
        if (mode == 0)
        {
            setCursor(-1, 2, false);

            currentText = getStringAt(238);
            currentText = formatString(currentText, midlet.getAppProperty("MIDlet-Version"));
            indexTable = sprites[4].wrapText(currentText, 123, 0);
            pageIndex = 0;
            // pageCount is the last page index, not the number of pages. For example, 15 lines
            // give 14 / 7 = 2, so pages show as 1/3 to 3/3, and 14 lines two pages.
            pageCount = ((indexTable[0] - 1) / 7);

            needsRedraw = true;
            initPending = true;
        }
        if (mode == 1) {
            // 0x1010 is the left mask and 0x2040 the right one. Pages wrap at both ends, and back
            // returns to the main menu.
            if (GameWorld.isHeld(0x1010)) {
                startTask(16);
                initPending = true;
                needsRedraw = true;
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
                sprites[5].drawString(screenGraphics, getStringAt(83), 64, 5, 3);

                sprites[4].setPalette(0);
                sprites[4].setSpacing(2);
                // Lines pageIndex * 7 to pageIndex * 7 + 6 are drawn, with 2 pixels of spacing.
                sprites[4].drawWrappedText(screenGraphics, currentText, indexTable, 64, 80, pageIndex * 7, 7, 3);

                sprites[5].drawString(screenGraphics,
                        "" + (pageIndex + 1) + "/" + (pageCount + 1), 64, 140, 3);

                sprites[9].drawFrame(screenGraphics, 9, 90, 142, 3);

                sprites[9].drawFrame(screenGraphics, 8, 38, 142, 3);

                restoreGraphics();
                needsRedraw = false;
            }

            GameWorld.drawBuffer();
        }
        if (mode == 3) {
            pageIndex = 0;
        }
    }


    /**
     * Same pages as the version screen, but back returns to the pause settings. It redraws the
     * whole screen on each redraw instead of using the back buffer.
     */
    private static void runAboutScreen(int mode)
    {
        if (mode == 0)
        {
            setCursor(-1, 2, false);

            currentText = getStringAt(238);
            currentText = formatString(currentText, midlet.getAppProperty("MIDlet-Version"));
            indexTable = sprites[4].wrapText(currentText, 123, 0);
            pageCount = ((indexTable[0] - 1) / 7);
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
            sprites[5].drawString(screenGraphics, getStringAt(83), 64, 5, 3);

            sprites[4].drawWrappedText(screenGraphics, currentText, indexTable, 64, 80, pageIndex * 7, 7, 3);

            sprites[5].drawString(screenGraphics,
                    "" + (pageIndex + 1) + "/" + (pageCount + 1), 64, 140, 3);

            needsRedraw = false;

            sprites[9].drawFrame(screenGraphics, 8, 34, 140, 3);

            sprites[9].drawFrame(screenGraphics, 9, 94, 140, 3);

            needsRedraw = false;
        }
    }


    private void runDifficultySelect(int mode)
    {
        if (mode == 0) {
            // Rows 0 to 2 are difficulty strings 60 to 62. The cursor starts on the last confirmed
            // difficulty.
            setMenuItems(-1, this.difficultyItems, 4);

            // With optionLevel below 1 entry 61 is marked, and below 2 entry 62 as well, both with
            // false.
            if (optionLevel < 4) {
                if (optionLevel < 1) markEntryDone(61, false);
                if (optionLevel < 2) markEntryDone(62, false);
            }

            // Cursor starts at the last confirmed row, saved in difficulty on confirm.
            menuCursor = difficulty;
            setCursor(2, 0, false);

            needsRedraw = true;
            hidePrompt(menuItemCount);
            initPending = true;
        }

        if (mode == 1) {
            moveMenuCursor();

            if (GameWorld.isHeld(0xD04))
                startTask(16);
            if (GameWorld.isHeld(49184)) {
                // Confirm stores the row as the difficulty and writes save slots 2 and 1.
                difficulty = menuCursor;
                startTask(15);
                actionTimer = 4;

                // Opened from settings (returnScreen 9) it returns there; otherwise it queues action 4
                // towards screen 20 and makes 13 the return screen.
                if (returnScreen == 9) nextScreen = 9; else {
                    actionTimer = 0;
                    nextScreen = 20;
                    phase = 1;
                    returnScreen = 13;
                    queueAction(4);
                }

                // Picking row optionLevel on the last level with bestLevel 7 starts over from
                // level 0 with only the first level unlocked.
                if ((levelNumber == 6) && (menuCursor == optionLevel) && (bestLevel == 7)) {

                    bestLevel = levelNumber = continueLevel = 0;
                    unlockedLevels = 1;
                    for (int i = 1; i < enabledFlags.length; i++) enabledFlags[i] = false;
                }

                // Picking row optionLevel (other than row 0) resumes at bestLevel and clears the
                // flags above it.
                if ((menuCursor == optionLevel) && (menuCursor != 0)) {
                    continueLevel = levelNumber = bestLevel;
                    for (int i = bestLevel + 1; i < enabledFlags.length; i++) enabledFlags[i] = false;
                }

                // A row below optionLevel re-enables every flag from index 1.
                if (menuCursor < optionLevel)
                    for (int i = 1; i < enabledFlags.length; i++) enabledFlags[i] = true;
                GameWorld.writeSaveData(2);
                GameWorld.writeSaveData(1);
            }
            else if (GameWorld.isHeld(65536)) {
                startTask(14);

                actionTimer = 4;
                // Back returns to whichever screen returnScreen names: 6, 9 or 13.
                nextScreen = returnScreen;
            }
            GameWorld.handleState(true);
        }

        if (mode == 2) {
            if ((!needsRedraw) && (!canResume)) return;
            if (initPending) {
                useBackBuffer();

                drawTopBar();

                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawString(screenGraphics, getStringAt(59), 64, 5, 3);
                drawMenuAt(63, 47, true);

                restoreGraphics();
                initPending = false;
            }

            GameWorld.drawBuffer();
            drawMenuAt(63, 47, false);

            needsRedraw = false;
        }
    }


    private void runPauseMenu(int msgId) {
        if (msgId == 0) {
            // The cursor comes from savedCursorRows[3]. From the game it starts at the top, and
            // from the pause settings it lands on row 0 or 1 depending on URL-SUPPORT.
            setMenuItems(3, pauseMenuItems, 4);
            if (!hasSaveData()) {
                markEntryDone(0x0000_00f9, true);
            }
            setCursor(2, 0, false);
            needsRedraw = true;
            skipDraw = false;
            if (previousScreen == 20) {
                menuFirstRow = 0;
                menuCursor = 0;
            }
            if (previousScreen == 15) {
                String str = midlet.getAppProperty("URL-SUPPORT");
                if (str.equals("0")) {
                    menuCursor = 0;
                } else {
                    menuCursor = 1;
                }
            }
            hidePrompt(menuItemCount);
            // Sounds 0 to 4 stop while paused.
            if (isSoundPlaying() && currentSoundIndex <= 4) {
                stopSound();
            }
            initPending = true;
            String str = midlet.getAppProperty("URL-SUPPORT");
            if (str.equals("0")) {
                markEntryDone(0x0000_0070, true);
            }
        }

        if (msgId == 3) {
            Animator.freeBuffer(0);
            inMenu = true;
            if (dialog != null) {
                dialog.needsRepaint = true;
            }
            actionPending = false;
        }
        if (msgId == 4) {
            promptAnswer = 0;
        }

        if (msgId == 1) {
            if (fireHeld) {
                fireHeld = false;
                // These lastKey values match the first argument given to GameWorld.loadLevel in
                // the selection branch below. With promptAnswer 1, each one carries out the
                // action chosen there.
                if (lastKey == 113 && promptAnswer == 1) {
                    skipDraw = true;
                    phase = 2;
                    nextScreen = 6;
                    queueAction(0x0000_0004);
                    return;
                }
                // Prompt 40 answered yes waits 1.2 seconds, stops sound and destroys the app.
                if (lastKey == 40 && promptAnswer == 1) {
                    try {
                        Thread.sleep(1200L);
                    } catch (Exception exception) {}
                    stopSound();
                    GloftMC4M.app.destroyApp(true);
                    return;
                }
                // Prompt 42 answered yes restarts the level: entry 111 restores with true, and 249
                // restores with false. It then re-enters the game.
                if (lastKey == 42 && promptAnswer == 1) {
                    if (!hasSaveData()) {
                        deathFlag = true;
                    }
                    // the low 28 bits hold the menu entry's id
                    if ((menuItems[menuCursor] & 0xfffffff) == 111) {
                        GameWorld.restoreLevel(true);
                        skipDraw = true;
                    } else {
                        GameWorld.restoreLevel(false);
                    }
                    if ((menuItems[menuCursor] & 0xfffffff) == 249) {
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
                    // Entry 112 passes the URL-SUPPORT property to platformRequest. Failures are
                    // ignored.
                    if ((menuItems[menuCursor] & 0xfffffff) == 112) {
                        try {
                            String str1;
                            if ((str1 = GloftMC4M.app.getAppProperty("URL-SUPPORT")) != null) {
                                midlet.platformRequest(str1);
                            }
                        } catch (Exception exception) {}
                    } else if ((menuItems[menuCursor] & 0xfffffff) == 111 || (menuItems[menuCursor] & 0xfffffff) == 249) {
                        actionTimer = 2;
                        GameWorld.loadLevel(42, 0, false);
                    } else if ((menuItems[menuCursor] & 0xfffffff) == 82) {
                        actionTimer = 4;
                        nextScreen = 15;
                    } else if ((menuItems[menuCursor] & 0xfffffff) == 83) {
                        actionTimer = 4;
                        nextScreen = 19;
                    } else if ((menuItems[menuCursor] & 0xfffffff) == 73) {
                        actionTimer = 2;
                        GameWorld.loadLevel(113, 0, false);
                    } else if ((menuItems[menuCursor] & 0xfffffff) == 87) {
                        actionTimer = 2;
                        GameWorld.loadLevel(40, 0, false);
                    }
                } else if (GameWorld.isHeld(0x0001_0000)) {
                    startTask(14);
                    actionTimer = 4;
                    // Back returns to the game and shows the hint again, or re-enters this menu
                    // while a prompt is pending.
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
        if (msgId == 2) {
            if (previousScreen == 20 && currentScreen == 14 && errorShown) {
                if (++fadeAlpha <= 3) {
                    screenGraphics.setColor(0);
                    setCurrentClip(0, 0, 128, 160);
                    fillRect(screenGraphics, 0, 0, 128, 160);
                    return;
                }
            }
            errorShown = false;
            fadeAlpha = 0;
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
                // Each of the 160 rows steps the channels by a 16.16 fraction. Red goes from 42 to
                // about 98, green from 76 to 125 and blue from 119 to 150. setColor ignores the
                // top byte.
                for (int b = 0; b <= 159; b++) {
                    screenGraphics.setColor(0xff000000 | k >> 16 << 16 | m >> 16 << 8 | n >> 16);
                    drawLineCurrent(0, b, 127, b);
                    k += 23081;
                    m += 20196;
                    n += 12777;
                }
                if (gameRunning) {
                    if (cachedMenuState != 16 + titleTextId) {
                        openPrompt(titleTextId);
                    }
                    drawPrompt(24, 100, titleTextId, (promptAnswer == 1) ? 0 : 1, false, currentText);
                } else if (queuedScreen == -1) {
                    drawMenuAt(63, 47, true);
                }
                drawSoftKeys();
                initPending = false;
            }
            drawTopBar();

            if (gameRunning) {
                if (cachedMenuState != 16 + titleTextId) {
                    openPrompt(titleTextId);
                }
                drawPrompt(24, 100, titleTextId, (promptAnswer == 1) ? 0 : 1, false, currentText);
            }
            if (gameRunning) {
                drawPrompt(24, 100, titleTextId, (promptAnswer == 1) ? 0 : 1, true, currentText);
            } else {
                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawString(screenGraphics, getStringAt(108), 64, 5, 3);
                drawMenu(63, 42, false, true);
            }
            needsRedraw = false;
        }
    }


    /**
     * Info screen: string 154 with the version inserted, wrapped to the screen width less 20 and
     * paged seven lines at a time.
     */
    private static void updateInfoScreen(int msgId) {
        long l;
        if (msgId == 0) {
            setCursor(-1, 2, false);
            currentText = formatString(getStringAt(154), midlet.getAppProperty("MIDlet-Version"));
            indexTable = sprites[4].wrapText(currentText, screenWidth - 20, 0);
            // There are 7 lines per page, so 10 wrapped lines give 9/7+1 = 2 pages and 7 lines
            // one. The page index steps through the text 7 lines at a time when drawn.
            infoPageCount = (indexTable[0] - 1) / 7 + 1;
            fontIndex = screenHeight - 32;
            scrollStep = 2;
            needsRedraw = true;
            GameWorld.createBuffer();
            initPending = true;
        }
        if (msgId == 4) {
            GameWorld.resetCounters();
            scrollStep = 2;
        }
        if (msgId == 1) {
            // Task 0 is restarted at most once a second while this screen is up.
            if ((l = System.currentTimeMillis()) - lastBlinkTime > 1000L) {
                startTask(0);
                lastBlinkTime = l;
            }
            // Reached from the ending, the pause key goes on to the ending screen 26 when
            // DataChecker.isAvailable(), otherwise to the main menu. From elsewhere, back returns
            // to the settings.
            if (currentScreen == 21 && previousScreen == 26) {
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
                if (--infoPage < 0) {
                    infoPage = infoPageCount - 1;
                }
                initPending = true;
            } else if (GameWorld.isHeld(8256)) {
                startTask(16);
                needsRedraw = true;
                if (++infoPage > infoPageCount - 1) {
                    infoPage = 0;
                }
                initPending = true;
            } else if (GameWorld.isFlagSet(2304)) {
                scrollStep = 4;
            } else {
                scrollStep = 2;
            }
            // The scroll value moves by scrollStep until it passes 160 - lines * lineHeight - 230
            // and then restarts at screenHeight - 32. With 13-pixel lines and 20 lines it runs
            // from 128 down to -330.
            int i = sprites[4].getLineHeight() + sprites[4].getLineGap() + 1;
            if (fontIndex > 160 - i * indexTable[0] - 230) {
                fontIndex -= scrollStep;
            } else {
                fontIndex = screenHeight - 32;
            }
        }
        if (msgId == 2) {
            if (!needsRedraw && !canResume) {
                return;
            }
            if (initPending) {
                useBackBuffer();
                drawTopBar();
                sprites[9].drawFrame(screenGraphics, 10, 64, 0, 0);
                sprites[5].drawString(screenGraphics, getStringAt(85), 64, 5, 3);
                indexTable = sprites[4].wrapText(currentText, 108, 0);
                restoreGraphics();
                initPending = false;
            }
            GameWorld.drawBuffer();
            sprites[4].setPalette(1);
            sprites[4].setLineSpacing(1);
            sprites[4].drawWrappedText(screenGraphics, currentText, indexTable, 64, 80, infoPage * 7, 7, 3);
            sprites[5].setPalette(0);
            sprites[5].drawString(screenGraphics, "" + (infoPage + 1) + "/" + infoPageCount, 64, 140, 3);
            sprites[9].drawFrame(screenGraphics, 9, 94, 140, 3);
            sprites[9].drawFrame(screenGraphics, 8, 34, 140, 3);
            needsRedraw = false;
        }
        if (msgId == 3) {
            infoPage = 0;
        }
    }


    private void hidePrompt(int rows) {
        // A row count of 4 gives 140. That value never equals 16 plus a level index below 124, so
        // the next selection draw always reinitialises. State 0 makes drawPrompt draw nothing
        // and return false.
        cachedMenuState = 60 + rows * 20;
        promptState = 0;
    }


    private void openPrompt(int textId) {
        // State 2 lets drawPrompt run once it is called. It moves the state to 4, and the same
        // level is not set up again while cachedMenuState still equals 16+level.
        cachedMenuState = textId + 16;
        promptState = 2;
    }


    /**
     * x, y and textId are not read. One call with highlight false draws the frames, text and soft
     * keys; one with highlight true draws the animated highlight.
     */
    private static boolean drawPrompt(int x, int y, int textId, int choice, boolean highlight, String text) {
        switch (promptState) {
            case 2:
            case 3:
            case 4:
                if (menuList != null) {
                    menuList.update(animTick);
                }
                if (highlight == false) {
                    sprites[9].drawFrame(screenGraphics, 1, 0, 64, 40, 0);
                    for (int b = 0; b < mapLayout[0].length; b++) {
                        sprites[9].drawFrame(screenGraphics, mapLayout[0][b], 0, 64, (b == 0) ? 80 : 110, 0);
                    }
                }
                if (highlight) {
                    if (menuList == null) {
                        menuList = new Animator(sprites[9], 0, 0);
                    }
                    menuList.setAnimation((choice == 0) ? 6 : 4, -1);
                    menuList.setPosition(64, (choice == 0) ? 80 : 110);
                    // A plain message (lastKey -1) draws no highlight and no option strings.
                    if (lastKey != -1) {
                        menuList.draw();
                    }
                    // The highlight is reset to mapLayout[ammo][choice] once its animation ends or
                    // another one is playing.
                    if (menuList.isFinished() || menuList.getAnimation() != mapLayout[ammo][choice]) {
                        menuList.setAnimation(mapLayout[ammo][choice], -1);
                    }
                }
                if (highlight == false) {
                    sprites[5].setPalette(0);
                    sprites[5].setLineSpacing(1);
                    sprites[5].drawWrappedText(screenGraphics, text, indexTable, 64, 40, 0, 100, 3);
                    drawSoftKeys();
                }
                if (lastKey != -1) {
                    // Palette 4 marks the option that matches promptAnswer, and the other option
                    // uses palette 0.
                    sprites[5].setPalette((promptAnswer == 1) ? 4 : 0);
                    // Options are strings 6 (upper row, y 80) and 7 (lower row, y 110).
                    sprites[5].drawString(screenGraphics, getStringAt(6), 64, 80, 3);
                    sprites[5].setPalette((promptAnswer == 0) ? 4 : 0);
                    sprites[5].drawString(screenGraphics, getStringAt(7), 64, 110, 3);
                }
                promptState = 4;
                return true;
        }
        return false;
    }


    public static boolean isBlinkOn() {
        // Bit 9 of the clock flips every 512 ms, so blinking items show for about half a second
        // and hide for as long.
        if ((System.currentTimeMillis() & 512L) != 0L) {
            return true;
        }
        return false;
    }


    private void runPauseSettings(int msgId) {
        if (msgId == 0) {
            setMenuItems(2, pauseSettingsItems, 4);
            // The pause settings list drops entries 100 and 59, leaving the two sound toggles.
            markEntryDone(100, true);
            markEntryDone(59, true);
            setCursor(2, 0, false);
            needsRedraw = true;
            hidePrompt(menuItemCount);
            initPending = true;
            menuCursor = 0;
        }
        if (msgId == 3) {
            // The settings cursor row is kept in savedCursorRows[2] when the screen leaves.
            savedCursorRows[2] = menuCursor;
        }
        if (msgId == 1) {
            moveMenuCursor();
            if (GameWorld.isHeld(3332)) {
                startTask(16);
            }
            if (GameWorld.isHeld(49184)) {
                // Entry 31 toggles ambient sound and restarts task 4 when on. Entry 30 toggles all
                // sounds, and 83 opens the about screen.
                if ((menuItems[menuCursor] & 0xfffffff) == 31) {
                    ambientSoundOn = !ambientSoundOn;
                    needsRedraw = true;
                    stopSound();
                    if (ambientSoundOn) {
                        startTask(4);
                    }
                } else if ((menuItems[menuCursor] & 0xfffffff) == 30) {
                    allSoundsOn = !allSoundsOn;
                    if (allSoundsOn) {
                        stopSound();
                    }
                    startTask(15);
                    needsRedraw = true;
                } else if ((menuItems[menuCursor] & 0xfffffff) == 83) {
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
        if (msgId == 2) {
            if (!needsRedraw && !canResume) {
                return;
            }
            // On a resume only the top bar is redrawn this frame.
            if (canResume) {
                drawTopBar();
                return;
            }
            drawTopBar();
            if (initPending) {
                // The static layer is drawn into Animator buffer 0 and copied to the screen each
                // frame.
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
            screenGraphics.drawImage(Animator.getBufferImage(0), 0, 0, 0);
            drawMenuAt(63, 47, false);
            needsRedraw = false;
        }
    }


    /**
     * Must be paired with restoreGraphics. A second call before restoring would lose the screen
     * Graphics.
     */
    private static void useBackBuffer() {
        bufferGraphics = screenGraphics;
        screenGraphics = backBuffer;
    }


    private static void restoreGraphics() {
        screenGraphics = bufferGraphics;
        bufferGraphics = null;
    }


    private void runLevelList(int msgId) {
        if (msgId == 0) {
            int b1;
            menuStringIds = levelListItems;
            menuItemCount = levelListItems.length;
            menuLabelId = 47;
            // menuItems must be at least as long as levelListItems.
            for (b1 = 0; b1 < menuItemCount; b1++) {
                // The rows are level strings 48 to 54.
                menuItems[b1] = levelListItems[b1];
            }
            setVisibleRows(-1, 4);
            setCursor(2, 0, false);
            needsRedraw = true;
            GameWorld.createBuffer();
            initPending = true;
        }
        if (msgId == 1) {
            if (fireHeld) {
                fireHeld = false;
            }
            moveMenuCursor();
            if (GameWorld.isHeld(3332)) {
                startTask(16);
            }
            int b = 0;
            // Every input tick, each entry whose enabledFlags slot is false is marked again.
            // enabledFlags must cover every levelListItems entry.
            while (b < levelListItems.length) {
                // Locked levels are greyed again on every tick, so a level is selectable only
                // while its enabledFlags slot is true.
                if (!enabledFlags[b]) {
                    markEntryDone(levelListItems[b], false);
                }
                b++;
            }
            if (GameWorld.isHeld(49184)) {
                startTask(15);
                // The chosen row is kept in levelNumber before the queued switch to screen 20.
                levelNumber = menuCursor;
                nextScreen = 20;
                phase = 1;
                queueAction(0x0000_0004);
            } else if (GameWorld.isHeld(0x0001_0000)) {
                startTask(14);
                queueAction(0x0000_0007);
            }
            GameWorld.handleState(true);
        }
        if (msgId == 2) {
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


    GameCanvas(Object midletObject, Object displayObject) {
        super();
        instance = this;
        // -1 means no key code held.
        heldKeyCode = -1;
        // paint stays disabled until run() starts and clears painting.
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Enters full screen and asks the display to show this canvas.
        enterFullScreen();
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

        lastFrameTime = idleStart = System.currentTimeMillis();
        currentScreen = 1;
        // A value of -1 means no screen is active and no action is queued. queuedScreen -1 is
        // also tested when the main screen is painted.
        previousScreen = -1;
        queuedScreen = -1;
        actionQueued = false;
        pendingRedraw = true;
        frameTicks = 0;
        elapsedTicks = 0;
    }


    public void hideNotify() {
        // Pauses the loop, sends message 5 to the current screen and stops any sound.
        pauseGame();
        processMessage(5);
        stopSound();
        stopSound();
    }


    public void showNotify() {
        // Resumes timing, forces a full rebuild, sends message 4 and stops any sound.
        resumeGame();
        needsRedraw = true;
        initPending = true;
        justResumed = true;
        processMessage(4);
        stopSound();
    }


    /**
     * Needs the level pack open. Chunk 0 becomes mapData and chunk 1 is parsed into
     * animationFrames.
     */
    static void loadLevelData() {
        if (moveSpeeds != null) {
            moveSpeeds = null;
        }
        if (mapData != null) {
            mapData = null;
        }
        moveSpeeds = new int[11];
        Animator.setBounds(128, 160, 11, 11);
        GameWorld.setState(0);
        mapData = readChunk(0);
        byte[] data = readChunk(1);
        int pos = 0;
        pos++;
        short numMaps;
        // Header: one byte with the map count. Each map then has a 16-bit little-endian value, an
        // entry count byte and two skipped bytes.
        animationFrames = new byte[numMaps = (short) data[0]][][];
        levelOffsets = new short[numMaps];
        for (int i = 0; i < numMaps; i++) {
            levelOffsets[i] = (short) ((0xFF & data[pos]) + ((0xFF & data[pos + 1]) << 8));
            pos += 2;
            byte numLevels;
            numLevels = data[pos++];
            pos += 2;
            animationFrames[i] = new byte[numLevels][];
            int[] offsets = new int[numLevels];
            for (int j = 0; j < numLevels; j++) {
                int start = pos;
                // Each entry starts with a type byte and one more byte. Types 2 and 3 carry two
                // extra bytes, and a 16-bit parameter count follows.
                byte paramType = data[pos++];
                pos++;
                switch(paramType) {

                    case 2:
                        pos += 2;
                        break;

                    case 3:
                        pos += 2;
                        break;

                    default:
                        break;
                }
                short numParams;
                numParams = (short) ((0xFF & data[pos]) + ((0xFF & data[pos + 1]) << 8));
                pos += 2;
                int paramsStart = pos;
                for (int k = 0; k < numParams; k++) {
                    // Each parameter has two bytes and a count of sub-parameters. Each
                    // sub-parameter's size depends on its code, so the parser can step over it
                    // without reading it.
                    pos += 2;
                    byte numArrayParams = data[pos++];
                    for (int l = 0; l < numArrayParams; l++) {
                        byte arrayParam;
                        // Codes of 100 or more take GameWorld.getTableValue(code) bytes.
                        if ((arrayParam = data[pos++]) >= 100) {
                            (new StringBuffer()).append("READING CUSTOM PARAM").append(arrayParam).append(" ").append(GameWorld.getTableValue(arrayParam));
                            pos += GameWorld.getTableValue(arrayParam);
                            continue;
                        }
                        switch(arrayParam) {

                            // Codes 11, 12, 21, 31 and 41 take 4 bytes, 22, 32 and 42 take 1, and
                            // 23, 24, 25, 43 and 44 take 4.
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                pos += 2;
                                pos += 2;
                                break;

                            case 22:
                            case 32:
                            case 42:
                                pos++;
                                break;

                            case 23:
                            case 24:
                            case 25:
                            case 43:
                            case 44:
                                pos += 4;
                                break;

                            case 34:
                            case 35:
                            case 36:
                                // Codes 34, 35 and 36 take 4, 6 and 8 bytes. Codes 37, 38 and 39
                                // take 2, 4 and 6.
                                pos += ((arrayParam - 34) % 3 + 1 << 1) + 2;
                                break;

                            case 37:
                            case 38:
                            case 39:
                                pos += (arrayParam - 34) % 3 + 1 << 1;
                                break;

                            default:
                                break;
                        }
                    }

                }

                // Запись копируется целиком, в два последних байта кладётся смещение начала параметров
                int n = pos - start;
                animationFrames[i][j] = new byte[n + 2];
                offsets[j] = paramsStart - start;
                System.arraycopy(data, start, animationFrames[i][j], 0, n);
                animationFrames[i][j][n] = (byte) offsets[j];
                animationFrames[i][j][n + 1] = (byte) (offsets[j] >> 8);

            }

        }

    }


    /**
     * Needs moveSpeeds from loadLevelData, itemDefs[0] from initPlayers and the level pack open
     * for chunks 2 to 4.
     */
    static void initScreen() {
        // Хардкод размеров
        int flag = 0;
        // flag and isSpecial both come from levelCodes[levelNumber] being 1. This method needs
        // moveSpeeds from loadLevelData and itemDefs[0] from initPlayers.
        if (levelCodes[levelNumber] == 1) {
            flag = 1;
        }
        int mode;
        boolean isSpecial;
        switch(mode = levelCodes[levelNumber]) {

            case 1:
                isSpecial = true;
                break;

            default:
                isSpecial = false;
                break;

        }

        if (isSpecial) {
            Animator.loadSprite(0, readChunk(3), readChunk(4), null, itemDefs[0], true, 16, flag, 0);
            Animator.setPosition(0, 0, 0);
        } else {
            Animator.loadSpriteMode(0, readChunk(3), readChunk(4), null, itemDefs[0], 0, 16, flag, 0);
            Animator.setPosition(0, 0, 0);
        }

        // A 440 by 330 pixel map gives 40 by 30 tiles and 1200 tiles in all, with the camera
        // moving from 0 to 312 across and 0 to 170 down.
        moveSpeeds[2] = Animator.getWidth(0);
        moveSpeeds[3] = Animator.getHeight(0);
        moveSpeeds[5] = Animator.getWidth(0);
        moveSpeeds[6] = Animator.getHeight(0);
        moveSpeeds[0] = moveSpeeds[2] / 11;
        moveSpeeds[1] = moveSpeeds[3] / 11;
        moveSpeeds[4] = moveSpeeds[0] * moveSpeeds[1];
        moveSpeeds[7] = moveSpeeds[9] = 0;
        moveSpeeds[8] = moveSpeeds[2] - 128;
        moveSpeeds[10] = moveSpeeds[3] - 160;
        levelData = readChunk(2);
    }


    /**
     * Needs the level pack open. The tile sheet is chunk 0, bound to a channel when matchesCode
     * finds row 0 under "/10". Level 1 uses frame set 1 and mode 1.
     */
    static void initPlayers() {
        if (itemDefs != null) {
            itemDefs = null;
        }
        (itemDefs = new Sprite[1])[0] = new Sprite();
        if (matchesCode(0, "/10")) {
            int index;
            if ((index = GameWorld.findEntry(0, "/10")) != -1) {
                itemDefs[0] = createSprite(0, 2, false, false);
                Sprite.setOffset(index, channelBindings[index][2]);
                itemDefs[0].setBinding(index);
            }
        } else if (levelNumber == 1) {
            itemDefs[0] = createSprite(0, 2, true, false);
        } else {
            itemDefs[0] = createSprite(0, 1, true, false);
        }
        if (levelNumber == 1) {
            itemDefs[0].setMode(1);
        } else {
            itemDefs[0].setMode(0);
        }
    }


    public static void updateCamera() {
        int speed;
        int targetX;
        int targetY;
        int desiredX;
        int desiredY;
        int dx;
        int dy;
        switch(cameraState) {
            case 0:
                {
                    // State 0 places the player at the screen centre (64, 80) at once.
                    targetX = (player.posX >> 8) - 64;
                    targetY = (player.posY >> 8) - 80;
                    cameraX2 = targetX;
                    cameraY2 = targetY;
                    GameWorld.setState(1);
                    GameWorld.clearRect(cellTable);
                    break;
                }

            case 1:
                {
                    // State 1 keeps the player 32 pixels from the left edge and 112 from the top,
                    // or 96 from the left when flag 1 is set. Riding types 6 and 13 look further
                    // ahead while moving.
                    targetX = (player.posX >> 8) - 32;
                    targetY = (player.posY >> 8) - 112;
                    if ((player.flags & 1) != 0) {
                        targetX = (player.posX >> 8) - 96;
                    }
                    speed = 5;
                    if (player.type == 6 || player.type == 13) {
                        switch(player.variant) {
                            case 2:
                                if (GameWorld.isFlagSet(4112)) {
                                    targetX = (player.posX >> 8) - 112;
                                    speed = 4;
                                }
                                break;

                            case 4:
                                if (GameWorld.isFlagSet(8256)) {
                                    targetX = (player.posX >> 8) - 16;
                                    speed = 4;
                                }
                                break;

                        }
                    }
                    dx = targetX - cameraX2;
                    dy = targetY - cameraY2;
                    // Horizontal following happens only for these player types, conditions or the
                    // lock timer. An active dialog stops it, and vertical following always runs at
                    // speed 5.
                    if (GameWorld.isFlagSet(13018) || player.holder != null || player.type == 6 || player.type == 13 || player.type == 11 && activeEntityGroup == null || player.type == 24 || player.type == 25 || player.type == 59 || player.type == 29 || cameraLockTimer > 0) {
                        if (dialog != null && dialog.isActive()) {
                            speed = 0;
                        }
                        if (!cameraLocked || activeEntityGroup == null || player.isIdle()) {
                            cameraX2 += GameWorld.clampSpeed(dx, speed);
                        }
                    }
                    if (--cameraLockTimer < 0) {
                        cameraLockTimer = 0;
                    }
                    cameraY2 += GameWorld.clampSpeed(dy, 5);
                    break;
                }

            case 3:
            case 4:
            case 6:
                {
                    // States 3 and 4 keep the player 64 pixels from the left; state 3 puts it 144
                    // from the top and states 4 and 6 put it 80 from the top. Non-zero bossDefeats
                    // or bossStage replace these offsets.
                    int offY = 144;
                    int offX = 64;
                    if (cameraState == 6) {
                        offY = 80;
                        offX = 64;
                    } else if (cameraState == 4) {
                        offY = 80;
                    }
                    if (bossDefeats != 0) {
                        offY = bossDefeats;
                    }
                    if (bossStage != 0) {
                        offX = bossStage;
                    }
                    desiredX = (player.posX >> 8) - offX;
                    desiredY = (player.posY >> 8) - offY;
                    if (player.type == 72) {
                        desiredX += 32;
                    }
                    int dxRemain = desiredX - cameraX2;
                    int dyRemain = desiredY - cameraY2;
                    cameraX2 += GameWorld.clampSpeed(dxRemain, 16);
                    cameraY2 += GameWorld.clampSpeed(dyRemain, 15);
                    break;
                }

            case 8:
                if (activeWeapon != null) {
                    targetX = (activeWeapon.posX >> 8) - 64;
                    targetY = (activeWeapon.posY >> 8) - 80;
                    dx = targetX - cameraX2;
                    dy = targetY - cameraY2;
                    cameraX2 += GameWorld.clampSpeed(dx, followSpeed);
                    cameraY2 += GameWorld.clampSpeed(dy, followSpeed);
                    // Arrival means both gaps are under followSpeed. The state then changes to
                    // arrivedFlag and the weapon is dropped.
                    if (Math.abs(dx = targetX - cameraX2) < followSpeed && Math.abs(dy = targetY - cameraY2) < followSpeed) {
                        if (activeWeapon.type == 0) {
                            arrivedFlag = 1;
                        }
                        if (arrivedFlag == 1) {
                            cameraLockTimer = 32;
                        }
                        GameWorld.setState(arrivedFlag);
                        if (activeWeapon != null) {
                            activeWeapon = null;
                        }
                    }
                }
                break;

            case 9:
                if (activeWeapon != null) {
                    // State 9 follows the weapon sideways only, 40 pixels from the left edge.
                    desiredX = (activeWeapon.posX >> 8) - 40 - cameraX2;
                    cameraX2 += GameWorld.clampSpeed(desiredX, followSpeed);
                }
                break;

            case 10:
                {
                    desiredY = (player.posY >> 8) - 120 - cameraY2;
                    // State 10 scrolls 7 pixels a tick (1792 >> 8) in the facing direction. A slow
                    // player with |speedX| under 1024 is matched instead.
                    speed = 1792;
                    if (player.isFacingLeft()) {
                        speed = -1792;
                    }
                    if (1024 > Math.abs(player.speedX)) {
                        speed = player.speedX;
                    }
                    if (playerDead) {
                        speed /= playerLevel;
                    }
                    cameraX2 += speed >> 8;
                    cameraY2 += GameWorld.clampSpeed(desiredY, 5);
                    break;
                }

        }
        clipLeft = moveSpeeds[7];
        clipTop = moveSpeeds[9];
        clipRight = moveSpeeds[8];
        bottomBound = moveSpeeds[10];
        // States 2, 6 and 8 ignore cellTable and use the map limits alone.
        if (cameraState != 2 && cameraState != 6 && cameraState != 8) {
            if (cellTable[0] != 0) {
                clipLeft = clamp(cellTable[0], moveSpeeds[7], moveSpeeds[8]);
            }
            if (cellTable[1] != 0) {
                clipTop = clamp(cellTable[1], moveSpeeds[9], moveSpeeds[10]);
            }
            if (cellTable[2] != 0) {
                clipRight = clamp(cellTable[2], moveSpeeds[7], moveSpeeds[8]);
            }
            if (cellTable[3] != 0) {
                bottomBound = clamp(cellTable[3], moveSpeeds[9], moveSpeeds[10]);
            }
        }
        cameraX2 = clamp(cameraX2, clipLeft, clipRight);
        cameraY2 = clamp(cameraY2, clipTop, bottomBound);
        int screenY;
        if (followEntity != null) {
            Animator.setPosition(0, followEntity.params[11], followEntity.params[12]);
        } else {
            screenY = cameraY2;
            Animator.setPosition(0, cameraX2 / 10, screenY);
        }
        Animator.setPosition(0, cameraX2, cameraY2);
        // Camera (100, 50) gives boundsMax {25600, 12800, 58368, 53760} and boundsMin {2816,
        // -15872, 81152, 66048}.
        boundsMax[1] = cameraY2 << 8;
        boundsMax[0] = cameraX2 << 8;
        boundsMax[3] = cameraY2 + 160 << 8;
        boundsMax[2] = cameraX2 + 128 << 8;
        boundsMin[1] = cameraY2 - 112 << 8;
        boundsMin[0] = cameraX2 - 89 << 8;
        boundsMin[3] = cameraY2 + 160 + 48 << 8;
        boundsMin[2] = cameraX2 + 128 + 89 << 8;
    }


    /**
     * Spawns four kind-10 entities with the same arguments. index and flag are not read.
     */
    public static void renderRepeated(int index, int x, int y, int width, int height, int minX, int minY, boolean flag) {
        for (int repeat = 0; repeat < 4; repeat++) {
            GameWorld.spawnEntity(10, x, y, width, height, minX, minY, 0);
        }
    }


    /**
     * Creates an actor from a 7-short record: 7, -1, pixel x, pixel y (fixed point shifted down),
     * mode 3, the kind and 0. Kinds other than 7 and 8 start task 21.
     */
    public static Actor createSprite(int x, int y, int unused, int kind) {
        int zero = 0;
        int kindValue = kind;
        int mode = 3;
        int yValue = y;
        int xValue = x;
        if (mode == 3 && kindValue != 7 && kindValue != 8) {
            startTask(21);
        }
        short[] ss;
        (ss = new short[7])[0] = 7;
        ss[1] = -1;
        ss[2] = (short) (xValue >> 8);
        ss[3] = (short) (yValue >> 8);
        ss[4] = (short) mode;
        ss[5] = (short) kindValue;
        ss[6] = 0;
        Actor created;
        return created = Actor.create(7, ss);
    }


    public static void spawnWithFlags(int x, int y, int unused, boolean flagA, boolean flagB, boolean flagC, int extra) {
        spawn(x, y);
    }


    public static void spawn(int x, int y) {
        startTask(21);
        createSprite(x, y, 3, 0);
    }


    public static void respawn(int x, int y) {
        spawn(x, y);
    }


    static boolean isVisible(Actor actor) {
        // A type-8 actor carrying something with flag 8 is visible anywhere.
        if (actor.type == 8 && actor.attached != null && (actor.flags & 8) != 0) {
            return true;
        }
        if (actor.type == 1) {
            // Type-1 actors count as visible inside the view widened by 40 pixels sideways and 100
            // pixels up and down.
            return overlaps(actor.posX, actor.posY, boundsMax[0] - 10240, boundsMax[1] - 25600, boundsMax[2] + 10240, boundsMax[3] + 25600);
        }
        // Ids listed for the current level in spawnTable are visible anywhere.
        for (int i = 0; i < spawnTable.length; i++) {
            for (int j = 1; j < spawnTable[i].length; j++) {
                if (levelNumber == spawnTable[i][0] && actor.id == spawnTable[i][j]) {
                    return true;
                }
            }
        }
        if (actor.type == 100 && actor.params[0] == 6 && (actor.flags & 0x10) == 0) {
            return true;
        }
        if (actor.type == 9 && actor.params[7] == 4 && rectsOverlap(actor.hitBox, boundsMin)) {
            return true;
        }
        // Flag 0x8000 marks a removed actor and 0x10 a hidden one. Kinds 100, 101, 103 and 105
        // reach the bounds test only while showRects is set. Flag 8 makes an actor visible
        // wherever it is.
        if ((actor.flags & 0x10) == 0 && (actor.flags & 0x8000) == 0) {
            Actor copy = actor;
            if (!(!showRects && (copy.type == 100 || copy.type == 101 || copy.type == 103 || copy.type == 105))) {
                if ((actor.flags & 8) != 0 || rectsOverlap(actor.hitBox, boundsMax)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Types 0 and 2 and the player's partner never interact. Others interact while not removed
     * (0x8000) or blocked (0x20), when flag 4 is set or their hit box meets boundsMin.
     */
    static boolean isInteractable(Actor actor) {
        Actor copy = actor;
        switch(actor.type) {
            case 0:
            case 2:
                {
                    return false;
                }

            default:
                if (player.partner != null && copy.id == player.partner.id) {
                    return false;
                }
                break;
        }
        if ((actor.flags & 0x8000) == 0 && (actor.flags & 0x20) == 0) {
            if ((actor.flags & 4) != 0 || rectsOverlap(actor.hitBox, boundsMin)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Ids 5, -1, 3 come out as 3, 5, -1.
     */
    public static void sortEntities(int unused) {
        // This is an in-place exchange sort by ascending id over the first activeEffects slots,
        // and all of them must be non-null. Entries with id -1 go after every other id instead of
        // sorting first as the smallest value, as findEntityById expects.
        for (int i = 0; i < entityCount - 1; i++) {
            for (int j = i; j < entityCount; j++) {
                if (entities[j].id != -1 && (entities[i].id > entities[j].id || entities[i].id == -1)) {
                    Actor tmp = entities[i];
                    entities[i] = entities[j];
                    entities[j] = tmp;
                }
            }
        }
    }


    /**
     * Removes actors flagged 0x8000, releasing them and keeping the others in order, only after
     * entitiesDirty was set.
     */
    static void removeDeadEntities() {
        if (entitiesDirty) {
            int kept = 0;
            for (int i = 0; i < entityCount; i++) {
                if ((entities[i].flags & 0x8000) != 0) {
                    entities[i].release();
                    entities[i] = null;
                } else {
                    if (kept != i) {
                        entities[kept] = entities[i];
                        entities[i] = null;
                    }
                    kept++;
                }
            }
            entityCount = kept;
        }
        entitiesDirty = false;
    }


    /**
     * Toggle actions build their message from labelNames, adding " disable" when switched off; for
     * example, turning rects off shows "Show Rect disable". Actions 5 and 6 do nothing.
     */
    private static void handleCheat(int action) {
        switch(action) {
            case 0:
                // Actions 0, 8 and 9 act only when currentScreen is 20. labelNames must hold an entry
                // for every action index used.
                if (currentScreen == 20) {
                    // Switching fast-move off resets the player to a fresh state and its bounds to
                    // the whole map.
                    fastMove = !fastMove;
                    if (!fastMove) {
                        player.speedX = 0;
                        player.health = 0;
                        player.type = 1;
                        player.setAnimation(0, -1);
                        player.respawnTimer = 20;
                        Hero.bounds[0] = 0;
                        Hero.bounds[1] = 0;
                        Hero.bounds[2] = moveSpeeds[2];
                        Hero.bounds[3] = moveSpeeds[3];
                        player.route = null;
                        player.partner = null;
                        activeSprite = null;
                    }
                    cheatMessage = labelNames[action];
                    if (!fastMove) {
                        cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                    }
                    menuMessageTimer = 30;
                    break;
                }
                break;

            case 1:
                showRects = !showRects;
                cheatMessage = labelNames[action];
                if (!showRects) {
                    cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                }
                menuMessageTimer = 30;
                break;

            case 2:
                showPhysics = !showPhysics;
                cheatMessage = labelNames[action];
                if (!showPhysics) {
                    cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                }
                menuMessageTimer = 30;
                break;

            case 3:
                showWays = !showWays;
                cheatMessage = labelNames[action];
                if (!showWays) {
                    cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                }
                menuMessageTimer = 30;
                break;

            case 4:
                golden = !golden;
                cheatMessage = labelNames[action];
                if (!golden) {
                    cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                }
                menuMessageTimer = 30;
                break;

            case 5:
                break;

            case 6:
                break;

            case 7:
                cheatMessage = labelNames[action];
                menuMessageTimer = 30;
                // Action 7 unlocks every level and sets optionLevel to 2.
                optionLevel = 2;
                unlockedLevels = levelCodes.length;
                for (int i = 0; i < enabledFlags.length; i++) {
                    enabledFlags[i] = true;
                }
                break;

            case 8:
                if (currentScreen == 20) {
                    cheatMessage = labelNames[action];
                    menuMessageTimer = 30;
                    advanceLevel();
                    break;
                }
                break;

            case 9:
                if (currentScreen == 20) {
                    cheatMessage = labelNames[action];
                    menuMessageTimer = 30;
                    openMenu();
                    break;
                }
                break;

        }
    }


    protected final void keyPressed(int key) {
        // keysPressed is the mask of keys currently held: set on press and cleared on release.
        // These handlers only ever add bits to newKeys, keysLast and keysReleased.
        newKeys |= GameWorld.keyToFlag(key);
        keysLast |= newKeys;
        keysPressed |= newKeys;
    }


    protected final void keyReleased(int key) {
        keysReleased |= GameWorld.keyToFlag(key);
        keysPressed &= ~keysReleased;
    }


    public static int toScreenX(int worldX) {
        // World fixed point to screen pixels, relative to layer 0's origin.
        return (worldX >> 8) - Animator.getOriginX(0);
    }


    public static int toScreenY(int worldY) {
        // Same for y, one pixel lower.
        return (worldY >> 8) - Animator.getOriginY(0) + 1;
    }


    public static int clamp(int value, int low, int high) {
        int max;
        int min;
        // If low is above high, the result is high.
        return min = Math.min(max = Math.max(value, low), high);
    }


    public static boolean overlaps(int x, int y, int left, int top, int right, int bottom) {
        if (GameWorld.inRange(x, left, right) && GameWorld.inRange(y, top, bottom)) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean overlapsRect(int x, int y, int[] rect) {
        if (GameWorld.inRange(x, rect[0], rect[2]) && GameWorld.inRange(y, rect[1], rect[3])) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * An all-zero rectangle counts as empty and overlaps nothing. Touching edges count as overlap.
     */
    public static boolean rectsOverlap(int[] rect, int[] other) {
        if (rect[0] == 0 && rect[2] == 0 && rect[1] == 0 && rect[3] == 0) {
            return false;
        }
        if (other[0] == 0 && other[2] == 0 && other[1] == 0 && other[3] == 0) {
            return false;
        }
        if (rect[0] <= other[2] && rect[2] >= other[0] && rect[1] <= other[3] && rect[3] >= other[1]) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Edges are inclusive.
     */
    public static boolean inRange(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean rectContains(int[] rect, int[] outer) {
        // True when rect lies inside outer, edges included.
        if (rect[0] >= outer[0] && rect[1] >= outer[1] && rect[2] <= outer[2] && rect[3] <= outer[3]) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean spritesOverlap(Actor a, Actor b) {
        if (a != null && b != null) {
            // a must be in state 2. b's bounds are refreshed before the test.
            if (a.state != 2) {
                return false;
            }
            b.updateBounds(0);
            return spriteHitsRect(a, b.bounds);
        }
        return false;
    }


    public static boolean spriteHitsRect(Actor a, int[] box) {
        if (a != null && box != null) {
            if (a.state != 2) {
                return false;
            }
            // The path runs from a's previous position, stored in pixels and shifted into fixed
            // point, to its current position. Paths entirely to one side of the box are rejected
            // before segmentIntersect.
            int ax = a.lastPosition[1] << 8;
            int ay = a.lastPosition[2] << 8;
            int agx = a.posX;
            int agy = a.posY;
            int aw = box[2] - box[0];
            int ah = box[3] - box[1];
            int bx = box[0];
            int by = box[1];
            if ((ax < bx && agx < bx) || (ay < by && agy < by)
                    || (ay > by + ah && agy > by + ah)
                    || (ax > bx + aw && agx > bx + aw)) {
                return false;
            }
            return segmentIntersect(ax, ay, agx, agy, bx, by, aw, ah) != 0;
        }
        return false;
    }


    /**
     * Octagonal estimate, dx + dy minus 5/8 of the smaller one, in whole pixels. (3, 4) gives 6
     * against a true 5, and (100, 100) gives 137 against 141.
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
        // The position is recorded only when the tile there equals type, and at most 20 are kept.
        if (queueCount < 20 && GameWorld.getTile(x, y) == type) {
            queueX[queueCount] = x;
            queueY[queueCount] = y;
            queueType[queueCount] = type;
            queueCount++;
        }
    }


    public static void setAnimFast() {
        // Phase 2 grows the letterbox from 0. Phase 1 shrinks it from 16.
        animPhase = 2;
        animTimer = 0;
    }


    public static void setAnimSlow() {
        animPhase = 1;
        animTimer = 16;
    }


    public static void startShake(int frames) {
        shakeTimer = frames;
    }


    public static void requestSound() {
        // Sets flushPending only while hasBlood is on.
        if (!hasBlood) {
            return;
        }
        flushPending = true;
    }


    public static void setRepeatCount(int count) {
        // A count of zero or less leaves playerLevel at 1, so the divisor in camera state 10 is
        // never 0 through here.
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


    /**
     * An active slot moves left 6 pixels a tick while its x is above 70 plus its frame width. Then
     * its countdown of 12 runs, and at 0 the slot is freed. A free slot is reset on its next tick.
     */
    private static void updateSlots() {
        for (int i = 0; i < slotTargets.length; i++) {
            if (slotTargets[i] != -1) {
                Sprite s = spriteSheets[7];
                if (animTimer == 0 && dialog != null) {
                    dialog.needsRepaint = true;
                }
                sprites[4].setPalette(0);
                if (slotXPos[i] > 70 + s.getFrameWidth(s.getFrameId(slotTargets[i], 0))) {
                    slotXPos[i] -= 6;
                } else {
                    slotLifetime[i]--;
                }
                if (slotLifetime[i] <= 0) {
                    slotTargets[i] = -1;
                }
            } else {
                slotXPos[i] = 13;
                slotLifetime[i] = 12;
                slotSpeed[i] = 5;
                slotStates[i] = 1;
            }
        }
    }


    /**
     * Digits are frames 7 to 16 of sheet 8, 5 pixels apart, with at least two digits. 7 draws
     * "07", 1005 draws "1005", and negative values draw "00".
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
            f.drawFrame(g, digit + 7, 0, x, y, 0);
            x += 5;
            remaining %= 1000;
        }
        if (remaining >= 100 || drawn > 0) {
            int digit = remaining / 100;
            f.drawFrame(g, digit + 7, 0, x, y, 0);
            x += 5;
            remaining %= 100;
        }
        int digit = remaining / 10;
        f.drawFrame(g, digit + 7, 0, x, y, 0);
        x += 5;
        f.drawFrame(g, remaining % 10 + 7, 0, x, y, 0);
    }


    public static void advanceLevel() {
        // Starts loading toward the results screen with phase 2, then moves levelNumber on and
        // saves.
        stopSound();
        phase = 2;
        nextScreen = 24;
        queueAction(4);
        // Moves to the entry after the current level in levelOrder. The loop stops one short of
        // the end so i + 1 stays in range. If the level is last or not found, it is left
        // unchanged.
        for (int i = 0; i < levelOrder.length - 1; i++) {
            if (levelNumber == levelOrder[i]) {
                levelNumber = levelOrder[i + 1];
                break;
            }
        }
        // The new level is unlocked, and unlockedLevels grows to cover it up to levelCodes.length.
        enabledFlags[levelNumber] = true;
        if (levelNumber >= unlockedLevels) {
            unlockedLevels = levelNumber + 1;
            if (unlockedLevels > levelCodes.length) {
                unlockedLevels = levelCodes.length;
            }
        }
        if ((difficulty == 2 && !bonus3Unlocked) || (difficulty == 1 && !bonus2Unlocked)) {
            bestLevel = levelNumber;
        }
        GameWorld.writeSaveData(2);
        continueLevel = levelNumber;
    }


    public static void openMenu() {
        // Stops sound and any player movement, then opens the failed-level menu.
        stopSound();
        if (player.moving) {
            player.stop();
        }
        if (tabIndex < 0 || tabIndex >= 2) {
            tabIndex = 0;
        }
        queueAction(23);
    }


    private void runFailedMenu(int step) {
        if (step == 0) {
            setMenuItems(-1, failedMenuItems, 4);
            if (!hasSaveData()) {
                markEntryDone(249, true);
            }
            setCursor(2, -1, false);
            needsRedraw = true;
            hidePrompt(menuItemCount);
            initPending = true;
            // Task 5 plays when the menu opens.
            startTask(5);
        }
        if (step == 4) {
            promptAnswer = 0;
        }
        if (step == 1) {
            if (fireHeld) {
                fireHeld = false;
                // lastKey holds the id of the prompt just answered: 113 is opened for item 73, 42
                // for item 111. promptAnswer 1 means confirmed and is set in step 2 when
                // currentScreen is 3.
                if (lastKey == 113 && promptAnswer == 1) {
                    skipRedraw = true;
                    phase = 2;
                    nextScreen = 6;
                    queueAction(4);
                    return;
                } else if (lastKey == 42 && promptAnswer == 1) {
                    GameWorld.restoreLevel(true);
                    nextScreen = 20;
                    queueAction(20);
                }
            } else {
                moveMenuCursor();
                if (GameWorld.isHeld(3332)) {
                    startTask(16);
                }
                if (GameWorld.isHeld(49184)) {
                    startTask(15);
                    // Entry 111 opens prompt 42 (restart), 249 restores the level and re-enters
                    // the game, and 73 opens prompt 113 (main menu).
                    if ((menuItems[menuCursor] & 268435455) == 111) {
                        actionPending = true;
                        actionTimer = 2;
                        GameWorld.loadLevel(42, 0, false);
                    }
                    if ((menuItems[menuCursor] & 268435455) == 249) {
                        if (!hasSaveData()) {
                            deathFlag = true;
                        }
                        GameWorld.restoreLevel(false);
                        nextScreen = 20;
                        queueAction(20);
                    } else if ((menuItems[menuCursor] & 268435455) == 73) {
                        actionPending = true;
                        actionTimer = 2;
                        GameWorld.loadLevel(113, 0, false);
                    }
                }
                GameWorld.handleState(true);
            }
        }
        if (step == 2) {
            if (!needsRedraw && !canResume) {
                return;
            }
            if (canResume && gameRunning) {
                if (currentScreen == 3) {
                    promptAnswer = 1;
                } else {
                    promptAnswer = 0;
                }
            }
            if (skipRedraw) {
                skipRedraw = false;
                return;
            }
            // The list sits at y 42 with save data and at y 62 without, where entry 249 is
            // missing.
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
                if (cachedMenuState != 16 + titleTextId) {
                    openPrompt(titleTextId);
                }
                drawPrompt(24, 100, titleTextId, (promptAnswer == 1) ? 0 : 1, false, currentText);
            }
            if (gameRunning) {
                drawPrompt(24, 100, titleTextId, (promptAnswer == 1) ? 0 : 1, true, currentText);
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


    /**
     * Results screen. Message 0 frees the level, works out the medal tier and loads the panel
     * sheet; message 1 waits for keys; message 2 draws the statistics.
     */
    private static void runResultsScreen(int step) {
        if (step == 0) {
            if (optionLevel >= 1) {
                bonus1Unlocked = true;
            }
            if (optionLevel >= 2) {
                bonus2Unlocked = true;
            }
            if (optionLevel >= 3) {
                bonus3Unlocked = true;
            }
            if (levelNumber >= levelCodes.length) {
                setCursor(0, -1, false);
            } else {
                setCursor(0, 2, false);
            }
            GameWorld.clearLevelData();
            GameWorld.resetState(true);
            // Every level sheet is released here, so loadMenuSprite reloads them for the next
            // level.
            if (spriteSheets != null) {
                for (int i = 0; i < 12; i++) {
                    if (spriteSheets[i] != null) {
                        spriteSheets[i].release();
                        spriteSheets[i] = null;
                    }
                }
            }
            spriteSheets = null;
            GameWorld.resetPool();
            System.gc();
            Actor.renderEnabled = false;
            randomRange(0, 20);
            if (sprites[12] == null || sprites[13] == null) {
                openResource("/6");
                if (sprites[13] == null) {
                    sprites[13] = createSprite(6, 1, true, true);
                }
                closePack();
            }
            audioReady = false;
            // levelNumber is 1-based here, so level 1 reads string 48.
            currentText = getStringAt(48 + levelNumber - 1);
            if (bonusCounters == null) {
                bonusCounters = new int[4];
            }
            int idx;
            for (idx = 0; idx < bonusCounters.length; idx++) {
                bonusCounters[idx] = 0;
            }
            idx = levelNumber - 1;
            // With all four limits of tier 1 met the tier is 1, or 0 when the tier-0 limits are
            // also met; otherwise it is 2. Time is compared in seconds.
            medalTier = ((levelTimes[0] / 1000 <= animTable[1][0][idx])
                    && levelTimes[1] >= animTable[1][1][idx]
                    && levelTimes[2] <= animTable[1][2][idx]
                    && levelTimes[3] >= animTable[1][3][idx]) ? (
                    (levelTimes[0] / 1000 <= animTable[0][0][idx])
                    && levelTimes[1] >= animTable[0][1][idx]
                    && levelTimes[2] <= animTable[0][2][idx]
                    && levelTimes[3] >= animTable[0][3][idx]) ? 0 : 1 : 2;
            resultPanel = new Animator(sprites[13], 0, -100);
            resultPanel.setAnimation(medalTier, -1);
            needsRedraw = true;
            startTask(4);
        }
        if (step == 1) {
            if (levelNumber >= levelCodes.length) {
                skipHeld = false;
            } else {
                skipHeld = GameWorld.isHeld(65536);
            }
            // After the last level the pause key goes on to the ending with optionLevel raised.
            // Otherwise back loads the main menu and the pause key loads the next level.
            if (audioReady && (GameWorld.isHeld(32768) || skipHeld)) {
                if (levelNumber >= levelCodes.length) {
                    levelNumber = levelCodes.length - 1;
                    loadCursorSprite();
                    if (difficulty == 2 && optionLevel <= 3) {
                        optionLevel++;
                    } else if (difficulty <= 1 && difficulty == optionLevel) {
                        optionLevel++;
                    }
                    startTask(15);
                    GameWorld.writeSaveData(2);
                    queueAction(26);
                } else {
                    if (GameWorld.isHeld(65536)) {
                        startTask(14);
                        phase = 2;
                        nextScreen = 6;
                        queueAction(4);
                    }
                    if (GameWorld.isHeld(32768)) {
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
                sprites[5].setPalette(0);
                sprites[2].setPalette(1);
                sprites[2].drawFrame(GameCanvas.screenGraphics, 0, 0, 64, 80, 0);
                sprites[5].setPalette(0);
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
                    closePack();
                }
                sprites[9].drawFrame(GameCanvas.screenGraphics, 12, 40, 28, 0);
                sprites[9].drawFrame(GameCanvas.screenGraphics, 13, 25, 120, 0);
                audioReady = true;
                sprites[5].drawString(GameCanvas.screenGraphics, currentText.toUpperCase(), 10, 40, 6);
                for (int i = 0; i < bonusCounters.length; i++) {
                    int firstIndex = 257 + i;
                    if (i == 2) {
                        // Row 2 shows string 259 instead of 259... when its value is 1 or less.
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
                            int minutes = (seconds - seconds / 60 / 60 * 3600) / 60;
                            int secs = seconds % 60;
                            String secText = new StringBuffer().append("").append(secs).toString();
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


    /**
     * Valid save data is exactly 4686 bytes with a positive little-endian 16-bit value at offset
     * 4.
     */
    public static boolean hasSaveData() {
        if (saveBuffer != null && saveBuffer.length == 4686) {
            short magic = getShort(saveBuffer, 4);
            return magic > 0;
        }
        return false;
    }


    private static int measureText(String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            // Sum of the font's character widths, without spacing.
            total += sprites[4].charWidth(text.charAt(i));
        }
        return total;
    }


    /**
     * Reads all 34 sounds from pack /3. A first byte of 'R', 'M', '#' or 0xFF picks wav, midi, amr
     * or mpeg in mimeTypes order; any other byte keeps the previous format. A failed entry is
     * skipped.
     */
    static void loadSoundData() {
        openResource("/3");
        for (int i = 0; i < 34; i++) {
            try {
                byte[] buf = readChunk(i);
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
                soundStreams[i] = new ByteArrayInputStream(buf);
            } catch (Exception e) {
            }
        }
        closePack();
    }


    /**
     * Reads one sound from pack /3 only when its stream is still empty.
     */
    static void ensureSoundLoaded(int id) {
        if (soundStreams[id] == null) {
            openResource("/3");
            soundStreams[id] = new ByteArrayInputStream(readChunk(id));
            closePack();
        }
    }


    static void playSound(int id, int loops) {
        // Ids 1 to 3 are replaced by a random id from 1 to 3.
        if (id > 0 && id < 4) {
            id = randomRange(1, 4);
        }
        new StringBuffer().append("Play soundIndex = ").append(id).append(" Priority ").append(soundPriorities[id]);
        if (id < 0 || id >= 34) {
            return;
        }
        // Sounds above 5 need allSoundsOn and sounds 0 to 5 need ambientSoundOn.
        if (!allSoundsOn && id > 5) {
            return;
        }
        if (!ambientSoundOn && id <= 5) {
            return;
        }
        if (isSoundPlaying()) {
            // A lower priority value wins. A new sound whose value is equal to or above the one
            // playing is dropped; otherwise the current one is stopped.
            if (soundPriorities[id] >= soundPriorities[currentSoundIndex]) {
                return;
            }
        }
        stopSound();
        try {
            // The shared stream is rewound so the sound can be played again. A loop count of 0
            // becomes -1, which MMAPI plays endlessly.
            soundStreams[id].reset();
            musicPlayer = Manager.createPlayer(soundStreams[id], mimeTypes[soundFormats[id]]);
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


    /**
     * Stops and closes the player. Errors are ignored.
     */
    static void stopSound() {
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
        // 400 is Player.STARTED.
        return musicPlayer != null && musicPlayer.getState() == 400;
    }


    /**
     * Runs task id on its own TaskRunner thread. If one is still busy after one yield, the request
     * is dropped, not queued.
     */
    public static void startTask(int id) {
        try {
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


    /**
     * Kinds 0 and 3 start task 27, and kinds 1, 10 and 15 start task 26. Other kinds do nothing.
     */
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


    /**
     * Makes five channels and gives each its value from channelVolumes.
     */
    private static void applyVolumes() {
        Sprite.initChannels(5);
        for (int i = 0; i < 5; i++) {
            Sprite.setChannel(i, channelVolumes[i]);
        }
    }


    /**
     * For each channel that some binding row uses, every registered sprite entry is remapped from
     * its packed value. The high bits and low 10 bits go to applyMapping, and the channel is then
     * reset to its value.
     */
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
                            sprite.applyMapping(packed >> 10, packed & 1023);
                        }
                    }
                }
            }
            Sprite.resetChannel(channel);
            Sprite.setChannel(channel, channelVolumes[channel]);
        }
    }

	
	
	/**
	 * True when a channelBindings row has count in column 0 and the index of flag in column 1.
	 */
	public static boolean matchesCode(int count, String flag) 
	{
		if (flag == "")
			return false;
		
				
		for(int i = 0; i < channelBindings.length; i++)
			
		 if((channelBindings[i][0] == count) &&
				 (channelBindings[i][1] == GameWorld.indexOfString(flag)))
				 
			 
			 return true; 
		
		return false; 
	}


	
	public static void cacheClip()
	{
		clipX = screenGraphics.getClipX();
		clipY = screenGraphics.getClipY();
		clipW = screenGraphics.getClipWidth();
		clipH = screenGraphics.getClipHeight();
	}

	

	
	
	protected final void startGame()
	{
		// Negative loopState means stopped; a call while the loop runs does nothing.
		if(loopState >= 0)
			return;
		
		// The size is set back to 128 by 160 on every start.
		screenWidth  = 128;
		screenHeight = 160;
		
		if(random == null)
			random = new Random(System.currentTimeMillis());
		else
			random.setSeed(System.currentTimeMillis());
		
		
		loopState = 0;
		
		new Thread(this).start();	
	}

	
	protected static void pauseGame()
	{
		// The guard keeps Animator.pause to one call.
		if(!suspended)
		{
			suspended = true;
			Animator.pause();
		}
	}

	
	protected final void resumeGame()
	{
		if(suspended)
		{
		
			// All time bases move to now, so the first animTick after a resume does not include
			// the pause.
			idleStart = frameStart = lastFrameTime = System.currentTimeMillis();
			suspended = false;
			
			enterFullScreen();
			
			// canResume makes the next messages redraw everything.
			canResume  =true;	
			if(!painting)
				repaint();
			
			resetFrameCounters();
		}
	}


	public void sizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
	}
	
		
	private void enterFullScreen()
	{
		setFullScreenMode(true);
		// The display takes the canvas as current only when its show event has run. Until then
		// getCurrent() is null, and a second request would hide the canvas again on MicroEmulator,
		// so the first request is made once.
		if ((display != null) && (display.getCurrent() == null ? !showRequested : display.getCurrent() != this))
		{
			showRequested = true;
			display.setCurrent(this);
		}
	}


	protected static final void stopGame()
	{
		loopState = -1;
	}





	/**
	 * Loop thread: one pass per frameDelay milliseconds until loopState goes negative, then the
	 * MIDlet is destroyed.
	 */
	public void run() {
		try {
			enterFullScreen();
			painting = false;

			while (loopState >= 0) {
				// While suspended, the loop only sleeps 1 ms at a time.
				if (suspended) {
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
					continue;
				}

				// Paint happens first in each pass, so message 2 draws the state left by the
				// previous pass.
				repaint();
				serviceRepaints();

				idleTicks++;

				long deltaTime = System.currentTimeMillis() - frameStartTime;
				frameStartTime = System.currentTimeMillis();
				// a long gap means the app was suspended
				if (deltaTime > 3000L) {
					hideNotify();
					showNotify();
				}

				// Message 3 runs while currentScreen still holds the outgoing screen; the new one then
				// gets message 0 with its counters reset. paint waits for the change to finish, so
				// no screen is painted before its message 0 has set it up.
				synchronized (this) {
				if (actionQueued) {
					processMessage(3);
					actionQueued = false;
					pendingRedraw = true;
					previousScreen = currentScreen;
					currentScreen = queuedScreen;
					queuedScreen = -1;
				}

				if (pendingRedraw) {
					pendingRedraw = false;
					frameTicks = 0;
					elapsedTicks = 0;
					processMessage(0);
				}
				}

				// A nonzero latch restarts lastKeysAge, which then counts frames since that
				// latch.
				if (keysHeld != 0) {
					lastKeys = keysHeld;
					lastKeysAge = 0;
				}
				lastKeysAge++;

				// keyRepeat counts frames that the same nonzero value has persisted, starting
				// from -1 on a change.
				if (keysLast != keysPressed) {
					keyRepeat = -1;
				}
				if (keysLast != 0) {
					keyRepeat++;
				}
				keysLast = keysPressed;

				// Bits in keysReleased are masked out, and both accumulators restart at zero each
				// pass.
				keysHeld = newKeys & ~keysReleased;
				keysPressed = keysPressed & ~keysReleased;
				newKeys = 0;
				keysReleased = 0;

				// key sequence that opens and closes the cheat menu
				cheatInput: {
					// With the cheat menu open, mask 262144 toggles action 0. Mask 524288 runs the
					// action of the first key found in lastKeys, or closes the menu when none
					// matches.
					if (GameWorld.isHeld(262144)) {
						if (cheatsOpen) {
							handleCheat(0);
						}
					} else if (GameWorld.isHeld(524288)) {
						if (cheatsOpen) {
							for (int i = 0; i < cheatKeys.length; i++) {
								if ((lastKeys & cheatKeys[i]) != 0) {
									handleCheat(i);
									break cheatInput;
								}
							}
							cheatArmed = false;
							cheatsOpen = false;
							cheatMessage = "Close Cheat";
							menuMessageTimer = 30;
						} else {
							cheatArmed = true;
							cheatPos = 0;
							break cheatInput;
						}
					}

					if (cheatArmed) {
						if (GameWorld.isHeld(cheatOpenSequence[cheatPos])) {
							cheatPos++;
							if (cheatPos >= cheatOpenSequence.length) {
								cheatsOpen = true;
								cheatArmed = false;
								cheatPos = 0;
								cheatMessage = "Open Cheat";
								menuMessageTimer = 30;
							}
						} else if (keysHeld != 0) {
							cheatArmed = false;
							cheatPos = 0;
						}
					}
				}

				// Under a prompt, run() handles its keys. Up or left selects answer 1, and down or
				// right selects 0.
				if (gameRunning) {
					if (playerMode == 1) {
						if (GameWorld.isHeld(3332)) {
							needsRedraw = true;
							// startTask(16) fires only when promptAnswer actually changes.
							if (GameWorld.isHeld(1028)) {
								if (promptAnswer == 0) {
									startTask(16);
								}
								promptAnswer = 1;
							} else {
								if (promptAnswer == 1) {
									startTask(16);
								}
								promptAnswer = 0;
							}
						}
						if (GameWorld.isHeld(12368)) {
							needsRedraw = true;
							if (GameWorld.isHeld(4112)) {
								if (promptAnswer == 0) {
									startTask(16);
								}
								promptAnswer = 1;
							} else {
								if (promptAnswer == 1) {
									startTask(16);
								}
								promptAnswer = 0;
							}
						}
					}

					// Confirm plays task 15 for yes or 14 for no and sets fireHeld for the screen.
					if (GameWorld.isHeld(49184)) {
						if (promptAnswer == 1) {
							startTask(15);
						} else {
							startTask(14);
						}
						actionTimer = 3;
						fireHeld = true;
					}

					if (playerMode == 1 && bonusEnabled) {
						if (GameWorld.isHeld(65536)) {
							startTask(14);
							actionTimer = 3;
						}
					}

					GameWorld.handleState(true);
					if (!gameRunning) {
						processMessage(1);
					}
				} else {
					processMessage(1);
				}

				frameTicks++;
				elapsedTicks += animTick;
				canResume = false;

				long rem = System.currentTimeMillis();
				lastFrameTime = Math.min(lastFrameTime, rem);
				// A pass that took 30 ms sleeps the remaining 60 of a 90 ms frame. The sleep is at
				// least 1 ms.
				rem = (long) frameDelay - (rem - lastFrameTime);
				Thread.sleep(Math.max(1L, rem));
				lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception ignored) {
			loopState = -1;
		}
		levelBytes = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	
	/**
	 * Synchronized with run()'s switch block, so no screen is drawn between message 3 and its
	 * successor's message 0.
	 */
	public synchronized void paint(Graphics g)
	{
	
		canvasGraphics = g;
		
		// A paint while suspended or already painting returns at once.
		if((!suspended) && (!painting))
			painting = true;
		else 
			return;

		lastScoreDelta = 0;
		lastLevelDelta = 0;
		lastCoinDelta = 0;
		lastAmmoDelta = 0;
		if (fadeTimer > 0)
		{
			if (fadeTimer != Integer.MAX_VALUE)
				fadeTimer -= animTick;
			resetFrameCounters();
		}

		frameStart = System.currentTimeMillis();
		// Milliseconds since the previous paint, clamped to 0..1000.
		animTick = (int)(frameStart - idleStart);
		if(animTick < 0)
			animTick = 0;
		if(animTick > 1000)
			animTick = 1000;
		
		idleStart = frameStart;
		accumTime += animTick;
		frameIndex++;
	
		

		try
		{
			hudGraphics = g;
						
			screenGraphics = g;
			// Under a prompt the screen redraws only on request. Otherwise message 2 runs on every
			// paint, followed by the soft keys.
			if (gameRunning)
			{
				if ((needsRedraw) || (canResume))
				{
					processMessage(2);
					redrawOverlay();
				}
			} 
			else
			{
				processMessage(2);
			        setCurrentClip(0, 0, 128, 160);
				drawSoftKeys();
			}
			if (cheatMessage != null) 
			{
				// The cheat message lasts 30 paints.
				if (menuMessageTimer <= 0) 
					cheatMessage = null;
				else
				{
					menuMessageTimer--;	
					screenGraphics.setColor(-16777216);
				}
			}
		
			

		} catch (Exception e)
		{
			// A drawing exception stops the loop.
			loopState = -1;
		}
		
		painting = false;
		
		canvasGraphics = null;
	}

	

	private static void resetFrameCounters() {
		lastScoreDelta = 0;
		lastLevelDelta = 0;
		lastLivesDelta = 0;
		lastCoinDelta = 0;
		lastAmmoDelta = 0;
	}

	
	
	/**
	 * Opens the pack and reads entry 0 as the sine table. Entry 1 is read and discarded, and
	 * startShift and levelCount are not used.
	 */
	private static void  loadLevel(String nameSpace, int startShift, int levelCount)
	{
		openResource(nameSpace);
	
		sineTable = (int[])readObject(0);
		
		readObject(1);	
	
		closePack();
		
	}

	
	
	/**
	 * Returns a value from a up to b - 1, so randomRange(1, 4) is 1, 2 or 3. When a equals b, b is
	 * returned.
	 */
	static int randomRange(int a, int b) {
		if (a == b)
			return b;	
		
		
		int c = random.nextInt();
		if (c < 0)
			c = -c;
			
		return a + c % (b - a);
	
		
	}


	/**
	 * 90 degrees gives 64.
	 */
	static final int angleToTable(int _angle) {
		return _angle * angleScale / 360;
	}


	
	/**
	 * 64 gives 90 degrees.
	 */
	static final int tableToAngle(int v) {
		return (v * 360) >> 8;
	}


	
	static final int cosine(int _a) {
		return sine(angle90 - _a);
	}


	
	// quarter-wave table lookup, mirrored into the other quadrants
	static int sine(int _angle)
	{
		if (_angle < 0)
			_angle = -_angle;
		// Angles wrap into one turn: 300 becomes 44.
		_angle &= angle360 - 1;
		
		// Quadrants 2 to 4 mirror the first. With angle 100 the table is read at 28, and with 200
		// it is read at 56 and negated.
		if (_angle <= angle90)
			return sineTable[_angle];
		
		if (_angle < angle180)
		{
			final int a = angle180 - _angle;
			return sineTable[a];
		}
		if (_angle <= angle270)
		{
			final int a = _angle - angle180;
			return -sineTable[a];
		}
		final int a = angle360 - _angle;
		return -sineTable[a];
	}


	private static int tangent(int _a) {
		final int co = cosine(_a);
		// Returns sine over cosine in 8.8 (equal values give 256), or Integer.MAX_VALUE when the
		// cosine is 0.
		if (co == 0)
			return Integer.MAX_VALUE;
		final int so = sine(_a);
		return (so << 8) / co;
	}


	
	/**
	 * Binary search for the largest angle in the range whose tangent is at most xa.
	 */
	private static int binarySearchAngle(int mxCnt, int mxAng, int xa) {
		while (mxCnt + 1 < mxAng) {
			final int angle = mxCnt + mxAng >> 1;
			if (xa > tangent(angle))
				mxCnt = angle;
			else
				
				mxAng = angle;
		}
		if (xa >= tangent(mxAng))
			return mxAng;
		return mxCnt;
	}


	
	// table-based angle of the vector (dx, dy), split by octant
	static int lookupAngle(int dx, int dy) {
		// The table maps an 8.8 tangent from 0 to 256 to a first-octant angle. It is built once.
		if (angleIndexTable == null)
		{
			angleIndexTable = new int[maxFrames + 1];
			for (int n = 0; n < maxFrames + 1; n++)
				angleIndexTable[n] = maxFrames > 0 ? (n > 0 ? binarySearchAngle(0, angle90, n * maxFrames / maxFrames)
						: n == 0 ? 0
								: binarySearchAngle(angle270, angle360, n * maxFrames / maxFrames))
						: (maxFrames == 0 ? (n > 0 ? angle90 : n == 0 ? 0 : angle270)
								: n > 0 ? binarySearchAngle(angle90, angle180, n * maxFrames / maxFrames)
										: n == 0 ? angle180
												: binarySearchAngle(angle180, angle270, n * maxFrames / maxFrames));
				
				
		}
		// Octants are chosen by signs and by which of dx or dy is larger. dx = dy = 10 reads entry
		// 256 and returns 32, which is 45 degrees.
		if (dx == 0) {
			if (dy > 0)
				return angle90;
			if (dy == 0)
				return 0;
			return angle270;
		}
		if (dx > 0) {
			if (dy >= 0) {
				if (dx >= dy)
					return angleIndexTable[dy * maxFrames / dx];
				return angle90 - angleIndexTable[dx * maxFrames / dy];
			}
			final int ydneg = -dy;
			if (dx >= ydneg)
				return angle360 - angleIndexTable[ydneg * maxFrames / dx];
			return angle270 + angleIndexTable[dx * maxFrames / ydneg];
		}
		final int xdneg = -dx;
		if (dy >= 0) {
			if (xdneg >= dy)
				return angle180 - angleIndexTable[dy * maxFrames / xdneg];
			return angle90 + angleIndexTable[xdneg * maxFrames / dy];
		}
		final int ydneg = -dy;
		if (xdneg >= ydneg)
			return angle180 + angleIndexTable[ydneg * maxFrames / xdneg];
		return angle270 - angleIndexTable[xdneg * maxFrames / ydneg];
	}


	/**
	 * Weighted sum divided by 65536, which is maxFrames squared.
	 */
	private static final int dotProduct(int f, int x, int g, int y, int h,
			int z) {
		return (f * h + (x * 2) * y + g * z) / 65536;
	}


	
	// quadratic Bezier point at parameter s (0..maxFrames), result in pointX/pointY
	static void blendPoint(int f, int y, int h, int a, int g, int b, int s) {
		// Quadratic curve from (f, y) through control (h, a) to (g, b), with s from 0 to 256. With
		// f 0, h 100, g 200 and s 128, pointX is 100. Coordinates must stay within ±32767 to avoid
		// overflow.
		final int psint = s * s;
		final int ls = maxFrames - s;
		final int lssubs = ls * ls;
		final int lssubsint = ls * s;
		pointX = dotProduct(f, h, g, lssubsint, lssubs, psint);
		pointY = dotProduct(y, a, b, lssubsint, lssubs, psint);
	}


	
	
	// 8.8 fixed-point multiply with rounding
	private static int fixedMul(int a, int b) {
		// 384 (1.5) times 512 (2.0) gives 768 (3.0).
		return (int) (((long) a * b + 128L) >> 8);
	}


	
	// 8.8 fixed-point divide with rounding
	private static int fixedDiv(int a, int b) {
		// Rounded a * 256 / b. With a 256 and b 768 the result is 85, about one third.
		final int r = ((int) ((((long) a << 8) << 1L) / b + 1L)) >> 1;
		return r;
	}


	// clips the line through two points to a rectangle; endpoints go to gridCells
	static int segmentIntersect(int x0, int y0, int x1, int y1, int left,
			int top, int right, int bottom) {
		// right and bottom arrive as width and height and become edges.
		right+=left;
		bottom+=top;
		int p0x;
		int p0y;
		int p1x;
		int p1y;
		int dx = x0 - x1;
		// A vertical line yields the box's full height at that x when x is inside.
		if (dx == 0) {
			if (x1 < left || x1 > right)
				return 0;
			p0x = x1;
			p0y = top;
			p1x = x1;
			p1y = bottom;
		} 
		else {
			final int slope = fixedDiv(y0 - y1, x0 - x1);
			if (slope == 0) {
				if (y1 < top || y1 > bottom)
					return 0;
				p0x = left;
				p0y = y1;
				p1x = right;
				p1y = y1;
			} 
			else {
				// The line is y = slope * x + c. Each end is placed on the left or right edge, or
				// moved to the top or bottom edge when it falls outside. It returns 0 when the
				// line misses the box.
				final int c = -fixedMul(slope, x1) + y1;
				p0x = left;
				p0y = fixedMul(slope, left) + c;
				if (p0y < top || p0y > bottom) {
					p0y = p0y < top ? top : bottom;
					p0x = fixedDiv(c - p0y, -slope);
					if (p0x < left || p0x > right)
						return 0;
				}
				p1x = right;
				p1y = fixedMul(slope, right) + c;
				if (p1y < top || p1y > bottom) {
					p1y = p1y < top ? top : bottom;
					p1x = fixedDiv(c - p1y, -slope);
					if (p1x < left || p1x > right)
						return 0;
				}
			}
		}
		gridCells[0][0] = p0x;
		gridCells[0][1] = p0y;
		gridCells[1][0] = p1x;
		gridCells[1][1] = p1y;
		// Returns 4 for two distinct end points and 2 when they coincide.
		return (p0x != p1x || p0y != p1y) ? 4 : 2;
	}



	static final int absValue(int a) {
                return Math.abs(a);
        }


        static final int minValue(int a, int b) {
                return Math.min(a, b);
        }



	/**
	 * Reads the entry positions of the open file, one more than its entry count. The last file's
	 * count comes from chunkDataEnd.
	 */
	private static void fillSampleBuffer() 
	{
		
		int n;
		if (chunkIndex == chunkCount - 1)
		{
			n = chunkDataEnd - chunkOffsets[chunkIndex];
		}
		else
		{
			n = chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
		}
		chunkSamples = new int[n + 1];
		for (int i = 0; i < n + 1; i++)
			chunkSamples[i] = readInt();
	}



	/**
	 * Header: 16-bit total entry count, 16-bit file count, then the first entry index of each
	 * file, then file 0's positions. The same name again keeps the open stream.
	 */
	static final void openResource(String nameSpace) {
		String path = nameSpace;
		loadMode = 1;
		String newResource = path;
		if (currentResource == null || newResource == null
				|| newResource.compareTo(currentResource) != 0) {
			closePack();
			currentResource = newResource;
			embeddedData = null;
			dataOffset = 0;
			
			resourceStream = openStream(currentResource);
		
			chunkDataEnd = (short) readShort();
			
			chunkOffsets = new short[chunkCount = (short) readShort()];
			
			for (int i = 0; i < chunkCount; i++)
				chunkOffsets[i] = (short) readShort();
			
			chunkIndex = 0;
	
			fillSampleBuffer();
	
		}
		
		return;
	}


	/**
	 * Mode 1 opens a class resource and mode 3 reads from embeddedData.
	 */
	private static InputStream openStream(String nameSpace) {
		String namespace = nameSpace;
		InputStream inputStream = null;
		if (loadMode == 3)
			inputStream = new ByteArrayInputStream(embeddedData, dataOffset,
					embeddedData.length - dataOffset);
		else if (loadMode != 2 && loadMode == 1)
			inputStream = GameCanvas.class.getResourceAsStream(namespace);
		return inputStream;
	}


	/**
	 * Only the stream closes. Name and tables are kept, so seekChunk can reopen the file later.
	 */
	static final void closePack() {
		closeCurrentStream();
		if (loadMode == 3)
			embeddedData = null;
		
		
		System.gc();
		
		
		return;
	}


	private static final void closeCurrentStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception exception) {
			}
			resourceStream = null;
		}
		readLimit = 0;
	}


	
	// positions the stream at the given entry and returns its remaining length
	static int seekChunk(int offset) 
	{
		// Finds the file holding the entry. With first entries {0, 20}, entry 25 is in file 1
		// (name.1) at relative index 5.
		int newChunkIndex;
		for (newChunkIndex = chunkCount - 1; newChunkIndex >= 0 && chunkOffsets[newChunkIndex] > offset; newChunkIndex--)
			/* empty */;
		if (chunkIndex != newChunkIndex) 
		{
			chunkIndex = newChunkIndex;
			closePack();
			if (chunkIndex == 0) 
			{
				String path = currentResource;
				currentResource = null;
				openResource(path);
			}
			else 
			{
				resourceStream = openStream(new StringBuffer()
						.append(currentResource).append(".").append(chunkIndex)
						.toString());
				
				fillSampleBuffer();
			}
		}
		else if (resourceStream == null) {
			if (chunkIndex == 0) {
				String path = currentResource;
				currentResource = null;
				openResource(path);
			}
			else 
			{
				resourceStream = openStream(new StringBuffer()
						.append(currentResource).append(".").append(chunkIndex)
						.toString());
			}
		}
		int relOffset = offset - chunkOffsets[chunkIndex];
		int startPos = chunkSamples[relOffset];
		int bytesToRead = chunkSamples[relOffset + 1] - chunkSamples[relOffset];
		int skipBytes = startPos;
		// A target behind the read position reopens the file and skips from its start. One ahead
		// skips just the difference.
		if (readLimit != skipBytes) {
			if (readLimit > skipBytes) {
				closeCurrentStream();
				if (chunkIndex == 0)
					resourceStream = openStream(currentResource);
				else {
					resourceStream = openStream(new StringBuffer()
							.append(currentResource).append(".")
							.append(chunkIndex).toString());
				}
			} else
				skipBytes -= readLimit;
			skipBytes(skipBytes);
		}
		// The first byte of each entry goes to inputLockTimer and is not counted in the returned
		// length.
		inputEnabled = false;
		if (bytesToRead > 0) {
			inputLockTimer = readByte() & 0xff;
			bytesToRead--;
		}
		return bytesToRead;
	}


	static final byte[] readChunk(int offset) {
		int length = seekChunk(offset);
		byte[] is = new byte[length];
		readFully(is, 0, is.length);
		return is;
	}


	/**
	 * Mode 3 uses skip and counts here. Other modes read through a 256-byte buffer, and readFully
	 * does the counting.
	 */
	private static void skipBytes(int nBytes) {
		if (nBytes == 0)
			return;
		if (loadMode == 3) {
			readLimit += nBytes;
			try {
				
				int i = nBytes;
				while (i > 0) {
					int n = (int) resourceStream.skip(i);
					i -= n;
				}
			} catch (Exception exception) {
			}
		} else {
			if (skipBuffer == null)
				skipBuffer = new byte[256];
			while (nBytes > 256) {
				readFully(skipBuffer, 0, 256);
				nBytes -= 256;
			}
			if (nBytes > 0)
				readFully(skipBuffer, 0, nBytes);
		}
	}


	/**
	 * A failed read returns 0 but still counts one byte.
	 */
	private static int readByte() {
		int b = 0;
		try {
			b = resourceStream.read();
		} catch (Exception e) {
		}
		readLimit++;
		return b;
	}


	// little-endian 16-bit value
	private static int readShort() {
		// Little-endian, unsigned.
		return (readByte() & 0xff) | (readByte() & 0xff) << 8;
	}

  
  static int readInt()
  {
    return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
  }

  
  /**
   * Adds length to readLimit even if fewer bytes arrived.
   */
  static int readFully(byte[] buffer, int offset, int length)
  {
    int position = offset;
    int remaining = length;
    try
    {
      while (remaining > 0)
      {
        int read = resourceStream.read(buffer, position, remaining);
        remaining -= read;
        position += read;
      }
    }
    catch (Exception e) {}
    readLimit += length;
    return length;
  }

  
  /**
   * Positions at the entry and decodes one tagged value, counting the bytes it consumed.
   */
  static final Object readObject(int locationX)
  {
    int offsetX = locationX;
    seekChunk(locationX);
    bytesConsumed = 0;
    Object value = readTypedValue(resourceStream);
    readLimit += bytesConsumed;
    return value;
  }

  
  static final int getScreenWidth()
  {
    return screenWidth;
  }

  
  static final int getScreenHeight()
  {
    return screenHeight;
  }

  
  static final void collectGarbage()
  {
    System.gc();
  }

  
  static final void setDrawColor(int color)
  {
    screenGraphics.setColor(color);
  }

  
  static final int getCurrentClipX()
  {
    return screenGraphics.getClipX();
  }

  
  static final int getCurrentClipY()
  {
    return screenGraphics.getClipY();
  }

  
  static final int getCurrentClipWidth()
  {
    return screenGraphics.getClipWidth();
  }

  
  static final int getCurrentClipHeight()
  {
    return screenGraphics.getClipHeight();
  }

  
  static final void setCurrentClip(int x, int y, int width, int height)
  {
    setClip(screenGraphics, x, y, width, height);
  }

  
  static final int getClipX2(Graphics graphics)
  {
    return graphics.getClipX();
  }

  
  static final int getClipY2(Graphics graphics)
  {
    return graphics.getClipY();
  }

  
  static final int getClipWidth2(Graphics graphics)
  {
    return graphics.getClipWidth();
  }

  
  static final int getClipHeight2(Graphics graphics)
  {
    return graphics.getClipHeight();
  }

  
  static final void intersectClip(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.clipRect(x, y, width, height);
  }

  
  static final void setClip(Graphics gc, int x, int y, int width, int height)
  {
    gc.setClip(x, y, width, height);
  }

  
  static final boolean isGraphicsPresent(Graphics graphics)
  {
    if (graphics != null) {
      return true;
    }
    return false;
  }

  
  static final void drawLineCurrent(int x1, int y1, int x2, int y2)
  {
    drawLine(screenGraphics, x1, y1, x2, y2);
  }

  
  static final void drawLine(Graphics gc, int x1, int y1, int x2, int y2)
  {
    gc.drawLine(x1, y1, x2, y2);
  }

  
  static final void fillRectCurrent(int x, int y, int width, int height)
  {
    fillRect(screenGraphics, x, y, width, height);
  }

  
  static final void fillRect(Graphics gc, int x, int y, int width, int height)
  {
    gc.fillRect(x, y, width, height);
  }

  
  static final void drawRectCurrent(int x, int y, int width, int height)
  {
    screenGraphics.drawRect(x, y, width, height);
  }

  
  static final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    screenGraphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  
  static final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    screenGraphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  
  static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    screenGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  
  static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    screenGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  
  static final void drawText(String text, int x, int y, int anchor)
  {
    int offset = anchor;
    // VCENTER is not allowed for text, so it is replaced by BASELINE
    if ((anchor & 0x2) != 0) {
      // Anchor 3 (HCENTER | VCENTER) becomes 65 (HCENTER | BASELINE).
      offset = anchor & 0xFFFFFFFD | 0x40;
    }
    try
    {
      screenGraphics.drawString(text, x, y, offset);
    }
    catch (Exception e) {}
  }

  
  static final void drawImage(Graphics gc, Image img, int x, int y, int anchor)
  {
    // always drawn with TOP | LEFT
    try
    {
      gc.drawImage(img, x, y, 20);
    }
    catch (Exception e) {}
  }

  
  static final Image createImage(int[] rgbData, int width, int height, boolean processAlpha)
  {
    return Image.createRGBImage(rgbData, width, height, processAlpha);
  }

  
  static final void drawPixels(Graphics gc, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    drawPixelsTransformed(gc, rgbData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
  }

  
  /**
   * Transforms with bit 4 set swap width and height, and the scan length becomes the new width.
   */
  static final void drawPixelsTransformed(Graphics gc, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean reserved, int transform)
  {
    int[] pixels = rgbData;
    int drawWidth = width;
    int drawHeight = height;
    int drawScanlength = scanlength;
    if (transform != 0)
    {
      // rotated transforms swap the width and height
      if ((transform & 0x4) != 0)
      {
        int swap = drawWidth;
        drawWidth = drawHeight;
        drawHeight = swap;
        drawScanlength = drawWidth;
      }
      pixels = Sprite.transformPixels(pixels, drawWidth, drawHeight, transform);
    }
    gc.drawRGB(pixels, offset, drawScanlength, x, y, drawWidth, drawHeight, processAlpha);
  }

  
  static int putByte(byte[] buffer, int position, byte value)
  {
    buffer[(position++)] = value;
    return position;
  }

  
  /**
   * Writes little-endian and returns the next position.
   */
  static int putShort(byte[] buffer, int position, short value)
  {
    buffer[(position++)] = ((byte)value);
    buffer[(position++)] = ((byte)(value >>> 8));
    return position;
  }

  
  static int writeInt(byte[] buffer, int position, int value)
  {
    buffer[(position++)] = ((byte)value);
    buffer[(position++)] = ((byte)(value >>> 8));
    buffer[(position++)] = ((byte)(value >>> 16));
    buffer[(position++)] = ((byte)(value >>> 24));
    return position;
  }

  
  static byte peekByte(byte[] buffer, int position)
  {
    return buffer[position];
  }

  
  static short getShort(byte[] buffer, int position)
  {
    // Little-endian, sign-extended to short.
    return (short)(buffer[(position++)] & 0xFF | (buffer[position] & 0xFF) << 8);
  }

  
  static int readIntAt(byte[] buffer, int position)
  {
    return buffer[(position++)] & 0xFF | (buffer[(position++)] & 0xFF) << 8 | (buffer[(position++)] & 0xFF) << 16 | (buffer[position] & 0xFF) << 24;
  }

  
  /**
   * Reads a tagged array: the low three bits give the element type, bit 3 a two-byte length,
   * the high bits the stored width or the nesting depth.
   */
  private static Object readTypedValue(InputStream in)
  {
    Object result = null;
    try
    {
      // Tag 0x22 is an int array of 32-bit values, and tag 0x08 a byte array with a 16-bit length.
      int tag = readUnsignedByte(in);
      int dimensions = tag >> 4;
      int baseType = tag & 0x7;
      boolean isLarge = (tag & 0x8) != 0;
      
      int length = isLarge ? readUnsignedShort(in) : readUnsignedByte(in);
      switch (baseType)
      {
      case 0: 
      {
        byte[] bytes = new byte[length];
        for (int n = 0; n < length; n++) {
          bytes[n] = ((byte)readUnsignedByte(in));
        }
        result = bytes;
        break;
      }
      case 1: 
      {
        short[] shorts = new short[length];
        // Depth 0 stores shorts and ints as signed bytes, depth 1 stores ints as signed shorts,
        // and higher depths store full width.
        if (dimensions == 0) {
          for (int n = 0; n < length; n++) {
            shorts[n] = ((byte)readUnsignedByte(in));
          }
        } else {
          for (int n = 0; n < length; n++) {
            shorts[n] = ((short)readUnsignedShort(in));
          }
        }
        result = shorts;
        break;
      }
      case 2: 
      {
        int[] ints = new int[length];
        if (dimensions == 0) {
          for (int n = 0; n < length; n++) {
            ints[n] = ((byte)readUnsignedByte(in));
          }
        } else if (dimensions == 1) {
          for (int n = 0; n < length; n++) {
            ints[n] = ((short)readUnsignedShort(in));
          }
        } else {
          for (int n = 0; n < length; n++) {
            ints[n] = readInt32(in);
          }
        }
        result = ints;
        break;
      }
      default: 
      {
        // Types 3 to 7 are arrays of arrays. The element kind is type & 3, and each element is
        // read with its own tag.
        Object[] elements;
        switch (baseType & 0x3)
        {
        case 0: 
          if (dimensions == 2) {
            elements = new byte[length][];
          } else {
            elements = new byte[length][][];
          }
          break;
        case 1: 
          if (dimensions == 2) {
            elements = new short[length][];
          } else {
            elements = new short[length][][];
          }
          break;
        default: 
          if (dimensions == 2) {
            elements = new int[length][];
          } else {
            elements = new int[length][][];
          }
        }
        for (int n = 0; n < length; n++) {
          elements[n] = readTypedValue(in);
        }
        result = elements;
      }
      }
    }
    catch (Exception exception)
    {
      // Any read failure yields null.
      result = null;
    }
    return result;
  }

  
  private static int readUnsignedByte(InputStream in)
    throws IOException
  {
    // Only bytes actually read count. End of stream returns -1.
    int b = in.read();
    if (b >= 0) {
      bytesConsumed += 1;
    }
    return b;
  }

  
  private static int readUnsignedShort(InputStream in)
    throws IOException
  {
    return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
  }

  
  private static int readInt32(InputStream in)
    throws IOException
  {
    return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8 | (readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24;
  }

  
  private static int readStreamFully(InputStream in, byte[] buffer, int offset, int length)
  {
    int position = 0;
    int remaining = length;
    try
    {
      while (remaining > 0)
      {
        int read = in.read(buffer, position, remaining);
        remaining -= read;
        position += read;
      }
    }
    catch (Exception e) {}
    bytesConsumed += length;
    return length;
  }

  
  static String getLabel(int index)
  {
    switch (index)
    {
    case 0: 
      return labelZero;
    case 1: 
      return labelOne;
    case 2: 
      return labelTwo;
    case 3: 
      return labelThree;
    case 4: 
      return labelFour;
    case 5: 
      return labelFive;
    case 6: 
      return labelSix;
    case 7: 
      return labelSeven;
    case 8: 
      return labelEight;
    case 9: 
      return labelNine;
    case 10: 
      return labelTen;
    case 11: 
      return labelEleven;
    case 12: 
      return labelTwelve;
    case 13: 
      return labelThirteen;
    case 14: 
      return labelFourteen;
    }
    return null;
  }

  
  /**
   * Format: count N, then N 32-bit end offsets, then the string bytes. With offsets 0, 5, 9, 12,
   * string 1 is bytes 5 to 8.
   */
  private static int loadStringTable(InputStream in)
  {
    try
    {
      levelStep = readInt32(in);
      pathOffsets = new int[levelStep + 1];
      for (int i = 1; i < levelStep + 1; i++) {
        pathOffsets[i] = readInt32(in);
      }
      stringData = new byte[pathOffsets[levelStep]];
      readStreamFully(in, stringData, 0, stringData.length);
    }
    catch (Exception e) {}
    return stringData.length + (levelStep + 1 << 2);
  }

  
  /**
   * The table is entry 0 of the named pack. flags is not read.
   */
  static void loadResource(String name, int flags)
  {
    int chunk = 0;
    String str = name;
    clearStringTable();
    openResource(str);
    seekChunk(chunk);
    loadStringTable(resourceStream);
    closePack();
  }

  
  /**
   * One- to three-byte sequences are decoded. Any other sequence makes the whole result "", so
   * bytes C3 A9 give 'é' but a four-byte character empties the string.
   */
  private static String decodeUtf8(byte[] data, int offset, int length)
  {
    char[] chars = new char[length];
    int i = 0;
    int k = offset;
    for (int m = offset + length; k < m; k++) {
      if ((data[k] & 0x80) == 0)
      {
        chars[(i++)] = ((char)data[k]);
      }
      else if (((data[k] & 0xE0) == 224) && (k + 2 < m) && ((data[(k + 1)] & 0xC0) == 128) && ((data[(k + 2)] & 0xC0) == 128))
      {
        chars[(i++)] = ((char)((data[k] & 0xF) << 12 | (data[(k + 1)] & 0x3F) << 6 | data[(k + 2)] & 0x3F));
        k += 2;
      }
      else if (((data[k] & 0xC0) == 192) && (k + 1 < m) && ((data[(k + 1)] & 0xC0) == 128))
      {
        chars[(i++)] = ((char)((data[k] & 0x1F) << 6 | data[(k + 1)] & 0x3F));
        k++;
      }
      else
      {
        return "";
      }
    }
    return new String(chars, 0, i);
  }

  
  static String getStringAt(int index)
  {
    try
    {
      // An empty string yields null, as does an index outside the table.
      int length = pathOffsets[(index + 1)] - pathOffsets[index];
      if (length == 0) {
        return null;
      }
      String text;
      if (!encoding.equals("UTF-8")) {
        text = new String(stringData, pathOffsets[index], length, encoding);
      } else {
        text = decodeUtf8(stringData, pathOffsets[index], length);
      }
      return text;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  
  private static void clearStringTable()
  {
    if (pathNames != null)
    {
      for (int i = 0; i < levelStep; i++) {
        pathNames[i] = null;
      }
      pathNames = null;
    }
    pathOffsets = null;
    stringData = null;
    levelStep = 0;
  }

  
  /** Replaces each %s0 .. %s9 in the pattern with the matching argument. */
  private static String formatString(String pattern, String argument)
  {
    // Only %s0 can be used, since arguments has one element. "Version %s0" with "1.2" gives
    // "Version 1.2", and a % not followed by s and a digit is kept.
    String[] arguments = { argument };
    String source = pattern;
    String output = "";
    if (source.indexOf('%') < 0) {
      return source;
    }
    int start = 0;
    int k = 0;
    do
    {
      if (((k = source.indexOf('%', k)) < 0) || (k == source.length() - 1))
      {
        output = output + source.substring(start);
        k = -1;
      }
      else if (source.charAt(k + 1) == 's')
      {
        int m = -1;
        if (k + 2 < source.length()) {
          m = source.charAt(k + 2) - '0';
        }
        if ((m >= 0) && (m <= 9))
        {
          output = output + source.substring(start, k) + arguments[m];
          start = k = k + 3;
        }
        else
        {
          k++;
        }
      }
      else
      {
        k++;
      }
    } while (k >= 0);
    return output;
  }

  
  private static void closeRecordStore()
  {
    if (recordStore == null) {
      return;
    }
    try
    {
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) {}
    recordStore = null;
  }

  
  private static void openRecordStore(String name)
    throws RecordStoreException
  {
    // Creates the store if it does not exist.
    recordStore = RecordStore.openRecordStore(name, true);
  }

  
  static byte[] loadRecord(String name)
  {
    return loadRecordSafe(name);
  }

  
  /**
   * The data is record 1. A missing record or a store error returns null.
   */
  private static byte[] loadRecordSafe(String name)
  {
    byte[] data = null;
    try
    {
      openRecordStore(name);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }
    }
    catch (RecordStoreException e)
    {
      data = null;
    }
    closeRecordStore();
    return data;
  }

  
  /**
   * Replaces record 1 or adds it when the store is empty. Errors are ignored.
   */
  static void saveRecord(String name, byte[] data)
  {
    int length = data.length;
    try
    {
      openRecordStore(name);
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, length);
      } else {
        recordStore.addRecord(data, 0, length);
      }
    }
    catch (RecordStoreException e) {}
    closeRecordStore();
  }

  
  public static void setFillPattern(int color)
  {
    // The 256-pixel pattern is refilled only when the colour changes.
    if ((color != fillColor) || (fillPattern == null))
    {
      fillColor = color;
      if (fillPattern == null) {
        fillPattern = new int[256];
      }
      for (int k = 256; k > 0; fillPattern[(--k)] = color) {}
    }
  }

  
  /** Fills the rectangle, limited to the current clip, with the fill pattern in 16x16 tiles. */
  public static void fillClippedRect(Graphics g, int x, int y, int width, int height)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int left = x > clipX ? x : clipX;
    int top = y > clipY ? y : clipY;
    int fillWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
    int fillHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
    if ((fillWidth > 0) && (fillHeight > 0))
    {
      setClip(g, left, top, fillWidth, fillHeight);
      // Areas under 256 pixels are drawn in one call. Larger ones are tiled 16 by 16, with the
      // clip trimming the overhang, and the old clip is restored.
      if (fillWidth * fillHeight < 256)
      {
        drawPixels(g, fillPattern, 0, fillWidth, left, top, fillWidth, fillHeight, true);
      }
      else
      {
        int right = fillWidth + left;
        int bottom = fillHeight + top;
        for (int tileX = left; tileX < right; tileX += 16) {
          for (int tileY = top; tileY < bottom; tileY += 16) {
            drawPixels(g, fillPattern, 0, 16, tileX, tileY, 16, 16, true);
          }
        }
      }
      setClip(g, clipX, clipY, clipWidth, clipHeight);
    }
  }

  
  protected void pointerReleased(int x, int y) {}

  
  protected void pointerPressed(int x, int y) {}

  
  protected void pointerDragged(int x, int y) {}


    // The tile index counts along the rows of the map, moveSpeeds[0] tiles to a row.
    static int tileColumn(int tile) {
        // With 40 tiles to a row, tile 85 is column 5.
        return tile % moveSpeeds[0];
    }


    static int tileRow(int tile) {
        // With 40 tiles to a row, tile 85 is row 2.
        return tile / moveSpeeds[0];
    }


    // Loads the sprite sheet that entities of this type are drawn with.
    static void loadEntityType(int type) {
        // Types outside the table or without a sheet are ignored.
        if (typeSprites != null && type >= 0 && type < typeSprites.length && typeSprites[type] != -1) {
            loadedFlags[typeSprites[type]] = 1;
        }
    }


    // Empties the entity lists before a level's entities are created.
    static void prepareEntities() {
        entityCount = 0;
        visibleCount = 0;
        collidableCount = 0;
        bossCount = 0;
    }


    // Puts the camera back to its resting state.
    static void resetView() {
        cameraState = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        cameraLockTimer = 0;
        shakeTimer = 0;
    }


    // Drops what the level loaded for its map.
    static void freeResources() {
        itemDefs = null;
        animationFrames = null;
        levelOffsets = null;
        levelData = null;
    }


    // Sets the camera bounds to the map, or to the screen when mode is 0 and no map is loaded. Like
    // updateCamera, the bounds are in fixed point.
    static void setCameraBounds(int mode) {
        boundsMax[0] = 0;
        boundsMax[1] = 0;
        boundsMax[2] = (mode == 0 || moveSpeeds == null ? 128 : moveSpeeds[2]) << 8;
        boundsMax[3] = (mode == 0 || moveSpeeds == null ? 160 : moveSpeeds[3]) << 8;
    }


    // Moves each entity that follows a path a pixel along it, turning at its ends, with what it
    // carries.
    static void updatePlatforms() {
        // A path of length 3 moves through positions 0, 1, 2, 3, 2, 1, 0, 1 and so on, one pixel
        // (256 in fixed point) per tick.
        for (int i = 0; i < entityCount; i++) {
            MotionPath path = entities[i].path;
            if (path != null) {
                if (path.position >= path.length) {
                    path.direction = -1;
                } else if (path.position <= 0) {
                    path.direction = 1;
                }
                path.position += path.direction;
                entities[i].posX += path.direction << 8;
                // What the platform carries moves with it.
                if (entities[i].attached != null) {
                    entities[i].attached.posX += path.direction << 8;
                }
            }
        }
    }
}
