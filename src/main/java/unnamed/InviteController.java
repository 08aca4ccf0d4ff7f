/*
 * Runs the friend-invite flow: an invite screen that sends one SMS invitation, bulk invites, and a
 * contact check that sorts phone-book numbers into registered users and others. checkContacts
 * uploads the numbers (request 4001). onResponse parses the reply and either shows the pending
 * entries in a multi-select list for adding as buddies or passes the registered names and numbers
 * straight to the notifier. Invite replies (16002, 4002) raise choice alerts whose key 1234 comes
 * back through onSizeChanged, which reports to the stored handler with callbackCode. The contact
 * arrays, handler and counts are instance state, filled by checkContacts and onResponse and
 * dropped by displayed.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class InviteController implements ScreenHost, ResponseListener, DisplayCallback, EventHandler {

	// --- Constructor ---
	private GridController gridApp;

	public InviteController(GridController app) {
		gridApp = app;
	}

	// --- Invite Screen Fields ---
	private Form2 inviteScreen = null;
	public TextInputScreen cellNumberField;
	public TextInputScreen messageField;
	private TextButton sendButton;
	private TextButton phoneBookButton;

	// --- Friends List Fields ---
	private OptionList friendsList;
	private TextButton addButton;
	private TextButton selectAllButton;
	private TextButton selectNoneButton;
	private TextButton proceedButton;
	private TextButton skipButton;

	// --- Contact Data ---
	private String[] contactNumbers;
	private String[] contactNames;
	/**
	 * Shared by sendInvites and checkContacts and created on first use.
	 */
	private UploadManager request;
	/**
	 * Handler and code supplied by sendInvites or checkContacts; results go back as
	 * listener.handle(callbackCode, operation, null).
	 */
	private EventHandler listener = null;
	private int callbackCode;

	// --- Response Parsing State ---
	private static int indexBase = 0;
	/**
	 * handle compares against this code, so only the addMultipleBuddies callback reaches the
	 * notifier.
	 */
	private static int addFriendsRequestCode = 1202;

	/**
	 * Registered numbers from the contact-check reply, with names looked up among the numbers
	 * passed to checkContacts.
	 */
	private String[] registeredNumbers = null;
	private String[] registeredNames = null;
	/**
	 * Number/name pairs from the last section of the reply, kept as parallel arrays where index i
	 * of one matches index i of the other.
	 */
	private String[] pendingNumbers;
	private String[] pendingNames;

	private int registeredCount;
	private int listCount;
	private int pendingCount;
	private int otherListCount;

	// --- Initialization ---

	private Form2 buildInviteScreen(Displayable returnTo, boolean isRetry) {
		// The screen and its fields are built once; later calls reuse them and rebuild only the
		// content.
		if (inviteScreen == null) {
			inviteScreen = new Form2();
			inviteScreen.setTitle("Invite friends");

			cellNumberField = new TextInputScreen(inviteScreen,
					inviteScreen.getContentWidth(), (short) 100,
					"Friend's cell No", 3);

			messageField = new TextInputScreen(inviteScreen,
					inviteScreen.getContentWidth(), (short) 100,
					"Message to introduce yourself", 0);

			String maxLen = GridController.getSetting("PRIVATE_SMS_MAX_LENGTH");
			// A missing or empty PRIVATE_SMS_MAX_LENGTH caps the message at 50 characters; a
			// non-numeric value makes Integer.parseInt throw.
			if (maxLen == null || maxLen.equals("")) {
				messageField.setMaxLength(50);
			} else {
				messageField.setMaxLength(Integer.parseInt(maxLen));
			}

			sendButton = new TextButton("Send", 2, 10);
			inviteScreen.addCommand(sendButton);

			phoneBookButton = new TextButton("From phone book",
					8, 11);
			inviteScreen.addCommand(phoneBookButton);
			inviteScreen.addCommand(SharedCommands.backButton);
			inviteScreen.setListener(this);
			inviteScreen.listener = this;
		}

		if (inviteScreen != null) {
			// Items are cleared on each call so repeated calls don't stack the intro text and
			// fields.
			inviteScreen.clear();
		}

		// isRetry selects the text shown when the number is not registered; otherwise the plain
		// selection prompt is shown.
		if (isRetry) {
			inviteScreen.addItem(new TextBlock2(
					"Oops, seems that your friend is not on the Grid yet. "
							+ "Why not send them a free sms invitation?",
					inviteScreen.getContentWidth()));
		} else {
			inviteScreen.addItem(new TextBlock2(
					"Please select the friends you would like to invite",
					inviteScreen.getContentWidth()));
		}

		inviteScreen.addLineBreak();
		inviteScreen.addSpace(10);
		inviteScreen.addLineBreak();
		inviteScreen.addItem(cellNumberField);
		inviteScreen.addLineBreak();
		inviteScreen.addSpace(7);
		inviteScreen.addLineBreak();
		inviteScreen.addSpace(5);
		inviteScreen.addLineBreak();
		inviteScreen.addItem(messageField);
		// The message is reset on every build, while the number field keeps its text until a send
		// succeeds or the user goes back.
		messageField.setText("");
		// Back returns to this screen, and sendInviteToNumber uses it as the reply screen.
		inviteScreen.currentScreen = returnTo;

		return inviteScreen;
	}

	private OptionList getFriendsList() {
		// Built lazily; the list and its buttons persist until displayed clears them.
		if (friendsList == null) {
			friendsList = new OptionList();
			friendsList.setTitle("Registered users");
			friendsList.selectionMode = 1;

			addButton = new TextButton("Add as friend", 2, 10);
			selectAllButton = new TextButton("Select all", 8, 12);
			selectNoneButton = new TextButton("Select none", 8, 13);
			proceedButton = new TextButton("Proceed to next step",
					8, 14);
			skipButton = new TextButton("Skip process", 8, 15);

			friendsList.addCommand(addButton);
			friendsList.addCommand(selectAllButton);
			friendsList.addCommand(selectNoneButton);
			friendsList.addCommand(proceedButton);
			friendsList.addCommand(skipButton);
			friendsList.addCommand(GridController.homeCommand);

			friendsList.setListener(this);
			friendsList.listener = this;
		}

		return friendsList;
	}

	/**
	 * Clears any previous selection and adds the commands again; select-all and select-none are
	 * added only when at least two entries are pending.
	 */
	private void refreshFriendsList() {
		getFriendsList().deselectAll();

		if (pendingCount > 1) {
			friendsList.addCommand(selectAllButton);
			friendsList.addCommand(selectNoneButton);
		}

		friendsList.addCommand(addButton);
		friendsList.addCommand(proceedButton);
		friendsList.addCommand(skipButton);
		friendsList.addCommand(GridController.homeCommand);
	}

	// ========================================================================
	// Send Invites
	// ========================================================================

	public final void sendInvites(String[] phoneNumbers, String message,
			Displayable returnTo, EventHandler handler, int code) {

		// phoneNumbers must hold at least one entry: the last one is appended outside the loop, so
		// an empty array throws ArrayIndexOutOfBoundsException.
		listener = handler;
		callbackCode = code;

		String url = gridApp.servletUrl
				.concat("sendInvite?fromUser=")
				.concat(gridApp.locationSettings.username);

		String numberList = "";
		// Numbers are joined with "|", so {"111", "222"} becomes "111|222".
		for (int i = 0; i < phoneNumbers.length - 1; i++) {
			numberList = numberList.concat(phoneNumbers[i]).concat("|");
		}

		numberList = numberList.concat(phoneNumbers[phoneNumbers.length - 1]);
		// The message goes into the body after the number list as a privateMessage parameter; the
		// URL carries only the sender.
		String body = numberList.concat("&privateMessage=").concat(message);

		StatusBar.showWait("Inviting...");

		if (request == null) {
			request = new UploadManager();
		}

		// The reply arrives in onResponse with code 4002, and returnTo as its screen.
		request.showProgress = false;
		request.upload(url, body.getBytes(), 0, body.getBytes().length, this,
				returnTo, 4002);
	}

	// ========================================================================
	// Show Invite Screen
	// ========================================================================

	public final void showInviteScreen(Displayable returnTo) {
		ScreenManager.getInstance().show(this,
				buildInviteScreen(returnTo, false));
	}

	// ========================================================================
	// Send Invite to Single Number
	// ========================================================================

	private void sendInviteToNumber(String phoneNumber, String message) {
		// Sends one invite as a plain GET, with the number and message in the query string.
		String url = new StringBuffer().append(gridApp.servletUrl)
				.append("sendInvite?fromUser=")
				.append(gridApp.locationSettings.username)
				.append("&toMsisdn=")
				.append(phoneNumber)
				.append("&privateMessage=")
				.append(message)
				.toString();

		// buildInviteScreen must have run first, because the reply screen comes from inviteScreen;
		// code 16002 selects the single-invite branch of onResponse.
		NetworkTask request = new NetworkTask(this,
				inviteScreen.currentScreen, url, 16002, 102);
		request.submit();

		StatusBar.showWait("Inviting...");
	}

	// ========================================================================
	// Response Parsing
	// ========================================================================

	private void parseContactResponse(String[] fields) {
		// The reply is read as sections of "|"-separated fields, each with its count in the field
		// after its start. Registered numbers take one field each, and the next three sections
		// take two fields per entry, the last being pending number/name pairs. With indexBase 0:
		// count 2 at fields[1] puts numbers in fields[2..3]; listStart is 4 and listCount is read
		// from fields[5]; one entry there makes otherListStart 4+2+2=8; zero there makes
		// pendingStart 10, with pendingCount in fields[11] and pairs from fields[12].
		registeredCount = Integer.parseInt(fields[indexBase + 1]);

		if (registeredCount > 0) {
			// When the count is zero, these arrays are cleared instead.
			registeredNumbers = new String[registeredCount];
			registeredNames = new String[registeredCount];

			for (int i = 0; i < registeredCount; i++) {
				registeredNumbers[i] = fields[indexBase + 2 + i];
				registeredNames[i] = lookupName(fields[indexBase + 2 + i]);
			}
		} else {
			registeredNumbers = null;
			registeredNames = null;
		}

		int listStart = indexBase + 2 + registeredCount;
		listCount = Integer.parseInt(fields[listStart + 1]);
		int otherListStart = listStart + 2 + (listCount * 2);

		otherListCount = Integer.parseInt(fields[otherListStart + 1]);
		int pendingStart = otherListStart + 2 + (otherListCount * 2);

		pendingCount = Integer.parseInt(fields[pendingStart + 1]);

		// The pending arrays and the list are replaced only when there is at least one pending
		// entry; otherwise the previous ones stay.
		if (pendingCount > 0) {
			pendingNumbers = new String[pendingCount];
			pendingNames = new String[pendingCount];
			refreshFriendsList();
			// The list is emptied after its commands are reset, so only this reply's entries
			// remain.
			getFriendsList().clear();

			int idx = 0;
			int pos = 0;
			// idx walks the pair fields two at a time while pos indexes the arrays; each row shows
			// "name (number)" and carries the number as its data.
			while (idx < pendingCount * 2) {
				pendingNumbers[pos] = fields[pendingStart + 2 + idx];
				pendingNames[pos] = fields[pendingStart + 2 + idx + 1];

				getFriendsList().addImageText(
						null,
						new StringBuffer()
								.append(fields[pendingStart + 2 + idx + 1])
								.append(" (")
								.append(fields[pendingStart + 2 + idx])
								.append(")")
								.toString(),
						fields[pendingStart + 2 + idx], true);

				idx += 2;
				pos++;
			}
		}
	}

	/**
	 * Returns the matching pending name for each number, or "" when none matches; pendingNumbers
	 * must already be set by a contact-check reply.
	 */
	private String[] mapNumbersToNames(String[] phoneNumbers) {
		String[] names = new String[phoneNumbers.length];

		for (int i = 0; i < phoneNumbers.length; i++) {
			names[i] = "";
			for (int j = 0; j < pendingNumbers.length; j++) {
				if (pendingNumbers[j].equals(phoneNumbers[i])) {
					names[i] = pendingNames[j];
					break;
				}
			}
		}

		return names;
	}

	/**
	 * Matches case-insensitively against the numbers given to checkContacts; the first match wins,
	 * and "" is returned when nothing matches or no contacts were given.
	 */
	private String lookupName(String phoneNumber) {
		if (contactNumbers != null) {
			for (int i = 0; i < contactNumbers.length; i++) {
				if (contactNumbers[i].equalsIgnoreCase(phoneNumber)) {
					return contactNames[i];
				}
			}
		}
		return "";
	}

	// ========================================================================
	// Network Response Handler
	// ========================================================================

	public final void onResponse(Displayable currentScreen, byte[] data,
			int requestCode, int responseCode, Object extra) {

		String responseStr = new String(data);
		// Every reply is split on "|" before the request code is checked, so fields[1] holds the
		// text after an "ERROR|" prefix.
		boolean isError = responseStr.startsWith("ERROR");
		String[] fields = TextUtil.split(responseStr, "|");

		if (requestCode == 16002) {
			// Single invite response
			if (responseStr.startsWith("OK")) {
				cellNumberField.setText("");
				AlertBox.showWithTitle("SUCCESS", "Invited successfully",
						inviteScreen, 4);
			} else if (responseStr.startsWith("ERROR")) {
				AlertBox alert = AlertBox.instance;
				alert.currentScreen = currentScreen;
				// Alert key 1234 comes back through onSizeChanged.
				AlertBox.showChoice(this, "Info", fields[1],
						1234, 6);
			}

		} else if (requestCode == 4001) {
			// Contact lookup response
			if (isError) {
				// Operation 5 tells the handler the check failed; the lists are left untouched.
				listener.handle(callbackCode, 5, null);
			} else {
				parseContactResponse(fields);

				// With pending entries the user picks whom to add; otherwise the registered
				// arrays, which may be null, go straight to the notifier.
				if (pendingCount > 0) {
					ScreenManager.getInstance()
							.show(this, getFriendsList());
				} else {
					gridApp.notifier.onFriendsSelected(registeredNames,
							registeredNumbers);
				}
			}

		} else if (requestCode == 4002) {
			// Bulk invite response
			AlertBox alert = AlertBox.instance;
			alert.currentScreen = currentScreen;
			if (isError) {
				// Falls back to the whole reply when it has no "|" part.
				AlertBox.showChoice(this, "Info",
						fields.length > 1 ? fields[1] : responseStr, 1234, 6);
			} else {
			AlertBox.showChoice(
					this,
					"Info",
					"Thank you, we are sending your friends messages which "
							+ "they will be receiving shortly",
					1234, 4);
			}
		}
	}

	// ========================================================================
	// Command Handler
	// ========================================================================

	public final void showScreen(TextButton command, Displayable source) {

		// Home does not return early, so the source checks below still run.
		if (command == GridController.homeCommand) {
			gridApp.resetHome();
		}

		if (source == inviteScreen) {

			if (command == sendButton) {
				String phone = cellNumberField.getLabel();
				String message = messageField.getLabel();

				// Only a number that isValidPhone accepts is normalized and sent; otherwise
				// nothing happens here.
				if (gridApp.stateObserver.isValidPhone(phone, true)) {
					sendInviteToNumber(
							MenuController.normalizePhone(phone), message);
				}

			} else if (command == phoneBookButton) {
				gridApp.chatManager.canvas.startPhonebookSearch(
						source, true, this);

			} else if (command == SharedCommands.backButton
					|| command == BaseCanvas.backCommand) {
				// The number is cleared on leaving so the next visit starts empty, and the screen
				// given to buildInviteScreen is shown again.
				cellNumberField.setText("");
				ScreenManager.getInstance().show(
						GridController.getScreenOwner(inviteScreen.currentScreen),
						inviteScreen.currentScreen);
			}

		} else if (source == getFriendsList()) {
			if (command == addButton) {
				// getFriendsList, also used in the comparison above, builds the list if it does
				// not exist yet; adding requires at least one selected entry.
				int selectedCount = getFriendsList().countSelected();

				if (selectedCount <= 0) {
					AlertBox.showWithTitle("Warning",
							"Please select a friend to continue", null, 4);
					return;
				}

				String selectedNumbers = getFriendsList().getSelectedData();
				// Selected data is split on "|" into numbers, names come from the pending pairs,
				// and the buddy request's result returns to handle with addFriendsRequestCode.
				String[] numbers = TextUtil.split(selectedNumbers, "|");
				String[] names = mapNumbersToNames(numbers);

				StatusBar.showWait("Adding friends...");
				gridApp.chatManager.controller.addMultipleBuddies(
						numbers,
						names,
						GridController.getSetting("XMPP_HOST"),
						getFriendsList().currentScreen, false, this,
						addFriendsRequestCode);

			} else if (command == selectAllButton) {
				friendsList.selectAll();

			} else if (command == selectNoneButton) {
				friendsList.deselectAll();

			} else if (command == proceedButton) {
				// Proceed skips adding and reports the registered contacts as they are.
				gridApp.notifier.onFriendsSelected(registeredNames,
						registeredNumbers);

			} else if (command == skipButton) {
				// Operation 15 tells the handler the user skipped.
				listener.handle(callbackCode, 15, null);
			}
		}
	}

	// ========================================================================
	// Event Callbacks
	// ========================================================================

	public final void onSizeChanged(int keyCode, int eventType) {

		// 1234 is the key given to every choice alert shown from onResponse. With a handler,
		// operation 0 is reported to it; without one, the alert's screen is shown again and a
		// buddy search runs from 0 to the chat canvas's pageEnd.
		if (keyCode == 1234) {
			if (listener != null) {
				listener.handle(callbackCode, 0, null);
			} else {
				AlertBox alert = AlertBox.instance;
				ScreenManager.getInstance().show(
						GridController.getScreenOwner(alert.currentScreen),
						alert.currentScreen);

				gridApp.chatManager.controller.searchFreeBuddies(
						alert.currentScreen, 0,
						gridApp.chatManager.canvas.pageEnd);
			}
		} else {
			// Any other key goes to the chat manager.
			gridApp.chatManager.handleKey(keyCode);
		}
	}

	public final void handle(int requestCode, int operation, Object data) {
		// Only a result from addMultipleBuddies with operation 0 is acted on; anything else is
		// ignored.
		if (requestCode == addFriendsRequestCode && operation == 0) {
			gridApp.notifier.onFriendsSelected(registeredNames, registeredNumbers);
		}
	}

	// ========================================================================
	// Memory Management
	// ========================================================================

	private void clearInviteViews() {
		cellNumberField = null;
		messageField = null;
		sendButton = null;
		phoneBookButton = null;
		inviteScreen = null;
	}

	private void clearContactData() {
		contactNumbers = null;
		contactNames = null;
		request = null;
		listener = null;
		registeredNumbers = null;
		registeredNames = null;
		pendingNumbers = null;
		pendingNames = null;
	}

	private void clearFriendsViews() {
		addButton = null;
		selectAllButton = null;
		selectNoneButton = null;
		proceedButton = null;
		skipButton = null;
		friendsList = null;
	}

	/**
	 * Drops the views of whichever screen is passed, and in every case the contact arrays, handler
	 * and upload manager; the counts are kept.
	 */
	public final void displayed(Displayable screen) {
		if (screen == inviteScreen) {
			clearInviteViews();
		} else if (screen == friendsList) {
			clearFriendsViews();
		}
		clearContactData();
	}

	// ========================================================================
	// Check Contacts
	// ========================================================================

	public final void checkContacts(String[] phoneNumbers, String[] names,
			EventHandler handler, int code) {
		// The numbers and names are kept so that lookupName can name the registered users in the
		// reply.
		contactNumbers = phoneNumbers;
		contactNames = names;
		listener = handler;
		callbackCode = code;

		String url = gridApp.servletUrl
				.concat("checkContacts?pk_sUserName=")
				.concat(gridApp.locationSettings.username);

		String numberList = "";
		// Joined the same way as in sendInvites, so the array must hold at least one number.
		for (int i = 0; i < phoneNumbers.length - 1; i++) {
			numberList = numberList.concat(phoneNumbers[i]).concat("|");
		}

		numberList = numberList.concat(phoneNumbers[phoneNumbers.length - 1]);

		StatusBar.showWait("Fetching status...");

		if (request == null) {
			request = new UploadManager();
		}

		request.showProgress = false;
		// The whole body is the number list; the reply comes back with code 4001 and no screen.
		request.upload(url, numberList.getBytes(), 0,
				numberList.getBytes().length, this, null, 4001);
	}
}
