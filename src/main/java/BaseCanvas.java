/*
 * A GameCanvas that remembers its full-screen flag and reports sizes from Settings, with forward
 * methods that feed key codes into the keyPressed and keyReleased handlers that subclasses
 * override.
 */
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends GameCanvas {

   public void paint(Graphics graphics) {
   }

   public static boolean defaultFullScreen = true;
   private boolean fullScreen = false;

   public BaseCanvas() {
      this.setFullScreenMode(defaultFullScreen);
   }

   public void forwardKeyPressed(int keyCode) {
      keyPressed(keyCode);
   }

   public void forwardKeyReleased(int keyCode) {
      keyReleased(keyCode);
   }

   public void setFullScreenMode(boolean fullScreen) {
      // The flag is stored before the platform call because getHeight reads this field rather than
      // asking the platform for the mode.
      this.fullScreen = fullScreen;
      super.setFullScreenMode(fullScreen);
   }

   public int getHeight() {
      // Full screen always reports Settings.screenHeight. Otherwise the platform's height is used.
      return this.fullScreen ? Settings.screenHeight : super.getHeight();
   }

   public int getWidth() {
      // Unlike getHeight, the width comes from Settings in both modes.
      return Settings.screenWidth;
   }

   public void hideNotify() {
      super.hideNotify();
   }

   public void showNotify() {
      super.showNotify();
   }
}
