import javax.microedition.lcdui.Graphics;

/**
 * A conversation box opened by an NPC; GameCanvas.dialog holds the open one. It shows one text
 * of its lines at a time at the bottom of the screen, and fire goes on to the next until the
 * last one closes it.
 */
class Dialog {
    boolean needsRepaint = true;
    boolean open = true;
    private final int[] lines;
    private int line;

    Dialog(int[] textIds) {
        lines = textIds;
    }

    static void reset() {
        GameCanvas.dialog = null;
        Npc.talking = false;
    }

    void update() {
        if (GameWorld.isHeld(16416)) {
            GameWorld.clearFlags(16416);
            needsRepaint = true;
            if (++line >= lines.length) {
                close();
            }
        }
    }

    boolean isActive() {
        return open;
    }

    boolean isBlocking() {
        return open;
    }

    void close() {
        open = false;
        Npc.talking = false;
    }

    void draw() {
        Graphics g = GameCanvas.screenGraphics;
        g.setColor(0x202040);
        g.fillRect(4, 112, 120, 44);
        String text = line < lines.length ? GameCanvas.getStringAt(lines[line]) : null;
        if (text != null && GameCanvas.sprites[4] != null) {
            GameCanvas.sprites[4].drawString(g, text, 64, 134, Graphics.HCENTER | Graphics.VCENTER);
        }
        needsRepaint = false;
    }
}
