/*
 * Runs the sign-in side of the app. On start it reads the saved user id, password and auto-login
 * flag from the cache store when the record store is usable, then either sends a login request at
 * once or shows the landing or login screen. Each screen is built lazily and cached. Every command
 * is routed to onScreenChanged, which branches on which screen and which command instance fired;
 * landing buttons arrive through onItemChanged and exit confirmations through onEvent. Server
 * calls go out as HttpRequest objects tagged with a type code, and onResponse splits each reply on
 * "|" and branches on that code, sometimes via the terms screen, before onLoginSuccess.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 *  The Grid j2me
 *
 *  Managers the login process in the Grid. Controlls the auto login logic
 */

public final class GridLoginController implements DisplayListener, ResponseListener, ItemCallback {
    /**
     * One shared instance is added to both the login form and the terms form.
     */
    private static final Spacer smallSpacer = new Spacer(4, 30);
    /**
     * Height is a third of the default font height, so a font 18 pixels high gives 6. The same
     * instance is added twice to the login form and three times to the register form.
     */
    private static final Spacer largeSpacer = new Spacer(4, MainCanvas.defaultFont.getHeight() / 3);

    /**
     * Stays null until buildTermsForm first runs; onScreenChanged compares it by identity.
     */
    public ListScreen termsForm = null;
    private Command2 termsOkCommand = new Command2("Ok", 2, 10);
    private Command2 termsLinkCommand = new Command2("Terms of use", 8, 11);
    private CheckItem termsCheckBox;

    public ListScreen loginForm;
    private Command2 exitCommand = new Command2("Exit", 8, 111);
    private Command2 loginCommand;
    private Command2 forgotPasswordCommand;
    private TextInputField mobileNumberField;
    private TextInputField passwordField;
    private CheckItem autoLoginCheckBox;
    private CheckItem acceptTermsCheckBox;
    private boolean autoLogin;
    private GridMidlet midlet;
    private String requestUrl;
    private TextBlock termsLabel = new TextBlock("");
    /**
     * Holds the last server reply split on "|". Every onResponse call overwrites it, so the terms
     * OK branch sees the login reply only until another reply arrives.
     */
    private String[] responseParts;
    /**
     * The constructor sets this, and it is sent as sClientType on login and as source on
     * registration.
     */
    public static String clientSource = "";
    /**
     * Built by submitRegistration and sent only after the terms checkbox is ticked.
     */
    private String registerUrl;
    /**
     * Set to true between submitRegistration and terms acceptance. It switches the terms screen's
     * OK and back commands between the registration and login paths.
     */
    private boolean registering = false;
    /**
     * Set just before each exit confirmation, so that answering no returns to the screen the exit
     * came from.
     */
    private Displayable exitReturnScreen;
    private ListScreen landingForm;
    public SoftButton alreadyRegisteredChoice;
    public SoftButton newUserChoice;
    private Command2 newUserCommand;

    //registration form.
    public ListScreen registerForm = null;
    public TextInputField nickNameField;
    public TextInputField registerMobileField;
    public ChoiceDialog genderChoice = null;
    public ChoiceDialog birthYearChoice = null;
    public Command2 registerSubmitCommand = new Command2("Submit", 2, 10);
    private Command2 forgotSubmitCommand = new Command2("Submit", 2, 10);
    private ListScreen forgotForm = null;
    private TextInputField forgotMobileField;

    /**
     * The client source is static, so each construction resets it for every instance.
     */
    public GridLoginController(GridMidlet midlet) {
        this.midlet = midlet;
        clientSource = "J2ME LC";
    }

