/*
 * Runs the preferences area: a main menu built on first use leads to theme, alert, chat,
 * traffic-total and help screens, and commandAction2 routes each soft-key press by comparing the
 * command and the showing screen by identity. Choices are kept in MainController.dataStore as
 * pipe-separated flag strings such as "0|1", one digit per label in label-array order.
 * migrateSettings rewrites older stored forms into that layout when the stored version differs
 * from the MIDlet-Version property. The alert and chat menus share settingsReturn as their exit
 * screen, and other code reads the flags through alertNotification and isChatTextAlertOn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Passes itself to setMenuStyle and to AlertDialog.showConfirmDialog; soft-key commands arrive in
 * commandAction2 and dialog results arrive in onAlert.
 */
public final class SettingsScreen implements FriendsEventListener {

    /**
     * Used for display access, the MIDlet-Version property and the privacy, news, login and
     * navigator screens.
     */
    private MainController midlet;
    /**
     * Screen the main menu's Back returns to; showSettings sets it.
     */
    private Displayable parentScreen;
    /**
     * Screen the info form's Back returns to; it is set just before infoForm is shown.
     */
    private Displayable lastMenu;

    // Menus and commands
    private ItemListCanvas mainMenu;
    private ItemListCanvas themesMenu;
    private ItemListCanvas alertMenu;
    private ItemListCanvas chatMenu;

    /**
     * One Save command serves both the alert and chat menus; the handler picks the right key from
     * whichever screen is showing.
     */
    private CommandButton saveCommand = new CommandButton("Save", 2, 0);
    /**
     * Shared by the main, alert and chat menus; each handler chooses help text from its own
     * selected item.
     */
    private CommandButton helpCommand = new CommandButton("What is it?", 8, 1);
    private CommandButton clearCommand = new CommandButton("Clear", 2, 0);
    private CommandButton applyCommand = new CommandButton("Apply", 2, 0);

    // Alert labels 
    private String soundAlertLabel = "Sound alert";
    /**
     * These label strings are the menu item texts, the values matched against checked items on
     * save, and the words mergeAlertSettings looks for in old-format stored values. Renaming one
     * changes all three.
     */
    private String vibrationLabel = "Vibration";
    private String textAlertLabel = "Text alert";

    // Pending choices
    private String pendingAlertOption = "";
    /**
     * Rebuilt from scratch on every chat Save, so its starting value is never used.
     */
    private String pendingChatOption = new String();

    /**
     * Exit screen for the alert and chat menus; it is null until getAlertMenu or getChatMenu is
     * first called.
     */
    private Displayable settingsReturn = null;

    // All possible chat alert labels 
    private String[] chatAlertLabels = {soundAlertLabel, vibrationLabel, textAlertLabel};
    // (only sound & vibration)
    private String[] alertLabels = {soundAlertLabel, vibrationLabel};

    // Total data screen for usage
    private ItemListScreen totalDataForm;
    /**
     * Indexes 0 to 2 label totals across all sessions and 3 to 5 label the current session, in the
     * same order as recentTotalsrow in fillTotalData.
     */
    public String[] totalLabels = {
        "Total", "Sent", "Recv",
        "This session", "Sent", "Recv"
    };
    /**
     * Used alone when no record store is available, because then there are no stored totals to
     * show.
     */
    public String[] sessionLabels = {"This session", "Sent", "Recv"};

    /**
     * Loaded from the store on each getTotalDataForm call and zeroed by resetTrafficCounters.
     */
    private long totalUploaded;
    private long totalDownloaded;

    // Info display screen
    public ItemListScreen infoForm;

    // Constructor
    public SettingsScreen(MainController midlet) {
        // No screens are built here; each one is created on its first request.
        this.midlet = midlet;
    }

