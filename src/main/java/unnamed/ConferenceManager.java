/*
 * Runs one-to-one chats and chat rooms against a chat server. Outgoing actions build a query URL
 * from the CHAT_SERVER_URL setting and the session id and send it through HttpRequest with this
 * object as listener, tagged with a numeric request id. onResponse handles a few ids itself and
 * passes every response except ForceQuit to handleResponse, which branches on the same id. Pushed
 * notifications enter through onMessage, which splits them on '|' and feeds handleIncomingMessage
 * to update chatBox and alert the user. Known rooms live in roomMembers as "jid|name" strings, and
 * each change to that list rebuilds the room screen.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Receives server replies through onResponse; the request id passed when each HttpRequest is built
 * decides which branch of onResponse and handleResponse reacts to it.
 */
public final class ConferenceManager implements ResponseListener {

    public GridMidlet midlet;
    public ChatContext context;

    /**
     * Built by showInvite and read again when the joinRoom reply (id 16) arrives, to decide from
     * its selected value whether to open the room's chat.
     */
    public RadioItemGroup inviteDialog;
    public boolean creatingRoom = false;
    /**
     * Set by renameRoom before the rename request goes out, and read by the id 93 and 96 reply
     * branches to store the new title.
     */
    public String newRoomName = "";
    private RosterModel buddies;
    /**
     * Rewritten for each incoming message and used in the "Message from" pop-up text.
     */
    public String senderName = "";
    /** Known chat rooms, each stored as "jid|name" */
    public Vector roomMembers;
    /**
     * Overwritten by leaveRoom and by every incoming message; the id 96 rename reply uses whatever
     * value it holds when the reply arrives.
     */
    public String roomJid = "";
    public int position;
    private String url = "";
    private boolean firstRun = true;
    /**
     * Kept apart from roomJid so that messages arriving between the leave request and its reply
     * cannot change which room gets removed.
     */
    private String leavingRoomJid = "";

    public ConferenceManager(GridMidlet midlet) {
        this.midlet = midlet;
        // buddies starts as the same object as midlet.networkManager, so roster lookups through
        // either name reach the same entries here.
        this.buddies = midlet.networkManager;
        this.context = new ChatContext(midlet);
    }

    public final void refreshChatList(Displayable returnTo, String key) {
        context.callerScreen = returnTo;
        // Caller screen and snapshot are saved before the buddy list is rebuilt, so the chat-room
        // flow can return to where it started.
        context.savedScreen = context.captureScreen();
        context.buddyList.clear();
        // The loop starts at index 1, so roster entry 0 is never offered; highlighted entries and
        // entries whose flags equal 15 are left out as well.
        for (int i = 1; i < buddies.entries.size(); i++) {
            ListItem item = (ListItem) buddies.entries.elementAt(i);
            if (!item.highlighted && item.flags != 15) {
                context.buddyList.addBuddy(ImageCache.getImage(item.flags), item.label, item.key, false);
            }
        }
        context.applyTemplate(key);
        // A key equal to the context's templateKey goes straight to the chat screen; any other key
        // shows the buddy picker instead.
        if (key.equals(context.templateKey)) {
            GridMidlet.display.setCurrent(context.chatScreen(returnTo));
        } else {
            GridMidlet.display.setCurrent(context.buddyList);
        }
    }

    public final void openChatWith(String name, String nick, Displayable returnTo, int type) {
        // The return screen is kept unchanged when called from the chat canvas itself, so Back
        // still leads to the screen the user came from.
        if (returnTo != context.chatCanvas) {
            context.returnScreen = returnTo;
        }
        context.prepareChat();
        // A chat entry is added only once per name; later calls just select the existing tab.
        if (context.chatBox.indexOfItem(name) == -1) {
            context.chatBox.addItem(nick, name, type);
        }
        context.chatBox.selectedIndex = context.chatBox.indexOfItem(name);
        context.chatBox.setText(name, context.chatBox.selectedIndex);
        context.updateChatList();
        context.chatCanvas.setCurrentTab(1);
        // prepareChat is called again here because its return value is the screen that gets
        // displayed.
        GridMidlet.display.setCurrent(context.prepareChat());
    }

    public final void showInvite(String from, String roomName, String owner, String myName, Displayable returnTo) {
        // The inviter, room and owner are stored in the context because the joinRoom reply (id 16)
        // reads inviterName and roomName later to record and open the room.
        context.inviteReturn = returnTo;
        context.inviterName = from;
        context.roomName = roomName;
        context.inviterJid = owner;
        context.clearInvites();
        context.inviteAlert.clear();
        String title = "Chatroom" + ": " + midlet.networkManager.resolveName(owner, myName) + " invited you to join " + roomName;
        // The group is placed at index inviteAlert.size(), read before the add, so it lands at the
        // end of the alert.
        inviteDialog = new RadioItemGroup(title, context.inviteAlert.size(), 0);
        inviteDialog.addItem("Accept");
        inviteDialog.addItem("Deny");
        context.inviteAlert.add(inviteDialog);
    }

