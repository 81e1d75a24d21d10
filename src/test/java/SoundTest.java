/*
 * Checks that level music is a looping player that a game pause stops without clearing its started
 * flag. syncPause can then start it again, which it does within 2.5 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundTest {

    @Before
    public void setUp() throws Exception {
        Game.start();
        Game.emptyLevel();
    }

    @Test
    public void theMusicLoopsAndRestartsAfterAPause() throws Exception {
        Game.script(68, 5);
        Game.tick();
        assertTrue(SoundManager.getPlayers().contains(Main.music));
        // A loop count of -1 is the media API's setting for endless repeating.
        assertEquals(-1, Main.music.loopCount);
        assertEquals(Player.STARTED, Main.music.getState());
        Main.pauseGame();
        assertTrue(Main.music.started);
        assertTrue(Main.music.getState() != Player.STARTED);
        Main.syncPause();
        Thread.sleep(2500);
        assertEquals(Player.STARTED, Main.music.getState());
    }
}
