/*
 * Builds and runs the settings screens: a main menu plus submenus for themes, alert and chat alert
 * types, SMS notifications, map blip count, data totals and a help text screen. Each screen is
 * built on first use, kept in a field, and dropped again by displayed() so that the next request
 * builds it fresh. All commands from these screens come to showScreen, which picks a handler by
 * comparing the current displayable with the stored screen fields. Choices are saved in
 * controller.memoryCache as pipe-separated "0"/"1" flag strings whose positions follow the option
 * arrays, and checkVersion reshapes those strings when the app version changes. Yes/no dialog
 * answers come back through onSizeChanged and the SMS server reply comes back through onResponse,
 * each keyed by a request code.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/*
	This is used for go to settings from main menu of the Grid.
	Here various settings e.g Alert Settings and show statistics
	can be done.
*/
public final class SettingsMenu implements ScreenHost, ResponseListener, DisplayCallback {

	// Reference to the controller of the app
	private GridController controller;
	
	// previous screen where we come from
	private Displayable previousScreen;

	// main setting menu list
	private OptionList settingsMenu;

	// themes selection list
	private OptionList themesMenu;

	// Used for saving alert settings, options e.g sound alert and vibration are there here
	private OptionList alertMenu;

	// To store chat settings is done here
	private OptionList chatMenu;

	// Save alert and chat settings
	private TextButton saveCommand = new TextButton("Save", 2, 10);;

	// Shows a description of the selected item
	private TextButton helpCommand = new TextButton("What is it?", 8, 11);
	
	/**
	 * Shown only on the total data screen; pressing it opens a yes/no dialog with request code
	 * 10001 instead of clearing at once.
	 */
	private TextButton clearCommand = new TextButton("Clear", 2, 10);;

	/**
	 * Created together with the themes list and set back to null with it, so it is only non-null
	 * while that list exists.
	 */
	private TextButton applyCommand;

	/**
	 * These three labels are the item texts of the alert and chat menus, the texts matched against
	 * getSelectedTexts when saving, and the substrings migrateOption looks for in text-form stored
	 * values, so renaming one changes all three.
	 */
	private String soundAlertLabel = "Sound alert";

	private String vibrationLabel = "Vibration";

	private String textAlertLabel = "Text alert";

	/**
	 * Rebuilt from scratch on each alert save, one "0"/"1" flag per alertOptions entry joined by
	 * "|".
	 */
	private String alertValue = "";

	/**
	 * Rebuilt from scratch on each chat save, in the same form, with one flag per chatAlertOptions
	 * entry.
	 */
	private String chatAlertValue = new String();

	// Sound alert, vibration alert, text alert are declared
	
	private String[] chatAlertOptions = { soundAlertLabel, vibrationLabel, textAlertLabel };

	/**
	 * Array order fixes each flag's position in the stored string: sound first and vibration
	 * second here, with text alert third in chatAlertOptions. alertUser and isChatTextAlertOn read
	 * those positions by index.
	 */
	private String[] alertOptions = { soundAlertLabel, vibrationLabel };

	// Screen to go back to from the themes menu
	public Displayable previousDisplay = null;
	
	// Total data menu
	private Form2 totalDataMenu; 

	// Used to show total amount of data sent/received etc

	public String[] totalLabels = { "Total", "Sent", "Recv", "This session", "Sent", "Recv" };

	/**
	 * Used instead of totalLabels when the device has no record store, where only the session
	 * figures are listed.
	 */
	public String[] sessionLabels = { "This session", "Sent", "Recv" };

	/**
	 * Stored all-time totals, reloaded from the cache on every getTotalDataMenu call and then
	 * added to the session counters for display.
	 */
	private long uploadedTotal;
	private long downloadedTotal;

	// Information screen
	public Form2 informationScreen;

	// For sms receivive

	public OptionList smsMenu; 

	// Save option when a sms receive option is chosen

	public TextButton smsSaveCommand; 

	// Various types of sms receive option list is defined here

	private String[] smsOptions = { "Offline chat SMS", "Notification SMS", "Add friend invitation SMS", "Add friend acceptance SMS", "Grid Announcements" };

	// map settings is defined here
	private Form2 mapMenu; 

	/**
	 * Single input on the map form, limited to four characters; the text it returns from getLabel
	 * is what gets saved under "blipNo".
	 */
	private TextInputScreen blipField;

	// Similar to save command to save map settings
	private TextButton mapSaveCommand; 
	
	/**
	 * Only keeps the controller; no screen is built until one is requested.
	 */
	public SettingsMenu(GridController controller) {
		this.controller = controller;
	}
	
	/**
	 * The screen passed here is where back from the main settings menu returns.
	 */
	public final void showSettings(Displayable screen) {
		previousScreen = screen;
		ScreenManager.getInstance().show(this, getSettingsMenu());
	}

	/**
	 * Does work only when the stored "VersionNo" is missing or differs from the MIDlet-Version
	 * property. It then writes the new version, sets each of the four flag settings either to its
	 * default when absent or through migrateOption when present, and writes a theme name only if
	 * none is stored.
	 */
	public final void checkVersion() {
		if (controller.memoryCache.load("VersionNo") == null || !controller.memoryCache.load("VersionNo").equals(controller.getAppProperty("MIDlet-Version"))) {

			// The cache is checked, but the IsFirstTime record store itself is deleted.
			if (controller.memoryCache.load("IsFirstTime") != null) {
				KeyValueStore.deleteStore("IsFirstTime");
			}

			// Written first, so even if a migration below falls back to a default, the version
			// check will not run again until the version changes.
			controller.memoryCache.save(controller.getAppProperty("MIDlet-Version"), "VersionNo");

			if (controller.memoryCache.load("alertOption") == null) {
				controller.memoryCache.save(defaultAlertOption(), "alertOption");
			} else {
				migrateOption(alertOptions, "alertOption", defaultAlertOption());
			}

			if (controller.memoryCache.load("chat Alert Settings") == null) {
				controller.memoryCache.save(defaultChatAlerts(), "chat Alert Settings");
			} else {
				migrateOption(chatAlertOptions, "chat Alert Settings", defaultChatAlerts());
			}

			if (controller.memoryCache.load("sms receive option") == null) {
				controller.memoryCache.save(defaultSmsReceive(), "sms receive option");
			} else {
				migrateOption(smsOptions, "sms receive option", defaultSmsReceive());
			}

			if (controller.memoryCache.load("Selective alerts") == null) {
				controller.memoryCache.save(defaultSelectiveAlerts(), "Selective alerts");
			} else {
				// Positions in the selective alerts string follow RequestManager.typeLabels.
				migrateOption(RequestManager.typeLabels, "Selective alerts", defaultSelectiveAlerts());
			}

			if (controller.memoryCache.load("themeName") == null) {
				controller.memoryCache.save("Grid base", "themeName");
			}
		}
	}

