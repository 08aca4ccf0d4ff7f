/*
 * Builds and drives the news feed, requests list, details and news-and-request option screens, and
 * registers itself as the command listener of each one so that commandAction2 dispatches by
 * comparing the sending screen with the cached fields. Screens are created lazily by their
 * getters, so a screen that was never built is null and matches no branch. Shared state lives in
 * the NotificationController: the news and requests vectors, requestType, userName and homeScreen.
 * Confirmations raised here come back through onAlert, and the selective alert choices persist as
 * a '|'-joined flag string under the "Selective alerts" setting.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class NewsAlertController implements FriendsEventListener {

	private NotificationController state;
	private MainController app;
	public String acceptLabel = "Accept";
	public String rejectLabel = "Reject";
	public ItemListCanvas newsScreen = null;
	public ItemListCanvas requestsScreen = null;
	public ItemListScreen detailsScreen = null;
	public CommandButton viewCommand = new CommandButton("View", 2, 0);

	public CommandButton requestsCommand = new CommandButton("Requests", 8,
			2);
	public CommandButton alertSettingsCommand = new CommandButton("Alert settings",
			8, 6);

	private static CommandButton newsOptionsCommand = new CommandButton("News & request options",
			8, 7);
	public CommandButton okCommand = new CommandButton("Ok", 2, 1);
	public CommandButton clearAllCommand = new CommandButton("Clear all", 8,
			4);
	public CommandButton clearCommand = new CommandButton("Clear", 8, 3);
	public CommandButton groupDetailsCommand = new CommandButton("Group details",
			8, 0);
	public CommandButton viewProfileCommand = new CommandButton("View profile",
			8, 2);
	public CommandButton viewOnMapCommand = new CommandButton("View friend on map",
			8, 1);

	/**
	 * Remembered only when handleAlert raises its confirmation prompt over an ordinary screen.
	 */
	public Displayable previousScreen;
	/**
	 * Static and shared across instances: set to 1001 on news paths and 1002 on request paths
	 * before a clear dialog or details view; stays -1 until one of those runs.
	 */
	public static int clearAction = -1;

	public ItemListCanvas selectiveAlertsScreen;
	public CommandButton saveCommand;
	public CommandButton selectAllCommand;
	public CommandButton selectNoneCommand;

	/**
	 * Where Save's success message and Back return to from the options screen; set by
	 * showSelectiveAlerts.
	 */
	public Displayable parentScreen;

	public NewsAlertController(NotificationController state, MainController app) {
		this.state = state;
		this.app = app;
	}

	/**
	 * homeScreen must be set before openNotifications so that leaving the notification screens
	 * lands on the given screen.
	 */
	public final void setReturnScreen(Displayable screen) {
		state.homeScreen = screen;
		state.openNotifications();
	}

	/**
	 * Going through getDetailsScreen creates the screen if needed before the field is used
	 * directly. Commands depend on the code: 6 or 7 get Ok and Group details, while 5004, 0 and 2
	 * get only Group details. Profile and map entries appear only when the notification's user is
	 * not the current user.
	 */
	private void buildDetailsCommands(int code) {
		getDetailsScreen().resetScroll();
		detailsScreen.addItem(Commands.backPrimary);
		detailsScreen.addItem(MainController.homeLink);
		if (code == 6 || code == 7) {
			detailsScreen.addItem(okCommand);
		}
		if (code == 5004 || code == 0 || code == 2 || code == 6 || code == 7) {
			detailsScreen.addItem(groupDetailsCommand);
		}
		if (!app.navigator.isCurrentUser(state.userName)) {
			detailsScreen.addItem(viewProfileCommand);
			detailsScreen.addItem(viewOnMapCommand);
		}
	}

	public final ItemListCanvas getNewsScreen() {
		if (newsScreen == null) {
			newsScreen = new ItemListCanvas();
			newsScreen.setTitle("News feed");
			// Indent is half the width of "a" in the small font.
			newsScreen.leftPadding = StartupCanvas.smallFont.stringWidth("a") / 2;
			newsScreen.addCommand(MainController.homeLink);
			newsScreen.addCommand(Commands.backPrimary);
			newsScreen.addCommand(viewCommand);
			newsScreen.addCommand(clearCommand);
			newsScreen.addCommand(clearAllCommand);
			newsScreen.addCommand(requestsCommand);
			newsScreen.addCommand(alertSettingsCommand);
			newsScreen.addCommand(newsOptionsCommand);
			newsScreen.setCommandListener(this);
		}
		return newsScreen;
	}

	public final ItemListCanvas getRequestsScreen() {
		if (requestsScreen == null) {
			requestsScreen = new ItemListCanvas();
			requestsScreen.setTitle("Requests");
			requestsScreen.leftPadding = StartupCanvas.smallFont.stringWidth("a") / 2;
			requestsScreen.addCommand(viewCommand);
			requestsScreen.addCommand(MainController.homeLink);
			requestsScreen.addCommand(Commands.backPrimary);
			requestsScreen.addCommand(clearAllCommand);
			requestsScreen.addCommand(clearCommand);
			requestsScreen.addCommand(alertSettingsCommand);
			requestsScreen.addCommand(newsOptionsCommand);
			requestsScreen.setCommandListener(this);
		}
		return requestsScreen;
	}

	public final ItemListScreen getDetailsScreen() {
		if (detailsScreen == null) {
			detailsScreen = new ItemListScreen();
			detailsScreen.setTitle("Details");
			detailsScreen.addItem(Commands.backPrimary);
			detailsScreen.addItem(MainController.homeLink);
			detailsScreen.setCommandListener(this);
		}
		return detailsScreen;
	}

	/**
	 * The Save and select commands are created here, so they stay null until this first runs;
	 * comparisons against them in commandAction2 then simply fail.
	 */
	private ItemListCanvas getSelectiveAlertsScreen() {
		if (selectiveAlertsScreen == null) {
			selectiveAlertsScreen = new ItemListCanvas();
			selectiveAlertsScreen.setTitle("News & request options");
			selectiveAlertsScreen.setMode(1);
			saveCommand = new CommandButton("Save", 2, 0);
			selectAllCommand = new CommandButton("Select all", 8, 1);
			selectNoneCommand = new CommandButton("Select none", 8, 2);
			selectiveAlertsScreen.addCommand(saveCommand);
			selectiveAlertsScreen.addCommand(selectAllCommand);
			selectiveAlertsScreen.addCommand(selectNoneCommand);
			selectiveAlertsScreen.addCommand(Commands.backPrimary);
			selectiveAlertsScreen.addCommand(MainController.homeLink);
			selectiveAlertsScreen.setCommandListener(this);
		}
		return selectiveAlertsScreen;
	}

	/**
	 * Reads one checked flag per list item and joins them with '|', with no separator after the
	 * last one; for checked, unchecked, checked this gives "1|0|1". The list needs at least one
	 * item, since the last flag is read by index.
	 */
	private void saveSelectiveAlerts() {
		boolean[] flags = new boolean[selectiveAlertsScreen.getItemCount()];
		selectiveAlertsScreen.getCheckedStates(flags);
		// Stored as "1"/"0" flags separated by '|', one per alert type
		String result = "";
		for (int i = 0; i < flags.length - 1; i++) {
			result = new StringBuffer().append(result).append(flags[i] ? "1|" : "0|").toString();
		}
		String joined;
		if ((joined = new StringBuffer().append(result)
				.append(flags[flags.length - 1] ? "1" : "0").toString()).equals("")) {
			MainController.sessionState.putSetting("none", "Selective alerts");
		} else {
			MainController.sessionState.putSetting(joined, "Selective alerts");
		}
	}

	/**
	 * Rebuilds the list with one row per type label. With nothing stored every row starts
	 * unchecked; otherwise row i is checked when the stored part i is "1", so the stored string
	 * needs at least as many parts as there are labels.
	 */
	private void loadSelectiveAlerts() {
		selectiveAlertsScreen.clear();
		String stored = MainController.sessionState.getSetting("Selective alerts");
		boolean[] flags = new boolean[NotificationController.typeLabels.length];
		String[] parts = TextUtils.split(stored, "|");

		for (int i = 0; i < NotificationController.typeLabels.length; i++) {
			selectiveAlertsScreen.addText(NotificationController.typeLabels[i], null);
			if (stored != null) {
				flags[i] = parts[i].equals("1");
			}
		}
		selectiveAlertsScreen.setCheckedStates(flags);
	}

	/**
	 * The getter must run before loadSelectiveAlerts, which uses the field directly.
	 */
	public final void showSelectiveAlerts(Displayable screen) {
		getSelectiveAlertsScreen();
		parentScreen = screen;
		loadSelectiveAlerts();
		app.getDisplay().setCurrent(selectiveAlertsScreen);
	}

	/**
	 * Returns false when nothing is stored or the index is past the stored parts; for "1|0", index
	 * 0 gives true and index 2 gives false.
	 */
	public static boolean isAlertSelected(int index) {
		String stored = MainController.sessionState.getSetting("Selective alerts");
		boolean found = false;
		if (stored != null) {
			String[] parts = TextUtils.split(stored, "|");
			if (index < parts.length) {
				found = parts[index].equals("1");
			}
		}
		return found;
	}

	/**
	 * The second '|' field is parsed as a count, so data needs at least two fields with a numeric
	 * second one. Work happens only when that count is positive and parseNotifications accepts the
	 * parts. The reaction then depends on the visible screen; for any other screen except the
	 * alert dialog, and only when there is news, a confirmation with code 10010 is shown.
	 * Highlight and overlay are switched on here and off again by resetAlerts.
	 */
	public final void handleAlert(String data, Displayable screen) {
		String[] parts;
		if (Integer.parseInt((parts = TextUtils.split(data, "|"))[1]) > 0
				&& state.parseNotifications(parts)) {
			state.refreshScreens();
			if (screen == newsScreen) {
				newsScreen.repaint();
			} else if (screen == requestsScreen) {
				state.showRequestAlerts();
				requestsScreen.repaint();
			} else if (screen == detailsScreen) {
				state.showRequestAlerts();
			} else if (screen == WaitScreen.instance) {
				// While the wait screen is up, homeScreen is pointed at the landing screen instead
				// of prompting.
				state.homeScreen = app.navigator.landingScreen;
			} else if (screen != AlertDialog.instance && state.hasNews) {
				previousScreen = screen;
				AlertDialog.showConfirmDialog(this, "News or requests",
						"You have new news and requests. Do you want to view it now?", 10010,
						4);
				app.stateManager.logEvent("alertOption");
			}
			app.navigator.refreshView();
			HighlightCanvas.enableHighlight();
			Overlay.enableOverlay();
		}
	}

	/**
	 * Dispatches first by sending screen, then by command. On the news and requests screens, View,
	 * SOFT_LEFT and SOFT_BACK all open the selected item.
	 */
	public final void commandAction2(CommandButton command, Displayable screen) {

		if (screen == newsScreen) {
			if (command != viewCommand && command != ItemListCanvas.SOFT_LEFT
					&& command != ItemListCanvas.SOFT_BACK) {
				if (command == Commands.backPrimary || command == BaseScreen.SOFT_MIDDLE) {
					// Leaving with no notifications remaining turns highlight and overlay off.
					if (!state.hasNotifications()) {
						resetAlerts();
					}
					app.getDisplay().setCurrent(state.homeScreen);
				} else if (command == requestsCommand) {
					// With no requests, an info message is shown that returns to the news screen.
					if (state.requests.size() > 0) {
						state.showRequestAlerts();
						app.getDisplay().setCurrent(requestsScreen);
					} else {
						AlertDialog.showMessage("Info",
								"Sorry, there are no new requests at this point.", newsScreen,
								4);
					}
				} else if (command == clearCommand) {
					// The selected item's value is a numeric type code kept in requestType for the
					// 10012 confirmation; Clear all uses 10013 and leaves requestType untouched.
					// The answer arrives later through onAlert.
					clearAction = 1001;
					state.requestType = Integer.parseInt(newsScreen
							.getItemValue(newsScreen.getSelectedIndex()));
					AlertDialog.showConfirmDialog(this, "Warning",
							"Are you sure you want to clear the news?", 10012,
							4);
				} else if (command == clearAllCommand) {
					clearAction = 1001;
					AlertDialog.showConfirmDialog(this, "Warning",
							"Are you sure you want to clear all your news?", 10013,
							4);
				} else if (command == alertSettingsCommand) {
					app.getDisplay().setCurrent(app.stateManager.getReturnScreen(screen));
				} else if (command == newsOptionsCommand) {
					showSelectiveAlerts(screen);
				} else if (command == MainController.homeLink) {
					if (!state.hasNotifications()) {
						resetAlerts();
					}
					app.getDisplay().setCurrent(app.navigator.landingScreen);
				}
			} else if (state.news.size() > 0) {
				// Only reached when news exists, so the selected index refers to a real entry.
				state.requestType = Integer.parseInt(newsScreen.getItemValue(newsScreen
						.getSelectedIndex()));

				state.handleCommand(state.requestType, newsScreen.getSelectedIndex());
				buildDetailsCommands(state.requestType);
				clearAction = 1001;
			}
		} else if (screen == requestsScreen) {

			if (command != viewCommand && command != ItemListCanvas.SOFT_LEFT
					&& command != ItemListCanvas.SOFT_BACK) {
				if (command == clearAllCommand) {
					clearAction = 1002;
					AlertDialog.showConfirmDialog(this, "Warning",
							"Are you sure you want to clear all your requests?", 10013,
							4);
				} else if (command == Commands.backPrimary || command == BaseScreen.SOFT_MIDDLE) {
					// Back from requests falls back to news when news items remain, otherwise to
					// homeScreen.
					if (state.hasNewsItems()) {
						state.refreshScreens();
						app.getDisplay().setCurrent(newsScreen);
					} else {
						if (!state.hasNotifications()) {
							resetAlerts();
						}
						app.getDisplay().setCurrent(state.homeScreen);
					}
				} else if (command == MainController.homeLink) {
					app.showPage();
					if (!state.hasNotifications()) {
						resetAlerts();
					}
				} else if (command == clearCommand) {
					clearAction = 1002;
					state.requestType = Integer.parseInt(requestsScreen
							.getItemValue(requestsScreen.getSelectedIndex()));
					AlertDialog.showConfirmDialog(this, "Warning",
							"Are you sure you want to clear the request?", 10012,
							4);
				} else if (command == alertSettingsCommand) {
					app.getDisplay().setCurrent(app.stateManager.getReturnScreen(screen));
				} else if (command == newsOptionsCommand) {
					showSelectiveAlerts(screen);
				}
			} else if (state.requests.size() > 0) {
				state.requestType = Integer.parseInt(requestsScreen.getItemValue(requestsScreen
						.getSelectedIndex()));

				state.handleRequestCommand(state.requestType, requestsScreen.getSelectedIndex());
				buildDetailsCommands(state.requestType);
				clearAction = 1002;
			}
		} else if (screen == detailsScreen) {

			if (command == MainController.homeLink) {
				if (!state.hasNotifications()) {
					resetAlerts();
				}
				app.showPage();
			} else if (command == Commands.backPrimary || command == BaseScreen.SOFT_MIDDLE) {
				// Back from details goes to whatever screen the notification state reports as
				// current.
				app.getDisplay().setCurrent(state.getCurrentScreen());
			} else if (command == viewOnMapCommand) {
				app.getChatScreen().openChat(state.userName, getDetailsScreen());
			} else if (command == viewProfileCommand) {
				app.settingsLoader.loadInbox(state.userName, detailsScreen);
			} else if (command == groupDetailsCommand) {
				app.contactList.loadGroupDetails(state.indexName, screen);
			} else if (command == okCommand) {
				// The choice counts as accepted when the dialog text equals acceptLabel. Code 5004
				// answers a group invite; 5005 with request type 6 sends a request response; any
				// other combination does nothing.
				boolean accepted = state.acceptDialog.getText().equals(acceptLabel);
				if (state.screenCode == 5004) {
					app.contactList.groupController.respondToInvite(state.indexName, accepted,
							state.homeScreen);
				} else if (state.screenCode == 5005 && state.requestType == 6) {
					state.sendRequestResponse(state.indexName, accepted, detailsScreen);
				}
			}
		} else if (screen == selectiveAlertsScreen) {

			if (command == saveCommand) {
				saveSelectiveAlerts();
				AlertDialog.showMessage("Success", "Succecfully set the selective alerts",
						parentScreen, 6);
			} else if (command == selectAllCommand) {
				selectiveAlertsScreen.selectAll();
			} else if (command == selectNoneCommand) {
				selectiveAlertsScreen.deselectAll();
			} else if (command == Commands.backPrimary || command == ItemListCanvas.SOFT_MIDDLE) {
				app.getDisplay().setCurrent(parentScreen);
			} else if (command == MainController.homeLink) {
				app.showPage();
			}
		}
	}

	public final void deleteNewsEntry() {
		// The name is read before removal, while the selected index still points at the entry.
		String name = ((UserRecord) state.news.elementAt(newsScreen.getSelectedIndex())).displayName;
		state.news.removeElementAt(newsScreen.getSelectedIndex());
		app.navigator.refreshView();

		// After removal the next screen is news if any remains, then requests, else homeScreen
		// with alerts reset.
		if (state.hasNewsItems()) {
			state.refreshScreens();
			app.chatCanvas.removeEntry(name, newsScreen);
		} else if (state.hasRequestItems()) {
			state.showRequestAlerts();
			app.chatCanvas.removeEntry(name, requestsScreen);
		} else {
			resetAlerts();
			app.chatCanvas.removeEntry(name, state.homeScreen);
		}
	}

	public final void showRequestMap() {
		UserRecord user;
		String[] parts2;
		String[] parts3;
		// The status must contain an "@": the text before it is passed as the first map argument,
		// and the text after it is cut at the first space and then at the first "/". For "a@b/c d"
		// that gives "a" and "b".
		String[] parts4 = TextUtils
				.split((parts3 = TextUtils.split(
						(parts2 = TextUtils.split((user = (UserRecord) state.requests
								.elementAt(requestsScreen.getSelectedIndex())).status, "@"))[1],
						" "))[0], "/");
		app.tabList.navigator.showMap(parts2[0], user.statusText, parts4[0], requestsScreen);
		app.getDisplay().setCurrent(app.tabList.navigator.getMapScreen());
	}

	public final void showNewsDetails(int index) {
		// The entry comes from the list's selected index.
		UserRecord user = (UserRecord) state.news.elementAt(newsScreen.getSelectedIndex());
		if (detailsScreen != null) {
			detailsScreen.clear();
		} else {
			detailsScreen = getDetailsScreen();
		}
		// A single comma part shows only a Location taken before its "@". Otherwise the status
		// needs at least three parts, each using the text after its first "@" (the whole part when
		// there is none, as indexOf gives -1). A value that reads "unknown" blanks both its label
		// and its value.
		String[] parts = TextUtils.split(user.status, ",");
		String[] labels = { "Suburb", "Town", "Province", "Sent by", "At" };
		String[] values = { "", "", "", app.navigator.getSenderName(user.userId, user.statusText),
				user.photoUrl };
		if (parts.length == 1) {
			detailsScreen.addLabelValue("Location", TextUtils.split(parts[0], "@")[0]);
		} else {
			for (int i = 0; i < 3; i++) {
				String text;
				String capitalized;
				if ((capitalized = TextUtils.capitalizeWords(text = parts[i].substring(parts[i]
						.indexOf("@") + 1))).equalsIgnoreCase("unknown")) {
					labels[i] = "";
					values[i] = "";
				} else {
					values[i] = capitalized;
				}
			}
			detailsScreen.addItems(labels, values);
		}
		// userName drives the profile and map commands and the current-user check in
		// buildDetailsCommands.
		state.userName = user.userId;
		app.getDisplay().setCurrent(detailsScreen);
		state.removeNotification(1001,
				newsScreen.getSelectedIndex());
	}

	/**
	 * After removal the help screen's current item becomes requests if any remain, then news, else
	 * homeScreen with alerts reset.
	 */
	public final void deleteRequest() {
		state.requests.removeElementAt(requestsScreen.getSelectedIndex());
		app.navigator.refreshView();

		if (state.requests.size() > 0) {
			state.showRequestAlerts();
			app.getHelpScreen().listState.currentItem = requestsScreen;
		} else if (state.hasNewsItems()) {
			state.refreshScreens();
			app.getHelpScreen().listState.currentItem = newsScreen;
		} else {
			resetAlerts();
			app.getHelpScreen().listState.currentItem = state.homeScreen;
		}
	}

	public final void showRequestLocation() {
		UserRecord user;
		String[] parts;
		// Nothing happens unless the status has a comma; the second comma part is the location
		// passed on.
		if ((parts = TextUtils.split(
				(user = (UserRecord) state.requests.elementAt(requestsScreen
						.getSelectedIndex())).status, ",")).length > 1) {
			app.getHelpScreen().showResult(parts[1], user.userId, requestsScreen);
			app.getDisplay().setCurrent(app.getHelpScreen().listState.helpScreen);
			// lastScreen is recorded only after the help screen is made current.
			app.getHelpScreen().listState.lastScreen = app.getHelpScreen().listState
					.getCurrentScreen();
		}
	}

	/**
	 * The navigator sees the dialog code before the notification state handles the chosen value.
	 */
	public final void onAlert(int code, int value) {
		app.navigator.handleKey(code);
		state.handleDialogResult(code, value);
	}

	/**
	 * Undoes the overlay and highlight that handleAlert turns on.
	 */
	public static void resetAlerts() {
		Overlay.scrollDown();
		HighlightCanvas.disableHighlight();
	}
}
