/*
 * Builds the friends menu (a RosterScreen) and the "Online GRID users" option list on first
 * request, and routes the commands, dialog answers and events they raise to the app's network,
 * presence, login and menu parts. getFriendsMenu has to run before most other members are used,
 * because createItems is what fills the command fields and friendsMenu is used directly by
 * updateOnlineState, updateProfileCommand and the page handling. onScreenChanged picks a branch by
 * which screen raised the command, then tries the helper handlers in a fixed order, each returning
 * true once it has acted. Friend removal spans three steps: handleFriendsCommand opens a
 * FriendPicker, onDialogResult asks for confirmation under id 18, and onEvent type 18 sends the
 * removal built from loginManager.pendingPairs.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Controller for the friends menu and the list of online GRID users.
 */
public final class FriendsController2 implements DisplayListener, ActionCallback {
    // current midlet
    public GridMidlet app;
    
    // menu screen for finding friends etc.
    public RosterScreen friendsMenu;
    
    // command to open chat with selected contact
    private Command2 chatCommand;
    
    // set of options for operating online GRID users
    public OptionList gridMenu;
    
    /** Command to view news and requests. */
    public Command2 newsCommand;
    
    // command to view the selected user's profile
    public Command2 profileItem = new Command2("Contact profile", 8, 12);
    
    /** Command to set the status message. */
    public Command2 setStatusCommand;
    /** Command to view friends profile information. */
    public Command2 viewProfileCommand; 
    /** Command to view online users. */
    public Command2 onlineUsersCommand;
    /** Sub-menu for chatrooms. */
    public ExpandableMenu chatroomsList;
    /** Command to start a chatroom. */
    public Command2 startChatroomCommand;
    /** Command to view chatrooms. */
    public Command2 viewChatroomsCommand;
    /** Sub-menu for own profile. */
    public ExpandableMenu myProfileList;
    /** Command to view own profile. */
    public Command2 viewMyProfileCommand;
    /** Command to set own mood. */
    public Command2 setMoodCommand;
    // commands to set online status
    public ExpandableMenu onlineStatusList;
    /** Command to set status to available. */
    public Command2 availableCommand;
    /** Command to set status to away. */
    public Command2 awayCommand;
    /** Command to set status to busy. */
    public Command2 busyCommand;
    /** Command to set status to chatting. */
    public Command2 chattingCommand;
    /** Command to set status to not available. */
    public Command2 notAvailableCommand;
    
    // commands related to roster option
    /** Sub-menu for managing friends. */
    public ExpandableMenu myFriendsList;
    /** Command to find friends. */
    public Command2 findFriendsCommand;
    /** Command to invite new friends. */
    public Command2 inviteFriendsCommand;
    /** Command to remove friends. */
    public Command2 removeFriendsCommand;

    // search sub-menus
    public ExpandableMenu searchList;
    /**
     * Nested inside searchList in addFriendsItems, holding the same onlineUsersCommand object that
     * also sits at the top level of the friends menu.
     */
    public ExpandableMenu quickFindList;

    public Command2 aboutCommand;
    
    /** Command to exit the application. */
    public Command2 exitCommand;

    
    /**
     * Always returns false, so the isHidden branch in onScreenChanged never ends the chain and the
     * about handler after it is still reached.
     */
    public static boolean isHidden() {
	return false;
    }
    
    /**
     * Recreated for every remove-friends command; onDialogResult reads its displayable to return
     * to or alert over the picker.
     */
    public FriendPicker removeDialog = null;
    
    /**
     * Stores the midlet only; menus and commands are built lazily by getFriendsMenu and
     * getGridMenu.
     */
    public FriendsController2(GridMidlet app) {
	this.app = app;
    }
    
