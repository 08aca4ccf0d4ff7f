/*
 * Keeps an ordered list of TextButton commands plus one separate default command. It paints them
 * as a bottom title bar with a popup list above it, and turns key codes into selection moves or
 * calls to listener.showScreen. The list stays sorted by ascending maxWidth as commands are added,
 * and each change resizes the shared ScrollBar. Painting and key handling share the fields
 * selected, scrollTop and expanded: dispatchKey moves them, and paintItems corrects scrollTop so
 * the selected row stays visible before drawing. listener must be set before handleKey is called,
 * since dispatchKey calls methods on it directly.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CommandBar
   implements Paintable
{
   public Canvas canvas;
   public Vector items;
   private int selected;
   private int scrollTop;
   /**
    * Static, so every CommandBar shares it and the most recently constructed bar sets it from its
    * own canvas height.
    */
   public static int visibleRows;
   public TextButton defaultCommand;
   private ScrollBar scrollBar;
   public boolean expanded;
   public ScreenHost listener;
   /**
    * Height of one popup row, taken from the menu font; the popup height, the scroll ranges and
    * every row position are multiples of it.
    */
   public static final int itemHeight = Fonts.menuFont.getHeight();

   public CommandBar(Canvas canvas)
   {
      this.canvas = canvas;
      this.scrollBar = new ScrollBar(null, this);
      // Rows that fit in two thirds of the canvas; for a 320-pixel canvas and 16-pixel rows, 640 /
      // 48 gives 13 by integer division.
      visibleRows = (2 * this.canvas.getHeight()) / (3 * itemHeight);
      new SubMenu("COMMANDS", 10);
      this.items = new Vector(0, 1);
      this.selected = 0;
      this.scrollTop = 0;
   }

   public final void addCommand(TextButton cmd)
   {
      if (cmd == null) {
         return;
      }
      // A command with keyCode 2 becomes the default command, replacing any earlier one, and never
      // enters the popup list; its label is passed as the left text of the title bar.
      if (cmd.keyCode == 2) {
         this.defaultCommand = cmd;
         return;
      }
      // Duplicates are detected by identity, so the same object is never listed twice.
      Enumeration el = this.items.elements();
      while (el.hasMoreElements())
      {
         Object object = el.nextElement();
         if (object == cmd) {
            return;
         }
      }
      // Scans from the end for the last item whose maxWidth is not larger and inserts after it, so
      // the list stays in ascending maxWidth order and equal widths keep their insertion order;
      // with widths [1, 3, 5] a new 3 lands at index 2, giving [1, 3, 3new, 5].
      if (!this.items.isEmpty()) {
        int i;
        for (i = this.items.size() - 1; i >= 0; i--) {
            if (((TextButton)this.items.elementAt(i)).maxWidth <= cmd.maxWidth) {
                this.items.insertElementAt(cmd, i + 1);
                break;
            }
        }
        // No item had a smaller or equal maxWidth, so the new command goes first.
        if (i < 0) {
            this.items.insertElementAt(cmd, 0);
        }
      } else {
        this.items.insertElementAt(cmd, 0);
      }
      // Total content height against the visible window height, both in pixels, so the scroll bar
      // knows how much of the list the window covers.
      this.scrollBar.setRange(this.items.size() * itemHeight,
              visibleRows * itemHeight);
   }

   public final void removeCommand(TextButton cmd)
   {
      // Removing the default command returns early, leaving the list and the scroll range
      // untouched.
      if (cmd == this.defaultCommand)
      {
         this.defaultCommand = null;
         return;
      }
      for (int i = 0; i < this.items.size(); i++) {
         if ((TextButton)this.items.elementAt(i) == cmd) {
            this.items.removeElementAt(i);
            // Only when the removal leaves selected past the end is it pulled back to the new last
            // row, with scrollTop set so that row sits at the bottom of the window; with 5 items,
            // selected 4 and 3 visible rows, removal gives selected 3 and scrollTop 1.
            if (this.selected >= this.items.size()) {
               this.selected = Math.max(0, this.items.size() - 1);
               this.scrollTop = Math.max(0, this.selected - visibleRows + 1);
            }
            break;
         }
      }
      this.scrollBar.setRange(this.items.size() * itemHeight, visibleRows * itemHeight);
   }

   /**
    * Empties the list and drops the default command but leaves selected, scrollTop and expanded as
    * they were; resetState clears those.
    */
   public final void clearCommands()
   {
      this.items.removeAllElements();
      this.defaultCommand = null;
      this.scrollBar.setRange(this.items.size() * itemHeight,
              visibleRows * itemHeight);
   }

   /**
    * Popup width is the widest row plus 8 pixels of padding, with Fonts.margin more when the
    * scroll bar is drawn. Enabled rows count label plus hint width, and disabled rows count label
    * plus SubMenu.iconSize. Every element is cast to TextButton, so SubMenu entries must be
    * TextButtons too.
    */
   private int computeWidth()
   {
      int max = 0;
      int min = 0;
      for (int i = 0; i < this.items.size(); i++) {
         TextButton c = (TextButton)this.items.elementAt(i);
         int ttotal = Fonts.menuFont.stringWidth(c.label);
         if (c.enabled) {
            if (c.hint != null) {
               max = Math.max(max, ttotal + Fonts.menuFont.stringWidth(c.hint));
            } else {
               max = Math.max(max, ttotal);
            }
         }
         else max = Math.max(max, ttotal + SubMenu.iconSize);
      }

      max = max + 8;
      if (this.items.size() > visibleRows) {
         max += Fonts.margin;
      }
      return max;
   }

   /**
    * Popup height in pixels is at most visibleRows rows plus 8 pixels of padding; 3 items of 16
    * pixels with 13 visible rows give 56.
    */
   public final int preferredHeight() {
      return itemHeight * Math.min(this.items.size(), visibleRows) + 8;
   }

   /**
    * Draws the bar at the bottom of the area, then the popup above it. The popup appears only when
    * expanded with more than one item. Otherwise the bar's middle text is the single item's label,
    * "Menu" for several items, or nothing when the list is empty.
    */
   public final void paintMenu(Graphics g, int width, int height) {
      if ((!this.expanded) || (this.items.size() <= 1)) {
         String center = "Menu";
         String left = null;
         if (this.defaultCommand != null) {
            left = this.defaultCommand.label;
         }
         if (this.items.size() == 1) {
            center = ((TextButton)this.items.elementAt(0)).label;
         } else if (this.items.isEmpty()) {
            center = null;
         }
         DrawUtil.drawTitleBar(g, width, height, SubMenu.rowHeight, center, left);
      } else {
         DrawUtil.drawTitleBar(g, width, height, SubMenu.rowHeight, "Select", "Cancel");
      }
      // Moves the origin to the top edge of the bar so paintItems can draw upwards at negative y;
      // the second translate restores the caller's origin.
      g.translate(0, height - SubMenu.rowHeight);
      paintItems(g);
      g.translate(0, -height + SubMenu.rowHeight);
   }

   /**
    * Draws in a space where y 0 is the top of the bar and the popup fills -h to 0, h being
    * preferredHeight. Each row's top is 4 + (i - scrollTop) * itemHeight - h; with h 56,
    * itemHeight 16 and scrollTop 0, row 1 starts at -36.
    */
   private void paintItems(Graphics g)
   {
      if ((!this.expanded) || (this.items.size() <= 1)) {
         return;
      }
      boolean flag = false;
      SubMenu submenu = null;
      int h = preferredHeight();
      int w = computeWidth();
      // Scrolls just enough to keep selected inside the window, which also corrects scrollTop
      // after the direct jumps made by dispatchKey.
      if (this.items.size() > visibleRows) {
         if (this.selected > this.scrollTop + visibleRows - 1) {
            this.scrollTop = this.selected - visibleRows + 1;
         } else if (this.selected < this.scrollTop) {
            this.scrollTop = this.selected;
         }
      }
      // When the selected row is an open SubMenu, the popup is drawn in shaded colors and the
      // submenu is painted over it at the end.
      if ((this.items.elementAt(this.selected) instanceof SubMenu)
              && ((submenu = (SubMenu)this.items.elementAt(this.selected)).expanded)) {
         flag = true;
      }
      if (flag) g.setColor(ColorTheme.shade(ColorTheme.textColor, 200));
      else g.setColor(ColorTheme.textColor);
      g.fillRect(0, -h, w, h);
      g.setColor(ColorTheme.iconColor);
      g.drawLine(0, -h, w - 1, -h);
      g.drawLine(w - 1, -h, w - 1, 0);
      g.drawLine(0, 0, w - 1, 0);
      g.drawLine(0, -h, 0, 0);
      g.setFont(Fonts.menuFont);
      // The scroll bar takes a strip Fonts.margin wide at the right edge, which is why the pill,
      // the arrows and the hints shift left by Fonts.margin when it is present.
      if (this.items.size() > visibleRows)
      {
         this.scrollBar.setPosition(this.scrollTop * itemHeight);
         this.scrollBar.setSize(Fonts.margin, h - 1);
         g.translate(w - Fonts.margin - 1, -h + 1);
         this.scrollBar.paint(g);
         g.translate(-(w - Fonts.margin - 1), h - 1);
      }
      // Draws at most visibleRows rows starting at scrollTop, fewer when the list ends first.
      for (int i = this.scrollTop; i < this.scrollTop + Math.min(this.items.size() - this.scrollTop, visibleRows); 
      		i++) {
         int color = 1464985;
         // The selected row gets a pill background and the highlight text color, and drawArrow
         // receives a different color value for it.
         if (i == this.selected) {
            if (this.items.size() > visibleRows) {
               DrawUtil.drawPillBackground(g, 2,
                       4 + (i - this.scrollTop) * itemHeight - h, w - 
                       4 - Fonts.margin, itemHeight);
            }
            else {
               DrawUtil.drawPillBackground(g, 2,
                       4 + (i - this.scrollTop) * itemHeight - h, w - 
                       4, itemHeight);
            }
            color = 16777215;
            g.setColor(ColorTheme.iconHighlightColor);
         } else if (flag) {
            g.setColor(ColorTheme.shade(ColorTheme.iconColor, 200));
         } else {
            g.setColor(ColorTheme.iconColor);
         }
         // SubMenu rows show their label plus an arrow at the right edge; text is centred
         // vertically by adding half the difference between row height and font height.
         if ((this.items.elementAt(i) instanceof SubMenu)) {
            g.drawString(
                    ((SubMenu)this.items.elementAt(i)).label,
                    4, 
                    4 + (itemHeight - g.getFont().getHeight()) / 2 + 
                    (i - this.scrollTop) * itemHeight - h,
                    Graphics.TOP | Graphics.LEFT);
            if (this.items.size() > visibleRows) {
               DrawUtil.drawArrow(g, 
            		   w - Fonts.margin - SubMenu.iconSize,
                       4 + (i - this.scrollTop) * itemHeight - h
                               + (itemHeight - SubMenu.iconSize) / 2,
                               SubMenu.iconSize, color);
            }
            else {
               DrawUtil.drawArrow(g, 
            		   w - SubMenu.iconSize, 
            		   4 + (i - this.scrollTop) * itemHeight - h
                               + (itemHeight - SubMenu.iconSize) / 2,
                               SubMenu.iconSize, color);
            }
         }
         else {
            g.drawString(((TextButton) 
            		this.items.elementAt(i)).label,
                    4, 
                    4 + (itemHeight - 
                    g.getFont().getHeight()) / 2 + (i - this.scrollTop) * itemHeight - h,
                    Graphics.TOP | Graphics.LEFT);
            // Hints are right-aligned, ending 4 pixels from the popup's right edge (plus the
            // scroll bar width when shown), and are drawn from the row top without vertical
            // centring.
            if (((TextButton)this.items.elementAt(i)).hint != null) {
               if (this.items.size() > visibleRows) {
                  g.drawString(
                          ((TextButton)this.items.elementAt(i)).hint, 
                          w - Fonts.menuFont.stringWidth(
                          ((TextButton)
                          this.items.elementAt(i)).hint) - 
                          4 - Fonts.margin, (i - this.scrollTop) * itemHeight + 
                          4 - h, Graphics.TOP | Graphics.LEFT);
               }
               else {
                  g.drawString(((TextButton)this.items.elementAt(i)).hint, 
                          w - Fonts.menuFont.stringWidth(
                          ((TextButton)this.items.elementAt(i)).hint) - 
                          4, 
                          (i - this.scrollTop) * itemHeight + 4 - h,
                          Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }
      // The open submenu is anchored half a row inside the popup's right edge, at the vertical
      // middle of the selected row.
      if (flag) {
         submenu.paint(g, w - (itemHeight / 2),
         -h + (this.selected - this.scrollTop) * itemHeight + (itemHeight / 2) + 
         4);
      }
   }

   public static int getBarHeight() {
      return SubMenu.rowHeight;
   }

   public final void reset() {
      resetState();
   }

   /**
    * Returns the bar to its collapsed state with the first row selected, and resets each SubMenu
    * entry as well.
    */
   public final void resetState() {
      this.selected = 0;
      this.scrollTop = 0;
      this.expanded = false;
      for (int i = 0; i < this.items.size(); i++)
         if ((this.items.elementAt(i) instanceof SubMenu))
            ((SubMenu)this.items.elementAt(i)).reset();
   }

   /**
    * Repaints after every key, whether or not dispatchKey used it.
    */
   public final boolean handleKey(int keyCode)
   {
      boolean res = false;
      res = dispatchKey(keyCode, this.listener, this.canvas);
      this.canvas.repaint();
      return res;
   }

   /**
    * Returns true when the key was used. Cases that break reach res = true at the end; cases that
    * return give res, which is false unless that case set it.
    */
   private boolean dispatchKey(int keyCode, ScreenHost la, Canvas canvas) {
      boolean res = false;
      // an open submenu receives the keys first
      if (this.items.size() != 0
              && (this.items.elementAt(this.selected) instanceof SubMenu)
              && (((SubMenu)this.items.elementAt(this.selected)).expanded)) {
         // With key code -5 the submenu itself is also passed to showScreen before the key is
         // forwarded to it.
         if (keyCode == -5) {
            la.showScreen((TextButton)this.items.elementAt(this.selected), canvas);
         }
         return ((SubMenu)this.items.elementAt(this.selected)).handleKey(
        		 keyCode, la, canvas);
      }
      switch (keyCode) {
      case Integer.MIN_VALUE:
         // select the last visible row
         if (this.expanded) {
            // With scrollTop 4 and 3 visible rows, selected becomes 6.
            this.selected = (this.scrollTop + Math.min(this.items.size(),
                    visibleRows) - 1);
            break;
         }
         return res;
      // Key -7 closes an open popup and resets the selection, or otherwise fires the default
      // command if there is one; either way it reports false.
      case -7:
         if (this.expanded) {
            this.expanded = false;
            this.selected = 0;
            this.scrollTop = 0;
            return res;
         }
         if (this.defaultCommand != null) {
            la.showScreen(this.defaultCommand, canvas);
         }
         return res;
      // Key -6 on an open popup opens a SubMenu row or fires a plain command, after which the
      // canvas's own command bar is reset if the canvas is a BaseCanvas. When closed, a single
      // command fires at once and a longer list opens the popup.
      case -6:
         if (this.items.size() > 0) {
            if (this.expanded) {
               if ((this.items.elementAt(this.selected) instanceof SubMenu))
                  ((SubMenu)this.items.elementAt(this.selected)).expanded = true;
               else {
                  la.showScreen((TextButton)this.items.elementAt(this.selected),
                          canvas);
                  if ((canvas instanceof BaseCanvas)) {
                     ((BaseCanvas)canvas).commandBar.resetState();
                  }
               }
               return true;
            }
            if (this.items.size() == 1) {
               res = true;
               la.showScreen(
               (TextButton)this.items.elementAt(0), canvas);
               return res;
            }
            this.expanded = (!this.expanded);
            break;
         }
         return res;
      // Key -5 acts only while the popup is open: a SubMenu row is opened and also passed to
      // showScreen, while a plain row fires and resets the bar as for -6.
      case -5:
         if (this.expanded) {
            if ((this.items.elementAt(this.selected) instanceof SubMenu)) {
               ((SubMenu)this.items.elementAt(this.selected)).expanded = true;
               la.showScreen((TextButton)this.items.elementAt(this.selected), canvas);
               break;
            }
            la.showScreen((TextButton)this.items.elementAt(this.selected), canvas);
            if ((canvas instanceof BaseCanvas)) {
               ((BaseCanvas)canvas).commandBar.resetState();
            }
            break;
         }
         return res;
      // Key -4 opens a SubMenu row while the popup is open, and otherwise fires
      // BaseCanvas.rightKeyCommand; key -3 is swallowed while open and otherwise fires
      // BaseCanvas.leftKeyCommand.
      case -4:
         if (this.expanded) {
            if ((this.items.elementAt(this.selected) instanceof SubMenu)) {
               ((SubMenu)this.items.elementAt(this.selected)).expanded = true;
               la.showScreen((TextButton)this.items.elementAt(this.selected), canvas);
            }
            return true;
         }
         la.showScreen(BaseCanvas.rightKeyCommand, canvas);
         return res;
      case -3:
         if (this.expanded) {
            break;
         }
         la.showScreen(BaseCanvas.leftKeyCommand, canvas);
         return res;
      // Moves down, scrolling one row when leaving the bottom row of the window and wrapping to
      // the top past the last item; with 3 visible rows, scrollTop 0 and selected 2, the result is
      // scrollTop 1 and selected 3.
      case -2:
         if (this.expanded) {
            if (this.selected == this.scrollTop + visibleRows - 1) {
               this.scrollTop += 1;
            }
            this.selected += 1;
            if (this.selected >= this.items.size()) {
               this.selected = 0;
               this.scrollTop = 0;
            }
            res = true;
         }
         return res;
      // Moves up, scrolling when leaving the top row and wrapping to the last item below 0; with
      // 10 items and 4 visible rows the wrap gives selected 9 and scrollTop 6.
      case -1:
         if (this.expanded) {
            if (this.selected == this.scrollTop) {
               this.scrollTop -= 1;
            }
            this.selected -= 1;
            if (this.selected < 0) {
               this.selected = (this.items.size() - 1);
               this.scrollTop = Math.max(0, this.selected - visibleRows + 1);
            }
            res = true;
         }
         return res;
      case Integer.MAX_VALUE:
         // select the first visible row
         if (this.expanded) {
            this.selected = this.scrollTop;
            break;
         }
         return res;
      default:
         return res;
      }
      
      res = true;
      return res;
   }

}
