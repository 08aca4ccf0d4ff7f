/*
 * Shows a user's profile in one of three menus (own, friend, or non-friend), chosen by
 * `requestType` codes 5400, 5401 and 5402. `openProfile` or `showStrangerMenu` records the case
 * and its back screen, then `loadProfileImage` requests the avatar (5403). `onResponse` turns that
 * reply into an image and requests the details (5404), which `parseProfileData`,
 * `buildProfileText` and `showProfileScreen` turn into a laid-out menu. The same instance also
 * drives the status-message editor, the location privacy selector, a friend's friend list and the
 * avatar picker and upload, all as HTTP requests whose replies come back to `onResponse` or
 * `onError`. State such as `requestType`, `responseFields`, `returnScreen` and the shared loop
 * counter `tempIndex` is overwritten by each new flow, so the most recent call decides where
 * replies and back commands lead.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Receives menu commands through `commandAction2`, TextBox commands through `commandAction`, HTTP
 * replies through `onResponse` and `onError`, and confirm-dialog answers through `onAlert`; one
 * instance holds the state of whichever profile was opened last.
 */
public final class UserProfileScreen implements CommandHandler, AlertListener, DialogListener, CommandListener
{
    /**
     * Gives access to the friends list, chat, groups, blips and map screens, and to the servlet
     * base URL that every request here is built on.
     */
    private final AppContext app;
    public String nickName = "";
    /**
     * Shared loop counter reused by several methods; `buildProfileText` also reads its value after
     * a loop has ended, so the exit value matters there.
     */
    private int tempIndex;
    public String userName = "";
    public String friendName = "";
    /**
     * 5400 means the user's own profile, 5401 a friend's, 5402 a non-friend's; it picks the
     * request URL, the menu title, the layout and the error target.
     */
    private int requestType;

    public final Command2 privacyItem = new Command2("Privacy settings", Command.SCREEN, 3);
    private final Command2 editProfileItem = new Command2("Edit my profile", Command.SCREEN, 1);
    private final Command2 editPictureItem = new Command2("Edit my picture", Command.SCREEN, 2);
    private final Command2 preferencesItem = new Command2("Preferences", 2, 0);
    /**
     * The friend-specific items below are not final because `updateFriendItems` sets them to null
     * when a count is zero and `ensureFriendItems` recreates them for the next friend profile.
     */
    private Command2 myBlipsItem = new Command2("My blips", Command.SCREEN, 5);
    private Command2 myGroupsItem = new Command2("My groups", Command.SCREEN, 6);
    private final Command2 cancelAutoLoginItem = new Command2("Cancel auto login", Command.SCREEN, 35);
    private final Command2 setStatusItem = new Command2("Set status message", Command.SCREEN, 4);
    private Command2 groupChatItem = new Command2("Group chat", Command.SCREEN, 0);
    private final Command2 chatItem = new Command2("Chat", Command.SCREEN, 3);
    private final Command2 chatHistoryItem = new Command2("Chat history", Command.SCREEN, 2);
    private Command2 friendBlipsItem = new Command2("Friend's blips", Command.SCREEN, 4);
    private Command2 friendGroupsItem = new Command2("Friend's groups", Command.SCREEN, 5);
    private Command2 friendFriendsItem = new Command2("Friend's Friends", Command.SCREEN, 6);
    private final Command2 viewOnMapItem = new Command2("View on map", Command.SCREEN, 7);
    private final Command2 myProfileItem = new Command2("My profile", Command.SCREEN, 9);
    private final Command2 renameFriendItem = new Command2("Rename friend", Command.SCREEN, 8);
    /**
     * Parsed profile slots: 1 display name, 2 descriptor after the age, 3 age, 5 place shown after
     * "from", 9 location, 10 nickname, 11 to 13 friend, group and blip counts, 14 status message;
     * unfilled slots hold empty strings.
     */
    public String[] profileFields = new String[15];
    /**
     * Null when the reply lists no interests; otherwise holds at least one entry, which
     * `buildProfileText` relies on.
     */
    public String interests[];
    private Image avatarImage = null;

    /**
     * Each profile case has its own menu and its own back screen, so opening a friend's profile
     * does not disturb where the own-profile menu returns to.
     */
    private ItemMenu friendMenu = null;
    private ItemMenu ownMenu = null;
    private ItemMenu strangerMenu = null;
    private Displayable friendScreen = null;
    private Displayable ownScreen = null;
    private Displayable strangerScreen = null;
    private MessageItem bioItem = null;

    private ImagePicker avatarEditor = null;
    private ImageItem avatarItem;
    private Command2 previewItem = null;
    /**
     * Matched as case-insensitive suffixes by `isAllowedImage`, without requiring a dot before
     * them.
     */
    private String[] allowedExtensions = new String[] {
            "jpg", "png"
    };
    private DetailsForm previewForm;

    public TextBox statusTextBox;
    public Command clearCommand;
    public Command cancelCommand;

    public UserProfileScreen(AppContext app) {
        this.app = app;
    }

    /**
     * Recomputed for every reply from whether its first pipe-separated field starts with "ERROR".
     */
    private boolean hasError = true;
    /**
     * The pipe-split body of the latest reply; `parseProfileData` and `fillContactSelector` read
     * it during the same `onResponse` call, before any later reply overwrites it.
     */
    private String[] responseFields = null;

    public Command2 addFriendItem = new Command2("Add as friend", 2, 0);
    private ContactList2 friendPicker = null;
    private DetailsForm wapForm = null;
    private Command2 visitSiteItem;
    /**
     * Shared by the status editor, privacy selector, profile editing and upload flows; whichever
     * of them ran last decides where Cancel, Back and result alerts go.
     */
    private Displayable returnScreen = null;
    private ContactList2 contactSelector = null;

    private final Command2 inviteItem = new Command2("Invite", Command.SCREEN, 0);
    private final Command2 submitItem = new Command2("Submit", 2, 0);
    private final Command2 allowAllItem = new Command2("Allow all", Command.SCREEN, 1);
    private final Command2 allowNoneItem = new Command2("Allow none", Command.SCREEN, 2);

