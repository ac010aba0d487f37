import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's promotion link service (an ad service), which is not part of this
 * program. It offers the link, shows the text it is given on a plain screen, and leaves the
 * screen only on the back action (26); it promotes nothing and reaches no server.
 */
final class DataChecker {
    private static String text = "";

    static void showText(String message, int mode) {
        text = message;
    }

    static boolean checkLevel(int action) {
        return action == 26;
    }

    static void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.drawString(text, 64, 80, Graphics.TOP | Graphics.HCENTER);
    }

    static boolean isValid() {
        return true;
    }

    static boolean isAvailable() {
        return false;
    }
}
