/*
 * Runs the chat side of the client: it builds chat-server command URLs from the CHAT_SERVER_URL
 * setting and the session id, and submits each one as a NetworkTask with this object as listener
 * and a numeric request code. Replies come back through onResponse. It handles ForceQuit and codes
 * 24, 91 and 92 itself, then passes every reply to handleServerResponse, which dispatches on the
 * same code. Pushed lines arrive separately in onServerMessage and are routed by prefix to
 * handleIncomingMessage or the history loader. The request methods write url, roomName, newName
 * and leavingRoom, and the reply handlers later read them back. roomEntries holds "room|title"
 * strings that are mirrored onto the chatroom list screen.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Because every NetworkTask here is created with this as its listener, each request's reply
 * returns through onResponse tagged with the request code given at submit time.
 */
public final class ChatController implements ResponseListener {
	public GridController app;
	
	/**
	 * The same object as app.chatManager; its friends Vector of Contact2 is the source for every
	 * friend-selection list built here.
	 */
	private FriendList friends;
	/**
	 * Holds the most recently built request URL; each request method overwrites it before
	 * submitting.
	 */
	private String url;
	private boolean firstTime;
	/**
	 * Display name used for the last incoming message; for a renameConference push it holds the
	 * new topic instead.
	 */
	public String sender;
	/**
	 * Room or buddy JID of the last incoming message, also set by leaveRoom; the code 96 reply
	 * renames the room entry stored under this value.
	 */
	public String roomName;
	public int messageKind;
	public ChatRoomController state;
	public SelectableList inviteDialog;
	public boolean creatingRoom;
	/**
	 * Name typed by renameChatroom, kept here because the code 93 and 96 reply handlers read it
	 * when the reply arrives.
	 */
	public String newName;
	/**
	 * Created lazily by ensureRoomList; each element is "roomJid|title", and indexOfRoom matches
	 * on the part before the "|".
	 */
	public Vector roomEntries;
	private String leavingRoom;
	
	/**
	 * The string fields start as empty strings so later equals and concat calls do not meet null;
	 * roomEntries stays null until ensureRoomList first runs.
	 */
	public ChatController(GridController app) {
		super();
		this.app = app;
		url = "";
		firstTime = true;
		sender = "";
		roomName = "";
		creatingRoom = false;
		newName = "";
		friends = app.chatManager;
		state = new ChatRoomController(app);
	}
	
	/**
	 * Fills the select-friends screen with eligible contacts and needs at least two of them. In
	 * "create" mode it goes to the chatroom-name screen first; any other mode shows the friend
	 * list directly. For example, three contacts with one marked changed gives num 2, so setup
	 * proceeds.
	 */
	public final void launchRoomSetup(DisplayCallback listener, Displayable displayable, String mode) {
		// friendScreen is where the error alerts for the code 12 and 10005 replies are shown, so
		// it must be set before those requests go out.
		state.friendScreen = state.getSelectFriendsScreen();
    	((BaseCanvas)state.selectFriendsScreen).currentScreen = displayable;
    	((BaseCanvas)state.selectFriendsScreen).listener = listener;
        // Cleared before refilling so repeated calls do not add the same contacts twice.
        state.selectFriendsScreen.clear();
        int num = 0;
        // Contacts with changed set or kind 15 are left out.
        for (int i = 0; i < friends.friends.size(); i++) {
			Contact2 contact = (Contact2)friends.friends.elementAt(i);
			if (!contact.changed && contact.kind != 15) {
				state.selectFriendsScreen.addImageText(ImageUtil.getImage(contact.kind), contact.displayName, contact.username, false);
				num++;
			}
		}
		
        // num counts only the rows actually added, not every contact in the list.
        if (num < 2) {
        	if (mode.equals("create"))
        		AlertBox.show("You must have at least two confirmed friends to start a chatroom", displayable, 4);
        	else
        		AlertBox.show("You must have at least two confirmed friends to add in this chatroom", displayable, 4);
        } else {
            state.setSelectFriendsMode(mode);
			if (mode.equals("create"))
				ScreenManager.getInstance().show(state, state.getChatroomNameScreen(displayable));
			else
				ScreenManager.getInstance().show(state, state.selectFriendsScreen);
        }
	}
	
	/**
	 * Brings up the chat screen with the given room's tab selected, creating the tab if it does
	 * not exist yet.
	 */
	public final void openChatWindow(String room, String topic, Displayable previousScreen, int kind) {
		// Opening again from the chat screen itself keeps the earlier screen as the return target
		// instead of pointing back at the chat screen.
		if (previousScreen != state.chatScreen)
			state.previousScreen = previousScreen;
		state.getChatScreen();

		// A room gets one tab only: topic becomes the title and room the value that later lookups
		// use.
		if (state.chatTabs.indexOf(room) == -1)
			state.chatTabs.addItem(topic, room, kind);
			
		// The index is looked up again after any add, so a new tab is selected too.
		state.chatTabs.selectedIndex = state.chatTabs.indexOf(room);
		state.chatTabs.setText(room, state.chatTabs.selectedIndex);
	    state.updateChatCommands();
	    state.chatScreen.setSelectedIndex(1);
	    ScreenManager.getInstance().show(state, state.getChatScreen());
	}
	
