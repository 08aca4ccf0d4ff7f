package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas-based alert/messagebox with an icon, a title
 * and a scrollable message. User choices are passed to
 * a callback.
 */
public final class AlertBox extends BaseCanvas implements ScreenHost {
	/**
	 * base margin
	 */
	private static final int MARGIN = Fonts.margin;

	/**
	 * default box width
	 */
	private static int boxWidth = Fonts.screenWidth - MARGIN * 2 - 4;

	/**
	 * receives the user's choice
	 */
	private static ScreenHost callback;

	/**
	 * singleton instance
	 */
	public static AlertBox instance;

	/**
	 * screen to return to
	 */
	private static Displayable returnScreen = null;

	/**
	 * screen before we came
	 */
	private static Displayable previousScreen = null;

	/**
	 * screen used instead of the status bar
	 */
	public static Displayable defaultScreen = null;

	/**
	 * text user sees
	 */
	private static TextBlock2 messageText = null;

	/**
	 * title user sees
	 */
	private static TextBlock2 titleText = null;

	/**
	 * shown on left
	 */
	private static ImageBox iconSprite = null;

	/**
	 * Ok command
	 */
	public static final TextButton okCommand = new TextButton("Ok", 8, 10);

	/**
	 * Yes command
	 */
	public static final TextButton yesCommand = new TextButton("Yes", 8, 10);

	/**
	 * No command
	 */
	public static final TextButton noCommand = new TextButton("No", 2, 10);

	/**
	 * id passed back to the callback
	 */
	private static int callbackId = -1;

	/**
	 * Total height of the text content
	 */
	private static int contentHeight;

	/**
	 * Height of the entire box
	 */
	private int visibleHeight;

	/**
	 * scroll position
	 */
	private static int scrollOffset = 0;

	/**
	 * Create the default instance
	 */
	public static void init() {
		// Fonts must be set up before this class is first used, because its static fields read the
		// screen width and the menu font at class load. init must run before any show method,
		// which all dereference instance and the text blocks.
		instance = new AlertBox();
		// The box handles its own commands
		instance.setListener(instance);
		// Setup predefined text areas
		messageText = new TextBlock2("", boxWidth - 45 - MARGIN, (short) (((boxWidth - 45 - MARGIN) * 100) / Fonts.screenWidth), 4, Fonts.labelFont);
		// Text width is the box width minus the 45-pixel icon column and a margin. The third value
		// is that width as a percentage of the screen. For example, screen 176 and margin 2 give
		// box 168, text 121, and 121*100/176 = 68.
		titleText = new TextBlock2("", boxWidth - 45 - MARGIN, (short) (((boxWidth - 45 - MARGIN) * 100) / Fonts.screenWidth), 4, Fonts.plainFont);

		// White text is drawn on the dark grey box filled in paint.
		messageText.setColor(0x00ffffff);
		titleText.setColor(0x00ffffff);
		// Setup widgets
		iconSprite = new ImageBox(null);
	}

	/**
	 * Show an alert titled "Alert"
	 * @param s contents
	 * @param d target screen
	 * @param i icon id
	 */
	public static void show(String s, Displayable d, int i) {
		// Commands are cleared on every show so buttons of an earlier box never remain. A null
		// callback makes Ok return to returnScreen.
		instance.clearCommands();
		instance.addCommand(okCommand);
		AlertBox.callback = null;
		instance.setListener(instance);
		showInternal("Alert", s, d, i);
	}

	/**
	 * Show an alert with a title
	 * @param title
	 * @param s contents
	 * @param d target screen
	 * @param i icon id
	 */
	public static void showWithTitle(String title, String s, Displayable d, int i) {
		instance.clearCommands();
		instance.addCommand(okCommand);
		AlertBox.callback = null;
		instance.setListener(instance);
		showInternal(title, s, d, i);
	}

	/**
	 * Shows a message box with an Ok command which is passed to the callback.
	 *
	 * @param callback receives the user's choice
	 * @param title string
	 * @param message string
	 * @param id identifier passed to the callback
	 * @param i icon id */
	public static void showChoice(ScreenHost callback, String title, String message, int id, int i) {
		instance.clearCommands();
		instance.addCommand(okCommand);
		// With a callback set, Ok reports 2002 to it instead of leaving the box.
		AlertBox.callback = callback;
		instance.setListener(instance);
		AlertBox.callbackId = id;
		showInternal(title, message, null, i);
	}

