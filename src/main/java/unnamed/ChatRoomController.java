/*
 * Builds and drives the chat screens: the tabbed chat form with its message box, friend selection
 * for creating or extending a room, the room list, the member list, the rename and naming forms,
 * the invitation accept/deny form and an emoticon picker. Each screen is built lazily by its
 * getter and cached in a field. showScreen dispatches every TextButton by comparing the current
 * screen against those fields, and hands the real work to the contact cache, chat manager and
 * screen manager reached through the shared GridController. The chat form's command set depends on
 * the selected tab's Session and is refreshed by updateChatCommands. previousScreen and each
 * canvas's currentScreen and listener fields decide where Back leads, and displayed drops a cached
 * screen so that its next getter call builds it again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * This class is responsible for starting, and managing experience of Chat Room operation
 */
public final class ChatRoomController implements ScreenHost, CommandListener, DisplayCallback {

	/**
	 * Shared application object; every action reaches the contact cache, chat manager, session,
	 * settings and screens through it.
	 */
	private GridController app;

	public OptionList friendScreen = null;
	
	/**
	 * This screen points to the screen which will be returned to after a certain operation is completed, if one exists
	 */
	public Displayable previousScreen = null;

	/**
	 * pendingScreen points to the screen which is shown when a pending chat room is not opened
	 */
	public Displayable pendingScreen = null;

	/**
	 * Defines the chat room's name
	 */
	public String roomName;

	/**
	 * topic points to the chat room's topic
	 */
	public String topic;

	/**
	 * inviterName points to the user's name who invited the user to join the chat room 
	 */
	public String inviterName;

	/**
	 * Defines the screen which is displayed when the user start or add to a chat room in order to be select 
	 * the chat room's participants
	 */
	public OptionList selectFriendsScreen;

	/**
	 * createRoomCmd and addCmd are built together, but only one of them sits on the selection
	 * screen at a time; setSelectFriendsMode swaps them.
	 */
	private TextButton createRoomCmd;
	private TextButton addCmd;
	private TextButton selectAllCmd;
	private TextButton selectNoneCmd;
	private TextButton listRoomsCmd;
	private TextButton insertEmoticonsCmd;
	private TextButton openEmoticonsCmd;

	/**
	 * Defines the chat screen form
	 */
	public Form2 chatScreen;

	/**
	 * Defines the screen where the user writes (inputs) the message he wants to send
	 */
	public TextInputScreen messageBox;

	/**
	 * Lists the open chat sessions as tabs
	 */
	public WrappedListView chatTabs;

	/**
	 * Native MIDP Command shown on the message box's text box; commandAction forwards it as
	 * sendCmd, the chat form's TextButton counterpart.
	 */
	private Command sendCommand;

	/**
	 * Created only in getChatScreen, so commandAction can match it only after the chat form has
	 * been built.
	 */
	private Command insertEmoticonsCommand;
	private TextButton contactProfileCmd;
	private TextButton sendCmd;
	
	/**
	 * Submenu holding the chat history commands
	 */
	public SubMenu chatHistoryMenu;
	
	/**
	 * Items of chatHistoryMenu; updateChatCommands decides which of the save on/off pair is
	 * present, following saveChatOn.
	 */
	public TextButton showChatHistoryCmd;
	public TextButton saveChatOnCmd;
	public TextButton saveChatOffCmd;
	
	private TextButton closeChatCmd;
	private TextButton leaveRoomCmd;
	private TextButton renameRoomCmd;
	private TextButton addToChatroomCmd;
	private TextButton viewMembersCmd;
	private TextButton chatSettingsCmd;
	private TextButton findFriendsCmd;

	/**
	 * Cached emoticon picker; its canvas currentScreen records whether it was opened from the chat
	 * form or from the native text box.
	 */
	private OptionList emoticonsScreen;
	private TextButton addEmoticonCmd;

	/**
	 * Static, so every instance shares it; updateChatCommands offers "Save chat off" while it is
	 * true and "Save chat on" while it is false.
	 */
	public static boolean saveChatOn = true;

	/**
	 * Defines the screen used for getting a chat invitation from other chat participants
	 */
	public Form2 acceptDenyScreen;

	private TextButton okCmd;

	/**
	 * Defines the screen which shows the list of chat rooms the user is currently participating in
	 */
	public OptionList chatroomListScreen;

	private TextButton startChatCmd;

	private TextButton chatCmd;

	private TextButton leaveCmd;

	/**
	 * Defines the screen which handles renaming of chat rooms
	 */
	public Form2 renameRoomScreen;

	/**
	 * Defines the input screen where the user enters the new chat room name
	 */
	public TextInputScreen renameField;

	private TextButton okRenameCmd;

	private Form2 chatroomNameScreen;

	/**
	 * Defines the screen where the user enters the chat room's name
	 */
	public TextInputScreen chatroomNameField;

	private TextButton okNameCmd;

	private TextButton skipCmd;
	
	/**
	 * Defines a list of the chat room participants which the user selects to chat with
	 */
	public OptionList memberListScreen;

	private TextButton addRoomMemberCmd;

	private TextButton renameMemberRoomCmd;

	private TextButton chatMemberCmd;

	private TextButton addAsFriendCmd;

	/**
	 * Only sendCommand is made here; every screen and the remaining commands come from the lazy
	 * getters, so getChatScreen must run before methods that touch chatTabs, chatHistoryMenu or
	 * contactProfileCmd.
	 */
	public ChatRoomController(GridController app) {
		this.app = app;

		sendCommand = new Command("Send",Command.OK,10);
		
	}


