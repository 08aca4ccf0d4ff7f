/*
 * Shows user profiles and handles the profile-related actions reached from them: viewing your own
 * profile, a friend's profile or a non-friend's profile, setting status and mood, Twitter
 * credentials, location privacy and a friend's friend list. Opening a profile first sets
 * requestType and then requests the avatar image. The avatar response triggers the details
 * request, whose reply parseProfile stores in one of three ProfileData slots before showProfile
 * lays out the matching menu. Every network reply comes back through onResponse and is routed by
 * request id, and every screen command comes back through showScreen and is routed by which screen
 * raised it. Alert answers come back through onSizeChanged. Screens are built lazily by getters
 * and dropped again by displayed, so fields such as previousScreen, requestType and the Twitter
 * strings carry state between these calls.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Implements several callback interfaces so that network tasks, alerts, screen commands, editor
 * results and item presses from every screen it builds all come back to this one object.
 */
public final class ProfileScreen implements ScreenHost, ResponseListener, EventHandler, DisplayCallback, ItemListener
{
    /**
     * Screen that the Twitter settings flow returns to. openTwitterSettings sets it, and the 5650
     * and 5630 replies read it.
     */
    public Displayable lastDisplayable = null;
    /**
     * Menu used for requestType 5401. Its commands are rebuilt by buildFriendProfileMenu for each
     * profile shown.
     */
    private BlinkingCursor friendProfileMenu = null;
    /**
     * Menu used for requestType 5400. It is built once with a fixed command set by
     * getOwnProfileMenu.
     */
    public BlinkingCursor ownProfileMenu = null;
    /**
     * Menu used for requestType 5402. buildMenu refills its commands with either Add friend or
     * Accept and Deny.
     */
    private BlinkingCursor chatMenu = null;
    public final GridController app;
    /**
     * Shared field used as the loop counter in several methods and also to hold the result of
     * findFriendIndex. Only one of those methods may use it at a time.
     */
    private int loopIndex;
    /**
     * Name used in friend screen titles and command labels and passed to decideRequest.
     * openProfile falls back to the username when no display name is given.
     */
    public String displayName = "";
    private String displayNote = "";
    /**
     * Set to 5400 when the request 10000 reply succeeds.
     */
    public int returnScreen;
    private TextButton editProfileCommand;
    private TextButton editPictureCommand;
    private TextButton setMoodCommand;
    /**
     * Shared by the own and friend menus, so both handleOwnMenu and handleProfileMenu test for it.
     */
    private final TextButton settingsCommand = new TextButton("Settings", 2, 10);
    private TextButton myBlipsCommand = new TextButton("My blips", 8, 16);
    private TextButton myGroupsCommand = new TextButton("My groups", 8, 17);
    private final TextButton editPictureHowToCommand = new TextButton("How to upload profile picture", 8, 19);
    public final TextButton cancelAutoLoginCommand = new TextButton("Cancel auto login", 8, 45);
    private TextButton setStatusCommand;
    private final TextButton chatCommand = new TextButton("Chat", 8, 13);
    private final TextButton chatHistoryCommand = new TextButton("Chat history", 8, 12);
    private TextButton friendBlipsCommand = new TextButton("Friend's blips", 8, 14);
    private TextButton friendGroupsCommand = new TextButton("Friend's groups", 8, 15);
    private TextButton friendFriendsCommand = new TextButton("Friend's friends", 8, 16);
    private final TextButton viewOnMapCommand = new TextButton("View on map", 8, 17);
    private final TextButton myProfileCommand = new TextButton("My profile", 8, 19);
    private final TextButton renameFriendCommand = new TextButton("Rename friend", 8, 18);
    private Image avatarImage = null;
    /**
     * Back targets for the friend, own and pending menus. For each menu, the back command shows
     * the matching screen stored here.
     */
    private Displayable friendProfileReturn = null;
    private Displayable ownProfileReturn = null;
    private Displayable pendingProfileReturn = null;
    private LayoutItem avatarItem;
    private EventHandler profileListener;
    /**
     * Becomes true after a status reaches both networks (reply 5610). The 8590 alert answer reads
     * it and then flips it back to false.
     */
    private boolean statusPosted = false;
    /**
     * friendMode and requestMode are the two values buildMenu compares against to choose the
     * command set of chatMenu.
     */
    public int friendMode = 100;
    public int requestMode = 101;
    /**
     * Holds 5400 (own), 5401 (friend) or 5402 (pending). It selects the details URL, the
     * ProfileData slot that parseProfile fills and the menu that is shown. Each open call
     * overwrites it, so a late reply is applied under the newest value.
     */
    private int requestType;
    public ProfileData ownProfile = new ProfileData();
    public ProfileData friendProfile = new ProfileData();
    private ProfileData pendingProfile = new ProfileData();
    public boolean inFriendMenu = false;
    /**
     * Static request ids that let onResponse tell the avatar reply apart from the profile-details
     * reply.
     */
    private static int avatarRequestId = 1000;
    private static int profileRequestId = 1010;
    /**
     * Id passed back to profileListener when a request 10000 reply arrives.
     */
    private int callbackId;
    /**
     * Optional one-shot handler for the Twitter settings flow. When it is set, the 5650 reply
     * reports to it instead of showing the form, and the reply then clears it.
     */
    private EventHandler twitterCallback = null;
    private int twitterCallbackId;
    public Form2 statusForm;
    public TextInputScreen statusField;
    public ToggleTextItem twitterCheckbox;
    public TextButton okCommand;
    public TextButton twitterInfoCommand;
    public TextButton clearCommand;
    public TextButton twitterSettingsCommand;
    private Form2 twitterForm;
    private TextButton submitCommand;
    private TextInputScreen twitterUserField;
    private TextInputScreen twitterPassField;
    private ScreenHost friendListener = null;
    /**
     * When non-null, these buttons are added to the Twitter form if a callback is set, and
     * unmatched Twitter form commands are forwarded to friendListener.
     */
    private Vector extraMenuItems;
    private OptionList moodList;
    private TextButton moodSetCommand;
    private Displayable statusReturn;
    private BlipButton giftButton;
    private AlignedItem giftItem;
    private MapView2 ownMapItem = null;
    private MapView2 friendMapItem = null;
    private MapView2 pendingMapItem = null;
    /**
     * Recomputed for every reply as "the first field starts with ERROR". Each branch of onResponse
     * reads it right after.
     */
    private boolean responseError = true;
    public boolean twitterSettingsOpened = false;
    /**
     * statusText holds the form-encoded text once submitStatus runs. statusTextRaw keeps the text
     * as typed, for the local status label.
     */
    private String statusText = "";
    private String statusTextRaw = "";
    /**
     * Twitter credentials. They are filled from a server reply, from the record store or from the
     * form fields, and are reused by sendStatusToTwitter.
     */
    private String twitterUser = "";
    private String twitterPass = "";
    private final TextButton addFriendCommand = new TextButton("Add as friend", 2, 10);
    private TextButton acceptCommand = new TextButton("Accept", 2, 10);
    private TextButton denyCommand = new TextButton("Deny", 8, 11);
    public TextButton viewProfileCommand = new TextButton("View Profile", 8, 13);
    private OptionList friendsMenuList = null;
    /**
     * Username whose friend list is being shown. It is written back into friendProfile.username
     * when the list is left with back.
     */
    private String pendingFriend = null;
    /**
     * Chooses type=update rather than type=register on the next Twitter submit. The flag resets
     * after one update request.
     */
    private boolean twitterRegistered = false;
    private Form2 pictureForm = null;
    private TextButton goToWapCommand;
    private Displayable previousScreen = null;
    private OptionList contactsPicker = null;
    private final TextButton inviteCommand = new TextButton("Invite", 8, 10);
    private final TextButton contactsSubmitCommand = new TextButton("Submit", 2, 10);
    private final TextButton allowAllCommand = new TextButton("Allow all", 8, 11);
    private final TextButton allowNoneCommand = new TextButton("Allow none", 8, 12);
    
    public ProfileScreen(final GridController app) {
        this.app = app;
    }
    
    /**
     * Fills a new ProfileData from the reply split on '|'. Own profiles put the nickname at 14 and
     * the interest count at 16. Other profiles put longitude and latitude at 13 and 14, the
     * nickname at 16 and the count at 17. After the interests come the friend, group and blip
     * counts, then the status. For example, with n=17 and array[17]="2", interests are 18 and 19,
     * counts are 20 to 22, status is 23, and mood and presence are 24 and 25.
     */
    private void parseProfile(final String[] array) {
        final ProfileData profileData = new ProfileData();
        try {
            profileData.username = array[0];
            profileData.name = array[1].trim();
            profileData.gender = array[2];
            profileData.avatarId = array[4];
            profileData.hometown = array[5];
            profileData.rawField6 = array[6];
            profileData.rawField7 = array[7];
            // index of the interest count; the friend, group and blip counters follow the interests
            int n;
            if (this.requestType == 5400) {
                profileData.nickname = array[14];
                // For the own profile, field 4 is also written to the settings as userEmail, and
                // the name falls back to the nickname before it is copied to the settings.
                this.app.locationSettings.userEmail = profileData.avatarId;
                if (profileData.name.equals("")) {
                    profileData.name = profileData.nickname;
                }
                this.app.locationSettings.displayName = profileData.name;
                try {
                    // Own profiles carry a year in field 3, and the age is the current year minus
                    // that year. If the current year is 30 more than the field, age becomes "30".
                    // Any parse failure leaves the age empty.
                    profileData.age = Integer.toString(TextUtil.currentYear() - Integer.parseInt(array[3]));
                }
                catch (Exception ex) {
                    profileData.age = "";
                }
                n = 16;
            }
            else {
                profileData.nickname = array[16];
                if (profileData.name.equals("")) {
                    profileData.name = profileData.nickname;
                }
                profileData.age = array[3];
                profileData.longitude = Double.parseDouble(array[13]);
                profileData.latitude = Double.parseDouble(array[14]);
                n = 17;
            }
            // Ages under 15, or ages that do not parse as a number, are blanked, so
            // describeProfile leaves the age out.
            try {
                if (Integer.parseInt(profileData.age) < 15) {
                    profileData.age = "";
                }
            }
            catch (NumberFormatException ex2) {
                profileData.age = "";
            }
            try {
                // A count that does not parse leaves interestCount at its default, so no interests
                // array is built and describeProfile skips the interest clause.
                try {
                    profileData.interestCount = Integer.parseInt(array[n]);
                }
                catch (NumberFormatException ex3) {}
                if (profileData.interestCount > 0) {
                    profileData.interests = new String[profileData.interestCount];
                    for (int i = 0; i < profileData.interests.length; ++i) {
                        profileData.interests[i] = array[n + 1 + i];
                    }
                }
            }
            catch (NumberFormatException ex4) {}
            // Field 15 is the location text in both layouts. Hidden-location markers become empty,
            // so no location clause or map appears for others.
            profileData.currentLocation = this.app.chatManager.parseStatus(array[15]);
            if (isHiddenLocation(profileData.currentLocation)) {
                profileData.currentLocation = "";
            }
            // The counters are located by re-reading array[n] rather than interestCount. A
            // non-numeric value here throws, the outer catch stops the parse, and the partly
            // filled record is still stored below.
            profileData.friendCount = Integer.parseInt(array[n + Integer.parseInt(array[n]) + 1]);
            profileData.groupCount = Integer.parseInt(array[n + Integer.parseInt(array[n]) + 2]);
            profileData.blipCount = Integer.parseInt(array[n + Integer.parseInt(array[n]) + 3]);
            final int n2 = n + Integer.parseInt(array[n]) + 4;
            profileData.statusMessage = array[n2];
            if (this.requestType == 5400) {
                this.app.locationSettings.setStatusLabel(profileData.statusMessage, Fonts.screenWidth);
                this.app.locationSettings.kind = 13;
                // An empty mood field is stored as "NM". showProfile checks for that marker on
                // other users' records.
                if (array[n2 + 1].equalsIgnoreCase("")) {
                    this.app.locationSettings.setStatusMessage("NM");
                }
                else {
                    this.app.locationSettings.setStatusMessage(array[n2 + 1]);
                }
                this.app.locationSettings.age = profileData.age;
                this.app.locationSettings.gender = profileData.gender;
                // Runs after the settings fields are updated, so the home navigator is reset with
                // the new label, mood, age and gender in place.
                this.app.homeNavigator.reset();
            }
            else {
                profileData.mood = array[n2 + 1];
                profileData.presence = array[n2 + 2];
            }
        }
        catch (Exception ex5) {}
        // Stores the record in the slot chosen by requestType. This runs even after a parse
        // exception, so a truncated reply still replaces the previous record.
        if (this.requestType == 5400) {
            this.ownProfile = profileData;
            return;
        }
        if (this.requestType == 5401) {
            this.friendProfile = profileData;
            return;
        }
        if (this.requestType == 5402) {
            this.pendingProfile = profileData;
        }
    }
    
