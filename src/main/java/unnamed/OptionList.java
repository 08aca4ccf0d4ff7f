package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of items, optionally shown with check boxes or radio buttons.
 */
public class OptionList extends BaseCanvas
{
	/** Items in the list. */
	private Vector items;

	/** Gap between the items. */
	private int itemGap = 0;

	/** Optional header image; its height is reserved above the items. */
	private Image backgroundImage = null;

	/** Height of item list content. */
	private int contentHeight = 0;

	/** Selected item index. */
	private int selectedIndex = 0;

	/** Item last notified as selected. */
	private int lastNotifiedIndex = 0;

	/** Height of the selected item. */
	private int selectedHeight;

	/** Offset of the selected item. */
	private int selectedOffset = 0;

	/** Scrollbar. */
	private ScrollBar scrollBar;

	/** Selection mode: 0 plain list, 1 check boxes, 3 radio buttons. */
	public int selectionMode;

	/** Size occupied by checkbox. */
	private static final int checkSize = Fonts.bodyFont.getHeight();

	/**
	 * Creates a new OptionList.
	 */
	public OptionList()
	{
		// The Vector starts empty and grows by one slot per item.
		items = new Vector(0, 1);
		
		// Integer division gives a gap of one third of the body font height, for example 15 gives
		// 5.
		itemGap = Fonts.bodyFont.getHeight()/3;

		selectionMode = 0;

		scrollBar = new ScrollBar(this, this);
		scrollBar.setSize(Fonts.margin, bottomY);
	}

	/**
	 * Adds a new item to the list.
	 * @param text TextBlock2 representing the item text.
	 * @param image Optional icon.
	 * @param selected Should the item be selected at start?
	 * @throws NullPointerException If text is null.
	 */
	private void addElement(TextBlock2 text, Image image, boolean selected)
		throws NullPointerException
	{
		if (text == null)
			throw new NullPointerException();

		addItem(new FlowPanel(text, image, getItemWidth(), (short) 100),
				selected);
	}

	/**
	 * Adds a new item to the list.
	 * @param text TextBlock2 representing the item text.
	 * @param image Optional icon.
	 * @param data Data object attached to the item.
	 * @param selected Should the item be selected at start?
	 * @throws NullPointerException If text is null.
	 */
	private void addElementWithData(Image image, TextBlock2 text, Object data,
	                                boolean selected)
		throws NullPointerException
	{
		if (text == null)
			throw new NullPointerException();

		addItem(new FlowPanel(text, data, image, getItemWidth(), (short) 100),
				selected);
	}

	/**
	 * Adds a new item to the list.
	 * @param text Item text.
	 * @param image Optional icon.
	 * @throws NullPointerException If text is null.
	 */
	public final void addText(String text, Image image)
		throws NullPointerException
	{
		if (text == null)
			throw new NullPointerException();

		addTextItem(text, image, false);
	}

	/**
	 * Adds a new item to the List.
	 * @param text Item text.
	 * @param image Optional icon.
	 * @param selected Should the item be selected at start?
	 * @throws NullPointerException If text is null.
	 */
	public final void addTextItem(String text, Image image, boolean selected)
		throws NullPointerException
	{
		if (text == null)
			throw new NullPointerException();

		int basicItemWidth = getItemWidth();
		int width;
		if (image != null)
		{
			// Items with an image lose the image width plus padding on both sides, and text-only
			// items lose one padding.
			width = basicItemWidth - image.getWidth() - 2 * Fonts.padding;
		}
		else
		{
			width = basicItemWidth - Fonts.padding;
		}

		addElement(new TextBlock2(text, width), image, selected);
	}

	public final void addImageText(Image image, String text, Object data,
	                               boolean selected)
		throws NullPointerException
	{
		int basicItemWidth = getItemWidth();
		int width;

		if (image != null)
		{
			width = basicItemWidth - image.getWidth() - 2 * Fonts.padding;
		}
		else
		{
			width = basicItemWidth - Fonts.padding;
		}

		addElementWithData(image, 
			new TextBlock2(text, width, (short) 100), data, selected);
	}

	public final void addImageTextAt(Image image, String text, Object data,
	                                 boolean selected, int indent )
		throws NullPointerException
	{
		int basicItemWidth = getItemWidth();
		int width;

		if (image != null)
		{
			// The indent is subtracted in both branches.
			width = basicItemWidth - image.getWidth() - 2 * Fonts.padding - indent;
		}
		else
		{
			width = basicItemWidth - (Fonts.padding + indent);
		}

		addItem(new FlowPanel(text, data, image, indent, width, (short) 100),
				selected);
	}