	/**
	 * Stores room, topic and inviter on state for the later join, then builds an Accept/Deny list
	 * on the accept-deny screen. The code 16 reply reads inviteDialog's selected value, so this
	 * must have run before a join reply arrives.
	 */
	public final void showInvitation(String roomName, String topic, String userName, String from, Displayable previousScreen, DisplayCallback listener) {
		state.roomName = roomName;
		state.topic = topic;
		state.inviterName = userName;
		state.getAcceptDenyScreen();
    	((BaseCanvas)state.acceptDenyScreen).currentScreen = previousScreen;
    	((BaseCanvas)state.acceptDenyScreen).listener = listener;
		state.acceptDenyScreen.clear();
		// The inviter's name comes from chatManager, with from used as the fallback passed to the
		// lookup.
		inviteDialog = new SelectableList((new StringBuffer()).append("Chatroom").append(": ").append(app.chatManager.lookupNameOrDefault(userName, from)).append(" invited you to join ").append(topic).toString(), state.acceptDenyScreen.getContentWidth(), 0);
		inviteDialog.addText("Accept");
		inviteDialog.addText("Deny");
		state.acceptDenyScreen.addItem(inviteDialog);
	}
	
	/**
	 * Does nothing when the normalized text is empty. Otherwise it echoes "Me (time) : text" into
	 * the current tab before sending. A tab item type of 2 sends a group message; any other type
	 * sends a private message to the tab's value.
	 */
	public final void sendTypedMessage() {
		if (UrlEncoder.normalize(state.messageBox.getLabel()).length() > 0) {
			// The selected tab's value is the room or buddy JID that the message is addressed to.
			String s1 = state.chatTabs.getValue(state.chatTabs.selectedIndex);
			state.chatTabs.setItemText(state.chatTabs.getText(state.chatTabs.selectedIndex), (new StringBuffer()).append("Me (").append(ChatController.currentTimeStamp()).append(") : ").append(UrlEncoder.normalize(state.messageBox.getLabel())).toString(), false);
			int i = state.chatTabs.getItemType(state.chatTabs.selectedIndex);
			if (i == 2)
				sendGroupMessage(state.messageBox.getLabel(), s1);
			else
				sendPrivateMessage(s1, state.messageBox.getLabel());
			// The box is cleared only after the request is built, because both send paths read its
			// label.
			state.messageBox.setText("");
			state.chatScreen.repaint();
			// Returns to the chat screen if another screen, such as the text box, is current.
			if (GridController.display.getCurrent() != state.chatScreen) {
				ScreenManager.getInstance().show(state, state.chatScreen);
			}
		}
	}
	
	/**
	 * Converts the current time to Date.toString form and passes it through
	 * TextUtil.formatRelativeDate to get the displayed timestamp.
	 */
	public static String currentTimeStamp() {
		Date date = new Date(System.currentTimeMillis());
		String s = date.toString();
		s = TextUtil.formatRelativeDate(s);
		return s;
	}
	
	public static String toConferenceJid(String room) {
		if (room.indexOf("@") == -1)
			room = room.concat("@conference.").concat(GridController.getSetting("XMPP_HOST"));
		return room;
	}
	
	/**
	 * Requests members 0 to 100 of the named group from the servlet; the code 24 reply goes to
	 * addGroupMembers with add false.
	 */
	public final void loadGroupMembers(String aliasName, Displayable previousScreen) {
		url = (new StringBuffer()).append(app.servletUrl).append("showMembers?type=myMembers&pk_sCircleName=").append(encodeParam(aliasName)).append("&startIndex=0&endIndex=100").toString();
		new NetworkTask(this, previousScreen, url, 24, 102).submit();
		StatusBar.showWait("Loading group members ...");
	}
	
	/**
	 * The code 10 reply either removes the invite with a success notice or offers a retry message.
	 */
	public final void rejectConference(String room, String inviter,String reason) {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("conferenceRejection").append("&").append("room").append("=").append(encodeParam(room)).append("&inviter=").append(encodeParam(inviter)).append("&reason=").append(encodeParam(reason)).toString();
		new NetworkTask(this, null, url, 10, 102).submit();
	}
	
	/**
	 * The code 92 reply swaps the history menu to offer the "off" command and sets the static
	 * saveChatOn flag.
	 */
	public final void enableChatSaving() {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("saveChat").append("&").append("value").append("=").append("true").toString();
		new NetworkTask(this, state.chatScreen, url, 92, 102).submit();
	}
	
