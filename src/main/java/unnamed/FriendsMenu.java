/*
 * Builds the friends list screen with its nested menus, an online users list and a latest faces
 * list, and routes the commands of all three screens to the rest of the application through the
 * controller in app. getFriendsMenu builds the friends screen on first use by running
 * createCommands and then addMenuCommands. showScreen chooses a branch by which screen sent the
 * command and tries a chain of group handlers, each returning true when it claims the command, so
 * the first handler to match wins. The friends list pages 250 entries at a time through
 * friendsList.firstSelectable and lastSelectable, while the online users list pages through
 * app.chatManager.offset and pageSize. Yes/no dialogs are raised with ids 18, 10004 and 10005, and
 * onSizeChanged matches those ids when the answer arrives. Friend removal runs from a
 * FriendSelector to onSelected, then to pendingDeleteNames, and ends in onSizeChanged.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Serves as the listener and callback object for every screen it builds, so one instance receives
 * the commands, selections and dialog answers of the friends, online users and latest faces
 * screens.
 */
public final class FriendsMenu implements ScreenHost, SelectionListener, EventHandler, DisplayCallback, ItemFactory
{    
    /**
     * Holds the controller passed to the constructor; the handlers reach the chat manager,
     * settings, profile and map screens through it.
     */
    public GridController app;

    /* 
     * The friends main menu.
     */
    public ContactListScreen friendsList; 

    //main menu items
    public TextButton newsCommand;
    public TextButton setStatusCommand;
    public TextButton viewFriendsProfileCommand;
    public TextButton onlineUsersCommand;
    public SubMenu chatroomsGroup;
    public TextButton startChatroomCommand;
    public TextButton viewChatroomsCommand;
    public SubMenu myProfileGroup;
    public TextButton viewMyProfileCommand;
    public TextButton setMyMoodCommand;
    public SubMenu onlineStatusGroup;
    public TextButton availableCommand;
    public TextButton awayCommand;
    public TextButton busyCommand;
    public TextButton chattingCommand;
    public TextButton notAvailableCommand;
    public SubMenu myFriendsGroup;
    public TextButton findFriendsCommand;
    public TextButton inviteFriendsCommand;
    public TextButton removeFriendsCommand;
    public SubMenu blipsGroup;
    public TextButton searchBlipsAndNewStuffCommand;
    public TextButton searchAreaGuideCommand;
    public TextButton latestFacesCommand;
    public SubMenu latestBlipsGroup;
    public TextButton allBlipsCommand;
    public TextButton picturesCommand;
    public TextButton videosCommand;
    public TextButton notesCommand;
    public TextButton nearbyBlipsCommand;
    public TextButton myBlipsCommand;
    public TextButton myGroupsCommand;
    public TextButton dropBlipCommand;
    public TextButton createGroupCommand;
    public SubMenu searchGroup;
    public TextButton searchBlipsCommand;
    public TextButton searchGroupsCommand;
    public SubMenu quickFindGroup;
    public TextButton latestPicturesCommand;
    public TextButton latestVideosCommand;
    public TextButton topRatedBlipsCommand;
    public SubMenu mapGroup;
    public TextButton findMeOnMapCommand;
    public TextButton findBuddyOnMapCommand;
    public TextButton updateMyLocationCommand;
    public TextButton searchLocationCommand;
    public SubMenu settingsGroup;
    private TextButton changeThemeCommand;
    private TextButton chatSettingsCommand;
    private TextButton privacySettingsCommand;
    private TextButton newsRequestSettingsCommand;
    private TextButton alertSettingsCommand;
    private TextButton mapSettingsCommand;
    private TextButton smsNotificationsCommand;
    private TextButton twitterSettingsCommand;
    /**
     * Sits in settingsGroup only on devices with a record store and only while the memory cache
     * value "autoLogin" equals "yes" in any case; the check runs when the menu is built and again
     * each time settingsGroup is chosen.
     */
    public TextButton cancelAutoLoginCommand;
    public SubMenu helpGroup;
    public TextButton aboutCommand;
    private TextButton competitionCommand;
    private TextButton setupWizardCommand;
    private TextButton helpCommand;
    public TextButton unsubscribeCommand;
    public TextButton exitCommand;

    //online users list
    private OptionList onlineGridList;
    /**
     * Its label is rewritten to the selected user's name followed by "'s profile" whenever the
     * online users list is filled or its selection changes.
     */
    private TextButton contactProfileCommand;
    private TextButton gridNextPageCommand;
    private TextButton gridPrevPageCommand;
    private TextButton addAsFriendCommand;
    
    /**
     * Built on demand by getLatestFacesList and set back to null by displayed, together with its
     * two commands, when the user goes back from it.
     */
    private PagedResultView latestFacesList;
    private TextButton viewProfileCommand;
    private TextButton latestFacesAddFriendCommand;

    /**
     * Replaced by a new selector each time Remove friends is chosen; onSelected and onSizeChanged
     * read its stored displayable and list to return the user.
     */
    public FriendSelector removeFriendForm = null;
    /**
     * Set only by openChat to the contact whose chat was last opened.
     */
    private Contact2 selectedBuddy;

    /**
     * Set to true by search while filteredFriends holds matches, and cleared by cancelSearch.
     */
    public boolean searchActive = false;
    public String searchQuery = "";
    /**
     * Alternating entries for grids and jids, set by onSelected and read by onSizeChanged.
     */
    public String[] pendingDeleteNames;

    //Next and prev buttons for the friends list
    private TextButton nextPageCommand;
    /**
     * These two commands are not placed in the menu by addMenuCommands; setHasMorePages adds or
     * removes them for the current page, and showScreen moves the list by 250 entries per press.
     */
    private TextButton prevPageCommand; 
    /**
     * Created in createCommands but added to the friends list only by updateSelectionCommands,
     * which removes it again for contacts of kind 15.
     */
    private TextButton chatCommand;
	
    /**
     * Only stores the controller; the screens and their commands are created later, when the
     * getters are first called.
     */
    public FriendsMenu(GridController ctrl)
    {
        this.app = ctrl;
    }

    /* For the friends list menu */
    public final ContactListScreen getFriendsMenu()
    {
        // createCommands must run before addMenuCommands, because addMenuCommands places the
        // command objects that createCommands fills in, and those fields are still null before it
        // runs.
        if (friendsList == null) {
            friendsList = new ContactListScreen(app.chatManager);
            friendsList.setTitle("Friends");   
            createCommands();
            addMenuCommands();
            // The screen's selection listener and its canvas listener are both set to this object,
            // so showScreen receives the list's commands and selection changes.
            friendsList.setListener(this);
            ((BaseCanvas) friendsList).listener = this;
        }
        return friendsList;
    }

