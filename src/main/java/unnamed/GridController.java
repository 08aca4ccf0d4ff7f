package unnamed;

import cnb.main.TheGRID;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Central controller: holds the static instance and settings table that other classes reach,
 * builds the screens, and routes network replies and dialog answers. Built once per MIDlet run;
 * destroy clears instance again.
 */
public final class GridController implements ScreenHost, ResponseListener, DisplayCallback, ItemListener {

    /**
     * Source of app properties and platformRequest; destroy ends with its notifyDestroyed.
     */
    private TheGRID midlet;

    private static SmileyTable bootstrap;
    private ChatController contactCache;
    /**
     * Shared by every instance. loadDefaults seeds it and the server's settings list overwrites or
     * adds keys.
     */
    private static Hashtable settings;

    public static Display display;

    private String updateUrl = null;
    private static Displayable returnScreen;

    private String settingsPayload;
    /**
     * Each onResponse sets this before dispatching, since the handlers read it rather than the
     * byte array.
     */
    private String responseBuffer = "";
    private String[] responseFields;

    public HelpController eventRouter;

    public SettingsMenu persistentStorage;
    public ProfileScreen menuBuilder;
    public MapScreen chatScreen;
    public HomeScreen homeNavigator;
    private LocationUpdater settingsView;
    private LocationResponder alertsView;
    private SearchScreen mapView;
    private BlipSearchScreen inboxView;
    public FriendManager tabsScreen;
    private AreaGuideController contactsScreen;

    private boolean receivedError = false;
    public FriendList chatManager;
    private String splashAction = null;

    public static KeyValueStore memoryCache;
    public BlipController mainScreen;
    public LoginManager loginManager;
    public static GridController instance;

    public static final TextButton homeCommand = new TextButton("Home", 8, 0);
    public MenuController stateObserver = new MenuController(this);
    public InviteController desktopCreator = new InviteController(this);
    public static String sessionId;
    public FriendsMenu session = null;
    public String servletUrl;
    public final String midletVersion;
    public String theme;
    public String layoutName;

    public ContentSearchScreen notificationManager;
    public static String appTitle = "Grid base";
    public GroupManagerScreen contactsView;
    public GridSetupWizard notifier = null;
    public ListItem locationSettings;
    public static String jabberResource;
    public boolean splashImageShown = false;
    private boolean splashFinished = false;
    private Form2 splashScreen = null;
    private ImageBox splashImage;
    private TextButton skipCommand;
    public Displayable pendingScreen = null;

    public GridController(TheGRID midlet, Display display) {
        // Set first because several constructors below are passed instance rather than this.
        instance = this;
        this.midlet = midlet;
        GridController.display = display;

        Fonts.start(display);
        this.session = new FriendsMenu(instance);
        this.chatManager = new FriendList(this);
        this.notifier = new GridSetupWizard(instance);
        memoryCache = new KeyValueStore();
        settings = new Hashtable();
        this.loginManager = new LoginManager(this);
        // Used as a plain prefix in loadSettings, so the property must be present and end where
        // the request path begins; StringBuffer rejects a null start value.
        this.servletUrl = getAppProperty("GRIDSERVLET");
        this.midletVersion = getAppProperty("MIDlet-Version");
        menuBuilder = new ProfileScreen(this);
        this.locationSettings = new ListItem();
        this.homeNavigator = new HomeScreen(this);
        this.persistentStorage = new SettingsMenu(this);
        persistentStorage.checkVersion();
        appTitle = SettingsMenu.getThemeName();
        contactsView = new GroupManagerScreen(this);
        notificationManager = new ContentSearchScreen(this);
        Fonts.showStatus(appTitle);

        // Null when the property is absent, as MIDlet.getAppProperty returns null for undefined
        // keys.
        jabberResource = getAppProperty("JABBERRESOURCENAME");
    }

    public final ChatController getContactCache() {
        if (contactCache == null) {
            contactCache = new ChatController(instance);
        }
        return contactCache;
    }

    /**
     * The next getContactCache call builds a fresh ChatController.
     */
    private void clearContactCache() {
        contactCache = null;
    }

    public String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public boolean openUrl(String url) throws ConnectionNotFoundException {
        return midlet.platformRequest(url);
    }

