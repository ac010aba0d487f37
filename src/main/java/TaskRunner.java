/**
 * Plays one sound on its own thread, so the game loop never waits for the player to start.
 * GameCanvas.startTask starts it and lets no second one run until this one has finished.
 */
class TaskRunner implements Runnable {
    private final int id;
    private final int loops;

    TaskRunner(int id, int loops) {
        this.id = id;
        this.loops = loops;
    }

    public void run() {
        try {
            GameCanvas.playSound(id, loops);
        } finally {
            GameCanvas.threadBusy = false;
        }
    }
}
