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
    private int frames;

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

    /** A frame of the scene; a skip asked for with soft key 2 ends it at once. */
    void step() {
        frames++;
        if (skipRequested) {
            finished = true;
        } else if (GameWorld.isHeld(65536)) {
            skipRequested = true;
        }
    }

    /** The last page was turned. */
    void advance() {
        finished = true;
    }

    /** Counts the frames a page is shown. */
    void updateText() {
        frames++;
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
