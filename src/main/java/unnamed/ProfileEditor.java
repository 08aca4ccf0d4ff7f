/*
 * Builds and runs a profile-editing form and a separate alias-name text box, and sends their
 * changes to the server. getForm builds the form once, then on every call rebuilds the interest
 * editors and fills the fields from context.ownProfile. Submit opens a yes/no dialog,
 * onSizeChanged routes the answer to saveProfile, and saveProfile checks the input and sends a
 * URL-encoded request through NetworkTask. onResponse handles the reply for screen id 5450
 * (profile) or 5451 (alias). screenState records which screen was shown last, and the static
 * screenController and requestCode set by create receive back and finish events.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ProfileEditor
implements CommandListener, ScreenHost, ResponseListener, ItemStateListener, EventHandler, DisplayCallback {

	private final ProfileScreen context;
	/**
	 * Replaced on every create call; screenController and requestCode are static too, so every
	 * instance reports to the handler from the latest create.
	 */
	private static ProfileEditor instance = null;

	/**
	 * Set once interestEdits exists; checkInterests walks interestEdits only when this is true.
	 */
	private boolean hasInterestFields = false;

	private Displayable returnDisplayable = null;
	/**
	 * Shared counter reused by several methods' loops; onResponse also uses it to hold the
	 * friend's index.
	 */
	private int loopIndex;
	private static EventHandler screenController;
	private static int requestCode;
	private Form form = null;

	private TextField fullNameField = null;
	private TextField nickNameField = null;
	private ChoiceGroup genderChoice = null;
	private ChoiceGroup birthYearChoice = null;
	private TextField emailField = null;
	private TextField cityField = null;
	private TextField postalCodeField = null;
	private TextField countryField = null;
	private TextField currentPasswordField = null;
	private TextField newPasswordField = null;
	private TextField confirmPasswordField = null;

	private ChoiceGroup interestActionChoice = null;
	private TextField interestsField = null;
	private ChoiceGroup interestList = null;
	/**
	 * One field per entry of ownProfile.interests, in the same order, so index i edits
	 * interests[i].
	 */
	private TextField[] interestEdits = null;

	private Command aliasSubmitCommand;
	private Command submitCommand;
	/**
	 * Empty string means "none"; otherwise the label of the chosen action. itemStateChanged reads
	 * the old value to know which widgets to remove before it stores the new one.
	 */
	private String interestAction = "";
	private boolean backHidden = false;
	private String title = "Edit Profile";
	private TextBox aliasBox = null;
	/**
	 * -1 until a screen is shown; 0 after showAliasEditor and 1 after getForm. onSizeChanged uses
	 * it to pick the follow-up action after a 4040 confirmation.
	 */
	private short screenState = -1;
	/**
	 * Taken from the choice groups when submit is pressed and appended to the request without
	 * encoding.
	 */
	private String gender = "";
	private String yearOfBirth = "";
	private boolean responseError = false;
	private String[] responseParts = null;
	private Contact2 buddy = null;
	private String submitLabel = "Submit";

	// when set, the password fields are left out of the form
	private boolean formNeedsRebuild = false;
	private CommandListener parentListener = null;
	/**
	 * Added to the form when it is built; reset empties the vector but keeps the object.
	 */
	public Vector extraCommands;

	private ProfileEditor(ProfileScreen context) {
		this.context = context;
		reset();
	}

	public final Form getForm() {
		// Widgets are built only when form is null, for example the first time or after displayed
		// released it. Later calls skip this block but still refresh the interest editors and
		// refill the fields.
		if (form == null) {
			form = new Form("");
			form.setTitle(title);

			fullNameField = new TextField("Full Name", "", 30, TextField.ANY);
			nickNameField = new TextField("Nick Name", "", 30, TextField.ANY);
			genderChoice = new ChoiceGroup("Gender", ChoiceGroup.POPUP, new String[] {
				"Male", "Female"
			}, null);

			// Index 0 is the current year minus 16, and index 54 is the current year minus 70,
			// listed in descending order.
			int baseYear = TextUtil.currentYear() - 16;
			String[] years = new String[55];

			for (int index = 0; index < years.length; ++index) {
				years[index] = Integer.toString(baseYear - index);
			}

			birthYearChoice = new ChoiceGroup("Year of birth",
			ChoiceGroup.POPUP, years, null);
			// These initial strings are replaced by fillFields below.
			emailField = new TextField("E-mail ", context.ownProfile.hometown, 30,
				TextField.EMAILADDR);
			cityField = new TextField("City", context.ownProfile.rawField6, 30,
				TextField.ANY);
			postalCodeField = new TextField("Postal code", "", 20,
				TextField.NUMERIC);
			countryField = new TextField("Country", context.ownProfile.rawField7, 30,
				TextField.ANY);
			interestActionChoice = new ChoiceGroup("Change interests?",
				ChoiceGroup.EXCLUSIVE, new String[] { "none", "edit", "add", "delete" }, null);

			interestsField = new TextField("Name of interests "
						+ "(Separate interests with ',' and keep each one "
						+ "with maximum 100 characters )", "", 200, TextField.ANY);
			interestList = new ChoiceGroup("Interests",
				ChoiceGroup.MULTIPLE);
			currentPasswordField = new TextField("Current password", "", 20,
				TextField.PASSWORD);
			newPasswordField = new TextField("New password", "", 20,
				TextField.PASSWORD);
			confirmPasswordField = new TextField("Confirm new password", "", 20,
				TextField.PASSWORD);

			currentPasswordField.setString("");
			newPasswordField.setString("");
			confirmPasswordField.setString("");

			
			// Append order sets the indexes: interestActionChoice sits at index 8, so index 9 is
			// the slot itemStateChanged uses for interest widgets, which push the password fields
			// down.
			form.append(fullNameField);
			form.append(nickNameField);
			form.append(genderChoice);
			form.append(birthYearChoice);
			form.append(emailField);
			form.append(cityField);
			form.append(postalCodeField);
			form.append(countryField);
			form.append(interestActionChoice);

			if (formNeedsRebuild == false) {
				form.append(currentPasswordField);
				form.append(newPasswordField);
				form.append(confirmPasswordField);
			}

			// A new Command each build; commandAction compares it by identity.
			submitCommand = new Command(submitLabel, Command.ITEM, 10);
			form.addCommand(submitCommand);

			if (backHidden == false) {
				form.addCommand(SharedCommands.backCommand);
			}

			if (extraCommands != null && extraCommands.size() > 0) {
				for (int index = 0; index < extraCommands.size(); ++index) {
					form.addCommand((Command) extraCommands.elementAt(index));
				}
			}

			form.setCommandListener(this);
			form.setItemStateListener(this);
		} 

		// Rebuilt on each call, so any edit text typed earlier is replaced by the current interest
		// values.
		if (context.ownProfile.interests != null) {
			interestEdits = new TextField[context.ownProfile.interests.length];

			for (loopIndex = 0; loopIndex < context.ownProfile.interests.length; ++loopIndex) {
				interestEdits[loopIndex] = new TextField("Change interest '"
						+ context.ownProfile.interests[loopIndex] + "'",
						context.ownProfile.interests[loopIndex], 320,
						TextField.ANY);
			}

			hasInterestFields = true;
		}

		screenState = 1;

		fillFields();
		formNeedsRebuild = false;

		return form;
	}

	private void fillFields() {
		fullNameField.setString(context.ownProfile.name);
		nickNameField.setString(context.ownProfile.nickname);
		// Any gender other than "Male" (case-insensitive) selects Female.
		genderChoice.setSelectedIndex(context.ownProfile.gender
				.equalsIgnoreCase("Male") ? 0 : 1, true);

		// The age is shifted by 16 to give an index. A parse failure or an index outside 0..54
		// throws, and the catch selects index 0.
		try {
			birthYearChoice.setSelectedIndex(Integer.parseInt(context.ownProfile.age) - 16,
					true);
		} catch (Exception exception) {
			birthYearChoice.setSelectedIndex(0, true);
		}

		emailField.setString(context.ownProfile.avatarId);
		cityField.setString(context.ownProfile.hometown);
		postalCodeField.setString(context.ownProfile.rawField6);
		countryField.setString(context.ownProfile.rawField7);
	}

	public final void showAliasEditor(Displayable displayable) {
		// A screenState of 0 makes a later successful confirmation open a chat with the friend
		// instead of notifying the controller.
		screenState = 0;
		aliasBox = new TextBox("Type a name", "", 50, TextField.ANY);
		aliasSubmitCommand = new Command("Submit", Command.ITEM, 10);
		aliasBox.addCommand(aliasSubmitCommand);
		aliasBox.addCommand(SharedCommands.backCommand);
		aliasBox.setCommandListener(this);

		returnDisplayable = displayable;

		ScreenManager.getInstance().show(this, aliasBox);
	}

	private void clearPasswordFields() {
		currentPasswordField.setString("");
		newPasswordField.setString("");
		confirmPasswordField.setString("");
	}

	/**
	 * Checks run in order, and the first failure shows an error alert and stops. The request is
	 * sent only if the email passes, every edit field is filled when the action is edit, the nick
	 * name is set, the password fields pass the test below, and no '&' appears in the interests
	 * text or in any edit field.
	 */
	private void saveProfile(Displayable displayable) {
		if (isValidEmail(emailField.getString().trim()) == false) {
			AlertBox.showWithTitle("Error", "Email address not valid", displayable,
					4);
		} else if (interestsFilled() == false) {
			AlertBox.showWithTitle("Error", "Please insert text to edit interest",
					displayable, 4);
		} else if (nickNameField.getString().equalsIgnoreCase("")) {
			AlertBox.showWithTitle("Error", "You must insert nick name", displayable,
					4);
		} else if ((!newPasswordField.getString().equals("") // the user changes his password
						&& confirmPasswordField.getString().equals(newPasswordField.getString()) 
						&& currentPasswordField.getString().equals(context.app.locationSettings.password))
					||
				(newPasswordField.getString().equals("")
						&& currentPasswordField.getString().equals("") 
						&& confirmPasswordField.getString().equals(""))) {
			StringBuffer content = null;

			if (isValidText(interestsField.getString().trim()) && checkInterests()) {
				// Each typed string goes through encodeParam before it is appended to the query.
				content = new StringBuffer(context.app.servletUrl);
				content.append("modifyUserInformation?pk_sUserName=").append(encodeParam(context.app.locationSettings.username));
				content.append("&sNickName=").append(encodeParam(nickNameField.getString().trim()));
				content.append("&sFirstName=").append(encodeParam(fullNameField.getString().trim()));
				content.append("&sLastName=");
				content.append("&sGender=").append(gender);
				content.append("&sYearOfBirth=").append(yearOfBirth);
				content.append("&sEmailAddress=").append(encodeParam(emailField.getString().trim()));
				content.append("&sCity=").append(encodeParam(cityField.getString().trim()));

				// An empty postal code is sent as 0.
				if ("".equals(postalCodeField.getString())) {
					content.append("&iPostalCode=0");
				} else {
					content.append("&iPostalCode=").append(encodeParam(postalCodeField.getString().trim()));
				}

				content.append("&sCountry=").append(encodeParam(countryField.getString().trim()));
				content.append("&sPersonalWebURL=");

				// When no new password is typed, the stored password is sent, so the unchanged
				// password is kept.
				if ("".equals(newPasswordField.getString().trim())) {
					content.append("&sPassword=").append(
						encodeParam(context.app.locationSettings.password));
				} else {
					content.append("&sPassword=").append(encodeParam(newPasswordField.getString()));
				}

				content.append("&sessionid=").append(GridController.sessionId);
				content.append("&dStaticLongitude=0.0&dStaticLatitude=0.0&iUserType=4&bHideMe=false");
				content.append("&sSignalString=").append("111110000000");
				content.append("&sOtherWorldName=&sOtherWorldId=&sOtherWorldPassword=&bAutoLoginToOtherWorld=&type=");

				// With no action chosen the type is "edit", and nothing follows "&interests=".
				if ("".equals(interestAction)) {
					content.append("edit");
				} else {
					content.append(interestAction);
				}

				content.append("&interests=");

				// For add, the text is split on commas, each piece is trimmed, cut to 100
				// characters and followed by '|'; empty pieces are skipped. For example "chess,
				// ,go" becomes "chess|go|".
				if (interestAction.equals("add")) {
					String[] interests = TextUtil.split(interestsField.getString(), ",");

					for (loopIndex = 0; loopIndex < interests.length; ++loopIndex) {
						interests[loopIndex] = interests[loopIndex].trim();

						if (interests[loopIndex].length() > 100) {
							content.append(encodeParam(interests[loopIndex].substring(0, 100))).append('|');
						} else if (interests[loopIndex].length() > 0) {
							content.append(encodeParam(interests[loopIndex])).append('|');
						}
					}
				} else if (interestAction.equals("delete")) {
					// For delete, every checked entry in interestList is sent, each followed by
					// '|'.
					for (loopIndex = 0; loopIndex < interestList.size(); ++loopIndex) {
						if (interestList.isSelected(loopIndex)) {
							content.append(encodeParam(interestList.getString(loopIndex))).append('|');
						}
					}
				} else if (interestAction.equals("edit")
						&& context.ownProfile.interests != null) {
					// For edit, each non-blank field sends old~new|. For example interests
					// {"golf"} edited to "tennis" gives "golf~tennis|".
					for (loopIndex = 0; loopIndex < context.ownProfile.interests.length; ++loopIndex) {
						if (!interestEdits[loopIndex].getString().trim().equals("")) {
							content.append(encodeParam(context.ownProfile.interests[loopIndex])).append('~')
								.append(encodeParam(interestEdits[loopIndex].getString().trim())).append('|');
						}
					}
				}

				// In MIDP, setSelectedIndex does not notify the ItemStateListener, so
				// itemStateChanged is called directly. The interest widgets are removed only after
				// the request string is complete.
				interestActionChoice.setSelectedIndex(0, true);
				itemStateChanged(interestActionChoice);

				// 5450 is the screen id that onResponse matches to handle this reply.
				new NetworkTask(this, form, content.toString(),
					5450,
					102).submit();

				StatusBar.showWait("Updating your personal information...");
			} else {
				AlertBox.showWithTitle("Warning",
						"You can't enter '&' in your text", form, 4);
				clearPasswordFields();
			}
		} else {
			// Explains which password rule failed, or warns about '&' when the text check fails.
			// The password fields are cleared in every case.
			if (isValidText(interestsField.getString().trim()) && checkInterests()) {
				if (!currentPasswordField.getString().equals(
					context.app.locationSettings.password)) {
					AlertBox.showWithTitle("Password mismatch", "Please specify the correct current password",
						form, 4);
				} else if (!newPasswordField.getString().equals(
					confirmPasswordField.getString())) {
					AlertBox.showWithTitle("Password mismatch", "Your new password entries did not match",
						form, 4);
				} else if (newPasswordField.getString().equals("")) {
					AlertBox.showWithTitle("Invalid password", " The new password you entered is not valid. ",
						form, 4);
				}
			} else {
				AlertBox.showWithTitle("Warning",
						"You can't enter '&' in your text", form, 4);
			}

			clearPasswordFields();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == form) {
			if (command == submitCommand) {
				// Gender and year are read now, so the save after confirmation uses the values
				// shown when submit was pressed.
				gender = genderChoice
						.getString(genderChoice.getSelectedIndex());
				yearOfBirth = birthYearChoice.getString(birthYearChoice
						.getSelectedIndex());
				// The user's answer returns through onSizeChanged with id 5452: mode 2000 saves,
				// and any other mode shows the form again.
				AlertBox
						.showYesNo(
								this,
								"Warning",
								"Are you sure want to change your profile information?",
								5452,
								4);
				return;
			}

			if (command.equals(SharedCommands.backCommand)) {
				// Back tells the controller, with event 20 and the stored requestCode.
				screenController.handle(requestCode, 20, null);
				return;
			}

			// Any other command on the form, such as one from extraCommands, is passed to
			// parentListener when it is set.
			if (parentListener != null) {
				parentListener.commandAction(command, displayable);
			}
		} else if (displayable.equals(aliasBox)) {
			if (command.equals(aliasSubmitCommand)) {
				String text = aliasBox.getString().trim();

				// A blank name shows an alert and clears the box.
				if ("".equals(text)) {
					AlertBox.showWithTitle("Info", "Please type a name", aliasBox,
							4);
					aliasBox.setString("");
				} else {
					// A name containing any of these characters is rejected, and the alias box
					// stays open.
					if (text.indexOf('~') != -1 || text.indexOf('|') != -1
							|| text.indexOf('&') != -1
							|| text.indexOf('?') != -1
							|| text.indexOf(',') != -1
							|| text.indexOf('\\') != -1
							|| text.indexOf('/') != -1
							|| text.indexOf("\n") != -1) {
						AlertBox
								.show(
										"Alias name should not contain \"~|&?,\\\n\" character",
										aliasBox, 4);
						return;
					}

					// The reply to this request comes back to onResponse under id 5451.
					String url = new StringBuffer().append(context.app.servletUrl).append(
								"myBuddy?type=setAliasName").append(
								"&pk_sUserName=").append(encodeParam(context.app.locationSettings.username)).append(
								"&buddyName=").append(encodeParam(context.friendProfile.username)).append(
								"&sBuddyAliasName=").append(
								encodeParam(aliasBox.getString().trim())).toString();
					new NetworkTask(this, context.getFriendProfileMenu(), url,
						5451, 102)
						.submit();
					StatusBar.showWait("Setting alias name...");
				}
			} else if (command == SharedCommands.backCommand) {
				// Back shows returnDisplayable again, with the owner that GridController reports
				// for it.
				ScreenManager.getInstance().show(GridController.getScreenOwner(returnDisplayable),
						returnDisplayable);
			}
		}
	}

	public final void onResponse(Displayable displayable, byte[] content,
			int screen, int responseCode, Object resultObject) {
		// The body is decoded with the platform's default charset and split on '|'. A first part
		// of "ERROR" marks failure, and for 5450 the second part is shown as the message.
		responseParts = TextUtil.split(new String(content), "|");
		responseError = responseParts[0].equals("ERROR");

		if (screen == 5450) {
			if (responseError) {
				clearPasswordFields();
				AlertBox.showWithTitle("Error", responseParts[1], displayable,
						4);
			} else {
				// The stored password changes only when a new one was typed. It is then saved
				// under "Password" when a record store is available.
				if (!newPasswordField.getString().trim().equals("")) {
					context.app.locationSettings.password = newPasswordField.getString();
				}

				if (DeviceCapabilities.hasRecordStore()) {
					GridController.memoryCache.save(
						context.app.locationSettings.password, "Password");
				}

				clearPasswordFields();
				// The 4040 answer returns to onSizeChanged; mode 2002 there acts according to
				// screenState.
				AlertBox
						.showChoice(this, "Info",
								"Your personal information has been changed",
								4040,
								4);
				GridController.instance.homeNavigator.reset();
			}
		} else if (screen == 5451) {
			if (responseError) {
				AlertBox.showWithTitle("Error", "Alias name cannot be set ",
						displayable, 4);
			} else {
				// A result of -1 means the friend is not in the list, so the local updates are
				// skipped and only the success alert appears.
				loopIndex = context.app.chatManager.findFriendIndex(
						context.friendProfile.username, 1);

				if (loopIndex != -1) {
					buddy = (Contact2) context.app.chatManager.friends
						.elementAt(loopIndex);
					// Renames the contact, puts it back in the list and repaints the chat screen.
					// The tab label changes only if a tab exists for the contact's JID.
					buddy.setDisplayName(aliasBox.getString(),
						context.app.session.getFriendsMenu().getWidth());
					context.app.chatManager.friends.setElementAt(buddy,
						loopIndex);
					context.displayName = aliasBox.getString();
					context.app.getContactCache().state.getChatScreen().repaint();

					if (context.app.getContactCache().state.chatTabs
							.indexOf(buddy.getJid()) != -1) {
						context.app.getContactCache().state.chatTabs
							.setLabel(context.displayName, context.app.getContactCache().state.chatTabs
								.indexOf(buddy.getJid()));
					}
					context.app.session.updateSelectionCommands();
				}

				AlertBox
						.showChoice(this, "Success",
								"Alias name set successfully",
								4040,
								6);
			}
		}
	}
	/**
	 * Each call replaces the single instance and overwrites the static handler and code, which the
	 * back and finish paths then use.
	 */
	public static synchronized ProfileEditor create(ProfileScreen context, EventHandler screenController, int code) {
		instance = new ProfileEditor(context);
		ProfileEditor.screenController = screenController;
		ProfileEditor.requestCode = code;

		return instance;
	}
	/**
	 * Drops the form so the next getForm rebuilds it, clears extraCommands and restores the
	 * default title, submit label and back command.
	 */
	private void reset() {
		if (form != null) {
			form = null;
		}

		if (extraCommands != null) {
			extraCommands.removeAllElements();
		}

		backHidden = false;
		title = "Edit Profile";
		submitLabel = "Submit";
	}
	/**
	 * Swaps the interest widgets at form index 9. It first removes what the previous action
	 * inserted: one item for add or delete, or one per interest for edit. It then stores the new
	 * action and inserts that action's widgets. For example, going from edit with 3 interests to
	 * add deletes index 9 three times, then inserts interestsField at 9. A NullPointerException,
	 * such as after the form references were released, is printed and ignored.
	 */
	public final void itemStateChanged(Item item) {
		try {
			if (item != interestActionChoice) {
				return;
			}

			if (interestAction.equals("add")) {
				form.delete(9);
			} else if (interestAction.equals("delete")) {
				form.delete(9);
				// Emptied so that the next delete selection refills it from the current interests
				// without duplicates.
				interestList.deleteAll();
			} else if (interestAction.equals("edit") && context.ownProfile.interests != null) {
				for (loopIndex = 0; loopIndex < context.ownProfile.interests.length; ++loopIndex) {
					form.delete(9);
				}
			}

			// Index 0 ("none") is stored as the empty string.
			if (interestActionChoice.getSelectedIndex() == 0) {
				interestAction = "";
			} else {
				interestAction = interestActionChoice.getString(interestActionChoice.getSelectedIndex());
			}

			if (interestAction.equals("add")) {
				form.insert(9, interestsField);
			} else if (interestAction.equals("delete")) {
				if (context.ownProfile.interests != null) {
					for (loopIndex = 0; loopIndex < context.ownProfile.interests.length; loopIndex++) {
						interestList.insert(loopIndex,
								context.ownProfile.interests[loopIndex], null);
					}
				}
				form.insert(9, interestList);
				return;
			} else if (interestAction.equals("edit") && context.ownProfile.interests != null) {
				for (loopIndex = 0; loopIndex < context.ownProfile.interests.length; ++loopIndex) {
					interestEdits[loopIndex].setLabel("Change interest '"
							+ context.ownProfile.interests[loopIndex] + "'");
					// Editors are inserted one after another from index 9, so they keep the order
					// of the interests.
					form.insert(loopIndex + 9, interestEdits[loopIndex]);
				}
			}
		} catch (NullPointerException exception) {
			exception.printStackTrace();
		}
	}

	private static boolean isValidEmail(String emailAddr) {
		boolean isValid = true;

		if ("".equals(emailAddr)) {
			isValid = true;
		} else if (emailAddr.indexOf('.') != -1 && emailAddr.indexOf('@') != -1) {
			if (emailAddr.lastIndexOf('.') < emailAddr.indexOf('@')) {
				isValid = false;
			}
		} else {
			isValid = false;
		}

		return isValid;
	}
	public final void showScreen(TextButton button, Displayable displayable) {
	}

	/**
	 * Receives the results of the dialogs opened above, keyed by dialog id and the chosen mode.
	 */
	public final void onSizeChanged(int id, int mode) {

		if (id == 5452) {
			if (mode == 2000) {
				saveProfile(form);
			} else {
				ScreenManager.getInstance().show(this, form);
			}

			return;
		}

		if (id == 4040
				&& mode == 2002) {
			if (screenState == 0) {
				context.app.chatManager.openChat(context.friendProfile.username,
						GridController.instance.chatManager.lookupNameOrDefault(
							context.friendProfile.username, context.friendProfile.nickname),
						context.app.session.getFriendsMenu());
			} else if (screenState == 1) {
				screenController.handle(requestCode, 0, null);
			}
		}
	}
	/**
	 * Percent-encodes every character except ASCII letters, digits and "-_.*"; null gives "".
	 * Characters at or above 0x80 are copied unchanged. For example "a b&c" becomes "a%20b%26c".
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return "";
		}

		String hex = "0123456789ABCDEF";
		StringBuffer buffer = new StringBuffer(value.length());

		for (int index = 0; index < value.length(); index++) {
			char c = value.charAt(index);

			if (c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
				buffer.append(c);
			} else {
				buffer.append('%').append(hex.charAt((c >> 4) & 0xF)).append(hex.charAt(c & 0xF));
			}
		}

		return buffer.toString();
	}
	public static boolean isValidText(String text) {
		boolean isValid = true;

		if (text.indexOf("&") != -1) {
			isValid = false;
		}

		return isValid;
	}
	/**
	 * Checks every interest edit field for '&', whatever action is selected.
	 */
	private boolean checkInterests() {
		boolean isValid = true;

		if (hasInterestFields) {
			for (int index = 0; index < interestEdits.length; index++) {
				isValid = isValid
						&& isValidText(interestEdits[index].getString().trim());
			}
		}

		return isValid;
	}
	/**
	 * Applies only to the edit action; one blank edit field fails the check.
	 */
	private boolean interestsFilled() {
		boolean isValid = true;

		if (context.ownProfile.interests != null && interestAction.equals("edit")) {
			for (loopIndex = 0; loopIndex < context.ownProfile.interests.length; ++loopIndex) {
				if (interestEdits[loopIndex].getString().trim().equals("")) {
					isValid = false;
				}
			}
		}

		return isValid;
	}

	/**
	 * For code 4010, event 0 builds or refreshes the form and shows it, and event 15 is passed on
	 * to the controller.
	 */
	public final void handle(int code, int event, Object params) {
		if (code == 4010) {
			if (event == 0) {
				ScreenManager.getInstance().show(this, getForm());
				return;
			} else if (event == 15) {
				screenController.handle(requestCode,
						15, null);
			}
		}
	}
	private void releaseAliasBox() {
		aliasBox = null;
		aliasSubmitCommand = null;
	}
	/**
	 * With form null, the next getForm rebuilds every widget from scratch.
	 */
	private void releaseForm() {
		form = null;
		fullNameField = null;
		nickNameField = null;
		genderChoice = null;
		birthYearChoice = null;
		emailField = null;
		cityField = null;
		countryField = null;
		countryField = null;
		interestActionChoice = null;
		interestActionChoice = null;
		interestsField = null;
		interestList = null;
		currentPasswordField = null;
		newPasswordField = null;
		confirmPasswordField = null;
	}
	/**
	 * When the alias box or the form is reported as displayed, its references are dropped.
	 */
	public final void displayed(Displayable displayable) {
		if (displayable == aliasBox) {
			releaseAliasBox();
		} else if (displayable == form) {
			releaseForm();
		}
	}
}
