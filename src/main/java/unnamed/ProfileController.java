/*
 * Runs the profile screens: it fetches a user's avatar over HTTP, then that user's profile
 * details, parses the pipe-separated reply into profileFields and builds one of three panels
 * chosen by requestType. 5400 is the signed-in user's own profile, 5401 is another user opened
 * through showProfile, and 5402 is a user opened through showUserProfile or showFriendRequest. The
 * class listens to its own screens and to its HTTP replies: onScreenChanged routes commands by the
 * screen that raised them, and onResponse dispatches on the request id given to each HttpRequest.
 * It also sets status messages (optionally sent on to twitter), moods, friend's-friends lists and
 * location-privacy choices. Screens are built lazily and reused, and fields such as requestType,
 * lastScreen and loopIndex carry state from a request to its reply.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ProfileController implements DisplayListener, ResponseListener, ResultCallback {

	/**
	 * Owning MIDlet; every request URL starts with its gridServletUrl, and the signed-in user's
	 * name, password, mood and status come from its userLocation.
	 */
	public final GridMidlet app;

	/**
	 * Set by parseProfile to profileFields[10], the name from the last parsed profile; it titles
	 * the 5402 panel, labels the chat opened from ownProfileMenu and names the user when a profile
	 * fetch fails.
	 */
	public String statusText = "";
	/**
	 * Screen passed to loadTwitterInfo; the twitter form returns to it, and after a successful
	 * 5630 registration with twitterRegisterPending set it is shown again.
	 */
	public Displayable profileDisplayable = null;
	/**
	 * Panels built on first use: ownProfileMenu shows 5401 profiles of other users, settingsMenu
	 * shows the signed-in user's own profile, and friendProfileMenu shows 5402 profiles with add,
	 * accept or deny commands.
	 */
	private BlinkPanel ownProfileMenu = null;
	private BlinkPanel settingsMenu = null;
	private BlinkPanel friendProfileMenu = null;
	/**
	 * Loop counter shared by several methods and also used as a scratch index; buildSummary reads
	 * its value after its loop ends, so a method that uses it must not call another that uses it
	 * mid-loop.
	 */
	private int loopIndex;

	/**
	 * User whose profile is shown in the 5401 and 5402 flows; own-profile requests leave it
	 * unchanged and use app.userLocation.userName instead.
	 */
	public String userName = "";
	public String displayName = "";
	/**
	 * Message of a pending friend request, passed back unchanged when the request is accepted or
	 * denied.
	 */
	private String requestMessage = "";
	/**
	 * Selects the profile flow; fetchProfileImage, loadProfileData, onResponse and
	 * showProfileScreen each branch on it.
	 */
	public int requestType;

	private final Command2 editProfileItem = new Command2("Edit my profile", 8, 11);
	private final Command2 editPictureItem = new Command2("Edit my picture", 8, 12);
	private final Command2 setMoodItem = new Command2("Set my mood", 8, 15);
	public final Command2 cancelAutoLoginItem = new Command2("Cancel auto login", 8, 45);
	private final Command2 setStatusItem = new Command2("Set status message", 8, 14);
	private final Command2 chatItem = new Command2("Chat", 8, 13);
	private final Command2 chatHistoryItem = new Command2("Chat history", 8, 12);
	/**
	 * Not final because updateFriendsCommand sets it to null for users with no friends and
	 * ensureFriendsCommand creates a new one before the next 5401 panel is built.
	 */
	private Command2 friendsFriendsItem = new Command2("Friend's friends", 8, 16);

	private final Command2 myProfileItem = new Command2("My profile", 8, 19);
	private final Command2 renameFriendItem = new Command2("Rename friend", 8, 18);

	/**
	 * Parsed profile with 17 slots, all reset to "" on each parse: 1 name used in sentences, 2
	 * text appended after the age, 3 age, 5 place used after "from", 9 location, 10 name from the
	 * reply, 11 to 13 friend, group and blip counts, 14 status message, 15 mood and 16 presence
	 * flag (15 and 16 for other users only).
	 */
	public String[] profileFields = new String[17];
	/**
	 * Interests in reply order; null when the count is zero or parsing stopped before the count
	 * was read.
	 */
	public String[] interests;

	/**
	 * Avatar decoded from a 5403 or 5660 reply, or ImageCache.get(1) when the reply is an error or
	 * cannot be decoded.
	 */
	private Image avatarImage = null;

	/**
	 * Where Back leads from each panel: profileReturnScreen for 5401, ownProfileReturnScreen for
	 * 5400, chatReturnScreen for 5402.
	 */
	private Displayable profileReturnScreen = null;
	private Displayable ownProfileReturnScreen = null;
	private Displayable chatReturnScreen = null;

	/**
	 * Rebuilt on every showProfileScreen call; summaryText takes buildSummary and detailsText
	 * takes buildStats.
	 */
	private TextLabel summaryText = null;
	private TextLabel detailsText = null;
	private LayoutItem avatarItem;
	/**
	 * Told the outcome of request 10000, with pendingRequestId as the id: result 0 after a parsed
	 * profile, 15 when the reply status is 1002.
	 */
	private ResultCallback display;
	/**
	 * Set after a status reaches both grid and twitter; the OK of the following notice reads it to
	 * choose the return screen and then flips it back to false.
	 */
	private boolean statusEditorOpen = false;
	/**
	 * Makes the twitter form submit use type=update instead of type=register; set when a 5650
	 * lookup finds stored details or the user retries after alert 5620.
	 */
	private boolean updatingTwitter = false;

	/**
	 * Set by showFriendRequest and cleared by any command on friendProfileMenu.
	 */
	public boolean awaitingFriendResponse = false;
	private int pendingRequestId;

	/**
	 * Status editor, built by getStatusForm; the field, checkbox and commands are created with it
	 * and are null until then.
	 */
	public ListScreen statusForm;
	public TextInputField statusField;
	public CheckItem twitterCheckbox;

	public Command2 okItem;
	public Command2 clearItem;
	public Command2 twitterSettingsItem;

	private ListScreen twitterForm;
	private Command2 twitterSubmitItem;
	private TextInputField twitterUserField;
	private TextInputField twitterPasswordField;

	private OptionList moodList;
	private Command2 setMoodCommand;

	private Displayable statusReturnScreen;
	/**
	 * True when the first '|' field of the latest reply starts with "ERROR"; every onResponse
	 * branch reads it.
	 */
	private boolean lastResponseFailed = true;

	/**
	 * Set by loadTwitterInfo so that a successful 5630 registration returns to profileDisplayable
	 * instead of posting the pending status.
	 */
	public boolean twitterRegisterPending = false;
	/**
	 * Status text kept from submit until its reply, so the header is updated with the text that
	 * was sent.
	 */
	private String pendingStatusMessage = "";

	/**
	 * Twitter credentials taken from the record store, a 5600 or 5650 reply or the twitter form;
	 * sendTwitterStatus puts them in its URL.
	 */
	private String twitterUser = "";
	private String twitterPassword = "";

	public Command2 addFriendItem = new Command2("Add as friend", 2, 10);
	private Command2 acceptItem = new Command2("Accept", 2, 10);
	private Command2 denyItem = new Command2("Deny", 8, 11);

	public Command2 viewProfileItem = new Command2("View Profile", 8, 13);

	private OptionList friendsList = null;

	private ListScreen pictureForm = null;

	private Command2 goToWapItem;

	/**
	 * Shared return target for the picture form, mood list, contact list and for the OK of several
	 * alerts; each screen that is opened overwrites it.
	 */
	private Displayable lastScreen = null;
	private OptionList contactList = null;
	private final Command2 submitItem = new Command2("Submit", 2, 10);
	private final Command2 allowAllItem = new Command2("Allow all", 8, 11);
	private final Command2 allowNoneItem = new Command2("Allow none", 8, 12);

	/**
	 * Builds no screens; each is created by its get method on first use.
	 */
	public ProfileController(GridMidlet app) {
		new Command2("Privacy settings", 8, 13);
		new Command2("Drop blip", 8, 19);
		new Command2("View on map", 8, 17);
		this.app = app;
	}

	/**
	 * Fills profileFields from a split reply whose layout differs: own profiles hold a birth year
	 * at values[3], the name at 14 and the interest count at 16; other profiles hold the age at 3,
	 * numbers at 13 and 14, the name at 16 and the count at 17. Interests follow the count, then
	 * the three counts, the status, and the mood (plus presence for others). Any exception ends
	 * parsing where it occurs, leaving later slots "" and possibly interests null.
	 */
	private void parseProfile(String[] values) {
		// Clears every slot first so no value from a previously shown profile survives a shorter
		// reply.
		interests = null;
		loopIndex = 0;
		while (loopIndex < profileFields.length) {
			profileFields[loopIndex] = "";
			loopIndex++;
		}
		try {
			profileFields[0] = values[0];
			profileFields[1] = values[1].trim();
			profileFields[2] = values[2];
			profileFields[4] = values[4];
			profileFields[5] = values[5];
			profileFields[6] = values[6];
			profileFields[7] = values[7];
			// values[8] is not kept; slot 8 takes values[9].
			profileFields[8] = values[9];
			profileFields[9] = "";
			// position of the interests count differs between own and other profiles
			int interestsIndex;
			// Own profile: the reply's name also becomes the MIDlet's display name, and an empty
			// trimmed name at slot 1 falls back to it.
			if (profileFields[0].equalsIgnoreCase(app.userLocation.userName)) {
				profileFields[10] = values[14];
				app.setDisplayName(profileFields[10]);
				if (profileFields[1].equals("")) {
					profileFields[1] = profileFields[10];
				}
				try {
					// Converts the birth year to an age by subtracting it from currentYear(); a
					// missing or non-numeric year leaves the age empty.
					profileFields[3] = Integer.toString(currentYear() - Integer.parseInt(values[3]));
				} catch (Exception e) {
					profileFields[3] = "";
				}
				interestsIndex = 16;
			} else {
				profileFields[10] = values[16];
				if (profileFields[1].trim().equals("")) {
					profileFields[1] = profileFields[10];
				}
				profileFields[3] = values[3];
				// The parsed values are discarded, but a non-numeric value throws and stops
				// parsing, so these two positions must hold numbers in other users' replies.
				Double.parseDouble(values[13]);
				Double.parseDouble(values[14]);
				interestsIndex = 17;
			}
			try {
				// Ages below 15 and non-numeric ages are blanked, so buildSummary leaves them out;
				// for example "12" becomes "".
				if (Integer.parseInt(profileFields[3]) < 15) {
					profileFields[3] = "";
				}
			} catch (NumberFormatException e) {
				profileFields[3] = "";
			}
			// A count of 3 at values[17] copies values[18], values[19] and values[20] into
			// interests.
			if (Integer.parseInt(values[interestsIndex]) > 0) {
				interests = new String[Integer.parseInt(values[interestsIndex])];
				loopIndex = 0;
				while (loopIndex < interests.length) {
					interests[loopIndex] = values[interestsIndex + 1 + loopIndex];
					loopIndex++;
				}
			}
			profileFields[9] = app.buddyManager.formatLocation(values[15]);
			// Locations that only mark a hidden place are blanked so they are not shown.
			if (isHiddenLocation(profileFields[9])) {
				profileFields[9] = "";
			}
			statusText = profileFields[10];
			// Positions after the interests move with the count: for another user with count 2 at
			// values[17], the counts are at 20, 21 and 22, the status at 23, the mood at 24 and
			// the presence at 25.
			profileFields[11] = values[interestsIndex + Integer.parseInt(values[interestsIndex]) + 1];
			profileFields[12] = values[interestsIndex + Integer.parseInt(values[interestsIndex]) + 2];
			profileFields[13] = values[interestsIndex + Integer.parseInt(values[interestsIndex]) + 3];
			int statusIndex = interestsIndex + Integer.parseInt(values[interestsIndex]) + 4;
			profileFields[14] = values[statusIndex];
			// Only the signed-in user's own status is copied to userLocation, wrapped to the
			// screen width.
			if (profileFields[0].equalsIgnoreCase(app.userLocation.userName)) {
				app.userLocation.setStatusMessage(profileFields[14], Layout.screenWidth);
			}
			app.userLocation.presence = 13;
			if (profileFields[0].equalsIgnoreCase(app.userLocation.userName)) {
				// An empty mood is stored as "NM", the value that showProfileScreen treats as no
				// mood.
				if (values[statusIndex + 1].equalsIgnoreCase("")) {
					app.userLocation.setMood("NM");
				} else {
					app.userLocation.setMood(values[statusIndex + 1]);
				}
			} else {
				profileFields[15] = values[statusIndex + 1];
				profileFields[16] = values[statusIndex + 2];
			}
			// Redraws the header so name, status and mood changes appear at once.
			app.headerBar.refresh();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts a profile display: for the signed-in user it records a return screen, keeping the
	 * previous one when returnScreen is null and falling back to the main menu screen; for anyone
	 * else it stores the user, uses the user name when name is null and picks the 5401 flow.
	 * fetchProfileImage then loads the avatar, and its reply chains to the details request.
	 */
	public final void showProfile(String user, String name, Displayable returnScreen) {
		try {
			if (user.equals(app.userLocation.userName)) {
				requestType = 5400;
				if (returnScreen != null) {
					ownProfileReturnScreen = returnScreen;
				}
				if (ownProfileReturnScreen == null) {
					ownProfileReturnScreen = app.mainMenu.screen;
				}
			} else {
				this.userName = user;
				displayName = name == null ? user : name;
				requestType = 5401;
				profileReturnScreen = returnScreen;
				getOwnProfileMenu();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		fetchProfileImage(returnScreen);
	}

	/**
	 * Opens the 5402 flow for a user; "Add as friend" is offered only when the user is not found
	 * in the buddy list. displayName is left as it was.
	 */
	public final void showUserProfile(String user, Displayable returnScreen) {
		requestType = 5402;
		chatReturnScreen = returnScreen;
		this.userName = user;
		getFriendProfileMenu().clearCommands();
		if (app.buddyManager.indexOf(user, 1) == -1) {
			friendProfileMenu.addCommand(addFriendItem);
		}
		friendProfileMenu.addCommand(Commands.backCommandItem);
		friendProfileMenu.addCommand(GridMidlet.homeCommand);
		fetchProfileImage(returnScreen);
	}

	/**
	 * Opens the 5402 flow for a pending friend request, offering Accept and Deny instead of "Add
	 * as friend"; the name and message are kept for the response.
	 */
	public final void showFriendRequest(String user, String name, String message, Displayable returnScreen) {
		requestType = 5402;
		chatReturnScreen = returnScreen;
		this.userName = user;
		this.displayName = name;
		this.requestMessage = message;
		getFriendProfileMenu().clearCommands();
		awaitingFriendResponse = true;
		friendProfileMenu.addCommand(acceptItem);
		friendProfileMenu.addCommand(denyItem);
		friendProfileMenu.addCommand(Commands.backCommandItem);
		friendProfileMenu.addCommand(GridMidlet.homeCommand);
		fetchProfileImage(returnScreen);
	}

	// command listener
	public final void onScreenChanged(Command2 c, Displayable d) {

		// Home and the alert OK command are checked before the screen, so they behave the same on
		// every screen.
		if (c.equals(GridMidlet.homeCommand)) {
			app.navigate();

		} else if (c.equals(AlertScreen.cmdOkCommand)) {

			// After a status reaches both networks, an editor opened from settings reloads the own
			// profile so the new status shows; otherwise it returns to where the editor was
			// opened.
			if (statusEditorOpen) { // status editor is open
				if (statusReturnScreen == getSettingsMenu()) {
					fetchProfileImage(null);
				} else {
					GridMidlet.display.setCurrent(statusReturnScreen);
				}
				statusEditorOpen = !statusEditorOpen;
			} else {
				// When lastScreen is the settings panel the own profile is fetched again instead
				// of shown as it was, so changed data is displayed.
				if (lastScreen == settingsMenu) {
					fetchProfileImage(null);
				} else {
					GridMidlet.display.setCurrent(lastScreen);
				}
			}

		} else if (d.equals(moodList)) { // mood list

			if (c.equals(Commands.backCommandItem) || c.equals(ListScreen.cmdBack)) {

				GridMidlet.display.setCurrent(((BaseScreen) moodList).previousDisplay);

			} else if (c.equals(setMoodCommand) || c == OptionList.cmdSelect
					|| c == OptionList.cmdHelp) {
				// Set Mood, selection and the help command all submit the highlighted mood.
				submitMood();
			}

		} else if (d.equals(twitterForm)) { // twitter form

			if (c == twitterSubmitItem) {

				twitterUser = ((TextItem) twitterUserField).text;
				twitterPassword = ((TextItem) twitterPasswordField).text;

				if (!twitterUser.equalsIgnoreCase("") && !twitterPassword.equalsIgnoreCase("")) {

					// save user and pass to record store

					if (PlatformCheck.canUseRecordStore()) {

						// Stored as user|twitterUser|twitterPassword; loadCachedTwitterInfo reads
						// it back only when the first part matches the signed-in user. put takes
						// the value first and the key second.
						String userData = app.userLocation.userName + "|" + twitterUser + "|"
								+ twitterPassword;
						GridMidlet.cacheStore.put(userData, "TWITER_USER_INFORMATION");
					}

					// modify url
					String twitterUrl;
					// updatingTwitter chooses type=update for stored details and type=register
					// otherwise, and is reset after one use.
					if (updatingTwitter) {
						twitterUrl = app.gridServletUrl + "registerNetwork?" + "type=update"
								+ "&pk_sUserName=" + app.userLocation.userName + "&networkName="
								+ "twitter" + "&userName=" + twitterUser + "&password="
								+ twitterPassword;
						updatingTwitter = false;
					} else {
						twitterUrl = app.gridServletUrl + "registerNetwork?" + "type=register"
								+ "&pk_sUserName=" + app.userLocation.userName + "&networkName="
								+ "twitter" + "&userName=" + twitterUser + "&password="
								+ twitterPassword;
					}

					// The reply arrives as 5630, which either returns to profileDisplayable or
					// posts the pending status to twitter.
					HttpRequest httpReq = new HttpRequest(this, statusForm, twitterUrl,
							5630, 102);
					httpReq.send();

					WaitScreen
							.showMessage("Registering user information for twitter...");
				} else {
					// Both fields are required; nothing is stored or sent when either is empty.
					AlertScreen
							.showMessage("Error",
									" You must insert twitter user name and twitter password.",
									twitterForm, 6);
				}

			} else if (c == Commands.backCommandItem || c == ListScreen.cmdBack) {
				// Back clears the typed credentials before returning to the screen recorded by
				// getTwitterForm.
				twitterUserField.setText("");
				twitterPasswordField.setText("");
				GridMidlet.display.setCurrent(((BaseScreen) twitterForm).previousDisplay);
			}

		} else if (d.equals(statusForm)) { // status form

			handleStatusCommand(c);

		} else if (d.equals(ownProfileMenu)) { // friend's profile

			// ownProfileMenu holds other users' profiles (5401), so its commands are chat and
			// friend actions.
			handleFriendsListCommand(c);

		} else if (d.equals(pictureForm)) { // picture menu

			if (c.equals(Commands.backCommandItem) || c.equals(BaseScreen.cmdBack)) {
				GridMidlet.display.setCurrent(lastScreen);
			} else if (c.equals(goToWapItem)) {
				// Opens the WAP site URL from the settings, with the settings panel as the screen
				// to come back to.
				GridMidlet.openUrl(settingsMenu, GridMidlet.getSetting("WAP_SITE_URL").toString());
			}

		} else if (d.equals(settingsMenu)) { // my profile

			handleSettingsCommand(c);

		} else if (d.equals(friendProfileMenu)) { // profile of a user who is not a friend

			awaitingFriendResponse = false;
			if (c.equals(addFriendItem)) {
				// The friend request uses the name parsed from the profile reply.
				app.getFriendRequestSender().sendRequest(userName, profileFields[10], friendProfileMenu);
			} else if (c.equals(Commands.backCommandItem) || c.equals(BaseScreen.cmdBack)) {
				GridMidlet.display.setCurrent(chatReturnScreen);
			} else if (c.equals(myProfileItem)) {
				showProfile(app.userLocation.userName, app.userLocation.userName, d);
			} else if (c.equals(acceptItem)) {
				app.buddyManager.requests.respond("Accept", userName, displayName, requestMessage);
			} else if (c.equals(denyItem)) {
				app.buddyManager.requests.respond("Deny", userName, displayName, requestMessage);
			}

		} else if (d.equals(friendsList)) { // friend's friends

			handleFriendsOfFriendCommand(c);

		} else if (d.equals(contactList)) { // location privacy

			handleContactListCommand(c);

		} else if (d == AlertScreen.instance) {
			// Any other command on the shared alert reloads the own profile with the main menu as
			// return screen.
			fetchProfileImage(app.mainMenu.screen);
		}
	}

	/**
	 * Handles the friend's-friends list: add the highlighted user, view its profile on View or
	 * select, go back to ownProfileMenu, or relabel the View command when the highlight moves.
	 */
	private void handleFriendsOfFriendCommand(Command2 c) {
		if (c.equals(addFriendItem)) {
			String user = friendsList.getValue(friendsList.getSelectedIndex());
			String label = friendsList.getLabel(friendsList.getSelectedIndex());
			// An index other than -1 means the user is already in the buddy list, so only a
			// warning is shown.
			loopIndex = app.buddyManager.indexOf(user, 1);
			if (loopIndex != -1) {
				AlertScreen.showMessage("Warning", label + " is already in your friend list",
						friendsList, 4);
				return;
			}
			String[] users = { user };
			String[] labels = { label };
			WaitScreen.showMessage("Adding friends...");
			app.buddyManager.invitations.addFriends(users, labels, app.userLocation.userId, friendsList, true,
					null, -1);
		} else if (!c.equals(viewProfileItem) && !c.equals(BaseScreen.cmdSelect)) {
			if (c.equals(Commands.backCommandItem) || c.equals(BaseScreen.cmdBack)) {
				GridMidlet.display.setCurrent(ownProfileMenu);
				return;
			}
			if (c == OptionList.cmdSelectionChanged) {
				// Uses the label's text before its first '(' as the name in the View command.
				String[] parts = StringUtil.split(friendsList.getLabel(friendsList.getSelectedIndex()), "(");
				viewProfileItem.setLabel("View " + parts[0] + "'s profile");
			}
		} else {
			String user = friendsList.getValue(friendsList.getSelectedIndex());
			friendsList.getLabel(friendsList.getSelectedIndex());
			// Selecting the signed-in user opens the own profile; any other user opens the 5402
			// flow.
			if (!app.userLocation.userName.equalsIgnoreCase(user)) {
				showUserProfile(user, friendsList);
				return;
			}
			showProfile(user, app.userLocation.displayName, friendsList);
		}
	}

	/**
	 * Handles the location-privacy list: Submit sends the checked and unchecked contacts, Allow
	 * all and Allow none ask for confirmation first, and Back returns to lastScreen.
	 */
	private void handleContactListCommand(Command2 c) {
		if (c != Commands.backCommandItem && c != BaseScreen.cmdBack) {
			if (c.equals(submitItem)) {
				boolean[] selected = new boolean[contactList.size()];
				contactList.getSelectedFlags(selected);
				// Each list is '|'-terminated: with contacts a, b and c and only a and c checked,
				// revealTo is "a|c|" and notRevealTo is "b|".
				StringBuffer revealTo = new StringBuffer();
				StringBuffer notRevealTo = new StringBuffer();
				loopIndex = 0;
				while (loopIndex < contactList.size()) {
					if (selected[loopIndex]) {
						revealTo.append(contactList.getValue(loopIndex)).append('|');
					} else {
						notRevealTo.append(contactList.getValue(loopIndex)).append('|');
					}
					loopIndex++;
				}
				String url = app.gridServletUrl + "modifyRevealLocation?pk_sUserName="
						+ app.userLocation.userName + "&type=selective&notRevealTo=" + notRevealTo.toString()
						+ "&revealTo=" + revealTo.toString();
				new HttpRequest(this, lastScreen, url, 5413, 102).send();
				WaitScreen.showMessage("Sending request...");
				return;
			}
			if (c.equals(allowAllItem)) {
				// The answer comes back through onAlertResult as id 5410, which calls
				// sendRevealLocation with "allowall".
				AlertScreen.showConfirm(this, "Warning",
						"Are you sure you want all friends to view your location?", 5410, 4);
				return;
			}
			if (c.equals(allowNoneItem)) {
				AlertScreen.showConfirm(this, "Warning",
						"Are you sure you want to prevent all friends from viewing your location?", 5411, 4);
			}
			return;
		}
		app.getDisplay().setCurrent(lastScreen);
	}

	/**
	 * Handles commands on the 5401 panel; Back returns to profileReturnScreen.
	 */
	private void handleFriendsListCommand(Command2 c) {
		if (!c.equals(Commands.backCommandItem) && !c.equals(BaseScreen.cmdBack)) {
			if (c.equals(chatItem)) {
				app.buddyManager.openChat(userName, statusText, ownProfileMenu);
				return;
			}
			if (c.equals(chatHistoryItem)) {
				app.getChatManager().historyView.loadHistory();
				app.getChatManager().openHistory(userName + "@" + GridMidlet.getSetting("XMPP_HOST"),
						app.buddyManager.getNickname(userName), app.getDisplay().getCurrent(), 0);
				app.getChatManager().historyView.show(app.getChatManager().historyView.contactJid,
						app.getChatManager().historyView.loadHistory());
				return;
			}
			if (c.equals(friendsFriendsItem)) {
				// Asks for up to 3000 of the shown user's friends; the reply 5408 fills the list
				// through showFriendsList.
				String url = app.gridServletUrl + "myBuddy?type=getWithStatusAndLocationAndBot&pk_sUserName="
						+ userName + "&startIndex=0&endIndex=3000";
				new HttpRequest(this, ownProfileMenu, url, 5408, 102).send();
				WaitScreen.showMessage("Getting " + displayName + "'s friends");
				return;
			}
			if (c.equals(myProfileItem)) {
				showProfile(app.userLocation.userName, app.userLocation.userName, ownProfileMenu);
				return;
			}
			if (c.equals(renameFriendItem)) {
				// The rename editor reports to onResult with id 3040, which onResult does not act
				// on.
				EditScreens.create(this, this, 3040).show(ownProfileMenu);
			}
			return;
		}
		GridMidlet.display.setCurrent(profileReturnScreen);
	}

	/**
	 * OK sends the typed text, Clear sends an empty status, Twitter Settings loads stored twitter
	 * details, other commands go to the main menu handler, and Back clears the field and returns.
	 */
	private void handleStatusCommand(Command2 c) {
		if (c == okItem) {
			pendingStatusMessage = ((TextItem) statusField).text;
			submitStatus();
			return;
		}
		if (c != Commands.backCommandItem && c != ListScreen.cmdBack) {
			if (c == clearItem) {
				pendingStatusMessage = "";
				statusField.setText("");
				submitStatus();
				return;
			}
			if (c == twitterSettingsItem) {
				loadTwitterInfo(getStatusForm());
				return;
			}
			app.mainMenu.handleCommand(c, statusForm);
			return;
		}
		statusField.setText("");
		GridMidlet.display.setCurrent(statusReturnScreen);
	}

	/**
	 * Second step of the profile chain, started from the 5403 avatar reply; the 5404 reply is
	 * parsed and shown. The own-profile URL omits myUserName.
	 */
	private void loadProfileData(Displayable screen) {
		String url;
		if (requestType == 5400) {
			url = app.gridServletUrl + "getDetailsAdvanced?type=own&pk_sUserName=" + app.userLocation.userName;
		} else {
			url = app.gridServletUrl + "getDetailsAdvanced?type=user&pk_sUserName=" + userName + "&myUserName="
					+ app.userLocation.userName;
		}
		HttpRequest request = new HttpRequest(this, screen, url, 5404, 102);
		WaitScreen.showMessage("Loading profile data...", request);
		request.send();
	}

	/**
	 * Looks up twitter details already registered for the user; the 5650 reply fills the twitter
	 * form and marks update or register.
	 */
	private void loadTwitterInfo(Displayable screen) {
		this.profileDisplayable = screen;
		twitterRegisterPending = true;
		String url = app.gridServletUrl + "registerNetwork?type=information&pk_sUserName="
				+ app.userLocation.userName + "&password=" + app.userLocation.password + "&networkName=twitter";
		HttpRequest request = new HttpRequest(this, screen, url, 5650, 102);
		WaitScreen.showMessage("Retrieving previous twitter user information....", request);
		request.send();
	}

	/**
	 * Handles the own-profile panel; Back returns to ownProfileReturnScreen.
	 */
	private void handleSettingsCommand(Command2 c) {
		if (!c.equals(Commands.backCommandItem) && !c.equals(BaseScreen.cmdBack)) {
			if (c.equals(editProfileItem)) {
				GridMidlet.display.setCurrent(EditScreens.create(this, this, 3020).getScreen());
				return;
			}
			if (c.equals(editPictureItem)) {
				showPictureForm(settingsMenu);
				return;
			}
			if (c.equals(cancelAutoLoginItem)) {
				AlertScreen.showConfirm(this, "Warning", "Are you sure you want to cancel Auto-Login?", 5416, 4);
				return;
			}
			if (c == setMoodItem) {
				showMoodList(settingsMenu);
				return;
			}
			if (c == setStatusItem) {
				showStatusEditor(getSettingsMenu());
			}
			return;
		}
		GridMidlet.display.setCurrent(ownProfileReturnScreen);
	}

	private void showPictureForm(Displayable returnScreen) {
		this.lastScreen = returnScreen;
		GridMidlet.display.setCurrent(getPictureForm());
	}

	/**
	 * Built once; the maximum status length comes from the STATUS_MESSAGE_MAX_LENGTH setting, and
	 * a non-numeric setting makes parseInt throw.
	 */
	private ListScreen getStatusForm() {
		if (statusForm == null) {
			statusForm = new ListScreen();
			statusForm.setTitle("Set status");
			statusField = new TextInputField(statusForm, statusForm.getWidth(), "Status", 0);
			statusField.setMaxLength(Integer.parseInt(GridMidlet.getSetting("STATUS_MESSAGE_MAX_LENGTH")));
			twitterCheckbox = new CheckItem("Update my twitter account with this message!", statusForm.getWidth());
			okItem = new Command2("Ok", 2, 10);
			clearItem = new Command2("Clear", 8, 13);
			twitterSettingsItem = new Command2("Twitter Settings", 8, 14);
			statusForm.append(new Spacer(4, 16));
			statusForm.append(Spacer.lineBreak());
			statusForm.newLine();
			statusForm.append(new TextLabel("Enter your status message:", statusForm.getWidth()));
			statusForm.newLine();
			statusForm.append(statusField);
			statusForm.append(Spacer.lineBreak());
			statusForm.addSpace(10);
			statusForm.append(Spacer.lineBreak());
			statusForm.append(twitterCheckbox);
			statusForm.addCommand(okItem);
			statusForm.addCommand(clearItem);
			statusForm.addCommand(app.mainMenu.menuCommand);
			statusForm.addCommand(Commands.backCommandItem);
			statusForm.addCommand(twitterSettingsItem);
			statusForm.setListener(this);
		}
		// The twitter checkbox is cleared every time the editor opens, so forwarding to twitter
		// must be chosen again for each status.
		twitterCheckbox.checked = false;
		return statusForm;
	}

	private ListScreen getTwitterForm(Displayable previous) {
		try {
			if (twitterForm == null) {
				twitterForm = new ListScreen();
				twitterForm.setTitle("Twitter User Info.");
				twitterSubmitItem = new Command2("Submit", 2, 10);
				twitterUserField = new TextInputField(twitterForm, twitterForm.getWidth(), "User name", 0);
				twitterPasswordField = new TextInputField(twitterForm, twitterForm.getWidth(), "Password", 65536);
				twitterForm.append(new Spacer(4, 16));
				twitterForm.newLine();
				twitterForm.append(new TextLabel("Twitter username:", twitterForm.getWidth()));
				twitterForm.newLine();
				twitterForm.append(twitterUserField);
				twitterForm.append(Spacer.lineBreak());
				twitterForm.addSpace(10);
				twitterForm.newLine();
				twitterForm.append(new TextLabel("Twitter password:", twitterForm.getWidth()));
				twitterForm.newLine();
				twitterForm.append(Spacer.lineBreak());
				twitterForm.append(twitterPasswordField);
				twitterForm.addCommand(twitterSubmitItem);
				twitterForm.addCommand(Commands.backCommandItem);
				twitterForm.setListener(this);
			}
			((BaseScreen) twitterForm).previousDisplay = previous;
			twitterUserField.setText(twitterUser);
			twitterPasswordField.setText(twitterPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return twitterForm;
	}

	/**
	 * Mood names come in groups of three and icons are indexed by group: with 9 names, groups 0 to
	 * 2 use names[0], names[3] and names[6] with icons[0] to icons[2]. The first name of each
	 * group is both label and value, and the LISTENING-TO-MUSIC group is not offered.
	 */
	private OptionList getMoodList(Displayable previous) {
		if (moodList == null) {
			moodList = new OptionList();
			moodList.setTitle("Moods");
			// mood names are stored in groups of three
			for (int i = 0; i < GridMidlet.getMoods().names.length / 3; i++) {
				if (!GridMidlet.getMoods().names[3 * i].equalsIgnoreCase("LISTENING-TO-MUSIC")) {
					moodList.addOption(GridMidlet.getMoods().icons[i], GridMidlet.getMoods().names[3 * i],
							GridMidlet.getMoods().names[3 * i], false);
				}
			}
			setMoodCommand = new Command2("Set Mood", 2, 10);
			moodList.addCommand(setMoodCommand);
			moodList.addCommand(Commands.backCommandItem);
			moodList.setListener(this);
		}
		((BaseScreen) moodList).previousDisplay = previous;
		return moodList;
	}

	public final void showStatusEditor(Displayable returnScreen) {
		this.statusReturnScreen = returnScreen;
		GridMidlet.display.setCurrent(getStatusForm());
	}

	public final void showMoodList(Displayable returnScreen) {
		this.lastScreen = returnScreen;
		GridMidlet.display.setCurrent(getMoodList(returnScreen));
	}

	/**
	 * The Cancel auto login command is chosen only when the panel is first built, from the cached
	 * autoLogin value being "yes"; later it is removed by handleCancelAutoLogin.
	 */
	private BlinkPanel getSettingsMenu() {
		if (settingsMenu == null) {
			settingsMenu = new BlinkPanel();
			settingsMenu.addCommand(editProfileItem);
			if (PlatformCheck.canUseRecordStore()) {
				if (GridMidlet.cacheStore.get("autoLogin") != null
						&& GridMidlet.cacheStore.get("autoLogin").equalsIgnoreCase("yes")) {
					settingsMenu.addCommand(cancelAutoLoginItem);
				} else {
					settingsMenu.removeCommand(cancelAutoLoginItem);
				}
			}
			settingsMenu.addCommand(GridMidlet.homeCommand);
			settingsMenu.addCommand(Commands.backCommandItem);
			settingsMenu.addCommand(setStatusItem);
			settingsMenu.addCommand(setMoodItem);
			settingsMenu.setListener(this);
		}
		return settingsMenu;
	}

	public final BlinkPanel getOwnProfileMenu() {
		if (ownProfileMenu == null) {
			ownProfileMenu = new BlinkPanel();
			ownProfileMenu.setListener(this);
		}
		return ownProfileMenu;
	}

	private BlinkPanel getFriendProfileMenu() {
		if (friendProfileMenu == null) {
			friendProfileMenu = new BlinkPanel();
			friendProfileMenu.setListener(this);
		}
		return friendProfileMenu;
	}

	/**
	 * Shows the placeholder avatar in the header at once, then requests an image sized from the
	 * screen: with width 240 and padding 4 the width is 240*2/5 - 8 = 88 and the height 176. The
	 * 5660 reply replaces the header avatar without a wait screen.
	 */
	private void loadOwnAvatar() {
		app.userLocation.avatar = ImageCache.get(1);
		int width = Layout.screenWidth * 2 / 5 - app.headerBar.padding * 2;
		String url = app.gridServletUrl + "getResizedAvatarImage?pk_sUserName=" + app.userLocation.userName
				+ "&height=" + (width * 2) + "&width=" + width + "&maxSize=" + 150000;
		HttpRequest request = new HttpRequest(this, null, url, 5660, 101);
		request.showWaitScreen = false;
		request.send();
	}

	/**
	 * Background refresh of the header: the 5660 and 5640 replies update the avatar and
	 * userLocation but show no screen.
	 */
	public final void refreshOwnProfile() {
		loadOwnAvatar();
		loadOwnDetails();
	}

	private void loadOwnDetails() {
		String url = app.gridServletUrl + "getDetailsAdvanced?type=own&pk_sUserName=" + app.userLocation.userName;
		HttpRequest request = new HttpRequest(this, null, url, 5640, 102);
		request.showWaitScreen = false;
		request.send();
	}

	/**
	 * First step of the profile chain: it titles the panel and records a return screen for
	 * requestType, then asks for the avatar scaled to the smaller side of the panel with a width
	 * of 100. The 5403 reply goes on to loadProfileData. For 5400 the header avatar is refreshed
	 * too.
	 */
	private void fetchProfileImage(Displayable returnScreen) {
		StringBuffer buffer = new StringBuffer(app.gridServletUrl);
		buffer.append("getResizedAvatarImage?pk_sUserName=");
		if (requestType == 5400) {
			getSettingsMenu().setTitle("My profile");
			buffer.append(app.userLocation.userName);
			if (returnScreen != null) {
				ownProfileReturnScreen = returnScreen;
			}
			loadOwnAvatar();
		} else if (requestType == 5401) {
			getOwnProfileMenu().setTitle(displayName + "'s profile");
			buffer.append(userName);
			if (returnScreen != null) {
				profileReturnScreen = returnScreen;
			}
		} else if (requestType == 5402) {
			getFriendProfileMenu().setTitle(userName + "'s profile");
			buffer.append(userName);
			if (returnScreen != null) {
				chatReturnScreen = returnScreen;
			}
		}
		int height;
		if (getOwnProfileMenu().getWidth() < getOwnProfileMenu().getHeight()) {
			height = getOwnProfileMenu().getWidth();
		} else {
			height = getOwnProfileMenu().getHeight();
		}
		buffer.append("&height=").append(height).append("&width=100").append("&maxSize=").append(150000);
		// A null returnScreen becomes the settings panel, the screen the reply handlers return to
		// on failure.
		if (returnScreen == null) {
			returnScreen = settingsMenu;
		}
		HttpRequest request = new HttpRequest(this, returnScreen, buffer.toString(), 5403, 101);
		WaitScreen.showMessage("Loading profile image ...", request);
		request.send();
	}

	/**
	 * Chat, history and rename are offered only for users in the buddy list whose presence is not
	 * 15; the friend's-friends item must exist, see ensureFriendsCommand.
	 */
	private void setupProfileCommands(int buddyIndex) {
		ownProfileMenu.clearCommands();
		if (buddyIndex != -1 && ((Buddy) app.buddyManager.buddies.elementAt(buddyIndex)).presence != 15) {
			ownProfileMenu.addCommand(chatItem);
			ownProfileMenu.addCommand(chatHistoryItem);
			ownProfileMenu.addCommand(renameFriendItem);
		}
		ownProfileMenu.addCommand(friendsFriendsItem);
		ownProfileMenu.addCommand(myProfileItem);
		ownProfileMenu.addCommand(GridMidlet.homeCommand);
		ownProfileMenu.addCommand(Commands.backCommandItem);
	}

	/**
	 * Status 1002 is handled first without reading data: for request 10000 the callback gets 15,
	 * for any other request the screen passed with it is shown again. Otherwise the body is split
	 * on '|' and dispatched by request id.
	 */
	public final void onResponse(Displayable screen, byte[] data, int requestId, int status) {
		if (requestId == 10000) {
			if (status == 1002) {
				display.onResult(pendingRequestId, 15);
				return;
			}
		} else if (status == 1002) {
			GridMidlet.display.setCurrent(screen);
			return;
		}
		String[] fields = StringUtil.split(new String(data), "|");
		lastResponseFailed = fields[0].startsWith("ERROR");
		// Avatar step done: a failed or undecodable image leaves the placeholder, and the details
		// request always follows.
		if (requestId == 5403) {
			avatarImage = ImageCache.get(1);
			if (!lastResponseFailed) {
				try {
					avatarImage = Image.createImage(data, 0, data.length);
				} catch (Exception e) {
				}
			}
			loadProfileData(screen);
			return;
		}
		// A failed details fetch shows an error on the return screen of the current flow:
		// ownProfileReturnScreen for 5400, chatReturnScreen for 5402, profileReturnScreen for
		// 5401.
		if (requestId == 5404) {
			if (!lastResponseFailed) {
				parseProfile(fields);
				showProfileScreen(buildSummary(), buildStats());
				return;
			}
			if (requestType == 5400) {
				AlertScreen.showMessage("Error",
						"There was a problem retrieving your personal info. Please try again. ",
						ownProfileReturnScreen, 4);
				return;
			}
			AlertScreen.showMessage("Error", "Cannot fetch " + app.buddyManager.getDisplayName(userName, statusText)
					+ "'s personal information", requestType == 5402 ? chatReturnScreen : profileReturnScreen, 4);
			return;
		}
		if (requestId == 5660) {
			avatarImage = ImageCache.get(1);
			if (!lastResponseFailed) {
				try {
					avatarImage = Image.createImage(data, 0, data.length);
				} catch (Exception e) {
				}
			}
			app.userLocation.avatar = avatarImage;
			app.headerBar.refreshAvatar();
			return;
		}
		if (requestId == 5640) {
			if (!lastResponseFailed) {
				parseProfile(fields);
			}
			return;
		}
		// Request 10000 always parses as the own profile, so requestType is forced to 5400 first.
		if (requestId == 10000) {
			if (!lastResponseFailed) {
				requestType = 5400;
				parseProfile(fields);
				this.lastScreen = app.mainMenu.screen;
				display.onResult(pendingRequestId, 0);
				return;
			}
			AlertScreen.showMessage("Error", "There was a problem retrieving your personal info. Please try again. ",
					app.mainMenu.screen, 4);
			return;
		}
		if (requestId == 5406) {
			if (lastResponseFailed) {
				AlertScreen.showMessage("Error", fields[1], this.lastScreen, 4);
				return;
			}
			// Only the 5414 list type fills the contacts from the reply.
			showContactList(5414, this.lastScreen, fields);
			return;
		}
		if (requestId == 5413) {
			if (lastResponseFailed) {
				AlertScreen.showMessage("Error", fields[1], contactList, 4);
				return;
			}
			AlertScreen.showMessage("Warning", "Your privacy information is now updated and saved.", this.lastScreen, 4);
			return;
		}
		if (requestId == 5412) {
			if (lastResponseFailed) {
				AlertScreen.showMessage("Error", fields[1], this.lastScreen, 4);
				return;
			}
			AlertScreen.showMessage("Warning", "All invitations were sent successfully.", this.lastScreen, 4);
			return;
		}
		if (requestId == 5408) {
			if (lastResponseFailed) {
				AlertScreen.showMessage("Error", fields[1], screen, 4);
				return;
			}
			// The body is split again; the result is the same fields as above.
			showFriendsList(StringUtil.split(new String(data), "|"));
			return;
		}
		if (requestId == 5417) {
			if (lastResponseFailed) {
				AlertScreen.showMessage("Error", fields[1], screen, 4);
				return;
			}
			// Storing the screen makes the OK of the notice return to it, or reload the profile
			// when it is the settings panel.
			this.lastScreen = screen;
			app.userLocation.setStatusMessage(pendingStatusMessage, Layout.screenWidth);
			app.headerBar.refresh();
			statusField.setText("");
			AlertScreen.showNotice(this, "Info", "Successfully updated your status message.", 6);
			return;
		}
		if (requestId == 5418) {
			if (lastResponseFailed) {
				AlertScreen.showMessage("Error", fields[1], moodList, 4);
				return;
			}
			// The mood stored is the one still highlighted in the list.
			app.userLocation.setMood(moodList.getValue(moodList.getSelectedIndex()));
			app.headerBar.refresh();
			AlertScreen.showNotice(this, "Info", "You have successfully set your mood '"
					+ moodList.getValue(moodList.getSelectedIndex()) + "'", 6);
			return;
		}
		// Reply to the twitter lookup made by submitStatus: with no stored details the twitter
		// form opens over the status editor; otherwise the status is sent to twitter.
		if (requestId == 5600) {
			if (lastResponseFailed) {
				GridMidlet.display.setCurrent(getTwitterForm(getStatusForm()));
				return;
			}
			twitterUser = fields[0];
			twitterPassword = fields[1];
			sendTwitterStatus();
			return;
		}
		if (requestId == 5650) {
			if (lastResponseFailed) {
				updatingTwitter = false;
				twitterUser = "";
				twitterPassword = "";
			} else {
				updatingTwitter = true;
				twitterUser = fields[0];
				twitterPassword = fields[1];
			}
			app.getDisplay().setCurrent(getTwitterForm(profileDisplayable));
			return;
		}
		// An error whose fourth field is SUCCESS means grid accepted the status and twitter did
		// not, so the header is updated and alert 5620 offers to edit the twitter details and
		// retry.
		if (requestId == 5610) {
			if (lastResponseFailed) {
				if (fields[3].equalsIgnoreCase("SUCCESS")) {
					app.userLocation.setStatusMessage(pendingStatusMessage, Layout.screenWidth);
					app.headerBar.refresh();
					statusField.setText("");
					AlertScreen.showConfirm(this, "Error",
							"Your status has successfully set in Grid. But not in twitter. Do you want to try again?",
							5620, 4);
					return;
				}
				AlertScreen.showMessage("Error", "Your status can not be set. please try again.", statusReturnScreen, 4);
				return;
			}
			if (twitterForm != null) {
				twitterUserField.setText("");
				twitterPasswordField.setText("");
			}
			// Marks the notice's OK so it returns to the status editor's return screen.
			statusEditorOpen = true;
			app.userLocation.setStatusMessage(pendingStatusMessage, Layout.screenWidth);
			app.headerBar.refresh();
			AlertScreen.showNotice(this, "Success", "Your status has been successfully set in both grid and twitter.", 6);
			statusField.setText("");
			return;
		}
		// Any request id not handled above is ignored.
		if (requestId != 5630) {
			return;
		}
		if (lastResponseFailed) {
			AlertScreen.showMessage("Error", "User information can not be registered now. Please try again.",
					twitterForm, 4);
			return;
		}
		if (twitterRegisterPending) {
			app.getDisplay().setCurrent(profileDisplayable);
			twitterRegisterPending = false;
			return;
		}
		sendTwitterStatus();
	}

	/**
	 * Builds a sentence from the parsed fields: name "Name", age "25", slot 2 "Student", place
	 * "Town" and interests music, chess and art give "Name is a 25 year old student from Town,
	 * interested in music, chess and art."
	 */
	private String buildSummary() {
		StringBuffer buffer = new StringBuffer(profileFields[1]);
		if (profileFields[3].equals("")) {
			if (!profileFields[2].equals("")) {
				buffer.append(" is a ").append(profileFields[2].toLowerCase());
			}
		} else if (profileFields[2].equals("")) {
			buffer.append(" is ").append(profileFields[3]).append(" year old ");
		} else {
			buffer.append(" is a ").append(profileFields[3]).append(" year old ").append(profileFields[2].toLowerCase());
		}
		if (!profileFields[5].equals("")) {
			// When neither age nor slot 2 added text, " is" is inserted so the sentence reads
			// "Name is from Town".
			if (buffer.length() == profileFields[1].length()) {
				buffer.append(" is");
			}
			buffer.append(" from ").append(profileFields[5]);
		}
		// With one interest the loop does not run and loopIndex 1 differs from length - 1 = 0, so
		// no " and" is added; with two, loopIndex 1 equals length - 1 and the second follows " and
		// ".
		if (interests != null) {
			buffer.append(", interested in ").append(interests[0]);
			loopIndex = 1;
			while (loopIndex < interests.length - 1) {
				buffer.append(", ").append(interests[loopIndex]);
				loopIndex++;
			}
			if (loopIndex == interests.length - 1) {
				buffer.append(" and ").append(interests[loopIndex]);
			}
		}
		buffer.append(".");
		return buffer.toString();
	}

	/**
	 * Joins the non-zero counts with correct plurals: 3 friends, 0 groups and 2 blips give " Name
	 * has 3 friends and 2 blips."; 3, 1 and 2 give "3 friends, 1 group and 2 blips."; all zero
	 * give "".
	 */
	private String buildStats() {
		StringBuffer buffer = new StringBuffer("");
		if (Integer.parseInt(profileFields[11]) != 0 || Integer.parseInt(profileFields[12]) != 0
				|| Integer.parseInt(profileFields[13]) != 0) {
			buffer.append(" ").append(profileFields[1]).append(" has ");
			boolean hasPrevious = false;
			if (Integer.parseInt(profileFields[11]) != 0) {
				if (Integer.parseInt(profileFields[11]) == 1) {
					buffer.append(profileFields[11]).append(" friend");
				} else {
					buffer.append(profileFields[11]).append(" friends");
				}
				hasPrevious = true;
			}
			if (Integer.parseInt(profileFields[12]) != 0) {
				if (hasPrevious) {
					if (Integer.parseInt(profileFields[13]) != 0) {
						buffer.append(", ");
					} else {
						buffer.append(" and ");
					}
				}
				if (Integer.parseInt(profileFields[12]) == 1) {
					buffer.append(profileFields[12]).append(" group");
				} else {
					buffer.append(profileFields[12]).append(" groups");
				}
				hasPrevious = true;
			}
			if (Integer.parseInt(profileFields[13]) != 0) {
				if (hasPrevious) {
					buffer.append(" and ");
				}
				if (Integer.parseInt(profileFields[13]) == 1) {
					buffer.append(profileFields[13]).append(" blip");
				} else {
					buffer.append(profileFields[13]).append(" blips");
				}
			}
			buffer.append('.');
		}
		return buffer.toString();
	}

	/**
	 * Lays out the panel of the current flow: avatar, optional status line, summary and counts. A
	 * status message narrows the avatar item to the image width plus spacing; without one it spans
	 * the panel.
	 */
	private void showProfileScreen(String summary, String stats) {
		Image statusIcon = null;
		Image presenceIcon = null;
		int spacing = Layout.spacing;
		if (profileFields[14].equalsIgnoreCase("")) {
			avatarItem = new AvatarItem(avatarImage, getOwnProfileMenu().getWidth(), 102);
		} else {
			avatarItem = new AvatarItem(avatarImage, avatarImage.getWidth() + spacing, 101);
		}
		summaryText = new TextLabel("", getOwnProfileMenu().getWidth(), 100, Layout.defaultFont);
		detailsText = new TextLabel("", getOwnProfileMenu().getWidth(), 100, Layout.defaultFont);
		new TextLabel("", getOwnProfileMenu().getWidth(), 100, Layout.defaultFont);
		// Own profile: mood and presence icons come from userLocation, and an empty status shows a
		// prompt instead.
		if (requestType == 5400) {
			settingsMenu.deleteAll();
			Image moodIcon = GridMidlet.getMoods().getIcon(app.userLocation.mood);
			Image ownPresenceIcon = ImageCache.get(app.userLocation.presence);
			settingsMenu.newLine();
			settingsMenu.addSpace(spacing);
			settingsMenu.newLine();
			settingsMenu.append(avatarItem);
			settingsMenu.newLine();
			settingsMenu.addSpace(spacing);
			settingsMenu.newLine();
			String status;
			if ((status = app.userLocation.getStatusMessage()) == null || status.equalsIgnoreCase("")) {
				status = "What are you doing right now?";
			}
			settingsMenu.append(new StatusItem("Status", status, settingsMenu.getWidth(), "", moodIcon, ownPresenceIcon));
			settingsMenu.newLine();
			settingsMenu.addSpace(spacing * 2);
			settingsMenu.newLine();
			summaryText.setText(summary);
			settingsMenu.append(summaryText);
			settingsMenu.newLine();
			detailsText.setText(stats);
			settingsMenu.append(detailsText);
			settingsMenu.newLine();
			settingsMenu.addSpace(spacing);
			settingsMenu.newLine();
			GridMidlet.display.setCurrent(settingsMenu);
			return;
		}
		if (requestType == 5401) {
			// Presence "1" uses icon 13, any other single character uses 12, "PENDING" uses 15,
			// and other values show no presence icon.
			if (!profileFields[15].equalsIgnoreCase("")) {
				statusIcon = GridMidlet.getMoods().getIcon(profileFields[15]);
			}
			if (!profileFields[16].equalsIgnoreCase("")) {
				if (profileFields[16].length() <= 1) {
					if (profileFields[16].equalsIgnoreCase("1")) {
						presenceIcon = ImageCache.get(13);
					} else {
						presenceIcon = ImageCache.get(12);
					}
				} else if (profileFields[16].equalsIgnoreCase("PENDING")) {
					presenceIcon = ImageCache.get(15);
				}
			}
			ownProfileMenu.deleteAll();
			ownProfileMenu.newLine();
			ownProfileMenu.append(avatarItem);
			ownProfileMenu.newLine();
			ownProfileMenu.addSpace(spacing);
			ownProfileMenu.newLine();
			// The status line is left out only when the status is empty and the mood is "NM".
			if (!profileFields[14].equalsIgnoreCase("") || !profileFields[15].equalsIgnoreCase("NM")) {
				ownProfileMenu.append(new StatusItem("Status", profileFields[14], ownProfileMenu.getWidth(), "",
						statusIcon, presenceIcon));
				ownProfileMenu.newLine();
				ownProfileMenu.addSpace(spacing);
				ownProfileMenu.newLine();
			}
			summaryText.setText(summary);
			ownProfileMenu.append(summaryText);
			ownProfileMenu.newLine();
			detailsText.setText(stats);
			ownProfileMenu.append(detailsText);
			ownProfileMenu.newLine();
			ownProfileMenu.addSpace(spacing);
			ownProfileMenu.newLine();
			// Order matters: ensureFriendsCommand recreates the item if a previous zero-friend
			// profile nulled it, setupProfileCommands adds it, and updateFriendsCommand then
			// removes it or puts the friend count in its label.
			ensureFriendsCommand();
			setupProfileCommands(app.buddyManager.indexOf(userName, 1));
			updateFriendsCommand();
			GridMidlet.display.setCurrent(ownProfileMenu);
			return;
		}
		if (requestType == 5402) {
			if (!profileFields[15].equalsIgnoreCase("")) {
				statusIcon = GridMidlet.getMoods().getIcon(profileFields[15]);
			}
			if (!profileFields[16].equalsIgnoreCase("")) {
				if (profileFields[16].length() <= 1) {
					if (profileFields[16].equalsIgnoreCase("1")) {
						presenceIcon = ImageCache.get(13);
					} else {
						presenceIcon = ImageCache.get(12);
					}
				} else if (profileFields[16].equalsIgnoreCase("PENDING")) {
					presenceIcon = ImageCache.get(15);
				}
			}
			// Replaces the user-name title set by fetchProfileImage with the name from the reply.
			friendProfileMenu.setTitle(statusText + "'s profile");
			friendProfileMenu.deleteAll();
			friendProfileMenu.newLine();
			friendProfileMenu.append(avatarItem);
			friendProfileMenu.newLine();
			friendProfileMenu.addSpace(spacing);
			friendProfileMenu.newLine();
			if (!profileFields[14].equalsIgnoreCase("") || !profileFields[15].equalsIgnoreCase("NM")) {
				friendProfileMenu.append(new StatusItem("Status", profileFields[14], friendProfileMenu.getWidth(), "",
						statusIcon, presenceIcon));
				friendProfileMenu.newLine();
				friendProfileMenu.addSpace(spacing);
				friendProfileMenu.newLine();
			}
			summaryText.setText(summary);
			friendProfileMenu.append(summaryText);
			friendProfileMenu.newLine();
			detailsText.setText(stats);
			friendProfileMenu.append(detailsText);
			friendProfileMenu.newLine();
			friendProfileMenu.addSpace(spacing);
			friendProfileMenu.newLine();
			GridMidlet.display.setCurrent(friendProfileMenu);
		}
	}

	/**
	 * Sends the highlighted mood; the 5418 reply stores it in userLocation and refreshes the
	 * header.
	 */
	private void submitMood() {
		String url = app.gridServletUrl + "setUserMood?pk_sUserName=" + app.userLocation.userName + "&mood="
				+ moodList.getValue(moodList.getSelectedIndex());
		new HttpRequest(this, moodList, url, 5418, 102).send();
		WaitScreen.showMessage("Setting my mood...");
	}

	/**
	 * Without the twitter checkbox only grid is updated; with it, cached twitter details are used
	 * when present, otherwise a 5600 lookup fetches them from the server first.
	 */
	private void submitStatus() {
		if (!twitterCheckbox.checked) {
			sendStatus(pendingStatusMessage);
			return;
		}
		if (loadCachedTwitterInfo()) {
			sendTwitterStatus();
			return;
		}
		String url = app.gridServletUrl + "registerNetwork?type=information&pk_sUserName="
				+ app.userLocation.userName + "&password=" + app.userLocation.password + "&networkName=twitter";
		new HttpRequest(this, statusForm, url, 5600, 102).send();
		WaitScreen.showMessage("Checking user authentication for twitter");
	}

	/**
	 * Returns true only when the record store is usable, a twitter record exists and its first
	 * part matches the signed-in user, in which case the credentials are loaded.
	 */
	private boolean loadCachedTwitterInfo() {
		boolean found = false;
		String[] values;
		if (PlatformCheck.canUseRecordStore() && GridMidlet.cacheStore.get("TWITER_USER_INFORMATION") != null
				&& (values = StringUtil.split(GridMidlet.cacheStore.get("TWITER_USER_INFORMATION"), "|"))[0]
						.equalsIgnoreCase(app.userLocation.userName)) {
			twitterUser = values[1];
			twitterPassword = values[2];
			found = true;
		}
		return found;
	}

	/**
	 * The message goes unencoded into the query string, where & and ? are query syntax and | and ~
	 * are separators in the networks value, so messages holding any listed character are rejected
	 * with an alert.
	 */
	private void sendStatus(String message) {
		if (message.indexOf('~') == -1 && message.indexOf('|') == -1 && message.indexOf('&') == -1
				&& message.indexOf('?') == -1 && message.indexOf('\\') == -1 && message.indexOf('/') == -1
				&& message.indexOf("\n") == -1) {
			String url = app.gridServletUrl + "updateUserStatus?type=status" + "&pk_sUserName="
					+ app.userLocation.userName + "&bViewable=true" + "&sStatusMessage=" + message
					+ "&networks=grid";
			new HttpRequest(this, statusReturnScreen, url, 5417, 102).send();
			// An empty message clears the status, so the wait text says clearing.
			if (!message.equalsIgnoreCase("")) {
				WaitScreen.showMessage("Setting status message...");
				return;
			}
			WaitScreen.showMessage("Clearing status message...");
		} else {
			AlertScreen.showMessage("Status message should not contain \"~|&?,\\\n\" character", statusForm, 4);
		}
	}

	/**
	 * A friend count of 0 removes and nulls the command; otherwise the label shows the count, as
	 * in "Name's friends [3]". A non-numeric count throws NumberFormatException.
	 */
	private void updateFriendsCommand() {
		if (Integer.parseInt(profileFields[11]) == 0) {
			ownProfileMenu.removeCommand(friendsFriendsItem);
			friendsFriendsItem = null;
		} else {
			friendsFriendsItem.setLabel(displayName + "'s friends [" + profileFields[11] + "]");
		}
		getOwnProfileMenu();
	}

	private void ensureFriendsCommand() {
		if (friendsFriendsItem == null) {
			friendsFriendsItem = new Command2("Friend's Friends", 8, 15);
		}
	}

	private OptionList getFriendsList() {
		if (friendsList == null) {
			friendsList = new OptionList();
			friendsList.addCommand(addFriendItem);
			friendsList.addCommand(Commands.backCommandItem);
			friendsList.addCommand(GridMidlet.homeCommand);
			friendsList.addCommand(viewProfileItem);
			friendsList.setListener(this);
		}
		return friendsList;
	}

	/**
	 * values[0] is the entry count and values[1] the fields per entry; entries start at index 2
	 * and the loop stops at count times width, so count 2 with width 6 gives total 12 and entries
	 * at 2 and 8. Per entry, offset 0 is the user, 4 a fallback name and 5 the presence word.
	 */
	private void showFriendsList(String[] values) {
		getFriendsList().removeAll();
		friendsList.setTitle(displayName + "'s friends");
		int fieldCount = Integer.parseInt(values[1].toString());
		int total;
		if ((total = Integer.parseInt(values[0]) * fieldCount) == 0) {
			AlertScreen.showMessage("Warning", displayName + " has no friends", ownProfileMenu, 4);
			return;
		}
		StringBuffer buffer = new StringBuffer();
		loopIndex = 2;
		while (loopIndex < total) {
			// entries containing '@' are skipped
			if (values[loopIndex].indexOf('@') == -1) {
				buffer.delete(0, buffer.length());
				String name;
				// A nickname from the buddy list wins over the name in the reply.
				if ((name = app.buddyManager.getNickname(values[loopIndex])) == null) {
					name = values[loopIndex + 4];
				}
				buffer.append(name);
				int iconIndex;
				if ("available".equals(values[loopIndex + 5])) {
					iconIndex = 13;
				} else if ("pending".equals(values[loopIndex + 5])) {
					iconIndex = 15;
				} else {
					iconIndex = 12;
				}
				friendsList.addOption(ImageCache.get(iconIndex), buffer.toString(), values[loopIndex].toString(), false);
			}
			loopIndex += fieldCount;
		}
		// Labels the View command with the first entry's name, since a rebuilt list starts with no
		// other selection made here.
		String[] parts = StringUtil.split(friendsList.getLabel(friendsList.getSelectedIndex()), "(");
		viewProfileItem.setLabel("View " + parts[0] + "'s profile");
		GridMidlet.display.setCurrent(friendsList);
	}

	/**
	 * For each confirm id, result 2000 takes the action and any other result returns to a screen;
	 * result -3 relabels the View command for the highlighted friend, and remaining ids go to
	 * buddyManager.handleResult.
	 */
	public final void onAlertResult(int id, int result) {
		if (id == 5409) {
			if (result == 2000) {
				GridMidlet.openUrl(settingsMenu, GridMidlet.getSetting("WAP_SITE_URL"));
				return;
			}
			GridMidlet.display.setCurrent(settingsMenu);
			return;
		}
		if (id == 5620) {
			if (result == 2000) {
				updatingTwitter = true;
				GridMidlet.display.setCurrent(getTwitterForm(getStatusForm()));
				return;
			}
			if (statusReturnScreen == getSettingsMenu()) {
				fetchProfileImage(null);
				return;
			}
			GridMidlet.display.setCurrent(statusReturnScreen);
			return;
		}
		if (id == 5416) {
			handleCancelAutoLogin(result, getSettingsMenu());
			return;
		}
		if (id == 5410) {
			sendRevealLocation("allowall", result);
			return;
		}
		if (id == 5411) {
			sendRevealLocation("allownone", result);
			return;
		}
		if (result == -3) {
			if (friendsList != null) {
				viewProfileItem.setLabel("View " + friendsList.getLabel(friendsList.getSelectedIndex()) + "'s profile");
				friendsList.repaint();
			}
		} else {
			app.buddyManager.handleResult(id);
		}
	}

	/**
	 * Accepting stores "no" under autoLogin and drops the command; returns whether auto login was
	 * cancelled.
	 */
	private boolean handleCancelAutoLogin(int result, Displayable screen) {
		if (result == 2000) {
			GridMidlet.cacheStore.put("no", "autoLogin");
			getSettingsMenu().removeCommand(cancelAutoLoginItem);
			AlertScreen.showMessage("Warning", "Auto login has been cancelled.", screen, 4);
			return true;
		}
		GridMidlet.display.setCurrent(screen);
		return false;
	}

	/**
	 * Built once; its text comes from the UPDATE_PROFILE_IMAGE_MESSAGE setting and Go to WAP opens
	 * the WAP site.
	 */
	private ListScreen getPictureForm() {
		if (pictureForm == null) {
			goToWapItem = new Command2("Go to WAP", 2, 10);
			pictureForm = new ListScreen();
			pictureForm.setTitle("Edit picture");
			pictureForm.addCommand(goToWapItem);
			pictureForm.addCommand(GridMidlet.homeCommand);
			pictureForm.addCommand(Commands.backCommandItem);
			pictureForm.setListener(this);
			pictureForm.append(new TextLabel(GridMidlet.getSetting("UPDATE_PROFILE_IMAGE_MESSAGE").toString(),
					pictureForm.getWidth()));
			pictureForm.newLine();
		}
		return pictureForm;
	}

	private OptionList getContactList() {
		if (contactList == null) {
			contactList = new OptionList();
			contactList.selectionMode = 1;
			contactList.setTitle("Select contacts");
			contactList.addCommand(GridMidlet.homeCommand);
			contactList.setListener(this);
		}
		return contactList;
	}

	/**
	 * Adds Back, Submit, Allow all and Allow none, then one option per contact: values[0] is the
	 * count and each contact takes three fields from index 1, so contact 0 uses values[1] to
	 * values[3] and contact 1 uses values[4] to values[6].
	 */
	private void fillContactList(String[] values) {
		contactList.addCommand(Commands.backCommandItem);
		contactList.addCommand(submitItem);
		contactList.addCommand(allowAllItem);
		contactList.addCommand(allowNoneItem);
		boolean[] selected = new boolean[Integer.parseInt(values[0])];
		loopIndex = 0;
		// each contact takes three fields: user name, reveal flag, label
		while (loopIndex < selected.length) {
			// The label is the third field and the value, sent back on Submit, is the first.
			contactList.addOption(null, values[loopIndex * 3 + 3], values[loopIndex * 3 + 1], false);
			selected[loopIndex] = values[loopIndex * 3 + 2].equals("1");
			loopIndex++;
		}
		contactList.setSelectedFlags(selected);
	}

	/**
	 * Rebuilds the contact list from a reply; an empty list shows a warning on returnScreen
	 * instead.
	 */
	private void showContactList(int listType, Displayable returnScreen, String[] values) {
		this.lastScreen = returnScreen;
		getContactList().clearCommands();
		contactList.removeAll();
		if (listType == 5414) {
			fillContactList(values);
		}
		if (contactList.size() <= 0) {
			AlertScreen.showMessage("Warning", "You don't have any friends yet.", this.lastScreen, 4);
		} else {
			app.getDisplay().setCurrent(contactList);
		}
		getContactList().repaint();
	}

	/**
	 * Sends allowall or allownone once confirmed; the reply 5413 reports success on lastScreen.
	 * Declining returns to the contact list.
	 */
	private void sendRevealLocation(String type, int result) {
		if (result == 2000) {
			String url = app.gridServletUrl + "modifyRevealLocation?pk_sUserName=" + app.userLocation.userName
					+ "&type=" + type;
			new HttpRequest(this, lastScreen, url, 5413, 102).send();
			WaitScreen.showMessage("Sending request...");
			return;
		}
		GridMidlet.display.setCurrent(contactList);
	}

	/**
	 * Date.toString ends with the year, so the text after the last space is parsed.
	 */
	public static int currentYear() {
		String date = new Date().toString();
		return Integer.parseInt(date.substring(date.lastIndexOf(' ')).trim());
	}

	/**
	 * True for the three case-insensitive markers of a location that is not shown.
	 */
	private static boolean isHiddenLocation(String location) {
		if (!"unknown".equalsIgnoreCase(location) && !"Secret Location".equalsIgnoreCase(location)
				&& !"NOT_REVEALED".equalsIgnoreCase(location)) {
			return false;
		}
		return true;
	}

	/**
	 * The profile editor reports 3020: result 20 returns to the settings panel, 0 reloads the own
	 * profile, and other ids and results are ignored.
	 */
	public final void onResult(int id, int result) {
		if (id == 3020) {
			if (result == 20) {
				GridMidlet.display.setCurrent(getSettingsMenu());
				return;
			}
			if (result == 0) {
				fetchProfileImage(null);
			}
		}
	}

	/**
	 * Sends the pending status to twitter and grid at once; the networks value has the form
	 * twitter|user|password~grid, and the 5610 reply reports the outcome for each.
	 */
	private void sendTwitterStatus() {
		String url = app.gridServletUrl + "updateUserStatus?type=status" + "&pk_sUserName="
				+ app.userLocation.userName + "&bViewable=true" + "&sStatusMessage=" + pendingStatusMessage
				+ "&networks=twitter|" + twitterUser + "|" + twitterPassword + "~grid";
		new HttpRequest(this, statusForm, url, 5610, 102).send();
		WaitScreen.showMessage("Setting status message to twitter...");
	}

}