	/**
	 * The code 91 reply mirrors the code 92 case, offering the "on" command again and clearing
	 * saveChatOn.
	 */
	public final void disableChatSaving() {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("saveChat").append("&").append("value").append("=").append("false").toString();
		new NetworkTask(this, state.chatScreen, url, 91, 102).submit();
	}
	
	/**
	 * Asks for ten entries starting at index: index 0 gives endIndex 9, and index 10 gives 19. On
	 * the code 88 reply, only one starting with "Error" gets an alert.
	 */
	public final void loadChatHistory(String who, int index) {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("getChatHistory").append("&").append("buddyName").append("=").append(encodeParam(who)).append("&").append("startIndex").append("=").append(Integer.toString(index)).append("&").append("endIndex").append("=").append(Integer.toString((index + 10) - 1)).toString();
		new NetworkTask(this, null, url, 88, 102).submit();
	}
	
	/**
	 * Both the message and the buddy are form-encoded into the URL; the code 90 reply has no
	 * branch of its own and only reaches tabsScreen.handleServerMessage.
	 */
	private void sendPrivateMessage(String buddy, String message) {
		try {
			String temp = message;		
			temp = UrlEncoder.encodeForm(temp);
			message = temp;
			url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("sendMessage").append("&").append("to").append("=").append(UrlEncoder.encodeForm(buddy)).append("&").append("message").append("=").append(message).toString();
		} catch (Exception _ex) { }
		new NetworkTask(this, null, url, 90, 104).submit();
	}
	
	/**
	 * Sends the form-encoded message to a room with code 18; like code 90, that reply is handled
	 * only by tabsScreen.handleServerMessage.
	 */
	private void sendGroupMessage(String message, String to) {
		try {
			String temp = message;
			temp = UrlEncoder.encodeForm(temp);
			message = temp;
		} catch (Exception _ex) {}
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("sendGroupMessage").append("&").append("room").append("=").append(encodeParam(to)).append("&message=").append(message).toString();
		new NetworkTask(this, null, url, 18, 104).submit();
	}
	
	public final void leaveRoom(String room, String nick) {
		// Kept because the code 20 reply uses leavingRoom to close the tab and drop the list entry.
		roomName = room;
		// The code 20 reply closes the tab and drops the list entry for leavingRoom.
		leavingRoom = room;
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("leaveRoom").append("&").append("room").append("=").append(encodeParam(room)).append("&").append("nick").append("=").append(encodeParam(nick)).toString();
		new NetworkTask(this, null, url, 20, 102).submit();
	}
	
	/**
	 * Adds the roomAliasName parameter only when the name field is non-empty, then appends one
	 * buddy parameter per user, so {a, b} adds "&buddy=a&buddy=b". The code 12 reply shows the
	 * chatroom list on success.
	 */
	public final void createConference(String users[], String text, String user) {
		creatingRoom = true;
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("createConference").append("&").append("reason").append("=").append(encodeParam(text)).append("&").append("nick").append("=").append(encodeParam(user)).toString();
		if (state.chatroomNameField.getLabel() != null && !state.chatroomNameField.getLabel().equals(""))
			url = (new StringBuffer()).append(url).append("&roomAliasName=").append(encodeParam(state.chatroomNameField.getLabel())).toString();
		for (int i = 0; i < users.length; i++)
			url = (new StringBuffer()).append(url).append("&buddy=").append(encodeParam(users[i])).toString();
		StatusBar.showWait("Requesting for a Chatroom.");
		new NetworkTask(this, null, url, 12, 102).submit();
	}
	
	/**
	 * key is the room to invite into; the code 10005 reply confirms the invitation or shows the
	 * server's error text.
	 */
	private void inviteToConference(String users[], String text, String key) {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("conferenceInvitation").append("&").append("reason").append("=").append(encodeParam(text)).append("&").append("room").append("=").append(encodeParam(key)).toString();
		for (int i = 0; i < users.length; i++)
			url = (new StringBuffer()).append(url).append("&buddy=").append(encodeParam(users[i])).toString();
		new NetworkTask(this, null, url, 10005, 102).submit();
	}
	
	/**
	 * The code 16 reply records and opens state.roomName and state.topic, which showInvitation
	 * set, rather than this method's room argument.
	 */
	public final void joinRoom(String room, String nick) {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("joinRoom").append("&").append("room").append("=").append(encodeParam(room)).append("&").append("nick").append("=").append(encodeParam(nick)).toString();
		new NetworkTask(this, null, url, 16, 102).submit();
	}
	
