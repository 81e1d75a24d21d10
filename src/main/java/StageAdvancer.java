/**
 * Reveals a stage's text line by line over time and stops once the last line has been fully shown.
 */
public final class StageAdvancer extends TextScroller {
    public StageAdvancer() {
        scrollable = true;
    }

    /**
     * True only when the current line is the last one in the window (firstLine + pageLines -
     * 1) and its cursor has reached that line's length.
     */
    public final boolean isAtEnd() {
        // printed all and cursor reached last character
        boolean isLast = TextScroller.currentLine == TextScroller.firstLine + TextScroller.pageLines - 1;
        boolean cursorAtEnd = TextScroller.revealed >= TextScroller.lineLengths[TextScroller.currentLine];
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
        boolean lineDone = TextScroller.revealed >= TextScroller.lineLengths[TextScroller.currentLine];
        if (lineDone) {
            // line done. reset cursor, go to next line.
            TextScroller.revealed = 0;
            // The row offset grows by the height of the line just finished, and lineOffset moves
            // past its characters so the next line starts after them.
            int lineStyle = Main.lineStyleAt(-1, TextScroller.text, TextScroller.lineOffset, style, color);
            int lh = Main.getLineHeight(lineStyle);
            TextScroller.rowY = TextScroller.rowY + lh;
            TextScroller.lineOffset += TextScroller.lineLengths[TextScroller.currentLine];
            ++TextScroller.currentLine;
        } else {
            // reveal characters according to the elapsed time
            int frameTime = Main.getFrameTime();
            // Shows one character per 30 time units. lastFrame only moves when at least one
            // character was shown, so short frames add up instead of being lost: 25 then 10 gives
            // 35, which is one step.
            int step = (frameTime - TextScroller.lastFrame) / 30;
            TextScroller.revealed = Main.min(TextScroller.revealed + step,
                    TextScroller.lineLengths[TextScroller.currentLine]);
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
