/*
 * Pages a string through a fixed rectangle. layoutLines measures lines lazily into a 100-entry
 * length cache, fills one page by summing line heights against a limit, and stops early after a
 * line containing a {p} marker. advance and updateScroll move firstLine by whole pages and then
 * lay out again. The paging state, the text and the length cache are static, so every instance
 * shares them. init must run before setText, because layout needs the line width and limit that
 * init derives from the rectangle.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller {

    private int lineWidth;
    private int lineLimit;
    private int fontHeight;
    private boolean wrapped = false;

    public long rect;
    public boolean autoWrap = false;
    public boolean scrollable = false;
    public boolean shown = false;
    public boolean multiline = false;
    public boolean visible = true;
    public int color;
    public int style;

   private static boolean moreText;
   public static int firstLine;
   public static int textOffset;
   public static int currentLine;
   public static int lineIndex;
   public static int revealed;
   public static int rowY;
   public static int pageLines;
   public static int scrollOffset;
   public static int lineOffset;
   public static int lastFrame;
   /**
    * Entry i holds the character length of line i, or -1 until layoutLines measures it; layout
    * stops at 100 lines.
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
        Main.pushTransform(rect, offsetX, offsetY);
        int anchor = wrapped ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        // isPaging here always returns true, so this line-by-line reveal branch runs only when a
        // subclass returns false.
        if (scrollable && !isPaging()) {
            if (Main.isRedrawRequested()) {
                Main.drawTextLines(g, 0, 0,
                        text, textOffset, lineLengths,
                        firstLine, currentLine - firstLine,
                        style, color, anchor);
            }
            // The current line is cut to its revealed character count by shortening its cached
            // length for this one call. The length is then restored, so layout and offsets still
            // see the full line.
            short origLen = lineLengths[currentLine];
            lineLengths[currentLine] = (short) revealed;
            Main.drawTextLines(g, 0, rowY,
                    text, lineOffset, lineLengths,
                    currentLine, 1,
                    style, color, anchor);
            lineLengths[currentLine] = origLen;
        } else {
            // Drawing starts at y = lineIndex + scrollOffset + 1. After a plain reset this is
            // -1+0+1 = 0; after a multiline reset it is lineLimit, until advance clears
            // scrollOffset.
            Main.drawTextLines(g, 0, lineIndex + scrollOffset + 1,
                    text, textOffset, lineLengths,
                    firstLine, pageLines,
                    style, color, anchor);
        }
        Main.popTransform();
    }

    public final void advance() {
        if (!isPaging()) {
            // Adds the skipped line lengths to lineOffset so it tracks the character offset of
            // the new current line.
            for (int i = currentLine; i < (firstLine + pageLines) - 1; i++)
                lineOffset += lineLengths[i];
            currentLine = (firstLine + pageLines) - 1;
            revealed = lineLengths[currentLine];
        } else {
            // While a multiline page is still offset, the first advance only snaps it into place,
            // and the next advance turns the page.
            if (shown && scrollOffset > 0) {
                scrollOffset = 0;
            } else {
                firstLine += pageLines;
                if (scrollable) {
                    revealed = 0;
                    for (int i = currentLine; i < firstLine; i++)
                        lineOffset += lineLengths[i];
                    currentLine = firstLine;
                    rowY = 0;
                }
                // Stepping back one line shows the previous page's last line again, because with
                // autoWrap a line that did not fit was still counted in pageLines.
                if (autoWrap) {
                    lineIndex = -1;
                    firstLine--;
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

    public final boolean hasMoreText() {
        return moreText;
    }

    public final boolean hasScrolled() {
        return firstLine > 0 || lineIndex < -1;
    }

    public void layoutLines() {
        // lineCount sums line heights against lineLimit; it starts at 0 when lineIndex is -1.
        int lineCount = lineIndex + 1;
        pageLines = 0;
        sumLengths();
        int pos = textOffset;
        int lineStyle = -1;
        while (pos < text.length() && lineCount < lineLimit && firstLine + pageLines < 100) {
            lineStyle = Main.lineStyleAt(lineStyle, text, pos, style, color);
            if (lineLengths[firstLine + pageLines] < 0)
                lineLengths[firstLine + pageLines] = (short) Main.measureText(lineStyle, lineWidth, text, pos);
            lineCount += Main.getLineHeight(lineStyle);
            if (autoWrap ? lineCount < lineLimit : lineCount <= lineLimit) {
                pos += lineLengths[firstLine + pageLines];
                if (!autoWrap)
                    pageLines++;
            }
            if (autoWrap)
                pageLines++;
            // stop after a line that contains a page-break marker
            int lastStart = pos - lineLengths[firstLine + pageLines - 1];
            int markerPos = text.indexOf("{p}", lastStart);
            if (markerPos >= lastStart && markerPos < pos && visible)
                break;
        }
        // moreText is true when text remains beyond this page; it is false when the page reaches
        // the end.
        if (pos < text.length() && firstLine + pageLines < 100) {
            setMoreText(true);
        } else if (autoWrap && multiline && textOffset < text.length()) {
            setMoreText(true);
        } else {
            setMoreText(false);
        }
    }

    public int measureHeight() {
        // && binds before ||, so this reads (no more text and paging) or shown.
        if (!hasMoreText() && isPaging() || isShown())
            return -128;
        return fontHeight;
    }

    /**
     * This relies on every line before firstLine having been measured; a -1 entry would pull
     * textOffset back by one.
     */
    public final void sumLengths() {
        textOffset = 0;
        for (int i = 0; i < firstLine; i++)
            textOffset += lineLengths[i];
    }

    /**
     * Walks firstLine backward for a page-up, passing through at most one page-break marker.
     */
    public final void trimLines() {
        int lineCount = 0;
        int pos = textOffset;
        int lineStyle = -1;
        lineCount += Main.getLineHeight(Main.lineStyleAt(lineStyle, text, pos, style, color));
        boolean passedBreak = false;
        // With lineLimit 40 and 12-high lines, the count starts at 12 and firstLine steps back at
        // 12, 24 and 36, stopping at 48. It retreats 3 lines, matching a forward page of 3.
        for (; lineCount <= lineLimit && firstLine > 0; lineCount += Main.getLineHeight(Main.lineStyleAt(lineStyle, text, pos, style, color))) {
            int lastStart = pos - lineLengths[firstLine - 1];
            int markerPos = text.indexOf("{p}", lastStart);
            if (markerPos >= lastStart && markerPos < pos && visible) {
                if (passedBreak)
                    break;
                passedBreak = true;
            }
            firstLine--;
            pos = lastStart;
        }
    }

    public final void init(long rect, int color, int style, int height) {
        this.rect = rect;
        this.lineWidth = Main.getLineWidth(rect);
        this.lineLimit = Main.getLineLimit(rect);
        this.color = color;
        this.style = style;
        firstLine = 0;
        textOffset = 0;
        moreText = true;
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

    public void updateScroll() {
        int direction = Main.getFirstDirection();
        int oldFirstLine = firstLine;
        if (direction == 1)
            trimLines();
        else if (direction == 4)
            firstLine += pageLines;
        // trimLines stops at 0 by itself; the next branch undoes a forward move when no text
        // remains, so the last page stays in place.
        if (firstLine < 0)
            firstLine = 0;
        else if (firstLine > oldFirstLine && !hasMoreText())
            firstLine = oldFirstLine;
        // Only a real change triggers layout, a redraw and the clearing of held keys; an unchanged
        // position does no work.
        if (firstLine != oldFirstLine) {
            layoutLines();
            Main.markDirty(true);
            Main.clearHeldKeys();
        }
    }

    private void setMoreText(boolean flag) {
        // Main.refreshScreen runs only when the flag changes, not on every layout.
        if (flag != moreText) {
            moreText = flag;
            Main.refreshScreen();
        }
    }

    private void resetLengths() {
        for (int i = 0; i < 100; i++)
            lineLengths[i] = -1;
    }

    private void reset() {
        firstLine = 0;
        textOffset = 0;
        moreText = true;
        lineIndex = -1;
        // setShown also stamps lastFrame with the current frame time.
        if (multiline) {
            scrollOffset = lineLimit;
            setShown(true);
        } else {
            scrollOffset = 0;
        }
        revealed = 0;
        currentLine = 0;
        lineOffset = 0;
        rowY = 0;
        lastFrame = Main.getFrameTime();
    }
}
