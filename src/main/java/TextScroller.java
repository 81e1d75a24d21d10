import javax.microedition.lcdui.Graphics;

/**
 * Pages wrapped text. Most paging state is static, so all instances share one text and one
 * position; only one scroller can be active at a time.
 */
public class TextScroller {

    private int lineWidth;
    private int lineLimit;
    private int fontHeight;
    private boolean wrapped = false;

    public long textRef;
    public boolean autoWrap = false;
    public boolean scrollable = false;
    public boolean shown = false;
    public boolean multiline = false;
    public boolean visible = true;
    public int originX;
    public int originY;

   private static boolean finished;
   public static int charCount;
   public static int textOffset;
   public static int currentLineStart;
   public static int lineIndex;
   public static int cursorLength;
   public static int rowIndex;
   public static int pendingLength;
   public static int scrollOffset;
   public static int pendingWidth;
   public static int lastFrame;
   /**
    * Holds the character length of each laid-out line, capped at 100 lines; -1 marks a line not
    * yet measured.
    */
   public static short[] lineLengths = new short[100];
   public static String text;

    public TextScroller() {
    }

    public final boolean isShown() {
        return shown;
    }

    public final void setShown(boolean flag) {
        shown = flag;
        lastFrame = Main.getFrameTime();
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    public final void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    public final void paintAt(Graphics g, int offsetX, int offsetY) {
        Main.pushTransform(textRef, offsetX, offsetY);
        // Selects the anchor according to wrapped, which is never set to true here.
        int anchor = wrapped ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        if (scrollable && !isPaging()) {
            if (Main.isRedrawRequested()) {
                Main.drawTextLines(g, 0, 0,
                        text, textOffset, lineLengths,
                        charCount, currentLineStart - charCount,
                        originY, originX, anchor);
            }
            // Temporarily shortens the current line to the revealed length for drawing, then
            // restores it so layout data is not altered.
            short origLen = lineLengths[currentLineStart];
            lineLengths[currentLineStart] = (short) cursorLength;
            Main.drawTextLines(g, 0, rowIndex,
                    text, pendingWidth, lineLengths,
                    currentLineStart, 1,
                    originY, originX, anchor);
            lineLengths[currentLineStart] = origLen;
        } else {
            Main.drawTextLines(g, 0, lineIndex + scrollOffset + 1,
                    text, textOffset, lineLengths,
                    charCount, pendingLength,
                    originY, originX, anchor);
        }
        Main.popTransform();
    }

    public final void advance() {
        if (!isPaging()) {
            // Adds the skipped line lengths to pendingWidth so it tracks the character offset of
            // the new current line.
            for (int i = currentLineStart; i < (charCount + pendingLength) - 1; i++)
                pendingWidth += lineLengths[i];
            currentLineStart = (charCount + pendingLength) - 1;
            cursorLength = lineLengths[currentLineStart];
        } else {
            // While shown, the first advance only clears the scroll offset; a later advance moves
            // to the next page.
            if (shown && scrollOffset > 0) {
                scrollOffset = 0;
            } else {
                charCount += pendingLength;
                if (scrollable) {
                    cursorLength = 0;
                    for (int i = currentLineStart; i < charCount; i++)
                        pendingWidth += lineLengths[i];
                    currentLineStart = charCount;
                    rowIndex = 0;
                }
                if (autoWrap) {
                    lineIndex = -1;
                    // With autoWrap, the last line of the previous page is repeated at the top of
                    // the next page.
                    charCount--;
                }
            }
            layoutLines();
        }
        lastFrame = Main.getFrameTime();
        Main.markDirty(true);
    }

    public boolean isPaging() {
        return true;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean hasScrolled() {
        return charCount > 0 || lineIndex < -1;
    }

    public void layoutLines() {
        int lineCount = lineIndex + 1;
        pendingLength = 0;
        sumLengths();
        int pos = textOffset;
        int prevChar = -1;
        // Stops at end of text, at the height limit, or when the 100-slot table fills.
        while (pos < text.length() && lineCount < lineLimit && charCount + pendingLength < 100) {
            prevChar = Main.lineStyleAt(prevChar, text, pos, originY, originX);
            // Lines are measured lazily and cached, so paging back does not re-measure them.
            if (lineLengths[charCount + pendingLength] < 0)
                lineLengths[charCount + pendingLength] = (short) Main.measureText(prevChar, lineWidth, text, pos);
            lineCount += Main.getLineHeight(prevChar);
            // With autoWrap, a line that reaches the limit exactly does not fit; otherwise it
            // does.
            if (autoWrap ? lineCount < lineLimit : lineCount <= lineLimit) {
                pos += lineLengths[charCount + pendingLength];
                if (!autoWrap)
                    pendingLength++;
            }
            if (autoWrap)
                pendingLength++;
            // stop after a line that contains a page-break marker
            int lastStart = pos - lineLengths[charCount + pendingLength - 1];
            int markerPos = text.indexOf("{p}", lastStart);
            if (markerPos >= lastStart && markerPos < pos && visible)
                break;
        }
        // "Finished" here is true when text remains beyond this page; it is false when the page
        // reaches the end.
        if (pos < text.length() && charCount + pendingLength < 100) {
            setFinished(true);
        } else if (autoWrap && multiline && textOffset < text.length()) {
            setFinished(true);
        } else {
            setFinished(false);
        }
    }

    public int measureHeight() {
        if (!isFinished() && isPaging() || isShown())
            return -128;
        return fontHeight;
    }

    public final void sumLengths() {
        textOffset = 0;
        for (int i = 0; i < charCount; i++)
            textOffset += lineLengths[i];
    }

    /**
     * Walks charCount backward for a page-up, passing through at most one page-break marker.
     */
    public final void trimLines() {
        int lineCount = 0;
        int pos = textOffset;
        int prevChar = -1;
        lineCount += Main.getLineHeight(Main.lineStyleAt(prevChar, text, pos, originY, originX));
        boolean warned = false;
        for (; lineCount <= lineLimit && charCount > 0; lineCount += Main.getLineHeight(Main.lineStyleAt(prevChar, text, pos, originY, originX))) {
            int lastStart = pos - lineLengths[charCount - 1];
            int markerPos = text.indexOf("{p}", lastStart);
            if (markerPos >= lastStart && markerPos < pos && visible) {
                if (warned)
                    break;
                warned = true;
            }
            charCount--;
            pos = lastStart;
        }
    }

    public final void init(long font, int x, int y, int height) {
        textRef = font;
        this.lineWidth = Main.getLineWidth(font);
        this.lineLimit = Main.getLineLimit(font);
        originX = x;
        originY = y;
        charCount = 0;
        textOffset = 0;
        finished = true;
        fontHeight = height;
        resetLengths();
    }

    public final void setText(String text) {
        this.text = text;
        resetLengths();
        reset();
        layoutLines();
    }

    public final void clearText() {
        text = null;
    }

    /**
     * Direction 1 pages back and direction 4 pages forward. Moving forward is refused when no more
     * text follows.
     */
    public void updateScroll() {
        int direction = Main.getFirstDirection();
        int oldCharCount = charCount;
        if (direction == 1)
            trimLines();
        else if (direction == 4)
            charCount += pendingLength;
        // Clamping keeps the result from going below zero.
        if (charCount < 0)
            charCount = 0;
        else if (charCount > oldCharCount && !isFinished())
            charCount = oldCharCount;
        // Relayout and redraw happen only on an actual change, and held keys are cleared so one
        // press turns one page.
        if (charCount != oldCharCount) {
            layoutLines();
            Main.markDirty(true);
            Main.clearHeldKeys();
        }
    }

    private void setFinished(boolean flag) {
        // The screen refreshes only when the flag actually changes.
        if (flag != finished) {
            finished = flag;
            Main.refreshScreen();
        }
    }

    private void resetLengths() {
        for (int i = 0; i < 100; i++)
            lineLengths[i] = -1;
    }

    private void reset() {
        charCount = 0;
        textOffset = 0;
        finished = true;
        lineIndex = -1;
        if (multiline) {
            // Multiline text starts scrolled down by one full page of lines.
            scrollOffset = lineLimit;
            setShown(true);
        } else {
            scrollOffset = 0;
        }
        cursorLength = 0;
        currentLineStart = 0;
        pendingWidth = 0;
        rowIndex = 0;
        lastFrame = Main.getFrameTime();
    }
}