    public final void sendChatMessage() {
        // Nothing is sent when the input holds only separators. The echoed line uses the stripped
        // text, but the raw field text is what goes to the server.
        if (FormEncoder.stripSeparators(((Panel) context.inputField).text).length() > 0) {
            String name = context.chatBox.getItemText(context.chatBox.selectedIndex);
            context.chatBox.appendMessage(context.chatBox.getItemKey(context.chatBox.selectedIndex), "Me (" + currentTimestamp() + ") : " + FormEncoder.stripSeparators(((Panel) context.inputField).text), false);
            int type = context.chatBox.getItemType(context.chatBox.selectedIndex);
            // Type 2 is the session type onMessage gives to group chats, so those go to the room
            // command and every other type is sent as a private message.
            if (type == 2) {
                sendGroupMessage(((Panel) context.inputField).text, name);
            } else {
                sendPrivateMessage(name, ((Panel) context.inputField).text);
            }
            context.inputField.setText("");
            context.chatCanvas.repaint();
            // The canvas is shown only when it is not already current, so sending from another
            // screen brings the conversation into view.
            if (GridMidlet.display.getCurrent() != context.chatCanvas) {
                DisplayManager.display.setCurrent(context.chatCanvas);
            }
        }
    }

    /**
     * Builds the short time used in chat lines by formatting Date.toString() with
     * StringUtil.formatShortDate.
     */
    public static String currentTimestamp() {
        Date currentTime = new Date(System.currentTimeMillis());
        String date = currentTime.toString();
        String timeStamp = StringUtil.formatShortDate(date);
        return timeStamp;
    }

    /**
     * A bare alias becomes a conference JID on the configured XMPP host, for example "team"
     * becomes "team@conference." plus the XMPP_HOST value. Any value containing '@' is returned
     * unchanged.
     */
    public static String toConferenceJid(String aliasName) {
        if (aliasName.indexOf("@") == -1) {
            return aliasName + "@conference." + GridMidlet.getSetting("XMPP_HOST");
        } else {
            return aliasName;
        }
    }

    /**
     * If form encoding throws, the raw value is placed into the URL instead, so a request is still
     * sent.
     */
    private static String encodeParam(String value) {
        try {
            return FormEncoder.encodeForForm(value);
        } catch (Exception e) {
            return value;
        }
    }

    // MESSAGES TO BE SENT TO THE SERVER
    public final void sendRejection(String aliasName, String sender, String msg) {
        // Sent with id 10; handleResponse shows success only when the reply starts with "OK".
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=conferenceRejection" + "&" + "room" + "=" + encodeParam(aliasName) + "&inviter=" + encodeParam(sender) + "&reason=" + encodeParam(msg);
        new HttpRequest(this, null, url, 10, 102).send();
    }

    /**
     * Request to stop saving chat history
     */
    public final void saveChatOff() {
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=saveChat" + "&value=" + "false";
        // The id 91 reply swaps the save-off menu command for save-on and clears
        // ChatContext.saveHistory in onResponse.
        new HttpRequest(this, context.chatCanvas, url, 91, 102).send();
    }

    /**
     * Request to save chat history
     */
    public final void saveChatOn() {
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=saveChat" + "&value=" + "true";
        // The id 92 reply does the reverse of 91: it shows save-off and sets saveHistory to true.
        new HttpRequest(this, context.chatCanvas, url, 92, 102).send();
    }

    /**
     * Request ten chat messages for a given buddy
     *
     * @param bName
     *            buddy name
     * @param startIndex
     *            the first chat message to be retrieved; endIndex =
     *            startIndex + 9
     */
    public final void requestChatHistory(String bName, int startIndex) {
        // The range is inclusive, so startIndex 0 asks for messages 0 to 9 and startIndex 10 asks
        // for 10 to 19.
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=getChatHistory" + "&buddyName=" + encodeParam(bName) + "&startIndex=" + Integer.toString(startIndex) + "&endIndex=" + Integer.toString(startIndex + 10 - 1);
        // Only an error reply to id 88 is acted on in handleResponse.
        new HttpRequest(this, null, url, 88, 102).send();
    }

    /**
     * Send chat message to a buddy (Private chat)
     *
     * @param to
     *            the JID of the buddy to send the message
     * @param msg
     *            the chat message to be sent
     */
    private void sendPrivateMessage(String to, String msg) {
        try {
            msg = FormEncoder.encodeForForm(msg);
            // Both the recipient and the already encoded message are form-encoded before being
            // placed in the query.
            url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=sendMessage" + "&to=" + FormEncoder.encodeForForm(to) + "&message=" + msg;
        } catch (Exception e) {
        }
        // No branch handles id 90, so the reply only reaches the contact list's processResponse at
        // the end of handleResponse.
        new HttpRequest(this, null, url, 90, 104).send();
    }

