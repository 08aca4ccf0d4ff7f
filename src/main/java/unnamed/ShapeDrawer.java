package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Procedural drawing helpers for gradients, controls, icons, scroll bars, and
 * other shapes that are painted directly.
 */
public final class ShapeDrawer {
  /**
 * Scales a box to fit inside an area while keeping its aspect ratio, and centres it.
 *
 * @param areaWidth Width of the available area.
 * @param areaHeight Height of the available area.
 * @param width Width of the box to fit.
 * @param height Height of the box to fit.
 * @return the fitted bounds.*/
public static Point fitRect(int areaWidth, int areaHeight, int width, int height) {
    // Integer percentage of the box that fits both ways; a zero width or height throws
    // ArithmeticException. For a 100x50 area and a 40x30 box this is min(250, 166) = 166.
    int percentage = Math.min(areaWidth * 100 / width, areaHeight * 100 / height);
    // Halving then doubling rounds the size down to an even number, so the centring below splits
    // the leftover evenly. With percentage 166, width 40 gives 2 * 33 = 66 and height 30 gives 2 *
    // 24 = 48.
    int scaledWidth = 2 * (width * percentage / 200);
    int scaledHeight = 2 * (height * percentage / 200);

    // Continuing the example, the fitted box sits at (17, 1) with size 66x48.
    return new Point( (areaWidth - scaledWidth) / 2,  (areaHeight - scaledHeight) / 2, scaledWidth, scaledHeight);
 }

/**
 * Draws a framed bar whose inside is filled with the striped pattern up to a percentage.
 *
 * @param g Canvas graphics context.
 * @param barX Horizontal position in screen pixels.
 * @param barY Vertical position in screen pixels.
 * @param width Bar width.
 * @param height Bar height.
 * @param percent Filled part of the bar, from 0 to 100.*/
public static final void drawScrollBar(Graphics g, int barX, int barY, int width, int height, int percent) {
    // Translating makes everything below relative to the bar; the matching translate at the end
    // must stay paired with this one.
    g.translate(barX, barY);
    // The header-coloured backing reaches 2 pixels past every side of the bar.
    fillPillAlt(g,  -2,  -2, width + 4, height + 4);
    // The inset is at least 2 and otherwise centres an icon-sized stripe in the bar's height.
    int inset = Math.max(2, (height - IconFactory.iconSize) / 2);
    // The fill length is proportional to percent over the inner width. For width 100, inset 2 and
    // percent 50 it is 50 * 96 / 100 = 48.
    drawTiledStripe(g, inset, inset,
                    percent * (width - 2 * inset) / 100, Math.min(IconFactory.iconSize, height - 2 * inset), 0);
    g.setColor(ColorThemes.lineColor);
    // The outline spans the full inner width whatever the percent, so it frames the empty part as
    // well.
    g.drawRoundRect(inset, inset, width - 2 * inset, Math.min(IconFactory.iconSize, height - 2 * inset), IconFactory.iconSize / 6, IconFactory.iconSize / 6);
    g.translate( -barX,  -barY);
 }

/**
 * Paints a 16x64 strip of four small face icons.
 *
 * @return the painted image.
 * @throws Exception if the image cannot be created.
 */
public static Image createIcons() throws Exception {
    Image image = Image.createImage(16, 64);
    Graphics g = image.getGraphics();

    g.setColor(0x0);
    g.fillRect(0, 0, 16, 64);

    drawRoundGradientRect(g, 2, 1, 12, 12, 12, 12, 4, 0xF09800, 0xFAEC00);
    drawRoundGradientRect(g, 2, 17, 12, 12, 12, 12, 4, 0xF09800, 0xFAEC00);
    drawRoundGradientRect(g, 2, 33, 12, 12, 12, 12, 4, 0xF09800, 0xFAEC00);
    drawRoundGradientRect(g, 2, 49, 12, 12, 12, 12, 4, 0xF09800, 0xFAEC00);

    // Eyes
    g.setColor(0x828282);
    g.drawRect(5, 4, 2, 1);
    g.drawRect(10, 4, 2, 1);
    g.drawRect(5, 20, 2, 1);
    g.drawRect(10, 20, 2, 1);
    g.drawRect(5, 36, 2, 1);
    g.drawRect(10, 35, 1, 2);
    g.drawRect(5, 52, 2, 1);
    g.drawRect(10, 52, 2, 1);

    // Mouths
    g.drawLine(7, 10, 10, 10);
    g.drawLine(6, 9, 5, 8);
    g.drawLine(11, 9, 12, 8);

    g.drawLine(7, 24, 10, 24);
    g.drawLine(7, 24, 5, 26);
    g.drawLine(10, 24, 12, 26);

    g.drawLine(7, 42, 10, 42);
    g.drawLine(6, 41, 5, 40);
    g.drawLine(11, 41, 12, 40);

    g.drawLine(6, 56, 11, 56);
    g.drawLine(5, 56, 7, 58);
    g.drawLine(12, 56, 10, 58);

    g.setColor(0xFFFFFF);
    g.drawLine(6, 57, 7, 57);

    g.drawLine(10, 57, 11, 57);
    g.drawLine(7, 58, 10, 58);

    g.setColor(0x969B9B);
    g.drawLine(6, 56, 11, 56);
    g.drawLine(4, 56, 6, 58);
    g.drawLine(13, 56, 11, 58);
    g.drawLine(7, 59, 10, 59);
    return image;
}

