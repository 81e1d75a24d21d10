/*
 * Canvas base class whose width always comes from Settings.screenWidth. Its height comes from
 * Settings.screenHeight only after setFullScreenMode(true), and otherwise from the platform. The
 * key and visibility callbacks only pass through to Canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    /**
     * Records the last mode given to setFullScreenMode. getHeight reads it to choose between the
     * configured height and the platform height.
     */
    public boolean fullScreen = false;

    public void paint(Graphics g) {
    }

    public int getWidth() {
        return Settings.screenWidth;
    }

    public void hideNotify() {
        super.hideNotify();
    }

    public void keyPressed(int i) {
        super.keyPressed(i);
    }

    public void keyReleased(int i) {
        super.keyReleased(i);
    }

    public void keyRepeated(int i) {
        super.keyRepeated(i);
    }

    public void showNotify() {
        super.showNotify();
    }

    public void setFullScreenMode(boolean fullscreen) {
        fullScreen = fullscreen;
        super.setFullScreenMode(fullscreen);
    }

    public int getHeight() {
        if (fullScreen) {
            return Settings.screenHeight;
        }
        return super.getHeight();
    }
}
