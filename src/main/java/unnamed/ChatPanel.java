/*
 * Renders one selected conversation at a time as word-wrapped, scrollable lines with inline smiley
 * images, under a tab-shaped header that shows the sender. Each GroupRecord in messages keeps
 * three parallel vectors: members holds line text, blips holds each line's sender label and
 * pending holds a per-line flag. Every wrap, trim and countFlagged step changes all three
 * together, so their indexes stay aligned. Incoming text has its repeated sender label stripped,
 * then wrapWords and wrapByChar split it to maxLineWidth. paint and paintWithBorder draw the
 * header, translate the origin and paint the visible window, starting at the record's pageCount.
 * Most methods reuse the currentMessage field as a scratch cursor, so after any call it holds
 * whichever record that call last touched.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The width, height and highlighted fields it assigns are inherited from ImageItem.
 */
public final class ChatPanel extends ImageItem {
   /**
    * Index into messages of the conversation that is drawn and scrolled; it is -1 until the first
    * addMessage sets it to 0.
    */
   public int selectedIndex;
   public int padding;
   public String[] smileyCodes;
   /**
    * Position in the selected record's line vectors where insert-mode wrapping puts its next line;
    * each inserted line advances it, and each line trimmed from the top moves it back by one.
    */
   public int insertPos;
   public Vector messages;
   /**
    * Scratch cursor that nearly every method overwrites, not a stable selection.
    */
   public GroupRecord currentMessage;
   public Image smileys;
   public int smileyWidth;
   public int smileyHeight;
   /**
    * Pixel width that a wrapped line may reach, fixed in the constructor.
    */
   private int maxLineWidth;
   private int lineHeight;
   /**
    * Index of the record last added or looked up by sender.
    */
   private int lastIndex;
   private int textColor;
   private Font headerFont;
   private Font nameFont;
   private Font messageFont;
   private int selfColor;
   private int otherColor;
   private int headerColor;
   /**
    * Which smiley code indexOfSmiley last matched; paintMessages reads it to pick the image row
    * and then resets it to -1.
    */
   private int smileyIndex;
   /**
    * Number of text rows that fit in the window, fixed in the constructor and used for scrolling
    * limits.
    */
   private int linesPerPage;
   private int sideWidth;
   /**
    * Label matched against each line's blips entry to pick selfColor, and written as the speaker
    * of history lines not sent by the contact.
    */
   private String selfName;
   private FriendsEventListener owner;
   private int headerHeight;

   /**
    * The defaults set first are overwritten by the arguments, so the later assignments win;
    * smileys must be non-null, because its size feeds lineHeight and the smiley cell size.
    */
   public ChatPanel(int width, int height, int padding, int sideWidth, FriendsEventListener owner, Image smileys) {
      this.smileys = null;
      this.maxLineWidth = 0;
      this.selectedIndex = -1;
      this.padding = 3;
      this.lastIndex = -1;
      this.textColor = 0;
      this.smileyWidth = 0;
      this.smileyHeight = 0;
      this.headerFont = StartupCanvas.boldFont;
      this.nameFont = StartupCanvas.boldSmallFont;
      this.messageFont = StartupCanvas.smallFont;
      this.selfColor = ColorThemes.tabBackground;
      this.otherColor = ColorThemes.tabBorder;
      this.headerColor = 16777215;
      this.smileyIndex = -1;
      this.linesPerPage = -1;
      this.sideWidth = -1;
      this.selfName = "Me";
      this.smileyCodes = new String[]{":)", ":(", ";)", ":D"};
      this.owner = null;
      this.headerHeight = 0;
      this.owner = owner;
      this.messages = new Vector(0, 1);
      this.width = width;
      this.height = height;
      this.sideWidth = sideWidth;
      this.padding = padding;
      this.smileys = smileys;
      // The smiley width also counts, so rows leave room for inline smiley images as well as text.
      this.lineHeight = Math.max(Math.max(this.messageFont.getHeight(), this.nameFont.getHeight()), smileys.getWidth());
      super.highlighted = true;
      this.smileys = smileys;
      this.smileyWidth = smileys.getWidth();
      // the smiley strip holds one image per code, stacked vertically
      this.smileyHeight = smileys.getHeight() / this.smileyCodes.length;
      // Example: width 240, padding 3 and sideWidth 6 give 240 - 6 - 6 - 10 = 218 pixels.
      this.maxLineWidth = this.width - this.padding * 2 - this.sideWidth - 10;
      // Example: height 300, header font height 16, padding 3 and lineHeight 14 give (300 - 4 - 16
      // - 6 - 5) / 14 = 19 rows; the integer division drops the partial row.
      this.linesPerPage = (this.height - 4 - this.headerFont.getHeight() - this.padding * 2 - 5) / this.lineHeight;
      this.headerHeight = this.headerFont.getHeight() + 2;
   }

