/*
 * Builds and runs the home dashboard screen, made of a header bubble and four stacked sections,
 * each pairing a RoundedRect background with an ItemFlow of content inside a CompositeItem.
 * getHomeScreen creates the screen lazily and fixes the column width and the wide/narrow choice,
 * which every build method reads, so buildHome calls it before building any section. Screen
 * callbacks rebuild the layout, and resuming starts an HTTP advert request whose reply onResponse
 * parses into buttons before rebuilding. Taps on the dashboard buttons are mapped onto the same
 * commands that onScreenChanged dispatches, so menu commands and buttons share one path.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DashboardController implements DisplayListener, ItemCallback, ResponseListener {

    public GridMidlet midlet;
    public BlinkPanel homeScreen;
    public CommandItem friendsCommand;
    /**
     * Half the medium font height, used as the unit for spacing, indents and corner arcs (font
     * height 16 gives 8).
     */
    public int padding;
    public boolean friendsLoaded;
    private CommandItem editProfileCommand = new CommandItem("Edit profile", 2, 12);
    /**
     * Set once by computeColumnWidth when the button column would take more than three fifths of
     * the screen; the sections then stack vertically instead of sitting side by side, and nothing
     * resets it to false.
     */
    private boolean wideLayout;
    /**
     * Screen width minus padding, recomputed on every getHomeScreen call and used as the text
     * width for the profile labels.
     */
    private int width;
    private CompositeItem homeGroup;
    private ItemFlow homeLayout;
    private RoundedRect homeBackground;
    public TextBlock nameLabel;
    public TextBlock statusLabel;
    public ImageItem avatarImage;
    private CompositeItem bottomGroup;
    private RoundedRect bottomBackground;
    private ItemFlow bottomLayout;
    private SoftButton viewMapItem;
    private ItemFlow profileLayout;
    private RoundedRect profileBackground;
    private CompositeItem profileGroup;
    private SoftButton changeStatusItem;
    private SoftButton changeMoodItem;
    private SoftButton editProfileItem;
    private ItemFlow avatarLayout;
    private RoundedRect buttonsBackground;
    private CompositeItem buttonsGroup;
    private ItemFlow menuLayout;
    private RoundedRect menuBackground;
    private CompositeItem menuGroup;
    private ItemFlow friendsLayout;
    private RoundedRect friendsBackground;
    private CompositeItem friendsGroup;
    private SoftButton myFriendsItem;
    private SoftButton onlineUsersItem;
    /**
     * Shared width of the menu and online-users buttons, floored at half the screen minus two
     * paddings.
     */
    public int columnWidth;
    private GradientBox separator;
    /**
     * Tags the advert request so onResponse can tell its reply apart from other responses that
     * reach this listener.
     */
    private int advertRequestId = 100;
    public String[] adTexts;
    public SoftButton[] adItems;
    /**
     * Number of valid entries in adTexts and adItems; it is written together with both arrays
     * under the object lock.
     */
    private int adCount = 0;

    public DashboardController(GridMidlet midlet) {
        new MenuEntry("Map", 20);
        new CommandItem("Find me on map", 8, 10);
        new CommandItem("Update my location", 8, 11);
        new CommandItem("Search location", 8, 13);
        friendsLoaded = false;
        viewMapItem = new SoftButton("View Map");
        changeStatusItem = new SoftButton("Change Status");
        changeMoodItem = new SoftButton("Change Mood");
        editProfileItem = new SoftButton("Edit My Profile");
        myFriendsItem = new SoftButton("My Friends (0)");
        onlineUsersItem = new SoftButton("Online Users");
        this.midlet = midlet;
        padding = MainCanvas.mediumFont.getHeight() / 2;
    }

    /**
     * On the first call this builds the full layout, and later calls only refresh the friends
     * count before the screen is shown.
     */
    public final void show() {
        updateHome();
        GridMidlet.display.setCurrent(getHomeScreen());
    }

    private void updateHome() {
        if (homeScreen == null) {
            buildHome();
        } else {
            refreshFriendsCount();
        }
    }

    /**
     * Clears the screen and re-adds every section in a fixed order, with newlines between them and
     * a final gap of two paddings. The friends label is refreshed last so the rebuilt button shows
     * the current count.
     */
    private synchronized void buildHome() {
        // Calling getHomeScreen rather than reading the field guarantees the screen exists and
        // width is current before the later lines use homeScreen directly.
        getHomeScreen().clear();
        buildDashboardHeader();
        getHomeScreen().addItem(buildProfileSection(midlet.userLocation.getUserId(), midlet.userLocation.resource));
        homeScreen.addNewline();
        homeScreen.addItem(buildStatusSection());
        homeScreen.addNewline();
        homeScreen.addItem(buildFriendsSection());
        homeScreen.addNewline();
        homeScreen.addItem(buildBottomSection());
        homeScreen.addNewline();
        homeScreen.addSpacing(2 * padding);
        homeScreen.addNewline();
        homeScreen.repaint();
        refreshFriendsCount();
    }

    public final BlinkPanel getHomeScreen() {
        if (homeScreen == null) {
            homeScreen = new BlinkPanel();
            // Must run before the friends command is created, because it decides wideLayout, which
            // picks the shorter or longer command label.
            computeColumnWidth();
            ((ListScreen) homeScreen).showStatus = true;
            homeScreen.setTitle("Home");
            if (wideLayout) {
                friendsCommand = new CommandItem("Friends", 2, 10);
            } else {
                friendsCommand = new CommandItem("My friends", 2, 10);
            }
            homeScreen.addCommand(midlet.loginManager.newsCommand);
            homeScreen.addCommand(midlet.loginManager.searchList);
            homeScreen.addCommand(midlet.loginManager.aboutCommand);
            homeScreen.addCommand(midlet.loginManager.exitCommand);
            homeScreen.addCommand(friendsCommand);
            // Alerts with no explicit target screen fall back to this screen.
            AlertScreen.fallbackScreen = homeScreen;
            homeScreen.setListener(this);
            ((BaseCanvas) homeScreen).listener = this;
        }
        width = homeScreen.getScreenWidth() - padding;
        return homeScreen;
    }

    private void buildDashboardHeader() {
        TextBlock textBlock = new TextBlock("DASHBOARD", homeScreen.getScreenWidth(), 100, MainCanvas.mediumBoldFont);
        textBlock.setColor(0xffffff);
        SpeechBubble speechBubble = new SpeechBubble(homeScreen.getScreenWidth(), textBlock, ImageCache.getImage(8), null, 101);
        homeScreen.addItem(speechBubble);
        homeScreen.addNewline();
    }

    /**
     * name may be null, in which case no name line is added, but status must not be null because
     * equalsIgnoreCase is called on it.
     */
    private CompositeItem buildProfileSection(String name, String status) {
        homeLayout = new ItemFlow(homeScreen);
        homeGroup = new CompositeItem();
        homeBackground = new RoundedRect();
        if (name != null) {
            nameLabel = new TextBlock(name, width, 100, MainCanvas.mediumBoldFont);
            nameLabel.setColor(0xffffff);
        }
        Image icon = GridMidlet.getTracker().getIcon(status);
        String text1;
        // The value NM produces no mood text, so the label holds only the user name and a trailing
        // space; any other value becomes, for example, "feeling " followed by the capitalized
        // words.
        if (status.equalsIgnoreCase("NM")) {
            text1 = "";
        } else {
            text1 = "feeling " + StringUtil.capitalizeWords(status);
        }
        String s2 = midlet.userLocation.userName + " " + text1;
        int i = 0;
        if (icon != null) {
            i = icon.getWidth() + padding;
        }
        if (wideLayout) {
            statusLabel = new TextBlock(s2, width, 100, MainCanvas.mediumFont);
        } else {
            // In the narrow layout the icon sits on the same line as the label, so the label gives
            // up the icon width plus one padding; with width 232, a 24 px icon and padding 8, the
            // label gets 200 px.
            statusLabel = new TextBlock(s2, width - i, 100, MainCanvas.mediumFont);
        }
        statusLabel.setColor(0xffffff);
        homeLayout.addSpace(padding);
        if (name != null) {
            homeLayout.addIndent(padding / 2);
            homeLayout.addItem(nameLabel);
            homeLayout.addNewline();
        }
        if (icon != null) {
            avatarImage = new ImageItem(icon, icon.getWidth() + padding / 2, 101);
            homeLayout.addItem(avatarImage);
            if (wideLayout) {
                homeLayout.addNewline();
            }
        }
        homeLayout.addIndent(padding / 2);
        homeLayout.addItem(statusLabel);
        homeLayout.addNewline();
        homeLayout.addSpace(padding);
        homeLayout.addNewline();
        // The background height is copied only after all content has been added, so it matches the
        // finished layout.
        homeBackground.height = homeLayout.height;
        homeBackground.width = homeScreen.getScreenWidth();
        // These corner flags are the reverse of those used by the bottom section.
        homeBackground.setSquareCorners(true, true, false, false);
        homeBackground.color = 0x3d5c6e;
        homeBackground.setArc(padding * 2, padding * 2);
        homeGroup.setFirst(homeBackground);
        homeGroup.setSecond(homeLayout);
        return homeGroup;
    }

    private CompositeItem buildBottomSection() {
        bottomLayout = new ItemFlow(homeScreen);
        bottomGroup = new CompositeItem();
        // The height given here is replaced below by the layout height.
        bottomBackground = new RoundedRect(homeScreen.getScreenWidth(), homeScreen.getScreenHeight(), Colors.scrollColor);
        bottomLayout.width = homeScreen.getScreenWidth();
        viewMapItem.width = bottomLayout.width - 4 * padding;
        viewMapItem.state = 1002;
        bottomLayout.addSpace(padding);
        bottomLayout.addNewline();
        bottomLayout.addSpace(padding);
        bottomLayout.addNewline();
        bottomLayout.addSpace(padding);
        // The height comes from the three padding gaps added above.
        bottomBackground.height = bottomLayout.height;
        bottomBackground.width = homeScreen.getScreenWidth();
        bottomBackground.setSquareCorners(false, false, true, true);
        bottomBackground.color = 0xffffff;
        bottomBackground.setArc(padding * 2, padding * 2);
        bottomGroup.setFirst(bottomBackground);
        bottomGroup.setSecond(bottomLayout);
        return bottomGroup;
    }

    private CompositeItem buildStatusSection() {
        profileLayout = new ItemFlow(homeScreen);
        profileGroup = new CompositeItem();
        profileBackground = new RoundedRect();
        profileLayout.addItem(buildAvatarSection());
        // A newline stacks the menu under the avatar in the wide layout; otherwise the two columns
        // share one row.
        if (wideLayout) {
            profileLayout.addNewline();
        }
        profileLayout.addItem(buildMenuSection());
        profileBackground.height = profileLayout.height;
        profileBackground.width = homeScreen.getScreenWidth();
        profileBackground.color = 0x3d5c6e;
        profileGroup.setFirst(profileBackground);
        profileGroup.setSecond(profileLayout);
        return profileGroup;
    }

    private CompositeItem buildAvatarSection() {
        buttonsGroup = new CompositeItem();
        buttonsBackground = new RoundedRect();
        avatarLayout = new ItemFlow(homeScreen);
        if (!wideLayout) {
            // In the narrow layout the avatar is centred vertically against the menu column by
            // adding half the height difference on top; a 120 px menu and an 80 px avatar give a
            // 20 px gap. buildMenuSection is cached, so these calls return the same group that
            // buildStatusSection adds next.
            if (midlet.userLocation.avatar.getHeight() < buildMenuSection().height) {
                avatarLayout.addSpace((buildMenuSection().height - midlet.userLocation.avatar.getHeight()) / 2);
            }
            // When the menu column needs more than half the screen, the avatar takes whatever is
            // left. With screen 240, padding 8 and columnWidth 120, 128 is more than 120, so the
            // avatar gets 240 - 120 - 8 = 112 and the menu gets 128, together filling the row.
            if (columnWidth + padding > homeScreen.getScreenWidth() / 2) {
                avatarLayout.addItem(new ImageItem(midlet.userLocation.avatar, homeScreen.getScreenWidth() - columnWidth - padding, 102, true));
            } else {
                avatarLayout.addItem(new ImageItem(midlet.userLocation.avatar, homeScreen.getScreenWidth() / 2, 102, true));
            }
            buttonsBackground.height = avatarLayout.height;
        } else {
            avatarLayout.addItem(new ImageItem(midlet.userLocation.avatar, homeScreen.getScreenWidth(), 102, true));
            buttonsBackground.height = avatarLayout.height;
        }
        if (!wideLayout) {
            if (columnWidth + padding > homeScreen.getScreenWidth() / 2) {
                buttonsBackground.width = homeScreen.getScreenWidth() - columnWidth - padding;
            } else {
                buttonsBackground.width = homeScreen.getScreenWidth() / 2;
            }
        } else {
            buttonsBackground.width = homeScreen.getScreenWidth();
        }
        buttonsBackground.color = 0x3d5c6e;
        buttonsGroup.setFirst(buttonsBackground);
        buttonsGroup.setSecond(avatarLayout);
        return buttonsGroup;
    }

    private CompositeItem buildMenuSection() {
        // Built only on the first call; later calls, including rebuilds, return the same group
        // unchanged, so its widths stay those computed at first build.
        if (menuGroup == null) {
            menuGroup = new CompositeItem();
            menuBackground = new RoundedRect();
            menuLayout = new ItemFlow(homeScreen);
            menuLayout.clear();
            if (wideLayout) {
                menuBackground.width = homeScreen.getScreenWidth();
            } else if (columnWidth + padding > homeScreen.getScreenWidth() / 2) {
                menuBackground.width = columnWidth + padding;
            } else {
                menuBackground.width = homeScreen.getScreenWidth() / 2;
            }
            menuLayout.addSpace(padding);
            menuLayout.addNewline();
            // When the column is exactly columnWidth plus padding, a half-padding indent leaves
            // half a padding on each side of the button; otherwise the button is centred, for
            // example (120 - 104) / 2 = 8.
            if (columnWidth + padding > homeScreen.getScreenWidth() / 2 && !wideLayout) {
                menuLayout.addIndent(padding / 2);
            } else {
                menuLayout.addIndent((menuBackground.width - changeStatusItem.width) / 2);
            }
            menuLayout.addItem(changeStatusItem);
            menuLayout.addNewline();
            menuLayout.addSpace(padding);
            menuLayout.addNewline();
            if (columnWidth + padding > homeScreen.getScreenWidth() / 2 && !wideLayout) {
                menuLayout.addIndent(padding / 2);
            } else {
                menuLayout.addIndent((menuBackground.width - changeMoodItem.width) / 2);
            }
            menuLayout.addItem(changeMoodItem);
            menuLayout.addNewline();
            menuLayout.addSpace(padding);
            menuLayout.addNewline();
            if (columnWidth + padding > homeScreen.getScreenWidth() / 2 && !wideLayout) {
                menuLayout.addIndent(padding / 2);
            } else {
                menuLayout.addIndent((menuBackground.width - editProfileItem.width) / 2);
            }
            menuLayout.addItem(editProfileItem);
            menuLayout.addNewline();
            menuLayout.addSpace(padding);
            menuBackground.height = menuLayout.height;
            menuBackground.color = 0x3d5c6e;
            menuGroup.setFirst(menuBackground);
            menuGroup.setSecond(menuLayout);
        }
        return menuGroup;
    }

    /**
     * The group, background and layout objects are reused, but the layout is cleared and refilled
     * on every call, so the button widths and the friends count are laid out again on each
     * rebuild.
     */
    private CompositeItem buildFriendsSection() {
        if (friendsGroup == null) {
            friendsGroup = new CompositeItem();
        }
        if (friendsBackground == null) {
            friendsBackground = new RoundedRect();
        }
        if (friendsLayout == null) {
            friendsLayout = new ItemFlow(homeScreen);
        }
        friendsBackground.width = homeScreen.getScreenWidth();
        friendsLayout.clear();
        // The separator thickness is a quarter padding with a minimum of 2 px, so padding 8 gives
        // 2 and padding 12 gives 3.
        separator = new GradientBox(friendsBackground.width, Math.max(padding / 4, 2), padding / 2, 0, friendsBackground.width - padding, Math.max(padding / 4, 2), 2);
        separator.state = 1003;
        // In the narrow layout one separator item is placed before, between and after the two
        // buttons; the wide layout has no separators.
        if (!wideLayout) {
            friendsLayout.addSpace(padding);
            friendsLayout.addNewline();
            friendsLayout.addItem(separator);
            friendsLayout.addNewline();
            friendsLayout.addSpace(padding);
        } else {
            // In the wide layout the friends button is sized to fit its text, but never narrower
            // than the column.
            myFriendsItem.width = Math.max(columnWidth, myFriendsItem.getWidthNeeded());
        }
        friendsLayout.addNewline();
        // In the narrow layout myFriendsItem is screen width minus two paddings, so this indent
        // works out to exactly one padding, which matches the indent given to the online-users
        // button below.
        friendsLayout.addIndent((friendsBackground.width - myFriendsItem.width) / 2);
        friendsLayout.addItem(myFriendsItem);
        friendsLayout.addNewline();
        friendsLayout.addSpace(padding);
        friendsLayout.addNewline();
        if (!wideLayout) {
            friendsLayout.addItem(separator);
            friendsLayout.addNewline();
            friendsLayout.addSpace(padding);
            friendsLayout.addNewline();
        }
        if (wideLayout) {
            friendsLayout.addNewline();
            friendsLayout.addIndent((friendsBackground.width - onlineUsersItem.width) / 2);
        } else {
            onlineUsersItem.width = myFriendsItem.width;
            friendsLayout.addIndent(padding);
        }
        friendsLayout.addItem(onlineUsersItem);
        friendsLayout.addNewline();
        friendsLayout.addSpace(padding);
        friendsLayout.addNewline();
        if (!wideLayout) {
            friendsLayout.addItem(separator);
            friendsLayout.addNewline();
            friendsLayout.addSpace(padding);
            friendsLayout.addNewline();
        }
        friendsBackground.height = friendsLayout.height;
        friendsBackground.width = homeScreen.getScreenWidth();
        friendsBackground.color = 0x3d5c6e;
        friendsGroup.setFirst(friendsBackground);
        friendsGroup.setSecond(friendsLayout);
        return friendsGroup;
    }

    /**
     * Runs once, when the screen is first created. The starting value is the larger of the current
     * widths of two buttons, raised to at least half the screen minus two paddings; with screen
     * 240 and padding 8 that floor is 104.
     */
    private void computeColumnWidth() {
        columnWidth = Math.max(editProfileItem.width, onlineUsersItem.width);
        if (columnWidth < homeScreen.getScreenWidth() / 2 - 2 * padding) {
            columnWidth = homeScreen.getScreenWidth() / 2 - 2 * padding;
        }
        changeMoodItem.width = columnWidth;
        changeMoodItem.state = 1003;
        changeStatusItem.width = columnWidth;
        changeStatusItem.state = 1003;
        editProfileItem.width = columnWidth;
        editProfileItem.state = 1003;
        myFriendsItem.width = homeScreen.getScreenWidth() - 2 * padding;
        myFriendsItem.state = 1003;
        onlineUsersItem.width = columnWidth;
        onlineUsersItem.state = 1003;
        // With a 240 px screen the limit is 144, so a column width of 140 plus padding 8 (148)
        // switches to the wide layout.
        if (columnWidth + padding > homeScreen.getScreenWidth() * 3 / 5) {
            wideLayout = true;
        }
    }

    /**
     * Does nothing before the screen exists. In the narrow layout the button keeps its previous
     * width, while in the wide layout the width is recalculated to fit the new text, but never
     * below columnWidth.
     */
    public final synchronized void refreshFriendsCount() {
        if (homeScreen != null) {
            int i = myFriendsItem.width;
            myFriendsItem.setText("My Friends (" + midlet.networkManager.count(true) + ")");
            if (wideLayout) {
                i = Math.max(columnWidth, myFriendsItem.getWidthNeeded());
            }
            myFriendsItem.width = i;
            homeScreen.repaint();
        }
    }

    /**
     * Showing and hiding both trigger a full rebuild, but only once the screen has been created.
     */
    public final synchronized void onShow() {
        rebuildHome();
    }

    public final synchronized void onHide() {
        rebuildHome();
    }

    /**
     * Each resume sends a new advert request, with the home screen as the displayable for the
     * response.
     */
    public final synchronized void onResume() {
        loadAdverts(homeScreen);
    }

    private synchronized void rebuildHome() {
        if (homeScreen != null) {
            buildHome();
        }
    }

    public final void onScreenChanged(CommandItem commandItem, Displayable displayable) {
        // Commands from any other displayable are ignored.
        if (displayable == homeScreen) {
            if (commandItem == midlet.loginManager.exitCommand) {
                midlet.loginManager.getClass();
                // Asks for confirmation under event id 10004; the answer comes back through
                // onEvent.
                AlertScreen.showChoice(this, "Exit", "Are you sure you want to leave The Grid?", 10004, 4);
                return;
            }
            if (commandItem == friendsCommand) {
                // When the splash has loaded but is not yet showing, it is shown first and its
                // timer started, and the friends menu is not opened on this tap.
                if (!midlet.showingSplash && midlet.splashLoaded) {
                    midlet.showingSplash = true;
                    GridMidlet.display.setCurrent(midlet.getSplashScreen());
                    midlet.startSplashTimer();
                    return;
                }
                if (friendsLoaded) {
                    GridMidlet.display.setCurrent(midlet.loginManager.getFriendsMenu());
                    return;
                }
                AlertScreen.showAlert("Friends are not loaded yet, please wait for a while and try again", displayable, 6);
                return;
            }
            if (commandItem == midlet.loginManager.newsCommand) {
                midlet.getContactList().contacts.show(displayable);
                return;
            }
            if (commandItem == midlet.loginManager.setStatusCommand) {
                midlet.presenceManager.showOnlineStatus(displayable);
                return;
            }
            if (commandItem == midlet.loginManager.onlineUsersCommand) {
                ((BaseCanvas) midlet.loginManager.getGridMenu()).previousDisplay = displayable;
                // Requests one page of online users, from offset to offset + pageSize - 1; offset
                // 0 with pageSize 10 asks for entries 0 to 9.
                midlet.networkManager.friendsService.load(midlet.networkManager.offset, midlet.networkManager.offset + midlet.networkManager.pageSize - 1, "online", homeScreen);
                return;
            }
            if (commandItem == editProfileCommand) {
                midlet.presenceManager.showProfile(midlet.userLocation.userId, midlet.userLocation.userName, displayable);
                return;
            }
            // The remaining commands go to the login manager's handlers in order, and each stops
            // the chain once it handles the command. While FriendsController2 reports hidden, the
            // about and main handlers are skipped.
            if (midlet.loginManager.handleMenuCommand(commandItem, displayable)) {
                return;
            }
            if (FriendsController2.isHidden()) {
                return;
            }
            if (midlet.loginManager.handleAboutCommand(commandItem, displayable)) {
                return;
            }
            midlet.loginManager.handleMainCommand(commandItem, displayable);
        }
    }

    public final void onEvent(int i, int j) {
        midlet.loginManager.getClass();
        // Only the exit confirmation raised in onScreenChanged is handled: 2000 ends the app and
        // 2001 shows the home screen again.
        if (i == 10004) {
            if (j == 2000) {
                midlet.exitApp();
            } else if (j == 2001) {
                show();
            }
        }
    }

    public final void onItemChanged(LayoutItem layoutItem) {
        // Each dashboard button reuses the command path of the matching menu command. Change Mood
        // is the one exception: it goes straight to the login manager, without passing through
        // onScreenChanged.
        if (layoutItem == changeStatusItem) {
            onScreenChanged(midlet.loginManager.setStatusCommand, homeScreen);
            return;
        }
        if (layoutItem == changeMoodItem) {
            midlet.loginManager.handleMainCommand(midlet.loginManager.changeMood, homeScreen);
            return;
        }
        if (layoutItem == editProfileItem) {
            onScreenChanged(editProfileCommand, homeScreen);
            return;
        }
        if (layoutItem == myFriendsItem) {
            onScreenChanged(friendsCommand, homeScreen);
            return;
        }
        if (layoutItem == onlineUsersItem) {
            onScreenChanged(midlet.loginManager.onlineUsersCommand, homeScreen);
            return;
        }
        SoftButton[] items;
        int n;
        // The array and count are read together under the lock, so a reply that replaces them
        // midway cannot pair a new count with an old, shorter array. The loop then runs without
        // holding the lock.
        synchronized (this) {
            items = adItems;
            n = adCount;
        }
        for (int i = 0; i < n; i++) {
            if (layoutItem == items[i]) {
                GridMidlet.openInBrowser(homeScreen, items[i].url);
                return;
            }
        }
    }

    private synchronized void loadAdverts(Displayable displayable) {
        // The request URL is the configured base plus the user's latitude and longitude, user id
        // and platform name as query parameters.
        String url = GridMidlet.getSetting("MARBIL_TEXT_ADVERT").concat("&location=sp{").concat(Double.toString(midlet.userLocation.latitude)).concat(",").concat(Double.toString(midlet.userLocation.longitude)).concat("}&clientRef=").concat(midlet.userLocation.userId).concat("&clientUserAgent=").concat(PlatformCheck.getPlatform());
        HttpRequest httpRequest = new HttpRequest(this, displayable, url, advertRequestId, 102);
        // Caching is turned off so that each resume fetches fresh adverts.
        httpRequest.cached = false;
        httpRequest.send();
    }

    public final void onResponse(Displayable displayable, byte[] data, int requestId, int flags) {
        String str = new String(data);
        // The reply is a list of fields separated by "|": field 0 is the advert count, field 1 the
        // stride between adverts, and advert i has its text at 2 + i*stride and its URL at 3 +
        // i*stride.
        String[] strings = StringUtil.split(str, "|");
        if (requestId == advertRequestId && str.length() > 0 && Character.isDigit(str.charAt(0)) && strings.length > 1) {
            int count;
            int j;
            try {
                count = Integer.parseInt(strings[0]);
                j = Integer.parseInt(strings[1]);
            } catch (NumberFormatException ex) {
                return;
            }
            // Rejects negative values, and rejects any count whose last URL index would fall
            // beyond the fields. The index is computed in long so that a large count or stride
            // cannot overflow. For "2|2|A|u1|B|u2", 6 fields, the last index is 3 + 1*2 = 5, which
            // is accepted, giving adverts A→u1 and B→u2. A count of 0 clears the adverts.
            if (count < 0 || j < 0 || (count > 0 && 3L + (long) (count - 1) * j >= strings.length)) {
                return;
            }
            synchronized (this) {
                adCount = count;
                adTexts = new String[adCount];
                adItems = new SoftButton[adCount];
                for (int i = 0; i < adCount; i++) {
                    adTexts[i] = strings[2 + i * j];
                    adItems[i] = new SoftButton("More info");
                    adItems[i].url = strings[3 + i * j];
                }
            }
            rebuildHome();
        }
    }
}