	public final void addMultiLine(Image icon, String[] text, Object data)
		throws NullPointerException
	{
		int basicItemWidth = getItemWidth();
		int width;

		if (icon != null)
		{
			width = basicItemWidth - icon.getWidth() - Fonts.padding;
		}
		else
		{
			width = basicItemWidth - Fonts.padding;
		}

		FlowPanel multi = new FlowPanel(getItemWidth());

		if (icon != null)
		{
			multi.addVerticalGap( Fonts.menuFont.getHeight() / 3 );
			multi.addLineBreak();

			multi.addHorizontalGap( Fonts.menuFont.getHeight() / 3 );
			multi.addItem( new ImageBox( icon, icon.getWidth(), (short) -1,
					4 ) );
			multi.addHorizontalGap( Fonts.menuFont.getHeight() / 3 );
			// The icon is flanked by two gaps, so the text loses both gaps and two paddings.
			width -= ( Fonts.menuFont.getHeight() / 3 + Fonts.padding ) * 2;
		}

		FlowPanel textBlock = null;

		// A null or empty array yields an item holding only the icon and gaps.
		if ( text != null && text.length != 0 )
		{
			int maxChildWidth = 0;
			int pos = 0;

			// Only lines from index 1 on are measured with labelFont, and text[0] is never
			// compared.
			for ( pos = 1; pos < text.length; pos++ )
			{
				int thisChildWidth = Fonts.labelFont.stringWidth( text[pos] );

				if (maxChildWidth < thisChildWidth)
				{
					maxChildWidth = thisChildWidth;
				}
			}

			// Put the text below the icon when a line does not fit beside it
			if (width < maxChildWidth)
			{
				// If a line is wider than the space beside the icon, the text moves to a new line
				// and gets nearly the full item width.
				width = getItemWidth() - Fonts.padding -
						Fonts.menuFont.getHeight() / 3;
				multi.addLineBreak();
				multi.addHorizontalGap( Fonts.menuFont.getHeight() / 3);
			}

			textBlock = new FlowPanel( width - Fonts.padding);


			textBlock.addItem(new TextBlock2(text[0], width - 2 * Fonts.padding,
					(short) 100, 4, Fonts.plainFont));

			for (pos = 1; pos < text.length; pos++)
			{
				textBlock.addLineBreak();

				textBlock.addItem(new TextBlock2(
						text[pos], width - 2 * Fonts.padding,
						(short) 100, 4, Fonts.labelFont));

			}
			multi.addItem(textBlock);
		}


		multi.data = data;
		multi.addLineBreak();
		multi.addVerticalGap(Fonts.menuFont.getHeight() / 3);

		addItem(multi,false);

	}

	/**
	 * Paints the list background.
	 * @param g Graphics object used for painting.
	 */
	public final void paintBackground(Graphics g)
	{
		DrawUtil.fillBand(g, getScreenWidth(), getScreenHeight(), super.titleHeight,
					SubMenu.rowHeight, ColorTheme.panelColor);
	}