	// default for chat alert settings
	private static String defaultChatAlerts() {
		// Three flags in chatAlertOptions order: sound off, vibration on, text alert on.
		return "0|1|1";
	}

	// default for alertoption
	private static String defaultAlertOption() {
		// Two flags in alertOptions order: sound off, vibration on.
		return "0|1";
	}

	// default value of typelabel
	private static String defaultSelectiveAlerts() {
		// Seventeen flags, all on.
		return "1|1|1|1|1|1|1|1|1|1|1|1|1|1|1|1|1";
	}

	// default value of sms receive
	private static String defaultSmsReceive() {
		// Five flags in smsOptions order; for SMS a "0" means the option is checked, so this
		// default checks all five.
		return "0|0|0|0|0";
	}

	// Converts a stored value to the "0|1|..." format with as many entries as the default value
	private static void migrateOption(String[] options, String key, String defaultValue) {
		try {
			String str = "";
			String stored;
			String result;
			stored = GridController.memoryCache.load(key);

			// Any character other than a digit at the start marks the older text form.
			if (!Character.isDigit(stored.charAt(0))) {
				for (int i = 0; i < options.length - 1; i++) {
					if (stored.indexOf(options[i]) == -1) {
						str = str.concat("0|");
					} else {
						str = str.concat("1|");
					}
				}
				// last one
				if (stored.indexOf(options[options.length - 1]) == -1) {
					result = str.concat("0");
				} else {
					result = str.concat("1");
				}

				if (key.equals("Selective alerts")) {
					// Keeps the first eleven rebuilt flags (21 characters) and appends the
					// default's remaining "|1" entries, giving 17 in all; fewer than eleven labels
					// throws, and the catch then saves the default.
					result = result.substring(0, 21).concat(defaultValue.substring(21));
				}
			} else if (TextUtil.split(stored, "|").length < TextUtil.split(defaultValue, "|").length) {
				// Assumes one character per flag, so n flags take 2n-1 characters; for example,
				// stored "1|0" with default "0|1|1" keeps "1|0" and appends "|1", giving "1|0|1".
				result = stored.substring(0, TextUtil.split(stored, "|").length * 2 - 1).concat(defaultValue.substring(TextUtil.split(stored, "|").length * 2 - 1));
			} else {
				// Stored "1|0|1|1" with default "0|1" keeps the first three characters, "1|0".
				result = stored.substring(0, (TextUtil.split(defaultValue, "|").length) * 2 - 1);
			}

			GridController.memoryCache.save(result, key);
		} catch (Exception e) {
			GridController.memoryCache.save(defaultValue, key);
		}

	}

	/**
	 * Returns the stored theme or "Grid base" when none is stored; applyTheme stores names
	 * lowercased, so the result may differ in case from the list text.
	 */
	public static String getThemeName() {
		String name = null;
		if ((name = GridController.memoryCache.load("themeName")) == null) {
			name = "Grid base";
		}
		return name;
	}

	/**
	 * The field is assigned before populateSettingsMenu runs, so that method's own getSettingsMenu
	 * call returns this list instead of building a second one.
	 */
	private OptionList getSettingsMenu() {
		if (settingsMenu == null) {
			settingsMenu = new OptionList();
			settingsMenu.setTitle("Settings");
			settingsMenu.addCommand(helpCommand);
			settingsMenu.addCommand(HelpController.helpLink);
			settingsMenu.addCommand(SharedCommands.backButton);
			settingsMenu.addCommand(controller.homeCommand);
			populateSettingsMenu();

			// The cancel item is added only when the list is built, after the nine fixed entries,
			// and only if autoLogin is stored as "yes".
			if (DeviceCapabilities.hasRecordStore()) {
				if ("yes".equalsIgnoreCase(controller.memoryCache.load("autoLogin"))) {
					settingsMenu.addText("Cancel auto login", null);
				}
			}

			// The list gets this object both as its listener and in BaseCanvas.listener; the
			// submenu getters do the same for their own screens.
			settingsMenu.setListener(this);
			((BaseCanvas) settingsMenu).listener = this;
		}
		return settingsMenu;
	}

	/**
	 * Clears the list first, so calling this after the build also drops any "Cancel auto login"
	 * entry. The texts must match those tested in openMenuItem and in the help branch of
	 * showScreen.
	 */
	public final void populateSettingsMenu() {
		getSettingsMenu().clear();
		settingsMenu.addText("Themes", null);
		settingsMenu.addText("Privacy settings", null);
		settingsMenu.addText("News & request options", null);
		settingsMenu.addText("Alert settings", null);
		settingsMenu.addText("Chat settings", null);
		settingsMenu.addText("Map settings", null);
		settingsMenu.addText("Total data", null);
		settingsMenu.addText("SMS notifications", null);
		settingsMenu.addText("Twitter settings", null);
	}

