import javax.microedition.lcdui.Graphics;

/**
 * The player, entity type 0. In a level it is GameCanvas.player; GameCanvas.enemy is a second
 * figure of the same kind.
 */
class Hero extends Actor {
    static boolean inputLocked;
    static int lockCounter;
    static int[] actions;
    static int[] bounds = new int[4];
    static int progress;
    static int[] weaponFrames = new int[56];

    int action;
    int attackId;
    int weapon = -1;
    int heldItem = -1;
    int variant;
    int health = 100;
    int power;
    int respawnTimer;
    int moveX;
    int moveY;
    int[] route;
    boolean busy;
    boolean dying;
    boolean stunned;
    boolean jumping;
    boolean moving;
    boolean showReward;
    Actor mount;
    Actor target;
    Actor partner;
    Actor holder;
    Actor carrier;
    Animator effectAnim;

    Hero() {
        // data[1] is the full health the HUD bar is measured against, data[2] the health left.
        data[1] = 100;
        data[2] = 100;
    }

    void cancelAction() {
        busy = false;
        action = 0;
    }

    boolean isAlive() {
        return health > 0;
    }

    boolean isVisible() {
        return (flags & 0x10) == 0;
    }

    boolean isMounted() {
        return mount != null;
    }

    boolean isIdle() {
        return !moving && !jumping && !busy;
    }

    boolean isFacingLeft() {
        return isFlipped();
    }

    void stop() {
        moving = false;
        moveX = 0;
        moveY = 0;
        speedX = 0;
    }

    void updateCollisionBox() {
        computeBox(0);
    }

    void drawEffects() {
        if (effectAnim != null) {
            effectAnim.draw();
        }
    }
}
