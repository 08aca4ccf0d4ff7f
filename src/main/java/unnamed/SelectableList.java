/*
 * Draws a label above a list of text rows, each with a round marker, where focus and selection are
 * tracked apart. Keys move focusIndex, and a commit key copies it into selectedIndex. Row
 * positions are recomputed from the label height and the heights of earlier rows whenever they are
 * needed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectableList extends ItemContainer {
  /**
   * The menu font height is rounded up to an even number, with a minimum of 12: a height of 15
   * gives 16, and a height of 10 gives 10, raised to 12.
   */
  private static final int itemSize = Math.max(12, 2 * ((Fonts.menuFont.getHeight() + 1) / 2));
  private TextBlock2 label;
  private int selectedIndex = 0;
  private int focusIndex = 0;
  private int maxTextWidth = 0;
  private Vector flags;
  private boolean highlighted = false;
  private boolean showHighlightBox = false;

  public SelectableList(String text, int width, int spacing) {
    children = new Vector(0, 1);
    label = new TextBlock2(text, width);
    this.width = width;
    height = label.getContentHeight();
    this.spacing = spacing;
    flags = new Vector(0, 1);
    focusable = true;
  }

  /**
   * Throws on null or empty text. Each row's text width leaves room for the 10-pixel inset and a
   * marker column two items wide.
   */
  public final void addText(String text) throws NullPointerException {
    if (text == null || text.equals(""))
      throw new NullPointerException();

    // The widest row text sets the width of the highlight pill drawn in paint.
    maxTextWidth = Math.max(Fonts.menuFont.stringWidth(text), maxTextWidth);
    addChild(new TextBlock2(text, width - 10 - itemSize * 2));
  }

  public final void onChildAdded(LayoutItem item) {
    flags.addElement("false");
    // Each row takes at least two marker heights, or its text height if that is larger.
    height += Math.max(itemSize * 2, item.getContentHeight());
  }

  /**
   * Returns text only when spacing is 0 and rows exist; otherwise it returns an empty string.
   */
  public final String getSelectedValue() {
    String text = "";
    if (spacing == 0 && children.size() > 0)
      text = ((TextBlock2)children.elementAt(selectedIndex)).text;
    return text;
  }

  public final boolean setSelectedIndex(int index) {
    boolean validIndex = false;
    if (index < children.size() && index >= 0) {
      validIndex = true;
      selectedIndex = index;
    }
    return validIndex;
  }

  /**
   * Key -1 moves focus up, -2 moves it down and -5 commits focus as the selection. It returns 200
   * when nothing changes, 100 when the new row is fully in view, and 300 when the move is refused
   * or the row would be only partly visible.
   */
  public final int getPreferredWidth(int key, int canvasHeight, int y, int margin) {
    Bounds bounds;
    int dist = 200;
    if (children.size() > 0 && (bounds = getItemBounds(focusIndex)) != null) {
      if (key == -1) {
        if (focusIndex > 0) {
          Bounds previous = getItemBounds(focusIndex - 1);
          // A row may take focus if it is within margin of the top edge. For example, with y =
          // -50, previous.top = 40 and margin = 20, the sum is 10, so focus moves, but -50 + 40 <
          // 0 gives 300.
          if (y + previous.top + margin >= 0) {
            --focusIndex;
            if (y + previous.top >= 0) {
              dist = 100;
            } else {
              dist = 300;
            }
          } else {
            dist = 300;
          }
        }
      } else if (key == -2) {
        if (focusIndex < children.size() - 1) {
          Bounds next = getItemBounds(focusIndex + 1);
          if (y + next.top + next.width - margin <= canvasHeight) {
            ++focusIndex;
            if (y + next.top + next.width <= canvasHeight) {
              dist = 100;
            } else {
              dist = 300;
            }
          } else {
            dist = 300;
          }
        }
      } else if (key == -5) {
        selectedIndex = focusIndex;
        dist = 100;
      }
    }
    return dist;
  }

  /**
   * Rows start 10 pixels in and 3 pixels below the label; each earlier row adds its height to top.
   * Callers treat top + width as the row's lower edge.
   */
  private Bounds getItemBounds(int index) {
    Bounds bounds = null;
    if (index >= 0 && index < children.size()) {
      LayoutItem item = (LayoutItem)children.elementAt(index);
      bounds = new Bounds(10, label.getContentHeight() + 3, item.getWidth2(), item.getContentHeight());
      for (int i = 0; i < index; ++i) {
        item = (LayoutItem)children.elementAt(i);
        bounds.top += Math.max(itemSize * 2, item.getContentHeight());
      }
    }
    return bounds;
  }

  public final void paint(Graphics g, int y) {
    paint(g);
  }

  public final void paint(Graphics g) {
    label.paint(g);
    for (int i = 0; i < children.size(); ++i) {
      Bounds bounds = getItemBounds(i);
      g.translate(bounds.left, bounds.top);
      if (i == focusIndex) {
        g.setColor(ColorTheme.errorColor);
      } else {
        g.setColor(ColorTheme.selectionColor);
      }
      // The focused row's marker uses the error color and the others use the selection color; the
      // selected row gets a filled dot.
      g.drawRoundRect(-1, -1, itemSize + 1, itemSize + 1, itemSize, itemSize);
      if (i == selectedIndex) {
        g.fillRoundRect(2, 2, itemSize - 4, itemSize - 4, itemSize - 4, itemSize - 4);
      }
      g.translate(itemSize * 2, 0);
      TextBlock2 item = (TextBlock2)children.elementAt(i);
      if (i == focusIndex && highlighted) {
        if (showHighlightBox) {
          DrawUtil.drawPillBackground(g, -6, -3, maxTextWidth + 12, item.getContentHeight() + 6);
        }
        item.paint(g, ColorTheme.errorColor);
      } else
        item.paint(g);
      // Undoes both translations so the next row is placed from the original origin.
      g.translate(-bounds.left - itemSize * 2, -bounds.top);
    }
    // The highlight flags are reset after painting, so only paintFocus and paintSelected produce a
    // highlighted row.
    highlighted = false;
    showHighlightBox = false;
  }

  public final void paintFocus(Graphics g) {
    highlighted = true;
    showHighlightBox = true;
    paint(g);
  }

  public final void paintSelected(Graphics g) {
    highlighted = true;
    showHighlightBox = false;
    paint(g);
  }

  /**
   * Reports the focused row's top and lower edge, falling back to the container values, so
   * scrolling can follow the focus.
   */
  public final int getMarginHeight() {
    Bounds rect;
    int marginHeight = super.getMarginHeight();
    if ((rect = getItemBounds(focusIndex)) != null)
      marginHeight = rect.top;
    return marginHeight;
  }

  public final int getTotalHeight() {
    Bounds bounds;
    int height = super.getTotalHeight();
    if ((bounds = getItemBounds(focusIndex)) != null)
      height = bounds.top + bounds.width;
    return height;
  }
}
