package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A horizontal text menu bar.
 */
public final class Menu implements Focusable {

    // How many items to display at any one time (to fill screen)
    public static int visibleCount;
    // Height of one menu line.
    public static final int lineHeight = MainCanvas.mediumBoldFont.getHeight();
    // Marks the Canvas this bar is active upon.

    public Canvas canvas;
    // Where to forward navigation events.

    public DisplayListener listener;
    // Vector will contains all commandItems that should be displayed.

    public Vector items;

    // Index of the first visible item.
    private int scrollOffset;

    // Index of the currently highlighted (selected) item.
    private int selectedIndex;

    // Whether this menu is currently expanded.
    public boolean expanded;

    public Command2 defaultCommand;
    private ScrollBar scrollBar;

    /**
     * Create a menu for the given canvas.
     */
    public Menu(Canvas canvas) {
        this.canvas = canvas;
        scrollBar = new ScrollBar(null, this);
        // Rows shown at once fill two thirds of the canvas height, e.g. 320 / 15-pixel lines gives
        // 640 / 45 = 14.
        Menu.visibleCount = 2 * canvas.getHeight() / (3 * lineHeight);
        // The constructed submenu is not kept.
        new ExpandableMenu("COMMANDS", 10);
        items = new Vector(0, 1);

        selectedIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Add a command to this menu.
     *
     * @param item Command to be added.
     */
    public final void addCommand(Command2 item) {

        // Commands of type 2 become the default command.
        if (item.type == 2) {
            defaultCommand = item;
            return;
        }

        // Don't add two of the same command. Comparison is done by reference for speed.
        Command2 existingItem;

        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            existingItem = (Command2) e.nextElement();

            if (existingItem == item) {
                return;
            }
        }

        // Now, add the command.
        if (!items.isEmpty()) {
            int position = -1;

            // Scans from the end so the new item lands after the last one with priority not above
            // its own.
            for (position = items.size() - 1; position >= 0; --position) {
                Command2 other = (Command2) items.elementAt(position);

                if (other.priority <= item.priority) {
                    items.insertElementAt(item, position + 1);
                    break;
                }
            }

            // No existing item had a priority at or below this one, so it goes first.
            if (position < 0) {
                items.insertElementAt(item, 0);
            }
        } else {
            items.insertElementAt(item, 0);
        }

        // Scroll range is in pixels: all rows against the visible rows.
        scrollBar.setRange(items.size() * lineHeight, Menu.visibleCount * lineHeight);
    }

    /**
     * Remove a command from this bar.
     */
    public final void removeCommand(Command2 item) {
        // The default command is cleared by reference; it is never also in items.
        if (item == defaultCommand) {
            defaultCommand = null;
            return;
        }

        for (int i = 0; i < items.size(); ++i) {
            Command2 candidate = (Command2) items.elementAt(i);

            if (candidate == item) {
                items.removeElementAt(i);
                break;
            }
        }

        if (selectedIndex >= items.size()) {
            selectedIndex = Math.max(0, items.size() - 1);
            scrollOffset = Math.min(scrollOffset, selectedIndex);
        }

        scrollBar.setRange(items.size() * lineHeight, Menu.visibleCount * lineHeight);
    }

    /**
     * Delete all commands from this menu and reset the default one.
     */
    public final void clearCommands() {
        items.removeAllElements();
        defaultCommand = null;
        scrollBar.setRange(items.size() * lineHeight, Menu.visibleCount * lineHeight);
    }

    /**
     * Compute maximum horizontal pixels used in this menu if expanded.
     *
     * @return Width of menu window.
     */
    private int computeWidth() {
        int width = 0;

        for (int i = 0; i < items.size(); i++) {
            Command2 ci = (Command2) items.elementAt(i);

            int shortLabelPixelWidth = MainCanvas.mediumBoldFont.stringWidth(ci.label);

            if (ci.enabled) {
                // Add shortcut width.
                if (ci.shortLabel != null) {
                    width = Math.max(width, shortLabelPixelWidth + MainCanvas.mediumBoldFont.stringWidth(ci.shortLabel));
                } else {
                    width = Math.max(width, shortLabelPixelWidth);
                }
            } else {
                // Disabled items reserve icon width instead of shortcut width.
                width = Math.max(width, shortLabelPixelWidth + ExpandableMenu.ICON_SIZE);
            }
        }

        width += 8;

        // for menu items that have a scroll bar, add the size of the scroll bar
        if (items.size() > Menu.visibleCount) {
            width += MainCanvas.margin;
        }

        return width;
    }

