package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Chat view that keeps one ChatSession per conversation in items and draws only the session at
 * selectedIndex; each session keeps messages, users and pending as parallel vectors that must grow
 * and shrink together.
 */
public final class ScrollingTextBox extends LayoutItem implements Focusable {
   
    private unnamed.ScrollBar scrollBar;
    private int textWidth = 0;
    public  int selectedIndex = -1;
    public Vector items;
    public int padding = 3;
    private int lineHeight;
    private int lastIndex = -1;
    private int currentColor = 0;
    public int iconWidth = 0, iconHeight=0; // width and height of graphics icons
    private Font headerFont = MainCanvas.smallBoldFont,
                 measureFont = MainCanvas.mediumBoldFont;
    private Font textFont = MainCanvas.mediumFont;
    private int  highlightColor = Colors.buttonColor, // color used for highlighting text being written or sent by the local user 
                 normalColor = Colors.buttonFocusColor;     // color used for unhighlighted text
    private int  headerTextColor = 0xffFFFF; // color used for text within header
    public ChatSession selectedItem;
    private int iconIndex = -1; 
    private int visibleLines = -1;
    private int scrollbarWidth = -1;
    private String selfName = "Me"; // name shown for lines of the local device user
    private DisplayListener host = null;
    private int headerHeight = 0;
    public int insertPos;
    public ScrollingTextBox(int w, int h, int padding, int scrollbarWidth, DisplayListener host) {
        this.host = host;
        this.scrollBar = new ScrollBar(null, this);
        this.items = new Vector(0, 1);
        this.width = w;
        this.height = h;
        this.scrollbarWidth = scrollbarWidth;
        this.padding = padding;
        if(GridMidlet.getTracker().smileyImages.length > 0) {
            this.iconWidth = GridMidlet.getTracker().smileyImages[0].getWidth() + 2;
            this.iconHeight = GridMidlet.getTracker().smileyImages[0].getHeight() + 2;
        }
        else {
            this.iconWidth = 16;
            this.iconHeight = 16;
        }
        // A row must fit the tallest of body text, bold measuring text and an icon, so lines never
        // overlap whichever is largest.
        this.lineHeight = Math.max(Math.max(this.textFont.getHeight(), this.measureFont.getHeight()), this.iconHeight);
        this.selected = true;
        // Usable wrap width: box width less padding on both sides, the scrollbar and a further 10
        // pixels; e.g. 176 wide, padding 3, scrollbar 6 gives 176-6-6-10 = 154.
        this.textWidth = this.width -(this.padding*2) - this.scrollbarWidth - 10;
        // Rows that fit below the header; e.g. height 200, header font 12, padding 3, line height
        // 18 gives (200-4-12-6-5)/18 = 9.
        this.visibleLines = (this.height - 4 - this.headerFont.getHeight() - (this.padding * 2) - 5) / this.lineHeight;
        this.headerHeight = this.headerFont.getHeight() + 2; // measure total font height needed for the header element
        // Sized after visibleLines and lineHeight are set, since the scrollbar height is their
        // product.
        this.scrollBar.setSize(MainCanvas.margin, this.paintSafely());
    }
    
    // height of the visible text area
    private int paintSafely() {
        return this.visibleLines * this.lineHeight;
    }
    
    // Following methods take an index from the Vector of containers (items)
    // rather than an item identifier, so these methods operate on containers...
    public final String getText(int index) {
    	return ((ChatSession)this.items.elementAt(index)).name;
    }

    public final void setText(String text, int index) {
        this.selectedItem = (ChatSession)this.items.elementAt(index);
        this.selectedItem.name = text;
    }

    public final void setSender(String senderID, int index) {
        this.selectedItem = (ChatSession)this.items.elementAt(index);
        this.selectedItem.id = senderID;
    }
   
    /**
     * Returns the index of the new session; the first session ever added also becomes the selected
     * one.
     */
    public final int addItem(String senderID, String customName, int iconType) {       // addItem instantiates a NEW container and appends it to ITEMS vector
        this.selectedItem = new ChatSession(senderID, customName);
        // Codes 3 and 2 are stored alike, so getItemType never returns 3.
        if(iconType == 3) // type 3 is stored as type 2
        	this.selectedItem.unreadCount = 2;
        else
        	this.selectedItem.unreadCount = iconType;
        this.items.addElement(this.selectedItem); // add the new container to the vector
        this.lastIndex = this.items.size() - 1; // return the index of this container
        if(this.selectedIndex == -1) // if this ChatSession is the first invoked
            this.selectedIndex = 0;
        return this.lastIndex;
    }
    
