/*
 * Draws a scrolling contact list from the roster's item vector and moves one selected row in
 * response to keys. paintItems walks every item, summing row heights into a content y, draws each
 * row whose top lies between the viewport bottom and scrollY minus that row's base height, and
 * records the selected row's y plus the first and last rows it drew. The navigation methods build
 * on that recorded state and on rowOffset sums to set scrollY, so a paint must run before
 * navigation does anything, because visibleCount stays 0 until then. requestRepaint flips compact
 * mode while the roster has pending items and otherwise copies the current time into the roster,
 * repainting when the blink is on or either of those changed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contact list.
 * 
 */
public final class RosterScreen extends BlinkCanvas implements Repaintable {
    /**
     * A third of the small font height; it is added after each row's icon and used as a margin in
     * the scroll calculations.
     */
    public static final int rowPadding= MainCanvas.smallFont.getHeight() / 3;
    private RosterModel roster;
    private ListItem selectedItem;

    /**
     * Index into roster.items; the modulo in the move methods keeps it within 0 to size - 1.
     */
    public int selectedRow;

    private int selectedY;       // Selected row y.
    private int viewHeight;      // Drawable content area height.
    private int contentHeight;   // The calculated content height.

    public int scrollY;         // The viewport top offset from the content origin.
    
    /**
     * Selects which icon and text colour highlighted rows use; requestRepaint flips it on every
     * call while items are pending.
     */
    public boolean compactMode= true;

    private ScrollBar scrollBar;

    /**
     * moveDown wraps back to firstRow once the selection passes lastRow, so with 150 items, going
     * down from row 99 gives 100, which is above 99, and the selection returns to row 0.
     */
    public int firstRow= 0;
    public int lastRow= 99;
    /**
     * Stays -1 until a paint draws a row; after that it is the index of the last row drawn.
     */
    private int lastSelectableRow= -1;

    /**
     * Both are set from the first row drawn in each paint; paintItems clears the item but leaves
     * the index from the previous paint until a row is drawn.
     */
    private ListItem firstItemInView= null;
    private int firstItemIndex= -1;
    /**
     * Recomputed on each requestRepaint call, and each one forces a repaint.
     */
    private boolean compactToggled= false;
    private boolean rosterChanged= false;

    /**
     * paintItems increments this for every item it walks, visible or not, so it equals the roster
     * size at the last paint.
     */
    public int visibleCount= 0;

    /**
     * Creates the contact list for the given roster.
     */
    public RosterScreen(RosterModel ros) {
      super();
      roster= ros;

      selectedRow= 0;
      scrollY= 0;
      selectedY= 0;
      contentHeight= 0;
      // One pixel of extra offset below the header, applied when paintItems translates past the
      // header and undone afterwards.
      padBottom= 1;
      // The view height starts from the visible height, and the scroll bar is sized from
      // it.
      viewHeight= getVisibleHeight();
      scrollBar= new ScrollBar(this, this);
      // The bar is MainCanvas.margin wide and one view tall; paintItems sets its range and
      // position each frame.
      scrollBar.setSize(MainCanvas.margin, viewHeight);
    }

