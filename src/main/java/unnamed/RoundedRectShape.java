/*
 * Paints a one-color rectangle whose corners are each square or rounded, optionally widened on the
 * left or right by a sloped triangular wing. Setters only store geometry and flags; paint reads
 * them all on the next call. With a wing on, paint first draws the rounded body into a
 * one-pixel-wide scratch image to find how far down the arc reaches at the edge, and starts the
 * wing there so it meets a rounded corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoundedRectShape extends LayoutItem {
    public int color;

    private int arcWidth;
    private int arcHeight;

    /**
     * Side flags add a wing of leftWidth or rightWidth pixels; the body is drawn between the
     * wings.
     */
    private boolean leftSide = false;
    private boolean rightSide = false;

    /**
     * A false flag squares that corner by filling its arc area with a rectangle, a true flag
     * leaves it rounded; the constructor sets all four false, so corners are square until
     * setCornerFlags is called.
     */
    private boolean noTopLeft;
    private boolean noTopRight;
    private boolean noBottomLeft;
    private boolean noBottomRight;

    private int leftWidth = 0;
    private int rightWidth = 0;

    public RoundedRectShape() {
        this(0, 0, 0);
    }

    public RoundedRectShape(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
        arcWidth = 0;
        arcHeight = 0;
        noTopLeft = false;
        noTopRight = false;
        noBottomLeft = false;
        noBottomRight = false;
    }

    /**
     * The body shifts right by width, and the wing fills that strip.
     */
    public final void setLeftEdge(boolean state, int width) {
        this.leftSide = state;
        this.leftWidth = width;
    }

    public final void setArc(int w, int h) {
        arcWidth = w;
        arcHeight = h;
    }

    public final void setCornerFlags(boolean noTL, boolean noTR, boolean noBL, boolean noBR) {
        noTopLeft = noTL;
        noTopRight = noTR;
        noBottomLeft = noBL;
        noBottomRight = noBR;
    }

    public final void paint(final Graphics g) {
        g.setColor(this.color);

        // Wing path; height must be at least 2, since the probe image is height/2 rows tall and
        // Image.createImage rejects a zero height.
        if (this.leftSide || this.rightSide) {
            int leftAreaColor;

            // measure where the rounded corner starts by drawing it into a scratch image
            Image img = Image.createImage(1, this.height / 2);
            int[] rgb = new int[height / 2];
            Graphics imgCanvas = img.getGraphics();
            imgCanvas.setColor(0xff0000);
            imgCanvas.fillRect(0, 0, 1, height / 2);
            // Reads the red back as the device stores it, so the later comparison matches exactly
            // whatever the display's color depth.
            img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            leftAreaColor = rgb[0];

            imgCanvas.setColor(0x00ff00);
            // The body's rounded shape is drawn at x 0, so column 0 is its left edge: rows above
            // where the arc touches that edge stay red.
            imgCanvas.fillRoundRect(0, 0, this.width - this.leftWidth - this.rightWidth,
                    this.height, this.arcWidth, this.arcHeight);

            int i = 0;
            img.getRGB(rgb, 0, 1, 0, 0, 1, this.height / 2);

            // Counts red rows from the top; after the decrement i is the last row the arc leaves
            // uncovered, or -1 if row 0 is already green. Example: an arc first touching the edge
            // at row 4 gives i 3.
            for (i = 0; i < (this.height / 2) && rgb[i] == leftAreaColor; i++) ;
            i -= 1;

            // draw the rect
            if (this.leftSide && this.rightSide) {
                // Each squared corner gets a rectangle of min(width/2, arcWidth) by min(height/2,
                // arcHeight). Example: width 40, height 20, arcs 30 and 30 give 20 by 10, never
                // more than a quarter of the shape.
                g.fillRoundRect(this.leftWidth, 0, this.width - this.leftWidth - this.rightWidth, this.height, this.arcWidth, this.arcHeight);
                if (!noTopLeft)
                    g.fillRect(this.leftWidth, 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noTopRight)
                    g.fillRect(this.width - this.rightWidth - Math.min(this.width / 2, this.arcWidth), 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noBottomLeft)
                    g.fillRect(this.leftWidth, this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noBottomRight)
                    g.fillRect(this.width - this.rightWidth - Math.min(this.width / 2, this.arcWidth), this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                // The wing rises from the shape's bottom-left to the body's left edge, reaching
                // the top when that corner is square and only row i when it is rounded, so it
                // stops where the arc begins. Example: leftWidth 8, height 20, i 3 gives a
                // triangle (0,20), (8,20), (8,3).
                if (this.leftWidth > 0)
                    g.fillTriangle(0, this.height, this.leftWidth, this.height, this.leftWidth, noTopLeft ? i : 0);
                // Mirror of the left wing, reusing the row measured on the probe's left edge.
                if (this.rightWidth > 0)
                    g.fillTriangle(this.width - 1, this.height, this.width - this.rightWidth, this.height, this.width - this.rightWidth, noTopRight ? i : 0);

            } else if (this.leftSide) {
                // Left wing only: the body runs from leftWidth to the full width.
                g.fillRoundRect(this.leftWidth, 0, this.width - this.leftWidth, this.height, this.arcWidth, this.arcHeight);
                if (!noTopLeft)
                    g.fillRect(this.leftWidth, 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noTopRight)
                    g.fillRect(this.width - Math.min(this.width / 2, this.arcWidth), 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noBottomLeft)
                    g.fillRect(this.leftWidth, this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noBottomRight)
                    g.fillRect(this.width - Math.min(this.width / 2, this.arcWidth), this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (this.leftWidth > 0)
                    g.fillTriangle(0, this.height, this.leftWidth, this.height, this.leftWidth, noTopLeft ? i : 0);
            } else {
                // Right wing only: the body starts at x 0 and stops rightWidth short of the full
                // width.
                g.fillRoundRect(0, 0, this.width - this.rightWidth, this.height, this.arcWidth, this.arcHeight);
                if (!noTopLeft)
                    g.fillRect(0, 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noTopRight)
                    g.fillRect(this.width - this.rightWidth - Math.min(this.width / 2, this.arcWidth), 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noBottomLeft)
                    g.fillRect(0, this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (!noBottomRight)
                    g.fillRect(this.width - this.rightWidth - Math.min(this.width / 2, this.arcWidth), this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
                if (this.rightWidth > 0)
                    g.fillTriangle(this.width - 1, this.height, this.width - this.rightWidth, this.height, this.width - this.rightWidth, noTopRight ? i : 0);
            }
        } else {
            // No wings: the body spans the whole width and no probe image is made.
            g.fillRoundRect(0, 0, width, height, arcWidth, arcHeight);
            if (!noTopLeft)
                g.fillRect(0, 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
            if (!noTopRight)
                g.fillRect(this.width - Math.min(this.width / 2, this.arcWidth), 0, Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
            if (!noBottomLeft)
                g.fillRect(0, this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
            if (!noBottomRight)
                g.fillRect(this.width - Math.min(this.width / 2, this.arcWidth), this.height - Math.min(this.height / 2, this.arcHeight), Math.min(this.width / 2, this.arcWidth), Math.min(this.height / 2, this.arcHeight));
        }
    }

    /**
     * Ignores mask and paints the whole shape.
     */
    public final void paint(final Graphics g, final int mask) {
        paint(g);
    }
}
