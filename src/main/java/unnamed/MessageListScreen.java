/*
 * Draws a scrollable list of Place rows from the controller's friends list, or its filtered list.
 * An optional greeting banner and hint strip sit above the list, with a scroll indicator, the
 * popup menu and a clock in the soft key bar. paintItems walks the current window of rows and
 * records selectedY, contentHeight, visibleCount, the first and last painted rows and anchorY as
 * it goes. The key handlers read those values, so selection and paging start from what the last
 * paint measured. refresh flips blink flags and repaints when pending rows blink or the shown time
 * changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageListScreen extends HighlightCanvas implements Refreshable {

	/**
	 * Gap of one third of the plain font height, used both below each row and between a row's icon
	 * and its label.
	 */
	public static final int bandHeight = (StartupCanvas.plainFont.getHeight() / 3);
	private MainController app;
	private FriendsController messages;
	private Place currentItem;
	/**
	 * Absolute index into the friends or filtered vector, not relative to the window start;
	 * navigation subtracts pageLimit - 250 before wrapping and adds it back after.
	 */
	public int selectedIndex2;
	/**
	 * Top of the selected row in content pixels; paint sets it whenever it reaches the selected
	 * row, and the navigation methods move it by row heights between paints.
	 */
	private int selectedY;
	/**
	 * Height of the list viewport: barY - 3, less the banner and hint heights while they are
	 * shown.
	 */
	private int visibleHeight;
        /**
         * Total pixel height of the window's rows as measured by the last paint, including the
         * selected row's note and padding.
         */
        private int contentHeight;
	/**
	 * Pixel offset of the viewport into the content; paint raises negative values to 0.
	 */
	private int scrollOffset2;
	public boolean showingBanner;
	public boolean showingHint = false;
	private TextItem hintLabel;
	public boolean highlightMode = true;
	private Vector wrappedLines;
	private Place lastItem = null;
        private Place firstVisibleItem = null;
	/**
	 * Content offset of the last painted row, taken before its own height is added; restoreAnchor
	 * scrolls to it so that row becomes the top.
	 */
	private int anchorY = 0;
	/**
	 * Set by refresh when highlightMode was flipped during loading, as modelChanged is when the
	 * displayed time changed; either one forces a repaint.
	 */
	private boolean toggled = false;
	private boolean modelChanged = false;
	/**
	 * Number of rows in the last painted window, counted whether or not they fell inside the
	 * viewport; selection wraps modulo this value, and zero disables navigation.
	 */
	public int visibleCount = 0;

	public MessageListScreen(MainController nearbyApp) {
            app = nearbyApp;

            messages = app.navigator;
            selectedIndex2 = 0;
            scrollOffset2 = 0;
            selectedY = 0;
            contentHeight = 0;
            // The 3 px below barY stay clear; paint recomputes this height whenever a banner or
            // hint is shown.
            visibleHeight = barY-3;
            showingBanner = false;
	}

	public final void paintItems(Graphics g) {

            setFullScreenMode(true);

            resetOrigin(g);
            paintTitle(g);

            int yOffset = 0;
            int drawnHeight = 0;
            int skippedHeight = 0;

            int bannerHeight = 0;
            int drawnCount = 0;

            visibleCount = 0;
            lastItem = null;
            firstVisibleItem = null;

            // Moves the origin just below the title bar; later translates are undone step by step
            // before the menu and clock are drawn.
            g.translate(0, barHeight + 1);

            // The banner gets a filled strip and is inset 3 px right and 1 px down; the net
            // vertical shift is banner.height + 3, the amount undone after the scroll bar.
            if (showingBanner) {
                    visibleHeight = barY-3 - banner.height;

                    g.setColor(ColorThemes.listColor);
                    g.fillRect(1, 1, StartupCanvas.screenWidth-2, banner.height);

                    g.translate(3, 1);
                    banner.paint(g);
                    g.translate(-3, banner.height+2);

                    bannerHeight = banner.height;
            }

            if (showingHint) {

                    if (hintLabel == null) {
                            hintLabel = new TextItem("Press # for main list", 0, 100, StartupCanvas.smallFont);
                    }

                    // Recomputed from barY on each paint so the viewport shrinks by both strips;
                    // bannerHeight is then reused to hold only the hint height for the clip below.
                    visibleHeight = barY-3 - bannerHeight - hintLabel.height;

                    g.setColor(ColorThemes.listColor);
                    g.fillRect(1, 1, StartupCanvas.screenWidth-2, hintLabel.height);

                    g.translate(3, 1);
                    hintLabel.paint(g);
                    g.translate(-3, hintLabel.height+2);

                    bannerHeight = hintLabel.height;
            }

            g.setClip(0, 0, getScreenWidth(), visibleHeight + bannerHeight + 3);

            int selectedHeight = 0;
            int unDrawnHeight = 0;

            if (scrollOffset2 < 0) {
                    scrollOffset2 = 0;
            }

            // Shifting by -scrollOffset2 lets rows be drawn at their content offsets; the extra
            // (5, 3) is the list's left and top inset.
            g.translate(0, -scrollOffset2);
            g.translate(5, 3);

            int numItems = 0;

            // The unfiltered window runs from pageLimit - 250 up to pageLimit, so it spans at most
            // 250 rows. Example: pageLimit 300 with 420 friends lays out rows 50 to 299.
            if (messages.filtering) {
		numItems = messages.filteredFriends.size();
            } else {
		numItems = app.navigator.friends.size();

		if(numItems > messages.pageLimit) {
                    numItems = messages.pageLimit;
                }
            }

            for (int i=messages.pageLimit-250; i<numItems; i++) {

                visibleCount++;

                if (messages.filtering) {
                    currentItem = (Place)app.navigator.filteredFriends.elementAt(i);
                } else {
                    currentItem = (Place)app.navigator.friends.elementAt(i);
                }
                
                // The selection background is drawn before the row so the label sits on it. It
                // covers the label, the note plus a 3 px gap, and 6 px padding. The 3 px shift
                // here is balanced later through drawnHeight or selectedExtra.
                if (i == selectedIndex2) {
                    g.translate(0, 3);
                    ShapeDrawer.drawProgressBar(g, -2, -3, getTextWidth(), currentItem.locationLabel.height + (currentItem.note==null?0:currentItem.note.height+3) + 6);
                    // Records the row's content offset so the key handlers start from the painted
                    // position.
                    selectedY = yOffset;
                }

                // Same rule as itemHeight(Place): the taller of the port icon and the label.
                int itemHeight = Math.max(IconFactory.getImage(currentItem.port).getHeight(), currentItem.locationLabel.height);

                // Paints only rows that overlap the viewport, with the top above its bottom edge
                // and the bottom below its top edge. Example: scrollOffset2 100, visibleHeight 200
                // and itemHeight 20 paint rows starting from 81 to 299.
                if (yOffset < scrollOffset2 + visibleHeight && yOffset > scrollOffset2 - itemHeight) {

                    drawnCount++;

                    if(drawnCount==1) firstVisibleItem = currentItem;
                    lastItem = currentItem;

                    // Port 13 rows use icons 14/13 and other pending rows use 28/12, chosen by
                    // highlightMode so pending rows blink as refresh flips it; non-pending rows
                    // use the icon numbered by their port.
                    if (currentItem.port != 13) {
                        if (currentItem.pending) {
                            g.drawImage(IconFactory.getImage(highlightMode?28:12), 0, 0, g.LEFT|g.TOP);
                        } else {
                            g.drawImage(IconFactory.getImage(currentItem.port), 0, 0, g.LEFT|g.TOP);
                        }
                    } else {
                        if (currentItem.pending) {
                            g.drawImage(IconFactory.getImage(highlightMode?14:13), 0, 0, g.LEFT|g.TOP);
                        } else {
                            g.drawImage(IconFactory.getImage(13), 0, 0, g.LEFT|g.TOP);
                        }
                    }

                    int iconRightMargin = bandHeight;
                    // The label offset uses the port icon's width even when a blink icon was
                    // drawn.
                    int x = IconFactory.getImage(currentItem.port).getWidth()+iconRightMargin;

                    g.translate(x, 0);

                    // In the selected row labels use linkColor, except a pending row in
                    // highlightMode, which drops to the default colour so it blinks. Only the
                    // selected row shows its note under the label.
                    if (i == selectedIndex2) {
                        if (currentItem.pending) {
                            if (highlightMode) {

                                currentItem.locationLabel.paint(g);

                                if (currentItem.note != null) {
                                    g.translate(0, currentItem.locationLabel.height+3);
                                    currentItem.note.paint(g);
                                    g.translate(0, -currentItem.locationLabel.height-3);
                                }
                            } else {

                                currentItem.locationLabel.paint(g, ColorThemes.linkColor);

                                if (currentItem.note != null) {
                                    g.translate(0, currentItem.locationLabel.height+3);
                                    currentItem.note.paint(g, ColorThemes.linkColor);
                                    g.translate(0, -currentItem.locationLabel.height-3);
                                }
                            }
                        } else {
                            currentItem.locationLabel.paint(g, ColorThemes.linkColor);

                            if (currentItem.note != null) {
                                g.translate(0, currentItem.locationLabel.height+3);
                                currentItem.note.paint(g, ColorThemes.linkColor);
                                g.translate(0, -currentItem.locationLabel.height-3);
                            }
                        }

                        // These shifts, 3 and note height + 3, plus the earlier 3 give the
                        // selection's extra height; yOffset and drawnHeight take note + 3 and 6 so
                        // layout and the later undo stay in step.
                        g.translate(0, 3);

                        if(currentItem.note != null) {
                                g.translate(0, currentItem.note.height+3);
                                yOffset += currentItem.note.height+3;
                                drawnHeight += currentItem.note.height+3;
                        }

                        yOffset += 6;
                        drawnHeight += 6;

                    } else {

                        // Unselected pending rows alternate between linkColor and the default
                        // colour with highlightMode; non-pending rows use linkColor only when the
                        // Place's highlighted flag is set.
                        if (currentItem.pending) {
                            if (highlightMode) {
                                currentItem.locationLabel.paint(g, ColorThemes.linkColor);
                            } else {
                                currentItem.locationLabel.paint(g);
                            }

                        } else {
                            if (currentItem.highlighted) {
                                currentItem.locationLabel.paint(g, ColorThemes.linkColor);
                            } else {
                                currentItem.locationLabel.paint(g);
                            }
                        }
                    }

                    g.translate(-x, 0);
                    g.translate(0, itemHeight + bandHeight);

                    // Taken before this row's height is added, so it holds the top of the last
                    // painted row.
                    anchorY = yOffset;
                    drawnHeight += itemHeight + bandHeight;
                }

                // Rows wholly above the viewport still advance the origin so later rows land at
                // their content offsets; rows below it need no shift because yOffset only grows
                // and nothing further is drawn.
                if (yOffset <= scrollOffset2 - itemHeight) {
                    skippedHeight += itemHeight + bandHeight;
                    g.translate(0, itemHeight + bandHeight);
                }

                // A selected row that was not painted still takes its full height, 3 px shift included.
                if (i == selectedIndex2 && yOffset == selectedY) {
                    // The painted branch already raised yOffset by at least 6, so equality means
                    // the row was skipped; 3 is taken off the shift because the translate before
                    // the selection bar already added it.
                    int selectedExtra = (currentItem.note==null?0:currentItem.note.height+3) + 6;
                    g.translate(0, selectedExtra - 3);
                    skippedHeight += selectedExtra;
                    yOffset += selectedExtra;
                }

                yOffset += itemHeight + bandHeight;
            }

            // Undoes every row advance, drawn and skipped, leaving the origin at the list's inset
            // top.
            g.translate(0, -(drawnHeight + skippedHeight));

            // Sum over the window of each row height plus bandHeight, plus the selected row's
            // extra.
            contentHeight = yOffset;

            g.translate(-5, -3);
            g.translate(0, scrollOffset2);
            g.translate(0, -(barHeight + 1));

            // The indicator sits at the right edge inset by padding; it is moved down 1 px and
            // shortened by 3 px when a banner or hint takes space.
            int scrollBarX = StartupCanvas.screenWidth - StartupCanvas.padding;
            int scrollBarY = barHeight+1;
            int scrollBarHeight = visibleHeight-2+1;

            if (showingBanner || showingHint) {
                scrollBarY++;
                scrollBarHeight = scrollBarHeight - 3;
            }

            // draw the scroll bar
            ShapeDrawer.drawGradientBand(g, scrollBarX, scrollBarY, scrollBarHeight, scrollOffset2, contentHeight, visibleHeight + 6 + 3);

            // translate back the origin
            if (banner != null) g.translate(0,-banner.height-2-1);
            if (hintLabel != null) g.translate(0, -hintLabel.height-2-1);

            g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            menu.paintAt(g, getScreenWidth(), getScreenHeight());

            g.setColor(ColorThemes.lightTextColor);
            // The clock is centred horizontally and vertically within the soft key bar at the
            // bottom.
            g.drawString(TextUtils.currentTimeShort(), (getScreenWidth()/2), getScreenHeight() - ((PopupMenu.getBarHeight() + g.getFont().getHeight())/2), Graphics.TOP|Graphics.HCENTER);
	}

	/**
	 * Each call flips highlighted, which paint uses to blink the soft key label. The current short
	 * time goes into messages.backCommand. While loadingDepth is positive, highlightMode flips so
	 * pending rows blink. Otherwise the time is compared with localId and stored there when
	 * different. A repaint happens only when highlightEnabled is set or one of these changed, so
	 * with highlightEnabled off an idle screen repaints just when the time string changes.
	 */
	public final void refresh() {

            toggled = false;
            modelChanged = false;

            messages.backCommand = TextUtils.currentTimeShort();

            if(messages.loadingDepth>0) {
                    highlightMode = !highlightMode;
                    toggled = true;
            } else {
                    if(messages.localId.equals(messages.backCommand)) {

                    } else {
                            messages.localId = messages.backCommand;
                            modelChanged = true;
                    }
            }

            highlighted = !highlighted;

            if (highlightEnabled || toggled || modelChanged) {
                repaint();
            }
	}

	public final void paint(Graphics g) {
            paintBackground(g);
            paintItems(g);

            if (highlightEnabled && highlighted) {
                    paintSoftKeyLabel(g);
            }
	}

	/**
	 * Reports a selection move to the menu's listener, with this screen as source; called after
	 * each step of selectPrevious and selectNext.
	 */
	private void notifyChanged() {
            menu.listener.onEvent(ItemListCanvas.SELECTION_CHANGED, this);
	}

	/**
	 * Sends ITEM_SELECTED with this screen as source and then refreshes the menu, but only when a
	 * listener is attached.
	 */
	private void goBack() {
            if (menu.listener != null) {
                    menu.listener.onEvent(ItemListCanvas.ITEM_SELECTED, this);
                    refreshMenu();
            }
	}

        /**
         * Row height without gap or selection extra: the larger of the port icon height and the
         * label height, the same rule paint uses.
         */
        public static int itemHeight(Place item) {
            return Math.max(IconFactory.getImage(item.port).getHeight(), item.locationLabel.height);
        }

	/**
	 * Works in window-relative indices: it subtracts the window start pageLimit - 250, steps back
	 * modulo visibleCount, then adds the start back. Example: visibleCount 10 and relative index 0
	 * give (10 - 1) % 10 = 9, the last row. selectedY then drops by the new row's height, and the
	 * view scrolls up when the row goes above scrollOffset2.
	 */
	private void selectPrevious() {

            if (visibleCount > 0) {

                int numFillerRows = messages.pageLimit - 250;

                selectedIndex2 = selectedIndex2 - numFillerRows;
                selectedIndex2 = (visibleCount + --selectedIndex2) % visibleCount;

                // On wrap the selection moves to the content bottom, and scrollOffset2 is set so
                // that bottom plus the row's note ends at the viewport bottom.
                if (selectedIndex2 == (visibleCount - 1)) {
                    selectedY = contentHeight - bandHeight;
                    currentItem = (Place)messages.friends.elementAt(selectedIndex2 + numFillerRows);
                    scrollOffset2 = contentHeight + (currentItem.note==null?0:currentItem.note.height) - visibleHeight;
                }

                selectedIndex2 = selectedIndex2 + numFillerRows;

                currentItem = (Place)messages.friends.elementAt(selectedIndex2);
                selectedY = selectedY - itemHeight(currentItem);

                if (selectedY < scrollOffset2) {
                    scrollOffset2 = selectedY - bandHeight;
                }

                notifyChanged();
            }
	}

	/**
	 * The old row's height plus its 6 px selection padding and bandHeight moves selectedY down,
	 * unless the step wrapped to the window start, which resets selectedY and scroll to 0.
	 * Example: window start 50, visibleCount 10 and selectedIndex2 59 give relative 9, then 10 %
	 * 10 = 0, which maps back to 50.
	 */
	private void selectNext() {

            if (visibleCount > 0) {

                currentItem = (Place)messages.friends.elementAt(selectedIndex2);

                int numFillerRows = messages.pageLimit - 250;

                selectedIndex2 = selectedIndex2 - numFillerRows;
                // Moving down from the last row wraps to the first; the reset below fires on that
                // wrap.
                selectedIndex2 = ++selectedIndex2 % visibleCount;
                selectedIndex2 = selectedIndex2 + numFillerRows;

                if (selectedIndex2 == numFillerRows) {
                    selectedY = 0;
                    scrollOffset2 = 0;
                }

                if (selectedIndex2 != numFillerRows) selectedY += itemHeight(currentItem) + 6 + bandHeight;

                currentItem = (Place)messages.friends.elementAt(selectedIndex2);

                // When the new row is the last painted one and has a note, scrolling brings its
                // label, note and gaps fully into view; otherwise it scrolls just enough for row
                // and note to reach the viewport bottom plus 3 px.
                if (currentItem == lastItem && currentItem.note != null) {
                        if ((selectedY + itemHeight(currentItem) + currentItem.note.height + 3) > (scrollOffset2 + visibleHeight)) {
                                scrollOffset2 = selectedY + itemHeight(currentItem) + currentItem.note.height + 6 - visibleHeight;
                        }
                } else {
                        if ((selectedY + itemHeight(currentItem) + (currentItem.note==null?0:currentItem.note.height)) > (scrollOffset2 + visibleHeight)) {
                                scrollOffset2 = selectedY + itemHeight(currentItem) + (currentItem.note==null?0:currentItem.note.height) - visibleHeight + 3;
                        }
                }

                notifyChanged();
            }
	}

	/**
	 * Starts from the first painted row and walks back, taking each row height plus bandHeight
	 * from visibleHeight while the remainder stays positive. The first row that no longer fits
	 * becomes the selection, or row 0 if the walk passes the start. Scroll moves up one viewport
	 * height, and paint raises negative offsets to 0. selectedY is left for paint to recompute,
	 * and nothing happens if the first row's name is not found.
	 */
	private void pageUp() {

            if (visibleCount > 0) {

                int visibleRemaining = visibleHeight;
                int lastViewedIndex  = messages.indexOfFriend(firstVisibleItem.name, 1);
                Place currentItem;

                if(lastViewedIndex != -1) {
                    int i;
                    // walk back until the previous items fill one screen
                    for(i=lastViewedIndex; i>-1; i--) {
                        currentItem = (Place)messages.friends.elementAt(i);
                        if((visibleRemaining - (itemHeight(currentItem) + bandHeight)) > 0) {
                            visibleRemaining = visibleRemaining - (itemHeight(currentItem) + bandHeight);
                        } else {
                            break;
                        }
                    }

                    selectedIndex2 = (i > -1?i:0);

                    scrollOffset2 = scrollOffset2 - visibleHeight;
                    repaint();
                }

            }
	}

	/**
	 * Pages down: it selects the last painted row and scrolls so that row's top, recorded in
	 * anchorY, becomes the viewport top. An offset that would run past the end is capped at
	 * contentHeight - visibleHeight - 3. Example: anchorY 400, visibleHeight 200 and contentHeight
	 * 500 give 297. The selection keeps its index when the row's name is not found.
	 */
	private void restoreAnchor() {
            if (visibleCount > 0) {
                int position;
                if((position = messages.indexOfFriend(lastItem.name, 1)) != -1) selectedIndex2 = position;
                scrollOffset2 = anchorY;
                if((scrollOffset2 + visibleHeight) > contentHeight) {
                    scrollOffset2 = (contentHeight - visibleHeight) - 3;
                }
                repaint();
            }
	}

	/**
	 * The superclass gets the key first and consumes it by returning true. Otherwise -1 and -2
	 * step the selection up and down, -5 sends ITEM_SELECTED, -4 is ignored, and 1/W and 7/S page
	 * up and down.
	 */
	private void handleKeyAction(int keyCode) {

            if(super.handleKey(keyCode))
            return;

            switch (keyCode) {
                case -1:
                    selectPrevious();
                    repaint();
                    break;

                case -2:
                    selectNext();
                    repaint();
                    break;

                case -4:
                    break;

                case -5:
                    goBack();
                    break;

                case '1':
                case 'W':
                case 'w':
                    pageUp();
                    break;

                case '7':
                case 'S':
                case 's':
                    restoreAnchor();
                    break;
            }
	}

	public final void keyPressed(int key) {
            handleKeyAction(key);
	}

	/**
	 * Only -1 to -4 auto-repeat; -3 reaches handleKeyAction, where only the superclass can act on
	 * it.
	 */
	public final void keyRepeated(int key) {

            switch (key) {
                case -1:
                case -2:
                case -3:
                case -4: {
                    keyPressed(key);
                    break;
                }
            }
	}

        public final int getSelectedIndex() {
            return selectedIndex2;
        }

	/**
	 * Hides the hint strip, returns its height to the viewport and scrolls so the selected row's
	 * bottom meets visibleBottom(). The height is returned only if paint created the label.
	 */
	public final void moveUp() {

            showingHint = false;

            if(hintLabel != null) {
                visibleHeight = visibleHeight + hintLabel.height;
                hintLabel = null;
                scrollToSelection(true, 0);
            }
	}

	/**
	 * Builds the greeting banner as a FlowPanel, keeping lineWidth as the space left on the
	 * current line. Each item costs its width plus 5 px, and a break is inserted when the next
	 * phrase would not fit, after which lineWidth resets. Example: 200 px wide, "Hi " at 20 px and
	 * a 60 px name leave 200 - 25 - 65 = 110 px. It ends by shrinking visibleHeight by the banner
	 * height.
	 */
	public final void showBanner(String name, String when) {

            showingBanner = true;

            Font smallFont = StartupCanvas.smallFont;
            Font boldFont = StartupCanvas.boldSmallFont;

            int bannerWidth = getTextWidth();

            banner = new FlowPanel(bannerWidth);

            // A header bar as tall as icon 2 is drawn into an offscreen image and placed on its
            // own line at the banner top.
            Image barImage = Image.createImage(getTextWidth(), IconFactory.getImage(2).getHeight());
            Graphics g = barImage.getGraphics();
    
            ShapeDrawer.drawHeaderBar(g, 0, 0, getTextWidth());
    
            banner.addImage(barImage);
            banner.addLineBreak();

            String hi = "Hi ";
            TextItem component = new TextItem(hi, 0, 100, smallFont);
            banner.addItem(component);

            int lineWidth = bannerWidth - (component.width + 5);

            TextItem component2 = new TextItem(name.trim() + ". ", 0, 100, boldFont);
            banner.addItem(component2);

            lineWidth = lineWidth - (component2.width + 5);

            String when2 = "Your last known location was";

            if(lineWidth <= smallFont.stringWidth("Your")) {
                banner.addLineBreak();
                lineWidth = getTextWidth(); //reset the line width
            }

            // If the sentence wraps, only its first line stays on the current row; the rest is cut
            // by that line's length, trimmed and starts a new row.
            wrappedLines = TextUtils.wrapText(when2, lineWidth, smallFont);

            if (wrappedLines.size() > 1) {

                TextItem component3 = new TextItem((String)wrappedLines.elementAt(0), 0, 100, smallFont);
                banner.addItem(component3);

                banner.addLineBreak();

                lineWidth = getTextWidth(); //reset the line width

                when2 = when2.substring(((String)wrappedLines.elementAt(0)).length());

                TextItem component4 = new TextItem(when2.trim(), 0, 100, smallFont);
                banner.addItem(component4);

                lineWidth = lineWidth - (smallFont.stringWidth(when2.trim()) + 5);
            } else {
                TextItem component3 = new TextItem((String)wrappedLines.elementAt(0), 0, 100, smallFont);
                banner.addItem(component3);

                lineWidth = lineWidth - (smallFont.stringWidth((String)wrappedLines.elementAt(0)) + 5);
            }

            String whenText;

            // Both branches build the same text; only the line break and width reset differ.
            if(lineWidth < boldFont.stringWidth(" " + when + ".")) {
                lineWidth = getTextWidth(); //reset the line width
                banner.addLineBreak();

                whenText = " " + when.trim() + ".";
            } else {
                whenText = " " + when.trim() + ".";
            }

            TextItem component3 = new TextItem(whenText, 0, 100, boldFont);
            banner.addItem(component3);

            lineWidth = lineWidth - (boldFont.stringWidth(whenText) + 5);

            String text = " Update your location if you want to.";

            // When " Update" fits, one more leading space is added; otherwise the text starts a
            // new line with its single leading space.
            if(lineWidth < smallFont.stringWidth(" Update")) {
                banner.addLineBreak();
                lineWidth = getTextWidth();
            } else {
                text = " " + text;
            }

            wrappedLines = TextUtils.wrapText(text, lineWidth, smallFont);

            if (wrappedLines.size() > 1) {

                TextItem component5 = new TextItem((String)wrappedLines.elementAt(0), 0, 100, smallFont);
                banner.addItem(component5);

                banner.addLineBreak();
                lineWidth = getTextWidth(); //reset the line width

                // Later wrapped lines follow on the current row, with a break before any line
                // wider than the remaining width.
                for (int i=1; i<wrappedLines.size(); i++) {
                    if(lineWidth < smallFont.stringWidth((String)wrappedLines.elementAt(i))) {
                        banner.addLineBreak();
                        TextItem item = new TextItem((String)wrappedLines.elementAt(i), 0, 100, smallFont);
                        banner.addItem(item);
                    } else {
                        TextItem item = new TextItem((String)wrappedLines.elementAt(i), 0, 100, smallFont);
                        banner.addItem(item);
                        lineWidth = lineWidth - (smallFont.stringWidth((String)wrappedLines.elementAt(i)) + 5);
                    }
                }
            } else {
                TextItem item = new TextItem((String)wrappedLines.elementAt(0), 0, 100, smallFont);
                banner.addItem(item);
            }

            banner.addLineBreak();

            // paint also recomputes visibleHeight from barY while showingBanner is set.
            visibleHeight = visibleHeight - banner.height;
	}

	/**
	 * Lowers selectedY by the selected row's height; index and scroll stay unchanged.
	 */
	public final void moveDown() {

            if (messages.friends.size() > 0) {
                currentItem = (Place)messages.friends.elementAt(selectedIndex2);
                selectedY = selectedY - itemHeight(currentItem);
            }
	}

	/**
	 * With down true, scrolls so the selected row's bottom meets visibleBottom(). Otherwise it
	 * scrolls up by inc + bandHeight only while the row stays above the resulting bottom edge.
	 * Both paths clamp the offset at 0 and do nothing on an empty friends list.
	 */
	public final void scrollToSelection(boolean down, int inc) {

            if (messages.friends.size() > 0) {
                currentItem = (Place)messages.friends.elementAt(selectedIndex2);

                if (!down) {
                    if (((scrollOffset2-inc-bandHeight) + visibleBottom()) > selectedY) {
                        scrollOffset2 = scrollOffset2 - (inc+bandHeight);
                    }
                } else {
                    scrollOffset2 = selectedY + itemHeight(currentItem) - visibleBottom();
                }

                if (scrollOffset2 < 0) {
                    scrollOffset2 = 0;
                }
            }
	}

	/**
	 * Mirror of moveUp for the banner, run only when a banner exists.
	 */
	public final void hideBanner() {

            if (banner != null) {
                showingBanner = false;
                visibleHeight = visibleHeight + banner.height;
                banner = null;
                scrollToSelection(true, 0);
            }
	}

	/**
	 * Returns to the top of the content and index 0; the other cached values are refreshed by the
	 * next paint.
	 */
	public final void reset() {
            scrollOffset2 = 0;
            selectedY = 0;
            selectedIndex2 = 0;
	}
}