    /**
     * Treats the call as the own profile when str equals the logged-in username, otherwise as a
     * friend profile. Either way it ends by starting the avatar request that leads to the details
     * request and the display.
     */
    public final void openProfile(final String str, final String str2, final Displayable lastDisplayable) {
        try {
            if (str.equals(this.app.locationSettings.username)) {
                this.requestType = 5400;
                this.ownProfile.username = str;
                // The own return screen is kept across calls when null is passed, and falls back
                // to the session friends menu when none was ever given.
                if (lastDisplayable != null) {
                    this.ownProfileReturn = lastDisplayable;
                }
                if (this.ownProfileReturn == null) {
                    this.ownProfileReturn = this.app.session.getFriendsMenu();
                }
            }
            else {
                this.requestType = 5401;
                this.friendProfile.username = str;
                this.displayName = ((str2 == null) ? str : str2);
                this.friendProfileReturn = lastDisplayable;
            }
        }
        catch (Exception ex) {}
        // Any exception in the block above is swallowed, and the avatar request still starts for
        // str.
        this.loadAvatar(lastDisplayable, str);
    }
    
    /**
     * Opens a non-friend profile in friendMode. chatMenu then offers Add friend only when the user
     * is not yet in the friend list.
     */
    public final void openFriendProfile(final String a, final Displayable pendingDisplayable) {
        this.requestType = 5402;
        this.pendingProfile.username = a;
        this.pendingProfileReturn = pendingDisplayable;
        this.buildMenu(a, this.friendMode);
        this.loadAvatar(pendingDisplayable, a);
    }
    
    /**
     * Opens a pending request in requestMode. The name and note are stored so that Accept or Deny
     * can pass them to decideRequest.
     */
    public final void openFriendRequest(final String a, final String displayName, final String displayNote, final Displayable pendingDisplayable) {
        this.requestType = 5402;
        this.pendingProfile.username = a;
        this.pendingProfileReturn = pendingDisplayable;
        this.displayName = displayName;
        this.displayNote = displayNote;
        this.buildMenu(a, this.requestMode);
        this.loadAvatar(pendingDisplayable, a);
    }
    
    /**
     * Clears the existing commands first, so switching between the two modes never leaves Add
     * friend next to Accept and Deny. getChatMenu creates the menu before chatMenu is used
     * directly.
     */
    private void buildMenu(final String s, final int n) {
        this.getChatMenu().clearCommands();
        if (n == this.friendMode) {
            if (this.app.chatManager.findFriendIndex(s, 1) == -1) {
                this.chatMenu.addCommand(this.addFriendCommand);
            }
            this.chatMenu.addCommand(SharedCommands.backButton);
            this.chatMenu.addCommand(GridController.homeCommand);
            return;
        }
        if (n == this.requestMode) {
            // Stays true while the request menu is up. Any command from chatMenu sets it back to
            // false in showScreen.
            this.inFriendMenu = true;
            this.chatMenu.addCommand(this.acceptCommand);
            this.chatMenu.addCommand(this.denyCommand);
            this.chatMenu.addCommand(SharedCommands.backButton);
            this.chatMenu.addCommand(GridController.homeCommand);
        }
    }
    
    /**
     * Asks for a resized avatar. The height is the smaller side of the friend profile menu, the
     * width is fixed at 100, and maxSize is 150000. On a 240 by 320 menu the URL carries
     * height=240. The reply arrives under avatarRequestId, and getFriendProfileMenu builds that
     * menu here even for own profiles.
     */
    private void loadAvatar(final Displayable displayable, final String s) {
        final StringBuffer sb = new StringBuffer(this.app.servletUrl);
        sb.append("getResizedAvatarImage?pk_sUserName=");
        sb.append(s);
        final int n = 0;
        int min;
        if (this.getFriendProfileMenu().getWidth() < this.getFriendProfileMenu().getHeight()) {
            min = this.getFriendProfileMenu().getWidth();
        }
        else {
            min = this.getFriendProfileMenu().getHeight();
        }
        sb.append("&height=").append(min).append("&width=100").append("&maxSize=").append(150000);
        // The displayable becomes the screen the reply returns to. A 1002 status reply shows that
        // screen again.
        final NetworkTask httpRequest = new NetworkTask(this, displayable, sb.toString(), ProfileScreen.avatarRequestId, 101);
        StatusBar.showWaitWithCallback("Loading profile image ...", httpRequest);
        httpRequest.submit();
    }
    
