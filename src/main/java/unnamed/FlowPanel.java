/*
 * Lays out a list of LayoutItems in rows no wider than maxWidth and paints them by moving the
 * Graphics translation from one item to the next. Items arrive through addItem, which may insert a
 * wrapping spacer and then recomputes width and height with recalculateSize. paintItems walks the
 * same list with the same spacing steps, so drawing matches the computed size. When painting, type
 * 3 shifts right, type 4 moves down within the row, and type 5 returns to the row's left edge and
 * drops to its bottom; every other type is drawn and then followed by Fonts.padding. Layout
 * handles 4 and 5 the same way but sizes type 3 like an ordinary item, and the row counters
 * rowWidth, curHeight and maxHeight are scratch state that both passes reset before use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * a collection of items laid out in a virtual line. The panel could contain more images, text or
 * any combination of them. FlowPanel may contain newlines. If a particular line in the panel is
 * too long, it is wrapped to a new line.
 */
public final class FlowPanel extends LayoutItem
{

    /* the width of the panel which should be rendered. */
    public int maxWidth;

    /* the list of all the layout items inside the panel */
    public Vector items;

    /* the width of the current row */
    public int rowWidth;

    /* the height of the current row */
    private int maxHeight;

    /**
     * Translation in effect when painting began; it is restored at the end so the caller's origin
     * is unchanged after all the relative moves.
     */
    private int savedX, savedY;

    /**
     * -1 means no background fill is painted.
     */
    private int backgroundColor = -1;

    /**
     * Vertical offset inside the current row, built up by vertical spacers and cleared at each row
     * break.
     */
    private int curHeight;

    public FlowPanel(int width)
    {
        // The panel starts with zero size; recalculateSize sets width and height as items arrive.
        super(0, 0);
        maxWidth = width;
        // Empty vector that grows by one element at a time.
        items = new Vector(0, 1);
        rowWidth = 0;
        maxHeight = 0;
    }

    public FlowPanel(TextBlock2 text, Image image, int mWidth, short color)
    {
        this(mWidth);
        // The image goes first so the text sits to its right when both fit within maxWidth;
        // addImage ignores a null image.
        addImage(image);
        addItem(text);
    }

    public FlowPanel(TextBlock2 text, Object data, Image image, int mWidth, short color)
    {
        this(text, image, mWidth, color);
        this.data = data;
    }

    public FlowPanel(String message, Object object, Image image, int mWidth, short color)
    {
        this(mWidth);
        int txtWidth = 0;
        if (image != null)
        {
            // The text width leaves room for the image and two paddings, e.g. width 120, a 16
            // pixel image and padding 2 give 100.
            txtWidth = mWidth - image.getWidth() - 2 * Fonts.padding;
        }
        else
        {
            txtWidth = mWidth - Fonts.padding;
        }
        addImage(image);
        addItem(new TextBlock2(message, txtWidth, color));
        data = object;
    }

    public FlowPanel(String text, Object data, Image image, int gap, int width, short color)
    {

        this(width);
        int txtWidth = 0;
        if (image != null)
        {
            txtWidth = width - image.getWidth() - 2 * Fonts.padding - gap;
        }
        else
        {
            txtWidth = width - (Fonts.padding + gap);
        }
        // The leading gap spacer indents the image and text, which is why the gap is also taken
        // off the text width above.
        addItem(new Spacer(3, gap));
        addImage(image);
        addItem(new TextBlock2(text, txtWidth, color));
        this.data = data;
    }

    public final void addItem(LayoutItem item)
    {
        // A row-break item restarts the row count without any fit test.
        if (item.type == 5)
        {
            items.addElement(item);
            rowWidth = 0;
        }
        else
        {
            // wrap to a new line when the item does not fit
            if (rowWidth + Fonts.padding + item.getWidth2() > maxWidth)
            {
                // The default spacer, also used by addLineBreak, is stored in the list at the wrap
                // point so later passes see the break.
                items.addElement(Spacer.getDefault());
                rowWidth = 0;
            }
            rowWidth += item.getWidth2();
            items.addElement(item);
        }
        // The whole size is recomputed from the start on every add, so building n items costs
        // O(n²) item visits; this also overwrites rowWidth.
        recalculateSize();
    }

