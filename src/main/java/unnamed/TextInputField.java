package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputField
    extends Panel
    implements CommandListener {

  // input constraints of the TextBox
  private int maxLength;
  private String text2 = "";
  private StringBuffer buffer;

  // Command listener
  private CommandListener forwardListener = null;

  //button commands
  public Command okCommand;
  public Command cancelCommand;
  public TextBox inputBox;

  /**
   * Constructor.
   */
  public TextInputField(ListScreen style, int width,
			  String title, int maxSize) {
    super(width, MainCanvas.defaultFont.getHeight() + 2);
    super.selected = true;
    // text field panel type
    this.type = 7;
    this.style = style;
    this.displayable = style;
    this.text = "";
    active = true;
    maxLength = maxSize;
    inputBox = new TextBox(title, "", 320, maxLength);
    inputBox.addCommand(Commands.okCommand);
    inputBox.addCommand(Commands.cancelCommand);
    inputBox.setCommandListener(this);
  }

  /**
   * Constructor.
   */
  public TextInputField(ListScreen style, int width,
			  String title, int maxSize,
			  DisplayListener listener,
			  CommandListener l) {
    this(style, width, title, maxSize);
    this.listener = listener;
    this.forwardListener = l;
  }

  /**
   * Replaces a command.
   */
  public final void replaceCommand(Command newCommand) {
    inputBox.removeCommand(newCommand);
    inputBox.addCommand(newCommand);
  }

  /**
   * Sets a new maximum value for this field's content.
   */
  public final void setMaxLength(int maxSize) {
    inputBox.setMaxSize(maxSize);
  }

  /**
   * Sets text.
   */
  public final void setText(String text) {
    this.text = TextUtil.normalize(text);
    if(inputBox != null) {
      if(maxLength == TextField.PASSWORD) {
        buffer = new StringBuffer();
        for(int i = 0; i < this.text.length(); i++){
          buffer.append('*');
        }
        // replaced character with *
        text2 = StringUtil.truncateText(buffer.toString(), "...",
        MainCanvas.defaultFont,
        width - 10);
      } else {
        inputBox.setString(text);
        text2 = StringUtil.truncateText(text, "...",
        MainCanvas.defaultFont,
        width - 10);
      }
    }
  }

  /**
   * Handles a key press; a text key opens the input box.
   */
  public final int preferredWidth(int keyCode, int x, int y) {
    if(!active) return 200;

    switch(keyCode) {
    case -7:
    case -6:
    case -2:
    case -1:
      return 200;

    // notify the listener
    case -3:
      if(listener != null)
	listener.onEvent(keyCode, keyCode);
      return 100;
    default:
      if( (keyCode == -5) || (keyCode == -4)
	 || ((keyCode >= 48) && (keyCode <= 57))
	 || ((keyCode >= 33) && (keyCode <= 122)) ) {

	// set text
	if(inputBox != null) {
	  if(maxLength == TextField.PASSWORD){
	    if(inputBox.getString().length() > 0)
	      inputBox.delete(0, inputBox.getString().length());
	  }else inputBox.setString(text);
	  MainCanvas.display.setCurrent(inputBox);

	}

	return 100;
      }
      // Do nothing
      return 200;
    }
  }

  /**
   * Applies the input text and returns to the owning screen.
   */
  private void finishInput(String text) {
    // set input
    setText(text);

    // show menu screen
    MainCanvas.display.setCurrent(displayable);
  }

  /**
   * Cancels the input and returns to the owning screen.
   */
  private void cancelInput() {
    // show menu screen

    MainCanvas.display.setCurrent(displayable);
  }

  /**
   * Draws item text.
   */
  public final void paintWithLevel(Graphics g, int level) {
    if(text != null) {
      // performs painting
      g.setColor(level);
      g.setFont(MainCanvas.defaultFont);
      if(maxLength == TextField.PASSWORD) {
      }
      g.drawString( text2, 5,  (height -
                                MainCanvas.defaultFont.getHeight()) / 2,
      Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws the item.
   */
  public final void paint(Graphics g) {
    WidgetPainter.fillSplitRect(g, 0, 0, width, height, 5,
				Colors.darkTealColor,
				Colors.blueGrayColor   );
    g.setColor(Colors.headerColor);
    g.drawRoundRect(0, 0, width, height, 5, 5);

    // set text color
    if(!active) {
      paintWithLevel(g, 0x007F7F7F);
    } else {
      paintWithLevel(g, Colors.titleTextColor);
    }
  }

  /**
   * Draws the item.
   */
  public final void paintBordered(Graphics g) {
    // indicate background
    g.setColor(Colors.titleColor);
    g.fillRoundRect(0, 0, width, height, 5, 5);

    // Draw border
    g.setColor(Colors.highlightColor);
    g.drawRoundRect(0, 0, width, height, 5, 5);
    g.drawRect(1, 1, width - 2, height - 2);

    // set text color
    if(!active) {
      paintWithLevel(g, 0x007F7F7F);
    } else {
      paintWithLevel(g, Colors.disabledColor);
    }
  }

  /**
   * Draws the item (focused case).
   */
  public final void paintFocused(Graphics g) {
    // set text color
    if(!active) {
      paintWithLevel(g, 0x007F7F7F);
    } else {
      paintWithLevel(g, Colors.disabledColor);
    }
  }

  /**
   * Handles command event.
   */
  public final void commandAction(Command com, Displayable disp) {
    // OK command
    if (com == Commands.okCommand) {
      finishInput(StringUtil.removeBars(inputBox.getString().trim()) );
    }else

    // cancel command
    if (com == Commands.cancelCommand) {
      cancelInput();
    }else

    // OK message
    if(com == okCommand){
      if(listener != null){
        finishInput(StringUtil.removeBars(inputBox.getString().trim()) );
        listener.onScreenChanged(commandItem, style);
      }
    } else
    // Cancel message
    if(com == cancelCommand){
      cancelInput();
    }else

    // forwards command
    if(forwardListener != null){
      setText(StringUtil.removeBars(inputBox.getString().trim()) );
      forwardListener.commandAction(com, disp);
    }

  }

}
