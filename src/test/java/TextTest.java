import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TextTest {

    private static final String LONG = "one two three four five six seven eight nine ten eleven twelve thirteen "
            + "fourteen fifteen sixteen seventeen eighteen nineteen twenty twenty-one twenty-two twenty-three "
            + "twenty-four twenty-five twenty-six twenty-seven twenty-eight twenty-nine thirty thirty-one "
            + "thirty-two thirty-three thirty-four thirty-five thirty-six thirty-seven thirty-eight thirty-nine";

    @Before
    public void setUp() throws Exception {
        Game.start();
        Game.emptyLevel();
    }

    @Test
    public void aLongMessagePagesForwardAndBackAndClosesWhileTheGameClockWaits() throws Exception {
        Game.run(100);
        Main.showMessage(LONG, false);
        int elapsed = Main.getElapsed();
        assertTrue(Main.message.isFinished());
        int firstPage = TextScroller.pendingLength;
        Main.pressKey(-2);
        Game.tick();
        Main.releaseKey(-2);
        assertEquals(firstPage, TextScroller.charCount);
        Main.pressKey(-1);
        Game.tick();
        Main.releaseKey(-1);
        assertEquals(0, TextScroller.charCount);
        Game.press(-5);
        Game.tick();
        assertEquals(firstPage, TextScroller.charCount);
        while (Main.message.isFinished()) {
            Game.press(-5);
            Game.tick();
        }
        Game.run(100);
        assertEquals(elapsed, Main.getElapsed());
        Game.press(-5);
        Game.tick();
        assertNull(Main.message);
        Game.run(100);
        assertTrue(Main.getElapsed() > elapsed);
    }

    @Test
    public void aPageEndsJustAfterItsMarker() {
        Main.showMessage("First page.{p}\nSecond page.", false);
        assertEquals(1, TextScroller.pendingLength);
        assertTrue(Main.message.isFinished());
        Game.press(-5);
        Main.updateMessage();
        assertEquals(1, TextScroller.charCount);
        assertFalse(Main.message.isFinished());
    }

    @Test
    public void aTypedMessageShowsMoreLettersAsTheFrameTimePasses() throws Exception {
        Game.tick();
        Main.showMessage(LONG, true);
        Game.tick();
        int shown = TextScroller.cursorLength;
        Game.run(200);
        assertTrue(TextScroller.cursorLength > shown);
        assertFalse(Main.message.isPaging());
        // Fire shows the rest of the page at once; the next fire turns the page.
        Game.press(-5);
        Game.tick();
        assertTrue(Main.message.isPaging());
        int page = TextScroller.pendingLength;
        Game.press(-5);
        Game.tick();
        assertEquals(page, TextScroller.charCount);
        assertFalse(Main.message.isPaging());
    }

    @Test
    public void theResultsScreenMovesALineOnAHeldKey() throws Exception {
        Game.tick();
        Main.openBox(new ScrollController(), LONG.replace(' ', '\n'));
        Main.pressKey(-2);
        Game.tick();
        assertEquals(1, TextScroller.charCount);
        Game.run(300);
        assertEquals(1, TextScroller.charCount);
        Game.run(700);
        assertEquals(2, TextScroller.charCount);
        Main.releaseKey(-2);
        Main.pressKey(-1);
        Game.tick();
        Main.releaseKey(-1);
        assertEquals(1, TextScroller.charCount);
    }
}
