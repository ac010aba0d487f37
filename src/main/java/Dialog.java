/**
 * A conversation box opened by an NPC; GameCanvas.dialog holds the open one.
 */
class Dialog {
    boolean needsRepaint;
    boolean open = true;

    static void reset() {
        GameCanvas.dialog = null;
    }

    void update() {
    }

    boolean isActive() {
        return open;
    }

    boolean isBlocking() {
        return open;
    }

    void close() {
        open = false;
    }

    void draw() {
        needsRepaint = false;
    }
}