	/**
	 * The theme names are added once, when the list is built, but the back target is replaced on
	 * every call, so back returns to the latest caller.
	 */
	private OptionList getThemesMenu(Displayable screen) {
		if (themesMenu == null) {
			themesMenu = new OptionList();
			themesMenu.setTitle("Themes");
			applyCommand = new TextButton("Apply", 2, 10);
			themesMenu.addCommand(applyCommand);
			themesMenu.addCommand(SharedCommands.backButton);
			themesMenu.addCommand(controller.homeCommand);

			// add theme names
			themesMenu.addText("Grid base", null);
			themesMenu.addText("Frozen shine", null);
			themesMenu.addText("Grid oliva", null);
			themesMenu.addText("Red wine", null);
			themesMenu.addText("Green apple", null);
			themesMenu.addText("Blue bird", null);
			themesMenu.addText("Grid cookie", null);
			themesMenu.addText("Light flat", null);
			themesMenu.addText("Light gradient", null);
			themesMenu.addText("Dark flat", null);
			themesMenu.addText("Dark gradient", null);
			themesMenu.addText("Brown sea", null);
			themesMenu.setListener(this);
			((BaseCanvas) themesMenu).listener = this;
		}
		previousDisplay = screen;
		return themesMenu;
	}

	/**
	 * Stored totals are read again on every call, a missing key counting as 0, and then the form
	 * items are rebuilt.
	 */
	private Form2 getTotalDataMenu() {
		if (totalDataMenu == null) {
			totalDataMenu = new Form2();
			totalDataMenu.setTitle("Total data");
			totalDataMenu.addCommand(clearCommand);
			totalDataMenu.addCommand(SharedCommands.backButton);
			totalDataMenu.addCommand(controller.homeCommand);
			totalDataMenu.setListener(this);
			((BaseCanvas) totalDataMenu).listener = this;
		}

		if (controller.memoryCache.load("Total uploaded") == null) {
			uploadedTotal = 0;
		} else {
			uploadedTotal = Integer.parseInt(controller.memoryCache.load("Total uploaded"));
		}

		if (controller.memoryCache.load("Total downloaded") == null) {
			downloadedTotal = 0;
		} else {
			downloadedTotal = Integer.parseInt(controller.memoryCache.load("Total downloaded"));
		}
		updateTotalDisplay();
		return totalDataMenu;
	}
	
	/**
	 * Stored totals plus the NetworkTask counters make the first three rows, and the counters
	 * alone make the session rows. With stored 1000 sent and 3000 received and counters of 200 and
	 * 500, the rows are Total 4700, Sent 1200, Recv 3500, This session 700, Sent 200, Recv 500,
	 * each passed through TextUtil.formatSize.
	 */
	private void updateTotalDisplay() {
		String[] totals = { TextUtil.formatSize((uploadedTotal + NetworkTask.trackSent(-1, true)) + (downloadedTotal + NetworkTask.trackReceived(-1, true)), 2),
				TextUtil.formatSize(uploadedTotal + NetworkTask.trackSent(-1, true), 2),
				TextUtil.formatSize(downloadedTotal + NetworkTask.trackReceived(-1, true), 2),
				TextUtil.formatSize((NetworkTask.trackSent(-1, true) + NetworkTask.trackReceived(-1, true)), 2), TextUtil.formatSize(NetworkTask.trackSent(-1, true), 2), TextUtil.formatSize(NetworkTask.trackReceived(-1, true), 2), };

		String[] sessionTotals = { TextUtil.formatSize((NetworkTask.trackSent(-1, true) + NetworkTask.trackReceived(-1, true)), 2), TextUtil.formatSize(NetworkTask.trackSent(-1, true), 2), TextUtil.formatSize(NetworkTask.trackReceived(-1, true), 2), };
		totalDataMenu.clear();
		// Before the fourth row an image framed by spacers splits the all-time block from the
		// session block, and the first row of each block gets no leading gap.
		if (DeviceCapabilities.hasRecordStore()) {
			for (int i = 0; i < totals.length; i++) {
				if (i == 3) {
					totalDataMenu.addItem(new Spacer(4, 4));
					totalDataMenu.addItem(Spacer.getDefault());
					totalDataMenu.addImage(ImageUtil.getImage(24));
					totalDataMenu.addItem(Spacer.getDefault());
					totalDataMenu.addItem(new Spacer(4, 4));
					totalDataMenu.addItem(Spacer.getDefault());
				}
				// leave a 5px space between previous item and this item, except the first
				if (i != 0 && i != 3) {
					totalDataMenu.addItem(new Spacer(3, 5));
				}
				totalDataMenu.addItem(new TextBlock2(totalLabels[i] + ": " + totals[i], totalDataMenu.getContentWidth()));
				totalDataMenu.addItem(Spacer.getDefault());
			}
		} else {
			for (int i = 0; i < sessionTotals.length; i++) {
				// leave a 5px space between previous item and this item, except the first
				if (i != 0) {
					totalDataMenu.addItem(new Spacer(3, 5));
				}
				totalDataMenu.addItem(new TextBlock2(sessionLabels[i] + ": " + sessionTotals[i], totalDataMenu.getContentWidth()));
				totalDataMenu.addItem(Spacer.getDefault());
			}
		}
	}

	/**
	 * Adds the current NetworkTask counters to the stored totals and writes them back, but only on
	 * devices with a record store; every call adds the counters again on top of what is stored.
	 */
	public static void addTransferTotals() {
		if (DeviceCapabilities.hasRecordStore()) {
			int uploadedTotal = 0;
			int downloadedTotal = 0;
			if (GridController.memoryCache.load("Total uploaded") == null) {
				uploadedTotal = 0;
			} else {
				uploadedTotal = Integer.parseInt(GridController.memoryCache.load("Total uploaded"));
			}
			GridController.memoryCache.save(String.valueOf(uploadedTotal + NetworkTask.trackSent(-1, true)), "Total uploaded");

			if (GridController.memoryCache.load("Total downloaded") == null) {
				downloadedTotal = 0;
			} else {
				downloadedTotal = Integer.parseInt(GridController.memoryCache.load("Total downloaded"));
			}
			GridController.memoryCache.save(String.valueOf(downloadedTotal + NetworkTask.trackReceived(-1, true)), "Total downloaded");
		}
	}

	/**
	 * Builds the form once but sets its back target on every call; showInformation uses the field
	 * directly, so each caller here calls this first.
	 */
	public final Form2 getInformationScreen(Displayable screen) {
		if (informationScreen == null) {
			informationScreen = new Form2();
			informationScreen.setTitle("Information");
			informationScreen.addCommand(SharedCommands.backButton);
			informationScreen.setListener(this);
			((BaseCanvas) informationScreen).listener = this;
		}
		((BaseCanvas) informationScreen).currentScreen = screen;
		return informationScreen;
	}