    /**
     * Key codes -1 and -2 scroll the selected session by one line, -3 and -4 go to the host; the
     * result is a repeat delay, 100 after handling and 300 otherwise.
     */
    public final int preferredWidth(int h, int v, int xDelta) {
        int lapse = 300;
        if(h == -1) {
            if(this.selectedIndex != -1) {
                this.selectedItem = (ChatSession)this.items.elementAt(this.selectedIndex);
                // A negative scroll position is left unchanged and answered with the slow delay.
                if(this.selectedItem.scrollPos < 0)
                	return lapse;
                if(this.selectedItem.scrollPos != 0)
                    this.selectedItem.scrollPos--; // scroll up by one line
                lapse = 100;
            }
        }
        else if(h == -2) {
            if(this.selectedIndex != -1) {
                this.selectedItem = (ChatSession)this.items.elementAt(this.selectedIndex);
                // Scrolls down only while a later line exists beyond the visible window, so the
                // last line stays at the bottom.
                if((this.selectedItem.scrollPos + this.visibleLines) < this.selectedItem.messages.size()) {
                    this.selectedItem.scrollPos++; // scroll down by one line
                    lapse = 100;
                }
            }
        }
        else if(h == -3) {
        	this.host.onEvent(h, h);
            lapse = 100;
        }
        else if(h == -4) {
        	this.host.onEvent(h, h);
            lapse = 100;
        }
        return lapse;
    }
    
    /**
     * Any exception thrown while drawing lines is swallowed, so a bad line cannot break the whole
     * repaint.
     */
    private void paintSafely(Graphics graphics) {
        try {
            paintLines(graphics);
        }
        catch(Exception e) {
            // painting errors are ignored
        }
    }
    
    /**
     * Wraps text into the selected session; a text whose part before "(" equals, ignoring case,
     * the last stored prefix loses that many leading characters before wrapping.
     */
    private void addMessage(boolean line, String text, boolean append) {
        
        this.selectedItem = (ChatSession)this.items.elementAt(this.selectedIndex);
        this.selectedItem.draft = stripArguments(text);
        // Text without "(" gives an empty draft, which also matches an empty separator and then
        // strips nothing.
        if(!this.selectedItem.draft.equalsIgnoreCase(this.selectedItem.separator)) // a new prefix: remember it
            this.selectedItem.separator = this.selectedItem.draft;
        else {
            // Strip the repeated prefix from the message
            text = text.substring(this.selectedItem.separator.length());
        }
    
        if(this.selectedIndex >= 0)
        	wrapText(text, this.selectedIndex, append, line);
    }
    
    /**
     * Same prefix handling as addMessage, but for the session whose name matches senderId; the
     * session's active flag picks append or insert mode.
     */
    public final void appendMessage(String senderId, String respondSnippet, boolean strip) {
        
        this.lastIndex = indexOfItem(senderId);
        if(this.lastIndex < 0)
            return;
        this.selectedItem = (ChatSession)this.items.elementAt(this.lastIndex);
        this.selectedItem.draft = stripArguments(respondSnippet);
        if(!this.selectedItem.draft.equalsIgnoreCase(this.selectedItem.separator)) // a new prefix: remember it
            this.selectedItem.separator = this.selectedItem.draft;
        else {
            // Strip the repeated prefix from the message
            respondSnippet = respondSnippet.substring(this.selectedItem.separator.length());
        }
            
        if(this.lastIndex >= 0)
        	wrapText(respondSnippet, lastIndex, strip, this.selectedItem.active);
    }
    
    /**
     * Matches session names ignoring case and leaves selectedItem on the last session checked; -1
     * when none match.
     */
    public final int indexOfItem(String id) {
        for(int i = 0; i < this.items.size(); i++) {
            this.selectedItem = (ChatSession)this.items.elementAt(i);
            if(this.selectedItem.name.toString().equalsIgnoreCase(id))
                return i;
        }
        return -1;
    }
    