    /**
     * Send chat message to a group (chatroom)
     *
     * @param msg
     *            the chat message that will be sent
     * @param roomTitle
     *            the room JID
     */
    private void sendGroupMessage(String msg, String roomTitle) {
        try {
            // An encoding failure leaves msg as typed, and it is then placed unencoded in the URL.
            msg = FormEncoder.encodeForForm(msg);
        } catch (Exception e) {
        }
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=sendGroupMessage" + "&" + "room" + "=" + encodeParam(roomTitle) + "&message=" + msg;
        new HttpRequest(this, null, url, 18, 104).send();
    }

    /**
     * Leave a chat room.
     *
     * @param conferenceRoom
     *            the room alias name or room JID
     * @param nick
     *            the nick used in the room
     */
    public final void leaveRoom(String conferenceRoom, String nick) {
        roomJid = conferenceRoom;
        // The room is also copied into leavingRoomJid because roomJid is overwritten by each
        // incoming message before the id 20 reply comes back.
        leavingRoomJid = conferenceRoom;
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=leaveRoom" + "&" + "room" + "=" + encodeParam(conferenceRoom) + "&nick=" + encodeParam(nick);
        new HttpRequest(this, null, url, 20, 102).send();
    }

    /**
     * Create a chatroom for a list of selected buddies.
     *
     * @param members
     *            the JIDs of the buddies
     * @param reason
     *            specify the reason for creating this conference
     * @param nick
     *            the nick of the owner
     */
    public final void createConference(String[] members, String reason, String nick) {
        // The roomAliasName parameter is added only when the room-name input is non-empty;
        // otherwise the query carries no alias.
        creatingRoom = true;
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=createConference" + "&reason=" + encodeParam(reason) + "&nick=" + encodeParam(nick);
        if (((Panel) context.roomNameInput).text != null && !((Panel) context.roomNameInput).text.equals("")) {
            url = url + "&roomAliasName=" + encodeParam(((Panel) context.roomNameInput).text);
        }
        // Each member becomes its own repeated "buddy" parameter, in array order.
        for (int i = 0; i < members.length; i++) {
            url = url + "&buddy=" + encodeParam(members[i]);
        }
        new HttpRequest(this, null, url, 12, 102).send();
    }

    /**
     * Invite a list of buddies to a room. The selected buddies should be in
     * your friends list
     *
     * @param memberJids
     *            the JIDs of the buddies
     * @param reason
     *            specify the reason for inviting these buddies
     * @param roomTitle
     *            the room alias name or room JID
     */
    private void inviteBuddies(String[] memberJids, String reason, String roomTitle) {
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=conferenceInvitation" + "&reason=" + encodeParam(reason) + "&room=" + encodeParam(roomTitle);
        for (int i = 0; i < memberJids.length; i++) {
            url = url + "&buddy=" + encodeParam(memberJids[i]);
        }
        // The id 10005 reply alerts on success; on error it shows the server's message text.
        new HttpRequest(this, null, url, 10005, 102).send();
    }

    /**
     * Join a chatroom.
     *
     * @param conferenceRoom
     *            the room alias name or room JID
     * @param nick
     *            the nick to use in the room
     */
    public final void joinRoom(String conferenceRoom, String nick) {
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=joinRoom" + "&" + "room" + "=" + encodeParam(conferenceRoom) + "&nick=" + encodeParam(nick);
        // The id 16 reply relies on the invite data stored by showInvite and on inviteDialog being
        // set.
        new HttpRequest(this, null, url, 16, 102).send();
    }