	/**
	 * Paint the list content.
	 * @param g Graphics object used for painting.
	 */
	public void paintList(Graphics g)
	{
		setFullScreenMode(true);

		DrawUtil.fillBand(g, getScreenWidth(), getScreenHeight(), super.titleHeight,
					SubMenu.rowHeight, ColorTheme.panelColor);
		translateOrigin(g);		paintTitle(g);

		LayoutItem current;
		if (items.size() > 0)
		{
			g.translate(spacing, titleHeight + paddingBottom);

			if (backgroundImage != null)
			{
				DrawUtil.drawBanner(g, 0, 0, getItemWidth());
				g.translate(0, backgroundImage.getHeight());
			}

			int ch = 0;
			// The clip width covers the item column plus the check column in modes 1 and 3,
			// matching getItemWidth.
			g.setClip(
				0,
				0,
				getItemWidth() +
				(
					( selectionMode != 1 &&
					  selectionMode != 3 ) ? 0 :
					checkSize + Fonts.padding
				),
				getViewHeight());
			// selectedHeight is cached during painting; moveDown sets it again for the newly
			// selected item before deciding how far to scroll.
			selectedHeight = ((LayoutItem) items.elementAt(selectedIndex)).getContentHeight();
			// ch starts at -fontHeight so that translating by -ch after the loop cancels both the
			// scroll shift and every item advance. For example, fontHeight 40 and three items of
			// height 20 with gap 5 give ch = -40 + 75 = 35, and translate(0, -35) returns to the
			// list origin.
			ch -= fontHeight;

			g.translate(0, -fontHeight);

			int checkWidth = ( selectionMode != 1 &&
					  selectionMode != 3 ) ? 0 :
					checkSize + Fonts.padding;

			for (int pos = 0; pos < items.size(); pos++)
			{
				current = (LayoutItem) items.elementAt(pos);

				if (selectionMode == 1)
				{
					DrawUtil.drawCheckBox(g, 0, 0, checkSize,
					                      pos == selectedIndex,
					                      current.dirty);

					// The item is shifted right past the check column and down by checkSize minus
					// the menu font height. The matching negative translate after painting must
					// stay in step, or every later item drifts.
					g.translate(checkWidth ,
					            checkSize - Fonts.menuFont.getHeight() );
				}

				if (selectionMode == 3)
				{
					DrawUtil.drawRadioButton(g, 2, 0, checkSize * 2,
					                      pos == selectedIndex,
					                      current.dirty);

					// Radio buttons are drawn 2 pixels in, so this item shift and the undo below
					// both add those 2 pixels.
					g.translate(checkWidth + 2,
					            checkSize - Fonts.menuFont.getHeight());
				}

				if (pos == selectedIndex)
				{
					current.paintFocus(g);
				}
				else
				{
					current.paint(g);
				}

				// Every item advances by its height plus itemGap. addItem, moveUp, moveDown and
				// scrollToIndex use the same sum, so selectedOffset equals the total of the items
				// above the selection.
				g.translate(0, current.getContentHeight() + itemGap);
				ch += current.getContentHeight() + itemGap;

				if (selectionMode == 1)
				{
					g.translate(-checkWidth,
								-(checkSize - Fonts.menuFont.getHeight()));
				}
				else if (selectionMode == 3)
				{
					g.translate(-checkWidth - 2,
								-(checkSize - Fonts.menuFont.getHeight()));
				}
			}

			g.translate(0, -ch);

			g.setClip(-spacing, 0,
					  getScreenWidth(),
			          bottomY + commandBar.getBarHeight());

			scrollBar.setPosition(fontHeight);

			// The scroll bar is painted right of the item and check columns, and the translate
			// after it must mirror this one exactly.
			g.translate(getItemWidth() +
				( ( selectionMode != 1 &&
					selectionMode != 3 ) ? 0 :
					checkSize + Fonts.padding ) +  paddingTop , 0);

			scrollBar.paint(g);

			g.translate(-(getItemWidth() +
				( ( selectionMode != 1 &&
					selectionMode != 3 ) ? 0 :
					checkSize + Fonts.padding ) + paddingTop), 0);			
			
			// The translations are undone in reverse order, header first and then insets, so the
			// caller's origin is restored.
			if (backgroundImage != null)
			{
				g.translate(0, -backgroundImage.getHeight());
			}

			g.translate(-spacing, -(titleHeight + paddingBottom));
		}

		// The clip is widened again so the command bar can paint outside the list area.
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
		commandBar.paintMenu(g, getScreenWidth(), getScreenHeight());
	}

	/**
	 * Called when painting is necessary.
	 * @param graphics Graphics object.
	 */
	public void paint(Graphics graphics)
	{
		paintList(graphics);
	}

	/**
	 * Handles key pressed events.
	 * @param keyCode Key code.
	 */
	public void keyPressed( int keyCode )
	{
		handleKey3( keyCode );
		repaint();
	}

	/**
	 * Handles key repeat events.
	 * @param keyCode Key code.
	 */
	public void keyRepeated (int keyCode)
	{
		switch ( keyCode )
		{
			// Only the navigation codes -1 to -4 repeat, and holding any other key does nothing.
			case -4:	
			case -3:	
			case -2:	
			case -1:
				handleKey3( keyCode );
				repaint();
				break;
		}
	}

