/*
 * Builds and drives the chat screens of a device UI: the chat form for one-to-one and group chats,
 * a contact picker for creating or extending rooms, a list of joined group rooms, a member list,
 * an invitation accept/deny form, a rename form and an emoticon picker. Each getter creates its
 * screen on first call, attaches its commands and registers this object as listener, so menu
 * choices reach commandAction2, which dispatches first on the screen and then on the command. Open
 * chats are GroupRecord entries in roomList.messages, and roomList.selectedIndex marks the one
 * shown; updateChatMenu reshapes the chat form's menu from that entry's pageIndex. Alert answers
 * arrive through onAlert, while removeRoom, leaveChat and refreshRoomState keep the records, the
 * navigator's places and the tab bar in step. Handlers that read roomList, chatForm or
 * messageField need getChatForm to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Receives the commands of every screen it builds, because each getter passes this object to
 * setListener.
 */
public final class ChatController2 implements FriendsEventListener {
    /**
     * Shared application context, used for the display, the navigator, the help screen, the tab
     * list and the other controllers.
     */
    private AppContext app;

    private MenuCommand leaveRoomCommand;
    public ItemListCanvas contactSelectPopup = null;
    public MenuCommand viewRoomsCommand;
    public ItemListCanvas contactSelectList;
    public MenuCommand createRoomCommand;
    public MenuCommand addContactCommand;
    private MenuCommand backCommand;
    private MenuCommand sendCommand;
    public MenuCommand chatHistoryCommand;
    public MenuCommand saveChatCommand, cancelSaveCommand;
    private MenuCommand closeChatCommand, leaveChatCommand;
    private MenuCommand renameConferenceCommand, addToConferenceCommand, viewMembersCommand;
    private MenuCommand groupChatCommand, chatSettingsCommand;
    public ChatPanel roomList;
    public TextFieldItem messageField;

    /**
     * Where Back on the chat form leads: when it is chatForm itself Back goes to the roster, when
     * it is groupChatList Back reopens the room list, and otherwise that screen is shown. onAlert
     * also passes it as the return screen when reopening a room.
     */
    public Displayable previousScreen = null;
    /**
     * Shown when alert 4000 is answered with command 2001.
     */
    public Displayable returnScreen = null;
    public Displayable parentScreen; // screen shown behind the contact selection list
    /**
     * Room and owner of the pending invitation; Accept joins invitedRoomName, Deny rejects it
     * naming invitedRoomOwner.
     */
    public String invitedRoomName, invitedRoomOwner;
    /**
     * Shown again when Back is chosen on the accept/deny form.
     */
    public Displayable invitationParent; // screen shown behind the accept/deny form


    public ItemListScreen acceptDenyForm;
    public ItemListScreen renameForm;
    public ItemListCanvas memberList;
    private MenuCommand okCommand, addMemberCommand, renameMemberCommand, chatMemberCommand;
    /**
     * Mode strings passed to showBuddySelector and compared with equals by updateCreateMenu; any
     * value other than createAction selects the add layout.
     */
    public String createAction = "create";
    public String addAction = "add";
    private MenuCommand insertEmoticonsCommand, emoticonCommand;
    private ScreenItem spacer;


    public ItemListScreen chatForm;
    /**
     * OK-type command handed to the message field together with sendCommand.
     */
    public Command sendMessageCommand = new Command("Send", Command.OK, 0);
    private ItemListCanvas emoticonList;
    private MenuCommand addEmoticonCommand;
    /**
     * Static, so shared by every instance: when true the chat menu offers Cancel save chat,
     * otherwise Save chat.
     */
    public static boolean autoSaveChat = true;
    public ItemListCanvas groupChatList;
    private MenuCommand chatCommand;
    public TextFieldItem renameField;

    /**
     * Only stores the context; every screen is built lazily by its getter.
     */
    public ChatController2(AppContext app) {
        new Command("Insert emoticons", Command.OK, 0);
        this.app = app;
    }

