/*
 * Builds and drives a profile-editing form and an alias text box, sending each as one HTTP GET and
 * handling the reply. getForm creates the form once, rebuilds one edit field per current interest
 * and refills every field from the controller's profile data. itemStateChanged swaps
 * interest-editing items in and out at form position 9 as the "Change interests?" choice changes.
 * On Submit, commandAction validates input and builds a modifyUserInformation query from the
 * fields and the active interest action. onResponse (request 5450) then updates and persists the
 * stored password, while the alias path sends request 5451 and relabels the matching buddy entry
 * on success.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One shared instance from getInstance listens for commands, item changes, requests and dialogs
 * for both the form and the alias box, so each callback first tells its source apart by the
 * Displayable or the request id.
 */
public final class EditProfileScreen implements CommandListener, RequestListener, DialogListener, ItemStateListener
{
    /**
     * Supplies profile data (profileFields, nickName, interests, userName, friendName) and the
     * session object app.app; it is fixed by the first getInstance call.
     */
    private final ProfileController app;
    /**
     * Loop counter shared by several methods; each user resets it to 0 first, so none of those
     * loops may call another method that also uses it.
     */
    private int index;
    /**
     * Set by getForm once interestEditFields exists; interestsValid looks at the edit fields only
     * after that.
     */
    private boolean interestFieldsCreated = false;
    private Form form = null;
    private TextField fullNameField = null;
    private TextField nickNameField = null;
    private ChoiceGroup genderGroup = null;
    private ChoiceGroup yearGroup = null;
    private TextField emailField = null;
    private TextField cityField = null;
    private TextField postalCodeField = null;
    private TextField countryField = null;
    private TextField currentPasswordField = null;
    private TextField newPasswordField = null;
    private TextField confirmPasswordField = null;
    private ChoiceGroup interestChangeGroup = null;
    private TextField interestsField = null;
    private ChoiceGroup interestsGroup = null;
    /**
     * One field per entry of app.interests, rebuilt on every getForm call; its length must match
     * app.interests wherever both are indexed together.
     */
    private TextField[] interestEditFields = null;
    /**
     * Type 8 is Command.ITEM; the same object serves the form and the alias box, and commandAction
     * compares against it.
     */
    private final Command submitCommand = new Command("Submit", 8, 0);
    /**
     * Empty for "none", otherwise the selected label "edit", "add" or "delete"; it records which
     * interest items are in the form so itemStateChanged can remove exactly those.
     */
    private String interestAction = "";
    private TextBox aliasTextBox = null;
    private boolean responseError = false;
    /**
     * The last reply split on '|': part 0 is "ERROR" on failure, and part 1 then holds the message
     * shown for request 5450.
     */
    private String[] responseParts = null;
    private Place buddyEntry = null;
    /**
     * Lazily created by getInstance.
     */
    private static EditProfileScreen instance = null;

    private EditProfileScreen(final ProfileController controller)
    {
        this.app = controller;
    }

