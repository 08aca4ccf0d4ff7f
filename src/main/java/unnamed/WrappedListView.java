package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * ListView bean
 */
public final class WrappedListView extends LayoutItem implements Paintable {
	private int maxTextWidth = 0;
	public Vector items;
	public int selectedIndex = -1;
	public int margin = 3;
	private int lineHeight;
	private int lastIndex = -1;
	private int textColor = 0;
	public int iconWidth = 0;
	public int iconHeight = 0;
	private Font titleFont = Fonts.plainFont;
	private Font bodyFont = Fonts.menuFont;
	private Font textFont = Fonts.labelFont;
	private int titleColor = 0xffffff;
	private int iconIndex = -1;
	private int visibleLines = -1;
	private int rightOffset = -1;
	private String selfName = "Me";
	private ScreenHost listener = null;

	/**
	 * Create new instance
	 * 
	 * @param width
	 *            List width
	 * @param height
	 *            List height
	 * @param titleHeight
	 *            Height subtracted for the title
	 * @param bannerHeight
	 *            Height subtracted for the banner
	 * @param margin
	 *            Margin
	 * @param rO
	 *            Right offset of the scroll bar
	 * @param up
	 *            Receives left and right key events
	 */
	public WrappedListView(int width, int height, int titleHeight,
			int bannerHeight, int margin, int rO, ScreenHost up) {
		listener = up;
		scrollBar = new ScrollBar(null, this);
		items = new Vector(0, 1);
		this.width = width;
		// Title and banner heights are subtracted once here, so visibleLines and the scroll bar
		// are sized for the remaining area only.
		this.height = height - titleHeight - bannerHeight;
		rightOffset = rO;
		this.margin = margin;
		// Icon cells are two pixels larger than the first bootstrap image. Without images, a 16 by
		// 16 cell is assumed.
		if (GridController.getBootstrap().smileyImages.length > 0) {
			iconWidth = GridController.getBootstrap().smileyImages[0].getWidth() + 2;
			iconHeight = GridController.getBootstrap().smileyImages[0].getHeight() + 2;
		} else {
			iconWidth = 16;
			iconHeight = 16;
		}
		// One line can hold both text and icons, so it must fit the taller of the two fonts and an
		// icon.
		lineHeight = Math.max(Math.max(textFont.getHeight(),
				bodyFont.getHeight()), iconHeight);
		focusable = true;
		// Besides both margins and the scroll bar offset, ten more pixels are held back. Every
		// wrapped line is measured against this width.
		maxTextWidth = this.width - this.margin * 2 - rightOffset - 10;
		// Counts whole lines only, rounded down. With height 200, title font 16, margin 3 and
		// lineHeight 18 this gives (200 - 4 - 16 - 6 - 5) / 18 = 9. A small height gives zero or a
		// negative count.
		visibleLines = (this.height - 2 * 2 - titleFont.getHeight() - margin
				* 2 - 5)
				/ lineHeight;
		// This is two pixels more than the title font, so paintTitle draws the title text at y =
		// 1.
		this.titleHeight = titleFont.getHeight() + 2;
		scrollBar.setSize(Fonts.margin, getVisibleHeight());
	}

	/**
	 * Total height of the scroll bar
	 */
	private int getVisibleHeight() {
		// Scroll bar units are pixels, matching getScrollOffset.
		return visibleLines * lineHeight;
	}

	/**
	 * Returns text item with a sequence number
	 * 
	 * @param i
	 *            List item number
	 * @return List item string
	 */
	public final String getText(int i) {
		return ((Session) items.elementAt(i)).url;
	}

	/**
	 * Set list item text for a sequence number
	 * 
	 * @param CurrentItem
	 *            List item text
	 * @param number
	 *            List item number
	 */
	public final void setText(String CurrentItem, int number) {
		// currentItem is shared scratch state; most methods here replace it.
		currentItem = (Session) items.elementAt(number);
		currentItem.url = CurrentItem;
	}

	/**
	 * Set list item label for a sequence number
	 * 
	 * @param string
	 *            List item label
	 * @param n
	 *            List item number
	 */
	public final void setLabel(String string, int n) {
		currentItem = (Session) items.elementAt(n);
		currentItem.name = string;
	}

