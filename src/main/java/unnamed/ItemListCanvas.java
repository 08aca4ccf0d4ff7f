package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container for a list of FlowPanel items.
 * Operates similarly to a ListBox but allows scrolling that supports variable item heights.
 */
public class ItemListCanvas extends BaseScreen {
    private int itemSpacing = 0;

    public int leftPadding = 0;
    /**
     * (Selected item index, not visual position)
     */
    public int selectedIndex = 0;

    private int lastNotifiedIndex = 0;

    public Vector items;

    private Image headerImage = null;

    private int totalHeight = 0;

    private int scrollOffset = 0;

    private boolean scrollingUp = false;

    private int scrollTop = 0;

    private int selectedHeight;

    private int columnOffset;

    private int checkedCount;

    public FlowPanel detail = null;

    public ItemListCanvas( ) {
        super();
        items = new Vector( 0, 1 );
        // The gap between items is a third of the plain font height and is counted in totalHeight
        // and every scroll offset.
        itemSpacing = StartupCanvas.plainFont.getHeight() / 3;
        leftPadding = 0;
    }
    
	/**
	 * Fails before a panel is built so a null label never reaches the list or changes totalHeight.
	 */
	private void addLabelItem( TextItem element, Image icon, boolean check ) throws NullPointerException {
		if ( element == null ) {
			throw new NullPointerException();
		}
		FlowPanel panel = new FlowPanel( getItemWidth() );
		panel.addItem( element );
		panel.addImage( icon );
		panel.addLineBreak();
		addItem( panel, check );
	}

	private void addImageLabelItem( Image icon, TextItem element, boolean check ) throws NullPointerException {
		if ( element == null ) {
			throw new NullPointerException();
		}
		FlowPanel panel = new FlowPanel( getItemWidth() );
		panel.addImage( icon );
		panel.addItem( element );
		panel.addLineBreak();
		addItem( panel, check );
	}

	private void addImageLabelNoteItem( Image icon, TextItem element, String note, boolean check ) throws NullPointerException {
		if ( element == null ) {
			throw new NullPointerException();
		}
		FlowPanel panel = new FlowPanel( getItemWidth() );
		panel.addImage( icon );
		panel.addItem( element );
		panel.addLineBreak();
		// The note is stored as the panel label and is what getItemValue and getCheckedValues
		// return.
		panel.label = note;
		addItem( panel, check );
	}

    public final void addText( String text, Image icon ) throws NullPointerException {
		addTextItem( text, icon, false );
	}

	/**
	 * Adds a text item (label) followed by its icon to the list.
	 * 
	 * @param text
	 *            Text of the item
	 * @param icon
	 *            Icon, may be null
	 * @param check
	 *            Initial checked state
	 */
	public final void addTextItem( String text, Image icon, boolean check ) throws NullPointerException {
		int textSpace = getItemWidth();
		if ( icon != null ) {
			// Same icon allowance as Place labels: icon width plus a 5 px gap.
			textSpace -= icon.getWidth() + 5;
		}
		addLabelItem( new TextItem( text, textSpace ),
		icon,
		check );
	}

    public final void addImageText( Image icon, String text ) throws NullPointerException {
		addImageTextItem( icon, text, false );
	}

	/**
	 * Adds an icon followed by a text item (label) to the list.
	 * 
	 * @param icon
	 *            Icon, may be null
	 * @param text
	 *            Text of the item
	 * @param check
	 *            Initial checked state
	 */
	public final void addImageTextItem( Image icon, String text, boolean check ) throws NullPointerException {
		int textSpace = getItemWidth();
		if ( icon != null ) {
			textSpace -= icon.getWidth() + 5;
		}
		addImageLabelItem( icon,
		new TextItem( text, textSpace ),
		check );
	}

    /**
	 * Adds an icon followed by a text item, storing a note as the panel label.
	 * 
	 * @param icon
	 *            Icon, may be null
	 * @param text
	 *            Text of the item
	 * @param note
	 *            Value stored as the panel label
	 * @param check
	 *            Initial checked state
	 */
	public final void addImageTextNoteItem( Image icon, String text, String note, boolean check ) throws NullPointerException {
		int textSpace = getItemWidth();
		if ( icon != null ) {
			textSpace -= icon.getWidth() + 5;
		}
		addImageLabelNoteItem( icon,
		new TextItem( text, textSpace ),
		note,
		check );
	}