	/**
	 * Returns the selectFriendsScreen instance
	 * @return the selectFriendsScreen instance
	 */
	public final OptionList getSelectFriendsScreen() {
		if (selectFriendsScreen == null) {
			selectFriendsScreen = new OptionList();
			selectFriendsScreen.setTitle("Select "+"Friend".toLowerCase()+"s");
			selectFriendsScreen.selectionMode = 1;
			// we need one for creating a chat room
			createRoomCmd = new TextButton("Create room", 2, 10);
			// and another for adding members
			addCmd = new TextButton("Add", 2, 10);
			selectAllCmd = new TextButton("Select all", 8, 11);
			selectNoneCmd = new TextButton("Select none", 8, 12);			
			listRoomsCmd = new TextButton(SharedCommands.viewChatroomsText, 8, 13);
			// createRoomCmd and addCmd are not added here; setSelectFriendsMode adds whichever
			// matches the current purpose.
			selectFriendsScreen.addCommand(selectAllCmd);
			selectFriendsScreen.addCommand(selectNoneCmd);
			selectFriendsScreen.addCommand(SharedCommands.backButton);
			selectFriendsScreen.addCommand(listRoomsCmd);
			selectFriendsScreen.addCommand(GridController.homeCommand);
			selectFriendsScreen.addCommand(HelpController.helpItem);
			// The BaseCanvas listener field is set in addition to the listener; some Back handlers
			// in showScreen read that field to pick the host that shows the previous screen.
			selectFriendsScreen.setListener(this);
			((BaseCanvas)selectFriendsScreen).listener = this;
		}
		return selectFriendsScreen;
	}

	/**
	 * Returns the chatScreen intance
	 * @return the chatScreen instance
	 */
	public final Form2 getChatScreen() {
		// Built once and kept; displayed has no branch for the chat form, so unlike the other
		// screens it is never discarded.
		if (chatScreen == null) {
			chatScreen = new Form2();
			chatScreen.title = null;
			chatScreen.setTitle((String)null);

			insertEmoticonsCommand = new Command("Insert emoticons",Command.ITEM,11);
			insertEmoticonsCmd = new TextButton("Insert emoticons", 8, 11);
			sendCmd = new TextButton("Send", 2, 11);
			findFriendsCmd = new TextButton("Find friends", 8, 11);

			// Chat screen - message box
			this.messageBox = new TextInputScreen(chatScreen,chatScreen.getContentWidth(),(short)100,"Message", TextField.ANY, this, this);
			// These two native Commands are the ones commandAction matches while the message box's
			// native text box is current.
			messageBox.refreshCommand(insertEmoticonsCommand);
			messageBox.refreshCommand(sendCommand);

			// Chat screen - chat listview
			chatTabs = new WrappedListView(chatScreen.getContentWidth(),chatScreen.getViewHeight(),messageBox.getContentHeight(),9,0,Fonts.margin, this);

			// The tab list goes first, sized from the form's view height and the message box's
			// content height passed to its constructor, and the message box follows below two
			// spacers.
			chatScreen.addItem(chatTabs);
			chatScreen.addItem(Spacer.getDefault());
			chatScreen.addSpace(5);
			chatScreen.addItem(Spacer.getDefault());
			chatScreen.addItem(messageBox);

			// Start chat sits on the chat form and launches room setup in "create" mode from
			// showScreen.
			startChatCmd = new TextButton(SharedCommands.startChatroomText,8,16);
			
			// Chat screen - chat commands
			chatHistoryMenu = new SubMenu("Chat history", 13);

			saveChatOnCmd = new TextButton("Save chat on", 8, 10);
			saveChatOffCmd = new TextButton("Save chat off", 8, 10);			
			showChatHistoryCmd = new TextButton("Show chat history",8,13);

			closeChatCmd = new TextButton("Close chat",8,12);
			leaveRoomCmd = new TextButton("Leave room",8,10);
			addToChatroomCmd = new TextButton("Add to " + "Chatroom".toLowerCase(),8,13);
			renameRoomCmd = new TextButton("Rename " + "Chatroom".toLowerCase(),8,14);
			viewMembersCmd = new TextButton("View members",8,10);
			chatSettingsCmd = new TextButton("Chat settings",8,15);
			this.chatScreen.addCommand(chatSettingsCmd);
			this.chatScreen.addCommand(HelpController.helpItem);
			contactProfileCmd = new TextButton("Contact profile",8,12);
			chatScreen.addCommand(sendCmd);

			// The menu starts with the "off" item, matching saveChatOn's initial true;
			// updateChatCommands rebuilds it for each tab.
			chatHistoryMenu.addItem(saveChatOffCmd);
			chatHistoryMenu.addItem(showChatHistoryCmd);
			chatScreen.addCommand(chatHistoryMenu);
			
			chatScreen.addCommand(closeChatCmd);
			chatScreen.addCommand(leaveRoomCmd);
			chatScreen.addCommand(startChatCmd);
			chatScreen.addCommand(findFriendsCmd);
			// findBuddyOnMapCommand belongs to the session object and is shared;
			// updateChatCommands relabels it with the selected contact's name.
			chatScreen.addCommand(app.session.findBuddyOnMapCommand);
			chatScreen.addCommand(contactProfileCmd);
			chatScreen.addCommand(SharedCommands.backButton);
			chatScreen.addCommand(GridController.homeCommand);
			chatScreen.addCommand(addToChatroomCmd);
			chatScreen.addCommand(renameRoomCmd);
			chatScreen.addCommand(viewMembersCmd);
			// The room commands (leave, add, rename, view members) are added here as well;
			// updateChatCommands later removes or re-adds them according to the selected tab's
			// kind.
			chatScreen.addCommand(insertEmoticonsCmd);
			chatScreen.setListener(this);
			((BaseCanvas)chatScreen).listener = this;

		}
		return chatScreen;
	}

