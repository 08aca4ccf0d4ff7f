package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu item with a sub-menu that can be opened (expanded). It keeps a vector of
 * <b>Command</b>s and other <b>ExpandableMenu</b>s, sorted by priority, which
 * appear as items inside, and handles key presses to move through and
 * expand/collapse them.
 */
public final class ExpandableMenu extends Command2 implements Focusable {
    
    // instances of Commands; selectedIndex denotes the highlighted item, topIndex
    // denotes line at topmost screen (index of item, not actual position on
    // screen).
    
    public Vector items;
    private int topIndex;
    public int selectedIndex;
    // whether it is expanded (contents are visible).
    public boolean expanded;
    
    // height of a menu row.
    public static final int ROW_HEIGHT = Menu.lineHeight + 4;
    
    // size of the sub-menu triangle icon.
    public static final int ICON_SIZE = 2 * (Menu.lineHeight / 2) - 4;
    
    /**
     * A sub-menu is created with type 8 and enabled set to false; computeWidth relies on this to
     * reserve space for its arrow icon.
     */
    public ExpandableMenu(String title, int priority) {
	super(title, 8, priority);
	items = new Vector(0, 1);
	selectedIndex = 0;
	topIndex = 0;
	this.enabled = false;
    }
    
    public Command2 backItem;
    
    // Returns the width of the expanded menu, including sub-menu icons and
    // the scroll bar when not all items fit.
    
    private int computeWidth() {
	int width = 0, leftWidth = 0;
	int itemCurrentWidth;
	
	for (int i = 0; i < items.size(); i++) {
	    Command2 item = (Command2) items.elementAt(i);
	    itemCurrentWidth = MainCanvas.mediumBoldFont.stringWidth(item.label);
	    if (item.enabled) {
		if (item.shortLabel != null) {
		    width = Math.max(width, itemCurrentWidth + MainCanvas.mediumBoldFont.stringWidth(item.shortLabel));
		}
		else {
		    width = Math.max(width, itemCurrentWidth);	
		}
	    }
	    else {
		// Disabled entries, which include sub-menus, get extra width for the triangle icon.
		width = Math.max(width, itemCurrentWidth + ICON_SIZE);
	    }
	}
	    // Adds 8 pixels of padding. A scroll bar margin is added as well only when the items
	    // overflow the visible rows.
	    width += 8;
	if (items.size() > Menu.visibleCount) {
	     width += MainCanvas.margin; // space for the scroll bar
	}
	
	return width;
    }
    
    // Returns the height of the expanded menu, showing at most Menu.visibleCount rows.
    
    private int computeHeight() {
	// Height is capped at visibleCount rows plus 8 pixels of padding. For example, 12 items with 6
	// visible give 6 rows.
	return Menu.lineHeight * Math.min(items.size(), Menu.visibleCount) + 8;
    }
    
    /**
     * Adds a new Command item (either regular Command or ExpandableMenu) to the
     * list, sorted by priority; items with the same priority keep the order in
     * which they were added.
     * 
     * Note: items of type 2 are kept as the back item and are not drawn in the list.
     * 
     * @param item
     *            command or sub-menu, or back item
     */
   
    public final void addItem(Command2 item) {
	if (item.type == 2) {
	    backItem = item;
	    return;
	} else {
	    for (Enumeration e = items.elements(); e.hasMoreElements();) {
		Object elem;
		// The duplicate check compares by identity, so adding the same command object twice leaves
		// only one entry.
		if ((elem = e.nextElement()) == item) {
		    return;
		}
	    }
	    int i;
	    
	    if (!items.isEmpty()) {
		// Searches from the end for the last item whose priority is at most the new one's, and
		// inserts after it. This keeps the list stable: priorities 10, 12, 12 with a new 12 place
		// it fourth.
		for (i = items.size() - 1; i >= 0; i--) {
		    if (((Command2) items.elementAt(i)).priority <= item.priority) {
			items.insertElementAt(item, i + 1);
			break;
		    }
		}
		
		if (i < 0) {
		    items.insertElementAt(item, 0);
		}
	    } else {
		items.insertElementAt(item, 0);
	    }
	    // The scroll range is total row height against visible height. It must be refreshed after
	    // every add or remove.
	    scrollBar.setRange(items.size() * Menu.lineHeight, Menu.visibleCount * Menu.lineHeight);
	}
    }
    