    /**
     * Returns the single form, building its twelve base items only on the first call; later calls
     * reuse them along with any items already inserted for the current interest action. The append
     * order fixes positions: the interest choice sits at index 8, so interest items go in at 9,
     * ahead of the three password fields.
     */
    public final Form getForm()
    {
        if(this.form == null)
        {
            this.form = new Form("Edit Profile");
            this.fullNameField = new TextField("Full Name", "", 30, 0);
            this.nickNameField = new TextField("Nick Name", "", 30, 0);
            // ChoiceGroup types 4, 1 and 2 used here are POPUP, EXCLUSIVE and MULTIPLE.
            this.genderGroup = new ChoiceGroup("Gender", 4, new String[] {"Male", "Female"}, null);
            // The year list runs newest first: with current year Y, entry 0 is Y-16 and entry 54
            // is Y-70.
            final int year = ProfileController.getCurrentYear() - 16;
            final String[] years = new String[55];

            for(int i1 = 0; i1 < years.length; ++i1)
            {
                years[i1] = Integer.toString(year - i1);
            }

            this.yearGroup = new ChoiceGroup("Year of birth", 4, years, null);
            // The initial texts are overwritten by fillFields at the end of every getForm call.
            // TextField constraints 1, 2 and 65536 are EMAILADDR, NUMERIC and PASSWORD.
            this.emailField = new TextField("E-mail ", this.app.profileFields[5], 30, 1);
            this.cityField = new TextField("City", this.app.profileFields[6], 30, 0);
            this.postalCodeField = new TextField("Postal code", "", 20, 2);
            this.countryField = new TextField("Country", this.app.profileFields[7], 30, 0);
            this.interestChangeGroup = new ChoiceGroup("Change interests?", 1, new String[] {"none", "edit", "add", "delete"}, null);
            this.interestsField = new TextField("Name of interests (Separate interests with ',' and keep each one with maximum 100 characters )", "", 200, 0);
            // Multiple-select list that holds entries only while "delete" is the active interest
            // action.
            this.interestsGroup = new ChoiceGroup("Interests", 2);
            this.currentPasswordField = new TextField("Current password", "", 20, 65536);
            this.newPasswordField = new TextField("New password", "", 20, 65536);
            this.confirmPasswordField = new TextField("Confirm new password", "", 20, 65536);
            this.form.append(this.fullNameField);
            this.form.append(this.nickNameField);
            this.form.append(this.genderGroup);
            this.form.append(this.yearGroup);
            this.form.append(this.emailField);
            this.form.append(this.cityField);
            this.form.append(this.postalCodeField);
            this.form.append(this.countryField);
            this.form.append(this.interestChangeGroup);
            this.form.append(this.currentPasswordField);
            this.form.append(this.newPasswordField);
            this.form.append(this.confirmPasswordField);
            this.form.addCommand(this.submitCommand);
            this.form.addCommand(Commands.backCommand);
            this.form.setCommandListener(this);
            this.form.setItemStateListener(this);
        }

        // Edit fields are recreated from the current interest list on every call, each prefilled
        // with and labelled by its interest; with a null list the previous array and flag are
        // kept.
        if(this.app.interests != null)
        {
            this.interestEditFields = new TextField[this.app.interests.length];
            this.index = 0;

            while(this.index < this.app.interests.length)
            {
                this.interestEditFields[this.index] = new TextField((new StringBuffer()).append("Change interest '").append(this.app.interests[this.index]).append("'").toString(), this.app.interests[this.index], 320, 0);
                ++this.index;
            }

            this.interestFieldsCreated = true;
        }

        // Password entries from an earlier attempt never carry over into a newly shown form.
        this.currentPasswordField.setString("");
        this.newPasswordField.setString("");
        this.confirmPasswordField.setString("");
        this.fillFields();
        return this.form;
    }

    /**
     * Copies controller data into the form. Any gender value other than "Male" (in any letter
     * case) selects Female.
     */
    private void fillFields()
    {
        this.fullNameField.setString(this.app.profileFields[1]);
        this.nickNameField.setString(this.app.nickName);
        this.genderGroup.setSelectedIndex(this.app.profileFields[2].equalsIgnoreCase("Male") ? 0 : 1, true);

        // parseInt throws for a non-number and setSelectedIndex throws for an index outside 0..54;
        // either way the catch selects the first (newest) year.
        try
        {
            this.yearGroup.setSelectedIndex(Integer.parseInt(this.app.profileFields[3]) - 16, true);
        }
        catch (final Exception e)
        {
            this.yearGroup.setSelectedIndex(0, true);
        }

        this.emailField.setString(this.app.profileFields[4]);
        this.cityField.setString(this.app.profileFields[5]);
        this.postalCodeField.setString(this.app.profileFields[6]);
        this.countryField.setString(this.app.profileFields[7]);
    }

    /**
     * Shows a fresh, empty 50-character box each time. Its text is read again in onResponse, so it
     * must stay the same object until request 5451 returns.
     */
    public final void showAliasEditor()
    {
        this.aliasTextBox = new TextBox("Type a name", "", 50, 0);
        this.aliasTextBox.addCommand(this.submitCommand);
        this.aliasTextBox.addCommand(Commands.backCommand);
        this.aliasTextBox.setCommandListener(this);
        MainController.display.setCurrent(this.aliasTextBox);
    }

    private void clearPasswordFields()
    {
        this.currentPasswordField.setString("");
        this.newPasswordField.setString("");
        this.confirmPasswordField.setString("");
    }

