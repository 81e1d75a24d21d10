/**
 * Computes a fixed set of screen rectangles once, at class initialisation, from
 * Settings.screenWidth and screenHeight. Each rectangle is stored as four int fields plus one long
 * that packs them. Most rectangles are placed relative to an earlier one (header, panel, overlay,
 * label, track, border, frame or clip), so each parent must be computed before the rectangles that
 * read it. Nothing is recomputed, so changing Settings after the class is first used has no effect
 * here.
 */
public final class RectLayout {

    public static int captionX, captionY, captionW, captionH;
    public static long captionRect;

    public static int subX, subY, subW, subH;
    public static long subRect;

    public static int markerX, markerY, markerW, markerH;
    public static long markerRect;

    public static int cellX, cellY, cellW, cellH;
    public static long cellRect;

    public static int titleX, titleY, titleW, titleH;
    public static long titleRect;

    public static int panelX, panelY, panelW, panelH;
    public static long panelRect;

    public static int headerX, headerY, headerW, headerH;
    public static long headerRect;

    public static int cursorX, cursorY, cursorW, cursorH;
    public static long cursorRect;

    public static int hintX, hintY, hintW, hintH;
    public static long hintRect;

    public static int fillX, fillY, fillW, fillH;
    public static long fillRect;

    public static int scrollX, scrollY, scrollW, scrollH;
    public static long scrollRect;

    public static int sliderX, sliderY, sliderW, sliderH;
    public static long sliderRect;

    public static int badgeX, badgeY, badgeW, badgeH;
    public static long badgeRect;

    public static int overlayX, overlayY, overlayW, overlayH;
    public static long overlayRect;

    public static int shadowX, shadowY, shadowW, shadowH;
    public static long shadowRect;

    public static int knobX, knobY, knobW, knobH;
    public static long knobRect;

    public static int barX, barY, barW, barH;
    public static long barRect;

    public static int innerX, innerY, innerW, innerH;
    public static long innerRect;

    public static int tileX, tileY, tileW, tileH;
    public static long tileRect;

    public static int thumbX, thumbY, thumbW, thumbH;
    public static long thumbRect;

    public static int dotX, dotY, dotW, dotH;
    public static long dotRect;

    public static int iconX, iconY, iconW, iconH;
    public static long iconRect;

    public static int trackX, trackY, trackW, trackH;
    public static long trackRect;

    public static int buttonX, buttonY, buttonW, buttonH;
    public static long buttonRect;

    public static int labelX, labelY, labelW, labelH;
    public static long labelRect;

    public static int borderX, borderY, borderW, borderH;
    public static long borderRect;

    public static int clipX, clipY, clipW, clipH;
    public static long clipRect;

    public static int frameX, frameY, frameW, frameH;
    public static long frameRect;

    public static int popupX, popupY, popupW, popupH;
    public static long popupRect;

    public static int markX, markY, markW, markH;
    public static long markRect;