    /**
     * Records where Back should lead, then shows the main menu, building it on the first call.
     */
    public final void showSettings(Displayable backScreen) {
        parentScreen = backScreen;

        MainController.display.setCurrent(getMainMenu());
    }

   
    /**
     * Skips everything when the stored VersionNo equals the MIDlet-Version property. Otherwise it
     * fills missing flag strings with defaults, brings existing ones to the current length through
     * mergeAlertSettings, and sets the theme to "Grid base" only when no theme is stored.
     */
    public final void migrateSettings() {
        if (!(MainController.dataStore.read("VersionNo") != null
                && MainController.dataStore.read("VersionNo").equals(midlet.readAppProperty("MIDlet-Version")))) {
            if (MainController.dataStore.read("IsFirstTime") != null) {
                RecordStoreUtil.erase("IsFirstTime");
            }

            // Because the new version is stored before the flags are migrated, this block runs
            // once for each installed version.
            MainController.dataStore.save(midlet.readAppProperty("MIDlet-Version"), "VersionNo");

            if (MainController.dataStore.read("alertOption") == null) {
                MainController.dataStore.save(defaultAlertOptions(), "alertOption");
            } else {
                // A stored value exists, so it is converted or padded rather than overwritten.
                mergeAlertSettings(alertLabels, "alertOption", defaultAlertOptions());
            }

            if (MainController.dataStore.read("chat Alert Settings") == null) {
                MainController.dataStore.save(defaultChatAlerts(), "chat Alert Settings");
            } else {
                mergeAlertSettings(chatAlertLabels, "chat Alert Settings", defaultChatAlerts());
            }

            if (MainController.dataStore.read("Selective alerts") == null) {
                MainController.dataStore.save(defaultSelectiveAlerts(), "Selective alerts");
            } else {
                // Selective alerts are converted using SelectiveAlertsForm's label list and the
                // 14-flag default.
                mergeAlertSettings(SelectiveAlertsForm.alertLabels, "Selective alerts", defaultSelectiveAlerts());
            }

            if (MainController.dataStore.read("themeName") == null) {
                MainController.dataStore.save("Grid base", "themeName");
            }
        }
    }

    //default values

    private static String defaultChatAlerts() {
        // Flag order follows chatAlertLabels: sound off, vibration on, text alert on.
        return "0|1|1";
    }

    private static String defaultAlertOptions() {
        // Flag order follows alertLabels: sound off, vibration on.
        return "0|1";
    }

    private static String defaultSelectiveAlerts() {
        // Fourteen flags, all on; the string is 27 characters because n flags take 2n-1
        // characters.
        return "1|1|1|1|1|1|1|1|1|1|1|1|1|1";
    }

    // Merge logic for upgrades:
    private static void mergeAlertSettings(String[] oldLabels, String key, String defaultStr) {
        // A non-digit first character marks the old format, which stored label text. Each label
        // becomes "1" if its text appears anywhere in the stored value, otherwise "0"; for
        // example, an old "Vibration" value with alertLabels becomes "0|1". A value already in
        // digit form with fewer flags than the default keeps its flags and takes the rest from the
        // default.
        try {
            String tempStr = "";
            String current = MainController.dataStore.read(key);
            String newStr;

            // An empty stored string makes charAt throw, which sends control to the catch below
            // and stores the default.
            if (!Character.isDigit(current.charAt(0))) {
                // old format -> convert
                for (int i = 0; i < oldLabels.length - 1; i++) {
                    if (current.indexOf(oldLabels[i]) == -1) {
                        tempStr = tempStr.concat("0|");
                    } else {
                        tempStr = tempStr.concat("1|");
                    }
                }
                if (current.indexOf(oldLabels[oldLabels.length - 1]) == -1) {
                    newStr = tempStr.concat("0");
                } else {
                    newStr = tempStr.concat("1");
                }
                //if add new item at the end then follow follwing
                if (key.equals("Selective alerts")) {
                    // Keeps the first 21 characters, which hold 11 flags, and appends default
                    // characters from index 21 on ("|1|1|1"), giving 14 flags. A converted string
                    // shorter than 21 characters throws here, and the catch stores the default.
                    newStr = newStr.substring(0, 21/*total selective feature it should no. of doted value*/ ).concat(defaultStr.substring(21)/*total selective feature it should no. of doted value*/);
                }

            } else {
                newStr = current;
                // already in new format
                if (TextUtils.split(current, "|").length < TextUtils.split(defaultStr, "|").length) {
                    // With n current flags, the first 2n-1 characters are kept and the default is
                    // appended from that index, which starts with a pipe. For example, current
                    // "0|1" against default "0|1|1" gives "0|1" + "|1" = "0|1|1". This relies on
                    // every flag being one character.
                    newStr = newStr.substring(0, (TextUtils.split(current, "|").length * 2) - 1).concat(defaultStr.substring((TextUtils.split(current, "|").length * 2) - 1));
                }

            }

            MainController.dataStore.save(newStr, key);
        } catch (Exception e) {
            // Any failure in the conversion replaces the stored value with the default, discarding
            // the user's earlier choices for this key.
            MainController.dataStore.save(defaultStr, key);
        }
    }