    /**
     * Decides the first screen. Stored credentials plus an enabled auto-login flag send the login
     * at once; otherwise the landing or login form is shown.
     */
    public void start() {
        // This default keeps auto-login off when the record store cannot be used.
        String aution = "no";
        WaitScreen.showMessage("Loading Landing page...");
        buildLandingForm();
        buildLoginForm();
        if (PlatformCheck.canUseRecordStore()) {
            // The stored user id is only taken if it validates, but the password and the
            // auto-login flag are read regardless.
            if (midlet.eventHandler.isValidUserId(GridMidlet.cacheStore.get("UserId"), false))
                midlet.userLocation.userName = GridMidlet.cacheStore.get("UserId");
            midlet.userLocation.password = GridMidlet.cacheStore.get("Password");
            aution = GridMidlet.cacheStore.get("autoLogin");
        }

        // The field is filled even on the auto-login path, so a failed auto-login returns to a
        // prefilled form.
        mobileNumberField.setText(midlet.userLocation.userName);

        // Any stored value other than null, empty or "no" (in any case) turns auto-login on; "yes"
        // gives true.
        if (aution == null || aution.equals("") || aution.equalsIgnoreCase("no"))
            autoLogin = false;
        else
            autoLogin = true;

        // Manual entry is needed when there is no user name or auto-login is off, and the password
        // field is cleared for it.
        if (midlet.userLocation.userName == null || midlet.userLocation.userName.equals("") || !autoLogin) {
            passwordField.setText("");
            try {
                // The LandingPage key is written only by onLoginSuccess. A first run therefore
                // shows the landing form and later runs show the login form.
                if (GridMidlet.cacheStore.get("LandingPage") == null)
                    GridMidlet.display.setCurrent(buildLandingForm());
                else
                    GridMidlet.display.setCurrent(buildLoginForm());
            } catch (Exception e) {
                // If the cache store lookup throws, the landing form is the fallback.
                GridMidlet.display.setCurrent(buildLandingForm());
            }
        } else
            sendLoginRequest(midlet.userLocation.userName, midlet.userLocation.password, clientSource);
    }

    /**
     * The query values are appended exactly as given. The password is the one held in userLocation
     * or passed by validateAndLogin.
     */
    private void sendLoginRequest(String userName, String password, String clientSource) {
        requestUrl = midlet.gridServletUrl.concat("loginGridnChat?").
                concat("pk_sUserName=").concat(userName).
                concat("&sPassword=").concat(password).
                concat("&sStatusMessage=").concat("available").
                concat("&resource=").concat(GridMidlet.jabberResource).
                concat("&sClientType=").concat(clientSource).
                concat("&deviceName=").concat(midlet.deviceName).
                concat("&deviceModel=").concat(midlet.deviceModel).
                concat("&clientVersion=").concat(midlet.version);
        // Type code 1 sends the reply to the login branch of onResponse, and the login form is
        // passed as the calling screen.
        new HttpRequest(this, buildLoginForm(), requestUrl, 1, 102).send();
        WaitScreen.showMessage("Logging into The Grid");
    }

    /**
     * Lazily built. The controller is registered both as navigation listener and as the canvas
     * listener, so both commands and button presses reach it.
     */
    private ListScreen buildLandingForm() {
        if (landingForm == null) {
            landingForm = new ListScreen();
            landingForm.setTitle2("The Grid");
            landingForm.addItem(new Spacer(4, 16));
            landingForm.addNewline();
            alreadyRegisteredChoice = new SoftButton("Already registered");
            // The second button takes the first one's width and height, so the two line up.
            newUserChoice = new SoftButton("New user", alreadyRegisteredChoice.width, alreadyRegisteredChoice.height);
            // The height left after the top spacer and both buttons is split into thirds. Content
            // height 300 and button height 40 give (300-16-80)/3 = 68.
            int emptySpace = ((landingForm.getContentHeight() - 16) - (alreadyRegisteredChoice.height * 2)) / 3;
            landingForm.addNewline();
            landingForm.addItem(new Spacer(4, emptySpace));
            landingForm.addNewline();
            // Centres the button horizontally: content width 240 and button width 160 give a
            // 40-pixel left spacer.
            landingForm.addItem(new Spacer(3, (landingForm.getContentWidth() - alreadyRegisteredChoice.width) / 2));
            landingForm.addItem(alreadyRegisteredChoice);
            landingForm.addNewline();
            // The gap between the two buttons is half the gap above them.
            landingForm.addItem(new Spacer(4, emptySpace / 2));
            landingForm.addNewline();
            landingForm.addItem(new Spacer(3, (landingForm.getContentWidth() - alreadyRegisteredChoice.width) / 2));
            landingForm.addItem(newUserChoice);
            landingForm.addNewline();
            landingForm.addCommand(exitCommand);
            landingForm.setNavigationListener(this);
            ((BaseCanvas) landingForm).listener = this;
        }
        return landingForm;
    }

