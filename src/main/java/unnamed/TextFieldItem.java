/*
 * Provides a one-line text field that shows its value as the first wrapped line and edits it in a
 * full-screen TextBox. A key code passed to getPreferredWidth opens that TextBox. commandAction
 * then returns the typed string through setText and gives the display back to the parent screen.
 * In password mode the field shows asterisks, and the TextBox is emptied each time it opens. The
 * pending command is only recognised after showOkOption has installed it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextFieldItem extends Element implements CommandListener {//class
	
	/**
	 * Value after control characters are stripped; paint draws nothing only while this is null.
	 */
	public String text;
	/**
	 * First wrapped line of text, or of its asterisk mask in password mode; this is what paint
	 * draws.
	 */
	private String displayText;
	private boolean enabled;
	/**
	 * MIDP TextField constraint flags given to the TextBox; 65536 is TextField.PASSWORD.
	 */
	private int inputMode;
	private FriendsEventListener listener;
	private StringBuffer maskBuffer;
	/**
	 * Set together with pendingCommand by showOkOption, and passed to the listener when that
	 * command fires.
	 */
	public CommandButton pendingOption;
	public Command pendingCommand;
	public TextBox textBox;
	public Command okCommand;
	
	public TextFieldItem(final ItemListScreen parent, final int width, final String title, final int inputMode) {
		super(width, StartupCanvas.defaultFont.getHeight() + 2);
		this.text = "";
		this.displayText = "";
		this.listener = null;
		super.highlighted = true;
		super.breakMode = 7;
		this.parent = parent;
		this.text = "";
		this.enabled = true;
		this.inputMode = inputMode;
		// Holds up to 320 characters unless setMaxLength changes it; both commands come back to
		// commandAction.
		textBox = new TextBox(title, "", 320, this.inputMode);
		this.textBox.addCommand(Commands.okCommand);
		this.textBox.addCommand(Commands.cancelCommand);
		this.textBox.setCommandListener(this);
	}
	
	public TextFieldItem(final ItemListScreen itemListScreen, final int n, final String s, final int state, final FriendsEventListener listener) {//constructor
		this(itemListScreen, n, s, state);
		this.listener = listener;
	}
	
	/**
	 * Removes the shared Ok/Cancel pair and adds a new Ok command of type 2 (Command.BACK) plus
	 * the given command, so Cancel is no longer offered.
	 */
	public final void showOkOption(final Command pendingCommand, final CommandButton pendingOption) {//function
		this.textBox.removeCommand(Commands.cancelCommand);
		this.textBox.removeCommand(Commands.okCommand);
		this.okCommand = new Command("Ok", 2, 0);
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(pendingCommand);
		this.pendingOption = pendingOption;
		this.pendingCommand = pendingCommand;
	}
	
	public final void setMaxLength(final int n) {//function
		this.textBox.setMaxSize(n);
	}
	
	public final void setText(final String text) {//function
		// Wraps to width - 9 and keeps only element 0, so long text is cut to one line; for
		// example, "abc" in password mode shows as "***".
		this.text = UrlEncoder.stripControlChars(text);
		if (this.textBox != null) {
			if (this.inputMode == 65536) {
				this.maskBuffer = new StringBuffer();
				for (int i = 0; i < this.text.length(); ++i) {
					this.maskBuffer.append('*');
				}
				this.displayText = (String) TextUtils.wrapText(this.maskBuffer.toString(), this.width - 9, StartupCanvas.defaultFont).elementAt(0);
			}
			else {
				// Only non-password text is copied into the TextBox, because opening the editor in
				// password mode clears it anyway.
				this.textBox.setString(text);
				this.displayText = (String) TextUtils.wrapText(this.text, this.width - 9, StartupCanvas.defaultFont).elementAt(0);
			}
		}
	}
	
	/**
	 * Takes n as a key code. It returns 200 without acting when disabled, for -1, -2, -6 and -7,
	 * or for codes outside the ranges below. -3 notifies the listener and returns 100.
	 */
	public final int getPreferredWidth(final int n) {//function
		if (!this.enabled) {
			return 200;
		}
		switch (n) {
			case -1:
			case -2:
			case -6:
			case -7:
				return 200;										
			case -3:
				if (this.listener != null) {
					this.listener.onAlert(n, n);
				}
				return 100;
			default:
				// Codes -5, -4 or 33..122 (printable ASCII, which includes digits 48..57) open the
				// editor; for example, 65 opens it, while 10 returns 200.
				if (n < -5 || n > -4) {
					if (n < 48 || n > 57) {
						if (n < 33 || n > 122) {
							return 200;
						}
					}
				}
				if (this.textBox != null) {
					// In password mode the user retypes from empty; otherwise the current text is
					// loaded for editing.
					if (this.inputMode == 65536) {
						if (this.textBox.getString().length() > 0) {
							this.textBox.delete(0, this.textBox.getString().length());
						}
					}
					else {
						this.textBox.setString(this.text);
					}
					StartupCanvas.display.setCurrent(this.textBox);
				}
				return 100;
		}
	}

	private void setTextAndClose(final String text) {//function
		this.setText(text);
		StartupCanvas.display.setCurrent(this.parent);
	}
	
	private void closeEditor() {//function
		StartupCanvas.display.setCurrent(this.parent);
	}
	
	public final void paint(final Graphics graphics, final int color) {//function
		if (this.text != null) {
			graphics.setColor(color);
			graphics.setFont(StartupCanvas.defaultFont);
			if (this.inputMode == 65536) {
				;
			}
			// Centred vertically with a 5-pixel inset; anchor 20 is TOP|LEFT.
			graphics.drawString(this.displayText, 5, (this.height - StartupCanvas.defaultFont.getHeight()) / 2, 20);
		}
	}
	
	public final void paint(final Graphics graphics) {//function
		ShapeDrawer.drawSplitGradient(graphics, 0, 0, this.width, this.height, 5, Colors.focusColor, Colors.highlightColor);
		graphics.setColor(Colors.fieldBackColor);
		graphics.drawRoundRect(0, 0, this.width, this.height, 5, 5);
		// Text uses the fixed colour 8355711 when disabled.
		if (!this.enabled) {
			this.paint(graphics, 8355711);
		}
		else {
			this.paint(graphics, Colors.fieldBorder);
		}
	}

	public final void paintWithBorder(final Graphics graphics) {//function
		graphics.setColor(Colors.fieldColor);
		graphics.fillRoundRect(0, 0, this.width, this.height, 5, 5);
		graphics.setColor(Colors.lightTextColor);
		graphics.drawRoundRect(0, 0, this.width, this.height, 5, 5);
		graphics.drawRect(1, 1, this.width - 2, this.height - 2);
		if (!this.enabled) {
			this.paint(graphics, 8355711);
		}
		else {
			this.paint(graphics, Colors.fieldTextColor);
		}
	}
	
	/**
	 * Each commit trims the input and removes separators, and setText then strips control
	 * characters.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {//function
		if (command == Commands.okCommand) {
			this.setTextAndClose(TextUtils.removeSeparators(this.textBox.getString().trim()));
		}
		else if (command == Commands.cancelCommand) {
			this.closeEditor();
		}
		else if (command == this.pendingCommand) {
			// With no listener the pending command is ignored and the editor stays open.
			if (this.listener != null) {
				this.setTextAndClose(TextUtils.removeSeparators(this.textBox.getString().trim()));
				this.listener.commandAction2(this.pendingOption, this.parent);
			}
		}
		else if (command == this.okCommand) {
			this.setTextAndClose(TextUtils.removeSeparators(this.textBox.getString().trim()));
		}
	}
}