    /**
     * Returns "Grid base" when nothing is stored. A theme saved from the themes menu is stored in
     * lower case, so callers may see either case.
     */
    public static String getThemeName() {
        String saved = null;
        saved = MainController.dataStore.read("themeName");
        if (saved == null) {
            saved = "Grid base";
        }
        return saved;
    }

    //MAIN MENU
    private ItemListCanvas getMainMenu() {
        // Built once and then cached. Items added later or removed by onAlert and resetMenus
        // persist on this same object.
        if (mainMenu == null) {
            mainMenu = new ItemListCanvas();
            mainMenu.setTitle3("Preferences");
            mainMenu.setLeftKey(helpCommand);
            mainMenu.setLeftKey(HelpForm.menuCommand);
            mainMenu.setLeftKey(Commands.backPrimary);
            mainMenu.setLeftKey(MainController.homeLink);

            mainMenu.addText("Themes", null);
            mainMenu.addText("Privacy settings", null);
            mainMenu.addText("News & request options", null);
            mainMenu.addText("Alert settings", null);
            mainMenu.addText("Chat settings", null);
            mainMenu.addText("Total data", null);

            // "Cancel auto login" is added only if the store exists and autoLogin reads "yes" (in
            // any case) when the menu is first built; the cached menu does not re-check this
            // later.
            if (RecordStoreProbe.isRecordStoreAvailable()
                    && "yes".equalsIgnoreCase(MainController.dataStore.read("autoLogin"))) {
                mainMenu.addText("Cancel auto login", null);
            }

            mainMenu.setMenuStyle(this);
        }
        return mainMenu;
    }

    //THEMES MENU 
    private ItemListCanvas getThemesMenu() {
        // Item texts are the theme names; commandAction2 trims and lowercases the selected text
        // before comparing and saving it.
        if (themesMenu == null) {
            themesMenu = new ItemListCanvas();
            themesMenu.setTitle3("Themes");

            themesMenu.setLeftKey(applyCommand);
            themesMenu.setLeftKey(Commands.backPrimary);
            themesMenu.setLeftKey(MainController.homeLink);

            themesMenu.addText("Grid base", null);
            themesMenu.addText("Frozen shine", null);
            themesMenu.addText("Grid oliva", null);
            themesMenu.addText("Red wine", null);
            themesMenu.addText("Green apple", null);
            themesMenu.addText("Blue bird", null);
            themesMenu.addText("Grid cookie", null);
            themesMenu.setMenuStyle(this);
        }
        return themesMenu;
    }

    //TOTAL DATA USED
    private ItemListScreen getTotalDataForm() {
        // The form is created once, but the stored totals are reread and its contents rebuilt on
        // every call, so it always shows current figures.
        if (totalDataForm == null) {
            totalDataForm = new ItemListScreen();
            totalDataForm.setTitle3("Total data");

            totalDataForm.setLeftKey(clearCommand);
            totalDataForm.setLeftKey(Commands.backPrimary);
            totalDataForm.setLeftKey(MainController.homeLink);
            totalDataForm.setMenuStyle(this);
        }

        // Load from storages
        if (MainController.dataStore.read("Total uploaded") == null) {
            totalUploaded = 0;
        } else {
            // A missing key counts as zero; stored values are decimal strings written by
            // accumulateTotals or resetTrafficCounters.
            totalUploaded = Integer.parseInt(MainController.dataStore.read("Total uploaded"));
        }

        if (MainController.dataStore.read("Total downloaded") == null) {
            totalDownloaded = 0;
        } else {
            totalDownloaded = Integer.parseInt(MainController.dataStore.read("Total downloaded"));
        }

        fillTotalData();
        return totalDataForm;
    }

