package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws two items in the same place, first beneath second. Focus, preferred width, margin height
 * and total height follow second.
 */
public final class CompositeLayer extends LayoutItem {

    private LayoutItem first;
    private LayoutItem second;

    public CompositeLayer(LayoutItem first, LayoutItem second) {

        this.first = first;
        this.second = second;
        updateSize();
    }

    public CompositeLayer() {
        this(null, null);
    }

    public boolean getFocusable() {
        if (second != null) {
            return second.getFocusable();
        }
        return false;
    }

    /**
     * Size is the larger of each dimension: items of 40x10 and 30x20 give 40x20. It is recomputed
     * only when an item is set.
     */
    private void updateSize() {
        height = 0;
        width = 0;
        if (second != null) {
            height = second.getContentHeight();
            width = second.getWidth2();
        }

        if (first != null) {
            height = Math.max(height, first.getContentHeight());
            width = Math.max(width, first.getWidth2());
        }
    }

    public void setFirst(LayoutItem item) {
        this.first = item;
        updateSize();
    }

    public void setSecond(LayoutItem item) {
        this.second = item;
        updateSize();
    }

    public void paint(Graphics g, int canvasHeight) {
        if (first != null) {
            first.paint(g, canvasHeight);
        }
        if (second != null) {
            second.paint(g, canvasHeight);
        }
    }

    public void paint(Graphics g) {
        if (first != null) {
            first.paint(g);
        }
        if (second != null) {
            second.paint(g);
        }

    }

    /**
     * Only second is drawn focused; first is painted normally beneath it.
     */
    public void paintFocus(Graphics g) {
        if (first != null) {
            first.paint(g);
        }
        if (second != null) {
            second.paintFocus(g);
        }

    }

    public int getPreferredWidth(int borderLeft, int borderRight, int parentWidth, int roundingErrorParent) {

        if (second != null) {
            return second.getPreferredWidth(borderLeft, borderRight, parentWidth, roundingErrorParent);
        }
        return super.getPreferredWidth(borderLeft, borderRight, parentWidth, roundingErrorParent);
    }

    public int getMarginHeight() {
        if (second != null) {
            return second.getMarginHeight();
        }
        return 0;
    }

    /**
     * Uses second's total height, not the combined height, whenever second is present.
     */
    public int getTotalHeight() {
        if (second != null) {
            return second.getTotalHeight();
        }
        return height;
    }
}
