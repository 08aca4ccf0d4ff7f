/*
 * Turns batches of server notifications into two Vectors of UserRecord, news and pending requests,
 * and keeps a count per type code. It draws both lists on the news and requests screens that
 * NewsAlertController supplies. While parsing, it also updates contacts in the navigator with new
 * locations, nicks and status messages. The static NewsAlertController.clearAction records which
 * list is active: 1001 for news and 1002 for requests, and most screen, removal and dialog methods
 * branch on it. Detail screens store the selected user in userName, and sendRequestResponse later
 * puts that value into its HTTP request.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * The class is the ResponseHandler for the HTTP requests it starts, so onResponse receives their
 * results tagged with command 5001, 5002 or 10013.
 */
public final class NotificationController implements ResponseHandler
{
    /**
     * Set to the record's status, which is the group name, whenever showDetailScreen or
     * showGroupRequest opens a record.
     */
    public String indexName = "";
    /**
     * Stays -1 until a detail screen sets it: 5005 for a join request in showDetailScreen, or 5004
     * for a group invitation in showGroupRequest.
     */
    public int screenCode = -1;

    /**
     * Location name resolved for the latest type 5 record; a value of "unknown" or "Secret
     * Location" keeps that record out of news.
     */
    private String location = "";
    // display order of the notification types
    public int[] typeOrder = new int[] {9, 3, 0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13};
    /**
     * The entries follow typeOrder positions, not type codes. Entry 0, "Contact invitations", goes
     * with type 9, which showRequestAlerts renders as a friend request. Entry 6, "Location alert",
     * goes with type 5.
     */
    public static String[] typeLabels = {"Contact invitations", "Contact blips", "Group blip upload", "Track blips", "Member joined your group", "Forwarded blips", "Location alert", "Pending group request", "Group invitations", "Offline messages", "Conference invitations", "Unread messages", "Nick changed", "Status changed"};
    public String userName = "";

    /**
     * Supplies the display, the contact navigator, the roster and the servlet base URL used by
     * every screen switch and request here.
     */
    public MainController app;
    public NewsAlertController screens;	// The launcher of the notification screens
    /**
     * Holds only types 6, 7, 8, 9 and 10, in arrival order. Element k is the k-th item on the
     * requests screen.
     */
    public Vector requests;	// The pending requests
    /**
     * Holds types 0 to 5 and 11 to 13. Type 5 keeps at most one entry per user because
     * parseNotifications replaces an existing entry instead of adding a second one.
     */
    public Vector news;		// All news items
    /**
     * Indexed by type code 0 to 13. parseNotifications increments it, and clearAllNotifications
     * recounts only slots 6 to 10 from requests.
     */
    public int[] counts;
    public boolean hasNews = true;

    /**
     * The Vectors start with capacity 0 and grow by one slot per added element.
     */
    public NotificationController(MainController app)
    {
        this.app = app;
        requests = new Vector(0, 1);
        news = new Vector(0, 1);
        counts = new int[14];
        // A new int array is already all zeros, so this loop only restates the starting values.
        for (int i=0;i < 14;i++) counts[i] = 0;

        // screens must exist before refreshScreens runs, because refreshScreens reads
        // screens.newsScreen.
        screens = new NewsAlertController(this, app);
        refreshScreens();
    }

    /**
     * Linear search for the position of a type code in typeOrder. For example, typeIndex(9) is 0,
     * typeIndex(0) is 2, and a code that is not listed, such as 14, gives -1.
     */
    private int typeIndex(int type)
    {
        for (int i=0; i<typeOrder.length; i++)
            if (type == typeOrder[i])
                return i;
        return -1;
    }