    /**
     * Paints the header, the visible rows, the scroll bar and the time.
     */
    public final void paintItems(Graphics g) {
        setFullScreenMode(true);
        drawStatusBar(g);
        drawHeader(g);
        
        // msx holds the horizontal shift within a row so it can be undone; above and below total
        // the vertical shifts of drawn and skipped rows; pill records the 3-pixel shift of the
        // selected row.
        int msx= 0;
        int y= 0;
        int above= 0;
        int below= 0;
        int pill= 0;

        visibleCount= 0;
        firstItemInView= null;
        // Moves the origin below the header and clips drawing to the list area.
        g.translate(0, (headerHeight) + padBottom);
        g.setClip(0, 0, getScreenWidth(), viewHeight);


        // A negative scroll, as jumpToFirst can produce, is clamped here, and the following
        // translate maps content y to screen y minus scrollY.
        if (scrollY < 0) scrollY= 0;
        g.translate(0, -scrollY);
        // A 3-pixel left margin, removed again after the loop.
        g.translate(3, 0);
        int vis= 0;

        int ln= roster.items.size();
        for (int i= 0; i < ln; i++) {
            visibleCount++;
            selectedItem= (ListItem) roster.items.elementAt(i);

            // Base height plus 3 pixels of spacing: an icon 16 tall and text 14 tall give rh = 19.
            int rh= Math.max(Icons.getImage(selectedItem.flags).getHeight(), selectedItem.textLayout.height) + 3;
            
            // With scrollY 40, viewHeight 200 and a base height of 16, rows whose y lies strictly
            // between 24 and 240 are drawn.
            if (y < (scrollY + viewHeight) && y > (scrollY - Math.max(Icons.getImage(selectedItem.flags).getHeight(), selectedItem.textLayout.height))) {          
              vis++;
              /*************************************
               *     Selected Item Background
               *************************************/
                if (i == selectedRow) {
              // The selected row is pushed down 3 pixels, its pill spans base height plus extra
              // height plus 6 from 3 pixels above the row, and the row grows by 3.
              g.translate(0,3);
              pill= 3;
              Painter.fillPill(g, -2, -3, getContentWidth()+3, Math.max(Icons.getImage(selectedItem.flags).getHeight(), selectedItem.textLayout.height) + itemExtraHeight(selectedItem) + 6);
              selectedY= y;
              rh += 3;
            }
                
              // vis counts the rows drawn so far in this paint, so this captures the first one for
              // jumpToFirst.
              if (vis == 1) {
                firstItemIndex= i;
                firstItemInView= selectedItem;
              }
              lastSelectableRow= i;

                /*************************************
                 *              ICON
                 *************************************/
                if (selectedItem.highlighted) {
                  // Graphics anchor 20 is TOP|LEFT. Highlighted items with flags 13 show icon 14
                  // in compact mode and their status icon otherwise; other highlighted items show
                  // 28 or 12.
                  if (selectedItem.flags == 13) {
                    g.drawImage(Icons.getImage(compactMode?14:iconIdFor(selectedItem)), 0, 0, 20);
                  } else {
                    g.drawImage(Icons.getImage(compactMode?28:12), 0, 0, 20);
                  }
                } else {
                  g.drawImage(Icons.getImage(iconIdFor(selectedItem)), 0, 0, 20);
                }

                // The text starts after the width of the icon for the item's flags, plus
                // rowPadding, whichever icon was drawn above.
                int iw = Icons.getImage(selectedItem.flags).getWidth() + rowPadding;
                g.translate(iw, 0);
                msx += iw;

                /*************************************
                 *           JID/NICKNAME
                 *************************************/
                int jh = selectedItem.textLayout.height;
              // Only the selected row shows its cached image and hint, placed jh + 3 below the
              // text; when an image exists the hint moves right by the image width plus 3 to sit
              // beside it.
              if (i == selectedRow) {
                if (selectedItem.highlighted) {
                    if (compactMode) {
                      /***********************
                       *   Compact Mode
                       ***********************/
                      selectedItem.textLayout.paint(g);

                      Image image = ImageCache.getTracker().getImage(selectedItem.tag);
                      if (image != null) {
                        g.translate(0, jh+3);
                        g.drawImage(image, 0, 0, 20);
                        g.translate(0, -jh-3);
                        g.translate(image.getWidth()+3, 0);
                        msx += image.getWidth()+3;
                      }

                      if (selectedItem.hintLayout != null) {
                        g.translate(0, jh+3);
                        selectedItem.hintLayout.paint(g);
                        g.translate(0,-jh-3);
                      }

                    } else {
                      /***********************
                       * Not compact mode
                       ***********************/
                  
                      selectedItem.textLayout.paint(g, Colors.borderColor);

                      Image image = ImageCache.getTracker().getImage(selectedItem.tag);
                      if (image != null) {
                        g.translate(0, jh + 3);
                        g.drawImage(image,0, 0, 20);
                        g.translate(0, -(jh + 3));
                        g.translate(image.getWidth()+3,0);
                        msx += image.getWidth()+3;
                      }

                      if (selectedItem.hintLayout != null) {
                        g.translate(0, jh+3);
                        selectedItem.hintLayout.paint(g, Colors.borderColor);
                        g.translate(0, -(jh+3));
                      }
                    }

              } else {
                  selectedItem.textLayout.paint(g, Colors.borderColor);

                  Image image = ImageCache.getTracker().getImage(selectedItem.tag);
                  if (image != null) {
                    g.translate(0, jh + 3);
                    g.drawImage(image,0, 0, 20);
                    g.translate(0, -(jh + 3));
                    g.translate(image.getWidth()+3,0);
                    msx += image.getWidth()+3;
                  }

                  if (selectedItem.hintLayout != null) {
                    g.translate(0, jh+3);
                    selectedItem.hintLayout.paint(g, Colors.borderColor);
                    g.translate(0, -(jh+3));
                  }

                }

                // Example: base 16 and a cached image 20 tall give extra 23, so rh = 19 + 3 (pill)
                // + 23 + 3 = 48.
                rh += itemExtraHeight(selectedItem)+3;

              } else if (selectedItem.highlighted) {
                // Rows that are highlighted but not selected draw with the border colour in
                // compact mode and the default colour otherwise.
                if (compactMode) {
                  selectedItem.textLayout.paint(g, Colors.borderColor);
                } else {
                  selectedItem.textLayout.paint(g);
                }

              } else {
                // Enabled rows use the border colour; disabled rows use the default colour.
                if (selectedItem.enabled) {
                  selectedItem.textLayout.paint(g, Colors.borderColor);
                } else {
                  selectedItem.textLayout.paint(g);
                }
              }
              // Undoes the horizontal shift from the icon and image so the next row starts at the
              // left margin.
              g.translate( -msx, 0);
              msx= 0;
              
              g.translate(0, rh);
              above += rh;
            }

            // Rows scrolled wholly above the view still advance the translation, so the first
            // drawn row lands at its own y minus scrollY.
            if (y <= (scrollY - Math.max(Icons.getImage(selectedItem.flags).getHeight(), selectedItem.textLayout.height))) {
                below += rh;
                g.translate(0, rh);
            }
            y += rh;
        }
        
        // This undoes the row shifts; the extra pill value matches the pill shift added above when
        // the selected row was drawn.
        g.translate(0, - (above+below + pill));

        // Total height of all rows as laid out in this paint; jumpToLast and the scroll bar range
        // rely on it.
        contentHeight= y;
        g.translate(-3, 0);

        // Undoes the scroll offset; the clip grows by 3 pixels so the bar can use the pill's extra
        // 3 pixels.
        g.translate(0, scrollY);
        g.setClip(0, 0, getScreenWidth(), viewHeight + 3);
        scrollBar.setRange(contentHeight, viewHeight);

        scrollBar.setPosition(scrollY);

        // The scroll bar is drawn in the margin column at the right edge.
        g.translate(MainCanvas.screenWidth - MainCanvas.margin, 0);
        scrollBar.paint(g);

        g.translate(-(MainCanvas.screenWidth - MainCanvas.margin), 0);
        g.translate(0, -(headerHeight + padBottom));

        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        drawBackground(g, getScreenWidth(), getScreenHeight());
        /*************************************
         *                TIME
         *************************************/
        g.setColor(Colors.highlightColor);
        // The clock is centred in the bottom menu bar: with height 320, bar 30 and font 14, the
        // top is at 320 - 22 = 298, so the text spans 298 to 312 inside the bar's 290 to 320.
        g.drawString(StringUtil.currentTime(), getScreenWidth()/2, getScreenHeight() - (Menu.getBarHeight() + g.getFont().getHeight())/2, Graphics.TOP|Graphics.HCENTER);
       
    }