    /**
     * Needs totalDataForm to exist, so getTotalDataForm must run first. Totals across all sessions
     * are the stored total plus the current HttpRequest counter; for example, 1000 stored uploaded
     * bytes and 200 sent this session give "Sent: " followed by 1200 bytes formatted by
     * TextUtils.formatSize.
     */
    private void fillTotalData() {
        // Compute values
        String[] recentTotalsrow = new String[]{
            TextUtils.formatSize(totalUploaded + HttpRequest.countSent(-1, true)
            + totalDownloaded + HttpRequest.countReceived(-1, true), 2),
            TextUtils.formatSize(totalUploaded + HttpRequest.countSent(-1, true), 2),
            TextUtils.formatSize(totalDownloaded + HttpRequest.countReceived(-1, true), 2),
            TextUtils.formatSize(HttpRequest.countSent(-1, true)
            + HttpRequest.countReceived(-1, true), 2),
            TextUtils.formatSize(HttpRequest.countSent(-1, true), 2),
            TextUtils.formatSize(HttpRequest.countReceived(-1, true), 2)
        };

        // Same figures as rows 3 to 5 above; used when there is no record store.
        String[] sessionTotalsrow = new String[]{
            TextUtils.formatSize(HttpRequest.countSent(-1, true)
            + HttpRequest.countReceived(-1, true), 2),
            TextUtils.formatSize(HttpRequest.countSent(-1, true), 2),
            TextUtils.formatSize(HttpRequest.countReceived(-1, true), 2)
        };

        // Build UI
        totalDataForm.clear();
        // With a store, all six rows are shown; without one, only the three session rows are
        // shown.
        if (RecordStoreProbe.isRecordStoreAvailable()) {
            for (int i = 0; i < recentTotalsrow.length; i++) {
                // Before the first session row, a spacer, an image and more spacers are inserted
                // to split the all-session group from the session group.
                if (i == 3) {
                    totalDataForm.addItem(new ScreenItem(4, 4));
                    totalDataForm.addItem(ScreenItem.getInstance());
                    totalDataForm.addImage(IconFactory.getImage(24));
                    totalDataForm.addItem(ScreenItem.getInstance());
                    totalDataForm.addItem(new ScreenItem(4, 4));
                    totalDataForm.addItem(ScreenItem.getInstance());
                }
                // Puts a spacer between rows in the same group but not before a group's first row.
                if (i != 0 && i != 3) {
                    totalDataForm.addItem(new ScreenItem(3, 5));
                }
                totalDataForm.addItem(new TextItem(
                        new StringBuffer().append(totalLabels[i]).append(": ").append(recentTotalsrow[i]).toString(),
                        totalDataForm.getContentWidth()));
                totalDataForm.addItem(ScreenItem.getInstance());
            }
        } else {
            for (int i = 0; i < sessionTotalsrow.length; i++) {
                if (i != 0) {
                    totalDataForm.addItem(new ScreenItem(3, 5));
                }
                totalDataForm.addItem(new TextItem(
                        new StringBuffer().append(sessionLabels[i]).append(": ").append(sessionTotalsrow[i]).toString(),
                        totalDataForm.getContentWidth()));
                totalDataForm.addItem(ScreenItem.getInstance());
            }
        }
    }

    // Adds this session's traffic to the stored totals
    public static void accumulateTotals() {
        if (RecordStoreProbe.isRecordStoreAvailable()) {
            int up;

            // Uplink
            int upI;
            if (MainController.dataStore.read("Total uploaded") == null) {
                upI = 0;
            } else {
                upI = Integer.parseInt(MainController.dataStore.read("Total uploaded"));
            }
            up = upI;
            MainController.dataStore.save(String.valueOf(up + HttpRequest.countSent(-1, true)),
                    "Total uploaded");

            // Downlink
            int down;
            int downI;
            if (MainController.dataStore.read("Total downloaded") == null) {
                downI = 0;
            } else {
                downI = Integer.parseInt(MainController.dataStore.read("Total downloaded"));
            }
            down = downI;
            MainController.dataStore.save(String.valueOf(down + HttpRequest.countReceived(-1, true)),
                    "Total downloaded");
        }
    }

    //INFORMATION DISPLAY (“What is it?”)
    private ItemListScreen getInfoForm() {
        // Created on first use; every caller runs this before showInfo, which reads infoForm
        // directly.
        if (infoForm == null) {
            infoForm = new ItemListScreen();
            infoForm.setTitle3("Information");

            infoForm.setLeftKey(Commands.backPrimary);
            infoForm.setMenuStyle(this);
        }
        return infoForm;
    }

    /**
     * Replaces the form's contents without displaying it; callers set lastMenu and then show
     * infoForm.
     */
    private void showInfo(String info) {
        infoForm.clear();
        infoForm.addItem(new TextItem(info, infoForm.getContentWidth()));
        infoForm.addSeparator();
    }