    public final int getItemType(int index) {
        if(index >= 0)
            return ((ChatSession)this.items.elementAt(index)).unreadCount; // return the type value of this item
        else
            return -1;
    }
    
    public final String getSender(int index) {
        if(index > -1)
            return ((ChatSession)this.items.elementAt(index)).id; // return the sender of this particular item
        else
            return null;
    }
    
    public final String getItemText(int index) {
        if(index >= 0)
            return ((ChatSession)this.items.elementAt(index)).name;
        else
            return null;
    }
    
    public final String getItemName(int index) {
        if(index >= 0) {
            // A name without "@" is returned whole.
            String vector[] = StringUtil.split(getItemText(index), "@");            // returns the first segment appearing before the "@" character
            return vector[0];
        }
        else
            return null;
    }
    
    /**
     * The smileys table holds triples; entry 3*d+1 is the code text, matched case-insensitively
     * with overlapping matches skipped.
     */
    private static int countIcons(String rawMessage) {
        int count = 0, key = 0;
        Object temp = null;
        for(int d = 0; d < GridMidlet.getTracker().smileys.length / 3; d++) { // count every occurrence of each smiley code
            String remainingMessage = rawMessage.toLowerCase();
            while(!remainingMessage.equals("")) {
                key = remainingMessage.indexOf(GridMidlet.getTracker().smileys[3*d + 1].toLowerCase());
                remainingMessage = (key != -1) ? remainingMessage.substring(key + GridMidlet.getTracker().smileys[3*d + 1].length()) : "";
                if(key != -1)
                    count++;
            }
        }
        return count;
    }
    
    /**
     * Pixel width the codes take as plain text, so callers can swap it for icon width.
     */
    private int iconsWidth(String rawMessage) {
        int totalWidth = 0, key = 0;
        Object temp = null;
        for(int d = 0; d < GridMidlet.getTracker().smileys.length / 3; d++) { // sum the text width of every occurrence of each smiley code
            String remainingMessage = rawMessage.toLowerCase();
            while(!remainingMessage.equals("")) {
                key = remainingMessage.indexOf(GridMidlet.getTracker().smileys[3*d + 1].toLowerCase());
                remainingMessage = (key != -1) ? remainingMessage.substring(key + GridMidlet.getTracker().smileys[3*d + 1].length()) : "";
                if(key != -1)
                    totalWidth += this.textFont.stringWidth(GridMidlet.getTracker().smileys[3*d + 1]);
            }
        }
        return totalWidth;
    }
    
    /**
     * Splits one word wider than a line into pieces ending in "-"; with preInsert every piece goes
     * in at insertPos, which then moves past it to keep order.
     */
    private void wrapLongWord(String text, int itemIndex, boolean append, boolean line, boolean preInsert) {
            
        // Break a single word that is wider than a line into hyphenated pieces
        
        int len = text.length(), token = 0, icons = 0, iconsWidth = 0, prevToken = 0;
        String subString = "";
        this.selectedItem = (ChatSession)this.items.elementAt(itemIndex);
        
        for(int i = 0; i < len; i++) { // keep adding characters until the line is too long
            subString = text.substring(token, i+1);
            int textWidth = this.textFont.stringWidth(subString);                // find the width of the substring
            
            icons = countIcons(subString);                                      // find out how many icons are in this substring
            iconsWidth = iconsWidth(subString); 
            // Text width with each code's width replaced by a fixed icon width; e.g. 60 pixels
            // holding one 12-pixel code with iconWidth 18 counts as 66.
            textWidth = textWidth - iconsWidth + (icons * this.iconWidth);      // replace the width of the icon codes by the width of the icons
            
            if(textWidth >= this.textWidth) { // if the formatted substring is wide enough for an entire line of text
            
                // The break moves before the character that begins a code, so no code is split
                // across lines.
                if(i+1 != len && countIcons(text.substring(i, i+2)) == 1) { // an icon starts at this character: break the line before it

                    if(!preInsert)
                        this.selectedItem.messages.addElement(text.substring(token, i) + "-");
                    else
                        this.selectedItem.messages.insertElementAt(text.substring(token, i) + "-", this.insertPos);
                    
					prevToken = i;
                }
                else {
                    if(!preInsert)
                        this.selectedItem.messages.addElement(subString + "-");
                    else
                        this.selectedItem.messages.insertElementAt(subString + "-", this.insertPos);
                    prevToken = i+1;
                }
                
                if(!preInsert) {
                    this.selectedItem.users.addElement(this.selectedItem.separator); // add the identifier (internally pass the separator)
                    this.selectedItem.pending.addElement(lineType(append, line));
                }
                else {
                    this.selectedItem.users.insertElementAt(((ChatSession)this.items.elementAt(itemIndex)).separator, this.insertPos);
                    this.selectedItem.pending.insertElementAt(lineType(append, line), this.insertPos);
                    this.insertPos++;
                }
                // Only the first piece can carry the line flag; later pieces are continuations.
                line = false;
                token = prevToken;
			}
        } // end for loop
	
        // Attach whatever remains:
        if(token < len) { // if there is still text left
            if(!preInsert) {
                this.selectedItem.messages.addElement(subString); // put the rest on as a final line
                this.selectedItem.users.addElement(this.selectedItem.separator);
                this.selectedItem.pending.addElement(lineType(append, line));
            }
            else {
                this.selectedItem.messages.insertElementAt(subString, this.insertPos);
                this.selectedItem.users.insertElementAt(this.selectedItem.separator, this.insertPos);
                this.selectedItem.pending.insertElementAt(lineType(append, line), this.insertPos);
                this.insertPos++;
            }
        }
    }