    /**
     * Maps a status to an icon id, ignoring case, when flags is 13, falling back to 13 for an
     * unknown status; flags 12 maps to 12 and any other flag to 15. For flags 13 the status must
     * be non-null.
     */
    private static int iconIdFor(ListItem item) {
      if (item.flags == 13) {
        if (item.status.equalsIgnoreCase("available")) {
          return 13;
        } else if (item.status.equalsIgnoreCase("away")) {
          return 36;
        } else if (item.status.equalsIgnoreCase("busy")) {
          return 35;
        } else if (item.status.equalsIgnoreCase("chat")) {
          return 37;
        } else if (item.status.equalsIgnoreCase("notavailable")) {
          return 12;
        }
        return 13;
      } else if (item.flags == 12) {
        return 12;
      }
      return 15;
    }

    /**
     * Returns the larger of the hint height plus 3 and, unless the item's tag is "NM" ignoring
     * case, the cached image height plus 3 for selectedItem's tag; it returns 0 when neither
     * applies. An image 20 tall with a hint 14 tall gives max(23, 17) = 23.
     */
    private int itemExtraHeight(ListItem item) {

    int A = 0;
    int B = 0;

      if (!item.tag.equalsIgnoreCase("NM")){
        if (ImageCache.getTracker().getImage(selectedItem.tag) != null) A = ImageCache.getTracker().getImage(selectedItem.tag).getHeight() + 3;
      }

      if (item.hintLayout != null) {
        B = item.hintLayout.height+3;
      }

      if (A > B) return A;

      return  B;
    }