	/**
	 * Replaces whatever text was shown before with a single block sized to the form's content
	 * width.
	 */
	public final void showInformation(String str) {
		informationScreen.clear();
		informationScreen.addItem(new TextBlock2(str, informationScreen.getContentWidth()));
		informationScreen.repaint();
	}

	/**
	 * Matches the selected text without regard to case, and every submenu opened here gets the
	 * settings list as its back target. Text that matches no entry does nothing.
	 */
	private void openMenuItem(String menuItem) {
		if (menuItem.equalsIgnoreCase("Themes")) {
			ScreenManager.getInstance().show(this, getThemesMenu(settingsMenu));
		} else if (menuItem.equalsIgnoreCase("Privacy settings")) {
			controller.menuBuilder.showPrivacySettings(settingsMenu, this);
		} else if (menuItem.equalsIgnoreCase("News & request options")) {
			controller.tabsScreen.chat.screens.showSelectiveAlerts(settingsMenu, this);
		} else if (menuItem.equalsIgnoreCase("Alert settings")) {
			ScreenManager.getInstance().show(this, getAlertMenu(settingsMenu));
		} else if (menuItem.equalsIgnoreCase("SMS notifications")) {
			ScreenManager.getInstance().show(this, getSmsMenu(settingsMenu, this));
		} else if (menuItem.equalsIgnoreCase("Twitter settings")) {
			controller.menuBuilder.openTwitterSettings(settingsMenu);
		} else if (menuItem.equalsIgnoreCase("Chat settings")) {
			ScreenManager.getInstance().show(this, getChatMenu(settingsMenu));
		} else if (menuItem.equalsIgnoreCase("Cancel auto login")) {
			// The answer comes back to onSizeChanged with request code 5501.
			AlertBox.showYesNo(this, "Info", "Are you sure you want to cancel Auto-Login?", 5501, 4);
		} else if (menuItem.equalsIgnoreCase("Map settings")) {
			ScreenManager.getInstance().show(this, getMapMenu(settingsMenu, this));
		}

		// This is a separate if, but the texts are distinct, so at most one branch in the method
		// runs.
		if (menuItem.equalsIgnoreCase("Total data")) {
			ScreenManager.getInstance().show(this, getTotalDataMenu());
		}
	}

	/**
	 * Items and commands are added only on the first build, while the stored selections, back
	 * target and listener are applied on every call.
	 */
	private OptionList getSmsMenu(Displayable screen, DisplayCallback listener) {
		if (smsMenu == null) {
			smsMenu = new OptionList();
			smsMenu.setTitle("SMS notifications");
			smsMenu.selectionMode = 1;

			for (int i = 0; i < smsOptions.length; i++) {
				smsMenu.addText(smsOptions[i], null);
			}

			smsSaveCommand = new TextButton("Save", 2, 10);
			smsMenu.addCommand(smsSaveCommand);
			smsMenu.addCommand(SharedCommands.backButton);
			smsMenu.setListener(this);
		}

		loadSmsSelections();

		((BaseCanvas) smsMenu).currentScreen = screen;
		((BaseCanvas) smsMenu).listener = listener;
		return smsMenu;

	}

	/**
	 * Only acts with a record store. It selects each item whose stored flag is "0" and leaves the
	 * others untouched, and it selects all five when the key is missing. It reads five entries,
	 * which is the count defaultSmsReceive and migrateOption produce.
	 */
	private void loadSmsSelections() {
		String[] receiveoptions = null;

		if (DeviceCapabilities.hasRecordStore()) {
			if (controller.memoryCache.load("sms receive option") != null) {
				receiveoptions = TextUtil.split(controller.memoryCache.load("sms receive option"), "|");
				for (int i = 0; i < smsOptions.length; i++) {
					if (receiveoptions[i] != null) {
						if (receiveoptions[i].equalsIgnoreCase("0")) {
							smsMenu.setItemSelected(true, i);
						}
					}
				}
			} else {
				for (int i = 0; i < smsOptions.length; i++) {
					smsMenu.setItemSelected(true, i);
				}
			}
		}

	}

	/**
	 * Stored selections are loaded only when the list is built; later calls only change the back
	 * target and listener.
	 */
	private OptionList getAlertMenu(Displayable screen) {
		if (alertMenu == null) {
			alertMenu = new OptionList();
			alertMenu.setTitle("Alert settings");
			alertMenu.selectionMode = 1;
			alertMenu.addCommand(saveCommand);
			alertMenu.addCommand(helpCommand);
			alertMenu.addCommand(SharedCommands.backButton);
			alertMenu.addCommand(controller.homeCommand);
			alertMenu.addText(alertOptions[0], null);
			alertMenu.addText(alertOptions[1], null);

			alertMenu.setListener(this);
			loadAlertSelections();
		}
		((BaseCanvas) alertMenu).currentScreen = screen;
		((BaseCanvas) alertMenu).listener = this;
		return alertMenu;
	}

	/**
	 * Clears both items, then selects each one whose stored flag is "1"; "0|1" leaves only
	 * Vibration selected.
	 */
	private void loadAlertSelections() {
		alertMenu.setItemSelected(false, 0);
		alertMenu.setItemSelected(false, 1);
		String[] alertoptions = null;
		if (controller.memoryCache.load("alertOption") != null) {
			alertoptions = TextUtil.split(controller.memoryCache.load("alertOption"), "|");
			if (alertoptions[0].equalsIgnoreCase("1")) {
				alertMenu.setItemSelected(true, 0);
			}
			if (alertoptions[1].equalsIgnoreCase("1")) {
				alertMenu.setItemSelected(true, 1);
			}
		}
	}