    private static void drawRoundGradientRect(Graphics g, int startX, int startY, int endX, int y2,
                                              int width, int height, int level, int fillColor, int borderColor) {
        int startRed = (fillColor & 0xFF0000) >> 16;
        int startGreen = (fillColor & 0xFF00) >> 8;
        int startBlue = fillColor & 0xFF;
        int redDelta = ((borderColor & 0xFF0000) >> 16) - startRed;
        int greenDelta = ((borderColor & 0xFF00) >> 8) - startGreen;
        int blueDelta = (borderColor & 0xFF) - startBlue;
        // Capping the ring count at half the height keeps the inset rings from shrinking to zero
        // or negative height.
        int maxLevel = Math.min(y2 / 2, level);

        g.setColor(borderColor);
        // The border colour fills the whole shape first; the rings drawn after it only overwrite
        // the outer bands.
        g.fillRoundRect(startX, startY, endX, y2, width, height);

        for (int i = 0; i < maxLevel; i++) {
            g.setColor(startRed + i * redDelta / maxLevel, startGreen + i * greenDelta / maxLevel, startBlue + i * blueDelta / maxLevel);
            // Ring i is inset i pixels on every side, so each ring sits just inside the previous
            // one.
            g.drawRoundRect(startX + i, startY + i, endX - 2 * i, y2 - 2 * i, width, height);
        }
    }

/**
 * Draws the small icon for the given icon type centred at a point.
 *
 * @param g Canvas graphics context.
 * @param x Component or requested x-value.
 * @param y Component or requested y-value.
 * @param iconType Type of icon to draw; unknown types draw nothing.*/
public static void drawIcon(Graphics g, int x, int y, int iconType) {
    // The caller's colour is saved and restored at the end, so drawing an icon never leaves the
    // context colour changed.
    int oldColor = g.getColor();

    if (iconType == 12) {
        drawGradientCircle(g, x, y, 6, 0xFFE7E7, 0xC20100, 0xFF0700);
    }
    else if (iconType == 28) {
        drawGradientCircle(g, x, y, 6, ColorThemes.dimColor(0xFFE7E7, ColorThemes.alphaLevel), ColorThemes.dimColor(0xC20100, ColorThemes.alphaLevel), ColorThemes.dimColor(0xFF0700, ColorThemes.alphaLevel));
    }
    else if (iconType == 15) {
        drawGradientCircle(g, x, y, 6, 0xE8F9FD, 0x215F74, 0x98CFE5);
    }
    else if (iconType == 13) {
        drawGradientCircle(g, x, y, 6, 0xE7FFE8, 0x80A500, 0xE7FF1D);
    }
    else if (iconType == 14) {
        drawGradientCircle(g, x, y, 6, ColorThemes.dimColor(0xE7FFE8, ColorThemes.alphaLevel), ColorThemes.dimColor(0x80A500, ColorThemes.alphaLevel), ColorThemes.dimColor(0xE7FF1D, ColorThemes.alphaLevel));
    }
    else if (iconType == 26) {
        drawGradientCircle(g, x, y, 6, ColorThemes.dimColor(0xE7FFE8, ColorThemes.alphaLevel), ColorThemes.dimColor(0x80A500, ColorThemes.alphaLevel), ColorThemes.dimColor(0xE7FF1D, ColorThemes.alphaLevel));
    }
    else if (iconType == 27) {
        drawGradientCircle(g, x, y, 6, ColorThemes.dimColor(0xFFE7E7, ColorThemes.alphaLevel), ColorThemes.dimColor(0xC20100, ColorThemes.alphaLevel), ColorThemes.dimColor(0xFF0700, ColorThemes.alphaLevel));
    }
    else if (iconType == 25) {
        drawBadgeIcon(g, x, y);
    }
    g.setColor(oldColor);
}