    /**
     * Central command router. Home is handled first for every screen. After that, the screen that
     * raised the command picks a handler, and equals is tried against each lazily built screen in
     * turn.
     */
    public final void showScreen(final TextButton command2, final Displayable displayable) {
        if (command2.equals(GridController.homeCommand)) {
            this.app.resetHome();
            return;
        }
        if (displayable.equals(this.moodList)) {
            if (command2.equals(SharedCommands.backButton) || command2.equals(Form2.backCommand)) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas)this.moodList).currentScreen), ((BaseCanvas)this.moodList).currentScreen);
                return;
            }
            // Either the explicit Set Mood command or list selection sends the highlighted mood.
            if (command2.equals(this.moodSetCommand) || command2 == OptionList.selectCommand || command2 == OptionList.selectCommand) {
                this.sendMood();
                return;
            }
        }
        else if (displayable.equals(this.twitterForm)) {
            // Both fields must be non-empty. The credentials are saved as "username|user|pass"
            // under the record store key when one exists. The request then goes out as update or
            // register, and the reply comes back as 5630 against the status form.
            if (command2 == this.submitCommand) {
                this.twitterUser = this.twitterUserField.getLabel();
                this.twitterPass = this.twitterPassField.getLabel();
                if (!this.twitterUser.equalsIgnoreCase("") && !this.twitterPass.equalsIgnoreCase("")) {
                    if (DeviceCapabilities.hasRecordStore()) {
                        final String s = this.app.locationSettings.username + "|" + this.twitterUser + "|" + this.twitterPass;
                        GridController.memoryCache.save(s, "TWITER_USER_INFORMATION");
                    }
                    String s;
                    if (this.twitterRegistered) {
                        s = this.app.servletUrl + "registerNetwork?type=update&pk_sUserName=" + this.app.locationSettings.username + "&networkName=twitter&userName=" + this.twitterUser + "&password=" + this.twitterPass;
                        this.twitterRegistered = false;
                    }
                    else {
                        s = this.app.servletUrl + "registerNetwork?type=register" + "&pk_sUserName=" + this.app.locationSettings.username + "&networkName=twitter" + "&userName=" + this.twitterUser + "&password=" + this.twitterPass;
                    }
                    new NetworkTask(this, this.statusForm, s, 5630, 102).submit();
                    StatusBar.showWait("Registering user information for twitter...");
                    return;
                }
                AlertBox.showWithTitle("Error", " You must insert twitter user name and twitter password.", this.twitterForm, 6);
                return;
            }
            // Back empties both fields and returns to the screen that getTwitterForm recorded as
            // currentScreen.
            if (command2 == SharedCommands.backButton || command2 == Form2.backCommand) {
                this.twitterUserField.setText("");
                this.twitterPassField.setText("");
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas)this.twitterForm).currentScreen), ((BaseCanvas)this.twitterForm).currentScreen);
                return;
            }
            if (command2 == this.twitterInfoCommand) {
                this.showTwitterInfo(this.twitterForm);
                return;
            }
            // Commands not matched above, such as the extra items added by getTwitterForm, go to
            // friendListener.
            if (this.extraMenuItems != null) {
                this.friendListener.showScreen(command2, displayable);
                return;
            }
        }
        else {
            if (displayable.equals(this.statusForm)) {
                this.showStatusMenu(command2);
                return;
            }
            if (displayable.equals(this.friendProfileMenu)) {
                this.handleProfileMenu(command2);
                return;
            }
            if (displayable.equals(this.pictureForm)) {
                if (command2.equals(SharedCommands.backButton) || command2.equals(BaseCanvas.backCommand)) {
                    ScreenManager.getInstance().show(GridController.getScreenOwner(this.previousScreen), this.previousScreen);
                    return;
                }
                if (command2.equals(this.goToWapCommand)) {
                    // Opens the address stored under the WAP_SITE_URL setting, with the own
                    // profile menu passed as the fallback.
                    GridController.openOrFallback(this.ownProfileMenu, GridController.getSetting("WAP_SITE_URL").toString());
                    return;
                }
            }
            else {
                if (displayable.equals(this.ownProfileMenu)) {
                    this.handleOwnMenu(command2);
                    return;
                }
                // The flag is reset before any command is matched, so every command from this menu
                // leaves the request mode.
                if (displayable.equals(this.chatMenu)) {
                    this.inFriendMenu = false;
                    if (command2.equals(this.addFriendCommand)) {
                        // Adds the user shown in pendingProfile, with chatMenu as the screen to
                        // come back to.
                        this.app.getTabsScreen().addFriend(this.pendingProfile.username, this.pendingProfile.nickname, this.chatMenu);
                        return;
                    }
                    if (command2.equals(SharedCommands.backButton) || command2.equals(BaseCanvas.backCommand)) {
                        ScreenManager.getInstance().show(GridController.getScreenOwner(this.pendingProfileReturn), this.pendingProfileReturn);
                        return;
                    }
                    if (command2.equals(this.myProfileCommand)) {
                        this.openProfile(this.app.locationSettings.username, this.app.locationSettings.username, displayable);
                        return;
                    }
                    if (command2.equals(this.acceptCommand)) {
                        // Accept and Deny send the pending username together with the name and
                        // note stored by openFriendRequest.
                        this.app.chatManager.canvas.decideRequest("Accept", this.pendingProfile.username, this.displayName, this.displayNote);
                        return;
                    }
                    if (command2.equals(this.denyCommand)) {
                        this.app.chatManager.canvas.decideRequest("Deny", this.pendingProfile.username, this.displayName, this.displayNote);
                        return;
                    }
                }
                else {
                    if (displayable.equals(this.friendsMenuList)) {
                        this.handleFriendMenu(command2);
                        return;
                    }
                    if (displayable.equals(this.contactsPicker)) {
                        this.handleContactsMenu(command2);
                        return;
                    }
                    // A command from the default alert screen reloads the logged-in user's avatar,
                    // with the friends menu as the return screen.
                    if (displayable == AlertBox.defaultScreen) {
                        this.loadAvatar(this.app.session.getFriendsMenu(), this.app.locationSettings.username);
                    }
                }
            }
        }
    }
    
    /**
     * List items carry the username as data and the display name as text. Add friend, view or
     * select, back and selection change are each handled from the selected row.
     */
    private void handleFriendMenu(final TextButton command2) {
        if (command2.equals(this.addFriendCommand)) {
            final String s = (String)this.friendsMenuList.getItemData(this.friendsMenuList.getSelectedIndex());
            final String itemText = this.friendsMenuList.getItemText(this.friendsMenuList.getSelectedIndex());
            // findFriendIndex returns -1 when the user is not a friend. Any other value means the
            // add is refused with a warning.
            this.loopIndex = this.app.chatManager.findFriendIndex(s, 1);
            if (this.loopIndex != -1) {
                AlertBox.showWithTitle("Warning", itemText + " is already in your friend list", this.friendsMenuList, 4);
                return;
            }
            final String[] array = { s };
            final String[] array2 = { itemText };
            StatusBar.showWait("Adding friends...");
            // Adds one user through the multiple-add call by wrapping the name and label in
            // one-element arrays.
            this.app.chatManager.controller.addMultipleBuddies(array, array2, this.app.locationSettings.domain, this.friendsMenuList, true, null, -1);
        }
        else if (!command2.equals(this.viewProfileCommand) && !command2.equals(BaseCanvas.selectCommand)) {
            if (command2.equals(SharedCommands.backButton) || command2.equals(BaseCanvas.backCommand)) {
                // Points friendProfile back at the user whose friends were listed before the
                // friend profile menu is shown again.
                this.friendProfile.username = this.pendingFriend;
                ScreenManager.getInstance().show(((BaseCanvas)this.friendProfileMenu).listener, this.friendProfileMenu);
                return;
            }
            // Relabels the view command with the text before the first '('. A row "Ann (away)"
            // gives "View Ann 's profile".
            if (command2 == OptionList.selectionChanged) {
                final String itemText2 = this.friendsMenuList.getItemText(this.friendsMenuList.getSelectedIndex());
                this.viewProfileCommand.setLabel("View " + TextUtil.split(itemText2, "(")[0] + "'s profile");
            }
        }
        else {
            final String s2 = (String)this.friendsMenuList.getItemData(this.friendsMenuList.getSelectedIndex());
            this.friendsMenuList.getItemText(this.friendsMenuList.getSelectedIndex());
            if (!this.app.locationSettings.username.equalsIgnoreCase(s2)) {
                this.openFriendProfile(s2, this.friendsMenuList);
                return;
            }
            this.openProfile(s2, this.app.locationSettings.displayName, this.friendsMenuList);
        }
    }
    
    private void handleContactsMenu(final TextButton command2) {
        if (command2 != SharedCommands.backButton && command2 != BaseCanvas.backCommand) {
            if (command2.equals(this.inviteCommand)) {
                // Invite needs a non-empty selection. The circle name comes from the row selected
                // in the contacts view group list, and both values go through encodeParam. The
                // reply returns as 5412.
                final String selectedIndexString = this.contactsPicker.getSelectedData();
                if (!"".equals(selectedIndexString)) {
                    final String str = this.app.servletUrl + "inviteToCircle?to_pk_sUserName=" + BuddyActionHandler.encodeParam(selectedIndexString) + "&from_pk_sUserName=" + this.app.locationSettings.username + "&pk_sCircleName=" + BuddyActionHandler.encodeParam(this.app.contactsView.groupListScreen.getItemText(this.app.contactsView.groupListScreen.getSelectedIndex()));
                    new NetworkTask(this, this.app.contactsView.getGroupListScreen(), str, 5412, 104).submit();
                    StatusBar.showWait("Sending invitations...");
                    return;
                }
                AlertBox.showWithTitle("Error", "You did not select any contact", this.contactsPicker, 4);
            }
            else {
                if (command2.equals(this.contactsSubmitCommand)) {
                    // Splits every row into two '|'-terminated lists by checked state. With a
                    // checked, b unchecked and c checked, revealTo is "a|c|" and notRevealTo is
                    // "b|". The reply returns as 5413.
                    final boolean[] selection = new boolean[this.contactsPicker.size()];
                    this.contactsPicker.fillSelection(selection);
                    final StringBuffer sb = new StringBuffer();
                    final StringBuffer sb2 = new StringBuffer();
                    for (this.loopIndex = 0; this.loopIndex < this.contactsPicker.size(); ++this.loopIndex) {
                        if (selection[this.loopIndex]) {
                            sb.append(this.contactsPicker.getItemData(this.loopIndex)).append('|');
                        }
                        else {
                            sb2.append(this.contactsPicker.getItemData(this.loopIndex)).append('|');
                        }
                    }
                    final String str2 = this.app.servletUrl + "modifyRevealLocation?pk_sUserName=" + this.app.locationSettings.username + "&type=selective&notRevealTo=" + sb2.toString() + "&revealTo=" + sb.toString();
                    new NetworkTask(this, this.previousScreen, str2, 5413, 102).submit();
                    StatusBar.showWait("Sending request...");
                    return;
                }
                if (command2.equals(this.allowAllCommand)) {
                    // Allow all and Allow none first ask for confirmation. The answer comes back
                    // to onSizeChanged under 5410 or 5411.
                    AlertBox.showYesNo(this, "Warning", "Are you sure you want all friends to view your location?", 5410, 4);
                    return;
                }
                if (command2.equals(this.allowNoneCommand)) {
                    AlertBox.showYesNo(this, "Warning", "Are you sure you want to prevent all friends from viewing your location?", 5411, 4);
                }
            }
            return;
        }
        ScreenManager.getInstance().show(GridController.getScreenOwner(this.previousScreen), this.previousScreen);
    }
    
    /**
     * Handles commands from the friend profile menu, acting on friendProfile. Back returns to
     * friendProfileReturn.
     */
    private void handleProfileMenu(final TextButton command2) {
        if (!command2.equals(SharedCommands.backButton) && !command2.equals(BaseCanvas.backCommand)) {
            if (command2.equals(this.chatCommand)) {
                this.app.chatManager.openChat(this.friendProfile.username, this.friendProfile.nickname, this.friendProfileMenu);
                return;
            }
            if (command2.equals(this.chatHistoryCommand)) {
                // The chat address is the username plus "@" plus the XMPP_HOST setting. The window
                // is opened first, and then the history is loaded with the current unread tab
                // count.
                this.app.getContactCache().openChatWindow(this.friendProfile.username + "@" + GridController.getSetting("XMPP_HOST"), this.app.chatManager.lookupDisplayName(this.friendProfile.username), this.app.getDisplay().getCurrent(), 0);
                this.app.getContactCache().loadChatHistory(this.friendProfile.username + "@" + GridController.getSetting("XMPP_HOST"), this.app.getContactCache().state.chatTabs.countUnread());
                return;
            }
            if (command2.equals(this.friendBlipsCommand)) {
                // Resets both static BlipController flags so the blip list is treated as another
                // user's list rather than search results or the user's own blips.
                BlipController.searchResults = false;
                BlipController.showingMyBlips = false;
                final String str = "showBlipsOfUser?pk_sUserName=" + this.friendProfile.username;
                this.app.mainScreen.showBlips(str, this.friendProfileMenu, this.displayName + "'s blips");
                return;
            }
            if (command2.equals(this.friendGroupsCommand)) {
                this.app.contactsView.showGroupsOf(this.friendProfile.username, this.friendProfileMenu);
                return;
            }
            if (command2.equals(this.settingsCommand)) {
                this.app.persistentStorage.showSettings(this.friendProfileMenu);
                return;
            }
            if (command2.equals(this.friendFriendsCommand)) {
                // Remembers whose friends are fetched, so that back from the list restores them.
                // The request covers indexes 0 to 3000 and its reply returns as 5408.
                this.pendingFriend = this.friendProfile.username;
                final StringBuffer sb = new StringBuffer(this.app.servletUrl);
                sb.append("myBuddy?type=getWithStatusAndLocationAndBot&pk_sUserName=").append(this.friendProfile.username);
                sb.append("&startIndex=0&endIndex=3000");
                new NetworkTask(this, this.friendProfileMenu, sb.toString(), 5408, 102).submit();
                StatusBar.showWait("Getting " + this.displayName + "'s friends");
                return;
            }
            if (command2.equals(this.viewOnMapCommand)) {
                this.app.getChatScreen().showFriendOnMap(this.friendProfile.username, false, this.friendProfileMenu);
                return;
            }
            if (command2.equals(this.myProfileCommand)) {
                this.openProfile(this.app.locationSettings.username, this.app.locationSettings.username, this.friendProfileMenu);
                return;
            }
            if (command2.equals(this.renameFriendCommand)) {
                // The editor is created with id 3040, which handle does not act on.
                ProfileEditor.create(this, this, 3040).showAliasEditor(this.friendProfileMenu);
            }
            return;
        }
        ScreenManager.getInstance().show(GridController.getScreenOwner(this.friendProfileReturn), this.friendProfileReturn);
    }
    
    /**
     * OK submits the typed text, and Clear submits an empty status. Presence commands are
     * delegated to the session, which returns true when it handled one.
     */
    private void showStatusMenu(final TextButton command2) {
        if (command2 == this.okCommand) {
            this.statusText = this.statusField.getLabel();
            this.submitStatus();
            return;
        }
        if (command2 != SharedCommands.backButton && command2 != Form2.backCommand) {
            if (command2 == this.clearCommand) {
                this.statusText = "";
                this.statusField.setText("");
                this.submitStatus();
                return;
            }
            if (command2 == this.twitterSettingsCommand) {
                this.openTwitterSettings(this.getStatusForm());
                return;
            }
            if (this.app.session.handleStatusCommand(command2, this.statusForm)) {
                return;
            }
            if (command2 == this.twitterInfoCommand) {
                this.showTwitterInfo(this.statusForm);
            }
            return;
        }
        // Back empties the field and returns to the screen that showStatusForm stored.
        this.statusField.setText("");
        ScreenManager.getInstance().show(GridController.getScreenOwner(this.statusReturn), this.statusReturn);
    }
    
    /**
     * Builds the details URL for the current requestType. Own requests use type=own. Friend and
     * pending requests use type=user with the viewer's name added. The reply comes back under
     * profileRequestId.
     */
    private void loadProfileData(final Displayable displayable) {
        String s = "";
        if (this.requestType == 5400) {
            s = this.app.servletUrl + "getDetailsAdvanced?type=own&pk_sUserName=" + this.app.locationSettings.username;
        }
        else if (this.requestType == 5401) {
            s = this.app.servletUrl + "getDetailsAdvanced?type=user&pk_sUserName=" + this.friendProfile.username + "&myUserName=" + this.app.locationSettings.username;
        }
        else if (this.requestType == 5402) {
            s = this.app.servletUrl + "getDetailsAdvanced?type=user&pk_sUserName=" + this.pendingProfile.username + "&myUserName=" + this.app.locationSettings.username;
        }
        final NetworkTask httpRequest = new NetworkTask(this, displayable, s, ProfileScreen.profileRequestId, 102);
        StatusBar.showWaitWithCallback("Loading profile data...", httpRequest);
        httpRequest.submit();
    }
    
    /**
     * Prepares the information screen with the given return screen, fills in the Twitter
     * description, and shows it through its own listener.
     */
    private void showTwitterInfo(final Displayable displayable) {
        this.app.persistentStorage.getInformationScreen(displayable);
        this.app.persistentStorage.showInformation("Twitter is a social networking and micro-blogging service that enables its users to send and read other users' updates known as tweets. Tweets are text-based posts of up to 140 bytes in length. Updates are displayed on the user's profile page and delivered to other users who have signed up to receive them. Senders can restrict delivery to those in their circle of friends (delivery to everyone being the default). Users can send and receive updates via the Twitter website. The service is free to use over the web.");
        ScreenManager.getInstance().show(((BaseCanvas)this.app.persistentStorage.getInformationScreen(displayable)).listener, this.app.persistentStorage.getInformationScreen(displayable));
    }
    
    /**
     * Marks the settings flow as open and asks the server for the stored Twitter credentials. The
     * 5650 reply then fills the form or reports to the callback.
     */
    public final void openTwitterSettings(final Displayable lastDisplayable) {
        this.lastDisplayable = lastDisplayable;
        this.twitterSettingsOpened = true;
        final StringBuffer sb = new StringBuffer(this.app.servletUrl);
        sb.append("registerNetwork?type=information&pk_sUserName=").append(this.app.locationSettings.username).append("&password=").append(this.app.locationSettings.password).append("&networkName=twitter");
        final NetworkTask httpRequest = new NetworkTask(this, lastDisplayable, sb.toString(), 5650, 102);
        StatusBar.showWaitWithCallback("Retrieving previous twitter user information....", httpRequest);
        httpRequest.submit();
    }
    
    /**
     * Stores a one-shot callback and id, then runs the normal flow. The 5650 reply clears the
     * callback after using it.
     */
    public final void openTwitterSettings(final Displayable displayable, final EventHandler twitterCallback, final int twitterCallbackId) {
        this.twitterCallback = twitterCallback;
        this.twitterCallbackId = twitterCallbackId;
        this.openTwitterSettings(displayable);
    }
    
    /**
     * Handles commands from the own profile menu. The editor is created with id 3020, and handle
     * reacts to its results by showing this menu again or reloading the profile.
     */
    private void handleOwnMenu(final TextButton command2) {
        if (!command2.equals(SharedCommands.backButton) && !command2.equals(BaseCanvas.backCommand)) {
            if (command2.equals(this.settingsCommand)) {
                this.app.persistentStorage.showSettings(this.ownProfileMenu);
                return;
            }
            if (command2.equals(this.editProfileCommand)) {
                ScreenManager.getInstance().show(ProfileEditor.create(this, this, 3020), ProfileEditor.create(this, this, 3020).getForm());
                return;
            }
            if (command2.equals(this.editPictureCommand)) {
                this.showEditPicture(this.ownProfileMenu);
                return;
            }
            if (command2.equals(this.editPictureHowToCommand)) {
                // Prepares the information screen with the own menu as its return screen before
                // filling in the upload hint.
                this.app.persistentStorage.getInformationScreen(this.ownProfileMenu);
                this.app.persistentStorage.showInformation("You can also upload your profile picture by sending an MMS to profile@uploads.example");
                ScreenManager.getInstance().show(((BaseCanvas)this.app.persistentStorage.getInformationScreen(this.ownProfileMenu)).listener, this.app.persistentStorage.getInformationScreen(this.ownProfileMenu));
                return;
            }
            if (command2.equals(this.myBlipsCommand)) {
                this.app.mainScreen.showMyBlips(this.ownProfileMenu);
                return;
            }
            if (command2.equals(this.myGroupsCommand)) {
                this.app.contactsView.showGroupsOf(this.app.locationSettings.username, this.ownProfileMenu);
                return;
            }
            if (command2.equals(this.app.mainScreen.howToCommand)) {
                this.app.mainScreen.showHowToDropBlip(this.ownProfileMenu);
                return;
            }
            if (command2.equals(HelpController.helpItem)) {
                this.app.eventRouter.handleCommand(5005, this.ownProfileMenu);
                return;
            }
            if (command2.equals(this.cancelAutoLoginCommand)) {
                // Asks before cancelling auto-login. The answer comes back through onSizeChanged
                // under 5416 and goes on to onAlertResult.
                AlertBox.showYesNo(this, "Warning", "Are you sure you want to cancel Auto-Login?", 5416, 4);
                return;
            }
            if (command2 == this.setMoodCommand) {
                this.showMoodList(this.ownProfileMenu, this);
                return;
            }
            if (command2 == this.setStatusCommand) {
                this.showStatusForm(this.getOwnProfileMenu());
            }
            return;
        }
        ScreenManager.getInstance().show(GridController.getScreenOwner(this.ownProfileReturn), this.ownProfileReturn);
    }
    
    /**
     * Stores the return screen that the picture form's back command uses.
     */
    private void showEditPicture(final Displayable displayable) {
        this.previousScreen = displayable;
        ScreenManager.getInstance().show(this, this.getEditPictureForm());
    }
    
    /**
     * Builds the status form once. The maximum length comes from the STATUS_MESSAGE_MAX_LENGTH
     * setting and is parsed as an int.
     */
    private Form2 getStatusForm() {
        if (this.statusForm == null) {
            this.statusForm = new Form2();
            this.statusForm.setTitle("Set status");
            this.statusField = new TextInputScreen(this.statusForm, this.statusForm.getWidth(), (short)100, "Enter your status message:", 0);
            this.statusField.setMaxLength(Integer.parseInt(GridController.getSetting("STATUS_MESSAGE_MAX_LENGTH")));
            this.twitterCheckbox = new ToggleTextItem("Update my Twitter account with this message!", this.statusForm.getWidth());
            this.okCommand = new TextButton("Ok", 2, 10);
            this.clearCommand = new TextButton("Clear", 8, 13);
            this.twitterSettingsCommand = new TextButton("Twitter Settings", 8, 14);
            this.statusForm.addItem(new Spacer(4, 16));
            this.statusForm.addItem(Spacer.getDefault());
            this.statusForm.addLineBreak();
            this.statusForm.addItem(this.statusField);
            this.statusForm.addItem(Spacer.getDefault());
            this.statusForm.addSpace(10);
            this.statusForm.addItem(Spacer.getDefault());
            this.statusForm.addItem(this.twitterCheckbox);
            this.statusForm.addCommand(this.okCommand);
            this.statusForm.addCommand(this.clearCommand);
            this.twitterInfoCommand = new TextButton("What is Twitter?", 8, 12);
            this.statusForm.addCommand(this.twitterInfoCommand);
            this.statusForm.addCommand(this.app.session.onlineStatusGroup);
            this.statusForm.addCommand(SharedCommands.backButton);
            this.statusForm.addCommand(this.twitterSettingsCommand);
            this.statusForm.setListener(this);
            ((BaseCanvas)this.statusForm).listener = this;
        }
        // Runs on every call, so each visit starts with Twitter posting unchecked.
        this.twitterCheckbox.checked = false;
        return this.statusForm;
    }
    
    /**
     * Builds the Twitter form once. Each call records the screen it was opened over and refills
     * both fields with the last known credentials. Exceptions are printed and the current form
     * reference is returned.
     */
    private Form2 getTwitterForm(final Displayable currentScreen) {
        try {
            if (this.twitterForm == null) {
                this.twitterForm = new Form2();
                this.twitterForm.setTitle("Twitter User Info.");
                this.submitCommand = new TextButton("Submit", 2, 10);
                this.twitterUserField = new TextInputScreen(this.twitterForm, this.twitterForm.getWidth(), (short)100, "Twitter username:", 0);
                this.twitterPassField = new TextInputScreen(this.twitterForm, this.twitterForm.getWidth(), (short)100, "Twitter password:", 65536);
                this.twitterForm.addItem(new Spacer(4, 16));
                this.twitterForm.addLineBreak();
                this.twitterForm.addItem(this.twitterUserField);
                this.twitterForm.addItem(Spacer.getDefault());
                this.twitterForm.addSpace(10);
                this.twitterForm.addItem(Spacer.getDefault());
                this.twitterForm.addItem(this.twitterPassField);
                this.twitterInfoCommand = new TextButton("What is Twitter?", 8, 12);
                this.twitterForm.addCommand(this.twitterInfoCommand);
                this.twitterForm.addCommand(this.submitCommand);
                this.twitterForm.addCommand(SharedCommands.backButton);
                this.twitterForm.setListener(this);
                ((BaseCanvas)this.twitterForm).listener = this;
            }
            // With a callback set, back is removed and the extra buttons are added, so the flow
            // continues only through submit or those buttons.
            if (this.twitterCallback != null) {
                this.twitterForm.removeCommand(SharedCommands.backButton);
                if (this.extraMenuItems != null && this.extraMenuItems.size() > 0) {
                    for (int i = 0; i < this.extraMenuItems.size(); ++i) {
                        this.twitterForm.addCommand((TextButton)this.extraMenuItems.elementAt(i));
                    }
                }
            }
            ((BaseCanvas)this.twitterForm).currentScreen = currentScreen;
            this.twitterUserField.setText(this.twitterUser);
            this.twitterPassField.setText(this.twitterPass);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.twitterForm;
    }
    
    /**
     * Builds the mood list once. It lists every mood triple except one name, using the i-th smiley
     * image, and the mood name serves as both row text and row data. smileyData with nine entries
     * gives names at 0, 3 and 6.
     */
    private OptionList getMoodList(final Displayable currentScreen) {
        if (this.moodList == null) {
            this.moodList = new OptionList();
            this.moodList.setTitle("Moods");
            // mood data holds three entries per mood; the first one is the mood name
            for (int i = 0; i < GridController.getBootstrap().smileyData.length / 3; ++i) {
                if (!GridController.getBootstrap().smileyData[3 * i].equalsIgnoreCase("LISTENING-TO-MUSIC")) {
                    this.moodList.addImageText(GridController.getBootstrap().smileyImages[i], GridController.getBootstrap().smileyData[3 * i], GridController.getBootstrap().smileyData[3 * i], false);
                }
            }
            this.moodSetCommand = new TextButton("Set Mood", 2, 10);
            this.moodList.addCommand(this.moodSetCommand);
            this.moodList.addCommand(SharedCommands.backButton);
            this.moodList.setListener(this);
            ((BaseCanvas)this.moodList).listener = this;
        }
        ((BaseCanvas)this.moodList).currentScreen = currentScreen;
        return this.moodList;
    }
    
    /**
     * Records where back and a successful status update return to.
     */
    public final void showStatusForm(final Displayable statusReturn) {
        this.statusReturn = statusReturn;
        ScreenManager.getInstance().show(this, this.getStatusForm());
    }
    
    /**
     * Records the caller's screen and replaces the list's listener with the given callback before
     * showing the list.
     */
    public final void showMoodList(final Displayable previousScreen, final DisplayCallback listener) {
        this.previousScreen = previousScreen;
        ((BaseCanvas)this.getMoodList(previousScreen)).listener = listener;
        ScreenManager.getInstance().show(this, this.getMoodList(previousScreen));
    }
    
    /**
     * Fetches the current location sharing settings for indexes 0 to 10000. The 5406 reply passes
     * them to showContacts.
     */
    public final void showPrivacySettings(final Displayable previousScreen, final DisplayCallback listener) {
        this.previousScreen = previousScreen;
        ((BaseCanvas)this.getSelectContactsForm()).listener = listener;
        final String s = this.app.servletUrl + "getCurrentRevealLocationSettings?pk_sUserName=" + this.app.locationSettings.username + "&startIndex=0&endIndex=10000";
        new NetworkTask(this, this.previousScreen, s, 5406, 102).submit();
        StatusBar.showWait("Getting privacy information...");
    }
    
    /**
     * Built once. Cancel auto-login is added only when the record store holds "yes" for autoLogin
     * at build time. onAlertResult removes the command later.
     */
    public final BlinkingCursor getOwnProfileMenu() {
        if (this.ownProfileMenu == null) {
            this.ownProfileMenu = new BlinkingCursor();
            this.editProfileCommand = new TextButton("Edit my profile", 8, 11);
            this.ownProfileMenu.addCommand(this.editProfileCommand);
            this.editPictureCommand = new TextButton("Edit my picture", 8, 12);
            this.ownProfileMenu.addCommand(this.editPictureCommand);
            this.ownProfileMenu.addCommand(this.editPictureHowToCommand);
            this.ownProfileMenu.addCommand(this.settingsCommand);
            this.ownProfileMenu.addCommand(this.myBlipsCommand);
            this.ownProfileMenu.addCommand(this.myGroupsCommand);
            this.ownProfileMenu.addCommand(this.app.mainScreen.howToCommand);
            if (DeviceCapabilities.hasRecordStore()) {
                if (GridController.memoryCache.load("autoLogin") != null && GridController.memoryCache.load("autoLogin").equalsIgnoreCase("yes")) {
                    this.ownProfileMenu.addCommand(this.cancelAutoLoginCommand);
                }
                else {
                    this.ownProfileMenu.removeCommand(this.cancelAutoLoginCommand);
                }
            }
            this.ownProfileMenu.addCommand(GridController.homeCommand);
            this.ownProfileMenu.addCommand(HelpController.helpItem);
            this.ownProfileMenu.addCommand(SharedCommands.backButton);
            this.setStatusCommand = new TextButton("Set status message", 8, 14);
            this.ownProfileMenu.addCommand(this.setStatusCommand);
            this.setMoodCommand = new TextButton("Set my mood", 8, 15);
            this.ownProfileMenu.addCommand(this.setMoodCommand);
            this.ownProfileMenu.setListener(this);
            ((BaseCanvas)this.ownProfileMenu).listener = this;
        }
        return this.ownProfileMenu;
    }
    
    /**
     * Built once with a gift button sized to its text plus 10 pixels and 1.5 small-font lines.
     * This object is set as the menu's menu field, and onItemChanged reacts to that button.
     */
    public final BlinkingCursor getFriendProfileMenu() {
        if (this.friendProfileMenu == null) {
            this.friendProfileMenu = new BlinkingCursor();
            this.giftButton = new BlipButton("Send gift", Fonts.smallFont.stringWidth("Send gift") + 10, (int)(Fonts.smallFont.getHeight() * 1.5));
            this.giftItem = new AlignedItem(this.giftButton, 1, this.friendProfileMenu.getWidth());
            ((BaseCanvas)this.friendProfileMenu).menu = this;
            this.friendProfileMenu.setListener(this);
            ((BaseCanvas)this.friendProfileMenu).listener = this;
        }
        return this.friendProfileMenu;
    }
    
    /**
     * Each of the three map items is created once per menu. Later calls only move it to the new
     * coordinates, and the friend and pending maps also update their type.
     */
    private MapView2 getOwnMapItem(final double latitude, final double longitude) {
        if (this.ownMapItem == null) {
            this.ownMapItem = new MapView2(this.app, this.getOwnProfileMenu(), this.ownProfileMenu.getWidth(), (short)(-100), this.ownProfileMenu.getHeight(), latitude, longitude, 13);
        }
        else {
            this.ownMapItem.reload(latitude, longitude);
        }
        return this.ownMapItem;
    }
    
    private MapView2 getFriendMapItem(final double latitude, final double longitude, final int icon) {
        if (this.friendMapItem == null) {
            this.friendMapItem = new MapView2(this.app, this.getFriendProfileMenu(), this.friendProfileMenu.getWidth(), (short)(-100), this.friendProfileMenu.getHeight(), latitude, longitude, icon);
        }
        else {
            this.friendMapItem.setMapType(icon);
            this.friendMapItem.reload(latitude, longitude);
        }
        return this.friendMapItem;
    }
    
    private MapView2 getPendingMapItem(final double latitude, final double longitude, final int icon) {
        if (this.pendingMapItem == null) {
            this.pendingMapItem = new MapView2(this.app, this.chatMenu, this.chatMenu.getWidth(), (short)(-100), this.chatMenu.getHeight(), latitude, longitude, 0);
        }
        else {
            this.pendingMapItem.setMapType(icon);
            this.pendingMapItem.reload(latitude, longitude);
        }
        return this.pendingMapItem;
    }
    
    private BlinkingCursor getChatMenu() {
        if (this.chatMenu == null) {
            this.chatMenu = new BlinkingCursor();
            this.chatMenu.setListener(this);
            ((BaseCanvas)this.chatMenu).listener = this;
        }
        return this.chatMenu;
    }
    
    /**
     * Sets the default image first, so the settings hold an image even if the request fails. The
     * size is screenWidth*2/5 minus twice half the label height. A 240 screen with a 15 label
     * height gives 96 − 14 = 82, so height=164 and width=82. No alert and no return screen are
     * used.
     */
    private void loadOwnAvatar() {
        this.app.locationSettings.image = ImageUtil.getImage(1);
        final StringBuffer sb = new StringBuffer();
        sb.append(this.app.servletUrl).append("getResizedAvatarImage?pk_sUserName=").append(this.app.locationSettings.username);
        final int size = Fonts.screenWidth * 2 / 5 - Fonts.labelFont.getHeight() / 2 * 2;
        sb.append("&height=").append(size * 2).append("&width=").append(size).append("&maxSize=").append(150000);
        final NetworkTask httpRequest = new NetworkTask(this, null, sb.toString(), 5660, 101);
        httpRequest.showAlert = false;
        httpRequest.submit();
    }
    
    /**
     * Starts the own avatar request and the own details request together. Their replies, 5660 and
     * 5640, are handled independently.
     */
    public final void refreshOwnProfile() {
        this.loadOwnAvatar();
        this.loadOwnDetails();
    }
    
    /**
     * The 5640 reply forces requestType to 5400 and parses into ownProfile and the settings.
     */
    private void loadOwnDetails() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.app.servletUrl).append("getDetailsAdvanced?type=own&pk_sUserName=").append(this.app.locationSettings.username);
        final NetworkTask httpRequest = new NetworkTask(this, null, sb.toString(), 5640, 102);
        httpRequest.showAlert = false;
        httpRequest.submit();
    }
    
    /**
     * Rebuilds the friend commands from scratch. Chat, history, map and rename are offered only
     * for a listed friend that is not pending.
     */
    private void buildFriendProfileMenu(final int contactIndex) {
        this.friendProfileMenu.clearCommands();
        // contacts with presence 15 are still pending
        if (contactIndex != -1 && ((Contact2)this.app.chatManager.friends.elementAt(contactIndex)).kind != 15) {
            this.friendProfileMenu.addCommand(this.chatCommand);
            this.friendProfileMenu.addCommand(this.chatHistoryCommand);
            this.friendProfileMenu.addCommand(this.viewOnMapCommand);
            this.friendProfileMenu.addCommand(this.renameFriendCommand);
        }
        this.friendProfileMenu.addCommand(this.friendBlipsCommand);
        this.friendProfileMenu.addCommand(this.friendGroupsCommand);
        this.friendProfileMenu.addCommand(this.settingsCommand);
        this.friendProfileMenu.addCommand(this.friendFriendsCommand);
        this.friendProfileMenu.addCommand(this.myProfileCommand);
        this.friendProfileMenu.addCommand(GridController.homeCommand);
        this.friendProfileMenu.addCommand(SharedCommands.backButton);
    }
    
    /**
     * Entry point for every network reply, keyed by requestId. A 1002 status on request 10000
     * notifies profileListener with 15. On any other request it shows the reply's screen again.
     * Every other reply is split on '|' before dispatch.
     */
    public final void onResponse(final Displayable screen, final byte[] data, final int requestId, final int status, final Object extra) {
        if (requestId == 10000) {
            if (status == 1002) {
                this.profileListener.handle(this.callbackId, 15, null);
                return;
            }
        }
        else if (status == 1002) {
            ScreenManager.getInstance().show(GridController.getScreenOwner(screen), screen);
            return;
        }
        final String[] split = TextUtil.split(new String(data), "|");
        this.responseError = split[0].startsWith("ERROR");
        // The default image is used unless a non-error reply decodes. The details request then
        // follows even when the avatar failed, so showProfile always has an image.
        if (requestId == ProfileScreen.avatarRequestId) {
            this.avatarImage = ImageUtil.getImage(1);
            if (!this.responseError) {
                try {
                    this.avatarImage = Image.createImage(data, 0, data.length);
                }
                catch (Exception ex) {}
            }
            this.loadProfileData(screen);
            return;
        }
        // A successful reply is parsed and shown on the menu matching requestType, with a title
        // per mode. A failed own or friend reply shows an alert returning to that mode's back
        // screen, and a failed pending reply shows nothing.
        if (requestId == ProfileScreen.profileRequestId) {
            if (!this.responseError) {
                StatusBar.showWait("Processing profile information");
                this.parseProfile(split);
                if (this.requestType == 5400) {
                    this.getOwnProfileMenu().setTitle("My profile");
                    this.showProfile(describeProfile(this.ownProfile), describeCounts(this.ownProfile), this.ownProfile, this.getOwnProfileMenu());
                    return;
                }
                if (this.requestType == 5401) {
                    this.getFriendProfileMenu().setTitle(this.displayName + "'s profile");
                    this.showProfile(describeProfile(this.friendProfile), describeCounts(this.friendProfile), this.friendProfile, this.getFriendProfileMenu());
                    return;
                }
                if (this.requestType == 5402) {
                    this.getChatMenu().setTitle(this.pendingProfile.username + "'s profile");
                    this.showProfile(describeProfile(this.pendingProfile), describeCounts(this.pendingProfile), this.pendingProfile, this.getChatMenu());
                    return;
                }
            }
            else {
                if (this.requestType == 5400) {
                    AlertBox.showWithTitle("Error", "There was a problem retrieving your personal info. Please try again", this.ownProfileReturn, 4);
                    return;
                }
                if (this.requestType == 5401) {
                    AlertBox.showWithTitle("Error", "Cannot fetch " + this.app.chatManager.lookupNameOrDefault(this.friendProfile.username, this.friendProfile.nickname) + "'s personal information", this.friendProfileReturn, 4);
                    return;
                }
                if (this.requestType == 5402) {
                    return;
                }
            }
            return;
        }
        // The own avatar goes into the settings, and the home navigator redraws its location view.
        if (requestId == 5660) {
            this.avatarImage = ImageUtil.getImage(1);
            if (!this.responseError) {
                try {
                    this.avatarImage = Image.createImage(data, 0, data.length);
                }
                catch (Exception ex2) {}
            }
            this.app.locationSettings.image = this.avatarImage;
            this.app.homeNavigator.refreshLocation();
            return;
        }
        // Forces requestType to 5400 so the parse fills ownProfile and the settings. The change
        // stays in place for later calls that read requestType.
        if (requestId == 5640) {
            if (!this.responseError) {
                this.requestType = 5400;
                this.parseProfile(split);
            }
            return;
        }
        // On success the reply is parsed under the current requestType, the friends menu becomes
        // previousScreen, and profileListener gets 0.
        if (requestId == 10000) {
            if (!this.responseError) {
                this.returnScreen = 5400;
                this.parseProfile(split);
                this.previousScreen = this.app.session.getFriendsMenu();
                this.profileListener.handle(this.callbackId, 0, null);
                return;
            }
            AlertBox.showWithTitle("Error", "There was a problem retrieving your personal info. Please try again", this.app.session.getFriendsMenu(), 4);
            return;
        }
        if (requestId == 5406) {
            if (this.responseError) {
                AlertBox.showWithTitle("Error", split[1], this.previousScreen, 4);
                return;
            }
            // Passes 5414 so that showContacts fills the picker from this reply.
            this.showContacts(5414, this.previousScreen, ((BaseCanvas)this.getSelectContactsForm()).listener, split);
            return;
        }
        if (requestId == 5413) {
            if (this.responseError) {
                AlertBox.showWithTitle("Error", split[1], this.contactsPicker, 4);
                return;
            }
            AlertBox.showWithTitle("Warning", "Your privacy information is now updated and saved", this.previousScreen, 4);
            return;
        }
        if (requestId == 5412) {
            if (this.responseError) {
                AlertBox.showWithTitle("Error", split[1], this.previousScreen, 4);
                return;
            }
            AlertBox.showWithTitle("Warning", "All invitations were sent successfully", this.previousScreen, 4);
            return;
        }
        if (requestId == 5408) {
            if (this.responseError) {
                AlertBox.showWithTitle("Error", split[1], screen, 4);
                return;
            }
            this.showFriendList(TextUtil.split(new String(data), "|"));
            return;
        }
        // On success the home label is set from the raw text, the field is emptied, and a choice
        // alert is shown. Its 8590 answer decides where to go next.
        if (requestId == 5417) {
            if (this.responseError) {
                AlertBox.showWithTitle("Error", split[1], screen, 4);
                return;
            }
            // Stored so that the 8590 handler returns here when statusPosted is false.
            this.previousScreen = screen;
            this.app.locationSettings.setStatusLabel(this.statusTextRaw, Fonts.screenWidth);
            this.app.homeNavigator.reset();
            this.statusField.setText("");
            AlertBox.showChoice(this, "Info", "Successfully updated your status message", 8590, 6);
            return;
        }
        // The selected row's mood name becomes the settings status message before the home screen
        // is reset.
        if (requestId == 5418) {
            if (this.responseError) {
                AlertBox.showWithTitle("Error", split[1], this.moodList, 4);
                return;
            }
            this.app.locationSettings.setStatusMessage((String)this.moodList.getItemData(this.moodList.getSelectedIndex()));
            this.app.homeNavigator.reset();
            AlertBox.showChoice(this, "Info", "You have successfully set your mood '" + ((String)this.moodList.getItemData(this.moodList.getSelectedIndex())).trim() + "'", 8590, 6);
            return;
        }
        // Without stored credentials the Twitter form opens over the status form. With them,
        // fields 0 and 1 become the credentials, and the code falls through to sendStatusToTwitter
        // at the end.
        if (requestId == 5600) {
            if (this.responseError) {
                ScreenManager.getInstance().show(this, this.getTwitterForm(this.getStatusForm()));
                return;
            }
            this.twitterUser = split[0];
            this.twitterPass = split[1];
        }
        else {
            // Records whether credentials exist and keeps them for the form. A waiting callback
            // receives 5 on error or "user|pass" with 0, and is then cleared. Without a callback,
            // the form is shown.
            if (requestId == 5650) {
                if (this.responseError) {
                    this.twitterRegistered = false;
                    this.twitterUser = "";
                    this.twitterPass = "";
                }
                else {
                    this.twitterRegistered = true;
                    this.twitterUser = split[0];
                    this.twitterPass = split[1];
                }
                if (this.twitterCallback != null) {
                    if (this.responseError) {
                        this.twitterCallback.handle(this.twitterCallbackId, 5, null);
                    }
                    else {
                        this.twitterCallback.handle(this.twitterCallbackId, 0, split[0] + "|" + split[1]);
                    }
                    this.twitterCallback = null;
                    return;
                }
                ScreenManager.getInstance().show(this, this.getTwitterForm(this.lastDisplayable));
                return;
            }
            // On error, field 3 equal to SUCCESS means only the Twitter part failed. The local
            // label is updated anyway, and a retry question is asked under 5620.
            if (requestId == 5610) {
                if (this.responseError) {
                    if (split[3].equalsIgnoreCase("SUCCESS")) {
                        this.app.locationSettings.setStatusLabel(this.statusTextRaw, Fonts.screenWidth);
                        this.app.homeNavigator.reset();
                        this.statusField.setText("");
                        AlertBox.showYesNo(this, "Error", "Your status has successfully set in Lattice. But not in twitter. Do you want to try again?", 5620, 4);
                        return;
                    }
                    AlertBox.showWithTitle("Error", "Your status can not be set. please try again.", this.statusReturn, 4);
                    return;
                }
                if (this.twitterForm != null) {
                    this.twitterUserField.setText("");
                    this.twitterPassField.setText("");
                }
                this.app.locationSettings.setStatusLabel(this.statusTextRaw, Fonts.screenWidth);
                this.statusPosted = true;
                this.app.homeNavigator.reset();
                AlertBox.showChoice(this, "Success", "Your status has been successfully set in both lattice and twitter.", 8590, 6);
                this.statusField.setText("");
                return;
            }
            // Reply ids not matched above end here without action.
            if (requestId != 5630) {
                return;
            }
            if (this.responseError) {
                AlertBox.showWithTitle("Error", "User information can not be registered now. Please try again.", this.twitterForm, 4);
                return;
            }
            // When opened from settings, a callback first sees the form and then gets 0, or else
            // the user returns to lastDisplayable. When opened from the status flow, successful
            // registration falls through to posting the status.
            if (this.twitterSettingsOpened) {
                if (this.twitterCallback != null) {
                    ScreenManager.getInstance().show(((BaseCanvas)this.getTwitterForm(this.lastDisplayable)).listener, this.getTwitterForm(this.lastDisplayable));
                    this.twitterCallback.handle(this.twitterCallbackId, 0, null);
                    return;
                }
                ScreenManager.getInstance().show(GridController.getScreenOwner(this.lastDisplayable), this.lastDisplayable);
                this.twitterSettingsOpened = false;
                return;
            }
        }
        // Reached after a 5600 reply with credentials or a 5630 success outside the settings flow.
        // Both cases have twitterUser and twitterPass filled.
        this.sendStatusToTwitter();
    }
    
    /**
     * Builds one sentence, adding " is" when nothing followed the name yet. Name Ann, age 30,
     * gender Female, hometown Oslo, interests music, art and film, and location Park give "Ann is
     * a 30 year old female from Oslo, interested in music, art and film currently near Park." A
     * single interest gets no " and".
     */
    private static String describeProfile(final ProfileData profileData) {
        final StringBuffer sb = new StringBuffer(profileData.name);
        if (profileData.age.equals("")) {
            if (!profileData.gender.equals("")) {
                sb.append(" is a ").append(profileData.gender.toLowerCase());
            }
        }
        else if (profileData.gender.equals("")) {
            sb.append(" is ").append(profileData.age).append(" year old ");
        }
        else {
            sb.append(" is a ").append(profileData.age).append(" year old ").append(profileData.gender.toLowerCase());
        }
        if (!profileData.hometown.equals("")) {
            if (sb.length() == profileData.name.length()) {
                sb.append(" is");
            }
            sb.append(" from ").append(profileData.hometown);
        }
        if (profileData.interests != null) {
            sb.append(", interested in ").append(profileData.interests[0]);
            int i;
            for (i = 1; i < profileData.interests.length - 1; ++i) {
                sb.append(", ").append(profileData.interests[i]);
            }
            if (i == profileData.interests.length - 1) {
                sb.append(" and ").append(profileData.interests[i]);
            }
        }
        if (!profileData.currentLocation.equals("")) {
            if (sb.length() == profileData.name.length()) {
                sb.append(" is");
            }
            sb.append(" currently near ").append(profileData.currentLocation);
        }
        sb.append(".");
        return sb.toString();
    }
    
    /**
     * Lists only non-zero counts and joins them with commas and " and ". Counts 3, 0 and 1 give "
     * Ann has 3 friends and 1 blip.", and 1, 2 and 5 give "1 friend, 2 groups and 5 blips". When
     * all counts are zero the result is empty.
     */
    private static String describeCounts(final ProfileData profileData) {
        final StringBuffer sb = new StringBuffer("");
        if (profileData.friendCount != 0 || profileData.blipCount != 0 || profileData.groupCount != 0) {
            sb.append(" ").append(profileData.name).append(" has ");
            boolean listed = false;
            if (profileData.friendCount != 0) {
                if (profileData.friendCount == 1) {
                    sb.append(profileData.friendCount).append(" friend");
                }
                else {
                    sb.append(profileData.friendCount).append(" friends");
                }
                listed = true;
            }
            if (profileData.groupCount != 0) {
                if (listed) {
                    if (profileData.blipCount != 0) {
                        sb.append(", ");
                    }
                    else {
                        sb.append(" and ");
                    }
                }
                if (profileData.groupCount == 1) {
                    sb.append(profileData.groupCount).append(" group");
                }
                else {
                    sb.append(profileData.groupCount).append(" groups");
                }
                listed = true;
            }
            if (profileData.blipCount != 0) {
                if (listed) {
                    sb.append(" and ");
                }
                if (profileData.blipCount == 1) {
                    sb.append(profileData.blipCount).append(" blip");
                }
                else {
                    sb.append(profileData.blipCount).append(" blips");
                }
            }
            sb.append('.');
        }
        return sb.toString();
    }
    
    /**
     * Rebuilds the given menu from nothing. avatarImage must already be set, which the avatar
     * reply ensures. An empty status centres the avatar at full width. Otherwise the avatar takes
     * its own width plus padding, so the status bubble can sit beside it.
     */
    private void showProfile(final String description, final String counts, final ProfileData profileData, final BlinkingCursor menu) {
        Image moodIcon = null;
        Image presenceIcon = null;
        String status = "";
        MapView2 mapItem = null;
        final int spacing = Fonts.padding;
        if (profileData.statusMessage.equalsIgnoreCase("")) {
            this.avatarItem = new ImageBox(this.avatarImage, menu.getWidth(), (short)100, 1);
        }
        else {
            this.avatarItem = new ImageBox(this.avatarImage, this.avatarImage.getWidth() + spacing, (short)(-1), 8);
        }
        final TextBlock2 descriptionBlock = new TextBlock2("", menu.getWidth(), 4, Fonts.smallFont);
        final TextBlock2 countsBlock = new TextBlock2("", menu.getWidth(), 4, Fonts.smallFont);
        new TextBlock2("", menu.getWidth(), 4, Fonts.smallFont);
        // For the own profile, mood, presence and status text come from the settings, and a prompt
        // replaces a null or empty status.
        if (this.requestType == 5400) {
            moodIcon = GridController.getBootstrap().imageFor(this.app.locationSettings.statusMessage);
            presenceIcon = ImageUtil.getImage(this.app.locationSettings.kind);
            if (this.app.locationSettings.getStatusText() == null) {
                status = "What are you doing right now?";
            }
            else if (this.app.locationSettings.getStatusText().equalsIgnoreCase("")) {
                status = "What are you doing right now?";
            }
            else {
                status = this.app.locationSettings.getStatusText();
            }
            mapItem = this.getOwnMapItem(this.app.locationSettings.latitude, this.app.locationSettings.longitude);
        }
        else if (this.requestType == 5401) {
            if (!profileData.mood.equalsIgnoreCase("")) {
                moodIcon = GridController.getBootstrap().imageFor(profileData.mood);
            }
            // A one-character presence maps "1" to image 13 and anything else to image 12. The
            // word PENDING maps to image 15, and an empty presence gives no icon.
            if (!profileData.presence.equalsIgnoreCase("")) {
                if (profileData.presence.length() <= 1) {
                    if (profileData.presence.equalsIgnoreCase("1")) {
                        presenceIcon = ImageUtil.getImage(13);
                    }
                    else {
                        presenceIcon = ImageUtil.getImage(12);
                    }
                }
                else if (profileData.presence.equalsIgnoreCase("PENDING")) {
                    presenceIcon = ImageUtil.getImage(15);
                }
            }
            final Contact2 contact = this.app.chatManager.findFriend(profileData.username, 1);
            mapItem = this.getFriendMapItem(profileData.latitude, profileData.longitude, (contact == null) ? 13 : contact.kind);
            // The counter commands are recreated before the menu is rebuilt, because
            // updateFriendCounts drops the ones whose count was zero on an earlier profile.
            this.ensureCounterItems();
            this.buildFriendProfileMenu(this.app.chatManager.findFriendIndex(profileData.username, 1));
            this.updateFriendCounts(profileData);
        }
        else if (this.requestType == 5402) {
            if (!profileData.mood.equalsIgnoreCase("")) {
                moodIcon = GridController.getBootstrap().imageFor(profileData.mood);
            }
            if (!profileData.presence.equalsIgnoreCase("")) {
                if (profileData.presence.length() <= 1) {
                    if (profileData.presence.equalsIgnoreCase("1")) {
                        presenceIcon = ImageUtil.getImage(13);
                    }
                    else {
                        presenceIcon = ImageUtil.getImage(12);
                    }
                }
                else if (profileData.presence.equalsIgnoreCase("PENDING")) {
                    presenceIcon = ImageUtil.getImage(15);
                }
            }
            mapItem = this.getPendingMapItem(profileData.latitude, profileData.longitude, 13);
        }
        // Content order is avatar, status bubble, description, counts, gift button (friends only),
        // then map.
        menu.clear();
        menu.addLineBreak();
        menu.addItem(this.avatarItem);
        menu.addLineBreak();
        menu.addSpace(spacing);
        menu.addLineBreak();
        if (this.requestType == 5400) {
            menu.addItem(new MessageBubble("Status", status, menu.getWidth(), (short)100, "", moodIcon, presenceIcon));
            menu.addLineBreak();
            menu.addSpace(spacing * 2);
            menu.addLineBreak();
        }
        else if (!profileData.statusMessage.equalsIgnoreCase("") || !profileData.mood.equalsIgnoreCase("NM")) {
            menu.addItem(new MessageBubble("Status", profileData.statusMessage, menu.getWidth(), (short)100, "", moodIcon, presenceIcon));
            menu.addLineBreak();
            menu.addSpace(spacing);
            menu.addLineBreak();
        }
        descriptionBlock.setText(description);
        menu.addItem(descriptionBlock);
        menu.addLineBreak();
        countsBlock.setText(counts);
        menu.addItem(countsBlock);
        menu.addLineBreak();
        menu.addSpace(spacing);
        menu.addLineBreak();
        if (this.requestType == 5401) {
            this.friendProfileMenu.addItem(this.giftItem);
            this.friendProfileMenu.addLineBreak();
            this.friendProfileMenu.addSpace(spacing);
            this.friendProfileMenu.addLineBreak();
        }
        // The map is shown for the own record and for others only when a location survived
        // parseProfile.
        if (profileData.equals(this.ownProfile) || !profileData.currentLocation.equalsIgnoreCase("")) {
            menu.addItem(mapItem);
            menu.addLineBreak();
            menu.addSpace(spacing * 3);
            menu.addLineBreak();
        }
        ScreenManager.getInstance().show(((BaseCanvas)menu).listener, menu);
    }
    
    /**
     * Sends the mood name stored as the selected row's data. The reply returns as 5418 against the
     * mood list.
     */
    private void sendMood() {
        final StringBuffer sb = new StringBuffer(this.app.servletUrl);
        sb.append("setUserMood?pk_sUserName=").append(this.app.locationSettings.username).append("&mood=").append(this.moodList.getItemData(this.moodList.getSelectedIndex()));
        new NetworkTask(this, this.moodList, sb.toString(), 5418, 102).submit();
        StatusBar.showWait("Setting my mood...");
    }
    
    /**
     * Keeps the typed text and then form-encodes it. Without the checkbox it posts locally (5417).
     * With stored credentials it posts to both networks. Otherwise it asks the server for
     * credentials (5600). An IOException from encoding ends the call with nothing sent.
     */
    private void submitStatus() {
        if (UrlEncoder.normalize(this.statusText).length() >= 0) {
            try {
                this.statusTextRaw = this.statusText;
                this.statusText = UrlEncoder.encodeForm(this.statusText);
                if (!this.twitterCheckbox.checked) {
                    this.sendStatus(this.statusText);
                    return;
                }
                if (this.hasStoredTwitterCredentials()) {
                    this.sendStatusToTwitter();
                    return;
                }
                final StringBuffer sb = new StringBuffer(this.app.servletUrl);
                sb.append("registerNetwork?type=information&pk_sUserName=").append(this.app.locationSettings.username).append("&password=").append(this.app.locationSettings.password).append("&networkName=twitter");
                new NetworkTask(this, this.statusForm, sb.toString(), 5600, 102).submit();
                StatusBar.showWait("Checking user authentication for twitter");
                return;
            }
            catch (IOException ex) {
                return;
            }
        }
    }
    
    /**
     * The stored value is "owner|user|pass" and is used only when owner matches the logged-in
     * user. "me|tw|pw" for user "me" sets twitterUser to "tw". On a match it returns true with
     * both fields filled.
     */
    private boolean hasStoredTwitterCredentials() {
        boolean b = false;
        if (DeviceCapabilities.hasRecordStore() && GridController.memoryCache.load("TWITER_USER_INFORMATION") != null) {
            final String[] split = TextUtil.split(GridController.memoryCache.load("TWITER_USER_INFORMATION"), "|");
            if (split[0].equalsIgnoreCase(this.app.locationSettings.username)) {
                this.twitterUser = split[1];
                this.twitterPass = split[2];
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Posts only to the local network. The reply returns as 5417 against statusReturn, and an
     * empty message shows the clearing text instead.
     */
    private void sendStatus(final String s) {
        final String str = this.app.servletUrl + "updateUserStatus?type=status" + "&pk_sUserName=" + this.app.locationSettings.username + "&bViewable=true" + "&sStatusMessage=" + s + "&networks=grid";
        new NetworkTask(this, this.statusReturn, str, 5417, 104).submit();
        if (s.equalsIgnoreCase("")) {
            StatusBar.showWait("Clearing status message...");
            return;
        }
        StatusBar.showWait("Setting status message...");
    }
    
    /**
     * A zero count removes the command and nulls its field, so ensureCounterItems recreates it for
     * the next profile. A non-zero count gives labels such as "Ann's friends [4]".
     */
    private void updateFriendCounts(final ProfileData profileData) {
        if (profileData.friendCount == 0) {
            this.friendProfileMenu.removeCommand(this.friendFriendsCommand);
            this.friendFriendsCommand = null;
        }
        else {
            this.friendFriendsCommand.setLabel(this.displayName + "'s friends [" + profileData.friendCount + "]");
        }
        if (profileData.groupCount == 0) {
            this.friendProfileMenu.removeCommand(this.friendGroupsCommand);
            this.friendGroupsCommand = null;
        }
        else {
            this.friendGroupsCommand.setLabel(this.displayName + "'s groups [" + profileData.groupCount + "]");
        }
        if (profileData.blipCount == 0) {
            this.friendProfileMenu.removeCommand(this.friendBlipsCommand);
            this.friendBlipsCommand = null;
            return;
        }
        this.friendBlipsCommand.setLabel(this.displayName + "'s blips [" + profileData.blipCount + "]");
    }
    
    private void ensureCounterItems() {
        if (this.friendFriendsCommand == null) {
            this.friendFriendsCommand = new TextButton("Friend's Friends", 8, 15);
        }
        if (this.friendGroupsCommand == null) {
            this.friendGroupsCommand = new TextButton("Friend's groups", 8, 14);
        }
        if (this.friendBlipsCommand == null) {
            this.friendBlipsCommand = new TextButton("Friend's blips", 8, 13);
        }
    }
    
    /**
     * Built once with add, back, home and view commands. showFriendList clears its rows each time.
     */
    private OptionList getFriendListForm() {
        if (this.friendsMenuList == null) {
            this.friendsMenuList = new OptionList();
            this.friendsMenuList.addCommand(this.addFriendCommand);
            this.friendsMenuList.addCommand(SharedCommands.backButton);
            this.friendsMenuList.addCommand(GridController.homeCommand);
            this.friendsMenuList.addCommand(this.viewProfileCommand);
            this.friendsMenuList.setListener(this);
            ((BaseCanvas)this.friendsMenuList).listener = this;
        }
        return this.friendsMenuList;
    }
    
    /**
     * Field 0 holds the entry count and field 1 the fields per entry, so entries start at 2 and
     * step by field 1. Counts 2 and 6 give n=12 and starts at 2 and 8. The name comes from the
     * local contacts or offset 4, and the status at offset 5 picks the icon.
     */
    private void showFriendList(final String[] array) {
        this.getFriendListForm().clear();
        this.friendsMenuList.setTitle(this.displayName + "'s friends");
        final int parseInt = Integer.parseInt(array[1].toString());
        final int n = Integer.parseInt(array[0]) * parseInt;
        if (n == 0) {
            AlertBox.showWithTitle("Warning", this.displayName + " has no friends", this.friendProfileMenu, 4);
            return;
        }
        final StringBuffer sb = new StringBuffer();
        for (this.loopIndex = 2; this.loopIndex < n; this.loopIndex += parseInt) {
            // entries containing '@' are skipped
            if (array[this.loopIndex].indexOf(64) == -1) {
                sb.delete(0, sb.length());
                String displayName;
                if ((displayName = this.app.chatManager.lookupDisplayName(array[this.loopIndex])) == null) {
                    displayName = array[this.loopIndex + 4];
                }
                sb.append(displayName);
                final int n2 = "available".equals(array[this.loopIndex + 5]) ? 13 : ("pending".equals(array[this.loopIndex + 5]) ? 15 : 12);
                this.friendsMenuList.addImageText(ImageUtil.getImage(n2), sb.toString(), array[this.loopIndex].toString(), false);
            }
        }
        // Labels the view command from the row selected after filling the list, then shows it.
        final String itemText = this.friendsMenuList.getItemText(this.friendsMenuList.getSelectedIndex());
        this.viewProfileCommand.setLabel("View " + TextUtil.split(itemText, "(")[0] + "'s profile");
        ScreenManager.getInstance().show(this, this.friendsMenuList);
    }
    
    /**
     * Receives alert and choice answers keyed by the id given when the alert was shown. Ids not
     * matched here fall through to the -3 relabel or to chatManager.handleKey.
     */
    public final void onSizeChanged(final int n, final int n2) {
        if (n == 5409) {
            if (n2 == 2000) {
                GridController.openOrFallback(this.ownProfileMenu, GridController.getSetting("WAP_SITE_URL"));
                return;
            }
            ScreenManager.getInstance().show(this, this.ownProfileMenu);
            return;
        }
        // After a status or mood success. A dual post shown from the own menu reloads the whole
        // profile, and then statusPosted is reset. Otherwise previousScreen decides between
        // reloading the own profile and returning.
        if (n == 8590) {
            if (this.statusPosted) {
                if (this.statusReturn == this.getOwnProfileMenu()) {
                    this.loadAvatar(null, this.app.locationSettings.username);
                }
                else {
                    ScreenManager.getInstance().show(GridController.getScreenOwner(this.statusReturn), this.statusReturn);
                }
                this.statusPosted = !this.statusPosted;
                return;
            }
            if (this.previousScreen == this.ownProfileMenu) {
                this.loadAvatar(null, this.app.locationSettings.username);
                return;
            }
            ScreenManager.getInstance().show(GridController.getScreenOwner(this.previousScreen), this.previousScreen);
            return;
        }
        // Answer 2000 marks the account as registered, so the next submit sends an update, and
        // reopens the Twitter form. Any other answer returns to statusReturn, reloading the
        // profile if that is the own menu.
        if (n == 5620) {
            if (n2 == 2000) {
                this.twitterRegistered = true;
                ScreenManager.getInstance().show(this, this.getTwitterForm(this.getStatusForm()));
                return;
            }
            if (this.statusReturn == this.getOwnProfileMenu()) {
                this.loadAvatar(null, this.app.locationSettings.username);
                return;
            }
            ScreenManager.getInstance().show(this, this.statusReturn);
            return;
        }
        if (n == 5416) {
            this.onAlertResult(n2, this.getOwnProfileMenu());
            return;
        }
        if (n == 5410) {
            this.handleRevealChoice("allowall", n2);
            return;
        }
        if (n == 5411) {
            this.handleRevealChoice("allownone", n2);
            return;
        }
        // -3 relabels the view command with the whole row text and repaints the list.
        if (n2 == -3) {
            if (this.friendsMenuList != null) {
                this.viewProfileCommand.setLabel("View " + this.friendsMenuList.getItemText(this.friendsMenuList.getSelectedIndex()) + "'s profile");
                this.friendsMenuList.repaint();
            }
        }
        else {
            this.app.chatManager.handleKey(n);
        }
    }
    
    /**
     * Answer 2000 saves "no" for autoLogin, removes the cancel command from the own menu and the
     * session settings, rebuilds the settings menu and confirms. Any other answer returns to the
     * given screen.
     */
    public final boolean onAlertResult(final int n, final Displayable displayable) {
        if (n == 2000) {
            GridController.memoryCache.save("no", "autoLogin");
            this.getOwnProfileMenu().removeCommand(this.cancelAutoLoginCommand);
            this.app.session.settingsGroup.removeItem(this.app.session.cancelAutoLoginCommand);
            this.app.persistentStorage.populateSettingsMenu();
            AlertBox.showWithTitle("Success", "Auto login has been cancelled", displayable, 6);
            return true;
        }
        ScreenManager.getInstance().show(GridController.getScreenOwner(this.previousScreen), displayable);
        return false;
    }
    
    /**
     * Built once. Its text comes from the UPDATE_PROFILE_IMAGE_MESSAGE setting.
     */
    private Form2 getEditPictureForm() {
        if (this.pictureForm == null) {
            this.goToWapCommand = new TextButton("Go to WAP", 2, 10);
            this.pictureForm = new Form2();
            this.pictureForm.setTitle("Edit picture");
            this.pictureForm.addCommand(this.goToWapCommand);
            this.pictureForm.addCommand(GridController.homeCommand);
            this.pictureForm.addCommand(SharedCommands.backButton);
            this.pictureForm.setListener(this);
            this.pictureForm.addItem(new TextBlock2(GridController.getSetting("UPDATE_PROFILE_IMAGE_MESSAGE").toString(), this.pictureForm.getWidth()));
            this.pictureForm.addLineBreak();
            ((BaseCanvas)this.pictureForm).listener = this;
        }
        return this.pictureForm;
    }
    
    /**
     * Built once with only the home command. showContacts clears the commands, and
     * populateContacts adds the rest each time it fills the list.
     */
    private OptionList getSelectContactsForm() {
        if (this.contactsPicker == null) {
            this.contactsPicker = new OptionList();
            this.contactsPicker.selectionMode = 1;
            this.contactsPicker.setTitle("Select contacts");
            this.contactsPicker.addCommand(GridController.homeCommand);
            this.contactsPicker.setListener(this);
            ((BaseCanvas)this.contactsPicker).listener = this;
        }
        return this.contactsPicker;
    }
    
    /**
     * A flag of "1" pre-checks the row. Each row shows the display name and keeps the username as
     * data, which the submit handler joins into the reveal lists.
     */
    private void populateContacts(final String[] array) {
        this.contactsPicker.addCommand(SharedCommands.backButton);
        this.contactsPicker.addCommand(this.contactsSubmitCommand);
        this.contactsPicker.addCommand(this.allowAllCommand);
        this.contactsPicker.addCommand(this.allowNoneCommand);
        // each contact takes three entries: user name, reveal flag, display name
        final boolean[] selection = new boolean[Integer.parseInt(array[0])];
        for (this.loopIndex = 0; this.loopIndex < selection.length; ++this.loopIndex) {
            this.contactsPicker.addImageText(null, array[this.loopIndex * 3 + 3], array[this.loopIndex * 3 + 1], false);
            selection[this.loopIndex] = array[this.loopIndex * 3 + 2].equals("1");
        }
        this.contactsPicker.setSelection(selection);
    }
    
    /**
     * Clears commands and rows first, so repeated visits do not stack them. Only id 5414 fills the
     * picker, and an empty result shows a warning instead of the list.
     */
    private void showContacts(final int n, final Displayable previousScreen, final DisplayCallback listener, final String[] array) {
        this.previousScreen = previousScreen;
        this.getSelectContactsForm().clearCommands();
        ((BaseCanvas)this.getSelectContactsForm()).listener = listener;
        this.contactsPicker.clear();
        if (n == 5414) {
            this.populateContacts(array);
        }
        if (this.contactsPicker.size() <= 0) {
            AlertBox.showWithTitle("Warning", "You don't have any friends yet", this.previousScreen, 4);
        }
        else {
            ScreenManager.getInstance().show(this, this.contactsPicker);
        }
        this.getSelectContactsForm().repaint();
    }
    
    /**
     * Answer 2000 sends allowall or allownone, and the 5413 reply confirms against previousScreen.
     * Any other answer reshows the picker.
     */
    private void handleRevealChoice(final String str, final int n) {
        if (n == 2000) {
            final StringBuffer sb = new StringBuffer(this.app.servletUrl);
            sb.append("modifyRevealLocation?pk_sUserName=").append(this.app.locationSettings.username).append("&type=").append(str);
            new NetworkTask(this, this.previousScreen, sb.toString(), 5413, 102).submit();
            StatusBar.showWait("Sending request...");
            return;
        }
        ScreenManager.getInstance().show(this, this.contactsPicker);
    }
    
    /**
     * A case-insensitive match against the three markers the server uses for a location it will
     * not show.
     */
    private static boolean isHiddenLocation(final String str) {
        if (!"unknown".equalsIgnoreCase(str) && !"Secret Location".equalsIgnoreCase(str) && !"NOT_REVEALED".equalsIgnoreCase(str)) {
            return false;
        }
        return true;
    }
    
    /**
     * Handles editor results for id 3020: 20 shows the own menu again, and 0 reloads the avatar
     * and details for the logged-in user.
     */
    public final void handle(final int n, final int n2, final Object o) {
        if (n == 3020) {
            if (n2 == 20) {
                ScreenManager.getInstance().show(this, this.getOwnProfileMenu());
                return;
            }
            if (n2 == 0) {
                this.loadAvatar(this.getOwnProfileMenu(), this.app.locationSettings.username);
            }
        }
    }
    
    /**
     * statusText is already form-encoded, and the networks value "twitter|user|pass~grid" is
     * encoded as a whole. The reply returns as 5610 against the status form.
     */
    private void sendStatusToTwitter() {
        final String str = this.app.servletUrl + "updateUserStatus?type=status" + "&pk_sUserName=" + this.app.locationSettings.username + "&bViewable=true" + "&sStatusMessage=" + this.statusText + "&networks=" + UrlEncoder.encode("twitter|" + this.twitterUser + "|" + this.twitterPass + "~grid");
        new NetworkTask(this, this.statusForm, str, 5610, 104).submit();
        StatusBar.showWait("Setting status message to twitter...");
    }
    
    /**
     * Each clear method drops the references that belong to one screen, so its lazy getter builds
     * it fresh on next use.
     */
    private void clearProfileForms() {
        this.friendProfileMenu = null;
        this.giftItem = null;
        this.giftButton = null;
    }
    
    private void clearFriendMenu() {
        this.friendsMenuList = null;
    }
    
    private void clearStatusForms() {
        this.statusForm = null;
        this.statusField = null;
        this.twitterCheckbox = null;
        this.okCommand = null;
        this.clearCommand = null;
        this.twitterSettingsCommand = null;
        this.twitterInfoCommand = null;
    }
    
    private void clearPictureForms() {
        this.pictureForm = null;
        this.goToWapCommand = null;
    }
    
    private void clearContactForm() {
        this.contactsPicker = null;
    }
    
    private void clearMoodForms() {
        this.moodList = null;
        this.moodSetCommand = null;
    }
    
    private void clearOwnMenu() {
        this.ownProfileMenu = null;
        this.editPictureCommand = null;
        this.editProfileCommand = null;
        this.setStatusCommand = null;
        this.setMoodCommand = null;
    }
    
    private void clearChatMenu() {
        this.chatMenu = null;
    }
    
    private void clearTwitterForms() {
        this.twitterForm = null;
        this.submitCommand = null;
        this.twitterInfoCommand = null;
        this.twitterUserField = null;
        this.twitterPassField = null;
    }
    
    /**
     * Matches the reported screen against each lazily built screen by identity and drops the
     * references of the first match.
     */
    public final void displayed(final Displayable displayable) {
        if (displayable == this.friendProfileMenu) {
            this.clearProfileForms();
            return;
        }
        if (displayable == this.friendsMenuList) {
            this.clearFriendMenu();
            return;
        }
        if (displayable == this.statusForm) {
            this.clearStatusForms();
            return;
        }
        if (displayable == this.pictureForm) {
            this.clearPictureForms();
            return;
        }
        if (displayable == this.contactsPicker) {
            this.clearContactForm();
            return;
        }
        if (displayable == this.moodList) {
            this.clearMoodForms();
            return;
        }
        if (displayable == this.ownProfileMenu) {
            this.clearOwnMenu();
            return;
        }
        if (displayable == this.chatMenu) {
            this.clearChatMenu();
            return;
        }
        if (displayable == this.twitterForm) {
            this.clearTwitterForms();
        }
    }
    
    /**
     * A press on the gift button opens the gift categories, with the friend profile menu as the
     * return screen.
     */
    public final void onItemChanged(final LayoutItem alignedItem) {
        if (alignedItem == this.giftButton) {
            AppServices.getInstance().store.showGiftCategories("Fetching gift category list...", this.friendProfileMenu);
        }
    }
}