    /**
     * Sums rowHeight plus 3 for the rows before row, leaving out extra heights: bases 16 and 14
     * put row 2 at 19 + 17 = 36. A row past the end gives the total of all rows.
     */
    private int rowOffset(int row) {
        int h= 0;
        ListItem item = null;
        for (int i = 0, ln = roster.items.size(); i < ln; i++) {
            if (i == row) break;
            item = (ListItem) roster.items.elementAt(i);
            h += rowHeight(item) + 3;
        }
        return h;
    }

    /**
     * Toggles the blink phase, refreshes the time and repaints when needed.
     */
    public final void requestRepaint() {
        compactToggled= false;
        rosterChanged= false;
        // Each call stores the current time in selectedFilter; when nothing is pending, a change
        // from roster.domain is copied into domain and forces a repaint, so the clock redraws when
        // its text changes.
        roster.selectedFilter= StringUtil.currentTime();
        if (roster.pendingCount > 0) {
          compactMode = !compactMode;
          compactToggled= true;
        } else {
          if (!roster.domain.equals(roster.selectedFilter)) {
            roster.domain= roster.selectedFilter;
            rosterChanged= true;
          }
        }
        // The blink phase flips on every call; on its own it only forces a repaint while the blink
        // is enabled.
        blinkOn= !blinkOn;

        if (blinkEnabled || compactToggled || rosterChanged) {
            repaint();
        }
    }

    /**
     * Paints the list and, in the visible blink phase, the blink overlay.
     */
    public final void paint(Graphics g) {
        drawBackground(g);
        paintItems(g);

        if (blinkEnabled && blinkOn) {
            drawBlinkOverlay(g);
        }
    }

    private void openDialog() {
        // Called after each selection move; unlike openMenu it does not check whether listener is
        // null.
        listener.onScreenChanged(OptionList.openDialog, this);
    }


    private void openMenu() {
        // Does nothing without a listener; otherwise it reports the menu command and then closes
        // the menu.
        if (listener != null) {
            listener.onScreenChanged(OptionList.openMenu, this);
            closeMenu();
        }
    }

    /**
     * Base row height without the 3-pixel spacing or any extra height.
     */
    public static int rowHeight(ListItem item) {
        return Math.max(Icons.getImage(item.flags).getHeight() ,item.textLayout.height);
    }

    private int rowTotalHeight(ListItem item) {
      return rowHeight(item) + itemExtraHeight(item) + 3;
    }

    /**
     * Moves the selection to the previous item, wrapping around, and keeps
     * it in view.
     */
    public final int moveToFirst() {
        if (visibleCount > 0) {
            // Moves up one row with wrap-around: row 0 with 5 items gives (-1 + 5) % 5 = 4.
            selectedRow= (--selectedRow + roster.items.size()) % roster.items.size();

            selectedItem= itemAt(selectedRow);


            // After wrapping to the last row, tempScrollY is that row's bottom relative to
            // firstRow. If it falls outside the view, the view is scrolled so the bottom sits at
            // the view's bottom: offset 200, total 30 and viewHeight 180 give 233 and a scrollY of
            // 53.
            if (selectedRow == roster.items.size() - 1) {
                int tempScrollY= rowOffset(selectedRow) + rowTotalHeight(selectedItem) + 3 - rowOffset(firstRow);
                if (isOutOfView(tempScrollY)) {
                    restoreState(tempScrollY - viewHeight, tempScrollY, selectedRow);
                }
            } else {
                // Otherwise selectedY moves up by the new row's base height plus 3, and the view
                // scrolls up just enough to show its top.
                selectedY -= rowHeight(selectedItem) + 3;
                if (selectedY < scrollY) {
                    scrollY= selectedY;
                }
            }
            openDialog();
        }

        return 0;
    }