    private static void drawBadgeIcon(Graphics g, int x, int y) {
        // Moves the point from the centre to the top left of the badge's roughly 16x13 area.
        x -= 8;
        y -= 6;

        g.setColor(ColorThemes.amberColor);
        g.fillRect(x, y + 2, 16, 11);
        g.fillRect(x + 2, y, 8, 2);
        g.setColor(ColorThemes.yellowColor);
        g.fillRect(x + 2, y + 2 + 2, 14, 9);

        g.setColor(ColorThemes.greyColor);
        g.fillRoundRect(x + 3, y + 2, 4, 4, 4, 4);
        g.drawLine(x + 5, y + 4, x + 5, y + 11);
        g.drawLine(x + 3, y + 9, x + 5, y + 7);
        g.drawLine(x + 7, y + 9, x + 6, y + 7);
        g.drawLine(x + 3, y + 13, x + 5, y + 11);
        g.drawLine(x + 7, y + 13, x + 6, y + 11);

        g.fillRoundRect(x + 8, y, 4, 4, 4, 4);
        g.drawLine(x + 10, y + 2, x + 10, y + 9);
        g.drawLine(x + 8, y + 6, x + 10, y + 4);
        g.drawLine(x + 12, y + 6, x + 10, y + 4);
        g.drawLine(x + 8, y + 11, x + 10, y + 9);
        g.drawLine(x + 12, y + 11, x + 10, y + 9);

        g.fillRoundRect(x + 13, y + 2, 4, 4, 4, 4);
        g.drawLine(x + 14, y + 4, x + 14, y + 11);
        g.drawLine(x + 11, y + 9, x + 13, y + 7);
        g.drawLine(x + 16, y + 9, x + 13, y + 7);
        g.drawLine(x + 11, y + 13, x + 13, y + 11);
        g.drawLine(x + 16, y + 13, x + 13, y + 11);
    }

    private static void drawGradientCircle(Graphics g, int x, int y, int radius, int firstColor,
                                            int breakColor, int secondColor) {
        int firstRed = firstColor >> 16 & 0xFF;
        int firstGreen = firstColor >> 8 & 0xFF;
        int firstBlue = firstColor & 0xFF;
        int lastRed = secondColor >> 16 & 0xFF;
        int lastGreen = secondColor >> 8 & 0xFF;
        int lastBlue = secondColor & 0xFF;
        int breakRed = breakColor >> 16 & 0xFF;
        int breakGreen = breakColor >> 8 & 0xFF;
        int breakBlue = breakColor & 0xFF;
        // The circle is painted as 45 degree lines x + y = cy. cy runs just inside sqrt(2) *
        // radius, the largest diagonal offset that still crosses the circle. For radius 6, maxY =
        // ceil(8.485) = 9.
        int maxY = (int)Math.ceil(Math.sqrt(2 * radius * radius));
        // Number of colour steps in the upper band. For radius 6 it is 9 - 3 = 6, while that loop
        // draws the 5 lines cy = -8 to -4. Max keeps the divisor at least 1.
        int firstSteps = Math.max(1, maxY - radius / 2);
        int step = 0;

        // Offsets are relative to the centre from here on; the closing translate must stay paired
        // with this one.
        g.translate(x, y);

        // Diagonal lines, fading from the first colour to the break colour
        for (int cy = -maxY + 1; cy < -radius / 2; cy++) {
            int cx = circleHalfWidth(radius, cy);

            g.setColor((firstRed * (firstSteps - step) + breakRed * step) / firstSteps,
                       (firstGreen * (firstSteps - step) + breakGreen * step) / firstSteps,
                       (firstBlue * (firstSteps - step) + breakBlue * step) / firstSteps);
            // Both end points satisfy x + y = cy and lie on the circle of this radius, because
            // circleHalfWidth solves for that chord.
            g.drawLine(cx, cy - cx, cy - cx, cx);
            step++;
        }

        step = 0;
        // For radius 6 the second band has 12 steps and draws the 12 lines cy = -3 to 8.
        int secondSteps = Math.max(1, maxY + radius / 2);

        // Then from the break colour to the second colour
        for (int cy = -radius / 2; cy < maxY; cy++) {
            int cx = circleHalfWidth(radius, cy);

            g.setColor((breakRed * (secondSteps - step) + lastRed * step) / secondSteps,
                       (breakGreen * (secondSteps - step) + lastGreen * step) / secondSteps,
                       (breakBlue * (secondSteps - step) + lastBlue * step) / secondSteps);
            g.drawLine(cx, cy - cx, cy - cx, cx);
            step++;
        }
        g.translate(-x, -y);
    }