    /**
     * createItems must run before addFriendsItems, which adds the command fields that stay null
     * until then; the listener is set last so this controller receives the menu's commands.
     */
    public final RosterScreen getFriendsMenu() {
	if (friendsMenu == null) {
		friendsMenu = new RosterScreen(app.networkManager);
		friendsMenu.setTitle2("Friends");
		createItems();
		addFriendsItems();
		friendsMenu.setNavigationListener(this);
	}
	return friendsMenu;
    }
    
    /**
     * The same command objects are placed in more than one sub-menu (findFriendsCommand in
     * myFriendsList and searchList, onlineUsersCommand at the top and in quickFindList);
     * onScreenChanged compares by identity, so either copy triggers the same action.
     */
    private void addFriendsItems() {
	friendsMenu.addCommand(viewProfileCommand);
	friendsMenu.addCommand(onlineUsersCommand);
	chatroomsList.addItem(startChatroomCommand);
	chatroomsList.addItem(viewChatroomsCommand);
	friendsMenu.addCommand(chatroomsList);
	myProfileList.addItem(viewMyProfileCommand);
	myProfileList.addItem(setMoodCommand);
	onlineStatusList.addItem(availableCommand);
	onlineStatusList.addItem(awayCommand);
	onlineStatusList.addItem(busyCommand);
	onlineStatusList.addItem(chattingCommand);
	onlineStatusList.addItem(notAvailableCommand);
	// ExpandableMenu.addItem sorts by priority, so with viewMyProfile at 10, setMood at 11 and
	// this sub-menu at 12, the status sub-menu ends up last in "My profile".
	myProfileList.addItem(onlineStatusList);
	myFriendsList.addItem(findFriendsCommand);
	myFriendsList.addItem(inviteFriendsCommand);
	myFriendsList.addItem(removeFriendsCommand);
	friendsMenu.addCommand(myFriendsList);
	searchList.addItem(findFriendsCommand);
	quickFindList.addItem(onlineUsersCommand);
	searchList.addItem(quickFindList);
	friendsMenu.addCommand(searchList);
	friendsMenu.addCommand(aboutCommand);
	friendsMenu.addCommand(Commands.backCommandItem);
	friendsMenu.addCommand(GridMidlet.homeCommand);
    }
    
    /**
     * The third constructor argument is the priority used for ordering inside an ExpandableMenu,
     * where a new item goes after the last one with priority less than or equal to it; the second
     * argument is 8 for every ordinary command here.
     */
    private void createItems() {
	newsCommand = new Command2("News and requests [0]", 8, 12);
	setStatusCommand = new Command2("Set status message", 8, 13);
	viewProfileCommand = new Command2("View friends profile", 8, 14);
	onlineUsersCommand = new Command2("Online users", 8, 15);
	chatroomsList = new ExpandableMenu("Chatrooms", 16);
	startChatroomCommand = new Command2("Start chatroom", 8, 10);
	viewChatroomsCommand = new Command2("View chatrooms", 8, 11);
	myProfileList = new ExpandableMenu("My profile", 17);
	viewMyProfileCommand = new Command2("View my profile", 8, 10);
	setMoodCommand = new Command2("Set my mood", 8, 11);
	onlineStatusList = new ExpandableMenu("Set my online status", 12);
	availableCommand = new Command2("Available", 8, 10);
	awayCommand = new Command2("Away", 8, 11);
	busyCommand = new Command2("Busy", 8, 12);
	chattingCommand = new Command2("Chatting", 8, 13);
	notAvailableCommand = new Command2("Not available", 8, 14);
	myFriendsList = new ExpandableMenu("My friends", 18);
	findFriendsCommand = new Command2("Find friends", 8, 11);
	inviteFriendsCommand = new Command2("Invite new friends", 8, 12);
	removeFriendsCommand = new Command2("Remove friends", 8, 13);
        searchList = new ExpandableMenu("Search", 20);
	quickFindList = new ExpandableMenu("Quick find", 14);
	aboutCommand = new Command2("About", 8, 23);
 	exitCommand = new Command2("Exit", 8, 25);
        
	// Type 2 is the kind ExpandableMenu.addItem would store as its back item rather than list;
	// this command is not added here but by updateProfileCommand, which adds or removes it per
	// selected contact.
	chatCommand = new Command2("Chat", 2, 10);
    }
    
