package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ProfileEditScreen implements CommandListener,
DisplayListener,
ResponseListener,
ItemStateListener,
ResultCallback {

  private final ProfileController owner;

// Singleton instance
private static ProfileEditScreen instance = null;
private static ResultCallback controller;
private static int screenId;

// the Form use to modify user's profile
private Form form = null;

// fields in the Form
private TextField fullNameField = null;
private TextField nickNameField = null;
private ChoiceGroup genderGroup = null;
private ChoiceGroup birthYearGroup = null;
private TextField emailField = null;
private TextField cityField = null;
private TextField postalCodeField = null;
private TextField countryField = null;
private TextField currentPasswordField = null;
private TextField newPasswordField = null;
private TextField confirmPasswordField = null;

// Submit command
private final Command submitCommand
= new Command("Submit", Command.ITEM, 10);
private Command saveCommand;


// Command options for the screen
private String editType = "";
private boolean hideBack = false;
private String title = "Edit Profile";
private String submitLabel = "Submit";


// TextBox for input name field
private TextBox aliasBox = null;
private short mode = -1;

// User's information
private String gender = "";
private String yearOfBirth = "";

private boolean error = false;
private String[] response = null;
private ListItem buddy = null;

private int aliasIndex;

// skip password fields
private boolean skipPasswordFields = false;

// forward command event
private CommandListener forwardListener = null;

private Displayable returnScreen = null;

public Vector extraCommands;


// private constructor
private ProfileEditScreen(ProfileController owner) {
  this.owner = owner;
  this.reset();
}

/**
 * Returns a Form used for editing user's information,
 * Reuses the Form (not reset every time).
 */
public final Form getForm() {
  // initialize form only once

  if (form == null) {
    form = new Form("");
    form.setTitle(title);

    // add item fields
    fullNameField = new TextField("Full Name", "", 30, TextField.ANY);
    nickNameField = new TextField("Nick Name", "", 30, TextField.ANY);

    String genderList[] = {"Male", "Female"};


    genderGroup = new ChoiceGroup("Gender",Choice.POPUP,genderList,null);


    int year = ProfileController.getCurrentYear()-18;
    String[] yearList = new String[55];
    for(int i=0; i< yearList.length; ++i){
      yearList[i] = Integer.toString(year-i);
    }

    birthYearGroup = new ChoiceGroup("Year of birth", ChoiceGroup.POPUP, yearList,null);

    emailField = new TextField("E-mail ", owner.profileFields[5], 30, TextField.EMAILADDR);
    cityField = new TextField("City", owner.profileFields[6], 30, TextField.ANY);
    postalCodeField = new TextField("Postal code", "", 20,  TextField.NUMERIC);
    countryField = new TextField("Country", owner.profileFields[7], 30, TextField.ANY);
    currentPasswordField = new TextField("Current password", "", 20, TextField.PASSWORD);
    newPasswordField = new TextField("New password","", 20, TextField.PASSWORD);
    confirmPasswordField = new TextField("Confirm new password", "", 20, TextField.PASSWORD);

    currentPasswordField.setString("");
    newPasswordField.setString("");
    confirmPasswordField.setString("");

    // add item to form in the order
    form.append(fullNameField);
    form.append(nickNameField);
    form.append(genderGroup);
    form.append(birthYearGroup);
    form.append(emailField);
    form.append(cityField);
    form.append(postalCodeField);
    form.append(countryField);

    if(!skipPasswordFields){
      form.append(currentPasswordField);
      form.append(newPasswordField);
      form.append(confirmPasswordField);
    }

    // add command
    saveCommand = new Command(submitLabel, Command.ITEM, 10);

    form.addCommand(saveCommand);

    if(!hideBack) {
      form.addCommand(Commands.backCommand);
    }

    if(extraCommands != null && extraCommands.size() > 0){
      for(int i = 0; i < extraCommands.size(); i++){
        form.addCommand((Command)extraCommands.elementAt(i));
      }
    }

    form.setCommandListener(this);
    form.setItemStateListener(this);

  }

  mode = 1;

  fillForm();
  skipPasswordFields = false;
  return form;

}

/**
 * Fill the form with current user's information.
 */
private void fillForm() {
  // add prefill fields
  fullNameField.setString(owner.profileFields[1]);
  nickNameField.setString(owner.statusText);
  genderGroup.setSelectedIndex(owner.profileFields[2].equalsIgnoreCase("Male")? 0 : 1, true);
  try{
    birthYearGroup.setSelectedIndex(Integer.parseInt(owner.profileFields[3])-18, true);
  }catch(Exception e){
    birthYearGroup.setSelectedIndex(0, true);
  }
  emailField.setString(owner.profileFields[4]);
  cityField.setString(owner.profileFields[5]);
  postalCodeField.setString(owner.profileFields[6]);
  countryField.setString(owner.profileFields[7]);

}

/**
 * Creates a TextBox used to enter an alias
 */
public final void showAliasInput(Displayable screen) {
  mode = 0;
  // create TextBox
  aliasBox = new TextBox("Type a name", "", 50, TextField.ANY);
  aliasBox.addCommand(submitCommand);
  aliasBox.addCommand(Commands.backCommand);
  aliasBox.setCommandListener(this);
  returnScreen = screen;

  // set current TextBox
  GridMidlet.display.setCurrent(aliasBox);
}

/**
 * Resets the passwords field.
 */
private void clearPasswordFields() {
  currentPasswordField.setString("");
  newPasswordField.setString("");
  confirmPasswordField.setString("");
}

/**
 * Submits the profile changes to the server.
 */
private void submitProfile(Displayable screen) {

  // validate email address
  if(!isValidEmail(emailField.getString().trim())){
    AlertScreen.showMessage("Error", "Email address not valid", screen, 4);
    return;
  }

  // checking name
  if(nickNameField.getString().equalsIgnoreCase("")){
    AlertScreen.showMessage("Error", "You must insert nick name", screen, 4);
    return;
  }

  // Update only if the new password is confirmed and the current one is right,
  // or if no password field is filled in

  if( (!newPasswordField.getString().equals("") &&
      confirmPasswordField.getString().equals(newPasswordField.getString()) &&
      currentPasswordField.getString().equals(owner.app.userLocation.password) )
      ||
      (newPasswordField.getString().equals("") &&
       currentPasswordField.getString().equals("") &&
       confirmPasswordField.getString().equals("") )
       ){
    StringBuffer url = new StringBuffer(owner.app.gridServletUrl);
    url.append("modifyUserInformation?");
    url.append("pk_sUserName=").append(encodeParam(owner.app.userLocation.userName));
    url.append("&sNickName=").append(encodeParam(nickNameField.getString().trim()));
    url.append("&sFirstName=").append(encodeParam(fullNameField.getString().trim()));
    url.append("&sLastName=");
    url.append("&sGender=").append(encodeParam(gender));
    url.append("&sYearOfBirth=").append(encodeParam(yearOfBirth));
    url.append("&sEmailAddress=").append(encodeParam(emailField.getString().trim()));
    url.append("&sCity=").append(encodeParam(cityField.getString().trim()));
    if("".equals(postalCodeField.getString()))url.append("&iPostalCode=0");
    else url.append("&iPostalCode=").append(encodeParam(postalCodeField.getString().trim()));
    url.append("&sCountry=").append(encodeParam(countryField.getString().trim()));
    url.append("&sPersonalWebURL=");
    if("".equals(newPasswordField.getString().trim()))
      url.append("&sPassword=").append(encodeParam(owner.app.userLocation.password));
    else
      url.append("&sPassword=").append(encodeParam(newPasswordField.getString()));
    url.append("&sessionid=").append(GridMidlet.sessionId);
    url.append("&dStaticLongitude=0.0&dStaticLatitude=0.0");
    url.append("&iUserType=").append(4);

    url.append("&bHideMe=false");
    url.append("&sSignalString=").append("111110000000");
    url.append("&sOtherWorldName=&sOtherWorldId=&sOtherWorldPassword=");
    url.append("&bAutoLoginToOtherWorld=&type=");
    if("".equals(editType)) url.append("edit");
    else url.append(editType);
    url.append("&interests=");

    // send request
    HttpRequest request = new HttpRequest(this, form, url.toString(),
    5450, 102);
    request.send();

    // display wait screen
    WaitScreen.showMessage("Updating your personal information...");
  }else{
    // messaging for passwords
    if(!currentPasswordField.getString().equals(owner.app.userLocation.password))
      AlertScreen.showMessage("Password mismatch", "Please specify the correct current password",
      form, 4);
    else if(!newPasswordField.getString().equals(confirmPasswordField.getString()))
      AlertScreen.showMessage("Password mismatch", "Your new password entries did not match",
      form, 4);
    else if(newPasswordField.getString().equals(""))
      AlertScreen.showMessage("Invalid password", " The new password you entered is not valid. ",
      form, 4);

    clearPasswordFields();
  }
}

/**
 * Handles a command action.
 */
public final void commandAction(Command cmd, Displayable disp) {
  // profile form
  if(disp == form) {
    if(cmd == saveCommand){
      gender = genderGroup.getString(genderGroup.getSelectedIndex());
      yearOfBirth = birthYearGroup.getString(birthYearGroup.getSelectedIndex());

      // display a confirmation dialog
      AlertScreen.showChoice(this, "Warning", "Are you sure want to change your profile information?",
      5452, 4);
    } else if(cmd.equals(Commands.backCommand)) {
      controller.onResult(screenId, 20);
    } else if(forwardListener != null) {
      // forward command
      forwardListener.commandAction(cmd, disp);
    }

  } else if(disp.equals(aliasBox)) {
    // alias input box

    // Submit button
    if(cmd.equals(submitCommand)) {
      // Check to see aliasBox text field is empty
      String text = aliasBox.getString().trim();
      if("".equals(text)) {
        AlertScreen.showMessage("Info", "Please type a name", aliasBox, 4);
        aliasBox.setString("");
      } else if(text.indexOf('~') != -1 || text.indexOf('|') != -1
      || text.indexOf('&') != -1 || text.indexOf('?') != -1
      || text.indexOf(',') != -1 || text.indexOf('\\') != -1
      || text.indexOf('/') != -1 || text.indexOf("\n") != -1) {
        AlertScreen.showAlert( "Alias name should not contain \"~|&?,\\\n\" character", aliasBox, 4);
        aliasBox.setString("");

      } else {
        // send the alias name request to server
        StringBuffer url = new StringBuffer(owner.app.gridServletUrl);
        url.append("myBuddy?type=setAliasName");
        url.append("&pk_sUserName=").append(encodeParam(owner.app.userLocation.userName));
        url.append("&buddyName=").append(encodeParam(owner.userName));
        url.append("&sBuddyAliasName=").append(encodeParam(aliasBox.getString().trim()));

        HttpRequest request = new HttpRequest(this, owner.getOwnProfileMenu(), url.toString(),
        5451, 102);
        request.send();

        // display wait screen
        WaitScreen.showMessage("Setting alias name...");
      }

      // exit the form
    } else if(cmd == Commands.backCommand) {
      GridMidlet.display.setCurrent(returnScreen);

    }

  }

}

/**
 * Handles http response from server.
 */
public final void onResponse(Displayable disp,
byte[] r,
int reqId,
int respCode) {
  String resp = new String(r);
  // parsing response
  response = StringUtil.split(resp, "|");
  error = response[0].equals("ERROR");

  // change profile
  if(reqId == 5450) {
    if(error) {
      clearPasswordFields();
      AlertScreen.showMessage("Error", response[1], disp, 4);
    } else {

      if(!newPasswordField.getString().trim().equals("")) {
        owner.app.userLocation.password = newPasswordField.getString();
      }

      if(PlatformCheck.canUseRecordStore()){
        // save password in the local record store
        GridMidlet.cacheStore.store(
        owner.app.userLocation.password, "Password");
      }

      clearPasswordFields();
      // display a confirmation dialog
      AlertScreen.showConfirm(this, "Info", "Your personal information has been changed", 4);
      GridMidlet.application.menu.update();
    }
  } else if(reqId == 5451) {
    if(error) {
      AlertScreen.showMessage("Error", "Alias name cannot be set ", disp,
      4);
    } else {
      aliasIndex = owner.app.networkManager.findIndex(owner.userName,
      1);
      if(aliasIndex != -1) {
        buddy = (ListItem)owner.app.networkManager.buddies.elementAt(aliasIndex);
        // update buddy's alias label
        buddy.updateLabel(aliasBox.getString(),
        owner.app.loginManager.displayable.getLoginTime());
        owner.app.networkManager.buddies.setElementAt(buddy, aliasIndex);
        owner.displayName = aliasBox.getString();
        owner.app.getMenu().contacts.refresh();

        //update buddyListScreen with alias name instead using user's name
        // Check to see if buddyList was added to loginManager
        // because some user doesn't add other user
        if(owner.app.getMenu().contacts.items.indexOf(buddy.getIdentifier()) != -1)
          owner.app.getMenu().contacts.items.replace(
          owner.displayName,
          owner.app.getMenu().contacts.items.indexOf(buddy.getIdentifier()));
        owner.app.loginManager.refresh();
      }
      AlertScreen.showConfirm(this, "Success", "Alias name set successfully", 6);
    }

  }
}

public static synchronized ProfileEditScreen create(
ProfileController owner,
ResultCallback controller,
int screenId) {

  instance = new ProfileEditScreen(owner);

  ProfileEditScreen.controller = controller;
  ProfileEditScreen.screenId = screenId;

  return instance;

}

/**
 * Clears all references to objects used for profile edit screen.
 */
private void reset() {
  if(form != null) {
    form = null;
  }

  if(extraCommands != null) extraCommands.removeAllElements();

  hideBack = false;
  title = "Edit Profile";
  submitLabel = "Submit";


}

/**
 * Handles a change event for an Item.
 */
public final void itemStateChanged(Item item) {
  try{
    GridMidlet.display.setCurrent(form);
  } catch(NullPointerException npe){
    npe.printStackTrace();
  }
}

/**
 * Checks validation of a email String. The String should a contain
 * "." character (dot) and "@" character, with a dot after the "@".
 * An empty String is accepted.
 */
private static String encodeParam(String value) {
  if(value == null) return "";
  byte[] bytes;
  try {
    bytes = value.getBytes("UTF-8");
  } catch(java.io.UnsupportedEncodingException e) {
    bytes = value.getBytes();
  }
  StringBuffer sb = new StringBuffer();
  String hex = "0123456789ABCDEF";
  for(int i = 0; i < bytes.length; i++) {
    int c = bytes[i] & 0xFF;
    if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
        || c == '-' || c == '_' || c == '.' || c == '*') {
      sb.append((char)c);
    } else {
      sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0x0F));
    }
  }
  return sb.toString();
}