    private static int circleHalfWidth(int radius, int y) {
        // Larger coordinate of the chord end on the line x + y = y: (y + sqrt(2r^2 - y^2)) / 2.
        // The root is only real for |y| <= sqrt(2) * r, which the callers' loop bounds respect.
        double value = (double)y + Math.sqrt(2.0 * (radius * radius) - (double)y * (double)y);
        int floor = (int)Math.floor(value / 2.0);

        // Rounds half up, so values such as 2.5 become 3.
        if (value / 2.0 - floor >= 0.5) {
            floor++;
        }
        return floor;
    }

/**
 * Draws a check box, with a tick when checked.
 *
 * @param g Canvas graphics context.
 * @param x Horizontal position in screen pixels.
 * @param y Vertical position in screen pixels.
 * @param size Side length of the box.
 * @param highlighted Whether the box uses the highlighted colours.
 * @param checked Whether the tick is drawn.*/
public static final void drawCheckBox(Graphics g, int x, int y, int size, boolean highlighted, boolean checked) {
    int arc = size / 3;

    if (highlighted) {
        g.setColor(ColorThemes.lightTextColor);
    }
    else {
        g.setColor(ColorThemes.fieldBackColor);
    }
    g.fillRoundRect(x, y, size, size, arc, arc);
    // The gradient is inset by 1 on the top left but 3 on the bottom right. It draws a row at
    // height, so it covers rows y + 1 to y + size - 3.
    fillRoundGradient(g, x + 1, y + 1,
                      size - 4, size - 4, ColorThemes.highlightColor, ColorThemes.selectionColor,
                      ColorThemes.pressedColor, ColorThemes.focusColor);

    if (checked) {
        if (highlighted) {
            g.setColor(ColorThemes.titleColor);
        }
        else {
            g.setColor(ColorThemes.linkColor);
        }
        // The tick is drawn as three parallel lines one pixel apart, giving it a stroke about 3
        // pixels thick.
        g.drawLine(          x + size / 5,
                          y + size / 2,
                             x + 4 * size / 10,
                             y + 7 * size / 10);
        g.drawLine(          x + size / 5,
                          y + size / 2 + 1,
                             x + 4 * size / 10,
                             y + 7 * size / 10 + 1);
        g.drawLine(          x + size / 5,
                          y + size / 2 - 1,
                             x + 4 * size / 10,
                             y + 7 * size / 10 - 1);
        g.drawLine(          x + 4 * size / 10,
                             y + 7 * size / 10,
                             x + 4 * size / 5,
                             y + size / 3);
        g.drawLine(          x + 4 * size / 10,
                             y + 7 * size / 10 + 1,
                             x + 4 * size / 5,
                             y + size / 3);
        g.drawLine(          x + 4 * size / 10,
                             y + 7 * size / 10 - 1,
                             x + 4 * size / 5,
                             y + size / 3 - 1);
    }
}

/**
 * Draws a vertical scroll bar of the layout's standard width.
 *
 * @param g Canvas graphics context.
 * @param barX Horizontal position in screen pixels.
 * @param barY Vertical position in screen pixels.
 * @param height Bar height.
 * @param firstVisibleIndex Index of the first visible item.
 * @param totalItems Number of items.
 * @param visibleItems Number of visible items.*/
public static final void drawGradientBand(Graphics g, int barX, int barY, int height, int firstVisibleIndex, int totalItems, int visibleItems) {
    drawScrollTrack(g, barX, barY, Layout.padding, height, firstVisibleIndex, totalItems, visibleItems);
}

/**
 * Draws a vertical scroll bar; nothing is drawn when all items are visible.
 *
 * @param g Canvas graphics context.
 * @param trackX Horizontal position in screen pixels.
 * @param trackY Vertical position in screen pixels.
 * @param trackWidth Bar width.
 * @param trackHeight Bar height.
 * @param firstVisibleIndex Index of the first visible item.
 * @param totalItems Number of items.
 * @param visibleItems Number of visible items.*/
    private static void drawScrollTrack(Graphics g, int trackX, int trackY, int trackWidth, int trackHeight,
                                    int firstVisibleIndex, int totalItems, int visibleItems) {
    // The first visible index is clamped into 0 to totalItems - visibleItems, so an index past the
    // end still puts the thumb at the bottom.
    int startPosition = Math.max(0, Math.min(firstVisibleIndex, totalItems - visibleItems));

    // Nothing is scrollable. Returning here also prevents the division by scrollRange (zero)
    // below.
    if (totalItems <= visibleItems) {
        return;
    }
    int scrollRange = totalItems - visibleItems;
    int innerHeight = trackHeight - 2;
    // The thumb is proportional to the visible share, but never shorter than 8 pixels.
    int thumbHeight = Math.max(8, visibleItems * innerHeight / totalItems);
    // For 20 items, 5 visible, track height 102 and first index 15, the thumb is 25 pixels high.
    // Its top is at trackY + 15 * 75 / 15 + 1 = trackY + 76, which puts its bottom on the inner
    // bottom edge.
    int thumbTop = trackY + startPosition * (innerHeight - thumbHeight) / scrollRange + 1;

    g.setColor(ColorThemes.gridColor);
    g.fillRect(trackX + 1, trackY + 1, trackWidth - 2, trackHeight - 2);

    g.setColor(ColorThemes.shadowColor);
    g.fillRect(trackX + 1, thumbTop, trackWidth - 2, thumbHeight);

    g.setColor(0xAAAAAA);
    g.drawRect(trackX, thumbTop, trackWidth - 1, thumbHeight - 1);
    g.drawRect(trackX, trackY, trackWidth - 1, trackHeight - 1);
 }

/**
 * Fills a circle with a radial gradient and outlines it in white.
 *
 * @param g Canvas graphics context.
 * @param centerX Horizontal center position.
 * @param centerY Vertical center position.
 * @param radius Circle radius; 0 is treated as 1.
 * @param centerColor RGB colour at the centre.
 * @param edgeColor RGB colour at the edge.*/
public static final void drawFooter(Graphics g, int centerX, int centerY, int radius, int centerColor, int edgeColor) {
    int blue = centerColor & 0xFF;
    int green = (centerColor & 0xFF00) >> 8;
    int red = (centerColor & 0xFF0000) >> 16;
    int blueDelta = (edgeColor & 0xFF) - blue;
    int greenDelta = ((edgeColor & 0xFF00) >> 8) - green;
    int redDelta = ((edgeColor & 0xFF0000) >> 16) - red;

    // Raising a radius of 0 to 1 prevents division by zero in the colour steps.
    if (radius == 0) {
        radius = 1;
    }

    // Row i uses the colour at distance i over radius, so the centre row gets centerColor. Each
    // row is mirrored above and below the centre.
    for (int i = radius - 1; i >= 0; i--) {
        // Half-width of the circle at this row, rounded down.
        int j = (int)Math.sqrt(radius * radius - i * i);

        g.setColor(red + redDelta * i / radius, green + greenDelta * i / radius, blue + blueDelta * i / radius);
        g.drawLine(centerX - j, centerY - i, centerX + j, centerY - i);
        g.drawLine(centerX - j, centerY + i, centerX + j, centerY + i);
    }
    g.setColor(0xFFFFFF);
    g.drawRoundRect(centerX - radius, centerY - radius, 2 * radius, 2 * radius, 2 * radius, 2 * radius);
}

/**
 * Fills a rounded rectangle in the header colour.
 *
 * @param g Canvas graphics context.
 * @param x Horizontal position in screen pixels.
 * @param y Vertical position in screen pixels.
 * @param w Rectangle width.
 * @param h Rectangle height.*/
public static final void fillPillAlt(Graphics g, int x, int y, int w, int h) {
    g.setColor(ColorThemes.headerColor);
    g.fillRoundRect(x, y, w, h, Layout.defaultFont.getHeight() / 2, Layout.defaultFont.getHeight() / 2);
}

/**
 * Fills a banner strip and draws image 2 centred at its top.
 *
 * @param g Canvas graphics context.
 * @param x Horizontal position of the strip.
 * @param y Vertical position of the strip.
 * @param width Strip width.*/
public static final void drawBanner(Graphics g, int x, int y, int width) {
    g.setColor(ColorThemes.bannerColor);
    g.fillRect(x, y, width, IconFactory.getImage(2).getHeight());
    // Anchor 0 is treated by MIDP as TOP | LEFT.
    g.drawImage(IconFactory.getImage(2), x + (width - IconFactory.getImage(2).getWidth()) / 2, y, 0);
}

/**
 * Draws image 9 with its top left corner at a point.
 *
 * @param g Canvas graphics context.
 * @param x Component or requested x-value.
 * @param y Component or requested y-value.*/
public static final void drawIconAt(Graphics g, int x, int y) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawImage(IconFactory.getImage(9), x, y, 20);
}