	/**
	 * Dispatches a reply on the request code it was sent with. Every path passes the reply to
	 * tabsScreen.handleServerMessage exactly once: the OK branches of 12 and 10005 call it
	 * themselves before returning, and all other paths reach the call at the end.
	 */
	private void handleServerResponse(String s, int i) {
		if (i == 10) {
			if (s.startsWith("OK")) {
				app.tabsScreen.chat.removeAndShow("Rejection", "Rejected successfully");
			} else {
				app.tabsScreen.chat.showMessage("Error", "There was a problem while rejecting the invite. Try again?");
			}
		} else if (i == 12) {
			if (s.startsWith("OK~")) {
				state.getChatroomListScreen().repaint();
				app.getTabsScreen().handleServerMessage(s);
				ScreenManager.getInstance().show(state, state.getChatroomListScreen());
				return;
			} else if (s.startsWith("ERROR")) {
				AlertBox.show("There was a problem setting up your Chatroom. Please try again", state.friendScreen, 4);
			}
		} else if (i == 10005) {
			if (s.startsWith("OK~")) {
				app.getTabsScreen().handleServerMessage(s);
				AlertBox.show("Friends are invited successfully", state.chatScreen, 6);
				return;
			} else if (s.startsWith("ERROR")) {
				// The error text is the second "|" field of the part before the first "~". For
				// example, "ERROR|Room full~x" gives "ERROR|Room full" and then shows "Room full".
				String parts[] = TextUtil.split(s, "~");
				String temp = parts[0];
				parts = TextUtil.split(temp, "|");
				AlertBox.show(parts[1], state.friendScreen, 4);
			}
		} else if (i == 16) {
			if (s.startsWith("OK~")) {
				String string = null;
				if (s.startsWith("OK~")) {
					String s1 = state.topic;
					// The joined room is recorded in roomEntries before any window opens, so the
					// chatroom list shows it even when Deny was chosen.
					addRoomEntry(state.roomName, s1);
					app.getTabsScreen().chat.currentType = 10;
					app.getTabsScreen().chat.screens.deleteRequest();
					if (inviteDialog.getSelectedValue().equalsIgnoreCase("Accept"))
						openChatWindow(state.roomName, s1, state.previousScreen, 2);
				}
			} else if (s.startsWith("ERR")) {
				app.getTabsScreen().chat.showMessage("Error", "Could Not Join The Room");
			}
		} else if (i == 20) {
			if (s.startsWith("OK~")) {
				try {
					// getChatScreen makes sure chatTabs exists before it is searched; the try
					// means a failure there still lets the list repaint and navigation run.
					state.getChatScreen();
					if (state.chatTabs.indexOf(leavingRoom) != -1)
						state.removeChat(leavingRoom);
					removeRoomEntry(leavingRoom);
				} catch (Exception _ex) { }
				state.getChatroomListScreen().repaint();
				// When no rooms are left, the user goes back to the friends list instead of an
				// empty chatroom list.
				if (roomEntries.isEmpty())
					friends.showFriends();
				else
					ScreenManager.getInstance().show(state, state.getChatroomListScreen());
			} else if (s.startsWith("ERROR")) {
				AlertBox.showWithTitle("Error", "There was an error while trying to leave the chat room. Try again?", null, 4);
			}
		} else if (i == 88) {
			if (s.startsWith("Error"))
				AlertBox.showWithTitle("Error", "We encountered a problem while retrieving your chat history. Please try again later", null, 4);
		} else if (i == 94) {
			// The data after the first "~" is split on "|". Field 2 is the member count, and
			// member records begin at field 3. With a count of 2, the first pass reads fields 3, 4
			// and 5 (k 4), and the next reads 6, 7 and 8 (k 7).
			if (s.startsWith("OK~")) {
				String parts[] = TextUtil.split(s, "~");
				parts = TextUtil.split(parts[1], "|");
				state.getMemberListScreen();
				state.memberListScreen.clear();
				int j = Integer.parseInt(parts[2]);
				int k = 4;
				// each member takes three fields: name, status, display name
				for (int l = 0; l < j; l++) {
					// The status field decides the icon: "available" gets one image and any other
					// status gets another.
					if (parts[k].equals("available"))
						state.memberListScreen.addImageText(ImageUtil.getImage(13), parts[k + 1], parts[k - 1], false);
					else
						state.memberListScreen.addImageText(ImageUtil.getImage(12), parts[k + 1], parts[k - 1], false);
					k += 3;
				}

				state.memberListScreen.setHeading((new StringBuffer()).append(state.chatTabs.getItemTitle(state.chatTabs.selectedIndex)).append(" members").toString());
				// The profile title follows the row that is selected after the list is rebuilt.
				state.setProfileTitle(state.memberListScreen.getItemText(state.memberListScreen.getSelectedIndex()));
				ScreenManager.getInstance().show(state, state.memberListScreen);
			} else {
				AlertBox.show("Cannot find users", state.chatScreen, 4);
			}
		} else if (i == 93) {
			// Renames the room in the currently selected tab: its value keys both the room entry
			// and the tab whose label changes to newName.
			if (s.startsWith("OK~")) {
				String s2 = state.chatTabs.getValue(state.chatTabs.selectedIndex);
				updateRoomEntry(s2, newName);
				state.chatTabs.setLabel(newName, state.chatTabs.indexOf(s2));
				ScreenManager.getInstance().show(state, state.chatScreen);
			} else {
				AlertBox.show("Cannot rename conference", state.renameRoomScreen, 6);
			}
		} else if (i == 96) {
			// Unlike code 93, this reply renames the entry stored under the roomName field rather
			// than the selected tab.
			if (s.startsWith("OK~")) {
				updateRoomEntry(roomName, newName);
				ScreenManager.getInstance().show(state, state.getChatroomListScreen());
			} else {
				AlertBox.show("Cannot rename conference", state.getChatroomListScreen(), 6);
			}
		}
		app.getTabsScreen().handleServerMessage(s);
	}

