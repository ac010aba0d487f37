import javax.microedition.lcdui.Graphics;

/**
 * An object of a level: the player, an enemy, an NPC, a platform or an item. Positions are fixed
 * point with 8 fractional bits. GameWorld keeps them in GameCanvas.entities.
 */
class Actor {
    static Actor[] pool = new Actor[50];
    static int poolCount;
    static int holdTimer;
    static boolean paused;
    static int activeEffects;
    static int[][] shapes;
    static boolean renderEnabled = true;
    static boolean targetFlash;
    static boolean effectActive;
    private static int effectFrame;

    int type;
    int state;
    int posX;
    int posY;
    int flags;
    int id = -1;
    int frame;
    int speed;
    int speedX;
    int speedY;
    int[] params;
    int[] data = new int[16];
    int[] box = new int[4];
    int[] hitBox = new int[4];
    int[] animBox = new int[4];
    int[] collisionBox = new int[4];
    int[] bounds = new int[4];
    int[] lastPosition = new int[3];
    int anchorX;
    int anchorY;
    Actor attached;
    MotionPath path;
    Animator sprite;

    /**
     * Creates an entity from its level record and adds it to the level: type, id, x, y (whole
     * pixels), then its parameters, which params holds from index 0. A type 8 whose first
     * parameter is 0 talks.
     */
    static Actor create(int type, short[] values) {
        Actor e = type == 0 ? new Hero() : type == 8 && values.length > 4 && values[4] == 0 ? (Actor) new Npc() : new Actor();
        e.type = type;
        e.params = new int[19];
        for (int i = 4; i < values.length && i < 23; i++) {
            e.params[i - 4] = values[i];
        }
        if (values.length > 3) {
            e.id = values[1];
            e.posX = values[2] << 8;
            e.posY = values[3] << 8;
        }
        if (poolCount < pool.length) {
            pool[poolCount++] = e;
        }
        GameWorld.addEntity(e);
        return e;
    }