    /**
     * Creates the contact picker once and then returns the same list. Its command set starts with
     * both the create commands and Add attached, so updateCreateMenu is what trims it to one
     * layout.
     */
    public final ItemListCanvas getContactList() {
        if (contactSelectList == null) {
            contactSelectList = new ItemListCanvas();
            contactSelectList.setTitle3("Select contacts");
            contactSelectList.setMode(1);
            createRoomCommand = new MenuCommand("Create room", 2, 0);
            addContactCommand = new MenuCommand("Add", Command.ITEM, 0);
            viewRoomsCommand = new MenuCommand("View rooms", Command.ITEM, 1);
            backCommand = new MenuCommand("Back", Command.ITEM, 38);
            contactSelectList.addCommand(createRoomCommand);
            contactSelectList.addCommand(backCommand);
            contactSelectList.addCommand(viewRoomsCommand);
            contactSelectList.addCommand(AppContext.homeLink);
            contactSelectList.addCommand(HelpForm.helpCommand);
            contactSelectList.addCommand(addContactCommand);
            contactSelectList.setListener(this);
        }
        return contactSelectList;
    }

    /**
     * Builds the chat form once: the ChatPanel of open chats on top, then spacer items, then the
     * message field at the bottom, plus the full menu that updateChatMenu later trims.
     */
    public final ItemListScreen getChatForm() {
        if (chatForm == null) {
            chatForm = new ItemListScreen();
            chatForm.setTitle3(null);
            insertEmoticonsCommand = new MenuCommand("Insert emoticons", Command.ITEM, 0);
            sendCommand = new MenuCommand("Send", 2, 1);
            spacer = new ScreenItem(4, 5);

            // The message field is created before the panel because its height is needed to size
            // the panel.
            messageField = new TextFieldItem(chatForm, chatForm.getContentWidth() + Layout.padding,
                    "Message", TextField.ANY, this);
            messageField.showOkOption(sendMessageCommand, sendCommand);
            // The panel's height is the visible height minus the message field's height minus 9,
            // so panel and field fit on one screen; for a visible height of 300 and a field height
            // of 40 the panel gets 251.
            roomList = new ChatPanel(chatForm.getContentWidth() + Layout.padding,
                    chatForm.getVisibleHeight() - messageField.height - 9, 0, Layout.padding, this, Images.getImage(10));
            chatForm.addItem(roomList);
            chatForm.addItem(ScreenItem.getInstance());
            chatForm.addItem(spacer);
            chatForm.addItem(ScreenItem.getInstance());
            chatForm.addItem(messageField);

            groupChatCommand = new MenuCommand("Group chat", Command.ITEM, 6);
            saveChatCommand = new MenuCommand("Save chat", Command.ITEM, 0);
            cancelSaveCommand = new MenuCommand("Cancel save chat", Command.ITEM, 0);
            chatHistoryCommand = new MenuCommand("Chat history", Command.ITEM, 3);
            closeChatCommand = new MenuCommand("Close chat", Command.ITEM, 2);
            leaveChatCommand = new MenuCommand("Leave room", Command.ITEM, 0);
            addToConferenceCommand = new MenuCommand("Add to conference", Command.ITEM, 3);
            renameConferenceCommand = new MenuCommand("Rename conference", Command.ITEM, 4);
            viewMembersCommand = new MenuCommand("View members", Command.ITEM, 0);
            chatSettingsCommand = new MenuCommand("Chat settings", Command.ITEM, 5);


            // Group-only and save commands are attached here whatever the chat; saveChatCommand is
            // not added here and only appears when updateChatMenu finds autoSaveChat false.
            chatForm.addCommand(chatSettingsCommand);
            chatForm.addCommand(HelpForm.helpCommand);
            chatForm.addCommand(sendCommand);
            chatForm.addCommand(cancelSaveCommand);
            chatForm.addCommand(chatHistoryCommand);
            chatForm.addCommand(closeChatCommand);
            chatForm.addCommand(leaveChatCommand);
            chatForm.addCommand(groupChatCommand);
            chatForm.addCommand(app.navigator.chatListCommand);
            chatForm.addCommand(app.navigator.historyCommand);
            chatForm.addCommand(app.navigator.groupNameCommand);
            chatForm.addCommand(CommonCommands.backPrimary);
            chatForm.addCommand(AppContext.homeLink);
            chatForm.addCommand(addToConferenceCommand);

            chatForm.addCommand(renameConferenceCommand);
            chatForm.addCommand(viewMembersCommand);
            chatForm.addCommand(insertEmoticonsCommand);
            chatForm.setListener(this);
        }
        return chatForm;
    }