/**
 * Draws four small arrow heads pointing away from a centre point.
 *
 * @param g Canvas graphics context.
 * @param centerX Horizontal center position.
 * @param centerY Vertical center position.*/
public static final void drawDots(Graphics g, int centerX, int centerY) {
    g.setColor(ColorThemes.alertColor);
    g.drawLine(centerX - 6, centerY, centerX - 6, centerY);
    g.drawLine(centerX - 5, centerY - 1, centerX - 5, centerY + 1);
    g.drawLine(centerX - 4, centerY - 2, centerX - 4, centerY + 2);
    g.drawLine(centerX + 6, centerY, centerX + 6, centerY);
    g.drawLine(centerX + 5, centerY - 1, centerX + 5, centerY + 1);
    g.drawLine(centerX + 4, centerY - 2, centerX + 4, centerY + 2);
    g.drawLine(centerX, centerY - 6, centerX, centerY - 6);
    g.drawLine(centerX - 1, centerY - 5, centerX + 1, centerY - 5);
    g.drawLine(centerX - 2, centerY - 4, centerX + 2, centerY - 4);
    g.drawLine(centerX, centerY + 6, centerX, centerY + 6);
    g.drawLine(centerX - 1, centerY + 5, centerX + 1, centerY + 5);
    g.drawLine(centerX - 2, centerY + 4, centerX + 2, centerY + 4);
}

/**
 * Draws a bar ending at the given bottom line, with optional left and right labels.
 *
 * @param g Canvas graphics context.
 * @param totalWidth Bar width.
 * @param topY Bottom edge of the bar.
 * @param height Bar height.
 * @param title Left label, or null.
 * @param status Right label, or null.*/
