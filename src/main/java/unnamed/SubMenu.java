package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Drop-down menu that is itself a TextButton, so it can be nested inside another SubMenu. At most
 * CommandMenu.visibleRows items show at once, in a window starting at topIndex. selected is an
 * absolute index into items and must point at an existing item whenever the open menu is painted
 * or handles a key.
 */
public final class SubMenu extends TextButton implements Paintable{
    
    /**
     * These are the items that belong to this submenu. They can be any other
     * command target, but will usually be either more sub-menus or plain TextButtons
     */
    public Vector items;
    
    /**
     * First item of the visible window. The up and down keys keep it between selected -
     * visibleRows + 1 and selected.
     */
    private int topIndex;
    public int selected;
    public boolean expanded;
    
    // Vertical spacing of items within the submenu
    public static final int rowHeight = CommandBar.itemHeight + 4;
    
    // Size of the arrow drawn beside each sub-menu entry
    public static final int iconSize = -4 + 2 * (Fonts.menuFont.getHeight() / 2);
    
    /**
     * Item of type 2: kept out of the list and triggered directly while the menu is closed
     */
    public TextButton pendingItem;
    
    /**
     * The scroll range is the height of all items against the height of the visible rows, so it is
     * reset after every change to items.
     */
    private ScrollBar scrollBar = new ScrollBar(null, this);
    
    public SubMenu(String text, int keyCode) {
        super(text, 8, keyCode);
        items = new Vector(0, 1);
        selected = 0;
        topIndex = 0;
        // Disabled means computeWidth in a parent menu reserves arrow space for this entry instead
        // of hint space.
        enabled = false;
    }
    
    /**
     * Get the size of the menu, in pixels x-wise. Fully computes the width when called, so
     * don't call this unnecessarily often.
     * @return Screen size in the x dimension of the menu.
     */
    private int computeWidth(){
        int max = 0;
        int yOffset = 0;
        for(int i = 0; i < items.size(); i ++){
            TextButton item = (TextButton) items.elementAt(i);
            int width = Fonts.menuFont.stringWidth(item.label);
            if(item.enabled){
                // Label and hint widths are added with no gap; the 8 pixels added below are the
                // only padding.
                if (item.hint != null)
                    max = Math.max(max, width + Fonts.menuFont.stringWidth(item.hint));
                else{
                    max = Math.max(max, width);
                }
            } else {
                // Disabled entries get room for the arrow. iconSize is the font height rounded
                // down to even, minus 4: a 15-pixel font gives 14 - 4 = 10.
                max = Math.max(max, width + iconSize);
            }
            
        }
        // A widest row of 60 pixels gives 68, or 68 + Fonts.margin when a scroll bar is shown.
        max += 8;
        // Extra column for the scroll bar, which is shown only when items exceed the visible rows.
        if(items.size() > CommandBar.visibleRows)
            max += Fonts.margin;
        return max;
    }
    
    /**
     * At most visibleRows rows plus 8 pixels of padding: itemHeight 20, visibleRows 5 and 8 items
     * give 108. An empty menu gives 8.
     */
    private int computeHeight(){
        return CommandBar.itemHeight * Math.min(items.size(), CommandBar.visibleRows) + 8;
    }
    
    public final void addItem(TextButton item) {
        // Items with keyCode 2 are never listed. The last one added replaces any earlier pending
        // item, and the scroll range is left unchanged.
        if (item.keyCode == 2) {
            pendingItem = item;
            return;
        }
        
        // Make sure item isn't already in list.
        int i;
        // Duplicates are matched by identity, so adding the same button twice changes nothing.
        Enumeration e = items.elements();
        while (e.hasMoreElements())
            if (e.nextElement() == item) return;
        
        // insert item, sorted by width
        if (!items.isEmpty()) {
            // Walks from the end, so the new item goes after every item of equal maxWidth. The
            // list stays ascending, and ties keep insertion order.
            for (i = items.size() - 1; i >= 0; i --)
                if (((TextButton)items.elementAt(i)).maxWidth <= item.maxWidth) {
                    items.insertElementAt(item, i + 1);
                    break;
                }
            // The loop ran off the front because every existing item is wider, so the new one goes
            // first.
            if (i < 0) items.insertElementAt(item, 0);
        } else items.insertElementAt(item, 0);
        scrollBar.setRange(items.size() * CommandBar.itemHeight, CommandBar.visibleRows * CommandBar.itemHeight);
    }
    