    public final void addImage(Image image)
    {
        if (image != null)
        {
            addItem(new ImageBox(image));
        }
    }

    public final void addLineBreak()
    {
        addItem(Spacer.getDefault());
    }

    public final void addHorizontalGap(int gap)
    {
        addItem(new Spacer(3, gap));
    }

    public final void addVerticalGap(int gap)
    {
        addItem(new Spacer(4, gap));
    }

    private void recalculateSize()
    {
        rowWidth = 0;
        curHeight = 0;
        maxHeight = 0;
        height = 0;
        width = 0;

        // Top of the current row plus any vertical-spacer offset within it.
        int curY = 0;
        for (int i = 0, l = items.size(); i < l; ++i)
        {
            LayoutItem item = (LayoutItem)items.elementAt(i);

            if (item.type == 4)
            {
                // vertical spacer
                curHeight += item.height;
                curY += item.getContentHeight();
                height = Math.max(height, curY);
                maxHeight = Math.max(curHeight, maxHeight);
            }
            else if (item.type == 5)
            {
                // handle a new line
                curY += (maxHeight - curHeight);
                height = Math.max(height, curY);
                rowWidth = 0;
                curHeight = 0;
                maxHeight = 0;
            }
            else
            {
                // all other items
                height = Math.max(height, curY + item.getContentHeight());
                // A trailing padding is counted after each item, the same step paintItems takes,
                // so width includes one padding after the last item of the widest row.
                rowWidth += item.width + Fonts.padding;
                width = Math.max(width, rowWidth);
                // The row's extent is the lowest item bottom measured from the row top, including
                // vertical-spacer offsets.
                maxHeight = Math.max(maxHeight, curHeight + item.getContentHeight());
            }
        }
    }

    public final void paint(Graphics graph, int colour)
    {
        paintItems(graph, colour, true, false);
    }

    public final void paint(Graphics graph)
    {
        // Items use their own paint(Graphics) here; the colour only reaches items in selected
        // mode.
        paintItems(graph, ColorTheme.selectionColor, false, false);
    }

    public final void paintFocus(Graphics graph)
    {
        // Focused mode draws the pill background and calls each item's paintSelected.
        paintItems(graph, ColorTheme.errorColor, false, true);
    }

    private void paintItems(Graphics graph, int colour, boolean isSelected, boolean isFocused)
    {
        if (backgroundColor != -1)
        {
            graph.setColor(backgroundColor);
            // Filled at the current origin before the translation is saved.
            graph.fillRect(0, 0, width, height);
        }

        savedX = graph.getTranslateX();
        savedY = graph.getTranslateY();

        rowWidth = 0;
        curHeight = 0;
        maxHeight = 0;
        if (isFocused)
        {
            // The pill is capped at the screen width less the margin and 6 pixels, so a panel
            // wider than the screen does not draw past it.
            DrawUtil.drawPillBackground(graph, 0, 0, Math.min(width, (Fonts.screenWidth -
                    Fonts.margin - 6)), height);
        }

        for (int i = 0, l = items.size(); i < l; ++i)
        {
            LayoutItem item = (LayoutItem)items.elementAt(i);
            if (item.type == 3)
            {
                // horizontal spacer
                rowWidth += item.width;
                // Horizontal spacers add only their width, without the padding that drawn items
                // get.
                graph.translate(item.width, 0);
            }
            else if (item.type == 4)
            {
                // vertical spacer
                curHeight += item.height;
                graph.translate(0, item.height);
                maxHeight = Math.max(curHeight, maxHeight);
            }
            else if (item.type == 5)
            {
                // new line
                graph.translate(-rowWidth, maxHeight - curHeight);
                rowWidth = 0;
                curHeight = 0;
                maxHeight = 0;
            }
            else
            {
                if (isFocused)
                    item.paintSelected(graph);
                else if (isSelected)
                    item.paint(graph, colour);
                else
                    item.paint(graph);

                rowWidth += item.width + Fonts.padding;
                graph.translate(item.width + Fonts.padding, 0);
                maxHeight = Math.max(maxHeight, curHeight + item.getContentHeight());
            }
        }

        // Graphics offers only relative translation, so the difference from the saved values puts
        // the origin back where painting began.
        graph.translate(savedX - graph.getTranslateX(), savedY - graph.getTranslateY());
    }
}
