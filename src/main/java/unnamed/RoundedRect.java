/*
 * Paints a solid block of its inherited width and height in color, with corners rounded by the arc
 * set through setArc. setSquareCorners picks which corners paint then covers with square patches,
 * and paint reads all of this state on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RoundedRect extends LayoutItem {
    public int color;
    private int arcWidth;
    private int arcHeight;
    /**
     * When one of these flags is true, paint leaves that corner rounded; when false, a filled
     * patch covers the corner so it looks square. The constructors clear all four, so every corner
     * starts out square.
     */
    private boolean cornerTopLeftSquare;
    private boolean cornerTopRightSquare;
    private boolean cornerBottomLeftSquare;
    private boolean cornerBottomRightSquare;

    public RoundedRect() {
        this(0, 0, 0);
    }

    public RoundedRect(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
        arcWidth = 0;
        arcHeight = 0;
        cornerTopLeftSquare = false;
        cornerTopRightSquare = false;
        cornerBottomLeftSquare = false;
        cornerBottomRightSquare = false;
    }

    public final void setArc(int arcWidth2, int arcHeight2) {
        arcWidth = arcWidth2;
        arcHeight = arcHeight2;
    }

    public final void setSquareCorners(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        cornerTopLeftSquare = topLeft;
        cornerTopRightSquare = topRight;
        cornerBottomLeftSquare = bottomLeft;
        cornerBottomRightSquare = bottomRight;
    }

    public final void paint(Graphics g) {
        g.setColor(color);
        g.fillRoundRect(0, 0, width, height, arcWidth, arcHeight);
        if (!cornerTopLeftSquare) {
            // Each patch is min(width / 2, arcWidth) wide and min(height / 2, arcHeight) tall:
            // width 40 with arcWidth 10 gives 10, and width 12 gives 6, so opposite patches never
            // overlap. Arcs of 0 make the patches empty.
            g.fillRect(0, 0, Math.min(width / 2, arcWidth), Math.min(height / 2, arcHeight));
        }
        if (!cornerTopRightSquare) {
            g.fillRect(width - Math.min(width / 2, arcWidth), 0, Math.min(width / 2, arcWidth), Math.min(height / 2, arcHeight));
        }
        if (!cornerBottomLeftSquare) {
            g.fillRect(0, height - Math.min(height / 2, arcHeight), Math.min(width / 2, arcWidth), Math.min(height / 2, arcHeight));
        }
        if (!cornerBottomRightSquare) {
            g.fillRect(width - Math.min(width / 2, arcWidth), height - Math.min(height / 2, arcHeight), Math.min(width / 2, arcWidth), Math.min(height / 2, arcHeight));
        }
    }

    /**
     * level plays no part; this only paints.
     */
    public final void paintWithLevel(Graphics g, int level) {
        paint(g);
    }
}