public static final void drawTitleBar(Graphics g, int totalWidth, int topY, int height, String title, String status) {
    g.setFont(Layout.boldSmallFont);
    fillRoundGradient(g, 0,
                      topY - height + 1,
                      totalWidth, height - 1, ColorThemes.highlightColor, ColorThemes.selectionColor, ColorThemes.pressedColor, ColorThemes.focusColor);
    g.setColor(ColorThemes.darkTextColor);
    g.drawLine(0, topY - height, totalWidth, topY - height);
    int titleWidth = 0;

    if (title != null) {
        int barLeft = g.getFont().stringWidth(title);

        g.setColor(ColorThemes.darkTextColor);
        // The separator line sits 9 pixels after the label's width; the label itself starts at x =
        // 3.
        g.drawLine(9 + barLeft, topY - height, 9 + barLeft, topY);
        g.setColor(ColorThemes.lightTextColor);
        // Vertically centres the text inside the bar, which ends at topY.
        g.drawString(title, 3, topY - (height + g.getFont().getHeight()) / 2, 20);
    }

    if (status != null) {
        int slatRight = g.getFont().stringWidth(status);

        g.setColor(ColorThemes.darkTextColor);
        // Mirrors the left separator: 9 pixels before the right label, which is right-anchored at
        // totalWidth - 3 (anchor 24 = TOP | RIGHT).
        g.drawLine(totalWidth - 9 - slatRight, topY - height,
                           totalWidth - 9 - slatRight, topY);
        g.setColor(ColorThemes.lightTextColor);
        g.drawString(status, totalWidth - 3, topY - (height + g.getFont().getHeight()) / 2, 24);
    }
}

/**
 * Fills a panel with a 16 pixel gradient top and draws image 0 at its bottom right corner.
 *
 * @param g Canvas graphics context.
 * @param width Panel width.
 * @param bottom Bottom edge of the area.
 * @param top Top edge of the panel.
 * @param bottomInset Space left free above the bottom edge.
 * @param topColor RGB colour at the top of the gradient.
 * @param bodyColor RGB colour of the gradient's end and the panel body.*/
public static final void drawPanel(Graphics g, int width, int bottom, int top, int bottomInset, int topColor, int bodyColor) {
    fillVerticalGradient(g, 0, top, width, 16, topColor, bodyColor);
    g.setColor(bodyColor);
    // The body starts under the 16-pixel gradient and stops bottomInset above the bottom.
    g.fillRect(0, top + 16, width, bottom - top - 16 - bottomInset);
    // Anchor 40 is BOTTOM | RIGHT, so the image's bottom right corner lands at (width, bottom -
    // bottomInset).
    g.drawImage(IconFactory.getImage(0), width, bottom - bottomInset, 40);
}

/**
 * Fills the header strip and draws images 3 and 2 side by side, centred.
 *
 * @param g Canvas graphics context.
 * @param x Component or requested x-value.
 * @param y Component or requested y-value.
 * @param width Strip width.*/
public static final void drawHeaderBar(Graphics g, int x, int y, int width) {
    g.setColor(ColorThemes.listColor);
    g.fillRect(x, y, width, IconFactory.getImage(2).getHeight());

    // Left offset that centres images 3 and 2 as one group.
    int offsetX = (width - IconFactory.getImage(3).getWidth() - IconFactory.getImage(2).getWidth()) / 2;

    g.drawImage(IconFactory.getImage(3), x + offsetX, y, 20);
    // Shifts the origin past image 3 so image 2 follows it directly; the next translate must undo
    // exactly this shift.
    g.translate(offsetX + IconFactory.getImage(3).getWidth(), 0);
    g.drawImage(IconFactory.getImage(2), x, y, 20);
    g.translate( -(offsetX + IconFactory.getImage(3).getWidth()), 0);
}

    private static void fillVerticalGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
        // An empty area draws nothing. The translate below happens only after this check, so an
        // early return cannot leave the origin shifted.
        if (height <= 0 || width <= 0) {
            return;
        }

        g.translate(x, y);

        int startRed = startColor >> 16 & 0xFF;
        int startGreen = startColor >> 8 & 0xFF;
        int startBlue = startColor & 0xFF;
        int endRed = endColor >> 16 & 0xFF;
        int endGreen = endColor >> 8 & 0xFF;
        int endBlue = endColor & 0xFF;
        // With height - 1 intervals the first row is exactly startColor and the last exactly
        // endColor. Max avoids dividing by zero when height is 1.
        int intervals = Math.max(1, height - 1);

        for (int absY = 0; absY < height; absY++) {
            g.setColor( (startRed * (intervals - absY) + endRed * absY) / intervals, (startGreen * (intervals - absY) + endGreen * absY) / intervals, (startBlue * (intervals - absY) + endBlue * absY) / intervals);
            g.drawLine(0, absY, width - 1, absY);
        }
        g.translate( -x,  -y);
    }

/**
 * Fills a rectangle with two gradients meeting in the middle.
 *
 * @param g Canvas graphics context.
 * @param x Component or requested x-value.
 * @param scrollY Vertical position in screen pixels.
 * @param width Component or requested width.
 * @param height Component or requested height.
 * @param topFrom RGB colour at the top edge.
 * @param topTo RGB colour at the middle, from above; also used for the middle lines.
 * @param bottomFrom RGB colour at the middle, from below.
 * @param bottomTo RGB colour at the bottom edge.*/
