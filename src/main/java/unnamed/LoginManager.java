/*
 * Drives sign-in for the app. It builds and caches a landing screen plus login, registration,
 * terms-of-use and forgot-password forms, routes their commands and item selections, and sends the
 * matching HTTP requests through NetworkTask. open() reads the cached credentials and either logs
 * in automatically or shows the landing or login form. Button presses arrive in showScreen and
 * onItemChanged, and every server reply comes back through onResponse keyed by the request-type
 * constants. A successful login ends in applyLoginResponse, sometimes only after the terms form is
 * accepted, and the registeringNewUser flag and responseParts field let that form finish either a
 * registration or a pending login.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class LoginManager implements ScreenHost, ResponseListener, ItemListener, DisplayCallback {
  /**
   * Request-type codes passed to NetworkTask; onResponse switches on the same values to route each
   * reply.
   */
  private static final int LOGGING_IN = 1, REGISTER = 7, NEW_USER = 3, CHECK_LOCATION = 1290;
  /**
   * FORGOT_PASSWORD is another request type; CONFIRM_EXIT is the key given to the exit yes/no
   * alert and checked again in onSizeChanged.
   */
  private static final int FORGOT_PASSWORD = 16001, CONFIRM_EXIT = 4001;
  private static final LayoutItem separator = Spacer.getDefault(); // shared separator layout item
  private static final Spacer spacer = new Spacer(4, 30);
  /**
   * Small vertical gap a third of the system font height, e.g. 5 pixels for a 15-pixel font; the
   * one static instance is added to both the login and register forms.
   */
  private static final Spacer thirdSpacer = new Spacer(4, Fonts.systemFont.getHeight() / 3);
  private Form2 termsForm = null;
  private TextButton termsOkCommand, termsLinkCommand;
  private ToggleTextItem termsAcceptBox;
  private Form2 loginForm;
  private TextButton exitCommand = new TextButton("Exit", 8, 111);
  private TextButton loginCommand, forgotCommand;
  private TextInputScreen mobileField, passwordField;
  private ToggleTextItem autoLoginBox, termsAgreeBox;
  /**
   * Set from the stored autoLogin value in open() and from the checkbox in attemptLogin; open()
   * logs in by itself only when this is true and a username is known.
   */
  private boolean autoLoginEnabled;
  private GridController app;
  private String loginUrl;
  private TextBlock2 termsText = new TextBlock2(""); // will be replaced soon
  /**
   * Sent as the source parameter of the registration URL; the constructor overwrites the initial
   * empty value.
   */
  public static String sourceName = ""; // source name during registrations
  /**
   * Last server reply split on '|'; kept so the terms form's Ok handler can pass the stored login
   * reply to applyLoginResponse after the user accepts.
   */
  private String[] responseParts;
  /**
   * Built by submitRegistration and sent only once the terms form is accepted.
   */
  private String registrationUrl;
  /**
   * Decides what the terms form does: true sends the prepared registration, false completes a
   * login that was waiting on the terms.
   */
  private boolean registeringNewUser = false;
  /**
   * Screen to return to when the user answers no to the exit prompt.
   */
  private Displayable exitReturnScreen;
  /**
   * Zero makes applyLoginResponse open notifier form 1 instead of the home screen; open() sets it
   * to zero when no GridSetupWizard record is stored, and so does a login whose terms are not yet
   * accepted.
   */
  public int showWizard = 1;
  private Form2 landingForm;
  private BlipButton alreadyRegisteredItem, newUserItem;
  private TextButton newUserCommand;
  public Form2 registerForm = null;
  private TextInputScreen nickField, registerMobileField;
  public SelectionDialog genderChoice = null, yearChoice = null;
  private TextButton submitCommand;
  private TextButton forgotSubmitCommand;
  private Form2 forgotForm = null;
  private TextInputScreen forgotMobileField;

  /**
   * Keeps the controller whose settings, cache and screens every other method uses.
   */
  public LoginManager(GridController app) {
    this.app = app;
    sourceName = "J2ME CB";
  }

  /**
   * Both forms are built first because later lines write into mobileField and passwordField, which
   * exist only after getLoginForm has run.
   */
  public final void open() {
    StatusBar.showWait("Loading Landing page...");
    buildLandingForm();
    getLoginForm();
    // first check the username and password and whether we have a record store
    String autoLogin;
    if (DeviceCapabilities.hasRecordStore()) {
      // The stored UserId is copied only when it passes the phone check; the stored password is
      // copied whatever it is.
      if (app.stateObserver.isValidPhone(GridController.memoryCache.load("UserId"), false))
        app.locationSettings.username = GridController.memoryCache.load("UserId");
      app.locationSettings.password = GridController.memoryCache.load("Password");
      autoLogin = GridController.memoryCache.load("autoLogin");
       // A missing GridSetupWizard record means the wizard should be shown after the next login.
       try {
        if (GridController.memoryCache.load("GridSetupWizard") == null)
          showWizard = 0;
      } catch (Exception err) {
      }
      
    }
    else {
      // no record store available
      autoLogin = "no";
    }

    mobileField.setText(app.locationSettings.username);
    // Any value other than null, empty or 'no' in any case enables auto login, so the 'yes' saved
    // by attemptLogin turns it on.
    if (autoLogin == null || autoLogin.equals("") || autoLogin.equalsIgnoreCase("no"))
      autoLoginEnabled = false;
    else
      autoLoginEnabled = true;
  
    // Auto login needs both a username and the flag; otherwise the user is shown a screen to
    // choose from.
    if (app.locationSettings.username == null || app.locationSettings.username.equals("")
      || !autoLoginEnabled) {
      passwordField.setText("");
      // no auto login: show the landing or login screen
      try {
        // LandingPage is saved only by applyLoginResponse, so before the first successful login
        // the landing screen appears and afterwards the login form does; a cache failure falls
        // back to the landing screen.
        if (GridController.memoryCache.load("LandingPage") == null) {
          ScreenManager.getInstance().show(this, buildLandingForm());
        } else {
          ScreenManager.getInstance().show(this, getLoginForm());
        }
      } catch (Exception err) {
        ScreenManager.getInstance().show(this, buildLandingForm());
      }
      return;
    }

    // auto login
    login(app.locationSettings.username, app.locationSettings.password);
  }

  private void login(String username, String password) {
    // Username and password go into the query as given, with the status fixed to available and the
    // shared resource name appended; the reply returns to onResponse as LOGGING_IN with the login
    // form as its screen.
    loginUrl = app.servletUrl
      .concat("loginGridnChat?")
      .concat("pk_sUserName=")
      .concat(username)
      .concat("&sPassword=")
      .concat(password)
      .concat("&sStatusMessage=")
      .concat("available")
      .concat("&resource=")
      .concat(GridController.jabberResource);
    // start login process
    NetworkTask loginTask = new NetworkTask(this, getLoginForm(),
      loginUrl, LOGGING_IN, 102);
    loginTask.submit();
    StatusBar.showWait("Logging into The Grid");
  }

  private Form2 buildLandingForm() {
    // Builds the landing screen once and returns the cached one afterwards until clearLandingForm
    // drops it.
    if (landingForm == null) {
      // first-time creation of this screen
      landingForm = new Form2();
      landingForm.setTitle("The Grid");
      landingForm.addItem(new Spacer(4, 16)); // to avoid screen header overlap
      landingForm.addItem(separator);
      // draw the splash image
      Image img = ImageUtil.getImage(2);
      // The stored image is read only for its height; a blank image of the form's content width is
      // created and the banner drawn into it, so the banner spans the whole content width.
      img = Image.createImage(landingForm.getContentWidth(), img.getHeight());
      DrawUtil.drawBanner(img.getGraphics(), 0, 0, landingForm.getContentWidth());
      ImageBox banner = new ImageBox(img, landingForm.getContentWidth(),
        (short) 100,
        1);
      landingForm.addItem(banner);
      landingForm.addItem(separator);
      // add layout items
      alreadyRegisteredItem = new BlipButton("Already registered", (short) -1);
      // The second button takes the first one's width and height so both rows match.
      newUserItem = new BlipButton("New user", alreadyRegisteredItem.getWidth2(),
        alreadyRegisteredItem.getHeight2() /* same height as first */);
      AlignedItem alreadyRow = new AlignedItem(alreadyRegisteredItem,
        1, landingForm.getContentWidth());
      AlignedItem newUserRow = new AlignedItem(newUserItem,
        1, landingForm.getContentWidth());
      // Splits the height left after the top gap, banner and two buttons into thirds; e.g. a
      // 300-pixel view, 60-pixel banner and 40-pixel buttons give (300 - 16 - 60 - 80) / 3 = 48
      // pixels above the buttons and 24 between them.
      int vertSpace = (landingForm.getViewHeight() - 16 // don't count vertical space already used
        - ImageUtil.getImage(2).getHeight() /*banner height*/
        - alreadyRegisteredItem.getHeight2() * 2 // height of two items above
        ) / 3; // to distribute empty space evenly
      landingForm.addItem(separator);
      landingForm.addItem(new Spacer(4, vertSpace));
      landingForm.addItem(separator);
      landingForm.addItem(alreadyRow);
      landingForm.addItem(separator);
      landingForm.addSpace(vertSpace / 2); // space between rows
      landingForm.addItem(separator);
      landingForm.addItem(newUserRow);
      landingForm.addItem(separator);
      // add commands
      landingForm.addCommand(exitCommand);
      // Registers this manager for the form's events, as every other form here does, so commands
      // reach showScreen and item selections reach onItemChanged.
      landingForm.setListener(this);
      ((BaseCanvas) landingForm).menu = this;
      ((BaseCanvas) landingForm).listener = this;
    }
    return landingForm;
  }

  public final Form2 getLoginForm() {
    // Built once and cached; it also creates mobileField and passwordField, which open() and
    // attemptLogin read, so it must run before those are used.
    if (loginForm == null) {
      // first-time creation of this screen
      loginForm = new Form2();
      loginForm.setTitle("Login");
      loginForm.addSpace(16); // to prevent overlap with the screen title area
      loginForm.addItem(separator);
      // draw the splash image
      Image img = ImageUtil.getImage(2);
      img = Image.createImage(loginForm.getContentWidth(), img.getHeight());
      DrawUtil.drawBanner(img.getGraphics(), 0, 0, loginForm.getContentWidth());
      loginForm.addImage(img);
      loginForm.addItem(separator);
      // add layout items
      mobileField = new TextInputScreen(loginForm, loginForm.getContentWidth(),
        (short) 100, "Mobile number:", TextField.PHONENUMBER);
      passwordField = new TextInputScreen(loginForm, loginForm.getContentWidth(),
        (short) 100, "Password:", TextField.PASSWORD);
      autoLoginBox = new ToggleTextItem("Auto login", loginForm.getContentWidth());
      // The checkbox starts ticked only when the stored autoLogin value is 'yes' in any case.
      if (GridController.memoryCache.load("autoLogin") != null && GridController.memoryCache.load("autoLogin").equalsIgnoreCase("yes"))
        autoLoginBox.toggleChecked();
      termsAgreeBox = new ToggleTextItem("I accept the terms of use", loginForm.getContentWidth());
      termsAgreeBox.toggleChecked();
      loginCommand = new TextButton("Login", 2, 10);
      forgotCommand = new TextButton("Forgot password", 8, 11);
      // add to the screen
      loginForm.addItem(mobileField);
      loginForm.addItem(separator);
      loginForm.addItem(thirdSpacer);
      loginForm.addItem(separator);
      loginForm.addItem(passwordField);
      loginForm.addItem(separator);
      loginForm.addItem(thirdSpacer);
      loginForm.addItem(separator);
      // Without a record store the auto-login choice cannot be saved, so the box is left off the
      // form.
      if (DeviceCapabilities.hasRecordStore()) {
        loginForm.addItem(autoLoginBox);
        loginForm.addItem(spacer);
        loginForm.addItem(separator);
      }
      newUserCommand = new TextButton("New user", 8, 10);
      loginForm.addCommand(loginCommand);
      try {
        // A back command is offered only while no LandingPage record exists, that is before the
        // first successful login; showScreen checks the same record when back is pressed.
        if (GridController.memoryCache.load("LandingPage") == null) {
          loginForm.addCommand(SharedCommands.backButton);
        }
      } catch (Exception err) {
      }
      loginForm.addCommand(exitCommand);
      loginForm.addCommand(forgotCommand);
      loginForm.addCommand(newUserCommand);
      loginForm.setListener(this);
      ((BaseCanvas) loginForm).listener = this;
    }
    return loginForm;
  }

  private Form2 getRegisterForm(Displayable returnScreen) {
    // Caches the form but updates its return screen on every call, so back goes to whichever
    // screen opened it, the landing or the login form.
    if (registerForm == null) {
      // first-time creation of this screen
      registerForm = new Form2();
      registerForm.setTitle("Register");
      registerForm.addSpace(16); // to prevent overlap with the screen title area
      registerForm.addItem(separator);
      // draw the splash image
      Image img = ImageUtil.getImage(2);
      img = Image.createImage(registerForm.getContentWidth(), img.getHeight());
      DrawUtil.drawBanner(img.getGraphics(), 0, 0, registerForm.getContentWidth());
      registerForm.addImage(img);
      registerForm.addItem(separator);
      // add layout items
      registerMobileField = new TextInputScreen(registerForm, registerForm.getContentWidth(),
        (short) 100, "Mobile number:", TextField.PHONENUMBER);
      registerForm.addItem(registerMobileField);
      registerForm.addItem(separator);
      registerForm.addItem(thirdSpacer);
      registerForm.addItem(separator);
      nickField = new TextInputScreen(registerForm, registerForm.getContentWidth(),
        (short) 100, "Nick name:", TextField.ANY);
      registerForm.addItem(nickField);
      registerForm.addItem(separator);
      registerForm.addItem(thirdSpacer);
      registerForm.addItem(separator);
      genderChoice = new SelectionDialog(registerForm, registerForm.getContentWidth(),
        "Gender", 0);
      genderChoice.addItems(new String[] {"Male", "Female"});
      registerForm.addText("Gender:");
      registerForm.addLineBreak();
      registerForm.addItem((LayoutItem) genderChoice);
      registerForm.addLineBreak();
      registerForm.addItem(thirdSpacer);
      registerForm.addLineBreak();
      // Years run downward from sixteen years before the current one: entry 0 is the current year
      // minus 16 and entry 54 the current year minus 70.
      int startYear = TextUtil.currentYear() - 16;
      String[] years = new String[55];
      for (int i = 0; i < years.length; ++i) {
        years[i] = Integer.toString((startYear - i));
      }
      yearChoice = new SelectionDialog(registerForm, registerForm.getContentWidth(),
        "Year of birth", 0);
      yearChoice.addItems(years);
      registerForm.addText("Year of birth:");
      registerForm.addLineBreak();
      registerForm.addItem((LayoutItem) yearChoice);
      registerForm.addLineBreak();
      registerForm.addItem(thirdSpacer);
      registerForm.addLineBreak();
      // add commands
      submitCommand = new TextButton("Submit", 2, 10);
      registerForm.addCommand(submitCommand);
      registerForm.addCommand(SharedCommands.backButton);
      registerForm.setListener(this);
      ((BaseCanvas) registerForm).listener = this;
    }
    ((BaseCanvas) registerForm).currentScreen = returnScreen;
    return registerForm;
  }

  private Form2 getTermsForm() {
    // Built once; its Ok command either completes a pending login or sends the prepared
    // registration, depending on registeringNewUser.
    if (termsForm == null) {
      // first-time creation of the terms of use screen
      termsForm = new Form2();
      termsForm.setTitle("Terms of use");
      termsText = new TextBlock2("Please accept the Terms of use to start using The Grid",
        Fonts.screenWidth - 10 /*some padding*/, 4, Fonts.labelFont);
      termsForm.addItem(termsText);
      termsForm.addItem(separator);
      termsForm.addItem(spacer);
      termsForm.addItem(separator);
      termsAcceptBox = new ToggleTextItem("I accept the ".concat("Terms of use"), termsForm.getContentWidth());
      termsForm.addItem(termsAcceptBox);
      // add commands
      termsOkCommand = new TextButton("Ok", 2, 10);
      termsForm.addCommand(termsOkCommand);
      termsLinkCommand = new TextButton("Terms of use", 8, 11);
      termsForm.addCommand(termsLinkCommand);
      termsForm.addCommand(SharedCommands.backButton);
      termsForm.setListener(this);
      ((BaseCanvas) termsForm).listener = this;
    }
    return termsForm;
  }

  private Form2 getForgotForm() {
    // Form for requesting a lost password by mobile number; it holds a single phone field.
    if (forgotForm == null) {
      // first-time creation of this screen
      forgotForm = new Form2();
      forgotForm.setTitle("Forgot password");
      forgotForm.addSpace(16); // to prevent overlap with the screen title area
      forgotForm.addItem(Spacer.getDefault());
      // draw the splash image
      Image img = ImageUtil.getImage(2);
      img = Image.createImage(forgotForm.getContentWidth(), img.getHeight());
      DrawUtil.drawBanner(img.getGraphics(), 0, 0, forgotForm.getContentWidth());
      forgotForm.addImage(img);
      forgotForm.addItem(Spacer.getDefault());
      // add layout items
      forgotMobileField = new TextInputScreen(forgotForm, forgotForm.getContentWidth(),
        (short) 100, "Mobile number:", TextField.PHONENUMBER);
      forgotForm.addItem(forgotMobileField);
      // add commands
      forgotForm.addCommand(SharedCommands.backButton);
      forgotSubmitCommand = new TextButton("Submit", 2, 10);
      forgotForm.addCommand(forgotSubmitCommand);
      forgotForm.setListener(this);
      ((BaseCanvas) forgotForm).listener = this;
    }
    return forgotForm;
  }

  /**
   * Dispatches first by the screen that raised the command, then by the command; a command not
   * matched for its screen is ignored.
   */
  public final void showScreen(TextButton command, Displayable currentScreen) {
    if (currentScreen == getLoginForm()) {
      if (command == loginCommand) {
        // The typed values are read through getLabel and checked by attemptLogin before any
        // request is sent.
        attemptLogin(mobileField.getLabel(), passwordField.getLabel());
        return;
      }
      // Back leads to the landing screen only while no LandingPage record exists; after the first
      // login it does nothing here.
      if (command == SharedCommands.backButton || command.equals(BaseCanvas.backCommand)) {
        try {
          if (GridController.memoryCache.load("LandingPage") == null) {
            ScreenManager.getInstance().show(this, buildLandingForm());
          }
        } catch (Exception err) {
        }
        return;
      }
      if (command == exitCommand) {
        // Remember where to return if the exit prompt is answered no; onSizeChanged acts on the
        // answer.
        exitReturnScreen = getLoginForm();
        AlertBox.showYesNo(this, "Exit", "Are you sure you want to leave The Grid?",
          CONFIRM_EXIT, 4);
        return;
      }
      if (command == forgotCommand) {
        ScreenManager.getInstance().show(this, getForgotForm());
        return;
      }
      if (command == newUserCommand) {
        ScreenManager.getInstance().show(this, getRegisterForm(currentScreen));
        return;
      }
    }

    else if (currentScreen == registerForm) {
      if (command == submitCommand) {
        submitRegistration();
        return;
      }
      if (command == SharedCommands.backButton || command.equals(BaseCanvas.backCommand)) {
        // Returns to the screen stored by getRegisterForm, shown under that screen's owner.
        ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) registerForm).currentScreen), ((BaseCanvas) registerForm).currentScreen);
        return;
      }
      if (command == exitCommand) {
        exitReturnScreen = getLoginForm();
        AlertBox.showYesNo(this, "Exit", "Are you sure you want to leave The Grid?",
          CONFIRM_EXIT, 4);
        return;
      }
    }

    else if (currentScreen == termsForm) {
      if (command == termsOkCommand) {
        // Login path: the login reply that led here is still held in responseParts from the
        // LOGGING_IN case.
        if (!registeringNewUser) {
          // the user is logging in (no new registration)
          if (!termsAcceptBox.checked) {
            // the user has not agreed to the terms of use. Therefore force them to agree with it, or else the application
            // cannot be used
            AlertBox.showWithTitle("Error", "Please accept the Terms of use to start using The Grid",
              getTermsForm(), 4);
            return;
          }
          // Update the settings on the server to reflect that the user now agrees with the terms of use
          String reply = app.servletUrl.concat("userFeatureSettings?pk_sUserName=").concat(
            app.locationSettings.username).concat("&type=set&settingsName=termsConditions&settingsValue=1");
          NetworkTask termsTask = new NetworkTask(this, termsForm, reply, NEW_USER, 102);
          termsTask.submit();
          applyLoginResponse(responseParts);
        }
        else {
          // user is registering a new Grid account
          if (!termsAcceptBox.checked) {
            AlertBox.showWithTitle("Error", "Please accept the Terms of use to start using The Grid",
              getTermsForm(), 4);
            return;
          } else {
            // Flag reset before the request so a later visit to the terms screen takes the login
            // path.
            registeringNewUser = false;
            // accepted the terms of use, so therefore proceed with registration
            NetworkTask registration = new NetworkTask(this, getLoginForm(),
              registrationUrl, REGISTER, 102);
            registration.submit();
            StatusBar.showWait("Registering a new user...");
          }
        }
      }
      if (command == termsLinkCommand) {
        // Opens the terms URL from settings, with the terms form as parent.
        GridController.openOrFallback(termsForm,
          GridController.getSetting("TERMS_AND_CONDITIONS_URL").toString());
        return;
      }
      if (command == SharedCommands.backButton || command.equals(BaseCanvas.backCommand)) {
        // Back returns to the form that led to the terms screen.
        if (!registeringNewUser) {
          ScreenManager.getInstance().show(this, getLoginForm());
        } else {
          ScreenManager.getInstance().show(this, registerForm);
        }
        return;
      }
    }

    else if (currentScreen == landingForm) {
      // The landing screen's buttons are handled in onItemChanged; only exit arrives here.
      if (command == exitCommand) {
        exitReturnScreen = buildLandingForm();
        AlertBox.showYesNo(this, "Exit", "Are you sure you want to leave The Grid?",
          CONFIRM_EXIT, 4);
        return;
      }
    }

    else if (currentScreen == forgotForm) {
      if (command == forgotSubmitCommand) {
        String phone = forgotMobileField.getLabel();
        // A request is made only if the number passes validation; the normalized number is sent as
        // msisdn and the reply arrives as FORGOT_PASSWORD.
        if (app.stateObserver.validatePhone(phone, false)) {
          StatusBar.showWait("Requesting server...");
          NetworkTask task = new NetworkTask(this, getForgotForm(),
            app.servletUrl.concat("lostPassword?msisdn=").concat(MenuController.normalizePhone(phone)),
            FORGOT_PASSWORD,
            102);
          task.submit();
        }
        return;
      }
      else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
        // The field is cleared on leaving so the form reopens empty.
        forgotMobileField.setText("");
        ScreenManager.getInstance().show(this, getLoginForm());
        return;

      }
      else if (command == exitCommand) {
        exitReturnScreen =  getLoginForm();
        AlertBox.showYesNo(this, "Exit", "Are you sure you want to leave The Grid?",
          CONFIRM_EXIT, 4);
        return;
      }
    }
  }

  /**
   * Checks in order a non-empty username, a valid phone number and a non-empty password; each
   * failure returns before any network call.
   */
  private void attemptLogin(String username, String password) {
    // validate the username and password
    if (username == null || username.equals("")) {
      AlertBox.showWithTitle("Info", "Incomplete information. Please fill in all the fields",
        getLoginForm(), 4);
      return;
    }
    if (!app.stateObserver.validatePhone(username, false))
      return;
    if (password.equals("")) {
      AlertBox.showWithTitle("Error", "Incomplete information. Please fill in all the fields",
        getLoginForm(), 4);
      return;
    }

    StatusBar.showWait("Logging into The Grid");
    // Only the username is normalized for storage and the URL; the password is sent exactly as
    // typed.
    app.locationSettings.username = MenuController.normalizePhone(username);
    app.locationSettings.password = password; // do NOT normalize the password
    // All registration and login validation has been passed, so perform logging in
    try {
      // Check whether auto-login is selected
      if (DeviceCapabilities.hasRecordStore()) {
        if (autoLoginBox.checked) {
          // store auto-login as true
          GridController.memoryCache.save("yes", "autoLogin");
          autoLoginEnabled = true;
        } else {
          GridController.memoryCache.save("no", "autoLogin");
          autoLoginEnabled = false;
        }
      }
    } catch (Exception err) {
      AlertBox.showWithTitle("Is selected", err.toString(), getLoginForm(), 4);
    }
    login(app.locationSettings.username, app.locationSettings.password);
  }

  public final void onResponse(Displayable originalScreen, byte[] data, int requestType,
                               int responseType, Object cookie) {
    // Every reply is split on '|' into responseParts and counts as an error when its first field
    // is ERROR in any case; the second field then carries the message shown.
    String response = new String(data);
    responseParts = TextUtil.split(response, "|");
    boolean isError = responseParts[0].equalsIgnoreCase("ERROR");
    switch(requestType) {
      case 0:
        break;
      case LOGGING_IN:
        // response received from login request to a gridnchat server
        if (isError) {
          AlertBox.showWithTitle("Error", responseParts[1], getLoginForm(), 4);
          return;
        } else {
          // parse that the login has been successful
          app.locationSettings.location = app.chatManager.parseStatus(
            TextUtil.extractField(response, "Location"));
          app.locationSettings.displayName = TextUtil.extractField(response, "Nick");
          GridController.sessionId = TextUtil.extractField(response, "sessionId");
          // A TermsConditions value of 0 sends the user to the terms form, and the login completes
          // only when Ok is pressed there; any other value completes it now.
          if (TextUtil.extractField(response, "TermsConditions").equals("0")) {
            // user has NOT accepted the terms of use. Force them to accept it from now on before going further.
            // Show the terms screen to ensure the user accepts the terms
            registeringNewUser = false;
            ScreenManager.getInstance().show(this, getTermsForm());
            // show the setup wizard once the terms are accepted
            showWizard = 0;
          } else {
            applyLoginResponse(responseParts);
          }
          return;
        }

      case NEW_USER:
        // Reply to the terms-acceptance update; only an error is shown.
        if (isError) {
          AlertBox.showWithTitle("Error", responseParts[1], getTermsForm(), 4);
          return;
        }
        break;

      case REGISTER:
        if (isError) {
          // Both the error and the success message return to the register form.
          AlertBox.showWithTitle("Error", responseParts[1], registerForm, 4);
          return;
        }
        AlertBox.showWithTitle("Success", responseParts[1], registerForm, 4);
        break;


      case CHECK_LOCATION:
        if (isError) {
          break;
        }

        // Location reply: fields 0 and 1 are latitude and longitude and field 3 a status parsed
        // into a location id; an id that differs, ignoring case, from the current location is
        // passed to app.setSessionId.
        app.locationSettings.latitude = Double.parseDouble(responseParts[0]);
        app.locationSettings.longitude = Double.parseDouble(responseParts[1]);
        String locationId;
        if ((locationId = app.chatManager.parseStatus(responseParts[3])) != null &&
          !app.locationSettings.location.equalsIgnoreCase(locationId)) {
          // user has changed location; force them to re-login into their new location
          app.setSessionId(locationId);
        }
        break;

      case FORGOT_PASSWORD:
        // got a response from the server for forgotten password
        if (response.startsWith("SUCCESS")) {
          String message = "Once we\u2019ve got your mobile number, we\u2019ll do a quick check to see if you are an existing user. If you are, you will receive an SMS in no time with your password";
          // SUCCESS
          AlertBox.showWithTitle("Info", message, getLoginForm(), 4);
          forgotMobileField.setText("");
        } else {
          AlertBox.showWithTitle(TextUtil.split(response, "|")[0],
            TextUtil.split(response, "|")[1], this.getForgotForm(), 4);
        }
        break;
    }
  }

  /**
   * Validates the register form, builds registrationUrl and shows the terms form; the request
   * itself is sent from showScreen once the terms are accepted.
   */
  private void submitRegistration() {
    // validate the registration form
    String mobile = registerMobileField.getLabel();
    if (!app.stateObserver.validatePhone(mobile, false))
      return;
    // Nicknames containing an apostrophe are rejected before anything is stored.
    if (nickField.getLabel().indexOf("'") >= 0) {
      AlertBox.showWithTitle("Error",
        "Sorry, but you cannot have apostrophes in your Grid username",
        registerForm, 4);
      return;
    }
    // The normalized number becomes the account username used later by login and the terms update.
    app.locationSettings.username = MenuController.normalizePhone(mobile);

    // Spaces are removed from the nick before it is placed in the URL.
    registrationUrl = GridController.getSetting("WAP_REGISTRATION_URL").concat("?mode=register&username=").concat(stripSpaces(nickField.getLabel()))
      .concat("&msisdn=").concat(app.locationSettings.username).concat("&source=").concat(sourceName);

    // Gender and year are added only when a choice has a non-empty label; gender goes in lower
    // case and the year of birth is sent as the age parameter.
    if (genderChoice.getLabel() != null && !genderChoice.getLabel().equalsIgnoreCase(""))
      registrationUrl += "&gender=".concat(genderChoice.getLabel().toLowerCase());

    if (yearChoice.getLabel() != null && !yearChoice.getLabel().equalsIgnoreCase(""))
      registrationUrl += "&age=".concat(yearChoice.getLabel());

    // We're okay to get to registration page now
    registeringNewUser = true; // the terms screen proceeds with the registration instead of the login
    // Ask the user to provide the Terms and conditions
    ScreenManager.getInstance().show(this, getTermsForm());
  }

  /**
   * Removes spaces by trimming, splitting on single spaces and joining the pieces, e.g. ' John
   * Smith ' becomes 'JohnSmith'.
   */
  private static String stripSpaces(String stringWithSpaces) {
    stringWithSpaces = stringWithSpaces.trim();
    String strippedString = "";
    String[] nick = TextUtil.split(stringWithSpaces, " ");
    for (int i = 0; i < nick.length; ++i) {
      strippedString = strippedString.concat(nick[i]);
    }
    return strippedString;
  }

  private void requestLocation() {
    // Asks the server for the user's location as CHECK_LOCATION; showAlert is turned off so the
    // request runs without an alert.
    String location = app.servletUrl.concat("locateMe?pk_sUserName=").concat(app.locationSettings.username);
    NetworkTask t = new NetworkTask(this, getLoginForm(), location, CHECK_LOCATION,
      102);
    t.showAlert = false; // operation is transparent
    t.submit();
  }

  private void applyLoginResponse(String responseParts[]) {
    // user has already accepted the terms of use: notify the application this fact
    if (Integer.parseInt(responseParts[2]) > 0) {
      // Coordinates are optional: a parse failure leaves the previous values in place.
      try {
        app.locationSettings.latitude = Double.parseDouble(responseParts[0]);
        app.locationSettings.longitude = Double.parseDouble(responseParts[1]);
      } catch (Exception err) {
      }
      // After the index from skipRecords comes a count n, then n owned-group names, then a count m
      // and m more group names; e.g. index 5 holding '2' reads fields 6 and 7 as owned groups and
      // the next count from field 8.
      int index = GridController.skipRecords(2, responseParts);
      int friendCount = Integer.parseInt(responseParts[index]);
      String s;
      for (int i = index + 1; i < index + 1 + friendCount; ++i) {
        s = responseParts[i];
        // Owned groups go both into the '|'-terminated ownedGroupsList string and into groupNames;
        // the second set goes only into groupNames.
        app.contactsView.ownedGroupsList = app.contactsView.ownedGroupsList.concat(s).concat("|");
        app.contactsView.groupNames.addElement(s);
      }
      index = index + 1 + friendCount;
      int gridCount = Integer.parseInt(responseParts[index]);
      for (int i = index + 1; i < index + 1 + gridCount; ++i) {
        s = responseParts[i];
        app.contactsView.groupNames.addElement(s);
      }

      // store the username and password in order to
      // autologin the user next time
      GridController.memoryCache.save(app.locationSettings.username, "UserId");
      GridController.memoryCache.save(app.locationSettings.password, "Password");
      // request location from the backend servers for knowing the latitude/longitude
      requestLocation();
      // initialize the main menu now - user has accepted the terms of use
      app.menuBuilder.refreshOwnProfile();
      // Display the home screen - user has been authenticated fine
      if (app.loginManager.showWizard == 0) {
        app.notifier.showForm(1, null);
      } else {
        app.homeNavigator.show();
        app.chatManager.controller.fetchBuddiesWithBot(app.session.friendsList, 0,
          (app.chatManager.pageSize > 0) ? app.chatManager.pageSize - 1 : 0);
      }
      // Marks that a login has succeeded, so open() and the login form stop leading to the landing
      // screen.
      GridController.memoryCache.save("yes", "LandingPage");
      app.homeNavigator.refreshAll();
    }
  }

  public static void openUnsubscribe(Displayable parent) {
    // Opens the unsubscribe URL from settings over the given screen.
    GridController.openOrFallback(parent, GridController.getSetting("UNSUBSCRIBE_URL"));
  }

  /**
   * Receives the answer to the exit prompt: with the CONFIRM_EXIT key, 2000 exits the app and 2001
   * returns to exitReturnScreen under its owner.
   */
  public final void onSizeChanged(int key, int batch) {
    if (key == CONFIRM_EXIT) {
      if (batch == 2000) {
        // true, exit the application!
        app.exitApp();
      }
      else if (batch == 2001) {
        // show the screen instead
        ScreenManager.getInstance().show(GridController.getScreenOwner(exitReturnScreen), exitReturnScreen);
      }
    }
  }

  public final void onItemChanged(LayoutItem item) {
    // Landing-screen buttons: already registered opens the login form, new user opens registration
    // with the landing form as its back target.
    if (item == alreadyRegisteredItem) {
      ScreenManager.getInstance().show(this, getLoginForm());
    }
    else if (item == newUserItem) {
      ScreenManager.getInstance().show(this, getRegisterForm(landingForm));
    }
  }

  /**
   * Dropping these references makes getTermsForm build a new form on its next call.
   */
  private void clearTermsForm() {
    termsText = null;
    termsAcceptBox = null;
    termsOkCommand = null;
    termsLinkCommand = null;
    termsForm = null;
  }

  /**
   * Dropping these references makes getLoginForm build a new form, with new fields and commands,
   * on its next call.
   */
  private void clearLoginForm() {
    loginCommand = null;
    forgotCommand = null;
    mobileField = null;
    passwordField = null;
    autoLoginBox = null;
    termsAgreeBox = null;
    loginCommand = null;
    loginForm = null;
  }

  /**
   * Dropping these references makes buildLandingForm build a new screen on its next call.
   */
  private void clearLandingForm() {
    alreadyRegisteredItem = null;
    newUserItem = null;
    landingForm = null;
  }

  /**
   * Dropping these references makes getRegisterForm build a new form on its next call.
   */
  private void clearRegisterForm() {
    registerMobileField = null;
    nickField = null;
    submitCommand = null;
    registerForm = null;
  }

  /**
   * Dropping these references makes getForgotForm build a new form on its next call.
   */
  private void clearForgotForm() {
    forgotMobileField = null;
    forgotSubmitCommand = null;
    forgotForm = null;
  }

  public final void displayed(Displayable screen) {
    // When the callback reports one of these forms, the matching clear method drops its references
    // so its getter builds a fresh one next time.
    if (screen == termsForm) {
      clearTermsForm();
    }
    else if (screen == loginForm) {
      clearLoginForm();
    }
    else if (screen == landingForm) {
      clearLandingForm();
    }
    else if (screen == registerForm) {
      clearRegisterForm();
    }
    else if (screen == forgotForm) {
      clearForgotForm();
    }
  }
}