    /**
     * Built once; the page commands are the same objects the friends menu and listScreen use, so
     * onScreenChanged tells them apart only by which screen is passed as previous.
     */
    public final OptionList getGridMenu() {
 	if (gridMenu == null) {
	    // creates the menu listing online GRID users
	    gridMenu = new OptionList();
	    gridMenu.setTitle2("Online GRID users");
	    gridMenu.addCommand(app.presenceManager.gridCommand);
	    gridMenu.addCommand(profileItem);
	    gridMenu.addCommand(app.networkManager.listScreen.nextPageCommand);
	    gridMenu.addCommand(app.networkManager.listScreen.prevPageCommand);
	    
	    gridMenu.addCommand(Commands.backCommandItem);
	    gridMenu.addCommand(GridMidlet.homeCommand);
	    gridMenu.setNavigationListener(this);
        }
        return gridMenu;
    }
    
    /**
     * Shows the friends list screen.
     * 
    */
    public final void showFriendsList(Displayable previous) {
	((BaseCanvas) app.networkManager.listScreen.getDisplayable()).previousDisplay = previous;
	// The search text is emptied before the shared list screen is shown.
	app.networkManager.listScreen.searchField.setText("");
	app.getDisplay().setCurrent(app.networkManager.listScreen.getDisplayable());
    }
    
    /**
     * Both chatroom commands count as handled even when only an alert is shown, so no later
     * handler in onScreenChanged runs for them.
     */
    private boolean handleChatroomCommand(Command2 command, Displayable previous) {
	boolean handled = false;
	if (command == startChatroomCommand) {
	    app.getMenu().refreshChatList(previous, app.getMenu().context.chatUrl);
	    handled = true;
	} else if (command == viewChatroomsCommand) {
	    // A null or empty roomMembers leads to the information alert instead of opening a room.
	    if (app.getMenu().roomMembers != null && app.getMenu().roomMembers.size() > 0) {
		app.getMenu().openRoom();
	    } else {
		AlertScreen.showMessage("Information", "There are no active chat rooms at the moment. "
			+ "Try checking it later, or create your own.", previous, 4);
	    }
	    handled = true;
	}	
	return handled;
    }
    
    /**
     * Handles the own-profile and mood commands, then falls through to the status commands; the
     * user's own jid is passed both as the id and as the display name.
     */
    public final boolean handleMainCommand(Command2 command, Displayable previous) {
	boolean handled = false;
	if (command == viewMyProfileCommand) {
	    app.presenceManager.showBuddyProfile(app.userLocation.jid, app.userLocation.jid, previous);
	    handled = true;
	} else if (command == setMoodCommand) {
	    app.presenceManager.showMoodEditor(previous);
	    handled = true;
	} else if (handleStatusCommand(command, previous)) {
	    handled = true;
	}
	return handled;
    }
							
    /**
     * Maps each of the five status commands to the status word given to setOnlineStatus; any other
     * command returns false untouched.
     */
    public final boolean handleStatusCommand(Command2 command, Displayable previous) {
		boolean handled = false;
		if (command == availableCommand) {
		   app.networkManager.buddyRequests.setOnlineStatus("available", previous);
		    handled = true;
		} else if (command == awayCommand) {
		   app.networkManager.buddyRequests.setOnlineStatus("away", previous);
		    handled = true;
		} else if (command == busyCommand) {
		    app.networkManager.buddyRequests.setOnlineStatus("busy", previous); 
		    handled = true;
		} else if (command == chattingCommand) {
		    app.networkManager.buddyRequests.setOnlineStatus("chat", previous);
		    handled = true;
		} else if (command == notAvailableCommand) {
			app.networkManager.buddyRequests.setOnlineStatus("notavailable", previous);
		    handled = true;
		}
		return handled;
	    }
    
