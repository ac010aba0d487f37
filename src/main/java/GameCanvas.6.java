import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

// Главный класс игры, управляющий отображением (Canvas), входом (клавиатура) и игровым циклом
public class GameCanvas extends Canvas implements Runnable {

    // Статическая ссылка на экземпляр игрока
    static Character player;

    // Технические флаги и таймеры для управления игровым процессом и UI
    static Actor currentLevel2;
    static boolean paused;
    static boolean enemyVisible;
    static Actor activeSprite;
    public static Dialog dialog;
    public static Actor followEntity;
    public static Actor boss;
    public static int curInput;
    public static int cameraMode;
    public static boolean blinkOn;
    public static int phase;
    public static int fontIndex;
    public static boolean animating;
    public static boolean bufferReady;
    public static int actionTimer;
    private static int[] layoutA;
    private static int[] layoutB;
    public static int lastKey;
    public static byte[] fileBuffer;
    public static int scrollX;
    public static int counter;
    static int drawCount;
    public static boolean[] enabledFlags;
    public static int currentLevel3;
    public static int cursorStep;
    public static int[] moveSpeeds;
    public static byte[] levelData;
    public static byte[] mapData;
    public static Sprite[] itemDefs;
    public static final int[] levelCodes;
    public static int cameraState;
    public static int cameraX2;
    public static int cameraY2;
    public static int[] boundsMax;
    private static int[] boundsMin;
    public static int[] cellTable;
    public static int arrivedFlag;
    public static Actor activeWeapon;
    public static int followSpeed;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int bottomBound;
    static int bossDefeats;
    static int bossStage;
    public static int cameraLockTimer;
    public static int activeEffects;
    public static Actor[] effects;
    static boolean cameraLocked;
    public static boolean entitiesDirty;
    static int dialogCount;
    static int dialogTimer;
    static int dialogPage;
    static int dialogStep;
    private static String[] labelNames;
    private static boolean buttonReleased;
    public static boolean cheatEnabledB;
    private static boolean cheatEnabledC;
    public static boolean cheatEnabled;
    public static boolean cheatEnabledE;
    private static String cheatMessage;
    private static int menuMessageTimer;
    public static boolean playerDead;
    public static int playerLevel;
    public static byte[][][] animationFrames;
    public static short[] levelOffsets;
    public static Cutscene activeEntityGroup;
    public static int unlockedLevels;
    private static int[][][] animTable;
    private static Player musicPlayer;
    public static int[][] channelBindings;
    private static int[][] spawnTable;
    private static Display display;
    private static int angle180;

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
        // The file is little-endian: byte 0 holds the map count as a signed byte, so parsing
        // starts at offset 1. Each map begins with a 16-bit offset, a one-byte record count and
        // two skipped bytes.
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
                // A record starts with a type byte and one skipped byte. Types 2 and 3 carry two
                // more bytes before the 16-bit parameter count.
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
                    pos += 2;
                    byte numArrayParams = data[pos++];
                    for (int l = 0; l < numArrayParams; l++) {
                        byte arrayParam;
                        // Bytes are signed, so only codes 100 to 127 take this branch. Their
                        // payload length comes from GameWorld.getTableValue rather than from the
                        // switch below.
                        if ((arrayParam = data[pos++]) >= 100) {
                            (new StringBuffer()).append("READING CUSTOM PARAM").append(arrayParam).append(" ").append(GameWorld.getTableValue(arrayParam));
                            pos += GameWorld.getTableValue(arrayParam);
                            continue;
                        }
                        switch(arrayParam) {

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
                                // Shift binds looser than plus, so this is ((a - 34) % 3 + 1) * 2
                                // + 2: code 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
                                pos += ((arrayParam - 34) % 3 + 1 << 1) + 2;
                                break;

                            case 37:
                            case 38:
                            case 39:
                                // Code 37 skips 2 bytes, 38 skips 4 and 39 skips 6. Any code not
                                // listed has no payload beyond its own byte.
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
                // The offset is stored low byte first and truncated to 16 bits, so readers rebuild
                // it the same way as the counts above.
                animationFrames[i][j][n] = (byte) offsets[j];
                animationFrames[i][j][n + 1] = (byte) (offsets[j] >> 8);

            }

        }

    }

    static void initScreen() {
        // Хардкод размеров
        int flag = 0;
        // flag and isSpecial both come from levelCodes[currentLevel3] being 1. This method needs
        // moveSpeeds from loadLevelData and itemDefs[0] from initPlayers.
        if (levelCodes[currentLevel3] == 1) {
            flag = 1;
        }
        int mode;
        boolean isSpecial;
        switch(mode = levelCodes[currentLevel3]) {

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

        moveSpeeds[2] = Animator.getWidth(0);
        moveSpeeds[3] = Animator.getHeight(0);
        moveSpeeds[5] = Animator.getWidth(0);
        moveSpeeds[6] = Animator.getHeight(0);
        // Map size in 11-px cells. For example, a 1100 x 880 map gives 100 x 80 cells and 8000 in
        // slot 4.
        moveSpeeds[0] = moveSpeeds[2] / 11;
        moveSpeeds[1] = moveSpeeds[3] / 11;
        moveSpeeds[4] = moveSpeeds[0] * moveSpeeds[1];
        moveSpeeds[7] = moveSpeeds[9] = 0;
        // The camera's upper limits are the map size less the 128x160 view; the lower limits are
        // 0.
        moveSpeeds[8] = moveSpeeds[2] - 128;
        moveSpeeds[10] = moveSpeeds[3] - 160;
        levelData = readChunk(2);
    }

    static void initPlayers() {
        if (itemDefs != null) {
            itemDefs = null;
        }
        (itemDefs = new Sprite[1])[0] = new Sprite();
        // itemDefs is always rebuilt as a single sprite. Level 1 uses sprite variant 2 and mode 1,
        // and every other level uses mode 0.
        if (matchesCode(0, "/10")) {
            int index;
            if ((index = GameWorld.findEntry(0, "/10")) != -1) {
                itemDefs[0] = buildSprite(0, 2, false, false);
                Sprite.setFrameData(index, channelBindings[index][2]);
                itemDefs[0].setFrame(index);
            }
        } else if (currentLevel3 == 1) {
            itemDefs[0] = buildSprite(0, 2, true, false);
        } else {
            itemDefs[0] = buildSprite(0, 1, true, false);
        }
        if (currentLevel3 == 1) {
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
                    // Positions are 8.8 fixed point. Subtracting 64 and 80, half of the 128x160
                    // view, snaps the camera so the player is centred; the state then moves to 1
                    // and cellTable is reset.
                    targetX = (player.posX >> 8) - 64;
                    targetY = (((Actor) player).posY >> 8) - 80;
                    cameraX2 = targetX;
                    cameraY2 = targetY;
                    GameWorld.setState(1);
                    GameWorld.clearRect(cellTable);
                    break;
                }

            case 1:
                {
                    // The camera leads the player: it sits 32 px to the right of the camera's left
                    // edge, or 96 px with flag bit 1, leaving more room ahead in the facing
                    // direction.
                    targetX = (player.posX >> 8) - 32;
                    targetY = (((Actor) player).posY >> 8) - 112;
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
                    // Horizontal follow runs only under these conditions or while cameraLockTimer
                    // is positive. Otherwise X stays where it is, while Y below always follows at
                    // 5 px per frame.
                    if (GameWorld.isFlagSet(13018) || player.holder != null || player.type == 6 || player.type == 13 || player.type == 11 && activeEntityGroup == null || player.type == 24 || player.type == 25 || player.type == 59 || player.type == 29 || cameraLockTimer > 0) {
                        if (dialog != null && dialog.isActive()) {
                            speed = 0;
                        }
                        if (!cameraLocked || activeEntityGroup == null || player.isIdle()) {
                            cameraX2 += GameWorld.clampSpeed(dx, speed);
                        }
                    }
                    // The lock timer counts down once per call and never stays below zero.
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
                    int offY = 144;
                    int offX = 64;
                    if (cameraState == 6) {
                        offY = 80;
                        offX = 64;
                    } else if (cameraState == 4) {
                        offY = 80;
                    }
                    // Non-zero bossDefeats and bossStage replace the default vertical and
                    // horizontal offsets.
                    if (bossDefeats != 0) {
                        offY = bossDefeats;
                    }
                    if (bossStage != 0) {
                        offX = bossStage;
                    }
                    desiredX = (player.posX >> 8) - offX;
                    desiredY = (((Actor) player).posY >> 8) - offY;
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
                    // Here targetY holds the weapon's X target and targetX its Y target. dx and dy
                    // use them in that order.
                    targetY = (activeWeapon.posX >> 8) - 64;
                    targetX = (((Actor) activeWeapon).posY >> 8) - 80;
                    dx = targetY - cameraX2;
                    dy = targetX - cameraY2;
                    cameraX2 += GameWorld.clampSpeed(dx, followSpeed);
                    cameraY2 += GameWorld.clampSpeed(dy, followSpeed);
                    // Arrival means both axes are within followSpeed. The state then switches to
                    // arrivedFlag, kind 0 forces it to 1, and a return to state 1 holds the
                    // horizontal follow open for 32 frames.
                    if (Math.abs(dx = targetY - cameraX2) < followSpeed && Math.abs(dy = targetX - cameraY2) < followSpeed) {
                        if (activeWeapon.kind == 0) {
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
                    int targetX2;
                    desiredX = (targetX2 = (activeWeapon.posX >> 8) - 40) - cameraX2;
                    cameraX2 += GameWorld.clampSpeed(desiredX, followSpeed);
                }
                break;

            case 10:
                {
                    desiredY = (targetY = (((Actor) player).posY >> 8) - 120) - cameraY2;
                    // This auto-scroll moves 1792/256 = 7 px per frame in the facing direction.
                    // When |speedX| is below 1024 (4 px), the player's own speed is used instead.
                    speed = 1792;
                    if (player.isFacingLeft()) {
                        speed = -1792;
                    }
                    int speedCheck;
                    if (1024 > Math.abs(speedCheck = ((Actor) player).speedX)) {
                        speed = ((Actor) player).speedX;
                    }
                    if (playerDead) {
                        // playerLevel must be non-zero whenever playerDead is set.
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
        // A non-zero cellTable entry overrides one camera limit, clamped into the map range; zero
        // keeps the map edge. States 2, 6 and 8 ignore these overrides.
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
        // boundsMax is the visible 128x160 view in 8.8 units. For example, cameraX2 = 100 gives
        // 25600 to 58368 on X.
        boundsMax[1] = cameraY2 << 8;
        boundsMax[0] = cameraX2 << 8;
        boundsMax[3] = cameraY2 + 160 << 8;
        boundsMax[2] = cameraX2 + 128 << 8;
        // boundsMin is a larger activation area: 89 px wider on each side, 112 px above the view
        // and 48 px below it.
        boundsMin[1] = cameraY2 - 112 << 8;
        boundsMin[0] = cameraX2 - 89 << 8;
        boundsMin[3] = cameraY2 + 160 + 48 << 8;
        boundsMin[2] = cameraX2 + 128 + 89 << 8;
    }

    public static void renderRepeated(int index, int x, int y, int width, int height, int minX, int minY, boolean flag) {
        // Each call spawns four identical type-10 entities. index and flag are not used.
        for (int repeat = 0; repeat < 4; repeat++) {
            GameWorld.spawnEntity(10, x, y, width, height, minX, minY, 0);
        }
    }

    public static Actor createSprite(int x, int y, int unused, int kind) {
        int zero = 0;
        int kindValue = kind;
        int mode = 3;
        int yValue = y;
        int xValue = x;
        // mode is always 3, so every kind except 7 and 8 starts task 21. A call through spawn
        // therefore starts it twice.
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
        if (actor.kind == 8 && actor.attached != null && (actor.flags & 8) != 0) {
            return true;
        }
        if (actor.kind == 1) {
            // Kind 1 is tested by position only, against the view widened by 40 px horizontally
            // (10240/256) and 100 px vertically (25600/256).
            return overlaps(actor.posX, actor.posY, boundsMax[0] - 10240, boundsMax[1] - 25600, boundsMax[2] + 10240, boundsMax[3] + 25600);
        }
        // Each spawnTable row holds a level number at index 0, followed by actor ids that are
        // always visible on that level.
        for (int i = 0; i < spawnTable.length; i++) {
            for (int j = 1; j < spawnTable[i].length; j++) {
                if (currentLevel3 == spawnTable[i][0] && actor.id == spawnTable[i][j]) {
                    return true;
                }
            }
        }
        if (actor.kind == 100 && actor.params[0] == 6 && (actor.flags & 0x10) == 0) {
            return true;
        }
        if (actor.kind == 9 && actor.params[7] == 4 && rectsOverlap(actor.hitBox, boundsMin)) {
            return true;
        }
        // Flag 0x8000 marks a removed actor and 0x10 a hidden one. Kinds 100, 101, 103 and 105
        // reach the bounds test only while cheatEnabledB is set. Flag 8 makes an actor visible
        // wherever it is.
        if ((actor.flags & 0x10) == 0 && (actor.flags & 0x8000) == 0) {
            Actor copy = actor;
            if (!(!cheatEnabledB && (copy.kind == 100 || copy.kind == 101 || copy.kind == 103 || copy.kind == 105))) {
                if ((actor.flags & 8) != 0 || rectsOverlap(actor.hitBox, boundsMax)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    static boolean isInteractable(Actor actor) {
        Actor copy = actor;
        switch(actor.kind) {
            case 0:
            case 2:
                {
                    return false;
                }

            default:
                // player must be non-null here. The player's own partner never counts as
                // interactable.
                if (player.partner != null && copy.id == player.partner.id) {
                    return false;
                }
                break;
        }
        if ((actor.flags & 0x8000) == 0 && (actor.flags & 0x20) == 0) {
            // Flag 4 forces interaction. Otherwise the actor's hitBox must touch the wider
            // boundsMin area, not just the view.
            if ((actor.flags & 4) != 0 || rectsOverlap(actor.hitBox, boundsMin)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void sortEntities(int unused) {
        // This is an in-place exchange sort by ascending id over the first activeEffects slots,
        // and all of them must be non-null. Entries with id -1 are moved toward the end instead of
        // sorting first as the smallest value.
        for (int i = 0; i < activeEffects - 1; i++) {
            for (int j = i; j < activeEffects; j++) {
                if (effects[i].id > effects[j].id || effects[i].id == -1) {
                    Actor tmp = effects[i];
                    effects[i] = effects[j];
                    effects[j] = tmp;
                }
            }
        }
    }

    static void removeDeadEntities() {
        // Actors flagged 0x8000 are released and the survivors are packed to the front in their
        // original order. Slots from kept upward end up null. The dirty flag is cleared whether or
        // not a pass ran.
        if (entitiesDirty) {
            int kept = 0;
            for (int i = 0; i < activeEffects; i++) {
                if ((effects[i].flags & 0x8000) != 0) {
                    effects[i].release();
                    effects[i] = null;
                } else {
                    if (kept != i) {
                        effects[kept] = effects[i];
                        effects[i] = null;
                    }
                    kept++;
                }
            }
            activeEffects = kept;
        }
        entitiesDirty = false;
    }

    private static void handleMenuAction(int action) {
        switch(action) {
            case 0:
                // Actions 0, 8 and 9 act only when curInput is 20. labelNames must hold an entry
                // for every action index used.
                if (curInput == 20) {
                    buttonReleased = !buttonReleased;
                    // Turning this option off resets the player to type 1 with zero health, a
                    // 20-frame respawn timer, no route or partner, and bounds covering the whole
                    // map.
                    if (!buttonReleased) {
                        ((Actor) player).speedX = 0;
                        player.health = 0;
                        player.type = 1;
                        player.setAnimation(0, -1);
                        player.respawnTimer = 20;
                        Character.bounds[0] = 0;
                        Character.bounds[1] = 0;
                        Character.bounds[2] = moveSpeeds[2];
                        Character.bounds[3] = moveSpeeds[3];
                        player.route = null;
                        player.partner = null;
                        activeSprite = null;
                    }
                    cheatMessage = labelNames[action];
                    if (!buttonReleased) {
                        // A toggle that ends up off shows its label with " disable" appended.
                        // Every message stays on screen for 30 frames.
                        cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                    }
                    menuMessageTimer = 30;
                    break;
                }
                break;

            case 1:
                cheatEnabledB = !cheatEnabledB;
                cheatMessage = labelNames[action];
                if (!cheatEnabledB) {
                    cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                }
                menuMessageTimer = 30;
                break;

            case 2:
                cheatEnabledC = !cheatEnabledC;
                cheatMessage = labelNames[action];
                if (!cheatEnabledC) {
                    cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                }
                menuMessageTimer = 30;
                break;

            case 3:
                cheatEnabled = !cheatEnabled;
                cheatMessage = labelNames[action];
                if (!cheatEnabled) {
                    cheatMessage = (new StringBuffer()).append(cheatMessage).append(" disable").toString();
                }
                menuMessageTimer = 30;
                break;

            case 4:
                cheatEnabledE = !cheatEnabledE;
                cheatMessage = labelNames[action];
                if (!cheatEnabledE) {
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
                cursorStep = 2;
                // Unlocks every level and sets every enabled flag. Nothing here reverts this.
                unlockedLevels = levelCodes.length;
                for (int i = 0; i < enabledFlags.length; i++) {
                    enabledFlags[i] = true;
                }
                break;

            case 8:
                if (curInput == 20) {
                    cheatMessage = labelNames[action];
                    menuMessageTimer = 30;
                    advanceLevel();
                    break;
                }
                break;

            case 9:
                if (curInput == 20) {
                    cheatMessage = labelNames[action];
                    menuMessageTimer = 30;
                    openMenu();
                    break;
                }
                break;

        }
    }

    protected final void keyPressed(int key) {
        // dialogTimer is the mask of keys currently held: set on press and cleared on release.
        // These handlers only ever add bits to dialogCount, dialogPage and dialogStep.
        dialogCount |= GameWorld.keyToFlag(key);
        dialogPage |= dialogCount;
        dialogTimer |= dialogCount;
    }

    protected final void keyReleased(int key) {
        dialogStep |= GameWorld.keyToFlag(key);
        dialogTimer &= ~dialogStep;
    }

    public static int toScreenX(int worldX) {
        return (worldX >> 8) - Animator.getOriginX(0);
    }

    public static int toScreenY(int worldY) {
        // The extra pixel shifts every Y on screen down by one compared with toScreenX.
        return (worldY >> 8) - Animator.getOriginY(0) + 1;
    }

    public static int clamp(int value, int low, int high) {
        int max;
        int min;
        // If low is greater than high, the result is high.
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

    public static boolean rectsOverlap(int[] rect, int[] other) {
        // An all-zero rectangle counts as empty and never overlaps anything. Edges that touch
        // count as overlapping.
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

    public static boolean inRange(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean rectContains(int[] rect, int[] outer) {
        if (rect[0] >= outer[0] && rect[1] >= outer[1] && rect[2] <= outer[2] && rect[3] <= outer[3]) {
            return true;
        } else {
            return false;
        }
    }

}