    /**
     * Copies the 5404 reply into `profileFields` and `interests`. Own and other profiles use
     * different layouts after field 9, so the nickname, location and interest positions are
     * computed per case.
     */
    private void parseProfileData()
    {
        // Clearing every slot first means any field the reply lacks stays an empty string instead
        // of a value from the previously viewed profile.
        interests = null;
        for (tempIndex = 0; tempIndex < profileFields.length; tempIndex++) {
            profileFields[tempIndex] = "";
        }
        // Any missing index or unparsable count ends the copy at that point; the slots not yet
        // reached keep the empty strings set above.
        try {
            profileFields[0] = responseFields[0];
            profileFields[1] = responseFields[1].trim();
            profileFields[2] = responseFields[2];

            int index;
            int next;
            if (requestType == 5400) {

                // The own-profile reply carries the nickname at index 14, while other profiles
                // carry it at 16; the own nickname also becomes the application-wide display name.
                profileFields[10] = responseFields[14]; // nickname
                AppContext.displayName = profileFields[10];
                // With no display name in the reply, the nickname stands in for it, so sentences
                // built later never start with an empty subject.
                if (profileFields[1].equals("")) {
                    profileFields[1] = profileFields[10];
                }

                //set age
                try {
                    // Field 3 of the own reply is read as a birth year and turned into an age by
                    // subtracting it from the current year; a non-numeric value leaves the age
                    // blank.
                    profileFields[3] = Integer.toString(this.getCurrentYear() - Integer.parseInt(responseFields[3]));

                } catch (Exception e) {
                    profileFields[3] = "";
                }

                // own profile carries two variable-length lists before the location
                int countI = Integer.parseInt(responseFields[15]);
                // Skips two lists of variable length. Example: field 15 holds 2, so index = 15 +
                // 2*2 = 19; field 20 holds 1, so index = 19 + 1*4 = 23; adding 2 gives location
                // index 25, and the interest count sits at next = 26.
                index = 15 + countI * 2;
                index += Integer.parseInt(responseFields[index + 1]) * 4;
                index += 2;
                next = index + 1;
            } else {
                profileFields[10] = responseFields[16]; // nick name
                if (profileFields[1].trim().equals("")) {
                    profileFields[1] = profileFields[10];
                }
                profileFields[3] = responseFields[3]; // age

                // Other profiles have a fixed layout: location at 15 and the interest count at 17.
                index = 15;
                next = 17;
            }

            try {
                // Ages under 15 and non-numeric ages are both blanked, so `buildProfileText`
                // leaves the age out of the sentence.
                if (Integer.parseInt(profileFields[3]) < 15) {
                    profileFields[3] = "";
                }
            } catch (NumberFormatException e) {
                profileFields[3] = "";
            }

            profileFields[4] = responseFields[4];
            profileFields[5] = responseFields[5];
            profileFields[6] = responseFields[6];
            profileFields[7] = responseFields[7];
            // Reply field 8 is skipped; slot 8 takes reply field 9.
            profileFields[8] = responseFields[9];
            profileFields[9] = "";
            // The interest count is at `next`, and that many names follow it directly; with a
            // count of 0 `interests` stays null.
            if (Integer.parseInt(responseFields[next]) > 0) {
                interests = new String[Integer.parseInt(responseFields[next])];
                for (tempIndex = 0; tempIndex < interests.length; tempIndex++) {
                    interests[tempIndex] = responseFields[next + 1 + tempIndex];
                }
            }

            // The location is formatted by the friends list, then blanked below if it is one of
            // the hidden-location markers.
            profileFields[9] = app.friends.formatLocation(responseFields[index]);

            if (isHiddenLocation(profileFields[9])) {
                profileFields[9] = "";
            }
            nickName = profileFields[10];
            // The counts and status come right after the interest names. Example: next = 17 with 2
            // interests puts friends at 20, groups at 21, blips at 22 and the status at 23.
            profileFields[11] = responseFields[next + Integer.parseInt(responseFields[next]) + 1]; // FRIEND_COUNT
            profileFields[12] = responseFields[next + Integer.parseInt(responseFields[next]) + 2]; // GROUP_COUNT
            profileFields[13] = responseFields[next + Integer.parseInt(responseFields[next]) + 3]; // BLIP_COUNT
            profileFields[14] = responseFields[next + Integer.parseInt(responseFields[next]) + 4]; // STATUS_MESSAGE

        } catch (Exception e) {
        }

    }