    /**
     * Returns true for the three friend-management commands and false otherwise.
     */
    private boolean handleFriendsCommand(Command2 command, Displayable previous) {
	boolean handled = false;
	// find new friends
	if (command == findFriendsCommand) {
	    showFriendsList(previous);
	    handled = true;
	} else if (command == inviteFriendsCommand) {
	    app.getDisplay().setCurrent(app.dispatcher.buildForm(previous, false));
	    app.dispatcher.inputField.setText("");
	    handled = true;
	} else if (command == removeFriendsCommand) {
	    // With no selected friend nothing is pre-checked.
	    ListItem selected = app.networkManager.getSelectedItem();
	    removeDialog = new FriendPicker(app.networkManager, this);
	    removeDialog.getList().setTitle2("Remove friend");
	    removeDialog.setDisplayable(previous);
	    removeDialog.setFilters(null, null, selected == null ? null : new String[] {
			    selected.key }, 6);
	    removeDialog.showPicker(1, 4, false, true, 18);
	    // The default selection is applied only after showPicker has filled the picker.
	    removeDialog.setSelectedIndex(removeDialog.defaultSelection);
	    handled = true;
	}
	return handled;
    }
    
    /**
     * Currently only delegates to handleOnlineUsersCommand.
     */
    public final boolean handleOnlineCommands(Command2 command, Displayable previous) {
	boolean handled = false;
	if (handleOnlineUsersCommand(command, previous)) {
	    handled = true;
	}
	return handled;
    }
    
    private boolean handleOnlineUsersCommand(Command2 command, Displayable previous) {
	boolean handled = false;
	if (command == onlineUsersCommand) {
	    ((BaseCanvas) getGridMenu()).previousDisplay = previous;
	   // The requested range is inclusive, so pageOffset 0 with pageSize 20 asks for rows 0 to 19.
	   app.networkManager.buddyRequests.fetchGridUsers(app.networkManager.pageOffset, app.networkManager.pageOffset + app.networkManager.pageSize - 1, "online", previous);
	    handled = true;
	}
	return handled;
    }

    public final boolean handleAboutCommand(Command2 command, Displayable previous) {
	boolean handled = false;
	if (command == aboutCommand) {
	    app.getDisplay().setCurrent(app.eventHandler.buildAbout(previous));
	    handled = true;
	}
	return handled;
    }
    
