import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet that is also used as a bitmap font. The art is placeholder: every frame is a
 * plain rectangle in the colour of the selected palette, so drawn frames and glyphs show as solid
 * blocks.
 *
 * Entry body read by load (all numbers little-endian, as in the rest of the packs):
 *   u8   P                  palette count, at least 1
 *   P *  u8 r, u8 g, u8 b   the block colour of each palette
 *   u16  F                  frame count
 *   F *  u16 w, u16 h, s16 x, s16 y
 *                           frame size, and the offset of its top-left corner from the point it
 *                           is drawn at with anchor 0
 *   u16  A                  animation count. With 0, animation k is frame k on its own.
 *   A *  u16 n, n * (u16 frame, u16 ms)
 *                           the frames of each animation and how long each one shows
 *
 * As a font, frame g is glyph g and the line height is the tallest frame. The glyph map given to
 * setGlyphMap holds, at index c, the glyph of char c (-1 for none). Without a map, char c is
 * glyph c - 32. A '\n' always starts a new line.
 */
final class Sprite {

    /** Per channel, the registered entries: binding entry << 10 | palette, or -1 when free. */
    static short[][] channelEntries;
    /** Per channel, the sprite of each entry in channelEntries, or null when free. */
    static Sprite[][] channelSprites;
    /** Binding entry to channel, -1 for an entry with no channel. */
    private static int[] entryChannels = new int[0];
    private static int lastId = 0;

    private static final int HCENTER = Graphics.HCENTER;
    private static final int VCENTER = Graphics.VCENTER;
    private static final int RIGHT = Graphics.RIGHT;
    private static final int BOTTOM = Graphics.BOTTOM;
    private static final int BASELINE = Graphics.BASELINE;

    int[] colors = new int[1];
    int palette;
    short[] frameW = new short[0];
    short[] frameH = new short[0];
    short[] frameX = new short[0];
    short[] frameY = new short[0];
    short[][] animFrames = new short[0][];
    short[][] animTimes = new short[0][];
    private int lineHeight;
    /** Cached images, [palette][frame]; a null slot is drawn with fillRect instead. */
    private Image[][] images;
    /** Image builds asked for by addFrame and not yet done by finish: palette, first, last, colour. */
    private int[] pending = new int[16];
    private int pendingCount;
    private int binding = -1;
    private int mode;

    private short[] glyphMap;
    private short[] advances;
    private int spacing;
    private int lineSpacing;
    private int rowCount = 1;
    private int firstLine;
    private int offsetX;

    private String layoutText;
    private short[] layoutGlyphs;
    private short[] layoutAdvances;

    private String cachedText;
    private Image[] cachedLines;
    private short[] cachedWidths;
    private int cachedPalette;
    private int cachedSpacing;