    /**
     * notifications[1] holds the record count N, and the records follow from index 2 with seven
     * strings each: the type code, then the six fields passed to UserRecord. Record i spans
     * indices 2+7i to 8+7i, so record 1 uses 9 through 15. A non-numeric count or type throws
     * NumberFormatException, and an array shorter than 2+7N throws ArrayIndexOutOfBoundsException.
     * The method returns true only when at least one record was newly added to news or requests;
     * replaced type 5 entries and skipped duplicates do not count.
     */
    public final boolean parseNotifications(String[] notifications)
    {
        final int START = 2, MAX = 7;
        // These two totals only decide the return value. The per-type totals go into counts.
        int requestCount = 0, newsCount = 0;
        hasNews = true;

        // parse each notification line into UserRecords
        for (int i = 0; i < Integer.parseInt(notifications[1]); i++)
        {
            int pos;
            // hasNews is cleared at the first record, so after the loop it is true only if some
            // record's type is known and its alert is enabled. With a
            // count of zero it stays true from the line above.
            if (i == 0)
                hasNews = false;
            // Records with a type missing from typeOrder are dropped without any side effect.
            // isAlertEnabled is given the typeOrder position, not the type code.
            if ((pos = typeIndex(Integer.parseInt(notifications[START + i*MAX]))) != -1) {
                if (NewsAlertController.isAlertEnabled(pos))
                    hasNews = true;

                UserRecord record = new UserRecord(Integer.parseInt(notifications[START + i*MAX]), notifications[i*MAX + START + 1], notifications[i*MAX + START + 2]
                        , notifications[i*MAX + START + 3], notifications[i*MAX + START + 4], notifications[i*MAX + START + 5]
                        , notifications[i*MAX + START + 6]);

                // The parsed record goes into the shared field current. That field is also
                // overwritten by appendUsersOfType and clearAllNotifications.
                current = record;
                // Type 5 carries a location update, which is applied to the contact list and then
                // merged into news.
                if (current.index == 5)
                {
                    if (app.getDisplay().getCurrent() == app.getChatScreen()) {
                        ChatScreen chat = app.getChatScreen();
                        chat.refreshView();
                    }

                    // Each of the two cuts drops text up to and including the next comma, so
                    // "a,b,c,d" becomes "c,d". When no comma is left, indexOf returns -1,
                    // substring(0) keeps the whole string, and the value passes through unchanged.
                    current.status = current.status.substring(current.status.indexOf(",")+1);
                    current.status = current.status.substring(current.status.indexOf(",")+1);
                    // Gives the contact's position in navigator.contacts, or -1 when the user is
                    // not a contact; in that case only the news list is updated.
                    int x = app.navigator.findContact(current.userId, 1);

                    location = app.navigator.getLocationName(current.status);
                    if (x != -1) {
                        Place l = (Place)app.navigator.contacts.elementAt(x);
                        l.setLocation(location, app.navigator.canvas.getItemWidth());
                        // The contact's icon is switched to image 13 after its location changes.
                        // The Place is then written back to the same slot, and the tab list and
                        // canvas are redrawn.
                        l.icon = 13;
                        app.navigator.contacts.setElementAt(l, x);
                        app.tabList.refresh();
                        app.navigator.canvas.repaint();
                    }

                    if (!location.equalsIgnoreCase("unknown") && !location.equalsIgnoreCase("Secret Location"))
                    {
                        // A user already present with a type 5 entry has that entry replaced in
                        // place. The replacement leaves counts[5] and newsCount unchanged, so it
                        // does not make the method return true.
                        int index = findNewsIndex(current);
                        if (index == -1) {	// New entry
                            newsCount++;
                            news.addElement(current);
                            counts[5]++;
                            // Marks the news list as the one that openNotifications and
                            // resumeScreen should show.
                            NewsAlertController.clearAction = 1001;
                        }
                        else {				// Updated entry
                            news.setElementAt(current, index);
                            // Refresh the news screens
                            refreshScreens();
                            screens.newsScreen.repaint();
                        }
                    }
                }
                else if (current.index == 9)
                {
                    // A second type 9 request from the same user (case-insensitive id) is ignored
                    // completely and is not counted.
                    int index = findRequestIndex(current);
                    if (index == -1) {
                        requestCount++;
                        requests.addElement(current);
                        counts[9]++;
                        NewsAlertController.clearAction = 1002;
                    }
                }
                else if (current.index == 12) {
                    // status holds "old,new" or just "old". For example, "bob,robert" gives old
                    // "bob" and new "robert", while "bob" alone takes the new nick from
                    // statusText.
                    String[] nicks = TextUtils.split(current.status, ",");
                    String oldNick = nicks[0];
                    String newNick;

                    if (nicks.length > 1) {
                        newNick = nicks[1];
                    } else {
                        newNick = current.statusText;
                    }

                    String currNick = null;
                    // The contact is renamed only when the nick the navigator knows equals the old
                    // nick in the record. The roster entry is found by the Place's name after
                    // setNick has run.
                    if ((currNick = app.navigator.getNick(current.userId)) != null && currNick.equals(oldNick)) {
                        int x = app.navigator.findContact(current.userId, 1);

                        if (x != -1) {
                            Place l = (Place)app.navigator.contacts.elementAt(x);
                            l.setNick(newNick, app.navigator.canvas.getItemWidth());

                            // This will change nick in roster
                            app.getHelpScreen().roster.getView();
                            x = app.getHelpScreen().roster.entries.indexOf(l.getName());
                            if (x != -1)
                                app.getHelpScreen().roster.entries.rename(newNick, x);
                            app.getHelpScreen().roster.getView().repaint();
                            app.navigator.canvas.repaint();
                        }
                    }

                    // The nick change goes into news even when no contact was renamed.
                    newsCount++;
                    news.addElement(current);
                    counts[12]++;

                    NewsAlertController.clearAction = 1001;
                }
                else if (current.index == 13)
                {
                    int x = app.navigator.findContact(current.userId, 1);

                    if (x != -1) {
                        Place l = (Place)app.navigator.contacts.elementAt(x);
                        // The width available for the status text is the item width minus 3, minus
                        // StartupCanvas.padding, minus the width of icon 12.
                        l.setStatusMessage(current.status, app.navigator.canvas.getItemWidth() - 3 - StartupCanvas.padding - IconFactory.getImage(12).getWidth());
                        app.navigator.canvas.repaint();
                    }

                    // A status message that is blank after trimming still updates the contact but
                    // creates no news entry.
                    if (!current.status.trim().equals("")) {
                        newsCount++;
                        news.addElement(current);
                        counts[13]++;
                        NewsAlertController.clearAction = 1001;
                    }
                }
                else
                {
                    // The blip types 0, 1, 3 and 4 replace the codes "type-1", "type-2" and
                    // "type-3" with the words that showNewsAlerts inserts, as in "dropped a video
                    // blip called …". Any other value is kept as it is.
                    if (current.index == 3 || current.index == 0
                            || current.index == 1 || current.index == 4)
                    {
                        if (current.status.equalsIgnoreCase("type-1"))
                            current.status = "video";
                        else if (current.status.equalsIgnoreCase("type-2"))
                            current.status = "image";
                        else if (current.status.equalsIgnoreCase("type-3"))
                            current.status = "text";
                    }
                    else if (current.index == 6 || current.index == 7
                            || current.index == 10 || current.index == 8)
                    {
                        // A type 6 or 7 record matching a stored request by user and group
                        // (findRequestIndex) is skipped with continue, and parsing moves to the
                        // next record. Types 8 and 10 are never checked for duplicates.
                        if ((current.index == 7 || current.index == 6))
                        {
                            int loc = findRequestIndex(current);
                            if (loc != -1)
                                continue;
                        }
                    }

                    if (current.index == 10 || current.index == 8
                            || current.index == 6 || current.index == 7)
                    {
                        requestCount++;
                        requests.addElement(current);
                        counts[current.index]++;
                        NewsAlertController.clearAction = 1002;
                    }
                    else if (current.index > -1 && current.index < 14)
                    {
                        newsCount++;
                        news.addElement(current);
                        counts[current.index]++;
                        NewsAlertController.clearAction = 1001;
                    }
                }
            }
        }

        if (newsCount + requestCount > 0)
            return true;
        else
            return false;
    }