    /**
     * Wraps text into lines word by word; the last argument selects inserting at insertPos instead
     * of appending and is not a line flag.
     */
    private void wrapText(String text, int itemIndex, boolean append, boolean therefore) {
            
        // Wrap text word by word
        
        boolean lineBreak = true;
        // Each word's width counts icons, not their code text, as in wrapLongWord.
        String[] parts = StringUtil.split(text, " ");                                   // split the passed string into an array by " " delimeter
        int len = parts.length, subWidth = 0, width = 0, icons = 0, iconsWidth = 0;
        String subSection = "";
        this.selectedItem = (ChatSession)this.items.elementAt(itemIndex);
        
        for(int section = 0; section < len; section++) {                        // add words sequentially to rebuild the text
            // Replace the width of the icon codes in this word by the width of the icons
            icons = countIcons(parts[section]);
            iconsWidth = iconsWidth(parts[section]);
            
            width = this.textFont.stringWidth(parts[section]) - iconsWidth + (this.iconWidth*icons);

            // An empty line takes the first word that is narrower than textWidth.
            if(subSection.equals("") && (width) < this.textWidth) {             // if the line is still empty and this word fits on a line
                if(parts[section].equals(" ")) // if this is a single space character then just preserve it
                    subSection += parts[section];
                else
                    subSection = parts[section];                                // start the line with this word

                subWidth = width;                                               // set the size of the string to this section's width
            }
            else if(width > this.textWidth) {                                   // if an entire line's not long enough for this section

                if(!subSection.equals("")) {
                    if(!therefore) {
                        this.selectedItem.messages.addElement(subSection);                  // store the pending line
                        this.selectedItem.users.addElement(this.selectedItem.separator);
                        this.selectedItem.pending.addElement(lineType(append, lineBreak));
                        lineBreak = false;
                    }
                    else { // use special insert pointer
                        this.selectedItem.messages.insertElementAt(subSection, this.insertPos);
                        this.selectedItem.users.insertElementAt(this.selectedItem.separator, this.insertPos);
                        this.selectedItem.pending.insertElementAt(lineType(append, lineBreak), this.insertPos);
                        this.insertPos++;
                        lineBreak = false;
                    }
                }
                // Whatever was pending is flushed first, so the long word's pieces follow it in
                // order.
                wrapLongWord(parts[section], itemIndex, append, lineBreak, therefore); // word too long, use its own section and handle it

                lineBreak = false;
                subSection = "";
                width = subWidth = 0;
            }
            else if((width + subWidth) > this.textWidth) {
                if(!therefore) {
                    this.selectedItem.messages.addElement(subSection); // store the old line and start a new one
                    this.selectedItem.users.addElement(this.selectedItem.separator); // add the identifier (internally pass the separator)
                    this.selectedItem.pending.addElement(lineType(append, lineBreak));
                }
                else {
                    this.selectedItem.messages.insertElementAt(subSection, this.insertPos);
                    this.selectedItem.users.insertElementAt(this.selectedItem.separator, this.insertPos);
                    this.selectedItem.pending.insertElementAt(lineType(append, lineBreak), this.insertPos);
                    this.insertPos++;
                }
                lineBreak = false;
                subSection = parts[section];
                width = subWidth = width;
            }
            else {
                subSection += (" " + parts[section]);                           // fill out the string
                // Adds a space's width for the joining space.
                width = (width + subWidth) + this.textFont.stringWidth(" ");    // fill out the string's width accordingly
                subWidth = width;
            }
        }

        if(!subSection.equals("")) {
            if(!therefore) {
                this.selectedItem.messages.addElement(subSection); // put the rest on as a final line
                this.selectedItem.users.addElement(this.selectedItem.separator);
                this.selectedItem.pending.addElement(lineType(append, lineBreak));
            }
            else {
                this.selectedItem.messages.insertElementAt(subSection, this.insertPos); // put the rest on as a final line
                this.selectedItem.users.insertElementAt(this.selectedItem.separator, this.insertPos);
                this.selectedItem.pending.insertElementAt(lineType(append, lineBreak), this.insertPos);
                this.insertPos++;
            } // end insert
        } // end if
        
        // Trim excess lines from the top so the thread size doesn't get too long
        len = this.selectedItem.messages.size();
        for(int i = len; i > this.selectedItem.maxMessages; i--) {
            // After removing the first line, a following line of type 0 becomes type 2
            this.selectedItem.messages.removeElementAt(0);
            this.selectedItem.users.removeElementAt(0);
            this.selectedItem.pending.removeElementAt(0);
            // After trimming, a leading type 0 continuation line becomes type 2.
            if(this.selectedItem.pending.size() > 0 && ((Integer)this.selectedItem.pending.elementAt(0)).intValue() == 0) {
                this.selectedItem.pending.removeElementAt(0);
                this.selectedItem.pending.insertElementAt(new Integer(2), 0);
            }
        }
        // Catch the scroll down pointer
        int scrollDown = this.selectedItem.scrollPos;
        int messageLength = this.selectedItem.messages.size(); // the newly calculated length of the message accumulating vector
        // Scrolls to the end only if the new lines fall below the window, so the last line stays
        // visible.
        if((scrollDown + this.visibleLines) < messageLength) {
            scrollDown = messageLength - this.visibleLines; // keep the last line visible at the bottom
        }
        this.selectedItem.scrollPos = scrollDown;
    }
 