    /**
     * Dispatches on the screen that raised the command; commands from any other screen are
     * ignored.
     */
    public final void onScreenChanged(final Command2 c, final Displayable previous) {
	if (previous == friendsMenu) {
	    // goBack runs without returning, so the chain below is still checked for these commands.
	    if (c == Commands.backCommandItem || c == BaseCanvas.cmdOptions || c == GridMidlet.homeCommand) {
		app.navigator.goBack();
	    }
	    if (c == OptionList.profileCommand) {
		updateProfileCommand();
		return;
	    }
	    else if (c == newsCommand) {
		app.getContactList().newsScreen.show(previous);
		return;
	    }
	    else if (c == setStatusCommand) {
		app.presenceManager.showStatusEditor(previous);
		return;
	    }
	    else if (c == viewProfileCommand) {
		ListItem item = app.networkManager.getSelectedItem();
		if (item != null) {
		    app.presenceManager.showBuddyProfile(item.key, item.label, previous);
		}
		return;
	    }
	    else if (c == onlineUsersCommand) {
		((BaseCanvas) getGridMenu()).previousDisplay = previous;
	       app.networkManager.buddyRequests.fetchGridUsers(app.networkManager.pageOffset, 
			   app.networkManager.pageOffset + app.networkManager.pageSize - 1, "online", previous);
		return;
	    }	    
	    else if (handleChatroomCommand(c, previous)) {
		    return;
	    }
	    else if (handleMainCommand(c, previous)) {
		    return;
	    }    
	    else if (handleFriendsCommand(c, previous)) {
		    return;
	    }    
	    else if (handleOnlineCommands(c, previous)) {
		    return;
	    }
	    else if (isHidden()) {
		    return;
	    }
	    else if (handleAboutCommand(c, previous)) {
		    return;
	    }
	    else if (c == OptionList.selectCommand || c == OptionList.openCommand || c == chatCommand) {
		openSelectedChat();
	    }
	    else if (c==app.networkManager.listScreen.nextPageCommand){
		    	friendsMenu.firstRow = friendsMenu.lastRow + 1;
		    	app.networkManager.buddyRequests.fetchBuddyWithBot(previous, friendsMenu.firstRow, 
		    			friendsMenu.firstRow + 100 - 1);
	    }
	    else if (c == myFriendsList) {
		// Removing first and re-adding only when countOnline(false) is positive keeps "Remove
		// friends" listed exactly when that count is above zero.
		myFriendsList.removeItem(removeFriendsCommand);
		if (app.networkManager.countOnline(false) > 0) {
		    myFriendsList.addItem(removeFriendsCommand);
		}
	    }
	    else if (c==app.networkManager.listScreen.prevPageCommand){
		    	// Steps back one window: with firstRow 100, lastRow becomes 99 and firstRow 0,
		    	// requesting rows 0 to 99.
		    	friendsMenu.lastRow = friendsMenu.firstRow - 1;
				friendsMenu.firstRow = friendsMenu.lastRow - 100 + 1;
		    	   app.networkManager.buddyRequests.fetchBuddyWithBot(previous, friendsMenu.firstRow, 
			   		friendsMenu.lastRow);
	    }
	    else if (c == exitCommand) {
		// The choice id 10004 brings the answer back through onEvent, where 2000 exits and 2001
		// shows the login screen.
		AlertScreen.showChoice(this, "Exit", "Are you sure you want to leave The Grid?", 10004, 4);
	    }
	}
	else if (previous == gridMenu) {
	    // Opens the profile of the selected grid row using its stored value and label, with the
	    // grid menu as the screen to return to.
	    if (c == app.presenceManager.gridCommand) {
		app.getContactList().openProfile(gridMenu.getItemValue(gridMenu.getSelectedIndex()),
		    gridMenu.getItemLabel(gridMenu.getSelectedIndex()), gridMenu);
		return;
	    } else if (c == app.networkManager.listScreen.nextPageCommand) {
		// With pageSize 20 and offset 0, the next page asks for rows 20 to 39.
		app.networkManager.pageOffset += app.networkManager.pageSize;
		   app.networkManager.buddyRequests.fetchGridUsers(app.networkManager.pageOffset, 
				   app.networkManager.pageOffset + app.networkManager.pageSize - 1, "online", previous);
	    }
	    else if (c == app.networkManager.listScreen.prevPageCommand) {
		// pageOffset is clamped at zero, so the first page is fetched again instead of a negative
		// range.
		app.networkManager.pageOffset = Math.max(0, app.networkManager.pageOffset - app.networkManager.pageSize);
		   app.networkManager.buddyRequests.fetchGridUsers(app.networkManager.pageOffset, 
				   app.networkManager.pageOffset + app.networkManager.pageSize - 1, "online", previous);
	    }
	    else if (c == GridMidlet.homeCommand) {
		// The offset is reset so the grid list starts at its first page next time.
		app.navigate();
		app.networkManager.pageOffset = 0;
	    }
	    else if (c == Commands.backCommandItem || c == BaseCanvas.cmdOptions) {
		// Returning to the friends menu also refreshes its profile and chat commands and resets
		// the page offset; any other origin is shown again as stored.
		if (((BaseCanvas) gridMenu).previousDisplay.equals(getFriendsMenu())) {
		    updateProfileCommand();
		    app.getDisplay().setCurrent(getFriendsMenu());
		    app.networkManager.pageOffset = 0;
		}
		else {
		    app.getDisplay().setCurrent(((BaseCanvas) gridMenu).previousDisplay);
		}
		return; 
	    }
	    else if (c == profileItem || c == BaseCanvas.cmdSelect) {
		// The nickname comes from networkManager rather than the row label.
		String profileJID = gridMenu.getItemValue(gridMenu.getSelectedIndex());
		showProfile(profileJID, app.networkManager.nickFor(profileJID), gridMenu);
		return;
	    } else if (c == OptionList.profileCommand) {
		// Only relabels the profile command after the selected row, for example "alex's profile".
		profileItem.setLabel(gridMenu.getItemLabel(gridMenu.getSelectedIndex()) + "'s profile");
	    }
	}    
    }
    