    // handle responses from the server
    private void handleResponse(String text, int request) {
        // Dispatches on the request id given when the HttpRequest was built; ids with no branch
        // fall through to the final processResponse call.
        if (request == 10) {
            if (text.startsWith("OK")) {
                midlet.contactList.statusDialog.showMessage("Rejection", "Rejected successfully.");
            } else {
                midlet.contactList.statusDialog.showMessage("Error", "There was a problem while rejecting the invite. Try again?");
            }
        } else if (request == 12) {
            if (text.startsWith("OK~")) {
                // On success the room screen is refreshed, the reply is forwarded and the method
                // returns early, skipping the shared processResponse at the end so it runs only
                // once.
                context.getBuddyScreen().refresh();
                midlet.getContactList().processResponse(text);
                midlet.getDisplay().setCurrent(context.getBuddyScreen());
                return;
            }
            if (text.startsWith("ERROR")) {
                AlertScreen.showAlert("There was a problem setting up your Chatroom. Please try again.", context.savedScreen, 4);
            }
        } else if (request == 10005) {
            if (text.startsWith("OK~")) {
                midlet.getContactList().processResponse(text);
                AlertScreen.showAlert("Friends are invited successfully", context.chatCanvas, 6);
                return;
            }
            if (text.startsWith("ERROR")) {
                // An error reply looks like "ERROR|text~...": the part before the first '~' is
                // split on '|' and its second field is shown, so "ERROR|Not allowed~x" gives "Not
                // allowed".
                String[] tokens = StringUtil.split(text, "~");
                String message = StringUtil.split(tokens[0], "|")[1];
                AlertScreen.showAlert(message, context.savedScreen, 4);
            }
        } else if (request == 16) {
            if (text.startsWith("OK~")) {
                String roomName = null;
                if (text.startsWith("OK~")) {
                    roomName = context.roomName;
                    // The room is recorded with the stored inviterName as its key and
                    // context.roomName as its title, the same pair later passed to openChatWith.
                    addMember(context.inviterName, roomName);
                    midlet.getContactList().chat.state = 10;
                    midlet.getContactList().chat.chatScreen.refresh();
                    // The chat opens only when "Accept" is the selected option; the room is
                    // recorded in the list either way.
                    if (inviteDialog.getSelectedValue().equalsIgnoreCase("Accept")) {
                        openChatWith(context.inviterName, roomName, context.returnScreen, 2);
                    }
                }
            } else if (text.startsWith("ERR")) {
                midlet.getContactList().chat.showMessage("Error", "Could Not Join The Room");
            }
        } else if (request == 20) {
            if (text.startsWith("OK~")) {
                // Any exception while removing the chat tab or room entry is swallowed, so the
                // room screen is still refreshed afterwards.
                try {
                    context.prepareChat();
                    if (context.chatBox.indexOfItem(leavingRoomJid) != -1) {
                        context.removeChat(leavingRoomJid);
                    }
                    removeMember(leavingRoomJid);
                } catch (Exception e) {
                }
                context.getBuddyScreen().refresh();
                // Once the last room is gone the roster is shown instead of an empty room list.
                if (roomMembers.isEmpty()) {
                    buddies.showRoster();
                } else {
                    midlet.getDisplay().setCurrent(context.getBuddyScreen());
                }
            } else if (text.startsWith("ERROR")) {
                // put the error message on screen
                AlertScreen.showMessage("Error", "There was an error while trying to leave the chat room. Try again?", null, 4);
            }
        } else if (request == 88) {
            if (text.startsWith("Error")) {
                // show an error message
                AlertScreen.showMessage("Error", "We encountered a problem while retrieving your chat history. Please try again later", null, 4);
            }
        } else if (request == 94) {
            if (text.startsWith("OK~")) {
                // Fields come after the first '~' and are split on '|': field 2 holds the member
                // count, and each member then takes three fields starting at field 3.
                String msg = StringUtil.split(text, "~")[1];
                String[] members = StringUtil.split(msg, "|");
                context.clearMembers();
                context.memberList.clear();
                int nbMembers = Integer.parseInt(members[2]);
                // each member takes three fields: key, status, label
                int idx = 4;
                for (int i = 0; i < nbMembers; i++) {
                    // Only the exact status "available" gets image 13; any other status gets image
                    // 12.
                    if (members[idx].equals("available")) {
                        context.memberList.addBuddy(ImageCache.getImage(13), members[idx + 1], members[idx - 1], false);
                    } else {
                        context.memberList.addBuddy(ImageCache.getImage(12), members[idx + 1], members[idx - 1], false);
                    }
                    idx += 3;
                }
                context.memberList.setHeading(context.chatBox.getSender(context.chatBox.selectedIndex) + " members");
                // The member title is set from the item returned by scrollUp before the list is
                // shown.
                context.setMemberTitle(context.memberList.getItem(context.memberList.scrollUp()));
                GridMidlet.display.setCurrent(context.memberList);
            } else {
                AlertScreen.showAlert("Cannot find users", context.chatCanvas, 4);
            }
        } else if (request == 93) {
            if (text.startsWith("OK~")) {
                // The room being renamed is the currently selected chat, so both its tab title and
                // its room-list entry get newRoomName.
                String roomJID = context.chatBox.getItemText(context.chatBox.selectedIndex);
                updateMember(roomJID, newRoomName);
                context.chatBox.setSender(newRoomName, context.chatBox.indexOfItem(roomJID));
                GridMidlet.display.setCurrent(context.chatCanvas);
            } else {
                AlertScreen.showAlert("Cannot rename conference", context.renameScreen, 6);
            }
        } else if (request == 96) {
            if (text.startsWith("OK~")) {
                // Unlike id 93, this branch renames the room named by the roomJid field and then
                // returns to the room screen.
                updateMember(roomJid, newRoomName);
                GridMidlet.display.setCurrent(context.getBuddyScreen());
            } else {
                AlertScreen.showAlert("Cannot rename conference", context.getBuddyScreen(), 6);
            }
        }
        // Every response, including replies to ids with no branch here, is also passed to the
        // contact list.
        midlet.getContactList().processResponse(text);
    }