	/**
	 * fields is the pushed line split on "|": [1] is the type, [2] the sender or room JID, [3] the
	 * body and [4] an extra name. The method updates or creates the matching tab, appends the
	 * line, and raises a yes/no alert unless that conversation is already in view. Its kind
	 * argument i becomes the kind of any tab it creates.
	 */
	private void handleIncomingMessage(String fields[], int i) {
		Displayable displayable = app.getDisplay().getCurrent();
		String s = fields[1];
		roomName = fields[2];
		String s3 = fields[3];
		sender = "";
		String s5 = "";
		if (s.equalsIgnoreCase("groupchat")) {
			// A group JID like "room@conf/nick" splits into the room, which keys the tab, and the
			// nick. The line prefix s5 comes from fields[4], and sender from resolveNick.
			String parts[] = TextUtil.split(roomName, "/");
			if (parts.length == 2) {
				roomName = parts[0];
				s5 = fields[4];
				sender = resolveNick(roomName);
			}
			messageKind = i;
			state.getChatScreen();
		}
		// For a rename, fields[4] is who changed it and fields[3] the new topic; the body is
		// replaced by a notice built from the two.
		if (s.equalsIgnoreCase("renameConference")) {
			String parts[] = TextUtil.split(roomName, "/");
			if (parts.length == 2) {
				roomName = parts[0];
				s5 = fields[4];
				sender = fields[3];
			}
			s3 = (new StringBuffer()).append(s5).append(" has changed the chat topic to '").append(sender).append("' at ").append(ChatController.currentTimeStamp()).append(".").toString();
			messageKind = i;
			state.getChatScreen();
		} else if (s.equalsIgnoreCase("chat")) {
			int i5 = roomName.indexOf("/");
			if (i5 != -1)
				roomName = roomName.substring(0,i5);
			sender = "Unknown";
			i5 = roomName.indexOf("%");
			if (i5 != -1)
				roomName = roomName.substring(0,i5);
			i5 = roomName.indexOf("@");
			if (i5 == -1)
				roomName = roomName.concat("@").concat(app.locationSettings.domain);
			String temp[] = TextUtil.split(roomName,"@");
			s5 = temp[0];
			sender = fields[4];
			// The friend's display name replaces fields[4] when the lookup finds one; otherwise
			// fields[4] is passed through as the default.
			sender = friends.lookupNameOrDefault(roomName, sender);
			Contact2 contact = app.chatManager.findFriend(roomName, 0);
			state.getChatScreen();
			if (contact != null) {
				// Marking and tab creation happen only when the chat screen is hidden or another
				// tab is selected. chatManager.lock() runs only the first time a contact is marked
				// selected.
				if (!state.chatScreen.isShown() || !state.chatTabs.getValue(state.chatTabs.selectedIndex).equalsIgnoreCase(roomName)) {
					if (!contact.selected)
						app.chatManager.lock();
					contact.selected = true;
					if (state.chatTabs.indexOf(roomName) == -1) {
						if (friends.isFriendOnline(roomName))
							state.chatTabs.addItem(sender, roomName, 1);
						else
							state.chatTabs.addItem(sender, roomName, i);
					}
					// The body is also added as a note on the buddy's tab, and the roster is
					// re-sorted afterwards.
					state.chatTabs.addNote(s3, roomName);
					app.getTabsScreen().sortRoster();
				}
			}
		}
		if (firstTime) {
			state.getChatScreen();
			firstTime = false;
		}
		state.getChatScreen();
		// Any message type whose room has no tab yet gets one here, with the caller's kind.
		if (state.chatTabs.indexOf(roomName) == -1)
			state.chatTabs.addItem(sender, roomName, i);
		if (s.equalsIgnoreCase("chat"))
			state.chatTabs.setItemText(roomName, (new StringBuffer()).append(sender).append(" (").append(ChatController.currentTimeStamp()).append(") : ").append(s3).toString(), false);
		else if (s.equalsIgnoreCase("groupchat"))
			state.chatTabs.setItemText(roomName, (new StringBuffer()).append(s5).append(" (").append(ChatController.currentTimeStamp()).append(") : ").append(s3).toString(), false);
		else if (s.equalsIgnoreCase("renameConference")) {
			if (state.chatTabs.indexOf(roomName) != -1) {
				state.chatTabs.setLabel(sender, state.chatTabs.indexOf(roomName));
				state.chatTabs.setItemText(roomName, s3, false);
			}
			updateRoomEntry(roomName, sender);
		}
		state.getChatScreen().repaint();
		// No alert is raised when the user is already viewing this room, either on the chat screen
		// or in its message text box.
		if ((state.chatScreen.isShown() || (displayable instanceof TextBox) && ((TextBox)displayable).equals(state.messageBox.textBox)) && state.chatTabs.getValue(state.chatTabs.selectedIndex).equalsIgnoreCase(roomName))
			return;
		// alertUser runs before the text-alert setting is checked, so it fires even when text
		// alerts are off.
		app.persistentStorage.alertUser("chat Alert Settings");
		if (!SettingsMenu.isChatTextAlertOn())
			return;
		// Transient screens such as alerts, the status bar or the chat screen itself are not used
		// as the back target; the friends list is used instead.
		if (displayable instanceof Alert || displayable == StatusBar.instance || displayable == AlertBox.instance || displayable == state.chatScreen)
			state.previousScreen = app.session.friendsList;
		else
			state.previousScreen = displayable;
		// No prompt is stacked over an AlertBox already showing. When the status bar is current,
		// the pending screen falls back to previousScreen.
		if (displayable != AlertBox.instance) {
			if (displayable != StatusBar.instance)
				state.pendingScreen = displayable;
			else
				state.pendingScreen = state.previousScreen;
			AlertBox.showYesNo(state, "Alert", (new StringBuffer()).append("Message from ").append(sender).append(" do you want to check it out?").toString(), 4000, 5);
		}
	}

