/*
 * Builds one scrollable help screen whose content depends on a numeric key, and goes back to a
 * screen chosen by the caller when the user leaves it. showHelpPage creates the ItemListScreen and
 * two reusable text items on its first call. On every call it clears the screen, stores the return
 * display and passes control to one show*Help method. Each of those adds a shortcut table with
 * addOptionRow, dividers with addSeparator, any detail sections and the shared support text, then
 * makes the screen current. commandAction2 reads the stored return display, so showHelpPage must
 * run before any command arrives.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class HelpForm implements FriendsEventListener {
	/**
	 * Supplies the Display, which is used both to show the help screen and to switch back from it.
	 */
	private MainController app;
	/**
	 * Stays null until the first showHelpPage call. After that the same screen is reused for every
	 * help page and is cleared before each new page is built.
	 */
	private ItemListScreen form = null;
	/**
	 * Static, so one button object is shared by every HelpForm instance.
	 */
	public static CommandButton helpCommand = new CommandButton("Help",
			8, 35);
	public static CommandButton menuCommand = new CommandButton("Help",
			2, 10);
	/**
	 * The text item that guides the user of the short-cut keys of the whole
	 * app. and also important for navigation
	 */
	private TextItem shortcutsText;
	/**
	 * The text item that gives the user the support contact details
	 */
	private TextItem supportText;

	public HelpForm(MainController app){
		// Builds no UI here; the screen and its text items are created on the first showHelpPage
		// call.
		this.app = app;
	}

	public void commandAction2(CommandButton c, Displayable d) {
		// Both the back command and the middle soft key return to the display stored by
		// showHelpPage; any other command is ignored. If this runs before showHelpPage, form is
		// still null and the call throws NullPointerException.
		if (c == Commands.backPrimary || c == BaseScreen.SOFT_MIDDLE)
			app.getDisplay().setCurrent(((BaseScreen) form).nextDisplay);

	}

	/**
	 * The source for help information can be selected here depending on the key
	 */
	public void showHelpPage(int key, Displayable nextDisplay) {
		// The screen and the two shared text items are built once. Their width comes from the
		// screen, so the screen has to exist before they are created.
		if (form == null) {
			form = new ItemListScreen();
			shortcutsText = new TextItem(
					"Short cut keys will give you a "
						+   "better option of navigation", form
							.getContentWidth());
			supportText = new TextItem("For more assistance contact us at: "
					+ "support@helpdesk.example", form.getContentWidth());
			// Title, left key and menu listener are set only once, because the same screen object
			// is kept between calls.
			form.setTitle3("Help");
			form.setLeftKey(Commands.backPrimary);
			form.setMenuStyle(this);
		}
		// Clearing first keeps the previous page's items, including the reused shortcutsText and
		// supportText, from piling up on the new page.
		form.clear();
		// Set after clear so that commandAction2 always returns to the display given by the latest
		// call.
		form.nextDisplay = nextDisplay;
		// Each listed key builds its page and then makes the form current. A key with no case,
		// such as 5006, leaves the form cleared with a new nextDisplay but does not change what is
		// shown.
		switch (key) {
		case 5001:
			showMainHelp();

			break;
		case 5002:
			showFriendsHelp();

			break;
		case 5003:
			showMapHelp();
			break;
		case 5004:
			showBackHelp();
			break;
		case 5005:
			showProfileHelp();
			break;
		case 5007:
			showChatHelp();

			break;
		case 5008: {
			showSearchHelp();
			break;
		}
		case 5009:
			showGroupChatHelp();
			break;
		}
	}

	/**
	 * Shows the general shortcut table, which here includes Right for the next open chat tab, then
	 * the group chat section, then the support text, and finally displays the form.
	 */
	private void showChatHelp() {

		String[] shortKeys = { " *", "Left", "Right" };
		String[] styles = {
				" go to home page",
				" go to back page",
				" go to next open chat tab" };

		addOptionRow(shortcutsText, shortKeys, styles);
		addSeparator(5);
		form.addItem(new TextItem("In Group Chat", form.getContentWidth(),
				102, StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		// Only adds items and does not display the form, so the setCurrent call below must stay
		// after it.
		showConferenceHelp();

		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();

		app.getDisplay().setCurrent(form);
	}

	/**
	 * Each entry uses the same layout: bold title, separator, horizontal gap of 4, description,
	 * separator, vertical gap of 3, separator. The last entry stops after its separator because
	 * the caller adds the decorated divider next.
	 */
	private void showConferenceHelp() {
		int w = form.getContentWidth();

		form.addItem(new TextItem("Select from following: ", w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("Leave room", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To leave this room.", w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("View members", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To view members of this conference.", w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("Close chat", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To close chat.", w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("Find friends", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To add new friends.", w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("Add to conference.", w,
				100, StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To add friends into the conference.", w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("Rename Conference", w,
				100, StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form
				.addItem(new TextItem(
						"To rename the name of the conference. The new name can be atmost of 10 charecter length.",
						w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("Chat settings", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form
				.addItem(new TextItem(
						"To change chat settings. You can choose sound, vibration and text alert.",
						w));
		form.addSeparator();
	}

	/**
	 * Has the same structure as showSearchHelp and showProfileHelp: a two-key shortcut table, a
	 * divider, a menu path line, a detail section, a divider, the support text, then display.
	 */
	private void showGroupChatHelp() {

		String[] shortKeys = { " *", "Left" };
		String[] styles = {
				" go to home page", " go to back page" };

		addOptionRow(shortcutsText, shortKeys, styles);
		addSeparator(5);

		// Built without a width, unlike the detail items, which pass the screen's content width.
		TextItem ti1 = new TextItem("Select home->Group chat");
		form.addItem(ti1);
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		showCreateRoomHelp();

		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();
		app.getDisplay().setCurrent(form);
	}

	/**
	 * Lists only two entries. It adds items but does not display the form; showGroupChatHelp does
	 * that.
	 */
	private void showCreateRoomHelp() {
		int w = form.getContentWidth();

		form.addItem(new TextItem("Select from following: ", w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("Create room", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem(
				"To create a new chat room. You must select atleast 2 friends.", w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("View room", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("Shows available rooms. ", w));
		form.addSeparator();
	}

	private void showSearchHelp() {

		String[] shortKeys = { " *", "Left" };
		String[] styles = {
				" go to home page", " go to back page" };

		addOptionRow(shortcutsText, shortKeys, styles);
		addSeparator(5);

		TextItem ti1 = new TextItem("Select home->Search contents");
		form.addItem(ti1);
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		showSearchDetails();

		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();
		app.getDisplay().setCurrent(form);
	}

	/**
	 * Same layout as the other detail builders, except the gap between entries is 5 instead of 3.
	 */
	private void showSearchDetails() {
		int w = form.getContentWidth();

		form.addItem(new TextItem("Select from following: ", w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("Search", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem(
				"To search contents from list of available groups and blips.",
				w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("Advanced blip search", w,
				100, StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form
				.addItem(new TextItem(
						"To search blips with advance options. Enter keyword, select blip type and group. then click menu and select search."
								+ "You can also select most recent or most popular blip",
						w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("Advanced group search", w,
				100, StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form
				.addItem(new TextItem(
						"To search groups using more advance options. Enter keyword and then click menu and select search."
								+ " You can also search group by most recent, most popular, most blips.",
						w));
		form.addSeparator();
	}

	/**
	 * The shortest page: the common two-key table, one divider and the support text, with no
	 * detail section.
	 */
	private void showBackHelp() {
		String[] shortKeys = { " *", "Left" };
		String[] styles = {
				" go to home page", " go to back page" };

		addOptionRow(shortcutsText, shortKeys, styles);
		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();
		app.getDisplay().setCurrent(form);
	}

	private void showProfileHelp() {
		String[] shortKeys = { " *", "Left" };
		String[] styles = {
				" go to home page", " go to back page" };

		addOptionRow(shortcutsText, shortKeys, styles);
		addSeparator(5);

		TextItem ti1 = new TextItem("Select home->My profile");
		form.addItem(ti1);
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		showProfileDetails();

		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();
		app.getDisplay().setCurrent(form);
	}

	/**
	 * The gap between entries is 3 after the first entry and 5 after the later ones.
	 */
	private void showProfileDetails() {
		int w = form.getContentWidth();

		form.addItem(new TextItem("Select from following: ", w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("Edit profile", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form
				.addItem(new TextItem(
						"To edit your profile, change your name, city, e-mail address and other informations.",
						w));
		form.addSeparator();
		form.addVerticalGap(3);
		form.addSeparator();

		form.addItem(new TextItem("Edit pictures", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To edit your pictures. ", w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("My Blips", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To see your blips.", w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("My group", w, 100,
				StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form
				.addItem(new TextItem(
						"To see your groups. Here you'll see list of your groups. You can get all sorts of details of your groups here.",
						w));
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();

		form.addItem(new TextItem("How to drop your blips", w,
				100, StartupCanvas.boldSmallFont));
		form.addSeparator();
		form.addHorizontalGap(4);
		form.addItem(new TextItem("To see the procedure of dropping blips.", w));
		form.addSeparator();
	}

	/**
	 * Builds two shortcut tables. The general one is shown first, under the shared heading; the
	 * friends-page table follows under a heading created anew on each call.
	 */
	private void showFriendsHelp() {

		// Each key string at index i is described by the string at the same index in styles. Both
		// arrays have five entries, and shortKeys2 and styles2 have two each.
		String[] shortKeys = { " 1,w,W", " 7,s,S", " *", " #", "Right" };
		String[] styles = {
				" page up", " page down", " go to the friend search page",
				" return you to the main friend list",
				" go to the chat window for the selected friend" };
		String[] shortKeys2 = { " *", "Left" };
		String[] styles2 = {
				" go to home page", " go to back page" };

		addOptionRow(shortcutsText, shortKeys2, styles2);
		addSeparator(5);
		// This heading is created on every call and uses defaultFont, while the other section
		// headings use boldSmallFont.
		addOptionRow(new TextItem("In Friends page", form.getContentWidth(),
				102, StartupCanvas.defaultFont), shortKeys,
				styles);
		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();
		app.getDisplay().setCurrent(form);
		
	}

	/**
	 * Same as showBackHelp except for the third shortcut, Right, which opens the selected
	 * preference's page.
	 */
	private void showMainHelp() {

		String[] shortKeys = { " *", "Left", "Right" };
		String[] styles = {
				" go to home page",
				" go to back page",
				" go to the selected preference's page" };

		addOptionRow(shortcutsText, shortKeys, styles);
		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();
		app.getDisplay().setCurrent(form);
		
	}

	private void showMapHelp() {

		// The fifteen keys line up one-to-one with the fifteen descriptions below. For example,
		// index 5, " W /  2", pairs with " large scale navigate to up". An entry added to one
		// array needs a matching entry in the other.
		String[] shortKeys = { " *", "Left", "Right", "Up", "Down", " W /  2",
				" A /  4", " D /  6", " S /  8", " 1", " 3", " 7", " 9",
				" Z /  5", " X /  0" };
		String[] styles = {
				" go to home page", " navigate to left", " navigate to right",
				" navigate to up", " navigate to down",
				" large scale navigate to up", " large scale navigate to left",
				" large scale navigate to right",
				" large scale navigate to down",
				" large scale navigate to up and left",
				" large scale navigate to up and right",
				" large scale navigate to down and left",
				" large scale navigate to down and right",

				" zoom in", " zoom out", };

		addOptionRow(shortcutsText, shortKeys, styles);
		addSeparator(5);
		form.addItem(supportText);
		form.addSeparator();
		app.getDisplay().setCurrent(form);
		
	}

	/**
	 * Adds a heading item followed by a table of keys and their descriptions
	 * 
	 * @param ti
	 * @param shortKeys
	 * @param styles
	 */
	private void addOptionRow(TextItem ti, String[] shortKeys, String[] styles) {
		// Every page's first call passes the shared shortcutsText, so that heading is placed once
		// per page after clear. The keys are drawn in the bold small font and their descriptions
		// in the small font.
		form.addItem(ti);
		form.addSeparator();
		form.addVerticalGap(5);
		form.addSeparator();
		form.addItems(shortKeys, StartupCanvas.boldSmallFont, styles,
				StartupCanvas.smallFont);
		form.addSeparator();
	}

	/**
	 * Adds a separator with the pictorial spacing between individual options
	 * 
	 * @param gap
	 */
	private void addSeparator(int gap) {
		// The same gap is used on both sides of the image, so the divider is symmetric. Every call
		// site shown passes 5.
		form.addVerticalGap(gap);
		form.addSeparator();
		form.addImage(IconFactory.getImage(24));
		form.addSeparator();
		form.addVerticalGap(gap);
		form.addSeparator();
	}

	/**
	 * Has no body, so alert callbacks have no effect on the help screen.
	 */
	public void onAlert(int id, int action) {

	}

}