	/**
	 * Handles key pressed events.
	 * @param keyCode Key code.
	 */
	public void handleKey3(int keyCode)
	{
		// While the command bar is expanded, every key goes to it instead of the list.
		if (super.commandBar.expanded)
		{
			super.handleKey(keyCode);
		}
		else
		{
			switch (keyCode)
			{
				// What select does depends on the mode. Mode 1 toggles the focused item, mode 3
				// marks only the focused item, and mode 0 notifies the listener. In mode 0 with no
				// listener nothing happens.
				case -5:
					if (items.size() > 0)
					{
						if (selectionMode == 1)
						{
							LayoutItem item = (LayoutItem) items.elementAt(getSelectedIndex());
							item.dirty = !item.dirty;
						}
						else if (selectionMode == 3)
						{
							// Only one radio button may be marked
							for (int i = 0; i < items.size(); i++)
								((LayoutItem) items.elementAt(i)).dirty = false;
							((LayoutItem) items.elementAt(getSelectedIndex())).dirty = true;
						}
						else if (selectionMode == 0 && commandBar.listener != null)
						{
							commandBar.listener.showScreen(selectCommand, this);
							repaintCommands();
						}
					}
					break;

				case -2:
					moveDown();
					break;

				case -1:
					moveUp();
					break;

				case 35:
					if (commandBar.listener != null)
						commandBar.listener.onSizeChanged(11, keyCode);
					break;

				case 42:
					if (commandBar.listener != null)
						commandBar.listener.onSizeChanged(10, keyCode);
					break;

				default:
					if (Fonts.isDownKey(keyCode))
					{
						moveToLast();
					}
					else if (Fonts.isUpKey(keyCode))
					{
						moveToFirst();
					}
					else if (Fonts.isSelectKey(keyCode))
					{
						fireAction(); 
					}
					else
					{
						// Unhandled keys go to the base handler first, and then the listener
						// receives the code as both arguments.
						super.handleKey(keyCode);
						if (commandBar.listener != null)
							commandBar.listener.onSizeChanged(keyCode, keyCode);
					}
					
			}
		}
	}

	/**
	 * Fills the boolean array with true/false values for each item to
	 * indicate whether each of them is selected or not.
	 * @param isSelected The boolean array to fill.
	 * @return The number of selected items.
	 */
	public final int fillSelection(boolean[] isSelected)
	{
		int selectedCount = 0;
		for (int i = 0; i < items.size(); i++)
		{
			if (((LayoutItem) items.elementAt(i)).dirty)
			{
				// The array needs at least size() entries.
				isSelected[i] = true;
				selectedCount++;
			}
			else
				isSelected[i] = false;
		}
		return selectedCount;
	}

	/**
	 * Sets the selection state of each item. The size of the array must be the
	 * same as the number of items in the list.
	 * @param selection The boolean array describing the selection state of each
	 * item in the list.
	 */
	public final void setSelection(boolean[] selection)
	{
		// A null array or one of the wrong length is ignored without error.
		if ((selection != null) && (selection.length == size()))
		{
			for (int i = 0; i < items.size(); i++)
				((LayoutItem) items.elementAt(i)).dirty = selection[i];
		}
	}

	/**
	 * Marks all the items in the list as selected.
	 */
	public final void selectAll()
	{
		// Only check-box lists are changed, and radio lists are left untouched.
		if (selectionMode == 1)
		{
			for (int i = 0; i < items.size(); i++)
			{
				((LayoutItem) items.elementAt(i)).dirty  = true;			}
			repaint();
		}
	}

	/**
	 * Marks all the items in the list as deselected.
	 */
	public final void deselectAll()
	{
		if (selectionMode == 1)
		{
			for (int i = 0; i < items.size(); i++)
			{
				((LayoutItem) items.elementAt(i)).dirty = false;			
			}
			repaint();
		}
	}

	/**
	 * Returns the index of selected item.
	 * @return Index of selected item.
	 */
	public int getSelectedIndex()
	{
		// An empty list reports -1 even though selectedIndex stays 0.
		if (items.size()<=0)
		{
			return -1;
		}

		return selectedIndex;
	}

	/**
	 * Gets the text of item.
	 * @param index Index of item.
	 * @return The text of item.
	 */
	public final String getItemText(int index)
	{
		FlowPanel flowElement;
		LayoutItem item;

		// Only negative indexes and an empty list are checked, and each item is cast to FlowPanel.
		if (index>=0 && !items.isEmpty())
		{
			flowElement = (FlowPanel) items.elementAt(index);
			for(int i=0; i<flowElement.items.size(); i++)
			{
				item = ((LayoutItem) flowElement.items.elementAt(i));
				// This returns the text of the first child whose type is 1.
				if(item.type == 1)
					return ((TextBlock2) item).text;
			}
			return "wrong index.";
		}
		else
		{
			return "index error";
		}
	}

	/**
	 * Gets the data object of item.
	 * @param index Index of item.
	 * @return The data object of item.
	 */
	public final Object getItemData(int index)
	{
		FlowPanel flowElement;
		if (index>=0 && !items.isEmpty())
		{
			flowElement = (FlowPanel) items.elementAt(index);
			return flowElement.data;
		}
		else
		{
			return "index error";
		}
	}