    public final void removeItem(TextButton item) {
        if (item == pendingItem) {
            pendingItem = null;
            return;
        }
        // Removes only the first identity match. selected is not touched here, so callers must
        // keep it below items.size().
        for (int i = 0; i < items.size(); i ++) {
            if ((TextButton) items.elementAt(i) == item) {
                items.removeElementAt(i);
                break;
            }
        }
        scrollBar.setRange(items.size() * CommandBar.itemHeight, CommandBar.visibleRows * CommandBar.itemHeight);
    }
    
    public final void clear() {
        items.removeAllElements();
        // clear drops the pending item as well as the listed ones.
        pendingItem = null;
        scrollBar.setRange(items.size() * CommandBar.itemHeight, CommandBar.visibleRows * CommandBar.itemHeight);
    }
    
    /**
     * Mark this submenu as unselected, and all children too.
     */
    public final void reset(){
        // Resets selection, scrolling and open state through every nested SubMenu but keeps the
        // items themselves.
        selected = 0;
        topIndex = 0;
        expanded = false;
        for(int i = 0; i < items.size(); i ++){
            if(items.elementAt(i) instanceof SubMenu){
                ((SubMenu) items.elementAt(i)).reset();
            }
        }
    }
    
    /**
     * Draw this submenu, as an expanded menu. Starts drawing from x and y offset, so these coordinates
     * should be the position of the parent TextButton. The menu places itself so as
     * not to go off the screen. Nothing is drawn unless the menu is expanded.
     * @param g Graphics context to draw with
     * @param x X position of parent
     * @param y Y position of parent
     */
    public final void paint(Graphics g, int x, int y) {
        int i;
        // Only draw when expanded and there are items in us
        if (expanded && (items.size() > 0)) {
            
            // Is there a sub-menu being shown?
            boolean subShown = false;
            SubMenu selectedSubmenu = null;
            // selectedSubmenu is assigned inside the condition and used at the end to paint the
            // open child.
            if ((items.elementAt(selected) instanceof SubMenu)
            && ((selectedSubmenu = (SubMenu) items.elementAt(selected)).expanded))
                subShown = true;
            
            // Determine the size of the menu
            int height = computeHeight();
            int width = computeWidth();
            
            // Extend the menu downwards when the parent item lies above half the
            // content height, upwards otherwise
            boolean drawUpwards = true;
            // y runs from 0 at the bottom of the content area to -contentHeight at the top, as the
            // clamps below assume. With contentHeight 200 and y = -150, 300 > 200, so the menu
            // opens downward.
            if(-2 * y > Fonts.contentHeight){
                drawUpwards = false;
            }
            
            int yStart;
            if(drawUpwards){
                // Clamps the top edge to -contentHeight. With y = -50 and height 108, yStart is
                // -158.
                yStart = Math.max(y - height, -Fonts.contentHeight);
            } else {
                // Keeps the bottom edge at or above 0. With y = -150 and height 108, yStart stays
                // -150 and the menu ends at -42.
                yStart = Math.min(y, -height);
            }
            
            // Only the right edge is kept inside the content width.
            int xStart = Math.min(x, Fonts.contentWidth - width);
                        
            // Draw the background, shaded while a sub-menu is open
            if (subShown) g.setColor(ColorTheme.shade(ColorTheme.textColor, 200));
            else g.setColor(ColorTheme.textColor);
            g.fillRect(xStart, yStart, width, height);
            
            // Draw borders
            g.setColor(ColorTheme.iconColor);
            // Every edge is two pixels thick, and the outer line of each pair lies one pixel
            // outside the filled rectangle.
            g.drawLine(xStart, yStart - 1, xStart + width - 1, yStart - 1);
            g.drawLine(xStart, yStart, xStart + width - 1, yStart);
            g.drawLine(xStart + width - 1, yStart, xStart + width - 1, yStart + height);
            g.drawLine(xStart + width, yStart, xStart + width, yStart + height);
            
            g.drawLine(xStart, yStart + height, xStart + width - 1, yStart + height);
            g.drawLine(xStart, yStart + height + 1, xStart + width - 1, yStart + height + 1);
            g.drawLine(xStart, yStart, xStart, yStart + height);
            g.drawLine(xStart - 1, yStart, xStart - 1, yStart + height);
            
            // Now draw items
            g.setFont(Fonts.menuFont);            
            
            // Scroll bar
            if (items.size() > CommandBar.visibleRows) {
                scrollBar.setPosition(topIndex * CommandBar.itemHeight);
                scrollBar.setSize(Fonts.margin, height - 1);
                // Moves the origin to the scroll bar column, then undoes the move exactly so the
                // item coordinates below are unchanged.
                g.translate(xStart + width - Fonts.margin - 1, yStart + 1);
                scrollBar.paint(g);
                g.translate(-(xStart + width - Fonts.margin - 1), -yStart - 1);
            }
            
            // The "+ height" and "- height" terms cancel, so visible row n starts at yStart + 4 +
            // n * itemHeight.
            for (i = topIndex; i < topIndex + Math.min(items.size() - topIndex, CommandBar.visibleRows); i ++) {
                int fgColor;
                if (i == selected) {
                    // The pill stops short of the scroll bar column when one is shown.
                    if (items.size() > CommandBar.visibleRows)
                        DrawUtil.drawPillBackground(g, xStart + 2, yStart + height + (i - topIndex) * CommandBar.itemHeight + 4 - height,
                            width - 4 - (Fonts.margin), CommandBar.itemHeight);
                    else
                        DrawUtil.drawPillBackground(g, xStart + 2, yStart + height + (i - topIndex) * CommandBar.itemHeight + 4 - height,
                            width - 4, CommandBar.itemHeight);
                    // fgColor is used only for the arrow.
                    fgColor = 0xFFFFFF;
                    g.setColor(ColorTheme.iconHighlightColor);
                } else {
                    fgColor = 0x165A99;
                    if (subShown) g.setColor(ColorTheme.shade(ColorTheme.iconColor, 200));
                    else g.setColor(ColorTheme.iconColor);
                }
                if (items.elementAt(i) instanceof SubMenu) {
                    // Labels are centred vertically in their row.
                    g.drawString(((SubMenu) items.elementAt(i)).label,
                    xStart + 4, yStart + height + (CommandBar.itemHeight - g.getFont().getHeight()) / 2 + (i - topIndex) * CommandBar.itemHeight + 4 - height,
                    Graphics.TOP | Graphics.LEFT);
                    
                    // Leave room for the scroll bar if we have one
                    if(items.size() > CommandBar.visibleRows){
                        DrawUtil.drawArrow(g, xStart + width - iconSize - Fonts.margin,
                                           yStart + height + (i - topIndex) * CommandBar.itemHeight + 4 - height + (CommandBar.itemHeight - iconSize) / 2, iconSize, fgColor);
                                           
                    } else {
                        DrawUtil.drawArrow(g, xStart + width - iconSize,
                                        yStart + height + (i - topIndex) * CommandBar.itemHeight + 4 - height + (CommandBar.itemHeight - iconSize) / 2, iconSize, fgColor);
                    }
                    
                    
                } else {
                    g.drawString(((TextButton) items.elementAt(i)).label,
                    xStart + 4, yStart + height + (CommandBar.itemHeight - g.getFont().getHeight()) / 2 + (i - topIndex) * CommandBar.itemHeight + 4 - height,
                    Graphics.TOP | Graphics.LEFT);
                    if (((TextButton) items.elementAt(i)).hint != null) {
                        if(items.size() > CommandBar.visibleRows){
                        // Hints are right-aligned 4 pixels in from the edge, or from the scroll
                        // bar, and top-aligned in the row.
                        g.drawString(
                            ((TextButton) items.elementAt(i)).hint,
                            xStart + width - Fonts.menuFont.stringWidth(((TextButton) items.elementAt(i)).hint) - 4 - Fonts.margin,
                            yStart + height + (i - topIndex) * CommandBar.itemHeight + 4 - height,
                            Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(
                            ((TextButton) items.elementAt(i)).hint,
                            xStart + width - Fonts.menuFont.stringWidth(((TextButton) items.elementAt(i)).hint) - 4,
                            yStart + height + (i - topIndex) * CommandBar.itemHeight + 4 - height,
                            Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            // Painted last so the open child overlaps this menu. It is anchored half an item in
            // from the right edge, at the middle of the selected row.
            if (subShown)
                selectedSubmenu.paint(g,  xStart + width - CommandBar.itemHeight / 2, yStart + (selected - topIndex) * CommandBar.itemHeight + (CommandBar.itemHeight / 2) + 4);
        }
    }
    
    /**
     * Returns true when the key was consumed. While the selected entry is an open child, every
     * key, pound and star included, goes to that child.
     */
    public final boolean handleKey(int key, ScreenHost owner, Canvas listener) {
        boolean consumed = false;
        
        // Is there a sub-menu being shown?
        if (items.size() != 0  && items.elementAt(selected) instanceof SubMenu
        && ((SubMenu) items.elementAt(selected)).expanded)
            return ((SubMenu) items.elementAt(selected)).handleKey(key, owner, listener);
        
        // Hash and star are passed on to the owner as shortcuts
        switch (key) {
            case Canvas.KEY_POUND:
                consumed = true;
                // Shortcut keys are forwarded whether or not the menu is open.
                owner.onSizeChanged(11, key);
                break;
            case Canvas.KEY_STAR:
                consumed = true;
                owner.onSizeChanged(10, key);
                break;
        }
        
        if (consumed)
            return true;
        
        switch(key){
            case Integer.MIN_VALUE:
                // Select the last visible item
                if (expanded) {
                    // Selects the last visible row: topIndex 3, 10 items and 5 visible rows give
                    // 7.
                    selected = topIndex + Math.min(items.size(), CommandBar.visibleRows) - 1;
                    return true;
                }
                return false;
                
            case -7:
                // Close the menu, or trigger the pending item if it is closed
                if (expanded) {
                    // Closing still returns false, and selection and scrolling restart at the top.
                    expanded = false;
                    selected = 0;
                    topIndex = 0;
                    return false;
                }
                
                if (pendingItem != null)
                    owner.showScreen(pendingItem, listener);
                
                return false;
                
            // With the menu open, this either opens the selected child or fires the selected item
            // and resets the canvas command bar.
            case -6:
                if (expanded) {
                    if (items.isEmpty())
                        return true;
                    if (items.elementAt(selected) instanceof SubMenu){
                        ((SubMenu) items.elementAt(selected)).expanded = true;
                    }
                    else{
                        owner.showScreen(((TextButton) items.elementAt(selected)), listener);
                        // Reset the canvas' command bar after the selection
                        if(listener instanceof BaseCanvas){
                            ((BaseCanvas) listener).commandBar.resetState();
                        }
                    }
                    return true;
                }
                
                // With a single item, trigger it directly
                if (items.size() == 1) {
                    owner.showScreen((TextButton) items.elementAt(0), listener);
                    return true;
                }
                // Reached only while closed with zero or several items, so this always opens the
                // menu. An empty menu then paints nothing.
                expanded = !expanded;
                return true;
                
            case -5:
                if(expanded){
                    if (items.isEmpty())
                        return true;
                    
                    if(items.elementAt(selected) instanceof SubMenu){
                        ((SubMenu) items.elementAt(selected)).expanded = true;
                        // Unlike key -6, opening a child here also passes it to the owner.
                        owner.showScreen((TextButton)items.elementAt(selected), listener );
                    }
                    else{
                        owner.showScreen((TextButton)items.elementAt(selected), listener );
                        // Reset the canvas' command bar after the selection
                        if(listener instanceof BaseCanvas){
                            ((BaseCanvas) listener).commandBar.resetState();
                        }
                    }
                    return true;
                }
                return false;
                
            case -4:
                // Open the selected sub-menu
                if (expanded) {
                    if (items.isEmpty())
                        return true;
                    if (items.elementAt(selected) instanceof SubMenu) {
                        ((SubMenu) items.elementAt(selected)).expanded = true;
                        owner.showScreen((TextButton) items.elementAt(selected), listener);
                    }
                    return true;
                }
                // While closed, the key goes to the owner as the canvas' right command and is
                // reported as unconsumed.
                owner.showScreen(BaseCanvas.rightKeyCommand, listener);
                return false;
                
            case -3:
                if (expanded) {
                    // Collapses without resetting selected or topIndex, so reopening keeps the old
                    // position.
                    expanded = false;
                    listener.repaint();
                    return true;
                }
                owner.showScreen(BaseCanvas.leftKeyCommand, listener);
                return false;
              
            case -2:
                // Move to the next item, wrap if necessary
                if (expanded) {
                    // Scrolls when leaving the bottom visible row: visibleRows 5, topIndex 0 and
                    // selected 4 give topIndex 1, selected 5. Past the last item, both wrap to 0.
                    if (selected == topIndex + CommandBar.visibleRows - 1)
                        topIndex ++;
                    selected ++;
                    if (selected >= items.size()) {
                        selected = 0;
                        topIndex = 0;
                    }
                    return true;
                }
                return false;
                    
            case -1:
                // Move to the previous item, wrap if necessary
                if (expanded) {
                    // From the first item, topIndex briefly becomes -1 and is restored by the wrap
                    // below.
                    if (selected == topIndex)
                        topIndex --;
                    selected --;
                    if (selected < 0) {
                        selected = items.size() - 1;
                        // Wraps to the last item, shown on the bottom row: 8 items and 5 visible
                        // rows give selected 7, topIndex 3.
                        topIndex = Math.max(0, selected - CommandBar.visibleRows + 1);
                    }
                    return true;
                }
                return false;
                
            case Integer.MAX_VALUE:
                // Select the first visible item
                if (expanded) {
                    selected = topIndex;
                    return true;
                }
                return false;
        }
        return false;
    }
}
