/**
 * The screen buffer that a level draws its map into.
 */
class RenderCache {
    static void flush() {
        GameCanvas.bufferImage = null;
        GameCanvas.bufferGraphics = null;
    }
}
