/*
 * Checks the path from key codes and soft-key commands to movement directions, pausing, group
 * orders and the frame clock, on a running game over an empty level. The setup clears
 * Config.paused, so every test starts unpaused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class InputTest {

    @Before
    public void setUp() throws Exception {
        Game.start();
        Game.emptyLevel();
        Config.paused = false;
    }

    @Test
    public void keyCodesReachTheirActionsThroughTheGameScreen() {
        GameScreen screen = (GameScreen) Config.game;
        screen.keyPressed(Canvas.KEY_NUM4);
        assertEquals(2, Main.getFirstDirection());
        screen.keyReleased(Canvas.KEY_NUM4);
        assertEquals(0, Main.getFirstDirection());
        screen.keyPressed(-2);
        assertEquals(4, Main.getFirstDirection());
        // Key -2 also sets bit 6 of keyMask along with its direction.
        assertEquals(1 << 6, Main.keyMask & 1 << 6);
        screen.keyReleased(-2);
        // Each key toggles the pause, so a second press must resume. Ending each round unpaused
        // lets the next key's first press pause again.
        for (int key : new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM0}) {
            screen.keyPressed(key);
            assertTrue(Config.paused);
            screen.keyPressed(key);
            assertFalse(Config.paused);
        }
    }

    @Test
    public void aSoftKeyCommandPausesTheGameThroughDelayedToggle() throws Exception {
        new CommandScreen().commandAction(Config.leftCommand, Config.game);
        // The pause arrives later than the command call, so this polls for up to 50 × 20 ms.
        for (int i = 0; i < 50 && !Config.paused; i++) {
            Thread.sleep(20);
        }
        assertTrue(Config.paused);
        int frame = Main.getFrameTime();
        Thread.sleep(100);
        Main.tickClock();
        // While paused, tickClock leaves the frame time where it was, even after 100 ms.
        assertEquals(frame, Main.getFrameTime());
    }

    @Test
    public void fireSelectsTheNearestOwnGroupThenSendsItToTheCursor() throws Exception {
        Game.script(64, 0, 0, 0, 4, 4, 20, 20, 64, 0, 1, 0, 4, 4, 45, 45, 5);
        Game.tick();
        // The cursor starts at 110,110 px, which is 50% of the field, so the group at 45% is the
        // nearest one.
        Game.press(-5);
        Game.tick();
        assertEquals(ScriptRunner.groupById[1], Main.teamSelection[0]);
        Main.pressKey(-4);
        Game.run(200);
        Main.releaseKey(-4);
        int x = Main.teamX[0];
        // 7040 is 110·64, the cursor's starting x, so the held key has moved it right.
        assertTrue(x > 7040);
        Game.press(-5);
        Game.tick();
        int g = ScriptRunner.groupById[1];
        assertEquals(x, Main.targetX[g]);
        // The second fire gives the order and clears the selection to -1.
        assertEquals(-1, Main.teamSelection[0]);
    }

    @Test
    public void hidingTheScreenPausesTheClockAndShowingItResumes() throws Exception {
        Config.game.hideNotify();
        assertTrue(AppState.paused);
        int frame = Main.getFrameTime();
        Thread.sleep(100);
        Main.tickClock();
        assertEquals(frame, Main.getFrameTime());
        Config.game.showNotify();
        assertFalse(AppState.paused);
        Thread.sleep(100);
        Main.tickClock();
        assertTrue(Main.getFrameTime() >= frame + 100);
        ElapsedTimer fresh = new ElapsedTimer(null);
        fresh.pause();
        fresh.resume();
        // Pausing and resuming a new timer at once must not add the time since it was built.
        assertTrue(fresh.getElapsed() < 100);
    }
}