    /**
     * Also used throughout as an identity getter. Any call, including the comparisons in
     * onScreenChanged, builds the form first if it does not yet exist.
     */
    public ListScreen buildLoginForm() {
        if (loginForm == null) {
            loginForm = new ListScreen();
            loginForm.setTitle2("Login");

            loginForm.addItem(new Spacer(4, 16));
            loginForm.addNewline();
            mobileNumberField = new TextInputField(loginForm, loginForm.getContentWidth(), "Mobile number", TextField.PHONENUMBER);
            passwordField = new TextInputField(loginForm, loginForm.getContentWidth(), "Password", TextField.PASSWORD);
            autoLoginCheckBox = new CheckItem("Auto login", loginForm.getContentWidth());

            // The box starts ticked only for a stored "yes" in any case. This is stricter than
            // start, which enables auto-login for any value other than "no".
            if (GridMidlet.cacheStore.get("autoLogin") != null) {
                if (GridMidlet.cacheStore.get("autoLogin").equalsIgnoreCase("yes")) {
                    autoLoginCheckBox.toggle();
                }
            }

            acceptTermsCheckBox = new CheckItem("I accept the terms of use", loginForm.getContentWidth());
            acceptTermsCheckBox.toggle();

            loginCommand = new Command2("Login", 2, 10);
            forgotPasswordCommand = new Command2("Forgot Password", 8, 11);
            loginForm.addItem(new TextBlock("Mobile number:"));
            loginForm.addNewline();
            loginForm.addItem(mobileNumberField);
            loginForm.addNewline();
            loginForm.addItem(largeSpacer);
            loginForm.addNewline();
            loginForm.addItem(new TextBlock("Password:"));
            loginForm.addNewline();
            loginForm.addItem(passwordField);
            loginForm.addNewline();
            loginForm.addItem(largeSpacer);
            loginForm.addNewline();

            // The auto-login box is shown only when the record store is usable; validateAndLogin
            // reads its state under the same condition.
            if (PlatformCheck.canUseRecordStore()) {
                loginForm.addItem(autoLoginCheckBox);
                loginForm.addItem(smallSpacer);
                loginForm.addNewline();
            }

            newUserCommand = new Command2("New user", 8, 10);
            loginForm.addCommand(loginCommand);
            try {
                // A back command is added only before the first successful login. If the lookup
                // throws, the form gets no back command.
                if (GridMidlet.cacheStore.get("LandingPage") == null)
                    loginForm.addCommand(Commands.backCommandItem);
            } catch (Exception e) {
            }
            loginForm.addCommand(exitCommand);


            loginForm.addCommand(forgotPasswordCommand);
            loginForm.addCommand(newUserCommand);


            loginForm.setNavigationListener(this);
        }
        return loginForm;
    }

    /**
     * The previous screen is updated on every call, even when the form is cached. Back therefore
     * returns to whichever screen opened registration.
     */
    private ListScreen buildRegisterForm(Displayable previousScreen) {
        if (registerForm == null) {
            registerForm = new ListScreen();
            registerForm.setTitle2("Register");
            registerForm.addItem(new Spacer(4, 16));
            registerForm.addNewline();

            registerMobileField = new TextInputField(registerForm, registerForm.getContentWidth(), "Mobile number", TextField.PHONENUMBER);
            registerMobileField.setText("234");
            registerForm.addText("Mobile number:");
            registerForm.addNewline();
            registerForm.addItem(registerMobileField);
            registerForm.addNewline();
            registerForm.addItem(largeSpacer);
            registerForm.addNewline();

            nickNameField = new TextInputField(registerForm, registerForm.getContentWidth(), "Nick name", TextField.ANY);
            registerForm.addText("Your name:");
            registerForm.addNewline();
            registerForm.addItem(nickNameField);
            registerForm.addNewline();
            registerForm.addItem(largeSpacer);
            registerForm.addNewline();

            genderChoice = new ChoiceDialog(registerForm, registerForm.getContentWidth(), "Gender", 0);
            genderChoice.addItems(new String[]{"Male", "Female"});
            registerForm.addText("Gender:");
            registerForm.addNewline();
            registerForm.addItem(genderChoice);
            registerForm.addNewline();
            registerForm.addItem(largeSpacer);
            registerForm.addNewline();

            // If getCurrentYear returns Y, the list runs from Y-18 down to Y-72, newest first,
            // giving 55 entries.
            int currentYear = ProfileController.getCurrentYear()-18;
            String[] years = new String[55];

            for (int i=0;i<years.length;i++) {
                years[i] = Integer.toString(currentYear-i);
            }
            birthYearChoice = new ChoiceDialog(registerForm, registerForm.getContentWidth(), "Gender", 0);
            birthYearChoice.addItems(years);
            registerForm.addText("Year of birth:");
            registerForm.addNewline();
            registerForm.addItem(birthYearChoice);
            registerForm.addNewline();
            registerForm.addItem(largeSpacer);
            registerForm.addNewline();

            registerForm.addCommand(registerSubmitCommand);
            registerForm.addCommand(Commands.backCommandItem);
            registerForm.setNavigationListener(this);
        }
        ((BaseCanvas)registerForm).previousDisplay = previousScreen;
        return registerForm;
    }