    public final void paintBackground(Graphics g) {
        setFullScreenMode(true);
        ShapeDrawer.drawScrollThumb(g,
                getScreenWidth(),
                getScreenHeight() + 2,
                barHeight,
                PopupMenu.barHeight,              
                ColorThemes.hintColor,
                ColorThemes.panelColor);

    }

    /**
     * Paints items in the list, handling scrolling within the region after the title.
     *
     * @param g Graphics context
     */
    public void paintItems(Graphics g) {

        resetOrigin(g);
        paintTitle(g);
        if (items.size() > 0) {
            g.translate(0, barHeight);

            if (headerImage != null) {
				ShapeDrawer.drawTopBar(g,
				0,
				0,
				getScreenWidth() );
                g.translate(0, headerImage.getHeight());
            }

            // The current translation is saved in these fields, used here as scratch, so it can be
            // restored after item painting.
            viewHeight = g.getTranslateX();
            lastKey = g.getTranslateY();

            g.translate(1 + leftPadding, 1);

            g.setClip(-2, -2, getScreenWidth() + 5, barY + 3);

            // Throws if selectedIndex is past the end; only clear() resets it, so removing items
            // elsewhere must also keep it in range.
            selectedHeight = ((Element) items.elementAt(selectedIndex)).height;
            // scrollOffset is the top of the selected item in content coordinates and scrollTop
            // the first visible content row; moving up shows the item at the top only when it is
            // above the view.
            if (scrollingUp) {
                if (scrollOffset < scrollTop) {
                    // User pressed KEY-UP.
                    // The selected item is fully hidden

                    g.translate(0, -scrollOffset);
                    scrollTop = scrollOffset;
                } else {
                    // The selected item could be partially hidden.
                    // scrollTop is not modified.
                    g.translate(0, -scrollTop);
                }
            } else {
                // User presses KEY-DOWN.                
                if (scrollOffset + selectedHeight + itemSpacing - scrollTop > contentBottom) {
                    scrollTop = scrollOffset + selectedHeight + itemSpacing - contentBottom;
                }
                g.translate(0, -scrollTop);
            }

            // In checkable mode each row is shifted right by the checkbox width plus a 5 px gap,
            // as in getItemWidth.
            columnOffset = (state == 1) ? (CheckboxItem.fontHeight + 2) + 5 : 0;
            for (int i = 0; i < items.size(); i++) {

                Element item = (Element) items.elementAt(i);
                if (state == 1) {
                    ShapeDrawer.drawCheckBox(g,
                            2,
                            0,
                            CheckboxItem.fontHeight,                            
                            (i == selectedIndex),
                            item.active);
                    // Offset applied in checkbox rows and undone after the item so row heights
                    // still add up to totalHeight.
                    g.translate(0, CheckboxItem.fontHeight - StartupCanvas.boldSmallFont.getHeight());
                }

                g.translate(columnOffset, 0);

                if (i == selectedIndex) {
                    item.paintWithBorder(g);
                } else {
                    item.paint(g);
                }
                g.translate(-columnOffset, item.height + itemSpacing);
                if (state == 1) {
                    g.translate(0, -(CheckboxItem.fontHeight - StartupCanvas.boldSmallFont.getHeight()));
                }
            }
            // Clears all translation and then restores the origin saved before item painting.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate(viewHeight, lastKey);
            // The scrollbar position scales scrollTop by (itemSpacing + totalHeight) /
            // totalHeight; totalHeight is nonzero because this runs only with items present.
            ShapeDrawer.drawGradientBand(g,
                    StartupCanvas.screenWidth - StartupCanvas.padding,
                    1,
                    0 + contentBottom,
                    (scrollTop * (itemSpacing + totalHeight) / totalHeight),
                    totalHeight,
                    (contentBottom + 6 + 3));
            g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            if (headerImage != null) {
                g.translate(0, -headerImage.getHeight());
            }
            g.translate(0, -barHeight);
		}
		menu.paintAt( g, getScreenWidth(), getScreenHeight() );
	}