	/**
	 * Gets the text of selected items.
	 * @return The string of text of selected items.
	 */
	public final String getSelectedTexts()
	{
		StringBuffer selectedItems = new StringBuffer("");
		for(int i=0; i < items.size(); i++)
		{
			if(((LayoutItem) items.elementAt(i)).dirty)
			{
				// Selected texts are joined with "|", for example "a|b". An empty first entry
				// means the next one also gets no separator.
				if(selectedItems.toString().equals(""))
					selectedItems.append(getItemText(i));
				else
					selectedItems.append("|" + getItemText(i));
			}
		}
		return selectedItems.toString();
	}

	/**
	 * Gets the data of selected items.
	 * @return The string of data of selected items.
	 */
	public final String getSelectedData()
	{

		StringBuffer selectedData = new StringBuffer("");
		for(int i=0; i < items.size(); i++)
		{
			if(((LayoutItem) items.elementAt(i)).dirty)
			{
				if(selectedData.toString().equals(""))
					selectedData.append(getItemData(i));
				else
					selectedData.append("|" + getItemData(i));
			}
		}
		return selectedData.toString();
	}

	/**
	 * Gets the number of selected items.
	 * @return The number of selected items.
	 */
	public final int countSelected()
	{
		int	count = 0;

		for (int i=0; i<items.size(); i++)
			if (((LayoutItem)items.elementAt(i)).dirty)
				count++;

		return count;
	}

	/**
	 * Adds a new item.
	 * @param element New item.
	 * @param selected Whether the item is selected.
	 */
	public final void addItem(LayoutItem element, boolean selected)
	{
		// In radio button mode the first added item is always selected
		if ((selectionMode == 3)&& (items.size() == 0))
			selected = true;

		element.dirty = selected;
		items.addElement(element);

		// contentHeight only grows here and only clear resets it, so the scroll bar range tracks
		// the items added.
		contentHeight += element.getContentHeight() + itemGap;
		scrollBar.setRange(contentHeight, bottomY);
	}

	/**
	 * Clears all content and resets list.
	 */
	public final void clear()
	{
		items.removeAllElements();
		selectedIndex = 0;
		lastNotifiedIndex = 0;
		contentHeight = 0;
		selectedOffset = 0;
		// Resetting fontHeight scrolls back to the top.
		fontHeight = 0;
	}

	/**
	 * Returns the number of items in the List.
	 * @return Number of items.
	 */
	public final int size()
	{
		return items.size();
	}

	/**
	 * Moves the selected item upwards.
	 * @return Movement.
	 */
	public int moveUp()
	{
		int oldOffset = fontHeight;

		if (items == null || items.size() <= 0)
			return 0;

		if (selectedIndex > 0)
		{
			selectedIndex--;
			selectedOffset -= ((LayoutItem) items.elementAt(selectedIndex)).getContentHeight() + itemGap;
		}
		else if (selectedIndex == 0)
		{
			selectedIndex = items.size() - 1;

			// contentHeight sums every item's height plus gap, so the last item starts at that
			// total minus its own height and gap.
			selectedOffset = contentHeight -
				(((LayoutItem) items.elementAt(selectedIndex)).getContentHeight() + itemGap);

			// Wrapping to the last item scrolls to the bottom. With contentHeight 300 and bottomY
			// 200, fontHeight becomes 100, while a list shorter than the view stays unscrolled.
			fontHeight = (contentHeight < bottomY ) ? 0 : contentHeight - bottomY;
		}

		if (selectedOffset < fontHeight)
		{
			fontHeight = selectedOffset;
		}

		// A focus event is sent only when the index differs from the last notified one. Wrapping
		// in a one-item list sends none.
		if (lastNotifiedIndex != selectedIndex)
		{
			if (commandBar.listener != null)
				commandBar.listener.showScreen(BaseCanvas.selectionChanged, this);
			lastNotifiedIndex = selectedIndex;
		}

		// Check bounds
		fontHeight = Math.max (0, Math.min(fontHeight, contentHeight - bottomY));

		repaint();
		// This returns the change in scroll offset, which is negative when the view moved up.
		return fontHeight - oldOffset;
	}

