/*
 * MIDlet lifecycle entry point: it stores itself in app, builds the GameCanvas on the first start,
 * and forwards start, pause and destroy to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMC4M extends MIDlet {
    public static GameCanvas screen;
    public static GloftMC4M app;

    public GloftMC4M() {
        app = this;
    }

    public final void startApp() {
        // The null check lets only the first startApp build, start and register the canvas with
        // InputHandler at 320 by 240; each later call only resumes it.
        if (screen == null) {
            (screen = new GameCanvas(this, Display.getDisplay(this))).startGame();
            InputHandler.setup(app, screen, 320, 240);
        }
        screen.resumeGame();
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean destroy) {
        if (screen != null) {
            GameCanvas.stopGame();
        }
    }
}
