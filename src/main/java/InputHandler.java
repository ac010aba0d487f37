/**
 * Input setup of the MIDlet: the canvas that takes the keys and the size of the touch screen that
 * a touch keypad would be laid out for.
 */
final class InputHandler {
    static GloftMC4M midlet;
    static GameCanvas canvas;
    static int width;
    static int height;

    static void setup(GloftMC4M app, GameCanvas screen, int w, int h) {
        midlet = app;
        canvas = screen;
        width = w;
        height = h;
    }
}