public static final void fillRoundGradient(Graphics g, int x, int scrollY, int width, int height, int topFrom, int topTo, int bottomFrom, int bottomTo) {
    int midY = height / 2;
    int topToRed = topTo >> 16 & 0xFF;
    int topToGreen = topTo >> 8 & 0xFF;
    int topToBlue = topTo & 0xFF;
    int topFromRed = topFrom >> 16 & 0xFF;
    int topFromGreen = topFrom >> 8 & 0xFF;
    int topFromBlue = topFrom & 0xFF;
    int bottomFromRed = bottomFrom >> 16 & 0xFF;
    int bottomFromGreen = bottomFrom >> 8 & 0xFF;
    int bottomFromBlue = bottomFrom & 0xFF;
    int bottomToRed = bottomTo >> 16 & 0xFF;
    int bottomToGreen = bottomTo >> 8 & 0xFF;
    int bottomToBlue = bottomTo & 0xFF;
    // Row midY - 1 gets exactly topTo from above and bottomFrom from below. Max avoids dividing by
    // zero for heights under 4.
    int intervals = Math.max(1, midY - 1);

    g.translate(x, scrollY);

    for (int absY = 0; absY < midY; absY++) {
        g.setColor((topFromRed * (intervals - absY) + topToRed * absY) / intervals, (topFromGreen * (intervals - absY) + topToGreen * absY) / intervals, (topFromBlue * (intervals - absY) + topToBlue * absY) / intervals);
        g.drawLine(0, absY, width, absY);
        g.setColor( (bottomToRed * (intervals - absY) + bottomFromRed * absY) / intervals, (bottomToGreen * (intervals - absY) + bottomFromGreen * absY) / intervals, (bottomToBlue * (intervals - absY) + bottomFromBlue * absY) / intervals);
        // The lower gradient is painted upward from the bottom edge. Its first row is at height
        // itself, so the fill covers height + 1 rows.
        g.drawLine(0, height - absY, width, height - absY);
    }
    g.setColor(topTo);
    // The middle rows are drawn last in topTo, covering any gap the two loops leave when height is
    // odd.
    g.drawLine(0, midY, width, midY);
    g.setColor(topTo);
    g.drawLine(0, height - midY, width, height - midY);
    g.translate( -x,  -scrollY);
}

/**
 * Fills a rounded rectangle in the header colour.
 *
 * @param g Canvas graphics context.
 * @param x Horizontal position in screen pixels.
 * @param y Vertical position in screen pixels.
 * @param w Rectangle width.
 * @param h Rectangle height.*/
public static final void drawProgressBar(Graphics g, int x, int y, int w, int h) {
    g.setColor(ColorThemes.headerColor);
    g.fillRoundRect(x, y, w, h, Layout.defaultFont.getHeight() / 2, Layout.defaultFont.getHeight() / 2);
}

/**
 * Tiles image 32 across a clipped area, keeping the previous clip and colour.
 *
 * @param g Canvas graphics context.
 * @param x Horizontal position in screen pixels.
 * @param y Vertical position in screen pixels.
 * @param width Area width.
 * @param height Area height; the tiles are placed 2 * height apart.
 * @param phase Shifts the first tile: 1 and 2 start further left.*/
public static final void drawTiledStripe(Graphics g, int x, int y, int width, int height, int phase) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int cnt = 0;

    // setClip replaces the clip rather than intersecting it. That is why the old clip is saved
    // above and restored at the end.
    g.setClip(x, y, width, height);
    int color = g.getColor();
    if (phase == 2) {
        // The phase shifts the first tile left so that consecutive stripes can be offset. For
        // height 12, phase 2 starts at -8 and phase 1 at -16.
        cnt = -(2 * height) / 3;
    }
    else if (phase == 1) {
        cnt = -(4 * height) / 3;
    }
    g.translate(x, y);
    while (cnt < width) {
        g.drawImage(IconFactory.getImage(32), cnt, 0, 20);
        // Tiles are placed 2 * height apart, and the loop stops once a tile would start past the
        // width.
        cnt += 2 * height;
    }
    g.translate( -x,  -y);
    g.setColor(color);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
 }

/**
 * Draws a magnifier icon showing a plus or a minus sign.
 *
 * @param g Canvas graphics context.
 * @param x Horizontal position in screen pixels.
 * @param y Vertical position in screen pixels.
 * @param size Icon size.
 * @param plus Whether a plus sign is drawn instead of a minus.*/
public static final void drawRadio(Graphics g, int x, int y, int size, boolean plus) {
    g.translate(x, y);

    // Always odd, so the lens has a centre pixel for the sign. For size 16 this is 2 * 6 + 1 = 13.
    int w = 3 * size / 8 * 2 + 1;

    g.setColor(0);
    // The handle is drawn before the lens, so the lens fill covers its inner end.
    g.drawLine(w / 2 + 1, w / 2, size - 2, size - 3);
    g.drawLine(w / 2 + 1, w / 2 + 2, size - 4, size - 3);
    g.drawLine(size - 2, size - 3, size - 4, size - 3);

    g.setColor(0x88B1BF);
    g.drawLine(w / 2 + 1, w / 2 + 1, size - 3, size - 3);
    g.fillRoundRect(0, 0, w, w, w, w);
    g.setColor(0);
    g.drawRoundRect(0, 0, w - 1, w - 1, w - 1, w - 1);
    g.drawLine(w / 2 - 2, w / 2, w / 2 + 2, w / 2);
    if (plus) {
        g.drawLine(w / 2, w / 2 - 2, w / 2, w / 2 + 2);
    }
    g.translate( -x,  -y);
 }

