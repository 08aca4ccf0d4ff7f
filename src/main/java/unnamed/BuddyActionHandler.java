/*
 * Sends buddy, status and search requests to the chat server and to servlet URLs, and handles
 * their replies. Each request method builds a query URL and hands it to a NetworkTask with this
 * object as listener and a request ID. onResponse later branches on that ID to the matching
 * handler. Values needed to read a reply, such as pendingJid, addJids/addNames,
 * removeJids/removeNames, the subscribe fields and status, are kept in fields when the request is
 * sent, so a second request of the same kind sent before the reply arrives overwrites them. Every
 * reply except ForceQuit ends with a call to handleServerMessage.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Displayable;

public final class BuddyActionHandler implements ResponseListener{

	/**
	 * Holds the last URL built by any request method. Each call replaces it.
	 */
	private String requestURL = "";
	/**
	 * Saved by setOnlineStatus and applied through setAvailability only when the 1013 reply has no
	 * error.
	 */
	private String status = "";
	public  String removeNames[];
	public String[] addJids;
	/**
	 * When false, handleAddMultipleResponse updates the list but shows no result alert.
	 */
	private boolean showResult = true;
	public String[] removeJids;
	/**
	 * Optional hook run after an add-multiple reply. It gets callbackToken as its first argument.
	 */
	private EventHandler callback = null;
	private int callbackToken = -1;
	/**
	 * The jid being removed by removeBuddy. handleRemoveResponse reads it and then resets it to
	 * "".
	 */
	public String pendingJid = "";
	/**
	 * The subscribe fields are read by the 1010 branch. On acceptance it looks up and adds the
	 * contact under the key nick@domain.
	 */
	public String subscribeNick = "";
	public String subscribeGroup = "";
	public String subscribeDomain = "";
	public String domain;
	/**
	 * Screen that asked for the bot buddy list. The branch for request 32 compares it with the
	 * session friends list to decide whether to show an error dialog.
	 */
	public Displayable friendsScreen;
	private GridController mainApp;
	private FriendList buddyModel;
	/**
	 * Set by addMultipleBuddies. The add-result alert reads targetScreen through
	 * buddyModel.controller, not through this field directly.
	 */
	public Displayable targetScreen;
	public String[] addNames;
	
	
	public BuddyActionHandler(GridController mainApp, FriendList buddyModel) {
		this.mainApp = mainApp;
		this.buddyModel = buddyModel;		
	}

	/**
	 * Percent-encodes the UTF-8 bytes of value. Letters, digits and - _ . ~ * are kept as they
	 * are, and every other byte becomes %XX in uppercase hex, with space as %20 rather than '+'.
	 * For example "a b" gives "a%20b", and a two-byte character such as C3 A9 gives "%C3%A9". If
	 * UTF-8 is unavailable, the platform default encoding is used.
	 */
	static String encodeParam(String value) {
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns the signed byte into 0..255, so high bytes index the hex table
			// correctly. For 0xC3, c >> 4 is 12 ('C') and c & 0x0F is 3.
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '~' || c == '*') {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
						.append("0123456789ABCDEF".charAt(c & 0x0F));
			}
		}
		return sb.toString();
	}

	public void setOnlineStatus(String status, Displayable parentScreen) {
		this.status = status;
		// Only status is encoded. The session id is appended as stored.
		requestURL = GridController.getSetting("CHAT_SERVER_URL")
				.concat("?")
				.concat("sessionid=")
				.concat(GridController.sessionId).concat("&")
				.concat("command")
				.concat("=setOnlineStatus")
				.concat("&status=")
				.concat(encodeParam(status));

		new NetworkTask(this, parentScreen, requestURL,
				1013,
				102).submit();
		// The wait text spells the internal "notavailable" value as two words. Every other status
		// is shown as given.
		if(status.equals("notavailable")){
			StatusBar.showWait("Setting your status to "
					.concat("not available"));
		}
		else{
			StatusBar.showWait("Setting your status to ".concat(status));
		}
		
	}
	
	
    public void addMultipleBuddies(String jids[], String names[], String domain, Displayable source, boolean show, EventHandler callback, int token){
    	addJids = jids;
        addNames = names;
        this.domain = domain;
        targetScreen = source;
        showResult = show;
        this.callback = callback;
        callbackToken = token;
        // The domain goes once and each jid becomes a repeated buddy parameter. For jids {"a","b"}
        // the URL ends in "&domain=d&buddy=a&buddy=b". names are not sent; they are kept only to
        // build the result message.
        requestURL = GridController.getSetting("CHAT_SERVER_URL")
                        .concat("?").concat("sessionid=")
                        .concat(GridController.sessionId).concat("&")
                        .concat("command")
                        .concat("=addMultipleBuddy")
                        .concat("&").concat("domain").concat("=").concat(encodeParam(domain));
        for (int i = 0; i < jids.length; i++) {
            requestURL = requestURL.concat("&buddy=").concat(encodeParam(jids[i]));
        }
        // A null parent screen is passed, so the result alert is placed by
        // handleAddMultipleResponse instead.
        new NetworkTask(this, null, requestURL, 17,
                102).submit();
    }
    
     public void removeMultipleBuddies(String jids[], String names[],String domain) {
        // The reply handler reads these arrays by position, so names[i] must belong to jids[i].
        removeJids = jids;
        removeNames = names;
        requestURL = GridController.getSetting("CHAT_SERVER_URL")
                        .concat("?").concat("sessionid=")
                        .concat(GridController.sessionId).concat("&")
                        .concat("command")
                        .concat("=removeMultipleBuddy")
                        .concat("&").concat("domain").concat("=").concat(encodeParam(domain));
        for (int i = 0; i < jids.length; i++) {
            requestURL = requestURL.concat("&buddy=").concat(encodeParam(jids[i]));
        }

        StatusBar.showWait("Removing friends...");
        new NetworkTask(this, null, requestURL, 18,
                102).submit();
    }


	public void removeBuddy(String jid, boolean showStatus) {
		// Stored before sending so handleRemoveResponse knows which entry the OK refers to.
		pendingJid = jid;
		requestURL = GridController.getSetting("CHAT_SERVER_URL").concat("?")
				.concat("sessionid=")
				.concat(GridController.sessionId).concat("&")
				.concat("command")
				.concat("=removeBuddy")
				.concat("&jid=").concat(encodeParam(jid));
		// When showStatus is false no wait message is shown, but the reply handler still runs.
		if (showStatus) {
			StatusBar.showWait("Removing friends...");
		}
		new NetworkTask(this, null, requestURL, 8,
				102).submit();
	}

	public void sendSubscribeResponse(String jid, String name, String group, String domain, boolean response) {
	  // group is not sent to the server. It is stored only so an accepted contact can be created
	  // with it.
	  subscribeNick = name;
	  subscribeGroup = group;
	  subscribeDomain = domain;
	  // The accept flag is sent as the literal text true or false.
	  requestURL = GridController.getSetting("CHAT_SERVER_URL").concat("?")
				.concat("sessionid=")
				.concat(GridController.sessionId).concat("&")
				.concat("command")
				.concat("=subscribeResponse")
				.concat("&to=").concat(encodeParam(jid))
				.concat("&name=").concat(encodeParam(name)).concat("&")
			        .concat("domain").concat("=").concat(encodeParam(domain))     
				.concat("&accept=").concat(response ? "true" : "false");
		new NetworkTask(this, null, requestURL, 1010,
				102).submit();
	}
	
	
	public void fetchBuddiesWithBot(Displayable parent, int startIndex, int endIndex) {
		// The task below is tied to the session friends list, not to parent. parent is only
		// remembered for the error check in onResponse.
		friendsScreen = parent;
		StringBuffer url = new StringBuffer();

		// Start and end indices are appended as numbers after the fixed query, giving a page
		// window such as "&startIndex=0&endIndex=20".
		url.append(mainApp.servletUrl.concat("buddyAdvanced?type=getBuddyWithBot&pk_sUserName=").concat(mainApp.locationSettings.username)
				.concat("&startIndex=")).append(startIndex).append("&endIndex=").append(endIndex);
		requestURL = url.toString();
		NetworkTask task;
		(task = new NetworkTask(this,
				mainApp.session.friendsList, requestURL,
				32,
				102)).showAlert = false;
		task.submit();
	}
	
	public void searchFreeBuddies(Displayable parent, int startIndex, int endIndex){
		StringBuffer url = new StringBuffer();
			
		// The search text is taken from the roster canvas field addTarget and percent-encoded.
		url.append(mainApp.servletUrl.concat("myBuddy?type=freeSearch&pk_sUserName=").concat(mainApp.locationSettings.username).concat("&searchString=")
				.concat(encodeParam(mainApp.getTabsScreen().roster.canvas.addTarget)).concat("&startIndex=")).append(startIndex).append("&endIndex=").append(endIndex);
		requestURL = url.toString();
		
		NetworkTask task = new NetworkTask(this, parent, requestURL,
				4006, 102);
		
		// The wait message is given the task, so the status bar can refer to the running request.
		// The text reads "Searching GRID for friends".
		StatusBar.showWaitWithCallback("Searching GRID for "
				.concat("Friend".toLowerCase())
				.concat("s"), task);
		task.submit();
	}
	
	public void searchAdvancedBuddies(Displayable parent, int startIndex, int endIndex){
		StringBuffer url = new StringBuffer();
			
		// queryString is appended exactly as stored, with no separator or encoding added here.
		url.append(mainApp.servletUrl.concat("myBuddy?type=advancedSearch&pk_sUserName=").concat(mainApp.locationSettings.username)
					.concat(mainApp.getTabsScreen().roster.canvas.queryString).concat("&startIndex=")
					).append(startIndex).append("&endIndex=").append(endIndex);
		
		requestURL = url.toString();
		
		// The URL is trimmed before sending. The unused requestURL field keeps the untrimmed text.
		NetworkTask task = new NetworkTask(this, parent, requestURL.trim(),
				5010,
				102);
		
		StatusBar.showWaitWithCallback("Searching GRID for "
				.concat("Friend".toLowerCase())
				.concat("s"), task);
		task.submit();
	}
	

	public void fetchGridUsers(int startIndex, int endIndex, String offline,Displayable parent) {
		// offline is sent unencoded as the type parameter.
		requestURL = mainApp.servletUrl.concat("getGridUsers?".concat("pk_sUserName=").concat(mainApp.locationSettings.username)
				.concat("&startIndex=").concat(Integer.toString(startIndex))
				.concat("&endIndex=").concat(Integer.toString(endIndex))
				.concat("&type=").concat(offline));
		NetworkTask task = new NetworkTask(this, parent, requestURL,
				1011,
				102);
		StatusBar.showWaitWithCallback("Fetching online Grid users...", task);
		task.submit();
	}

	public void onResponse(Displayable parentScreen, byte res[], int requestID,
			int responseCode, Object o) {		
		// The reply is decoded with the platform default charset. hasErrors tests only the "ERROR"
		// prefix, while the 4007 branch tests the shorter "ERR".
		String resStr = new String(res);
		boolean hasErrors = resStr.startsWith("ERROR");
		String parts[] = TextUtil.split(resStr, "|");

		/*
		 * First check if the user logged in using another platform.
		 */
		if (parts[0].equalsIgnoreCase("ForceQuit")) {
			// A message from the server, if one follows the marker, is shown in place of the
			// built-in text.
			if (parts.length > 1) {
				mainApp.showError(parts[1]);
			} else {
				mainApp.showError("User ".concat(mainApp.locationSettings.displayName)
						.concat(" logged on to Grid from another platform! "
										+ "Aborting application..."));
			}
			return;
		}		

		if (requestID == 4006) {
			// On response code 1002 the page window is shifted by 20 rows, up for pageMode 1 and
			// down for pageMode 2, and the previous screen is shown again. For example, offset 20
			// and end 40 in mode 2 become 0 and 20.
			if (responseCode == 1002) {
				if (buddyModel.canvas.pageMode == 1) {
					buddyModel.canvas.pageOffset += 20;
					buddyModel.canvas.pageEnd += 20;
				}else if (buddyModel.canvas.pageMode == 2) {
					buddyModel.canvas.pageOffset -= 20;
					buddyModel.canvas.pageEnd -= 20;
				}
				ScreenManager.getInstance().show(
						GridController.getScreenOwner(parentScreen),
						parentScreen);
			} else {
				handleAddBuddyResponse(hasErrors, parts);
			}
		} else if (requestID == 5010) {
			if (responseCode == 1002) {
				if (buddyModel.canvas.pageMode == 1) {
					buddyModel.canvas.pageOffset += 20;
					buddyModel.canvas.pageEnd += 20;
				}else if (buddyModel.canvas.pageMode == 2) {
					buddyModel.canvas.pageOffset -= 20;
					buddyModel.canvas.pageEnd -= 20;
				}
				ScreenManager.getInstance().show(
						GridController.getScreenOwner(parentScreen),
						parentScreen);
			} else {
				handleFreeSearchResponse(hasErrors, parts);
			}
		} else if (requestID == 32) {
			// Marked loaded even on error, so the home navigator does not keep waiting for
			// friends.
			if (!mainApp.homeNavigator.friendsLoaded) {
				mainApp.homeNavigator.friendsLoaded = true;
			}
			if (hasErrors) {
				// The retry dialog appears only when the friends list screen made the fetch.
				if (friendsScreen.equals(mainApp.session.friendsList)) {
					AlertBox.showYesNo(buddyModel.canvas, "Error",
							"There is a problem locating your friends right now. Please try again later",
							32,
							4);
				}
			} else {
				handleGridUsersResponse(parts);
			}
		}else if(requestID == 4007){
			int count ;
			
			// Integer.parseInt runs only when the reply is not an error, and a count of zero sends
			// nothing.
			if (resStr.startsWith("ERR") == false
					&& (count = Integer.parseInt(parts[0])) > 0) {
				
				String requests = "NOTIFICATION|".concat(parts[0]);
					
				// four fields per request; the fourth one is not used
				for (int j = 0; j < count; j++) {
					// Each request takes parts at 1+4j, 2+4j and 4+4j and skips 3+4j. For
					// "2|a|b|c|d|e|f|g|h" this gives "NOTIFICATION|2|7|a|0||b||d|7|e|0||f||h".
					// parts must hold at least 1 + 4 × count fields.
					requests = requests
							.concat("|7|").concat(parts[1 + j * 4])
							.concat("|0||").concat(parts[2 + j * 4])
							.concat("||").concat(parts[4 + j * 4]);
				}
				// The chat manager is created on first use so the notification has a handler.
				if(mainApp.getTabsScreen().chat==null){
					mainApp.getTabsScreen().chat = new RequestManager(mainApp);
				}
				mainApp.getTabsScreen().chat.screens.handleNotification(requests,
								mainApp.getDisplay().getCurrent());					
			}
		}else if(requestID == 1011){
			// Response code 1002 goes back to the previous screen before the error check, so no
			// alert or list is shown for it.
			if(responseCode == 1002){
				ScreenManager.getInstance().show(
						GridController.getScreenOwner(parentScreen),
						parentScreen);
			}else if (hasErrors) {				
				 AlertBox
					.show("There was a problem fetching online users. " +
								"Please try again later",
							((BaseCanvas) mainApp.session.getOnlineUsersList()).currentScreen,
							4);
			} else {
				mainApp.session.showOnlineUsers(parts);
			}
		}else if(requestID == 1010){
			if (!hasErrors) {
				if (mainApp.getTabsScreen().selectedIndex == 1) {
					// The contact is added only when nick@domain is not already in the list. The
					// scroll is reset and the last selectable row moves to the new last entry.
					if (buddyModel.findFriendIndex(subscribeNick.concat("@").concat(subscribeDomain),
							0) == -1) {
						buddyModel.friends.addElement(new Contact2(subscribeNick,
								subscribeGroup, subscribeDomain, "",
								mainApp.session.friendsList.getItemWidth(),
								12));
						mainApp.session.friendsList.resetScroll();
						mainApp.session.friendsList.lastSelectable = buddyModel.friends.size() - 1;
					}
					mainApp.getTabsScreen().sortRoster();
					// This branch uses the chat manager without creating it, so it must already
					// exist when a subscribe reply arrives.
					mainApp.getTabsScreen().chat.removeAndShow("Accept",
								"Successfully accepted.");
				} else if (mainApp.getTabsScreen().selectedIndex == 2) {
						mainApp.getTabsScreen().chat.removeAndShow(
								"Deny",
								"Successfully denied.");
				}
				// selectedIndex is reset on both success and failure, so the next subscribe reply
				// needs a fresh action.
				mainApp.getTabsScreen().selectedIndex = -1;
			} else {
				// On failure the text after '~' is shown as the message; without it a generic
				// text is shown.
				String message[] = TextUtil.split(resStr,
						"~");
				String errMessage = message.length > 1 ? message[1]
						: "Could not complete your request. Please try again later.";
				if (mainApp.getTabsScreen().selectedIndex == 1) {
					mainApp.getTabsScreen().chat.showMessage("Error", errMessage);
				} else if (mainApp.getTabsScreen().selectedIndex == 2) {
					mainApp.getTabsScreen().chat.showMessage("Error", errMessage);
				}
				mainApp.getTabsScreen().selectedIndex = -1;
			}

		}
		else if(requestID== 17){
			handleAddMultipleResponse(resStr);
		}
		else if(requestID == 18){
			handleRemoveMultipleResponse(resStr);
		}
		else if(requestID == 8){
			handleRemoveResponse(resStr);
		}else if(requestID == 1013){
			if(hasErrors){
				// As with subscribe replies, the text after '~' is preferred over the generic
				// failure message.
				String message[] = TextUtil.split(resStr,
						"~");
				if (message.length > 1) {
					AlertBox.show(message[1], parentScreen,
							4);
				}else{
					AlertBox.show("Could not set status. Please try again later." ,parentScreen,
							4);
				}
			}else{
				// The new status becomes local only after the server accepts it.
				mainApp.locationSettings.setAvailability(status);
				AlertBox.show("Successfully set your new status", parentScreen, 6);
			}
		}	
	
	
		// Every reply that reaches this point, error or not, is also passed to the tabs screen.
		mainApp.getTabsScreen().handleServerMessage(resStr);
		
	}
	
	
	private void handleRemoveResponse(String resStr){
		int index= -1;
		// The display name is read before the entry is removed. It is used only for the denied
		// alert.
		String name = buddyModel.lookupDisplayName(pendingJid);
		if(resStr.startsWith("OK")){			
			if ((index = buddyModel.findFriendIndex(pendingJid,
					0)) != -1) {
				// Kind and row height are taken before removal, because the index is no longer
				// valid afterwards.
				int kind = ((Contact2) buddyModel.friends.elementAt(index)).kind;				  
				int height = ContactListScreen.itemHeight((Contact2) buddyModel.friends
						.elementAt(index));
				buddyModel.friends.removeElementAt(index);
				mainApp.session.friendsList.lastSelectable = buddyModel.friends.size() - 1;
				// If the selection was on the removed last row, it moves to the new last row and
				// the scroll resets. Otherwise the scroll is adjusted by the removed row's height.
				if (mainApp.session.friendsList.selectedIndex2 >= buddyModel.friends
						.size()) {
						mainApp.session.friendsList.selectedIndex2 = buddyModel.friends
								.size() - 1;
						mainApp.session.friendsList.unselectCurrent();
						mainApp.session.friendsList.adjustScrollPosition(true, 0);

					} else {
						mainApp.session.friendsList.adjustScrollPosition(false, height);
					}
				 // While a search is active, the filtered list is rebuilt from the same keyword so
				 // it no longer holds the removed friend.
				 if (mainApp.session.searchActive) {
						buddyModel.filteredFriends.removeAllElements();						
						mainApp.session.search(buddyModel.canvas.searchKeyword);
						mainApp.session.friendsList.resetScroll();						
				 }
				if(mainApp.getTabsScreen().unsubscribing){
					buddyModel.showFriends();
				}				
				else if ( kind == 15) {
					AlertBox.showWithTitle("Alert", TextUtil.split(name, "@")[0].concat(
								" has denied your friend request"), null, 6);
				}
				else if( mainApp.getDisplay().getCurrent() == mainApp.getContactCache().state.chatScreen
							&& mainApp.getContactCache().state.chatTabs.getValue(mainApp.getContactCache().state.chatTabs
								.selectedIndex).equalsIgnoreCase(pendingJid)){
					buddyModel.showFriends();
				}else if(mainApp.getDisplay().getCurrent() == mainApp.session.friendsList){
						buddyModel.showFriends();
					}
				
					// Any open chat with the removed jid is closed, whichever screen branch ran
					// above.
					mainApp.getContactCache().state.removeChat(pendingJid);
					
			} else {
				// An OK for a jid not in the list only refreshes the visible friends list.
				if ((mainApp.getDisplay().getCurrent() == mainApp.session.friendsList)
						|| (mainApp.getDisplay().getCurrent() == StatusBar.instance)) {
					buddyModel.showFriends();
				}
			}
		}else{
			AlertBox.show("We could not remove this friend right away. Please try again later",
					mainApp.session.getFriendsMenu(),
					4);
		}
		// Cleared on every path, so a later reply cannot act on an old jid.
		pendingJid = "";
	
	}
	
	private void handleRemoveMultipleResponse(String resStr){
		String removedNames = "", failedNames = "";
		boolean success = false , fail = false;
		String title ,message = "";
		String status[] = null;
		int index= -1;

		// The reply must contain '~'. After it come '|'-separated flags, one per removeJids entry
		// in order. "1" removes the entry, "0" records a failure, and any other value is ignored.
		resStr = TextUtil.split(resStr, "~")[1];
		status = TextUtil.split(resStr, "|");
		for(int i=0 ; i<removeJids.length ; i++){
			if(status[i].trim().equals("1")){
				if ((index = buddyModel.findFriendIndex(removeJids[i], 1)) != -1) {
					buddyModel.friends.removeElementAt(index);
				}
				// Names are collected with a leading comma, which substring(1) strips later.
				// Removing Ann and Bob gives ",Ann,Bob" and then "Ann,Bob".
				removedNames = removedNames.concat(",").concat(removeNames[i]);
				success = true; 								
			}
			else if(status[i].trim().equals("0")){
				failedNames = failedNames.concat(",").concat(removeNames[i]);
				fail = true;
			}
		}
		// After removals the last selectable row is clamped and the selection goes back to the
		// first row, so it cannot point past the end.
		if(mainApp.session.friendsList.lastSelectable >= buddyModel.friends.size()){
			mainApp.session.friendsList.lastSelectable = buddyModel.friends.size() - 1;
			mainApp.session.friendsList.selectedIndex2 = mainApp.session.friendsList.firstSelectable;
			mainApp.session.updateSelectionCommands();
		}
		// The four cases choose the title: a mix of results gives "Alert", only failures or no
		// flags give "Error", and only successes give "Success".
		if(success && fail){
			title = "Alert";
			message = "Successfully removed ".concat(removedNames.substring(1)).concat(" and ")
								.concat(" failed to remove").concat(failedNames.substring(1));
		}else if(!success && fail){
			title = "Error";
			message = " failed to remove".concat(failedNames.substring(1));
		}else if(success && !fail){
			title = "Success";
			message = "Successfully removed ".concat(removedNames.substring(1));
		}else{
			title = "Error";
			message = "Failed to remove your selected friends";
		}
		// The clamp is checked again after the message is built, and the selection is reset if it
		// lies past the last row.
		if(mainApp.session.friendsList.lastSelectable > buddyModel.friends.size() - 1){
			mainApp.session.friendsList.lastSelectable = buddyModel.friends.size() - 1;
		}
		if(mainApp.session.friendsList.selectedIndex2 > mainApp.session.friendsList.lastSelectable){
			mainApp.session.friendsList.selectedIndex2 = mainApp.session.friendsList.firstSelectable;
		}
		mainApp.session.friendsList.resetScroll();
		mainApp.getTabsScreen().sortRoster();
		mainApp.session.updateSelectionCommands();
		AlertBox.showWithTitle(title, message, mainApp.session.removeFriendForm.getDisplayable(), 6);
		
	}
	
	private void handleAddMultipleResponse(String resStr){
		String status[] = null;
		String title, message = "";
		String good = "", wrong = "";
		boolean hasSuccess = false, hasFailure = false;

		// Same layout as the remove reply: after '~', one flag per entry of addJids, in order.
		// addNames must be at least as long as addJids. Flags are trimmed, as in the remove handler.
		resStr = TextUtil.split(resStr, "~")[1];
		status = TextUtil.split(resStr, "|");
		for(int i=0 ;i < addJids.length; i++){
			if(status[i].trim().equals("1")){						
				// Each accepted jid is added as a new kind-15 entry using the shared domain,
				// without checking for an existing entry.
				buddyModel.friends.addElement(new Contact2(addJids[i], addNames[i], domain, "",
								mainApp.session.friendsList.getItemWidth(),
								15));										
				good = good.concat(",").concat(addNames[i]);
				hasSuccess = true;					
			}else if(status[i].trim().equals("0")){
				wrong = wrong.concat(",").concat(addNames[i]);
				hasFailure = true;
			}
		}
		if(hasSuccess && hasFailure){
			title = "Alert";
			message = "Successfully sent add request to ".concat(good.substring(1)).concat(" and").concat(" Failed to add ")
					.concat(wrong.substring(1));
		}else if(!hasSuccess && hasFailure){
			title = "Error";
			message = "Failed to add ".concat(wrong.substring(1));
		}
		else if(hasSuccess && !hasFailure){
			title = "Success";
			message = "Successfully sent add request to ".concat(good.substring(1));
		}
		else{
			title = "Error";
			message = "Failed to add ";
		}
										
		mainApp.session.updateSelectionCommands();
		mainApp.session.friendsList.resetScroll();
		// The last selectable row and the roster order are updated only when the list is not
		// empty.
		if(buddyModel.friends.size()>0){
			mainApp.session.friendsList.lastSelectable = buddyModel.friends.size() - 1;
			mainApp.getTabsScreen().sortRoster();
				}
		if( mainApp.session.searchActive){
			buddyModel.filteredFriends.removeAllElements();
			mainApp.session.search(buddyModel.canvas.searchKeyword);
		}
		if (showResult){
			AlertBox.showWithTitle(title, message,
				buddyModel.controller.targetScreen, 6);
				}
		if (callback != null) {
		// The callback runs even when the result alert is suppressed, with 0 and null as its other
		// arguments.
		callback.handle(callbackToken, 0, null);
			}
		mainApp.session.updateSelectionCommands();
	}	

	private void handleGridUsersResponse(String parts[]) {
		// parts[0] is the friend count from the server. buddiesLen is read but not used below.
		int buddiesLen = buddyModel.friends.size(), serveFriendsLen = Integer
				.parseInt(parts[0]);
		// A final field of "1" clears the local list before loading and marks that more pages
		// exist. Any other value marks this as the last page.
		if (parts[parts.length - 1].trim().equals("1")) {
			if(buddyModel.friends.size() > 0){
				buddyModel.friends.removeAllElements();
			}
			mainApp.session.setHasMorePages(true);
		}
		else{
			mainApp.session.setHasMorePages(false);
		}
		if (serveFriendsLen > 0) {
			// loadFriends gets all parts, not only the entries. The last selectable row then
			// becomes firstSelectable + size − 1, for example 0 + 5 − 1 = 4 for five friends.
			mainApp.chatManager.loadFriends(parts);
			mainApp.homeNavigator.reset();
			mainApp.session.friendsList.lastSelectable = mainApp.session.friendsList.firstSelectable
							+ buddyModel.friends.size() - 1;
			mainApp.getTabsScreen().sortRoster();
			mainApp.session.getFriendsMenu().resetScroll();
		}		
		
		// The friends list is repainted here only when another screen asked for the fetch.
		if (!buddyModel.controller.friendsScreen.equals(mainApp.session.friendsList)) {
				mainApp.session.friendsList.repaint();
		}
		if (! mainApp.finished) {
				mainApp.finished = true;
		}
		if (! mainApp.homeNavigator.friendsLoaded) {
				mainApp.homeNavigator.friendsLoaded = true;
		}		
		// After the first successful buddy load, the poll task is created once.
		ensureBuddyPanel();
	}

	private void ensureBuddyPanel() {
		// Created only while no pending request exists, with errors suppressed.
		if (mainApp.pendingRequest == null) {
			mainApp.pendingRequest = new PollTask(buddyModel.controller,
					null, -1);
			mainApp.pendingRequest.showErrors = false;
		}
	}

	private void handleAddBuddyResponse(boolean isError, String parts[]) {
		if (!isError) {
			// A success reply of type "user" is a result list. Its page buttons are updated, and
			// the method returns before the cell number is cleared.
			if (parts[1].equalsIgnoreCase("user")) {
				buddyModel.canvas.getFriendsList();
				buddyModel.canvas.updatePageButtons(parts);
				handleAdvancedSearchList(parts);
				return;
			}
			// The user seems to have entered his own username
			if (parts[2].equalsIgnoreCase(mainApp.locationSettings.username)) {
				AlertBox
						.showWithTitle(
								"Alert",
								"Oops, you cannot add yourself as friend. Try adding someone else, it's not fun talking to yourself anyway",
								buddyModel.canvas.getFindFriendsForm(),
								6);
			} else {
				// An unknown user is shown as a one-entry result list, again returning early. A
				// known one triggers an alert naming the last reply field.
				if (buddyModel.findFriendIndex(parts[2],
						1) == -1) {
					buddyModel.canvas.getFriendsList().clear();
					buddyModel.canvas.onFriendsLoaded(parts);
					buddyModel.canvas.showFriendsList();
					return;
				} else {
					AlertBox.showWithTitle("Alert", parts[parts.length - 1]
							.concat(" (").concat(
									buddyModel.canvas.getCellNumber()).concat(
									") is already in your friend list"),
							buddyModel.canvas.getFindFriendsForm(),
							6);
				}
			}

		} else {
			// An error of type "cellNumber" opens the invite screen with the searched text filled
			// in.
			if (parts[1].equalsIgnoreCase("cellNumber")) {
				mainApp.desktopCreator.showInviteScreen(buddyModel.canvas.getFindFriendsForm());
				mainApp.desktopCreator.cellNumberField
						.setText(buddyModel.canvas.addTarget);
			} else {
				int index;
				// The search text is looked up in the local list. A kind-15 match is reported as
				// pending, any other match as already a friend.
				if ((index = buddyModel.findFriendIndex(
						buddyModel.canvas.addTarget, 2)) != -1) {
					Contact2 buddy = (Contact2) buddyModel.friends.elementAt(index);
					if (buddy.kind == 15) {
						AlertBox
								.showWithTitle(
										"Warning",
										"You sent an add request to "
												.concat(buddy.location)
												.concat(
														", it is pending now"),
										buddyModel.canvas.getFindFriendsForm(),
										4);
					} else {
						AlertBox.showWithTitle("Alert", buddyModel.canvas.addTarget
								.concat(" is already a friend of yours"),
								buddyModel.canvas.getFindFriendsForm(),
								6);
					}
				} else {
					// Is this the user's own name?
					if (buddyModel.canvas.addTarget
							.equalsIgnoreCase(mainApp.locationSettings.displayName)) {
						AlertBox
								.showWithTitle(
										"Alert",
										"Oops, you cannot add yourself as friend. Try adding someone else, it's not fun talking to yourself anyway",
										buddyModel.canvas.getFindFriendsForm(),
										6);
					} else {
						// An unknown name that is not the user's own opens the invite screen with
						// an empty number field.
						mainApp.desktopCreator.showInviteScreen(buddyModel.canvas
								.getFindFriendsForm());
						mainApp.desktopCreator.cellNumberField.setText("");
					}
				}
			}
		}
		// Runs on every path that does not return early above.
		buddyModel.canvas.setCellNumber("");
	}
	
	private void handleFreeSearchResponse(boolean isError, String parts[]) {
		if (isError) {
			AlertBox.showWithTitle("Alert", "No friends found", buddyModel.canvas.getAdvancedSearchForm(),
					6);
		} else {
			handleFreeSearchList(parts);
			buddyModel.canvas.updatePageButtons(parts);
		}
	}
	private void handleFreeSearchList(String parts[]) {
		buddyModel.canvas.getFriendsList().clear();
		// In free-search replies parts[0] is the result count, followed by the entries that
		// addFriendEntries reads.
		int length = Integer.parseInt(parts[0]);
		if (length <= 0) {
			AlertBox.showWithTitle("Alert", "No friends found", buddyModel.canvas.getAdvancedSearchForm(),
					6);
		} else {
			buddyModel.canvas.addFriendEntries(length, parts);		
			buddyModel.canvas.showFriendsList();
		}

	}

	private void handleAdvancedSearchList(String parts[]) {
		buddyModel.canvas.getFriendsList().clear();
		// Here the count sits at parts[2], after the type field at parts[1].
		int length = Integer.parseInt(parts[2]);
		if (length <= 0) {
			AlertBox.showWithTitle("Alert", "No friends found", buddyModel.canvas.getFindFriendsForm(),
					4);
		} else {
			// The pairs start at parts[3]; addFriendEntries reads them from index 1.
			String[] entries = new String[parts.length - 2];
			// Copying from parts[2] puts the count at entries[0]. With seven parts, entries has
			// five elements and entries[0] is parts[2], the same layout as a free-search reply.
			System.arraycopy(parts, 2, entries, 0, entries.length);
			buddyModel.canvas.addFriendEntries(length, entries);
			buddyModel.canvas.showFriendsList();
		}

	}
}