    /**
     * Removes a command or sub-menu from the list, or clears the back item.
     * 
     * @param item
     *            command, sub-menu or back item
     */
    
    public final void removeItem(Command2 item) {
	if (item == backItem) {
	    backItem = null;
	    return;
	}
	for (int i = 0; i < items.size(); i++) {
	    // Only the first matching entry is removed; addItem guarantees there is never more than
	    // one.
	    if ((Command2) items.elementAt(i) == item) {
		items.removeElementAt(i);
		break;
	    }
	}
	scrollBar.setRange(items.size() * (Menu.lineHeight), 
		Menu.visibleCount * (Menu.lineHeight)); 
    }
    
    
    // Handles a key press on the menu; returns true if the key was consumed.
    
    public final boolean handleKey(int type, DisplayListener bar, Canvas canvas) {
	boolean handled = false;
	
	// an expanded sub-menu gets the key first
	if (items.size() != 0 && (items.elementAt(selectedIndex) instanceof ExpandableMenu)) {
	    if (((ExpandableMenu) items.elementAt(selectedIndex)).expanded) {
		return ((ExpandableMenu) items.elementAt(selectedIndex)).handleKey(type, bar, canvas);
	    }
	}
	
	switch (type) {
	    case Canvas.KEY_POUND:
		bar.onEvent(11, type);
		handled = true;
		break;
	    case Canvas.KEY_STAR:
		bar.onEvent(10, type);
		handled = true;
		break;
	}
	
	if (handled) {
	    // nothing more to do once the key was passed on.
	}
	// virtual key codes.
	else {
	    switch (type) {
		case Integer.MIN_VALUE:
		    // jump to the last visible item
		    if (expanded) {
			// Assumes topIndex + visibleCount does not go past the list; selectedIndex lands on
			// the last visible row.
			selectedIndex = topIndex + Math.min(items.size(), Menu.visibleCount) - 1;
			return true;
		    } else {
			return false;
		    }
		    
		case -2:
		    // move down, wrapping to the top
		    if (expanded) {
			// Scrolls one row when moving down from the bottom visible row. Wrapping past the end
			// resets both indexes to the top.
			if (selectedIndex == topIndex + Menu.visibleCount - 1) {
			    topIndex++;
			}
			
			selectedIndex++;
			if (selectedIndex >= items.size()) {
			    selectedIndex = 0;
			    topIndex = 0;
			}
			return true;
		    }
		    return false;
		    
		case -1:
		    // move up, wrapping to the bottom
		    if (expanded) {
			// When the list wraps to the bottom, topIndex is set so the last item sits on the
			// bottom row. For example, 10 items with 6 visible give topIndex 4.
			if (selectedIndex == topIndex) {
			    topIndex--;
			}
			
			selectedIndex--;
			if (selectedIndex < 0) {
			    selectedIndex = items.size() - 1;
			    topIndex = Math.max(0, selectedIndex - Menu.visibleCount + 1);  
			}
			return true;
		    }
		    return false;
		    
		case -6:
		    if (expanded) {
			if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
			    ((ExpandableMenu) items.elementAt(selectedIndex)).expanded = true;
			} else {
			    bar.onScreenChanged((Command2) items.elementAt(selectedIndex), canvas);
				if (canvas instanceof BaseCanvas) {
				    ((BaseCanvas) canvas).menu.collapse();
				}
			}
			return true;
		    }
		    // On a collapsed menu with exactly one item, this key runs that item directly instead
		    // of expanding the menu.
		    handled = items.size() == 1;
		    if (handled) {
			bar.onScreenChanged((Command2) items.elementAt(0), canvas);
		    } else {
			expanded = !expanded;
		    }
		    break;
		    
		case -5:
		    if (expanded) {
			if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
			    ((ExpandableMenu) items.elementAt(selectedIndex)).expanded = true;
			    bar.onScreenChanged((Command2) items.elementAt(selectedIndex), canvas);
			}
			else {
			    bar.onScreenChanged((Command2) items.elementAt(selectedIndex), canvas);
			    if (canvas instanceof BaseCanvas) {
				((BaseCanvas) canvas).menu.collapse();
			    }
			}
		    } else {
			return false;
		    }
		    break;
		    
		case -7:
		    if (expanded) {
			expanded = false;
			selectedIndex = 0;
			topIndex = 0;
		    } else {
			if (backItem != null) {
			    bar.onScreenChanged(backItem, canvas);
			}
		    }
		    // Returns false even after collapsing, so the caller still sees this key as not
		    // consumed.
		    return false;
		    
		case -4:
		    if (expanded) {
			if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
			    ((ExpandableMenu) items.elementAt(selectedIndex)).expanded = true;
			    bar.onScreenChanged((Command2) items.elementAt(selectedIndex), canvas);
			}
		    }
		    else {
			bar.onScreenChanged(BaseCanvas.cmdHelp, canvas);
			return false;
		    }
		    break;

