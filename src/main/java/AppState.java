/*
 * Holds program-wide state as static fields: Hashtable caches, the current canvas, screen and
 * MIDlet, run and pause flags, and two key-mapping tables. It declares no methods, so other code
 * reads and writes these fields directly.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class AppState {

   public static Hashtable resourceCache = new Hashtable();
   public static Hashtable imageCache = new Hashtable();
   public static Hashtable textCache = new Hashtable();
   public static Canvas canvas = null;
   public static Displayable currentScreen = null;
   public static boolean soundEnabled = false;
   public static MIDlet midlet;
   /**
    * Each row reverses a numeric-key row of keyCodeTable, giving one key per action number; for 0
    * it names KEY_NUM1, although KEY_NUM3 and KEY_NUM0 also map to 0 there.
    */
   public static final int[][] softKeyTable = new int[][]{
      {0, Canvas.KEY_NUM1},
      {1, Canvas.KEY_NUM2},
      {2, Canvas.KEY_NUM4},
      {8, Canvas.KEY_NUM5},
      {5, Canvas.KEY_NUM6},
      {9, Canvas.KEY_NUM7},
      {6, Canvas.KEY_NUM8},
      {10, Canvas.KEY_NUM9},
      {11, Canvas.KEY_STAR},
      {12, Canvas.KEY_POUND}
   };
   /**
    * Each row pairs a key code with an action number, and several codes can share a number: -5 and
    * -10 both give 8, and -6, -7, KEY_NUM1, KEY_NUM3 and KEY_NUM0 all give 0.
    */
   public static final int[][] keyCodeTable = new int[][]{
      {-1, 1},
      {-4, 5},
      {-2, 6},
      {-3, 2},
      {-6, 0},
      {-7, 0},
      {-5, 8},
      {-10, 8},
      {Canvas.KEY_NUM1, 0},
      {Canvas.KEY_NUM2, 1},
      {Canvas.KEY_NUM3, 0},
      {Canvas.KEY_NUM4, 2},
      {Canvas.KEY_NUM5, 8},
      {Canvas.KEY_NUM6, 5},
      {Canvas.KEY_NUM7, 9},
      {Canvas.KEY_NUM8, 6},
      {Canvas.KEY_NUM9, 10},
      {Canvas.KEY_NUM0, 0},
      {Canvas.KEY_STAR, 11},
      {Canvas.KEY_POUND, 12}
   };
   public static boolean paused = false;
   public static boolean running = false;
   private static boolean busy = false;
   public static Boolean lastResult = null;
   private static long lastFrameTime = 0L;
   public static boolean dirty = false;
   private static long lastPollTime = 0L;


}