    // MENU NAVIGATION
    private void openSetting(String xnd) {
        if (xnd.equalsIgnoreCase("Themes")) {
            midlet.getDisplay().setCurrent(getThemesMenu());
        } else if (xnd.equalsIgnoreCase("Privacy settings")) {
            midlet.settingsLoader.showScreen(mainMenu);
        } else if (xnd.equalsIgnoreCase("News & request options")) {
            midlet.tabList.options.settings.showScreen(mainMenu);
        } else if (xnd.equalsIgnoreCase("Alert settings")) {
            midlet.getDisplay().setCurrent(getAlertMenu(mainMenu));
        } else if (xnd.equalsIgnoreCase("Chat settings")) {
            midlet.getDisplay().setCurrent(getChatMenu(mainMenu));
        } else if (xnd.equalsIgnoreCase("Cancel auto login")) {
            // Tag 5501 brings the answer back to the matching branch in onAlert.
            AlertDialog.showConfirmDialog(this, "Info", "Are you sure you want to cancel Auto-Login?", 5501, 4);
        }
        // A separate if rather than an else-if, but the item texts differ, so at most one branch
        // runs.
        if (xnd.equalsIgnoreCase("Total data")) {
            midlet.getDisplay().setCurrent(getTotalDataForm());
        }
    }

    //  ALERT SETTINGS
    public final ItemListCanvas getAlertMenu(Displayable retVal) {
        if (alertMenu == null) {
            alertMenu = new ItemListCanvas();
            alertMenu.setTitle3("Alert settings");
            alertMenu.setMode(1);

            alertMenu.setLeftKey(saveCommand);
            alertMenu.setLeftKey(helpCommand);
            alertMenu.setLeftKey(Commands.backPrimary);
            alertMenu.setLeftKey(MainController.homeLink);

            alertMenu.addText(alertLabels[0], null); // sound
            alertMenu.addText(alertLabels[1], null); // vibration
            alertMenu.setMenuStyle(this);
            loadAlertMenuState();
        }

        settingsReturn = retVal;
        return alertMenu;
    }

    /**
     * Clears both checks first so that an absent key leaves every box unchecked. Index 0 is sound
     * and index 1 is vibration, and the stored value must have at least two fields.
     */
    private void loadAlertMenuState() {
        // Reset checks
        alertMenu.setChecked(false, 0);
        alertMenu.setChecked(false, 1);

        // Load
        if (MainController.dataStore.read("alertOption") != null) {
            String[] t = TextUtils.split(MainController.dataStore.read("alertOption"), "|");
            if (t[0].equalsIgnoreCase("1")) {
                alertMenu.setChecked(true, 0);
            }
            if (t[1].equalsIgnoreCase("1")) {
                alertMenu.setChecked(true, 1);
            }
        }
    }

    //  CHAT SETTINGS
    public final ItemListCanvas getChatMenu(Displayable retVal) {
        if (chatMenu == null) {
            chatMenu = new ItemListCanvas();
            chatMenu.setTitle3("Chat settings");
            chatMenu.setMode(1);

            chatMenu.setLeftKey(saveCommand);
            chatMenu.setLeftKey(helpCommand);
            chatMenu.setLeftKey(Commands.backPrimary);
            chatMenu.setLeftKey(MainController.homeLink);

            chatMenu.addText(soundAlertLabel, null);
            chatMenu.addText(vibrationLabel, null);
            chatMenu.addText(textAlertLabel, null);
            chatMenu.setMenuStyle(this);
            loadChatMenuState();
        }

        settingsReturn = retVal;
        return chatMenu;
    }

    /**
     * Same pattern as loadAlertMenuState for three flags: sound, vibration and text alert.
     */
    private void loadChatMenuState() {
        // Reset checks
        chatMenu.setChecked(false, 0);
        chatMenu.setChecked(false, 1);
        chatMenu.setChecked(false, 2);

        // Load
        if (MainController.dataStore.read("chat Alert Settings") != null) {
            String[] t = TextUtils.split(MainController.dataStore.read("chat Alert Settings"), "|");
            if (t[0].equalsIgnoreCase("1")) {
                chatMenu.setChecked(true, 0);
            }
            if (t[1].equalsIgnoreCase("1")) {
                chatMenu.setChecked(true, 1);
            }
            if (t[2].equalsIgnoreCase("1")) {
                chatMenu.setChecked(true, 2);
            }
        }
    }