    /**
     * Builds the emoticon list once from the ChatPanel's smiley strip, so roomList must already
     * exist. nextDisplay is overwritten on every call, which tells the handler which editor opened
     * the list and where to return.
     */
    private ItemListCanvas getEmoticonList(Displayable nextDisplay) {
        if (emoticonList == null) {
            emoticonList = new ItemListCanvas();
            emoticonList.setTitle3("Emoticons");
            // each emoticon is one row of the vertical smiley strip
            for (int i = 0; i < roomList.smileyCodes.length; i++) {
                // Crops row i of the vertical strip, starting at y = i * smileyHeight; with a
                // smileyHeight of 16, the third code (i = 2) is cut from y 32 to 47. The code
                // string becomes the item text, which is what gets inserted.
                Image img = Image.createImage(roomList.smileys, 0, i * roomList.smileyHeight,
                        roomList.smileyWidth, roomList.smileyHeight, Sprite.TRANS_NONE);
                emoticonList.addImageText(img, roomList.smileyCodes[i]);
            }
            addEmoticonCommand = new MenuCommand("Add", 2, 0);
            emoticonList.addCommand(addEmoticonCommand);
            emoticonList.addCommand(CommonCommands.backPrimary);
            emoticonList.setListener(this);
        }
        ((BaseScreen) emoticonList).nextDisplay = nextDisplay;
        return emoticonList;
    }

    /**
     * Does nothing when no chat is open. A record with pageIndex 0 gets chat history, group name,
     * history and one of the two save commands; any other pageIndex loses those, and pageIndex 2
     * additionally gets leave, add, rename and view members, which other values remove.
     */
    public final void updateChatMenu() {
        if (roomList.messages.size() > 0) {
            // selectedIndex must lie within messages; removeRoom clamps it after a removal.
            GroupRecord item = (GroupRecord) roomList.messages.elementAt(roomList.selectedIndex);
            if (item.pageIndex != 0) {
                chatForm.removeCommand(chatHistoryCommand);
                chatForm.removeCommand(app.navigator.groupNameCommand);
                chatForm.removeCommand(saveChatCommand);
                chatForm.removeCommand(cancelSaveCommand);
                chatForm.removeCommand(app.navigator.historyCommand);
                if (item.pageIndex == 2) {
                    chatForm.addCommand(leaveChatCommand);
                    chatForm.addCommand(addToConferenceCommand);
                    chatForm.addCommand(renameConferenceCommand);
                    chatForm.addCommand(viewMembersCommand);
                } else {
                    chatForm.removeCommand(leaveChatCommand);
                    chatForm.removeCommand(addToConferenceCommand);
                    chatForm.removeCommand(renameConferenceCommand);
                    chatForm.removeCommand(viewMembersCommand);
                }
            } else {
                chatForm.removeCommand(viewMembersCommand);
                chatForm.removeCommand(addToConferenceCommand);

                chatForm.removeCommand(renameConferenceCommand);
                chatForm.removeCommand(leaveChatCommand);

                chatForm.addCommand(chatHistoryCommand);
                chatForm.addCommand(app.navigator.groupNameCommand);

                // Exactly one of Save chat and Cancel save chat stays in the menu, chosen by the
                // static flag.
                if (!autoSaveChat) {
                    chatForm.addCommand(saveChatCommand);
                    chatForm.removeCommand(cancelSaveCommand);
                } else {
                    chatForm.addCommand(cancelSaveCommand);
                    chatForm.removeCommand(saveChatCommand);
                }
                // Added last, so it follows the save command when the menu is rebuilt for a
                // pageIndex 0 record.
                chatForm.addCommand(app.navigator.historyCommand);
            }
        }
    }

