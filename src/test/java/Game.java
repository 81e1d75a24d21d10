import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, once a test JVM, and drives it tick by tick.
 */
public final class Game {

    /** Starts the host, which starts Main and its loop, and waits until the loop runs. */
    public static void launch() throws InterruptedException {
        // The host starts once per JVM; later calls find the MIDlet and return.
        if (AppState.midlet != null) {
            return;
        }
        // With the system class loader, the game's classes are the ones the test sees, so both
        // share the same static state.
        Headless.main(new String[]{"--usesystemclassloader", "Main"});
        // Waits at most 100 x 20 ms for the loop and the screen, and does not fail if they never
        // come.
        for (int i = 0; i < 100 && !(AppState.running && Config.game.isShown()); i++) {
            Thread.sleep(20);
        }
    }

    /** The host is up and the game waits on the title, but the test does what the loop would. */
    public static void start() throws InterruptedException {
        launch();
        // Stops the loop from stepping, and the three delays let a step in progress end before the
        // test resets the title state.
        AppState.running = false;
        Thread.sleep(3 * Main.delayTime);
        // Level -1 is the title.
        Main.level = -1;
        Main.message = null;
        Main.gameMode = 0;
    }

    /** A level with no script, for tests that build their own scene. */
    public static void emptyLevel() {
        // Loads level 1 for its setup, then clears its script.
        Main.loadLevel(1);
        ScriptRunner.reset();
    }

    /** Runs a script of ops in the current level. */
    public static void script(int... ops) {
        for (int i = 0; i < ops.length; i++) {
            // Overwrites the start of the level data.
            Main.fileData[i] = (byte) ops[i];
        }
        ScriptRunner.copyScript(0, ops.length);
    }

    /** One loop step with the level running, as Main.run does it. */
    public static void tick() throws InterruptedException {
        ScriptRunner.tick();
        // The sleep lets the timers see time pass between ticks.
        Thread.sleep(10);
    }

    public static void run(int ms) throws InterruptedException {
        // Counts wall time, so the number of ticks varies.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Ticks until the condition holds; false when it did not within ms. */
    public static boolean runUntil(Condition condition, int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Checked before the first tick, so a condition that already holds returns true without
        // ticking.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            tick();
        }
        return true;
    }

    public static void press(int keyCode) {
        // Pressed and released before any tick, so the game must keep the press for the next tick.
        Main.pressKey(keyCode);
        Main.releaseKey(keyCode);
    }
}
