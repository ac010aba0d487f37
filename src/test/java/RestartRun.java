/**
 * One run of the game in its own JVM with a file record store, for RestartTest: "play" finishes
 * the first level and sets the difficulty; "check" prints what the game read back at its start
 * and the chapter that its first menu entry opens.
 */
public class RestartRun {
    public static void main(String[] args) throws Exception {
        Emulator.toMainMenu("file");
        if (args[0].equals("play")) {
            Emulator.toFirstLevel();
            GameCanvas.advanceLevel();
            Emulator.waitForScreen(24);
            Thread.sleep(1000);
            Emulator.key(-7);
            Emulator.waitForScreen(6);
            Thread.sleep(300);
            Emulator.choose(82);
            Emulator.waitForScreen(9);
            Emulator.choose(59);
            Emulator.waitForScreen(13);
            Emulator.key(-2);
            Emulator.key(-2);
            Emulator.key(-5);
            Emulator.waitForScreen(9);
        } else {
            System.out.println("difficulty=" + GameCanvas.difficulty + " unlocked=" + GameCanvas.unlockedLevels
                    + " level2=" + GameCanvas.enabledFlags[1] + " first=" + GameCanvas.menuItems[0]);
            Emulator.key(-5);
            Emulator.waitForScreen(4);
            System.out.println("opens chapter " + GameCanvas.levelNumber);
        }
        System.exit(0);
    }
}
