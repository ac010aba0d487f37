import javax.microedition.lcdui.Graphics;

/**
 * An object of a level: the player, an enemy, an NPC, a platform or an item. Positions are fixed
 * point with 8 fractional bits. GameWorld keeps them in GameCanvas.effects.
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

    int type;
    int state;
    int posX;
    int posY;
    int flags;
    int id = -1;
    int frame;
    int speed;
    int speedX;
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
     * Creates an entity from its level record: type, id, x, y (whole pixels), then its
     * parameters, which params holds from index 0. A type 8 whose first parameter is 0 talks.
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
        return e;
    }

    static boolean isRiding(Actor e) {
        return e.attached != null;
    }

    static boolean isStatic(int type) {
        return shapes != null && type < shapes.length && shapes[type] == null;
    }

    static void updateEffect() {
        effectActive = false;
    }

    static void drawEffect(Graphics g) {
    }

    void update(int step) {
        lastPosition[1] = posX >> 8;
        lastPosition[2] = posY >> 8;
        posX += speedX;
        if (sprite != null) {
            sprite.update(step);
        }
    }

    void update(boolean locked) {
        if (!locked) {
            update(1);
        }
    }

    void draw(Graphics g) {
        if (sprite != null && renderEnabled) {
            sprite.setPosition(GameCanvas.toScreenX(posX), GameCanvas.toScreenY(posY));
            sprite.draw();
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
        return speedX == 0;
    }

    int getDepth() {
        return params != null && params.length > 18 ? params[18] : 0;
    }

    void initMotion() {
        speedX = params[6] * (params[7] - 1 == 0 ? -1 : 1) >> 4;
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