    public void paint(Graphics g) {
        paintBackground(g);
        paintItems(g);       
    }
    
    public void keyPressed(int keyCode) {
		handleKeyAction( keyCode );
	}

	public void keyRepeated( int keyCode ) {
		// Only the arrow keys auto-repeat; fire and number keys act once per press.
		switch ( keyCode ) {
		case -4:
		case -3:
		case -2:
		case -1:
			handleKeyAction( keyCode );
			break;
		}
		
	}

    private void handleKeyAction(int keyCode) {
         // Keys consumed by the base screen, such as softkeys, skip list handling.
         if (super.handleKey(keyCode)) {
			return;
		}
        switch (keyCode) {
            case -1: {
                moveUp();
                break;
            }
            case -2: {
                moveDown();
                break;
            }
            case -5: {
                // Fire toggles the check in mode 1 and confirms through the listener in mode 0.
                if (state == 1) {
                    if (getSelectedIndex() >= 0) {
                        Element item = (Element) items.elementAt(getSelectedIndex());
                        item.active = !item.active;
                        repaint();
                    }
                } else if (state == 0) {
                    if (menu.listener != null) {
                        // Notify the listener
                        menu.listener.commandAction2(SOFT_LEFT, this);
                        refreshMenu();
                    }
                }
                break;
            }          
            // Digit keys '0' to '9' are passed on unchanged; menu.listener must be set or these
            // throw.
            case 48: {
                menu.listener.onAlert(48, keyCode);
                break;
            }
            case 49: {
                menu.listener.onAlert(49, keyCode);
                break;
            }
            case 50: {
                menu.listener.onAlert(50, keyCode);
                break;
            }
            case 51: {
                menu.listener.onAlert(51, keyCode);
                break;
            }
            case 52: {
                menu.listener.onAlert(52, keyCode);
                break;
            }
            case 53: {
                menu.listener.onAlert(53, keyCode);
                break;
            }
            case 54: {
                menu.listener.onAlert(54, keyCode);
                break;
            }
            case 55: {
                menu.listener.onAlert(55, keyCode);
                break;
            }
            case 56: {
                menu.listener.onAlert(56, keyCode);
                break;
            }
            case 57: {
                menu.listener.onAlert(57, keyCode);
                break;
            }
            
        }

      
    }

    public final void setMode(int mode) {
		this.state = mode;
	}

    public final int getMode() {
		return state;
	}

    /**
     * Iterates over all items, sets array of booleans to their active states,
     * counting how many are checked.
     *
     * @param checked Array to fill
     * @return Count of checked items
     */
    public final int getCheckedStates(boolean[] checked) {
		// The caller's array must hold at least getItemCount() entries, otherwise this throws
		// ArrayIndexOutOfBoundsException.
		checkedCount = 0;
		for ( int cont = 0; cont < items.size(); cont++ ) {
			if ( ( (Element) items.elementAt( cont ) ).active ) {
				checked[cont] = true;
				checkedCount++;
			} else {
				checked[cont] = false;
			}
		}

		return checkedCount;
	}

	/**
	 * Applies the given checked states when their count matches the item count.
	 * 
	 * @param states
	 *            Checked state of each item
	 */
	public final void setCheckedStates( boolean[] states ) {
		// A length mismatch leaves every state unchanged rather than applying part of the array.
		if ( states != null && states.length == getItemCount() ) {
			for ( int b = 0; b < items.size(); b++ ) {
				( (Element) items.elementAt( b ) ).active = states[b];
			}
		}

	}

	/**
	 * Sets the active state of all items to true.
	 * Only in the checkable mode.
	 */
	public final void selectAll() {
		if ( state == 1 ) {
			for ( int b = 0; b < items.size(); b++ ) {
				( (Element) items.elementAt( b ) ).active = true;
			}
			repaint();
		}
	}

    public final void deselectAll() {
        if (state == 1) {
            for (int b = 0; b < items.size(); b++) {
                ((Element) items.elementAt(b)).active = false;
            }
            repaint();
        }
        
    }