   private int visibleHeight() {
      return this.linesPerPage * this.lineHeight;
   }

   /**
    * Returns the record's code, the same key that indexOfSender matches against.
    */
   public final String getMessage(int index) {
      return ((GroupRecord)this.messages.elementAt(index)).code;
   }

   /**
    * Changing the code also changes which sender indexOfSender will find for this record.
    */
   public final void setText(String code, int index) {
      this.currentMessage = (GroupRecord)this.messages.elementAt(index);
      this.currentMessage.code = code;
   }

   public final void setSender(String name, int index) {
      this.currentMessage = (GroupRecord)this.messages.elementAt(index);
      this.currentMessage.name = name;
   }

   /**
    * Creates a record keyed by code and returns its index; adding the first record also selects
    * it, so painting has something to show.
    */
   public final int addMessage(String code, String name, int pageIndex) {
      this.currentMessage = new GroupRecord(code, name);
      this.currentMessage.pageIndex = pageIndex;
      this.messages.addElement(this.currentMessage);
      this.lastIndex = this.messages.size() - 1;
      if(this.selectedIndex == -1) {
         this.selectedIndex = 0;
      }

      return this.lastIndex;
   }

   /**
    * Handles a key code. -1 and -2 move the selected record's scroll offset by one line, -3 and -4
    * go to owner.onAlert, and the result is 100 when the key was handled and 200 otherwise.
    */
   public final int getPreferredWidth(int keyCode) {
      int result = 200;
      if(keyCode == -1) {
         if(this.selectedIndex != -1) {
            this.currentMessage = (GroupRecord)this.messages.elementAt(this.selectedIndex);
            if(this.currentMessage.pageCount > 0) {
               --this.currentMessage.pageCount;
               result = 100;
            }
         }
      } else if(keyCode == -2) {
         if(this.selectedIndex != -1) {
            this.currentMessage = (GroupRecord)this.messages.elementAt(this.selectedIndex);
            // Scrolls down only while lines remain below the window; with 30 lines and 19 per page
            // it stops at offset 11.
            if(this.currentMessage.pageCount + this.linesPerPage < this.currentMessage.members.size()) {
               ++this.currentMessage.pageCount;
               result = 100;
            }
         }
      } else if(keyCode == -3) {
         this.owner.onAlert(keyCode, keyCode);
         result = 100;
      } else if(keyCode == -4) {
         this.owner.onAlert(keyCode, keyCode);
         result = 100;
      }

      return result;
   }

