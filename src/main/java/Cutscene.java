import javax.microedition.lcdui.Graphics;

/**
 * A scripted scene of a level (GameCanvas.activeEntityGroup).
 */
class Cutscene {
    boolean allowsControl;
    boolean finished;
    boolean skipRequested;

    boolean isRunning() {
        return !finished;
    }

    boolean isFinished() {
        return finished;
    }

    void step() {
    }

    void advance() {
        finished = true;
    }

    void updateText() {
    }

    void draw(Graphics g) {
    }
}
