/**
 * The path a moving platform follows: to and fro over a length set by its category, a pixel a
 * frame (GameCanvas.updatePlatforms moves it).
 */
class MotionPath {
    int category;
    int length;
    int position;
    int direction;

    /** The category in a platform's path parameter. */
    static int getCategory(int value) {
        return value & 0xff;
    }

    void load(int category) {
        this.category = category;
        length = (category + 1) << 4;
    }

    void init() {
        position = 0;
        direction = 1;
    }
}