   private ListItem itemAt(int index) {
      // The index is reduced modulo the size, so an empty list throws ArithmeticException.
      return (ListItem) roster.items.elementAt((index)%roster.items.size());
   }

    /**
     * Moves the selection to the next item. After the last row the
     * selection goes back to the first row.
     */
    public final int moveDown() {
        if (visibleCount > 0) {
          // The previous row is fetched before the increment because its height is what moves
          // selectedY down further below.
          selectedItem= itemAt(selectedRow);

          selectedRow= ++selectedRow % roster.items.size();
          if (selectedRow > lastRow) {
            selectedRow= firstRow;
          }

          // Returning to firstRow resets the view to the top of the content.
          if (selectedRow == firstRow) {
            selectedY= 0;
            scrollY= 0;

          } else {
            selectedY += rowHeight(selectedItem) + 3;
              
            selectedItem= itemAt(selectedRow);

            // Scrolls only when the new row's bottom, including extras and 6 pixels of padding,
            // passes the view bottom: selectedY 190, base 16, no extra, scrollY 0 and view 200
            // give 212 > 200, so scrollY = 190 + 3 + 16 + 3 - 200 = 12.
            if (selectedY + 3 * 2 + rowHeight(selectedItem) + itemExtraHeight(selectedItem)> scrollY + viewHeight) {
                scrollY= (selectedY + 3 + rowHeight(selectedItem) + 3 + itemExtraHeight(selectedItem)) - viewHeight;
            }
          }
          openDialog();
        }

        return 0;
    }

    /**
     * Selects the first visible item and scrolls relative to it.
     */
    private void jumpToFirst() {
        if (visibleCount > 0) {
            if (firstItemIndex != -1) {
                selectedRow= firstItemIndex;
                // Puts the first drawn row at the bottom of the view, allowing for its hint height
                // and twice rowPadding; a negative result is clamped to 0 at the next paint, as
                // with offset 0, view 200, height 16 and padding 4, which give -176.
                scrollY= rowOffset(firstItemIndex) - viewHeight + rowHeight(firstItemInView) + (firstItemInView.getHint() != null && !firstItemInView.getHint().equals("") ? firstItemInView.hintLayout.height : 0) + 2 * rowPadding;
            }

            repaint();
        }
    }


    /**
     * Selects the last visible item.
     */
    private void jumpToLast() {
        if (visibleCount > 0) {
            if (lastSelectableRow != -1) {
                selectedRow= lastSelectableRow;
                // Scrolls the last drawn row to the top, then clamps so the view does not pass the
                // content end: offset 250, content 300 and view 200 give 300 - 200 - 3 = 97.
                scrollY= rowOffset(lastSelectableRow);
            }

            if (scrollY + viewHeight > contentHeight) {
                scrollY= contentHeight - viewHeight - 3;
            }
            repaint();
        }
    }

    /**
     * Handles key presses: selection movement, jumps to the first or last
     * visible item, the menu, and the soft keys.
     */
    public final void handleKeyAction(int keyCode) {
        // The superclass handler gets the first chance at the key and consumes it by returning
        // true.
        if (super.handleKey(keyCode)) {
            return;
        }
        switch (keyCode) {
            // Key code -5 opens the menu, and -4 is consumed without any action.
            case -5:
                openMenu();
                return;

            case -4/*NAV_RIGHT*/:
                return;

            case -2/*NAV_DOWN*/:
                moveDown();
                repaint();
                return;

            case -1/*NAV_UP*/:
                // Despite its name, moveToFirst moves the selection up one row.
                moveToFirst();
                repaint();
                return;

            // Digit keys 1 and 7 jump to the first and last rows drawn in the latest paint.
            case 49/*KEY_NUM1*/:
                jumpToFirst();
                return;

            case 55/*KEY_NUM7*/:
                jumpToLast();
                return;

            default:
                // Cancel selects the last item, OK returns to the top, and select opens the
                // contact; key codes that match none of them are ignored.
                if (MainCanvas.isCancelKey(keyCode)) {
                    moveToLast();
                    return;
                }
                if (MainCanvas.isOkKey(keyCode)) {
                    moveToFirst2();
                    return;
                }
                if (MainCanvas.isSelectKey(keyCode)) {
                    openContact();
                }
                return;
        }
    }





