package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for all layout related objects. Any component that needs to participate in layout
 * and rendering must be extended from this class, e.g. ImageBox.
 */
public abstract class LayoutItem
{

    /**
     * FlowPanel reads 3 as a horizontal gap, 4 as a vertical gap and 5 as a line break. Any other
     * value is laid out as content.
     */
    public int type;

    /** whether can be focused on by cursor */
    public boolean focusable = false;

    /** Width of this component, in Pixels */
    public int width;

    /** Heigth of this component, in Pixels */
    public int height;

    public int spacing;

    public boolean dirty = false;

    public Object data = null;

    public Drawable style = null;

    /** Default constructor */
    public LayoutItem()
    {
        this(0, 0);
    }

    /**
     * Constructs an item with specified width and height
     *
     * @param w
     *            Width in pixels
     * @param h
     *            Height in pixels
     */
    public LayoutItem(int w, int h)
    {
        width = w;
        height = h;
    }

    public abstract void paint(Graphics gr);

    public abstract void paint(Graphics gr, int color);

    public void setStyle(final Drawable style)
    {
        this.style = style;
    }

    /**
     * FlowPanel uses this for its wrap test, but reads the width field directly when measuring and
     * painting.
     */
    public int getWidth2()
    {
        return width;
    }

    public void setWidth(final int width)
    {
        this.width = width;
    }

    public int getHeight2()
    {
        return height;
    }

    public int getContentHeight()
    {
        return height;
    }

    public void setHeight(final int height)
    {
        this.height = height;
    }

    /**
     * Indicates whether or not this item should be focusable.
     *
     * @return true if this item should be accessible via cursor.
     */
    public boolean getFocusable()
    {
        return focusable;
    }

    public int getPreferredWidth(int availableWidth, int lineWidth, int maxContentWidth, int padding)
    {
        // The default ignores all its arguments.
        return 200;
    }

    /**
     * Default implementation.
     *
     * @param g
     *            the grpahics to draw on.
     */
    public void paintSelected(Graphics g)
    {
        paint(g);
    }

    /**
     * Draws three offset outlines first, then the content on top of them.
     */
    public void paintFocus(Graphics g)
    {
        g.setColor(13124);
        g.drawRect(0, -1, getWidth2(), getContentHeight());
        g.drawRect(1, 0, getWidth2(), getContentHeight() + 1);
        g.drawRect(1, 0, getWidth2() + 1, getContentHeight() + 2);
        paint(g);
    }

    public int getTotalHeight()
    {
        return getContentHeight();
    }

    public int getMarginHeight()
    {
        return 0;
    }

}
