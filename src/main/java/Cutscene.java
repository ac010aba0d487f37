import javax.microedition.lcdui.Graphics;

/**
 * A scripted scene of a level (GameCanvas.activeEntityGroup): it takes control from the player
 * and shows its pages, texts first to last of the string table, which fire turns; soft key 2
 * skips the rest. A trigger in the level data starts it when the player reaches it.
 */
class Cutscene {
    boolean allowsControl;
    boolean finished;
    boolean skipRequested;
    private final int first;
    private final int last;

    Cutscene(int first, int last) {
        this.first = first;
        this.last = last;
    }

    /** Makes this the level's scene and puts its pages up. */
    void start() {
        GameCanvas.activeEntityGroup = this;
        GameCanvas.queueFull = true;
        GameCanvas.queueHead = first;
        GameCanvas.queueTail = last;
        GameCanvas.queueMark = 0;
    }

    boolean isRunning() {
        return !finished;
    }

    boolean isFinished() {
        return finished;
    }

    /** A frame of the scene: a skip that was asked for ends it. */
    void step() {
        if (skipRequested) {
            finished = true;
        }
    }

    /** The last page was turned. */
    void advance() {
        finished = true;
    }

    /** While a page is shown, soft key 2 asks to skip the rest of the scene. */
    void updateText() {
        if (GameWorld.isHeld(65536)) {
            skipRequested = true;
        }
    }

    /** Letterbox bars above and below the scene while it runs. */
    void draw(Graphics g) {
        if (!finished) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 12);
            g.fillRect(0, 148, 128, 12);
        }
    }
}
