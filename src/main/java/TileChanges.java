/**
 * The tiles a level changed while it ran, kept so a restored level can put them back.
 */
class TileChanges {
    static final int CAPACITY = 32;

    /** Empties the list down to count entries; unused entries hold -1. */
    static void reset(int count) {
        if (GameCanvas.changedTileX == null) {
            GameCanvas.changedTileX = new int[CAPACITY];
            GameCanvas.changedTileY = new int[CAPACITY];
            GameCanvas.changedTileValue = new int[CAPACITY];
        }
        for (int i = count; i < CAPACITY; i++) {
            GameCanvas.changedTileX[i] = GameCanvas.changedTileY[i] = GameCanvas.changedTileValue[i] = -1;
        }
        GameCanvas.changedTileCount = count;
    }
}
