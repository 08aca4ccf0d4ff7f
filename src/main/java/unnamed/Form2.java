/*
 * Lays out a scrollable form of layout items in rows and paints only the ones within the view.
 * Items are appended through addItem, which keeps a running content height. A type 5 item ends a
 * row, type 4 items stack vertically within a row, and other items sit side by side. Focusable
 * items are also recorded in a second list, and the selection index points into that list rather
 * than into the item list. Keys move the selection or scroll an inherited offset in steps of 20.
 * Item positions are recomputed from the start of the list on every paint and key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Form2 extends BaseCanvas implements Resettable {

    /**
     * Width of one space in the system font, computed once when the class loads; addField uses it
     * as the gap between key and value.
     */
    public static final int spaceWidth = Fonts.systemFont.stringWidth(" ");
    /**
     * Total laid-out height, maintained by addItem; it bounds how far the view may scroll, at most
     * contentHeight - bottomY.
     */
    private int contentHeight;
    /**
     * Item looked up as the selected one in handleKey5; it is overwritten on every key.
     */
    private LayoutItem focusedItem;
    private Vector items;
    /**
     * Indices into items of the focusable items, stored as Integer in ascending order.
     */
    private Vector selectable;
    /**
     * Position in selectable, not in items; it is -1 until the first focusable item is added.
     */
    private int selectedIndex;
    /**
     * Scratch values of the latest addTable call: the key column width and half the content width
     * minus 3.
     */
    private int keyWidth;
    private int columnSplit;
    /**
     * Last time text seen by reset. It is static, so all forms share it, and one form's update can
     * keep another from repainting.
     */
    private static String cachedText;
    public boolean showFooter;
    private ScrollBar scrollBar;
    /**
     * Height of the row being built: the largest pendingHeight plus item height seen since the
     * last break.
     */
    private int lineHeight;
    private int itemHeight;
    /**
     * Summed height of the type 4 items stacked in the current row.
     */
    private int pendingHeight;
    /**
     * Summed height of the rows already closed by a type 5 item.
     */
    private int blockHeight;
    public boolean scrollBarVisible;

    public Form2() {
        contentHeight = 0;
        lineHeight = 0;
        itemHeight = 0;
        pendingHeight = 0;
        blockHeight = 0;
        scrollBarVisible = true;
        setFullScreenMode(true);
        items = new Vector(0, 1);
        selectable = new Vector(0, 1);
        selectedIndex = -1;
        // fontHeight is the inherited field used throughout as the scroll offset in pixels; 0
        // shows the top.
        fontHeight = 0;
        showFooter = false;
        scrollBar = new ScrollBar(this, this);
        scrollBar.setSize(Fonts.margin, bottomY);
    }

    /**
     * Returns the screen position and size of item i, or null when i is out of range, by replaying
     * the layout of all earlier items. The start y subtracts the scroll offset, so positions are
     * in screen coordinates. y1 tracks the current row's height and y2 the stack of type 4 items.
     * Example: for A (type 4, height 10), B (type 4, height 12), then C, the loop ends with y1 22
     * and y2 22, so C sits 22 below its row top at x = spacing.
     */
    private Bounds getItemBounds(int i) {
        Bounds bounds = null;
        if (i >= 0 && i < items.size()) {
            int f = 0;
            int y1 = 0;
            int f2 = 0;
            int y2 = 0;
            LayoutItem item = (LayoutItem) items.elementAt(i);
            bounds = new Bounds(spacing, titleHeight + paddingBottom + 0 - fontHeight, item.getWidth2(), item.getContentHeight());
            for (int itemIndex = 0; itemIndex < i; itemIndex++) {
                LayoutItem listItem;
                int width = (listItem = (LayoutItem) items.elementAt(itemIndex)).getWidth2();
                int contentHeight = listItem.getContentHeight();
                y1 = Math.max(y2 + contentHeight, y1);
                // A break moves to the left margin of the next row, below the tallest part of the
                // closed row.
                if (listItem.type == 5) {
                    bounds.left = spacing;
                    bounds.top += y1;
                    y1 = 0;
                    y2 = 0;
                } else if (listItem.type == 4) {
                    y2 += contentHeight;
                } else {
                    bounds.left += width;
                }
                // The stack offset is applied only after the last earlier item, placing i below
                // the stacked items of its row; after a break y2 is 0 and this adds nothing.
                if (itemIndex == i - 1) {
                    bounds.top += y2;
                }
            }
        }
        return bounds;
    }

    /**
     * Renders the form with focus tracking and scrolling.
     *
     * @param graphics the graphics context
     */
    public final void paintContent(Graphics graphics) {
        setFullScreenMode(true);
        translateOrigin(graphics);
        DrawUtil.fillBand(graphics, getScreenWidth(), getScreenHeight() + 2, super.titleHeight, SubMenu.rowHeight, ColorTheme.panelColor);
        paintTitle(graphics);
        // Clip to the content area so items that are partly scrolled out are cut at the title and
        // at the view bottom.
        graphics.setClip(spacing + 0, titleHeight + paddingBottom + 0, getContentWidth() + 1, getViewHeight() + 1);
        int focusIdx = -1;
        // selectedIndex is at least 0 whenever selectable is non-empty, because addItem sets it on
        // the first focusable item.
        if (selectable.size() > 0) {
            focusIdx = ((Integer) selectable.elementAt(selectedIndex)).intValue();
        }
        for (int idx = 0; idx < items.size(); idx++) {
            Bounds bounds;
            if ((bounds = getItemBounds(idx)) != null) {
                LayoutItem item = (LayoutItem) items.elementAt(idx);
                // An item is skipped unless it reaches down into the view and starts above the
                // view's bottom edge. Each bounds lookup walks all earlier items, so a paint costs
                // time quadratic in the item count.
                if ((bounds.top + bounds.width >= titleHeight + paddingBottom + 0 || bounds.top + item.getHeight2() >= titleHeight + paddingBottom + 0) && bounds.top <= titleHeight + paddingBottom + 0 + getViewHeight()) {
                    // Items paint relative to their own origin; the translate is undone afterwards
                    // so the next item starts from the form origin.
                    graphics.translate(bounds.left, bounds.top);
                    if (focusIdx == idx) {
                        item.paintFocus(graphics);
                    } else {
                        item.paint(graphics);
                    }
                    graphics.translate(-bounds.left, -bounds.top);
                }
            }
        }
        // The scroll bar sits in a strip to the right of the content, Fonts.margin wide, and is
        // given the current offset before it paints.
        graphics.setClip(spacing + 0 + getContentWidth() + 1, titleHeight + paddingBottom + 0, Fonts.margin + 2, bottomY + 2);
        scrollBar.setPosition(fontHeight);
        graphics.translate(spacing + getContentWidth() + paddingTop, titleHeight + paddingBottom);
        scrollBar.paint(graphics);
        graphics.translate(-(spacing + getContentWidth() + paddingTop), -(titleHeight + paddingBottom));
        // Reset the clip to the whole screen before the command menu is drawn.
        graphics.setClip(0, 0, getScreenWidth() + 1, Fonts.screenHeight + 1);
        commandBar.paintMenu(graphics, getScreenWidth(), Fonts.screenHeight);
        if (showFooter) {
            graphics.setColor(ColorTheme.highlightColor);
            // Anchor 17 is HCENTER|TOP; the y places the time text vertically centred within the
            // command bar height.
            graphics.drawString(TextUtil.currentTime(), getScreenWidth() / 2, getScreenHeight() - (CommandBar.getBarHeight() + graphics.getFont().getHeight()) / 2, 17);
        }
    }

    /**
     * Performs paint.
     *
     * @param graphics the graphics context
     */
    public void paint(Graphics graphics) {
        paintContent(graphics);
    }

    /**
     * Handles key events.
     *
     * @param keyCode the key code
     */
    public void keyPressed(int keyCode) {
        handleKey5(keyCode);
        repaint();
    }

    /**
     * Handles key events.
     *
     * @param keyCode the key code
     */
    public void keyRepeated(int keyCode) {
        // Only -1 to -4 repeat. -1 and -2 scroll in handleKey5, and any other held key acts only
        // on its first press.
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
                handleKey5(keyCode);
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Handles key input for the form.
     *
     * @param keyCode the key code
     */
    public final void handleKey5(int keyCode) {
        // An open command menu takes all keys.
        if (super.commandBar.expanded) {
            super.handleKey(keyCode);
            return;
        }
        // The selected focusable item gets the key first, but only when it lies fully inside the
        // view.
        if ((focusedItem = getItemAt(selectedIndex)) != null && focusedItem.getFocusable()) {
            Bounds bounds = getItemBoundsAt(selectedIndex);
            if (isItemVisible(focusedItem, bounds)) {
                int result;
                // The item answers with a code. 100 means it consumed the key, 300 asks the form
                // to scroll by 20 pixels, and 200 lets 42 and 35 through as events 10 and 11. Any
                // other code falls through to the form's own handling below.
                if ((result = focusedItem.getPreferredWidth(keyCode, bottomY, bounds.top - (super.titleHeight + paddingBottom + 0), 20)) == 100) {
                    return;
                }
                if (result == 300) {
                    if (keyCode == -1) {
                        // The offset never drops below 0; example: 15 becomes max(0, -5) = 0.
                        fontHeight = Math.max(0, fontHeight - 20);
                        return;
                    }
                    if (keyCode == -2) {
                        // Capped at contentHeight - bottomY, the offset at which the last content
                        // row meets the view bottom.
                        fontHeight = Math.min(contentHeight - bottomY, fontHeight + 20);
                    }
                    return;
                } else if (result == 200) {
                    if (keyCode == 42) {
                        commandBar.listener.onSizeChanged(10, keyCode);
                        return;
                    }
                    if (keyCode == 35) {
                        commandBar.listener.onSizeChanged(11, keyCode);
                        return;
                    }
                }
            }
        }
        switch (keyCode) {
            case -5:
                // The select key reports the selected item's index in items, not in selectable,
                // and only for items of type 1; otherwise the key does nothing.
                if (!selectable.isEmpty() && (focusedItem = (LayoutItem) items.elementAt(((Integer) selectable.elementAt(selectedIndex)).intValue())).type == 1) {
                    commandBar.listener.onSizeChanged(-5, ((Integer) selectable.elementAt(selectedIndex)).intValue());
                    return;
                }
                break;
            // -2 and -1 step the selection down and up, scrolling instead when the next item is
            // not fully visible.
            case -2:
                {
                    scrollDown();
                    return;
                }
            case -1:
                {
                    scrollUp();
                    return;
                }
            // 42 and 35, the MIDP star and pound key codes, are forwarded to the listener as
            // events 10 and 11.
            case 42:
                commandBar.listener.onSizeChanged(10, keyCode);
                return;
            case 35:
                commandBar.listener.onSizeChanged(11, keyCode);
                return;
            default:
                // Keys that Fonts classes as down or up jump to the last or first item rather than
                // stepping by one.
                if (Fonts.isDownKey(keyCode)) {
                    selectLast();
                    return;
                }
                if (Fonts.isUpKey(keyCode)) {
                    selectFirst();
                    return;
                }
                if (Fonts.isSelectKey(keyCode)) {
                    fireActivate();
                    return;
                }
                super.handleKey(keyCode);
                break;
        }
    }

    /**
     * Removes all items and the selection and resets layout and scroll; the scroll bar range
     * changes only at the next addItem.
     */
    public final void clear() {
        items.removeAllElements();
        selectable.removeAllElements();
        selectedIndex = -1;
        resetLayout();
    }

    /**
     * Tells whether the item lies fully within the visible area.
     *
     * @param item the layout item
     * @param bounds the layout bounds
     * @return true if the item is fully visible
     */
    private boolean isItemVisible(LayoutItem item, Bounds bounds) {
        boolean visible = false;
        int relY;
        // relY is the item's top relative to the view top. Example: relY -2 with margin height 4
        // passes the top check, since 2 >= 0, and the item counts as visible only if relY plus its
        // total height is at most bottomY.
        if (bounds != null && item != null && (relY = bounds.top - (titleHeight + paddingBottom + 0)) + item.getMarginHeight() >= 0 && relY + item.getTotalHeight() <= bottomY) {
            visible = true;
        }
        return visible;
    }

    /**
     * Moves the selection to the previous focusable item when that item is fully visible.
     * Otherwise it scrolls up 20 pixels and selects the item if it has now come fully into view.
     * Returns the change in offset, 0 or negative; example: offset 30 becomes 10 and the result is
     * -20.
     */
    public final int scrollUp() {
        int startPos = fontHeight;
        LayoutItem nextItem;
        if ((nextItem = getItemAt(selectedIndex - 1)) != null) {
            Bounds bounds;
            if ((bounds = getItemBoundsAt(selectedIndex - 1)).top + nextItem.getMarginHeight() >= super.titleHeight + paddingBottom + 0 && bounds.top + nextItem.getTotalHeight() <= bottomY + super.titleHeight + paddingBottom + 0) {
                --selectedIndex;
            } else {
                // max is applied last, so the offset stays at 0 even when the content is shorter
                // than the view and contentHeight - bottomY is negative.
                fontHeight = Math.max(0, Math.min(fontHeight - 20, contentHeight - bottomY));
                if ((bounds = getItemBoundsAt(selectedIndex - 1)) != null && bounds.top + nextItem.getMarginHeight() >= super.titleHeight + paddingBottom + 0 && bounds.top + nextItem.getTotalHeight() <= bottomY + super.titleHeight + paddingBottom + 0) {
                    --selectedIndex;
                }
            }
        } else {
            // With no earlier focusable item, the method only scrolls.
            fontHeight = Math.max(0, Math.min(fontHeight - 20, contentHeight - bottomY));
        }
        return fontHeight - startPos;
    }

    /**
     * Mirrors scrollUp toward the end. It returns 0 or a positive change, with the offset capped
     * at contentHeight - bottomY and never below 0.
     */
    public final int scrollDown() {
        int startPos = fontHeight;
        LayoutItem nextItem;
        if ((nextItem = getItemAt(selectedIndex + 1)) != null) {
            Bounds bounds;
            if ((bounds = getItemBoundsAt(selectedIndex + 1)).top + nextItem.getMarginHeight() >= super.titleHeight + paddingBottom + 0 && bounds.top + nextItem.getTotalHeight() <= bottomY + super.titleHeight + paddingBottom + 0) {
                ++selectedIndex;
            } else {
                fontHeight = Math.max(0, Math.min(fontHeight + 20, contentHeight - bottomY));
                if ((bounds = getItemBoundsAt(selectedIndex + 1)).top + nextItem.getMarginHeight() >= super.titleHeight + paddingBottom + 0 && bounds.top + nextItem.getTotalHeight() <= bottomY + super.titleHeight + paddingBottom + 0) {
                    ++selectedIndex;
                }
            }
        } else {
            fontHeight = Math.max(0, Math.min(fontHeight + 20, contentHeight - bottomY));
        }
        return fontHeight - startPos;
    }

    /**
     * Both lookups take a position in selectable and return null when it is out of range, which is
     * how the scroll methods detect the first and last item.
     */
    private Bounds getItemBoundsAt(int i) {
        return i >= 0 && i < selectable.size() ? getItemBounds(((Integer) selectable.elementAt(i)).intValue()) : null;
    }

    private LayoutItem getItemAt(int index) {
        return index >= 0 && index < selectable.size() ? (LayoutItem) items.elementAt(((Integer) selectable.elementAt(index)).intValue()) : null;
    }

    /**
     * Tracks content height incrementally with the same row rules as getItemBounds. Example: a
     * type 4 item of height 10, then a plain item of height 15, give lineHeight max(10, 10 + 15) =
     * 25, so contentHeight becomes 25.
     */
    public final void addItem(LayoutItem item) {
        itemHeight = item.getContentHeight();
        lineHeight = Math.max(lineHeight, pendingHeight + itemHeight);
        // A break folds the row height into blockHeight and starts a new row.
        if (item.type == 5) {
            blockHeight += lineHeight;
            lineHeight = 0;
            pendingHeight = 0;
        } else if (item.type == 4) {
            pendingHeight += itemHeight;
        }
        contentHeight = blockHeight + lineHeight;
        item.setStyle(this);
        items.addElement(item);
        if (item.getFocusable()) {
            // The stored index is this item's position in items, so selectable stays in ascending
            // order.
            selectable.addElement(new Integer(items.size() - 1));
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
        }
        // Every addition sets the scroll bar's range to the new content height and the view
        // height.
        scrollBar.setRange(contentHeight, bottomY);
    }

    /**
     * Resets the scroll offset and all height accumulators; items and selection are left to the
     * caller.
     */
    private void resetLayout() {
        fontHeight = 0;
        contentHeight = 0;
        lineHeight = 0;
        itemHeight = 0;
        pendingHeight = 0;
        blockHeight = 0;
    }

    /**
     * The index counts focusable items only; out-of-range values leave the selection unchanged.
     */
    public final void setSelectedIndex(int index) {
        if (index >= 0 && index < selectable.size()) {
            selectedIndex = index;
        }
    }

    public final void addTable(String[] keys, String[] str) {
        addTable(keys, Fonts.menuFont, str, Fonts.labelFont);
    }

    /**
     * Adds one row per key/value pair, with the keys in a column of equal width. Nothing is added
     * when either array is empty or their lengths differ. The key width is the widest key in the
     * key font, capped so that the key column plus half the separator fits in half the content.
     * Example: with content width 200 and separator width 10, columnSplit is 97 and the cap is 92.
     */
    public final void addTable(String[] arr, Font key, String[] arr2, Font value) {
        // The separator width is measured in the value font, or in the system font when none is
        // given.
        int width = value == null ? Fonts.systemFont.stringWidth(" : ") : value.stringWidth(" : ");
        keyWidth = 0;
        columnSplit = getContentWidth() / 2 - 3;
        if (arr.length == 0 || arr2.length == 0) {
            return;
        }
        if (arr.length != arr2.length) {
            return;
        }
        for (int i = 0; i < arr.length; ++i) {
            if (key.stringWidth(arr[i]) > keyWidth) {
                keyWidth = key.stringWidth(arr[i]);
            }
        }
        if (keyWidth > columnSplit - width / 2) {
            keyWidth = columnSplit - width / 2;
        }
        for (int i = 0; i < arr.length; ++i) {
            // Rows with both strings empty are skipped. The space before a row depends only on its
            // index, so every row after the first gets one even when the first pair was skipped.
            if (!arr[i].equals("") || !arr2[i].equals("")) {
                if (i != 0) {
                    addSpace(Fonts.menuFont.getHeight() / 2);
                }
                addItem(new TextBlock2(arr[i], keyWidth, (short)45, 4, key));
                addItem(new TextBlock2(" : ", width, (short)-100));
                // The value takes the remaining width, so key, separator and value together fill
                // the content width.
                addItem(new TextBlock2(arr2[i], getContentWidth() - keyWidth - width, (short)45, 4, value));
                addLineBreak();
            }
        }
    }

    public final void addField(String key, String value) {
        addField(key, Fonts.menuFont, value, Fonts.labelFont);
    }

    /**
     * Adds a key of half the content width less one space, a space-wide gap, the value, and the
     * default spacer that addLineBreak also uses as a row break.
     */
    public final void addField(String key, Font keyfont, String value, Font valueFont) {
        Spacer spacer = Spacer.getDefault();
        Spacer gap = new Spacer(3, spaceWidth);
        addItem(new TextBlock2(key + ": ", (getContentWidth() - spaceWidth) / 2, (short)-100, 8, keyfont));
        addItem(gap);
        addItem(new TextBlock2(value, getContentWidth(), (short)-100, 4, valueFont));
        addItem(spacer);
    }

    public final void addImage(Image image) {
        addItem(new ImageBox(image));
    }

    public final void addText(String text) {
        addItem(new TextBlock2(text));
    }

    public final void addLineBreak() {
        addItem(Spacer.getDefault());
    }

    /**
     * addTable uses this between rows, with half the menu font height.
     */
    public final void addSpace(int length) {
        addItem(new Spacer(4, length));
    }

    public final void addGap(int gap, short unused) {
        addItem(new Spacer(3, gap));
    }

    /**
     * Inserts a line break followed by the closing spacer.
     */
    public final void finishRow() {
        addLineBreak();
        addEnd();
    }

    public final void addEnd() {
        addItem(Spacer.getThin());
    }

    /**
     * Returns the item at the given index.
     *
     * @param index the item index
     * @return the item
     */
    public final LayoutItem getItem(int index) {
        return (LayoutItem) items.elementAt(index);
    }

    /**
     * Screen width less the left spacing, the paddingTop gap before the scroll bar, and the scroll
     * bar margin when the bar is shown; example: width 240, margin 10, spacing 2 and paddingTop 4
     * give 224.
     */
    public final int getContentWidth() {
        return getScreenWidth() - (scrollBarVisible ? Fonts.margin : 0) - spacing - paddingTop;
    }

    /**
     * The content view height is bottomY; scrolling and the visibility checks all measure against
     * it.
     */
    public final int getViewHeight() {
        return bottomY;
    }

    /**
     * Selects the first item.
     */
    public final void selectFirst() {
        // Events fire only when a listener is set, and the selection-changed event only when the
        // index actually changes. The offset is reset after the events, so listeners still see the
        // old offset.
        if (items.size() > 0) {
            if (commandBar.listener != null) {
                if (selectedIndex != 0) {
                    selectedIndex = 0;
                    commandBar.listener.showScreen(BaseCanvas.selectionChanged, this);
                }
                commandBar.listener.showScreen(BaseCanvas.firstItemCommand, this);
            }
            // Selection and offset are reset even without a listener.
            selectedIndex = fontHeight = 0;
        }
    }

    /**
     * Selects the last item.
     */
    public final void selectLast() {
        if (items.size() > 0) {
            if (commandBar.listener != null) {
                if (selectedIndex != Math.max(0, selectable.size() - 1)) {
                    selectedIndex = Math.max(0, selectable.size() - 1);
                    commandBar.listener.showScreen(BaseCanvas.selectionChanged, this);
                }
                commandBar.listener.showScreen(BaseCanvas.lastItemCommand, this);
            }
            // Scrolls so the content bottom meets the view bottom, or to 0 when the content is
            // shorter than the view.
            fontHeight = Math.max(0, contentHeight - bottomY);
            selectedIndex = Math.max(0, selectable.size() - 1);
        }
    }

    private void fireActivate() {
        // Activation is reported only when the form has items and a listener.
        if (items.size() > 0 && commandBar.listener != null) {
            commandBar.listener.showScreen(BaseCanvas.fireCommand, this);
        }
    }

    /**
     * With the footer on, the form repaints only when the time text differs from the cached one,
     * ignoring case.
     */
    public void reset() {
        if (showFooter && !cachedText.equalsIgnoreCase(TextUtil.currentTime())) {
            cachedText = TextUtil.currentTime();
            repaint();
        }
    }

  static {
        // Seeds the shared cache so the first reset compares against a real value.
        cachedText = TextUtil.currentTime();
    }
}
