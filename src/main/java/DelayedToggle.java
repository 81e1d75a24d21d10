/**
 * Runs on its own thread to simulate one soft-key tap on Config.game. Mode 1 sets leftBlocked and
 * presses key code -6. Mode 2 sets rightBlocked and presses key code -7. Either key is released
 * 200 ms later. Any other mode does nothing.
 */
public class DelayedToggle implements Runnable {
    private int mode;

    public DelayedToggle(int mode) {
        this.mode = mode;
    }

    public void run() {
        BaseCanvas base = Config.game;
        if (mode == 1) {
            Config.leftBlocked = true;
            base.forwardKeyPressed(-6);
            try {
                // The key stays pressed for 200 ms before the release. Because this runs on a
                // separate thread, the caller is never blocked for that time.
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            base.forwardKeyReleased(-6);
        } else if (mode == 2) {
            Config.rightBlocked = true;
            base.forwardKeyPressed(-7);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            base.forwardKeyReleased(-7);
        }
    }
}