	/**
	 * Synchronized so pushed lines are processed one at a time. The "MESSAGE|chat" test stands
	 * apart from the chain below, while rename, groupchat and CHAT_HISTORY are exclusive
	 * alternatives. History replaces the contents of the selected tab's Session.
	 */
	public final synchronized void onServerMessage(String s) {
		String s1 = "chat"; 
		String s3 = "CHAT_HISTORY"; 
		String s5 = "MESSAGE|";
		String s6 = "MESSAGE|groupchat";
		String parts[] = TextUtil.split(s, "|");
		if (s.startsWith((new StringBuffer()).append(s5).append(s1).toString()))
			handleIncomingMessage(parts, 0);
		if (s.startsWith((new StringBuffer()).append(s5).append("renameConference").toString()))
			handleIncomingMessage(parts, 3);
		else if (s.startsWith(s6)) {
			// A groupchat line whose JID has no "/nick" part is dropped without display.
			if (parts[2].indexOf("/") != -1) {
				String jid[] = TextUtil.split(parts[2], "/");
				// ignore our own group messages echoed back by the server
				if (!jid[1].equalsIgnoreCase(app.locationSettings.username))
					handleIncomingMessage(parts, 2);
			}
		} else if (s.startsWith(s3)) {
			String []history = parts;
			Session session = (Session)state.chatTabs.items.elementAt(state.chatTabs.selectedIndex);
			// Earlier history in the selected tab is cleared, so each history reply replaces the
			// previous one.
			session.listeners.removeAllElements();
			int ii = Integer.parseInt(history[1]);
			// entries are four fields each and are read from the last one backwards
			int jj = (ii - 1) * 4 + 2;
			for (int kk = 0; kk < ii; kk++) {
				for (int ll = 0; ll < 4; ll++) {
					// The third field of each entry is a UTC date, reformatted for display before
					// it is stored.
					if (ll == 2) {
						String s7 = TextUtil.formatUtcDate(history[jj]);
						session.listeners.addElement(s7);
						jj++;
					} else {
						session.listeners.addElement(history[jj++]);
					}
				}
				jj -= 8;
			}
			state.chatTabs.appendEntries(state.chatTabs.getValue(state.chatTabs.selectedIndex));
			state.chatScreen.repaint();
		}
	}
	