    /* Adds the commands created in createCommands() as menu items for
     the main friends list screen. */
    private void addMenuCommands()
    {        
        //Main Commands Level 1          
        friendsList.addCommand(viewFriendsProfileCommand);
        friendsList.addCommand(onlineUsersCommand);

        //Level 2
        chatroomsGroup.addItem(startChatroomCommand);
        chatroomsGroup.addItem(viewChatroomsCommand);
        // Each submenu is filled with its items first and then added to the friends list as a
        // single entry.
        friendsList.addCommand(chatroomsGroup);

        //Level 2
        myProfileGroup.addItem(viewMyProfileCommand);
        myProfileGroup.addItem(setMyMoodCommand);
        //Level 3
        onlineStatusGroup.addItem(availableCommand);
        onlineStatusGroup.addItem(awayCommand);
        onlineStatusGroup.addItem(busyCommand);
        onlineStatusGroup.addItem(chattingCommand);
        onlineStatusGroup.addItem(notAvailableCommand);
        //done with level 3
        myProfileGroup.addItem(onlineStatusGroup);

        friendsList.addCommand(myProfileGroup);

        //Level 2
        myFriendsGroup.addItem(findFriendsCommand);
        myFriendsGroup.addItem(inviteFriendsCommand);
        // Remove friends is always added here, but each time My friends is opened showScreen takes
        // it out and puts it back only when countFriends(false) is greater than zero.
        myFriendsGroup.addItem(removeFriendsCommand);            
        friendsList.addCommand(myFriendsGroup);

        //Level 2
        blipsGroup.addItem(searchBlipsAndNewStuffCommand);
        blipsGroup.addItem(searchAreaGuideCommand);
        blipsGroup.addItem(latestFacesCommand);
        //level 3
        latestBlipsGroup.addItem(allBlipsCommand);
        latestBlipsGroup.addItem(picturesCommand);
        latestBlipsGroup.addItem(videosCommand);
        latestBlipsGroup.addItem(notesCommand);
        //done with level 3
        blipsGroup.addItem(latestBlipsGroup);

        blipsGroup.addItem(nearbyBlipsCommand);
        blipsGroup.addItem(myBlipsCommand);
        blipsGroup.addItem(myGroupsCommand);
        blipsGroup.addItem(dropBlipCommand);
        blipsGroup.addItem(createGroupCommand);
        friendsList.addCommand(blipsGroup);

        //Level 2
        searchGroup.addItem(searchBlipsCommand);
        searchGroup.addItem(searchGroupsCommand);
        //level 3
        quickFindGroup.addItem(latestPicturesCommand);
        quickFindGroup.addItem(latestVideosCommand);
        quickFindGroup.addItem(topRatedBlipsCommand);
        //done with level 3
        searchGroup.addItem(quickFindGroup);
        friendsList.addCommand(searchGroup);

        //Level 2
        mapGroup.addItem(findMeOnMapCommand);
        mapGroup.addItem(findBuddyOnMapCommand);
        mapGroup.addItem(updateMyLocationCommand);
        mapGroup.addItem(searchLocationCommand);
        //done level 2
        friendsList.addCommand(mapGroup);

        //Level 2
        settingsGroup.addItem(changeThemeCommand);
        settingsGroup.addItem(chatSettingsCommand);
        settingsGroup.addItem(privacySettingsCommand);
        settingsGroup.addItem(newsRequestSettingsCommand);
        settingsGroup.addItem(alertSettingsCommand);
        settingsGroup.addItem(mapSettingsCommand);    
        settingsGroup.addItem(smsNotificationsCommand);

        settingsGroup.addItem(twitterSettingsCommand);
        // Devices without a record store skip this check, so the Cancel auto login entry is
        // neither added nor removed on them.
        if (DeviceCapabilities.hasRecordStore()) {
            // The null test comes first so that equalsIgnoreCase is never called on a missing
            // cache value.
            if (GridController.memoryCache.load("autoLogin") != null && GridController.memoryCache.load("autoLogin").equalsIgnoreCase("yes")) {
                settingsGroup.addItem(cancelAutoLoginCommand);
            } else {
                settingsGroup.removeItem(cancelAutoLoginCommand);
            }
        }
        friendsList.addCommand(settingsGroup);

        //Level 2
        helpGroup.addItem(aboutCommand);
        helpGroup.addItem(competitionCommand);
        helpGroup.addItem(setupWizardCommand);
        helpGroup.addItem(helpCommand);
        helpGroup.addItem(unsubscribeCommand);
        //done with level 2
        friendsList.addCommand(helpGroup);

        //Main Commands Level 1 
        friendsList.addCommand(newsCommand);
        friendsList.addCommand(setStatusCommand);
        // The shared back command and the home command are both handled in showScreen by calling
        // app.homeNavigator.show().
        friendsList.addCommand(SharedCommands.backButton);
        friendsList.addCommand(GridController.homeCommand);
        // Exit does not quit at once; it asks a yes/no question under id 10004, and onSizeChanged
        // acts on the answer.
        friendsList.addCommand(exitCommand);
    }

    /* Creates the menu commands */
    private void createCommands()
    {
        //level1   
        nextPageCommand = new TextButton("Next page", 8, 10);
        // Both paging commands are made here but left out of the menu; setHasMorePages adds or
        // removes them for each page of contacts.
        prevPageCommand = new TextButton("Prev page", 8, 11);
        // The label starts with a count of 0 in brackets; setNewsCount rewrites it in the same
        // format.
        newsCommand = new TextButton("News and requests [0]", 8, 12);
        setStatusCommand = new TextButton("Set status message", 8, 13);
        viewFriendsProfileCommand = new TextButton("View friends profile", 8, 14); 
        onlineUsersCommand = new TextButton("Online users", 8, 15);

        // Chat Rooms Group
        chatroomsGroup = new SubMenu("Chatrooms", 17); 
        startChatroomCommand = new TextButton("Start chatroom", 8, 10);
        viewChatroomsCommand = new TextButton("View chatrooms", 8, 11);

        // My Profile Group
        myProfileGroup = new SubMenu("My profile", 18);
        viewMyProfileCommand = new TextButton("View my profile", 8, 10);
        setMyMoodCommand = new TextButton("Set my mood", 8, 11);
        //online status 3rd level
        onlineStatusGroup = new SubMenu("Set my online status", 12);  
        availableCommand = new TextButton("Available", 8, 10);
        awayCommand = new TextButton("Away", 8, 11);
        busyCommand = new TextButton("Busy", 8, 12);
        chattingCommand = new TextButton("Chatting", 8, 13);
        notAvailableCommand = new TextButton("Not available", 8, 14);
        //done with level3

        // My Friends Group
        myFriendsGroup = new SubMenu("My friends", 19);
        findFriendsCommand = new TextButton("Find friends", 8, 11);
        inviteFriendsCommand = new TextButton("Invite new friends", 8, 12);
        removeFriendsCommand = new TextButton("Remove friends", 8, 13);

        //menu group 1
        blipsGroup = new SubMenu("Blips and new stuff", 20);
        searchBlipsAndNewStuffCommand = new TextButton("Search blips and new stuff", 8, 10);
        searchAreaGuideCommand = new TextButton("Search area guide", 8, 11);
        latestFacesCommand = new TextButton("Latest faces", 8, 12); 
        //level 2
        latestBlipsGroup = new SubMenu("Latest blips", 13);
        allBlipsCommand = new TextButton("All blips", 8, 11);
        picturesCommand = new TextButton("Pictures", 8, 12);
        videosCommand = new TextButton("Videos", 8, 13);
        notesCommand = new TextButton("Notes", 8, 14);
        // done with level2
        nearbyBlipsCommand = new TextButton("Nearby blips", 8, 14);
        myBlipsCommand = new TextButton("My blips", 8, 15);
        myGroupsCommand = new TextButton("My groups", 8, 16);
        dropBlipCommand = new TextButton("Drop a blip", 8, 17);
        createGroupCommand = new TextButton("Create a group", 8, 18);

        // Search Group
        searchGroup = new SubMenu("Search", 21);
        searchBlipsCommand = new TextButton("Search blips", 8, 12);
        searchGroupsCommand = new TextButton("Search groups", 8, 13);
        //level 2
        quickFindGroup = new SubMenu("Quick find", 14);
        latestPicturesCommand = new TextButton("Latest pictures", 8, 16);
        latestVideosCommand = new TextButton("Latest videos", 8, 17);
        topRatedBlipsCommand = new TextButton("Top rated blips", 8, 18);
        //done with level2

        // Map Group
        mapGroup = new SubMenu("Map", 22);
        findMeOnMapCommand = new TextButton("Find me on map", 8, 10);
        findBuddyOnMapCommand = new TextButton("Find buddy on map", 8, 11);
        updateMyLocationCommand = new TextButton("Update my location", 8, 12);
        searchLocationCommand = new TextButton("Search location", 8, 13);

        // Settings Group
        settingsGroup = new SubMenu("Settings", 23);
        changeThemeCommand = new TextButton("Change theme", 8, 10);
        chatSettingsCommand = new TextButton("Chat settings", 8, 11);
        privacySettingsCommand = new TextButton("Privacy settings", 8, 12);
        newsRequestSettingsCommand = new TextButton("News & request settings", 8, 13);
        alertSettingsCommand = new TextButton("Alert settings", 8, 14);
        mapSettingsCommand = new TextButton("Map settings", 8, 15);
        smsNotificationsCommand = new TextButton("SMS notifications", 8, 16);
        twitterSettingsCommand = new TextButton("Twitter settings", 8, 17);
        // Created unconditionally, but it only appears in settingsGroup when the autoLogin check
        // in addMenuCommands or showScreen passes.
        cancelAutoLoginCommand = new TextButton("Cancel auto login", 8, 19);
        //level 2
        helpGroup = new SubMenu("Help", 24);
        aboutCommand = new TextButton("About", 8, 23);
        competitionCommand = new TextButton("Competition", 8, 24);
        setupWizardCommand = new TextButton("Setup wizard", 8, 25);
        helpCommand = new TextButton("Help", 8, 26);
        unsubscribeCommand = new TextButton("Unsubscribe", 8, 27);
        //done level2

        exitCommand = new TextButton("Exit", 8, 30);
        chatCommand = new TextButton("Chat", 2, 10);

    }