    /** Reads one entry body (the layout above) starting at offset. */
    void load(byte[] data, int offset) {
        int p = offset;
        int count = data[p++] & 0xff;
        if (count < 1) {
            throw new IllegalArgumentException("sprite has no palette");
        }
        colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff);
            p += 3;
        }
        count = readU16(data, p);
        p += 2;
        frameW = new short[count];
        frameH = new short[count];
        frameX = new short[count];
        frameY = new short[count];
        lineHeight = 0;
        for (int i = 0; i < count; i++) {
            frameW[i] = (short) readU16(data, p);
            frameH[i] = (short) readU16(data, p + 2);
            frameX[i] = (short) readU16(data, p + 4);
            frameY[i] = (short) readU16(data, p + 6);
            p += 8;
            if (frameH[i] > lineHeight) {
                lineHeight = frameH[i];
            }
        }
        count = readU16(data, p);
        p += 2;
        animFrames = new short[count][];
        animTimes = new short[count][];
        for (int i = 0; i < count; i++) {
            int n = readU16(data, p);
            p += 2;
            animFrames[i] = new short[n];
            animTimes[i] = new short[n];
            for (int j = 0; j < n; j++) {
                animFrames[i][j] = (short) readU16(data, p);
                animTimes[i][j] = (short) readU16(data, p + 2);
                p += 4;
            }
        }
        palette = 0;
        images = null;
        pendingCount = 0;
        advances = null;
        layoutText = null;
        cachedText = null;
        cachedLines = null;
    }

    /**
     * Reads extra palettes (u8 count, then r, g, b each) into the palettes from slot on, as pack
     * "/9" links them to a sheet.
     */
    void load(int slot, byte[] data) {
        int count = data[0] & 0xff;
        if (slot + count > colors.length) {
            int[] grown = new int[slot + count];
            System.arraycopy(colors, 0, grown, 0, colors.length);
            colors = grown;
        }
        for (int i = 0; i < count; i++) {
            colors[slot + i] = (data[1 + i * 3] & 0xff) << 16 | (data[2 + i * 3] & 0xff) << 8 | (data[3 + i * 3] & 0xff);
        }
        images = null;
    }

    private static int readU16(byte[] data, int p) {
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8;
    }

    // ---- images

    /**
     * Asks for cached images of frames first to last (-1: the last frame) in the given palette,
     * filled with the palette's colour, or with color (0xRRGGBB) when it is not -1. finish builds
     * them.
     */
    void addFrame(int pal, int first, int last, int color) {
        if (pendingCount * 4 == pending.length) {
            int[] grown = new int[pending.length * 2];
            System.arraycopy(pending, 0, grown, 0, pending.length);
            pending = grown;
        }
        pending[pendingCount * 4] = pal;
        pending[pendingCount * 4 + 1] = first;
        pending[pendingCount * 4 + 2] = last;
        pending[pendingCount * 4 + 3] = color;
        pendingCount++;
    }

    /** Builds the images asked for by addFrame since the last finish. */
    void finish() {
        for (int k = 0; k < pendingCount; k++) {
            int pal = pending[k * 4] % colors.length;
            int first = pending[k * 4 + 1];
            int last = pending[k * 4 + 2];
            int color = pending[k * 4 + 3];
            if (color == -1) {
                color = colors[pal];
            }
            if (last < 0 || last >= frameW.length) {
                last = frameW.length - 1;
            }
            if (first < 0) {
                first = 0;
            }
            if (images == null) {
                images = new Image[colors.length][];
            }
            if (images[pal] == null) {
                images[pal] = new Image[frameW.length];
            }
            for (int f = first; f <= last; f++) {
                if (frameW[f] <= 0 || frameH[f] <= 0) {
                    continue;
                }
                Image img = Image.createImage(frameW[f], frameH[f]);
                Graphics g = img.getGraphics();
                g.setColor(color);
                g.fillRect(0, 0, frameW[f], frameH[f]);
                images[pal][f] = img;
            }
        }
        pendingCount = 0;
    }

    /** Drops the cached images and text, pending builds and channel registrations. */
    void release() {
        images = null;
        pendingCount = 0;
        layoutText = null;
        layoutGlyphs = null;
        layoutAdvances = null;
        cachedText = null;
        cachedLines = null;
        cachedWidths = null;
        if (channelSprites != null) {
            for (int ch = 0; ch < channelSprites.length; ch++) {
                for (int i = 0; i < channelSprites[ch].length; i++) {
                    if (channelSprites[ch][i] == this) {
                        channelSprites[ch][i] = null;
                        channelEntries[ch][i] = -1;
                    }
                }
            }
        }
    }

    /** Selects the palette used from now on; an index past the last palette wraps. */
    void setPalette(int pal) {
        palette = pal < 0 ? 0 : pal % colors.length;
    }

    /** Mode 0 draws solid blocks; mode 1 gives each block a darker one-pixel border. */
    void setMode(int m) {
        mode = m;
    }

    // ---- frames and animations

    /** Frames in animation anim; 0 for an animation that does not exist. */
    int getFrameCount(int anim) {
        if (animFrames.length == 0) {
            return anim >= 0 && anim < frameW.length ? 1 : 0;
        }
        return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
    }

    /** The frame shown at position index of animation anim, or -1. */
    int getFrameId(int anim, int index) {
        if (index < 0 || index >= getFrameCount(anim)) {
            return -1;
        }
        return animFrames.length == 0 ? anim : animFrames[anim][index];
    }

    int getFrameWidth(int frame) {
        return frame >= 0 && frame < frameW.length ? frameW[frame] : 0;
    }

    /** Height of one frame. */
    int getLineHeight(int frame) {
        return frame >= 0 && frame < frameH.length ? frameH[frame] : 0;
    }

    /** Draws position index of animation anim; see drawFrame(Graphics, int, int, int, int). */
    void drawFrame(Graphics g, int anim, int index, int x, int y, int anchor) {
        drawFrame(g, getFrameId(anim, index), x, y, anchor);
    }

    /**
     * Draws one frame. With anchor 0 the frame's own offset places it relative to (x, y);
     * otherwise its rectangle is placed by the Graphics anchor bits. A frame that does not exist
     * draws nothing.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        if (frame < 0 || frame >= frameW.length) {
            return;
        }
        int px = x;
        int py = y;
        if (anchor == 0) {
            px += frameX[frame];
            py += frameY[frame];
        } else {
            if ((anchor & HCENTER) != 0) {
                px -= frameW[frame] / 2;
            } else if ((anchor & RIGHT) != 0) {
                px -= frameW[frame];
            }
            if ((anchor & VCENTER) != 0) {
                py -= frameH[frame] / 2;
            } else if ((anchor & (BOTTOM | BASELINE)) != 0) {
                py -= frameH[frame];
            }
        }
        int color = g.getColor();
        paintFrame(g, frame, px, py);
        g.setColor(color);
    }

    /** Paints frame f with its top-left corner at (px, py); sets the Graphics colour. */
    private void paintFrame(Graphics g, int f, int px, int py) {
        int w = frameW[f];
        int h = frameH[f];
        if (w <= 0 || h <= 0) {
            return;
        }
        if (mode == 0 && images != null && images[palette] != null && images[palette][f] != null) {
            g.drawImage(images[palette][f], px, py, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int color = colors[palette];
        g.setColor(color);
        g.fillRect(px, py, w, h);
        if (mode == 1) {
            g.setColor((color >> 1) & 0x7f7f7f);
            g.drawRect(px, py, w - 1, h - 1);
        }
    }

    // ---- channels

    /** Makes n empty channels, dropping every registration. */
    static void initChannels(int n) {
        channelEntries = new short[n][0];
        channelSprites = new Sprite[n][0];
    }

    /** Gives channel ch room for capacity entries, keeping the ones that still fit. */
    static void setChannel(int ch, int capacity) {
        short[] entries = new short[capacity];
        Sprite[] owners = new Sprite[capacity];
        for (int i = 0; i < capacity; i++) {
            entries[i] = -1;
        }
        int keep = Math.min(capacity, channelEntries[ch].length);
        System.arraycopy(channelEntries[ch], 0, entries, 0, keep);
        System.arraycopy(channelSprites[ch], 0, owners, 0, keep);
        channelEntries[ch] = entries;
        channelSprites[ch] = owners;
    }

    /** Empties every entry of channel ch. */
    static void resetChannel(int ch) {
        for (int i = 0; i < channelEntries[ch].length; i++) {
            channelEntries[ch][i] = -1;
            channelSprites[ch][i] = null;
        }
    }

    /** Puts binding entry into channel ch, for sprites bound to it later. */
    static void setOffset(int entry, int ch) {
        if (entry >= entryChannels.length) {
            int[] grown = new int[entry + 1];
            for (int i = 0; i < grown.length; i++) {
                grown[i] = i < entryChannels.length ? entryChannels[i] : -1;
            }
            entryChannels = grown;
        }
        entryChannels[entry] = ch;
    }

    /**
     * Binds this sprite to an entry. When the entry has a channel, the sprite and its current
     * palette are registered there (replacing its earlier registration in that channel), so the
     * channel's next reapply rebuilds that palette through applyMapping. A full channel keeps
     * its entries and this one is not registered.
     */
    void setBinding(int entry) {
        binding = entry;
        int ch = entry >= 0 && entry < entryChannels.length ? entryChannels[entry] : -1;
        if (ch < 0 || channelEntries == null || ch >= channelEntries.length) {
            return;
        }
        Sprite[] owners = channelSprites[ch];
        int slot = -1;
        for (int i = 0; i < owners.length; i++) {
            if (owners[i] == this) {
                slot = i;
                break;
            }
            if (slot == -1 && owners[i] == null) {
                slot = i;
            }
        }
        if (slot == -1) {
            return;
        }
        owners[slot] = this;
        channelEntries[ch][slot] = (short) (entry << 10 | (palette & 1023));
    }

    /**
     * Reapplies a registration: binds the sprite to entry again, selects pal and, when the
     * sprite keeps cached images, rebuilds that palette's images.
     */
    void applyMapping(int entry, int pal) {
        binding = entry;
        setPalette(pal);
        if (images != null) {
            addFrame(palette, 0, -1, -1);
            finish();
        }
    }

    /** A new id on every call: 1, 2, 3 ... */
    static int nextId() {
        return ++lastId;
    }

    /**
     * Returns the pixels turned by transform into a new width x height array. Bit 4 turns the
     * source (height x width) a quarter clockwise, then bit 1 mirrors left-right and bit 2
     * top-bottom.
     */
    static int[] transformPixels(int[] pixels, int width, int height, int transform) {
        int[] out = new int[width * height];
        boolean rotate = (transform & 4) != 0;
        int srcW = rotate ? height : width;
        int srcH = rotate ? width : height;
        for (int y = 0; y < height; y++) {
            int fy = (transform & 2) != 0 ? height - 1 - y : y;
            for (int x = 0; x < width; x++) {
                int fx = (transform & 1) != 0 ? width - 1 - x : x;
                int sx = rotate ? fy : fx;
                int sy = rotate ? srcH - 1 - fx : fy;
                out[y * width + x] = pixels[sy * srcW + sx];
            }
        }
        return out;
    }

    // ---- font

    void setGlyphMap(short[] map) {
        glyphMap = map;
        advances = null;
        layoutText = null;
        cachedText = null;
    }

    /** Uses the glyph map (and prepared widths) of another font. */
    void link(Sprite font) {
        glyphMap = font.glyphMap;
        advances = font.advances;
        layoutText = null;
        cachedText = null;
    }

    /** Works out the advance of every char the glyph map covers, for measuring. */
    void prepare() {
        int n = glyphMap != null ? glyphMap.length : 32 + frameW.length;
        short[] table = new short[n];
        for (int c = 0; c < n; c++) {
            table[c] = (short) glyphWidth((char) c);
        }
        advances = table;
    }

    void setSpacing(int px) {
        spacing = px;
        layoutText = null;
    }

    void setLineSpacing(int px) {
        lineSpacing = px;
    }

    int getLineGap() {
        return lineSpacing;
    }

    /** Tallest glyph. */
    int getLineHeight() {
        return lineHeight;
    }

    /** Wrapped text blocks are laid out at least this many lines tall. */
    void setRowCount(int rows) {
        rowCount = rows;
    }

    /** Added to the first line asked of drawWrappedText. */
    void setFirstLine(int line) {
        firstLine = line;
    }

    /** Moves all text this font draws right by px. */
    void setOffset(int px) {
        offsetX = px;
    }

    private int glyphOf(char c) {
        int g;
        if (glyphMap != null) {
            g = c < glyphMap.length ? glyphMap[c] : -1;
        } else {
            g = c - 32;
        }
        return g >= 0 && g < frameW.length ? g : -1;
    }

    /** The glyph drawn for c, -1 for none (spaces, line breaks and unknown chars). */
    private int drawnGlyph(char c) {
        if (c == ' ' || c == '\u00a0' || c == '\n') {
            return -1;
        }
        int g = glyphOf(c);
        return g >= 0 ? g : glyphOf('?');
    }

    private int glyphWidth(char c) {
        if (c == '\n') {
            return 0;
        }
        int g = drawnGlyph(c);
        if (g < 0) {
            g = glyphOf(' ');
        }
        if (g >= 0) {
            return frameW[g];
        }
        int w = lineHeight / 3;
        return w < 2 ? 2 : w;
    }

    /** Advance of c: its glyph width plus the spacing. */
    int charWidth(char c) {
        int w = advances != null && c < advances.length ? advances[c] : glyphWidth(c);
        return w + spacing;
    }

    private int runWidth(String text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(text.charAt(i));
        }
        return w > 0 ? w - spacing : 0;
    }

    /** Keeps the glyphs and advances of text so drawing it again does no lookups. */
    void setText(String text) {
        if (text == null) {
            layoutText = null;
            return;
        }
        int n = text.length();
        short[] glyphs = new short[n];
        short[] adv = new short[n];
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            glyphs[i] = (short) drawnGlyph(c);
            adv[i] = (short) charWidth(c);
        }
        layoutText = text;
        layoutGlyphs = glyphs;
        layoutAdvances = adv;
    }

    /**
     * Renders text, one image per line, in the current palette. drawString of the same text
     * in the same palette and spacing draws these images.
     */
    void cacheText(String text) {
        if (text == null) {
            cachedText = null;
            cachedLines = null;
            return;
        }
        short[] lines = breakLines(text, 0, 0);
        int n = lines[0];
        Image[] imgs = new Image[n];
        short[] widths = new short[n];
        int color = 0xff000000 | colors[palette];
        for (int l = 0; l < n; l++) {
            int start = lines[1 + 2 * l];
            int end = lines[2 + 2 * l];
            int w = runWidth(text, start, end);
            widths[l] = (short) w;
            if (w <= 0 || lineHeight <= 0) {
                continue;
            }
            int[] argb = new int[w * lineHeight];
            int pen = 0;
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                int g = drawnGlyph(c);
                if (g >= 0) {
                    int x0 = Math.max(0, pen + frameX[g]);
                    int y0 = Math.max(0, frameY[g]);
                    int x1 = Math.min(w, pen + frameX[g] + frameW[g]);
                    int y1 = Math.min(lineHeight, frameY[g] + frameH[g]);
                    for (int y = y0; y < y1; y++) {
                        for (int x = x0; x < x1; x++) {
                            argb[y * w + x] = color;
                        }
                    }
                }
                pen += charWidth(c);
            }
            imgs[l] = Image.createRGBImage(argb, w, lineHeight, true);
        }
        cachedText = text;
        cachedLines = imgs;
        cachedWidths = widths;
        cachedPalette = palette;
        cachedSpacing = spacing;
    }

    /** Draws text; '\n' starts a new line. The anchor places the whole block. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        if (text.equals(cachedText) && palette == cachedPalette && spacing == cachedSpacing) {
            int n = cachedLines.length;
            int pitch = lineHeight + lineSpacing;
            int top = blockTop(y, n, anchor);
            for (int l = 0; l < n; l++) {
                if (cachedLines[l] != null) {
                    g.drawImage(cachedLines[l], lineLeft(x, cachedWidths[l], anchor), top + l * pitch,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        short[] lines = breakLines(text, 0, 0);
        drawLines(g, text, lines, x, y, 0, lines[0], anchor);
    }

    /**
     * Line table of text wrapped to width: [count, start0, end0, start1, end1 ...], with ends
     * exclusive. Lines break at spaces and '\n', or inside a word too long for a line. A
     * maxHeight above 0 drops the lines that would not fit in that many pixels.
     */
    short[] wrapText(String text, int width, int maxHeight) {
        return breakLines(text, width, maxHeight);
    }

    /**
     * Like wrapText, but balanced: the lines are wrapped to the narrowest width that still
     * gives no more lines than width does, so their lengths come out even.
     */
    short[] wrapBalanced(String text, int width, int maxHeight) {
        short[] lines = breakLines(text, width, maxHeight);
        int count = lines[0];
        int lastEnd = count > 0 ? lines[2 * count] : 0;
        int low = 1;
        int high = width;
        while (low < high) {
            int mid = (low + high) / 2;
            short[] t = breakLines(text, mid, maxHeight);
            if (t[0] <= count && (t[0] > 0 ? t[2 * t[0]] : 0) == lastEnd) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return high < width ? breakLines(text, high, maxHeight) : lines;
    }

    /**
     * text (null reads as "") with a '\n' at every point where it wraps at width, so each line
     * fits.
     */
    String wrapText(String text, int width) {
        if (text == null) {
            return "";
        }
        short[] lines = breakLines(text, width, 0);
        StringBuffer out = new StringBuffer();
        for (int l = 0; l < lines[0]; l++) {
            if (l > 0) {
                out.append('\n');
            }
            out.append(text.substring(lines[1 + 2 * l], lines[2 + 2 * l]));
        }
        return out.toString();
    }

    /**
     * Draws count lines of a line table from line first (plus the setFirstLine base) on. The
     * anchor places the block; with HCENTER or RIGHT each line is aligned on its own.
     */
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        drawLines(g, text, lines, x, y, first + firstLine, count, anchor);
    }

    private void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        if (text == null) {
            return;
        }
        if (first < 0) {
            first = 0;
        }
        int end = Math.min(lines[0], first + count);
        if (end <= first) {
            return;
        }
        int pitch = lineHeight + lineSpacing;
        int top = blockTop(y, end - first, anchor);
        int color = g.getColor();
        for (int l = first; l < end; l++) {
            int start = lines[1 + 2 * l];
            int stop = lines[2 + 2 * l];
            int pen = lineLeft(x, runWidth(text, start, stop), anchor);
            int lineTop = top + (l - first) * pitch;
            boolean laidOut = text.equals(layoutText);
            for (int i = start; i < stop; i++) {
                char c = text.charAt(i);
                int glyph = laidOut ? layoutGlyphs[i] : drawnGlyph(c);
                if (glyph >= 0) {
                    paintFrame(g, glyph, pen + frameX[glyph], lineTop + frameY[glyph]);
                }
                pen += laidOut ? layoutAdvances[i] : charWidth(c);
            }
        }
        g.setColor(color);
    }

    private int blockTop(int y, int lineCount, int anchor) {
        int rows = Math.max(lineCount, rowCount);
        int height = rows * (lineHeight + lineSpacing) - lineSpacing;
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & (BOTTOM | BASELINE)) != 0) {
            return y - height;
        }
        return y;
    }

    private int lineLeft(int x, int width, int anchor) {
        if ((anchor & HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= width;
        }
        return x + offsetX;
    }

    /** The line table; width 0 breaks only at '\n'. */
    private short[] breakLines(String text, int width, int maxHeight) {
        int len = text == null ? 0 : text.length();
        short[] table = new short[9];
        int count = 0;
        int pitch = lineHeight + lineSpacing;
        int start = 0;
        while (start <= len) {
            if (maxHeight > 0 && (count + 1) * pitch - lineSpacing > maxHeight) {
                break;
            }
            int pos = start;
            int lineW = 0;
            int lastSpace = -1;
            int end = -1;
            int next = -1;
            while (pos < len) {
                char c = text.charAt(pos);
                if (c == '\n') {
                    break;
                }
                int w = charWidth(c);
                if (width > 0 && pos > start && lineW + w - spacing > width) {
                    if (c == ' ') {
                        end = pos;
                        next = pos + 1;
                    } else if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = pos;
                        next = pos;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = pos;
                }
                lineW += w;
                pos++;
            }
            if (end == -1) {
                end = pos;
                next = pos + 1;
            } else {
                while (next < len && text.charAt(next) == ' ') {
                    next++;
                }
            }
            if (2 * count + 3 > table.length) {
                short[] grown = new short[table.length * 2];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            table[1 + 2 * count] = (short) start;
            table[2 + 2 * count] = (short) end;
            count++;
            if (next > len || (next == len && end < len && text.charAt(end) != '\n')) {
                break;
            }
            start = next;
        }
        short[] result = new short[1 + 2 * count];
        System.arraycopy(table, 0, result, 0, result.length);
        result[0] = (short) count;
        return result;
    }
}