    /**
     * Shown until the background theme thread makes themesMenu current. The text is centred
     * vertically by boldLargeFont's height but drawn in defaultFont, and anchor 0 is treated as
     * TOP|LEFT.
     */
    private void showThemeChanging() {
        Canvas splash = new Canvas() {
            public final void paint(Graphics g) {
                setFullScreenMode(true);
                int w = getWidth();
                int h = getHeight();
                g.setColor(ColorThemes.panelColor);
                g.fillRect(0, 0, w, h);
                g.setFont(StartupCanvas.defaultFont);
                g.setColor(ColorThemes.titleColor);
                g.drawString("Changing theme...", 5, (h - StartupCanvas.boldLargeFont.getHeight()) / 2, 0);
            }
        };
        MainController.display.setCurrent(splash);
    }

    //COMMAND HANDLER
    public final void commandAction2(CommandButton c, Displayable d) {
        if (c == MainController.homeLink) {
            midlet.showPage();
            return;
        }

        if (d == mainMenu) {
            if (c == ItemListCanvas.SOFT_LEFT || c == ItemListCanvas.SOFT_BACK) {
                // SOFT_LEFT and SOFT_BACK both open the highlighted entry.
                openSetting(mainMenu.getItemText(mainMenu.getSelectedIndex()));
                return;
            }

            if (c == helpCommand) {
                String selected = mainMenu.getItemText(mainMenu.getSelectedIndex());
                getInfoForm();
                // Help text is chosen by item prefix; "Cancel auto login" matches none and gets
                // the default text.
                if (selected.startsWith("Alert")) {
                    showInfo("When a new notification comes to you the system will alert you. You can set your alert type by choosing any option from alert setting which you want. There are different types of options such as sound or vibration, so you can set your choice");
                } else if (selected.startsWith("Themes")) {
                    showInfo("The Grid themes are customizable. Just select a theme from the list, press enter and you will have your desired one set.");
                } else if (selected.startsWith("Privacy")) {
                    showInfo(" Select friends from your contact list who can able to see your location.");
                } else if (selected.startsWith("News")) {
                    showInfo("In TheGRID, you can get alert for any perticular event. You have to choose events in Selective alerts and you will be alerted for these events.");
                } else if (selected.startsWith("Total")) {
                    showInfo(" Here you can get description of byte used through this application. At first, the amount of total bytes sent/received through this application for all sessions will be shown. After this, the amount of bytes used will be shown for present session of TheGRID.");
                } else if (selected.startsWith("Chat")) {
                    showInfo("To change chat settings. You can choose sound, vibration and text alert.");
                } else {
                    showInfo("No Description found.");
                }
                lastMenu = mainMenu;
                midlet.getDisplay().setCurrent(infoForm);
                return;
            }

            if (c == HelpForm.menuCommand) {
                midlet.loginForm.showForm(5001, mainMenu);
                return;
            }

            // Returns to the screen given to showSettings.
            if (c == Commands.backPrimary || c == BaseScreen.SOFT_MIDDLE) {
                MainController.display.setCurrent(parentScreen);
                return;
            }

        } else if (d == totalDataForm) {
            if (c == Commands.backPrimary || c == BaseScreen.SOFT_MIDDLE) {
                MainController.display.setCurrent(mainMenu);
                return;
            }

            if (c == clearCommand) {
                AlertDialog.showConfirmDialog(this, "Warning",
                        "Are you sure to clear all information?", 10001, 4);
                return;
            }
        } else if (d == themesMenu) {
            if (c == ItemListCanvas.SOFT_LEFT || c == ItemListCanvas.SOFT_BACK || c == applyCommand) {
                // The lowercased selection is compared case-insensitively with the trimmed stored
                // name, so "grid base" equals a stored "Grid base". If no name is stored, any
                // selection is applied.
                String selectedTheme = themesMenu.getItemText(themesMenu.getSelectedIndex()).trim().toLowerCase();
                if (MainController.dataStore.read("themeName") == null
                        || !selectedTheme.equalsIgnoreCase(MainController.dataStore.read("themeName").trim())) {
                    // The splash is shown before the worker thread starts, so it stays on screen
                    // while the theme loads.
                    showThemeChanging();
                    applyThemeInBackground();
                } else {
                    AlertDialog.showMessage("Warning", " This theme is already set.", null, 4);
                }
                return;
            } else if (c == Commands.backPrimary || c == BaseScreen.SOFT_MIDDLE) {
                MainController.display.setCurrent(mainMenu);
                return;
            }
        } else if (d == alertMenu) {
            handleAlertCommand(c);
            return;
        } else if (d == chatMenu) {
            handleChatCommand(c);
            return;
        } else if (d == infoForm && (c == Commands.backPrimary || c == BaseScreen.SOFT_MIDDLE)) {
            midlet.getDisplay().setCurrent(lastMenu);
        }
    }

