import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the animations of a Sprite at a screen position, drawn to GameCanvas.screenGraphics.
 *
 * The static part manages numbered tile-map layers, each drawn through an off-screen buffer.
 * Layer data read by loadSprite / loadSpriteMode (little-endian):
 *   cells:   u16 cols, u16 rows, then cols * rows bytes, row by row: the tile of each cell,
 *            0xff for an empty cell. Tile t is frame t + tileBase of the tile sprite.
 *   attrs:   cols * rows bytes, or null: added to the layer's palette for that cell's tile.
 *   overlay: same layout as cells, or null: tiles drawn over the first ones.
 */
final class Animator {

    private static final int LAYERS = 4;

    private static int pauseCount;

    private static int viewWidth = 128;
    private static int viewHeight = 160;
    private static int bufferCols;
    private static int bufferRows;

    private static byte[][] layerCells = new byte[LAYERS][];
    private static byte[][] layerAttrs = new byte[LAYERS][];
    private static byte[][] layerOverlay = new byte[LAYERS][];
    private static Sprite[] layerTiles = new Sprite[LAYERS];
    private static int[] layerCols = new int[LAYERS];
    private static int[] layerRows = new int[LAYERS];
    private static int[] layerTileSize = new int[LAYERS];
    private static int[] layerMode = new int[LAYERS];
    private static int[] layerPalette = new int[LAYERS];
    private static int[] layerTileBase = new int[LAYERS];
    private static int[] originX = new int[LAYERS];
    private static int[] originY = new int[LAYERS];

    private static Image[] buffers = new Image[LAYERS];
    private static Graphics[] bufferGraphics = new Graphics[LAYERS];
    private static boolean[] bufferValid = new boolean[LAYERS];
    private static int[] bufferCol = new int[LAYERS];
    private static int[] bufferRow = new int[LAYERS];

    private Sprite sprite;
    private int x;
    private int y;
    private int anim;
    private int frame;
    private int elapsed;
    private int loops = -1;
    private int loopsDone;
    private boolean finished;
    private int seenPause = pauseCount;

