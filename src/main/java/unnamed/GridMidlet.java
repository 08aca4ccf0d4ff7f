/*
 * Central controller of the MIDlet. The constructor wires up the shared controllers and static
 * state, and start2 builds the menu and asks the Grid servlet for the initial settings. onResponse
 * routes each HTTP reply by its type number to handlers that fill the settings table, check the
 * version and may fetch a splash image. Settings live in a static Hashtable that initDefaults
 * seeds and server pairs overwrite, read through getSetting. Dialog answers return through onEvent
 * keyed by a context number, while cleanup and exitApp end the session by sending a logoff request
 * and destroying the MIDlet.
 */
package unnamed;

import cnb.main.TheGRID;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class GridMidlet implements DisplayListener, ResponseListener {
	private TheGRID midlet;
	public String gridServletUrl;
	public final String version;

	private String updateUrl = null;
	public FriendsController2 loginManager = null;
	public RosterModel networkManager;
	public BuddyIcon userLocation;
	public DashboardController navigator;
	public String deviceName;
	public String deviceModel;
	public static KeyValueStore cacheStore;
	public static String sessionId;
	public static GridMidlet instance;
	/**
	 * Shared by every instance and static caller; initDefaults fills it first, then
	 * handleSettingsResponse adds or replaces entries with server values.
	 */
	private static Hashtable settings;
	public ProfileController presenceManager;
	public static Display display;
	public GridLoginController versionChecker;
	/**
	 * Holds the text of the latest reply between onResponse and the handler it calls; each handler
	 * sets it to null when done.
	 */
	private String rawResponse = "";
	private String[] responseParts;
	private String versionInfo;
	public static String jabberResource;
	public static final Command2 homeCommand = new Command2("Home", 8, 0);
	private boolean hasError = false;
	private ListScreen splashScreen = null;
	private Command2 skipCommand;
	private boolean splashDismissed = false;
	private ConferenceManager menu;
	public static String appTitle = "Grid base";
	private static SmileyPack smileyPack;
	public String logoffUrl = "";
	public FriendManager contactList;
	public ChatPoller loginTask;
	/**
	 * Screen to return to if the user declines to exit after a browser request that needs the
	 * MIDlet closed; read in onEvent context 912.
	 */
	private static Displayable pendingDisplay;

	public InviteController analyticsTracker = new InviteController(this);
	public InviteController2 dispatcher = new InviteController2(this);
	public Displayable resumeScreen = null;
	public boolean splashLoaded = false;
	public boolean showingSplash = false;
	public boolean splashRequested = false;

	/**
	 * The static instance is set first because several of the controllers built below receive it.
	 * The midlet must be stored before any getAppProperty call, since that method delegates to it.
	 */
	public GridMidlet(TheGRID midlet, Display display) {
		// create an instance of this controller
		instance = this;
		this.midlet = midlet;

		GridMidlet.display = display;

		MainCanvas.start(display);
		
		loginManager = new FriendsController2(instance);
		networkManager = new RosterModel(this);
		cacheStore = new KeyValueStore();
		settings = new Hashtable();
		versionChecker = new GridLoginController(this);
		
		gridServletUrl = getAppProperty("GRIDSERVLET");
		version = getAppProperty("MIDlet-Version");

		presenceManager = new ProfileController(this);
		userLocation = new BuddyIcon();

		navigator = new DashboardController(this);

		appTitle = "Grid base";
		MainCanvas.reloadTheme(appTitle);

		jabberResource = getAppProperty("JABBERRESOURCENAME");
	}

	/**
	 * Built lazily on first use; clearMenu drops it so that the next call builds a fresh one.
	 */
	public final ConferenceManager getMenu() {
		if (menu == null)
			menu = new ConferenceManager(GridMidlet.instance);
		return menu;
	}

	private void clearMenu() {
		menu = null;
	}

	public final String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}

	private boolean platformRequest(String url)
			throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

	/**
	 * getMenu runs before loadSettings so the menu exists when the replies arrive. The alert
	 * fallback screen is the friends menu.
	 */
	public final void start2() {
		BlinkCanvas.blinkEnabled = false;
		GridMidlet.instance.getMenu();
		loadSettings();

		AlertScreen.fallbackScreen = loginManager.getFriendsMenu();
	}

	/**
	 * Sums, over all open chat sessions, the time since each session's lastUpdate. That total and
	 * the tab count go into the logoff URL. The request goes out through openLogoffPage, after
	 * which the session id is cleared.
	 */
	private void logoff() {

		WaitScreen.showMessage("Logging off...");

		int chatCount = 0;

		String msgsInfo = "";
		long totalTime = 0;

		// Collect information on all current ChatSessions
		if ((GridMidlet.instance.getMenu().context.position) != null) {
			int sessionCount = GridMidlet.instance.getMenu().context.position.sessions.size();
			for (int j = 0; j < sessionCount; ++j) {
				ChatSession cs = (ChatSession)GridMidlet.instance.getMenu().context.position.sessions.elementAt(j);

				if (cs.lines.size() > 0) {
					for (int i = 0; i < cs.lines.size(); ++i) {
						msgsInfo = msgsInfo
								.concat((String) cs.lines.elementAt(i)).concat(
										"|");
					}
				}

				++chatCount;
				totalTime += System.currentTimeMillis() - cs.lastUpdate;
			}
		}

		// Format logoff URL
		logoffUrl = getSetting("CHAT_SERVER_URL").concat("?").concat(
				"sessionid=").concat(sessionId).concat("&").concat("command")
				.concat("=logoff").concat("&totalTabSession=").concat(
						Long.toString(totalTime)).concat("&noOfTabs=").concat(
						Integer.toString(chatCount));

		openLogoffPage();
		sessionId = null;
	}

	/**
	 * The order matters: logoff reaches the menu through the static instance, so instance is
	 * cleared only after logoff has run. The MIDlet is destroyed last.
	 */
	public final void cleanup() {
		if (loginTask != null) {
			loginTask.cancel();
		}

		if (sessionId != null) {
			logoff();
		}

		clearMenu();

		if (instance != null) {
			instance = null;
		}

		Runtime.getRuntime().gc();
		Runtime.getRuntime().freeMemory();
		this.midlet.notifyDestroyed();
	}

	public final Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	/**
	 * destroyApp runs on a new thread so the calling thread is not blocked. If starting that
	 * thread throws, destroyApp is called directly.
	 */
	public final void exitApp() {
		WaitScreen.showMessage("Closing tasks...");

		try {
			new Thread(new Runnable() {
				public final void run() {
					getMidlet(grid).destroyApp(false);
				}

				private final GridMidlet grid;

				{
					grid = GridMidlet.this;
				}
			}).start();
		} catch (Exception localException) {
			this.midlet.destroyApp(false);
		}
	}

	/**
	 * Blocks the calling thread for 5000 ms so the alert stays visible, then drops the session and
	 * contact list and exits. Any exception during this is ignored, so the exit still happens.
	 */
	public final void showError(String message) {

		int j = 5000;
		try {
			if (this.loginTask != null) {
				this.loginTask.cancel();
			}

			AlertScreen.showMessage("Error", message, null, 4);

			Thread.sleep(j);
		} catch (Exception localException) {
		}
		sessionId = null;
		this.contactList = null;

		exitApp();
	}

	/**
	 * Throws NullPointerException for a key that neither initDefaults nor the server has stored,
	 * so callers may only ask for keys known to exist.
	 */
	public static String getSetting(String key) {
		return settings.get(key).toString();
	}

	private static void putSetting(String key, String value) {
		settings.put(key, value);
	}

	/**
	 * The width and height sent are those of the splash screen's content area plus its header, so
	 * the server can size the splash image for this screen. The request's reply comes back to
	 * onResponse with type 1289.
	 */
	private void loadSettings() {
		WaitScreen.showMessage("Loading settings");

		ListScreen s1 = getSplashScreen();
		deviceModel = "Unknown";
		deviceName = "Unknown";

		deviceName = "Default";
		deviceModel = "Default";

		initDefaults();

		String url = gridServletUrl.concat(
				"getInitialInfo?context=Splash&width=").concat(
				Integer.toString(s1.getContentWidth())).concat("&height=")
				.concat(
						Integer.toString(s1.getContentHeight()
								+ ((BaseCanvas) (s1)).headerHeight)).concat(
						"&sClientType=").concat(GridLoginController.clientSource)
				.concat("&deviceName=").concat(deviceName).concat("&deviceModel=")
				.concat(deviceModel).concat("&version=").concat(version);

		HttpRequest request = new HttpRequest(this,
				getVersionCheckScreen(), url, 1289, 102);

		WaitScreen.showMessage("Loading settings");
		request.cacheable = false;
		request.send();
	}

	/**
	 * Values that apply until the settings reply overwrites them with the same keys.
	 */
	private static void initDefaults() {
		putSetting("COMPETITION_MESSAGE", "No message available");

		putSetting("PRIVATE_SMS_MAX_LENGTH", "50");
		putSetting("STATUS_MESSAGE_MAX_LENGTH", "160");
		putSetting("MAXIMUM_REFERRAL_COUNT", "5");

	}

	public static SmileyPack getTracker() {
		if (smileyPack == null)
			smileyPack = new SmileyPack();
		return smileyPack;
	}

	public final FriendManager getContactList() {
		if (contactList == null) {
			contactList = new FriendManager(this);
		}
		return contactList;
	}

	/**
	 * versionInfo must split on "|" into at least four parts, otherwise the retry dialog (context
	 * 16008) is shown. Example: "x|YES|1.2|url" with version 1.2 starts the login check. A
	 * different version offers the update (context 7002). If parts[1] is not YES, context 7003 is
	 * shown instead. parts[3] is kept as the update URL in both update cases.
	 */
	private void processVersionInfo() {
		String[] parts;
		if ((parts = StringUtil.split(versionInfo, "|")).length > 3) {
			if (parts[1].equalsIgnoreCase("YES")) {
				if (parts[2].equalsIgnoreCase(version))
					versionChecker.start();
				else {
					this.updateUrl = parts[3];
					AlertScreen
							.showChoice(
									this,
									"New Version",
									"A new version of The Grid is available, with a lot more features! Do you want to update it now? "
											.concat(parts[2]).concat("?"),
									7002, 4);
				}
			} else {
				this.updateUrl = parts[3];
				AlertScreen
						.showChoice(
								this,
								"New version",
								"Your Grid version is too old, do you want to download the new version "
										.concat(parts[2]).concat("?"), 7003, 4);
			}
			this.versionInfo = null;
		} else {
			AlertScreen.showChoice(this, "Error",
					"The Grid server was not available right now. Try again?",
					16008, 4);
		}
	}

	/**
	 * A true result from platformRequest means the request is handled only after the MIDlet exits.
	 * In that case the target screen is remembered and the user is asked whether to exit now.
	 */
	public static void openInBrowser(Displayable displayable, String url) {
		try {
			if (instance.platformRequest(url)) {
				pendingDisplay = displayable;
				AlertScreen.showChoice(
					instance, "Info",
					"Sorry! Your phone cannot handle the request at the moment. When you exit from Grid it will take you to the wap site. Do you want to exit now?",
					912, 4);
			} else {
				instance.getDisplay().setCurrent(displayable);
			}
		} catch (ConnectionNotFoundException ex) {
			AlertScreen.showMessage("Error", new StringBuffer().append("Sorry, your handset does not support this feature please type ")
				.append(url).append(" in your browser to use this feature").toString(), displayable, 4);
		}

	}

	public final void navigate() {
		navigator.show();
	}

	public final void onScreenChanged(Command2 command, Displayable displayable) {
		if (displayable == splashScreen) {
			if (command == skipCommand) {
				dismissSplash();
			}
		} else if (displayable == AlertScreen.instance) {
			if (command == AlertScreen.okButton)
				exitApp();
		}
	}

	/**
	 * The image is built only when the text of the reply neither starts with ERROR nor has ERROR
	 * as its first "|" field.
	 */
	private void handleSplashResponse(byte[] data) {
		responseParts = StringUtil.split(rawResponse, "|");
		hasError = rawResponse.startsWith("ERROR")
				|| responseParts[0].equalsIgnoreCase("ERROR");
		if (!hasError) {
			createSplashImage(data);
		}
		responseParts = null;
		rawResponse = null;
	}

	/**
	 * Reply fields are split on "~": field 1 is the version info, field 2 the settings, field 3
	 * the splash descriptor. Any exception while parsing falls back to the same retry dialog as an
	 * ERROR reply.
	 */
	private void handleSettingsResponse() {
		responseParts = StringUtil.split(rawResponse, "~");
		hasError = rawResponse.startsWith("ERROR")
				|| responseParts[0].equalsIgnoreCase("ERROR");
		if (hasError) {
			AlertScreen
					.showChoice(
							this,
							"Error",
							"We were unable to load your settings. Please check your network connection. Try again?",
							16008, 4);
		} else {
			try {
				this.versionInfo = responseParts[1];
				if (!responseParts[2].equals("")) {
					String[] parts;
					// Field 2 is "|"-separated with a pair count at index 1. For "x|2|A|1|B|2",
					// i=2, so j=2 stores A=1 and j=4 stores B=2. A count of zero is treated as a
					// failure.
					int i = Integer.parseInt((parts = StringUtil.split(
							responseParts[2], "|"))[1]);

					if (i == 0) {
						AlertScreen
								.showChoice(
										this,
										"Error",
										"We were unable to load your settings. Please check your network connection. Try again?",
										16008, 4);
					} else {
						for (int j = 2; j <= i * 2 + 1; j += 2) {
							settings.put(parts[j], parts[j + 1]);
						}
						// These three keys must be among the server pairs, as no default exists
						// for them. A missing key or a non-numeric coordinate lands in the catch
						// below.
						userLocation.xmppHost = getSetting("XMPP_HOST");
						userLocation.longitude = Double.parseDouble(getSetting("DEFAULT_LONGITUDE"));
						userLocation.latitude = Double.parseDouble(getSetting("DEFAULT_LATITUDE"));

						processVersionInfo();

						// A splash image is requested only when the descriptor's second field is
						// YES and it has at least four fields. Its reply arrives as type 16006.
						if (!responseParts[3].equals("")) {
							String[] parts2;
							if ((parts2 = StringUtil.split(responseParts[3], "|"))[1]
									.equalsIgnoreCase("YES")) {
								if (parts2.length >= 4) {
									HttpRequest request = new HttpRequest(
											this, splashScreen, parts2[2],
											16006, 101);

									request.cacheable = false;
									request.send();
								}
							}
						}

					}
				}
			} catch (Exception e) {
				AlertScreen
						.showChoice(
								this,
								"Error",
								"We were unable to load your settings. Please check your network connection. Try again?",
								16008, 4);
			}
		}

		responseParts = null;
		rawResponse = null;
	}

	/**
	 * The data is converted to text before dispatch because the handlers parse rawResponse. Types
	 * other than 16006, 1289 and 22 are ignored.
	 */
	public final void onResponse(Displayable displayable, byte[] data,
			int type, int transport) {
		rawResponse = new String(data);

		if (type == 16006) {
			handleSplashResponse(data);
			return;
		} else if (type == 1289) {
			handleSettingsResponse();
			return;
		} else if (type == 22) {
			openLogoffPage();
			return;
		}

	}

	/**
	 * The logoff request runs on its own thread, and the caller then sleeps 4000 ms to give it
	 * time before the session id is cleared. The wait screen is never passed as the request's
	 * screen.
	 */
	private void openLogoffPage() {
		Displayable screen;
		screen = display.getCurrent() != WaitScreen.instance ? display
				.getCurrent()
				: null;

		HttpRequest request = new HttpRequest(this, screen, logoffUrl, 24, 102);
		request.cacheable = false;
		Thread t = new Thread(request);
		t.start();
		int i = 4000;
		try {
			Thread.sleep(i);
		} catch (InterruptedException e1) {

		}
		sessionId = null;
	}

	public final ListScreen getSplashScreen() {
		if (splashScreen == null) {
			splashScreen = new ListScreen();
			splashScreen.showScrollbar = false;
			splashScreen.setTitle2((String) null);
			skipCommand = new Command2("Skip", 2, 10);
			splashScreen.addCommand(skipCommand);
			splashScreen.setNavigationListener(this);
		}
		return splashScreen;
	}

	/**
	 * The image is scaled to the same area reported in loadSettings. It is shown only if
	 * splashRequested is already set, and the current screen is saved so dismissSplash can return
	 * to it. Failures are ignored and leave splashLoaded false.
	 */
	private void createSplashImage(byte[] data) {
		try {
			int width = splashScreen.getContentWidth();
			int height = splashScreen.getContentHeight()
					+ ((BaseCanvas) splashScreen).headerHeight;

			Image source = Image.createImage(data, 0, data.length);
			Image scaled = ImageCache.fitImage(source, width, height);

			ImageItem item = new ImageItem(scaled, width, height, 102);
			splashScreen.addItem(item);
			splashLoaded = true;
			if (splashRequested) {
				resumeScreen = display.getCurrent();
				instance.showingSplash = true;
				display.setCurrent(splashScreen);
				startSplashTimer();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Synchronized so the Skip command and the timer thread do not switch screens at the same
	 * time. The flag stops the timer from dismissing again. Without a saved screen, the navigator
	 * shows the home screen.
	 */
	private synchronized void dismissSplash() {
		splashDismissed = true;
		if (resumeScreen != null) {
			display.setCurrent(resumeScreen);
		} else {
			instance.navigator
					.onScreenChanged(instance.navigator.friendsCommand,
							instance.navigator.getHomeScreen());
		}
	}

	/**
	 * Waits for the MARBIL_SPLASH_TIMEOUT setting in milliseconds and then dismisses the splash
	 * unless the user already did. A missing or non-numeric value dismisses it at once through the
	 * catch.
	 */
	public final void startSplashTimer() {
		new Thread(new Runnable() {
			public final void run() {
				try {
					long timeout = Long.parseLong(getSetting("MARBIL_SPLASH_TIMEOUT"));
					Thread.sleep(timeout);
					if (!isSplashDismissed(grid))
						forceDismissSplash(grid);
				} catch (Exception ex) {
					forceDismissSplash(grid);
				}
			}

			private final GridMidlet grid;

			{
				grid = GridMidlet.this;
			}
		}).start();
	}

	public final ListScreen getVersionCheckScreen() {
		return versionChecker.buildLoginForm();
	}

	/**
	 * Expects userLocation.userName to be non-null. A null name, or one equal to the current name
	 * ignoring case, leaves it unchanged.
	 */
	public final void setUserName(String name) {
		if (name == null || userLocation.userName.equalsIgnoreCase(name))
			return;
		userLocation.userName = name;
	}

	/**
	 * Context 16008 retries loadSettings on 2000 or exits on 2001. Context 7003 opens the update
	 * URL on 2000 or exits on 2001. Context 7002 opens it on 2000 or continues with the login
	 * check on 2001. Context 912 returns to pendingDisplay on 2001 and exits on any other action.
	 */
	public final void onEvent(int context, int action) {
		if (context == 16008) {
			if (action == 2000) {
				this.loadSettings();
			} else if (action == 2001)
				exitApp();
		} else if (context == 7003) {
			if (action == 2000) {
				try {
					instance.platformRequest(this.updateUrl);
				} catch (Exception e) {
					AlertScreen
							.showConfirm(
									this,
									"Error",
									new StringBuffer()
											.append("Sorry, your handset does not support this feature please type ")
											.append(this.updateUrl).append(
													" in your browser to use this feature")
											.toString(), 4);
				}
			} else if (action == 2001) {
				exitApp();
			}
		} else if (context == 7002) {
			if (action == 2000) {
				try {
					instance.platformRequest(this.updateUrl);
				} catch (Exception e) {
					AlertScreen
							.showMessage(
									"Error",
									new StringBuffer()
											.append("Sorry, your handset does not support this feature please type ")
											.append(this.updateUrl).append(
													" in your browser to use this feature")
											.toString(),
									getVersionCheckScreen(), 4);
				}
			} else if (action == 2001) {
				this.versionChecker.start();
			}
		} else if (context == 912) {
			if (action == 2001)
				getDisplay().setCurrent(pendingDisplay);
			else
				exitApp();
		}
	}

	/**
	 * These static accessors give the Runnables in exitApp and startSplashTimer access to private
	 * state.
	 */
	public static TheGRID getMidlet(GridMidlet grid) {
		return grid.midlet;
	}

	public static boolean isSplashDismissed(GridMidlet grid) {
		return grid.splashDismissed;
	}

	public static void forceDismissSplash(GridMidlet grid) {
		grid.dismissSplash();
	}
}
