/*
 * A TimerTask that walks SoundManager's shared player list and calls resumeIfLooping on each
 * non-null WrappedPlayer. A MediaException from one player is ignored, so the loop goes on to the
 * rest.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.MediaException;

public class PlayerTickTask extends TimerTask {

    public PlayerTickTask() {
    }

    public void run() {
        Vector players = SoundManager.getPlayers();
        for (int i = 0; i < players.size(); i++) {
            WrappedPlayer player = (WrappedPlayer) players.elementAt(i);
            if (player != null) {
                try {
                    player.resumeIfLooping();
                } catch (MediaException mediaexception) {
                }
            }
        }

    }
}