    /**
     * Uses contactSelectList directly, so getContactList must have run. createAction shows Create
     * room and View rooms and hides Add; any other value, addAction included, shows only Add.
     */
    public final void updateCreateMenu(String action) {
        if (action.equals(createAction)) {
            contactSelectList.addCommand(createRoomCommand);
            contactSelectList.addCommand(viewRoomsCommand);
            contactSelectList.removeCommand(addContactCommand);
        } else {
            contactSelectList.removeCommand(createRoomCommand);
            contactSelectList.removeCommand(viewRoomsCommand);
            contactSelectList.addCommand(addContactCommand);
        }
    }

    /**
     * The accept command is the tab bar's; which of accept or deny it performs is decided in
     * commandAction2 from the help screen's alert label.
     */
    public final ItemListScreen getAcceptDenyForm() {
        if (acceptDenyForm == null) {
            acceptDenyForm = new ItemListScreen();
            acceptDenyForm.setTitle3("Accept Deny");
            acceptDenyForm.addCommand(CommonCommands.backPrimary);
            acceptDenyForm.addCommand(app.getTabList().tabBar.acceptCommand);
            acceptDenyForm.setListener(this);
        }
        return acceptDenyForm;
    }

    /**
     * Items carry the room id as value and the nickname as text, which is how the handler reads
     * them for Leave room and Chat.
     */
    public final ItemListCanvas getGroupChatList() {
        if (groupChatList == null) {
            groupChatList = new ItemListCanvas();
            groupChatList.setTitle3("Group chat list");
            leaveRoomCommand = new MenuCommand("Leave room", Command.ITEM, 0);
            chatCommand = new MenuCommand("Chat", 2, 0);
            groupChatList.addCommand(CommonCommands.backPrimary);
            groupChatList.addCommand(leaveRoomCommand);
            groupChatList.addCommand(AppContext.homeLink);
            groupChatList.addCommand(chatCommand);
            groupChatList.setListener(this);
        }
        return groupChatList;
    }

    /**
     * Builds the form once but clears the text field on every call, so each call yields an empty
     * field. Callers call it twice in a row, once to set nextDisplay and once to show it; both
     * calls clear the field.
     */
    private ItemListScreen getRenameForm() {
        if (renameForm == null) {
            renameForm = new ItemListScreen();
            renameForm.setTitle3("Rename Conference");
            MessageItem infoItem = new MessageItem("Enter new name or topic of the chatroom", renameForm.getContentWidth());
            renameField = new TextFieldItem(renameForm,
                    renameForm.getContentWidth(), "Rename Conference", TextField.ANY);
            // The new name or topic is limited to 10 characters.
            renameField.setMaxLength(10);
            okCommand = new MenuCommand("Ok", 2, 0);
            renameForm.addCommand(okCommand);
            renameForm.addCommand(CommonCommands.backPrimary);
            renameForm.addItem(infoItem);
            renameForm.addSeparator();
            renameForm.addVerticalGap(10);
            renameForm.addSeparator();
            renameForm.addItem(renameField);
            renameForm.setListener(this);
        }
        renameField.setText("");
        return renameForm;
    }

    /**
     * Items carry a room or group name as value and a member name as text; each command reads the
     * selected item.
     */
    public final ItemListCanvas getMemberList() {
        if (memberList == null) {
            memberList = new ItemListCanvas();
            memberList.setTitle3("Member List");
            memberList.setMode(0);
            addMemberCommand = new MenuCommand("Add to Conference", Command.ITEM, 0);
            renameMemberCommand = new MenuCommand("Rename conference", Command.ITEM, 1);
            chatMemberCommand = new MenuCommand("Chat", 2, 0);
            memberList.addCommand(app.settingsLoader.inviteMemberCommand);
            memberList.addCommand(app.navigator.groupNameCommand);
            memberList.addCommand(chatMemberCommand);
            memberList.addCommand(addMemberCommand);
            memberList.addCommand(renameMemberCommand);
            memberList.addCommand(CommonCommands.backPrimary);
            memberList.addCommand(AppContext.homeLink);
            memberList.setListener(this);
        }
        return memberList;
    }