    /**
     * Process an incoming chat, group chat or rename message.
     *
     * @param s
     *            the '|' separated fields of the message
     * @param sessionType
     *            the session type used for a new chat entry
     */
    private void handleIncomingMessage(String[] s, int sessionType) {
        // The current screen is read first because the pop-up logic at the end decides from it
        // where to return.
        Displayable current = midlet.getDisplay().getCurrent();
        // s[1] is the message type, s[2] the sender or room address, s[3] the body, and s[4] an
        // extra field whose use depends on the type.
        String type = s[1];
        // roomJid is a field and is rewritten by each incoming message; the leave response uses
        // its own record of the room being left.
        roomJid = s[2];
        String body = s[3];
        senderName = "";
        String nick = "";
        if (type.equalsIgnoreCase("groupchat")) {
            // A group address "room/nick" is cut to the room part; the shown sender name becomes
            // the room's stored title, or its local part when the room is unknown.
            String[] tokens = StringUtil.split(roomJid, "/");
            if (tokens.length == 2) {
                roomJid = tokens[0];
                nick = s[4];
                senderName = nickFor(roomJid);
            }
            position = sessionType;
            context.prepareChat();
        }
        // This is a separate if rather than an else-if, so a groupchat message also falls through
        // to the chat test below without matching it.
        if (type.equalsIgnoreCase("renameConference")) {
            String[] tokens = StringUtil.split(roomJid, "/");
            if (tokens.length == 2) {
                roomJid = tokens[0];
                nick = s[4];
                senderName = s[3];
            }
            // For a rename, s[3] is the new title and s[4] the nick, so nick "ann" with title
            // "Team" gives "ann has changed the chat topic to 'Team' at " plus the time and a
            // final period.
            body = nick + " has changed the chat topic to '" + senderName + "' at " + currentTimestamp() + ".";
            position = sessionType;
            context.prepareChat();
        } else if (type.equalsIgnoreCase("chat")) {
            // The address is normalised by dropping any "/resource", then anything from '%', then
            // adding "@" plus the user's XMPP host if no '@' is left, so "bob%x/phone" becomes
            // "bob@" plus the host.
            int index = roomJid.indexOf("/");
            if (index != -1) {
                roomJid = roomJid.substring(0, index);
            }
            senderName = "Unknown";
            index = roomJid.indexOf("%");
            if (index != -1) {
                roomJid = roomJid.substring(0, index);
            }
            index = roomJid.indexOf("@");
            if (index == -1) {
                roomJid = roomJid + "@" + midlet.userLocation.xmppHost;
            }
            nick = StringUtil.split(roomJid, "@")[0];
            senderName = s[4];
            // The display name starts as s[4] and is then passed to the roster's resolveName with
            // the JID.
            senderName = buddies.resolveName(roomJid, senderName);
            ListItem item = midlet.networkManager.findEntry(roomJid, 0);
            context.prepareChat();
            // This block runs only for roster contacts whose chat is not in view, either because
            // the canvas is hidden or because another chat is selected.
            if (item != null && (!context.chatCanvas.isShown() || !(context.chatBox.getItemText(context.chatBox.selectedIndex)).equalsIgnoreCase(roomJid))) {
                // The network manager is refreshed only the first time an entry becomes selected;
                // after that the flag stays set.
                if (!item.selected) {
                    midlet.networkManager.refresh();
                }
                item.selected = true;
                if (context.chatBox.indexOfItem(roomJid) == -1) {
                    // A contact that the roster reports as a group chat gets session type 1; any
                    // other contact gets the sessionType passed in.
                    if (buddies.isGroupChat(roomJid)) {
                        context.chatBox.addItem(senderName, roomJid, 1);
                    } else {
                        context.chatBox.addItem(senderName, roomJid, sessionType);
                    }
                }
                context.chatBox.addAction(body, roomJid);
                midlet.getContactList().refresh();
            }
        }
        if (firstRun) {
            context.prepareChat();
            firstRun = false;
        }
        context.prepareChat();
        // This adds a tab for any sender still missing one, including roster-less chat senders and
        // group rooms opened for the first time.
        if (context.chatBox.indexOfItem(roomJid) == -1) {
            context.chatBox.addItem(senderName, roomJid, sessionType);
        }
        if (type.equalsIgnoreCase("chat")) {
            context.chatBox.appendMessage(roomJid, senderName + " (" + currentTimestamp() + ") : " + body, false);
        } else if (type.equalsIgnoreCase("groupchat")) {
            context.chatBox.appendMessage(roomJid, nick + " (" + currentTimestamp() + ") : " + body, false);
        } else if (type.equalsIgnoreCase("renameConference")) {
            // The tab title changes only if a tab exists, but the room-list entry is updated
            // either way.
            if (context.chatBox.indexOfItem(roomJid) != -1) {
                context.chatBox.setSender(senderName, context.chatBox.indexOfItem(roomJid));
                context.chatBox.appendMessage(roomJid, body, false);
            }
            updateMember(roomJid, senderName);
        }
        context.prepareChat().repaint();
        // if we're not viewing the screen that contains this chat
        // session...
        if (!context.chatCanvas.isShown() && (!(current instanceof TextBox) || !((TextBox) current).equals(context.inputField.nameInput))
                || !(context.chatBox.getItemText(context.chatBox.selectedIndex)).equalsIgnoreCase(roomJid)) {
            // Alerts and the chat canvas are never stored as the return screen; in those cases the
            // login manager's default screen is used.
            if (!(current instanceof Alert) && current != Alerts.alertScreen && current != AlertScreen.instance && current != context.chatCanvas) {
                context.returnScreen = current;
            } else {
                context.returnScreen = midlet.loginManager.defaultScreen;
            }
            // No new pop-up is shown while the AlertScreen instance is current, so a second
            // message does not stack another choice.
            if (current != AlertScreen.instance) {
                if (current != Alerts.alertScreen) {
                    context.alertReturn = current;
                } else {
                    context.alertReturn = context.returnScreen;
                }
                // show a pop-up alert if this message is not for us...
                AlertScreen.showChoice(context, "Alert", "Message from " + senderName + " do you want to check it out?", 4000, 5);
            }
        }
    }

