/**
 * Steps the text window on repeated up/down input at 800-unit intervals. It never moves before 0,
 * and it moves forward only while the text is unfinished.
 */
public final class ScrollController extends TextScroller {
    public ScrollController() {
        setVisible(false);
    }

    public final void update() {
        int delta = Main.getRepeatedKey(TextScroller.lastFrame, 800);
        if (delta < 0) {
            return;
        }

        int direction = Main.getFirstDirection();
        int oldOffset = TextScroller.charCount;
        if (direction == 1) {
            if (visible) {
                trimLines();
            } else {
                TextScroller.charCount--;
            }
        } else if (direction == 4) {
            if (visible) {
                TextScroller.charCount += TextScroller.pendingLength;
            } else {
                TextScroller.charCount++;
            }
        }

        if (TextScroller.charCount < 0) {
            TextScroller.charCount = 0;
        } else if (TextScroller.charCount > oldOffset && !isFinished()) {
            TextScroller.charCount = oldOffset;
        }

        if (TextScroller.charCount != oldOffset) {
            layoutLines();
            Main.markDirty(true);
            // lastFrame is updated only when the offset changed, so the repeat timing restarts
            // only on an actual scroll.
            TextScroller.lastFrame = delta;
        }
    }
}
