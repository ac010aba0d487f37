/**
 * The screen buffer that a level draws its map into: bufferImage and its Graphics, backBuffer.
 */
class RenderCache {
    static void flush() {
        GameCanvas.bufferImage = null;
        GameCanvas.backBuffer = null;
    }
}