    /*
     * Process incoming MESSAGE and CHAT_HISTORY notifications. Fields are
     * separated by '|'.
     */
    public final synchronized void onMessage(String message) {
        String[] tokens = StringUtil.split(message, "|");
        // The chat test is a separate if, but a message starting with "MESSAGE|chat" can match
        // none of the later prefixes, so only one handler runs per message.
        if (message.startsWith("MESSAGE|chat")) {
            handleIncomingMessage(tokens, 0);
        }
        if (message.startsWith("MESSAGE|renameConference")) {
            handleIncomingMessage(tokens, 3);
        } else if (message.startsWith("MESSAGE|groupchat")) {
            // Group messages without a "/nick" part are dropped, and so are those whose nick
            // equals the user's own username, since those were already echoed when sent.
            if (tokens[2].indexOf("/") != -1) {
                String[] parts = StringUtil.split(tokens[2], "/");
                // ignore our own group messages
                if (!parts[1].equalsIgnoreCase(midlet.userLocation.username)) {
                    handleIncomingMessage(tokens, 2);
                }
            }
        } else if (message.startsWith("CHAT_HISTORY")) {
            ChatSession chat = null;
            // History always goes into the currently selected chat session, and its old history is
            // cleared first.
            chat = (ChatSession) context.chatBox.items.elementAt(context.chatBox.selectedIndex);
            chat.history.removeAllElements();
            int counter = 1; //By pass the header name
            int number = Integer.parseInt(tokens[counter++]);
            // Each chat has 4 parts
            int index = (number - 1) * 4 + counter;
            // Adding new chat history items
            for (int i = 0; i < number; i++) {
                for (int j = 0; j < 4; j++) {
                    // The third field of each four-field record is a date string and is
                    // reformatted by formatHttpDate before being stored.
                    if (j == 2) {
                        String time = StringUtil.formatHttpDate(tokens[index]);
                        chat.history.addElement(time);
                        index++;
                    } else {
                        chat.history.addElement(tokens[index++]);
                    }
                }
                // Back to the previous chat position
                index = index - 8;
            }
            // The chat's visible lines are rebuilt from the refreshed history, then the canvas is
            // repainted.
            context.chatBox.rebuildMessages(context.chatBox.getItemText(context.chatBox.selectedIndex));
            context.chatCanvas.repaint();
        }
    }