	/**
	 * Built like the alert menu but with three items, sharing saveCommand and helpCommand;
	 * handleChatCommand tells them apart by which screen is current.
	 */
	private OptionList getChatMenu(Displayable screen) {
		if (chatMenu == null) {
			chatMenu = new OptionList();
			chatMenu.setTitle("Chat settings");
			chatMenu.selectionMode = 1;
			chatMenu.addCommand(saveCommand);
			chatMenu.addCommand(helpCommand);
			chatMenu.addCommand(SharedCommands.backButton);
			chatMenu.addCommand(controller.homeCommand);
			chatMenu.addText(soundAlertLabel, null);
			chatMenu.addText(vibrationLabel, null);
			chatMenu.addText(textAlertLabel, null);
			chatMenu.setListener(this);
			loadChatSelections();
		}
		((BaseCanvas) chatMenu).currentScreen = screen;
		((BaseCanvas) chatMenu).listener = this;
		return chatMenu;
	}

	/**
	 * The form's listener and back target come from the caller on every call; the input and save
	 * command are made only on the first build.
	 */
	private Form2 getMapMenu(Displayable screen, DisplayCallback listener) {
		if (mapMenu == null) {
			mapMenu = new Form2();
			mapMenu.setTitle("Map settings");
			blipField = new TextInputScreen(mapMenu, mapMenu.getContentWidth(), (short) 100, "Number of blip per page:", 2);
			blipField.setMaxLength(4);
			mapMenu.repaint();

			mapMenu.addItem(blipField);
			mapSaveCommand = new TextButton("Save", 2, 10);
			mapMenu.addCommand(mapSaveCommand);
			mapMenu.addCommand(SharedCommands.backButton);
			mapMenu.setListener(this);
		}
		((BaseCanvas) mapMenu).listener = listener;
		((BaseCanvas) mapMenu).currentScreen = screen;
		return mapMenu;
	}

	/**
	 * Clears all three items, then selects each one whose stored flag is "1"; the default "0|1|1"
	 * selects Vibration and Text alert.
	 */
	private void loadChatSelections() {
		chatMenu.setItemSelected(false, 0);
		chatMenu.setItemSelected(false, 1);
		chatMenu.setItemSelected(false, 2);
		String[] chatoptions = null;
		if (controller.memoryCache.load("chat Alert Settings") != null) {
			chatoptions = TextUtil.split(controller.memoryCache.load("chat Alert Settings"), "|");
			if (chatoptions[0].equalsIgnoreCase("1")) {
				chatMenu.setItemSelected(true, 0);
			}
			if (chatoptions[1].equalsIgnoreCase("1")) {
				chatMenu.setItemSelected(true, 1);
			}
			if (chatoptions[2].equalsIgnoreCase("1")) {
				chatMenu.setItemSelected(true, 2);
			}
		}
	}

	// Shows a full screen "Changing theme..." message
	private void showThemeProgress() {
		// Shown just before applyTheme starts its thread; that thread later shows the themes list,
		// which replaces this canvas.
		ScreenManager.getInstance().show(this, new Canvas() {
			// Full screen before it is shown, not inside paint, where the host would keep the
			// title offset it had translated by for every later screen.
			{
				setFullScreenMode(true);
			}

			public final void paint(Graphics graphics) {
				String info = "Changing theme";
				final int width = getWidth();
				final int height = getHeight();
				// fill background
				graphics.setColor(ColorTheme.panelColor);
				graphics.fillRect(0, 0, width, height);
				graphics.setFont(Fonts.systemFont);
				graphics.setColor(ColorTheme.selectionColor);
				// Keeps a 10 px margin: the full "Changing theme..." is used if it fits, otherwise
				// TextUtil.fitWithSuffix shortens the text to end with "...".
				if (Fonts.systemFont.stringWidth(info.concat("...")) > width - 10) {
					info = TextUtil.fitWithSuffix(info, "...", Fonts.systemFont, width - 10);
				} else {
					info = info.concat("...");
				}
				// An anchor of 0 is treated as TOP|LEFT in MIDP, so subtracting half the text
				// width and height centres the text.
				graphics.drawString(info, (width - Fonts.systemFont.stringWidth(info)) / 2, (height - Fonts.systemFont.getHeight()) / 2, 0);
			}
		});
	}

