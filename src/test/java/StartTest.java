import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHostStartsMainWhoseLoopRunsTheTitle() throws Exception {
        // Only launch, not start, so the loop keeps running.
        Game.launch();
        assertTrue(AppState.running);
        assertTrue(Config.game.isShown());
        assertEquals(176, Config.game.getWidth());
        assertEquals(220, Config.game.getHeight());
        // The loop, not the test, takes the fire key on the title and starts the campaign.
        Main.pressKey(-5);
        for (int i = 0; i < 100 && Main.level < 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, Main.level);
        int before = Main.getElapsed();
        Thread.sleep(300);
        // The clock advances while the loop runs.
        assertTrue(Main.getElapsed() > before);
    }
}