	/**
	 * A confirmation dialog, with yes and no buttons.
	 * @param l receives the user's choice
	 * @param s title
	 * @param m contents
	 * @param id an identifier for the listener to recognize this message box
	 * @param i icon id
	 */
	public static void showYesNo(ScreenHost l, String s, String m, int id, int i) {
		// Yes reports 2000 and No reports 2001. The callback must not be null, because showScreen
		// calls it for these commands without a check.
		instance.clearCommands();
		instance.addCommand(yesCommand);
		instance.addCommand(noCommand);
		instance.setListener(instance);

		AlertBox.callback = l;
		AlertBox.callbackId = id;

		showInternal(s, m, null, i);
	}

	/**
	 * set variables and show the box
	 */
	private static void showInternal(String title, String contents, Displayable next_screen, int icon_id) {
		// if we're already here, use the previous screen.
		ScreenManager.getInstance();
		// When an alert replaces another alert, the screen under the first one stays as the
		// painted background.
		if (!(ScreenManager.getCurrentDisplayable() instanceof AlertBox)) {
			ScreenManager.getInstance();
			previousScreen = ScreenManager.getCurrentDisplayable();
		}

		// If default screen
		if (next_screen == null) {
			ScreenManager.getInstance();
			// With no target, the box returns to the current screen. If that is the box itself,
			// the check below keeps the earlier returnScreen.
			next_screen = ScreenManager.getCurrentDisplayable();
		}

		// Make sure our screen isn't snagged by accident
		if (next_screen != instance) {
			returnScreen = next_screen;
		}

		// Don't return to the statusbar, use the default screen
		if (returnScreen == StatusBar.instance) {
			// StatusBar.instance is never returned to; defaultScreen is used instead.
			returnScreen = defaultScreen;
		}

		// The icon gets a 45-pixel column, horizontally centred at the top (anchor 1).
		iconSprite.setImage(ImageUtil.getImage(icon_id), 45, 1);

		// Store height of the icon
		int iconHeight = iconSprite.getContentHeight();

		// Assign contents and title
		titleText.setText(title);
		messageText.setText(contents);

		// Calculate heights
		int tmp_iconH = Math.max(titleText.getContentHeight() + messageText.getContentHeight(), iconHeight);
		// The taller of text and icon, plus three margins. For example, title 15 + message 45 = 60
		// against an icon of 32, with margin 2, gives 66.
		contentHeight = tmp_iconH + MARGIN * 3;

		// A new message always starts unscrolled.
		scrollOffset = 0;

		// Show the box
		ScreenManager.getInstance().show(null, instance);

		ScreenManager.getInstance();
		// Repaint only if the display really switched to the box; serviceRepaints then flushes the
		// pending paint.
		if (ScreenManager.getCurrentDisplayable().equals(instance)) {
			instance.repaint();
		}

		// Force repaint
		instance.serviceRepaints();
	}

	/**
	 * Gets key motions
	 * @param keyCode User input
	 */
	public final void keyPressed(int keyCode) {
		handleKey2(keyCode);
	}

	/**
	 * Handles a command of this box.
	 * @param scr chosen command
	 * @param disp current screen
	 */
	public final void showScreen(TextButton scr, Displayable disp) {
		if (scr == okCommand) {
			// Pass the choice to the callback if there is one
			if ((callback != null) && (callback != instance)) {
				// The box stays shown, and the callback decides which screen comes next.
				callback.onSizeChanged(callbackId, 2002);

				return;
			}

			// Go back
			ScreenManager.getInstance().show(GridController.getScreenOwner(returnScreen), returnScreen);
		} else if (scr == yesCommand) {
			callback.onSizeChanged(callbackId, 2000);
		} else if (scr == noCommand) {
			callback.onSizeChanged(callbackId, 2001);
		}
	}

	/**
	 * Scrolls the box on up and down keys
	 * @param keyCode keystroke
	 */
	private void handleKey2(int keyCode) {
		if (!(super.handleKey(keyCode))) {
			switch (keyCode) {
				// Keys not consumed by BaseCanvas scroll the text by 20 pixels: -2 down, -1 up.
				case -2:
					scrollDown();

					break;

				case -1:
					scrollUp();

					break;
			}
		}
	}

	/**
	 * Callback from the box itself, nothing to do
	 * @param w id
	 * @param h result
	 */
	public final void onSizeChanged(int w, int h) {
	}