    private ListScreen buildTermsForm() {
        if (termsForm == null) {
            termsForm = new ListScreen();
            termsForm.setTitle2("Terms of use");
            // The label is 10 pixels narrower than the screen.
            termsLabel = new TextBlock("Please accept the Terms of Use to start using The Grid.", MainCanvas.screenWidth - 10, 100,MainCanvas.mediumFont);
            termsForm.addItem(termsLabel);
            termsForm.addNewline();
            termsForm.addItem(smallSpacer);
            termsForm.addNewline();
            termsCheckBox = new CheckItem("I accept the ".concat("Terms of use"), termsForm.getContentWidth());
            termsForm.addItem(termsCheckBox);
            termsForm.addCommand(termsOkCommand);
            termsForm.addCommand(termsLinkCommand);
            termsForm.addCommand(Commands.backCommandItem);
            termsForm.setNavigationListener(this);
        }
        return termsForm;
    }

    /**
     * Lazily built. Its submit sends the normalised number to the lost-password service.
     */
    private ListScreen buildForgotForm() {
        if (forgotForm == null) {
            forgotForm = new ListScreen();
            forgotForm.setTitle2("Forgot password");
            forgotForm.addItem(new Spacer(4, 16));
            forgotForm.addItem(Spacer.getInstance());
            forgotForm.addItem(new TextBlock("Mobile number"));
            forgotForm.addItem(Spacer.getInstance());
            forgotMobileField = new TextInputField(forgotForm, forgotForm.getContentWidth(), "Mobile Number:", TextField.PHONENUMBER);
            forgotForm.addItem(forgotMobileField);
            forgotForm.addCommand(Commands.backCommandItem);
            forgotForm.addCommand(forgotSubmitCommand);
            forgotForm.setNavigationListener(this);
        }
        return forgotForm;
    }

