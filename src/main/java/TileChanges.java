/**
 * The tiles a level changed while it ran, kept so a restored level can put them back.
 */
class TileChanges {
    static void reset(int count) {
        GameCanvas.changedTileCount = count;
    }
}