   /**
    * Swallows any exception from painting the lines, so paintHeader still reaches the translate
    * that restores the origin.
    */
   private void paintSafe(Graphics g) {
      try {
         this.paintMessages(g);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Works on the selected record. It records the label before '(' as the new delimiter, or strips
    * that label from the text when it matches the previous line's, then wraps the text.
    */
   private void appendText(boolean insert, String text, boolean suppressStart) {
      this.currentMessage = (GroupRecord)this.messages.elementAt(this.selectedIndex);
      this.currentMessage.filter = stripArguments(text);
      // Example: with delimiter "Me ", the text "Me (t) : hi" becomes "(t) : hi", so consecutive
      // lines from one speaker show the label once.
      if(!this.currentMessage.filter.equalsIgnoreCase(this.currentMessage.delimiter)) {
         this.currentMessage.delimiter = this.currentMessage.filter;
      } else {
         text = text.substring(this.currentMessage.delimiter.length());
      }

      if(this.selectedIndex >= 0) {
         this.wrapWords(text, this.selectedIndex, suppressStart, insert);
      }

   }

   /**
    * Finds the record by sender through indexOfSender, so the sender must already exist; the
    * record's loaded flag decides whether lines are inserted at insertPos or appended.
    */
   public final void appendMessage(String sender, String text, boolean suppressStart) {
      this.lastIndex = this.indexOfSender(sender);
      this.currentMessage = (GroupRecord)this.messages.elementAt(this.lastIndex);
      this.currentMessage.filter = stripArguments(text);
      if(!this.currentMessage.filter.equalsIgnoreCase(this.currentMessage.delimiter)) {
         this.currentMessage.delimiter = this.currentMessage.filter;
      } else {
         text = text.substring(this.currentMessage.delimiter.length());
      }

      if(this.lastIndex >= 0) {
         this.wrapWords(text, this.lastIndex, suppressStart, this.currentMessage.loaded);
      }

   }

   /**
    * Compares each record's code with sender, ignoring case, and returns the first match or -1.
    */
   public final int indexOfSender(String sender) {
      for(int i = 0; i < this.messages.size(); ++i) {
         this.currentMessage = (GroupRecord)this.messages.elementAt(i);
         if(this.currentMessage.code.toString().equalsIgnoreCase(sender)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the pageIndex given to addMessage, or -1 for a negative index.
    */
   public final int getMessageId(int index) {
      return index >= 0?((GroupRecord)this.messages.elementAt(index)).pageIndex:-1;
   }

   public final String getSender(int index) {
      return index > -1?((GroupRecord)this.messages.elementAt(index)).name:null;
   }

   public final String getContent(int index) {
      return index >= 0?((GroupRecord)this.messages.elementAt(index)).code:null;
   }

   /**
    * Part of the record's code before the first '@'; for example, "user@host" gives "user".
    */
   public final String getSenderName(int index) {
      return index >= 0?TextUtils.split(this.getContent(index), "@")[0]:null;
   }

   /**
    * Counts occurrences of every smiley code, ignoring case; after each hit the scan resumes just
    * past it, and a miss ends that code's scan. Example: ":):)" gives 2 and ";)" gives 1.
    */
   private int countSmileys(String text) {
      int count = 0;

      for(int code = 0; code < this.smileyCodes.length; ++code) {
         String rest = text.toLowerCase();

         for(int pos = 0; !rest.equals(""); rest = pos != -1?rest.substring(pos + this.smileyCodes[code].length()):"") {
            pos = rest.indexOf(this.smileyCodes[code].toLowerCase());
            if(pos != -1) {
               ++count;
            }
         }
      }

      return count;
   }

   // Breaks a single word that is too wide for one line, character by character.
   private void wrapByChar(String word, int index, boolean suppressStart, boolean firstLine, boolean insert) {
      // The text width of ":)" stands in for each code's text width, and the image width replaces
      // it when measuring.
      int codeWidth = this.messageFont.stringWidth(":)");
      int length = word.length();
      int start = 0;
      String piece = "";
      this.currentMessage = (GroupRecord)this.messages.elementAt(index);

      for(int end = 0; end < length; ++end) {
         piece = word.substring(start, end + 1);
         int smileyCount = this.countSmileys(piece);
         // Grows piece one character at a time until its on-screen width, with smileys measured as
         // images, reaches the line limit.
         if(this.messageFont.stringWidth(piece) - smileyCount * codeWidth + smileyCount * this.smileys.getWidth() >= this.maxLineWidth) {
            // do not split a smiley code across two lines
            if(end + 1 != length && this.countSmileys(word.substring(end, end + 2)) == 1) {
               if(!insert) {
                  this.currentMessage.members.addElement(new StringBuffer().append(word.substring(start, end)).append("-").toString());
                  this.currentMessage.blips.addElement(this.currentMessage.delimiter);
                  this.currentMessage.pending.addElement(lineFlag(suppressStart, firstLine));
               } else {
                  this.currentMessage.members.insertElementAt(new StringBuffer().append(word.substring(start, end)).append("-").toString(), this.insertPos);
                  this.currentMessage.blips.insertElementAt(((GroupRecord)this.messages.elementAt(index)).delimiter, this.insertPos);
                  this.currentMessage.pending.insertElementAt(lineFlag(suppressStart, firstLine), this.insertPos);
                  ++this.insertPos;
               }

               firstLine = false;
               start = end;
            } else {
               // Otherwise the overflowing character stays on this line before the hyphen, and the
               // next line starts after it.
               if(!insert) {
                  this.currentMessage.members.addElement(new StringBuffer().append(piece).append("-").toString());
                  this.currentMessage.blips.addElement(this.currentMessage.delimiter);
                  this.currentMessage.pending.addElement(lineFlag(suppressStart, firstLine));
               } else {
                  this.currentMessage.members.insertElementAt(new StringBuffer().append(piece).append("-").toString(), this.insertPos);
                  this.currentMessage.blips.insertElementAt(this.currentMessage.delimiter, this.insertPos);
                  this.currentMessage.pending.insertElementAt(lineFlag(suppressStart, firstLine), this.insertPos);
                  ++this.insertPos;
               }

               firstLine = false;
               start = end + 1;
            }
         }
      }

      // At this point piece equals the tail of word not yet emitted, because every later iteration
      // rebuilt it from start.
      if(start < length) {
         if(!insert) {
            this.currentMessage.members.addElement(piece);
            this.currentMessage.blips.addElement(this.currentMessage.delimiter);
            this.currentMessage.pending.addElement(lineFlag(suppressStart, firstLine));
            return;
         }

         this.currentMessage.members.insertElementAt(piece, this.insertPos);
         this.currentMessage.blips.insertElementAt(this.currentMessage.delimiter, this.insertPos);
         this.currentMessage.pending.insertElementAt(lineFlag(suppressStart, firstLine), this.insertPos);
         ++this.insertPos;
      }

   }

   /**
    * Greedy word wrap: words are packed onto a line until the next one would pass maxLineWidth.
    * Each finished line is appended, or inserted at insertPos in insert mode. The method then
    * trims old lines and scrolls to the bottom.
    */
   private void wrapWords(String text, int index, boolean suppressStart, boolean insert) {
      boolean firstLine = true;
      String[] words = TextUtils.split(text, " ");
      int count = words.length;
      String line = "";
      int lineWidth = 0;
      int codeWidth = this.messageFont.stringWidth(":)");
      this.currentMessage = (GroupRecord)this.messages.elementAt(index);

      int i;
      int smileyCount;
      for(i = 0; i < count; ++i) {
         smileyCount = this.countSmileys(words[i]);
         // smiley codes are drawn as images, so measure them with the image width
         int wordWidth = this.messageFont.stringWidth(words[i]) - smileyCount * codeWidth + this.smileyWidth * smileyCount;
         // The first word on an empty line is taken as is if it fits.
         if(line.equals("") && wordWidth < this.maxLineWidth) {
            if(words[i].equals(" ")) {
               line = new StringBuffer().append(line).append(words[i]).toString();
            } else {
               line = words[i];
            }

            lineWidth = this.messageFont.stringWidth(line) - smileyCount * codeWidth + this.smileyWidth * smileyCount;
         } else {
            // A word wider than a whole line flushes the pending line and goes to wrapByChar,
            // which emits all of the word, so line starts empty again.
            if(wordWidth > this.maxLineWidth) {
               if(!line.equals("")) {
                  if(!insert) {
                     this.currentMessage.members.addElement(line);
                     this.currentMessage.blips.addElement(this.currentMessage.delimiter);
                     this.currentMessage.pending.addElement(lineFlag(suppressStart, firstLine));
                  } else {
                     this.currentMessage.members.insertElementAt(line, this.insertPos);
                     this.currentMessage.blips.insertElementAt(this.currentMessage.delimiter, this.insertPos);
                     this.currentMessage.pending.insertElementAt(lineFlag(suppressStart, firstLine), this.insertPos);
                     ++this.insertPos;
                  }

                  firstLine = false;
               }

               this.wrapByChar(words[i], index, suppressStart, firstLine, insert);
               firstLine = false;
               line = "";
               lineWidth = this.messageFont.stringWidth(line);
            } else if(wordWidth + lineWidth > this.maxLineWidth) {
               if(!insert) {
                  this.currentMessage.members.addElement(line);
                  this.currentMessage.blips.addElement(this.currentMessage.delimiter);
                  this.currentMessage.pending.addElement(lineFlag(suppressStart, firstLine));
               } else {
                  this.currentMessage.members.insertElementAt(line, this.insertPos);
                  this.currentMessage.blips.insertElementAt(this.currentMessage.delimiter, this.insertPos);
                  this.currentMessage.pending.insertElementAt(lineFlag(suppressStart, firstLine), this.insertPos);
                  ++this.insertPos;
               }

               firstLine = false;
               line = words[i];
               lineWidth = this.messageFont.stringWidth(line);
            } else {
               // The word fits, so it joins the line after a single space.
               line = new StringBuffer().append(line).append(" ").append(words[i]).toString();
               lineWidth = this.messageFont.stringWidth(line);
            }
         }
      }

      // Flushes the last partial line; with empty input nothing is added.
      if(!line.equals("")) {
         if(!insert) {
            this.currentMessage.members.addElement(line);
            this.currentMessage.blips.addElement(this.currentMessage.delimiter);
            this.currentMessage.pending.addElement(lineFlag(suppressStart, firstLine));
         } else {
            this.currentMessage.members.insertElementAt(line, this.insertPos);
            this.currentMessage.blips.insertElementAt(this.currentMessage.delimiter, this.insertPos);
            this.currentMessage.pending.insertElementAt(lineFlag(suppressStart, firstLine), this.insertPos);
            ++this.insertPos;
         }
      }

      // drop the oldest lines beyond the limit; a continuation line left at the top is marked with 2
      for(i = this.currentMessage.members.size(); i > this.currentMessage.limit; --i) {
         this.currentMessage.members.removeElementAt(0);
         this.currentMessage.blips.removeElementAt(0);
         this.currentMessage.pending.removeElementAt(0);
         // Inserted lines shift up as the top is removed, so insertPos follows them.
         if(insert && this.insertPos > 0) {
            --this.insertPos;
         }
         if(this.currentMessage.pending.size() > 0 && ((Integer)this.currentMessage.pending.elementAt(0)).intValue() == 0) {
            this.currentMessage.pending.removeElementAt(0);
            this.currentMessage.pending.insertElementAt(new Integer(2), 0);
         }
      }

      // Auto-scrolls to the bottom when the last line is below the window: with 30 lines, 19 per
      // page and offset 0, the offset becomes 11; an offset already showing the end is kept.
      int scroll = this.currentMessage.pageCount;
      int lineCount = this.currentMessage.members.size();
      if(scroll + this.linesPerPage < lineCount) {
         scroll = lineCount - this.linesPerPage;
      }

      this.currentMessage.pageCount = scroll;
   }

   // 1 marks the first line of a message, 0 any other line
   private static Integer lineFlag(boolean suppressStart, boolean firstLine) {
      if(suppressStart) {
         return new Integer(0);
      } else if(firstLine) {
         return new Integer(1);
      } else {
         return new Integer(0);
      }
   }

   /**
    * Finds the earliest smiley in text. Each match cuts rest down to the part before it, so a
    * later code wins only if it occurs earlier. Returns that position or -1, and leaves the
    * winning code in smileyIndex.
    */
   private int indexOfSmiley(String text) {
      int first = -1;
      String rest = text.toLowerCase();

      for(int code = 0; code < this.smileyCodes.length; ++code) {
         int pos;
         if((pos = rest.indexOf(this.smileyCodes[code].toLowerCase())) != -1) {
            rest = rest.substring(0, pos);
            first = pos;
            this.smileyIndex = code;
         }
      }

      return first;
   }

   /**
    * Stores the note on the sender's record as "user~note", with the sender cut at '@'.
    */
   public final void addNote(String note, String sender) {
      this.lastIndex = this.indexOfSender(sender);
      this.currentMessage = (GroupRecord)this.messages.elementAt(this.lastIndex);
      sender = TextUtils.split(sender, "@")[0];
      this.currentMessage.items.addElement(new StringBuffer().append(sender).append("~").append(note).toString());
   }

   private void paintMessages(Graphics g) throws Exception {
      // Passes the window height, the scroll position and the total content height, all in pixels,
      // to drawGradientBand at the side column.
      ShapeDrawer.drawGradientBand(g, this.width - this.sideWidth - this.padding, this.padding + 5, this.visibleHeight(), this.getScrollPixels(), this.getContentHeight(), this.visibleHeight());
      int y = 5 + this.padding;
      int x = 0;
      if(this.selectedIndex >= 0) {
         this.currentMessage = (GroupRecord)this.messages.elementAt(this.selectedIndex);

         // Draws only lines pageCount to pageCount + linesPerPage - 1, moving down one lineHeight
         // per line.
         for(int line = this.currentMessage.pageCount; line < this.currentMessage.members.size() && line < this.currentMessage.pageCount + this.linesPerPage; y += this.lineHeight) {
            String text = this.currentMessage.members.elementAt(line).toString();
            x = 5;
            // Labels in blips keep the trailing space that stripArguments leaves, as in "Me ",
            // hence the trim before comparing with selfName.
            if(this.currentMessage.blips.elementAt(line).toString().trim().equalsIgnoreCase(this.selfName)) {
               this.textColor = this.selfColor;
            } else {
               this.textColor = this.otherColor;
            }

            g.setFont(this.messageFont);
            g.setColor(this.textColor);

            int pos;
            // Alternates text and smiley images: the text before the earliest smiley is drawn, the
            // smiley image follows, and the rest of the line is scanned again.
            while(!text.equals("")) {
               if((pos = this.indexOfSmiley(text)) == -1) {
                  g.drawString(text, x, y, 20);
                  break;
               }

               String before = text.substring(0, pos);
               g.drawString(before, x, y, 20);
               x += this.messageFont.stringWidth(before);
               // Every code in smileyCodes is two characters long, so skipping two characters
               // removes exactly the matched code.
               text = text.substring(pos + 2);
               // Crops row smileyIndex out of the vertical strip; anchor 20 is TOP|LEFT, as in the
               // other draw calls.
               g.drawImage(Image.createImage(this.smileys, 0, this.smileyIndex * this.smileyHeight, this.smileyWidth, this.smileyHeight, 0), x, y, 20);
               x += this.smileyWidth;
               this.smileyIndex = -1;
            }

            ++line;
         }
      }

   }

   /**
    * Total height of all lines of the selected record, or -1 when nothing is selected.
    */
   private int getContentHeight() {
      int contentHeight = -1;
      if(this.selectedIndex >= 0) {
         GroupRecord record = (GroupRecord)this.messages.elementAt(this.selectedIndex);
         contentHeight = record.members.size() * this.lineHeight;
      }

      return contentHeight;
   }

   private int getScrollPixels() {
      if(this.selectedIndex >= 0) {
         GroupRecord record = (GroupRecord)this.messages.elementAt(this.selectedIndex);
         return record.pageCount * this.lineHeight;
      }

      return 0;
   }

   // returns the text before the first '(' or an empty string
   private static String stripArguments(String text) {
      String prefix = "";
      int pos;
      if((pos = text.indexOf(40)) != -1) {
         prefix = text.substring(0, pos);
      }

      return prefix;
   }

   /**
    * Drops lines from the top until a line flagged 1 comes first, which removes partial messages
    * left by trimming, then counts the lines that start a message. An empty record gives 0.
    */
   public final int countFlagged() {
      this.currentMessage = (GroupRecord)this.messages.elementAt(this.selectedIndex);

      while(this.currentMessage.members.size() > 0 && ((Integer)this.currentMessage.pending.elementAt(0)).intValue() != 1) {
         this.currentMessage.members.removeElementAt(0);
         this.currentMessage.blips.removeElementAt(0);
         this.currentMessage.pending.removeElementAt(0);
      }

      int count = 0;

      for(int i = 0; i < this.currentMessage.members.size(); ++i) {
         if(((Integer)this.currentMessage.pending.elementAt(i)).intValue() == 1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Prepends the selected record's history as wrapped lines, labelled with selfName or the
    * record's name, then scrolls to the top.
    */
   public final void appendDetails(String contact) {
      contact = TextUtils.split(contact, "@")[0];
      this.currentMessage = (GroupRecord)this.messages.elementAt(this.selectedIndex);
      if(this.currentMessage.history.size() > 0) {
         ((GroupRecord)this.messages.elementAt(this.selectedIndex)).limit += 40;
         // Resetting insertPos places history before the existing lines, and clearing the
         // delimiter lets the first entry keep its label.
         this.insertPos = 0;
         this.currentMessage.delimiter = "";
         this.currentMessage.filter = "";

         // history entries come in groups of four: sender, -, time, text
         for(int i = 0; i < this.currentMessage.history.size(); i += 4) {
            String entry = (String)this.currentMessage.history.elementAt(i);
            // Entries whose sender differs from the contact, compared after the '@' cut, are shown
            // as selfName.
            if(!entry.equalsIgnoreCase(contact)) {
               entry = new StringBuffer().append(this.selfName).append(" (").append((String)this.currentMessage.history.elementAt(i + 2)).append(") : ").append((String)this.currentMessage.history.elementAt(i + 3)).toString();
            } else {
               entry = new StringBuffer().append(this.currentMessage.name).append(" (").append((String)this.currentMessage.history.elementAt(i + 2)).append(") : ").append((String)this.currentMessage.history.elementAt(i + 3)).toString();
            }

            // Insert mode with insertPos advancing keeps the entries in their history order.
            this.appendText(true, entry, false);
         }

         // Shows the top, where the history now starts.
         this.currentMessage.pageCount = 0;
      }

   }

   /**
    * Draws the rounded body below the header and a name tab at its right edge, joined by a
    * triangle, then paints the lines with the origin shifted inside the body.
    */
   private void paintHeader(Graphics g) {
      int cornerWidth = this.width / 10;
      int cornerHeight = (this.height - this.headerHeight) / 10;
      g.setColor(4021358);
      g.fillRoundRect(0, this.padding + this.headerHeight, this.width, this.height - this.headerHeight, cornerWidth, cornerHeight);
      int nameWidth = this.headerFont.stringWidth(this.getSender(this.selectedIndex));
      // Example: width 240 (corner 24) and name width 50 give 240 - 24 - 5 - 5 - 4 - 50 - 10 =
      // 142, so the tab starts at 152.
      int tipX = this.width - cornerWidth - 5 - 5 - 4 - nameWidth - 10;
      int tabX = tipX + 10;
      int baseY = this.padding + this.headerHeight;
      int topY = baseY - this.headerHeight;
      g.setColor(4021358);
      g.fillTriangle(tipX, baseY, tabX + 2, baseY, tabX + 2, topY);
      int tabWidth = this.headerFont.stringWidth(this.getSender(this.selectedIndex)) + 4;
      int tabHeight = baseY - topY + 10;
      g.fillRoundRect(tabX, topY, tabWidth, tabHeight, tabHeight / 2, tabHeight / 2);
      g.setColor(this.headerColor);
      g.setFont(this.headerFont);
      // (baseY - topY - fontHeight) / 2 equals (headerHeight - fontHeight) / 2 = 1, since
      // headerHeight is the font height plus 2.
      g.drawString(this.getSender(this.selectedIndex), tabX + 2, (baseY - topY - this.headerFont.getHeight()) / 2, 20);
      g.setColor(4021358);
      this.headerFont.stringWidth(this.getSender(this.selectedIndex));
      // Moves the origin below the header so paintMessages can draw from its own (0, 0).
      g.translate(this.padding * 2, baseY + this.padding * 2);
      this.paintSafe(g);
      // Undo the translate above so the graphics origin is restored.
      g.translate(-(this.padding * 2), -(baseY + this.padding * 2));
   }

   /**
    * Same drawing as paint with a different header text colour; headerColor stays set until the
    * next paint call.
    */
   public final void paintWithBorder(Graphics g) {
      this.headerColor = 16711680;
      this.paintHeader(g);
   }

   public final void paint(Graphics g) {
      this.headerColor = 16777215;
      this.paintHeader(g);
   }

   public final void paint(Graphics g, int mode) {
   }
}