private static boolean isValidEmail( String email ) {
  // checks email address
  boolean check = true;
  if("".equals(email)) {
    //if mail is empty, executes this code
    check = true;
  } else {
    if(email.indexOf('.') !=-1 && email.indexOf('@') !=-1) {
      if(email.lastIndexOf('.') < email.indexOf('@')) check = false;
    } else {
      check = false;
    }
  }
  return check;
}

/**
 * Handles screen changed event.
 * This method is invoked by a Screen to notify a viewable command item
 * is chosen by user.
 */
public final void onScreenChanged(CommandItem source,
Displayable disp) {
  // returns to current ownProfile screen or navigator
  if(disp == AlertScreen.instance && source == AlertScreen.okButton) {

    // if mode is alias, returns to ownProfile screen
    if(mode == 0) {
      owner.showProfile(owner.userName, owner.displayName,
      owner.app.loginManager.displayable);
    }else
    // if mode is profile, returns to top (navigating)
    if(mode == 1) {
      controller.onResult(screenId, 0);
    }
  }
}

/**
 * Handles command event.
 */
public final void onEvent(int commandId, int eventId) {
  if(commandId == 5452) {
    // user answers to the question
    if(eventId == 2000) {
      submitProfile(form);
    } else {
      GridMidlet.display.setCurrent(form);
    }
  }
}

/**
 * Handles response from edit menu.
 *
 */
public final void onResult(int id, int result) {
  if(id == 4010) {
    // go back to ownProfile screen
    if(result == 0) {
      GridMidlet.display.setCurrent(getForm());
    } else if(result == 15) {
      controller.onResult(screenId, 15);
    }
  }
}

}