    /**
     * loadSettings goes last so the screens and contact cache exist before the settings reply
     * arrives.
     */
    public void startSession() {
        BlinkCanvas.blinkEnabled = false;
        mainScreen = new BlipController(this, servletUrl);
        eventRouter = new HelpController(this);
        instance.getContactCache();
        loadSettings();
        AlertBox.defaultScreen = session.getFriendsMenu();
    }

    /**
     * Sums, over all chat sessions, the milliseconds since each was last updated and joins every
     * history entry with a trailing "|". With two tabs idle 3000 ms and 2000 ms the URL ends in
     * totalTabSession=5000&noOfTabs=2.
     */
    private void logOff() {
        StatusBar.showWait("Logging off...");
        int sessionCount = 0;
        String payload = "";
        long duration = 0;
        if (instance.getContactCache().state.chatTabs != null) {
            int total = instance.getContactCache().state.chatTabs.items.size();
            for (int i = 0; i < total; i++) {
                Session session = (Session) instance.getContactCache().state.chatTabs.items.elementAt(i);
                if (session.history.size() > 0) {
                    for (int j = 0; j < session.history.size(); j++) {
                        payload = payload.concat((String) session.history.elementAt(j)).concat("|");
                    }
                }
                sessionCount++;
                long elapsed = System.currentTimeMillis() - session.lastUpdated;
                duration += elapsed;
            }
        }

        // Needs CHAT_SERVER_URL from the server, since getSetting fails on missing keys.
        logoffUrl = getSetting("CHAT_SERVER_URL").concat("?").concat("sessionid=").concat(sessionId).concat(
                "&").concat("command").concat("=logoff").concat("&totalTabSession=").concat(
                Long.toString(duration)).concat("&noOfTabs=").concat(Integer.toString(sessionCount));

        // With history to report and the unread alert on, the logoff request is sent only once the
        // markunread upload replies (id 22 in onResponse). Otherwise it goes out at once.
        if (!payload.equals("") && NotificationsController.isSelectiveAlertEnabled(11)) {
            String u = getSetting("CHAT_SERVER_URL").concat("?").concat("sessionid=").concat(
                    sessionId).concat("&").concat("command").concat("=markunread");
            UploadManager manager = new UploadManager();
            byte[] content = payload.getBytes();
            manager.upload(u, content, 0, content.length, this, null, 22);
        } else {
            sendLogoff();
        }
    }