	/**
	 * Add item to List with label and text
	 * 
	 * @param text
	 *            Item text
	 * @param label
	 *            Item label
	 * @param type
	 *            Item type, 3 is stored as 2
	 */
	public final int addItem(String text, String label, int type) {
		currentItem = new Session(text, label);
		if (type == 3) {
			// Type 3 is folded into 2, so getItemType never returns 3.
			currentItem.unreadCount = 2;
		} else {
			currentItem.unreadCount = type;
		}
		items.addElement(currentItem);
		lastIndex = items.size() - 1;
		// The first item added becomes selected; later adds leave the selection alone.
		if (selectedIndex == -1) {
			selectedIndex = 0;
		}
		return lastIndex;
	}

	/**
	 * Handle a key event: up and down scroll the selected item, left and
	 * right are passed to the listener
	 * 
	 * @param canvasEvent
	 *            Key code
	 * @return 100 when the event was handled, otherwise 200
	 */
	public final int getPreferredWidth(int canvasEvent, int width, int height,
			int actionId) {
		// Codes -1 and -2 scroll the selected item's lines by one. Codes -3 and -4 go to the
		// listener with the code as both arguments. Anything else returns 200.
		int result = 200;
		if (canvasEvent == -1) {
			if (selectedIndex != -1) {
				currentItem = (Session) items.elementAt(selectedIndex);
				// At the top, up still returns 100, so the key is consumed without moving.
				if (currentItem.pageIndex >= 0) {
					if (currentItem.pageIndex != 0) {
						currentItem.pageIndex--;
					}
					result = 100;
				}
			}
		} else if (canvasEvent == -2) {
			if (selectedIndex != -1) {
				currentItem = (Session) items.elementAt(selectedIndex);
				// Down stops once the last line is in view. With 12 lines and visibleLines 9,
				// pageIndex stops at 3.
				if (currentItem.pageIndex + visibleLines < currentItem.members
						.size()) {
					currentItem.pageIndex++;
					result = 100;
				}
			}
		} else if (canvasEvent == -3) {
			listener.onSizeChanged(canvasEvent, canvasEvent);
			result = 100;
		} else if (canvasEvent == -4) {
			listener.onSizeChanged(canvasEvent, canvasEvent);
			result = 100;
		}
		return result;
	}

	/**
	 * Safely paint the List
	 * 
	 * @param g
	 *            Paint to graphics, ignoring any exception
	 */
	private void paintSafe(Graphics g) {
		// Any exception ends the pass, leaving the lines drawn so far on screen.
		try {
			paintItems(g);
		} catch (Exception e) {
		}
	}

	/**
	 * Append a text to the selected item
	 * 
	 * @param bold
	 *            Passed to the line type
	 * @param firstToken
	 *            Text to append
	 * @param italic
	 *            Insert lines at insertIndex instead of appending
	 */
	private void appendSegment(boolean bold, String firstToken, boolean italic) {
		currentItem = (Session) items.elementAt(selectedIndex);
		// The speaker prefix is the text before '('. When it matches the previous prefix, ignoring
		// case, it is cut off so consecutive entries from one speaker show it once.
		currentItem.filter = stripParams(firstToken);
		if (!currentItem.filter.equalsIgnoreCase(currentItem.separator)) {
			currentItem.separator = currentItem.filter;
		} else {
			firstToken = firstToken.substring(currentItem.separator.length());
		}
		if (selectedIndex >= 0) {
			// bold reaches wrapText as its insert flag and italic as its line-type flag.
			wrapText(firstToken, selectedIndex, italic, bold);
		}
	}

	/**
	 * Set text item for a label
	 * 
	 * @param label
	 *            Item label
	 * @param text
	 *            Item text
	 * @param newLine
	 *            Passed to the line type
	 */
	public final void setItemText(String label, String text, boolean newLine) {
		// The item is looked up by its url, not its label, ignoring case.
		lastIndex = indexOf(label);
		if (lastIndex < 0) {
			return;
		}
		currentItem = (Session) items.elementAt(lastIndex);
		currentItem.filter = stripParams(text);
		if (!currentItem.filter.equalsIgnoreCase(currentItem.separator)) {
			currentItem.separator = currentItem.filter;
		} else {
			text = text.substring(currentItem.separator.length());
		}
		if (lastIndex >= 0) {
			// newLine picks the line type, and the item's active flag selects insert mode.
			wrapText(text, lastIndex, newLine, currentItem.active);
		}
	}