	/**
	 * Builds the picker once, then on every call records the calling screen and this controller,
	 * so Add and Back in showScreen know where to return.
	 */
	private OptionList getEmoticonsScreen(Displayable current) {
		if (emoticonsScreen == null) {
			emoticonsScreen = new OptionList();
			emoticonsScreen.setTitle("Emoticons");
			// smileyData holds three strings per emoticon and smileyImages one image per triple;
			// length/3 drops an incomplete trailing triple. For i = 2, the item uses image 2, text
			// built from entries 6 and 7, and data made of a space plus entry 7.
			for (int i=0; i < GridController.getBootstrap().smileyData.length/3; i++) {
				// The item data is the text that gets inserted, and it begins with a space, so an
				// appended emoticon stays apart from the text before it.
				emoticonsScreen.addImageText(GridController.getBootstrap().smileyImages[i],GridController.getBootstrap().smileyData[3*i]+ " "+GridController.getBootstrap().smileyData[3*i+1], " "+GridController.getBootstrap().smileyData[3*i+1], false);
			}
			addEmoticonCmd = new TextButton("Add", 2,10);
			emoticonsScreen.addCommand(addEmoticonCmd);
			emoticonsScreen.addCommand(SharedCommands.backButton);
			emoticonsScreen.setListener(this);
		}
		((BaseCanvas)this.emoticonsScreen).currentScreen = current;
		((BaseCanvas)this.emoticonsScreen).listener = this;
		return emoticonsScreen;
	}

	/**
	 * Updates the command status for the chat window
	 */
	public final void updateChatCommands() {
		// Does nothing when no tabs are open. Otherwise the selected Session's unreadCount picks
		// the command set: 0 gets history, profile and map commands; 2, the kind the room list
		// passes to openChatWindow, gets room commands; any other value gets neither set.
		if (chatTabs.items.size() > 0) {
			Session session = (Session)chatTabs.items.elementAt(chatTabs.selectedIndex);
			if (session.unreadCount == 0) {
				chatScreen.removeCommand(viewMembersCmd);
				chatScreen.removeCommand(addToChatroomCmd);		
				chatScreen.removeCommand(renameRoomCmd);		
				chatScreen.removeCommand(leaveRoomCmd);
				chatScreen.removeCommand(chatHistoryMenu);
				// The history menu is emptied and refilled on each call, so repeated tab switches
				// don't stack duplicate items.
				chatHistoryMenu.clear();

				// Show the tools for dealing with the history
				chatScreen.addCommand(chatHistoryMenu);
				chatHistoryMenu.addItem(showChatHistoryCmd);

				// Labels come from the selected tab's trimmed title; a title " friend " gives
				// "friend's profile" and "Find friend on map".
				contactProfileCmd.setLabel(chatTabs.getItemTitle(chatTabs.selectedIndex).trim()+"'s profile");
				chatScreen.addCommand(contactProfileCmd);
				// Only one save toggle is shown: the one that flips the current saveChatOn value.
				if (saveChatOn == false) {
					chatHistoryMenu.addItem(saveChatOnCmd);
					chatHistoryMenu.removeItem(saveChatOffCmd);
				} else {
					chatHistoryMenu.addItem(saveChatOffCmd);
					chatHistoryMenu.removeItem(saveChatOnCmd);
				}

				app.session.findBuddyOnMapCommand.setLabel("Find "+chatTabs.getItemTitle(chatTabs.selectedIndex).trim()+" on map");
				chatScreen.addCommand(app.session.findBuddyOnMapCommand);
			} else if (session.unreadCount == 2) {
				chatScreen.removeCommand(chatHistoryMenu);
				chatHistoryMenu.clear();
				chatScreen.removeCommand(contactProfileCmd);
				chatScreen.removeCommand(app.session.findBuddyOnMapCommand);
				chatScreen.addCommand(leaveRoomCmd);
				chatScreen.addCommand(addToChatroomCmd);		
				chatScreen.addCommand(renameRoomCmd);		
				chatScreen.addCommand(viewMembersCmd);		
				
			} else {
				chatScreen.removeCommand(chatHistoryMenu);
				chatHistoryMenu.clear();
				chatScreen.removeCommand(contactProfileCmd);
				chatScreen.removeCommand(app.session.findBuddyOnMapCommand);
				chatScreen.removeCommand(leaveRoomCmd);
				chatScreen.removeCommand(addToChatroomCmd);		
				chatScreen.removeCommand(renameRoomCmd);		
				chatScreen.removeCommand(viewMembersCmd);

			}
		}
	}

	/**
	 * Selects the user selection mode (Create Room or add to a Room)
	 * @param type the room type
	 */
	public final void setSelectFriendsMode(String type) {
		// Requires getSelectFriendsScreen to have run, since it edits that screen and its commands
		// directly. "create" shows Create room and the room-list command; any other string shows
		// Add and hides both.
		if (type.equals("create")) {
			selectFriendsScreen.addCommand(listRoomsCmd);
			selectFriendsScreen.removeCommand(addCmd);
			selectFriendsScreen.addCommand(createRoomCmd);
		} else {
			selectFriendsScreen.removeCommand(createRoomCmd);
			selectFriendsScreen.removeCommand(listRoomsCmd);
			selectFriendsScreen.addCommand(addCmd);		    
		}
	}

	/**
	 * Show an alert asking for user acceptance or denial of the participation in the chat room
	 * @return the acceptDenyScreen instance
	 */
	public final Form2 getAcceptDenyScreen() {
		// Built once; the Ok handler in showScreen reads the answer from the contact cache's
		// inviteDialog, not from items on this form.
		if (acceptDenyScreen == null) {
			acceptDenyScreen = new Form2();
			acceptDenyScreen.setTitle("Accept Deny");
			okCmd = new TextButton("Ok", 2, 11);
			acceptDenyScreen.addCommand(SharedCommands.backButton);
			acceptDenyScreen.addCommand(okCmd);
			acceptDenyScreen.setListener(this);
			((BaseCanvas)acceptDenyScreen).listener = this;
		}
		return acceptDenyScreen;
	}