    /* For the online users list menu */
    public final OptionList getOnlineUsersList()
    {
        // The list is built on first use and dropped by displayed, so its commands are
        // recreated each time it is rebuilt.
        if (onlineGridList == null) {
            onlineGridList = new OptionList();;
            onlineGridList.setTitle("Online Grid users");
            // The online list's paging commands are added here and afterwards shown or hidden per
            // page by updateOnlinePaging.
            gridNextPageCommand = new TextButton("Next page", 8, 10);
            gridPrevPageCommand = new TextButton("Prev page", 8, 11);
            addAsFriendCommand = new TextButton("Add as friend", 2, 10);
            contactProfileCommand = new TextButton("Contact profile", 8, 12);
            onlineGridList.addCommand(addAsFriendCommand);
            onlineGridList.addCommand(contactProfileCommand);
            onlineGridList.addCommand(gridNextPageCommand);
            onlineGridList.addCommand(gridPrevPageCommand);
            onlineGridList.addCommand(SharedCommands.backButton);
            onlineGridList.addCommand(GridController.homeCommand);
            // As on the friends list, both listeners point here, so the list's commands reach
            // showScreen through the onlineGridList branch.
            onlineGridList.setListener(this);
            ((BaseCanvas) onlineGridList).listener = this;
        }
        return onlineGridList;
    }

    /*
     Fills the online users list. The data starts with the user count,
     followed by three entries per user, and ends with a more-pages flag.
     */
    public final void showOnlineUsers(String[] data)
    {
        // This rebuilds the list and its commands if displayed released them.
        getOnlineUsersList().clear();
        int count;
        // A count of zero shows an alert over the screen stored in currentScreen by the caller,
        // and returns without showing the list or touching the paging commands.
        if ((count = Integer.parseInt(data[0])) == 0) {
            AlertBox.show("There is no online user.", ((BaseCanvas) onlineGridList).currentScreen, 6);
            return;
        }
        // Each user takes three entries after the count, so with a count of 2 the data holds 1 + 6
        // + 1 = 8 entries and the flag is data[7].
        for (int i = 0; i < count; i++) {
            // The text shown is data[3i + 3] and the stored item data is data[3i + 1]; data[3i +
            // 2] is not read. For i = 1 these are data[6] and data[4].
            onlineGridList.addImageText(null, data[3 * i + 3], data[3 * i + 1], false);
        }
        // At least one item exists at this point because a count of zero returned above, so the
        // selected index has text to read.
        contactProfileCommand.setLabel(new StringBuffer().append(onlineGridList.getItemText(onlineGridList.getSelectedIndex())).append("'s profile").toString());
        // The paging commands are set before the list is shown, so they are in place when it
        // appears.
        updateOnlinePaging(data);
        ScreenManager.getInstance().show(this, onlineGridList);
    }

    /* Shows or hides the next and prev page commands of the online users list */
    private void updateOnlinePaging(String[] data)
    {
        // Called so the list and its paging commands exist even if displayed released them.
        getOnlineUsersList();
        // The last data entry equal to 1 offers Next page; any other value removes it.
        if (Integer.parseInt(data[data.length - 1]) == 1) {
            onlineGridList.addCommand(gridNextPageCommand);
        } else {
            onlineGridList.removeCommand(gridNextPageCommand);
        }
        // Prev page is offered only when the offset is past the first page, so at offset 0 it is
        // removed and the method stops.
        if (app.chatManager.offset == 0) {
            onlineGridList.removeCommand(gridPrevPageCommand);
            return;
        }
        onlineGridList.addCommand(gridPrevPageCommand);
    }

    /* For Latest Faces menu */
    private PagedResultView getLatestFacesList()
    {
        if (latestFacesList == null) {
            // This object is passed twice, once as the item factory, and 2001 is the callback type
            // that createItems builds items for; the friends list is passed as the screen
            // argument.
            latestFacesList = new PagedResultView(app.servletUrl, "Latest faces", Fonts.menuFont.getHeight(), friendsList, this, this, 1002, 2001);
            viewProfileCommand = new TextButton("View profile", 8, 12);
            latestFacesAddFriendCommand = new TextButton("Add as friend", 8, 13);

            latestFacesList.addCommand(viewProfileCommand);
            latestFacesList.addCommand(latestFacesAddFriendCommand);

        
            // Besides View profile and Add as friend, only the home command is added to this view
            // here.
            latestFacesList.addCommand(GridController.homeCommand);
            latestFacesList.requestUrl = "Getting latest faces"; 
            latestFacesList.emptyMessage = "Unable to get latest faces from the server. Please try again later.";
            ((BaseCanvas) latestFacesList).listener = this;           
        }
        // The title flag is reset on every call, including calls that reuse an already built view.
        latestFacesList.showTitle = false;
        return latestFacesList;
    }

    public final void showLatestFaces(Displayable showAfter)
    {
    	// Loads through the same request and message as the Latest faces branch in showScreen.
    	getLatestFacesList().load(showAfter, "getRecentlyJoinedUsers?", "Getting latest faces");
    }