    /**
     * Returns the currently selected (focused) index.
     *
     * @return Selected index
     */
	
	public int getSelectedIndex() {
	    if (items.size() <= 0) {
	        return -1;
	    }
		return selectedIndex;
	}

	/**
	 * Operation: Get Item Text
	 * Purpose: Retrieves the first TextItem within a panel at a given index, returning its raw text.
	 * Technical Logic:
	 * Iterates through panel items.
	 * Checks TextItem break mode.
	 * Returns text if found, else error message.
	 * Input:
	 * index: Position in the items vector.
	 * Output:
	 * Text of the found TextItem or an error message.
	 */
	public final String getItemText( int index ) {
		// Only the lower bound is checked; an index past the end still throws.
		if ( index < 0 || items.isEmpty() ) {
			return "index error";
		}
		FlowPanel panel = (FlowPanel) items.elementAt( index );
		for ( int q = 0; q < panel.items.size(); q++ ) {
			Element item;
			// Returns the first element with breakMode 1, taken as the text item; otherwise a
			// fixed message.
			if ( ( item = (Element) panel.items.elementAt( q ) ).breakMode == 1 ) {
				return ( (TextItem) item ).text;
			}
		}
		return "wrong index.";
	}

	/**
	 * Operation: Get Item Value
	 * Purpose: Obtains the panel’s label if the index is valid.
	 * Technical Logic:
	 * Casts the item at index to FlowPanel.
	 * Returns its label.
	 * Input:
	 * index: Position in the items vector.
	 * Output:
	 * Panel’s label string or "index error" if invalid.
	 */
	public final String getItemValue( int index ) {
		if ( index < 0 || items.isEmpty() ) {
			return "index error";
		}
		FlowPanel panel;
		panel = (FlowPanel) items.elementAt( index );
		return panel.label;
	}


