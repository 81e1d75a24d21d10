/*
 * Checks message boxes: paging by keys and fire, page markers, typed reveal over frame time and
 * line scrolling on the results box. The game clock is held while a box is open.
 */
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
        assertTrue(Main.message.hasMoreText());
        // pageLines is the number of lines on the first page, so turning one page moves firstLine
        // to that value.
        int firstPage = TextScroller.pageLines;
        Main.pressKey(-2);
        Game.tick();
        Main.releaseKey(-2);
        assertEquals(firstPage, TextScroller.firstLine);
        Main.pressKey(-1);
        Game.tick();
        Main.releaseKey(-1);
        assertEquals(0, TextScroller.firstLine);
        Game.press(-5);
        Game.tick();
        assertEquals(firstPage, TextScroller.firstLine);
        while (Main.message.hasMoreText()) {
            Game.press(-5);
            Game.tick();
        }
        Game.run(100);
        // With the last page shown and the box still open, elapsed time must not move.
        assertEquals(elapsed, Main.getElapsed());
        Game.press(-5);
        Game.tick();
        assertNull(Main.message);
        Game.run(100);
        // Once the box closes, the clock runs again.
        assertTrue(Main.getElapsed() > elapsed);
    }

    @Test
    public void aPageEndsJustAfterItsMarker() {
        Main.showMessage("First page.{p}\nSecond page.", false);
        // The {p} marker ends the first page after its single line.
        assertEquals(1, TextScroller.pageLines);
        assertTrue(Main.message.hasMoreText());
        Game.press(-5);
        // updateMessage handles the fire press directly, without a full tick.
        Main.updateMessage();
        assertEquals(1, TextScroller.firstLine);
        assertFalse(Main.message.hasMoreText());
    }

    @Test
    public void aTypedMessageShowsMoreLettersAsTheFrameTimePasses() throws Exception {
        Game.tick();
        Main.showMessage(LONG, true);
        Game.tick();
        int shown = TextScroller.revealed;
        Game.run(200);
        assertTrue(TextScroller.revealed > shown);
        assertFalse(Main.message.isPaging());
        // Fire shows the rest of the page at once; the next fire turns the page.
        Game.press(-5);
        Game.tick();
        // The first fire shows the rest of the page and the box starts paging, so the next fire
        // turns the page instead.
        assertTrue(Main.message.isPaging());
        int page = TextScroller.pageLines;
        Game.press(-5);
        Game.tick();
        assertEquals(page, TextScroller.firstLine);
        assertFalse(Main.message.isPaging());
    }

    @Test
    public void theResultsScreenMovesALineOnAHeldKey() throws Exception {
        Game.tick();
        // Putting each word on its own line gives the box many lines to scroll.
        Main.openBox(new ScrollController(), LONG.replace(' ', '\n'));
        Main.pressKey(-2);
        Game.tick();
        assertEquals(1, TextScroller.firstLine);
        Game.run(300);
        // A held key moves one line at once and repeats only after a delay of more than 300 ms but
        // less than 1000 ms.
        assertEquals(1, TextScroller.firstLine);
        Game.run(700);
        assertEquals(2, TextScroller.firstLine);
        Main.releaseKey(-2);
        Main.pressKey(-1);
        Game.tick();
        Main.releaseKey(-1);
        assertEquals(1, TextScroller.firstLine);
    }
}