    /**
     * Type 1 marks the first line of a non-incoming message; everything else is type 0.
     */
    private static Integer lineType(boolean incoming, boolean line) {
        if(incoming)
            return new Integer(0);
        else if(line)
            return new Integer(1);
        else
            return new Integer(0); // default type
    }

    /**
     * Returns the position of the earliest code in the message, or -1, and leaves that code's
     * index in iconIndex; each hit cuts the search text, so later codes must appear earlier to
     * replace it.
     */
    private int findIconIndex(String message) {
        int location = 0, indexNumber = -1;
        message = message.toLowerCase();            // match icon codes case-insensitively
        for(int d = 0; d < GridMidlet.getTracker().smileys.length / 3; d++) {
            if((location = message.indexOf(GridMidlet.getTracker().smileys[3*d + 1].toLowerCase())) != -1) 
            {
                message = message.substring(0, location);
                indexNumber = location;
                iconIndex = d;
            }
        }
        return indexNumber;
    }

    public final void addAction(String action, String senderID) {
        this.lastIndex = indexOfItem(senderID);
        if(this.lastIndex < 0)
            return;
        this.selectedItem =(ChatSession) this.items.elementAt(this.lastIndex);
        String username = StringUtil.split(senderID, "@")[0];
        // Stored as name and action joined with "~".
        this.selectedItem.lines.addElement(username + "~" + action); // deliberately separated with ~
    }
    