    /**
     * Dispatches by identity on the screen first, so shared commands such as backPrimary and
     * homeLink mean different things on different screens. Screens not yet built hold null, and a
     * d that matches none of them is ignored.
     */
    public final void commandAction2(MenuCommand c, Displayable d) {
        if (d == groupChatList) {
            // Kept apart from the chain below, so Home runs here and then matches none of the
            // later tests for this screen.
            if (c == AppContext.homeLink)
                app.showHome();

            if (c == leaveRoomCommand)
            {
                // A null or empty room value stops here without leaving the room or showing any
                // message.
                String roomId = groupChatList.getItemValue(groupChatList.getSelectedIndex());
                if (roomId == null || roomId.equalsIgnoreCase(""))
                    return;
                app.getHelpScreen().leaveRoom(TimeUtil.toRoomJid(roomId),
                        groupChatList.getItemText(groupChatList.getSelectedIndex()));
                Notifier.showMessage("Leaving the room");
                return;
            } else if (c == CommonCommands.backPrimary || c.equals(BaseScreen.SOFT_MIDDLE))
                app.getHelpScreen().showBuddySelector(app.navigator.rosterScreen, createAction);
            else if (c == ItemListCanvas.SOFT_LEFT || c == ItemListCanvas.SOFT_BACK || c == chatCommand) {
                // Chat and both left-side soft keys open the selected room with this list as the
                // screen to return to.
                String roomR = groupChatList.getItemValue(groupChatList.getSelectedIndex());
                String nick = groupChatList.getItemText(groupChatList.getSelectedIndex());
                app.getHelpScreen().openRoom(roomR, nick, groupChatList, 2);
            }
        } else if (d == memberList) {
            // Back from the member list always returns to the chat form.
            if (c == CommonCommands.backPrimary || c.equals(ItemListCanvas.SOFT_MIDDLE))
                app.getDisplay().setCurrent(chatForm);
            else if (c == AppContext.homeLink) {
                app.showHome();
            } else if (c == renameMemberCommand) {
                // return to the screen the rename form was opened from
                ((BaseScreen) getRenameForm()).nextDisplay = d;
                app.getDisplay().setCurrent(getRenameForm());
            } else if (c == addMemberCommand) {
                // Reopens the contact picker in add mode, returning to this member list.
                app.getHelpScreen().showBuddySelector(memberList, addAction);
            } else if (c == app.navigator.historyCommand) {
                String roomName = memberList.getItemValue(memberList.getSelectedIndex());
                app.getChatScreen().showFriends(roomName, memberList);
            } else if (c == app.navigator.groupNameCommand) {
                String gName = memberList.getItemValue(memberList.getSelectedIndex());
                String memberName = memberList.getItemText(memberList.getSelectedIndex());
                app.settingsLoader.addMember(gName, app.navigator.formatPair(gName, memberName), memberList);
            } else if (c == app.settingsLoader.inviteMemberCommand) {
                app.getTabList().showInvite(memberList.getItemValue(memberList.getSelectedIndex()),
                        memberList.getItemText(memberList.getSelectedIndex()), memberList);
            } else if (c == chatMemberCommand) {
                // Opens a chat with the selected member's value, returning to the member list.
                app.navigator.openChat(memberList.getItemValue(memberList.getSelectedIndex()), d);
            }
        } else if (d == contactSelectList) {
            // Kept apart from the chain below, so Home runs here and then matches none of the
            // later tests.
            if (c == AppContext.homeLink)
            {
                app.showHome();
            }

            if (c == backCommand || c.equals(BaseScreen.SOFT_MIDDLE))
            {
                // an empty chat screen is not worth returning to
                if (parentScreen == chatForm && roomList.messages.size() == 0)
                    AppContext.display.setCurrent(app.navigator.rosterScreen);
                else {
                    AppContext.display.setCurrent(parentScreen);
                }
            } else if (c == createRoomCommand) {
                app.getHelpScreen().startGroupChat();

            } else if (c == addContactCommand)
                app.getHelpScreen().inviteMembers();

            else if (c.equals(HelpForm.helpCommand)) {
                app.loginForm.openForm(5009, contactSelectList);
            } else if (c == viewRoomsCommand)
            {
                // The room list is shown only when the help screen holds at least one room entry;
                // otherwise an information alert returns to this picker.
                if ((app.getHelpScreen().roomEntries != null) && (app.getHelpScreen().roomEntries.size() > 0))
                    app.getHelpScreen().showRoomList();
                else
                    Alerts.showMessage("Information", "There are no active chat rooms at the moment. Try checking it later, or create your own.", d, 4);
            }
        } else if (d == acceptDenyForm)
        {
            // The help screen's alert label picks the action, compared without case; a label other
            // than Accept or Deny does nothing, and the handler returns either way.
            if (c == app.getTabList().tabBar.acceptCommand) {
                String conferenceAction = app.getHelpScreen().alert.getLabel();
                app.getHelpScreen();
                if (conferenceAction.equalsIgnoreCase("Accept")) {
                    app.getHelpScreen().joinRoom(invitedRoomName, AppContext.userToken);
                    Notifier.showMessage("Joining chat room...");
                } else if (conferenceAction.equalsIgnoreCase("Deny")) {
                    app.getHelpScreen().rejectConference(invitedRoomName, invitedRoomOwner, "Don't want to chat.");
                    Notifier.showMessage("Rejecting group chat invitation...");
                }
                return;
            } else if (c == CommonCommands.backPrimary || c.equals(BaseScreen.SOFT_MIDDLE))
                app.getDisplay().setCurrent(invitationParent);
        } else if (d == chatForm)
        {
            // Back is resolved from previousScreen; the second chain below is still tested
            // afterwards, though it holds no branch for Back.
            if (c == CommonCommands.backPrimary) {
                if (previousScreen == chatForm)
                    app.getDisplay().setCurrent(app.navigator.rosterScreen());
                else if (previousScreen == groupChatList)
                    app.getHelpScreen().showRoomList();
                else
                    app.getDisplay().setCurrent(previousScreen);
            } else if (c == groupChatCommand) {
                app.getHelpScreen().showBuddySelector(chatForm, createAction);
            }

            // A separate chain from the Back test above, so every chat form command is tested
            // against it.
            if (c == sendCommand)
                app.getHelpScreen().sendTypedMessage();
            else if (c == insertEmoticonsCommand)
                AppContext.display.setCurrent(getEmoticonList(chatForm));
            else if (c == emoticonCommand) {
                AppContext.display.setCurrent(getEmoticonList(messageField.textBox));
            } else if (c == AppContext.homeLink) {
                app.showHome();
            } else if (c == app.navigator.historyCommand) {
                String receiver = roomList.getSenderName(roomList.selectedIndex);
                app.getChatScreen().showFriends(receiver, chatForm);
            } else if (c == chatHistoryCommand) {
                // The number of flagged entries is sent with the selected chat's content in the
                // history request.
                int countFlags = roomList.countFlagged();
                app.getHelpScreen().requestChatHistory(
                        roomList.getContent(roomList.selectedIndex),
                        countFlags);
            } else if (c == closeChatCommand) {
                // Removes the selected chat and then re-dispatches Back on this form.
                leaveChat(d);
            } else if (c == leaveChatCommand) {
                // Leaves the room named by the selected chat's content, passing its sender as the
                // second argument.
                app.getHelpScreen().leaveRoom(
                        roomList.getContent(roomList.selectedIndex),
                        roomList.getSender(roomList.selectedIndex));
                Notifier.showMessage("Leaving the room");
            } else if (c == addToConferenceCommand) {
                app.getHelpScreen().showBuddySelector(chatForm, addAction);
            } else if (c == app.navigator.groupNameCommand) {
                String gName = roomList.getSenderName(roomList.selectedIndex);
                String memberName = roomList.getSender(roomList.selectedIndex);
                // Same pairing as on the member list, but the group and member come from the
                // selected chat and the return screen is the chat form.
                app.settingsLoader.addMember(gName, app.navigator.formatPair(gName, memberName), d);
            } else if (c == app.navigator.chatListCommand) {
                app.navigator.openChatList(chatForm);
            } else if (c == saveChatCommand) {
                app.getHelpScreen().saveChatOn();
            } else if (c == cancelSaveCommand) {
                app.getHelpScreen().saveChatOff();
            } else if (c == renameConferenceCommand) {
                // return to the screen the rename form was opened from
                ((BaseScreen) getRenameForm()).nextDisplay = d;
                app.getDisplay().setCurrent(getRenameForm());
            } else if (c == viewMembersCommand) {
                app.getHelpScreen().requestConferenceUsers(roomList.getContent(roomList.selectedIndex));
            } else if (c == chatSettingsCommand) {
                app.getDisplay().setCurrent(app.stateManager.createSettingsScreen(d));
            } else if (c == HelpForm.helpCommand) {
                app.loginForm.openForm(5007, d);
            }
        } else if (d == renameForm)
        {
            // Back from the rename form always goes to the chat form, whatever nextDisplay holds.
            if (c == CommonCommands.backPrimary || c == ItemListScreen.SOFT_MIDDLE)
                app.getDisplay().setCurrent(chatForm);
            else if (c == okCommand)
                app.getHelpScreen().renameChat();
        } else if (d == emoticonList) {
            // Add and the two soft keys insert the selected code: at the caret when the list was
            // opened from the full-screen text box, or appended to the field's text when opened
            // from the chat form. Any other opener gets nothing inserted but is still shown again.
            if (c == addEmoticonCommand || c == ItemListCanvas.SOFT_LEFT || c == ItemListCanvas.SOFT_BACK)
            {
                // insert into whichever editor opened the emoticon list
                if (((BaseScreen) emoticonList).nextDisplay == messageField.textBox)
                    messageField.textBox.insert(emoticonList.getItemText(emoticonList.getSelectedIndex()), messageField.textBox.getCaretPosition());
                else if (((BaseScreen) emoticonList).nextDisplay == chatForm)
                    messageField.setText(messageField.text + emoticonList.getItemText(emoticonList.getSelectedIndex()));
                AppContext.display.setCurrent(((BaseScreen) emoticonList).nextDisplay);
            } else if (c == CommonCommands.backPrimary || c == ItemListCanvas.SOFT_MIDDLE)
                AppContext.display.setCurrent(((BaseScreen) emoticonList).nextDisplay);
        }
    }

