/*
 * Holds a full-screen, scrollable list of Element objects and paints them in rows from left to
 * right. addItem adds up the content height row by row and records each highlighted element as an
 * ItemSlot with its vertical offset. paintItems walks the list, shifting the Graphics origin after
 * each element and starting a new row after break mode 5, and draws a border around the selected
 * slot's element. Up and down keys scroll by 20 pixels and move the selection only when the
 * neighbouring slot is in view; clear resets the list, the scroll state and the selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListScreen extends BaseScreen {
   public static final int spaceWidth = StartupCanvas.defaultFont.stringWidth(" ");
   private int scrollY = -1;   

   /**
    * Total height of the content, built up in addItem as the tallest element of each row;
    * scrolling stops at this value.
    */
   private int contentHeight = 0;   
   /**
    * Height of the tallest element in the row being filled; addItem resets it to 0 when a row
    * ends.
    */
   private int lineHeight = 0;   
   private Element selectedItem;
   private Vector items;
   private Vector selectableItems;
   /**
    * Index into selectableItems, not into items; it is -1 while no highlighted element has been
    * added.
    */
   private int selectedIndex;
   private int rowHeight;
   private int rowWidth;
   private int itemWidth;
   private int itemHeight;
   private int labelWidth;
   private int valueWidth;

   public ItemListScreen() {
      setFullScreenMode(true);
      items = new Vector(0, 1);
      this.items = new Vector(0, 1);
      selectableItems = new Vector(0, 1);
      selectedIndex = -1;
      scrollY = 0;
   }

   public final void paintItems(Graphics g) {
      setFullScreenMode(true);
      resetOrigin(g);
      ShapeDrawer.drawScrollThumb(g, getScreenWidth(), getScreenHeight() + 2, super.barHeight, PopupMenu.barHeight, ColorThemes.hintColor, ColorThemes.panelColor);
      paintTitle(g);
      g.translate(0, barHeight);
      // Saves the translation as it is after the title bar in the inherited fields viewHeight and
      // lastKey, so it can be restored after the row loop.
      viewHeight = g.getTranslateX();
      lastKey = g.getTranslateY();
      g.translate(3, 3);
      g.setClip(-2, -2, getScreenWidth() + 5, barY + 3);
      g.setColor(ColorThemes.titleColor);
      // Shifting up by scrollY makes the rows scroll; the clip keeps the drawing inside the list
      // area.
      g.translate(0, -scrollY);
      rowHeight = 0;
      rowWidth = 0;
      for (int i = 0; i < items.size(); i++) {
         Element element =(Element) items.elementAt(i);
         itemWidth = element.width;
         itemHeight = element.height;
         // A non-empty selectableItems means addItem has already set selectedIndex to at least 0,
         // so the lookup is in range.
         if (selectableItems.size() > 0) {
            int index;
            if ((index=((ItemSlot)selectableItems
				.elementAt(selectedIndex))
				.index) == i) {
				element.paintWithBorder(g);
        	}
            else {
               element.paint(g);
            }
            
         }else {
            element.paint(g);   
         }
  
         rowWidth += itemWidth;
         if (itemHeight > rowHeight) {
            rowHeight = itemHeight;
         }
         // break mode 5 ends the current row
         if (element.breakMode == 5) {
            // Returns to the row's left edge and moves down by its tallest element. Example:
            // widths 40 and 30 with heights 10 and 12 give translate(-70, 12).
            g.translate(-rowWidth, rowHeight);
            rowHeight = 0;
            rowWidth = 0;
         } else {
            g.translate(itemWidth, 0);
         }
      }

      // Clears all translations built up in the loop, then puts back the saved origin.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.translate(viewHeight, lastKey);
      ShapeDrawer.drawGradientBand(g, StartupCanvas.screenWidth - StartupCanvas.padding, 1, contentBottom + 6 - 1, scrollY, contentHeight, contentBottom);      
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      g.translate(0, -barHeight);
      menu.paintAt(g, getScreenWidth(), getScreenHeight());      
   }

   public void paint(Graphics g) {
      paintItems(g);
   }

   public void keyPressed(int key) {
      handleKey2(key);
   }

   /**
    * Only the four codes -1 to -4 repeat; the fall-through into default does nothing.
    */
   public void keyRepeated(int key) {
      switch (key) {
         case -4:
         case -3:
         case -2:
         case -1:
            handleKey2(key);
         default:
      }
   }

   private void handleKey2(int key) {
      // The base class handles the key first. After that, a highlighted selected element whose
      // getPreferredWidth(key) returns 100 consumes the key.
      if (!super.handleKey(key)) {
         if (!selectableItems.isEmpty()) {
            selectedItem = (Element)items.elementAt(((ItemSlot)selectableItems.elementAt(selectedIndex)).index);
            if (selectedItem.highlighted && selectedItem.getPreferredWidth(key) == 100) {
               return;
            }
         }

         switch (key) {
            case -5:
               if (!selectableItems.isEmpty()) {
                  selectedItem = (Element)items.elementAt(((ItemSlot)selectableItems.elementAt(selectedIndex)).index);
                  // Only elements with break mode 1 report fire (-5) to the menu listener, which
                  // receives the element's position in items.
                  if (selectedItem.breakMode == 1) {
                     menu.listener.onAlert(-5, ((ItemSlot)selectableItems.elementAt(selectedIndex)).index);
                  }
               } else {
                  return;
               }
            default:
               break;
            case -2:
               scrollDown();
               return;
            case -1:
               scrollUp();
               return;
         }
      }

   }

   public final void clear() {
      items.removeAllElements();
      scrollY = 0;
      lineHeight = 0;
      contentHeight = 0;
      selectableItems.removeAllElements();
      selectedIndex = -1;
   }

   private void scrollUp() {
      ItemSlot slot;
      // The selection moves up only if the previous slot's top is at or below the current scroll
      // position. The view then moves up 20 pixels and stops at 0, so a scrollY of 15 becomes 0.
      if (selectedIndex > 0 && selectedIndex <= selectableItems.size() - 1) {
         slot =(ItemSlot) selectableItems.elementAt(selectedIndex - 1);
         if (slot.offset >= scrollY) {
            --selectedIndex;
         }
      }
      
		if(scrollY - 20 >= 0) {
			scrollY -= 20;
		}else {
			scrollY = 0;
		}


      this.repaint();
   }

   private void scrollDown() {
      ItemSlot slot;
      if (selectedIndex >= 0 && selectedIndex < selectableItems.size() - 1) {
				slot = (ItemSlot) selectableItems.elementAt(selectedIndex + 1);
				// The next slot is selected only when its bottom (offset plus height) fits inside
				// the visible area.
				if (slot.offset
						+ ((Element) items.elementAt(slot.index)).height <= scrollY
						+ this.getVisibleHeight()) {
					++selectedIndex;
				}
			}
      
		// Scrolls 20 pixels while the view stays within contentHeight, or otherwise just the
		// leftover gap. Example: contentHeight 300, contentBottom 250 and scrollY 40 give a gap of
		// 10, so scrollY becomes 50.
		if (scrollY + this.contentBottom + 20 <= contentHeight) {
			scrollY += 20;
		} else {
			int remainingOffset;
			if ((remainingOffset = contentHeight - (scrollY + this.contentBottom)) < 20 && remainingOffset > 0) {
				scrollY += remainingOffset;
			}
		}

      this.repaint();
   }

   public final void addItem(Element element) {
      // Content height grows only by how much this element is taller than the row so far. Row
      // heights 10 then 14 add 10 and then 4.
      if (lineHeight < element.height) {
         contentHeight += element.height - lineHeight;
         lineHeight = element.height;
      }

      if (element.breakMode == 5) {
         lineHeight = 0;
      }

      element.parent = this;
      items.addElement(element);
      if (element.highlighted) {
         // The offset is the current content height minus the element's height, which is its top
         // when it reaches the row's bottom.
         selectableItems.addElement(new ItemSlot(this, items.size() - 1, contentHeight - element.height));
         if (selectedIndex == -1) {
            selectedIndex = 0;   
         }
      }

   }

   public final void selectItem(int index) {
      // Indexes outside selectableItems are ignored and leave the selection as it was.
      if (index >= 0 && index < selectableItems.size()) {
			selectedIndex = index;
		}
	}
  

   public final void addItems(String[] labels, String[] values) {
      addItems(labels, StartupCanvas.boldSmallFont, values, StartupCanvas.smallFont);
   }

   public final void addItems(String[] labels, Font keyFont, String[] values, Font valueFont) {
      labelWidth = 0;
      this.valueWidth = this.getContentWidth() / 2;
      
      // Adds the " :" prefix to non-empty values in place, which changes the caller's array even
      // when the length check below then returns early.
      for(int i = 0; i < values.length; ++i) {
       	if(!values[i].equals("")) {
       		values[i]=" :"+values[i];
       	  }
      }
      
      if (labels.length == 0 || values.length == 0 || labels.length != values.length) {
			return;
		}
      
      for (int i = 0; i < labels.length; ++i) {
			if (keyFont.stringWidth(labels[i]) > labelWidth) {
				labelWidth = keyFont.stringWidth(labels[i]);
			}
		}
      
      // Label width is capped at half the content width, so the value column keeps at least the
      // other half.
      if (labelWidth > this.valueWidth) {
			labelWidth = this.valueWidth;
		}

      for (int i = 0; i < labels.length; ++i) {
			// Pairs whose label and value are both empty add nothing.
			if (!labels[i].equals("") || !values[i].equals("")) {
				TextItem key = new TextItem(labels[i], labelWidth, 100, keyFont);
				addItem(key);
				// a label that wraps keeps its first part here and moves its last line to a new row
				if (key.lines.size() > 1) {
					String subLabel = key.lines.lastElement().toString();
					key.setText(labels[i]
							.substring(
									0,
									labels[i]
											.length() - subLabel.length())
							.trim());
					addSeparator();
					addItem(new TextItem(subLabel, labelWidth, 100, keyFont));
				}

				int[] range;
				// When wrapPosition's second element is 3 or more, the value is split two
				// characters after the first position. The rest goes on a new row, indented by six
				// spaces and sized to the remaining width.
				if ((range = TextUtils.wrapPosition(values[i], 0,
						valueFont, this.getContentWidth() - labelWidth))[1] < 3) {
					addItem(new TextItem(values[i], this.getContentWidth() - labelWidth, 100, valueFont));
				} else {
					addItem(new TextItem(values[i].substring(0, range[0] + 2),
							this.getContentWidth() - labelWidth, 100, valueFont));
					addSeparator();
					addHorizontalGap(6 * spaceWidth);
					addItem(new TextItem((values[i].substring(range[0] + 2, values[i].length())), this.getContentWidth() - 6*spaceWidth, 100, valueFont));
				}

				// The separator ends the row, so the next pair starts on a new line.
				addItem(ScreenItem.getInstance());
			}
		}

	}

   public final void addLabelValue(String key, String value) {
      addLabelValue(key, StartupCanvas.boldSmallFont, value, StartupCanvas.smallFont);
   }

   public final void addLabelValue(String label, Font labelFont, String value, Font valueFont) {
      ScreenItem separator = ScreenItem.getInstance();
      ScreenItem horizGap = new ScreenItem(3, spaceWidth);
      // The label takes half of the content width less one space, the value takes the rest, and a
      // one-space gap sits between them.
      addItem(new TextItem(label + ": ", (this.getContentWidth() - spaceWidth) / 2, 101, labelFont));
      addItem(horizGap);
      addItem(new TextItem(value, this.getContentWidth() - spaceWidth - (this.getContentWidth() - spaceWidth) / 2, 100, valueFont));
      addItem(separator);
   }

   public final void addImage(Image image) {
      addItem(new ImageComponent(image));
   }

   public final void addText(String text) {
      addItem(new TextItem(text));
   }

   public final void addSeparator() {
      addItem(ScreenItem.getInstance());
   }

   public final void addVerticalGap(int height) {
      addItem(new ScreenItem(4, height));
   }

   public final void addHorizontalGap(int width) {
      addItem(new ScreenItem(3, width));
   }

   public final Element getItem(int index) {
      return (Element)items.elementAt(index);
   }

   public final int getContentWidth() {
      // Width available to the items: screen width minus 6 and the canvas padding.
      return getScreenWidth() - 6 - StartupCanvas.padding;
   }

   public final int getVisibleHeight() {
      return contentBottom;
   }
}