    /**
     * Key press event handler.
     */
    public final void keyPressed(int keyCode) {
        handleKeyAction(keyCode);
    }

    /**
     * Handle a key repeat event.  Basically, a repeat is the same as a key
     * press for the navigation keys.
     */
    public final void keyRepeated(int keyCode) {

        // Only the four navigation codes repeat; -3 has no case of its own in handleKeyAction and
        // falls through to its default checks.
        switch (keyCode) {

            case -1/*NAV_UP*/:
            case -2/*NAV_DOWN*/:
            case -3/*NAV_LEFT*/:
            case -4/*NAV_RIGHT*/:
                keyPressed(keyCode);
                break;
        }
    }

    /**
     * Resets the selection and scrolling to the start of the list.
     */
    public final void moveToFirst2() {
        resetScroll();
        repaint();
    }


    /**
     * Resets the selection, then moves it up one, wrapping to the last item.
     */
    public final void moveToLast() {
        // resetScroll sets the selection to row 0, so the simulated up key wraps it to the last
        // row and scrolls to show it.
        resetScroll();
        handleKeyAction(-1 /*NAV_UP*/);
    }

    /**
     * Asks the listener to open the selected contact.
     */
    private void openContact() {
      // The command code comes from the app listener reachable through the roster.
      listener.onScreenChanged(roster.app.listener.openContactCode, this);
    }

    /**
     * Returns the index of the selected item in the current list.
     */
    public final int getSelectedIndex() {
        return selectedRow;
    }


    /**
     * Subtracts the selected row's height from the selected row offset.
     */
    public final void collapseSelected() {
        // Only the base height is subtracted, not the spacing or the extra height.
        if (roster.items.size() > 0) {
            selectedItem= (ListItem) roster.items.elementAt(selectedRow);
            selectedY -= rowHeight(selectedItem);
        }
    }


    /**
     * Either scrolls up by <code>keyBufferHeight</code> plus padding while the
     * selected row stays in view, or scrolls so that the selected row ends at
     * the bottom of the visible area.
     */
    public final void adjustScroll(boolean increase, int keyBufferHeight) {
        if (roster.items.size()  > 0) {
            selectedItem= (ListItem) roster.items.elementAt(selectedRow);

            // Scrolls up only if the selected row's offset stays above the visible bottom
            // afterwards.
            if (!increase) {

                if ((scrollY - keyBufferHeight - rowPadding + getVisibleHeight()) > selectedY) {
                    scrollY -= keyBufferHeight + rowPadding;
                }
            } else {
                // Lines the selected row's base bottom up with the visible bottom: selectedY 300,
                // height 16 and visible height 200 give 116, and a negative result is clamped to 0
                // below.
                scrollY= selectedY + rowHeight(selectedItem) - getVisibleHeight();
            }

            if (scrollY < 0) {
                scrollY= 0;
            }
        }
    }

    // private methods and functions

    /**
     * Returns true if <code>i</code> is out of the current view.
     */
    private boolean isOutOfView(int i) {
        // Both bounds are strict, so a value equal to scrollY or to scrollY + viewHeight counts as
        // out of view.
        if (i > scrollY && i < scrollY + viewHeight) return false;

        return true;
    }


    /**
     * Sets the scroll offset, the selected row offset and the selected row.
     */
    private void restoreState(int scrollY, int selectedY, int currentIndex) {
        this.scrollY= scrollY;
        this.selectedY= selectedY;
        this.selectedRow= currentIndex;
    }


    /**
     * Resets the scroll positions to 0.
     */
    public final void resetScroll() {
        scrollY= 0;
        selectedY= 0;
        selectedRow= 0;
    }

}