    /**
     * Handles the result of an alert shown for the chat screens.
     */
    public final void onAlert(int alertTo, int command) {
        // The navigator is told about every alert before the alert id is examined.
        app.navigator.notifyAlert(alertTo);
        app.getHelpScreen();
        // Alert 10004: command 2000 opens the room list and 2001 returns to the chat form; other
        // commands do nothing beyond the notice above.
        if (alertTo == 10004) {
            if (command == 2000) {
                app.getHelpScreen().showRoomList();
            } else if (command == 2001)
            {
                AppContext.display.setCurrent(chatForm);
            }
        }
        else if (alertTo == 4000) {
            // Alert 4000 with 2000 refreshes the stored room's state, then reopens it with the
            // help screen's stored name, nickname and index, returning to previousScreen.
            if (command == 2000) {
                refreshRoomState(app.getHelpScreen().roomName);
                app.getHelpScreen().openRoom(app.getHelpScreen().roomName, app.getHelpScreen().nickname, previousScreen, app.getHelpScreen().selectedIndex);
            }
            else if (command == 2001)
            {
                AppContext.display.setCurrent(returnScreen);
            }
        } else {
            // Any other alert id: -3 closes the view and -4 moves to the next open chat.
            if (command == -3) {
                // Needs a valid selection; group records (pageIndex 2) fall back to the room list,
                // all others to the roster.
                GroupRecord record = (GroupRecord) roomList.messages.elementAt(roomList.selectedIndex);
                if (record.pageIndex == 2) {
                    app.getHelpScreen().showRoomList();
                    return;
                }
                app.getDisplay().setCurrent(app.navigator.rosterScreen);
            } else if (command == -4) {
                // switch to the next open chat
                roomList.selectedIndex = (roomList.selectedIndex + 1) % roomList.messages.size();
                // The index wraps: with 3 open chats and index 2 selected, the next is (2 + 1) % 3
                // = 0. At least one chat must be open, since the size is the divisor.
                updateChatMenu();
                refreshRoomState(roomList.getContent(roomList.selectedIndex));
                chatForm.repaint();
            }
        }
    }