	/**
	 * Decodes the reply bytes with the platform default charset and splits them on "|". A first
	 * field of ForceQuit shows an error and stops all further handling. Codes 24, 91 and 92 get
	 * extra handling here, and then every other reply reaches handleServerResponse.
	 */
	public final void onResponse(Displayable displayable, byte data[], int i, int j, Object arg) {
		int k = 0;
		String s1 = new String(data);
		boolean flag = s1.startsWith("SUCCESS");
		boolean flag1 = s1.startsWith("ERROR");
		String parts[] = TextUtil.split(s1, "|");
		if (parts[k].equalsIgnoreCase("ForceQuit")) {
			if (parts.length > 1)
				app.showError(parts[1]);
			else
				app.showError((new StringBuffer()).append("User ").append(app.locationSettings.displayName).append(" logged on to Grid from another platform! Aborting application...").toString());
			return;
		}
		// A non-error reply is passed whole as parts to addGroupMembers, which reads usernames
		// from fields 1, 3, 5 and so on.
		if (i == 24) {
			if (flag1)
				AlertBox.show("Cannot Find the Group Information", displayable, 4);
			else
				addGroupMembers(state, parts, displayable, false);
		} else if (i == 91) {
			if (flag1) {
				AlertBox.show("Cannot save your settings", displayable, 4);
			} else {
				// The two menu commands are swapped so the menu always offers the opposite of the
				// current setting.
				state.chatHistoryMenu.removeItem(state.saveChatOffCmd);
				state.chatHistoryMenu.addItem(state.saveChatOnCmd);
				ChatRoomController.saveChatOn = false;
				AlertBox.show("From now on, chat messages will not be saved in chat history", displayable, 6);
			}
		} else if (i == 92) {
			if (flag1) {
				AlertBox.show("Cannot save your settings", displayable, 4);
			} else {
				state.chatHistoryMenu.removeItem(state.saveChatOnCmd);
				state.chatHistoryMenu.addItem(state.saveChatOffCmd);
				ChatRoomController.saveChatOn = true;
				AlertBox.show("From now on, chat messages will be saved in chat history", displayable, 6);
			}
		}
		handleServerResponse(s1, i);
	}
	
	/**
	 * Rebuilds the select-friends screen from usernames and then starts create mode if at least
	 * two are listed. add true treats every element as a username. add false reads odd indexes 1,
	 * 3 and onward but stops before the last field, so length 6 reads only 1 and 3. The user's own
	 * name and anyone findAvailableIndex cannot place are skipped.
	 */
	private void addGroupMembers(DisplayCallback listener, String users[], Displayable preScreen, boolean add) {
		int j = 0;
		state.friendScreen = state.getSelectFriendsScreen();
    	((BaseCanvas)state.selectFriendsScreen).currentScreen = preScreen;
    	((BaseCanvas)state.selectFriendsScreen).listener = listener;
    	state.selectFriendsScreen.clear();
    	
    	if (add) {
    		for (int i = 0; i < users.length; i++) {
    			int index = app.chatManager.findAvailableIndex(users[i]);
        		if (!users[i].equals(app.locationSettings.username) && index != -1) {
    				Contact2 contact = (Contact2)friends.friends.elementAt(index);
    				state.selectFriendsScreen.addImageText(ImageUtil.getImage(contact.kind), friends.lookupDisplayName(users[i]), users[i], false);
        		}
        	}
    	} else {
	    	for (int j1 = 1; j1 < users.length - 1; j1 += 2) {
				int index = app.chatManager.findAvailableIndex(users[j1]);
        		if (!users[j1].equals(app.locationSettings.username) && index != -1) {
    				Contact2 contact = (Contact2)friends.friends.elementAt(index);
    				state.selectFriendsScreen.addImageText(ImageUtil.getImage(contact.kind), friends.lookupDisplayName(users[j1]), users[j1], false);
        		}
	    	}
    	}
    	
    	// Two or more listed friends lead straight to the name screen; otherwise one of the alerts
    	// below explains the shortfall.
    	if (state.selectFriendsScreen.size() > 1) {
    		state.setSelectFriendsMode("create");
    		ScreenManager.getInstance().show(state, state.getChatroomNameScreen(preScreen));
    		return;
    	}
    	if(add) {
    		AlertBox.showWithTitle("Info", "You need at least two friend in a friend list for a chat room", preScreen, 4);
    	} else if (state.selectFriendsScreen.size() < 1) {
    		AlertBox.showWithTitle("Info", "None of the members of this group is in your friends. You need at least two members of this group who are in your friends list", preScreen, 4);
    	} else if (state.selectFriendsScreen.size() == 1) {
    		AlertBox.showWithTitle("Info", "You have only one member of this group in your friend list. You need at least two members of this group who are in your friends list", preScreen, 4);
    	}
    	
	}
	
	/**
	 * Needs at least two selected friends; the selected data is a "|"-joined list of usernames,
	 * and the user's own username is sent as the nick.
	 */
	public final void startNewChatroom() {
		int i = state.selectFriendsScreen.countSelected();
		if (i > 1) {
			String members[] = TextUtil.split(state.selectFriendsScreen.getSelectedData(), "|");
			createConference(members, (new StringBuffer()).append("New Chatroom request from ").append("Friend".toLowerCase()).toString(), app.locationSettings.username);
		} else {
			AlertBox.showWithTitle("Error", "You need at least two people for a chat room. Try adding someone else", state.selectFriendsScreen, 4);
		}
	}
	
	/**
	 * One selected member is enough here; they are invited into the room named by the selected
	 * tab's text.
	 */
	public final void inviteSelectedMembers() {
		int i = state.selectFriendsScreen.countSelected();
		if (i > 0) {
			String members[] = TextUtil.split(state.selectFriendsScreen.getSelectedData(), "|");
			inviteToConference(members, "New Offer", state.chatTabs.getText(state.chatTabs.selectedIndex));
			StatusBar.showWait("Inviting... ");
		} else {
			AlertBox.showWithTitle("Error", "Please select a member", state.selectFriendsScreen, 4);
		}
	}
	
