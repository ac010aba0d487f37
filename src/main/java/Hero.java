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

    // The player's state as the canvas reads it (0 normal, 1 after a respawn, ...); the entity
    // type, 0, is Actor.type.
    int type;
    int action;
    int attackId;
    int weapon = -1;
    int heldItem = -1;
    int variant;
    int health = 100;
    int power;
    int respawnTimer;
    int clip;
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
    private int hurtTimer;
    private int attackTimer;

    Hero() {
        // data[1] is the full health the HUD bar is measured against, data[2] the health left.
        data[1] = 100;
        data[2] = 100;
    }

    /**
     * The player's frame: left and right walk, up (or 2) jumps from the ground, fire (or 5)
     * attacks the enemies in front; a fall below the map or the loss of all health fails the
     * level.
     */
    void update(boolean locked) {
        // The HUD reads the health from data[2]; a restored level sets health.
        data[2] = Math.max(health, 0);
        data[11] = GameCanvas.score;
        if (dying) {
            return;
        }
        moveX = 0;
        if (!locked && !inputLocked) {
            moveX = GameWorld.isFlagSet(4112) ? -1 : GameWorld.isFlagSet(8256) ? 1 : 0;
            if (moveX != 0) {
                flags = moveX < 0 ? flags | 1 : flags & ~1;
            }
            if (GameWorld.isHeld(1028) && (isStanding() || carrier != null)) {
                speedY = -1536;
                jumping = true;
            }
            target = weapon != -1 ? aim() : null;
            if (GameWorld.isHeld(16416) && attackTimer == 0) {
                attackTimer = 6;
                attackId = 38;
                if (target != null && data[9] > 0) {
                    shoot();
                }
            }
        }
        moving = moveX != 0;
        speedX = moveX * 1024;
        move();
        ride();
        if (isStanding() || carrier != null) {
            jumping = false;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (attackTimer > 0 && --attackTimer > 0) {
            attack();
        } else {
            attackId = 0;
        }
        if (GameCanvas.moveSpeeds != null && (posY >> 8) > GameCanvas.moveSpeeds[3]) {
            hurt(health);
        }
    }

    /**
     * Lands on a moving platform (an entity with a path) whose top the player's feet reach while
     * falling; the platform then carries the player until the player walks or jumps off it.
     */
    private void ride() {
        Actor on = null;
        for (int i = 0; i < GameCanvas.entityCount && speedY >= 0; i++) {
            Actor p = GameCanvas.entities[i];
            if (p.path != null) {
                p.computeBox(0);
                if (posX >= p.collisionBox[0] && posX <= p.collisionBox[2]
                        && posY >= p.collisionBox[1] - (4 << 8) && posY <= p.collisionBox[1] + (8 << 8)) {
                    on = p;
                    posY = p.collisionBox[1] - (1 << 8);
                    speedY = 0;
                }
            }
        }
        if (carrier != null && carrier != on) {
            carrier.attached = null;
        }
        carrier = on;
        if (on != null) {
            on.attached = this;
        }
    }

    /** Beats each enemy that the box in front of the player reaches. */
    private void attack() {
        computeBox(0);
        int[] reach = {isFacingLeft() ? collisionBox[0] - (12 << 8) : collisionBox[2], collisionBox[1], 0, collisionBox[3]};
        reach[2] = reach[0] + (12 << 8);
        for (int i = 0; i < GameCanvas.collidableCount; i++) {
            Actor e = GameCanvas.enemies[i];
            if (e.type == 1 && e.isActive()) {
                e.computeBox(0);
                if (GameCanvas.rectsOverlap(reach, e.collisionBox)) {
                    beat(e);
                }
            }
        }
    }

    /** A beaten enemy leaves the level and drops an item where it stood. */
    private static void beat(Actor e) {
        e.deactivate();
        GameCanvas.score += 10;
        GameCanvas.spawn(e.posX, e.posY);
    }

    /** The nearest enemy ahead of the hero within the view's width, which the weapon aims at. */
    private Actor aim() {
        Actor nearest = null;
        int closest = 128 << 8;
        for (int i = 0; i < GameCanvas.collidableCount; i++) {
            Actor e = GameCanvas.enemies[i];
            int ahead = isFacingLeft() ? posX - e.posX : e.posX - posX;
            if (e.type == 1 && e.isActive() && ahead >= 0 && ahead < closest) {
                nearest = e;
                closest = ahead;
            }
        }
        return nearest;
    }

    /** One shot beats the target; an empty weapon takes a refill while any are left (-1: endless). */
    private void shoot() {
        beat(target);
        if (--data[9] == 0 && data[10] != 0) {
            data[9] = clip;
            if (data[10] > 0) {
                data[10]--;
            }
        }
    }

    /**
     * Picks up an item (type 7: params[0] its mode, params[1] its kind). One that carries shots
     * (params[2], and params[3] refills) arms the hero with weapon kind; any other is held.
     */
    void pickUp(Actor item) {
        item.deactivate();
        if (item.params[2] > 0) {
            weapon = item.params[1];
            clip = item.params[2];
            data[9] = clip;
            data[10] = item.params[3];
        } else {
            heldItem = item.params[1];
        }
    }

    /** Takes damage unless just hurt; at no health the level is failed. */
    void hurt(int damage) {
        if (hurtTimer > 0 || dying) {
            return;
        }
        health -= damage;
        hurtTimer = 20;
        effectActive = true;
        if (health <= 0) {
            dying = true;
            GameCanvas.openMenu();
        }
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