	/**
	 * Operation: Get Checked Texts
	 * Purpose: Concatenates the text of all active items separated by "|".
	 * Technical Logic:
	 * Loops through items.
	 * Checks if item is active.
	 * Appends text with "|" if multiple.
	 * Input: None.
	 * Output: String of active items’ texts separated by "|".
	 */
	public final String getCheckedTexts() {
		StringBuffer result = new StringBuffer( "" );
		for ( int i = 0; i < items.size(); i++ ) {
			if ( ( (Element) items.elementAt( i ) ).active ) {
				// The first text is appended without '|'; an empty text leaves the buffer empty
				// and drops the next separator as well.
				if ( result.toString()
					.equals( "" ) ) {
					result.append( getItemText( i ) );
				} else {
					result.append( new StringBuffer().append( "|" )
						.append( getItemText( i ) )
						.toString() );
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Operation: Get Checked Values
	 * Purpose: Concatenates the labels of all active items separated by "|".
	 * Technical Logic:
	 * Similar to getCheckedTexts() but uses item labels.
	 * Input: None.
	 * Output: String of active items’ labels separated by "|".
	 */
	public final String getCheckedValues() {
		StringBuffer result = new StringBuffer( "" );
		for ( int i = 0; i < items.size(); i++ ) {
			if ( ( (Element) items.elementAt( i ) ).active ) {
				if ( result.toString()
					.equals( "" ) ) {
					result.append( getItemValue( i ) );
				} else {
					result.append( new StringBuffer().append( "|" )
						.append( getItemValue( i ) )
						.toString() );
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Operation: Count Checked
	 * Purpose: Counts how many items are active.
	 * Technical Logic:
	 * Iterates over items.
	 * Increments count for active items.
	 * Input: None.
	 * Output: Integer count of active items.
	 */
	public final int countChecked() {
		int checked = 0;
		for ( int i = 0; i < items.size(); i++ ) {
			if ( ( (Element) items.elementAt( i ) ).active ) {
				checked++;
			}
		}
		return checked;
	}

    /**
     * Adds a FlowPanel item, sets active, updates total height.
     *
     * @param element FlowPanel
     * @param check   Active state
     */
    public final void addItem(FlowPanel element, boolean check) {
        element.active = check;
        items.addElement(element);
        // totalHeight is only ever added to here and reset in clear(); later height changes to a
        // panel are not reflected.
        totalHeight += element.height + itemSpacing;
    }

    /**
     * Clears all items and resets selection/scroll.
     */
    public final void clear() {
        // lastNotifiedIndex returns to 0 along with the selection.
        items.removeAllElements();
        selectedIndex = 0;
        lastNotifiedIndex = 0;
        totalHeight = 0;
        scrollOffset = 0;
        scrollTop = 0;
    }

    public final int getItemCount() {
        return items.size();
    }

    private void moveUp() {
        if (items == null || items.size() <= 0) {
            return;
        }
        if (selectedIndex > 0) {
            selectedIndex--;
            //Decrease the visual offset position
            scrollOffset -= ((Element) items.elementAt(selectedIndex)).height + itemSpacing;
        } else if (selectedIndex == 0) {
            //Position to the last item.
            selectedIndex = items.size() - 1;
            // Wrapping to the last item puts scrollOffset at its top and pins the view to the
            // bottom, or to the top if everything fits.
            scrollOffset = totalHeight - (((Element) items.elementAt(selectedIndex)).height + itemSpacing);
            scrollTop = (totalHeight < contentBottom) ? 0 : totalHeight - contentBottom;
        }
        scrollingUp = true;
        // The listener is told only when the index really changes, e.g. not when a one-item list
        // wraps onto itself.
        if (lastNotifiedIndex != selectedIndex) {
            menu.listener.commandAction2(SOFT_RIGHT, this);
            lastNotifiedIndex = selectedIndex;
        }
        repaint();
    }
    
    private void moveDown() {
        if (items == null || items.size() <= 0) {
            return;
        }
        if (selectedIndex < items.size() - 1) {
            //Increase the visual offset position
            scrollOffset += ((Element) items.elementAt(selectedIndex)).height + itemSpacing;
            selectedIndex++;
        } else if (selectedIndex == items.size() - 1) {
            //Position to the first item.
            selectedIndex = 0;
            // Wrapping to the first item resets both offsets so the list shows from the top.
            scrollOffset = 0;
            scrollTop = 0;
        }
        
        scrollingUp = false;
        if (lastNotifiedIndex != selectedIndex) {
            menu.listener.commandAction2(SOFT_RIGHT, this);
            lastNotifiedIndex = selectedIndex;
        }
        repaint();
    }

    public final int getViewHeight() {
        return contentBottom;
    }

    /**
     * Determines actual width for all items, depending on state and padding.
     *
     * @return Computed width
     */
    public final int getItemWidth() {
        if (state == 1) {
            // Full width minus a 3 px margin plus leftPadding on each side and the scrollbar
            // padding; checkable mode also subtracts the checkbox and its 5 px gap.
            return getScreenWidth() - (3 + leftPadding) * 2 - StartupCanvas.padding - CheckboxItem.fontHeight - 5;
        }
        return getScreenWidth() - (3 + leftPadding) * 2 - StartupCanvas.padding;
    }

    public final void setChecked(boolean selected, int position) {
        ((Element) items.elementAt(position)).active = selected;
    }

    /**
     * Scrolls from the last item up to the specified index, adjusting offsets so that item index is accessible.
     *
     * @param index Desired item index
     */
    public final void scrollToItem(int index) {
        if (items == null || items.size() <= 0 || index < 0 || index >= items.size()) {
            return;
        }
        //Position to the last item.
        selectedIndex = items.size() - 1;
        //Set the offset to the last item
        scrollOffset = totalHeight - (((Element) items.elementAt(selectedIndex)).height + itemSpacing);
        scrollTop = (totalHeight < contentBottom) ? 0 : totalHeight - contentBottom;
      
        while (selectedIndex > index) {
            // The loop condition keeps selectedIndex above index, which is at least 0, so this
            // test always holds.
            if (selectedIndex > 0) {
                selectedIndex--;
                //Decrease the visual offset position
                scrollOffset -= ((Element) items.elementAt(selectedIndex)).height + itemSpacing;
            } 
        }

        // Painting with scrollingUp set places the target at the top of the view once it is above
        // the bottom-pinned scrollTop.
        scrollingUp = true;
        repaint();
    }

}
