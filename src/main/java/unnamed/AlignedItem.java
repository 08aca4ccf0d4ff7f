/*
 * Wraps one LayoutItem and places it horizontally inside a box at least as wide as the wrapped
 * item. Alignment 8 pushes it to the right edge, 1 centres it, and any other value leaves it at
 * the left. Style, focus, height and preferred-width calls pass through to the wrapped item, but
 * the width reported is the box width. Each paint variant shifts the Graphics origin, delegates to
 * the wrapped item, then shifts back so later drawing uses the caller's origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AlignedItem extends LayoutItem {
    private LayoutItem wrapped;
    /**
     * The constructor always replaces this default with its argument.
     */
    private int alignment = 4;

    public AlignedItem(LayoutItem wrapped, int alignment, int width) {
        this.wrapped = wrapped;
        this.alignment = alignment;
        // This must come after wrapped is assigned, because setWidth reads the wrapped item's
        // width.
        setWidth(width);
    }

    public final void setStyle(Drawable parent) {
        this.style = parent;
        this.wrapped.setStyle(parent);
    }

    public final boolean getFocusable() {
        return this.wrapped.getFocusable();
    }

    public final int getHeight2() {
        return this.wrapped.getHeight2();
    }

    public final int getContentHeight() {
        return this.wrapped.getContentHeight();
    }

    public final int getWidth2() {
        return this.width;
    }

    public final void setWidth(int width) {
        // Clamping to the wrapped width keeps every paint offset zero or positive. Asking for 50
        // with a 70-wide item stores 70.
        this.width = Math.max(width, this.wrapped.getWidth2());
    }

    public final void setHeight(int height) {
        this.height = height;
        // The wrapper and the wrapped item are given the same height.
        this.wrapped.setHeight(this.height);
    }

    /**
     * When the wrapped item answers 100, the item listener is also told about this wrapper. Every
     * other answer is reported as 200.
     */
    public final int getPreferredWidth(int id, int area, int width, int preferredWidth) {
        if (this.wrapped.getPreferredWidth(id, area, width, preferredWidth) == 100) {
            this.style.getBitmap().onItemChanged(this);
            return 100;
        }

        return 200;
    }

    public final void paint(Graphics g) {
        if (this.alignment == 8) {
            // Right alignment: a box of 100 holding an item of 60 shifts the origin right by 40,
            // and the translate after painting undoes exactly that.
            g.translate(this.width - this.wrapped.getWidth2(), 0);
            this.wrapped.paint(g);
            g.translate(this.wrapped.getWidth2() - this.width, 0);
        } else if (this.alignment == 1) {
            // Java integer division truncates toward zero, so a gap of 7 shifts by 3 here and by
            // -7/2 = -3 afterwards. The origin is restored exactly even when the gap is odd.
            g.translate((this.width - this.wrapped.getWidth2()) / 2, 0);
            this.wrapped.paint(g);
            g.translate((this.wrapped.getWidth2() - this.width) / 2, 0);
        } else {
            this.wrapped.paint(g);
        }
    }

    public final void paint(Graphics g, int opacity) {
        if (this.alignment == 8) {
            g.translate(this.width - this.wrapped.getWidth2(), 0);
            this.wrapped.paint(g, opacity);
            g.translate(this.wrapped.getWidth2() - this.width, 0);
        } else if (this.alignment == 1) {
            g.translate((this.width - this.wrapped.getWidth2()) / 2, 0);
            this.wrapped.paint(g, opacity);
            g.translate((this.wrapped.getWidth2() - this.width) / 2, 0);
        } else {
            this.wrapped.paint(g, opacity);
        }
    }

    public final void paintFocus(Graphics g) {
        if (this.alignment == 8) {
            g.translate(this.width - this.wrapped.getWidth2(), 0);
            this.wrapped.paintFocus(g);
            g.translate(this.wrapped.getWidth2() - this.width, 0);
        } else if (this.alignment == 1) {
            g.translate((this.width - this.wrapped.getWidth2()) / 2, 0);
            this.wrapped.paintFocus(g);
            g.translate((this.wrapped.getWidth2() - this.width) / 2, 0);
        } else {
            this.wrapped.paintFocus(g);
        }
    }

    public final void paintSelected(Graphics g) {
        if (this.alignment == 8) {
            g.translate(this.width - this.wrapped.getWidth2(), 0);
            this.wrapped.paintSelected(g);
            g.translate(this.wrapped.getWidth2() - this.width, 0);
        } else if (this.alignment == 1) {
            g.translate((this.width - this.wrapped.getWidth2()) / 2, 0);
            this.wrapped.paintSelected(g);
            g.translate((this.wrapped.getWidth2() - this.width) / 2, 0);
        } else {
            this.wrapped.paintSelected(g);
        }
    }
}
