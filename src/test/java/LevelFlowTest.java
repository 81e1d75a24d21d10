/*
 * Plays whole levels through title input, message boxes and kills, then checks where each win or
 * loss leads: the next level, a replay, the title or the results screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelFlowTest {

    @Before
    public void setUp() throws Exception {
        Game.start();
    }

    /** Ticks until the level's first message box is open, and closes it with fire. */
    private static void closeFirstMessage() throws Exception {
        assertTrue(Game.runUntil(() -> Main.message != null, 2000));
        // A message can span several pages, so fire is pressed until the box is gone.
        while (Main.message != null) {
            Game.press(-5);
            Game.tick();
        }
    }

    /** Units of the given owners fall, killed by team 0. */
    private static void killAll(int lowOwner, int highOwner) {
        for (int u = 0; u < Main.maxUnits; u++) {
            int owner = Main.groupOwner[Main.unitGroup[u]];
            if (Main.unitState[u] == 0 && owner >= lowOwner && owner <= highOwner) {
                // Every kill is credited to owner 0 whatever side falls, which is why the versus
                // text lists 12 kills.
                Main.killUnit(u, 0);
            }
        }
    }

    @Test
    public void campaignStartsAtLevelOneAndAWinGoesToTheNext() throws Exception {
        Game.press(-5);
        Main.updateTitle();
        assertEquals(1, Main.level);
        assertEquals(1, Main.teamCount);
        closeFirstMessage();
        // The level waits for the player to move the cursor and give an order.
        Main.pressKey(-4);
        Game.tick();
        Main.releaseKey(-4);
        // The first fire selects a group and the second sends it to the moved cursor.
        Game.press(-5);
        Game.tick();
        Game.press(-5);
        Game.tick();
        killAll(2, 127);
        assertTrue(Game.runUntil(() -> Main.level == 2, 4000));
        // assertSame needs lastResult to be the shared Boolean constant, not an equal new object.
        assertSame(Boolean.TRUE, AppState.lastResult);
    }

    @Test
    public void aLostLevelIsPlayedAgain() throws Exception {
        Main.loadLevel(1);
        closeFirstMessage();
        killAll(0, 0);
        assertTrue(Game.runUntil(() -> AppState.lastResult != null, 4000));
        assertSame(Boolean.FALSE, AppState.lastResult);
        assertEquals(1, Main.level);
        // A replay restarts the level clock, so less than a second has passed.
        assertEquals(0, Main.getElapsed() / 1000);
    }

    @Test
    public void winningTheLastLevelEndsOnTheTitle() throws Exception {
        Main.loadLevel(2);
        Game.run(100);
        Main.startCampaignEnd(0);
        // Passing END_DELAY as the elapsed time makes the end due at once, and the game returns to
        // the title at level -1.
        assertTrue(Main.checkCampaignEnd(Main.END_DELAY));
        assertEquals(-1, Main.level);
    }

    @Test
    public void versusEndsOnTheResultsScreenWithTheWinnerText() throws Exception {
        Game.press(-4);
        Main.updateTitle();
        Game.press(-5);
        Main.updateTitle();
        assertEquals(0, Main.level);
        assertEquals(2, Main.teamCount);
        closeFirstMessage();
        killAll(1, 1);
        assertTrue(Game.runUntil(() -> Main.message instanceof ScrollController, 4000));
        // The results box shows the very string in statusText, as the next check confirms.
        assertTrue(Config.statusText, Config.statusText.startsWith("Team 1 wins\nTeam 1\nKills 12\nLeft 12"));
        assertSame(Config.statusText, TextScroller.text);
        Game.press(-5);
        Game.tick();
        assertNull(Main.message);
        assertEquals(-1, Main.level);
    }

    @Test
    public void sectionsAreReadFromTheirHeaderToTheNext() {
        int n = Main.readResourceSection("levels", 1, false);
        assertEquals(68, Main.fileData[0]);
        // Bytes are signed, so masking with 255 reads the stored value.
        assertEquals(112, Main.fileData[1] & 255);
        assertEquals(83, Main.fileData[n - 1]);
        assertEquals("Victory!", Main.getName(194));
        // Asking for a section with no header returns -1, whatever the file.
        assertEquals(-1, Main.readResourceSection("levels", 3, false));
        assertEquals(-1, Main.readResourceSection("names", 196, true));
    }
}