    /**
     * Builds the chat form if needed, then removes each record whose code matches without case,
     * sending one usage report per removal.
     */
    public final void removeRoom(String code) {
        long duration = 0;
        getChatForm();
        for (int i = 0; i < roomList.messages.size(); i++) {
            if (((GroupRecord) roomList.messages.elementAt(i)).code.equalsIgnoreCase(code)) {
                // Milliseconds since the record was created; a chat opened 1000 ms ago gives 1000.
                duration = System.currentTimeMillis() - ((GroupRecord) roomList.messages.elementAt(i)).createdAt;
                roomList.messages.removeElementAt(i);
                // Keeps the selection in range after a removal; removing the last open chat leaves
                // it at -1.
                if (roomList.selectedIndex > roomList.messages.size() - 1)
                    roomList.selectedIndex = roomList.messages.size() - 1;
                // report how long the closed chat was open
                String reqUrl = app.servletUrl.concat("increaseIMFunctionCount?pk_sUserName=").concat(AppContext.userToken)
                        .concat("&totalTabSession=").concat(Long.toString(duration)).concat("&noOfTabs=1");
                // The URL carries the user token, the duration and a tab count of 1, so a chat
                // open for one second reports totalTabSession=1000. The help screen object is
                // passed as the request's first argument.
                HttpRequest req = new HttpRequest(app.getHelpScreen(), null, reqUrl, -234, 102);
                req.start();
            }
        }
    }