    /**
     * Branches first on which cached screen raised the command and then on the command instance.
     * An unmatched command does nothing.
     */
    public void onScreenChanged(Command2 c, Displayable d) {
        if (d == buildLoginForm()) {
            if (c == loginCommand) {
                validateAndLogin(((InputItem) mobileNumberField).text, ((InputItem) passwordField).text);
            } else if (c == Commands.backCommandItem || c.equals(BaseCanvas.cmdOptions)) {
                try {
                    if (GridMidlet.cacheStore.get("LandingPage") == null)
                        GridMidlet.display.setCurrent(buildLandingForm());
                } catch (Exception e) {
                }
            } else if (c == exitCommand) {
                exitReturnScreen = buildLoginForm();
                AlertScreen.showChoice(this, "Exit", "Are you sure you want to leave The Grid?", 4001, 4);
            } else if (c == forgotPasswordCommand) {
                GridMidlet.display.setCurrent(buildForgotForm());
            } else if (c == newUserCommand) {
                // The login form becomes the register form's back target.
                GridMidlet.display.setCurrent(buildRegisterForm(d));
            }
        } else if (d == registerForm) {
            if (c == registerSubmitCommand) {
                submitRegistration();
            } else if (c == Commands.backCommandItem || c.equals(BaseCanvas.cmdOptions)) {
                GridMidlet.display.setCurrent(((BaseCanvas)registerForm).previousDisplay);
            } else if (c == exitCommand) {
                exitReturnScreen = buildLoginForm();
                AlertScreen.showChoice(this, "Exit", "Are you sure you want to leave The Grid?", 4001, 4);
            }
        } else if (d == termsForm) {
            if (c == termsOkCommand) {
                // The same OK command either records terms acceptance after login or sends the
                // pending registration, depending on the registering flag.
                if (!registering) {
                    if (!termsCheckBox.checked) {
                        AlertScreen.showMessage("Error", "Please accept the Terms of Use to start using The Grid.", buildTermsForm(), 4);
                    } else {
                        // save the user's acceptance of terms of use
                        String acceptanceUrl = midlet.gridServletUrl.concat("userFeatureSettings?").
                                concat("pk_sUserName=").concat(midlet.userLocation.userName).
                                concat("&type=set").
                                concat("&settingsName=termsConditions").
                                concat("&settingsValue=1");

                        // Type code 3 stores the acceptance. onResponse acts on that reply only
                        // when it is an error.
                        new HttpRequest(this, termsForm, acceptanceUrl, 3, 102).send();
                        // Called right after sending, with the responseParts that onResponse last
                        // stored.
                        onLoginSuccess(responseParts);
                    }
                } else {
                    if (!termsCheckBox.checked) {
                        AlertScreen.showMessage("Error", "Please accept the Terms of Use to start using The Grid.", buildTermsForm(), 4);
                    } else {
                        // Cleared before sending, so a later back from the terms screen goes to
                        // the login form instead of the register form.
                        registering = false;
                        // Type code 7 sends the reply to the registration branch of onResponse.
                        new HttpRequest(this, buildLoginForm(), registerUrl, 7, 102).send();
                        WaitScreen.showMessage("Registering a new user");
                    }
                }
            } else if (c == termsLinkCommand) {
                GridMidlet.openInBrowser(termsForm,GridMidlet.getSetting("TERMS_AND_CONDITIONS_URL").toString());
            } else if (c == Commands.backCommandItem || c.equals(BaseCanvas.cmdOptions)) {
                // Back from terms goes to the form that led there, based on the registering flag.
                if (!registering) {
                    GridMidlet.display.setCurrent(buildLoginForm());
                } else {
                    GridMidlet.display.setCurrent(registerForm);
                }
            }
        } else if (d == landingForm) {
            if (c == exitCommand) {
                exitReturnScreen = buildLandingForm();
                AlertScreen.showChoice(this, "Exit", "Are you sure you want to leave The Grid?", 4001, 4);
            }
        } else if (d == forgotForm) {
            if (c == forgotSubmitCommand) {
                String mobileNumber = ((InputItem) forgotMobileField).text;
                // An invalid number sends no request from here.
                if (midlet.eventHandler.validateMobileNumber(mobileNumber, false)) {
                    WaitScreen.showMessage("Requesting server...");
                    // The number is normalised the same way as on login, so the server gets the
                    // same form of it.
                    String url = midlet.gridServletUrl + "lostPassword?msisdn=" + InviteController.normalizeNumber(mobileNumber);
                    // Type code 16001 ties the reply to the lost-password branch of onResponse.
                    new HttpRequest(this, buildForgotForm(), url, 16001, 102).send();
                }
            } else if (c == Commands.backCommandItem || c == BaseCanvas.cmdOptions) {
                // The field is cleared so the next visit starts empty.
                forgotMobileField.setText("");
                midlet.getDisplay().setCurrent(buildLoginForm());
            } else if (c == exitCommand) {
                exitReturnScreen = buildLoginForm();
                AlertScreen.showChoice(this, "Exit", "Are you sure you want to leave The Grid?", 4001, 4);
            }
        }
    }