    // ALERT DIALOG RESPONSES
    public final void onAlert(int tag, int aVal) {
        if (tag == 5501) {
            if (aVal == 2000) {
                MainController.dataStore.save("no", "autoLogin");
                midlet.settingsLoader.reset();
                // Rebuilds the menu without "Cancel auto login", since auto-login is now off.
                mainMenu.clear();
                mainMenu.addText("Themes", null);
                mainMenu.addText("Privacy settings", null);
                mainMenu.addText("News & request options", null);
                mainMenu.addText("Alert settings", null);
                mainMenu.addText("Chat settings", null);
                mainMenu.addText("Total data", null);
                AlertDialog.showMessage("Info", "Auto login has been cancelled.", mainMenu, 4);
            } else {
                MainController.display.setCurrent(mainMenu);
            }
        }

        // Zeroes both the stored and the session counters, then refills the form; either answer
        // returns to the totals screen.
        if (tag == 10001) {
            if (aVal == 2000) {
                resetTrafficCounters();
                fillTotalData();
            }
            midlet.getDisplay().setCurrent(totalDataForm);
            return;
        }

       
        // Tag 5501 has no return above, so it also reaches here, as does every other tag.
        midlet.navigator.handleKey(tag);
    }

    // Applies the selected theme on a background thread
    private void applyThemeInBackground() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                String selected = themesMenu
                        .getItemText(themesMenu.getSelectedIndex())
                        .trim()
                        .toLowerCase();
                MainController.dataStore.save(selected, "themeName");
                StartupCanvas.applyTheme(selected);
                MainController.display.setCurrent(themesMenu);
            }
        });
        thread.start();
    }

    // ALERT COMMANDS
    private void handleAlertCommand(CommandButton c) {
        if (c == saveCommand) {
            String[] selTexts = TextUtils.split(alertMenu.getCheckedTexts(), "|");
            pendingAlertOption = "";
            for (int idx = 0; idx < alertLabels.length; idx++) {
                boolean isCheck = false;
                for (int j = 0; j < selTexts.length; j++) {
                    if (alertLabels[idx].equalsIgnoreCase(selTexts[j])) {
                        isCheck = true;
                    }
                }

                if (isCheck) {
                    // The first flag is written without a leading pipe, and each later flag adds
                    // "|" before its digit.
                    if (pendingAlertOption.equalsIgnoreCase("")) {
                        pendingAlertOption = new StringBuffer().append(pendingAlertOption).append("1").toString();
                    } else {
                        pendingAlertOption = new StringBuffer().append(pendingAlertOption).append("|1").toString();
                    }
                } else {
                    if (pendingAlertOption.equalsIgnoreCase("")) {
                        pendingAlertOption = new StringBuffer().append(pendingAlertOption).append("0").toString();
                    } else {
                        pendingAlertOption = new StringBuffer().append(pendingAlertOption).append("|0").toString();
                    }
                }
            }

            MainController.dataStore.save(pendingAlertOption, "alertOption");

            AlertDialog.showMessage("Sucess", "Settings are saved successfully", settingsReturn, 4);
            return;
        }

        if (c == helpCommand) {
            String alrt = alertMenu.getItemText(alertMenu.getSelectedIndex());
            getInfoForm();
            if (alrt.equalsIgnoreCase(soundAlertLabel)) {
                showInfo("If you set sound alert for your application then When a new notification comes to you for any of the occurences, a sound will play automatically by the system");
            } else if (alrt.equalsIgnoreCase(vibrationLabel)) {
                showInfo("If you set vibration alert for your application then When a new notification comes to you for any of the occurences, your phone set will vibrate automatically by the system");
            }
            lastMenu = alertMenu;
            midlet.getDisplay().setCurrent(infoForm);
            return;
        }
        if (c == Commands.backPrimary || c == BaseScreen.SOFT_MIDDLE) {
            // Revert UI to stored state and go back
            loadAlertMenuState();
            midlet.getDisplay().setCurrent(settingsReturn);
        }
    }

    //  CHAT COMMANDS 
    private void handleChatCommand(CommandButton c) {
        if (c == saveCommand) {
            String[] selTexts = TextUtils.split(chatMenu.getCheckedTexts(), "|");
            pendingChatOption = "";
            for (int idx = 0; idx < chatAlertLabels.length; idx++) {
                boolean isCheck = false;
                for (int j = 0; j < selTexts.length; j++) {
                    if (chatAlertLabels[idx].equalsIgnoreCase(selTexts[j])) {
                        isCheck = true;
                    }
                }

                if (isCheck) {
                    if (pendingChatOption.equalsIgnoreCase("")) {
                        pendingChatOption = new StringBuffer().append(pendingChatOption).append("1").toString();
                    } else {
                        pendingChatOption = new StringBuffer().append(pendingChatOption).append("|1").toString();
                    }
                } else {
                    if (pendingChatOption.equalsIgnoreCase("")) {
                        pendingChatOption = new StringBuffer().append(pendingChatOption).append("0").toString();
                    } else {
                        pendingChatOption = new StringBuffer().append(pendingChatOption).append("|0").toString();
                    }
                }
            }

            MainController.dataStore.save(pendingChatOption, "chat Alert Settings");

            AlertDialog.showMessage("Sucess", "Settings are saved successfully", settingsReturn, 4);
            return;
        }

        if (c == helpCommand) {
            String alert = chatMenu.getItemText(chatMenu.getSelectedIndex());
            getInfoForm();
            if (alert.equalsIgnoreCase(soundAlertLabel)) {
                showInfo("This set sound alert when a new chat message comes from any friend");
            } else if (alert.equalsIgnoreCase(vibrationLabel)) {
                showInfo("This set vibration alert when a new chat message comes from any friend");
            } else if (alert.equalsIgnoreCase(textAlertLabel)) {
                showInfo("This set text alert when a new chat message comes from any friend");
            }
            lastMenu = chatMenu;
            midlet.getDisplay().setCurrent(infoForm);
            return;
        }
        if (c == Commands.backPrimary || c == BaseScreen.SOFT_MIDDLE) {
            loadChatMenuState();
            midlet.getDisplay().setCurrent(settingsReturn);
        }
    }

    // RESET COUNTERS (TOTAL DATA)
    private void resetTrafficCounters() {
        totalUploaded = 0;
        totalDownloaded = 0;
        HttpRequest.bytesSent = 0;
        HttpRequest.bytesReceived = 0L;
        MainController.dataStore.save(String.valueOf(totalUploaded), "Total uploaded");
        MainController.dataStore.save(String.valueOf(totalDownloaded), "Total downloaded");
    }

    //VIBRATION + SOUND ALERTS
    public final void alertNotification(String str) {
        if (MainController.dataStore.read(str) != null) {
            String info = MainController.dataStore.read(str).toString();
            String[] split = TextUtils.split(info, "|");
            if (split[1].equalsIgnoreCase("1")) {
                MainController.display.vibrate(500);
            }
            if (split[0].equalsIgnoreCase("1")) {
                AlertTone tone = new AlertTone(this);
                tone.playAlertTone();
            }
        }
    }

    /**
     * Check if text-alert for chat is enabled (static helper).
     */
    public static boolean isChatTextAlertOn() {
        if (MainController.dataStore.read("chat Alert Settings") != null) {
            String info = MainController.dataStore.read("chat Alert Settings");
            String[] split = TextUtils.split(info, "|");
            return split[2].equalsIgnoreCase("1");
        }
        return false;
    }

    /**
     * Rebuilds the entries of the main preferences menu.
     */
    public final void resetMenus() {
        getMainMenu().clear();
        mainMenu.addText("Themes", null);
        mainMenu.addText("Privacy settings", null);
        mainMenu.addText("News & request options", null);
        mainMenu.addText("Alert settings", null);
        mainMenu.addText("Chat settings", null);
        mainMenu.addText("Total data", null);
    }

    /**
     * Returns null until the themes menu has first been opened.
     */
    public static ItemListCanvas themesMenuOf(SettingsScreen _settingsscreen){
        return _settingsscreen.themesMenu; 
    }
}
