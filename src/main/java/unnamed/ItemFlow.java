/*
 * Lays out LayoutItems in rows: an item of type 5 closes the current row, a type 4 item stacks the
 * following content beneath it, and any other item advances to the right. addItem keeps running
 * width and height totals and records which items can take focus, while boundsOf recomputes an
 * item's position each time by replaying all earlier items, and every paint method translates the
 * graphics origin to those positions. getPreferredWidth first passes navigation to the selected
 * item and, when it reports 200 or 300, moves the selection or scroll offset through moveBackward
 * and moveForward. getMarginHeight and getTotalHeight then report positions derived from that
 * scroll offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <p>This class performs layout of in-line elements and breaks the layout when
 * block level items are added</p>
 * 
 */ 
public final class ItemFlow extends LayoutItem {

    /**
     * Holds a height, not a width: the largest inlineWidth plus item height seen in the current
     * row.
     */
    private int lineWidth = 0;
    private int lastItemHeight = 0;
    /**
     * Sum of the heights of type 4 items in the current row; reset by a type 5 item.
     */
    private int inlineWidth = 0;
    private int blockHeight = 0;     // Accumulated height of all block elements when they are added

    /**
     * Sum of item widths since the last type 5 item; width keeps the widest row seen.
     */
    private int rowWidth = 0;
    /**
     * Vertical position kept between 0 and height, moved in steps of 20 or snapped to item lines.
     */
    private int scrollOffset = 0;

    private Vector items = new Vector(0, 1);
    /**
     * Positions in items of every focusable item; selectedIndex indexes this vector and is -1
     * while it is empty.
     */
    private Vector selectableIndexes = new Vector(0, 1);
    private int selectedIndex;


    /**
     * Each added item receives this style; focusable starts true even though getFocusable depends
     * only on selectable count.
     */
    public ItemFlow(BaseCanvas style) {
        this.style = style;
        selectedIndex = -1;
        width = 0;
        height = 0;
        scrollOffset = 0;
        this.focusable = true;
    }

    public final boolean getFocusable() {
        if (selectableIndexes.size() > 0) {
            return true;
        }
        return false;
    }