    /**
     * An empty number gives an info alert, an invalid number stops silently here, and an empty
     * password gives an error alert. Only valid input goes on to the request.
     */
    private void validateAndLogin(String mobileNumber, String password) {
        if (mobileNumber == null || mobileNumber.equals("")) {
            AlertScreen.showMessage("Info", "Incomplete information. Please fill in all the fields.", buildLoginForm(), 4);
        } else {
            if (midlet.eventHandler.validateMobileNumber(mobileNumber, false)) {
                if (password.equals("")) {
                    AlertScreen.showMessage("Error", "Incomplete information. Please fill in all the fields.", buildLoginForm(), 4);
                } else {
                    WaitScreen.showMessage("Logging into The Grid");
                    // The normalised number is stored before the request, and onLoginSuccess later
                    // saves it as the user id.
                    midlet.userLocation.userName = InviteController.normalizeNumber(mobileNumber);
                    midlet.userLocation.password = password;
                    try {
                        if (PlatformCheck.canUseRecordStore()) {
                            if (autoLoginCheckBox.checked) {
                                // The arguments are value first, then key, matching the reads
                                // through get("autoLogin") in start.
                                GridMidlet.cacheStore.put("yes", "autoLogin");
                                autoLogin = true;
                            } else {
                                GridMidlet.cacheStore.put("no", "autoLogin");
                                autoLogin = false;
                            }
                        }

                    } catch (Exception e) {
                        // A failure while saving the flag is shown, but the login request below is
                        // still sent.
                        AlertScreen.showMessage("Is selected", e.toString(), buildLoginForm(), 4);
                    }
                    sendLoginRequest(midlet.userLocation.userName, midlet.userLocation.password, clientSource);
                }
            }
        }
    }

    /**
     * The reply bytes become a string in the platform's default charset. The first "|" field
     * decides error or success, and the type code picks the branch.
     */
    public void onResponse(Displayable callerScreen, byte[] reply, int type, int errorCode) {
        String response = new String(reply);
        responseParts = StringUtil.split(response, "|");
        boolean responseIsError = responseParts[0].equalsIgnoreCase("ERROR");

        switch (type) {
            case 0:
                break;
            case 1:
                if (responseIsError) {
                    AlertScreen.showMessage("Error", responseParts[1], buildLoginForm(), 4);
                } else {
                    // Location, nick and session id are pulled by field name from the whole reply,
                    // not from the split parts.
                    midlet.userLocation.location = midlet.networkManager.parseLocation(StringUtil.extractField(response, "Location"));
                    midlet.userLocation.nickName = StringUtil.extractField(response, "Nick");
                    GridMidlet.sessionId = StringUtil.extractField(response, "sessionId");
                    // test for presence of the user acceptance of terms of use of the Grid
                    if (StringUtil.extractField(response, "TermsConditions").equals("0")) {
                        midlet.getDisplay().setCurrent(buildTermsForm());
                    } else {
                        onLoginSuccess(responseParts);
                    }
                }
                break;
            case 3:
                if (responseIsError) {
                    AlertScreen.showMessage("Error", responseParts[1], buildTermsForm(), 4);
                }
                break;
            case 7:
                if (responseIsError) {
                    AlertScreen.showMessage("Error", responseParts[1], registerForm, 4);
                } else {
                    // Success and error replies both show the server's second field, then return
                    // to the register form.
                    AlertScreen.showMessage("Success", responseParts[1], registerForm, 4);
                }
                break;
            case 16001:
                // Only a reply starting with "SUCCESS" clears the field and moves on; any other
                // reply shows its first two "|" fields as title and text.
                if (response.startsWith("SUCCESS")) {
                    AlertScreen.showMessage("Info", "Once we\u2019ve got your mobile number, we\u2019ll do a quick check to see if you are an existing user. If you are, you will receive an SMS in no time with your password", midlet.getVersionCheckScreen(), 4);
                    forgotMobileField.setText("");
                } else {
                    AlertScreen.showMessage(StringUtil.split(response, "|")[0], StringUtil.split(response, "|")[1], buildForgotForm(), 4);
                }
                break;
        }
    }