    /**
     * Compute maximum vertical pixels used in this menu if expanded.
     *
     * @return Height of menu window, excluding title bar.
     */
    public final int computeHeight() {
        // Height covers at most visibleCount rows, whatever the item count.
        int numItems = Math.min(items.size(), Menu.visibleCount);

        // Items plus 8 pixels of padding.
        return (Menu.lineHeight * numItems) + 8;
    }

    /**
     * Draw the title bar of the menu and, if expanded, the items above it.
     *
     * @param g Graphics context to draw in.
     */
    public final void paintMenu(Graphics g, int y, int height) {
        // draw the proper buttons on the title
        if (expanded && items.size() > 1) {
            WidgetPainter.drawTitledHeader(g, y, height, ExpandableMenu.ROW_HEIGHT, "Select", "Cancel");
        } else {
            String leftButton = null;
            String title = "Menu";

            if (defaultCommand != null) {
                leftButton = defaultCommand.label;
            }

            if (items.size() == 1) {
                Command2 firstCommand = (Command2) items.elementAt(0);
                title = firstCommand.label;
            } else if (items.isEmpty()) {
                title = null;
            }


            WidgetPainter.drawTitledHeader(g, y, height, ExpandableMenu.ROW_HEIGHT, title, leftButton);
        }

        // Now draw all items.
        g.translate(0, height - ExpandableMenu.ROW_HEIGHT);
        paintItems(g);
        g.translate(0, -(height - ExpandableMenu.ROW_HEIGHT));
    }

    /**
     * Draw all the items (above the title bar).
     *
     * @param g Graphics context to draw on.
     */
    private void paintItems(Graphics g) {
        // The rows and the title bar share this condition, so title and list stay in step.
        if (!expanded || (items.size() <= 1)) {
            return;
        }


        int rect = 0;
        ExpandableMenu ci = null;
        int menuHeight = computeHeight();

        // the width of the menu: the width of the largest string to display,
        // plus the width of its shortLabel if it has one
        int menuWidth = computeWidth();

        // this is where it finds out if the scroll bar is needed
        // and makes sure that the selected item is always visible
        if (items.size() > Menu.visibleCount) {
            // check if we are going off the end
            if (selectedIndex > (scrollOffset + Menu.visibleCount - 1)) {
                scrollOffset = selectedIndex - Menu.visibleCount + 1;
            } else if (selectedIndex < scrollOffset) {
                // or coming off the beginning.
                scrollOffset = selectedIndex;
            }
        }

        // Step 1: Fill the menu background and draw its border.
        // If the selected item is an open submenu, dim the whole menu.
        if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
            ci = (ExpandableMenu) items.elementAt(selectedIndex);
            rect = (ci.expanded) ? 1 : 0;
        }

        // if the selected submenu is open
        if (rect != 0) {
            g.setColor(Colors.scaleBrightness(Colors.headerColor, 200));
        } else {
            g.setColor(Colors.headerColor);
        }

        g.fillRect(0, -menuHeight, menuWidth, menuHeight);
        g.setColor(Colors.disabledColor);
        g.drawLine(0, -menuHeight, menuWidth - 1, -menuHeight);
        g.drawLine(menuWidth - 1, -menuHeight, menuWidth - 1, 0);
        g.drawLine(0, 0, menuWidth - 1, 0);
        g.drawLine(0, -menuHeight, 0, 0);

        // set the font
        g.setFont(MainCanvas.mediumBoldFont);

        // draw the scroll bar
        if (items.size() > Menu.visibleCount) {
            scrollBar.setPosition(scrollOffset * Menu.lineHeight);
            scrollBar.setSize(MainCanvas.margin, menuHeight - 1);

            // Scroll bar is placed flush to the right inner edge, one pixel inside the border.
            g.translate(menuWidth - MainCanvas.margin - 1, -menuHeight + 1);
            scrollBar.paint(g);
            g.translate(-(menuWidth - MainCanvas.margin - 1), menuHeight - 1);
        }

