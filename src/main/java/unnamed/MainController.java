/*
 * Drives startup, settings loading, the version check, logoff and shutdown, and receives both
 * server replies (onResponse) and confirm-dialog choices (onAlert). startMain calls showSplash,
 * which requests initial info under command 1289; onResponse sends that reply to
 * handleSettingsResponse, which fills the static settings table. It may then fetch a splash image
 * (16006) whose display schedules a timeout. Either path ends in checkVersion, which starts login
 * or offers an update. smsMessage and bits carry the current reply from onResponse into the
 * handler methods, which clear them afterwards. The static instance, display, settings and
 * sessionId are shared with the rest of the application. exitApp stops polling, logs off if a
 * session exists, then notifies the midlet that it is destroyed.
 */
package unnamed;

import cnb.main.TheGRID;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Main application controller
 * Has a lot of static & global objects 
 */

public final class MainController implements FriendsEventListener, ResponseHandler {
    private TheGRID midlet;
    public String servletUrl;
    public final String version;    
    /**
     * Download address taken from the version-check data, opened when the user accepts dialog 7002
     * or 7003.
     */
    private String   url = null;
    public FriendsController locController;
    public double latitude =0;
    public double longitude = 0;
    public static String userName ="",userToken="";
    public String statusText = "";
    public String deviceVendor;
    public String deviceModel;
    public static String lastError="";
    public static KeyValueStore sessionState; 
    public static String sessionId;
    public static String xmppHost;
    public MapScreen chatScreen;
    public static MainController instance;
    /**
     * Holds defaults from putDefaultSettings plus the pairs in the settings reply; a later put for
     * the same key overwrites the default.
     */
    private static Hashtable settings;
    public UserProfileScreen gridvisage;
    public SettingsScreen settingsScreen;
    public HelpForm helpScreen;
    public GroupController tabScreen;
    public BlipController mainScreen;
    public SearchController logonScreen; 
	private LocationController locationHandler;
	private LocationUpdater profileHandler;
	private LocationSearch searchHandler;
	private BlipSearchScreen landingHandler;
    public static Display display;
    public LoginController loginScreen;
	/**
	 * Text of the most recent server reply, read by the splash and settings handlers, which set it
	 * to null when done.
	 */
	private String smsMessage = "";
    /**
     * Scratch fields split from the current reply, shared by the handlers and cleared after each
     * one.
     */
    private String[] bits;
    /**
     * Version-check segment of the settings reply, kept until checkVersion runs
     * handleVersionCheck.
     */
    private String userProperties;
    public static String resourceName;
    public static final CommandButton clientVersion = new CommandButton("Home", 8, 37);
    public CommandButton closeCmd = new CommandButton("About & help", 8, 32);
    private boolean status = false;
    /**
     * Splash screen, built by getSplashForm and set to null by checkVersion.
     */
    private ItemListScreen introScreen = null;
    private CommandButton clearCmd;
    /**
     * Set by checkVersion so the splash timeout thread does not run the check a second time.
     */
    private boolean initApp = false;
    public MenuController messageListener = new MenuController(this);
    private ChatController chatForm;
    public static String greyTheme = "Grid base";
    public String quitURL = "";
    public FriendListController tabtoload;
    public PollTask poll;   
    /**
     * Screen to return to if the user declines exiting in dialog 912.
     */
    private static Displayable caller = null;
    public InviteController alertMessageListener = new InviteController(this); 

    /**
	 * Class constructor
	 * @param midlet TheGRID
	 * @param display the display
     */
    public MainController(TheGRID midlet, Display display) {
    	// The instance is published before the controllers below are built, so any of them
    	// reaching MainController.instance during construction sees this object.
    	MainController.instance = this;
        this.midlet = midlet;
        MainController.display = display;
		StartupCanvas.initialize(display);
        this.locController = new FriendsController(this);
        MainController.sessionState = new KeyValueStore();
        MainController.settings = new Hashtable();
        this.loginScreen = new LoginController(this);

        this.servletUrl = this.getProperty("GRIDSERVLET");
        this.version = this.getProperty("MIDlet-Version");

        this.gridvisage = new UserProfileScreen(this);
        this.settingsScreen = new SettingsScreen(this);
        // Migration runs before the theme name is read, so the theme comes from the migrated
        // settings.
        this.settingsScreen.migrateSettings();
        greyTheme = SettingsScreen.getThemeName();
        this.tabScreen = new GroupController(this);
        this.logonScreen = new SearchController(this);
        StartupCanvas.applyTheme(greyTheme);
        resourceName = this.getProperty("JABBERRESOURCENAME");
    }