    private void openSelectedChat() {
	// The contact is kept in a field; with nothing selected no chat is opened.
	selectedContact = app.networkManager.getSelectedItem();
	if (selectedContact == null) {
	    return; 
	}
	app.networkManager.openChat(selectedContact.getIdentifier(), selectedContact.label, friendsMenu);
    }

    /**
     * Bots get a warning; a jid found in the buddy list or equal to the user's own jid, compared
     * ignoring case, gets the full profile; any other jid gets showBuddyInfo.
     */
    private void showProfile(final String jid, final String nick, Displayable previous) {
	// bots have no profile to show
	if (app.networkManager.isBot(jid)) {
	    AlertScreen.showMessage("Warning", "Bots do not have profiles. They're just bots, really.", previous, 4);
	    return;
	}
	    
	int listIndex;
	if ((listIndex = app.networkManager.findBuddyIndex(jid, 1)) != -1 || jid.equalsIgnoreCase( app.userLocation.jid)) {
		app.presenceManager.showBuddyProfile(jid, nick, previous);
	    return;
	}
	else {
	    app.presenceManager.showBuddyInfo(jid, previous);
	}
    }

    private ListItem selectedContact;
    public String statusText = "";
    /**
     * Set from the picker's selection when a removal is confirmed in onDialogResult.
     */
    public String[] selectedNames;
    
    /**
     * dialogId 1 re-shows the picker and dialogId 2 with control 18 reports nothing left to
     * remove; otherwise control 18 stores the selection and asks for confirmation, and control
     * 10003 requests a chatroom for the selected contacts.
     */
    public final void onDialogResult(int dialogId, String[] selected, int controlType) {
	if (dialogId == 1) {
	    app.getDisplay().setCurrent(removeDialog.getDisplayable());
	    return;
	}
	else if (dialogId == 2) {
	    if (controlType == 18) {
		AlertScreen.showAlert("You have no more buddy to remove!", removeDialog.getDisplayable(), 6);
	    }
	}
	else if (controlType == 18) {
		selectedNames = selected;
	    // Choice id 18 routes the answer to onEvent type 18.
	    AlertScreen.showChoice(this, "Warning", "Are you sure you want to delete the selected friends?", 18, 4);
	}
	else if (controlType == 10003) {
		// The message ends in lower-case "friend" through toLowerCase.
		app.getMenu().createConference(selected, "New Chatroom request from " + "Friend".toLowerCase(), app.userLocation.jid);
		Alerts.showMessage("Requesting for a Chatroom.");
	}	    
    }
    
    /**
     * Handles the answer of an information dialog.
     */
    private void handleInfoDialog(int id) {
	// Answer 2000 marks the contact list loaded and refetches it with the login cache key; 2001
	// shows the network manager's back screen.
	if (id == 2000) {
	    app.getContactList().loaded = true;
	    app.getContactList().fetchContacts(app.loginManager.cacheKey, true);
	}
	else if (id == 2001) {
	    app.getDisplay().setCurrent(app.networkManager.backScreen);
	}
    }
    
