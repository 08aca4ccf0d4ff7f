/*
 * Keeps two in-memory lists of server notifications, news (newsList) and requests that need an
 * answer (requestList), both newest first, and turns them into list and detail screens.
 * addNotifications and addRequests parse the server's token arrays into NewsItem objects, update
 * roster contacts for location, nick, status and mood events, and record per-type counts in
 * typeCounts and the list last fed in NotificationsController.lastCode. refreshScreens and
 * buildRequestScreen draw the lists; handleNewsCommand, handleRequestCommand and onCommand open
 * detail views, remove items and send accept, reject or clear-all requests, whose replies arrive
 * in onResponse. The static NotificationsController.pendingCommand (1001 for news, 1005 for
 * requests) decides which list removals, clears and back-navigation act on, so the show methods
 * must set it before any command runs. Detail views also leave userName and groupName behind for
 * sendResponse to read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class RequestManager implements ResponseListener, ScreenHost {

    /**
     * Display names for notification types, kept in step with knownTypes: both arrays have 17
     * entries, so a position returned by indexOfType can also index this array.
     */
    public static String[] typeLabels = { "Contact invitations", "Contact blips", "Group blip upload", "Track blips", "Member joined your group",
        "Forwarded blips", "Location alert", "Pending group request", "Group invitations", "Offline messages",
        "Conference invitations", "Unread messages", "Nick changed", "Status changed", "Mood changed", "Recieve gift", "Global notification" };

    /**
     * Working item shared by addNotifications, appendUserNames, sendClearAll and onCommand; after
     * any of them it holds whichever item that method touched last.
     */
    private NewsItem currentItem;
    private GridController app;
    /**
     * URL built by sendResponse or sendClearAll just before it is submitted; it is rebuilt from
     * the servlet URL on each use.
     */
    private String requestUrl = "";
    public String blipName = "";
    public String blipGroup = "";
    /**
     * Id of the item last shown in a detail view or rejected from the request list; sendResponse
     * reads it as pk_sUserName.
     */
    public String userName = "";
    /**
     * Set by showMessageDetail from the item's note field.
     */
    public String senderName = "";
    /**
     * Set by showItemDetail and showInviteDetail from the item's price field.
     */
    public String groupName = "";
    /**
     * Instance-level code set to 5005 by the join-request detail view and 5004 by the group-invite
     * view; unrelated to the static NotificationsController.pendingCommand that selects a list.
     */
    public int pendingCommand = -1;
    /**
     * Location text parsed from the last type-5 notification; the same value is written to the
     * contact and decides whether a news item is added.
     */
    private String locationName = "";
    /**
     * Both lists grow by insertion at index 0, so index 0 is the newest item and screen row
     * positions match list positions.
     */
    public Vector newsList;
    public Vector requestList;
    /**
     * Parallel to knownTypes: typeCounts[indexOfType(t)] counts request-list items of type t, plus
     * the news types counted on arrival; news removals leave it unchanged.
     */
    public int[] typeCounts;
    public NotificationsController screens;
    /**
     * True when the last batch handled by addNotifications or addRequests contained an item whose
     * type has its selective alert enabled.
     */
    public boolean hasAlert = true;
    /**
     * Type of the request the user has selected; onCommand and removeAndShow use it to pick the
     * reject action and the count to decrement.
     */
    public int currentType;
    /**
     * Every type code this class accepts; a code's position here is its index into typeCounts and
     * typeLabels, so 9 maps to 0 and 100 to 16.
     */
    private int[] knownTypes = { 9, 3, 0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 23, 100 };
    /**
     * Accept/deny chooser added to the details screen for group join requests and group
     * invitations; rebuilt each time one of those is shown.
     */
    public SelectableList confirmAlert;

    /**
     * Linear search of knownTypes returning the first matching position, or -1 for an unknown
     * code; for example 23 returns 15. Callers that index typeCounts with the result rely on the
     * code being known.
     */
    public int indexOfType(int type) {
        int index = -1;
        for (int a = 0; a < knownTypes.length; a += 1) {
            if (type == knownTypes[a]) {
                index = a;
                break;
            }
        }
        return index;
    }

    /**
     * Parses a batch of notifications and returns how many items were added to either list; a
     * replaced type-5 entry is not counted. tokens[1] holds the count, which is reparsed on each
     * pass; item a occupies tokens[2 + 7a] to tokens[8 + 7a], the first being its type. For a = 1,
     * location is 7, the type is read from tokens[9] and the six fields from tokens[10] to
     * tokens[15]. Items with an unknown type are skipped without effect.
     */
    public int addNotifications(String[] tokens) {
        int newsAdded = 0;

        int index = 0;
        hasAlert = true;

        int location;
        // each notification takes seven tokens, starting at index 2
        for (int a = 0; a < Integer.parseInt(tokens[1]); a++) {

            // Offset of this item's block; the type-5 branch later reuses location for list
            // indexes, which is harmless because it is recomputed at the top of each pass.
            location = 7 * a;
            // hasAlert is cleared before the first item and set again whenever an item's type has
            // its alert enabled. After the loop it is true if any notification's type has its
            // alert enabled; with a count of zero it keeps the true set above.
            hasAlert = a > 0 && hasAlert;

            // The type is parsed once here and again for the NewsItem constructor, so a
            // non-numeric type throws NumberFormatException out of the whole batch.
            index = indexOfType(Integer.parseInt(tokens[2 + location]));

            if (index != -1) {

                if (NotificationsController.isSelectiveAlertEnabled(index)) {
                    hasAlert = true;
                }

                // The seven tokens of the block are passed to NewsItem in order.
                currentItem = new NewsItem(Integer.parseInt(tokens[2 + location]), tokens[3 + location], tokens[4 + location], tokens[5 + location],
                        tokens[6 + location], tokens[7 + location], tokens[8 + location]);

                // Type 5: a contact's location changed. The roster is updated first; a news entry
                // follows only for a named location.
                if (currentItem.id == 5) {
                    // The chat screen's user layer is refreshed only while it is the displayed
                    // screen.
                    if (app.getDisplay().getCurrent() == app.getChatScreen()) {
                        app.getChatScreen().refreshUserLayer();
                    }
                    // Together with the next line this drops the first two comma-separated fields
                    // of price, so "a,b,rest" becomes "b,rest" and then "rest"; with no comma,
                    // indexOf returns -1 and substring(0) leaves the text unchanged.
                    currentItem.price = currentItem.price.substring(currentItem.price.indexOf(",") + 1);
                    currentItem.price = currentItem.price.substring(currentItem.price.indexOf(",") + 1);

                    // The matching roster entry is looked up with flag 1; -1 means no such friend,
                    // and then neither the contact nor the news list changes.
                    location = app.chatManager.findFriendIndex(currentItem.name, 1);

                    locationName = app.chatManager.parseStatus(currentItem.price);

                    if (location != -1) {
                        Contact2 contact = (Contact2) app.chatManager.friends.elementAt(location);
                        // Contacts whose kind is 15 are left alone; any other kind is switched to
                        // 13 after its location is set.
                        if (contact.kind != 15) {
                            contact.setLocation(locationName, app.session.friendsList.getWidth());
                            contact.kind = 13;
                            app.homeNavigator.reset();

                            // The updated contact is written back at the same index before the
                            // roster is re-sorted, then the list is repainted.
                            app.chatManager.friends.setElementAt(contact, location);
                            app.tabsScreen.sortRoster();
                            app.session.friendsList.repaint();

                            // "unknown" and "Secret Location" (either case) update the contact
                            // only and produce no news item.
                            if (!locationName.equalsIgnoreCase("unknown") && !locationName.equalsIgnoreCase("Secret Location")) {
                                // At most one type-5 news item per contact name: a new one is
                                // inserted and counted, while an existing one is overwritten in
                                // place and the news screen is rebuilt and repainted without
                                // changing counts.
                                location = findNewsIndex(currentItem);
                                if (location == -1) {
                                    newsList.insertElementAt(currentItem, 0);
                                    typeCounts[indexOfType(5)] += 1;
                                    newsAdded += 1;
                                    // lastCode records which list the batch fed last, so
                                    // showNextScreen opens the news list when a news item came
                                    // last.
                                    NotificationsController.lastCode = 1001;
                                } else {
                                    // The replacement keeps its list position, so the count and
                                    // newsAdded are left as they are.
                                    newsList.setElementAt(currentItem, location);
                                    refreshScreens();
                                    screens.newsScreen.repaint();
                                }
                            }
                        }
                    }
                } else if (currentItem.id == 9) {

                    // Type 9 goes to the request list unless a type-9 request from the same name
                    // (case-insensitive) is already there; a duplicate is dropped silently.
                    int requestIndex = findRequestIndex(currentItem);
                    if (requestIndex == -1) {
                        newsAdded += 1;
                        requestList.insertElementAt(currentItem, 0);
                        typeCounts[indexOfType(9)] += 1;
                        NotificationsController.lastCode = 1005;
                    }
                } else if (currentItem.id == 12) {

                    // price is comma separated and its first field is compared with the contact's
                    // current display name; note carries the new nick.
                    String[] paras = TextUtil.split(currentItem.price, ",");

                    String realName = paras[0];
                    String fakeName = null;
                    String newName = currentItem.note;

                    fakeName = app.chatManager.lookupDisplayName(currentItem.name);

                    // The contact is renamed only when the name it currently shows equals the old
                    // nick given in the notification; otherwise only the news item is added.
                    if (fakeName != null && fakeName.equals(realName)) {
                        location = app.chatManager.findFriendIndex(currentItem.name, 1);
                        if (location != -1) {
                            Contact2 contact = (Contact2) app.chatManager.friends.elementAt(location);
                            contact.setDisplayName(newName, app.session.friendsList.getWidth());

                            // The chat screen getter is called before chatTabs is read; its return
                            // value is not used here.
                            app.getContactCache().state.getChatScreen();

                            // If the contact has an open chat tab (found by jid), that tab's label
                            // is changed to the new nick too.
                            if (app.getContactCache().state.chatTabs.indexOf(contact.getJid()) != -1) {
                                app.getContactCache().state.chatTabs.setLabel(newName, app.getContactCache().state.chatTabs.indexOf(contact.getJid()));
                            }
                            app.getContactCache().state.getChatScreen().repaint();
                            app.session.friendsList.repaint();
                        }
                    }

                    // Nick-change news is always added, even when no roster contact matched.
                    newsAdded += 1;
                    newsList.insertElementAt(currentItem, 0);
                    typeCounts[indexOfType(12)] += 1;
                    NotificationsController.lastCode = 1001;
                } else if (currentItem.id == 13) {

                    Contact2 contact;

                    location = app.chatManager.findFriendIndex(currentItem.name, 1);

                    if (location != -1) {

                        contact = (Contact2) app.chatManager.friends.elementAt(location);

                        // dif is the width of the icon for the contact's current status message,
                        // counted only when that message is non-empty and not "NM".
                        int dif = 0;
                        if (contact.statusMessage != null) {
                            if (!contact.statusMessage.equals("") && !contact.statusMessage.equals("NM")) {
                                dif = GridController.getBootstrap().imageFor(contact.statusMessage).getWidth();
                            }
                        }
                        // Available width for the label is the roster width minus the icon, 3
                        // pixels, the font margin and image 12; with width 240, icon 16, margin 4
                        // and image width 10 that is 240 - 16 - 3 - 4 - 10 = 207.
                        contact.setStatusLabel(currentItem.price, (app.session.friendsList.getWidth() - dif - 3 - Fonts.margin - ImageUtil.getImage(12).getWidth()));
                        app.session.friendsList.repaint();
                    }

                    // The roster is updated even for a blank message, but only a message with
                    // non-space text becomes a news item.
                    if (!currentItem.price.trim().equals("")) {
                        newsAdded += 1;
                        newsList.insertElementAt(currentItem, 0);
                        typeCounts[indexOfType(13)] += 1;
                        NotificationsController.lastCode = 1001;
                    }

                } else if (currentItem.id == 14) {

                    // Mood change: the friend's status is updated by name before the same
                    // blank-text check as type 13.
                    app.chatManager.updateFriendStatus(currentItem.name, currentItem.price);

                    if (!currentItem.price.trim().equals("")) {
                        newsAdded += 1;
                        newsList.insertElementAt(currentItem, 0);
                        typeCounts[indexOfType(14)] += 1;
                        NotificationsController.lastCode = 1001;
                    }

                } else {

                    // For blip types 3, 0, 1 and 4 the media code in price is turned into a word,
                    // matched case-insensitively; any other value is kept as it came.
                    if (currentItem.id == 3 || currentItem.id == 0 || currentItem.id == 1 || currentItem.id == 4) {

                        if (currentItem.price.equalsIgnoreCase("type-1")) {
                            currentItem.price = "video";
                        } else if (currentItem.price.equalsIgnoreCase("type-2")) {
                            currentItem.price = "image";
                        } else if (currentItem.price.equalsIgnoreCase("type-3")) {
                            currentItem.price = "text";
                        }
                    }

                    // Types 10, 8, 6 and 7 need an answer, so they go to the request list; every
                    // other known type reaching this branch becomes news.
                    if (currentItem.id == 10 || currentItem.id == 8 || currentItem.id == 6 || currentItem.id == 7) {

                        if (currentItem.id == 6 || currentItem.id == 7) {

                            // Group requests (6) and invitations (7) are dropped when an item with
                            // the same name and group is already listed; continue skips counting
                            // and lastCode.
                            int requestIndex = findRequestIndex(currentItem);

                            if (requestIndex != -1) {

                                continue;
                            }
                        }
                        // Requests of types 8 and 10 are never checked for duplicates and are
                        // always added.
                        newsAdded += 1;
                        requestList.insertElementAt(currentItem, 0);
                        typeCounts[indexOfType(currentItem.id)] += 1;
                        NotificationsController.lastCode = 1005;
                    } else {
                        newsAdded += 1;
                        newsList.insertElementAt(currentItem, 0);
                        typeCounts[indexOfType(currentItem.id)] += 1;
                        NotificationsController.lastCode = 1001;
                    }

                    if (currentItem.id == 23) {
                        // Gift notifications store the sixth token of their block as the gift
                        // date; the store keeps only the last one parsed, and showGiftDetail reads
                        // it from there.
                        AppServices.getInstance().store.giftDate = tokens[7 + location];
                    }
                }
            }
        }

        // newsAdded counts items of both lists, so a batch of one friend request and one status
        // change returns 2.
        return newsAdded;
    }

    /**
     * Parses plain-text news: tokens[1] is the number of entries, tokens[2] the number of tokens
     * per entry, and entries start at index 3. For 2 entries of 4 tokens, at least 11 tokens are
     * needed and the second entry begins at offset 7; a shorter array adds nothing and returns 0.
     */
    public int addRequests(String[] tokens) {
        int numOfRequests = Integer.parseInt(tokens[1]);
        int fieldCount = Integer.parseInt(tokens[2]);

        int newsAdded = 0;

        // each request takes fieldCount tokens, starting at index 3
        if (tokens.length >= 3 + numOfRequests * fieldCount) {
            int offset = 0;
            int index = 0;

            for (int a = 0; a < numOfRequests; a += 1) {

                // Only the first four tokens of each entry are read; any extra tokens up to
                // fieldCount are skipped by the stride.
                offset = 3 + a * fieldCount;
                // hasAlert is reset for every entry, so after the loop it reflects only the last
                // entry; with zero entries it is left false.
                hasAlert = false;
                // All entries share type 100; its alert setting is checked, but these items are
                // not counted in typeCounts.
                index = indexOfType(100);
                if (index != -1) {

                    if (NotificationsController.isSelectiveAlertEnabled(index)) {
                        hasAlert = true;
                    }
                    // A second token of "linked" (any case) gives 111 and anything else 112, the
                    // two codes that buildNewsItems and handleNewsCommand handle as text items.
                    NewsItem item = new NewsItem(Integer.parseInt(tokens[offset]), tokens[offset + 1].equalsIgnoreCase("linked") ? 111 : 112,
                            tokens[offset + 2], tokens[offset + 3]);

                    // Added to the news list with no duplicate check, and lastCode points the next
                    // screen at news.
                    newsList.insertElementAt(item, 0);
                    NotificationsController.lastCode = 1001;
                    newsAdded += 1;
                }
            }
        }

        return newsAdded;
    }

    /**
     * Returns the index of an already listed request equal to item, or -1. Type 9 matches by name
     * alone; types 6 and 7 match each other by name and price, so a join request and an invitation
     * for the same name and group count as duplicates. All comparisons ignore case and the first
     * match wins.
     */
    private int findRequestIndex(NewsItem item) {
        int index = -1;

        for (int a = 0; a < requestList.size(); a += 1) {
            NewsItem ni = (NewsItem) requestList.elementAt(a);

            // Other type pairs never match, so for any other item type the result is always -1.
            if (item.id == 9 && ni.id == 9) {

                ni = (NewsItem) requestList.elementAt(a);
                if (ni.name.equalsIgnoreCase(item.name)) {
                    index = a;
                    break;
                }
            } else if ((ni.id == 6 || ni.id == 7) && (item.id == 6 || item.id == 7)) {
                ni = (NewsItem) requestList.elementAt(a);
                if (ni.name.equalsIgnoreCase(item.name)) {
                    ni = (NewsItem) requestList.elementAt(a);
                    if (ni.price.equalsIgnoreCase(item.price)) {
                        index = a;
                        break;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Returns the index of the first type-5 news item with the same name as item
     * (case-insensitive), or -1; items of other types are never matched.
     */
    private int findNewsIndex(NewsItem item) {
        int index = -1;
        NewsItem ni;
        for (int a = 0; a < newsList.size(); a += 1) {
            ni = (NewsItem) newsList.elementAt(a);

            if (item.id == 5 && ni.id == 5) {

                ni = (NewsItem) newsList.elementAt(a);
                if (ni.name.equalsIgnoreCase(item.name)) {
                    index = a;
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Starts with empty lists and zero counts, then creates the notifications controller with this
     * object as its owner.
     */
    public RequestManager(GridController app2) {

        this.app = app2;
        // Capacity 0 with increment 1: each insert grows the vector by one slot.
        requestList = new Vector(0, 1);
        newsList = new Vector(0, 1);

        // Sized from knownTypes so every known type has a counter.
        typeCounts = new int[knownTypes.length];
        for (int a = 0; a < typeCounts.length; a += 1) {
            typeCounts[a] = 0;
        }

        screens = new NotificationsController(this, app2);
        // Must follow the controller's creation, since refreshScreens reads screens.newsScreen
        // straight away.
        refreshScreens();
    }

    /**
     * Rebuilds the news screen from newsList: an existing screen is emptied first so rows are not
     * duplicated, otherwise one is fetched from the controller.
     */
    public void refreshScreens() {
        if (screens.newsScreen != null) {
            screens.newsScreen.clear();
        } else {
            screens.newsScreen = screens.getNewsScreen();
        }
        buildNewsItems();
    }

    /**
     * Opens the request list, or an info alert over current when it is empty.
     */
    public void showRequestScreen(Displayable current) {

        if (hasRequests()) {

            // Set before any row is used so removals, clears and getCurrentDisplayable act on
            // requestList.
            NotificationsController.pendingCommand = 1005;
            buildRequestScreen();
            ((BaseCanvas) screens.getRequestsScreen()).currentScreen = current;
            // current was stored as the requests screen's currentScreen just above;
            // getCurrentDisplayable returns to it once the list empties.
            ScreenManager.getInstance().show(screens, screens.getRequestsScreen());
        } else {
            AlertBox.showWithTitle("Info", "Sorry, there are no new requests at this point", current, 4);
        }
    }

    /**
     * Opens whichever list has items, preferring news over requests; callback is attached only to
     * the news screen.
     */
    public void showPendingScreen(Displayable current, DisplayCallback callback) {

        if (hasPending()) {

            // When both lists have items only the news list is shown, and pendingCommand becomes
            // 1001.
            if (hasNews()) {

                NotificationsController.pendingCommand = 1001;
                refreshScreens();
                ((BaseCanvas) screens.getNewsScreen()).currentScreen = current;
                ((BaseCanvas) screens.getNewsScreen()).listener = callback;
                ScreenManager.getInstance().show(screens, screens.getNewsScreen());
            } else if (hasRequests()) {

                NotificationsController.pendingCommand = 1005;
                buildRequestScreen();
                ((BaseCanvas) screens.getRequestsScreen()).currentScreen = current;
                ScreenManager.getInstance().show(screens, screens.getRequestsScreen());
            }

        } else {
            // With nothing pending the controller refreshes its lists before the alert appears.
            NotificationsController.refreshLists();
            AlertBox.showWithTitle("Info", "Sorry, there are no new news or requests at this point", current, 4);
        }
    }

    /**
     * Opens the list that the most recent batch fed, based on lastCode; with any other value
     * nothing is shown.
     */
    private void showNextScreen(Displayable previous) {

        if (NotificationsController.lastCode == 1001) {
            refreshScreens();
            ((BaseCanvas) screens.getNewsScreen()).currentScreen = previous;
            ScreenManager.getInstance().show(screens, screens.getNewsScreen());
        } else if (NotificationsController.lastCode == 1005) {
            buildRequestScreen();
            ((BaseCanvas) screens.getRequestsScreen()).currentScreen = previous;
            ScreenManager.getInstance().show(screens, screens.getRequestsScreen());
        }
    }

    /**
     * Rebuilds the requests screen from requestList, one row per item holding the message and its
     * formattedPrice timestamp in the label font.
     */
    public void buildRequestScreen() {
        FlowPanel fb;
        TextBlock2 tb;
        NewsItem item;
        String[] tokens;

        // Reusing and clearing an existing screen keeps row indexes aligned with requestList after
        // removals.
        if (screens.requestsScreen != null) {
            screens.requestsScreen.clear();
        } else {
            screens.requestsScreen = screens.getRequestsScreen();
        }

        // Only types 9, 6, 7, 10 and 8 get rows; items of any other type in requestList would
        // leave screen rows out of step with list indexes.
        for (int a = 0; a < requestList.size(); a += 1) {
            item = (NewsItem) requestList.elementAt(a);
            if (item.id == 9) {
                fb = new FlowPanel(screens.requestsScreen.getWidth());
                tb = new TextBlock2(item.note + " wants to be your friend. Do you agree?", screens.requestsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.requestsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                // The row's data holds its type code as text.
                fb.data = "9";
                screens.requestsScreen.addItem(fb, false);
            } else if (item.id == 6) {

                fb = new FlowPanel(screens.requestsScreen.getWidth());
                tb = new TextBlock2(item.note + " requested to join the group " + item.price, screens.requestsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.requestsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "6";
                screens.requestsScreen.addItem(fb, false);
            } else if (item.id == 7) {
                fb = new FlowPanel(screens.requestsScreen.getWidth());
                tb = new TextBlock2(item.note + " invited you to join the group " + item.price, screens.requestsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.requestsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "7";
                screens.requestsScreen.addItem(fb, false);
            } else if (item.id == 10) {

                // The chatroom name is the part before "@" of imageUrl when that is set; otherwise
                // it comes from price's second comma field, or the first if there is only one. For
                // price "x,room@host" and empty imageUrl the name is "room".
                String serviceName = null;

                tokens = TextUtil.split(item.price, ",");

                // A null or empty imageUrl falls through to the comma fields of price.
                if (item.imageUrl != null && !item.imageUrl.equals("")) {
                    serviceName = TextUtil.split(item.imageUrl, "@")[0];
                } else {
                    if (tokens.length > 1) {
                        serviceName = TextUtil.split(tokens[1], "@")[0];
                    } else {
                        serviceName = TextUtil.split(tokens[0], "@")[0];
                    }
                }

                fb = new FlowPanel(screens.requestsScreen.getWidth());
                tb = new TextBlock2(item.note + " invited you to join the chatroom called  " + serviceName, screens.requestsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.requestsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);

                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "10";
                screens.requestsScreen.addItem(fb, false);
            } else if (item.id == 8) {

                fb = new FlowPanel(screens.requestsScreen.getWidth());
                tb = new TextBlock2("While you were offline, " + item.note + " wanted to chat with you.", screens.requestsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.requestsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "8";
                screens.requestsScreen.addItem(fb, false);
            }
        }
    }

    /**
     * Appends a row for each news item to screens.newsScreen; it does not clear the screen, so it
     * relies on refreshScreens, which clears or fetches the screen first.
     */
    private void buildNewsItems() {
        FlowPanel fb;
        TextBlock2 tb;
        NewsItem item;
        String contactName;

        // Items are read in list order, newest first, so the first row is the latest news.
        for (int a = 0; a < newsList.size(); a += 1) {
            item = (NewsItem) newsList.elementAt(a);

            // Types 111 and 112 show only their price text, in the small font and menu font
            // respectively, with no timestamp line.
            if (item.id == 111) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.price, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.smallFont);

                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "111";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 112) {

                fb = new FlowPanel(screens.newsScreen.getWidth());
                tb = new TextBlock2(item.price, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.menuFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "112";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 5) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " is now near " + app.chatManager.parseStatus(item.price), screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "5";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 11) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                // price carries the number of unread messages, inserted into the sentence as
                // given.
                tb = new TextBlock2("You did not read " + item.price + " message" + " from " + item.note + " in last session", screens.newsScreen.getWidth(),
                        (short) 100);

                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "11";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 12) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                // For nick changes the old nick is the first comma field of price, as in
                // addNotifications.
                contactName = TextUtil.split(item.price, ",")[0];

                tb = new TextBlock2(contactName + " changed nick name to " + item.note, screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "12";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 13) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " has changed status message to " + item.price, screens.newsScreen.getWidth(), (short) 100);

                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "13";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 14) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " has changed mood to " + TextUtil.capitalizeWords(item.price), screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);

                // The mood's icon follows the text on the same line, before the line break.
                fb.addImage(GridController.getBootstrap().imageFor(item.price));
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "14";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 3) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " dropped a " + item.price + " blip called " + item.imageUrl, screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "3";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 0) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " dropped a blip called " + item.imageUrl + ", in the group " + item.price, screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "0";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 1) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " has commented on your dropped blip named " + item.imageUrl, screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "1";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 2) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " joined the group " + item.price, screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "2";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 4) {

                fb = new FlowPanel(screens.newsScreen.getWidth());

                tb = new TextBlock2(item.note + " wants you to view a blip called " + item.imageUrl + ". " + item.price, screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);
                fb.addLineBreak();

                tb = new TextBlock2(item.formattedPrice, screens.newsScreen.getWidth(), (short) 100, 4, Fonts.labelFont);
                fb.addItem(tb);
                fb.addLineBreak();

                fb.data = "4";
                screens.newsScreen.addItem(fb, false);
            } else if (item.id == 23) {
                fb = new FlowPanel(screens.newsScreen.getWidth());

                // Gift rows use the contact's name for item.name when one is found, with note as
                // the fallback; they have no timestamp line.
                String message = app.chatManager.lookupNameOrDefault(item.name, item.note) + " has sent you a gift.";
                tb = new TextBlock2(message, screens.newsScreen.getWidth(), (short) 100);
                fb.addItem(tb);

                // Data tags let each row's type code travel with the row.
                fb.data = "23";
                screens.newsScreen.addItem(fb, false);
            }
        }
    }

    /**
     * Method to handle the command from the ui.
     */
    public void handleNewsCommand(int commandId, int code) {
        // commandId is the item's type and code its index in newsList. Types 0, 1, 3 and 4 are
        // deleted through the controller; the others open details, most of which also remove the
        // item; unknown ids do nothing.
        switch (commandId) {
            case 0:
            case 1:
            case 3:
            case 4:
                screens.deleteNewsItem();
                break;
            case 2:
                showItemDetail(2, code, "New Member");
                break;
            case 5:
                screens.showNewsLocation(5);
                break;
            case 11:
                showMessageDetail(11, code);
                break;
            case 12:
                showNickChange(code);
                break;
            case 13:
                showStatusChange(code);
                break;
            case 14:
                showMoodChange(code);
                break;
            // Both text-item codes go through handleAcceptCommand, which chooses between opening a
            // link and showing text.
            case 111:
                handleAcceptCommand(commandId, code);
                break;
            case 112:
                handleAcceptCommand(commandId, code);
                break;

            case 23:
                showGiftDetail(code);
                break;
            default:
                break;
        }
    }

    /**
     * Method to handle the command from the ui.
     */
    public void handleRequestCommand(int commandId, int code) {

        // Same scheme as handleNewsCommand but code indexes requestList; types 9 and 10 are passed
        // to the controller, while 6, 7 and 8 open detail views here.
        switch (commandId) {
            case 6:
                showItemDetail(6, code, "Requested By");
                break;
            case 7:
                showInviteDetail(code);
                break;
            case 8:
                showMessageDetail(8, code);
                break;
            case 9:
                screens.viewRequestOnMap();
                break;
            case 10:
                screens.showRequestDetails();
                break;
            default:
                break;
        }
    }

    /**
     * For 111 the item's quantity value is opened through openOrFallback and the item is removed;
     * an empty or null quantity returns early, leaving the item listed. For 112 the price text is
     * shown full width on a reset details screen, then the item is removed.
     */
    private void handleAcceptCommand(int id, int code) {
        NewsItem nItem = null;
        nItem = (NewsItem) newsList.elementAt(code);

        if (id == 111) {
            // This early return also skips removeItem, so the link row stays in the list.
            if (nItem.quantity == null || nItem.quantity.equals("")) {
                return;
            }

            // The link opens from whatever screen is currently displayed.
            GridController.openOrFallback(app.getDisplay().getCurrent(), nItem.quantity);
            removeItem(1001, id, code);
        } else if (id == 112) {
            screens.getDetailsScreen().clear();
            screens.getDetailsScreen().reset();
            screens.getDetailsScreen().addItem(new TextBlock2(nItem.price, screens.getDetailsScreen().getContentWidth(), (short) 100));
            screens.getDetailsScreen().repaint();
            ScreenManager.getInstance().show(screens, screens.detailsScreen);
            removeItem(1001, id, code);
        }
    }

    /**
     * Shows a three-row table: group, sender (display name if the contact is known, otherwise
     * note) and time. Type 2 reads newsList and is removed after showing; type 6 reads
     * requestList, gets an accept/deny chooser and stays listed until answered.
     */
    private void showItemDetail(int type, int code, String label) {
        NewsItem nItem = null;

        if (type == 2) {
            nItem = (NewsItem) newsList.elementAt(code);
        } else if (type == 6) {
            nItem = (NewsItem) requestList.elementAt(code);
        }

        // The details screen is reused and emptied when it exists, otherwise created, so old
        // tables do not pile up.
        if (screens.detailsScreen != null) {
            screens.detailsScreen.clear();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String[] labels = { "Group Name", label, "At" };
        String nickname = app.chatManager.lookupDisplayName(nItem.name);
        String[] vals = { nItem.price, nickname == null ? nItem.note : nickname, nItem.formattedPrice };
        screens.detailsScreen.addTable(labels, vals);
        screens.detailsScreen.repaint();

        // These two fields carry the group and requester into sendResponse when the user answers.
        groupName = nItem.price;
        userName = nItem.name;

        if (type == 6) {

            // 5005 marks the open detail as a group join request.
            pendingCommand = 5005;
            confirmAlert = new SelectableList("Do you want to accept it?", screens.detailsScreen.getContentWidth(), 0);
            confirmAlert.addText(screens.acceptLabel);
            confirmAlert.addText("Deny");
            screens.detailsScreen.addItem(confirmAlert);

        }
        ScreenManager.getInstance().show(screens, screens.detailsScreen);
        // Removal happens after show, and because it uses code 1001 the type-2 item leaves
        // newsList without touching typeCounts.
        if (type == 2) {
            removeItem(1001, type, code);
        }
    }

    /**
     * Shows a group invitation from requestList with an accept/deny chooser; the item stays listed
     * until answered, and userName and groupName are set for the response.
     */
    private void showInviteDetail(int code) {
        NewsItem nItem = null;

        nItem = (NewsItem) requestList.elementAt(code);

        if (screens.detailsScreen != null) {
            screens.detailsScreen.clear();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        // With an empty timestamp the third label is blank rather than "At".
        String[] labels = { "Group Name", "Sent by", nItem.formattedPrice.equals("") ? "" : "At" };
        String nickname = app.chatManager.lookupDisplayName(nItem.name);
        String[] vals = { nItem.price, nickname == null ? nItem.note : nickname, nItem.formattedPrice };
        screens.detailsScreen.addTable(labels, vals);
        screens.detailsScreen.repaint();
        confirmAlert = new SelectableList("Do you want to accept it?", screens.detailsScreen.getContentWidth(), 0);
        confirmAlert.addText(screens.acceptLabel);
        confirmAlert.addText("Deny");
        screens.detailsScreen.addItem(confirmAlert);
        userName = nItem.name;
        groupName = nItem.price;
        // 5004 marks the open detail as a group invitation, distinct from 5005 for join requests.
        pendingCommand = 5004;
        ScreenManager.getInstance().show(screens, screens.detailsScreen);
    }

    /**
     * Shows a message table for an item from the list chosen by the static pendingCommand (news
     * for 1001, requests for 1005), then removes that item from the same list.
     */
    private void showMessageDetail(int type, int code) {
        NewsItem nItem = null;

        // code is read as an index into whichever list is currently open, so the caller's list and
        // pendingCommand must agree.
        if (NotificationsController.pendingCommand == 1001) {
            nItem = (NewsItem) newsList.elementAt(code);
        } else if (NotificationsController.pendingCommand == 1005) {
            nItem = (NewsItem) requestList.elementAt(code);
        }

        if (screens.detailsScreen != null) {
            screens.detailsScreen.clear();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String[] labels = { "Message", "Sent by", "At" };
        String nickname = app.chatManager.lookupDisplayName(nItem.name);
        String[] vals = { nItem.price, nickname == null ? nItem.note : nickname, nItem.formattedPrice };
        userName = nItem.name;
        senderName = nItem.note;
        screens.detailsScreen.addTable(labels, vals);
        ScreenManager.getInstance().show(screens, screens.detailsScreen);
        // For requests the item's type is passed so its typeCounts entry drops by one.
        removeItem(NotificationsController.pendingCommand, type, code);
    }

    /**
     * Shows old nick (first comma field of price), new nick (note) and time, then removes the news
     * item.
     */
    private void showNickChange(int code) {
        NewsItem nItem = null;
        nItem = (NewsItem) newsList.elementAt(code);

        if (screens.detailsScreen != null) {
            screens.detailsScreen.clear();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String[] labels = { "Old nick name", "New nick name", "At" };

        // The same first-field split as in addNotifications and buildNewsItems.
        String[] vals = { TextUtil.split(nItem.price, ",")[0], nItem.note, nItem.formattedPrice };
        userName = nItem.name;
        screens.detailsScreen.addTable(labels, vals);
        ScreenManager.getInstance().show(screens, screens.detailsScreen);
        removeItem(1001, 12, code);
    }

    /**
     * Shows contact, status message and time for a type-13 item, then removes it from newsList.
     */
    private void showStatusChange(int code) {
        NewsItem nItem = null;
        nItem = (NewsItem) newsList.elementAt(code);

        if (screens.detailsScreen != null) {
            screens.detailsScreen.clear();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String[] labels = { "Contact name", "Status message", "At" };

        String[] vals = { nItem.note, nItem.price, nItem.formattedPrice };
        userName = nItem.name;
        screens.detailsScreen.addTable(labels, vals);
        ScreenManager.getInstance().show(screens, screens.detailsScreen);
        removeItem(1001, 13, code);
    }

    /**
     * Shows contact, mood and time for a type-14 item followed by the mood icon, then removes the
     * item.
     */
    private void showMoodChange(int code) {
        NewsItem nItem = null;
        nItem = (NewsItem) newsList.elementAt(code);

        if (screens.detailsScreen != null) {
            screens.detailsScreen.clear();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String[] labels = { "Contact name", "Mood", "At" };

        String[] vals = { nItem.note, TextUtil.capitalizeWords(nItem.price), nItem.formattedPrice };
        userName = nItem.name;
        screens.detailsScreen.addTable(labels, vals);
        // The icon is indented by the width of the longest label plus a space, measured in the
        // label font.
        int width = Fonts.labelFont.stringWidth("Contact name ");
        screens.detailsScreen.addGap(width, (short) -1);
        screens.detailsScreen.addImage(GridController.getBootstrap().imageFor(nItem.price));
        ScreenManager.getInstance().show(screens, screens.detailsScreen);
        removeItem(1001, 14, code);
    }

    /**
     * Shows gift sender, message and time, copies the gift's details into the shared store and the
     * blip fields, then removes the item.
     */
    private void showGiftDetail(int code) {
        NewsItem nItem = null;
        nItem = (NewsItem) newsList.elementAt(code);

        if (screens.detailsScreen != null) {
            screens.detailsScreen.clear();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String[] labels = { "Gift from", "Message", "Sent at" };

        // The time shown is the first token of the store's giftDate, which holds the date from the
        // last gift notification parsed, not necessarily this one's.
        String[] vals = { nItem.note, nItem.price, GiftScreen.firstToken(AppServices.getInstance().store.giftDate) };

        // The store fields written here carry this gift's note, sender id and sender name to code
        // outside this class.
        AppServices.getInstance().store.giftNote = nItem.price;
        userName = nItem.name;
        screens.detailsScreen.addTable(labels, vals);
        ScreenManager.getInstance().show(screens, screens.detailsScreen);

        // selectedGiftId is the sender's id taken from name.
        AppServices.getInstance().store.selectedGiftId = nItem.name;
        AppServices.getInstance().store.senderName = nItem.note.trim();
        // blipGroup and blipName take the gift's description and imageUrl.
        blipGroup = nItem.description;
        blipName = nItem.imageUrl;
        removeItem(1001, 23, code);
    }

    public void sendResponse(String group, boolean accept, Displayable screen) {
        // The lowercased accept or reject label becomes the type parameter, and acceptance adds
        // iMembershipType=2. The reply reaches onResponse as 5001 or 5002. The names are encoded
        // here and the URL goes as given (104), so a "&" in a group name stays in the name.
        requestUrl = app.servletUrl + "responseToRequest" + "?type=" + ((accept) ? screens.acceptLabel.toLowerCase() : screens.rejectLabel.toLowerCase())
                + "&pk_sUserName=" + BuddyActionHandler.encodeParam(userName) + "&pk_sCircleName=" + BuddyActionHandler.encodeParam(group);

        // The two request ids tell onResponse whether the reply is for an accept (5001) or a
        // reject (5002).
        if (accept) {
            requestUrl += "&iMembershipType=2";
            new NetworkTask(this, screen, requestUrl, 5001, 104).submit();
        } else {
            new NetworkTask(this, screen, requestUrl, 5002, 104).submit();
        }
        // The chosen label gets "ing... " appended, so a label of "Accept" would show
        // "Accepting... ".
        StatusBar.showWait((accept ? screens.acceptLabel : screens.rejectLabel) + "ing... ");
    }

    /**
     * Removes the item at index from the list named by screenCode (1005 requests, 1001 news; any
     * other code removes nothing), then refreshes the pending count and tells the controller when
     * both lists are empty.
     */
    public void removeItem(int screenCode, int command, int index) {

        if (screenCode == 1005) {

            requestList.removeElementAt(index);
            // command must be a known type, since its index into typeCounts is used unchecked.
            typeCounts[indexOfType(command)] -= 1;
        } else if (screenCode == 1001) {

            // News removal leaves typeCounts unchanged.
            newsList.removeElementAt(index);
        }

        // The session's badge count is the sum of both list sizes.
        app.session.setNewsCount(getPendingCount());

        // When this removal emptied both lists, the controller refreshes its lists.
        if (!hasPending()) {
            NotificationsController.refreshLists();
        }
    }

    /**
     * Total of both lists; with 2 news items and 1 request it returns 3.
     */
    public int getPendingCount() {
        return newsList.size() + requestList.size();
    }

    /**
     * True when either list has at least one item.
     */
    public boolean hasPending() {
        if (requestList.size() > 0 || newsList.size() > 0) {
            return true;
        }
        return false;
    }

    private boolean hasNews() {
        if (newsList.size() > 0) {
            return true;
        }
        return false;
    }

    private boolean hasRequests() {
        if (requestList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Appends the name of every request of the given type to requestUrl, each followed by "|", in
     * list order; names a and b give "a|b|". currentItem is left pointing at the last request
     * examined.
     */
    private void appendUserNames(int type) {
        for (int a = 0; a < requestList.size(); a += 1) {
            currentItem = (NewsItem) requestList.elementAt(a);

            if (currentItem.id == type) {
                requestUrl += currentItem.name + "|";
            }
        }
    }

    /**
     * Builds one clear-all URL covering every counted request type and submits it; if only offline
     * messages (type 8) or nothing is counted, no request is sent and the request list is cleared
     * locally with a success alert.
     */
    private void sendClearAll(Displayable current) {
        boolean filterSub = false;
        // The command parameter lists one action per counted type, e.g. counts for types 9 and 7
        // give "command=multipleSubscribeResponse|responseToInvite".
        requestUrl = app.servletUrl + "clearAllNotification?" + "command" + "=";

        // Only the type-9 action is written without a leading "|".
        if (typeCounts[indexOfType(9)] > 0) {
            requestUrl += "multipleSubscribeResponse";
            filterSub = true;
        }

        if (typeCounts[indexOfType(10)] > 0) {
            requestUrl += "|conferenceRejection";
            filterSub = true;
        }

        if (typeCounts[indexOfType(7)] > 0) {
            requestUrl += "|responseToInvite";
            filterSub = true;
        }

        if (typeCounts[indexOfType(6)] > 0) {
            requestUrl += "|responseToRequest";
            filterSub = true;
        }

        // Friend requests send the user's name, the requesters' names twice (as to and name) and
        // the domain, each list built by appendUserNames.
        if (typeCounts[indexOfType(9)] > 0) {
            requestUrl += "&sub_res_username=" + app.locationSettings.username + "&to=";
            appendUserNames(9);
            requestUrl += "&name=";
            appendUserNames(9);
            requestUrl += "&domain=" + app.locationSettings.domain;
        }

        if (typeCounts[indexOfType(10)] > 0) {
            requestUrl += "&conf_username=" + app.locationSettings.username;
            requestUrl += "&room=";

            // Rooms, inviters and reasons are parallel pipe lists, in requestList order for rooms
            // and inviters.
            for (int a = 0; a < requestList.size(); a += 1) {
                currentItem = (NewsItem) requestList.elementAt(a);
                if (currentItem.id == 10) {
                    String[] tokens = TextUtil.split(currentItem.price, ",");

                    // The room is the second comma field of d, or the first if there is only one.
                    requestUrl += (tokens.length > 1 ? tokens[1] : tokens[0]) + "|";
                }
            }

            requestUrl += "&inviter=";
            appendUserNames(10);
            requestUrl += "&reason=";

            // One fixed reason is added per counted conference invitation, so the reason list has
            // as many entries as typeCounts records for type 10.
            for (int a = 0; a < typeCounts[indexOfType(10)]; a += 1) {
                requestUrl += "Do not want to group chat|";
            }
        }

        // Group invitations send the user's name and a pipe list of the group names taken from
        // price.
        if (typeCounts[indexOfType(7)] > 0) {
            requestUrl += "&inv_UserName=" + app.locationSettings.username + "&inv_CircleName=";

            for (int a = 0; a < requestList.size(); a += 1) {
                currentItem = (NewsItem) requestList.elementAt(a);
                if (currentItem.id == 7) {
                    requestUrl += currentItem.price + "|";
                }
            }
        }

        // Join requests send the requesters' names and their group names as two parallel pipe
        // lists.
        if (typeCounts[indexOfType(6)] > 0) {
            requestUrl += "&rq_UserName=";

            appendUserNames(6);

            requestUrl += "&rq_CircleName=";

            for (int a = 0; a < requestList.size(); a += 1) {
                currentItem = (NewsItem) requestList.elementAt(a);
                if (currentItem.id == 6) {
                    requestUrl += currentItem.price + "|";
                }
            }
        }

        // The 10013 id routes the reply to the clear-all branch of onResponse, which clears the
        // lists once it arrives.
        if (filterSub) {
            new NetworkTask(this, current, requestUrl, 10013, 102).submit();
            StatusBar.showWait("Rejecting all...");
        } else {
            // Nothing needs the server, so the list is cleared immediately.
            clearLists();
            AlertBox.showWithTitle("Success", "Successfully cleared all requests", getCurrentDisplayable(), 4);
        }
    }

    /**
     * Empties the list chosen by the static pendingCommand and updates the pending count. Clearing
     * requests also zeroes the counts of the five request types; clearing news leaves counts
     * untouched.
     */
    private void clearLists() {
        if (NotificationsController.pendingCommand == 1001) {

            newsList.removeAllElements();
        } else if (NotificationsController.pendingCommand == 1005) {

            requestList.removeAllElements();
            // These five codes are every type addNotifications routes to requestList.
            typeCounts[indexOfType(9)] = 0;
            typeCounts[indexOfType(10)] = 0;
            typeCounts[indexOfType(7)] = 0;
            typeCounts[indexOfType(6)] = 0;
            typeCounts[indexOfType(8)] = 0;
        }

        app.session.setNewsCount(getPendingCount());
    }

    /**
     * Handles server replies to the clear-all, accept and reject requests; every reply body is
     * also passed to the tabs screen's handleServerMessage.
     */
    public void onResponse(Displayable currentScreen, byte[] data, int responseId, int length, Object extra) {
        String result = new String(data);
        // A reply counts as an error when "error" appears anywhere in it, in any case.
        boolean isError = (result.toLowerCase().indexOf("error") == -1) ? false : true;

        // Clear-all reply: the current list is emptied first, so getCurrentDisplayable then finds
        // it empty and returns the screen stored before the list was opened.
        if (responseId == 10013) {
            // The local lists are cleared whether or not the server reported an error.
            clearLists();
            if (isError) {
                AlertBox.showWithTitle("Error", "An error occured while clearing the notifications", getCurrentDisplayable(), 4);
            } else {
                AlertBox.showWithTitle("Success", "Successfully cleared all requests", getCurrentDisplayable(), 4);
            }
            // Returns right after handing the body on, so the 5001/5002 handling below is skipped.
            app.getTabsScreen().handleServerMessage(result);

            return;
        }

        // Accept or reject reply: the selected request is removed and a result alert shown; other
        // ids reach only the server-message handler below.
        if (responseId == 5001) {
            removeAndShow(isError ? "ERROR" : "Success", isError ? "An error occured during the acceptance" : "Accepted successfully");
        } else if (responseId == 5002) {
            removeAndShow(isError ? "ERROR" : "Success", isError ? "An error occured while clearing the notifications" : "Rejected successfully");
        }

        app.getTabsScreen().handleServerMessage(result);
    }

    /**
     * A null title skips the alert and simply shows current through the screen owner found for it.
     */
    private static void showResult(String title, String message, Displayable current) {
        if (title != null) {
            AlertBox.showWithTitle(title, message, current, 4);
        } else {
            ScreenManager.getInstance().show(GridController.getScreenOwner(current), current);
        }
    }

    /**
     * Refreshes the pending count before showing, so the badge reflects any removals already made.
     */
    public void showMessage(String title, String message) {
        app.session.setNewsCount(getPendingCount());
        showResult(title, message, getCurrentDisplayable());
    }

    /**
     * Removes the request selected on the requests screen and decrements the count for
     * currentType, then shows the result over the screen getCurrentDisplayable picks.
     */
    public void removeAndShow(String title, String message) {
        try {
            // Any exception here, for example when the requests screen or selection is missing,
            // leaves the list and counts as they were and is ignored.
            requestList.removeElementAt(screens.requestsScreen.getSelectedIndex());
            typeCounts[indexOfType(currentType)] -= 1;
        } catch (Exception ignore) {
        }

        app.session.setNewsCount(getPendingCount());
        showResult(title, message, getCurrentDisplayable());
    }

    /**
     * Picks the screen to show after a change to the open list, rebuilding it as a side effect. A
     * non-empty list is redrawn and returned; an empty one returns the screen saved when the list
     * was opened and drops the list screen so it is created afresh next time. With pendingCommand
     * other than 1001 or 1005 the result is null.
     */
    public Displayable getCurrentDisplayable() {
        Displayable currentAfter = null;

        // pendingCommand here is the static one on the controller, not this class's field.
        if (NotificationsController.pendingCommand == 1001) {
            if (hasNews()) {
                refreshScreens();
                currentAfter = screens.newsScreen;
            } else {
                if (!hasPending()) {
                    NotificationsController.refreshLists();
                }
                // currentScreen is read before newsScreen is cleared, since it lives on the screen
                // object.
                currentAfter = ((BaseCanvas) screens.getNewsScreen()).currentScreen;
                // Setting the reference to null makes refreshScreens fetch a new news screen
                // instead of clearing this one.
                screens.newsScreen = null;
            }

        } else if (NotificationsController.pendingCommand == 1005) {
            if (hasRequests()) {
                buildRequestScreen();
                currentAfter = screens.requestsScreen;
            } else {
                if (!hasPending()) {
                    NotificationsController.refreshLists();
                }
                currentAfter = ((BaseCanvas) screens.getRequestsScreen()).currentScreen;
                screens.requestsScreen = null;
            }
        }
        // Callers pass this straight to AlertBox as the screen to return to.
        return currentAfter;
    }

    /**
     * Handles the controller's command codes: 2000 performs the action for target 10012 (one
     * item), 10013 (all items) or 10010 (next screen); 2001 goes back to the open list or to the
     * pending display.
     */
    public void onCommand(int target, int code) {
        // Within 10012 the branch is chosen by currentType first, then by the open list for other
        // types.
        if (code == 2000) {
            if (target == 10012) {
                // Friend request: a negative subscribe response goes to name@domain and the tabs
                // screen selection is set to 2; the item is not removed here.
                if (currentType == 9) {
                    // The selected row index is used directly as the requestList index, which
                    // relies on buildRequestScreen having kept the two in step.
                    currentItem = (NewsItem) requestList.elementAt(screens.requestsScreen.getSelectedIndex());
                    app.getTabsScreen().selectedIndex = 2;
                    app.chatManager.controller.sendSubscribeResponse(currentItem.name.concat("@").concat(app.locationSettings.domain), currentItem.name, currentItem.name,
                            app.locationSettings.domain, false);
                    StatusBar.showWait("Rejecting ...");
                } else if (currentType == 10) {

                    // Conference invitation: the room is price's second comma field, or the first
                    // if there is only one, as in sendClearAll; the item is not removed here.
                    NewsItem nItem = (NewsItem) requestList.elementAt(screens.requestsScreen.getSelectedIndex());

                    String[] parts = TextUtil.split(nItem.price, ",");
                    app.getContactCache().rejectConference(parts.length > 1 ? parts[1] : parts[0], nItem.name, "Don't want to chat.");
                    StatusBar.showWait("Rejecting ...");
                } else if (currentType == 7) {

                    NewsItem nItem = (NewsItem) requestList.elementAt(screens.requestsScreen.getSelectedIndex());
                    String groupName = nItem.price;

                    // The invitation is removed before respondToInvite is called, so
                    // getCurrentDisplayable already sees the shortened list.
                    removeItem(1005, currentType, screens.getRequestsScreen().getSelectedIndex());

                    app.session.setNewsCount(getPendingCount());

                    // The local groupName shadows the field; only the group from the removed item
                    // is sent.
                    app.contactsView.actions.respondToInvite(groupName, false, getCurrentDisplayable());
                } else if (currentType == 6) {
                    NewsItem nItem = (NewsItem) requestList.elementAt(screens.requestsScreen.getSelectedIndex());
                    String groupName = nItem.price;
                    // The requester goes into the userName field because sendResponse reads it
                    // from there; the 5002 reply later removes the selected row.
                    userName = nItem.name;
                    sendResponse(groupName, false, screens.requestsScreen);

                } else if (NotificationsController.pendingCommand == 1001) {
                    // Other types are simply removed from the open list with a short confirmation.
                    removeItem(1001, currentType, screens.getNewsScreen().getSelectedIndex());
                    AlertBox.showWithTitle("Success", "Successfully cleared the news", getCurrentDisplayable(), 6);
                } else if (NotificationsController.pendingCommand == 1005) {
                    removeItem(1005, currentType, screens.getRequestsScreen().getSelectedIndex());
                    AlertBox.showWithTitle("Success", "Successfully cleared the request", getCurrentDisplayable(), 6);
                }

            } else if (target == 10013) {
                // Requests are rejected on the server through sendClearAll, while news is only
                // cleared locally.
                if (NotificationsController.pendingCommand == 1005) {

                    sendClearAll(screens.requestsScreen);

                } else if (NotificationsController.pendingCommand == 1001) {
                    clearLists();
                    AlertBox.showWithTitle("Success", "Successfully cleared all news", getCurrentDisplayable(), 4);
                }
            } else if (target == 10010) {
                // Opens the list fed last, with the controller's pendingDisplay as the screen to
                // return to.
                showNextScreen(screens.pendingDisplay);
            }
        } else if (code == 2001) {

            // Cancelling a single or clear-all confirmation returns to the list named by
            // pendingCommand.
            if (target == 10012 || target == 10013) {

                if (NotificationsController.pendingCommand == 1001) {
                    ScreenManager.getInstance().show(screens, screens.getNewsScreen());
                } else if (NotificationsController.pendingCommand == 1005) {
                    ScreenManager.getInstance().show(screens, screens.getRequestsScreen());
                }
            } else if (target == 10010) {
                // Cancelling the next-screen prompt goes back to pendingDisplay through its owner.
                ScreenManager.getInstance().show(GridController.getScreenOwner(screens.pendingDisplay), screens.pendingDisplay);
            }
        }
    }

    /**
     * Left empty: calling it changes no list, count or screen here.
     */
    public void showScreen(TextButton target, Displayable current) {

    }

    /**
     * Left empty: size changes do not rebuild any screen built by this class.
     */
    public void onSizeChanged(int width, int height) {

    }
}
