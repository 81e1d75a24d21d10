import java.util.Random;

/**
 * Measures elapsed milliseconds that can be paused. With a parent, it counts the parent's elapsed
 * time instead of wall time, so pausing the parent also freezes the child.
 */
public final class ElapsedTimer {

    private static final int STATE_RESET = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;
    public static Random random = new Random();

    private ElapsedTimer parent;
    private long baseTime;
    private long markTime;
    private long accumulated;
    private int elapsed;
    private int state = STATE_RESET;

    public ElapsedTimer(ElapsedTimer parent) {
        this.parent = parent;
    }

    public final int getElapsed() {
        return elapsed;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * From RESET, time is measured from now. From PAUSED, the paused span is added to accumulated
     * so it is excluded. Calling this while already running changes only the reading.
     */
    public final void resume() {
        long now = now();
        switch (state) {
            case STATE_RESET:
                baseTime = now;
                break;

            case STATE_PAUSED:
                accumulated += now - markTime;
                break;
        }
        state = STATE_RUNNING;
        updateElapsed();
    }

    /**
     * Updating before marking freezes elapsed at its value at the moment of the pause. Pausing
     * twice moves markTime, so the first paused span is still counted once resume runs. A reset
     * timer takes its base from the pause, so it resumes from zero.
     */
    public final void pause() {
        updateElapsed();
        markTime = now();
        if (state == STATE_RESET) {
            baseTime = markTime;
        }
        state = STATE_PAUSED;
    }

    public final void reset() {
        elapsed = 0;
        markTime = 0L;
        baseTime = 0L;
        accumulated = 0L;
        state = STATE_RESET;
    }

    /**
     * Only a running timer refreshes elapsed; paused or reset timers keep their last value. The
     * cast to int wraps after about 24 days of running time.
     */
    public final void updateElapsed() {
        if (state == STATE_RUNNING) {
            // Example: base 1000, accumulated 200, now 1500 gives an elapsed value of 300.
            elapsed = (int) (now() - baseTime - accumulated);
        }
    }

    private final long now() {
        return parent == null ? System.currentTimeMillis() : parent.getElapsed();
    }
}
