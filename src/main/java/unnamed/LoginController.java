/*
 * Drives the landing, login, registration, terms and forgotten-password screens and the login
 * request sequence. Screens are built lazily by getters and cached in fields. commandAction2
 * dispatches on which screen sent the command, and onSelected handles the two landing buttons.
 * Each HttpRequest names this object as handler, and onResponse branches on the request code it
 * was sent with. A successful login runs sendLogin, then code 1, then terms or parseLoginResponse,
 * then fetchLocation (1290), then sendChatLogin (2), then reinitPersonalSettings. Confirm dialogs
 * come back through onAlert with ids 4001 (exit) and 100005 (location failure).
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class LoginController implements FriendsEventListener, ResponseHandler, ItemListener
{
    /**
     * One shared element reused between rows on every screen.
     */
    private static final Element separator = ScreenItem.getInstance();
    private static final ScreenItem smallGap = new ScreenItem(4, 30);
    /**
     * A gap a third of the default font height; this static instance is added to several screens.
     */
    private static final ScreenItem largeGap = new ScreenItem(4, StartupCanvas.defaultFont.getHeight() / 3);
    /**
     * Public because clearScreens resets it through app.landingHandler.
     */
    public ItemListScreen termsScreen = null;

    public ItemListScreen   loginScreen;
    public ItemListScreen   registerScreen = null;
    private ItemListScreen   landingScreen;
    private ItemListScreen   forgotScreen = null;

    /**
     * Ok key of the terms screen; its identity decides whether the login or the registration flow
     * continues.
     */
    private CommandButton menuSoftLeft = new CommandButton( "Ok", 2, 0 );
    private CommandButton exitCommand = new CommandButton( "Exit", 8, 101 );
    private CommandButton loginCommand;
    private CommandButton forgotCommand;
    private CommandButton newUserCommand;
    public  CommandButton submitCommand = new CommandButton( "Submit", 2, 0 );
    private CommandButton termsCommand = new CommandButton( "Terms of use", 8, 1 );

    public TextButton alreadyRegisteredButton;
    public TextButton newUserButton;

    private TextFieldItem mobileField;
    private TextFieldItem forgotMobileField;
    private TextFieldItem passwordField;
    public  TextFieldItem nickNameField;
    public  TextFieldItem registerMobileField;
    private TextItem    messageLabel = new TextItem("");
    private CheckboxItem   termsCheckBox;
    private CheckboxItem   termsCheckBox2;
    private CheckboxItem   autoLoginCheckBox;

    private MainController app;
    private String         requestUrl;
    /**
     * Most recent server reply split on "|". Every response overwrites it, and the terms Ok branch
     * reuses it to finish login.
     */
    private String         lastTermsParts[];

    /**
     * Static and set by the constructor; sent with every login, chat login and registration
     * request.
     */
    public static String clientType = "";
    /**
     * Built by submitRegistration and sent only after the terms are accepted.
     */
    private String registerUrl;
    private boolean        autoLoginEnabled;
    /**
     * True from submitRegistration until the terms are accepted; it picks the flow that the terms
     * screen's Ok and Back continue.
     */
    private boolean        registering = false;
    /**
     * Screen restored when the user declines the exit confirmation.
     */
    private Displayable    returnScreen;
    /**
     * A separate instance from submitCommand, so the forgotten-password submit is told apart by
     * identity.
     */
    private CommandButton  lostPasswordSubmit = new CommandButton("Submit", 2, 0);

    public LoginController(MainController app)
    {
        this.app = app;
        clientType = "J2ME CB";
    }

    /**
     * Stored credentials are read only when a record store exists. Without an auto-login token the
     * user sees the landing or login screen; with one, login is sent at once.
     */
    public final void start()
    {
        String autoStr;

        WaitScreen.showMessage("Loading Landing page...");
        getLandingScreen();
        // Builds the login screen now, because mobileField and passwordField must exist before the
        // setText calls below.
        getLoginScreen();

        if (RecordStoreProbe.isRecordStoreAvailable())
        {
            // A stored UserId is used only if it passes number validation; otherwise userToken
            // keeps its earlier value.
            if (app.dialogListener.isValidCellNumber(MainController.sessionState.getProperty("UserId"), false))
                MainController.userToken = MainController.sessionState.getProperty("UserId");

            app.statusText  = MainController.sessionState.getProperty("Password");
            autoStr  = MainController.sessionState.getProperty("autoLogin");
        }
        else
        {
            autoStr = "no";
        }

        mobileField.setText(MainController.userToken);

        // A missing or empty value, or "no" in any case, disables auto login; any other value
        // enables it.
        if (autoStr == null || autoStr.equals("") || autoStr.equalsIgnoreCase("no"))
            autoLoginEnabled = false;
        else
            autoLoginEnabled = true;

        if (MainController.userToken == null || MainController.userToken.equals("") || !autoLoginEnabled) {
            passwordField.setText("");
            try {
                // Without a stored LandingPage setting the landing screen is shown first; a
                // failing lookup also falls back to the landing screen.
                if(MainController.sessionState.getProperty("LandingPage") == null)  {
                    MainController.display.setCurrent( getLandingScreen() );
                }
                else {
                    MainController.display.setCurrent( getLoginScreen() );
                }
            }
            catch (Exception ex) {
                MainController.display.setCurrent( getLandingScreen() );
            }
        }
        else
        {
            sendLogin(MainController.userToken, app.statusText, clientType);
        }
    }
    /**
     * Sends the login with code 1; onResponse case 1 handles the reply.
     */
    private void sendLogin(String userToken, String pass, String clientType)
    {
        requestUrl = app.servletUrl.concat("login?").concat("pk_sUserName=").concat(userToken)
                    .concat("&sPassword=").concat(pass).concat("&sStatusMessage=").concat("available")
                    .concat("&sClientType=").concat(clientType).concat("&deviceName=").concat(app.deviceVendor).
                    concat("&deviceModel=").concat(app.deviceModel).concat("&version=").concat(app.version);

        new HttpRequest(this, loginScreen, requestUrl, 1,
                              102).start();
        WaitScreen.showMessage("Logging into GRID");
    }

    /**
     * Chat login with code 2; the server address comes from the CHAT_SERVER_URL setting.
     */
    private void sendChatLogin(String userToken, String pass)
    {
        WaitScreen.showMessage("Initializing personal settings...");

        requestUrl = MainController.getSetting("CHAT_SERVER_URL").concat("?").concat("command").concat("=login")
                   .concat("&username=").concat(userToken).concat("&password=").concat(pass)
                   .concat("&resource=").concat(MainController.resourceName).concat("&sClientType=").concat(clientType)
                   .concat("&deviceName=").concat(app.deviceVendor).concat("&deviceModel=").concat(app.deviceModel)
                   .concat("&version=").concat(app.version);

        new HttpRequest(this, getLoginScreen(),
                        requestUrl, 2, 102).start();
    }
    /**
     * Built only once: a 16 px top gap, a top bar as tall as icon 2, then two horizontally centred
     * buttons.
     */
    public final ItemListScreen getLandingScreen()
    {
        int centerVgap;
        Image topBar;
        if (landingScreen == null)
        {
            landingScreen = new ItemListScreen( );
            landingScreen.setTitle3( "The GRID" );

            // add top spaces
            centerVgap = 16;

            landingScreen.addItem(new ScreenItem(4, centerVgap));
            landingScreen.addItem(separator);

            topBar = Image.createImage(landingScreen.getContentWidth(), IconFactory.getImage(2).getHeight());
            Graphics topBarG=topBar.getGraphics();
            ShapeDrawer.drawTopBar(topBarG,0,0,landingScreen.getContentWidth());

            landingScreen.addImage(topBar);

            landingScreen.addItem(separator);

            alreadyRegisteredButton = new TextButton("Already registered");
            // New user is sized to match Already registered, so both buttons share one centring
            // offset.
            newUserButton           = new TextButton("New user", alreadyRegisteredButton.width, alreadyRegisteredButton.height);

            // Splits the leftover height into thirds. With a visible height of 300, an icon of 40
            // and buttons of 30, this gives (300 - 16 - 40 - 60) / 3 = 61; the buttons are 30
            // apart.
            centerVgap = (landingScreen.getVisibleHeight() - 16 - IconFactory.getImage(2).getHeight() -
                               alreadyRegisteredButton.height * 2) / 3;

            landingScreen.addItem(separator);
            landingScreen.addItem(new ScreenItem(4, centerVgap));
            landingScreen.addItem(separator);
            // (contentWidth - button width) / 2 is the offset that centres the button.
            landingScreen.addItem(new ScreenItem(3, (landingScreen.getContentWidth() - alreadyRegisteredButton.width) / 2));
            landingScreen.addItem(alreadyRegisteredButton);
            landingScreen.addItem(separator);
            landingScreen.addItem(new ScreenItem(4, centerVgap / 2));
            landingScreen.addItem(separator);
            landingScreen.addItem(new ScreenItem(3, (landingScreen.getContentWidth() - alreadyRegisteredButton.width) / 2));
            landingScreen.addItem(newUserButton);
            landingScreen.addItem(separator);

            landingScreen.setLeftKey( exitCommand );
            landingScreen.setMenuStyle( this );
            landingScreen.popup = this;
        }
        return landingScreen;
    }

    /**
     * Built only once. The auto-login box starts checked when the stored autoLogin is "yes", and
     * is added only when a record store exists.
     */
    public final ItemListScreen getLoginScreen()
    {
           // LOGIN SCREEN
        int centerVgap;
        Image topBar;
        if( loginScreen == null )
        {
            loginScreen = new ItemListScreen( );
            loginScreen.setTitle3( "Login" );

            // add top spaces
            centerVgap = 16;

            loginScreen.addItem(new ScreenItem(4, centerVgap));
            loginScreen.addItem(separator);

            topBar = Image.createImage(loginScreen.getContentWidth(), IconFactory.getImage(2).getHeight());
            Graphics topBarG=topBar.getGraphics();
            ShapeDrawer.drawTopBar(topBarG,0,0,loginScreen.getContentWidth());

            loginScreen.addImage(topBar);

            loginScreen.addItem(separator);

            mobileField      = new TextFieldItem( loginScreen, loginScreen.getContentWidth(), "Mobile number", TextField.PHONENUMBER );
            passwordField    = new TextFieldItem( loginScreen, loginScreen.getContentWidth(), "Password", TextField.PASSWORD );
            autoLoginCheckBox   = new CheckboxItem( "Auto login", loginScreen.getContentWidth() );
            if (MainController.sessionState.getProperty("autoLogin") != null) {
                if(MainController.sessionState.getProperty("autoLogin").equalsIgnoreCase("yes"))
                    autoLoginCheckBox.toggleChecked();
            }
            termsCheckBox2 = new CheckboxItem("I accept the terms of use", loginScreen.getContentWidth());
            termsCheckBox2.toggleChecked();

            loginCommand    = new CommandButton("Login", 2, 0);
            forgotCommand   = new CommandButton("Forgot Password", 8, 1);

            loginScreen.addItem (new TextItem("Mobile number:"));
            loginScreen.addItem (separator);
            loginScreen.addItem (mobileField);
            loginScreen.addItem (separator);
            loginScreen.addItem (largeGap);

            loginScreen.addItem (separator);
            loginScreen.addItem (new TextItem("Password:"));
            loginScreen.addItem (separator);
            loginScreen.addItem (passwordField);
            loginScreen.addItem (separator);
            loginScreen.addItem (largeGap);
            loginScreen.addItem( separator );

            if (RecordStoreProbe.isRecordStoreAvailable()) {
                loginScreen.addItem( autoLoginCheckBox);
                loginScreen.addItem( smallGap );
                loginScreen.addItem (separator);
            }

            newUserCommand = new CommandButton("New user", 8, 0);

            loginScreen.setLeftKey( loginCommand );

            // Back is added only when no LandingPage setting is stored; a failing lookup simply
            // leaves it out.
            try {
                if (MainController.sessionState.getProperty("LandingPage") == null)  {
                    loginScreen.setLeftKey( ContactList2.backPrimary);
                }
            }
            catch (Exception ex) {}
            loginScreen.setLeftKey( exitCommand);

            loginScreen.setLeftKey(forgotCommand);

            loginScreen.setLeftKey( newUserCommand);

            loginScreen.setMenuStyle( this );
        }
        return loginScreen;
    }

    /**
     * The screen is cached, but nextDisplay is updated on every call so Back returns to whichever
     * screen opened it.
     */
    private ItemListScreen getRegisterScreen(Displayable returnTo)
    {
        int centerVgap;
        Image topBar;
        // REGISTER SCREEN
        if( registerScreen == null )
        {
            registerScreen = new ItemListScreen();
            registerScreen.setTitle3( "Register" );

            centerVgap = 16;

            registerScreen.addItem(new ScreenItem(4, centerVgap));
            registerScreen.addItem(separator);

            topBar = Image.createImage(registerScreen.getContentWidth(), IconFactory.getImage(2).getHeight());
            Graphics topBarG=topBar.getGraphics();
            ShapeDrawer.drawTopBar(topBarG,0,0,registerScreen.getContentWidth());

            registerScreen.addImage(topBar);

            registerScreen.addItem(separator);
            registerMobileField = new TextFieldItem(registerScreen, registerScreen.getContentWidth(), "Mobile number", TextField.PHONENUMBER);
            registerScreen.addText("Mobile number:");
            registerScreen.addItem(separator);
            registerScreen.addItem(registerMobileField);
            registerScreen.addItem(separator);
            registerScreen.addItem(largeGap);
            registerScreen.addItem(separator);

            nickNameField = new TextFieldItem(registerScreen, registerScreen.getContentWidth(), "Nick name", TextField.ANY);
            registerScreen.addText("Nick name:");
            registerScreen.addItem(separator);
            registerScreen.addItem(nickNameField);
            registerScreen.addItem(separator);
            registerScreen.addItem(largeGap);
            registerScreen.addItem(separator);

            registerScreen.setLeftKey( submitCommand );
            registerScreen.setLeftKey( ContactList2.backPrimary );
            registerScreen.setMenuStyle( this );
        }

        registerScreen.nextDisplay = returnTo;

        return registerScreen;
    }

    /**
     * One terms screen is shared by the login and registration flows; registering tells them
     * apart.
     */
    private ItemListScreen getTermsScreen() 
    {
        if (termsScreen == null) 
        {
            this.termsScreen = new ItemListScreen();
            this.termsScreen.setTitle3("Terms of use");

            messageLabel = new TextItem("Please accept the Terms of Use to start using The GRID.",
                                       (StartupCanvas.screenWidth - 10), 100, StartupCanvas.smallFont);

            this.termsScreen.addItem(this.messageLabel);
            this.termsScreen.addItem(separator);
            this.termsScreen.addItem(smallGap);
            this.termsScreen.addItem(separator);

            this.termsCheckBox = new CheckboxItem("I accept the ".concat("Terms of use"), this.termsScreen.getContentWidth());

            this.termsScreen.addItem(this.termsCheckBox);

            this.termsScreen.setLeftKey( this.menuSoftLeft );
			this.termsScreen.setLeftKey( this.termsCommand );
			this.termsScreen.setLeftKey(ContactList2.backPrimary);
			this.termsScreen.setMenuStyle( this );
		}
		return this.termsScreen;
	}

	/**
	 * Drops the commands and the cached screens held by app.landingHandler, so the next getter
	 * call builds a new screen.
	 */
	public final void clearScreens() 
	{
		this.loginCommand     = null;
		this.forgotCommand    = null;
		this.exitCommand      = null;
		this.app.landingHandler.termsScreen = null;
		this.app.landingHandler.loginScreen = null;
		this.app.landingHandler.landingScreen = null;
	}

    /**
     * The screen is cached, but setTitle runs on every call, so each caller's title is shown.
     */
    private ItemListScreen getForgotPasswordScreen(String title)
    {
        if (forgotScreen == null)
        {
            forgotScreen = new ItemListScreen();
            forgotScreen.setTitle3(title);

            Image topBar;

            int centerVgap = 16;
            forgotScreen.addItem(new ScreenItem(4, centerVgap));
            forgotScreen.addItem(ScreenItem.getInstance());

            topBar = Image.createImage(forgotScreen.getContentWidth(),
                    IconFactory.getImage(2).getHeight());
            ShapeDrawer.drawTopBar(topBar.getGraphics(), 0, 0, forgotScreen.getContentWidth());

            forgotScreen.addImage(topBar);

            forgotScreen.addItem(ScreenItem.getInstance());
            forgotScreen.addItem(new TextItem("Mobile number"));
            forgotScreen.addItem(ScreenItem.getInstance());
            forgotMobileField = new TextFieldItem(forgotScreen, forgotScreen.getContentWidth(),
                "Mobile Number:", TextField.PHONENUMBER);

            forgotScreen.addItem(forgotMobileField);
            forgotScreen.setLeftKey( ContactList2.backPrimary );
            forgotScreen.setLeftKey(lostPasswordSubmit);
            forgotScreen.setMenuStyle(this);

        }
        forgotScreen.setTitle(title);

        return forgotScreen;
    }

    /**
     * Dispatches by the identity of the sending screen. getLoginScreen builds the login screen if
     * it does not exist yet, so the first comparison always has a target.
     */
    public final void commandAction2( CommandButton command, Displayable targetDisplay )
    {
        if( targetDisplay == getLoginScreen() )
        {
            if( command == loginCommand )
            {
                handleLogin(mobileField.text, passwordField.text);
            }
            else if( command == ContactList2.backPrimary || command.equals(BaseScreen.SOFT_MIDDLE))
            {
                try {
                    if (MainController.sessionState.getProperty("LandingPage") == null){
                        MainController.display.setCurrent(getLandingScreen());
                    }
                }
                catch (Exception ex) {}
            }
            else if (command == exitCommand) {
                // Remembered so that answering No (2001 under id 4001) returns here.
                returnScreen = getLoginScreen();
                AlertDialog.showConfirmDialog(this, "Exit",
                           "Are you sure you want to leave The Grid?", 4001, 4 );
            }

            else if (command == forgotCommand) {
                MainController.display.setCurrent(getForgotPasswordScreen("Forgot password"));
            }
            else if (command == newUserCommand) {
                // Register is opened with the login screen as its Back target.
                MainController.display.setCurrent(getRegisterScreen(getLoginScreen()));
            }
        }
        else if( targetDisplay == registerScreen )
        {
            if( command == submitCommand )
            {
                submitRegistration();
            }
            else if( command == ContactList2.backPrimary || command.equals(BaseScreen.SOFT_MIDDLE))
            {
                MainController.display.setCurrent( registerScreen.nextDisplay );
            }
        }
        else if (targetDisplay == termsScreen) {
            if (command == menuSoftLeft) {
                // Login flow: the box must be checked. The terms setting is sent as code 3, then
                // login continues with the saved login reply.
                if (!registering) {
                    if (!termsCheckBox.checked) {
                        AlertDialog.showMessage("Error",
                                "Please accept the Terms of Use to start using The GRID.",
                                getTermsScreen(), 4);
                        return;
                    }

                    String termsConditionsUrl = app.servletUrl.concat("userFeatureSettings?pk_sUserName=")
                                                      .concat(MainController.userToken)
                                                      .concat("&type=set&settingsName=termsConditions&settingsValue=1");

                    new HttpRequest(this, termsScreen, termsConditionsUrl,
                                    3, 102).start();

                    parseLoginResponse(lastTermsParts);
                }
                else {
                    if (!termsCheckBox.checked) {
                        AlertDialog.showMessage("Error",
                                "Please accept the Terms of Use to start using The GRID.",
                                getTermsScreen(), 4);
                        return;
                    }

                    // Registration flow: the flag is cleared before the saved registerUrl is sent
                    // as code 7.
                    registering = false;
                    new HttpRequest(this, registerScreen, registerUrl, 7,
                                    102).start();

                    WaitScreen.showMessage("Registering a new user");
                }
            }
            if (command == termsCommand)
            {
                // Opens the terms URL from the settings in the browser, with the terms screen
                // passed along.
                MainController.openInBrowser(termsScreen, MainController.getSetting("TERMS_AND_CONDITIONS_URL").toString());
            }
            else if( command == ContactList2.backPrimary || command.equals(BaseScreen.SOFT_MIDDLE))      {
                // Back goes to the screen of the flow that opened the terms.
                if (!registering)
                    MainController.display.setCurrent(getLoginScreen());
                else
                    MainController.display.setCurrent(registerScreen);
            }

        }
       else if (targetDisplay == landingScreen) {
            if (command == exitCommand) {
                returnScreen = getLandingScreen();
                AlertDialog.showConfirmDialog(this, "Exit",
                           "Are you sure you want to leave The Grid?", 4001, 4 );
            }
        } else if (targetDisplay == forgotScreen)   {
            if (command == lostPasswordSubmit) {
                String mobile = forgotMobileField.text;
                // A number that fails validation ends the command with no request sent.
                if (!app.dialogListener.validateCellNumber(mobile, false)) return;

                WaitScreen.showMessage("Requesting server...");
                new HttpRequest(this, app.getLandingPage(),
                                              new StringBuffer().append(app.servletUrl).
                                              append("lostPassword?msisdn=")
                                              .append(MenuController.normalizeCellNumber(mobile)).toString(),
                                              16001,
                                              102).start();
            } else
            if (command == ContactList2.backPrimary || command == BaseScreen.SOFT_MIDDLE) {
                // Clears the typed number so that the next visit starts empty.
                forgotMobileField.setText("");
                app.getDisplay().setCurrent(getLoginScreen());
            }
        }
    }
    /**
     * Checks run in order: empty number, invalid number (silent return), then empty password. Only
     * after all three pass are the token and password stored and login sent.
     */
    private void handleLogin(String numberToSend, String pass)
    {
        if( numberToSend == null || numberToSend.equals(""))
            AlertDialog.showMessage("Info",
                            "Incomplete information. Please fill in all the fields.", getLoginScreen(), 4);
        else {
            if (app.dialogListener.validateCellNumber(numberToSend, false))
            {

                if (pass.equals(""))
                {
                    AlertDialog.showMessage("Error", "Incomplete information. Please fill in all the fields.",
                        getLoginScreen(), 4);

                    return;
                }

                WaitScreen.showMessage("Logging into GRID");

                // The normalized number becomes the session's userToken, which is later saved as
                // UserId.
                MainController.userToken = MenuController.normalizeCellNumber(numberToSend);

                app.statusText  = pass;

                try {
                    if (RecordStoreProbe.isRecordStoreAvailable()) {
                        if (autoLoginCheckBox.checked) {
                            // putSetting takes the value first and the key second, as in every
                            // call in this class.
                            MainController.sessionState.putSetting("yes", "autoLogin");
                            autoLoginEnabled = true;
                        }
                        else  {
                            MainController.sessionState.putSetting("no", "autoLogin");
                            autoLoginEnabled = false;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A failure while storing is only shown; login is still sent afterwards.
                    AlertDialog.showMessage("Is selected", ex.toString(), getLoginScreen(), 4);
                }

                sendLogin(MainController.userToken, app.statusText, clientType);
            }
        }

    }

    /**
     * Decodes the reply with the platform default charset and splits it on "|". A first field of
     * "ERROR", in any case, marks failure, and the second field then holds the message.
     */
    public final void onResponse(Displayable displayable, byte myData[], int requestType)
    {
        String myString = new String(myData);
        lastTermsParts = TextUtils.split(myString, "|");

        boolean fail = lastTermsParts[0].equalsIgnoreCase("ERROR");

        switch (requestType) {
        case 1:
            if (fail) {
                AlertDialog.showMessage("Error", lastTermsParts[1], getLoginScreen(), 4);
                return;
            }

            MainController.lastError = app.navigator.parseLocation(TextUtils.extractValue(myString,"Location"));

            MainController.userName = TextUtils.extractValue(myString,"Nick");

            // A TermsConditions value of "0" sends the user to the terms screen; its Ok finishes
            // the login later.
            if(TextUtils.extractValue(myString,"TermsConditions").equals("0")) {
              app.getDisplay().setCurrent(getTermsScreen());
            } else {
              parseLoginResponse(lastTermsParts);
            }

            return;

        case 7:
            if (fail) {
                AlertDialog.showMessage("Error", lastTermsParts[1], registerScreen, 4);
                return;
            }
            // The server's message is shown on success, and Ok returns to the login screen.
            AlertDialog.showMessage("SUCCESS", lastTermsParts[1], getLoginScreen(), 4);
            break;

        case 1290:// locateMe
            if (fail){
                // Asks whether to go on without a fresh location; onAlert handles id 100005.
                AlertDialog.showConfirmDialog(this, "Error",
                                "The Grid is unable to locate you right now. Continue with your last known location?",
                                 100005, 4 );
                return;
            }

            // Field 0 is longitude, field 1 is latitude and field 3 is the location; the chat
            // login follows.
            app.longitude = Double.parseDouble(lastTermsParts[0]);
            app.latitude  = Double.parseDouble(lastTermsParts[1]);
            MainController.lastError = app.navigator.parseLocation(lastTermsParts[3]);

            sendChatLogin(MainController.userToken, app.statusText);

            return;

        case 2:
            // The whole reply goes to the tab list before the prefix is checked.
            app.getTabList().onChatResponse(myString);
            String[] tmpS;
            if (myString.startsWith("OK")) {
                // The session id is the second "~" field; for example, "OK~abc" gives "abc".
                tmpS = TextUtils.split(myString, "~");
                MainController.sessionId = tmpS[1];
                app.reinitPersonalSettings();

            }  else if (myString.startsWith("ERR")) {
                AlertDialog.showMessage("Error",
                        "Sorry, but we could not log you in to Chat server. Please try again later.", app.getLandingPage(), 4);
            }
            return;

        case 3:
            if (fail) {
                // A failed terms update is reported on the terms screen; success needs nothing
                // more here.
                AlertDialog.showMessage("Error", lastTermsParts[1], getTermsScreen(), 4);
                return;
            }
            break;

        case 16001:
            // Only a reply that starts with SUCCESS counts; anything else shows the connection
            // error.
            if (myString.startsWith("SUCCESS")) {
                AlertDialog.showMessage("Info", "Once we\u2019ve got your mobile number, we\u2019ll do a quick check " +
                                      "to see if you are an existing user. If you are, you will receive an SMS in no time" +
                                      " with your password", app.getLandingPage(), 4);
                forgotMobileField.setText("");
            }
            else {
                AlertDialog.showAlertWithListener(this, "Error",
                        "Cannot connect to server. Please check your network settings and coverage, or try again later.",
                        4);
            }
            break;
        }
    }



    /**
     * Validates the number and rejects apostrophes in the nick name, then builds registerUrl. The
     * request itself is sent only after the terms are accepted.
     */
    private void submitRegistration()
    {
        String mobileNo = registerMobileField.text;

        if (!app.dialogListener.validateCellNumber(mobileNo, false)) return;

        // Check for ' (apostrophe) in nickName
        if (nickNameField.text.indexOf("'") >=0 ) {
            AlertDialog.showMessage("Error", "Sorry, but you cannot have apostrophes in your Grid username.",
                                     registerScreen, 4);
            return;
        }

        // userToken is replaced before registering, so it holds the normalized new number.
        MainController.userToken = MenuController.normalizeCellNumber(mobileNo);

        registerUrl = MainController.getSetting("WAP_REGISTRATION_URL")
                                            .concat("?mode=register&username=").concat(nickNameField.text)
                                            .concat("&msisdn=").concat(MainController.userToken).concat("&source=").concat(clientType);

        registering = true;
        MainController.display.setCurrent(getTermsScreen());
        return;

    }



    private void fetchLocation()
    {
        WaitScreen.showMessage("Fetching location");

        String locateUrl  = app.servletUrl.concat("locateMe?pk_sUserName=").concat(MainController.userToken);

        // Code 1290 routes the reply to the location branch of onResponse; this request disables
        // retries.
        HttpRequest req = new HttpRequest(this, getLoginScreen(), locateUrl, 1290, 102);
        req.retryOnError = false;
             req.start();
    }

    /**
     * Field 2 must be a positive count, or nothing happens. Coordinate parse errors are ignored,
     * and parseRecordEnd finds where the friend count sits.
     */
    private void parseLoginResponse(String[] tmpStr)
    {
        if (Integer.parseInt(tmpStr[2]) > 0) {
            try {
                app.longitude = Double.parseDouble(tmpStr[0]);
                app.latitude  = Double.parseDouble(tmpStr[1]);
             } catch (Exception ex) {}

            int idx = MainController.parseRecordEnd(2, tmpStr);

            int fCount = Integer.parseInt(tmpStr[idx]);

            // With idx 5 and fCount 2, friends are at 6 and 7; idx then moves to 8, where mCount
            // sits, and its entries start at 9.
            for (int i = idx + 1; i < idx + 1 + fCount; i++) {
              // Friend entries go into both contactNames ("|"-terminated) and contactNumbers; the
              // later entries go into contactNumbers only.
              app.contactList.contactNames = app.contactList.contactNames.concat(tmpStr[i]).concat("|");
              app.contactList.contactNumbers.addElement(tmpStr[i]);
            }

            idx += 1 + fCount;

            int mCount = Integer.parseInt(tmpStr[idx]);
            for (int i = idx + 1; i < idx + 1 + mCount; i++)
              app.contactList.contactNumbers.addElement(tmpStr[i]);

            // Credentials are saved only after a successful parse, so a failed login never
            // overwrites stored ones.
            MainController.sessionState.putSetting( MainController.userToken, "UserId");
            MainController.sessionState.putSetting( app.statusText, "Password");

            fetchLocation();
            return;
        }
    }

    /**
     * Button codes come from AlertDialog: 2000 means Yes and 2001 means No. Any other id is
     * ignored.
     */
    public final void onAlert(int id, int which)
    {
       if (id == 100005) {
           if (which == 2000)   {
                // Yes continues the chat login with the last known location.
                sendChatLogin(MainController.userToken, app.statusText);
            } else
            if (which == 2001)   {
                MainController.display.setCurrent(getLoginScreen());
            }

            return;
       } else
       if (id == 4001) {
           if (which == 2000) {
               // Confirmed exit leaves the app; No restores the screen saved when the exit was
               // asked.
               app.exitApp();
           } else
           if (which == 2001) {
               app.getDisplay().setCurrent(returnScreen);
           }
       }
    }

    public final void onSelected(Element c)
    {
        if( c == alreadyRegisteredButton ) {
            MainController.display.setCurrent(getLoginScreen());
        }
        else
            if( c == newUserButton ) {
               // Register is opened with the landing screen as its Back target.
               MainController.display.setCurrent(getRegisterScreen(getLandingScreen()));
        }
    }
}