	/**
	 * Show the list of chat rooms the user is currently in 
	 * @return the chatroomListScreen instance
	 */
	public final OptionList getChatroomListScreen() {
		// showScreen expects each item's data to be a room id and its text the room title; the
		// leave and chat handlers rely on both.
		if (chatroomListScreen == null) {
			chatroomListScreen = new OptionList();
			chatroomListScreen.setTitle("Chatroom" + " list");
			leaveCmd = new TextButton("Leave room",8, 10);
			chatCmd = new TextButton("Chat", 2, 10);
			chatroomListScreen.addCommand(SharedCommands.backButton);
			chatroomListScreen.addCommand(leaveCmd);
			chatroomListScreen.addCommand(GridController.homeCommand);
			chatroomListScreen.addCommand(chatCmd);
			chatroomListScreen.setListener(this);
			((BaseCanvas)chatroomListScreen).listener = this;
		}
		return chatroomListScreen;
	}

	/**
	 * The field is emptied on every call, so each rename starts blank; callers set currentScreen
	 * to the screen that Back should return to.
	 */
	private Form2 getRenameRoomScreen() {
		if (renameRoomScreen == null) {
			renameRoomScreen = new Form2();
			renameRoomScreen.setTitle("Rename " + "Chatroom".toLowerCase());
			TextBlock2 instructions = new TextBlock2("Enter new name or topic of the chatroom",renameRoomScreen.getContentWidth());
			renameField = new TextInputScreen(renameRoomScreen,renameRoomScreen.getContentWidth(),(short)100,"Rename " + "Chatroom".toLowerCase(), TextField.ANY);

			okRenameCmd = new TextButton("Ok", 2,10);
			renameRoomScreen.addCommand(okRenameCmd);
			renameRoomScreen.addCommand(SharedCommands.backButton);
			renameRoomScreen.addItem(instructions);
			renameRoomScreen.addLineBreak();
			renameRoomScreen.addSpace(10);
			renameRoomScreen.addLineBreak();
			renameRoomScreen.addItem(renameField);
			renameRoomScreen.setListener(this);
			((BaseCanvas)renameRoomScreen).listener = this;
		}
		renameField.setText("");
		return renameRoomScreen;
	}

	/**
	 * Shows the chat room name screen asking the user to enter the chat room's name
	 * @param current the current screen displayed
	 * @return the chat room name screen instance
	 */
	public final Form2 getChatroomNameScreen(Displayable current) {
		// Built once; every call clears the name field and records the calling screen and this
		// controller, which the Back handler uses to return.
		if (chatroomNameScreen == null) {
			chatroomNameScreen = new Form2();
			chatroomNameScreen.setTitle("Chatroom name");
			TextBlock2 instructions = new TextBlock2("Enter new name or topic of the chatroom", chatroomNameScreen.getContentWidth());
			chatroomNameField = new TextInputScreen(chatroomNameScreen,chatroomNameScreen.getContentWidth(),(short)100, "Chatroom".concat(" name"), TextField.ANY);

			okNameCmd = new TextButton("Ok", 2, 10);
			skipCmd = new TextButton("Skip", 8, 10);
			chatroomNameScreen.addCommand(okNameCmd);
			chatroomNameScreen.addCommand(GridController.homeCommand);
			chatroomNameScreen.addCommand(skipCmd);
			chatroomNameScreen.addCommand(SharedCommands.backButton);
			chatroomNameScreen.addItem(instructions);
			chatroomNameScreen.addLineBreak();
			chatroomNameScreen.addSpace(10);
			chatroomNameScreen.addLineBreak();
			chatroomNameScreen.addItem(chatroomNameField);
			chatroomNameScreen.setListener(this);
		}
		chatroomNameField.setText("");
		((BaseCanvas)this.chatroomNameScreen).currentScreen = current;
		((BaseCanvas)this.chatroomNameScreen).listener = this;
		return chatroomNameScreen;
	}

	/**
	 * Shows the list of participants in a chat room
	 * @return the member list screen instance
	 */
	public final OptionList getMemberListScreen() {
		// contactProfileCmd is created by getChatScreen and shared with the chat form, so a label
		// set by setProfileTitle shows on both screens.
		if (memberListScreen == null) {
			memberListScreen = new OptionList();
			memberListScreen.setTitle("Member List");
			memberListScreen.selectionMode = 0;
			addRoomMemberCmd = new TextButton("Add to " + "Chatroom".toLowerCase(), 8, 10);
			renameMemberRoomCmd = new TextButton("Rename " + "Chatroom".toLowerCase(), 8, 11);
			chatMemberCmd = new TextButton("Chat", 2, 10);
			addAsFriendCmd = new TextButton("Add as friend", 2, 10);
			memberListScreen.addCommand(addAsFriendCmd);
			memberListScreen.addCommand(contactProfileCmd);
			memberListScreen.addCommand(chatMemberCmd);
			memberListScreen.addCommand(addRoomMemberCmd);
			memberListScreen.addCommand(renameMemberRoomCmd);
			memberListScreen.addCommand(SharedCommands.backButton);
			memberListScreen.addCommand(GridController.homeCommand);
			memberListScreen.setListener(this);
			((BaseCanvas)memberListScreen).listener = this;
		}
		return memberListScreen;
	}

