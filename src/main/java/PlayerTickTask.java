import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.MediaException;

/**
 * Gives every registered player a chance to resume looping. Media errors are ignored so one
 * failing player does not stop the rest.
 */
public class PlayerTickTask extends TimerTask {

    public PlayerTickTask() {
    }

    public void run() {
        Vector vector = SoundManager.getPlayers();
        for (int i = 0; i < vector.size(); i++) {
            WrappedPlayer playerWrapper = (WrappedPlayer) vector.elementAt(i);
            if (playerWrapper != null) {
                try {
                    playerWrapper.resumeIfLooping();
                } catch (MediaException mediaexception) {
                }
            }
        }

    }
}