    /** Whether e rides a carrier: a platform carries what it holds in attached. */
    static boolean isRiding(Actor e) {
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            if (GameCanvas.entities[i].attached == e) {
                return true;
            }
        }
        return false;
    }

    static boolean isStatic(int type) {
        return shapes != null && type < shapes.length && shapes[type] == null;
    }

    /** Counts down the screen flash that a hit on the player starts. */
    static void updateEffect() {
        if (++effectFrame >= 4) {
            effectFrame = 0;
            effectActive = false;
        }
    }

    /** Flashes the screen on every other frame of the effect. */
    static void drawEffect(Graphics g) {
        if ((effectFrame & 1) == 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 160);
        }
    }

    /** Runs the entity's animation by the frame time; movement is in update(boolean). */
    void update(int step) {
        lastPosition[1] = posX >> 8;
        lastPosition[2] = posY >> 8;
        computeBox(0);
        if (sprite != null) {
            sprite.update(step);
        }
    }

    /**
     * One frame of an entity near the view, unless a cutscene holds the level (locked): an enemy
     * (type 1) walks to and fro and hurts the player it touches, a talking figure (Npc) opens
     * its dialogue when the player stands at it and presses fire, an item (type 7) is picked up,
     * the level's end (type 9) finishes the level, a checkpoint (type 3) saves it and a scene
     * trigger (type 5) starts its Cutscene when the player reaches them.
     */
    void update(boolean locked) {
        if (locked || (flags & 0x8000) != 0) {
            return;
        }
        Hero hero = GameCanvas.player;
        if (type == 1) {
            if (speedX == 0) {
                speedX = -512;
            }
            int ahead = (posX >> 8) + (speedX > 0 ? 8 : -8);
            if (!move() || isStanding() && !solid(ahead, (posY >> 8) + 1)) {
                speedX = -speedX;
            }
        }
        if (hero == null || !touches(hero)) {
            return;
        }
        if (type == 1) {
            hero.hurt(10);
        } else if (this instanceof Npc && GameWorld.isHeld(16416) && GameCanvas.dialog == null) {
            Npc.talking = true;
            GameCanvas.activeNpc = (Npc) this;
            GameCanvas.dialog = new Dialog(Npc.dialogTable[Npc.dialogIndex[params[1]]]);
            GameWorld.clearFlags(16416);
        } else if (type == 7) {
            hero.pickUp(this);
        } else if (type == 9) {
            deactivate();
            GameCanvas.advanceLevel();
        } else if (type == 3) {
            // A checkpoint: the level is saved here, for the menus' continue (249) to restore.
            deactivate();
            GameWorld.saveLevelInfo();
        } else if (type == 5 && GameCanvas.activeEntityGroup == null) {
            // A scene trigger: its parameters are the first and last text of the scene.
            deactivate();
            new Cutscene(params[0], params[1]).start();
        }
    }

    /** Whether a solid tile (tile 2) of the 11-pixel grid lies under pixel (x, y). */
    static boolean solid(int x, int y) {
        return x < 0 || y < 0 || GameWorld.getTile(x / 11, y / 11) == 2;
    }

    /**
     * Moves by speedX and speedY, falling under gravity and stopping at solid tiles; feet are
     * at posY. Returns false when a wall stopped the sideways move.
     */
    boolean move() {
        boolean free = true;
        int x = posX + speedX;
        if (speedX != 0) {
            int edge = (x >> 8) + (speedX > 0 ? 6 : -6);
            if (solid(edge, (posY >> 8) - 1) || solid(edge, (posY >> 8) - 12)) {
                free = false;
            } else {
                posX = x;
            }
        }
        speedY = Math.min(speedY + 96, 2048);
        int y = posY + speedY;
        if (speedY > 0 && solid(posX >> 8, y >> 8)) {
            posY = ((y >> 8) / 11 * 11 - 1) << 8;
            speedY = 0;
        } else if (speedY < 0 && solid(posX >> 8, (y >> 8) - 14)) {
            speedY = 0;
        } else {
            posY = y;
        }
        return free;
    }

    /** Whether the collision boxes of this entity and other overlap. */
    boolean touches(Actor other) {
        computeBox(0);
        other.computeBox(0);
        return GameCanvas.rectsOverlap(collisionBox, other.collisionBox);
    }

    /** Draws the entity with the sprite set of its type, or its own animation. */
    void draw(Graphics g) {
        if (!renderEnabled) {
            return;
        }
        if (sprite != null) {
            sprite.setPosition(GameCanvas.toScreenX(posX), GameCanvas.toScreenY(posY));
            sprite.draw();
        } else if (type < GameCanvas.typeSprites.length && GameCanvas.typeSprites[type] != -1
                && GameCanvas.spriteSheets != null && GameCanvas.spriteSheets[GameCanvas.typeSprites[type]] != null) {
            GameCanvas.spriteSheets[GameCanvas.typeSprites[type]].drawFrame(g, frame, GameCanvas.toScreenX(posX), GameCanvas.toScreenY(posY) - 8, 0);
        } else if (type == 7 && GameCanvas.spriteSheets[8] != null) {
            // An item shows the HUD icon of its kind.
            GameCanvas.spriteSheets[8].drawFrame(g, Hero.weaponFrames[params[1] * 7 + 5], 0, GameCanvas.toScreenX(posX), GameCanvas.toScreenY(posY) - 6, 0);
        }
    }

    boolean isActive() {
        return (flags & 0x8000) == 0 && state != 31;
    }

    void resume() {
        state = 0;
    }

    void deactivate() {
        flags |= 0x8000;
        attached = null;
    }

    void release() {
        deactivate();
        sprite = null;
        path = null;
    }

    boolean isStanding() {
        return solid(posX >> 8, (posY >> 8) + 1);
    }

    int getDepth() {
        return params != null && params.length > 18 ? params[18] : 0;
    }

    /** Sets off along the record's speed (values[6]) and facing + 1 (values[7]), as params 2 and 3. */
    void initMotion() {
        speedX = params[2] * (params[3] - 1 == 0 ? -1 : 1) >> 4;
    }

    void setAnimation(int animation, int startFrame) {
        frame = startFrame;
        if (sprite != null) {
            sprite.setAnimation(animation, startFrame);
        }
    }

    int getAnimation() {
        return sprite != null ? sprite.getAnimation() : 0;
    }

    int getAction() {
        return state;
    }

    boolean isFlipped() {
        return (flags & 1) != 0;
    }

    boolean hasAttackBox() {
        return data[7] > 0 && data[8] > 0;
    }

    void computeBox(int kind) {
        int[] target = kind == 0 ? collisionBox : kind == 1 ? animBox : box;
        int w = shapes != null && type < shapes.length && shapes[type] != null ? shapes[type][0] : 8;
        int h = shapes != null && type < shapes.length && shapes[type] != null ? shapes[type][1] : 8;
        target[0] = posX - (w << 7);
        target[1] = posY - (h << 8);
        target[2] = posX + (w << 7);
        target[3] = posY;
        System.arraycopy(target, 0, hitBox, 0, 4);
        anchorX = GameCanvas.toScreenX(posX);
        anchorY = GameCanvas.toScreenY(posY);
    }

    void updateBounds(int kind) {
        computeBox(kind);
        System.arraycopy(hitBox, 0, bounds, 0, 4);
    }
}
