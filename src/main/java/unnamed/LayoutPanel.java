/*
 * Lays out child items left to right in rows, wrapping before an item that would pass maxWidth,
 * and paints them by moving the Graphics origin item by item. Items are told apart by type: 4
 * shifts down within a row and 5 ends the row. When painting, 3 shifts right, and every other type
 * is drawn. Each add recomputes width and height over the whole list. Painting walks the same
 * list, reusing the row fields as scratch state, and restores the origin at the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutPanel extends LayoutItem {
  public Vector items;
  public int maxWidth;
  /**
   * Reused as scratch by recalculateSize and paintItems; add's wrap test reads whatever width the
   * last of them left for the current row.
   */
  public int rowWidth;

  /**
   * Tallest extent reached in the current row, measured from the row's top and including shifts
   * from type 4 items.
   */
  private int columnHeight;
  private int savedX;
  private int savedY;
  /**
   * Downward shift built up from type 4 items within the current row.
   */
  private int rowHeight;

  public LayoutPanel(int maxWidth) {
    super(0, 0);
    this.maxWidth = maxWidth;
    items = new Vector(0, 1);
    rowWidth = 0;
    columnHeight = 0;
  }

  public final void add(LayoutItem item) {
    if (item.type == 5) {
      items.addElement(item);
      rowWidth = 0;
    } else {
      // E.g. maxWidth 100, spacing 2 and rowWidth 60: a 40-wide item needs 102 and goes after an
      // inserted Spacer, while a 38-wide one fits.
      if ((rowWidth + MainCanvas.spacing + item.width) > maxWidth) {
        items.addElement(Spacer.getInstance());
        rowWidth = 0;
      }

      rowWidth += item.width;
      items.addElement(item);
    }

    recalculateSize();
  }

  public final void addImage(Image image) {
    if (image != null) {
      add(new ImageItem(image));
    }
  }

  public final void addBreak() {
    add(Spacer.getInstance());
  }

  /**
   * E.g. items 10 and 15 tall in one row, a break, then an 8-tall item: the break advances
   * runWidth by 15, so height ends at 23. Width counts one spacing after every item of the widest
   * row.
   */
  private void recalculateSize() {
    int runWidth = 0;
    rowWidth = 0;
    rowHeight = 0;
    columnHeight = 0;
    height = 0;
    width = 0;

    for (int i = 0; i < items.size(); i++) {
      LayoutItem item = (LayoutItem) items.elementAt(i);

      if (item.type == 4) {
        rowHeight += item.height;
        runWidth += item.height;
        height = Math.max(height, runWidth);
        columnHeight = Math.max(rowHeight, columnHeight);
      } else if (item.type == 5) {
        runWidth += columnHeight - rowHeight;
        height = Math.max(height, runWidth);
        rowWidth = 0;
        rowHeight = 0;
        columnHeight = 0;
      } else {
        height = Math.max(height, runWidth + item.height);
        rowWidth += item.width + MainCanvas.spacing;
        width = Math.max(width, rowWidth);
        columnHeight = Math.max(columnHeight, rowHeight + item.height);
      }
    }
  }

  /**
   * idx reaches each drawn item as the int argument of paint(Graphics, int).
   */
  public final void paint(Graphics graphics, int idx) {
    paintItems(graphics, idx, true, false);
  }

  public final void paint(Graphics graphics) {
    paintItems(graphics, Colors.focusColor, false, false);
  }

  public final void paintBordered(Graphics graphics) {
    paintItems(graphics, Colors.borderColor, false, true);
  }

  private void paintItems(Graphics graphics, int color, boolean paintBorder, boolean useBorderStyle) {
    savedX = graphics.getTranslateX();
    savedY = graphics.getTranslateY();
    rowWidth = 0;
    rowHeight = 0;
    columnHeight = 0;

    if (useBorderStyle) {
      // The capsule behind the items is capped so it never runs past the screen width less the
      // margin and 6 pixels.
      WidgetPainter.fillCapsule(graphics, 0, 0, Math.min(width, MainCanvas.screenWidth - MainCanvas.margin - 6),
          height);
    }

    for (int i = 0; i < items.size(); i++) {
      LayoutItem item = (LayoutItem) items.elementAt(i);

      if (item.type == 3) {
        rowWidth += item.width;
        graphics.translate(item.width, 0);
      } else if (item.type == 4) {
        rowHeight += item.height;
        graphics.translate(0, item.height);
        columnHeight = Math.max(rowHeight, columnHeight);
      } else if (item.type == 5) {
        // Moves back to the row's left edge and down by what remains of the row's tallest extent,
        // so the next row starts below every item of this one.
        graphics.translate(-rowWidth, columnHeight - rowHeight);
        rowWidth = 0;
        rowHeight = 0;
        columnHeight = 0;
      } else {
        if (useBorderStyle) {
          item.paintFocused(graphics);
        } else if (paintBorder) {
          item.paint(graphics, color);
        } else {
          item.paint(graphics);
        }

        rowWidth += item.width + MainCanvas.spacing;
        graphics.translate(item.width + MainCanvas.spacing, 0);
        columnHeight = Math.max(columnHeight, rowHeight + item.height);
      }
    }

    // translate is relative, so translating by the difference puts the origin back where it was on
    // entry.
    graphics.translate(savedX - graphics.getTranslateX(), savedY - graphics.getTranslateY());
  }
}
