package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListScreen extends BaseCanvas implements Repaintable {

	/** Width of a space character. */
	public static final int spaceWidth =
			MainCanvas.defaultFont.stringWidth(" ");

	private int contentHeight = 0;
	private LayoutItem selectedItem;
	private Vector items;
	private Vector selectableIndices;
	private int selectedIndex2;
	private int labelWidth;
	private int columnLimit;
	private static String statusText = StringUtil.currentTime();
	public boolean showStatus = false;
	private ScrollBar scroller;
	private int rowHeight = 0;
	private int itemHeight = 0;
	private int lineWidth = 0;
	private int sectionHeight = 0;
	public boolean showScrollbar = true;
	
	public ListScreen() {
		super();
		setFullScreenMode(true);
		items = new Vector(0, 1);
		selectableIndices = new Vector(0, 1);
		selectedIndex2 = -1;
		scrollOffset = 0;
		showStatus = false;
		scroller = new ScrollBar(this, this);
		scroller.setSize(MainCanvas.margin, contentLimit);
	}

	/**
	 * Recomputes an item's position by walking every earlier item, so the cost is linear in the
	 * index. Returns null for an index outside the items. The top already subtracts scrollOffset,
	 * so the result is in screen coordinates.
	 */
	private Bounds itemBounds(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}

		Bounds bounds = null;
		int lineHeight = 0;
		int lineOffset = 0;

		LayoutItem item = (LayoutItem) items.elementAt(index);
		// Starts at the top-left of the content area; the loop then shifts it by each earlier
		// item.
		bounds = new Bounds(padLeft, headerHeight + padBottom
				- scrollOffset, item.width, item.height);

		for (int i = 0; i < index; i++) {
			LayoutItem layout = (LayoutItem) items.elementAt(i);

			int width = layout.width;
			int height = layout.height;

			// lineHeight keeps the tallest column seen on the current line, counting items stacked
			// by type 4 on top of each other.
			lineHeight = Math.max(lineOffset + height, lineHeight);

			// type 5 starts a new line, type 4 stacks vertically
			if (layout.type == 5) {
				bounds.left = padLeft;
				bounds.top += lineHeight;
				lineHeight = 0;
				lineOffset = 0;
			} else if (layout.type == 4) {
				lineOffset += height;
			} else {
				bounds.left += width;
			}

			// Only the stacking offset of the last earlier item moves the requested item down. For
			// example, two type 4 items of height 10 placed before it put it 20 pixels lower.
			if (i == index - 1) {
				bounds.top += lineOffset;
			}
		}
		return bounds;
	}

	public void paint(Graphics graphics) {
		drawContent(graphics);
	}

	public final void drawContent(Graphics graphics) {
		setFullScreenMode(true);
		resetTranslate(graphics);
		WidgetPainter.fillRectFromTop(graphics,
				getScreenWidth(), getScreenHeight()+2,
				super.headerHeight, ExpandableMenu.ROW_HEIGHT, Colors.selectionColor);
		paintTitleBar(graphics);
		graphics.setClip(padLeft+0,
				headerHeight+padBottom+0,
				getContentWidth()+1, getContentHeight()+1);
		// -1 means nothing is drawn with a border, which is the case when no item is selectable.
		int selectedIndex = -1;
		if(selectableIndices.size() > 0) {
			selectedIndex = ((Integer) selectableIndices.elementAt(selectedIndex2)).intValue();	
		}
		for (int i = 0; i < items.size(); i++) {
			Bounds bounds;
			LayoutItem item;
			if ((bounds = itemBounds(i)) != null) {
				item = (LayoutItem) items.elementAt(i);
				graphics.translate(bounds.left, bounds.top);

				if(selectedIndex == i) {
					item.paintBordered(graphics);
				} else {
					item.paint(graphics);
				}
				graphics.translate(-bounds.left, -bounds.top);
			}
			
		}
		// Clips to the scrollbar strip just right of the content area, so the scrollbar cannot
		// draw over the items.
		graphics.setClip(padLeft+0+getContentWidth()+1,
				headerHeight + padBottom+0,
				MainCanvas.margin + 2,
				contentLimit + 2);
		
		scroller.setPosition(scrollOffset);
		graphics.translate(padLeft+getContentWidth()+padRight, headerHeight + padBottom);
		scroller.paint(graphics);
		graphics.translate(-(padLeft+getContentWidth()+padRight), -(headerHeight + padBottom));
		// Widens the clip to the whole screen again so the menu bar and status line can draw below
		// the content.
		graphics.setClip(0, 0, getScreenWidth()+1, getScreenHeight()+1);
		
		menu.paintMenu(graphics, getScreenWidth(), getScreenHeight());

		if (showStatus) {		
			graphics.setColor(Colors.highlightColor);
			graphics.drawString(StringUtil.currentTime(), getScreenWidth()/2,
					getScreenHeight() - (Menu.getBarHeight() + graphics.getFont().getHeight())/2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Every key press goes through handleKey; keyRepeated passes on only the four direction keys.
	 */
	public void keyPressed(int keyCode) { // << OVERRIDE
		handleKey(keyCode);
	}

	public void keyRepeated(int keyCode) {
		// device key codes of the direction keys
		switch (keyCode) {
		case -1:
		case -2:
		case -3:
		case -4:
			handleKey(keyCode);
			break;
		default:
			break;
		}
	}

	public final void handleKey(int keyCode) {
		if (super.dispatkchKey(keyCode)) {
			return;
		}
		// The selected item gets the key first. A result of 100 means it scrolled inside itself,
		// and the list only keeps its visible part on screen. A result of 300 means it hit its own
		// edge on up or down, so the list scrolls instead.
		selectedItem = itemAt(selectedIndex2);
		if (selectedItem != null && selectedItem.isSelected()) {
			Bounds b = boundsOf(selectedIndex2);

			if (isItemVisible(selectedItem, b)) {
				int top;
				// top is how many pixels of the item are hidden above the content area, so 0 when
				// its top is visible.
				top = Math.max(0, headerHeight + padBottom + 0 - b.top);
				int result = selectedItem.preferredWidth(
						keyCode, top, Math.min(b.width - top,
								headerHeight + padBottom + 0 + contentLimit
								- b.top));
				if (result == 100) {
					if (b.top + selectedItem.getBaseline() < headerHeight + padBottom + 0) {
						scrollOffset -= (headerHeight + padBottom + 0)
						- (b.top + selectedItem.getBaseline());
					}
					if (b.top + selectedItem.getHeight2() > contentLimit + headerHeight + padBottom + 0) {
						scrollOffset += b.top + selectedItem.getHeight2()
						- (contentLimit + headerHeight + padBottom + 0);
					}
					// Clamps scrollOffset to 0..contentHeight-contentLimit. If the content is
					// shorter than the view, the upper bound is negative and the result is 0.
					scrollOffset = Math.max(0, Math.min(scrollOffset,
							contentHeight - contentLimit));
					repaint();
					return;
				} else if (result == 300) {
					if (keyCode == -1) {
						scrollUp();
						repaint();
						return;
					} else if (keyCode == -2) {
						scrollDown();
						repaint();
						return;
					}
				}
			}
		}
		
		// -5 is the fire key, -2 down and -1 up
		switch (keyCode) {
		case -5:
			if (!selectableIndices.isEmpty()) {
				selectedItem = (LayoutItem) ((LayoutItem) items.elementAt(
						((Integer) selectableIndices.elementAt(selectedIndex2)).intValue()));
				// Only type 1 items report the fire key to the listener, along with their index in
				// items, not their selection index.
				if (selectedItem.type == 1) {
					menu.listener.onEvent(-5,
							((Integer) selectableIndices.elementAt(selectedIndex2)).intValue());
					return;
				}
			}
			break;
		case -2:
			scrollDown();
			repaint();
			return;
		case -1:
			scrollUp();
			repaint();
			return;
		default:
			if(MainCanvas.isCancelKey(keyCode)) {
				scrollToBottom();
				return;
			} else if(MainCanvas.isOkKey(keyCode)) {
				scrollToTop();
				return;
			} else if(MainCanvas.isSelectKey(keyCode)) {
				activateSelected();
			}
			break;
		}
	}

	/**
	 * The reset puts the scroll and height trackers back to zero, so the next addItem starts from
	 * an empty layout.
	 */
	public final void clear() {
		items.removeAllElements();
		selectableIndices.removeAllElements();
		selectedIndex2 = -1;
		reset();
	}

	private boolean isItemVisible(LayoutItem item, Bounds bounds) {

		boolean visible = false;
		int top;
		if (bounds == null || item == null) {
			return visible;
		}
		top = bounds.top - (headerHeight + padBottom + 0);

		if (top + item.getBaseline() >= 0 && top + item.getHeight2()
				<= contentLimit) {
			visible = true;
		}
		return visible;
	}

	/**
	 * Moves the selection up one item if that item fits fully in view. Otherwise it scrolls 20
	 * pixels and selects the item only if it now fits. Returns the change in scrollOffset, which
	 * is negative or 0.
	 */
	public final int scrollUp() {
		int offset = scrollOffset;
		LayoutItem prevItem;
		if ((prevItem = itemAt(selectedIndex2 - 1)) != null) {
			Bounds b;
			if ((b = boundsOf(selectedIndex2 - 1)) != null) {
				if (b.top + prevItem.getBaseline()
						>= headerHeight + padBottom + 0
						&& b.top + prevItem.getHeight2()
						<= contentLimit + headerHeight + padBottom + 0) {
					selectedIndex2--;
				} else {
					scrollOffset = Math.max(0, Math.min(
							scrollOffset - 20, contentHeight - contentLimit));
					Bounds c;
					if ((c = boundsOf(selectedIndex2 - 1)) != null 
							&& c.top + prevItem.getBaseline()
							>= headerHeight + padBottom + 0
							&& c.top + prevItem.getHeight2()
							<= contentLimit + headerHeight + padBottom + 0) {

						selectedIndex2--;
					}
				}
			} else {
				scrollOffset = Math.max(0, Math.min(scrollOffset - 20, contentHeight - contentLimit));
			}
		} else {
			scrollOffset = Math.max(0, Math.min(scrollOffset - 20, contentHeight - contentLimit));
		}
		return scrollOffset - offset;
	}

	/**
	 * Mirrors scrollUp going down. It returns the positive change in scrollOffset.
	 */
	public final int scrollDown() {
		int offset = scrollOffset;
		LayoutItem nextItem;
		if ((nextItem = itemAt(selectedIndex2 + 1)) != null) {
			Bounds b;
			// boundsOf cannot be null here, because itemAt already found a valid selection index.
			b = boundsOf(selectedIndex2 + 1);
			if (b.top + nextItem.getBaseline()
					- (headerHeight + padBottom + 0) >= 0 
					&& b.top + nextItem.getHeight2() <=
					contentLimit + headerHeight + padBottom + 0) {
				selectedIndex2++;
			} else {
				scrollOffset = Math.max(0, Math.min(
						scrollOffset + 20, contentHeight - contentLimit));
				Bounds c;
				
				c = boundsOf(selectedIndex2 + 1);
				if ( c.top + nextItem.getBaseline()
						>= headerHeight + padBottom + 0 
						&& c.top + nextItem.getHeight2()
						<= contentLimit + headerHeight + padBottom + 0) {

					selectedIndex2++;
				}
			}
		
		} else {
			scrollOffset = Math.max(0, Math.min(scrollOffset + 20, contentHeight - contentLimit));
		}
		return scrollOffset - offset;
	}

	/**
	 * Takes a position in selectableIndices, not in items, and returns null outside that range.
	 */
	private Bounds boundsOf(int index) {
		if (index >= 0 && index < selectableIndices.size()) {
			return itemBounds(((Integer) selectableIndices.elementAt(index)).intValue());
		}
		return null;
	}

	private LayoutItem itemAt(int index) {
		if (index >= 0 && index < selectableIndices.size()) {
			return (LayoutItem) items.elementAt(((Integer) selectableIndices.elementAt(index)).intValue());
		}
		return null;
	}

	/**
	 * Tracks the total height as items are added, using the same line rules as itemBounds. A type
	 * 5 item closes a line, and type 4 items stack their heights inside the line.
	 */
	public final void addItem(LayoutItem item) {
		itemHeight = item.height;
		rowHeight = Math.max(rowHeight, lineWidth + itemHeight);
		if (item.type == 5) {
			sectionHeight += rowHeight;
			rowHeight = 0;
			lineWidth = 0;
		} else if (item.type == 4) {
			lineWidth += itemHeight;
		}

		contentHeight = sectionHeight + rowHeight;
		item.style = this;
		items.addElement(item);

		if (item.isSelected()) {
			// Stores the item's index in items, so selectableIndices stays in ascending order. The
			// first selectable item added becomes the selection.
			selectableIndices.addElement(new Integer(items.size() - 1));
			if (selectedIndex2 == -1) {
				selectedIndex2 = 0;
			}
		}
		
		// The scrollbar range is updated after every item, so it always matches contentHeight.
		scroller.setRange(contentHeight, contentLimit);
	}

	private void reset() {
		scrollOffset = 0;
		contentHeight = 0;
		rowHeight = 0;
		itemHeight = 0;
		lineWidth = 0;
		sectionHeight = 0;
	}

	public final void select(int index) {
		if (index >= 0 && index < selectableIndices.size()) {
			selectedIndex2 = index;
		}
	}

	/** 
	 * Adds label and value rows with the default label and value fonts.
	 * @param labels array of labels to display
	 * @param values array of values, same length as labels
	 */
	
	public final void addFields(String[] labels,
			String[] values) {
		
		addFieldRows(labels, MainCanvas.mediumBoldFont,
				values, MainCanvas.mediumFont);
	}

	/** 
	 * Adds label and value rows. Nothing is added if either array is empty
	 * or their lengths differ; rows where both strings are empty are skipped.
	 * @param labels strings to use as labels
	 * @param labelFont font to use with labels
	 * @param values strings to use as values
	 * @param valueFont font to use with values, if null the separator is
	 * measured with the default font
	 */
	public final void addFieldRows(String[] labels, Font labelFont,
			String[] values, Font valueFont) {
		
		// The separator is measured with the value font, because addText draws " : " between label
		// and value.
		int separatorWidth = valueFont == null ? 
				MainCanvas.defaultFont.stringWidth(" : ") :
					valueFont.stringWidth(" : ");
		labelWidth = 0;
		// Labels take at most about half the content width, less half the separator.
		columnLimit = getContentWidth() / 2 - 3;
		int width = 0;
		if (labels.length == 0 || values.length == 0 ||
				labels.length != values.length) {
			return;
		}
		for(int i = 0; i < labels.length; i++) {
			if(labelFont.stringWidth(labels[i]) > labelWidth) {
				labelWidth = labelFont.stringWidth(labels[i]); 
			}
		}
		if(labelWidth > columnLimit - (separatorWidth / 2)) {
			labelWidth = columnLimit - (separatorWidth / 2);
		}
		for (int i = 0; i < labels.length; i++) {
			// Strings must not be null, because equals is called on each of them.
			if (!labels[i].equals("") ||
					!values[i].equals("")) {
				addItem(new TextBlock(labels[i], labelWidth, 100,
						labelFont));
				addText(" : ");
				
				addItem(new TextBlock
						(values[i], getContentWidth() - labelWidth
								- separatorWidth, 100, valueFont));
				
				addNewline();
			}
		}
	}

	/** 
	 * Adds a label and its value to the screen with the default fonts.
	 * @param label string to use as label
	 * @param value string to use as value
	 */
	public final void addField(String label, String value) {
	
		addLabeledField(label, MainCanvas.mediumBoldFont,
				value, MainCanvas.mediumFont);
		
	}

	/** 
	 * Adds a label and its value to the screen with the given fonts.
	 * @param label string to use as label
	 * @param labelFont font to use with the label
	 * @param value string to use as value
	 * @param valueFont font to use with the value
	 */
	public final void addLabeledField(String label, Font labelFont,
			String value, Font valueFont) {
		
		Spacer spacer = Spacer.getInstance();
		Spacer gap = new Spacer(3, spaceWidth);
		// The label is limited to half the width minus a space. The value then takes its own
		// full-width block, and the final spacer ends the line.
		addItem(new TextBlock(label + ": ", (getContentWidth() - spaceWidth)
				/ 2, 101, labelFont));
		addItem(gap);
		addItem(new TextBlock(value, getContentWidth(), 100,
				valueFont));
		addItem(spacer);
		
	}

	/** 
	 * Adds an image item.
	 * @param image image to display, not null.
	 */
	public final void addImage(Image image) {
		addItem(new ImageItem(image));
	}

	/** 
	 * Adds a text item with the default width and font.
	 * @param text text to display
	 */
	public final void addText(String text) {
		addItem(new TextBlock(text));
	}

	/** 
	 * Adds a line break to the content.
	 */
	public final void addNewline() {
		addItem(Spacer.getInstance());
	}

	/** 
	 * Adds a spacer of type 4.
	 * @param width size of the space
	 */
	public final void addSpacing(int width) {
		addItem(new Spacer(4, width));
	}

	/** 
	 * Adds a spacer of type 3.
	 * @param height size of the space
	 */
	public final void addPadding(int height) {
		addItem(new Spacer(3, height));
	}

	/** 
	 * Gets an item at a specific index.
	 * @param index index of the item
	 * @return item at the given index
	 */
	public final LayoutItem getItem(int index) {
		return ((LayoutItem) items.elementAt(index));
	}

	/**
	 * Calculates content width for put on canvas elements. It takes 
	 * canvas width and subtracts padding on both sides and scrollbar.
	 */
	public final int getContentWidth() {
		return getScreenWidth() - (showScrollbar ?
				MainCanvas.margin : 0) - padLeft - padRight;
	}

	public final int getContentHeight() {
		return contentLimit;
	}

	/**
	 * Tells the listener cmdBack only if the selection really moved, then always sends
	 * cmdSettings. It does nothing on an empty list.
	 */
	public final void scrollToTop() {
		if (items.size() > 0) {
			if(menu.listener != null) {
				if(selectedIndex2 != 0) {
					selectedIndex2 = 0;
					menu.listener.onScreenChanged(BaseCanvas.cmdBack, this);
				}
				menu.listener.onScreenChanged(BaseCanvas.cmdSettings, this);
			}
			scrollOffset = 0;
			selectedIndex2 = 0;
		}
	}

	/**
	 * Same as scrollToTop, but for the last selectable item, and it sends cmdExit.
	 */
	public final void scrollToBottom() {
		if (items.size() > 0) {
			if(menu.listener != null) {
				// Math.max keeps the index at 0 when there are no selectable items.
				if(selectedIndex2 != Math.max(0, selectableIndices.size() - 1)) {
					selectedIndex2 = Math.max(0, selectableIndices.size() - 1);
					menu.listener.onScreenChanged(BaseCanvas.cmdBack, this);
				}
				menu.listener.onScreenChanged(BaseCanvas.cmdExit, this);
			}
			scrollOffset = Math.max(0, contentHeight - contentLimit);
			selectedIndex2 = Math.max(0, selectableIndices.size() - 1);
		}
	}

	private void activateSelected() {
		if (items.size() > 0) {
			if(menu.listener != null) {
				menu.listener.onScreenChanged(BaseCanvas.cmdMenu, this);
			}
		}
	}
	
	/** Request repainting when containing status time */
	public void requestRepaint() {
		if (showStatus) {
			if (!statusText.equalsIgnoreCase(StringUtil.currentTime())) {
				statusText = StringUtil.currentTime();
				this.repaint();
			}
		}
	}
}