    /**
     * The matching rule depends on the type. Types 5 and 9 match a stored request with the same
     * type and the same user id, compared case-insensitively. Types 6 and 7 match on user id and
     * status alone, so a type 6 record matches a stored type 7 record with the same user and
     * group, and the reverse also holds. Any other type gives -1.
     */
    private int findRequestIndex(UserRecord current)
    {
        for (int i=0;i < requests.size();i++)
        {
            if (current.index == 5 || current.index == 9)
            {
                if (((UserRecord)requests.elementAt(i)).index == current.index
                        && ((UserRecord)requests.elementAt(i)).userId.equalsIgnoreCase(current.userId))
                    return i;
            }
            else if (current.index == 6 || current.index == 7)
            {
                if (((UserRecord)requests.elementAt(i)).userId.equalsIgnoreCase(current.userId)
                        && ((UserRecord)requests.elementAt(i)).status.equalsIgnoreCase(current.status))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Only type 5 can match: the result is the first type 5 news entry with the same user id,
     * compared case-insensitively. Any other type gives -1 without comparing.
     */
    private int findNewsIndex(UserRecord current)
    {
        int loc = -1;
        for (int i=0;i < news.size();i++)
        {
            if (current.index == 5)
            {
                if (((UserRecord)news.elementAt(i)).index == 5
                        && ((UserRecord)news.elementAt(i)).userId.equalsIgnoreCase(current.userId))
                {
                    loc = i;
                    break;
                }
            }
        }
        return loc;
    }

    /**
     * Either empties the existing news screen or creates it, then refills it from news. Because
     * showNewsAlerts only appends, skipping the clear would list every item twice.
     */
    public final void refreshScreens()
    {
        if (screens.newsScreen != null)
            screens.newsScreen.removeAllItems();
        else
            screens.newsScreen = screens.getNewsScreen();

        showNewsAlerts();
    }


    /**
     * News takes priority over requests. clearAction is set before the screen is built, because
     * later removals and dialogs use it to choose the list they act on.
     */
    public final void openNotifications()
    {
        if (!hasNotifications())
        {
            NewsAlertController.resetAlerts();
            AlertDialog.showMessage("Info", "Sorry, there are no new news or requests at this point.", app.navigator.canvas, 4);
        }
        else
        {
            if (hasNewsItems())
            {
                NewsAlertController.clearAction = 1001;
                refreshScreens();
                app.getDisplay().setCurrent(screens.getNewsScreen());
            }
            else if (hasRequestItems())
            {
                NewsAlertController.clearAction = 1002;
                showRequestAlerts();
                app.getDisplay().setCurrent(screens.getRequestsScreen());
            }
        }
    }


    /**
     * Reopens whichever list clearAction names; any other value leaves the display as it is.
     */
    private void resumeScreen()
    {
        if (NewsAlertController.clearAction == 1001)
        {
            refreshScreens();
            app.getDisplay().setCurrent(screens.getNewsScreen());
        }
        else if (NewsAlertController.clearAction == 1002)
        {
            showRequestAlerts();
            app.getDisplay().setCurrent(screens.getRequestsScreen());
        }
    }

    // ----------------------------  Start of Requests Screen  ----------------------------
    public final void showRequestAlerts()
    {
        // Rebuilds the requests screen with one item per element of requests, in order, each
        // tagged with its type code. removeCurrentAndShow and handleDialogResult rely on this when
        // they use the screen's selected index as a position in requests.
        if (screens.requestsScreen != null)
            screens.requestsScreen.removeAllItems();
        else
            screens.requestsScreen = screens.getRequestsScreen();

        for (int i=0;i < requests.size();i++)
        {
            UserRecord record = (UserRecord)requests.elementAt(i);
            if (record.index == 9)
            {
                screens.requestsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" wants to be your friend. Do you agree?").toString(), "9", false);
            }
            else if (record.index == 6)
            {
                // This is a group request where someone wants to join a group
                screens.requestsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" requested to join the group ").append(record.status).toString(), "6", false);
            }
            else if (record.index == 7)
            {
                // This is an invitation to join someone's group
                screens.requestsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" invited you to join the group ").append(record.status).toString(), "7", false);
            }
            else if (record.index == 10)
            {
                // This is an invitation to a chatroom
                String name;
                
                // The chatroom name is the part before "@" in the second comma-separated part, or
                // in the only part. For example, "alice@x,room1@conf" gives "room1".
                String[] participants = TextUtils.split(record.status, ",");
                name = null;
                if (participants.length > 1)
                    name = TextUtils.split(participants[1], "@")[0];
                else
                    name = TextUtils.split(participants[0], "@")[0];
                screens.requestsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" invited you to join the chatroom called  ").append(name).toString(), "10", false);

            }
            else if (record.index == 8)
            {
                // This is an offline message
                screens.requestsScreen.addItem(null, (new StringBuffer()).append("While you were offline, ").append(record.statusText).append(" wanted to chat with you.").toString(), "8", false);
            }
        }
    }
    // ----------------------------   End of Requests Screen  ----------------------------

    // ------------------------------   Start of News Screen  ------------------------------

    private void showNewsAlerts()
    {
        // Only appends items, so the caller must clear or create newsScreen first, as
        // refreshScreens does. Every type news can hold gets exactly one item, which keeps screen
        // positions aligned with news indices.
        for (int i=0;i < news.size();i++)
        {
            UserRecord record = (UserRecord)news.elementAt(i);

            if (record.index == 5)
            {
                // This is a move notification, and we should show the location
                screens.newsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" is now near ").append(app.navigator.getLocationName(record.status)).toString(), "5", false);
            }
            else if (record.index == 11)
            {
                // This is a message the user did not read last session
                screens.newsScreen.addItem(null, (new StringBuffer()).append("You did not read ").append(record.status).append(" message from ").append(record.statusText).append(" in last session").toString(), "11", false);
            }
            else if (record.index == 12) {
                // The old nick is the first comma-separated part of status, and the new nick is
                // taken from statusText.
                screens.newsScreen.addItem(null, (new StringBuffer()).append(TextUtils.split(record.status, ",")[0])
                        .append(" changed nick name to ").append(record.statusText).toString(),
                        "12", false);
            }
            else if (record.index == 13) {
                screens.newsScreen.addItem(null, (new StringBuffer()).append(record.statusText)
                    .append(" has changed status message to ").append(record.status).toString(),
                    "13", false);
            }
            else if (record.index == 3)
            {
                // In the blip messages, phoneNumber supplies the blip name and status supplies the
                // media word that parseNotifications mapped.
                screens.newsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" dropped a ").append(record.status).append(" blip called ").append(record.phoneNumber).toString(), "3", false);
            }
            else if (record.index == 0)
            {
                screens.newsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" dropped a blip called ").append(record.phoneNumber).append(", in the group ").append(record.status).toString(), "0", false);
            }
            else if (record.index == 1)
            {
                screens.newsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" has commented on your dropped blip named ").append(record.phoneNumber).toString(), "0", false);
            }
            else if (record.index == 2)
            {
                screens.newsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" joined the ").append(record.status).toString(), "2", false);
            }
            else if (record.index == 4)
            {
                screens.newsScreen.addItem(null, (new StringBuffer()).append(record.statusText).append(" wants you to view a ").append(record.status).append(" blip called ").append(record.phoneNumber).toString(), "4", false);
            }
        }
    }
    // ------------------------------   End of News Screen  ------------------------------

    public final void handleCommand(int index, int itemId)
    {
        // index is the selected item's type code and itemId its position in news. Codes that are
        // not listed do nothing.
        switch (index)
        {
            case 0:
            case 1:
            case 3:
            case 4:	// These categories are all blip news
                screens.showBlipDetails();
                break;
            case 2:
                showDetailScreen(2, itemId, "New Member");
                break;
            case 5:
                screens.showNewsDetails(5);
                break;
            case 11:
                showMessageDetail(index, itemId);
                break;
            case 12:
                showNickChange(itemId);
                break;
            case 13:
                showStatusChange(itemId);
                break;
            default:
                break;
        }
    }


    public final void handleRequestCommand(int index, int itemId) {
        // index is the request's type code and itemId its position in requests. Codes that are not
        // listed do nothing.
        switch (index) {
            case 6:
                showDetailScreen(6, itemId, "Requested By");
                break;
            case 7:
                showGroupRequest(itemId);
                break;
            case 8:
                showMessageDetail(index, itemId);
                break;
            case 9:
                screens.showRequestMap();
                break;
            case 10:
                screens.showRequestLocation();	// An invitation to a chatroom
                break;
            default:
                break;
        }
    }


    /**
     * Takes the record from news for index 2 and from requests for index 6. The "At" row shows
     * photoUrl. A type 6 request gets an accept/deny choice and screenCode 5005. A type 2 news
     * item is removed after it is displayed, so itemId must be its position before that removal.
     */
    private void showDetailScreen(int index, int itemId, String fieldName)
    {
        UserRecord record = null;
        if (index == 2)
            record = (UserRecord)news.elementAt(itemId);
        else if (index == 6)
            record = (UserRecord)requests.elementAt(itemId);

        if (screens.detailsScreen != null)
            screens.detailsScreen.reset();
        else
            screens.detailsScreen = screens.getDetailsScreen();

        String[] fields = {"Group Name", fieldName, "At"};
        String nick = null;
        // When the navigator has no nick for this user, the record's statusText is shown instead.
        if ((nick = app.navigator.getNick(record.userId)) == null)
            nick = record.statusText;
        String[] values = {record.status, nick, record.photoUrl};

        screens.detailsScreen.setFields(fields, values);
        screens.detailsScreen.finishLayout();


        indexName = record.status;
        userName = record.userId;

        if (index == 6)
        {
            screenCode = 5005;
            acceptDialog = new RadioGroup("Do you want to accept it?", screens.detailsScreen.getContentWidth(), 0);
            acceptDialog.addOption(screens.acceptLabel);
            acceptDialog.addOption("Deny");
            screens.detailsScreen.addRadioGroup(acceptDialog);
        }
        app.getDisplay().setCurrent(screens.detailsScreen);

        // The news item is removed once it has been viewed
        if (index == 2)
            removeNotification(1001, itemId);
    }


    /**
     * Built fresh by each detail screen, with the accept label as the first option and "Deny" as
     * the second.
     */
    public RadioGroup acceptDialog;
    /**
     * handleDialogResult branches on this value (9, 10, 7 or 6) to choose how a single selected
     * request is rejected.
     */
    public int requestType;
    /**
     * index is a position in requests. The "At" label is left blank when photoUrl is empty. The
     * request stays in the list here; removeCurrentAndShow removes it once the server answers.
     */
    private void showGroupRequest(int index)
    {
        UserRecord record = (UserRecord)requests.elementAt(index);
        if (screens.detailsScreen != null)
            screens.detailsScreen.reset();
        else
            screens.detailsScreen = screens.getDetailsScreen();

        String[] fields = {"Group Name", "Sent by", record.photoUrl.equals("") ? "" : "At"};
        String nick = null;
        if ((nick = app.navigator.getNick(record.userId)) == null)
            nick = record.statusText;
        String[] values = {record.status, nick, record.photoUrl};

        screens.detailsScreen.setFields(fields, values);
        screens.detailsScreen.finishLayout();

        acceptDialog = new RadioGroup("Do you want to accept it?", screens.detailsScreen.getContentWidth(), 0);
        acceptDialog.addOption(screens.acceptLabel);
        acceptDialog.addOption("Deny");
        screens.detailsScreen.addRadioGroup(acceptDialog);

        userName = record.userId;
        indexName = record.status;
        screenCode = 5004;		// So we know we need to show a response when items are selected
        app.getDisplay().setCurrent(screens.detailsScreen);
    }


    /**
     * The list is chosen by clearAction, not by index, so a type 8 request and a type 11 news item
     * share this path. The item is removed as soon as its details are shown.
     */
    private void showMessageDetail(int index, int itemId)
    {
        UserRecord record = null;
        if (NewsAlertController.clearAction == 1001)
            record = (UserRecord)news.elementAt(itemId);
        else if (NewsAlertController.clearAction == 1002)
            record = (UserRecord)requests.elementAt(itemId);

        if (screens.detailsScreen != null)
            screens.detailsScreen.reset();
        else
            screens.detailsScreen = screens.getDetailsScreen();

        String msgSender = "Message", sentBy = "Sent by", sentAt = "At";
        String[] fields = {msgSender, sentBy, sentAt};
        String nick = null;
        if ((nick = app.navigator.getNick(record.userId)) == null)
            nick = record.statusText;
        String[] values = {record.status, nick, record.photoUrl};
        userName = record.userId;

        screens.detailsScreen.setFields(fields, values);
        app.getDisplay().setCurrent(screens.detailsScreen);
        removeNotification(NewsAlertController.clearAction, itemId);
    }

    /**
     * With status "bob,robert" and statusText "robert", the screen shows old "bob" and new
     * "robert". The news item is removed once shown.
     */
    private void showNickChange(int itemId) {
        UserRecord record = (UserRecord)news.elementAt(itemId);

        if (screens.detailsScreen != null) {
            screens.detailsScreen.reset();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String oldLabel = "Old nick name";
        String newLabel = "New nick name";
        String[] fields = {oldLabel, newLabel};
        String[] nicks = TextUtils.split(record.status, ",");
        String[] values = {nicks[0], record.statusText};

        userName = record.userId;
        screens.detailsScreen.setFields(fields, values);
        app.getDisplay().setCurrent(screens.detailsScreen);

        removeNotification(1001, itemId);
    }


    /**
     * Shows statusText as the contact name and status as the message, then removes the news item.
     */
    private void showStatusChange(int itemId) {
        UserRecord record = (UserRecord)news.elementAt(itemId);

        if (screens.detailsScreen != null) {
            screens.detailsScreen.reset();
        } else {
            screens.detailsScreen = screens.getDetailsScreen();
        }

        String nameLabel = "Contact name";
        String statusLabel = "Status message";
        String[] fields = {nameLabel, statusLabel};
        String[] values = {record.statusText, record.status};

        userName = record.userId;
        screens.detailsScreen.setFields(fields, values);
        app.getDisplay().setCurrent(screens.detailsScreen);

        removeNotification(1001, itemId);
    }

    /**
     * Shared URL buffer: sendRequestResponse and clearAllNotifications rebuild it, and
     * appendUsersOfType appends to it.
     */
    private String requestUrl = "";

    public final void sendRequestResponse(String group, boolean accept, Displayable next) {
        // The request type is the lower-cased accept or reject label. Accepting also adds a
        // membership type of 2, and command 5001 or 5002 tells onResponse which branch ran. The
        // names are encoded here and the URL goes as given (104).
        requestUrl = (new StringBuffer()).append(app.servletUrl).append("responseToRequest?type=").append((accept ? screens.acceptLabel : screens.rejectLabel).toLowerCase()).append("&pk_sUserName=").append(GroupController.urlEncode(userName)).append("&pk_sCircleName=").append(GroupController.urlEncode(group)).toString();
        if (accept == true)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("&iMembershipType=2").toString();
            (new HttpRequest(this, next, requestUrl, 5001, 104)).start();
        }
        else
            (new HttpRequest(this, next, requestUrl, 5002, 104)).start();
		
        // The wait text is the chosen label followed by "ing... ".
        WaitScreen.showMessage((new StringBuffer()).append(accept ? screens.acceptLabel : screens.rejectLabel).append("ing... ").toString());
    }




    /**
     * Type 1002 removes from requests and 1001 from news; any other type only refreshes the
     * navigator count. Once both lists are empty, the alerts are reset.
     */
    public final void removeNotification(int type, int itemId)
    {
        if (type == 1002)
            requests.removeElementAt(itemId);
        else if (type == 1001)
            news.removeElementAt(itemId);

        app.navigator.updateNotificationCount();
        if (!hasNotifications())
            NewsAlertController.resetAlerts();
    }

    /**
     * Sum of both list sizes; it does not use the per-type counts.
     */
    public final int pendingCount()
    {
        return news.size() + requests.size();
    }
	
    public final boolean hasNotifications()
    {
        if (requests.size() > 0 || news.size() > 0)
            return true;
        return false;
    }

    public final boolean hasNewsItems()
    {
        if (news.size() > 0)
            return true;
        return false;
    }


    public final boolean hasRequestItems()
    {
        if (requests.size() > 0)
            return true;
        return false;
    }

    /**
     * Shared cursor record. parseNotifications, appendUsersOfType and clearAllNotifications all
     * overwrite it, so it holds only the last record one of them touched.
     */
    private UserRecord current;

    /**
     * Appends the user id of every request of the given type, each followed by "|". Users a and b
     * give "a|b|", and no match appends nothing.
     */
    private void appendUsersOfType(int type)
    {
        for (int i=0;i < requests.size();i++)
        {
            current = (UserRecord)requests.elementAt(i);
            if (current.index == type)
                requestUrl = (new StringBuffer()).append(requestUrl).append(current.userId).append("|").toString();
        }
    }


    /**
     * Rejects every pending request in one call. The URL lists the command names joined by "|",
     * then the parameter groups for each type present. For one type 9 request from u1 and one type
     * 7 invitation to group g, it becomes command=multipleSubscribeResponse|responseToInvite, then
     * &sub_res_username=…&to=u1|&name=u1|&domain=…, then &inv_UserName=…&inv_CircleName=g|.
     * Without type 9, the command value starts with "|conferenceRejection" or with a later name.
     */
    private void clearAllNotifications(Displayable next)
    {
        boolean goServer = false;
        // Slots 6 to 10 are recounted from the current list, because removals and skipped
        // duplicates can make the parse-time totals wrong. Slots for other types are left alone.
        for (int i=6;i <= 10;i++) counts[i] = 0;
        for (int i=0;i < requests.size();i++) counts[((UserRecord)requests.elementAt(i)).index]++;

        requestUrl = (new StringBuffer()).append(app.servletUrl).append("clearAllNotification?").append("command").append("=").toString();
        if (counts[9] > 0)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("multipleSubscribeResponse").toString();	// Always rejection for these requests
            goServer = true;
        }
		
        if (counts[10] > 0)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("|conferenceRejection").toString();			// Always reject for these requests
            goServer = true;
        }
		
        if (counts[7] > 0)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("|responseToInvite").toString();
            goServer = true;
        }
		
        if (counts[6] > 0)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("|responseToRequest").toString();
            goServer = true;
        }
				
        if (counts[9] > 0)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("&sub_res_username=").append(MainController.userToken).append("&to=").toString();
            appendUsersOfType(9);
            requestUrl = (new StringBuffer()).append(requestUrl).append("&name=").toString();
            appendUsersOfType(9);
            requestUrl = (new StringBuffer()).append(requestUrl).append("&domain=").append(MainController.xmppHost).toString();
        }
		
        if (counts[10] > 0)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("&conf_username=").append(MainController.userToken).toString();
            requestUrl = (new StringBuffer()).append(requestUrl).append("&room=").toString();
            for (int i=0; i<requests.size(); i++) {
                current = (UserRecord)requests.elementAt(i);
                if (current.index == 10) {
                    String[] participants = TextUtils.split(current.status, ",");
                    // The room is the second comma part when there is one, otherwise the first.
                    requestUrl = (new StringBuffer()).append(requestUrl).append(participants[participants.length > 1 ? 1 : 0]).append("|").toString();
                }
            }
            requestUrl = (new StringBuffer()).append(requestUrl).append("&inviter=").toString();
            appendUsersOfType(10);
            requestUrl = (new StringBuffer()).append(requestUrl).append("&reason=").toString();
            // One reason is written per counted type 10 invitation. counts is taken from requests
            // above, so it matches the number of rooms listed.
            for (int i=0; i<counts[10]; i++)
                requestUrl = (new StringBuffer()).append(requestUrl).append("Do not want to group chat|").toString();
        }
		
        if (counts[7] > 0)
        {
            // Each invitation is listed by group name (status) followed by "|".
            requestUrl = (new StringBuffer()).append(requestUrl).append("&inv_UserName=").append(MainController.userToken).append("&inv_CircleName=").toString();
            for (int i=0;i<requests.size();i++) {
                current = (UserRecord)requests.elementAt(i);
                if (current.index == 7)
                    requestUrl = (new StringBuffer()).append(requestUrl).append(current.status).append("|").toString();
            }
        }
		
        if (counts[6] > 0)
        {
            requestUrl = (new StringBuffer()).append(requestUrl).append("&rq_UserName=").toString();
            appendUsersOfType(6);
            requestUrl = (new StringBuffer()).append(requestUrl).append("&rq_CircleName=").toString();
            for (int i=0;i<requests.size();i++)
            {
                current = (UserRecord)requests.elementAt(i);
                if (current.index == 6)
                    requestUrl = (new StringBuffer()).append(requestUrl).append(current.status).append("|").toString();
            }
        }

        // Invoke server only if there are requests that need a server-side rejection
		
        if (goServer)
        {
            (new HttpRequest(this, next, requestUrl, 10013, 102)).start();
            // The lists are emptied only when the server replies, in onResponse for command 10013.
            WaitScreen.showMessage("Rejecting all...");
        }
        else
        {
            // Only offline messages (type 8), or an empty list, reach this branch. They need no
            // server call, so the list is emptied locally.
            clearLists();
            AlertDialog.showMessage("Success", "Successfully cleared all requests", getCurrentScreen(), 4);
        }
    }
	
    // Clears the list that is currently shown
    private void clearLists()
    {
        // Requests removed this way are not subtracted from counts until clearAllNotifications
        // recounts them. updateNotificationCount runs even when clearAction matches neither code.
        if (NewsAlertController.clearAction == 1001)
            news.removeAllElements();
        else if (NewsAlertController.clearAction == 1002)		
            requests.removeAllElements();
        app.navigator.updateNotificationCount();
    }


    /**
     * Codes 5001 and 5002 remove the selected request, 10013 empties the current list, and every
     * command passes the reply text to the tab list.
     */
    public final void onResponse(Displayable caller, byte[] response, int command)
    {
        boolean error = false;
        String resp = null;
		
        // Any occurrence of "error" in the reply, in any letter case, counts as a failure. The
        // bytes are decoded with the platform's default charset.
        error = (resp = new String(response)).toLowerCase().indexOf("error") != -1;
        if (command == 10013)				// This is to clear all
        {
            // The list is emptied whether or not the server reported an error.
            clearLists();
            // Now show the result
            if (error)
                AlertDialog.showMessage("ERROR", "An error occured during clearing the notifications.", getCurrentScreen(), 4);
            else
                AlertDialog.showMessage("Success", "Successfully cleared all requests", getCurrentScreen(), 4);
            app.getTabList().update(resp);
            return;
        }
        if (command == 5001)				// Request accepted
        {
            removeCurrentAndShow(error ? "ERROR" : "Success", error ? "An error occured during the acceptance.." : "Accepted successfully.");
        }
        else if (command == 5002)				// Request rejected
        {
            removeCurrentAndShow(error ? "ERROR" : "Success", error ? "An error occured during clearing the notifications." : "Rejected successfully.");
        }
        app.getTabList().update(resp);
    }

    /**
     * A null title skips the dialog and switches straight to the given screen.
     */
    private void showResult(String title, String message, Displayable current) {
        if (title != null) {
            AlertDialog.showMessage(title, message, current, 4);
        }
        else
        {
            app.getDisplay().setCurrent(current);
        }
    }

    /**
     * Removes the request at the requests screen's current selection, so the selection must still
     * point at the request the response belongs to.
     */
    public final void removeCurrentAndShow(String title, String content)
    {
        requests.removeElementAt(screens.requestsScreen.getSelectedIndex());
        app.navigator.updateNotificationCount();
        showResult(title, content, getCurrentScreen());
    }


    // If there are no more items after removing, put the target canvas

    public final Displayable getCurrentScreen()
    {
        // Prefers the list that clearAction names and falls back to the other one. Each chosen
        // list is rebuilt before it is returned. With both lists empty, alerts are reset and
        // homeScreen is returned; a clearAction matching neither code gives null.
        Displayable nextScreen = null;

        if (NewsAlertController.clearAction == 1001)
        {
            if (hasNewsItems())
            {
                refreshScreens();
                nextScreen = screens.newsScreen;
            }
            else if (hasRequestItems())
            {
                showRequestAlerts();
                nextScreen = screens.requestsScreen;
            }
            else {
                NewsAlertController.resetAlerts();
                // homeScreen is assigned in handleDialogResult on response 10010 and is null until
                // then.
                nextScreen = homeScreen;
            }
        }
        else if (NewsAlertController.clearAction == 1002)
        {
            if (hasRequestItems())
            {
                showRequestAlerts();
                nextScreen = screens.requestsScreen;
            }
            else if (hasNewsItems())
            {
                refreshScreens();
                nextScreen = screens.newsScreen;
            }
            else {
                NewsAlertController.resetAlerts();
                nextScreen = homeScreen;
            }
        }

        return nextScreen;
    }


    /**
     * resultCode 2000 carries out the action named by response: 10012 clears one item, 10013
     * clears all, and 10010 resumes the list. resultCode 2001 only switches back to the list or
     * home screen.
     */
    public final void handleDialogResult(int response, int resultCode)
    {
        if (resultCode == 2000)
        {
            if (response == 10012)
            {
                // This is for clearing a single item
                if (requestType == 9)
                {
                    // The subscription is refused with the user id in all three user fields. The
                    // record stays in requests here.
                    app.getTabList().pendingAction = 2;
                    // This uses the record at the request screen's current selection.
                    UserRecord record = (UserRecord)requests.elementAt(screens.requestsScreen.getSelectedIndex());
                    app.getTabList().client.respondToSubscription(record.userId, record.userId, record.userId, MainController.xmppHost, false);
                    WaitScreen.showMessage("Rejecting ...");
                }
                else if (requestType == 10)
                {
                    // Decline the selected chatroom invitation
                    UserRecord record = (UserRecord)requests.elementAt(screens.requestsScreen.getSelectedIndex());
					
                    String[] participants = TextUtils.split(record.status, ",");
					
                    // The room id is the second comma part when there is one, otherwise the first.
                    app.getHelpScreen().declineInvitation(participants[participants.length > 1 ? 1 : 0], record.userId, "Don't want to chat.");
                    WaitScreen.showMessage("Rejecting ...");
                }
                else if (requestType == 7)
                {
                    // This is the circle name in this case
                    String circle = ((UserRecord)requests.elementAt(screens.requestsScreen.getSelectedIndex())).status;
                    // The group name goes to respondToInvitation with false, and the next screen
                    // is worked out first by getCurrentScreen.
                    app.contactList.groups.respondToInvitation(circle, false, getCurrentScreen());
                }
                else if (requestType == 6)
                {
                    String circle = ((UserRecord)requests.elementAt(screens.requestsScreen.getSelectedIndex())).status;
                    // sendRequestResponse reads userName, so the requester's detail screen must
                    // have been opened first to set it.
                    sendRequestResponse(circle, false, screens.requestsScreen);
                }
                else
                {
                    // Other request types, such as offline messages, and all news items are
                    // removed locally with no server call.
                    if (NewsAlertController.clearAction == 1001)
                    {
                        removeNotification(1001, screens.getNewsScreen().getSelectedIndex());
                        AlertDialog.showMessage("Success", "Successfully cleared the news", getCurrentScreen(), 6);
                    }
                    else if (NewsAlertController.clearAction == 1002)
                    {
                        removeNotification(1002, screens.getRequestsScreen().getSelectedIndex());
                        AlertDialog.showMessage("Success", "Successfully cleared the request", getCurrentScreen(), 6);
                    }
                }
            }
            
            else if (response == 10013) // This is clear all
            {
                // Clearing all requests can go through the server. Clearing all news is always
                // local.
                if (NewsAlertController.clearAction == 1002)
                    clearAllNotifications(screens.requestsScreen);
                else if (NewsAlertController.clearAction == 1001)
                {
                    clearLists();
                    AlertDialog.showMessage("Success", "Successfully cleared all news", getCurrentScreen(), 4);
                }
            }
            else if (response == 10010)
            {
                // homeScreen is captured before resumeScreen, so getCurrentScreen can fall back to
                // it later.
                homeScreen = screens.homeScreen;
                resumeScreen();
            }
        }
        else if (resultCode == 2001)
        {
            if (response == 10012 || response == 10013)
            {
                if (NewsAlertController.clearAction == 1001)
                {
                    Displayable screen = screens.getNewsScreen();
                                   
                    app.getDisplay().setCurrent(screen);
                }
                else if (NewsAlertController.clearAction == 1002)
                    app.getDisplay().setCurrent(screens.getRequestsScreen());
            }
            else if (response == 10010)
                app.getDisplay().setCurrent(screens.homeScreen);
        }
    }

    /**
     * The screen shown once both lists are empty.
     */
    public Displayable homeScreen;

}