    /**
     * Starts loading a profile. A name equal to the logged-in user selects the own-profile case;
     * any other name selects the friend case. The actual loading begins in `loadProfileImage`.
     */
    public final void openProfile(String names, String friendNickName, Displayable returnScreen)
    {
        try {
            if (names.equals(AppContext.userName)) {
                requestType = 5400;
                // A null `returnScreen` keeps the previous own-profile back screen, falling back
                // to the friends screen only when none was ever set.
                if (returnScreen != null) {
                    ownScreen = returnScreen;
                }
                if (ownScreen == null) {
                    ownScreen = app.friends.friendsScreen;
                }
            } else {
                userName = names;
                // Without a nickname, the user name is used in titles and labels such as "<name>'s
                // profile".
                if (friendNickName != null) {
                    friendName = friendNickName;
                } else {
                    friendName = names;
                }
                requestType = 5401;
                friendScreen = returnScreen;
                getFriendMenu().list.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadProfileImage(returnScreen);
    }

    /**
     * Prepares the non-friend menu and starts loading the profile. Its commands are rebuilt on
     * each call, so "Add as friend" appears only while the user is absent from the friends list.
     */
    public final void showStrangerMenu(String uName, Displayable backScreen)
    {
        requestType = 5402;
        strangerScreen = backScreen;
        this.userName = uName;
        this.getStrangerMenu().clear();
        if (app.friends.indexOf(uName, 1) == -1) {
            strangerMenu.addCommand(this.addFriendItem);
        }
        strangerMenu.addCommand(this.groupChatItem);
        // The stranger menu gets only these fixed commands; the profile content is added later by
        // `showProfileScreen`.
        strangerMenu.addCommand(CommonCommands.backCommand);
        strangerMenu.addCommand(AppContext.mainCommand);
        loadProfileImage(strangerScreen);
    }

    /**
     * Handles only the status TextBox: OK posts the typed text, Clear posts an empty status, and
     * Cancel returns to the screen saved by `showStatusEditor`.
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        if (disp == statusTextBox) {
            if (cmd == CommonCommands.okCommand) {
                postStatusMessage(statusTextBox.getString());
            } else if (cmd == clearCommand) {
                postStatusMessage("");
            } else if (cmd == cancelCommand) {
                AppContext.display.setCurrent(returnScreen);
            }
        }
    }

    /**
     * Validates a status message and sends it as a 5417 request; the reply is handled in
     * `onResponse`, which confirms and empties the text box.
     */
    private void postStatusMessage(String strMsg)
    {
        // The message is appended to the query string without encoding, so characters such as &
        // and ? would change the request; an empty string passes, which is how Clear removes the
        // status.
        if ((strMsg.indexOf('~') != -1) || (strMsg.indexOf('|') != -1) ||
            (strMsg.indexOf('&') != -1) || (strMsg.indexOf('?') != -1) ||
            (strMsg.indexOf(',') != -1) || (strMsg.indexOf('\\') != -1) ||
            (strMsg.indexOf('/') != -1) || (strMsg.indexOf("\n") != -1)) {
            Alerts.showAlert("Status message should not contain \"~|&?,\\\n\" character", statusTextBox, 
            		4);
        } else {
            StringBuffer sbUrl = new StringBuffer(app.servletUrl);
            sbUrl.append("updateUserStatus?type=status")
                    .append("&pk_sUserName=")
                    .append(AppContext.userName)
                    .append("&bViewable=true")
                    .append("&sStatusMessage=")
                    .append(strMsg);
            new HttpRequest(this, returnScreen, sbUrl.toString(), 5417,
                    102).start();
            Notifier.show("Setting status message...");
        }
    }

    /**
     * Central dispatcher for Command2 events. Global commands are handled first, then the event is
     * routed by which screen sent it; the first matching screen in this chain wins.
     */
    public final void commandAction2(Command2 cmd, Displayable disp)
    {
        if (cmd.equals(AppContext.mainCommand)) {
            app.exit();
            return;
        } else if (cmd.equals(Alerts.backCommand)) {
            // When profile editing set `returnScreen` to the own menu, Back re-requests the
            // profile, so edits appear without reusing stale data.
            if (returnScreen == ownMenu) {
                loadProfileImage(null);
            } else {
                AppContext.display.setCurrent(returnScreen);
            }
            return;
        }
        
        if (disp.equals(friendMenu)) {
            handleFriendMenuItem(cmd);
        } else if (disp.equals(wapForm)) {
            if (cmd.equals(CommonCommands.backCommand) || cmd.equals(CircleForm.middleCommand)) {
                AppContext.display.setCurrent(ownMenu);
            } else if (cmd.equals(visitSiteItem)) {
                AppContext.openInBrowser(ownMenu, AppContext.getSetting("WAP_SITE_URL").toString());
            }
        } else if (disp.equals(ownMenu)) {
            handleOwnMenuItem(cmd);
        } else if (disp.equals(strangerMenu)) {
            if (cmd.equals(addFriendItem)) {
                // Sends the friend request with the nickname parsed from the last loaded profile.
                this.app.getPresence().sendRequest(this.userName, profileFields[10], strangerMenu);
            } else if (cmd.equals(CommonCommands.backCommand) || cmd.equals(CircleForm.middleCommand)) {
                AppContext.display.setCurrent(strangerScreen);
            } else if (cmd.equals(myProfileItem)) {
                openProfile(AppContext.userName, AppContext.userName, disp);
            } else if (cmd.equals(groupChatItem)) {
                app.getChat().openChat(getStrangerMenu(), app.getChat().chatPanel.roster);
            }
        } else if (disp.equals(friendPicker)) {
            handleFriendPickerItem(cmd);
        } else if (disp.equals(contactSelector)) {
            handleContactSelectorItem(cmd);
        } else if (disp == Alerts.alertScreen) {
            // Dismissing an alert reloads the current profile with the friends screen as its back
            // target.
            loadProfileImage(app.friends.friendsScreen);
        } else if (disp == avatarEditor.browserScreen) {
            if (cmd == previewItem) {
                showAvatarPreview();
            }
        } else if (disp == getPreviewForm()) {
            // A garbage collection is requested on every command from the preview form, whichever
            // command it is.
            System.gc();
            if (cmd == AppContext.mainCommand) {
                app.exit();
            } else if (cmd == CommonCommands.backCommand) {
                // Back goes to `returnDisplay`, which `showAvatarPreview` points at the file
                // browser.
                app.getDisplay().setCurrent(((CircleForm) previewForm).returnDisplay);
            }
        }
    }

    /**
     * Shows the chosen file full-screen before upload. A path ending in "/", "." or "null" counts
     * as nothing selected; other paths must end in an allowed extension.
     */
    private void showAvatarPreview()
    {
        String path = avatarEditor.getPath().trim();
        if (path.endsWith("/") || path.trim().endsWith(".") || path.trim().endsWith("null")) {
            Alerts.showAlert("Please , select an image for preview.", avatarEditor.browserScreen, 4);
        } else {
            if (isAllowedImage(path)) {
                if ((path != null) && (!path.equals(""))){
                    try {
                        getPreviewForm();
                        ((CircleForm) previewForm).returnDisplay = avatarEditor.browserScreen;
                        Image imgPreview = Images.loadFile(path);
                        previewForm.clear();
                        previewForm.addImage(imgPreview);
                        app.getDisplay().setCurrent(previewForm);
                    } catch (Exception e) {
                        Alerts.showAlert("Sorry, we are unable to create the preview.",
                        		((CircleForm) previewForm).returnDisplay, 4);
                    }
                }
            } else{
            	Alerts.showAlert("Sorry, You cannot upload this type of file.", avatarEditor.browserScreen,
            			4);
            }
        }
    }

    /**
     * Example: "PHOTO.JPG" lowercases to end with "jpg" and passes, while "photo.gif" matches
     * neither entry and fails.
     */
    private boolean isAllowedImage(String fileName)
    {
        for (int i = 0; i < allowedExtensions.length; i++) {
            String currentExt = allowedExtensions[i];
            if (fileName.toLowerCase().endsWith(currentExt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built on first use; the comparison in `commandAction2` also calls this, so the form may be
     * created before any preview is shown.
     */
    private DetailsForm getPreviewForm()
    {
        if (previewForm == null) {
            previewForm = new DetailsForm();
            previewForm.setTitle("Preview");
            previewForm.addCommand(CommonCommands.backCommand);
            previewForm.addCommand(AppContext.mainCommand);
            previewForm.setListener(this);
        }
        return previewForm;
    }

    /**
     * Adds a person picked from a friend's friend list, unless they are already a friend of the
     * user.
     */
    private void handleFriendPickerItem(Command2 cmd)
    {
        if (cmd.equals(this.addFriendItem)) {
            String chosenName = friendPicker.getItemValue(friendPicker.getSelectedIndex());
            String checkName = friendPicker.getItemText(friendPicker.getSelectedIndex());
            // `showFriendList` always writes " (" after the nickname, so cutting at '(' recovers
            // it; "nick (near Town)" becomes "nick".
            checkName = checkName.substring(0, checkName.indexOf('(')).trim();
            tempIndex = app.friends.indexOf(chosenName, 1);
            if (tempIndex != -1) {
                Alerts.showMessage("Warning", new StringBuffer(checkName).append(" is already in your friend list").toString(), friendPicker, 4);
            } else {
                ((CircleForm) app.tabList.tabs.current()).returnDisplay = friendPicker;
                app.getPresence().buddies.addFriend(chosenName, chosenName, checkName, AppContext.defaultGroup);
            }
        } else if (cmd.equals(CommonCommands.backCommand) || cmd.equals(CircleForm.middleCommand)) {
            AppContext.display.setCurrent(friendMenu);
        }
    }

    /**
     * Handles the multi-select contact list used for location privacy and invitations; Back or the
     * middle command returns to `returnScreen`.
     */
    private void handleContactSelectorItem(Command2 cmd)
    {
        if (cmd != CommonCommands.backCommand && cmd != CircleForm.middleCommand) {
            if (cmd.equals(inviteItem)) {
                // `getCheckedTexts` yields one string, and an empty result means nothing was
                // checked.
                String userNames = contactSelector.getCheckedTexts();
                if (!"".equals(userNames)) {
                    StringBuffer sbURL = new StringBuffer(app.servletUrl);
                    sbURL.append("inviteToCircle?to_pk_sUserName=")
                            .append(GroupController.urlEncode(userNames))
                            .append("&from_pk_sUserName=")
                            .append(AppContext.userName)
                            .append("&pk_sCircleName=")
                            .append(GroupController.urlEncode(app.groups.currentCircle.getCircleName()));
                    new HttpRequest(this, app.groups.getReturnScreen(),
                            sbURL.toString(), 5412,
                            104).start();

                    Notifier.show("Sending invitations...");
                } else {
                    Alerts.showMessage("Error", "You did not select any contact", contactSelector, 4);
                }
            } else if (cmd.equals(submitItem)) {
                // Splits every listed friend into reveal and do-not-reveal lists, each name
                // followed by '|'. Example: a and b checked, c unchecked gives revealTo=a|b| and
                // notRevealTo=c|.
                boolean[] selection = new boolean[contactSelector.getItemCount()];
                StringBuffer selectedFriends = new StringBuffer();
                StringBuffer nonselectedFriends = new StringBuffer();
                contactSelector.getCheckedStates(selection);
                for (tempIndex = 0; tempIndex < contactSelector.getItemCount(); tempIndex++) {
                    if (selection[tempIndex]) {
                        selectedFriends.append(contactSelector.getItemValue(tempIndex)).append('|');
                    } else {
                        nonselectedFriends.append(contactSelector.getItemValue(tempIndex)).append('|');
                    }
                }
                StringBuffer url = new StringBuffer(app.servletUrl);
                url.append("modifyRevealLocation?pk_sUserName=");
                url.append(AppContext.userName);
                url.append("&type=selective");
                url.append("&notRevealTo=");
                url.append(nonselectedFriends.toString());
                url.append("&revealTo=");
                url.append(selectedFriends.toString());
                new HttpRequest(this, returnScreen, url.toString(),
                        5413,
                        102).start();
                Notifier.show("Sending request...");
            } else if (cmd.equals(allowAllItem)) {
                // Both blanket options ask for confirmation first; the answer arrives in `onAlert`
                // as 5410 or 5411 and is sent by `sendPrivacyUpdate`.
                Alerts.showConfirmDialog(this, "Warning",
                        "Are you sure you want all friends to view your location?",
                        5410, 4);
            } else if (cmd.equals(allowNoneItem)) {
                Alerts.showConfirmDialog(this, "Warning",
                        "Are you sure you want to prevent all friends from viewing your location?",
                        5411, 4);
            }
        } else {
            app.getDisplay().setCurrent(returnScreen);
        }
    }

    /**
     * Commands from a friend's profile menu, all acting on the `userName` and `friendName` saved
     * by `openProfile`.
     */
    private void handleFriendMenuItem(Command2 cmd)
    {
        if (cmd.equals(CommonCommands.backCommand) || cmd.equals(CircleForm.middleCommand)) {
            AppContext.display.setCurrent(friendScreen);
        } else if (cmd.equals(groupChatItem)) {
            app.getChat().openChat(getFriendMenu(), app.getChat().chatPanel.roster);
        } else if (cmd.equals(chatItem)) {
            app.friends.showChatWith(userName, friendMenu);
        } else if (cmd.equals(chatHistoryItem)) {
            app.getChat().chatPanel.clearMessages();
            // Chat history is keyed by the friend's XMPP address: the user name, "@", and the
            // configured XMPP host.
            String chatId = new StringBuffer().append(userName).append("@").append(AppContext.getSetting("XMPP_HOST")).toString();
            String buddyName = app.friends.nameOf(userName);
            app.getChat().openChat(chatId, buddyName, app.getDisplay().getCurrent(), 0);
            app.getChat().chatPanel.scrollTo(app.getChat().chatPanel.scrollPos, app.getChat().chatPanel.clearMessages());
        } else if (cmd.equals(friendBlipsItem)) {
            BlipState.awaitingMapBlips = false;
            BlipState.awaitingNames = false;
            // Unlike the other requests here, this path is passed to `loadBlips` without the
            // servlet base URL.
            String url = new StringBuffer()
                    .append("showBlipsOfUser?pk_sUserName=")
                    .append(userName)
                    .toString();
            app.blipsScreen.loadBlips(url, friendMenu, new StringBuffer().append(friendName).append("'s blips").toString());
        } else if (cmd.equals(friendGroupsItem)) {
            app.groups.showMembers(userName, friendMenu);
        } else if (cmd.equals(preferencesItem)) {
            app.notifications.show(friendMenu);
        } else if (cmd.equals(friendFriendsItem)) {
            StringBuffer url = new StringBuffer(app.servletUrl);
            url.append("myBuddy?type=getWithStatusAndLocationAndBot&pk_sUserName=").append(userName);
            // Asks for friends 0 through 3000 in one request; the 5408 reply goes to
            // `showFriendList`.
            int startIndex = 0, endIndex = 3000;
            url.append("&startIndex=").append(startIndex)
                    .append("&endIndex=").append(endIndex);
            new HttpRequest(this, friendMenu, url.toString(), 5408,
                    102).start();
            Notifier.show("Getting " + friendName + "'s friends");
        } else if (cmd.equals(viewOnMapItem)) {
            app.getMapScreen().loadUserLocation(userName, friendMenu);
        } else if (cmd.equals(myProfileItem)) {
            openProfile(AppContext.userName, AppContext.userName, friendMenu);
        } else if (cmd.equals(renameFriendItem)) {
            FriendsManager.getInstance(this).showRenameDialog();
        }
    }

    /**
     * Commands from the user's own profile menu; Back returns to the screen saved in `ownScreen`.
     */
    private void handleOwnMenuItem(Command2 cmd)
    {
        if (cmd.equals(CommonCommands.backCommand) || cmd.equals(CircleForm.middleCommand)) {
            AppContext.display.setCurrent(ownScreen);
        } else if (cmd.equals(groupChatItem)) {
            app.getChat().openChat(getOwnMenu(), app.getChat().chatPanel.roster);
        } else if (cmd.equals(preferencesItem)) {
            app.notifications.show(ownMenu);
        } else if (cmd.equals(editProfileItem)) {
            // Setting `returnScreen` to the own menu makes a later Back from the edit flow reload
            // the profile, as `commandAction2` checks.
            returnScreen = ownMenu;
            AppContext.display.setCurrent(FriendsManager.getInstance(this).getForm());
        } else if (cmd.equals(editPictureItem)) {
            try {
                // The picker and its Preview command are created once and reused; its file choice
                // comes back through `onError` with flag 200.
                if (avatarEditor == null) {
                    avatarEditor = new ImagePicker(AppContext.display, this, Images.getImage(29),
                            Images.getImage(30), Images.getImage(31));
                    previewItem = new Command2("Preview", 2, 0);
                    avatarEditor.addCommand(previewItem);
                    avatarEditor.listener = this;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            avatarEditor.showBrowser(new String[] {
                    ".jpg", ".png"
            }, 200);
        } else if (cmd.equals(myBlipsItem)) {
            app.blipsScreen.showFromFriends(ownMenu);
        } else if (cmd.equals(myGroupsItem)) {
            app.groups.showMembers(AppContext.userName, ownMenu);
        } else if (cmd.equals(app.blipsScreen.blipsCommand)) {
            app.blipsScreen.handleBlipsCommand(ownMenu);
        } else if (cmd.equals(CommandHandlerLogout.logoutCommand)) {
            app.navigator.navigate(5005, ownMenu);
        } else if (cmd.equals(cancelAutoLoginItem)) {
            // The answer comes back to `onAlert` as 5416.
            Alerts.showConfirmDialog(this, "Warning",
                    "Are you sure you want to cancel Auto-Login?",
                    5416, 4);
        } else if (cmd == setStatusItem) {
            showStatusEditor(ownMenu);
        }
    }

    /**
     * Builds the status editor once. Its maximum length comes from the STATUS_MESSAGE_MAX_LENGTH
     * setting, and a non-numeric value makes `Integer.parseInt` throw, so no box is created.
     */
    private TextBox getStatusTextBox()
    {
        if (statusTextBox == null) {
            int statusMaxLength = Integer.parseInt(AppContext.getSetting("STATUS_MESSAGE_MAX_LENGTH"));
            statusTextBox = new TextBox("Status message", "", statusMaxLength, TextField.ANY);
            clearCommand = new Command("Clear", Command.SCREEN, 1);
            // In MIDP, command type 2 is Command.BACK.
            cancelCommand = new Command("Cancel", 2, 0);
            statusTextBox.addCommand(CommonCommands.okCommand);
            statusTextBox.addCommand(clearCommand);
            statusTextBox.addCommand(cancelCommand);
            // This TextBox uses the plain MIDP listener, so its commands arrive in
            // `commandAction`, not `commandAction2`.
            statusTextBox.setCommandListener(this);
        }
        return statusTextBox;
    }

    /**
     * `nextScreen` becomes the target for Cancel and the screen the 5417 request reports to.
     */
    public final void showStatusEditor(Displayable nextScreen)
    {
        returnScreen = nextScreen;
        AppContext.display.setCurrent(getStatusTextBox());
    }

    /**
     * Requests the current per-friend location-reveal flags (window 0 to 10000) as request 5406;
     * `onResponse` then opens the contact selector.
     */
    public final void showPrivacySettings(Displayable screen)
    {
        returnScreen = screen;
        StringBuffer url = new StringBuffer(app.servletUrl);
        int startIndex = 0, endIndex = 10000;
        url.append("getCurrentRevealLocationSettings?pk_sUserName=");
        url.append(AppContext.userName);
        url.append("&startIndex=").append(startIndex);
        url.append("&endIndex=").append(endIndex);

        new HttpRequest(this, returnScreen, url.toString(), 5406,
                102).start();
        Notifier.show("Getting privacy information...");
    }

    /**
     * Built once. Whether "Cancel auto login" is shown is decided at that first build; later
     * changes go through `onAlert` 5416 and `hideCancelAutoLogin`.
     */
    public final ItemMenu getOwnMenu()
    {
        if (ownMenu == null) {
            ownMenu = new ItemMenu();
            ownMenu.addCommand(editProfileItem);
            ownMenu.addCommand(editPictureItem);
            ownMenu.addCommand(preferencesItem);
            ownMenu.addCommand(myBlipsItem);
            ownMenu.addCommand(myGroupsItem);
            if (AutoLoginChecker.isEnabled()) {
                if (AppContext.settings.getSetting("autoLogin") != null &&
                        AppContext.settings.getSetting("autoLogin").equalsIgnoreCase("yes")) {
                    ownMenu.addCommand(cancelAutoLoginItem);
                } else {
                    ownMenu.removeCommand(cancelAutoLoginItem);
                }
            }
            ownMenu.addCommand(groupChatItem);
            ownMenu.addCommand(AppContext.mainCommand);
            ownMenu.addCommand(CommandHandlerLogout.logoutCommand);
            ownMenu.addCommand(CommonCommands.backCommand);
            ownMenu.addCommand(setStatusItem);
            ownMenu.setListener(this);
        }
        return ownMenu;
    }

    /**
     * Created without commands; `buildFriendMenu` adds them only after a friend profile has
     * arrived.
     */
    public final ItemMenu getFriendMenu()
    {
        if (friendMenu == null) {
            friendMenu = new ItemMenu();
            friendMenu.setListener(this);
        }
        return friendMenu;
    }

    private ItemMenu getStrangerMenu()
    {
        if (strangerMenu == null) {
            strangerMenu = new ItemMenu();
            strangerMenu.setListener(this);
        }
        return strangerMenu;
    }

    /**
     * First step of every profile load: requests the avatar scaled to the screen, and the 5403
     * reply triggers the details request. It also sets the menu title and updates the back screen
     * of the current case.
     */
    private void loadProfileImage(Displayable returnScreen)
    {
        StringBuffer sbUrl = new StringBuffer(app.servletUrl);
        sbUrl.append("getResizedAvatarImage?pk_sUserName=");
        if (requestType == 5400) {
            getOwnMenu().setTitle("My profile");
            sbUrl.append(AppContext.userName);
            if (returnScreen != null) {
                ownScreen = returnScreen;
            }
        } else if (requestType == 5401) {
            getFriendMenu().setTitle(new StringBuffer().append(friendName).append("'s profile").toString());
            sbUrl.append(userName);
            if (returnScreen != null) {
                friendScreen = returnScreen;
            }
        } else if (requestType == 5402) {
            getStrangerMenu().setTitle(new StringBuffer().append(userName).append("'s profile").toString());
            sbUrl.append(userName);
            if (returnScreen != null) {
                strangerScreen = returnScreen;
            }
        }

        int height = 0;
        // The height is the smaller content dimension of the friend menu, whichever case is
        // loading; a 240x300 content area gives 240.
        if (getFriendMenu().contentWidth() < getFriendMenu().contentHeight()) {
            height = getFriendMenu().contentWidth();
        } else {
            height = getFriendMenu().contentHeight();
        }
        sbUrl.append("&height=").append(height)
                .append("&width=").append(100)
                .append("&maxSize=").append(150000);
        // With no back screen, the request reports to the own menu, which is how `commandAction2`
        // refreshes the own profile.
        if (returnScreen == null) {
            new HttpRequest(this, ownMenu, sbUrl.toString(), 5403,
                    101).start();
        } else {
            new HttpRequest(this, returnScreen, sbUrl.toString(), 5403,
                    101).start();
        }
        Notifier.show("Loading profile image...");
    }

    /**
     * Rebuilds the friend menu commands. Chat, history, map and rename appear only for someone
     * found in the friends list whose status code is not 15.
     */
    private void buildFriendMenu(int index)
    {
        friendMenu.clear();
        if (index != -1 && ((FriendEntry) app.friends.entries.elementAt(index)).statusCode != 15) {
            friendMenu.addCommand(chatItem);
            friendMenu.addCommand(chatHistoryItem);
            friendMenu.addCommand(viewOnMapItem);
            friendMenu.addCommand(renameFriendItem);
        }
        friendMenu.addCommand(friendBlipsItem);
        friendMenu.addCommand(friendGroupsItem);
        friendMenu.addCommand(preferencesItem);
        friendMenu.addCommand(friendFriendsItem);
        friendMenu.addCommand(myProfileItem);
        friendMenu.addCommand(this.groupChatItem);
        friendMenu.addCommand(AppContext.mainCommand);
        friendMenu.addCommand(CommonCommands.backCommand);
    }

    /**
     * All replies arrive here as raw bytes split on '|', including image bytes. `commandNumber`
     * picks the step, and profile loading chains 5403 into 5404.
     */
    public final void onResponse(Displayable disp, byte bytes[], int commandNumber)
    {
        responseFields = StringUtil.split(new String(bytes), "|");
        hasError = responseFields[0].startsWith("ERROR");
        if (commandNumber == 5403) {
            // Image 1 is the default avatar; it stays whenever the server reports an error or the
            // bytes cannot be decoded.
            avatarImage = Images.getImage(1);
            if (!hasError) {
                try {
                    avatarImage = Image.createImage(bytes, 0, bytes.length);
                } catch (Exception e) {
                }
            }
            String url = null;
            // The own profile asks for its own details; any other profile sends both user names,
            // so the server can decide how the viewer sees that user.
            if (requestType == 5400) {
                url = new StringBuffer()
                        .append(app.servletUrl)
                        .append("getDetails?type=ownWithCounterAndStatus&pk_sUserName=")
                        .append(AppContext.userName)
                        .toString();

            } else {
                url = new StringBuffer()
                        .append(app.servletUrl)
                        .append("getDetails?type=userWithLocationAndCounterAndStatus&pk_sUserName=")
                        .append(userName)
                        .append("&myUserName=")
                        .append(AppContext.userName)
                        .toString();
            }
            // The details reply reuses the screen the image request reported to, keeping the same
            // back target.
            new HttpRequest(this, disp, url, 5404,
                    102).start();
            Notifier.show("Loading profile data...");
        } else if (commandNumber == 5404) {
            if (!hasError) {
                parseProfileData();
                showProfileScreen(buildProfileText());
            } else {
                if (requestType == 5400) {
                    Alerts.showMessage("ERROR", "There was a problem retrieving your personal info. Please try again. ", ownScreen, 4);
                } else {
                    Alerts.showMessage("ERROR", new StringBuffer()
                            .append("Cannot fetch ").append(app.friends.displayNameOf(userName, nickName)).append("'s personal information").toString(), friendScreen, 4);
                }
            }
        } else if (commandNumber == 5406) {
            if (hasError) {
                Alerts.showMessage("Error", responseFields[1], returnScreen, 4);
            } else {
                showContactSelector(5414, returnScreen);
            }
        } else if (commandNumber == 5413) {
            if (hasError) {
                Alerts.showMessage("Error", responseFields[1], contactSelector, 4);
            } else {
                Alerts.showMessage("Warning", "Your privacy information is now updated and saved.", returnScreen, 4);
            }
        } else if (commandNumber == 5412) {
            if (hasError) {
                Alerts.showMessage("Error", responseFields[1], returnScreen, 4);
            } else {
                Alerts.showMessage("Warning", "All invitations were sent successfully.", returnScreen, 4);
            }
        } else if (commandNumber == 5408) {
            if (hasError) {
                Alerts.showMessage("Error", responseFields[1], disp, 4);
            } else {
                // Splitting the bytes again gives the same fields as `responseFields`.
                showFriendList(StringUtil.split(new String(bytes), "|"));
            }
        } else if (commandNumber == 5417) {
            if (hasError) {
                Alerts.showMessage("Error", responseFields[1], ownMenu, 4);
            } else {
                // The alert reports back to `onAlert`; emptying the box means the next edit starts
                // blank.
                Alerts.showAlertWithListener(this, "Info", "Successfully set your status message.", 6);
                statusTextBox.setString("");
            }
        } else if (commandNumber == 5405) {
            if (hasError) {
               Alerts.showMessage("Error", "Sorry, your profile image can't be uploaded. Please Try Again.",
            		   returnScreen, 4);
            } else {
                // A successful upload reloads the profile so the new avatar appears.
                loadProfileImage(disp);
            }
        }
    }

    /**
     * Builds the profile sentence. Example: name Kim, age 30, descriptor Artist, from Town,
     * interests music, chess and art gives "Kim is a 30 year old artist from Town, interested in
     * music, chess and art."
     */
    private String buildProfileText()
    {
        StringBuffer buffer = new StringBuffer(profileFields[1]);
        if (profileFields[3].equals("")) {
            if (!profileFields[2].equals("")) {
                buffer.append(" is a ").append(profileFields[2].toLowerCase());
            }
        } else {
            if (profileFields[2].equals("")) {
                buffer.append(" is ").append(profileFields[3]).append(" year old ");
            } else {
                buffer.append(" is a ").append(profileFields[3]).append(" year old ").append(profileFields[2].toLowerCase());
            }
        }
        if (!profileFields[5].equals("")) {
            // An unchanged buffer length means nothing was added after the name, so " is" is
            // inserted to keep the sentence grammatical.
            if (buffer.length() == profileFields[1].length()) {
                buffer.append(" is");
            }
            buffer.append(" from ").append(profileFields[5]);
        }

        if (interests != null) {
            buffer.append(", interested in ").append(interests[0]);
            // Joining trace: one interest skips the loop and ends at tempIndex 1, which is not
            // length-1 = 0, so no " and " is added; two give " and b"; three append ", b" and then
            // " and c".
            for (tempIndex = 1; tempIndex < interests.length - 1; tempIndex++) {
                buffer.append(", ").append(interests[tempIndex]);
            }
            if (tempIndex == interests.length - 1) {
                buffer.append(" and ").append(interests[tempIndex]);
            }
        }
        if (!profileFields[9].equals("")) {
            if (buffer.length() == profileFields[1].length()) {
                buffer.append(" is");
            }
            buffer.append(" currently near ").append(profileFields[9]);
        }
        buffer.append('.');

        // A second sentence lists the nonzero counts in singular or plural and is skipped when all
        // three counts are zero.
        if (Integer.parseInt(profileFields[11]) != 0 || Integer.parseInt(profileFields[12]) != 0 || Integer.parseInt(profileFields[13]) != 0) {
            buffer.append(" ").append(profileFields[1]).append(" has ");
            boolean b = false;
            if (Integer.parseInt(profileFields[11]) != 0) {
                if (Integer.parseInt(profileFields[11]) == 1) {
                    buffer.append(profileFields[11]).append(" friend");
                } else {
                    buffer.append(profileFields[11]).append(" friends");
                }
                b = true;
            }
            if (Integer.parseInt(profileFields[12]) != 0) {
                if (b) {
                    // The separator after friends depends on whether blips follow: "3 friends, 2
                    // groups and 5 blips" against "3 friends and 2 groups".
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
                b = true;
            }
            if (Integer.parseInt(profileFields[13]) != 0) {
                if (b) {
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

    private String getStatusText()
    {
        StringBuffer sbStatus = new StringBuffer();

        if (!profileFields[14].equalsIgnoreCase("")) {
            sbStatus.append(profileFields[14]);
        }
        return sbStatus.toString();
    }

    /**
     * Lays out avatar, optional status and bio sentence in the menu for the current case, then
     * displays that menu.
     */
    private void showProfileScreen(String text)
    {
        int padding = Layout.padding;
        if (profileFields[14].equalsIgnoreCase("")) {
            // Only the own profile replaces an empty status with a prompt, so the own menu always
            // shows a status row.
            if (requestType == 5400) {
                profileFields[14] = "What are you doing right now?";
            }
        }

        // Without a status row the avatar gets the full content width; with one it takes only its
        // own width plus padding.
        if (profileFields[14].equalsIgnoreCase("")) {
            avatarItem = new SizedImageItem(avatarImage, getFriendMenu().contentWidth(), 102);
        } else {
            avatarItem = new SizedImageItem(avatarImage, avatarImage.getWidth() + padding,
                    101);
        }
        bioItem = new MessageItem("", getFriendMenu().contentWidth(), 100, Layout.bodyFont);
        new MessageItem("",
                getFriendMenu().contentWidth(), 100, Layout.bodyFont);

        if (requestType == 5400) {

            ownMenu.beginRow();
            ownMenu.endRow();
            ownMenu.addGap(padding);
            ownMenu.endRow();
            ownMenu.addItem(avatarItem);
            ownMenu.endRow();
            ownMenu.addGap(padding);
            ownMenu.endRow();

            LabelItem statusItem = new LabelItem("Status", getStatusText(),
                    ownMenu.contentWidth(), "");

            ownMenu.addItem(statusItem);
            ownMenu.endRow();

            ownMenu.addGap(padding * 2);
            ownMenu.endRow();

            bioItem.setText(text.toString());
            ownMenu.addItem(bioItem);
            ownMenu.endRow();
            AppContext.display.setCurrent(ownMenu);
        } else if (requestType == 5401) {
            friendMenu.beginRow();
            friendMenu.endRow();
            friendMenu.addItem(avatarItem);
            friendMenu.endRow();
            friendMenu.addGap(padding);
            friendMenu.endRow();
            if (!profileFields[14].equalsIgnoreCase("")) {
                LabelItem statusItem = new LabelItem("Status", getStatusText(),
                        friendMenu.contentWidth(), "");
                friendMenu.addItem(statusItem);
                friendMenu.endRow();

                friendMenu.addGap(padding);
                friendMenu.endRow();
            }
            bioItem.setText(text);
            friendMenu.addItem(bioItem);
            friendMenu.endRow();
            // Order matters here: `ensureFriendItems` recreates items nulled on a previous visit,
            // `buildFriendMenu` adds them, and `updateFriendItems` then labels or removes them for
            // this friend's counts.
            ensureFriendItems();
            buildFriendMenu(app.friends.indexOf(userName, 1));
            updateFriendItems();
            AppContext.display.setCurrent(friendMenu);
        } else if (requestType == 5402) {
            // Replaces the user-name title set in `loadProfileImage` with the parsed nickname.
            strangerMenu.setTitle(new StringBuffer().append(nickName).append("'s profile").toString());
            strangerMenu.beginRow();
            strangerMenu.endRow();
            strangerMenu.addItem(avatarItem);
            strangerMenu.endRow();
            strangerMenu.addGap(padding);
            strangerMenu.endRow();
            if (!profileFields[14].equalsIgnoreCase("")) {
                LabelItem statusItem = new LabelItem("Status", getStatusText(),
                        strangerMenu.contentWidth(), "");
                strangerMenu.addItem(statusItem);
                strangerMenu.endRow();
                strangerMenu.addGap(padding);
                strangerMenu.endRow();
            }
            bioItem.setText(text);
            strangerMenu.addItem(bioItem);
            strangerMenu.endRow();
            AppContext.display.setCurrent(strangerMenu);
        }
    }

    /**
     * Labels each count item with its number, for example "Kim's friends [12]". A zero count
     * removes the item from the menu and nulls it until `ensureFriendItems` recreates it.
     */
    private void updateFriendItems()
    {
        if (Integer.parseInt(profileFields[11]) == 0) {
            friendMenu.removeCommand(friendFriendsItem);
            friendFriendsItem = null;
        } else {
            friendFriendsItem.label = new StringBuffer().append(friendName).append("'s friends [").append(profileFields[11]).append("]").toString();
        }
        if (Integer.parseInt(profileFields[12]) == 0) {
            friendMenu.removeCommand(friendGroupsItem);
            friendGroupsItem = null;
        } else {
            friendGroupsItem.label = new StringBuffer().append(friendName).append("'s groups [").append(profileFields[12]).append("]").toString();
        }
        if (Integer.parseInt(profileFields[13]) == 0) {
            friendMenu.removeCommand(friendBlipsItem);
            friendBlipsItem = null;
        } else {
            friendBlipsItem.label = new StringBuffer().append(friendName).append("'s blips [").append(profileFields[13]).append("]").toString();
        }
        // Label changes are only shown after the list refreshes.
        getFriendMenu().list.refresh();
    }

    private void ensureFriendItems()
    {
        if (friendFriendsItem == null) {
            friendFriendsItem = new Command2("Friend's Friends", Command.SCREEN, 5);
        }
        if (friendGroupsItem == null) {
            friendGroupsItem = new Command2("Friend's groups", Command.SCREEN, 4);
        }
        if (friendBlipsItem == null) {
            friendBlipsItem = new Command2("Friend's blips", Command.SCREEN, 3);
        }
    }

    /**
     * Built once; `showFriendList` clears it and refills it for each request.
     */
    private ContactList2 getFriendPicker()
    {
        if (friendPicker == null) {
            friendPicker = new ContactList2();
            friendPicker.addCommand(addFriendItem);
            friendPicker.addCommand(CommonCommands.backCommand);
            friendPicker.addCommand(AppContext.mainCommand);
            friendPicker.setListener(this);
        }
        return friendPicker;
    }

    /**
     * Fills the picker from the 5408 reply. Field 0 is the record count and field 1 the record
     * size, and records start at 2 with user name, location at +3, fallback nickname at +4 and
     * status at +5.
     */
    private void showFriendList(String response[])
    {
        getFriendPicker().clear();
        friendPicker.setTitle(new StringBuffer().append(friendName).append("'s friends").toString());
        int dfSize = Integer.parseInt(response[1].toString());
        int friendCount = Integer.parseInt(response[0]);
        int tot = friendCount * dfSize;
        if (tot == 0) {
            Alerts.showMessage("Warning", new StringBuffer().append(friendName).append(" has no friends").toString(), friendMenu, 4);
            return;
        }
        StringBuffer sb = new StringBuffer();
        // The bound is count*size. Example: 2 records of size 6 give tot = 12, so records at 2 and
        // 8 are visited and 14 stops the loop.
        for (tempIndex = 2; tempIndex < tot; tempIndex = tempIndex + dfSize) {
            // Entries whose user name contains '@' are left out of the picker.
            if (response[tempIndex].indexOf('@') == -1) {
                sb.delete(0, sb.length());
                String location = app.friends.formatLocation(response[tempIndex + 3]);
                // A nickname from the user's own friends list takes precedence over the one in the
                // reply.
                String nickName = app.friends.nameOf(response[tempIndex]);
                if (nickName == null) {
                    nickName = response[tempIndex + 4];
                }

                // Hidden locations are shown as they are, without "near".
                if (isHiddenLocation(location)) {
                    sb.append(nickName).append(" (").append(location).append(')');
                } else {
                    sb.append(nickName).append(" (near ").append(location).append(')');
                }

                int icon;
                if ("available".equals(response[tempIndex + 5])) {
                    icon = 13;
                } else if ("pending".equals(response[tempIndex + 5])) {
                    icon = 15;
                } else {
                    icon = 12;
                }
                friendPicker.addImageTextNoteItem(Images.getImage(icon),sb.toString(), response[tempIndex].toString(), false);
            }

        }
        AppContext.display.setCurrent(friendPicker);
    }

    /**
     * Answers to confirm dialogs; key 2000 is the confirming answer, and codes not handled here go
     * to the friends list.
     */
    public final void onAlert(int cmdNo, int key)
    {
        if (cmdNo == 5409) {
            if (key == 2000) {
                AppContext.openInBrowser(ownMenu, AppContext.getSetting("WAP_SITE_URL"));
            } else {
                AppContext.display.setCurrent(ownMenu);
            }
        } else if (cmdNo == 5416) {
            if (key == 2000) {
                // Stores "no" for the autoLogin setting that `getOwnMenu` reads, and removes the
                // command from the menu that already shows it.
                AppContext.settings.putSetting("no", "autoLogin");
                ownMenu.removeCommand(cancelAutoLoginItem);
                app.notifications.disableAutoLogin();
                Alerts.showMessage("Warning","Auto login has been cancelled.", ownMenu, 4);
            } else {
                AppContext.display.setCurrent(ownMenu);
            }
        } else if (cmdNo == 5410) {
            sendPrivacyUpdate("allowall", key);
        } else if (cmdNo == 5411) {
            sendPrivacyUpdate("allownone", key);
        } else {
            app.friends.handleIndex(cmdNo);
        }
    }

    /**
     * Built once with only the main command; `fillContactSelector` adds the rest on each privacy
     * request.
     */
    private ContactList2 getContactSelector()
    {
        if (contactSelector == null) {
            contactSelector = new ContactList2();
            contactSelector.setMode(1);
            contactSelector.setTitle("Select contacts");
            contactSelector.addCommand(AppContext.mainCommand);
            contactSelector.setListener(this);
        }
        return contactSelector;
    }

    /**
     * Fills the selector from the 5406 reply in `responseFields`. Field 0 is the count, then
     * records of three fields: user name, reveal flag ("1" means checked) and display text. Record
     * 0 uses fields 1, 2 and 3; record 1 uses 4, 5 and 6.
     */
    private void fillContactSelector()
    {
        contactSelector.addCommand(CommonCommands.backCommand);
        contactSelector.addCommand(this.submitItem);
        contactSelector.addCommand(allowAllItem);
        contactSelector.addCommand(allowNoneItem);
        boolean[] selected;
        selected = new boolean[Integer.parseInt(responseFields[0])];
        for (tempIndex = 0; tempIndex < selected.length; tempIndex++) {
            contactSelector.addImageTextNoteItem(null,
                    responseFields[tempIndex * 3 + 3],
                    responseFields[tempIndex * 3 + 1],
                    false);
            selected[tempIndex] = responseFields[tempIndex * 3 + 2].equals("1");
        }
        contactSelector.setCheckedStates(selected);
    }

    /**
     * Resets and clears the list before filling, so each privacy request starts from the server's
     * current flags. An empty list shows a warning instead of the selector.
     */
    private void showContactSelector(int selector, Displayable returnScreen)
    {
        this.returnScreen = returnScreen;
        getContactSelector().reset();
        contactSelector.clear();
        if (selector == 5414) {
            fillContactSelector();
        }
        if (contactSelector.getItemCount() <= 0) {
            Alerts.showMessage("Warning", "You don't have any friends yet.", this.returnScreen, 4);
        } else {
            app.getDisplay().setCurrent(contactSelector);
        }
        getContactSelector().repaint();
    }

    /**
     * A confirmed blanket change is sent as request 5413, with the same reply handling as a
     * selective submit; any other answer returns to the selector.
     */
    private void sendPrivacyUpdate(String updateType, int yesno)
    {
        if (yesno == 2000) {
            StringBuffer url = new StringBuffer(app.servletUrl);
            url.append("modifyRevealLocation?pk_sUserName=");
            url.append(AppContext.userName);
            url.append("&type=").append(updateType);
            new HttpRequest(this, returnScreen, url.toString(),
                    5413,
                    102).start();
            Notifier.show("Sending request...");
        } else {
            AppContext.display.setCurrent(contactSelector);
        }
    }

    /**
     * Takes the text after the last space of `Date.toString()` as the year, so it depends on the
     * year being the final token of that string.
     */
    public static int getCurrentYear()
    {
        String idtStr = new Date().toString();
        int retYear = 0;
        retYear = Integer.parseInt(
                idtStr.substring((idtStr).lastIndexOf(' ')).trim());
        return retYear;
    }

    /**
     * These markers mean the location is not shown; they are compared ignoring case.
     */
    private static boolean isHiddenLocation(String loc)
    {
        return "unknown".equalsIgnoreCase(loc) 
                || "Secret Location".equalsIgnoreCase(loc) 
                || "NOT_REVEALED".equalsIgnoreCase(loc);
    }

    /**
     * With flag 200, code 100 carries the picked file path in `error` and starts the upload, 200
     * returns to the own menu, and 300 reports an unreadable file.
     */
    public final void onError(int commandNumber, String error,
                              Exception e, int flag)
    {
        if (flag == 200) {
            if ((100 == commandNumber)
                    && (error != null)) {
                String fileName = error;
                // The extension is the last dot-separated piece: "a.b.JPG" splits into three parts
                // and gives "JPG"; the upload reply 5405 then reloads the profile image.
                String[] st = StringUtil.split(fileName, ".");
                int fileLen = st.length;

                StringBuffer sbUrl = new StringBuffer(app.servletUrl);
                sbUrl.append("uploadUserAvatarImage?pk_sUserName=");
                sbUrl.append(AppContext.userName);
                sbUrl.append("&sExtension=");
                sbUrl.append(st[fileLen - 1]);

                UploadManager uploader = new UploadManager(AppContext.display);
                uploader.startUpload(sbUrl.toString(), fileName, this, returnScreen,
                        5405);
            } else if (200 == commandNumber) {

                AppContext.display.setCurrent(ownMenu);
            } else if (300 == commandNumber) {
                Alerts.showAlert("Unable to access file/folder, Please select only JPG/PNG format image", ownMenu, 4);
            }
        }
    }

    /**
     * Expects the own menu to exist, since it is used without the lazy getter.
     */
    public final void hideCancelAutoLogin()
    {
        ownMenu.removeCommand(cancelAutoLoginItem);
    }
}