    public final void addItem(LayoutItem item) {
        // Trace: items of height 10 and 12 give lineWidth 10 then 12, so height is 12; a following
        // type 5 item of height 2 leaves lineWidth 12, moves it into blockHeight and starts a new
        // row whose rowWidth begins with that item's width.
        lastItemHeight = item.height;

        lineWidth = Math.max(lineWidth, inlineWidth + lastItemHeight);

        // type 5 ends the current line, type 4 stacks below the previous item
        if (item.type == 5) {
            blockHeight += lineWidth;
            lineWidth = 0;
            inlineWidth = 0;
            rowWidth = 0;
        }
        else if (item.type == 4) {
            // The stacked height is added after lineWidth was computed, so it only lifts later
            // items: a type 4 item of height 10 then an item of height 8 gives lineWidth 18.
            inlineWidth += lastItemHeight;
        }
        rowWidth += item.width;
        width = Math.max(width, rowWidth);
        height = blockHeight + lineWidth;
        item.style = style;
        items.addElement(item);
        
        if (item.getFocusable()) {
            selectableIndexes.addElement(new Integer(items.size() - 1));
            // Only the first focusable item sets the selection; later ones leave it alone.
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * These helpers append spacers through addItem, so they update the metrics like any other
     * item.
     */
    public final void addNewline() {
        addItem(Spacer.getDefault());
    }

    public final void addSpace(int space) {
        addItem(new Spacer(4, space));
    }

    public final void addIndent(int indent) {
        addItem(new Spacer(3, indent));
    }

    public final void clear() {
        items.removeAllElements();
        selectableIndexes.removeAllElements();
        selectedIndex = -1;
        // resetMetrics leaves width at its last value.
        resetMetrics();
    }

    private void resetMetrics() {
        height = 0;
        lineWidth = 0;
        lastItemHeight = 0;
        inlineWidth = 0;
        blockHeight = 0;
        rowWidth = 0;
        scrollOffset = 0;
    }

    /**
     * Scrolls toward the top in steps of 20. Selection moves to the previous selectable item only
     * when that item fits the visible window or its margin-to-total-height span is reached. The return
     * value is the change in scrollOffset.
     */
    private int moveBackward(int top, int height) {
        int prevOffset = scrollOffset;
        LayoutItem selectedItem;
        Bounds bounds;
        // itemAt returns null at the first selectable, so the else branch just scrolls up by 20
        // down to 0.
        if ((selectedItem = itemAt(selectedIndex - 1)) != null) {
            // The fit test adds the bounds width to top; Bounds keeps the item height in its width
            // field.
            if ((bounds = selectableBounds(selectedIndex - 1)).top >= top && (bounds.top + bounds.width <= top + height)) {
                selectedIndex--;
                scrollOffset = bounds.top + selectedItem.getMarginHeight();
            } else {
                // When the previous item does not fit the window, scrolling goes up 20; the
                // selection moves only if the new offset lies inside that item's margin-to-total
                // span or is above its margin line, and then the offset snaps to that line.
                scrollOffset = Math.max(0, scrollOffset - 20);
                if (bounds.top + selectedItem.getMarginHeight() <= scrollOffset && (bounds.top + selectedItem.getTotalHeight()) >= scrollOffset) {
                    selectedIndex--;
                    scrollOffset = bounds.top + selectedItem.getMarginHeight();
                } else if (bounds.top + selectedItem.getMarginHeight() > scrollOffset) {
                    selectedIndex--;
                    scrollOffset = bounds.top + selectedItem.getMarginHeight();
                }
            }
        } else {
            scrollOffset = Math.max(0, scrollOffset - 20);
        }
        // The return value is the signed change, negative when scrolling toward the top.
        return scrollOffset - prevOffset;
    }

    /**
     * Mirror of moveBackward. Scrolling is clamped at this.height, and the offset is set to the
     * item's getTotalHeight rather than its getMarginHeight.
     */
    private int moveForward(int top, int height) {
        int prevOffset = scrollOffset;
        LayoutItem selectedItem;
        Bounds bounds;
        if ((selectedItem = itemAt(selectedIndex + 1)) != null) {
            if ((bounds = selectableBounds(selectedIndex + 1)).top >= top && (bounds.top + bounds.width <= top + height)) {
                selectedIndex++;
                scrollOffset = bounds.top + selectedItem.getTotalHeight();
            } else {
                // Example: with height 150 and offset 140, one step clamps to 150 rather than 160.
                scrollOffset = Math.min(this.height, scrollOffset + 20);
                if (bounds.top + selectedItem.getMarginHeight() <= scrollOffset && (bounds.top + selectedItem.getTotalHeight()) >= scrollOffset) {
                    selectedIndex++;
                    scrollOffset = bounds.top + selectedItem.getTotalHeight();
                } else if (bounds.top + selectedItem.getTotalHeight() < scrollOffset) {
                    selectedIndex++;
                    scrollOffset = bounds.top + selectedItem.getTotalHeight();
                }
            }
        } else {
            scrollOffset = Math.min(this.height, scrollOffset + 20);
        }
        return scrollOffset - prevOffset;
    }

    private LayoutItem itemAt(int index) {
        // Out-of-range indexes, including -1, give null, which callers use as "no such selectable
        // item".
        if (index >= 0 && index < selectableIndexes.size()) {
            return (LayoutItem) items.elementAt(((Integer) selectableIndexes.elementAt(index)).intValue());
        }
        return null;
    }

    /**
     * Recomputed from item 0 on every call, so painting n items replays the list n times. Example:
     * after an item of width 30 on the same row, an item sits at left 30, top 0; after a type 5
     * item, left returns to 0 and top grows by the tallest height in the closed row.
     */
    private Bounds boundsOf(int index) {
        Bounds bounds = null;
        if (index >= 0 && index < items.size()) {
            int lineHeight = 0, lineWidth = 0, maxLineHeight = 0;
            int blockHeight = 0, hangingHeight = 0, hangingWidth = 0;
            
            LayoutItem item = (LayoutItem) items.elementAt(index);
            bounds = new Bounds(0,0, item.width, item.height);
            LayoutItem current;
            
            for (int i = 0; i < index; i++) {
                current = (LayoutItem) items.elementAt(i);
                lineWidth = current.width;
                lineHeight = current.height;
                maxLineHeight = Math.max(hangingHeight + lineHeight, maxLineHeight);

                if (current.type == 5) {
                    bounds.left = 0;
                    bounds.top += maxLineHeight;
                    maxLineHeight = 0;
                    hangingHeight = 0;
                } else if (current.type == 4) {
                    hangingHeight += lineHeight;
                } else {
                    bounds.left += lineWidth;
                }
                // On the last preceding item, the heights stacked by type 4 items in the current
                // row are added, placing this item beneath them.
                if (i == index - 1) {
                    bounds.top += hangingHeight;
                }
            }
        }
        return bounds;
    }

    /**
     * Each item paints in its own coordinates; the translate is undone after each item so offsets
     * do not accumulate.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            Bounds bounds = boundsOf(i);
            LayoutItem item;
            if (bounds != null) {
                item = (LayoutItem) items.elementAt(i);
                g.translate(bounds.left, bounds.top);
                item.paint(g);
                g.translate(-bounds.left, -bounds.top);
            }
        }
    }

    public final void paintFocus(Graphics g) {
        Bounds bounds;
        int selected = -1;
        LayoutItem item;
        if (selectableIndexes.size() > 0) {
            // With selectable items present, selectedIndex must be a valid index into
            // selectableIndexes.
            selected = ((Integer) selectableIndexes.elementAt(selectedIndex)).intValue();
        }
        for (int i = 0; i < items.size(); i++) {
            if ((bounds = boundsOf(i)) != null) {
                item = (LayoutItem) items.elementAt(i);
                g.translate(bounds.left, bounds.top);
                if (selected == i) {
                    item.paintFocus(g);
                } else {
                    item.paint(g);
                }
                g.translate(-bounds.left, -bounds.top);
            }
        }
    }

    public final void paint(Graphics g, int level) {
        for (int i = 0; i < items.size(); i++) {
            Bounds bounds = boundsOf(i);
            LayoutItem item;
            if (bounds != null) {
                item = (LayoutItem) items.elementAt(i);
                g.translate(bounds.left, bounds.top);
                // The level value is passed to each item unchanged.
                item.paint(g, level);
                g.translate(-bounds.left, -bounds.top);
            }
        }
    }

    private Bounds selectableBounds(int index) {
        if (index >= 0 && index < selectableIndexes.size()) {
            return boundsOf(((Integer) selectableIndexes.elementAt(index)).intValue());
        }
        return null;
    }

    public final int getPreferredWidth(int navAction, int viewHeight, int y, int margin) {
        // top and height describe the visible part of this flow: y -40, viewHeight 200 and
        // this.height 300 give top 40 and height min(260, 240) = 240.
        int top = Math.max(0, -y), height = Math.min(this.height - top, viewHeight - y);
        Bounds selectedBounds;
        LayoutItem selectedItem;
        int result = 200;
        int prevSelectedIndex;
        if ((selectedItem = itemAt(selectedIndex)) != null) {
            selectedBounds = selectableBounds(selectedIndex);
            // The selected item gets the action first, with its top relative to the visible window
            // and a margin of 20; result starts at 200 in case there is no selected item.
            result = selectedItem.getPreferredWidth(navAction, height, selectedBounds.top - top, 20);
            // 200 and 300: the selected item did not handle the navigation itself
            if (result == 200 || result == 300) {

                if (navAction == -1) {
                    if (scrollOffset != 0) {
                        prevSelectedIndex = selectedIndex;
                        result = 100;
                        moveBackward(top, height);
                        // Returns 100 after moving; 300 when already at the first selectable and
                        // the move left the selection there, so the caller can move focus
                        // elsewhere.
                        if (prevSelectedIndex == selectedIndex && selectedIndex == 0) {
                            result = 300;
                        }
                    }
                } else if (navAction == -2) {
                    if (scrollOffset != this.height) {
                        prevSelectedIndex = selectedIndex;
                        result = 100;
                        moveForward(top, height);
                        // Same rule toward the end: 300 when the last selectable stayed selected.
                        if (prevSelectedIndex == selectedIndex && selectedIndex == selectableIndexes.size() - 1) {
                            result = 300;
                        }
                    }
                }

            } else {

                if (navAction == -1) {
                    // When the item handled the action itself, the offset snaps to its margin line
                    // going up or its total-height line going down.
                    scrollOffset = selectedBounds.top + selectedItem.getMarginHeight();
                } else if (navAction == -2) {
                    scrollOffset = selectedBounds.top + selectedItem.getTotalHeight();
                }

            }
        } else {

            // With nothing selectable the flow only scrolls, reporting 300 after a scroll and 200
            // when already at the edge.
            if (navAction == -1) {
                if (scrollOffset != 0) {
                    moveBackward(top, height);
                    result = 300;
                }
            } else if (navAction == -2) {
                if (scrollOffset != this.height) {
                    moveForward(top, height);
                    result = 300;
                }
            }
        }
        return result;
    }

    /**
     * This method and getTotalHeight report the selected item's margin or total height only when
     * scrollOffset lies within that item's span. Otherwise they report the raw offset.
     */
    public final int getMarginHeight() {
        Bounds selectedBounds;
        LayoutItem selectedItem;
        int y = scrollOffset;
        if ((selectedItem = itemAt(selectedIndex)) != null) {
            selectedBounds = selectableBounds(selectedIndex);
            // Example: item top 50, margin height 5, total height 40 gives span 55 to 90; offset
            // 60 returns 55 and offset 100 returns 100.
            if ((selectedBounds.top + selectedItem.getMarginHeight()) <= scrollOffset && (selectedBounds.top + selectedItem.getTotalHeight()) >= scrollOffset) {
                y = selectedItem.getMarginHeight() + selectedBounds.top;
                
            }
        }
        return y;
    }

    public final int getTotalHeight() {
        Bounds selectedBounds;
        LayoutItem selectedItem;
        int y = scrollOffset;
        if ((selectedItem = itemAt(selectedIndex)) != null) {
            selectedBounds = selectableBounds(selectedIndex);
            // Same span test as getMarginHeight, returning the span's end instead: offset 60 in
            // the example there gives 90.
            if ((selectedBounds.top + selectedItem.getMarginHeight()) <= scrollOffset && (selectedBounds.top + selectedItem.getTotalHeight()) >= scrollOffset) {
                y = selectedItem.getTotalHeight() + selectedBounds.top;
                
            }
        }
        return y;
    }
}