    /**
     * Routes by source. The form's Submit validates and sends the profile update, and its Back
     * returns to the profile screen. The alias box's Submit validates and sends the alias request,
     * and its Back returns to the friend menu. Each validation failure shows an alert and returns
     * without sending.
     */
    public final void commandAction(final Command command, final Displayable displayable)
    {
        if(displayable == this.form)
        {
            if(command == this.submitCommand)
            {
                // The checks run in this order: email, then interest edit fields, then nick name.
                // Only the first failure is shown.
                if(!EditProfileScreen.isValidEmail(this.emailField.getString().trim()))
                {
                    AlertDialog.showMessage("Error", "Email address not valid", displayable, 4);
                    return;
                }

                if(!this.allInterestsFilled())
                {
                    AlertDialog.showMessage("Error", "Please insert text to edit interest", displayable, 4);
                    return;
                }

                if(this.nickNameField.getString().equalsIgnoreCase(""))
                {
                    AlertDialog.showMessage("Error", "You must insert nick name", displayable, 4);
                    return;
                }

                // Sending needs either a full password change or all three password fields empty.
                // A full change means a non-empty new password, an equal confirmation, and a
                // current password equal to app.app.statusText. The add-interests text and every
                // edit field must also be free of '&'; anything else falls to the error reporting
                // below.
                if((!this.newPasswordField.getString().equals("") && this.confirmPasswordField.getString().equals(this.newPasswordField.getString()) && this.currentPasswordField.getString().equals(this.app.app.statusText) || this.newPasswordField.getString().equals("") && this.currentPasswordField.getString().equals("") && this.confirmPasswordField.getString().equals("")) && EditProfileScreen.hasNoAmpersand(this.interestsField.getString().trim()) && this.interestsValid())
                {
                    // Free-text values are URL-encoded, while gender and year come straight from
                    // the choice labels. Last name and web URL are sent empty, and location, user
                    // type and flag values are fixed.
                    final StringBuffer url;
                    (url = new StringBuffer(this.app.app.servletUrl)).append("modifyUserInformation?pk_sUserName=").append(MainController.userToken);
                    url.append("&sNickName=").append(GroupController.urlEncode(this.nickNameField.getString().trim()));
                    url.append("&sFirstName=").append(GroupController.urlEncode(this.fullNameField.getString().trim()));
                    url.append("&sLastName=");
                    url.append("&sGender=").append(this.genderGroup.getString(this.genderGroup.getSelectedIndex()));
                    url.append("&sYearOfBirth=").append(this.yearGroup.getString(this.yearGroup.getSelectedIndex()));
                    url.append("&sEmailAddress=").append(GroupController.urlEncode(this.emailField.getString().trim()));
                    url.append("&sCity=").append(GroupController.urlEncode(this.cityField.getString().trim()));

                    // Only a truly empty postal code is sent as 0; the test is on the untrimmed
                    // text, so a spaces-only entry is trimmed and encoded instead.
                    if("".equals(this.postalCodeField.getString()))
                    {
                        url.append("&iPostalCode=0");
                    }
                    else
                    {
                        url.append("&iPostalCode=").append(GroupController.urlEncode(this.postalCodeField.getString().trim()));
                    }

                    url.append("&sCountry=").append(GroupController.urlEncode(this.countryField.getString().trim()));
                    url.append("&sPersonalWebURL=");

                    // With no new password typed, the current stored value app.app.statusText is
                    // sent again.
                    if("".equals(this.newPasswordField.getString().trim()))
                    {
                        url.append("&sPassword=").append(GroupController.urlEncode(this.app.app.statusText));
                    }
                    else
                    {
                        url.append("&sPassword=").append(GroupController.urlEncode(this.newPasswordField.getString()));
                    }

                    url.append("&sessionid=").append(MainController.sessionId);
                    url.append("&dStaticLongitude=0.0&dStaticLatitude=0.0&iUserType=4&bHideMe=false");
                    url.append("&sSignalString=").append("111110000000");
                    url.append("&sOtherWorldName=&sOtherWorldId=&sOtherWorldPassword=&bAutoLoginToOtherWorld=&type=");

                    // With no interest action, the type parameter defaults to "edit" and the
                    // interest list below stays empty.
                    if("".equals(this.interestAction))
                    {
                        url.append("edit");
                    }
                    else
                    {
                        url.append(this.interestAction);
                    }

                    url.append("&interests=");

                    String[] interestParts;

                    // Each interest is followed by '|'. For "add", the comma-separated text is
                    // split, and each piece is trimmed, cut to 100 characters and skipped if
                    // empty: "chess, ,go" gives "chess|go|" before encoding.
                    if(this.interestAction.equals("add"))
                    {
                        interestParts = TextUtils.split(this.interestsField.getString(), ",");
                        this.index = 0;

                        while(this.index < interestParts.length)
                        {
                            interestParts[this.index] = interestParts[this.index].trim();

                            if(interestParts[this.index].length() > 100)
                            {
                                url.append(GroupController.urlEncode(interestParts[this.index].substring(0, 100))).append('|');
                            }
                            else if(interestParts[this.index].length() > 0)
                            {
                                url.append(GroupController.urlEncode(interestParts[this.index])).append('|');
                            }

                            ++this.index;
                        }
                    }
                    else if(this.interestAction.equals("delete"))
                    {
                        // For "delete", every checked entry of the multiple-choice group is sent
                        // by its label.
                        this.index = 0;

                        while(this.index < this.interestsGroup.size())
                        {
                            if(this.interestsGroup.isSelected(this.index))
                            {
                                url.append(GroupController.urlEncode(this.interestsGroup.getString(this.index))).append('|');
                            }

                            ++this.index;
                        }
                    }
                    else if(this.interestAction.equals("edit") && this.app.interests != null)
                    {
                        // For "edit", each entry is old~new in app.interests order. Blank new
                        // texts are skipped, though allInterestsFilled has already rejected them
                        // on this path.
                        this.index = 0;

                        while(this.index < this.app.interests.length)
                        {
                            if(!this.interestEditFields[this.index].getString().trim().equals(""))
                            {
                                url.append(GroupController.urlEncode(this.app.interests[this.index])).append('~').append(GroupController.urlEncode(this.interestEditFields[this.index].getString().trim())).append('|');
                            }

                            ++this.index;
                        }
                    }

                    // Resetting the choice to "none" and calling itemStateChanged directly removes
                    // the interest items and clears interestAction; setSelectedIndex fires no
                    // listener on its own. This must follow URL building, which still reads those
                    // items.
                    this.interestChangeGroup.setSelectedIndex(0, true);
                    itemStateChanged(this.interestChangeGroup);
                    (new HttpRequest(this, this.form, url.toString(), 5450, 102)).start();
                    WaitScreen.showMessage("Updating your personal information...");
                    return;
                }

                // Reached only when sending was refused. The '&' rule is reported first; otherwise
                // the first failing password rule is shown, and at least one of the three always
                // fails here.
                if(EditProfileScreen.hasNoAmpersand(this.interestsField.getString().trim()) && this.interestsValid())
                {
                    if(!this.currentPasswordField.getString().equals(this.app.app.statusText))
                    {
                        AlertDialog.showMessage("Password mismatch", "Please specify the correct current password", this.form, 4);
                    }
                    else if(!this.newPasswordField.getString().equals(this.confirmPasswordField.getString()))
                    {
                        AlertDialog.showMessage("Password mismatch", "Your new password entries did not match", this.form, 4);
                    }
                    else if(this.newPasswordField.getString().equals(""))
                    {
                        AlertDialog.showMessage("Invalid password", " The new password you entered is not valid. ", this.form, 4);
                    }
                }
                else
                {
                    AlertDialog.showMessage("Warning", "You can't enter '&' in your text", this.form, 4);
                }

                // Every refused submit empties the password fields, including after an '&'
                // warning.
                this.clearPasswordFields();
                return;
            }

            if(command.equals(Commands.backCommand))
            {
                MainController.display.setCurrent(this.app.getProfileScreen());
                return;
            }
        }
        else if(displayable.equals(this.aliasTextBox))
        {
            if(command.equals(this.submitCommand))
            {
                String str;

                // The trimmed name must be non-empty; a blank entry clears the box.
                if("".equals(str = this.aliasTextBox.getString().trim()))
                {
                    AlertDialog.showMessage("Info", "Please type a name", this.aliasTextBox, 4);
                    this.aliasTextBox.setString("");
                }
                else
                {
                    // Rejects a name holding any of the listed characters or a line break; the box
                    // is cleared and no request is sent.
                    if(str.indexOf(126) != -1 || str.indexOf(124) != -1 || str.indexOf(38) != -1 || str.indexOf(63) != -1 || str.indexOf(44) != -1 || str.indexOf(92) != -1 || str.indexOf(47) != -1 || str.indexOf("\n") != -1)
                    {
                        AlertDialog.showAlert("Alias name should not contain \"~|&?,\\\n\" character", this.aliasTextBox, 4);
                        this.aliasTextBox.setString("");
                        return;
                    }

                    // buddyName is the profile's userName. The alias is read again from the box
                    // rather than from str, then trimmed and encoded.
                    final String requestUrl = (new StringBuffer()).append(this.app.app.servletUrl).append("myBuddy?type=setAliasName").append("&pk_sUserName=").append(MainController.userToken).append("&buddyName=").append(this.app.userName).append("&sBuddyAliasName=").append(GroupController.urlEncode(this.aliasTextBox.getString().trim())).toString();
                    (new HttpRequest(this, this.app.getFriendMenu(), requestUrl, 5451, 102)).start();
                    WaitScreen.showMessage("Setting alias name...");
                    return;
                }
            }
            else if(command == Commands.backCommand)
            {
                MainController.display.setCurrent(this.app.getFriendMenu());
                return;
            }
        }
    }

