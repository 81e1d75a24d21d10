/*
 * Turns the two soft-key Commands into simulated key taps. commandAction compares the incoming
 * Command by identity with Config.leftCommand and Config.rightCommand and passes Config.leftMode
 * or Config.rightMode to runAction. runAction reads the platform property only on the first call,
 * where it may clear Config.soundEnabled for good. While that flag is set, it stores the mode and
 * starts a DelayedToggle thread that presses and releases the matching key on Config.game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CommandScreen extends GameCanvas implements CommandListener {
    public static int mode;

    public CommandScreen() {
    }

    /**
     * Any exception from runAction is printed and swallowed, so a failing tap never reaches the UI
     * thread that delivered the command.
     */
    public synchronized void commandAction(Command c, Displayable s) {
        try {
            if (c == Config.leftCommand) {
                runAction(Config.leftMode);
            } else if (c == Config.rightCommand) {
                runAction(Config.rightMode);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Simulates a soft key press on the game canvas from a separate thread.
    // Disabled on the GX25 and GX15 platforms.
    public void runAction(int action) {
        String platform;
        // firstRun is cleared even when getProperty throws, so the platform check runs at most
        // once and a later call never turns soundEnabled back on.
        if (Config.firstRun) {
            try {
                platform = System.getProperty("microedition.platform");
                if (platform != null && (platform.equals("GX25") || platform.equals("GX15"))) {
                    Config.soundEnabled = false;
                }
            } catch (Throwable throwable) {
            }

            Config.firstRun = false;
        }
        if (Config.soundEnabled) {
            // mode is a shared static field, but each DelayedToggle gets its own copy through its
            // constructor, so a second tap does not change a thread that is already running.
            mode = action;
            new Thread(new DelayedToggle(mode)).start();
        }
    }

    public void paint(Graphics g) {
    }
}
