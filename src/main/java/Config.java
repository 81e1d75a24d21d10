/*
 * Holds static settings and state that other classes share. It keeps the soft-key Commands and the
 * mode numbers they trigger, and the flags that CommandScreen reads and writes (firstRun,
 * soundEnabled). It also keeps leftBlocked and rightBlocked, which DelayedToggle sets, and the
 * BaseCanvas that DelayedToggle sends key events to. Nothing here guards these fields, so callers
 * on different threads share them as is.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class Config {
    /**
     * DelayedToggle reads this field on its own thread and calls it directly, so it must be set
     * before either soft-key command fires.
     */
    public static BaseCanvas game;
    public static Canvas canvas = null;
    public static int initialLives = 4;
    public static int initialCredits = 2;
    public static boolean soundEnabled = true;
    public static Command leftCommand;
    public static Displayable currentScreen = null;
    public static boolean paused = false;
    public static Command rightCommand;
    public static boolean leftBlocked = false;
    /**
     * These are the mode numbers that DelayedToggle switches on. With these defaults the left
     * command runs mode 2, which taps key code -7, and the right command runs mode 1, which taps
     * key code -6.
     */
    public static int leftMode = 2;
    public static boolean dirty = false;
    public static boolean rightBlocked = false;
    public static int defaultMode = 3;
    public static int rightMode = 1;
    public static int screenHeight = 220;
    public static int gridSpacing = 5;
    public static int rowCount = 5;
    private static CommandScreen menuScreen = new CommandScreen();
    public static boolean firstRun = true;
    public static int screenWidth = 176;
    public static boolean handlingKey = false;
    public static boolean gameOver = false;
    private static Hashtable resourceTable = new Hashtable();
    private static Hashtable nameTable = new Hashtable();
    public static String statusText = "";
    private static Hashtable spriteTable = new Hashtable();
    private static int frameCounter = 0;
    private static Vector messageQueue = new Vector();
}