	/**
	 * The home command is handled first, for every screen. After that, the current displayable
	 * decides which branch runs, and any command no branch matches does nothing.
	 */
	public final void showScreen(TextButton button, Displayable currentDisplay) {
		if (button == controller.homeCommand) {
			controller.resetHome();
			return;
		}
		if (currentDisplay == settingsMenu) {
			if (button == OptionList.selectCommand || button == OptionList.fireCommand) {
				openMenuItem(settingsMenu.getItemText(settingsMenu.getSelectedIndex()));
				return;
			}
			if (button == helpCommand) {
				// The help text follows the highlighted item; startsWith("Alert") matches "Alert
				// settings", and back from the help screen returns to the settings list.
				String temp = settingsMenu.getItemText(settingsMenu.getSelectedIndex());
				getInformationScreen(settingsMenu);
				if (temp.startsWith("Alert")) {
					showInformation("When a new notification comes into your newsfeed, you will be alerted."
											+ " You can set your alert type by choosing any option from alert settings"
											+ " There are different options: Pop-up, sound or vibration, so you can set your choice");
				} else if (temp.equalsIgnoreCase("Themes")) {
					showInformation("The Grid themes are customizable. Just select a predefined theme from the list, Just select the theme you want to activate.");
				} else if (temp.equalsIgnoreCase("Privacy settings")) {
					showInformation(" You can use privacy settings to select who of your friends can have access to your location.");
				} else if (temp.equalsIgnoreCase("News & request options")) {
					showInformation("In The GRID, you can get alerts for any newsfeed event. You have to choose events in the alerts list and you will be alerted for these events only.");
				} else if (temp.equalsIgnoreCase("Total data")) {
					showInformation(" Here you can get breakdown of data used by the Grid."
											+ " At first, the total amount of data sent and received through the application for all sessions will be shown."
											+ " The next item will show the amount of data used will be shown for present session of The Grid.");
				}else if (temp.equalsIgnoreCase("Chat settings")) {
					showInformation("To change your chat notifications. You can choose sound, vibration or pop-up alerts.");
				} else if (temp.equalsIgnoreCase("SMS notifications")) {
					showInformation("Select when you want to receive SMS notifications.");
				} else if (temp.equalsIgnoreCase("Twitter settings")) {
					showInformation("Here you can save your Twitter login information so that you can also set status messages on Twitter through The Grid.");
				} else if (temp.equalsIgnoreCase("Map settings")) {
					showInformation("Here you can set the number of blips displayed on each page of the map. Change this if you feel the map is too cluttered.");
				} else {
					showInformation("No Description found.");
				}
				ScreenManager.getInstance().show(this, informationScreen);
				return;
			}
			if (button == HelpController.helpLink) {
				// Help is routed to the controller's event router with code 5001 and the settings
				// list.
				controller.eventRouter.handleCommand(5001, settingsMenu);
				return;
			}
			if (button == SharedCommands.backButton || button == BaseCanvas.backCommand) {
				// Returns to the screen given to showSettings, with its owner looked up through
				// the controller.
				ScreenManager.getInstance().show(controller.getScreenOwner(previousScreen), previousScreen);
				return;
			}
		} else if (currentDisplay == totalDataMenu) {
			if (button == SharedCommands.backButton || button == BaseCanvas.backCommand) {
				ScreenManager.getInstance().show(this, settingsMenu);
				return;
			}
			if (button == clearCommand) {
				// The dialog answer comes back to onSizeChanged with request code 10001.
				AlertBox.showYesNo(this, "Warning", "Are you sure to clear all information?", 10001, 4);
				return;
			}
		} else if (currentDisplay == smsMenu) {
			if (button == smsSaveCommand) {
				saveSmsSelections();
				return;
			}
			if (button == SharedCommands.backButton || button == BaseCanvas.backCommand) {
				ScreenManager.getInstance().show(controller.getScreenOwner(((BaseCanvas) smsMenu).currentScreen), ((BaseCanvas) smsMenu).currentScreen);
				return;
			}
		} else if (currentDisplay == themesMenu) {
			// Select, fire and Apply all apply the highlighted theme. It is compared, trimmed and
			// without regard to case, with the stored name, so choosing the current theme only
			// shows a warning.
			if (button == OptionList.selectCommand || button == OptionList.fireCommand || button == applyCommand) {
				String themeName = themesMenu.getItemText(themesMenu.getSelectedIndex()).trim().toLowerCase();
				if (controller.memoryCache.load("themeName") == null || !themeName.equalsIgnoreCase(controller.memoryCache.load("themeName").trim())) {
					// The progress screen is shown before the thread starts, so it is visible
					// while the theme is applied.
					showThemeProgress();
					applyTheme();
				} else {
					AlertBox.showWithTitle("Warning", " This theme is already set.", themesMenu, 4);
				}
				return;
			}
			if (button == SharedCommands.backButton || button == BaseCanvas.backCommand) {
				ScreenManager.getInstance().show(controller.getScreenOwner(previousDisplay), previousDisplay);
				return;
			}
		} else if (currentDisplay == alertMenu) {
			handleAlertCommand(button);
		} else if (currentDisplay == chatMenu) {
			handleChatCommand(button);
		} else if (currentDisplay == informationScreen) {
			if (button == SharedCommands.backButton || button == BaseCanvas.backCommand) {
				ScreenManager.getInstance().show(controller.getScreenOwner(((BaseCanvas) informationScreen).currentScreen), ((BaseCanvas) informationScreen).currentScreen);
				return;
			}
		} else if (currentDisplay == mapMenu) {
			if (button == mapSaveCommand) {
				// An empty entry is rejected and nothing is saved.
				if (blipField.getLabel().equalsIgnoreCase("")) {
					AlertBox.showWithTitle("Error", "You must insert blip number.", mapMenu, 4);
					return;
				}
				// Without a record store the value is not saved, and the alert returns to the
				// screen that opened the map form.
				if (!DeviceCapabilities.hasRecordStore()) {
					AlertBox.showWithTitle("Info", "Your device is not rms supported ", ((BaseCanvas) mapMenu).currentScreen, 6);
					return;
				}
				// After saving, the field is cleared and, if the chat screen opened the form, its
				// blip settings are reloaded and its blips refreshed.
				controller.memoryCache.save(blipField.getLabel(), "blipNo");
				blipField.setText("");
				AlertBox.showWithTitle("Info", "Map settings has been successfully saved.", ((BaseCanvas) mapMenu).currentScreen, 6);
				// refresh the screen that opened the map settings
				if(((BaseCanvas) mapMenu).currentScreen == controller.getChatScreen()){
					controller.getChatScreen().loadBlipSettings();
					controller.getChatScreen().refreshBlips();
				}
				return;
			}
			if (button == SharedCommands.backButton || button == BaseCanvas.backCommand) {
				// Back also clears the field, so an unsaved entry is dropped.
				blipField.setText("");
				ScreenManager.getInstance().show(controller.getScreenOwner(((BaseCanvas) mapMenu).currentScreen), ((BaseCanvas) mapMenu).currentScreen);
				return;
			}
		}
		return;
	}

	/**
	 * Handles yes/no answers. For 5501, result 2000 is passed to menuBuilder.onAlertResult and any
	 * other result shows the settings list again; there is no return, so 5501 also reaches
	 * chatManager.handleKey. For 10001, result 2000 clears the totals, and the total data screen
	 * is shown whatever the answer. Every other code goes to chatManager.handleKey.
	 */
	public final void onSizeChanged(int requestCode, int result) {
		if (requestCode == 5501) {
			if (result == 2000) {
				controller.menuBuilder.onAlertResult(result, settingsMenu);
			} else {
				ScreenManager.getInstance().show(this, settingsMenu);
			}
		}
		if (requestCode == 10001) {
			if (result == 2000) {
				resetTransferTotals();
				updateTotalDisplay();
			}
			ScreenManager.getInstance().show(this, totalDataMenu);
			return;
		}
		controller.chatManager.handleKey(requestCode);
	}
	
