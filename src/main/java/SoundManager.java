/*
 * Keeps a static Vector of WrappedPlayers, one for each player that createPlayer gets from
 * Manager.createPlayer. PlayerTickTask reads the same Vector through getPlayers. startTimer
 * schedules one run of that task 2000 ms later on a new Timer, and it does not repeat. stopOthers
 * stops every listed player except the one given, and removePlayer takes a player out of the list
 * by identity.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager {
    public static boolean enabled = false;
    public static Vector players = new Vector();
    public static PlayerTickTask timerTask = null;
    public static Timer timer;
    public static String toneUrl = "device://tone";

    public static void removePlayer(WrappedPlayer target) {
        for (int i = 0; i < players.size(); i++) {
            WrappedPlayer entry = (WrappedPlayer) players.elementAt(i);
            if (entry == target) {
                players.removeElementAt(i);
            }
        }

    }

    public static Player createPlayer(InputStream inputstream, String contentType) throws IOException, MediaException {

        WrappedPlayer player = null;
        // The WrappedPlayer is returned and also added to the shared list, so the tick task and
        // stopOthers can reach it.
        Player realPlayer = Manager.createPlayer(inputstream, contentType);
        if (realPlayer != null) {
            player = new WrappedPlayer(realPlayer);
            players.addElement(player);
        }
        return player;
    }

    public static Vector getPlayers() {
        return players;
    }

    public static void startTimer() throws MediaException {
        timer = new Timer();
        timerTask = new PlayerTickTask();
        // This one-shot schedule runs the task once; a later call starts a new Timer.
        timer.schedule(timerTask, 2000L);
    }

    public static void stopOthers(WrappedPlayer target) throws MediaException {
        for (int i = 0; i < players.size(); i++) {
            WrappedPlayer entry = (WrappedPlayer) players.elementAt(i);
            if (entry != target) {
                // A MediaException from one stop leaves the players after it running, and the
                // exception goes to the caller.
                entry.stop();
            }
        }

    }
}