	/**
	 * Get index for an item label
	 * 
	 * @param name
	 *            Item label
	 * @return Item index
	 */
	public final int indexOf(String name) {
		// The first case-insensitive match on url wins. currentItem is left at the last item
		// examined.
		for (int i = 0; i < items.size(); i++) {
			currentItem = (Session) items.elementAt(i);
			if (currentItem.url.toString().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Get type for a number
	 * 
	 * @param number
	 *            Item number
	 * @return Item type
	 */
	public final int getItemType(int number) {
		// Only negative numbers give -1; an index past the end throws from Vector.
		if (number >= 0) {
			return ((Session) items.elementAt(number)).unreadCount;
		}
		return -1;
	}

	/**
	 * Returns the title of an item with a sequence number
	 * 
	 * @param number
	 *            List item number
	 * @return List item title
	 */
	public final String getItemTitle(int number) {
		if (number > -1) {
			return ((Session) items.elementAt(number)).name;
		}
		return null;
	}

	public final String getValue(int selectedIndex2) {
		if (selectedIndex2 >= 0) {
			return ((Session) items.elementAt(selectedIndex2)).url;
		}
		return null;
	}

	public final String getHead(int selectedIndex2) {
		if (selectedIndex2 >= 0) {
			String string = getValue(selectedIndex2);
			// Returns the url text before the first '@', so "user@host" gives "user".
			String result[] = TextUtil.split(string, "@");
			return result[0];
		}
		return null;
	}

	/**
	 * Number of icons in text item
	 * 
	 * @param strUtils
	 *            Text item
	 */
	private static int countIcons(String strUtils) {
		// smileys holds triples, and only element 3n+1, the code typed in text, is matched.
		// Matches are non-overlapping and case-insensitive. Each code gets its own pass, so text
		// matching two codes counts twice.
		int count = 0;
		int position = 0;
		String value = null;
		for (int n = 0; n < GridController.getBootstrap().smileyData.length / 3; n++) {
			value = strUtils.toLowerCase();
			while (!value.equals("")) {
				position = value
						.indexOf(GridController.getBootstrap().smileyData[3 * n + 1]
								.toLowerCase());
				if (position != -1) {
					value = value
							.substring(position
									+ GridController.getBootstrap().smileyData[3 * n + 1]
											.length());
				} else {
					value = "";
				}
				if (position != -1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Text width of the icon codes in a text item
	 * 
	 * @param strUtils
	 *            Text item
	 */
	private int iconsWidth(String strUtils) {
		// Same scan as countIcons, but sums the font width of each matched code. Rendered width is
		// then text width - iconsWidth + icons * iconWidth.
		int count = 0;
		int position = 0;
		String value = null;
		for (int n = 0; n < GridController.getBootstrap().smileyData.length / 3; n++) {
			value = strUtils.toLowerCase();
			while (!value.equals("")) {
				position = value
						.indexOf(GridController.getBootstrap().smileyData[3 * n + 1]
								.toLowerCase());
				if (position != -1) {
					value = value
							.substring(position
									+ GridController.getBootstrap().smileyData[3 * n + 1]
											.length());
				} else {
					value = "";
				}
				if (position != -1) {
					count += textFont
							.stringWidth(GridController.getBootstrap().smileyData[3 * n + 1]);
				}
			}
		}
		return count;
	}

	/**
	 * Break a single word that is too wide into multiple lines
	 * 
	 * @param strUtils
	 *            String to break
	 * @param n
	 *            List item number
	 * @param bold
	 *            Passed to the line type
	 * @param italic
	 *            Passed to the line type of the first line
	 * @param disable
	 *            Insert lines at insertIndex instead of appending
	 */
	private void wrapWord(String strUtils, int n, boolean bold, boolean italic,
			boolean disable) {
		// A line is cut at the first prefix whose rendered width reaches maxTextWidth. The hyphen
		// is added after measuring, so a cut line can exceed maxTextWidth by the hyphen's width.
		int begin = 0;
		String strIndexing = "";
		int length = strUtils.length();
		currentItem = (Session) items.elementAt(n);
		for (int i = 0; i < length; i++) {
			strIndexing = strUtils.substring(begin, i + 1);
			int icons = countIcons(strIndexing);
			int iconsWidth = iconsWidth(strIndexing);
			int stringWidth = textFont.stringWidth(strIndexing) - iconsWidth
					+ icons * iconWidth;
			if (stringWidth >= maxTextWidth) {
				// If the two characters from i hold exactly one icon code, the cut goes before i
				// so the code is not split across lines.
				if (i + 1 == length
						|| countIcons(strUtils.substring(i, i + 2)) != 1) {
					if (!disable) {
						// members, messages and pending stay in lockstep: one text line, its
						// speaker and its line type per index.
						currentItem.members.addElement(strIndexing + "-");
						currentItem.messages.addElement(currentItem.separator);
						currentItem.pending.addElement(lineType(bold, italic));
					} else {
						currentItem.members.insertElementAt(strIndexing + "-",
								insertIndex);
						currentItem.messages.insertElementAt(
								currentItem.separator, insertIndex);
						currentItem.pending.insertElementAt(
								lineType(bold, italic), insertIndex);
						// In insert mode insertIndex advances after each line, so inserted lines
						// keep their order.
						insertIndex++;
					}
					// Only the first line of a word may get line type 1.
					italic = false;
					begin = i + 1;
				} else {
					if (!disable) {
						currentItem.members
								.addElement(strUtils.substring(begin, i)
										+ "-");
						currentItem.messages.addElement(currentItem.separator);
						currentItem.pending.addElement(lineType(bold, italic));
					} else {
						currentItem.members.insertElementAt(
								strUtils.substring(begin, i) + "-", insertIndex);
						currentItem.messages.insertElementAt(
								((Session) items.elementAt(n)).separator,
								insertIndex);
						currentItem.pending.insertElementAt(
								lineType(bold, italic), insertIndex);
						insertIndex++;
					}
					italic = false;
					begin = i;
				}
			}
		}
		strIndexing = strUtils.substring(begin);
		if (strIndexing.length() > 0) {
			if (!disable) {
				currentItem.members.addElement(strIndexing);
				currentItem.messages.addElement(currentItem.separator);
				currentItem.pending.addElement(lineType(bold, italic));
			} else {
				currentItem.members.insertElementAt(strIndexing, insertIndex);
				currentItem.messages.insertElementAt(currentItem.separator,
						insertIndex);
				currentItem.pending.insertElementAt(lineType(bold, italic),
						insertIndex);
				insertIndex++;
			}
		}
	}

	/**
	 * Break a text item into multi-lines
	 * 
	 * @param strUtils
	 *            String to break
	 * @param n
	 *            List item number
	 * @param bold
	 *            Passed to the line type
	 * @param italic
	 *            Insert lines at insertIndex instead of appending
	 */
	private void wrapText(String strUtils, int n, boolean bold, boolean italic) {
		// Words are packed greedily with one space between them. newLine lets only the first
		// emitted line carry type 1, and only when bold is not set.
		boolean newLine = true;
		String strDivided[] = TextUtil.split(strUtils, " ");
		int length = strDivided.length;
		String strIndexing = "";
		int width = 0;
		int iconsWidth = 0;
		int stringWidth = 0;
		int icons = 0;
		currentItem = (Session) items.elementAt(n);
		int i;
		for (i = 0; i < length; i++) {
			icons = countIcons(strDivided[i]);
			iconsWidth = iconsWidth(strDivided[i]);
			stringWidth = textFont.stringWidth(strDivided[i]) - iconsWidth
					+ iconWidth * icons;
			if (strIndexing.equals("") && stringWidth < maxTextWidth) {
				if (strDivided[i].equals(" ")) {
					strIndexing += strDivided[i];
				} else {
					strIndexing = strDivided[i];
				}
				width = stringWidth;
			} else if (stringWidth > maxTextWidth) {
				if (!strIndexing.equals("")) {
					if (!italic) {
						currentItem.members.addElement(strIndexing);
						currentItem.messages.addElement(currentItem.separator);
						currentItem.pending.addElement(lineType(bold, newLine));
						newLine = false;
					} else {
						currentItem.members.insertElementAt(strIndexing,
								insertIndex);
						currentItem.messages.insertElementAt(
								currentItem.separator, insertIndex);
						currentItem.pending.insertElementAt(
								lineType(bold, newLine), insertIndex);
						insertIndex++;
						newLine = false;
					}
				}
				wrapWord(strDivided[i], n, bold, newLine, italic);
				newLine = false;
				strIndexing = "";
				width = 0;
			} else if (stringWidth + width > maxTextWidth) {
				if (!italic) {
					currentItem.members.addElement(strIndexing);
					currentItem.messages.addElement(currentItem.separator);
					currentItem.pending.addElement(lineType(bold, newLine));
				} else {
					currentItem.members.insertElementAt(strIndexing,
							insertIndex);
					currentItem.messages.insertElementAt(currentItem.separator,
							insertIndex);
					currentItem.pending.insertElementAt(lineType(bold, newLine),
							insertIndex);
					insertIndex++;
				}
				newLine = false;
				strIndexing = strDivided[i];
				width = stringWidth;
			} else {
				strIndexing += " " + strDivided[i];
				// The joining space is counted in the running width.
				width += textFont.stringWidth(" ") + stringWidth;
			}
		}
		if (!strIndexing.equals("")) {
			if (!italic) {
				currentItem.members.addElement(strIndexing);
				currentItem.messages.addElement(currentItem.separator);
				currentItem.pending.addElement(lineType(bold, newLine));
			} else {
				currentItem.members.insertElementAt(strIndexing, insertIndex);
				currentItem.messages.insertElementAt(currentItem.separator,
						insertIndex);
				currentItem.pending
						.insertElementAt(lineType(bold, newLine), insertIndex);
				insertIndex++;
			}
		}
		i = currentItem.members.size();
		// The oldest lines are dropped while the count exceeds the item's pageSize.
		while (i > currentItem.pageSize) {
			currentItem.members.removeElementAt(0);
			currentItem.messages.removeElementAt(0);
			currentItem.pending.removeElementAt(0);
			if (currentItem.pending.size() > 0) {
				Integer pi = (Integer) currentItem.pending.elementAt(0);
				// A type-0 line that becomes first is relabelled 2.
				if (pi.intValue() == 0) {
					currentItem.pending.removeElementAt(0);
					currentItem.pending.insertElementAt(new Integer(2), 0);
				}
			}
			i--;
		}
		// Scrolls so the newest lines are in view: with 25 lines and visibleLines 9, pageIndex 0
		// becomes 16. pageIndex never moves backward here.
		i = currentItem.pageIndex;
		int j = currentItem.members.size();
		if (i + visibleLines < j) {
			i = j - visibleLines;
		}
		currentItem.pageIndex = i;
	}

	/**
	 * Get line type for a message
	 * 
	 * @param boldLn
	 *            Forces type 0
	 * @param boldExt
	 *            Type 1 when set, otherwise 0
	 */
	private static Integer lineType(boolean boldLn, boolean boldExt) {
		// Returns 0 when boldLn is set or when neither flag is, and 1 for boldExt alone. Type 2
		// only comes from trimming in wrapText.
		if (boldLn) {
			return new Integer(0);
		} else if (boldExt) {
			return new Integer(1);
		} else {
			return new Integer(0);
		}
	}

	/**
	 * Get position of the first icon code; stores its number in iconIndex
	 * 
	 * @param text
	 *            Text item
	 */
	private int findIcon(String text) {
		// Each hit truncates the search text, so a later code wins only if it starts earlier. For
		// equal starts the first code in the table wins. iconIndex is left unchanged when nothing
		// matches.
		int pos = -1;
		String str = text.toLowerCase();
		for (int i = 0; i < GridController.getBootstrap().smileyData.length / 3; i++) {
			int x = str
					.indexOf(GridController.getBootstrap().smileyData[3 * i + 1]
							.toLowerCase());
			if (x != -1) {
				str = str.substring(0, x);
				pos = x;
				iconIndex = i;
			}
		}
		return pos;
	}

	/**
	 * Append a text item
	 * 
	 * @param text
	 *            Text item
	 * @param addItem
	 *            Item
	 */
	public final void addNote(String text, String addItem) {
		lastIndex = indexOf(addItem);
		currentItem = (Session) items.elementAt(lastIndex);
		String str[] = TextUtil.split(addItem, "@");
		// History entries take the form "<label text before @>~<text>".
		currentItem.history.addElement(str[0] + "~" + text);
	}

	/**
	 * Paint all items
	 * 
	 * @param g
	 *            Paint to graphics
	 * @throws Exception
	 */
	private void paintItems(Graphics g) throws Exception {
		String str = "";
		int y = margin + 5;
		int x = 0;
		int j = 0;
		// Only the selected item is drawn, from pageIndex for at most visibleLines lines.
		if (selectedIndex >= 0) {
			currentItem = (Session) items.elementAt(selectedIndex);
			j = currentItem.pageIndex;
			for (int i = j; i < currentItem.members.size()
					&& i < currentItem.pageIndex + visibleLines; i++) {
				str = currentItem.members.elementAt(i).toString();

				// Calculate color
				x = 5;
				// Separators keep the space before '(' (see stripParams), so they are trimmed
				// before comparing with selfName.
				String value = currentItem.messages.elementAt(i).toString()
						.trim();
				if (value.equalsIgnoreCase(selfName)) {
					textColor = ColorTheme.tabColor;
				} else {
					textColor = ColorTheme.tabTextColor;
				}

				// Draw string and icon
				g.setFont(textFont);
				g.setColor(textColor);
				while (!str.equals("")) {
					j = findIcon(str);
					if (j == -1) {
						g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
						str = "";
					} else {
						String temp = str.substring(0, j);
						g.drawString(temp, x, y, Graphics.LEFT | Graphics.TOP);
						x += textFont.stringWidth(temp);
						// Skips the code text. icons[iconIndex] must match the smileys triple at
						// the same index.
						str = str
								.substring(j
										+ GridController.getBootstrap().smileyData[iconIndex * 3
												+ 1].length());
						g.drawImage(GridController.getBootstrap().smileyImages[iconIndex], x,
								y, Graphics.LEFT | Graphics.TOP);
						x += iconWidth;
						iconIndex = -1;
					}
				}
				y += lineHeight;
				// The scroll bar is recomputed and drawn after each line, so it is not drawn when
				// no line is shown. The translate pair restores the origin.
				scrollBar.setRange(currentItem.members.size() * lineHeight,
						getVisibleHeight());
				scrollBar.setPosition(getScrollOffset());
				g.translate(width - rightOffset - margin, 5 + margin);
				scrollBar.paint(g);
				g.translate(-(width - rightOffset - margin), -(5 + margin));
			}
		}
	}

	private ScrollBar scrollBar;

	public Session currentItem;

	private int titleHeight;

	public int insertIndex;

	/**
	 * Get offset value for scroll bar
	 */
	private int getScrollOffset() {
		if (selectedIndex >= 0) {
			Session rrc;
			rrc = (Session) items.elementAt(selectedIndex);
			return rrc.pageIndex * lineHeight;
		} else {
			return 0;
		}
	}

	/**
	 * Get the text before the first '(' of a text item
	 * 
	 * @param t
	 *            Text item
	 */
	private static String stripParams(String t) {
		// Returns "" when there is no '('. "Me (12:00) : hi" gives "Me " with its trailing space.
		int spaceIndex = 0;
		String param = "";
		spaceIndex = t.indexOf('(');
		if (spaceIndex != -1) {
			param = t.substring(0, spaceIndex);
		}
		return param;
	}

	/**
	 * Drop the leading lines before the first line of type 1 and count the
	 * lines of type 1
	 */
	public final int countUnread() {
		currentItem = (Session) items.elementAt(selectedIndex);
		// Lines before the first type-1 line are discarded for good. Because the vectors stay in
		// lockstep, pending.elementAt(0) exists whenever members is non-empty.
		while (currentItem.members.size() > 0
				&& ((Integer) currentItem.pending.elementAt(0)).intValue() != 1) {
			currentItem.members.removeElementAt(0);
			currentItem.messages.removeElementAt(0);
			currentItem.pending.removeElementAt(0);
		}
		int count = 0;
		for (int i = 0; i < currentItem.members.size(); i++) {
			if (((Integer) currentItem.pending.elementAt(i)).intValue() == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Append a set of events to the List
	 * 
	 * @param addItem
	 *            Events to add
	 */
	public final void appendEntries(String addItem) {
		String[] userName = TextUtil.split(addItem, "@");
		String sender = userName[0];
		currentItem = (Session) items.elementAt(selectedIndex);
		if (currentItem.listeners.size() > 0) {
			(((Session) items.elementAt(selectedIndex)).pageSize) += 40;
			// Inserting from index 0 places the entries above the existing lines, in order.
			// Clearing the separator keeps the first entry's speaker prefix.
			insertIndex = 0;
			currentItem.separator = currentItem.filter = "";
			String entry = null;
			// listeners is a flat list of groups of four: element 0 names the author, 2 goes in
			// parentheses and 3 is the body. Its size must be a multiple of four.
			for (int i = 0; i < currentItem.listeners.size(); i += 4) {
				// Entries whose author differs from the sender are attributed to selfName, the
				// rest to the item's name.
				if (!((String) currentItem.listeners.elementAt(i))
						.equalsIgnoreCase(sender)) {
					entry = selfName + " ("
							+ (String) currentItem.listeners.elementAt(i + 2)
							+ ") : "
							+ (String) currentItem.listeners.elementAt(i + 3);
				} else {
					entry = currentItem.name
							+ " ("
							+ (String) currentItem.listeners.elementAt(i + 2)
							+ ") : "
							+ (String) currentItem.listeners.elementAt(i + 3);
				}
				boolean n = false;
				boolean b = true;
				// appendSegment turns this into insert mode, and the first line of each entry gets
				// type 1.
				appendSegment(b, entry, n);
			}
			// Shows the top, where the inserted history starts.
			currentItem.pageIndex = 0;
		}
	}

	/**
	 * Paint the titles
	 * 
	 * @param g
	 *            Paint title list
	 */
	private void paintTitle(Graphics g) {
		int x = 0;
		int y = margin + titleHeight;
		int w = width;
		int h = height - titleHeight;
		int corner = width / 10;
		int ai = (height - titleHeight) / 10;
		int dash = 4;
		g.setColor(ColorTheme.cardColor);
		g.fillRoundRect(x, y, w, h, corner, ai);
		// The tab text gets at most half the text width; longer titles are cut with "...".
		String title = getItemTitle(selectedIndex);
		if (title == null) {
			title = "";
		}
		int t = Math.min(
				titleFont.stringWidth(title) + dash,
				maxTextWidth / 2);
		// The tab starts this far from the right edge: corner width, padding, text and a 10 pixel
		// triangle.
		int r = corner + 5 + t + 10 + dash;
		int xp1 = width - r;
		int yp1 = y;
		int xp2 = xp1 + 10;
		int yp2 = y;
		int xp3 = xp1 + 10;
		int yp3 = y - titleHeight;

		g.setColor(ColorTheme.cardColor);
		g.fillTriangle(xp1, yp1, xp2 + 2, yp2, xp3 + 2, yp3);
		h = yp2 - yp3 + 10;
		w = t + 10 - dash;
		g.fillRoundRect(xp2, yp3, w, h, h / 2, h / 2);
		g.setColor(titleColor);
		g.setFont(titleFont);
		g.drawString(TextUtil.fitWithSuffix(title,
				"...", titleFont, t), xp2 + 2,
				(yp2 - yp3 - titleFont.getHeight()) / 2, Graphics.LEFT
						| Graphics.TOP);
		g.setColor(ColorTheme.cardColor);
		g.translate(margin * 2, y + margin * 2);
		paintSafe(g);
		g.translate(-margin * 2, -(y + margin * 2));
	}

	/**
	 * Paint on focus
	 * 
	 * @param g
	 *            Paint to graphics when receiving focus
	 */
	public final void paintFocus(Graphics g) {
		// titleColor is shared, so both paint methods set it before every paint.
		titleColor = 0xff0000;
		paintTitle(g);
	}

	/**
	 * Paint non-focus
	 * 
	 * @param g
	 *            Paint to graphics when not receiving focus
	 */
	public final void paint(Graphics g) {
		titleColor = 0xffffff;
		paintTitle(g);
	}

	public final void paint(Graphics g, int u) {
	}
}