    private void paintLines(Graphics graphics) throws Exception {
        
        Object text = null;
        String textSnippet, subSnippet = "";
        int x = 5,
            y = 5 + this.padding, // top margin of ScrollingTextBox is set with padding also
            i, messageLength, scrollPos, scrollDown = 0;
        
        // With no selection nothing is drawn.
        if(this.selectedIndex >= 0) {
            this.selectedItem = (ChatSession)this.items.elementAt(this.selectedIndex);
            scrollPos = ((ChatSession)this.items.elementAt(this.selectedIndex)).scrollPos;
            messageLength = this.selectedItem.messages.size(); // the newly calculated length of the message accumulating vector

            for(i = scrollPos; i < messageLength && i < scrollPos + this.visibleLines; i++) {
            
                x = 5;              // reset the x graphics position for each new message line
                text = this.selectedItem.messages.elementAt(i);                 // text = this particular line of text being iterated through
                textSnippet = text.toString();
                
                // Lines whose user matches selfName, ignoring case and spaces, get the highlight
                // color.
                if(this.selectedItem.users.elementAt(i).toString().trim().equalsIgnoreCase(selfName)) // if this line was typed by and from the local device user
                    this.currentColor = this.highlightColor;
                else
                    this.currentColor = this.normalColor;
                
                graphics.setFont(this.textFont);
                graphics.setColor(this.currentColor);
            
                while(!textSnippet.equals("")) { // loop until the snippet is exhausted
                    int subIconIndex = findIconIndex(textSnippet);
                    
                    if(subIconIndex == -1) { // no icon left: draw the rest of the line
                        graphics.drawString(textSnippet, x, y, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    
                    subSnippet = textSnippet.substring(0, subIconIndex);
                    graphics.drawString(subSnippet, x, y, Graphics.LEFT | Graphics.TOP);
                    x += this.textFont.stringWidth(subSnippet);
                    // Skips the matched code's text, using the iconIndex left by findIconIndex.
                    textSnippet = textSnippet.substring(subIconIndex + GridMidlet.getTracker().smileys[(this.iconIndex*3)+1].length()); // iterate to the point past this already-drawn text fragment
                    graphics.drawImage(GridMidlet.getTracker().smileyImages[this.iconIndex], x, y, Graphics.LEFT | Graphics.TOP);
                    x += this.iconWidth;
                    // Reset so a stale index cannot be used for the next match.
                    this.iconIndex = -1;
                    
                } // handle next icon or exit if none left in snippet
                y += this.lineHeight;	// move down to the next line

                // The scrollbar is updated and drawn once per visible line, translated to the
                // right edge and back.
                this.scrollBar.setRange(this.selectedItem.messages.size() * this.lineHeight, this.paintSafely());
                this.scrollBar.setPosition(this.getScrollOffset());
                graphics.translate((this.width-this.scrollbarWidth-this.padding), this.padding+5);
                this.scrollBar.paint(graphics);
                graphics.translate(-(this.width-this.scrollbarWidth-this.padding), -(this.padding+5));
            } // continue to next line
        } // end if
    } // end method paintLines
    
    private int getScrollOffset() {
        int offSet = 0;
        int scrollPos;
        
        if(this.selectedIndex >= 0) {
            ChatSession session = (ChatSession)this.items.elementAt(this.selectedIndex);
            scrollPos = session.scrollPos;
            offSet = scrollPos * this.lineHeight;
        }
        return offSet;
    }
    
    /**
     * Returns text before the first "(", or an empty string when there is none.
     */
    private static String stripArguments(String token) {
        String sub = "";
        int end;
        if((end = token.indexOf('(')) != -1)
            sub = token.substring(0, end);
        return sub;
    }
    
    /**
     * Drops leading lines until one of type 1 starts the thread, then counts type 1 lines; the
     * dropped lines are lost.
     */
    public final int countUnread() {
        
        this.selectedItem = (ChatSession)this.items.elementAt(this.selectedIndex);
        
        while(this.selectedItem.messages.size() > 0
              &&
              ((Integer)this.selectedItem.pending.elementAt(0)).intValue() != 1) {
            this.selectedItem.messages.removeElementAt(0);
            this.selectedItem.users.removeElementAt(0);
            this.selectedItem.pending.removeElementAt(0);
        }

        int count = 0;
        for(int i = 0; i < this.selectedItem.messages.size(); i++) { // loop through from the earliest unread message to the latest
            if(((Integer)this.selectedItem.pending.elementAt(i)).intValue() == 1)
                count++;
        }

        return count;
    }
    /**
     * Replays stored history for the selected session, reading records four entries at a time
     * (sender, skipped, time, text); each call raises the line limit by 40.
     */
    public final void rebuildMessages(String id) {
        
        id = StringUtil.split(id, "@")[0]; // keep only the part before "@"
        this.selectedItem = (ChatSession)this.items.elementAt(this.selectedIndex);
        if(this.selectedItem.history.size() > 0) {
            ((ChatSession)this.items.elementAt(this.selectedIndex)).maxMessages += 40;
            // Insertion starts at the top, so the replayed history goes before existing lines.
            this.insertPos = 0;
            this.selectedItem.separator = "";
            this.selectedItem.draft = ""; // flush the prefixes
            for(int i = 0; i < this.selectedItem.history.size(); i+=4) {
                String message;
                // Records whose sender differs from the given id are shown under selfName, the
                // others under the session id.
                if(!((String)this.selectedItem.history.elementAt(i)).equalsIgnoreCase(id)) {
                    message = this.selfName + " (" + (String)this.selectedItem.history.elementAt(i+2) + ") : " + (String)this.selectedItem.history.elementAt(i+3);
                }
                else {
                    message = this.selectedItem.id + " (" + (String)this.selectedItem.history.elementAt(i+2) + ") : " + (String)this.selectedItem.history.elementAt(i+3);
                }
                addMessage(true, (String)message, false);
            }
            this.selectedItem.scrollPos = 0;
        }
    }

    private void paintHeader(Graphics graphics) {
        int x = 0;
        int y = 0;
        
        // corner curvature of the background box
        int tempLength = this.width/10;
        int tempHeight = (this.height - this.headerHeight) / 10;

        // Draw underlying rounded rectangle for the whole box
        graphics.setColor(4021358);
        // Curvature is one tenth of the box width and height.
        graphics.fillRoundRect(x + 0, y + this.padding + this.headerHeight, this.width, (this.height - this.headerHeight), tempLength, tempHeight); // set curvature based on height of box

        // Caption width fits the sender's name but never more than half the text width.
        String sender = this.getSender(this.selectedIndex);
        if(sender == null)
            sender = "";
        int index = Math.min(this.headerFont.stringWidth(sender) + 4, this.textWidth/2);
        int p1x =  x + this.width - tempLength - 5 - index - 10 - 4, 
            p1y =  y + this.padding + this.headerHeight;
        int p2x = p1x + 10,
            p2y = p1y;
        int p3x = p2x,
            p3y = p1y - this.headerHeight;
        
        // Draw triangle in background
        graphics.setColor(4021358);
        graphics.fillTriangle(p1x, p1y, p2x+2, p2y, p3x+2, p3y);

        // Draw Informational Caption
        tempHeight = p1y - p3y + 10;
        graphics.fillRoundRect(p2x, p3y, index+10-4, tempHeight, tempHeight/2, tempHeight/2);

        // Draw Informational Caption Text
        graphics.setColor(this.headerTextColor);
        graphics.setFont(this.headerFont);
        graphics.drawString(                                        // draw the sender name truncated to the caption width
          StringUtil.truncateText(sender, "...", this.headerFont, index),
          p2x+2, 
          (p1y - p3y - this.headerFont.getHeight()) / 2, 
          Graphics.LEFT | Graphics.TOP);
        
        // Initialize the background colour for the following ScrollingTextBox elements
        graphics.setColor(4021358);
        // The text area begins below the caption tab.
        graphics.translate(this.padding*2, p1y + (this.padding*2)); // offset the text area by twice the padding
        paintSafely(graphics);
        // Translates back by the same offset, so the context ends where it started.
        graphics.translate(-(this.padding*2), -(p1y + (this.padding*2)));
    }

    public final void paintBordered(Graphics graphics) {
        // Bordered painting shows the header text in red, plain painting in white.
        this.headerTextColor = 0xff0000;
        paintHeader(graphics);
    }
    
    public final void paint(Graphics graphics) {
        this.headerTextColor = 0xffFFFF;
        paintHeader(graphics);
    }

	public final void paintWithLevel(Graphics graphics, int level) {
		// intentionally empty
	}
} // end class ScrollingTextBox