    public final void onResponse(final Displayable prev, final byte[] response, final int requestId)
    {
        // Both replies share one format: parts split on '|', with "ERROR" as the first part
        // marking failure.
        this.responseParts = TextUtils.split(new String(response), "|");
        this.responseError = this.responseParts[0].equals("ERROR");

        if(requestId == 5450)
        {
            if(this.responseError)
            {
                this.clearPasswordFields();
                AlertDialog.showMessage("Error", this.responseParts[1], prev, 4);
                return;
            }

            // The new password field still holds the submitted text, since the success path does
            // not clear it before sending; when non-blank, it becomes the stored password.
            if(!this.newPasswordField.getString().trim().equals(""))
            {
                this.app.app.statusText = this.newPasswordField.getString();
            }

            // The stored password is saved under the "Password" setting only when a record store
            // is available.
            if(RecordStoreProbe.isRecordStoreAvailable())
            {
                MainController.sessionState.putSetting(this.app.app.statusText, "Password");
            }

            this.clearPasswordFields();
            // The controller, not this screen, listens to this alert.
            AlertDialog.showAlertWithListener(this.app, "Info", "Your personal information has been changed", 4);
            return;
        }

        if(requestId == 5451)
        {
            if(this.responseError)
            {
                AlertDialog.showMessage("Error", "Alias name cannot be set ", prev, 4);
                return;
            }

            // Looks up the buddy by userName in the navigator list; if it is not found, only the
            // success alert appears.
            this.index = this.app.app.navigator.findIndex(this.app.userName, 1);

            if(this.index != -1)
            {
                // The entry is relabelled and written back at the same position. The new alias
                // becomes friendName, which commandAction2 later passes to openProfile.
                this.buddyEntry = (Place)this.app.app.navigator.buddyList.elementAt(this.index);
                this.buddyEntry.setLabel(this.aliasTextBox.getString(), this.app.app.navigator.model.getLocalName());
                this.app.app.navigator.buddyList.setElementAt(this.buddyEntry, this.index);
                this.app.friendName = this.aliasTextBox.getString();
                // After the tabs refresh, the roster row keyed by the entry's key also gets the
                // new label, when present.
                this.app.app.getHelpScreen().tabs.refresh();

                if(this.app.app.getHelpScreen().tabs.rosterList.indexOf(this.buddyEntry.getKey()) != -1)
                {
                    this.app.app.getHelpScreen().tabs.rosterList.setLabel(this.app.friendName, this.app.app.getHelpScreen().tabs.rosterList.indexOf(this.buddyEntry.getKey()));
                }
            }

            // This screen listens to the alert, so OK reopens the friend's profile through
            // commandAction2.
            AlertDialog.showAlertWithListener(this, "Success", "Alias name set successfully", 6);
        }
    }