    /**
     * Reads the selected record before removeRoom runs, because removal shifts the list and may
     * move the selection. The chat's place loses its highlight before Back is dispatched on
     * nextDisplay.
     */
    private void leaveChat(Displayable nextDisplay) {
        GroupRecord rec = (GroupRecord) roomList.messages.elementAt(roomList.selectedIndex);
        removeRoom(rec.code);
        // Clears the draft so it does not carry over to the next chat shown.
        messageField.setText("");
        // indexOf returns -1 when the navigator holds no place for this code, and then the tabs
        // are left untouched.
        int placeIndex = app.navigator.indexOf(rec.code, 0);
        if (placeIndex != -1) {
            Place place = (Place) app.navigator.places.elementAt(placeIndex);
            place.highlighted = false;
            app.getTabList().refreshTabs();
        }
        commandAction2(CommonCommands.backPrimary, nextDisplay);
    }

    /**
     * Does nothing before the chat form exists; matching records keep their place in the list and
     * only lose their items.
     */
    public final void clearRoomHistory(String code) {
        if (roomList != null) {
            for (int i = 0; i < roomList.messages.size(); i++) {
                if (((GroupRecord) roomList.messages.elementAt(i)).code.equalsIgnoreCase(code)) {
                    ((GroupRecord) roomList.messages.elementAt(i)).items.removeAllElements();
                }
            }
        }
    }

    /**
     * Runs only when the navigator holds a place for the code. A pending place has its history
     * cleared and the flag reset before persistPlaces, so the saved places no longer show it as
     * pending.
     */
    private void refreshRoomState(String code) {
        int placeIndex = app.navigator.indexOf(code, 0);
        if (placeIndex != -1) {
            Place place = (Place) app.navigator.places.elementAt(placeIndex);
            if (place.pending) {
                place.pending = false;
                clearRoomHistory(code);
                app.navigator.persistPlaces();
            }
            // Highlighted whether or not it was pending, so the tab bar marks it as the active
            // chat.
            place.highlighted = true;

            // Tabs and chat menu are refreshed after the place changes so both reflect the new
            // state.
            app.getTabList().refreshTabs();
            updateChatMenu();
        }
    }

}