    /**
     * Parse the response sent by the server for a request
     */
    public final void onResponse(Displayable screen, byte[] retrived, int id, int count) {
        // The bytes are decoded with the platform default charset, and the first '|' field is
        // taken as the command.
        String response = new String(retrived);
        boolean success = response.startsWith("SUCCESS");
        boolean error = response.startsWith("ERROR");
        String[] tokens = StringUtil.split(response, "|");
        String command = tokens[0];
        // exit the application if user has multiple logins
        if (command.equalsIgnoreCase("ForceQuit")) {
            if (tokens.length > 1) {
                midlet.showError(tokens[1]);
            } else {
                midlet.showError("User " + midlet.userLocation.displayName + " logged on to Grid from another platform! Aborting application...");
            }
            return;
        } else if (id == 24) {
            if (error) {
                AlertScreen.showAlert("Cannot Find the Group Information", screen, 4);
            } else {
                // A group-info reply is turned into a member picker, reading JIDs from the
                // odd-numbered fields of the reply.
                addChatMembers(tokens, screen, false);
            }
        } else if (id == 91) {
            if (error) {
                AlertScreen.showAlert("Cannot save your settings", screen, 4);
            } else {
                // The menu always offers the opposite of the current setting, so turning saving
                // off adds the "save on" command.
                context.chatCanvas.removeMenuCommand(context.saveOffCommand);
                context.chatCanvas.addMenuCommand(context.saveOnCommand);
                ChatContext.saveHistory = false;
                AlertScreen.showAlert("From now on, chat messages will not be saved in chat history", screen, 6);
            }
        } else if (id == 92) {
            if (error) {
                AlertScreen.showAlert("Cannot save your settings", screen, 4);
            } else {
                context.chatCanvas.removeMenuCommand(context.saveOnCommand);
                context.chatCanvas.addMenuCommand(context.saveOffCommand);
                ChatContext.saveHistory = true;
                AlertScreen.showAlert("From now on, chat messages will be saved in chat history", screen, 6);
            }
        }
        // Runs for every id except ForceQuit, including 24, 91 and 92 already handled above.
        handleResponse(response, id);
    }

    /**
     * Add selected buddy(ies) into a group for chatting
     *
     * @param memberJids
     *            an array of buddy's JIDs
     * @param usingNickName
     *            true if every entry is a JID, false if JIDs are at odd
     *            positions
     */
    private void addChatMembers(String[] memberJids, Displayable returnTo, boolean usingNickName) {
        context.callerScreen = returnTo;
        context.savedScreen = context.captureScreen();
        context.buddyList.clear();
        int idx = 0;
        if (usingNickName) {
            for (int i = 0; i < memberJids.length; i++) {
                int at = midlet.networkManager.indexOfBuddy(memberJids[i]);
                // The user's own name and any JID that indexOfBuddy cannot find in the roster are
                // skipped, so the count below only covers friends.
                if (!memberJids[i].equals(midlet.userLocation.username) && (at != -1)) {
                    context.buddyList.addBuddy(ImageCache.getImage(((ListItem) buddies.entries.elementAt(at)).flags), buddies.nickOf(memberJids[i]), memberJids[i], false);
                }
            }
        } else {
            // Fields 1, 3, 5 and so on are read up to length - 2, so field 0 and the last field
            // are never used: a 6-field reply yields fields 1 and 3.
            for (int i = 1; i < memberJids.length - 1; i = i + 2) {
                int at = midlet.networkManager.indexOfBuddy(memberJids[i]);
                if (!memberJids[i].equals(midlet.userLocation.username) && (at != -1)) {
                    context.buddyList.addBuddy(ImageCache.getImage(((ListItem) buddies.entries.elementAt(at)).flags), buddies.nickOf(memberJids[i]), memberJids[i], false);
                }
            }
        }
        // More than one friend is needed to continue. With nickname input any smaller count gives
        // one message; otherwise zero and one friend each have their own message.
        if (context.buddyList.count() > 1) {
            context.applyTemplate(context.templateKey);
            GridMidlet.display.setCurrent(context.chatScreen(returnTo));
        } else if (usingNickName) {
            AlertScreen.showMessage("Info", "You need at least two friend in a friend list for a chat room.", returnTo, 4);
        } else if (context.buddyList.count() < 1) {
            AlertScreen.showMessage("Info", "None of the members of this group are in your friends. " + "You need at least two members of this group who are in your friends list", returnTo, 4);
        } else if (context.buddyList.count() == 1) {
            AlertScreen.showMessage("Info", "You have only one member of this group in your friend list. " + "You need at least two members of this group who are in your friends list", returnTo, 4);
        }
    }

    /**
     * Create a conference using the selected buddies
     */
    public final void requestConference() {
        int choiceCount = 0;
        choiceCount = context.buddyList.selectedCount();
        // At least two selected buddies are required; the selection arrives as a '|'-joined string
        // and is split back into JIDs.
        if (choiceCount > 1) {
            // The owner nick sent is the user's username.
            createConference(StringUtil.split(context.buddyList.selectedNames(), "|"), "New Chatroom request from " + "Friend".toLowerCase(), midlet.userLocation.username);
            Alerts.showStatus("Requesting for a Chatroom.");
        } else {
            AlertScreen.showMessage("Error", "You need at least two people for a chat room. Try adding someone else.", context.buddyList, 4);
        }
    }