	/**
	 * draw the box over the previous screen
	 * @param g graphics object
	 */
	public final void paint(Graphics g) {
		setFullScreenMode(true);

		// Paint previous screen under panel
		if (previousScreen instanceof Form2) {
			((Form2) previousScreen).paint(g);
		} else if (previousScreen instanceof OptionList) {
			((OptionList) previousScreen).paint(g);
		} else if (previousScreen instanceof ItemScreen) {
			((ItemScreen) previousScreen).paint(g);
		} else if (previousScreen instanceof StatusBar) {
			((StatusBar) previousScreen).paint(g);
		} else {
			// plain background
			DrawUtil.fillBand(g, getScreenWidth(), getScreenHeight() + 2, 0, SubMenu.rowHeight, ColorTheme.panelColor);
		}

		// The incoming translation is saved so it can be restored before the command bar is
		// painted.
		int tmp_tx = g.getTranslateX();
		int tmp_ty = g.getTranslateY();

		// Calculate heights
		visibleHeight = Fonts.screenHeight - CommandBar.getBarHeight() - MARGIN * 2;

		// The box is bottom-aligned above the command bar. For example, screen 208, bar 20 and
		// margin 2 give visibleHeight 184. Content of 66 then puts the top at 184-66+2 = 120, and
		// content taller than 184 puts it at 2.
		g.translate(MARGIN, visibleHeight - Math.min(visibleHeight, contentHeight) + MARGIN);
		g.setClip(0, 0, boxWidth, visibleHeight);
		// Text is shifted up by scrollOffset. The border and icon add scrollOffset back, so only
		// the text scrolls.
		g.translate(0, -scrollOffset);

		// Border
		g.setColor(0x005B5B5A);
		g.fillRoundRect(0, scrollOffset, boxWidth, visibleHeight, 10, 10);


		// Push cursor
		g.translate(0, MARGIN);
		g.translate(0, scrollOffset);
		// Paint icon
		iconSprite.paint(g);
		g.translate(0, -scrollOffset);

		// arrow
		if (contentHeight > visibleHeight + scrollOffset) {
			g.setColor(0x00ffffff);
			g.fillTriangle(
			    MARGIN,
			    visibleHeight + scrollOffset - MARGIN - 20,
			    MARGIN + 10,
			    visibleHeight + scrollOffset - MARGIN - 20,
			    MARGIN + 5,
			    visibleHeight + scrollOffset - MARGIN - 2);
		}

		if ((contentHeight > visibleHeight) && (scrollOffset != 0)) {
			g.setColor(0x00ffffff);
			g.fillTriangle(MARGIN, visibleHeight + scrollOffset - MARGIN - 22, MARGIN + 10, visibleHeight + scrollOffset - MARGIN - 22, MARGIN + 5, visibleHeight + scrollOffset - MARGIN - 40);
		}

		// Title and message start right of the icon column.
		g.translate(iconSprite.getWidth2(), 0);

		// Draw title
		titleText.paint(g);

		// Down to the message
		g.translate(0, titleText.getContentHeight() + MARGIN);
		messageText.paint(g);

		// Restore translation
		g.translate(tmp_tx - g.getTranslateX(), tmp_ty - g.getTranslateY());


		// Clip to the command bar so the buttons are drawn only there.
		g.setClip(0, Fonts.screenHeight
		          - CommandBar.getBarHeight(),
		          Fonts.screenWidth,
		          CommandBar.getBarHeight());
		// Paint buttons
		commandBar.paintMenu(g, Fonts.screenWidth, Fonts.screenHeight);
	}

	private int scrollUp() {
		int old_scrollOffset = scrollOffset;

		// Clamped at 0. The return value is the applied change, zero or negative.
		if (scrollOffset - 20 >= 0) {
			scrollOffset -= 20;
		} else {
			scrollOffset = 0;
		}

		repaint();

		return scrollOffset - old_scrollOffset;
	}

	private int scrollDown() {
		int old_scrollOffset = scrollOffset;

		// visibleHeight comes from the last paint. Each step is 20 pixels or the rest of the way
		// to the bottom. For example, content 250, view 184 and offset 40 step to 60, then by 6 to
		// 66. Content shorter than the view resets the offset to 0.
		if (scrollOffset + visibleHeight + 20 <= contentHeight) {
			// Scroll it
			scrollOffset += 20;
		} else {
			int delta;

			if ((delta = contentHeight - (scrollOffset + visibleHeight)) < 0) {
				// Diminish
				scrollOffset = 0;
			} else {
				// Fill all
				scrollOffset += delta;
			}
		}

		repaint();

		return scrollOffset - old_scrollOffset;
	}
}