        // Step 2: Draw each subcommand, one per line.
        for (int i = scrollOffset; i < scrollOffset + Math.min(items.size() - scrollOffset, Menu.visibleCount); i++) {
            // colour of the submenu arrow
            int iconColour;

            // If this is the selected command, draw it in reverse.
            if (i == selectedIndex) {
                // If the scrollBar is shown then subtract the width of the scroll bar
                // from the width of the selection rectangle
                if (items.size() > Menu.visibleCount) {
                    WidgetPainter.fillCapsule(g, 2, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight, menuWidth - 4 - MainCanvas.margin, Menu.lineHeight);
                } else {
                    WidgetPainter.fillCapsule(g, 2, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight, menuWidth - 4, Menu.lineHeight);
                }

                iconColour = 0xffffff;
                g.setColor(Colors.lightTextColor);
            } else {
                iconColour = 0x165a99;

                if (rect != 0) {
                    g.setColor(Colors.scaleBrightness(Colors.disabledColor, 200));
                } else {
                    g.setColor(Colors.disabledColor);
                }
            }

            // check which text type it is, a sub menu or a command
            if (items.elementAt(i) instanceof ExpandableMenu) {
                // display the label of the menu item
                g.drawString(((ExpandableMenu) items.elementAt(i)).label, 4, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);


                // draw the submenu arrow, left of the scroll bar if there is one
                if (items.size() > Menu.visibleCount) {
                    WidgetPainter.drawTriangle(g, menuWidth - ExpandableMenu.ICON_SIZE - MainCanvas.margin, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight + ((Menu.lineHeight - ExpandableMenu.ICON_SIZE) / 2), ExpandableMenu.ICON_SIZE, iconColour);
                } else {
                    WidgetPainter.drawTriangle(g, menuWidth - ExpandableMenu.ICON_SIZE, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight + ((Menu.lineHeight - ExpandableMenu.ICON_SIZE) / 2), ExpandableMenu.ICON_SIZE, iconColour);
                }
            } else {
                // Otherwise, its a command
                g.drawString(((Command2) items.elementAt(i)).label, 4, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);

                // If there's a shortcut for this command, draw it on the right.
                if (((Command2) items.elementAt(i)).shortLabel != null) {
                    if (items.size() > Menu.visibleCount) {
                        g.drawString(((Command2) items.elementAt(i)).shortLabel, menuWidth - MainCanvas.mediumBoldFont.stringWidth(((Command2) items.elementAt(i)).shortLabel) - 4 - MainCanvas.margin, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(((Command2) items.elementAt(i)).shortLabel, menuWidth - MainCanvas.mediumBoldFont.stringWidth(((Command2) items.elementAt(i)).shortLabel) - 4, (i - scrollOffset) * Menu.lineHeight + 4 - menuHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

        }

        //Step 3: If currently selected item has an open submenu, draw it over all others.
        if (rect != 0) {
            // The open submenu is anchored at half a line in from the right edge, level with the
            // middle of the selected row.
            ci.paintMenu(g, menuWidth - Menu.lineHeight / 2, -menuHeight + ((selectedIndex - scrollOffset) * Menu.lineHeight) + (Menu.lineHeight / 2) + 4);
        }

    }

    /**
     * Compute maximum vertical space required by the title bar.
     */

    public static int getBarHeight() {
        return ExpandableMenu.ROW_HEIGHT;
    }

    public final void hide() {
        collapse();
    }

    /**
     * Force this menu to minimize and reset its position.
     * Good for dismissing children, and ensuring sanity on Canvas repaint.
     */
    public final void collapse() {
        // Every collapse reopens the menu at the top, with any open submenus closed.
        selectedIndex = 0;
        scrollOffset = 0;
        expanded = false;

        // Dismiss all of this menu's children, if any.
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof ExpandableMenu) {
                ExpandableMenu ci = (ExpandableMenu) items.elementAt(i);
                ci.collapseAll();
            }
        }
    }

    /**
     * Process a keypress on the current form.
     *
     * @param key raw key code
     * @return whether the key was consumed.
     */
    public final boolean keyPressed(int key) {
        boolean ret = processKey(key, listener, canvas);

        // Always repaints, even when the key was not consumed.
        canvas.repaint();

        return ret;
    }

    private boolean processKey(int key, DisplayListener listener, Canvas screen) {
        boolean keyConsumed = false;

        // If a submenu has been both entered and opened, it gets all the key events by default.
        if (items.size() != 0 && (items.elementAt(selectedIndex) instanceof ExpandableMenu) && (((ExpandableMenu) items.elementAt(selectedIndex)).expanded)) {
            if (key == -5) {
                listener.onScreenChanged((Command2) items.elementAt(selectedIndex), screen);
            }

            return ((ExpandableMenu) items.elementAt(selectedIndex)).handleKey(key, listener, screen);
        }

        // '*' and '#' are forwarded to the listener as events.
        switch (key) {
            case MainCanvas.KEY_STAR: {
                listener.onEvent(10, key);
                keyConsumed = true;
                break;
            }
            case MainCanvas.KEY_POUND: {
                listener.onEvent(11, key);
                keyConsumed = true;
                break;
            }
        }

        // something was done with the event...
        if (keyConsumed) {
            return true;
        }

        // otherwise lets deal with it
        switch (key) {
            case -2: {
                // move the selection down, wrapping to the top
                if (expanded) {
                    // Moving past the last visible row scrolls by one; moving past the end wraps
                    // to the top.
                    if (selectedIndex == scrollOffset + Menu.visibleCount - 1) {
                        scrollOffset++;
                    }

                    selectedIndex++;

                    if (selectedIndex >= items.size()) {
                        selectedIndex = 0;
                        scrollOffset = 0;
                    }

                    keyConsumed = true;
                }

                break;
            }
            case -1: {
                // move the selection up, wrapping to the bottom
                if (expanded) {
                    // scrollOffset may briefly go to -1 at the top; the wrap below resets it.
                    if (selectedIndex == scrollOffset) {
                        scrollOffset--;
                    }

                    selectedIndex--;

                    if (selectedIndex < 0) {
                        selectedIndex = items.size() - 1;
                        // Wrapping to the last item scrolls so it is the bottom visible row.
                        scrollOffset = Math.max(0, selectedIndex - Menu.visibleCount + 1);
                    }

                    keyConsumed = true;
                }
                break;
            }
            case -6: {
                if (items.size() > 0) {
                    // Expand the selected item, which might have children itself.
                    if (expanded) {
                        if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
                            ((ExpandableMenu) items.elementAt(selectedIndex)).expanded = true;
                        } else {
                            listener.onScreenChanged((Command2) items.elementAt(selectedIndex), screen);

                            if (screen instanceof BaseCanvas) {
                                ((BaseCanvas) screen).menu.collapse();
                            }
                        }

                        keyConsumed = true;
                    } else {
                        // A single item acts at once instead of opening a one-row list.
                        if (items.size() == 1) {
                            listener.onScreenChanged((Command2) items.elementAt(0), screen);
                            keyConsumed = true;
                        } else {
                            expanded = !expanded;
                            keyConsumed = true;
                        }
                    }

                    break;
                }

                break;
            }
            case -5: {
                if (expanded) {
                    // Expand the selected item, which might have children itself.
                    if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
                        ((ExpandableMenu) items.elementAt(selectedIndex)).expanded = true;

                        listener.onScreenChanged((Command2) items.elementAt(selectedIndex), screen);
                    } else {
                        listener.onScreenChanged((Command2) items.elementAt(selectedIndex), screen);

                        if (screen instanceof BaseCanvas) {
                            ((BaseCanvas) screen).menu.collapse();
                        }
                    }

                    keyConsumed = true;
                }

                break;
            }
            case -7: {
                if (expanded) {
                    // Closing always returns to the top so the menu reopens there.
                    expanded = false;

                    // and reset the scrollOffset
                    // so that it always opens at the top of a list
                    selectedIndex = 0;
                    scrollOffset = 0;
                } else if (defaultCommand != null) {
                    // Else this is the same as selecting the default command.
                    listener.onScreenChanged(defaultCommand, screen);
                }

                break;
            }
            case -4: {
                if (expanded) {
                    // Expand the selected item if it is a submenu.
                    if (items.elementAt(selectedIndex) instanceof ExpandableMenu) {
                        ((ExpandableMenu) items.elementAt(selectedIndex)).expanded = true;

                        listener.onScreenChanged((Command2) items.elementAt(selectedIndex), screen);
                    }

                    keyConsumed = true;
                } else {
                    // With the menu closed, this key becomes the options command and -3 becomes
                    // back.
                    listener.onScreenChanged(BaseCanvas.cmdOptions, screen);
                }

                break;
            }
            case -3: {
                if (expanded) {
                    keyConsumed = true;
                } else {
                    listener.onScreenChanged(BaseCanvas.cmdBack, screen);
                }

                break;
            }
            // The extreme int values are not real key codes; they jump to the last or first
            // visible row.
            case Integer.MIN_VALUE: {
                // select the last visible item
                if (expanded) {
                    // With fewer items than rows this reaches the last item; otherwise it can pass
                    // the list end when scrolled.
                    selectedIndex = scrollOffset + Math.min(items.size(), Menu.visibleCount) - 1;

                    keyConsumed = true;
                }

                break;
            }
            case Integer.MAX_VALUE: {
                // select the first visible item
                if (expanded) {
                    selectedIndex = scrollOffset;

                    keyConsumed = true;
                }

                break;
            }
        }

        return keyConsumed;
    }
}
