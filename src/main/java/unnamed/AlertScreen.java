/*
 * Shows a message box over the bottom of the screen, above the menu bar, using one shared instance
 * that init must create before any show call. Each show method sets the menu commands and the
 * listener, then show fills the title and message blocks and records which screen to paint
 * underneath and which to return to. paint draws that covered screen, then a rounded box holding
 * the text, and then the menu bar. The up and down keys scroll the text in 20-pixel steps. Ok
 * returns to the stored screen, while Yes and No are passed to the listener and id given to
 * showChoice.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shows an alert above the menu bar and handles a return for the original 
 * displayable. 
 */
public final class AlertScreen extends BaseCanvas implements
		DisplayListener {

	private static final int margin = MainCanvas.margin;
	/**
	 * Box width is the screen width less a margin on each side and 4 more pixels; the text blocks
	 * are one margin narrower still.
	 */
	private static final int innerWidth =
			MainCanvas.screenWidth - margin * 2 - 4;
	/**
	 * Receives the Yes and No events; only showChoice sets it, and it keeps that value until the
	 * next showChoice call.
	 */
	private static DisplayListener listener2;

	public static AlertScreen instance;
	/**
	 * Screen that Ok switches back to; showConfirm and showChoice leave it unchanged.
	 */
	private static Displayable returnScreen = null;
	/**
	 * Screen painted behind the box; it is not replaced while an alert is already current, so a
	 * chain of alerts keeps the first background.
	 */
	private static Displayable previousScreen = null;
	public static Displayable fallbackScreen = null;
	private static TextBlock messageText = null;
	private static TextBlock titleText = null;
	public static final Command2 okButton =
			new Command2("Ok", 8, 10);
	public static final Command2 yesButton =
			new Command2("Yes", 8, 10);
	public static final Command2 noButton =
			new Command2("No", 2, 10);

	private static Display display = null;
	private static int callbackId = -1;
	private static int contentHeight;
	private int viewHeight;
	private static int scrollOffset2 = 0;

	/**
	 * Must run before any show call, since those use display, instance and both text blocks.
	 */
	public static void init(Display display) {
		AlertScreen.display = display;
		instance = new AlertScreen();
		instance.setNavigationListener(instance);
		messageText = new TextBlock("", innerWidth - margin, 100, MainCanvas.mediumBoldFont);
		titleText = new TextBlock("", innerWidth - margin, 100, MainCanvas.smallBoldFont);
		messageText.setColor(0xffffff);
		titleText.setColor(0xffffff);
	}

	public static void showAlert(String message, Displayable returnScreen,
			int timeout) {
		instance.clearMenu();
		instance.addCommand(okButton);
		instance.setNavigationListener(instance);
		show("Alert", message, returnScreen, false);
	}

	public static void showMessage(String title, String message,
			Displayable returnScreen, int timeout) {
		instance.clearMenu();
		instance.addCommand(okButton);
		instance.setNavigationListener(instance);
		show(title, message, returnScreen, false);
	}

	public static void showConfirm(DisplayListener listener, String description,
			String callbackEvent, int eventId) {
		
		instance.clearMenu();
		instance.addCommand(okButton);
		// The given listener receives the menu events here instead of this class, so Ok goes to
		// that listener and returnScreen keeps its old value.
		instance.setNavigationListener(listener);
		show(description, callbackEvent, null, true);
	}

	public static void showChoice(DisplayListener listener, String title,
			String message, int eventId, int skipEvent) {
		
		instance.clearMenu();
		instance.addCommand(yesButton);
		instance.addCommand(noButton);
		instance.setNavigationListener(instance);
		listener2 = listener;
		callbackId = eventId;
		show(title, message, null, true);
	}
	
	private static void show(String title, String message,
			Displayable returnTo, boolean preserveReturnScreen) {
		
		if(!(display.getCurrent() instanceof AlertScreen)) {
			previousScreen = display.getCurrent();
		}
		
		if (!preserveReturnScreen) {
			if (returnTo == null) {
				// With no target given, the current screen is used; the instance itself is never
				// stored, so an alert shown over an alert still returns to the earlier screen.
				returnTo = display.getCurrent();
			}
			if (returnTo != instance) {
				returnScreen = returnTo;
			}
			// A wait screen is not returned to; fallbackScreen is used instead, and it may be
			// null.
			if (returnScreen == WaitScreen.instance) { 
				returnScreen = fallbackScreen;
			}
		}
		titleText.setText(title);
		messageText.setText(message);
		// Content height is both text blocks plus three margins, e.g. 20 + 40 with a margin of 4
		// gives 72.
		contentHeight = Math.max(titleText.height + messageText.height,
				0) + margin * 3;
		scrollOffset2 = 0;
		display.setCurrent(instance);
		// Repaint is requested only if the display actually made the instance current.
		if(instance.equals(display.getCurrent())) {
			instance.repaint();
		}
		instance.serviceRepaints();
	}

	public final void keyPressed(int keyCode) { // << OVERRIDE
		handleKey(keyCode);
	}

	public final void onScreenChanged(Command2 command, Displayable screen) {
		// 2000 reports "yes", 2001 reports "no"
		if(command == okButton) {
			// Ok goes back to returnScreen; Yes and No leave the screen in place and only notify
			// listener2 with the stored id.
			display.setCurrent(returnScreen);
		} else if(command == yesButton) {
			listener2.onEvent(callbackId, 2000);
		} else if(command == noButton) {
			listener2.onEvent(callbackId, 2001);	
		}
	}

	private void handleKey(int keyCode) {
		// Keys that the base class handles are not used for scrolling.
		if(super.dispatkchKey(keyCode)) {
			return;
		}
		// -2 is the down key, -1 the up key
		switch (keyCode) {
		case -2:
			scrollDown();
			break;
		case -1:
			scrollUp();
			return;
		}
	}
	public final void onEvent(int itemId, int eventCode) {}

	public final void paint(Graphics graphics) {
		setFullScreenMode(true);
		// The covered screen is drawn with its own paint method for the four known types; any
		// other screen gets a plain fill instead.
		if(previousScreen instanceof ListScreen) {
			((ListScreen) previousScreen).paint(graphics);
		} else if(previousScreen instanceof OptionList) {
			((OptionList) previousScreen).paint(graphics);
		} else if(previousScreen instanceof TabBar) {
			((TabBar) previousScreen).paint(graphics);
		} else if(previousScreen instanceof WaitScreen) {
			((WaitScreen) previousScreen).paint(graphics);
		} else {
			WidgetPainter.fillRectFromTop(graphics, getScreenWidth(),
					getScreenHeight()+2, 0, ExpandableMenu.ROW_HEIGHT,
					Colors.selectionColor);
		}
		int xOffset = graphics.getTranslateX();
		int yOffset = graphics.getTranslateY();
		// Box height is everything above the menu bar less two margins.
		viewHeight = MainCanvas.screenHeight
		- Menu.getBarHeight() - margin * 2;
		// Shifting down by the unused height puts a short box at the bottom, just above the menu
		// bar: with viewHeight 200 and contentHeight 80 the box starts 120 plus a margin down, and
		// text taller than the view starts one margin down.
		graphics.translate(margin, viewHeight
				- Math.min(viewHeight, contentHeight) + margin);
		graphics.setClip(0, 0, innerWidth, viewHeight);
		// Content moves up by the scroll offset, and the box is drawn at plus scrollOffset so it
		// stays in place.
		graphics.translate(0, -scrollOffset2);
		graphics.setColor(0x5b5b5a);
		graphics.fillRoundRect(0, scrollOffset2, innerWidth, viewHeight, 10, 10);
		graphics.translate( 0, margin);
		graphics.translate( margin, 0);
		// The down arrow shows while content remains below the view.
		if(contentHeight > viewHeight + scrollOffset2) {
			graphics.setColor(0xffffff);
			graphics.fillTriangle(margin,
					viewHeight + scrollOffset2 - margin - 20,
					margin + 10, viewHeight + scrollOffset2 - margin - 20, 
					margin + 5, viewHeight + scrollOffset2 - margin - 2);
		}
		if(contentHeight > viewHeight) {
			// The up arrow shows once the text has scrolled away from the top.
			if(scrollOffset2 != 0) {
				graphics.setColor(0xffffff);
				graphics.fillTriangle(margin,
						viewHeight + scrollOffset2 - margin - 22,
						margin + 10, viewHeight + scrollOffset2 - margin - 22,
						margin + 5, viewHeight + scrollOffset2 - margin - 40);
			}
		}
		titleText.paint(graphics);
		graphics.translate(0, titleText.height + margin);
		messageText.paint(graphics);
		
		
		// Undoes every translate above, back to the origin the method started with.
		graphics.translate(xOffset - graphics.getTranslateX(),
				yOffset - graphics.getTranslateY());
		// Only the menu bar area is open while the menu paints.
		graphics.setClip(0, MainCanvas.screenHeight - Menu.getBarHeight(),
				MainCanvas.screenWidth, Menu.getBarHeight());
		menu.paintMenu(graphics, MainCanvas.screenWidth,
				MainCanvas.screenHeight);		
	}
	
	/**
	 * Moves up by 20 pixels, stopping at 0, and returns the change, which is negative or zero.
	 */
	private int scrollUp() {
		int offset = scrollOffset2;
		if(scrollOffset2-20 >= 0) {
			scrollOffset2 -= 20;
		} else {
			scrollOffset2 = 0;
		}
		repaint();
		return scrollOffset2 - offset;
	}

	private int scrollDown() {
		int offset = scrollOffset2;
		// When a full 20-pixel step would pass the end, the offset moves only to the last
		// position: contentHeight 250, viewHeight 200 and offset 40 give an excess of 10, so the
		// offset becomes 50; content shorter than the view resets it to 0.
		if(scrollOffset2 + viewHeight + 20 <= contentHeight) {
			scrollOffset2 += 20;
		} else {
			int excess = contentHeight - (scrollOffset2 + viewHeight);
			if(excess < 0) {
				scrollOffset2 = 0;
			} else {
				scrollOffset2 += excess;
			}
		}
		repaint();
		return scrollOffset2 - offset;
	}
}