    Animator(Sprite sheet, int x, int y) {
        sprite = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Plays animation a, loop times in all (-1: for ever), then holds its last frame and counts
     * as finished. Asking for the animation that is already playing and not finished only takes
     * the new loop count; anything else starts a from its first frame.
     */
    void setAnimation(int a, int loop) {
        if (a != anim || finished) {
            anim = a;
            frame = 0;
            elapsed = 0;
            loopsDone = 0;
            finished = false;
        }
        loops = loop;
    }

    int getAnimation() {
        return anim;
    }

    /** Frames in the current animation. */
    int getLength() {
        return sprite == null ? 0 : sprite.getFrameCount(anim);
    }

    /** Position in the current animation. */
    int getFrame() {
        return frame;
    }

    /** Jumps to position i of the current animation. */
    void setFrame(int i) {
        int n = getLength();
        frame = i < 0 ? 0 : (i >= n ? (n > 0 ? n - 1 : 0) : i);
        elapsed = 0;
        finished = false;
    }

    boolean isFinished() {
        return finished;
    }

    Sprite getSprite() {
        return sprite;
    }

    /** Plays the same animation from another sheet, keeping the position where it exists. */
    void setSprite(Sprite sheet) {
        sprite = sheet;
        if (frame >= getLength()) {
            frame = 0;
            elapsed = 0;
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Restarts the current animation with ms already played. */
    void setStart(int ms) {
        frame = 0;
        elapsed = ms < 0 ? 0 : ms;
        loopsDone = 0;
        finished = false;
    }

    /** Moves the animation on by ms milliseconds. */
    void update(int ms) {
        if (seenPause != pauseCount) {
            // the first update after a pause does not count the time spent paused
            seenPause = pauseCount;
            ms = 0;
        }
        elapsed += ms;
        settle();
    }

    /** Moves the animation on by n frames, whatever their times. */
    void advance(int n) {
        for (int i = 0; i < n && !finished; i++) {
            if (!nextFrame()) {
                break;
            }
        }
        elapsed = 0;
    }

    /** Brings the frame up to the time played so far (see setStart), then draws it. */
    void step() {
        settle();
        draw();
    }

    /** Draws the current frame at the position, with the frame's own offset. */
    void draw() {
        if (sprite != null) {
            sprite.drawFrame(GameCanvas.screenGraphics, anim, frame, x, y, 0);
        }
    }

    private void settle() {
        int n = getLength();
        if (finished || n == 0) {
            return;
        }
        if (loops < 0) {
            int total = 0;
            for (int i = 0; i < n; i++) {
                total += duration(i);
            }
            // whole turns of an endless animation change nothing
            elapsed %= total;
        }
        while (elapsed >= duration(frame)) {
            elapsed -= duration(frame);
            if (!nextFrame()) {
                elapsed = 0;
                return;
            }
        }
    }

    private int duration(int i) {
        int ms = sprite.animTimes.length == 0 ? 100 : sprite.animTimes[anim][i] & 0xffff;
        return ms < 1 ? 1 : ms;
    }

    /** Goes to the next frame; false once the last loop has ended. */
    private boolean nextFrame() {
        int n = getLength();
        if (n == 0) {
            return false;
        }
        if (++frame < n) {
            return true;
        }
        if (loops >= 0 && ++loopsDone >= (loops == 0 ? 1 : loops)) {
            frame = n - 1;
            finished = true;
            return false;
        }
        frame = 0;
        return true;
    }

    /** Every animator drops the time passed to its next update, so a pause does not jump it on. */
    static void pause() {
        pauseCount++;
    }

    // ---- layers

    /**
     * Size of the view the layers are drawn into, and of each layer's off-screen buffer in tiles
     * (cols x rows; at least the view plus one tile).
     */
    static void setBounds(int width, int height, int cols, int rows) {
        viewWidth = width;
        viewHeight = height;
        bufferCols = cols;
        bufferRows = rows;
        for (int i = 0; i < LAYERS; i++) {
            freeBuffer(i);
        }
    }

    /** loadSpriteMode with mode 1 (repeat sideways) when wrap is set, else mode 0. */
    static void loadSprite(int layer, byte[] cells, byte[] attrs, byte[] overlay, Sprite tiles, boolean wrap,
                           int tileSize, int palette, int tileBase) {
        loadSpriteMode(layer, cells, attrs, overlay, tiles, wrap ? 1 : 0, tileSize, palette, tileBase);
    }

    /**
     * Sets up a layer: the maps (layout in the class comment), the tile sprite, the square tile
     * size in pixels, the palette its tiles are drawn in and the frame of tile 0. Mode bit 1
     * repeats the map sideways, bit 2 up and down; otherwise cells outside it are empty. The
     * layer starts at origin (0, 0).
     */
    static void loadSpriteMode(int layer, byte[] cells, byte[] attrs, byte[] overlay, Sprite tiles, int mode,
                               int tileSize, int palette, int tileBase) {
        layerCells[layer] = cells;
        layerAttrs[layer] = attrs;
        layerOverlay[layer] = overlay;
        layerTiles[layer] = tiles;
        layerCols[layer] = (cells[0] & 0xff) | (cells[1] & 0xff) << 8;
        layerRows[layer] = (cells[2] & 0xff) | (cells[3] & 0xff) << 8;
        layerTileSize[layer] = tileSize;
        layerMode[layer] = mode;
        layerPalette[layer] = palette;
        layerTileBase[layer] = tileBase;
        originX[layer] = 0;
        originY[layer] = 0;
        freeBuffer(layer);
    }

    /** Map width of a layer in pixels. */
    static int getWidth(int layer) {
        return layerCells[layer] == null ? 0 : layerCols[layer] * layerTileSize[layer];
    }

    /** Map height of a layer in pixels. */
    static int getHeight(int layer) {
        return layerCells[layer] == null ? 0 : layerRows[layer] * layerTileSize[layer];
    }

    /** Puts map point (x, y) of the layer at the top-left corner of the view. */
    static void setPosition(int layer, int x, int y) {
        originX[layer] = x;
        originY[layer] = y;
    }

    static int getOriginX(int layer) {
        return originX[layer];
    }

    static int getOriginY(int layer) {
        return originY[layer];
    }

    /** Brings the layer's buffer up to its origin, redrawing its tiles when the view has moved to other ones. */
    static void setLayer(int layer) {
        if (layerCells[layer] == null) {
            return;
        }
        int size = layerTileSize[layer];
        int col = floorDiv(originX[layer], size);
        int row = floorDiv(originY[layer], size);
        Graphics g = buffer(layer);
        if (bufferValid[layer] && col == bufferCol[layer] && row == bufferRow[layer]) {
            return;
        }
        int w = buffers[layer].getWidth();
        int h = buffers[layer].getHeight();
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Sprite tiles = layerTiles[layer];
        bufferCol[layer] = col;
        bufferRow[layer] = row;
        bufferValid[layer] = true;
        if (tiles == null) {
            return;
        }
        int savedPalette = tiles.palette;
        for (int r = 0; r * size < h; r++) {
            for (int c = 0; c * size < w; c++) {
                int cell = cellIndex(layer, col + c, row + r);
                if (cell < 0) {
                    continue;
                }
                int pal = layerPalette[layer];
                if (layerAttrs[layer] != null) {
                    pal += layerAttrs[layer][cell] & 0xff;
                }
                tiles.setPalette(pal);
                drawTile(g, layer, layerCells[layer], cell, c * size, r * size);
                if (layerOverlay[layer] != null) {
                    drawTile(g, layer, layerOverlay[layer], cell, c * size, r * size);
                }
            }
        }
        tiles.palette = savedPalette;
    }

    /** Draws the layer at its origin into the view at the top-left of g. */
    static void drawLayer(Graphics g, int layer) {
        if (layerCells[layer] == null) {
            return;
        }
        setLayer(layer);
        int size = layerTileSize[layer];
        g.drawImage(buffers[layer], bufferCol[layer] * size - originX[layer], bufferRow[layer] * size - originY[layer],
                Graphics.TOP | Graphics.LEFT);
    }

    /** Drops a layer's buffer; the next draw makes and fills a new one. */
    static void freeBuffer(int layer) {
        buffers[layer] = null;
        bufferGraphics[layer] = null;
        bufferValid[layer] = false;
    }

    /** Graphics of a layer's buffer, to draw into; the layer's tiles are redrawn before its next draw. */
    static Graphics getBufferGraphics(int layer) {
        Graphics g = buffer(layer);
        bufferValid[layer] = false;
        return g;
    }

    static Image getBufferImage(int layer) {
        buffer(layer);
        return buffers[layer];
    }

    private static Graphics buffer(int layer) {
        if (buffers[layer] == null) {
            int size = layerCells[layer] == null ? 0 : layerTileSize[layer];
            int w = Math.max(bufferCols * size, viewWidth + size);
            int h = Math.max(bufferRows * size, viewHeight + size);
            buffers[layer] = Image.createImage(w, h);
            bufferGraphics[layer] = buffers[layer].getGraphics();
            bufferValid[layer] = false;
        }
        return bufferGraphics[layer];
    }

    /** Index of map cell (col, row) in the cell bytes after the header, or -1 off the map. */
    private static int cellIndex(int layer, int col, int row) {
        int cols = layerCols[layer];
        int rows = layerRows[layer];
        if (cols == 0 || rows == 0) {
            return -1;
        }
        if ((layerMode[layer] & 1) != 0) {
            col = col - floorDiv(col, cols) * cols;
        }
        if ((layerMode[layer] & 2) != 0) {
            row = row - floorDiv(row, rows) * rows;
        }
        if (col < 0 || col >= cols || row < 0 || row >= rows) {
            return -1;
        }
        return row * cols + col;
    }

    private static void drawTile(Graphics g, int layer, byte[] map, int cell, int px, int py) {
        int tile = map[4 + cell] & 0xff;
        if (tile != 0xff) {
            layerTiles[layer].drawFrame(g, tile + layerTileBase[layer], px, py, 0);
        }
    }

    private static int floorDiv(int a, int b) {
        int q = a / b;
        return (a % b != 0 && (a < 0) != (b < 0)) ? q - 1 : q;
    }
}