    /**
     * Invite the selected buddies to the current chat room
     */
    public final void inviteSelected() {
        int choiceCount = 0;
        choiceCount = context.buddyList.selectedCount();
        // One selected buddy is enough to invite; the room sent is the key of the currently
        // selected chat tab.
        if (choiceCount > 0) {
            inviteBuddies(StringUtil.split(context.buddyList.selectedNames(), "|"), "New Offer", context.chatBox.getItemKey(context.chatBox.selectedIndex));
            Alerts.showStatus("Inviting... ");
        } else {
            AlertScreen.showMessage("Error", "Please select a member", context.buddyList, 4);
        }
    }

    /**
     * Get a list of members of the given chat room
     */
    public final void fetchConferenceUsers(String conferenceRoom) {
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=getConferenceUsers" + "&room=" + encodeParam(conferenceRoom);
        // The id 94 reply fills and shows the member list in handleResponse.
        new HttpRequest(this, null, url, 94, 102).send();
        Alerts.showStatus("Getting users of conference...");
    }

    /**
     * Rename current conference
     */
    public final void renameRoom() {
        newRoomName = ((Panel) context.nameInput).text;
        // Names that are empty or longer than 10 characters are rejected before any request is
        // sent.
        if (newRoomName.equals("") || newRoomName.length() > 10) {
            AlertScreen.showMessage("Error", "The name field cannot be empty.", null, 4);
            return;
        }
        // The selected chat's item text is sent as the room, with id 93 so the reply updates the
        // chat tab as well as the room list.
        updateRoomName(context.chatBox.getItemText(context.chatBox.selectedIndex), newRoomName, 93);
    }

    /**
     * Rename a conference
     *
     * @param conferenceRoom
     *            the room JID or room alias name
     * @param roomAliasName
     *            the new name to be set for this room
     * @param cmd
     *            the request id
     */
    private void updateRoomName(String conferenceRoom, String roomAliasName, int cmd) {
        url = GridMidlet.getSetting("CHAT_SERVER_URL") + "?" + "sessionid=" + GridMidlet.sessionId + "&" + "command" + "=renameConference" + "&room=" + encodeParam(conferenceRoom) + "&aliasName=" + encodeParam(roomAliasName);
        new HttpRequest(this, null, url, cmd, 102).send();
        Alerts.showStatus("Changing name of chatroom...");
    }

    public final void openRoom() {
        refreshRoomList();
        // The room screen is shown only when at least one room is known; otherwise the roster is
        // shown.
        if (roomMembers.size() > 0) {
            GridMidlet.display.setCurrent(context.getBuddyScreen());
        } else {
            buddies.showRoster();
        }
    }

    private void refreshRoomList() {
        context.getBuddyScreen().clear();
        ensureMemberList();
        for (int i = 0; i < roomMembers.size(); i++) {
            context.roomMembersList.addEntry(null, StringUtil.split((String) roomMembers
                    .elementAt(i), "|")[1], StringUtil.split((String) roomMembers.elementAt(i), "|")[
                            0], false);
        }
    }

    private void ensureMemberList() {
        if (roomMembers == null) {
            // Created lazily; every method that reads or changes roomMembers calls this first so
            // it is never null there.
            roomMembers = new Vector(0, 1);
        }
    }

    private void updateMember(String jid, String chatTitle) {
        ensureMemberList();
        // Only an existing entry is replaced; an unknown jid leaves the list unchanged, though the
        // screen is still rebuilt.
        if (indexOfMember(jid) != -1) {
            roomMembers.setElementAt(jid + "|" + chatTitle, indexOfMember(jid));
        }
        refreshRoomList();
    }

    public final void addMember(String roomJid, String roomName) {
        ensureMemberList();
        // Rooms are deduplicated by jid, so adding a known room keeps its current title.
        if (indexOfMember(roomJid) == -1) {
            roomMembers.addElement(roomJid + "|" + roomName);
        }
        refreshRoomList();
    }

    private void removeMember(String jid) {
        ensureMemberList();
        if (indexOfMember(jid) != -1) {
            roomMembers.removeElementAt(indexOfMember(jid));
        }
        refreshRoomList();
    }

    /**
     * Matches the jid part of each entry exactly and case-sensitively, returning the first match
     * or -1.
     */
    public final int indexOfMember(String roomJid) {
        ensureMemberList();
        int i = -1;
        for (int idx = 0; idx < roomMembers.size(); idx++) {
            if (roomJid.equals(StringUtil.split((String) roomMembers.elementAt(idx), "|")[0])) {
                i = idx;
                break;
            }
        }
        return i;
    }

    private String nickFor(String jid) {
        String result = null;
        if (indexOfMember(jid) != -1) {
            String data = (String) roomMembers.elementAt(indexOfMember(jid));
            result = StringUtil.split(data, "|")[1];
        } else {
            result = StringUtil.split(jid, "@")[0];
        }
        return result;
    }
}