    public final ChatController getChatController() {
        if (this.chatForm == null) {
            this.chatForm = new ChatController(MainController.instance);
        }

        return this.chatForm;
    }

	/**
	 * Drops the cached chat controller so the next getChatController call builds a new one.
	 */
	private void clearHelpScreen() {
	    this.chatForm = null;
	}
    
    /**
     * Get midlet setting
     * @param name Setting name
     * @return setting value
     */
    public final String getProperty(String name) {
        return this.midlet.getAppProperty(name);
    }
    
    /**
     * Request page load
     * @param url URL to request
     * @return result of request
     * @throws ConnectionNotFoundException
     */
    private boolean openUrl(String url) throws ConnectionNotFoundException {
        // Under MIDP, platformRequest returns true when the midlet must exit before the request
        // can be handled; openInBrowser relies on this.
        return this.midlet.platformRequest(url);
    }    
    
    /**
     * Start the GUI and external processes
     */
    public final void startMain() {
    	HighlightCanvas.highlightEnabled = false;
    	this.mainScreen = new BlipController(this, this.getDisplay(), this.servletUrl);  
        this.helpScreen = new HelpForm(this);  
        // Builds the chat controller before the splash starts the network sequence.
        MainController.instance.getChatController();
        this.showSplash();
        AlertDialog.defaultScreen = this.locController.getFriendsScreen();
    }
    
    /**
     * Builds the logoff URL with tab statistics. totalSess sums, over every chat tab, the time
     * since the tab's createdAt, and noOfTabs counts the tabs. Example: two tabs opened 30 s and
     * 10 s ago give totalTabSession=40000 and noOfTabs=2.
     */
    private void logoff() {
    	long totalSess= 0; int tbsize =0,recids =0; String chatlabel ="";
    	WaitScreen.showMessage("Logging off...");
    	if(MainController.instance.getChatController().ui.tabs != null) {
    		tbsize=MainController.instance.getChatController().ui.tabs.entries.size();
    		for(int i=0;i< tbsize;i++) {
    			GroupRecord cr= (GroupRecord)MainController.instance.getChatController().ui.tabs.entries.elementAt(i);
    			if(cr.items.size() >0 ) {
    		        for(int x=0;x<cr.items.size();x++) {
    		        	// Every item gets a trailing bar, so items "a" and "b" give "a|b|".
    		        	chatlabel=chatlabel.concat((String) cr.items.elementAt(x)).concat("|"); 
    				}
    			}
    			recids++;
    			totalSess=totalSess+System.currentTimeMillis()-cr.createdAt;
    		}
    	}
    	
        // Stored on the object because requestLogin sends this URL, possibly later from the
        // command 22 reply.
        this.quitURL= getSetting("CHAT_SERVER_URL").concat("?").concat("sessionid=").concat(MainController.sessionId)
        .concat("&").concat("command").concat("=logoff").concat("&totalTabSession=").concat(Long.toString(totalSess))
        	.concat("&noOfTabs=").concat(Integer.toString(recids)); 
    	// When tabs hold items, the unread list is uploaded under command 22, and its reply in
    	// onResponse sends the logoff. With no items the logoff is sent directly.
    	if(!chatlabel.equals("")) {
    		if(NewsAlertController.isAlertSelected(11)) {
    			String url = MainController.getSetting("CHAT_SERVER_URL").concat("?").concat("sessionid=")
    			.concat(MainController.sessionId).concat("&").concat("command")
    			.concat("=markunread");
    			UploadManager imgUpload = new UploadManager(MainController.display);
                imgUpload.handleData(url, chatlabel.getBytes(), 0, chatlabel.getBytes().length, this, null, 22);   			
    		}
    		
        	
    	} else {
			this.requestLogin();
    	}
    	// The URLs above already contain the session id, so clearing it here does not change
    	// requests already built.
    	MainController.sessionId=null;
    }
    