	/**
	 * Runs on a new thread. It reads the highlighted theme, stores it trimmed and lowercased,
	 * passes it to Fonts.showStatus, then shows the themes list again with its stored listener,
	 * replacing the progress canvas.
	 */
	private void applyTheme() {
		new Thread(new Runnable() {
			public void run() {
				String themeName = themesMenu.getItemText(themesMenu.getSelectedIndex()).trim().toLowerCase();
				controller.memoryCache.save(themeName, "themeName");
				Fonts.showStatus(themeName);
				ScreenManager.getInstance().show(((BaseCanvas) themesMenu).listener, themesMenu);
			}
		}).start();
	}

	/**
	 * Save sets each option's flag to "1" if any selected text matches its label without regard to
	 * case, so selecting only Vibration stores "0|1". Help describes the highlighted item. Back
	 * reloads the stored flags so unsaved toggles are dropped before returning.
	 */
	private void handleAlertCommand(TextButton command) {
		if (command == saveCommand) {
			String[] selections = TextUtil.split(alertMenu.getSelectedTexts(), "|");
			int flag = 0;
			alertValue = "";

			for (int i = 0; i < alertOptions.length; i++) {
				flag = 0;
				for (int j = 0; j < selections.length; j++) {
					if (alertOptions[i].equalsIgnoreCase(selections[j])) {
						flag = 1;
					}
				}
				if (flag != 0) {
					if (alertValue.equalsIgnoreCase("")) {
						alertValue = alertValue + "1";
					} else {
						alertValue = (alertValue + "|1");
					}
				} else {
					if (alertValue.equalsIgnoreCase("")) {
						alertValue = alertValue + "0";
					} else {
						alertValue = (alertValue + "|0");
					}
				}
			}
			controller.memoryCache.save(alertValue, "alertOption");
			// The confirmation returns to the screen that opened the alert menu, not to the menu
			// itself.
			AlertBox.showWithTitle("Sucess", "Settings are saved successfully", ((BaseCanvas) alertMenu).currentScreen, 4);
			return;
		} else if (command == helpCommand) {
			String temp = alertMenu.getItemText(alertMenu.getSelectedIndex());
			getInformationScreen(alertMenu);
			if (temp.equalsIgnoreCase(soundAlertLabel)) {
				showInformation("If you set sound alert for the Grid then you will be notified with an audible alert When a new notification becomes available in your newsfeed, a sound will be played");
			} else if (temp.equalsIgnoreCase(vibrationLabel)) {
				showInformation("If you set vibration alert for the Grid then your phone will vibrate when notifications comes into your newsfeed");
			}
			ScreenManager.getInstance().show(this, informationScreen);
			return;
		} else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
			loadAlertSelections();
			ScreenManager.getInstance().show(controller.getScreenOwner(((BaseCanvas) alertMenu).currentScreen), ((BaseCanvas) alertMenu).currentScreen);
			return;
		}

	}

	/**
	 * Same flow as handleAlertCommand over three options; selecting only Sound alert and Text
	 * alert stores "1|0|1".
	 */
	private void handleChatCommand(TextButton command) {
		if (command == saveCommand) {
			String[] selections = TextUtil.split(chatMenu.getSelectedTexts(), "|");
			int flag = 0;
			chatAlertValue = "";
			for (int i = 0; i < chatAlertOptions.length; i++) {
				flag = 0;
				for (int j = 0; j < selections.length; j++) {
					if (chatAlertOptions[i].equalsIgnoreCase(selections[j])) {
						flag = 1;
					}
				}
				if (flag != 0) {
					if (chatAlertValue.equalsIgnoreCase("")) {
						chatAlertValue = chatAlertValue + "1";
					} else {
						chatAlertValue = (chatAlertValue + "|1");
					}
				} else {
					if (chatAlertValue.equalsIgnoreCase("")) {
						chatAlertValue = chatAlertValue + "0";
					} else {
						chatAlertValue = (chatAlertValue + "|0");
					}
				}
			}
			controller.memoryCache.save(chatAlertValue, "chat Alert Settings");
			AlertBox.showWithTitle("Sucess", "Settings are saved successfully", ((BaseCanvas) chatMenu).currentScreen, 4);
			return;
		} else if (command == helpCommand) {
			String temp = chatMenu.getItemText(chatMenu.getSelectedIndex());
			getInformationScreen(chatMenu);
			if (temp.equalsIgnoreCase(soundAlertLabel)) {
				showInformation("This set sound alert when a new chat message comes from any friend");
			} else if (temp.equalsIgnoreCase(vibrationLabel)) {
				showInformation("This set vibration alert when a new chat message comes from any friend");
			} else if (temp.equalsIgnoreCase(textAlertLabel)) {
				showInformation("This set text alert when a new chat message comes from any friend");
			}
			ScreenManager.getInstance().show(this, informationScreen);
			return;
		} else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
			loadChatSelections();
			ScreenManager.getInstance().show(controller.getScreenOwner(((BaseCanvas) chatMenu).currentScreen), ((BaseCanvas) chatMenu).currentScreen);
			return;
		}
	}

	/**
	 * Zeros the stored totals and NetworkTask's public byte counters together, so both the
	 * all-time and session rows read 0 afterwards.
	 */
	private void resetTransferTotals() {
		uploadedTotal = 0;
		downloadedTotal = 0;
		NetworkTask.bytesSent = 0;
		NetworkTask.bytesReceived = 0;
		controller.memoryCache.save(String.valueOf(uploadedTotal), "Total uploaded");
		controller.memoryCache.save(String.valueOf(downloadedTotal), "Total downloaded");
	}

	/**
	 * The key names a stored flag string with sound at index 0 and vibration at index 1, such as
	 * "alertOption" or "chat Alert Settings". If the key is missing nothing happens. Vibration for
	 * 500 ms is started before the tone.
	 */
	public final void alertUser(String key) {
		String[] alertOptions = null;

		if (controller.memoryCache.load(key) != null) {
			alertOptions = TextUtil.split(controller.memoryCache.load(key).toString(), "|");
			if (alertOptions[1].equalsIgnoreCase("1")) {
				controller.display.vibrate(500);
			}
			if (alertOptions[0].equalsIgnoreCase("1")) {
				class PlayerListenerInner implements PlayerListener {
					public void playerUpdate(Player player, String event, Object eventData) {
						if (event.equals(PlayerListener.END_OF_MEDIA)) {
							player.deallocate();
							player.close();
						}
					}
				}
				new PlayerListenerInner();
				try {
					// MIDP Manager.playTone takes note, duration in ms and volume 0 to 100; a
					// failure is printed and not rethrown.
					Manager.playTone(75, 500, 90);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * True only when a stored chat setting has "1" as its third flag; a missing key gives false.
	 */
	public static boolean isChatTextAlertOn(){
		String[] chatOptions;
		if (GridController.memoryCache.load("chat Alert Settings") != null) {
			chatOptions = TextUtil.split(GridController.memoryCache.load("chat Alert Settings"), "|");
			if (chatOptions[2].equalsIgnoreCase("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The body is split on "|" and counts as an error when its first part starts with "ERROR".
	 * Only request 1040, the SMS save, is handled: an error returns to the SMS list, and success
	 * returns to the screen that opened it.
	 */
	public final void onResponse(Displayable currentDisplay, byte[] data, int request, int result, Object attachment) {
		String[] responseStrings;
		// new String(byte[]) decodes with the platform default encoding.
		responseStrings = TextUtil.split(new String(data), "|");
		boolean isError = responseStrings[0].startsWith("ERROR");

		if(request == 1040){
			if(isError){
				AlertBox.showWithTitle("Error", "Receive SMS settings can not be set right now. please try again.", smsMenu, 4);
			}else {
				AlertBox.showWithTitle("Success", "Your SMS settings has been successfully set.", ((BaseCanvas) smsMenu).currentScreen, 6);
			}
		}
	}

	/**
	 * The show and goBack methods below let other screens open a submenu, with the caller as the
	 * back target.
	 */
	public final void showChatMenu(Displayable previous) {
		ScreenManager.getInstance().show(this, getChatMenu(previous));
	}

	public final void showAlertMenu(Displayable previous) {
		ScreenManager.getInstance().show(this, getAlertMenu(previous));
	}

	public final void goBack(Displayable previous) {
		controller.getContactsScreen().loadSettings(previous);
	}

	public final void showSmsMenu(Displayable previous) {
		ScreenManager.getInstance().show(this, getSmsMenu(previous, this));
	}

	public final void showThemesMenu(Displayable previous) {
		ScreenManager.getInstance().show(this, getThemesMenu(previous));
	}

	/**
	 * The clear methods only drop references; the matching getter then builds a new screen, and
	 * with it new commands where the getter creates them.
	 */
	private void clearSettingsMenu() {
		settingsMenu = null;
	}

	private void clearThemesMenu() {
		themesMenu = null;
		applyCommand = null;
	}

	private void clearAlertMenu() {
		alertMenu = null;
	}

	private void clearChatMenu() {
		chatMenu = null;
	}

	private void clearSmsMenu() {
		smsMenu = null;
		smsSaveCommand = null;
	}

	private void clearMapMenu() {
		mapMenu = null;
		mapSaveCommand = null;
		blipField = null;
	}

	/**
	 * Drops the cached field for whichever of the six screens matches, so the next request
	 * rebuilds it, for example reloading stored selections or rechecking autoLogin for the cancel
	 * item.
	 */
	public final void displayed(Displayable screen) {
		if (screen == settingsMenu) {
			clearSettingsMenu();
		} else if (screen == themesMenu) {
			clearThemesMenu();
		} else if (screen == alertMenu) {
			clearAlertMenu();
		} else if (screen == chatMenu) {
			clearChatMenu();
		} else if (screen == smsMenu) {
			clearSmsMenu();
		} else if (screen == mapMenu) {
			clearMapMenu();
		}
	}
	
	/**
	 * Stores flags inverted: a checked option becomes "0" and an unchecked one "1". Checking only
	 * the first and last options gives "0|1|1|1|0". That is saved only with a record store, but
	 * the server request is always sent, and its reply reaches onResponse as request 1040.
	 */
	private void saveSmsSelections(){
		String[] selections = TextUtil.split(smsMenu.getSelectedTexts(), "|");
		String[] values = new String[smsOptions.length];
		String receiveOptions = "";
		// a checked option is stored as "0", an unchecked one as "1"
		for (int i = 0; i < smsOptions.length; i++) {
			// values[i] is set to "1" on each non-matching selection and left as "0" once a match
			// breaks the loop.
			for (int j = 0; j < selections.length; j++) {
				if (smsOptions[i].equalsIgnoreCase(selections[j])) {
					values[i] = "0";
					break;
				}
				values[i] = "1";
			}
			if (receiveOptions.equalsIgnoreCase("")) {
				receiveOptions = receiveOptions + values[i];
			} else {
				receiveOptions = receiveOptions + "|" + values[i];
			}
		}

		if (DeviceCapabilities.hasRecordStore()) {
			controller.memoryCache.save(receiveOptions, "sms receive option");
		}

		// Each unchecked option, flag "1", sends its bNo... parameter as true;
		// bDontShowInOnlineList is always sent as false.
		String url = controller.servletUrl + "setUserSignals?" + "pk_sUserName=" + controller.locationSettings.username
				+ "&bNoOfflineSMS=" + (values[0].equalsIgnoreCase("1") ? "true" : "false")
				+ "&bNoNotificationSMS=" + (values[1].equalsIgnoreCase("1") ? "true" : "false")
				+ "&bNoAddBuddyInvitationSMS=" + (values[2].equalsIgnoreCase("1") ? "true" : "false")
				+ "&bNoAddBuddyOfflineSMS=" + (values[3].equalsIgnoreCase("1") ? "true" : "false")
				+ "&bDontShowInOnlineList=false" + "&bDontSpam="
				+ (values[4].equalsIgnoreCase("1") ? "true" : "false");
		new NetworkTask(this, smsMenu, url.toString(), 1040, 102).submit();
		StatusBar.showWait("Saving SMS notifications");
	}
	
	/**
	 * Returns the given instance's themes list, which is null until built and again after
	 * displayed clears it.
	 */
	public static OptionList themesMenuOf(SettingsMenu sm) {
		return sm.themesMenu;
	}
}