	/**
	 * The code 94 reply builds the member list screen, or shows "Cannot find users" on any non-OK
	 * reply.
	 */
	public final void requestConferenceUsers(String conference) {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("getConferenceUsers").append("&room").append("=").append(encodeParam(conference)).toString();
		new NetworkTask(this, null, url, 94, 102).submit();
		StatusBar.showWait("Getting users of conference...");
	}
	
	/**
	 * An empty name is rejected locally. Otherwise newName is stored before the request is sent,
	 * because the code 93 reply reads the field, not the parameter.
	 */
	public final void renameChatroom() {
		newName = state.renameField.getLabel();
		if (newName.equals("")) {
			AlertBox.showWithTitle("Error", "The name field cannot be empty",null,4);
			return;
		} else {
			renameConference(state.chatTabs.getValue(state.chatTabs.selectedIndex), newName, 93);
			return;
		}
	}
	
	/**
	 * The parameter newName shadows the field of the same name; the reply code i selects which
	 * rename handler runs.
	 */
	private void renameConference(String conference, String newName, int i) {
		url = (new StringBuffer()).append(GridController.getSetting("CHAT_SERVER_URL")).append("?").append("sessionid").append("=").append(GridController.sessionId).append("&").append("command").append("=").append("renameConference").append("&room").append("=").append(encodeParam(conference)).append("&aliasName").append("=").append(encodeParam(newName)).toString();
		new NetworkTask(this, null, url, i, 102).submit();
		StatusBar.showWait("Changing name of chatroom...");
	}
	
	/**
	 * Rebuilds and shows the chatroom list, or falls back to the friends list when no rooms are
	 * recorded.
	 */
	public final void showRoomMembers() {
		refreshMemberList();
		if (roomEntries.size() > 0)
			ScreenManager.getInstance().show(state, state.getChatroomListScreen());
		else
			friends.showFriends();
	}
	
	/**
	 * Each entry becomes a row whose text is the title after the "|" and whose data is the room
	 * before it.
	 */
	private void refreshMemberList() {
		state.getChatroomListScreen().clear();
		ensureRoomList();
		for (int i = 0; i < roomEntries.size(); i++)
			state.chatroomListScreen.addImageText(null, TextUtil.split((String)roomEntries.elementAt(i), "|")[1], TextUtil.split((String)roomEntries.elementAt(i), "|")[0], false);

	}
	
	private void ensureRoomList() {
		if (roomEntries == null)
			roomEntries = new Vector(0, 1);
	}
	
	/**
	 * An encoding failure yields an empty value rather than an exception, so the request is still
	 * sent.
	 */
	private static String encodeParam(String value) {
		try {
			return UrlEncoder.encodeForm(value);
		} catch (Exception _ex) {
			return "";
		}
	}
	
	/**
	 * Keeps the room key and replaces only its title; an unknown room leaves the list unchanged
	 * but it is still redrawn.
	 */
	private void updateRoomEntry(String oldName, String newName) {
		ensureRoomList();
		if (indexOfRoom(oldName) != -1)
			roomEntries.setElementAt((new StringBuffer()).append(oldName).append("|").append(newName).toString(), indexOfRoom(oldName));
		refreshMemberList();
	}
	
	/**
	 * A room already present is not added twice and keeps its old title.
	 */
	public final void addRoomEntry(String roomName, String topic) {
		ensureRoomList();
		if (indexOfRoom(roomName) == -1)
			roomEntries.addElement((new StringBuffer()).append(roomName).append("|").append(topic).toString());
		refreshMemberList();
	}
	
	private void removeRoomEntry(String roomName) {
		ensureRoomList();
		if (indexOfRoom(roomName) != -1)
			roomEntries.removeElementAt(indexOfRoom(roomName));
		refreshMemberList();
	}
	
	/**
	 * Returns the first entry whose room part equals roomName exactly, case included, or -1 when
	 * none matches or the list is empty.
	 */
	public final int indexOfRoom(String roomName) {
		ensureRoomList();
		int index = -1;
		for (int i = 0; i < roomEntries.size(); i++) {
			if (roomName.equals(TextUtil.split((String)roomEntries.elementAt(i), "|")[0])) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Uses the stored title for a known room; otherwise it uses the text before "@", so
	 * "team@conf" gives "team".
	 */
	private String resolveNick(String roomName) {
		String nick = null;
		if (indexOfRoom(roomName) != -1)
			nick = TextUtil.split((String)roomEntries.elementAt(indexOfRoom(roomName)), "|")[1];
		else
			nick =(TextUtil.split(roomName,"@"))[0];
		return nick;
	}
}