    public final void exitApp() {    	
    	// Steps run in order: save totals, stop polling, log off only if a session exists, drop
    	// the cached chat controller, then tell the platform the midlet is finished.
    	SettingsScreen.accumulateTotals();
    	if(this.poll != null)
			this.poll.cancel();  
	    if(MainController.sessionId != null) {
	    	this.logoff();
	    }
	    this.clearHelpScreen();
	    if( MainController.instance != null ) {    	
	    	MainController.instance = null;
	    }
	
	    Runtime.getRuntime().gc();
	    Runtime.getRuntime().freeMemory();

	    this.midlet.notifyDestroyed();
    }
    
    /**
     * Return the global Display object
     * @return Display object
     */
    public final Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }
    
    /**
     * Destroy midlet in a background thread
     */
    public final void destroyInBackground() {
    	WaitScreen.showMessage("Closing tasks...");
    	try { 
	    	// destroyApp runs on a new thread; if creating or starting the thread throws, it is
	    	// called on the current thread instead.
	    	Thread d = new Thread(new Runnable() {
	    		public final void run() {
	    			MainController.this.midlet.destroyApp(false);
	    		}
	    	});
	    	d.start();
    	} catch(Exception e ) {
    		MainController.this.midlet.destroyApp(false);    
    	}
    }
    
    /**
     * Display error message & abort application
     * @param msg Message to display
     */
    public final void showFatalError(String msg) {
        // Show error message, and after a few seconds exit
        try {
			if(this.poll != null)
				this.poll.cancel();
			AlertDialog.showMessage( "Error", msg, null, 4 );
            // Blocks the calling thread for 5 s with the dialog shown. Any exception, including
            // interruption, is ignored and shutdown continues.
            Thread.sleep( 5000 );
        } catch( Exception unused ) {
        	
        }
        MainController.sessionId = null ;
        // Clears the cached tab list so getTabList would build a new one.
        this.tabtoload = null;
        this.destroyInBackground();
    }    
    
    /**
     * Get a setting
     * @param key Key name in settings hash table
     * @return The setting
     */
    public static String getSetting(String key) {
        // A key that is absent makes get return null, so toString throws NullPointerException.
        return settings.get(key).toString();
    }
    
    /**
     * Save a setting
     * @param key Key name in settings hash table
     * @param value Value corresponding to key
     */
    private static void putSetting(String key, String value) {
        settings.put(key, value);
    }    
    
    /**
     * Step 1 in app start up:
     * Show splash screen and load settings
     */
    private void showSplash() {
        WaitScreen.showMessage("Loading settings");    	    	
    	this.getSplashForm();
    	// Vendor and model are fixed strings here, not read from the handset.
    	this.deviceVendor = "sony ericsson"; 
        this.deviceModel = "W880i"; 
        
        /* Set some default parameters */
        MainController.putDefaultSettings();

        // Reports the splash area to the server: content width, and visible height plus bar
        // height. Example: width 240 and height 300 + 20 give "width=240&height=320".
        String url = this.servletUrl.concat("getInitialInfo?context=Splash&width=")
        							.concat(Integer.toString(introScreen.getContentWidth()))
        							.concat("&height=")
        							.concat(Integer.toString(introScreen.getVisibleHeight() +((BaseScreen) introScreen).barHeight))
        							.concat("&sClientType=")
        							.concat(LoginController.clientType)
        							.concat("&deviceName=")
        							.concat(this.deviceVendor) 
									.concat("&deviceModel=").concat(this.deviceModel)
									.concat("&version=").concat(version);
        // Command 1289 is routed by onResponse to handleSettingsResponse.
        HttpRequest d = new HttpRequest(this, getStartupScreen(), url, 1289, 102);
        d.retryOnError = false;
        d.start();

    }    
    
    /**
     * Set default application settings
     */
    private static void putDefaultSettings() {
		putSetting("COMPETITION_MESSAGE", "No message available");
		putSetting("PRIVATE_SMS_MAX_LENGTH", "50");
		putSetting("STATUS_MESSAGE_MAX_LENGTH", "160");
		putSetting("MAXIMUM_REFERRAL_COUNT", "5");
    }    
    
    /** Returns the index following the record that starts at index i */
    public static int parseRecordEnd(int i, String[] fParts) {
        // fParts[i] holds a field count, and each field is a name, a length L and L values. For
        // {"2","a","1","x","b","1","y"} starting at 0, i goes 2→3, then 5→6, and 7 is returned.
        int fieldCount = Integer.parseInt(fParts[i]);
    	for (int k =0; k < fieldCount; k++) {
    		i+=2;
            i += Integer.parseInt(fParts[i]);
        }
    	++i;
    	return i;
    }        

    public final FriendListController getTabList() {
        // Built on first use and reused until showFatalError clears it.
        if( this.tabtoload == null ) {
            this.tabtoload = new FriendListController( this );
        }
        return this.tabtoload;
    }    
    
    /**
     * Fetch initial personal settings from server
     */
    private void initPersonalSettings() {
    	WaitScreen.showMessage("Initializing personal settings...");
    	// The reply to command 1002 is handled in onResponse as either ForceQuit or OK.
    	String url = getSetting("CHAT_SERVER_URL").concat("?")
    	.concat("sessionid=").concat(MainController.sessionId).concat("&").concat("command")
    	.concat("=initialize");    	
		HttpRequest d = new HttpRequest(this, getLandingPage(), url, 1002, 102);
		d.start();
    }

	public final  	void reinitPersonalSettings(){
		initPersonalSettings();
	}
    
    private void handleVersionCheck() {
        // Needs at least four bar-separated fields: [1] YES or not, [2] available version, [3]
        // download address. Example "x|YES|2.0|u": app version 2.0 starts login, while 1.9 shows
        // dialog 7002 with url u. Without YES, dialog 7003 is shown; fewer than four fields shows
        // retry dialog 16008.
        this.bits = TextUtils.split(this.userProperties, "|");
        String version = this.version;
        String availableVer;
        if (this.bits.length > 3)
        {
            if(this.bits[1].equalsIgnoreCase("YES"))
            {
                availableVer= this.bits[2];
                //find out if they are on the same version
                if(availableVer.equalsIgnoreCase(version))
                {
                    this.loginScreen.start();
                } else
                {
                    this.url=this.bits[3];
                    AlertDialog.showConfirmDialog(this, "New Version", 
                    		"A new version of The Grid is available, with a lot more features! Do you want to update it now? "
                    	.concat(this.bits[2]).concat("?"), 
                    7002, 4);
                }
            } else
            {
                this.url=this.bits[3];
                AlertDialog.showConfirmDialog(this, "New version", 
                		"Your GRID version is too old, do you want to download the new version ".concat(this.bits[2]).concat("?"), 
                		7003, 4);
            }
            this.userProperties = null;
            this.bits = null;
        } else
        {
            AlertDialog.showConfirmDialog(this, "Error", 
            		"The Grid server was not available right now. Try again?", 
            	16008, 4);
        }
    }
    
    public static void openInBrowser(Displayable screen, String url) {
		try {
            // True means the request waits until exit, so the user is asked whether to exit now
            // (dialog 912), and the current screen is saved for a refusal.
            if (MainController.instance.openUrl(url)) {            	
            	caller=screen;
                AlertDialog.showConfirmDialog(MainController.instance,"Info","Sorry! Your phone cannot handle the request at the moment. When you exit from GRID it will take you to the wap site. Do you want to exit now?", 
                		912, 4);
            } else {
                MainController.instance.getDisplay().setCurrent(screen);
            }
        } catch (ConnectionNotFoundException e) {
        	AlertDialog.showMessage("Error", new StringBuffer().append("Sorry, your handset does not support this feature please type ")
			.append(url).append(" in your browser to use this feature").toString(), screen, 4);
        }
    }

    public final MapScreen getChatScreen() {
        if (this.chatScreen == null) {
            this.chatScreen = new MapScreen(this);
        }
        return this.chatScreen;
    }
    
    
    public final void showPage() {
		this.getDisplay().setCurrent(this.locController.getFriendsScreen());
    }    
  
    
    /** Listen for click events on top buttons */
    public final void commandAction2(CommandButton c, Displayable s) {
    	// Skip on the splash runs the version check at once; OK on the alert dialog shuts the app
    	// down.
    	if(s == this.introScreen) {
    		if(c == this.clearCmd)
    			this.checkVersion();
    	}
        else if(s==AlertDialog.instance) {
        	if(c==AlertDialog.okCommand) {
        	    MainController.this.destroyInBackground();
        	}
        }
    }    

    /**
     * Handle server response containing the splash image
     * @param data the response
     */
    private void handleSplashResponse(byte[] data) {
    	// The image bytes are also read as text; an ERROR prefix or ERROR first field means no
    	// usable image, so the version check runs instead.
    	this.bits = TextUtils.split(this.smsMessage, "|");
    	this.status = this.smsMessage.startsWith("ERROR") || this.bits[0].equalsIgnoreCase("ERROR");
        if(this.status) {
            this.checkVersion();
        }
        else {
            this.showSplashImage(data);
        }
        this.bits = null;
        this.smsMessage = null;
    }

    
    /**
     * Handle server response containing settings info
     */
    private void handleSettingsResponse() {
        // The reply splits on "~" into [0] status, [1] version-check data, [2] settings record and
        // [3] splash info.
        this.bits = TextUtils.split(this.smsMessage, "~");
    	this.status = this.smsMessage.startsWith("ERROR") || this.bits[0].equalsIgnoreCase("ERROR");
        if(this.status) {
            AlertDialog.showConfirmDialog(this, "Error", 
            	"We were unable to load your settings. Please check your network connection. Try again?", 
            	16008, 4);
        }
        else {
	        try {
	        	this.userProperties = this.bits[1];
	        	
	        	if(!this.bits[2].equals("")) {
	                String[] fParts = TextUtils.split(this.bits[2], "|");
	
	                // fParts[1] is the pair count, and the pairs start at index 2. Example
	                // "S|2|A|1|B|2": the bound is 5, so k takes 2 and 4, giving A=1 and B=2.
	                int fieldCount = Integer.parseInt(fParts[1]);
	
	                if(fieldCount == 0) {
	                    AlertDialog.showConfirmDialog(this, "Error", 
	                    	"We were unable to load your settings. Please check your network connection. Try again?", 
	                    	16008, 4);
	                }
	                else {
		                for (int k=2; k <= ( fieldCount * 2 ) + 1; k += 2) {
		                    settings.put(fParts[k],fParts[k+1]); 
		                }
		                // These keys must be in the reply. A missing key or non-numeric coordinate
		                // throws, and the catch below shows the retry dialog.
		                MainController.xmppHost = getSetting("XMPP_HOST");
		                MainController.this.longitude = Double.parseDouble(getSetting("DEFAULT_LONGITUDE"));
		                MainController.this.latitude = Double.parseDouble(getSetting("DEFAULT_LATITUDE"));
		
		                if(!this.bits[3].equals("")) {
		                    String[] eParts = TextUtils.split(this.bits[3], "|");
		                    // YES with at least four fields fetches the splash from eParts[2]
		                    // under command 16006; any other value goes straight to the version
		                    // check.
		                    if(eParts[1].equalsIgnoreCase("YES")) {
		                        if(eParts.length >= 4) {
		                        	//Show big splash
			                        HttpRequest d = new HttpRequest(this, this.introScreen, eParts[2], 16006, 101);
			                        d.retryOnError = false;
			                		d.start();
			                		WaitScreen.showMessage("Loading splash");
		                        }
		                    }
		                    else {
			                    this.checkVersion();
		                    }
		                }
	                }
	            }
	        }
	        catch (Exception e) {
	            // Catches any parsing failure, such as a short array or a NumberFormatException.
	            AlertDialog.showConfirmDialog(this, "Error", 
	            	"We were unable to load your settings. Please check your network connection. Try again?", 
	            	16008, 4);
	        }
        }
        
        this.bits = null;
        this.smsMessage = null;
    }
    
    
    public final void onResponse( Displayable viewer, byte[] data, int command ) {
    	// The whole reply is decoded with the platform default charset so the handlers can read it
    	// as text.
    	this.smsMessage = new String( data );
		//Analyze the response based on incoming request
    	if (command == 1002) {
            String[] subs = TextUtils.split(this.smsMessage, "|");
            // ForceQuit ends the app with the server's message, or a default naming the user when
            // none is given.
            if (subs[0].equalsIgnoreCase("ForceQuit")) {
                if (subs.length > 1) {
                	MainController.instance.showFatalError(subs[1]);
                }
                else {
                	MainController.instance.showFatalError("User ".concat(MainController.userName)
                			.concat(" logged on to GRID from another platform! Aborting application..."));    
                }
                return;
            }
        	if (this.smsMessage.startsWith("OK")) {
                try {
                	// A failure to save the flag is ignored so login still completes.
                	sessionState.save("yes","LandingPage");
            	}
            	catch(Exception e) {//Ignore
            	}
                // OK clears the login screens, gives the reply to the tab list, then loads friends
                // into the friends screen.
                this.loginScreen.clearScreens();
                this.getTabList().handlePiggyback(this.smsMessage);
    	        this.getTabList().controller.loadFriends(this.locController.friendsScreen, 0, 1999);
            }
    	} else if( command == 22) { 
    		// The unread-mark upload from logoff has finished, so the logoff request is sent now.
    		this.requestLogin();
    	}
        else if( command == 16006 ) {
            this.handleSplashResponse(data);
        }
        else if( command == 1289 ) {
        	this.handleSettingsResponse();
        }

    }
    
    private void requestLogin() {
        // Sends quitURL under command 24 on its own thread, passing the current screen unless it
        // is the wait screen. The caller then blocks 4 s before sessionId is cleared.
        HttpRequest d = new HttpRequest( this, MainController.this.display.getCurrent() != WaitScreen.instance?MainController.this.display.getCurrent():null, this.quitURL, 24, 102 );
        d.retryOnError = false;
        Thread cThread = new Thread(d);
        cThread.start();
        try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {

		}
		MainController.sessionId = null;
    }
    
	private ItemListScreen getSplashForm() {
		if (this.introScreen == null) {			
			this.introScreen = new ItemListScreen();
			this.introScreen.setTitle3((String)null);
			// The Skip button is compared against in commandAction2, which receives menu events
			// through setMenuStyle(this).
			this.clearCmd = new CommandButton("Skip", 2, 0);
			this.introScreen.setLeftKey(clearCmd);
			this.introScreen.setMenuStyle(this);
		}
		return this.introScreen;
	}

	private void showSplashImage(byte[] data) {
        try {
	    	int sWidth=this.introScreen.getContentWidth(); 
			int sHeight=this.introScreen.getVisibleHeight() +((BaseScreen) this.introScreen).barHeight;
	    	Image i = Image.createImage(data, 0, data.length);
	    	// Only an image larger than the area is scaled. Aspect ratios are compared as integer
	    	// width×100/height. Example with a 240×320 area (ratio 75): a 480×400 image (120)
	    	// becomes 240×200, and a 300×800 image (37) becomes 120×320.
	    	if ((i.getWidth() > sWidth) || (i.getHeight() > sHeight)) {
	    		if((i.getWidth()*100/i.getHeight()) == (sWidth*100/sHeight)) {
	    			i=IconFactory.scaleImage(i,sWidth,sHeight);	
	    		}
	    		else if((i.getWidth()*100/i.getHeight()) > (sWidth*100/sHeight)) {
	    			i=IconFactory.scaleImage(i,sWidth,(sWidth*i.getHeight()/i.getWidth()));	
	    		}
	    		else if ((i.getWidth()*100/i.getHeight()) < (sWidth*100/sHeight)) {
	    			i=IconFactory.scaleImage(i,(sHeight*i.getWidth()/i.getHeight()),sHeight);	
	    		}
	    	}	    	
	    	// Alignment 102 centres the image horizontally and, through the four-argument
	    	// constructor, vertically.
	    	this.introScreen.addItem( new ImageComponent( i, sWidth, sHeight, 102 ));
	    	this.display.setCurrent(this.introScreen);
		}
        catch (Exception e) {
        }
        finally {
        	// Runs even when decoding fails, so the version check still happens after the timeout.
        	scheduleSplashTimeout();
        }
	}

	/**
	 * Can be reached from Skip, the timeout thread and error replies; synchronized so two callers
	 * do not interleave.
	 */
	private synchronized void checkVersion() {
        WaitScreen.showMessage("Checking version...");    	
		// Check the version regardless
		this.initApp = true;
	    this.handleVersionCheck();
	    this.clearCmd = null;	
		this.introScreen=null;
	}
	
	private void scheduleSplashTimeout() {
        Thread d = new Thread(new Runnable() {
    		public final void run() {
    		    try {
    				// Waits MARBIL_SPLASH_TIMEOUT milliseconds. A missing or non-numeric setting,
    				// or an interruption, runs the check at once through the catch.
    				Thread.sleep(Long.parseLong(getSetting("MARBIL_SPLASH_TIMEOUT")));
		    		if(!MainController.this.initApp) {
		    			MainController.this.checkVersion();
		    		}    		    	
    		    }
				catch (Exception e) {
					MainController.this.checkVersion();
				}
    		}
    	});
    	d.start();
	}
        
    
	public final LocationController getSearchScreen() {
		// This getter and the three below build their object on first call and return the same one
		// afterwards.
		if (this.locationHandler == null) {
			this.locationHandler= new LocationController(this);
		}
		return this.locationHandler;
	}
	
	public final LocationSearch getInboxScreen() {
		if (this.searchHandler== null) {
			this.searchHandler = new LocationSearch(this);
		}
		return this.searchHandler;
	}
	
	public final BlipSearchScreen getFriendsScreen() {
		if (this.landingHandler == null) {
			this.landingHandler = new BlipSearchScreen(this);
		}
		return this.landingHandler;
	}
	
    public final LocationUpdater getProfileScreen() {
        if( this.profileHandler == null ) {
            this.profileHandler = new LocationUpdater(this);
        }
        return this.profileHandler;
    }

	public final ItemListScreen getLandingPage() {
		return this.loginScreen.getLoginScreen();
	}	
	private ItemListScreen getStartupScreen() {
		return this.loginScreen.getLandingScreen();
	}	
	
	/**
     * Listen for choices made in confirm dialogs
     * @param sourceId The dialog that raised the event
     * @param choice Choice selected
     */
    public final void onAlert( int sourceId, int choice ) {
    	//Confirm error dialogs
    	if( sourceId == 16008 ) { 
			// For retry dialog 16008, 2000 restarts from showSplash, which rewrites the defaults
			// and re-requests settings, while 2001 shuts down.
			if(choice == 2000) {
				this.showSplash();				
			} else if (choice == 2001) { 
				this.destroyInBackground();
			}    
    	} 
    	else if (sourceId == 7003) { 
			// For dialog 7003, accepting opens the download address and refusing exits; this
			// branch never continues to login.
			if(choice == 2000) {
				try {
					MainController.instance.openUrl(this.url);
				} catch (Exception e) {
                    AlertDialog.showAlertWithListener(this, "Error", 
                    new StringBuffer().append("Sorry, your handset does not support this feature please type ")
                        .append(this.url).append(" in your browser to use this feature").toString(), 4);
				}
			} else if (choice == 2001) { 
			    this.destroyInBackground();
			} 
		} else if (sourceId == 7002) { 
			if(choice == 2000) {
				try {
					MainController.instance.openUrl(this.url);
				} catch (Exception e) {
				    AlertDialog.showMessage("Error", new StringBuffer().append("Sorry, your handset does not support this feature please type ")
					.append(this.url).append(" in your browser to use this feature").toString(), this.getLandingPage(), 4);
				}
			} else if (choice == 2001) { 
				// Refusing the optional update in dialog 7002 continues to login.
				this.loginScreen.start();
			} 
		} else if (sourceId == 912) { 
			if(choice == 2001) {
				// Choice 2001 returns to the screen saved by openInBrowser; any other choice shuts
				// down.
				this.getDisplay().setCurrent(caller);
			} else { 
			     this.destroyInBackground();
			}
		}         
		return;
    }

}