    /** {@inheritDoc} */
    public final void onEvent(final int type, final int id) {
    	// Every event is first passed to networkManager.handleKey, before any dispatch by type
    	// below.
    	app.networkManager.handleKey(type);
	if (type == 10002) {
	    handleInfoDialog(id);
	}
	else if (type == 10004) {
	    if (id == 2000) {
		app.exitApp();
	    } 
	    else if (id == 2001) {
		app.getDisplay().setCurrent(app.loginManager.getScreen());
	    }
	}
	else if (type == 18) {
	    if (id == 2000) {
		Alerts.showMessage("Removing friends...");
		// pendingPairs alternates nick and jid, so a length of 4 gives two entries: nicks from
		// positions 0 and 2, jids from 1 and 3.
		String[] jids = new String[app.loginManager.pendingPairs.length / 2];
		String[] nicks = new String[app.loginManager.pendingPairs.length / 2];
		for (int i = 0, index = 0; i < app.loginManager.pendingPairs.length; i += 2, index++) {
		    nicks[index] = app.loginManager.pendingPairs[i];
		    jids[index] = app.loginManager.pendingPairs[i + 1];
		}
		   app.networkManager.buddyRequests.removeBuddies(jids, nicks, app.userLocation.domain);
	    }
	    else if (id == 2001) {
		// Answer 2001 cancels and shows the login manager's friends screen.
		app.getDisplay().setCurrent(app.loginManager.friendsScreen.getDisplayable());
	    }
	}
    }
    
    /** {@inheritDoc} */
    public final void onMenuResult(final int menuId, final int itemIndex) {
	// Only menu 1010 is handled: items 20 and 15 both show the login screen, item 0 shows the
	// user's own profile with the friends menu to return to.
	if (menuId == 1010) {
	    if (itemIndex == 20) {
		app.getDisplay().setCurrent(app.loginManager.getScreen());
		return;
	    }
	    if (itemIndex == 15) {
		app.getDisplay().setCurrent(app.loginManager.getScreen());
		return;
	    }
	    if (itemIndex == 0) {
		app.presenceManager.showBuddyProfile(app.userLocation.jid, app.userLocation.jid, friendsMenu);
	    }
	}
    }
    
    /**
     * Needs friendsMenu to exist; the next-page command is listed only while showOnline is true,
     * and the previous-page command only when firstRow is not 0.
     */
    public final void updateOnlineState(final boolean isOnline) {
	app.networkManager.showOnline = isOnline;
	if (app.networkManager.showOnline) {
			friendsMenu.addCommand(app.networkManager.listScreen.nextPageCommand);
	}
	else {       
			friendsMenu.removeCommand(app.networkManager.listScreen.nextPageCommand);
	}
	if (friendsMenu.firstRow==0){
			friendsMenu.removeCommand(app.networkManager.listScreen.prevPageCommand);
	}
	else {
			friendsMenu.addCommand(app.networkManager.listScreen.prevPageCommand);
	}
    }
    
    /**
     * With no selected item the chat command is left as it is and viewProfileCommand is removed.
     */
    public final void updateProfileCommand() {
	ListItem item = app.networkManager.getSelectedItem();
    	    
 	if (item != null) {
 	    profileItem.setLabel(item.key + "'s profile");
 	    // Flags 15 removes the chat command; any other value adds it.
 	    if (item.flags == 15) {
		friendsMenu.removeCommand(chatCommand);
 	    } else {
 		friendsMenu.addCommand(chatCommand);
 	    }
 	}
	// The view-profile command is offered only for a selected item that is not highlighted and
	// whose flags differ from 2, relabelled with that item's label.
	if (item != null && item.highlighted == false && item.flags != 2) {
 	    friendsMenu.addCommand(viewProfileCommand);
	    viewProfileCommand.setLabel("View " + item.label + "'s profile");
 	}
 	else {
 	    friendsMenu.removeCommand(viewProfileCommand);
 	}
    }
    
    /**
     * newsCommand exists only after createItems, so getFriendsMenu must have run first; a count of
     * 3 gives "News and requests [3]".
     */
    public final void setNewsCount(int count) {
	newsCommand.setLabel("News and requests [" + count + "]");		
    }
}
