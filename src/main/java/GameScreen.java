/*
 * The game's canvas, which hands painting, visibility changes and key events to Main's static
 * methods. Every key code goes through mapKey first. Presses and repeats run with
 * Config.handlingKey raised, but repeats reach an empty handler and are dropped. refresh forces an
 * immediate repaint.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    private long lastKeyTime = 0;

    public GameScreen() {
    }

    /* -----------------------------------------------------------------------
     * Paint
     * ----------------------------------------------------------------------- */
    public final void paint(Graphics g) {
        // The sizes passed on come from Settings in full-screen mode, not from the platform's
        // display.
        Main.paintFrame(g, this.getWidth(), this.getHeight());
    }

    /* -----------------------------------------------------------------------
     * Lifecycle
     * ----------------------------------------------------------------------- */
    public final void showNotify() {
        // Showing the canvas resyncs the pause state with Main, and hiding it pauses the game.
        Main.syncPause();
    }

    public final void hideNotify() {
        Main.pauseGame();
    }

    /* -----------------------------------------------------------------------
     * Key forwarding
     * ----------------------------------------------------------------------- */
    private final void onKeyDown(int key) {
        // Only presses record the time; releases and repeats leave lastKeyTime unchanged.
        lastKeyTime = System.currentTimeMillis();
        Main.pressKey(key);
    }

    private final void onKeyUp(int key) {
        Main.releaseKey(key);
    }

    /* -----------------------------------------------------------------------
     * Refresh
     * ----------------------------------------------------------------------- */
    public final void refresh() {
        this.repaint();
        // serviceRepaints blocks until the queued paint has run, so the frame is on screen before
        // refresh returns.
        this.serviceRepaints();
    }

    public void keyPressed(int keyCode) {
        keyCode = this.mapKey(keyCode);
        // handlingKey is true only while the handler runs and is cleared afterward; an exception in
        // the handler would leave it set.
        Config.handlingKey = true;
        this.onKeyDown(keyCode);
        Config.handlingKey = false;
    }

    public void keyReleased(int keyCode) {
        this.onKeyUp(this.mapKey(keyCode));
    }

    private void onKeyRepeat(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
        keyCode = this.mapKey(keyCode);
        Config.handlingKey = true;
        this.onKeyRepeat(keyCode);
        Config.handlingKey = false;
    }

    public int mapKey(int keyCode) {
        // Returns the code unchanged, so Main receives the platform's raw key codes.
        return keyCode;
    }
}