/**
 * Draws a drop-down button with a down arrow at the right end of a field.
 *
 * @param g Canvas graphics context.
 * @param x Horizontal position of the field.
 * @param y Vertical position of the field.
 * @param width Field width.
 * @param size Field height, also the button size.
 * @param highlighted Whether the button uses the highlighted colours.*/
public static void drawSwitch(Graphics g, int x, int y, int width, int size, boolean highlighted) {
    if (highlighted) {
        fillRoundGradient(g, x + width + 3 - size, y + 3, size - 7, size - 7, 0xFEFCFF, 0xC6E2FD, 0xC6E2FD, 0xBDE0FB);
    }
    else {
        fillRoundGradient(g, x + width + 3 - size, y + 3, size - 7, size - 7, 0xCAD6EE, 0xA9BDEB, 0xA9BDEB, 0xACBEEA);
    }
    g.setColor(0x8DA9E1);
    g.drawRoundRect(x + width + 2 - size, y + 2, size - 5, size - 5, size / 4, size / 4);
    g.setColor(0x4D6185);
    // The down arrow is two V shapes offset by 1 pixel, giving a 2-pixel stroke.
    g.drawLine(x + width + 4 - size, y + size / 3 + 1, x + width - 1 - size / 2, y + 2 * size / 3);
    g.drawLine(x + width + 5 - size, y + size / 3 + 1, x + width - size / 2, y + 2 * size / 3);
    g.drawLine(x + width - 1 - size / 2, y + 2 * size / 3, x + width - 6, y + size / 3 + 1);
    g.drawLine(x + width - 2 - size / 2, y + 2 * size / 3, x + width - 7, y + size / 3 + 1);
}

/**
 * Fills a rectangle with a vertical gradient and cut corners.
 *
 * @param g Canvas graphics context.
 * @param left Left edge.
 * @param top Top edge.
 * @param right Right edge.
 * @param bottom Bottom edge.
 * @param cornerSize Corner size; 5 or more cuts the corners deeper.
 * @param endColor RGB colour at the bottom.
 * @param startColor RGB colour at the top.*/
public static void drawSplitGradient(Graphics g, int left, int top, int right, int bottom, int cornerSize, int endColor, int startColor) {
    int red = (startColor & 0xFF0000) >> 16;
    int green = (startColor & 0xFF00) >> 8;
    int blue = startColor & 0xFF;
    // The deltas are start minus end, so the colour at row j is start - j * delta / height. Row
    // height gives exactly endColor. A height of zero throws ArithmeticException.
    int redDelta = red - ((endColor & 0xFF0000) >> 16);
    int greenDelta = green - ((endColor & 0xFF00) >> 8);
    int blueDelta = blue - (endColor & 0xFF);
    int height = bottom - top;

    g.translate(0, top);
    // Deeper corners shorten the first row by 2 pixels and the second by 1; otherwise the rows are
    // shortened by 1 and 0.
    if (cornerSize >= 5) {
        g.setColor(red - 0 * redDelta / height, green - 0 * greenDelta / height, blue - 0 * blueDelta / height);
        g.drawLine(left + 2, 0, right - 2, 0);
        g.setColor(red - 1 * redDelta / height, green - 1 * greenDelta / height, blue - 1 * blueDelta / height);
        g.drawLine(left + 1, 1, right - 1, 1);
    }
    else {
        g.setColor(red - 0 * redDelta / height, green - 0 * greenDelta / height, blue - 0 * blueDelta / height);
        g.drawLine(left + 1, 0, right - 1, 0);
        g.setColor(red - 1 * redDelta / height, green - 1 * greenDelta / height, blue - 1 * blueDelta / height);
        g.drawLine(left, 1, right, 1);
    }
    // Rows 0 to height are all drawn, which is height + 1 rows. The first two and last two rows
    // are handled separately for the corner cut.
    for (int j = 2; j <= height - 2; j++) {
        g.setColor(red - j * redDelta / height, green - j * greenDelta / height, blue - j * blueDelta / height);
        g.drawLine(left, j, right, j);
    }
    if (cornerSize >= 5) {
        g.setColor(red - (height - 1) * redDelta / height, green - (height - 1) * greenDelta / height, blue - (height - 1) * blueDelta / height);
        g.drawLine(left + 1, height - 1, right - 1, height - 1);
        g.setColor(red - height * redDelta / height, green - height * greenDelta / height, blue - height * blueDelta / height);
        g.drawLine(left + 2, height, right - 2, height);
    }
    else {
        g.setColor(red - (height - 1) * redDelta / height, green - (height - 1) * greenDelta / height, blue - (height - 1) * blueDelta / height);
        g.drawLine(left, height - 1, right, height - 1);
        g.setColor(red - height * redDelta / height, green - height * greenDelta / height, blue - height * blueDelta / height);
        g.drawLine(left + 1, height, right - 1, height);
    }
    g.translate(0,  -top);
}
}
