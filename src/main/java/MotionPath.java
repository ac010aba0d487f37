/**
 * The path a moving platform follows; categories index the rows of Entity.shapes.
 */
class MotionPath {
    int category;
    int position;

    static int getCategory(int value) {
        return value >> 8;
    }

    void load(int category) {
        this.category = category;
    }

    void init() {
        position = 0;
    }
}
