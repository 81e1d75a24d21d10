/**
 * Reveals a stage's text line by line over time and stops once the last line has been fully shown.
 */
public final class StageAdvancer extends TextScroller {
    public StageAdvancer() {
        scrollable = true;
    }

    /**
     * True only when the current line is the last one in the window (charCount + pendingLength -
     * 1) and its cursor has reached that line's length.
     */
    public final boolean isAtEnd() {
        // printed all and cursor reached last character
        boolean isLast = TextScroller.currentLineStart == TextScroller.charCount + TextScroller.pendingLength - 1;
        boolean cursorAtEnd = TextScroller.cursorLength >= TextScroller.lineLengths[TextScroller.currentLineStart];
        return isLast && cursorAtEnd;
    }

    /**
     * The page is typed until its last letter shows; only then does advance turn the page.
     */
    public boolean isPaging() {
        return isAtEnd();
    }

    public final void update() {
        if (isAtEnd()) {
            return;
        }
        advanceLine();
    }

    private void advanceLine() {
        // A finished line advances on this call, and characters are revealed on later calls, so
        // each call does only one of the two steps.
        boolean lineDone = TextScroller.cursorLength >= TextScroller.lineLengths[TextScroller.currentLineStart];
        if (lineDone) {
            // line done. reset cursor, go to next line.
            TextScroller.cursorLength = 0;
            // The row offset grows by the height of the line just finished, and pendingWidth moves
            // past its characters so the next line starts after them.
            int u = Main.lineStyleAt(-1, TextScroller.text, TextScroller.pendingWidth, originY, originX);
            int lh = Main.getLineHeight(u);
            TextScroller.rowIndex = TextScroller.rowIndex + lh;
            TextScroller.pendingWidth += TextScroller.lineLengths[TextScroller.currentLineStart];
            ++TextScroller.currentLineStart;
        } else {
            // reveal characters according to the elapsed time
            int frameTime = Main.getFrameTime();
            // Shows one character per 30 time units. lastFrame only moves when at least one
            // character was shown, so short frames add up instead of being lost: 25 then 10 gives
            // 35, which is one step.
            int step = (frameTime - TextScroller.lastFrame) / 30;
            TextScroller.cursorLength = Main.min(TextScroller.cursorLength + step,
                    TextScroller.lineLengths[TextScroller.currentLineStart]);
            if (step > 0) {
                TextScroller.lastFrame = frameTime;
            }
        }
        // The screen is fully refreshed only on the call that reaches the end; other calls pass
        // false to markDirty.
        if (isAtEnd()) {
            Main.refreshScreen();
            Main.markDirty(true);
        } else {
            Main.markDirty(false);
        }
    }
}
