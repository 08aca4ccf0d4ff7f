/*
 * Static MIDP drawing routines that build small widgets from filled rounded rectangles, rectangles
 * and lines. Colours come from literals or the shared Colors fields, and the blend-based helpers
 * fill a single colour from Colors.blend. drawStatusIcon restores the caller's colour, and
 * tileImageInClip restores the clip and translation. The other routines leave their last colour
 * set, and drawTitledHeader also leaves its font set. createSignalImage paints an offscreen image
 * and recolours its background through ImageCache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetPainter {

    /**
     * Builds a 16 by 64 image of four frames, each 16 rows tall and stacked vertically. Each frame
     * holds a 12 by 12 disc and line details that differ from frame to frame.
     */
    public static Image createSignalImage() throws Exception {
        int width = 16;
        int height = width * 4;
        Image messageImage = Image.createImage(width, height);
        Graphics g = messageImage.getGraphics();
        g.setColor(16711680);
        g.fillRect(0, 0, width, height);
        // read back the background color as the device stores it
        int[] transparentColor = new int[1];
        messageImage.getRGB(transparentColor, 0, 1, 0, 0, 1, 1);
        
        // Frame n starts at y = n * 16. Each disc is inset 2 pixels and sized width - 4 = 12 with
        // full arcs, so it is round.
        fillBlendedRoundRect(g, 2, 1, width - 4, width - 4, width - 4, width - 4, 15767552, 16444416);
        fillBlendedRoundRect(g, 2, width + 1, width - 4, width - 4, width - 4, width - 4, 15767552, 16444416);
        fillBlendedRoundRect(g, 2, (2 * width) + 1, width - 4, width - 4, width - 4, width - 4, 15767552, 16444416);
        fillBlendedRoundRect(g, 2, (3 * width) + 1, width - 4, width - 4, width - 4, width - 4, 15767552, 16444416);
        
        // The coordinates are absolute, and each frame's marks stay inside its own band of rows: 0
        // to 15, 16 to 31, 32 to 47 and 48 to 63.
        g.setColor(8553090);
        g.drawRect(5, 4, 2, 1);
        g.drawRect(10, 4, 2, 1);
        g.drawRect(5, 20, 2, 1);
        g.drawRect(10, 20, 2, 1);
        g.drawRect(5, 36, 2, 1);
        g.drawRect(10, 35, 1, 2);
        g.drawRect(5, 52, 2, 1);
        g.drawRect(10, 52, 2, 1);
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
        
        g.setColor(16777215);
        g.drawLine(6, 57, 7, 57);
        g.drawLine(10, 57, 11, 57);
        g.drawLine(7, 58, 10, 58);
        
        g.setColor(9870235);
        g.drawLine(6, 56, 11, 56);
        g.drawLine(4, 56, 6, 58);
        g.drawLine(13, 56, 11, 58);
        g.drawLine(7, 59, 10, 59);

        // The read-back value is passed here, so pixels still showing the background are given
        // Colors.selectionColor.
        return ImageCache.replaceColor(messageImage, transparentColor[0], Colors.selectionColor);
    }
    
    private static void fillBlendedRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int colorStart, int colorEnd) {
        g.setColor(Colors.blend(colorStart, colorEnd, 1, 1));
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    /**
     * Draws a radius-6 circle centred on the point in a colour chosen per friendTypeId, or the
     * drawMarkerIcon shape for 25; any other id draws nothing. The colour is restored afterwards
     * because fillCircle changes it.
     */
    public static void drawStatusIcon(Graphics g, int centerX, int centerY, int friendTypeId) {
        int originalColor = g.getColor();
        if (friendTypeId == 12) {
            fillCircle(g, centerX, centerY, 6, 16713472);
        } else if (friendTypeId == 28) {
            Colors.scaleBrightness(16771047, Colors.fontSize);
            Colors.scaleBrightness(12714240, Colors.fontSize);
            fillCircle(g, centerX, centerY, 6, Colors.scaleBrightness(16713472, Colors.fontSize));
        }  else if (friendTypeId == 15) {
            fillCircle(g, centerX, centerY, 6, 10014693);
        } else if (friendTypeId == 13) {
            fillCircle(g, centerX, centerY, 6, 15204125);
        } else if (friendTypeId == 14) {
            Colors.scaleBrightness(15204328, Colors.fontSize);
            Colors.scaleBrightness(8430848, Colors.fontSize);
            fillCircle(g, centerX, centerY, 6,  Colors.scaleBrightness(15204125, Colors.fontSize));
        } else if (friendTypeId == 26) {
            Colors.scaleBrightness(15204328, Colors.fontSize);
            Colors.scaleBrightness(8430848, Colors.fontSize);
            fillCircle(g, centerX, centerY, 6,  Colors.scaleBrightness(15204125, Colors.fontSize));
        } else if (friendTypeId == 27) {
            Colors.scaleBrightness(16771047, Colors.fontSize);
            Colors.scaleBrightness(12714240, Colors.fontSize);
            fillCircle(g, centerX, centerY, 6, Colors.scaleBrightness(16713472, Colors.fontSize));
        } else if (friendTypeId == 25) {
            drawMarkerIcon(g, centerX, centerY);
        }
        g.setColor(originalColor);
    }
    
    /**
     * Draws inside a box from (x - 8, y - 6), about 17 by 14 pixels, so the shape sits near the
     * point where the status circles are centred.
     */
    private static void drawMarkerIcon(Graphics g, int x, int y) {
        int iconX = x - 8;
        int iconY = y - 6;
        g.setColor(Colors.warningColor);
        g.fillRect(iconX, iconY + 2, 16, 11);
        g.fillRect(iconX + 2, iconY, 8, 2);
        g.setColor(Colors.cautionColor);
        g.fillRect(iconX + 2, iconY + 2 + 2, 14, 9);
        g.setColor(Colors.neutralColor);
        g.fillRoundRect(iconX + 3, iconY + 2, 4, 4, 4, 4);
        g.drawLine(iconX + 5, iconY + 4, iconX + 5, iconY + 11);
        g.drawLine(iconX + 3, iconY + 9, iconX + 5, iconY + 7);
        g.drawLine(iconX + 7, iconY + 9, iconX + 6, iconY + 7);
        g.drawLine(iconX + 3, iconY + 13, iconX + 5, iconY + 11);
        g.drawLine(iconX + 7, iconY + 13, iconX + 6, iconY + 11);
        g.fillRoundRect(iconX + 8, iconY, 4, 4, 4, 4);
        g.drawLine(iconX + 10, iconY + 2, iconX + 10, iconY + 9);
        g.drawLine(iconX + 8, iconY + 6, iconX + 10, iconY + 4);
        g.drawLine(iconX + 12, iconY + 6, iconX + 10, iconY + 4);
        g.drawLine(iconX + 8, iconY + 11, iconX + 10, iconY + 9);
        g.drawLine(iconX + 12, iconY + 11, iconX + 10, iconY + 9);
        g.fillRoundRect(iconX + 13, iconY + 2, 4, 4, 4, 4);
        g.drawLine(iconX + 14, iconY + 4, iconX + 14, iconY + 11);
        g.drawLine(iconX + 11, iconY + 9, iconX + 13, iconY + 7);
        g.drawLine(iconX + 16, iconY + 9, iconX + 13, iconY + 7);
        g.drawLine(iconX + 11, iconY + 13, iconX + 13, iconY + 11);
        g.drawLine(iconX + 16, iconY + 13, iconX + 13, iconY + 11);
    }
    
    /**
     * fillRoundRect with arcs equal to the box size fills an ellipse, here a circle whose box
     * starts at (x - radius, y - radius); radius 6 covers 12 by 12 pixels.
     */
    public static final void fillCircle(Graphics g, int x, int y, int radius, int color) {
        g.setColor(color);
        g.fillRoundRect(x - radius, y - radius, 2 * radius, 2 * radius, 2 * radius, 2 * radius);
    }
    
    public static final void drawRadioButton(Graphics g, int x, int y, int size, boolean isSelected, boolean isFirst) {
        int centerX = x + (size / 2);
        int centerY = y + (size / 2);
        // Rounds size down to a multiple of 4 so both radii are whole numbers: size 14 gives 12,
        // an outer radius of 6 and an inner radius of 3, centred at x + 7, y + 7.
        int evenSize = 4 * (size / 4);
        if (isSelected) {
            fillCircle(g, centerX, centerY, evenSize / 2, 16713472);
        } else {
            fillCircle(g, centerX, centerY, evenSize / 2, 10014693);
        }
        // The first button's inner dot swaps the two outer colours; the other buttons use a third
        // colour.
        if (isFirst) {
            if (isSelected) {
                fillCircle(g, centerX, centerY, evenSize / 4, 10014693);
            } else {
                fillCircle(g, centerX, centerY, evenSize / 4, 16713472);
            }
        } else {
            fillCircle(g, centerX, centerY, evenSize / 4, 15204125);
        }
    }
    
    public static final void drawCheckBox(Graphics g, int x, int y, int size, boolean isSelected, boolean isChecked) {
        if (isSelected) {
            g.setColor(Colors.highlightColor);
        } else {
            g.setColor(Colors.headerColor);
        }
        // The inner split fill starts one pixel in and is size - 4 wide. Because fillSplitRect
        // covers height + 1 rows, it is size - 3 tall.
        g.fillRoundRect(x, y, size, size, size / 3, size / 3);
        fillSplitRect(g, x + 1, y + 1, size - 4, size - 4, Colors.blueGrayColor, Colors.darkGrayColor, Colors.darkBlueColor);
        if (isChecked) {
            if (isSelected) {
                g.setColor(Colors.focusColor);
            } else {
                g.setColor(Colors.borderColor);
            }
            // Three strokes offset by -1, 0 and +1 rows thicken the tick. With size 20 the short
            // leg runs from (x + 4, y + 10) to (x + 8, y + 14), and the long leg rises from there
            // to (x + 16, y + 6).
            g.drawLine(x + (size / 5), y + (size / 2), x + ((4 * size) / 10), y + ((7 * size) / 10));
            g.drawLine(x + (size / 5), (y + (size / 2)) + 1, x + ((4 * size) / 10), (y + ((7 * size) / 10)) + 1);
            g.drawLine(x + (size / 5), (y + (size / 2)) - 1, x + ((4 * size) / 10), (y + ((7 * size) / 10)) - 1);
            g.drawLine(x + ((4 * size) / 10), y + ((7 * size) / 10), x + ((4 * size) / 5), y + (size / 3));
            g.drawLine(x + ((4 * size) / 10), (y + ((7 * size) / 10)) + 1, x + ((4 * size) / 5), y + (size / 3));
            g.drawLine(x + ((4 * size) / 10), (y + ((7 * size) / 10)) - 1, x + ((4 * size) / 5), (y + (size / 3)) - 1);
        }
    }

    public static final void fillCircleGradient(Graphics g, int x, int y, int radius, int colorStart, int colorEnd) {
        g.setColor(Colors.blend(colorStart, colorEnd, 1, 1));
        g.fillRoundRect(x - radius, y - radius, 2 * radius, 2 * radius, 2 * radius, 2 * radius);
    }

    public static final void drawTriangle(Graphics g, int x, int y, int size, int color) {
        g.setColor(color);
        // The left edge runs from (x, y) to (x, y + size) and the tip sits at (x + 1 + size / 2, y
        // + size / 2 - 1); size 10 puts the tip at (x + 6, y + 4).
        g.fillTriangle(x, y, x + 1 + (size / 2), y + (size / 2) - 1, x, y + size);
    }

    public static final void fillRectFromTop(Graphics g, int width, int height, int y_coord, int offset, int color) {
        g.setColor(color);
        // Fills the full width from y_coord down to offset rows short of height: height 100,
        // y_coord 20 and offset 10 fill rows 20 to 89.
        g.fillRect(0, y_coord, width, (height - y_coord) - offset);
    }
    
    public static final void fillTwoToneRect(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
        if (height > 0 && width > 0) {
            g.setColor(startColor);
            // The top band takes height / 2 rows and the bottom takes the rest, so height 5 gives
            // 2 and 3. A zero or negative size draws nothing.
            g.fillRect(x, y, width, height / 2);
            g.setColor(endColor);
            g.fillRect(x, y + (height / 2), width, height - (height / 2));
        }
    }

    public static final void fillSplitRect(Graphics g, int x, int y, int width, int height, int startColor, int middleColor, int endColor) {
        g.setColor(Colors.blend(startColor, middleColor, 1, 1));
        // The top band is one pixel taller than half, so height + 1 rows are covered: height 5
        // gives 3 and 3, height 4 gives 3 and 2. Callers pass one less than the area to fill.
        g.fillRect(x, y, width, 1 + (height / 2));
        g.setColor(Colors.blend(middleColor, endColor, 1, 1));
        g.fillRect(x, y + 1 + (height / 2), width, height - (height / 2));
    }

    public static final void fillPill(Graphics g, int x, int y, int width, int height) {
        g.setColor(Colors.textColor);
        // The corner arcs are half the default font height; fillCapsule draws exactly the same
        // shape.
        g.fillRoundRect(x, y, width, height, MainCanvas.defaultFont.getHeight() / 2, MainCanvas.defaultFont.getHeight() / 2);
    }

    public static final void fillCapsule(Graphics g, int x, int y, int width, int height) {
         g.setColor(Colors.textColor);
         g.fillRoundRect(x, y, width, height, MainCanvas.defaultFont.getHeight() / 2, MainCanvas.defaultFont.getHeight() / 2);
    }

    public static final void tileImageInClip(Graphics g, int x, int y, int width, int height, int stripeHeight) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        int originalColor = g.getColor();
        int startY = 0;
        if (stripeHeight == 2) {
            // A negative start shifts the pattern left so the stripe phase depends on
            // stripeHeight; any value other than 1 or 2 starts at 0.
            startY = -(2 * height) / 3;
        } else if (stripeHeight == 1) {
            startY = -(4 * height) / 3;
        }
        g.translate(x, y);
        // yPos steps horizontally: a copy of image 32, anchored top-left, is drawn every 2 *
        // height pixels from startY until it passes width. With height 12 and stripeHeight 2,
        // startY is -8, so copies go at -8, 16, 40 and so on.
        for (int yPos = startY; yPos < width; yPos += height * 2) {
            g.drawImage(ImageCache.getImage(32), yPos, 0, 20);
        }
        g.translate(-x, -y);
        g.setColor(originalColor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The outline box is indent - 5 on a side, starting at x + size + 2 - indent, so its right
     * edge is x + size - 3. The fill inside starts one pixel further in. isExpanded only changes
     * the fill colours.
     */
    public static void drawCollapseButton(Graphics g, int x, int y, int size, int indent, boolean isExpanded) {
        if (isExpanded) {
             fillSplitRect(g, x + size + 3 - indent, y + 3, indent - 7, indent - 7, 16710911, 13034237, 13034237);
        } else {
             fillSplitRect(g, x + size + 3 - indent, y + 3, indent - 7, indent - 7, 13293294, 11124203, 11124203);
        }
        g.setColor(9284065);
        g.drawRoundRect(x + size + 2 - indent, y + 2, indent - 5, indent - 5, indent / 4, indent / 4);
        g.setColor(5071237);
        // Two pairs of lines one pixel apart form a thick V. It runs down from y + indent / 3 + 1
        // to a point near x + size - indent / 2 at y + 2 * indent / 3, then back up to the right.
        g.drawLine((x + size) + 4 - indent, y + (indent / 3) + 1, (x + size) - 1 - (indent / 2), y + ((2 * indent) / 3));
        g.drawLine((x + size) + 5 - indent, y + (indent / 3) + 1, (x + size) - (indent / 2), y + ((2 * indent) / 3));
        g.drawLine((x + size) - 1 - (indent / 2), y + ((2 * indent) / 3), x + size - 6, y + (indent / 3) + 1);
        g.drawLine((x + size) - 2 - (indent / 2), y + ((2 * indent) / 3), x + size - 7, y + (indent / 3) + 1);
    }
    
    public static void fillBlendedBox(Graphics g, int x1, int y1, int x2, int y2, int arcRadius, int color1, int color2) {
        g.setColor(Colors.blend(color1, color2, 1, 1));
        // x2 and y2 are inclusive, so each size is one more than the difference: x1 = 0 and x2 = 9
        // give width 10.
        g.fillRoundRect(x1, y1, (x2 + 1) - x1, (y2 + 1) - y1, arcRadius, arcRadius);
    }
    
    /**
     * With a border, backgroundColor fills the whole area first, and a blended inset shape drawn
     * over it leaves a ring borderWidth wide. The inner arcs scale by the ratio of inner to outer
     * size: width 40, border 2 and arc 10 give an inner width of 36 and an arc of 36 * 10 / 40 =
     * 9.
     */
    public static void fillBorderedRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int borderWidth, int borderColor, int fillColor, int backgroundColor) {
        if (borderWidth > 0) {
            g.setColor(backgroundColor);
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
            g.setColor(Colors.blend(borderColor, fillColor, 1, 1));
            g.fillRoundRect(x + borderWidth, y + borderWidth, width - (2 * borderWidth), height - (2 * borderWidth), ((width - (2 * borderWidth)) * arcWidth) / width, ((height - (2 * borderWidth)) * arcHeight) / height);
        } else {
            g.setColor(Colors.blend(borderColor, fillColor, 1, 1));
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }
    
    public static final void drawHeaderBar(Graphics g, int x, int y, int width) {
        g.setColor(Colors.selectionColor);
        // The strip is as tall as image 2, and the image is centred across the width; MIDP treats
        // anchor 0 as top-left.
        g.fillRect(x, y, width, ImageCache.getImage(2).getHeight());
        g.drawImage(ImageCache.getImage(2), x + ((width - ImageCache.getImage(2).getWidth()) / 2), y, 0);
    }
    
    public static final void drawLogo(Graphics g, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
        g.drawImage(ImageCache.getImage(9), x, y, 20);
    }
    
    /**
     * The header spans rows y - header_height to y: a shadow line on the top row, then the split
     * fill, whose extra row takes it down to y. The text is centred vertically, so with
     * header_height 20 and a 14-pixel font its top is at y - 17.
     */
    public static final void drawTitledHeader(Graphics g, int width, int y, int header_height, String leftText, String rightText) {
        g.setFont(MainCanvas.mediumBoldFont);
        fillSplitRect(g, 0, (y - header_height) + 1, width, header_height - 1, Colors.blueGrayColor, Colors.darkGrayColor, Colors.darkBlueColor);
        g.setColor(Colors.shadowColor);
        g.drawLine(0, y - header_height, width, y - header_height);
        
        int separation = 0;
        if (leftText != null) {
            separation = g.getFont().stringWidth(leftText);
            g.setColor(Colors.shadowColor);
            // The left text starts at x = 3, so a separator 6 pixels after it lands at 9 plus the
            // text width.
            g.drawLine(9 + separation, y - header_height, 9 + separation, y);
            g.setColor(Colors.highlightColor);
            g.drawString(leftText, 3, (y - ((header_height + g.getFont().getHeight()) / 2)), 20);
        }
        if (rightText != null) {
            separation = g.getFont().stringWidth(rightText);
            g.setColor(Colors.shadowColor);
            g.drawLine((width - 9) - separation, y - header_height, (width - 9) - separation, y);
            g.setColor(Colors.highlightColor);
            // Anchor 24 is TOP | RIGHT, so the text ends at width - 3 and its separator sits 6
            // pixels before the start of the text.
            g.drawString(rightText, width - 3, (y - ((header_height + g.getFont().getHeight()) / 2)), 24);
        }
    }
}