    /**
     * Synchronized lazy singleton; the controller argument is used only on the first call and
     * ignored afterwards.
     */
    public static synchronized EditProfileScreen getInstance(final ProfileController controller)
    {
        if(EditProfileScreen.instance == null)
        {
            EditProfileScreen.instance = new EditProfileScreen(controller);
        }

        return EditProfileScreen.instance;
    }

    /**
     * For the interest choice, first removes the items of the previous interestAction, then
     * inserts those of the new one at position 9. Changes to other items only make the form
     * current again. A NullPointerException in here is printed and leaves the form as it stands.
     */
    public final void itemStateChanged(final Item it)
    {
        try
        {
            if(it == this.interestChangeGroup)
            {
                // Interest items live at index 9, right after the "Change interests?" group
                if(this.interestAction.equals("add"))
                {
                    this.form.delete(9);
                }
                else if(this.interestAction.equals("delete"))
                {
                    this.form.delete(9);
                    this.interestsGroup.deleteAll();
                }
                else if(this.interestAction.equals("edit") && this.app.interests != null)
                {
                    // Every edit field is removed at index 9 because each delete shifts the next
                    // one down. The count comes from app.interests, so the list must keep its
                    // length while "edit" is active.
                    this.index = 0;

                    while(this.index < this.app.interests.length)
                    {
                        this.form.delete(9);
                        ++this.index;
                    }
                }

                // Index 0 is "none", stored as an empty action.
                if(this.interestChangeGroup.getSelectedIndex() == 0)
                {
                    this.interestAction = "";
                }
                else
                {
                    this.interestAction = this.interestChangeGroup.getString(this.interestChangeGroup.getSelectedIndex());
                }

                if(this.interestAction.equals("add"))
                {
                    this.form.insert(9, this.interestsField);
                }
                else if(this.interestAction.equals("delete"))
                {
                    // The delete group is refilled from the current list in list order, after
                    // deleteAll emptied it when "delete" was left.
                    if(this.app.interests != null)
                    {
                        this.index = 0;

                        while(this.index < this.app.interests.length)
                        {
                            this.interestsGroup.insert(this.index, this.app.interests[this.index], null);
                            ++this.index;
                        }
                    }

                    this.form.insert(9, this.interestsGroup);
                }
                else if(this.interestAction.equals("edit") && this.app.interests != null)
                {
                    // Edit fields are inserted at 9, 10, 11 and so on, so they keep list order,
                    // with labels renewed from the current interest texts.
                    this.index = 0;

                    while(this.index < this.app.interests.length)
                    {
                        this.interestEditFields[this.index].setLabel((new StringBuffer()).append("Change interest '").append(this.app.interests[this.index]).append("'").toString());
                        this.form.insert(this.index + 9, this.interestEditFields[this.index]);
                        ++this.index;
                    }
                }
            }

            MainController.display.setCurrent(this.form);
            return;
        }
        catch (final NullPointerException e1)
        {
            e1.printStackTrace();
        }
    }