    /**
     * Transfer totals are saved and the pending request cancelled before logging off.
     * notifyDestroyed comes last, after sendLogoff's 4 second wait when it runs here.
     */
    public void destroy() {
        SettingsMenu.addTransferTotals();
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        if (sessionId != null) {
            logOff();
        }
        // sendLogoff clears sessionId once the logoff is out, also when it follows the markunread reply.
        while (sessionId != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        clearContactCache();
        if (instance != null) {
            // After this, static callers that use instance throw NullPointerException.
            instance = null;
        }
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
        midlet.notifyDestroyed();
    }

    public Display getDisplay() {
        return Display.getDisplay(midlet);
    }
    public boolean finished = false;
    public boolean closing = false;

    /**
     * destroyApp runs on its own thread so the calling UI callback returns first. If the thread
     * cannot be started it runs on the caller.
     */
    public void exitApp() {

        StatusBar.showWait("Closing tasks...");

        try {
            Runnable a = new Runnable() {

                public void run() {
                    midlet.destroyApp(false);
                }
            };
            Thread thread = new Thread(a);
            thread.start();
        } catch (Exception ex) {
            midlet.destroyApp(false);
        }
    }
    public PollTask pendingRequest;

    /**
     * Blocks the calling thread for 5 seconds so the alert stays visible before the exit. Any
     * exception, including an interrupt, is ignored.
     */
    public void showError(String details) {
        try {
            if (pendingRequest != null) {
                pendingRequest.cancel();
            }

            AlertBox.showWithTitle("Error", details, null, 4);
            Thread.sleep(5000);
        } catch (Exception ex) {
        }
        sessionId = null;
        tabsScreen = null;
        exitApp();
    }

    /**
     * Throws NullPointerException for a key that neither loadDefaults nor the server supplied.
     */
    public static String getSetting(String key) {
        return settings.get(key).toString();
    }

    private static void putSetting(String key, String string) {
        settings.put(key, string);
    }

    /**
     * Null unless the screen is a BaseCanvas.
     */
    public static DisplayCallback getScreenOwner(Displayable displayable) {
        DisplayCallback owner = null;
        if (displayable instanceof BaseCanvas) {
            owner = ((BaseCanvas) displayable).listener;
        }
        return owner;
    }

    /**
     * The splash is built first because its size goes into the request. Defaults are set before
     * sending so getSetting works on those keys before the reply. Request id 1289 routes the reply
     * to handleSettingsResponse.
     */
    private void loadSettings() {
        StatusBar.showWait("Loading settings");
        createSplashScreen();
        theme = "Default";
        layoutName = "Default";
        loadDefaults();

        StringBuffer buf = new StringBuffer(servletUrl);
        buf = buf.append("getInitialInfo?context=Splash");
        buf = buf.append("&width=");
        buf = buf.append(Integer.toString(splashScreen.getScreenWidth()));
        buf = buf.append("&height=");
        // Title height is added because the splash hides its title, so the image covers that area
        // too.
        buf = buf.append(Integer.toString((splashScreen.getScreenHeight() + ((BaseCanvas) splashScreen).titleHeight)));
        String serverInfoUrl = buf.toString();
        NetworkTask task = new NetworkTask(this, getLoginScreen(), serverInfoUrl, 1289, 102);
        StatusBar.showWait("Loading settings");
        task.showAlert = false;
        task.submit();
    }

    private static void loadDefaults() {
        putSetting("COMPETITION_MESSAGE", "No message available");
        putSetting("PRIVATE_SMS_MAX_LENGTH", "50");
        putSetting("STATUS_MESSAGE_MAX_LENGTH", "160");
        putSetting("MAXIMUM_REFERRAL_COUNT", "5");
        putSetting("MARBIL_MAP_ANALYTICS_URL", "NULL");
        putSetting("UNSUBSCRIBE_URL", "http://help.example/FAQ/?p=206");
        putSetting("COMMERCIAL_BLIP_SERVER", "NULL");
        putSetting("COMMERCIAL_BLIPS_DOWNLOAD_BASE_URL", "NULL");
        putSetting("COMMERCIAL_BLIPS_RELATIVE_DOWNLOAD_URL", "NULL");
        putSetting("EXTENSION_OF_THUMBNAIL", "jpg");
    }

    public static SmileyTable getBootstrap() {
        if (bootstrap == null) {
            bootstrap = new SmileyTable();
        }
        return bootstrap;
    }

    /**
     * Skips a counted block of length-prefixed records and returns the index after it.
     */
    public static int skipRecords(int start, String[] records) {
        // Example: records ["2", _, "1", _, _, "0"] from 0. Count 2, first length at 2 is 1, index
        // 3. Second length at 5 is 0, index 5. Returns 6. A non-numeric field throws
        // NumberFormatException.
        int index = start;
        int count = Integer.parseInt(records[index]);
        for (int i = 0; i < count; i++) {
            index += 2;
            int length = Integer.parseInt(records[index]);
            index += length;
        }
        index++;
        return index;
    }

    public final FriendManager getTabsScreen() {
        if (tabsScreen == null) {
            tabsScreen = new FriendManager(this);
        }
        return tabsScreen;
    }

    /**
     * Fields split on "|". config[1] "YES" with config[2] equal to midletVersion opens login.
     * "YES" with another version offers update 7002, whose other answer opens login. Anything else
     * offers update 7003, whose other answer exits. config[4], when present, replaces the message.
     */
    private void handleVersionCheck() {
        String[] config = TextUtil.split(settingsPayload, "|");
        if (config.length > 3) {
            if (config[1].equalsIgnoreCase("YES")) {
                if (config[2].equalsIgnoreCase(midletVersion)) {
                    loginManager.open();
                } else {
                    updateUrl = config[3];
                    String message = "A new version of The Grid is available, with a lot more features! Do you want to update it now?".concat(
                            config[2]).concat("?");
                    if (config.length > 4) {
                        message = config[4];
                    }
                    AlertBox.showYesNo(this, "New Version", message, 7002, 4);
                }
            } else {
                updateUrl = config[3];
                String message = "Your Grid version is too old, do you want to download the new version?".concat(
                        config[2]).concat("?");
                if (config.length > 4) {
                    message = config[4];
                }
                AlertBox.showYesNo(this, "New version", message, 7003, 4);
            }
            // Cleared only on the accepted path; with three fields or fewer the payload is kept
            // and a retry is offered.
            settingsPayload = null;
        } else {
            AlertBox.showYesNo(this, "Error", "The Grid server was not available right now. Try again?",
                    16008, 4);
        }
    }

    /**
     * platformRequest returning true means the request runs only after the MIDlet exits, so the
     * screen is kept for dialog 912 to return to if the user stays.
     */
    public static void openOrFallback(Displayable screen, String url) {
        String errorMsg;
        try {
            if (instance.openUrl(url)) {
                returnScreen = screen;
                AlertBox.showYesNo(instance, "Info",
                        "Sorry! Your phone cannot handle the request at the moment. When you exit from Grid it will take you to the wap site. Do you want to exit now?",
                        912, 4);
            } else {
                ScreenManager.getInstance().show(getScreenOwner(screen), screen);
            }
        } catch (ConnectionNotFoundException ex) {
            errorMsg = "Sorry, your handset does not support this feature please type ".concat(url).concat(
                    " in your browser to use this feature");
            AlertBox.showWithTitle("Error", errorMsg, screen, 4);
        }
    }

    public MapScreen getChatScreen() {
        if (chatScreen == null) {
            chatScreen = new MapScreen(this);
        }
        return chatScreen;
    }

    public final AreaGuideController getContactsScreen() {
        if (contactsScreen == null) {
            contactsScreen = new AreaGuideController(this);
        }
        return contactsScreen;
    }

    public final Displayable getHomeDisplayable() {
        ScreenManager.getInstance().clear();
        return homeNavigator.getForm();
    }

    public void resetHome() {
        homeNavigator.show();
        ScreenManager.getInstance().clear();
    }

    public void showScreen(TextButton command, Displayable current) {

        if (current == this.splashScreen && command == skipCommand) {
            onSplashFinished();
        }
    }

    /**
     * The body is first read as text so an error reply is not decoded as an image.
     */
    private void parseSimpleResponse(byte[] data) {

        responseFields = TextUtil.split(responseBuffer, "|");
        receivedError = responseBuffer.startsWith("ERROR") || responseFields[0].equalsIgnoreCase("ERROR");
        if (!receivedError) {
            showSplashImage(data);
        }
        responseFields = null;
        responseBuffer = null;
    }

    /**
     * Reply fields split on "~": [0] status, [1] version info for handleVersionCheck, [2]
     * "x|count|key|value|...", [3] splash info with "YES" at [1], image URL at [2] and click
     * action at [4].
     */
    private void handleSettingsResponse() {
        responseFields = TextUtil.split(responseBuffer, "~");
         if (responseBuffer.startsWith("ERROR") || responseFields[0].equalsIgnoreCase("ERROR")) {
            receivedError = true;
            AlertBox.showYesNo(this, "Error",
                    "We were unable to load your settings. Please check your network connection. Try again?",
                    16008, 4);
            responseFields = null;
            responseBuffer = null;
            return;
        }
        receivedError = false;
        try {
            // Must be stored before handleVersionCheck, which reads it.
            settingsPayload = responseFields[1];
            String settingsText = responseFields[2];
            if (!settingsText.equals("")) {
                String[] keyValues = TextUtil.split(responseFields[2], "|");
                int count = Integer.parseInt(keyValues[1]);
                // An empty settings list counts as a failed load.
                if (count == 0) {
                    AlertBox.showYesNo(this, "Error",
                            "We were unable to load your settings. Please check your network connection. Try again?",
                            16008, 4);
                } else {
                    // Pairs start at index 2. With count 2, i takes 2 and 4, reading pairs (2,3)
                    // and (4,5).
                    for (int i = 2; i <= (2 * (count)) + 1; i = i + 2) {
                        settings.put(keyValues[i], keyValues[i + 1]);
                    }
                    // These keys must come from the server. A missing or non-numeric value throws,
                    // and the catch below offers a retry.
                    locationSettings.domain = getSetting("XMPP_HOST");
                    locationSettings.defaultLongitude = Double.parseDouble(getSetting("DEFAULT_LONGITUDE"));
                    locationSettings.defaultLatitude = Double.parseDouble(getSetting("DEFAULT_LATITUDE"));
                    handleVersionCheck();
                    String listParams;
                    String[] entryParts;
                    if (!responseFields[3].equals("")) {
                        entryParts = TextUtil.split(responseFields[3], "|");
                        if (entryParts[1].equalsIgnoreCase("YES")) {
                            if (entryParts.length >= 4) {
                                splashAction = entryParts.length > 4 ? entryParts[4] : null;
                                listParams = entryParts[2];
                                // Request id 16006 sends the image bytes to parseSimpleResponse.
                                NetworkTask imageDownload = new NetworkTask(this, splashScreen, listParams, 16006, 101);
                                imageDownload.showAlert = false;
                                imageDownload.submit();
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            AlertBox.showYesNo(this, "Error",
                    "We were unable to load your settings. Please check your network connection. Try again?",
                    16008, 4);
        }
        responseFields = null;
        responseBuffer = null;
    }

    /**
     * Replies with other request ids are ignored.
     */
    public void onResponse(Displayable screen, byte[] body, int requestId, int rc, Object data) {

        responseBuffer = new String(body);
        switch (requestId) {
            case 16006:
                parseSimpleResponse(body);
                break;
            case 1289:
                handleSettingsResponse();
                break;
            case 22:
                sendLogoff();
                break;
        }
    }

    private void sendLogoff() {
        NetworkTask cmd;
        Displayable dsp;
        // The status overlay is never used as the task's screen; null is passed instead.
        dsp = display.getCurrent() != StatusBar.instance ? display.getCurrent()
                : null;
        cmd = new NetworkTask(this, dsp, logoffUrl, 24, 102);
        cmd.showAlert = false;
        Thread t = new Thread(cmd);
        t.start();
        try {
            // Holds the caller 4 seconds so the logoff request can go out before the app
            // continues, for example into notifyDestroyed.
            Thread.sleep(4000);
        } catch (InterruptedException ex) {
        }
        GridController.sessionId = null;
    }
    public String logoffUrl = "";

    /**
     * Builds the splash once; clearSplash resets it so the next call builds a new one. Both menu
     * and listener are this, so Skip reaches showScreen and getScreenOwner returns this
     * controller.
     */
    private Form2 createSplashScreen() {
        Form2 form;
        TextButton command;
        if (splashScreen == null) {
            form = splashScreen = new Form2();
            form.title = null;
            form.setTitle((String) null);
            command = skipCommand = new TextButton("Skip", 2, 10);
            form.addCommand(command);

            form.setListener(this);
            ((BaseCanvas)form).menu = this;
            ((BaseCanvas)form).listener = this;
        }

        return splashScreen;
    }

    public void showSplash() {
        ScreenManager.getInstance().show(((BaseCanvas) splashScreen).listener, splashScreen);
    }

    private void showSplashImage(byte[] data) {
        try {
            int width = splashScreen.getScreenWidth();
            int height = splashScreen.getScreenHeight() + ((BaseCanvas) splashScreen).titleHeight;
            Image image = Image.createImage(data, 0, data.length);
            image = ImageUtil.fitImage(image, width, height);
            ImageBox box = new ImageBox(image, width, (short) 100, 1);
            splashImage = box;
            box.focusable = true;
            splashScreen.setTitleHeight((splashScreen.getScreenHeight() - image.getHeight()) / 2);
            splashScreen.updateLayout();
            splashScreen.addItem(box);
            // Left false when decoding or scaling fails, as the exception is ignored.
            splashImageShown = true;

        } catch (Exception ex) {
        }
    }

    /**
     * Synchronized because both the timer thread and the Skip command call it. A screen queued in
     * pendingScreen takes precedence over the home screen.
     */
    private synchronized void onSplashFinished() {
        Displayable displayable;
        try {
            splashFinished = true;
            if (pendingScreen != null) {
                displayable = this.pendingScreen;
                ScreenManager.getInstance().show(getScreenOwner(displayable), displayable);
            } else {
                HomeScreen home = instance.homeNavigator;
                home.showScreen(home.friendsCommand, home.getForm());
            }
        } catch (Exception ex) {
        }
    }

    public final void startSplashTimer() {
        Runnable timer = new Runnable() {

            public void run() {
                try {
                    // Value in milliseconds. loadDefaults does not seed this key, so without a
                    // server value getSetting throws and the catch ends the splash at once.
                    Thread.sleep(Long.parseLong(GridController.getSetting("MARBIL_SPLASH_TIMEOUT")));
                    if (!splashFinished) {
                        onSplashFinished();
                    }
                } catch (Exception ex) {
                    onSplashFinished();
                }
            }
        };
        new Thread(timer).start();
    }

    public LocationResponder getAlertsView() {
        if (alertsView == null) {
            alertsView = new LocationResponder(this);
        }
        return alertsView;
    }

    public SearchScreen getMapView() {
        if (mapView == null) {
            mapView = new SearchScreen(this);
        }
        return mapView;
    }

    public BlipSearchScreen getInboxView() {
        if (inboxView == null) {
            inboxView = new BlipSearchScreen(this);
        }
        return inboxView;
    }

    public LocationUpdater getSettingsView() {
        if (settingsView == null) {
            settingsView = new LocationUpdater(this);
        }
        return settingsView;
    }

    private Form2 getLoginScreen() {
        return loginManager.getLoginForm();
    }

    /**
     * Stores the location name the callers pass on locationSettings; the static sessionId is not
     * touched.
     */
    public void setSessionId(String sessionId) {
        this.locationSettings.location = sessionId;
        instance.homeNavigator.refreshAll();
    }

    public void setTheme(String theme) {
        // A null theme is ignored. The stored themeName must be non-null for the comparison.
        if ((theme != null) && (!locationSettings.themeName.equalsIgnoreCase(theme))) {
            locationSettings.themeName = theme;
        }
    }

    /**
     * Dialog answers, keyed by the dialog id given to AlertBox and the action chosen. 2000 and
     * 2001 are the two choices; for dialog 912 any action other than 2001 exits.
     */
    public void onSizeChanged(int type, int action) {

        if (type == 16008) {
            if (action == 2000) {
                loadSettings();
            } else if (action == 2001) {
                exitApp();
            }
        } else if (type == 7003) {
            if (action == 2000) {
                try {
                    instance.openUrl(updateUrl);
                } catch (Exception ex) {
                    String message = "Sorry, your handset does not support this feature please type ".concat(
                            updateUrl).concat(" in your browser to use this feature");
                    AlertBox.showChoice(this, "Error", message, 1000, 4);
                }
            } else if (action == 2001) {
                exitApp();
            }
        } else if (type == 7002) {
            if (action == 2000) {
                try {
                    instance.openUrl(updateUrl);
                } catch (Exception ex) {
                    String message = "Sorry, your handset does not support this feature please type ".concat(
                            updateUrl).concat(" in your browser to use this feature");
                    AlertBox.showWithTitle("Error", message, getLoginScreen(),
                            4);
                }
            } else if (action == 2001) {
                loginManager.open();
            }
        } else if (type == 912) {
            if (action == 2001) {
                ScreenManager.getInstance().show(getScreenOwner(returnScreen), returnScreen);
            } else {
                exitApp();
            }
        } else if (type == 1000) {
            exitApp();
        }
    }

    private void clearSplash() {
        skipCommand = null;
        splashScreen = null;
    }

    /**
     * Drops the splash references when that screen is passed, letting createSplashScreen build a
     * new one.
     */
    public void displayed(Displayable current) {
        if (current == splashScreen) {
            clearSplash();
        }
    }

    public void onItemChanged(LayoutItem item) {
        if (item == splashImage) {
            // "NULL" is the same no-value marker loadDefaults uses for URLs.
            if ((splashAction != null) && !splashAction.equals("") && (!splashAction.equalsIgnoreCase("NULL"))) {
                openOrFallback(splashScreen, splashAction);
            }
        }
    }

}
