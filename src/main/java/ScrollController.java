/**
 * Scrolls the TextScroller text window on held direction keys. Main.getRepeatedKey decides from
 * lastFrame and a delay of 800 whether a step is due, and returns a negative value when it is not.
 * Direction 1 moves back and direction 4 moves forward, by a page when visible and by one line
 * otherwise. The result is kept at 0 or above and never moves past the end. Only a real change
 * lays out the lines again and records the time.
 */
public final class ScrollController extends TextScroller {
    public ScrollController() {
        // Starts hidden, so direction keys first move one line at a time.
        setVisible(false);
    }

    public final void update() {
        int now = Main.getRepeatedKey(TextScroller.lastFrame, 800);
        if (now < 0) {
            return;
        }

        int direction = Main.getFirstDirection();
        int oldFirstLine = TextScroller.firstLine;
        if (direction == 1) {
            if (visible) {
                trimLines();
            } else {
                TextScroller.firstLine--;
            }
        } else if (direction == 4) {
            if (visible) {
                TextScroller.firstLine += TextScroller.pageLines;
            } else {
                TextScroller.firstLine++;
            }
        }

        if (TextScroller.firstLine < 0) {
            TextScroller.firstLine = 0;
        } else if (TextScroller.firstLine > oldFirstLine && !hasMoreText()) {
            TextScroller.firstLine = oldFirstLine;
        }

        if (TextScroller.firstLine != oldFirstLine) {
            layoutLines();
            Main.markDirty(true);
            TextScroller.lastFrame = now;
        }
    }
}