    private static boolean isValidEmail(final String s)
    {
        boolean valid = true;

        if("".equals(s))
        {
            valid = true;
        }
        else if(s.indexOf(46) != -1 && s.indexOf(64) != -1)
        {
            if(s.lastIndexOf(46) < s.indexOf(64))
            {
                valid = false;
            }
        }
        else
        {
            valid = false;
        }

        return valid;
    }

    /**
     * OK on the shared alert reopens the friend's profile with its possibly updated alias; any
     * other command is ignored.
     */
    public final void commandAction2(final DialogCommand commandListener, final Displayable displayable)
    {
        if(displayable == AlertDialog.instance && commandListener == AlertDialog.okCommand)
        {
            this.app.openProfile(this.app.userName, this.app.friendName, this.app.app.navigator.model);
        }
    }

    public final void onAlert(final int code, final int value)
    {
    }

    /**
     * True when the text has no '&'; an empty string passes.
     */
    public static boolean hasNoAmpersand(final String s)
    {
        boolean valid = true;

        if(s.indexOf("&") != -1)
        {
            valid = false;
        }

        return valid;
    }

    /**
     * Checks every edit field for '&' whether or not "edit" is active; before getForm has created
     * the edit fields it always passes.
     */
    private boolean interestsValid()
    {
        boolean valid = true;

        if(this.interestFieldsCreated)
        {
            for(int i1 = 0; i1 < this.interestEditFields.length; ++i1)
            {
                valid = valid && EditProfileScreen.hasNoAmpersand(this.interestEditFields[i1].getString().trim());
            }

            return valid;
        }
        else
        {
            return valid;
        }
    }

    /**
     * Fails only with the "edit" action and a non-null list, when some edit field is blank after
     * trimming; all other cases pass.
     */
    private boolean allInterestsFilled()
    {
        boolean filled = true;

        if(this.app.interests != null && this.interestAction.equals("edit"))
        {
            this.index = 0;

            while(this.index < this.app.interests.length)
            {
                if(this.interestEditFields[this.index].getString().trim().equals(""))
                {
                    filled = false;
                }

                ++this.index;
            }
        }

        return filled;
    }
}