    /* 
     * Handles the command event dispatch for the following:
     * Start Chatroom, View Chatroom
     * This handles the level 2 commands - chatroomsGroup
     */
    private boolean handleChatroomCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
        // Returns true only for the two chatroom commands, so showScreen goes on to the next
        // handler for anything else.
        if (command == startChatroomCommand) {
        	app.getContactCache().launchRoomSetup(this, showAfter, "create");        	
        	result = true;
        } else if (command == viewChatroomsCommand) {
        	// A null or empty room list shows an information alert instead of the room members.
        	if (app.getContactCache().roomEntries != null && app.getContactCache().roomEntries.size() > 0) {
        		app.getContactCache().showRoomMembers();
        	} else {
                ((BaseCanvas) AlertBox.instance).listener = this;
                AlertBox.showWithTitle("Information", "There are no active chat rooms at the moment. Try checking it later, or create your own", showAfter, 4);
        	}
        	result = true;
        }        
        return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * View my profile, Set my mood
     * This handles the level 2 commands - myProfileGroup
     */
    public final boolean handleProfileCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
        // The user's own username is passed both as the profile id and as the display name.
        if (command == viewMyProfileCommand) {
            app.menuBuilder.openProfile(app.locationSettings.username, app.locationSettings.username, showAfter);
        	result = true;
        }
        else if (command == setMyMoodCommand) {
            app.menuBuilder.showMoodList(showAfter, this);
        	result = true;
        }
        else if (handleStatusCommand(command, showAfter)) {
        	result = true;
        }        
        return result;
    }

    /* 
     * Handles the command event dispatch for the following:
     * Available, Away, Busy, chatting, Not Available
     * This handles the level 3 commands - onlineStatusGroup
     */
    public final boolean handleStatusCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
        // Each status command passes a fixed status string to setOnlineStatus, together with the
        // screen to return to.
        if (command == availableCommand) {
            app.chatManager.controller.setOnlineStatus("available", showAfter);
            result = true;
        }
        else if (command == awayCommand) {
            app.chatManager.controller.setOnlineStatus("away", showAfter);
            result = true;
        }
        else if (command == busyCommand) {
            app.chatManager.controller.setOnlineStatus("busy", showAfter);
            result = true;
        }
        else if (command == chattingCommand) {
            // Chatting sends the string "chat", and Not available sends "notavailable" with no
            // space.
            app.chatManager.controller.setOnlineStatus("chat", showAfter);
            result = true;
        }
        else if (command == notAvailableCommand) {
            app.chatManager.controller.setOnlineStatus("notavailable", showAfter);
            result = true;
        }
        return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * Find friends, Invite new friends, Remove friends
     * This handles the level 2 commands - myFriendsGroup
     */
    private boolean handleFriendsCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
        if (command == findFriendsCommand) {
            // handleSearchCommand matches findFriendsCommand too, but in showScreen this handler
            // runs first, so this branch is the one used.
            app.chatManager.canvas.showFindFriends(showAfter);
            result = true;
        }
        else if (command == inviteFriendsCommand) {
            app.desktopCreator.showInviteScreen(showAfter);
            // The invite screen's cell number field is emptied after the screen is shown, so it
            // does not keep an earlier number.
            app.desktopCreator.cellNumberField.setText("");
            result = true;
        }
        else if (command == removeFriendsCommand) {
            // A new selector is built each time Remove friends is chosen, replacing any earlier
            // one. Its command type 18 is the one onSelected checks, and the same number
            // identifies the delete confirmation in onSizeChanged.
            this.removeFriendForm = new FriendSelector(app.chatManager, this);
            this.removeFriendForm.getList().setTitle("Remove friend");
            this.removeFriendForm.setDisplayable(showAfter);
            this.removeFriendForm.setFilters(null, null, new String[]{app.chatManager.currentFriend().username}, 6);
            this.removeFriendForm.show(1, 4, false, true, 18);
            // Re-applies the selector's own current index after show has run.
            this.removeFriendForm.setSelectedIndex(this.removeFriendForm.selectedIndex);
            result = true;
        }
        return result;
    }

    /*
     * Handles the command event dispatch for the blips commands
     * This handles the level 2 commands - blipsGroup
     */
    public final boolean handleBlipsCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
    	// handleSearchCommand matches this command as well; showScreen tries this handler first,
    	// so this branch wins there.
    	if (command == searchBlipsAndNewStuffCommand) {
            app.notificationManager.show(showAfter);
            result = true;
        }
        else if (command == searchAreaGuideCommand) {
            app.getContactsScreen().searchAreaGuide(showAfter);
        }
        else if (handleLatestBlipsCommand(command, showAfter)){
        	result = true;
        }
        else if (command == nearbyBlipsCommand) {
            // Shows the map at the stored longitude and latitude with the flag true;
            // handleQuickFindCommand makes the same call for the same command.
            app.getChatScreen().showMap(app.locationSettings.longitude, app.locationSettings.latitude, true, showAfter);
        	result = true;
        }
        else if (command == myBlipsCommand) {
        	app.mainScreen.showMyBlips(showAfter);
            result = true;
        }
        else if (command == myGroupsCommand) {
        	app.contactsView.showGroupsOf(app.locationSettings.username, showAfter);
            result = true;
        }
        else if (command == dropBlipCommand) {
            app.mainScreen.closeBlipList(showAfter);
            result = true;
        }
        else if (command == createGroupCommand) {
            app.contactsView.showCreateForm(showAfter);
            result = true;
        }
        return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * All Blips, Pictures, Videos, Notes
     * This handles the level 3 commands - latestBlipsGroup
     */
    private boolean handleLatestBlipsCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
        if (command == allBlipsCommand) {
        	// The four entries pass the filter strings "All", "Image", "Video" and "Text" to
        	// showRecentBlips.
        	app.mainScreen.showRecentBlips(showAfter, "All");
        	result = true;
        }
        else if (command == picturesCommand) {
        	app.mainScreen.showRecentBlips(showAfter, "Image");
        	result = true;
        }
        else if (command == videosCommand) {
        	app.mainScreen.showRecentBlips(showAfter, "Video");
        	result = true;
        }
        else if (command == notesCommand) {
        	app.mainScreen.showRecentBlips(showAfter, "Text");
        	result = true;
        }
        return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * Find friends, Search blips and new stuff, Search blips, Search groups
     * This handles the level 2 commands - searchGroup
     */
    public final boolean handleSearchCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
    	// From showScreen these first two branches are reached only if an earlier handler did not
    	// claim the command, because handleFriendsCommand and handleBlipsCommand run before this
    	// one.
    	if (command == findFriendsCommand) {
            app.chatManager.canvas.showFindFriends(showAfter);
            result = true;
        }
        else if (command == searchBlipsAndNewStuffCommand) {
            app.notificationManager.show(showAfter);
            result = true;
        }
        else if (command == searchBlipsCommand) {
            // Both search screens open with an empty query string.
            app.getInboxView().open(showAfter, "");
            result = true;
        }
        else if (command == searchGroupsCommand) {
        	app.contactsView.getSearch().openSearch(showAfter, "");
        	result = true;
        }
        else if (handleQuickFindCommand(command, showAfter)){
        	result = true;
        }        
        return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * Online users, Nearby blips, Latest pictures, Latest videos, Top rated blips
     * This handles the level 3 commands - quickFindGroup
     */
    private boolean handleQuickFindCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
    	if (command == onlineUsersCommand) {
    		//This is here so that we can go back to the correct screen (not necessarily home)
            ((BaseCanvas) getOnlineUsersList()).currentScreen = showAfter;
            // Requests the page from offset to offset + pageSize - 1; with an offset of 0 and a
            // page size of 20 that is users 0 to 19.
            app.chatManager.controller.fetchGridUsers(app.chatManager.offset, app.chatManager.offset + app.chatManager.pageSize - 1, "online", showAfter);
            result = true;
        }
    	else if (command == nearbyBlipsCommand) {
            app.getChatScreen().showMap(app.locationSettings.longitude, app.locationSettings.latitude, true, showAfter);
        	result = true;
        }
    	else if (command == latestPicturesCommand) {
            // Latest pictures and Latest videos use the same filter strings as Pictures and Videos
            // in handleLatestBlipsCommand.
            app.mainScreen.showRecentBlips(showAfter, "Image");
        	result = true;
        }
        else if (command == latestVideosCommand) {
            app.mainScreen.showRecentBlips(showAfter, "Video");
            result = true;
        }
        else if (command == topRatedBlipsCommand) {
            // Top rated blips goes to the inbox view rather than to mainScreen.
            app.getInboxView().showTopRated(showAfter);
            result = true;
        }
    	return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * Find me on map, Find buddy on map, Update my location, Search location
     * This handles the level 2 commands - mapGroup
     */
    private boolean handleMapCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
    	if (command == findMeOnMapCommand) {
    		app.getChatScreen().showMapFor(showAfter);
    		result = true;
    	}
        else if (command == findBuddyOnMapCommand) {
            // findBuddyOnMap reports back to the friends list and ignores showAfter, and it is
            // passed false.
            findBuddyOnMap(false);
            result = true;
        }
        else if (command == updateMyLocationCommand) {
            // Update my location asks the settings view to reload, returning to showAfter.
            app.getSettingsView().requestReload(showAfter);
        	result = true;
        }
        else if (command == searchLocationCommand) {
            // Search location opens the map view with showAfter and the value 1008.
            app.getMapView().open(showAfter, 1008);
            result = true;
        }
        return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * change theme, chat settings, privacy settings, news request settings,
     * alert settings, twitter settings, map settings, sms notifications, Cancel autologin
     * This handles the level 2 commands - settingsGroup
     */
    public final boolean handleSettingsCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
    	if (command == changeThemeCommand) {
            // Theme, chat, alert and SMS settings are all shown through app.persistentStorage.
            app.persistentStorage.showThemesMenu(showAfter);
            result = true;
        }
        else if (command == chatSettingsCommand) {
            app.persistentStorage.showChatMenu(showAfter);
            result = true;
        }
        else if (command == privacySettingsCommand) {
            // Privacy settings and the selective alert screen both receive this object along with
            // the return screen.
            app.menuBuilder.showPrivacySettings(showAfter, this);
            result = true;
        }
        else if (command == newsRequestSettingsCommand) {
            app.getTabsScreen().chat.screens.showSelectiveAlerts(showAfter, this);
            result = true;
        }
        else if (command == alertSettingsCommand) {
            app.persistentStorage.showAlertMenu(showAfter);
            result = true;
        } 
        else if (command == twitterSettingsCommand) {
            app.menuBuilder.openTwitterSettings(showAfter);
        }
        else if (command == mapSettingsCommand) {
            app.persistentStorage.goBack(showAfter);
            result = true;
        }
        else if (command == smsNotificationsCommand) {
            app.persistentStorage.showSmsMenu(showAfter);
            result = true;
        } 
        else if (command == cancelAutoLoginCommand) {
            ((BaseCanvas) AlertBox.instance).currentScreen = showAfter;
            AlertBox.showYesNo(this, "Warning", "Are you sure you want to cancel Auto-Login?", 10005, 4);
        }
        return result;
    }

    /*
     * Handles the command event dispatch for the following:
     * about, competition, setup wizard, help, unsubscribe
     * This handles the level 2 commands - helpGroup
     */
    public final boolean handleHelpCommand(TextButton command, Displayable showAfter)
    {
    	boolean result = false;
    	if (command == aboutCommand) {
            app.stateObserver.showWizard(showAfter);
            result = true;
        }
        else if (command == competitionCommand) {
        	app.stateObserver.showCompetitionFor(showAfter);
            result = true;
        }
        else if (command == setupWizardCommand) {
            // The setup wizard is shown by passing the value 2 to app.notifier.showForm.
            app.notifier.showForm(2, showAfter);
            result = true;
        }
        else if (command == helpCommand) {
            // Help is not opened here; the id 5002 is handed to the event router together with the
            // return screen.
            app.eventRouter.handleCommand(5002, showAfter);
            result = true;
        }    
        else if (command == unsubscribeCommand) {
            LoginManager.openUnsubscribe(showAfter);
        }
        return result;
    }

    /*
     * Handles the command event dispatch for the friends list,
     * the online users list and the latest faces list
     */
    public final void showScreen(TextButton command, Displayable showAfter)
    {
        // The source screen is matched by identity against the three screens this class builds; a
        // command from any other screen does nothing here.
        if (showAfter == this.friendsList) {
            // Back and home call app.homeNavigator.show() without returning, so the rest of this
            // branch is still tested against the same command.
            if (command == SharedCommands.backButton || command == BaseCanvas.backCommand || command == GridController.homeCommand) {
                app.homeNavigator.show();
            }

            // A selection change only refreshes the chat and profile commands for the newly
            // selected contact and stops.
            if (command == OptionList.selectionChanged) {
                updateSelectionCommands();
                return;
            }
            // The branches below run in order and the first match wins; for example, Nearby blips
            // is claimed by handleBlipsCommand before handleSearchCommand is tried.
            if (command == this.newsCommand) {  
            	app.getTabsScreen().chat.showPendingScreen(showAfter, this);                
            } 
            else if (command == this.setStatusCommand) {
                app.menuBuilder.showStatusForm(showAfter);       	
            } 
            else if (command == this.viewFriendsProfileCommand) {
                // This local variable hides the selectedBuddy field; a null current friend simply
                // skips opening the profile.
                Contact2 selectedBuddy = app.chatManager.currentFriend();
				
                if (selectedBuddy != null ) {
                    app.menuBuilder.openProfile( selectedBuddy.username, selectedBuddy.displayName, showAfter);
                }
            } 
            else if (command == this.onlineUsersCommand) {
                //This is here so that we can go back to the correct screen (not necessarily home)
                ((BaseCanvas) getOnlineUsersList()).currentScreen = showAfter;
                // Stores the calling screen as the list's return screen before fetching, so Back
                // on the online list can go to it.
                app.chatManager.controller.fetchGridUsers(app.chatManager.offset, app.chatManager.offset + app.chatManager.pageSize - 1, "online", showAfter);
            } 								
            else if ( handleChatroomCommand(command, showAfter) ) {}
            else if ( handleProfileCommand(command, showAfter) ){}
            else if ( handleFriendsCommand(command, showAfter) ){}
            else if ( handleBlipsCommand( command, showAfter ) ){}
            else if ( handleSearchCommand( command, showAfter) ){}
            else if ( handleMapCommand( command, showAfter) ){}
            else if ( handleSettingsCommand( command, showAfter ) ){}
            else if ( handleHelpCommand( command, showAfter ) ){}
            else if (command == OptionList.selectCommand || command == chatCommand || command == OptionList.fireCommand) {
                // Select, fire and the Chat command all open a chat with the current friend.
                openChat();
                return;
            } 
            else if (command == latestFacesCommand) {
                // Loads the latest faces view with the same request as showLatestFaces, returning
                // to the friends list.
                getLatestFacesList().load(showAfter, "getRecentlyJoinedUsers?", "Getting latest faces");
            }
            else if (command == this.nextPageCommand) {
                // The next page starts just after the last entry; with lastSelectable 249,
                // firstSelectable becomes 250.
                this.friendsList.firstSelectable = this.friendsList.lastSelectable + 1;
                // Requests a block of 250 entries, so from firstSelectable 250 the range is 250 to
                // 499.
                app.chatManager.controller.fetchBuddiesWithBot(showAfter, this.friendsList.firstSelectable, this.friendsList.firstSelectable + 250 - 1);
            } 
            else if (command == myFriendsGroup) {
                //only offer removing friends when there are any
                myFriendsGroup.removeItem(removeFriendsCommand);

                // countFriends(false) is evaluated each time My friends is opened, so the entry
                // follows the current friend count.
                if (app.chatManager.countFriends(false) > 0) {
                    myFriendsGroup.addItem(removeFriendsCommand);
                }
            }  
            else if (command == this.prevPageCommand) {
                // From firstSelectable 250, lastSelectable becomes 249 and firstSelectable becomes
                // 249 - 250 + 1 = 0, so entries 0 to 249 are requested.
                this.friendsList.lastSelectable = this.friendsList.firstSelectable - 1;
                this.friendsList.firstSelectable = this.friendsList.lastSelectable - 250 + 1;
                app.chatManager.controller.fetchBuddiesWithBot(showAfter, this.friendsList.firstSelectable, this.friendsList.lastSelectable);
            } 
                
            else if (command == this.exitCommand) {
            	// The exit question uses id 10004; onSizeChanged exits on answer 2000 and shows
            	// the friends menu on 2001.
            	AlertBox.showYesNo(this, "Exit", "Are you sure you want to leave The Grid?", 10004, 4);
            } 
            
            else if (command == mapGroup) {
                //find buddy on map is only offered for contacts that can be shown
                Contact2 selectedBuddy = app.chatManager.currentFriend();
            	// The map entry is removed first and re-added only when the current contact passes
            	// the check, so it always reflects the contact selected when Map is opened.
            	mapGroup.removeItem(findBuddyOnMapCommand);
                // Contacts of kind 2 or 15 and contacts flagged changed do not get the entry;
                // these are the same two kinds that findBuddyOnMap turns away.
                if (selectedBuddy != null && selectedBuddy.kind != 2 && !selectedBuddy.changed && selectedBuddy.kind != 15) {
                    // The label names the contact, for example "Find X on map" for a display name
                    // X.
                    findBuddyOnMapCommand.setLabel(new StringBuffer().append("Find ").append(app.chatManager.currentFriend().displayName).append(" on map").toString());
                    mapGroup.addItem(findBuddyOnMapCommand);
                }
            } else if (command == settingsGroup) {
                // Repeats the auto login check from addMenuCommands, so the Cancel auto login
                // entry follows the cached value each time Settings is opened.
                if (DeviceCapabilities.hasRecordStore()) {
                    if (GridController.memoryCache.load("autoLogin") != null && GridController.memoryCache.load("autoLogin").equalsIgnoreCase("yes")) {
                        settingsGroup.addItem(cancelAutoLoginCommand);
                    } else {
                        settingsGroup.removeItem(cancelAutoLoginCommand);
                    }
                }
            }  
        }  
        
        //commands of the online users list
        else if (showAfter == onlineGridList) {   
            if (command == addAsFriendCommand) {
                // The selected item's data is passed as the user id and its text as the name, and
                // the online list is passed as the return screen.
                app.getTabsScreen().addFriend( (String) onlineGridList.getItemData(onlineGridList.getSelectedIndex()), onlineGridList.getItemText(onlineGridList.getSelectedIndex()), onlineGridList);
            } 
            else if (command == this.gridNextPageCommand) {
                // Moves one page forward; with an offset of 0 and a page size of 20 the offset
                // becomes 20 and users 20 to 39 are requested.
                app.chatManager.offset += app.chatManager.pageSize;
                app.chatManager.controller.fetchGridUsers(app.chatManager.offset, app.chatManager.offset + app.chatManager.pageSize - 1, "online", showAfter);
            } 
            else if (command == this.gridPrevPageCommand) {
                // Prev page is shown only when the offset is not 0 (see updateOnlinePaging), and
                // this subtracts one page size from it.
                app.chatManager.offset = app.chatManager.offset - app.chatManager.pageSize;
                app.chatManager.controller.fetchGridUsers(app.chatManager.offset, app.chatManager.offset + app.chatManager.pageSize - 1, "online", showAfter);
            } 
            else if (command == GridController.homeCommand) {
                // Home resets the home screen and the paging offset, so the next visit to the
                // online list starts from the first page.
                app.resetHome();
                app.chatManager.offset = 0;
                return;
            }
            else if (command == SharedCommands.backButton || command == BaseCanvas.backCommand) {
                // The return screen stored when the list was requested decides the target; the
                // friends menu gets its commands refreshed before it is shown.
                if (((Object) ((BaseCanvas) onlineGridList).currentScreen).equals(this.getFriendsMenu())) {
                    updateSelectionCommands();
                    ScreenManager.getInstance().show(this, getFriendsMenu());
                    // The offset is reset to 0 only when returning to the friends menu; other
                    // return screens leave it unchanged.
                    app.chatManager.offset = 0;	
                } else {							
                    ScreenManager.getInstance().show(this, ((BaseCanvas) onlineGridList).currentScreen);
                }
            } 
            else if (command == this.contactProfileCommand || command == BaseCanvas.selectCommand) {
                String userName = (String) onlineGridList.getItemData(onlineGridList.getSelectedIndex());
                // The display name is looked up by user name, and showProfile then picks the kind
                // of profile screen to open.
                showProfile(userName, app.chatManager.lookupDisplayName(userName), onlineGridList);
            } 
            else if (command == OptionList.selectionChanged) {
                // Only the profile command's label changes on selection; the method returns so no
                // other branch runs.
                contactProfileCommand.setLabel(new StringBuffer().append(onlineGridList.getItemText(onlineGridList.getSelectedIndex())).append("'s profile").toString());
                return;				
            }
        }

        //commands of the latest faces list
        else if (showAfter == latestFacesList) {
            // Home on the latest faces view resets the home screen and stops.
            if (command == GridController.homeCommand) {
                app.resetHome();
                return;
            }
            if (command == latestFacesAddFriendCommand) {
                // Item data has the form "id|name" built by createItems, so the text before the
                // first "|" is the id and the text after it is the name.
                String userDisplay = (String) latestFacesList.getItemData(latestFacesList.getSelectedIndex());
                System.out.println(new StringBuffer().append("1955:").append(userDisplay.substring(0, userDisplay.indexOf("|"))).append(":").append(userDisplay.substring( userDisplay.indexOf("")+1 )).toString());
                app.tabsScreen.addFriend( userDisplay.substring(0, userDisplay.indexOf("|")), userDisplay.substring( userDisplay.indexOf("|") + 1 ), showAfter );
            } else if (command == viewProfileCommand || command == BaseCanvas.selectCommand) {

                String user = (String) latestFacesList.getItemData(latestFacesList.getSelectedIndex());
                // Everything before the first "|" is taken as the user id.
                String userJID = user.substring(0, user.indexOf("|"));
                System.out.println(new StringBuffer().append("1963:").append(user.substring(0, user.indexOf("|"))).append(":").append(user.substring( user.indexOf("")+1 )).toString());
                // The user's own entry opens the regular profile screen; any other user opens the
                // friend profile screen with the latest faces view as the return screen.
                if (app.locationSettings.username.equalsIgnoreCase(userJID)) {
                    app.menuBuilder.openProfile(userJID, app.chatManager.lookupDisplayName(userJID), showAfter);
                } else {
                    app.menuBuilder.openFriendProfile( userJID, latestFacesList);                
                }
            }
        }
    }

    /*
     Runs the chat window for the person selected.
     */
    private void openChat()
    {
        // The current friend is stored in the field before the null test, so a null result also
        // clears the field.
        this.selectedBuddy = app.chatManager.currentFriend();
        if (this.selectedBuddy == null) {
            return;
        }
        // The chat is opened with the contact's jid and display name, and the friends list is the
        // screen to return to.
        app.chatManager.openChat(this.selectedBuddy.getJid(), this.selectedBuddy.displayName, this.friendsList);
    }

    /*
     Search through the buddy list in the chat manager, looking for items
     that contain a search term, and store that list.
     */
    public final void search(String str)
    {
        // Matches are appended to filteredFriends without clearing it first, so clearSearchResults
        // must run before a new search. The test is a case-insensitive substring match, and an
        // empty term matches every contact.
        searchActive = true;
        // Scans the full friends vector in order, so matches are added to filteredFriends in list
        // order.
        for (int i = 0; i < app.chatManager.friends.size(); i++) {
            Contact2 buddyCache = (Contact2) app.chatManager.friends.elementAt(i);

            // A display name is kept when the lowercased term appears anywhere in it; the term
            // "an" matches both "Anna" and "Dan".
            if (buddyCache.displayName.toLowerCase().indexOf(str.toLowerCase()) != -1) {
                app.chatManager.filteredFriends.addElement(buddyCache);
            }
        }
        // searchActive stays true only while filteredFriends holds anything, which includes entries
        // left over from earlier searches.
        if (app.chatManager.filteredFriends.size() == 0) {
            searchActive = false;
        }
    }

    /*
     If a search has been performed, clear the list of elements.
     */
    private void clearSearchResults()
    {
        // The vector is emptied only when it holds entries.
        if (app.chatManager.filteredFriends.size() > 0) {
            app.chatManager.filteredFriends.removeAllElements();
        }
        // The list is reset before the commands are refreshed and the screen repainted, so the
        // refreshed commands match the reset list.
        this.friendsList.reset();
        updateSelectionCommands();
        this.friendsList.repaint();
    }

    /*
     Escapes the search and loads the main buddylist as the first items
     again.
     */
    public final void cancelSearch()
    {
        // The flag is cleared and the scroll reset before the results are removed, and only then
        // is the friends list shown again.
        searchActive = false;
        this.friendsList.resetScroll();
        clearSearchResults();
        ScreenManager.getInstance().show(this, this.friendsList);
    }

    /*
     Shows the selected friend on the map, unless it is a bot, blocked or pending.
     */
    private void findBuddyOnMap(boolean flag)
    {
        // The Find buddy entry is offered only when a current friend existed when the Map group
        // was opened, as checked in showScreen.
        String username = app.chatManager.currentFriend().username;
        // When isFriendOnline returns true for this user name, the bots alert is shown and nothing
        // is placed on the map.
        if (app.chatManager.isFriendOnline(username)) {
            AlertBox.showWithTitle("Warning", "Sorry, but you cannot see The Grid bots on the map. They are everywhere!", this.friendsList, 4);
            return;
        }
        Contact2 buddy;
        // The contact is looked up by the full address, user name plus "@" plus the domain; a
        // failed lookup ends the method without any alert.
        if ((buddy = app.chatManager.findFriend(new StringBuffer().append(username).append("@").append(app.locationSettings.domain).toString(), 0)) != null) {
            int kind;
            // Kinds 2 and 15 get the blocked or pending alert instead of the map.
            if ((kind = buddy.kind) == 2 || kind == 15) {
                AlertBox.showWithTitle("Information", "Sorry, but blocked or pending friends are not shown on the map", this.friendsList, 4);
                return;
            }
            // The flag given by the caller is passed through, and the friends list is the screen
            // to return to.
            app.getChatScreen().showFriendOnMap(buddy.username, flag, this.friendsList);
        }
    }

    /*
     Show a contact profile form to a user
     */
    private void showProfile(String jid, String displayName, Displayable showAfter)
    {
        // When isFriendOnline returns true for this jid, the bots alert is shown over showAfter
        // and no profile opens.
        if (app.chatManager.isFriendOnline(jid)) {
            AlertBox.showWithTitle("Warning", "Bots do not have profiles. They're just bots, really", showAfter, 4);
            return;
        }

        // The variable kind holds the index returned by findFriendIndex, which is -1 when the jid
        // is not found.
        int kind = app.chatManager.findFriendIndex(jid, 1);
        // Found contacts and the user's own name open the regular profile; other jids open the
        // friend profile screen.
        if (kind != -1 || jid.equalsIgnoreCase(app.locationSettings.username)) {
            app.menuBuilder.openProfile(jid, displayName, showAfter);
        } else {
            app.menuBuilder.openFriendProfile(jid, showAfter);
        }
    }

    /*
     Handles the result of the friend selector: going back, no friends
     left to remove, removing friends and chatroom invites.
     */
    public final void onSelected(int permission, String[] grids, int cmdType)
    {
        if (permission == 1) {
            // Permission 1 returns to the screen stored on the selector by handleFriendsCommand,
            // using the owner that GridController reports for it.
            ScreenManager.getInstance().show(GridController.getScreenOwner(removeFriendForm.getDisplayable()), removeFriendForm.getDisplayable());
            return;
        }
        if (permission == 2) {
            // Permission 2 shows an alert only for the remove-friends selector; other command
            // types with permission 2 do nothing.
            if (cmdType == 18) {
                AlertBox.show("You have no more buddy to remove!", removeFriendForm.getDisplayable(), 6);
                return;
            }
        } else {
            if (cmdType == 18) {
                // The names are stored in the order the selector returns them, each grid followed
                // by its jid, which the loop in onSizeChanged relies on.
                this.pendingDeleteNames = grids;
                // The names are kept until the user answers; onSizeChanged reads them from
                // app.session under permission 18.
                AlertBox.showYesNo(this, "Warning", "Are you sure you want to delete the selected friends?", 18, 4);
                return;
            }
            if (cmdType == 10003) {
                // The invite text reads "New Chatroom request from friend", because the lowercased
                // word is appended to the fixed prefix.
                app.getContactCache().createConference(grids, "New Chatroom request from ".concat("Friend".toLowerCase()), app.locationSettings.username);
            }
        }
    }

    /*
     Handles the answer of the search confirmation
     */
    private void handleSearchAlert(int type)
    {
        // Answer 2000 switches the search on and runs it with the stored query; 2001 returns to
        // the chat manager's current screen.
        if (type == 2000) {
            app.session.searchActive = true;
            app.session.search(app.session.searchQuery);
            return;
        }
        if (type == 2001) {
            ScreenManager.getInstance().show(GridController.getScreenOwner(app.chatManager.currentDisplay), app.chatManager.currentDisplay);
        }
    }

    /*
     Performs the action confirmed in a dialog
     */
    public final void onSizeChanged(int permission, int type)
    {
    	// The permission is passed to the chat manager's handleKey before any branch is chosen.
    	app.chatManager.handleKey(permission);
        if (permission == 10002) {
            handleSearchAlert(type);
            return;
        }
        if (permission == 10004) {
            if (type == 2000) {
                // Answer 2000 to the exit question quits the application; 2001 goes back to the
                // friends menu.
                app.exitApp();
                return;
            }
            if (type == 2001) {
                ScreenManager.getInstance().show(app.session, app.session.getFriendsMenu());
                return;
            }
        } 
        else if (permission == 18) {
            if (type == 2000) {
                // The stored names come in grid/jid pairs, so each array gets half their length: 4
                // names give 2 jids and 2 grids.
                String[] jids = new String[app.session.pendingDeleteNames.length / 2];
                String[] grids = new String[app.session.pendingDeleteNames.length / 2];

                int j = 0;
                // With names [g0, j0, g1, j1], i = 0 fills grids[0] = g0 and jids[0] = j0, and i =
                // 2 fills grids[1] = g1 and jids[1] = j1.
                for (int i = 0; i < app.session.pendingDeleteNames.length; i += 2) {
                    grids[j] = app.session.pendingDeleteNames[i];
                    jids[j] = app.session.pendingDeleteNames[i + 1];
                    j++;
                }
                // The jids come first, then the grids, then the domain, in the order
                // removeMultipleBuddies takes them.
                app.chatManager.controller.removeMultipleBuddies(jids, grids, app.locationSettings.domain);
                return;
            }
            if (type == 2001) {
                // Answer 2001 returns to the selector's list so the user can change the selection.
                ScreenManager.getInstance().show(app.session.removeFriendForm, app.session.removeFriendForm.getList());
                return;
            }
        }
        else {
            // Any other dialog answer is ignored while the friends list is the current screen.
            if (app.getDisplay().getCurrent() == app.session.friendsList) {
                return;
            }
            
            // onAlertResult receives the screen that handleSettingsCommand stored on
            // AlertBox when the question was asked.
            if (permission == 10005) {
            	app.menuBuilder.onAlertResult(type, ((BaseCanvas) AlertBox.instance).currentScreen);
            	return;
            }
            // Answers not matched above are passed to handleKey a second time here, after the call
            // at the top of the method.
            app.chatManager.handleKey(permission);
        }
    }

    /*
     What to do when a selection is made?
     */
    public final void handle(int cmndType, int permission, Object menu)
    {
        // Only command type 1010 is handled; permissions 20 and 15 return to the friends menu, and
        // 0 opens the user's own profile.
        if (cmndType == 1010) {
            if (permission == 20) {
                ScreenManager.getInstance().show(this, getFriendsMenu());
                return;
            }
            if (permission == 15) {
                ScreenManager.getInstance().show(this, getFriendsMenu());
                return;
            }
            if (permission == 0) {
                // The user's own name is passed both as the profile id and as the display name,
                // with the friends list as the return screen.
                app.menuBuilder.openProfile(app.locationSettings.username, app.locationSettings.username, friendsList);
            }
        }
    }

    /*
     Builds the latest faces items, five entries per user
     */
    public final LayoutItem[] createItems(String data[], int callbackType, int width)
    {
        // Only callback type 2001, the value given to the latest faces view, builds items; any
        // other type returns null.
        if (callbackType == 2001) {
            // Each user takes five entries and three are not part of any user; a data array of 13
            // entries gives (13 - 3) / 5 = 2 items.
            FlowPanel[] ti = new FlowPanel[(data.length - 3) / 5];

            // User entries start at index 2, so with 13 entries the users are at indexes 2 to 6
            // and 7 to 11.
            int index = 2;

            for (int i = 0; i < ti.length; i++) {
                // The item value is data[index] and data[index + 2] joined by "|", and
                // showScreen splits it at the first "|" to get userJID. The label is data[index
                // + 2] followed by data[index + 4] and data[index + 3] in brackets. data[index +
                // 4] is left out when it equals "Not Available" in any case. data[index + 1] picks
                // icon 12 when it is "0" and 13 otherwise.
                ti[i] = new FlowPanel(new StringBuffer().append(data[index + 2]).append(" ( ").append(data[index + 4].equalsIgnoreCase("Not Available") ? "" : new StringBuffer().append(data[index + 4]).append(", ").toString()).append(data[index + 3]).append(" )").toString(),
                        new StringBuffer().append(data[index]).append("|").append(data[index + 2]).toString(), ImageUtil.getImage(data[index + 1].equals("0") ? 12 : 13),
                        width, (short) 100);                   
                // Stepping by five moves to the next user's block of entries.
                index += 5;
            }
            return ti;
        } else {
            return null;
        }
    }

    public final void setHasMorePages(boolean b)
    {
        // The flag is stored on the chat manager first, and that stored value then decides whether
        // Next page is shown.
        app.chatManager.loaded = b;

        if (app.chatManager.loaded) {
            this.friendsList.addCommand(nextPageCommand);
        } else {
            this.friendsList.removeCommand(nextPageCommand);
        }
        // Prev page is hidden on the first page, where firstSelectable is 0, and shown on any
        // later page.
        if (this.friendsList.firstSelectable == 0) {
            this.friendsList.removeCommand(prevPageCommand);
        } else {
            this.friendsList.addCommand(prevPageCommand);
        }
    }

    /*
     Shows the chat and profile commands that fit the selected contact
     */
    public final void updateSelectionCommands()
    {
        // With no current friend the chat command is left as it is and the profile command is
        // removed.
        Contact2 buddy = app.chatManager.currentFriend();
        if (buddy != null) {
            // Contacts of kind 15 lose the Chat command; every other non-null contact gets it.
            if (buddy.kind == 15) {
                friendsList.removeCommand(chatCommand);
            } else {
                friendsList.addCommand(chatCommand);
            }
        }

        // The profile command is shown only for a contact that is not flagged changed and not of
        // kind 2, and its label names the contact.
        if (buddy != null && !buddy.changed && buddy.kind != 2) {
            friendsList.addCommand(viewFriendsProfileCommand);
            viewFriendsProfileCommand.setLabel(new StringBuffer().append("View ").append(buddy.displayName).append("'s profile").toString());
        } else {
            friendsList.removeCommand(viewFriendsProfileCommand);
        }
    }

    public final void showFindFriends(Displayable backScreen)
    {
        app.chatManager.canvas.showFindFriends(backScreen);
    }

    public final void setNewsCount(int notifications)
    {
        // For a count of 3 the label becomes "News and requests [3]".
        newsCommand.setLabel(new StringBuffer().append("News and requests [").append(notifications).append("]").toString());
    }

    private void releaseLatestFaces()
    {
        // Clears the view and its commands together, so getLatestFacesList builds all three again
        // on next use.
        viewProfileCommand = null;
        latestFacesAddFriendCommand = null;
        latestFacesList = null;
    }

    private void releaseOnlineUsersList()
    {
        // Clears the list and all four of its commands together, so getOnlineUsersList recreates
        // the complete set on next use.
        this.contactProfileCommand = null;
        this.gridNextPageCommand = null;
        this.gridPrevPageCommand = null;
        this.addAsFriendCommand = null;
        this.onlineGridList = null;
    }

    public final void displayed(Displayable backScreen)
    {
        // A list is released only when the screen passed in is that list itself; any other screen
        // leaves both lists untouched.
        if (backScreen == this.onlineGridList) {
            releaseOnlineUsersList();
        } else if (backScreen == this.latestFacesList) {
            releaseLatestFaces();
        }
    }
}