	/**
	 * Moves the selected item downwards.
	 * @return Movement.
	 */
	public int moveDown()
	{
		int oldOffset = fontHeight;

		if (items == null || items.size() <= 0)
			return 0;

		if (selectedIndex < items.size() - 1)
		{
			selectedOffset += ((LayoutItem) items.elementAt(selectedIndex)).getContentHeight() + itemGap;
			selectedIndex++;
		}
		else if (selectedIndex == items.size() - 1)
		{
			// Moving down from the last item wraps to the first and scrolls back to the top.
			selectedIndex = 0;
			selectedOffset = 0;
			fontHeight = 0;
		}

		selectedHeight = ((LayoutItem) items.elementAt(selectedIndex)).getContentHeight();
		// This scrolls just far enough that the bottom of the selection plus one gap is visible.
		// For example, offset 180, height 40, gap 5 and bottomY 200 give 225 > 200, so fontHeight
		// becomes 25.
		if (((selectedOffset + selectedHeight + itemGap) - fontHeight) > bottomY)
		{
			fontHeight = selectedOffset + selectedHeight + itemGap - bottomY;
		}

		if (lastNotifiedIndex != selectedIndex)
		{
			if (commandBar.listener != null)
				commandBar.listener.showScreen( BaseCanvas.selectionChanged, this);
			lastNotifiedIndex = selectedIndex;
		}

		// Check bounds
		fontHeight = Math.max (0, Math.min(fontHeight, contentHeight - bottomY));

		repaint();
		return fontHeight - oldOffset;
	}

	/**
	 * Returns the height of the viewport (used internally).
	 * @return Viewport height.
	 */
	public final int getViewHeight()
	{
		return bottomY;
	}

	/**
	 * Returns width of item.
	 * @return Item width.
	 */
	public final int getItemWidth()
	{
		// leave space for check boxes or radio buttons if necessary
		if (selectionMode != 1 &&
		    selectionMode != 3 )
		{
			return getScreenWidth() - Fonts.margin - spacing - paddingTop;
		}
		else
		{
			// In modes 1 and 3 the items are narrowed by the check column.
			return getScreenWidth() - Fonts.margin - spacing - paddingTop - checkSize - Fonts.padding;
		}
	}

	/**
	 * Marks/unmarks the item at the specified index.
	 * @param selected Item marked?
	 * @param index Index of item.
	 */
	public final void setItemSelected(boolean selected, int index)
	{
		((LayoutItem) items.elementAt(index)).dirty = selected;
	}

	/**
	 * Scrolls the list to specified index.
	 * @param index Listed item index.
	 */
	public final void scrollToIndex(int index)
	{
		if (items != null && items.size() > 0)
		{
			if (index >= 0 && index < items.size())
			{
				// Start from the last item and move up to the index
				selectedIndex = items.size() - 1;

				selectedOffset = contentHeight -
							(((LayoutItem) items.elementAt(selectedIndex)).getContentHeight() + itemGap);

				fontHeight = (contentHeight < bottomY ) ? 0 : contentHeight - bottomY;
				while (selectedIndex > index)
				{
					if (selectedIndex > 0)
					{
						selectedIndex--;
						selectedOffset -=
							(((LayoutItem) items.elementAt(selectedIndex)).getContentHeight() + itemGap);
					}

					if (selectedOffset < fontHeight)
					{
						fontHeight = selectedOffset;
					}
				}
				lastNotifiedIndex = selectedIndex;
				repaint();
			}
		}
	}

	/**
	 * Moves selected item to first.
	 */
	public void moveToFirst()
	{
		if (items.size() > 0)
		{
			if( commandBar.listener != null)
			{
				if (selectedIndex != 0)
				{
					// Both events fire before scrollToIndex, so a listener that reads
					// getSelectedIndex still sees the previous index.
					commandBar.listener.showScreen(BaseCanvas.selectionChanged, this );
				}
				commandBar.listener.showScreen(BaseCanvas.firstItemCommand, this );
			}
			scrollToIndex(0);
		}
	}

	/**
	 * Moves selected item to last.
	 */
	public void moveToLast()
	{
		if (items.size() > 0)
		{
			if( commandBar.listener != null)
			{
				if (selectedIndex != items.size()-1)
				{
					commandBar.listener.showScreen( BaseCanvas.selectionChanged, this );
				}
				commandBar.listener.showScreen( BaseCanvas.lastItemCommand, this );
			}

			scrollToIndex(items.size()-1);
		}
	}

	/**
	 * Fires action.
	 */
	private void fireAction()
	{
		if (items.size() > 0)
		{
			if (commandBar.listener != null)
				commandBar.listener.showScreen(BaseCanvas.fireCommand, this);
		}
	}
}
