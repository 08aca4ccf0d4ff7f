/*
 * Draws a scrolling list of roster contacts under a title, with a scroll bar and a command bar
 * that shows the current time, and moves a highlighted selection through it by key presses.
 * paintList walks either the filtered or the full contact vector and lays rows one under another.
 * It draws only the rows that fall inside the window given by scrollY and viewHeight, and it
 * records selectedY, the first and last drawn rows and the total content height. The move and jump
 * methods change selectedIndex2, selectedY and scrollY, and the next paint reads them back. reset
 * stamps the time, flips blink flags and repaints only when something calls for it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactListScreen extends BlinkCanvas implements Resettable {
   /**
    * Horizontal space after a row icon, a third of the body font height (a 15-pixel font gives 5);
    * the scroll adjustments also use it as padding.
    */
   public static final int iconGap;
   private FriendList roster;
   private Contact2 currentContact;
   /**
    * Index of the highlighted row; the move methods keep it in range with a modulo of the friend
    * count.
    */
   public int selectedIndex2;
   /**
    * Content-space top of the selected row; paintList refreshes it when that row is drawn, and the
    * move methods step it by row heights between paints.
    */
   private int selectedY;
   /**
    * Height of the list area below the title; it starts at the screen height and grows by the
    * pending panel's height when that panel is cleared.
    */
   private int viewHeight;
   /**
    * Total height of every row walked in the last paint; it sets the scroll bar range and limits
    * scrollToLastVisible.
    */
   private int contentHeight2;
   /**
    * Content offset shown at the top of the view; paintList raises a negative value to 0 before
    * drawing.
    */
   public int scrollY;
   private TextBlock2 pendingPanel;
   /**
    * Flipped by reset while the roster is busy; it alternates the icon and label colour of
    * selected contacts.
    */
   private boolean blinkState = true;
   private ScrollBar scrollBar2;
   /**
    * With lastSelectable, bounds moveDown: an index past lastSelectable wraps back to
    * firstSelectable.
    */
   public int firstSelectable = 0;
   public int lastSelectable = 249;
   /**
    * First and last rows drawn in the last paint, used by the jump keys; -1 until a row has been
    * drawn.
    */
   private int lastVisibleIndex = -1;
   private Contact2 firstVisibleContact = null;
   private int firstVisibleIndex = -1;
   /**
    * Set by reset to decide whether a repaint is needed.
    */
   private boolean blinked = false;
   private boolean statusChanged = false;
   /**
    * Number of rows walked by the last paint, drawn or not; the move and jump methods do nothing
    * while it is zero.
    */
   public int visibleCount = 0;

   static {
      // Computed once when the class loads, so it follows the body font in use at that moment.
      iconGap = Fonts.bodyFont.getHeight() / 3;
   }

   /**
    * Starts at the top with row 0 selected; the scroll bar is as tall as the view and Fonts.margin
    * wide.
    */
   public ContactListScreen(FriendList roster) {
      this.roster = roster;
      this.selectedIndex2 = 0;
      this.scrollY = 0;
      this.selectedY = 0;
      this.contentHeight2 = 0;
      this.paddingBottom = 1;
      this.viewHeight = this.screenHeight;
      this.scrollBar2 = new ScrollBar(this, this);
      this.scrollBar2.setSize(Fonts.margin, this.viewHeight);
   }

   /**
    * Keeps contentY as each row's top in content space while the Graphics origin is shifted by
    * every drawn or skipped row, so after the loop the same totals are subtracted to bring the
    * origin back before the scroll bar and command bar are painted.
    */
   public final void paintList(Graphics graphics) {
      this.setFullScreenMode(true);
      this.translateOrigin(graphics);
      this.paintTitle(graphics);
      int contentY = 0;
      int visibleHeightTotal = 0;
      int skippedHeightTotal = 0;
      int iconHeight = 0;
      int y = 0;
      int contentHeight = 0;
      int scrollableHeight = 0;
      this.visibleCount = 0;
      this.firstVisibleContact = null;
      DrawUtil.fillBand(graphics, this.getScreenWidth(), this.getScreenHeight(), super.titleHeight, SubMenu.rowHeight, ColorTheme.backgroundColor);
      // Moves the origin to just below the title and clips to the list area, so partly visible
      // rows are cut at its edges.
      graphics.translate(0, super.titleHeight + this.paddingBottom);
      graphics.setClip(0, 0, this.getScreenWidth(), this.viewHeight);

      if (this.scrollY < 0) {
         this.scrollY = 0;
      }

      // Shifting up by scrollY lets each row be drawn at its content position; the 3-pixel shift
      // gives a left margin that is undone after the loop.
      graphics.translate(0, -this.scrollY);
      graphics.translate(3, 0);
      int itemCount;
      // While a search is active, the filtered vector is listed instead of the full friend list.
      if (this.roster.app.session.searchActive) {
         itemCount = this.roster.filteredFriends.size();
      } else {
         itemCount = this.roster.friends.size();
      }

      for(int i = 0; i < itemCount; ++i) {
         ++this.visibleCount;
         if (this.roster.app.session.searchActive) {
            this.currentContact = (Contact2)this.roster.filteredFriends.elementAt(i);
         } else {
            this.currentContact = (Contact2)this.roster.friends.elementAt(i);
         }
         // Row step is the taller of the kind icon and the location label, plus 3; a 16-pixel icon
         // and a 12-pixel label give 19.
         scrollableHeight = Math.max(ImageUtil.getImage(this.currentContact.kind).getHeight(), this.currentContact.locationLabel.getContentHeight()) + 3;
         // Only rows inside the visible window are drawn
         if (contentY < this.scrollY + this.viewHeight && contentY > this.scrollY - Math.max(ImageUtil.getImage(this.currentContact.kind).getHeight(), this.currentContact.locationLabel.getContentHeight())) {
            // The highlighted row gets a pill background, 3 extra pixels above it and room for its
            // status line (extraHeight); selectedY is refreshed here so later moves start from the
            // drawn position.
            if (i == this.selectedIndex2) {
               graphics.translate(0, 3);
               visibleHeightTotal += 3;
               DrawUtil.drawPill(graphics, -2, -3, this.getItemWidth() + 3, Math.max(ImageUtil.getImage(this.currentContact.kind).getHeight(), this.currentContact.locationLabel.getContentHeight()) + this.extraHeight(this.currentContact) + 6);
               this.selectedY = contentY;
               scrollableHeight += 3;
            }

            // Counts drawn rows; the first one drawn becomes firstVisibleIndex.
            ++contentHeight;
            if (contentHeight == 1) {
               this.firstVisibleIndex = i;
               this.firstVisibleContact = this.currentContact;
            }

            this.lastVisibleIndex = i;
            // Selected contacts blink: their icon alternates each time blinkState flips. Anchor 20
            // is TOP|LEFT.
            if (this.currentContact.selected) {
               int title;
               if (this.currentContact.kind == 13) {
                  title = this.blinkState ? 14 : statusIcon(this.currentContact);
                  graphics.drawImage(ImageUtil.getImage(title), 0, 0, 20);
               } else {
                  title = this.blinkState ? 28 : 12;
                  graphics.drawImage(ImageUtil.getImage(title), 0, 0, 20);
               }
            } else {
               graphics.drawImage(ImageUtil.getImage(statusIcon(this.currentContact)), 0, 0, 20);
            }

            // Moves right past the kind icon and gap; y sums these horizontal shifts so they can
            // be undone in one step after the row.
            int selectedIndexHeight = ImageUtil.getImage(this.currentContact.kind).getWidth() + iconGap;
            y += selectedIndexHeight;
            graphics.translate(selectedIndexHeight, 0);
            int k = this.currentContact.locationLabel.getContentHeight();
            // The highlighted row adds a second line k + 3 pixels down, holding the status message
            // image and the status label; the image width plus 3 is added to y so that the label
            // follows the image.
            if (i == this.selectedIndex2) {
               // When the contact is also selected, the label is drawn plain while blinkState is
               // true and in the error colour otherwise.
               if (this.currentContact.selected) {
                  int statusHeight;
                  Image selectedContactImage;
                  if (this.blinkState) {
                     this.currentContact.locationLabel.paint(graphics);
                     selectedContactImage = GridController.getBootstrap().imageFor(this.currentContact.statusMessage);
                     if (selectedContactImage != null) {
                        graphics.translate(0, k + 3);
                        graphics.drawImage(selectedContactImage, 0, 0, 20);
                        graphics.translate(0, -k - 3);
                        statusHeight = selectedContactImage.getWidth() + 3;
                        graphics.translate(statusHeight, 0);
                        y += statusHeight;
                     }

                     if (this.currentContact.statusLabel != null) {
                        graphics.translate(0, k + 3);
                        this.currentContact.statusLabel.paint(graphics);
                        graphics.translate(0, -k - 3);
                     }
                  } else {
                     this.currentContact.locationLabel.paint(graphics, ColorTheme.errorColor);
                     selectedContactImage = GridController.getBootstrap().imageFor(this.currentContact.statusMessage);
                     if (selectedContactImage != null) {
                        graphics.translate(0, k + 3);
                        graphics.drawImage(selectedContactImage, 0, 0, 20);
                        graphics.translate(0, -k - 3);
                        statusHeight = selectedContactImage.getWidth() + 3;
                        graphics.translate(statusHeight, 0);
                        y += statusHeight;
                     }

                     if (this.currentContact.statusLabel != null) {
                        graphics.translate(0, k + 3);
                        this.currentContact.statusLabel.paint(graphics, ColorTheme.errorColor);
                        graphics.translate(0, -k - 3);
                     }
                  }
               } else {
                  this.currentContact.locationLabel.paint(graphics, ColorTheme.errorColor);
                  Image iconChange = GridController.getBootstrap().imageFor(this.currentContact.statusMessage);
                  if (iconChange != null) {
                     graphics.translate(0, k + 3);
                     graphics.drawImage(iconChange, 0, 0, 20);
                     graphics.translate(0, -k - 3);
                     int statusHeight = iconChange.getWidth() + 3;
                     graphics.translate(statusHeight, 0);
                     y += statusHeight;
                  }

                  if (this.currentContact.statusLabel != null) {
                     graphics.translate(0, k + 3);
                     this.currentContact.statusLabel.paint(graphics, ColorTheme.errorColor);
                     graphics.translate(0, -k - 3);
                  }
               }

               // The second line's height is added to the row step, so the rows that follow sit
               // below it.
               scrollableHeight += this.extraHeight(this.currentContact) + 3;
            } else if (this.currentContact.selected) {
               if (this.blinkState) {
                  this.currentContact.locationLabel.paint(graphics, ColorTheme.errorColor);
               } else {
                  this.currentContact.locationLabel.paint(graphics);
               }
            } else if (this.currentContact.pinned) {
               this.currentContact.locationLabel.paint(graphics, ColorTheme.errorColor);
            } else {
               this.currentContact.locationLabel.paint(graphics);
            }

            // Undoes the horizontal shifts and steps down by this row's height, ready for the next
            // row.
            graphics.translate(-y, 0);
            graphics.translate(0, scrollableHeight);
            y = 0;
            visibleHeightTotal += scrollableHeight;
         }

         // Rows wholly above the window still advance the origin, so later drawn rows land at
         // their content positions; rows below the window need no shift because every row after
         // them is lower still.
         if (contentY <= this.scrollY - Math.max(ImageUtil.getImage(this.currentContact.kind).getHeight(), this.currentContact.locationLabel.getContentHeight())) {
            skippedHeightTotal += scrollableHeight;
            graphics.translate(0, scrollableHeight);
         }

         contentY += scrollableHeight;
      }

      // Returns to the content top; visibleHeightTotal includes the shift applied before the selected row.
      graphics.translate(0, -(visibleHeightTotal + skippedHeightTotal));
      // The height of all rows becomes the scroll range.
      this.contentHeight2 = contentY;
      graphics.translate(-3, 0);
      graphics.translate(0, this.scrollY);
      graphics.setClip(0, 0, this.getScreenWidth(), this.viewHeight + 3);
      this.scrollBar2.setRange(this.contentHeight2, this.viewHeight);
      this.scrollBar2.setPosition(this.scrollY);
      // The scroll bar sits against the right edge, Fonts.margin wide.
      graphics.translate(Fonts.screenWidth - Fonts.margin, 0);
      this.scrollBar2.paint(graphics);
      graphics.translate(-(Fonts.screenWidth - Fonts.margin), 0);
      graphics.translate(0, -(super.titleHeight + this.paddingBottom));
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
      commandBar.paintMenu(graphics, this.getScreenWidth(), this.getScreenHeight());
      graphics.setColor(ColorTheme.highlightColor);
      // Current time centred in the command bar: anchor 17 is TOP|HCENTER, and y centres the font
      // height within the bar height.
      graphics.drawString(TextUtil.currentTime(), this.getScreenWidth() / 2, this.getScreenHeight() - (CommandBar.getBarHeight() + graphics.getFont().getHeight()) / 2, 17);
   }

   /**
    * Picks an image index. Kind 13 contacts are mapped by their availability string, compared
    * ignoring case, with unknown values falling back to 13; kind 12 maps to 12 and every other
    * kind to 15.
    */
   private static int statusIcon(Contact2 contactItem) {
      if (contactItem.kind == 13) {
         if (contactItem.availability.equalsIgnoreCase("available")) {
            return 13;
         } else if (contactItem.availability.equalsIgnoreCase("away")) {
            return 36;
         } else if (contactItem.availability.equalsIgnoreCase("busy")) {
            return 35;
         } else if (contactItem.availability.equalsIgnoreCase("chat")) {
            return 37;
         } else {
            return contactItem.availability.equalsIgnoreCase("notavailable") ? 12 : 13;
         }
      } else {
         return contactItem.kind == 12 ? 12 : 15;
      }
   }

   /**
    * Height of the status line under a highlighted row: the larger of the status image height and
    * the label height, each plus 3, or 0 when neither exists. An 18-pixel image and a 14-pixel
    * label give 21. The image is looked up from currentContact, which every caller here has just
    * set to the same contact.
    */
   private int extraHeight(Contact2 contactItem) {
      int imageHeight = 0;
      int labelHeight = 0;
      if (!contactItem.statusMessage.equalsIgnoreCase("NM") && GridController.getBootstrap().imageFor(this.currentContact.statusMessage) != null) {
         imageHeight = GridController.getBootstrap().imageFor(this.currentContact.statusMessage).getHeight() + 3;
      }

      if (contactItem.statusLabel != null) {
         labelHeight = contactItem.statusLabel.getContentHeight() + 3;
      }

      return imageHeight > labelHeight ? imageHeight : labelHeight;
   }

   /**
    * Top of a row in the full friend list: the sum of itemHeight + 3 over all earlier rows,
    * without any status line. Base heights of 19 and 20 put index 2 at 22 + 23 = 45; an index past
    * the end gives the total.
    */
   private int offsetOf(int index) {
      int offset = 0;
      Contact2 contact = null;

      for(int i = 0; i < this.roster.friends.size() && i != index; ++i) {
         contact = (Contact2)this.roster.friends.elementAt(i);
         offset += itemHeight(contact) + 3;
      }

      return offset;
   }

   /**
    * Stamps the roster title with the current time. While the roster is busy, blinkState flips;
    * otherwise a time text that differs from sessionId is copied there and marks a status change.
    * blinkOn flips on every call, but a repaint is requested only when blinking is enabled or
    * either flag was set.
    */
   public final void reset() {
      boolean refresh = false;
      this.blinked = false;
      this.statusChanged = refresh;
      this.roster.title = TextUtil.currentTime();
      if (this.roster.busyDepth > 0) {
         this.blinkState = !this.blinkState;
         this.blinked = true;
      } else if (!this.roster.sessionId.equals(this.roster.title)) {
         this.roster.sessionId = this.roster.title;
         this.statusChanged = true;
      }

      this.blinkOn = !this.blinkOn;
      if (this.blinkEnabled || this.blinked || this.statusChanged) {
         this.repaint();
      }

   }

   public final void paint(Graphics graphics) {
      this.paintList(graphics);
      // The status overlay is painted on alternate blinkOn phases while blinking is enabled.
      if (this.blinkEnabled && this.blinkOn) {
         this.paintStatus(graphics);
      }

   }

   /**
    * Unlike activateSelection, this does not check the listener for null.
    */
   private void fireSelectionEvent() {
      commandBar.listener.showScreen(BaseCanvas.selectionChanged, this);
   }

   private void activateSelection() {
      if (commandBar.listener != null) {
         commandBar.listener.showScreen(BaseCanvas.selectCommand, this);
         this.repaintCommands();
      }

   }

   /**
    * Base row height, without the 3-pixel gap or the status line.
    */
   public static int itemHeight(Contact2 contactItem) {
      return Math.max(ImageUtil.getImage(contactItem.kind).getHeight(), contactItem.locationLabel.getContentHeight());
   }

   /**
    * Full height of a highlighted row: its base height plus its status line plus 3.
    */
   private int rowHeight(Contact2 contactItem) {
      return itemHeight(contactItem) + (this.extraHeight(contactItem) + 3);
   }

   /**
    * Wraps from index 0 to the last entry through (i + n) % n, so with 5 friends 0 becomes (−1 +
    * 5) % 5 = 4. Otherwise selectedY rises by the new row's base height plus 3, and the view
    * follows if the row's top has left it. Always returns 0.
    */
   public final int moveUp() {
      if (this.visibleCount > 0) {
         --this.selectedIndex2;
         this.selectedIndex2 = (this.selectedIndex2 + this.roster.friends.size()) % this.roster.friends.size();
         this.currentContact = this.contactAt(this.selectedIndex2);
         // After wrapping onto the last entry, a row lying outside the view is scrolled so its
         // bottom meets the view bottom.
         if (this.selectedIndex2 == this.roster.friends.size() - 1) {
            // rowY is the bottom of the last row, including its status line and gap.
            int rowY = this.offsetOf(this.selectedIndex2) + this.rowHeight(this.currentContact) + 3;
            if (this.isOutOfView(rowY)) {
               this.setScrollState(rowY - this.viewHeight, rowY, this.selectedIndex2);
            }
         } else {
            this.selectedY -= itemHeight(this.currentContact) + 3;
            if (this.selectedY < this.scrollY) {
               this.scrollY = this.selectedY;
            }
         }

         this.fireSelectionEvent();
      }

      return 0;
   }

   /**
    * The position is reduced modulo the full list size; with an empty list the modulo throws
    * ArithmeticException.
    */
   private Contact2 contactAt(int position) {
      position %= this.roster.friends.size();
      return (Contact2)this.roster.friends.elementAt(position);
   }

   /**
    * Advances the selection and wraps at the list end and at lastSelectable; a wrap to 0 resets
    * selectedY and scrollY. Otherwise the view scrolls just far enough that the new row, its
    * status line and 6 pixels end at the view bottom: with selectedY 300, height 16, no status
    * line and a 280-pixel view, scrollY becomes 42.
    */
   public final int moveDown() {
      if (this.visibleCount > 0) {
         // currentContact is still the old row here, and its height advances selectedY below.
         this.currentContact = this.contactAt(this.selectedIndex2);
         // Pre-increment then modulo: from the last of 5 entries, 4 becomes 5 % 5 = 0.
         this.selectedIndex2 = ++this.selectedIndex2 % this.roster.friends.size();
         if (this.selectedIndex2 > this.lastSelectable) {
            this.selectedIndex2 = this.firstSelectable;
         }

         if (this.selectedIndex2 == 0) {
            this.selectedY = 0;
            this.scrollY = 0;
         } else {
            this.selectedY += itemHeight(this.currentContact) + 3;
            this.currentContact = this.contactAt(this.selectedIndex2);
            if (this.selectedY + 6 + itemHeight(this.currentContact) + this.extraHeight(this.currentContact) > this.scrollY + this.viewHeight) {
               this.scrollY = this.selectedY + 3 + itemHeight(this.currentContact) + 3 + this.extraHeight(this.currentContact) - this.viewHeight;
            }
         }

         this.fireSelectionEvent();
      }

      return 0;
   }

   /**
    * Selects the first row drawn in the last paint. scrollY becomes that row's offset minus the
    * view height, plus the row's height, any status label height and two icon gaps; a negative
    * result is raised to 0 at the next paint.
    */
   private void scrollToFirstVisible() {
      if (this.visibleCount > 0) {
         if (this.firstVisibleIndex != -1) {
            this.selectedIndex2 = this.firstVisibleIndex;
            this.scrollY = this.offsetOf(this.firstVisibleIndex) - this.viewHeight + itemHeight(this.firstVisibleContact) + ((this.firstVisibleContact.getStatusText() == null || this.firstVisibleContact.getStatusText().equals("")) ? 0 : this.firstVisibleContact.statusLabel.getContentHeight()) + iconGap * 2;
         }

         this.repaint();
      }

   }

   /**
    * Selects the last row drawn and scrolls it to the top. If that would pass the content end,
    * scrollY is pulled back to leave 3 pixels: 500 pixels of content in a 280-pixel view caps it
    * at 217.
    */
   private void scrollToLastVisible() {
      if (this.visibleCount > 0) {
         if (this.lastVisibleIndex != -1) {
            this.selectedIndex2 = this.lastVisibleIndex;
            this.scrollY = this.offsetOf(this.lastVisibleIndex);
         }

         if (this.scrollY + this.viewHeight > this.contentHeight2) {
            this.scrollY = this.contentHeight2 - this.viewHeight - 3;
         }

         this.repaint();
      }

   }

   /**
    * Handles only the codes the base class does not consume. -2 and -1 move the selection down and
    * up and repaint, -5 activates the selection, -4 is ignored, and two groups of codes jump to
    * the first or last drawn row. Any other code goes through the Fonts key tests for the
    * jump-to-end, jump-to-start and open actions.
    */
   public final void handleKey3(int keyCode) {
      if (!super.handleKey(keyCode)) {
         switch (keyCode) {
            case -5:
               this.activateSelection();
               break;
            case -4:
               break;
            case -2:
               this.moveDown();
               this.repaint();
               break;
            case -1:
               this.moveUp();
               this.repaint();
               break;
            case 49:
            case 87:
            case 119:
               this.scrollToFirstVisible();
               break;
            case 55:
            case 83:
            case 115:
               this.scrollToLastVisible();
               break;
            default:
               if (Fonts.isDownKey(keyCode)) {
                  this.moveToLast();
               } else if (Fonts.isUpKey(keyCode)) {
                  this.moveToFirst();
               } else if (Fonts.isSelectKey(keyCode)) {
                  this.fireOpenAction();
               }
         }

      }
   }

   public final void keyPressed(int keyCode) {
      this.handleKey3(keyCode);
   }

   /**
    * Only these four codes repeat while held; each repeat acts as a fresh press.
    */
   public final void keyRepeated(int keyCode) {
      switch (keyCode) {
         case -4:
         case -3:
         case -2:
         case -1:
            this.keyPressed(keyCode);
            break;
         default:
            return;
      }

   }

   public final void moveToFirst() {
      this.resetScroll();
      this.repaint();
   }

   // Moving up from the first entry wraps around to the last one
   public final void moveToLast() {
      // Passes through handleKey3, so the base class sees the code first; if it is not consumed,
      // moveUp runs from index 0.
      this.resetScroll();
      this.handleKey3(-1);
   }

   private void fireOpenAction() {
      commandBar.listener.showScreen(BaseCanvas.fireCommand, this);
   }

   public final int getSelectedIndex() {
      return this.selectedIndex2;
   }

   /**
    * Gives the panel's height back to the list, then re-anchors scrollY so the selected row's
    * bottom meets the view bottom.
    */
   public final void clearPendingPanel() {
      if (this.pendingPanel != null) {
         this.viewHeight += this.pendingPanel.getContentHeight();
         this.pendingPanel = null;
         this.adjustScrollPosition(true, 0);
      }

   }

   /**
    * Moves selectedY up by the selected row's base height, without the 3-pixel gap, and leaves the
    * index unchanged.
    */
   public final void unselectCurrent() {
      if (this.roster.friends.size() > 0) {
         this.currentContact = (Contact2)this.roster.friends.elementAt(this.selectedIndex2);
         this.selectedY -= itemHeight(this.currentContact);
      }

   }

   /**
    * When isUpFirstLine is true, scrollY places the selected row's base bottom at the view bottom:
    * selectedY 300, height 16 and view 280 give 36. Otherwise scrollY rises by yincremnet plus
    * iconGap, but only if the row's top would still lie above the new view bottom. The result is
    * never below 0.
    */
   public final void adjustScrollPosition(boolean isUpFirstLine, int yincremnet) {
      if (this.roster.friends.size() > 0) {
         this.currentContact = (Contact2)this.roster.friends.elementAt(this.selectedIndex2);
         if (!isUpFirstLine) {
            if (this.scrollY - yincremnet - iconGap + this.getViewHeight() > this.selectedY) {
               this.scrollY -= yincremnet + iconGap;
            }
         } else {
            this.scrollY = this.selectedY + itemHeight(this.currentContact) - this.getViewHeight();
         }

         if (this.scrollY < 0) {
            this.scrollY = 0;
         }
      }

   }

   /**
    * True unless the value lies strictly between scrollY and scrollY + viewHeight.
    */
   private boolean isOutOfView(int value) {
      return value > this.scrollY && value < this.scrollY + this.viewHeight ? false : true;
   }

   private void setScrollState(int scrollY, int selectedY, int selectedIndex) {
      this.scrollY = scrollY;
      this.selectedY = selectedY;
      this.selectedIndex2 = selectedIndex;
   }

   /**
    * Back to the top with row 0 selected; the next paint draws from there.
    */
   public final void resetScroll() {
      this.scrollY = 0;
      this.selectedY = 0;
      this.selectedIndex2 = 0;
   }
}