		case -3:
		    if (expanded) {
			expanded = false;
			canvas.repaint();
		    }
		    else {
			bar.onScreenChanged(BaseCanvas.cmdOptions, canvas);
			return false;
		    }
		    break;
		    
		case Integer.MAX_VALUE:
		    // jump to the first visible item
		    if (expanded) {
			selectedIndex = topIndex;
		    }
		    else {
			return false;
		    }
		    break;
		    
		default:
		    return false;
	    }
		
	}
	return true;
    }
    
    /** Collapses all submenus recursively, including self. */

    public final void collapseAll() {
	// starting self
	selectedIndex = 0;
	topIndex = 0;
	expanded = false;
	
	// Recursion reaches nested sub-menus at any depth, so nothing stays expanded under a collapsed
	// parent.
	for (int i = 0; i < items.size(); i++) {
	    if (items.elementAt(i) instanceof ExpandableMenu) {
		((ExpandableMenu) items.elementAt(i)).collapseAll();
	    }
	}
    }

    // Draws the expanded menu, and an expanded sub-menu beside it, at the given position.
    
     private ScrollBar scrollBar = new ScrollBar(null, this);
     
    public final void paintMenu(Graphics g, int x, int y) {
	if (expanded && items.size() > 0) {
	    boolean isSubExpanded = false;
	    ExpandableMenu subItem = null;
	    if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
		subItem = (ExpandableMenu) items.elementAt(selectedIndex);
		if (subItem.expanded) 
		    isSubExpanded = true;
	    }
	    
	    int menuHeight = computeHeight();
	    int menuWidth = computeWidth();
	    
	    // choose whether the menu is drawn upwards from y
	    boolean isUpwards = !(-2 * y > MainCanvas.contentHeight);
	    
	    if (isUpwards) {
		y = Math.max(y - menuHeight, -MainCanvas.contentHeight);
	    }
	    else {
		y = Math.min(y, -menuHeight);
	    }
	    // keep the menu inside the screen width
	    x = Math.min(x, MainCanvas.contentWidth - menuWidth);
	    
	    if (isSubExpanded) {
		g.setColor(Colors.scaleBrightness(Colors.headerColor, 200));
	    } else {
		g.setColor(Colors.headerColor);
	    }
	    
	    // menu background and border
	    g.fillRect(x, y, menuWidth, menuHeight);
	    g.setColor(Colors.disabledColor);
	    g.drawLine(x, y - 1, x + menuWidth - 1, y - 1); // top line
	    g.drawLine(x, y, x + menuWidth - 1, y); // top line
	    g.drawLine(x + menuWidth - 1, y, x + menuWidth - 1, y + menuHeight);
	    g.drawLine(x + menuWidth, y, x + menuWidth, y + menuHeight);
	    g.drawLine(x, y + menuHeight, x + menuWidth - 1, y + menuHeight);
	    g.drawLine(x, y + menuHeight + 1, x + menuWidth - 1, y + menuHeight + 1);
	    g.drawLine(x, y, x, y + menuHeight);
	    g.drawLine(x - 1, y, x - 1, y + menuHeight);
	    
	    g.setFont(MainCanvas.mediumBoldFont);
	    if (items.size() > Menu.visibleCount) {
		scrollBar.setPosition(topIndex * Menu.lineHeight);
		scrollBar.setSize(MainCanvas.margin, menuHeight - 1);
		g.translate(x + menuWidth - MainCanvas.margin - 1, y + 1);
		scrollBar.paint(g);
		g.translate(-(x + menuWidth - MainCanvas.margin - 1), - y -1);
	    } 
	      
	    int i = topIndex;
	    // main loop for putting little arrows and labels.
	    while (i < topIndex + Math.min(items.size() - topIndex, Menu.visibleCount)) {
		int iconColor = 0x165A99;
		
		if (i == selectedIndex) {
		    if (items.size() > Menu.visibleCount) {
			// The + menuHeight and - menuHeight cancel out, so each row is drawn at y + 4 + row *
			// lineHeight.
			WidgetPainter.fillCapsule(g, x + 2, y + menuHeight + (i - topIndex) * Menu.lineHeight + 4 - menuHeight, 
			menuWidth - 4 - MainCanvas.margin, Menu.lineHeight);
		    }
		    else {
			WidgetPainter.fillCapsule(g, x + 2, y + menuHeight + (i - topIndex) * Menu.lineHeight + 4 - menuHeight, 
			menuWidth - 4, Menu.lineHeight);
		    }
		    iconColor = 0xffffff;
		    g.setColor(Colors.lightTextColor);
		} else {
		    if (isSubExpanded) {
			g.setColor(Colors.scaleBrightness(Colors.disabledColor, 200));
		    } else {
			g.setColor(Colors.disabledColor);
		    }
		}
		
		 if (items.elementAt(i) instanceof ExpandableMenu) {
		     g.drawString(((ExpandableMenu) items.elementAt(i)).label, x + 4, y + menuHeight + 
			     (i - topIndex) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);
		     if (items.size() > Menu.visibleCount) {
			WidgetPainter.drawTriangle(g, x + menuWidth - ICON_SIZE - MainCanvas.margin, 
			    y + menuHeight + (i - topIndex) * Menu.lineHeight + 4 - menuHeight + ((Menu.lineHeight - ICON_SIZE)/ 2), 
			    ICON_SIZE,
			    iconColor);
		}
		     else {
			WidgetPainter.drawTriangle(g, x + menuWidth - ICON_SIZE, 
				y + menuHeight + (i - topIndex) * Menu.lineHeight + 4 - menuHeight + ((Menu.lineHeight - ICON_SIZE)/ 2), 
				ICON_SIZE,
				iconColor);
		    }				
		}
		else {
		    g.drawString(((Command2) items.elementAt(i)).label,
			x + 4, y + menuHeight + (i - topIndex) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);
		    if (((Command2) items.elementAt(i)).shortLabel != null) {
			if (items.size() > Menu.visibleCount) {
			    g.drawString(((Command2) items.elementAt(i)).shortLabel,
				x + menuWidth - MainCanvas.mediumBoldFont.stringWidth(((Command2) items.elementAt(i)).shortLabel) - 4 - MainCanvas.margin,
				y + menuHeight + (i - topIndex) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);
			}
			else {
			    g.drawString(((Command2) items.elementAt(i)).shortLabel,
				x + menuWidth - MainCanvas.mediumBoldFont.stringWidth(((Command2) items.elementAt(i)).shortLabel) - 4,
				y + menuHeight + (i - topIndex) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);
			}
		    }
		}
		i++;
	    }
	
	    if (isSubExpanded) {
		// The expanded sub-menu is drawn beside this one, overlapping its right edge by half a row
		// and lined up with the selected row.
		subItem.paintMenu(g, x + menuWidth - Menu.lineHeight / 2,
		y + (selectedIndex - topIndex) * Menu.lineHeight + Menu.lineHeight / 2 + 4);
	    }
	} 
    }
    
}