    static {
        // margin and offset are zero, so every "+ margin" adds nothing and every Math.max(margin,
        // ...) only clamps a derived size at 0 on small screens.
        int margin = 0;
        int offset = 0;
        int sw = Settings.screenWidth;
        int sh = Settings.screenHeight;

        // The header covers the whole screen (0, 0, 176, 220 at the default settings) and is the
        // root the other rectangles hang from.
        headerX = offset + margin;
        headerW = Math.max(margin, sw - margin - margin);
        headerY = margin + margin;
        headerH = Math.max(margin, sh - margin - margin);
        // The packed layout is x in bits 48-63, y in 32-47, w in 16-31 and h in 0-15. w and h are
        // OR'd in without masking, so the packing holds only while each lies in 0..32767. For the
        // header: 176<<16 | 220 = 11534556.
        headerRect = ((long) headerX << 48) | ((long) headerY << 32) | (headerW << 16) | headerH;

        titleX = headerX + margin;
        titleW = Math.max(margin, headerW - margin - margin);
        // The title is inset 38 from the top and 19 from the bottom, which gives a height of
        // 220-38-19 = 163.
        titleY = headerY + 38;
        titleH = Math.max(margin, headerH - 38 - 19);
        titleRect = ((long) titleX << 48) | ((long) titleY << 32) | (titleW << 16) | titleH;

        panelX = headerX + margin;
        panelW = Math.max(margin, headerW - margin - margin);
        panelY = headerY + margin;
        panelH = 82;
        panelRect = ((long) panelX << 48) | ((long) panelY << 32) | (panelW << 16) | panelH;

        // Right-aligned in the panel with a 5-pixel gap (0+176-5-9 = 162), mirroring thumbX at
        // panelX+5 on the same row.
        scrollX = panelX + panelW - 5 - 9;
        scrollW = 9;
        scrollY = panelY + 56;
        scrollH = 13;
        scrollRect = ((long) scrollX << 48) | ((long) scrollY << 32) | (scrollW << 16) | scrollH;

        thumbX = panelX + 5;
        thumbW = 9;
        thumbY = panelY + 56;
        thumbH = 13;
        thumbRect = ((long) thumbX << 48) | ((long) thumbY << 32) | (thumbW << 16) | thumbH;

        buttonX = panelX + 13;
        buttonW = Math.max(margin, panelW - 13 - 13);
        buttonY = panelY + 51;
        buttonH = 24;
        buttonRect = ((long) buttonX << 48) | ((long) buttonY << 32) | (buttonW << 16) | buttonH;

        cursorX = headerX + 44;
        cursorW = Math.max(margin, headerW - 44 - 44);
        cursorY = headerY + 101;
        cursorH = 7;
        cursorRect = ((long) cursorX << 48) | ((long) cursorY << 32) | (cursorW << 16) | cursorH;

        // The icon reaches 38 beyond the cursor on each side, and its bottom sits 9 above the
        // cursor's bottom: x = 44-38 = 6, w = 88+76 = 164, y = 101+7-9-17 = 82.
        iconX = cursorX - 38;
        iconW = Math.max(0, cursorW + 38 + 38);
        iconY = cursorY + cursorH - 9 - 17;
        iconH = 17;
        iconRect = ((long) iconX << 48) | ((long) iconY << 32) | (iconW << 16) | iconH;

        overlayX = headerX + 4;
        overlayW = Math.max(margin, headerW - 4 - 4);
        overlayY = headerY + 77;
        overlayH = Math.max(margin, headerH - 77 - 30);
        overlayRect = ((long) overlayX << 48) | ((long) overlayY << 32) | (overlayW << 16) | overlayH;

        // Centres the 9-wide caption in the overlay: with overlayW 168, (168-9)*80/159 = 80, so
        // captionX = 4+80 = 84. Integer division drops any fraction at other widths.
        int captionCenterX = (overlayW - 9) * 80 / 159;
        captionX = overlayX + captionCenterX;
        captionW = 9;
        // The caption sits on the overlay's bottom edge; sub below uses the same x on the top
        // edge.
        captionY = overlayY + overlayH - 6;
        captionH = 6;
        captionRect = ((long) captionX << 48) | ((long) captionY << 32) | (captionW << 16) | captionH;

        int subCenterX = (overlayW - 9) * 80 / 159;
        subX = overlayX + subCenterX;
        subY = overlayY + margin;
        subW = 9;
        subH = 6;
        subRect = ((long) subX << 48) | ((long) subY << 32) | (subW << 16) | subH;

        badgeX = overlayX + 6;
        badgeW = Math.max(margin, overlayW - 6 - 6);
        badgeY = overlayY + 6;
        badgeH = Math.max(margin, overlayH - 6 - 6);
        badgeRect = ((long) badgeX << 48) | ((long) badgeY << 32) | (badgeW << 16) | badgeH;

        labelX = headerX + margin;
        labelW = Math.max(margin, headerW - margin - margin);
        labelY = headerY + 83;
        labelH = Math.max(margin, headerH - 83 - 28);
        labelRect = ((long) labelX << 48) | ((long) labelY << 32) | (labelW << 16) | labelH;

        hintX = labelX + 10;
        hintW = Math.max(margin, labelW - 10 - 10);
        hintY = labelY + 39;
        hintH = Math.max(margin, labelH - 39 - 9);
        hintRect = ((long) hintX << 48) | ((long) hintY << 32) | (hintW << 16) | hintH;

        // The same centring inside the label: (176-9)*84/167 = 84, so slider and knob sit at x =
        // 84, on the label's top and bottom edges (y = 83 and 83+109-6 = 186).
        int sliderCenterX = (labelW - 9) * 84 / 167;
        sliderX = labelX + sliderCenterX;
        sliderW = 9;
        sliderY = labelY + margin;
        sliderH = 6;
        sliderRect = ((long) sliderX << 48) | ((long) sliderY << 32) | (sliderW << 16) | sliderH;

        int knobCenterX = (labelW - 9) * 84 / 167;
        knobX = labelX + knobCenterX;
        knobW = 9;
        knobY = labelY + labelH - 6;
        knobH = 6;
        knobRect = ((long) knobX << 48) | ((long) knobY << 32) | (knobW << 16) | knobH;

        barX = labelX + 5;
        barW = Math.max(margin, labelW - 5 - 5);
        barY = labelY + 11;
        barH = 28;
        barRect = ((long) barX << 48) | ((long) barY << 32) | (barW << 16) | barH;

        trackX = labelX + 5;
        trackW = Math.max(margin, labelW - 5 - 5);
        trackY = labelY + 11;
        trackH = Math.max(margin, labelH - 11 - 9);
        trackRect = ((long) trackX << 48) | ((long) trackY << 32) | (trackW << 16) | trackH;

        fillX = trackX + margin;
        fillW = Math.max(margin, trackW - margin - margin);
        // The fill starts one pixel above the track and is 12 high, so it ends at the same bottom
        // edge as the 11-high shadow (93+12 = 94+11 = 105).
        fillY = trackY - 1;
        fillH = 12;
        fillRect = ((long) fillX << 48) | ((long) fillY << 32) | (fillW << 16) | fillH;

        shadowX = trackX + margin;
        shadowW = Math.max(margin, trackW - margin - margin);
        shadowY = trackY + margin;
        shadowH = 11;
        shadowRect = ((long) shadowX << 48) | ((long) shadowY << 32) | (shadowW << 16) | shadowH;

        borderX = headerX + margin;
        borderW = Math.max(margin, headerW - margin - margin);
        // The border is anchored to the header's bottom: 220-19 = 201.
        borderY = headerY + headerH - margin - 19;
        borderH = 19;
        borderRect = ((long) borderX << 48) | ((long) borderY << 32) | (borderW << 16) | borderH;

        frameX = borderX + 5;
        frameW = Math.max(margin, borderW - 5 - 5);
        // (19-11)*3/8 = 3 places the 11-high frame at y = 204, one pixel above the exact centre,
        // which would be 4.
        int frameCenterY = (borderH - 11) * 3 / 8;
        frameY = borderY + frameCenterY;
        frameH = 11;
        frameRect = ((long) frameX << 48) | ((long) frameY << 32) | (frameW << 16) | frameH;

        innerX = frameX + margin;
        // The inner rectangle keeps the frame's left edge but leaves 83 pixels free on the right,
        // so it is 166-83 = 83 wide. Its y offset is 0 because frameH and innerH are both 11.
        innerW = Math.max(margin, frameW - margin - 83);
        int innerCenterY = (frameH - 11) / 2;
        innerY = frameY + innerCenterY;
        innerH = 11;
        innerRect = ((long) innerX << 48) | ((long) innerY << 32) | (innerW << 16) | innerH;

        clipX = headerX + margin;
        clipW = Math.max(margin, headerW - margin - margin);
        clipY = headerY + margin;
        clipH = Math.max(margin, headerH - margin - margin);
        clipRect = ((long) clipX << 48) | ((long) clipY << 32) | (clipW << 16) | clipH;

        markerX = clipX + 4;
        markerW = 19;
        markerY = clipY + 4;
        markerH = 19;
        markerRect = ((long) markerX << 48) | ((long) markerY << 32) | (markerW << 16) | markerH;

        // Cell and dot are right-aligned in the clip with a 4-pixel inset (176-4-49 = 123,
        // 176-4-19 = 153), mirroring mark and marker at clipX+4.
        cellX = clipX + clipW - 4 - 49;
        cellW = 49;
        cellY = clipY + 22;
        cellH = 12;
        cellRect = ((long) cellX << 48) | ((long) cellY << 32) | (cellW << 16) | cellH;

        // (176-98)*39/78 = 39 is exactly half the free width, which centres the 98-wide tile.
        int tileCenterX = (clipW - 98) * 39 / 78;
        tileX = clipX + tileCenterX;
        tileW = 98;
        tileY = clipY + margin;
        tileH = 12;
        tileRect = ((long) tileX << 48) | ((long) tileY << 32) | (tileW << 16) | tileH;

        dotX = clipX + clipW - 4 - 19;
        dotW = 19;
        dotY = clipY + 4;
        dotH = 19;
        dotRect = ((long) dotX << 48) | ((long) dotY << 32) | (dotW << 16) | dotH;

        markX = clipX + 4;
        markW = 49;
        markY = clipY + 22;
        markH = 12;
        markRect = ((long) markX << 48) | ((long) markY << 32) | (markW << 16) | markH;

        // (176-118)*29/58 = 29 centres the 118-wide popup; when the free width is odd, the
        // division drops the half pixel.
        int popupCenterX = (headerW - 118) * 29 / 58;
        popupX = headerX + popupCenterX;
        popupW = 118;
        popupY = headerY + 23;
        popupH = 59;
        popupRect = ((long) popupX << 48) | ((long) popupY << 32) | (popupW << 16) | popupH;
    }
}