    /**
     * Checks the number and the name, stores the normalised number as the user name, and builds
     * the registration URL. The URL is sent only after the terms screen is accepted.
     */
    private void submitRegistration() {
        String mobileNumber = ((InputItem) registerMobileField).text;
        if (!midlet.eventHandler.validateMobileNumber(mobileNumber, false))
            return;
        // A name containing an apostrophe is refused before anything is stored.
        if (((InputItem) nickNameField).text.indexOf("'") >= 0) {
            AlertScreen.showMessage("Error", "Sorry, but you cannot have apostrophes in your Grid username.", registerForm, 4);
            return;
        }
        midlet.userLocation.userName = InviteController.normalizeNumber(mobileNumber);
        // The name has its spaces removed before it goes into the URL, so " Jo Ann " is sent as
        // "JoAnn".
        registerUrl = GridMidlet.getSetting("WAP_REGISTRATION_URL").concat("?mode=register&").
                concat("username=").
                concat(stripSpaces(((InputItem) nickNameField).text)).concat("&").
                concat("msisdn=").concat(midlet.userLocation.userName).
                concat("&source=").concat(clientSource);
        // Gender is sent in lower case, so "Female" becomes gender=female. An unset choice omits
        // the parameter.
        if (genderChoice.selectedValue != null && !genderChoice.selectedValue.equalsIgnoreCase("")) {
            registerUrl = registerUrl.concat("&gender=".concat(genderChoice.selectedValue.toLowerCase()));
        }

        if (birthYearChoice.selectedValue != null && !birthYearChoice.selectedValue.equalsIgnoreCase("")) {
            // The age parameter carries the selected birth-year text unchanged.
            registerUrl = registerUrl.concat("&age=".concat(birthYearChoice.selectedValue));
        }
        // Setting this flag before showing the terms screen makes its OK command send registerUrl.
        registering = true;
        GridMidlet.display.setCurrent(buildTermsForm());

    }

    /**
     * Trims the name, splits it on single spaces and joins the pieces, so "Jo Ann" becomes
     * "JoAnn". Other whitespace inside the name is left as it is.
     */
    private static String stripSpaces(String name) {
        name = name.trim();
        String strippedName = "";
        String[] nameParts = StringUtil.split(name, " ");
        for (int i = 0; i < nameParts.length; i++)
            strippedName += nameParts[i];
        return strippedName;
    }

    /**
     * Acts only when the third field parses to a number above zero; a non-numeric third field
     * makes parseInt throw. The first two fields are read as latitude and longitude.
     */
    private void onLoginSuccess(String responseParts[]) {
        if (Integer.parseInt(responseParts[2]) > 0) {
            try {
                midlet.userLocation.latitude = Double.parseDouble(responseParts[0]);
                midlet.userLocation.longitude = Double.parseDouble(responseParts[1]);
            } catch (Exception e1) {
            }

            // Saving the credentials here lets start auto-login next time.
            GridMidlet.cacheStore.put(midlet.userLocation.userName, "UserId");
            GridMidlet.cacheStore.put(midlet.userLocation.password, "Password");
            midlet.presenceManager.clear();
            midlet.navigator.clear();
            // The index passed is one below the network manager's current index and never below
            // zero, so 3 gives 2 and 0 gives 0.
            midlet.networkManager.loginManager.loginUrl(midlet.loginManager.gridSession,0,midlet.networkManager.currentIndex<=0?0:midlet.networkManager.currentIndex-1);
            // Marks that a login has succeeded, so start shows the login form instead of the
            // landing form from then on.
            GridMidlet.cacheStore.put("yes", "LandingPage");
            midlet.navigator.requestRepaint();
        }
    }

    /**
     * 4001 matches the id passed to every exit confirmation. 2000 exits the app, 2001 returns to
     * exitReturnScreen, and any other value does nothing.
     */
    public void onEvent(int type, int param) {
        if (type == 4001) {
            if (param == 2000)
                midlet.exitApp();
            else if (param == 2001) {
                midlet.getDisplay().setCurrent(exitReturnScreen);
            }
        }
    }

    /**
     * The landing form's two buttons lead to the login form or to registration; registration goes
     * back to the landing form.
     */
    public void onItemChanged(LayoutItem item) {
        if (item == alreadyRegisteredChoice) {
            GridMidlet.display.setCurrent(buildLoginForm());
        } else if (item == newUserChoice) {
            GridMidlet.display.setCurrent(buildRegisterForm(landingForm));
        }
    }


}