	/**
	 * Handles the commands of all chat room screens
	 *
	 */
	public final void showScreen(TextButton cmd, Displayable current) {
		// The outer chain picks the screen by identity against the cached fields, and the inner
		// checks pick the command. A screen whose field displayed has cleared no longer matches
		// any branch.
		if (current == chatroomListScreen) {
			// HOME
			if (cmd == GridController.homeCommand) {
				this.app.resetHome();
			}
			// LEAVE ROOM
			if (cmd == leaveCmd) {
				// Item data is the room id; a null or empty id is ignored, and a valid one is
				// turned into a conference JID before leaving.
				String roomId = (String)chatroomListScreen.getItemData(chatroomListScreen.getSelectedIndex());
				if ((roomId != null) && (!roomId.equalsIgnoreCase(""))) {
					app.getContactCache().leaveRoom(ChatController.toConferenceJid(roomId),chatroomListScreen.getItemText(chatroomListScreen.getSelectedIndex()));
					StatusBar.showWait("Leaving the room");
				}
			}
			// BACK
			else if (cmd == SharedCommands.backButton || cmd.equals(BaseCanvas.backCommand)) {
				this.app.chatManager.showFriends();
				return;
			}

			// VIEW
			else if (cmd == OptionList.selectCommand || cmd == chatCmd) {
				String roomId = (String)chatroomListScreen.getItemData(chatroomListScreen.getSelectedIndex());
				String title = chatroomListScreen.getItemText(chatroomListScreen.getSelectedIndex());
				// Opens the room in a chat tab with kind 2, the value that updateChatCommands and
				// onSizeChanged treat as a room.
				app.getContactCache().openChatWindow(roomId,title,chatroomListScreen,2);
			}
		}
		else if (current == memberListScreen) {
			// BACK
			if ((cmd == SharedCommands.backButton) || cmd.equals(OptionList.backCommand)) {
				// Back from the member list always returns to the chat form.
				ScreenManager.getInstance().show(this,chatScreen);
			}
			// HOME
			else if (cmd == GridController.homeCommand) {
				this.app.resetHome();
			}
			// RENAME ROOM
			else if (cmd == renameMemberRoomCmd) {
				((BaseCanvas)getRenameRoomScreen()).currentScreen = current;
				// The rename form remembers the member list as its currentScreen, so its Back
				// returns here.
				ScreenManager.getInstance().show(this,getRenameRoomScreen());
			}
			// ADD MEMBERS
			else if (cmd == addRoomMemberCmd) {
				this.app.getContactCache().launchRoomSetup(this,memberListScreen,"add");
			}
			// FIND THE FRIEND ON THE MAP
			else if (cmd == app.session.findBuddyOnMapCommand) {
				// Each member item carries the member's JID as data and a display name as text.
				String jid = (String)memberListScreen.getItemData(memberListScreen.getSelectedIndex());
				this.app.getChatScreen().showFriendOnMap(jid,false,memberListScreen);
			}
			// CONTACT'S PROFILE
			else if (cmd == contactProfileCmd) {
				String jid = (String)memberListScreen.getItemData(memberListScreen.getSelectedIndex());
				String subject = memberListScreen.getItemText(memberListScreen.getSelectedIndex());
				// The profile name is looked up by JID, falling back to the list text.
				app.menuBuilder.openProfile(jid,app.chatManager.lookupNameOrDefault(jid,subject),memberListScreen);
			}
			// ADD THE CONTACT AS A FRIEND
			else if (cmd == addAsFriendCmd) {
				this.app.getTabsScreen().addFriend((String)memberListScreen.getItemData(memberListScreen.getSelectedIndex()),memberListScreen.getItemText(memberListScreen.getSelectedIndex()),memberListScreen);
			}
			// OPEN THE 1-1 CHAT
			else if(cmd == chatMemberCmd) {
				this.app.chatManager.openChat((String)memberListScreen.getItemData(memberListScreen.getSelectedIndex()),memberListScreen.getItemText(memberListScreen.getSelectedIndex()),current);
			}
			//  SHOWS THE CONTACT'S PROFILE
			if (cmd == OptionList.selectionChanged) {
				// A separate check outside the chain above: when the selection changes, the
				// profile command label follows the newly selected member.
				this.setProfileTitle(memberListScreen.getItemText(memberListScreen.getSelectedIndex()));
			}
		}
		else if (current == selectFriendsScreen) {
			// HOME
			if (cmd == GridController.homeCommand) {
				this.app.resetHome();
				return;
			}
			// SELECT ALL
			else if (cmd == selectAllCmd) {
				selectFriendsScreen.selectAll();
			}
			// SELECT NONE
			else if (cmd == selectNoneCmd) {
				selectFriendsScreen.deselectAll();
			}
			// BACK
			else if (cmd == SharedCommands.backButton || cmd.equals(BaseCanvas.backCommand)) {
				// special case if a new chatroom is being created and no members selected
				if ((((BaseCanvas)selectFriendsScreen).currentScreen == chatScreen)&&(chatTabs.items.size() ==0)) {
					this.app.chatManager.showFriends();
					return;
				}
				// Otherwise Back returns to the screen that opened the selection, shown through
				// the owner GridController reports for that screen.
				ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas)selectFriendsScreen).currentScreen),((BaseCanvas)selectFriendsScreen).currentScreen);
			}
			// CREATE ROOM
			else if (cmd == createRoomCmd) {
				this.app.getContactCache().startNewChatroom();
			}
			// ADD users
			else if (cmd == addCmd) {
				this.app.getContactCache().inviteSelectedMembers();
			}
			else if (cmd.equals(HelpController.helpItem)) {
				app.eventRouter.handleCommand(5009,selectFriendsScreen);
			}
			
			// VIEW THE CHATROOM LIST
			else if (cmd == listRoomsCmd) {
				// The room overview opens only when the contact cache holds at least one room
				// entry; otherwise an information alert is shown over the current screen.
				if ((this.app.getContactCache().roomEntries != null)
					&&(this.app.getContactCache().roomEntries.size() > 0)) {
					this.app.getContactCache().showRoomMembers();
				}
				else {
					AlertBox.showWithTitle("Information","There are no active chat rooms at the moment. Try checking it later, or create your own", current,4);
				}

			}
		}
		else if (current == acceptDenyScreen) {
			// OK
			if (cmd == okCmd) {
				// The answer is compared ignoring case and any other value does nothing; roomName
				// and inviterName must already be set, since join and reject use them.
				String answer = this.app.getContactCache().inviteDialog.getSelectedValue();
				if (answer.equalsIgnoreCase("Accept")) {
					this.app.getContactCache().joinRoom (this.roomName,this.app.locationSettings.username);
					StatusBar.showWait("Joining chat room...");
				}
				else if (answer.equalsIgnoreCase("Deny")) {
					this.app.getContactCache().rejectConference(this.roomName,this.inviterName,"Don't want to chat.");
					StatusBar.showWait("Rejecting Chatroom invitation...");
				}
			}
			// BACK
			else if (cmd == SharedCommands.backButton || cmd.equals(BaseCanvas.backCommand)) {
				// Back returns to the host and screen stored on this canvas.
				ScreenManager.getInstance().show(((BaseCanvas)this.acceptDenyScreen).listener,((BaseCanvas)this.acceptDenyScreen).currentScreen);
				return;
			}
		}
		else if (current == this.chatScreen) {
			// BACK
			if (cmd == SharedCommands.backButton) {
				// previousScreen acts as a marker: chatScreen means the friend list,
				// chatroomListScreen means room members through the contact cache, and any other
				// screen is shown directly.
				if (previousScreen == this.chatScreen) {
					this.app.chatManager.showFriends();
				}
				else if (previousScreen == chatroomListScreen) {
					this.app.getContactCache().showRoomMembers();
				}
				else {
					ScreenManager.getInstance().show(this,previousScreen);
				}
			}
			// START CHAT ROOM
			if (cmd == startChatCmd) {
				this.app.getContactCache().launchRoomSetup(this,chatScreen,"create");
			}
			// SEND
			if (cmd == sendCmd) {
				// Send hands off to the contact cache and returns; the native text box's Send
				// reaches here too, through commandAction.
				this.app.getContactCache().sendTypedMessage();
				return;
			}
			// INSERT EMOTICONS
			if (cmd == insertEmoticonsCmd) {
				// The picker records the chat form as its origin, so Add appends to the message
				// box label instead of inserting at a caret.
				ScreenManager.getInstance().show(this,getEmoticonsScreen(chatScreen));
			}
			// OPEN THE TEXT BOX
			if (cmd == openEmoticonsCmd) {
				ScreenManager.getInstance().show(this,messageBox.textBox);
			}
			// HOME
			else if (cmd == GridController.homeCommand) {
				this.app.resetHome();
			}
			// OPEN THE FRIEND ON THE MAP
			else if (cmd == app.session.findBuddyOnMapCommand) {
				// getHead of the selected tab supplies the JID for the map lookup, as it does for
				// the profile lookup.
				String jid = chatTabs.getHead(chatTabs.selectedIndex);
				this.app.getChatScreen().showFriendOnMap(jid,false,chatScreen);
			}
			 else if (cmd == showChatHistoryCmd) {
			        // The number of messages to load comes from the tab list's countUnread, paired
			        // with the selected tab's value as the session id.
			        int messageCount = chatTabs.countUnread();
			        this.app.getContactCache().loadChatHistory(chatTabs.getValue(chatTabs.selectedIndex), messageCount);
			}
			// CLOSE CHAT
			else if (cmd == closeChatCmd) {
				// closeChat ends by replaying Back on this screen, so the previousScreen routing
				// above decides where the user lands.
				closeChat(current);
			}
			// LEAVE ROOM
			else if (cmd == leaveRoomCmd) {
				// Leaves the room of the selected tab, using its value and title, with a wait
				// status shown meanwhile.
				this.app.getContactCache().leaveRoom(chatTabs.getValue(chatTabs.selectedIndex),chatTabs.getItemTitle(chatTabs.selectedIndex));
				StatusBar.showWait("Leaving the room");
			}
			// ADD MEMBER TO THE CHATROOM
			else if (cmd == addToChatroomCmd) {
				this.app.getContactCache().launchRoomSetup(this,chatScreen,"add");
			}
			// CONTACT'S PROFILE
			else if (cmd == contactProfileCmd) {
				String jid = chatTabs.getHead(chatTabs.selectedIndex);
				String subject = chatTabs.getItemTitle(chatTabs.selectedIndex);
				app.menuBuilder.openProfile(jid,app.chatManager.lookupNameOrDefault(jid,subject),current);
			}
			else if (cmd == findFriendsCmd) {
				app.session.showFindFriends(this.chatScreen);
			}
			else if (cmd == saveChatOnCmd) {
				// Switching saving on or off is left to the contact cache; this class only reads
				// saveChatOn when it rebuilds the menu.
				this.app.getContactCache().enableChatSaving();
			}
			else if (cmd == saveChatOffCmd) {
				this.app.getContactCache().disableChatSaving();
			}
			// RENAME ROOM
			else if (cmd == this.renameRoomCmd) {
				((BaseCanvas)getRenameRoomScreen()).currentScreen = current;
				ScreenManager.getInstance().show(this,this.getRenameRoomScreen());
			}
			// VIEW CHATROOM MEMBERS
			else if (cmd == viewMembersCmd) {
				// Requests the member list of the room in the selected tab.
				this.app.getContactCache().requestConferenceUsers(chatTabs.getValue(chatTabs.selectedIndex));
			}
			else if (cmd == this.chatSettingsCmd) {
				app.persistentStorage.showChatMenu(current);
			}
			else if(cmd == HelpController.helpItem) {
				app.eventRouter.handleCommand(5007,current);
			}
		}
		else if (current == renameRoomScreen) {
			// Back returns to whichever screen set currentScreen when it opened the rename form:
			// the chat form or the member list.
			if (cmd == SharedCommands.backButton || cmd == Form2.backCommand) {
				ScreenManager.getInstance().show(this,((BaseCanvas)renameRoomScreen).currentScreen);
				return;
			}
			// OK: rename chatroom
			else if (cmd == okRenameCmd) {
				this.app.getContactCache().renameChatroom();
			}
		}
		else if (current == chatroomNameScreen) {
			// BACK
			if (cmd == SharedCommands.backButton || cmd == Form2.backCommand) {
				ScreenManager.getInstance().show(((BaseCanvas)this.chatroomNameScreen).listener,((BaseCanvas)this.chatroomNameScreen).currentScreen);
				return;
			}
			else if (cmd == okNameCmd) {
				// A null or empty name shows an error alert and keeps this form; otherwise the
				// name is stored in the contact cache's newName before friend selection is shown.
				if ((chatroomNameField.getLabel() == null)||(chatroomNameField.getLabel().equals(""))) {
					AlertBox.showWithTitle("Error","The name field cannot be empty",null,4);
				}
				else {
					this.app.getContactCache().newName = chatroomNameField.getLabel();
					ScreenManager.getInstance().show(this,this.selectFriendsScreen);
				}
			}
			else if(cmd == skipCmd) {
				// Skip blanks the field and goes straight to friend selection without setting
				// newName.
				chatroomNameField.setText("");
				ScreenManager.getInstance().show(this,this.selectFriendsScreen);
			}
			else if (cmd == GridController.homeCommand) {
				this.app.resetHome();			
			}
		}
		// EMOTICONS
		else if (current == emoticonsScreen) {
			if (cmd == addEmoticonCmd || cmd == OptionList.selectCommand) {
				// The origin stored when the picker opened decides the target: from the native
				// text box the emoticon is inserted at the caret, from the chat form it is
				// appended to the message box label. Either way the native text box is shown next.
				if (((BaseCanvas)emoticonsScreen).currentScreen == messageBox.textBox) {
					messageBox.textBox.insert(((String)emoticonsScreen.getItemData(emoticonsScreen.getSelectedIndex())),messageBox.textBox.getCaretPosition());
				}
				else if (((BaseCanvas)emoticonsScreen).currentScreen == chatScreen) {
					messageBox.setText(messageBox.getLabel()+emoticonsScreen.getItemData(emoticonsScreen.getSelectedIndex()));
				}
				ScreenManager.getInstance().show(this,messageBox.textBox);
			}
			else if (cmd == SharedCommands.backButton || cmd == OptionList.backCommand) {
				// Back returns to the host and screen stored by getEmoticonsScreen.
				ScreenManager.getInstance().show(((BaseCanvas)this.emoticonsScreen).listener,((BaseCanvas)this.emoticonsScreen).currentScreen);
			}
		}
	}





	/**
	 * Handles the results of the confirmation dialog and the tab navigation keys of the chat screen
	 * @param id the screen id
	 * @param eventKind the event kind
	 */
	public final void onSizeChanged(int id,int eventKind) {
		// Every event goes to the chat manager's key handler first. For id 4000, kind 2000
		// activates and opens the chat described by the contact cache's roomName, sender and
		// messageKind, and kind 2001 shows pendingScreen.
		app.chatManager.handleKey(id);
		if (id == 4000) {
			if (eventKind == 2000) {
				this.activateChat(this.app.getContactCache().roomName);
				this.app.getContactCache().openChatWindow(this.app.getContactCache().roomName,this.app.getContactCache().sender,previousScreen,this.app.getContactCache().messageKind);
				return;
			}
			if (eventKind == 2001) {
				ScreenManager.getInstance().show(this,pendingScreen);
				return;
			}
		}
		else if (GridController.display.getCurrent() == this.getChatScreen()) {
			// Other ids are handled only while the chat form is current; getChatScreen also builds
			// it if needed. Kind -3 leaves the chat: room tabs go to room members, other tabs to
			// the friend list.
			if (eventKind == -3) {
				Session session = (Session)chatTabs.items.elementAt(chatTabs.selectedIndex);
				if (session.unreadCount == 2) {
					this.app.getContactCache().showRoomMembers();
					return;
				}
				this.app.chatManager.showFriends();
			}
			else if (eventKind == -4) {
				// Kind -4 moves to the next tab and wraps around; with 3 tabs, index 2 becomes (2
				// + 1) % 3 = 0.
				chatTabs.selectedIndex = (chatTabs.selectedIndex + 1) % (chatTabs.items.size());
				Session session = (Session)chatTabs.items.elementAt(chatTabs.selectedIndex);
				// Moving to a room tab makes Back lead to room members; moving away from a room
				// tab restores chatScreen as the marker for the friend list.
				if (session.unreadCount == 2) {
					this.previousScreen = chatroomListScreen;
				}
				else if (this.previousScreen == chatroomListScreen) {
					this.previousScreen = chatScreen;
				}
				// Commands, activation and repaint all follow the new selection.
				this.updateChatCommands();
				this.activateChat(chatTabs.getValue(chatTabs.selectedIndex));
				chatScreen.repaint();
			}
		}
	}

	/**
	 * Removes a chat tab from the <code>ChatScreen</code> after a chat with a specific user has ended
	 * @param md5 the id of the chat session to remove
	 */
	public final void removeChat(String md5) {
		// Builds the chat form if needed so that chatTabs exists; a session matches when its url
		// equals the id, ignoring case.
		getChatScreen();
		long time = 0;
		for (int i=0; i < chatTabs.items.size(); i++) {
			if (((Session)chatTabs.items.elementAt(i)).url.equalsIgnoreCase(md5)) {
				// Time the tab was open, in milliseconds since the session's lastUpdated.
				time = (System.currentTimeMillis() - ((Session)chatTabs.items.elementAt(i)).lastUpdated);
				chatTabs.items.removeElementAt(i);
				// Keeps the selection in range: removing one of 3 tabs with index 2 leaves index
				// 1, and removing the only tab leaves -1.
				if (chatTabs.selectedIndex > (chatTabs.items.size()-1)) {
					chatTabs.selectedIndex = chatTabs.items.size() - 1;
				}
				// Usage report: the username, the elapsed time and a tab count of one are appended
				// as query parameters to app.servletUrl and submitted as a NetworkTask on the
				// contact cache.
				String url = this.app.servletUrl.concat("increaseIMFunctionCount?pk_sUserName=").concat(this.app.locationSettings.username).concat("&totalTabSession=").concat(Long.toString(time)).concat("&noOfTabs=1");
				new NetworkTask(this.app.getContactCache(),null,url,-234,102).submit();
			}
		}
	}
	
	private void closeChat(Displayable current) {
		// The selected session is read before removeChat changes the tab list and the selection.
		Session session = (Session)chatTabs.items.elementAt(chatTabs.selectedIndex);
		this.removeChat(session.url);
		this.messageBox.setText("");
		// The matching contact is unpinned and the roster re-sorted, undoing the pinning done by
		// activateChat.
		Contact2 contact = this.app.chatManager.findFriend(session.url,0);
		if (contact != null) {
			contact.pinned = false;
			this.app.getTabsScreen().sortRoster();
		}
		this.showScreen(SharedCommands.backButton,current);
	}
	
	
	/**
	 * Clears the message history of the chat session with the given id
	 * @param md5 the id of the chat session
	 */
	public final void clearMembers(String md5) {
		// Does nothing until the chat form has been built; clears the history of every session
		// whose url matches, ignoring case.
		if (chatTabs != null) {
			for (int i=0; i < chatTabs.items.size();i++) {
				if (((Session)chatTabs.items.elementAt(i)).url.equalsIgnoreCase(md5)) {
					((Session)chatTabs.items.elementAt(i)).history.removeAllElements();
				}
			}
		}
	}
	
	/**
	 * activates 'pinned' chat from a contact menu item select
	 * @param contactInfo
	 */
	private void activateChat(String contactInfo) {
	    // Contacts not found are ignored. A selected contact is first deselected, its session
	    // history cleared and the chat manager unlocked; then the contact is pinned, the roster
	    // re-sorted and the chat form commands refreshed.
	    Contact2 contact = this.app.chatManager.findFriend(contactInfo,0);
	    if (contact != null) {
	    	if (contact.selected == true) {
	    		contact.selected = false;
	    		this.clearMembers(contactInfo);
	    		this.app.chatManager.unlock();
	    	}
	    	contact.pinned = true;
	    	this.app.getTabsScreen().sortRoster();
			updateChatCommands();
		}

	}
	
	/**
	 * Handles the commands of the native message text box
	 * @param command the command
	 * @param current the screen the command was issued on
	 */
	public final void commandAction(Command command, Displayable current) {
		// Only commands from the message box's native text box are handled, and they reuse the
		// form paths: insert emoticons opens the picker tied to the text box, and Send is replayed
		// as sendCmd on the chat form.
		if (current == messageBox.textBox) {
			if (command == this.insertEmoticonsCommand) {
				ScreenManager.getInstance().show(this,getEmoticonsScreen(messageBox.textBox));
			}
			if (command == this.sendCommand) {
				this.showScreen(this.sendCmd,this.chatScreen);
			}
		}
	}
	
    
    /**
     * Sets the shared contactProfileCmd label seen on both the chat form and the member list;
     * getChatScreen must have created the command.
     */
    public final void setProfileTitle(String title) {
        this.contactProfileCmd.setLabel(title+"'s profile");
    }
    
	/**
	 * Each reset method clears a screen field and its command fields, so the next getter call
	 * rebuilds all of them together.
	 */
	private void resetSelectFriendsScreen() {
		createRoomCmd = null;
		addCmd = null;
		selectAllCmd = null;
		selectNoneCmd = null;
		listRoomsCmd = null;
		selectFriendsScreen = null;
	}
	
	private void resetEmoticonsScreen() {
		addEmoticonCmd = null;
		emoticonsScreen = null;
	}
	
	private void resetAcceptDenyScreen() {
		okCmd = null;
		// Also drops the contact cache's inviteDialog, which the Ok handler of this form reads.
		this.app.getContactCache().inviteDialog = null;
		acceptDenyScreen = null;
	}
	
	private void resetChatroomListScreen() {
		chatCmd = null;
		leaveCmd = null;
		chatroomListScreen = null;
	}
	
	private void resetRenameRoomScreen() {
		renameField = null;
		okRenameCmd = null;
		renameRoomScreen = null;
	}
	
	private void resetChatroomNameScreen() {
		skipCmd = null;
		okNameCmd = null;
		chatroomNameField = null;
		chatroomNameScreen = null;
	}
	
	private void resetMemberListScreen() {
		addRoomMemberCmd = null;
		renameMemberRoomCmd = null;
		chatMemberCmd = null;
		memberListScreen = null;
	}
	
	/**
	 * When passed one of the cached screens, releases it through the matching reset method; the
	 * chat form is never released here, and any other screen is ignored.
	 */
	public final void displayed(Displayable current) {
		if (current == selectFriendsScreen) {
			resetSelectFriendsScreen();
		}
		else if (current == emoticonsScreen) {
			resetEmoticonsScreen();
		}
		else if (current == acceptDenyScreen) {
			resetAcceptDenyScreen();
		}
		else if (current == chatroomListScreen) {
			resetChatroomListScreen();
		}
		else if (current == renameRoomScreen) {
			resetRenameRoomScreen();
		}
		else if (current == chatroomNameScreen) {
			resetChatroomNameScreen();
		}
		else if (current==memberListScreen) {
			resetMemberListScreen();
		}
	}
}
