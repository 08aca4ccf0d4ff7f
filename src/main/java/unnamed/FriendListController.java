/*
 * Keeps the friend list in step with server replies and handles the commands of the add-friend,
 * search-result and request-accept screens. onResponse is the entry point for network replies. It
 * splits the text into '|' tokens kept in responseTokens, runs a branch chosen by request id, and
 * then always hands the text to handleMessage. handleMessage covers further ids and, unless the
 * reply is a ForceQuit, ends in handlePiggyback, which works through pushed events carried before
 * a "PIGGYBACK" marker. Handlers read public fields such as addJids, removeJid, acceptJid and
 * pendingAction, so these must hold the values of the request being answered. Ordering is done in
 * stages that share scratch fields and swapEntries: sortFriendList, partitionByFlags,
 * partitionByGroup, then sortByName.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FriendListController implements FriendsEventListener, ResponseHandler, CommandListener {

    /**
     * Taken from app.navigator. Its friends Vector of Place entries is the list that every sort
     * and response handler edits in place, and the one indexOfFriend searches.
     */
    public FriendsController friendList;
    private MainController app;
    /**
     * Built with this object as its listener. It sends the add, remove, search and subscription
     * requests and owns the find, result and accept screens read below.
     */
    public BuddyManager controller;
    public NotificationController notifier;
    /**
     * Set to 1 for Accept or 2 for Deny in handleRequestChoice before the request goes out.
     * handleMessage reads it on the id-1010 reply and sets it back to -1, but only for "OK" or
     * "ERR" replies.
     */
    public int pendingAction = -1;
    /**
     * Scratch fields used only inside one sort pass. sortByName compares through tmpA and tmpB,
     * and swapEntries parks one element in swapTemp.
     */
    private Place tmpA;
    private Place tmpB;
    private Place swapTemp;
    private int minIndex;
    /**
     * Search paging window. startSearch sets 0 and 19, and the next and previous page commands
     * move both ends by 20, so the windows run 0-19, 20-39 and so on. handleAddResult tests
     * rangeStart == 0 to place the previous-page key.
     */
    private int rangeStart = 0;
    private int rangeEnd = 0;
    private int rangeSize;
    /**
     * Number of port-13 entries that sortFriendList moved to the front. Port 13 is the value
     * handlePresence stores for an "available" presence.
     */
    private int availableCount;
    /**
     * Number of port-12 entries placed right after the port-13 block. Port 12 is the value
     * handlePresence stores for "unavailable" and for any status it does not recognise.
     */
    private int offlineCount;
    /**
     * Set by partitionByFlags. This field counts entries whose pending flag is set, and
     * pendingCount counts entries whose highlighted flag is set. Each helper resets only its own
     * counters, so a caller can still read its own counts after the nested partition calls return.
     */
    private int pendingCount;
    private int blockedCount;
    /**
     * Set by partitionByGroup. flaggedCount counts entries with changed set, conferenceCount
     * counts hosts starting with MainController.xmppHost, and gmailCount counts hosts starting
     * with "gmail".
     */
    private int flaggedCount;
    private int statusCode;
    private int conferenceCount;
    private int gmailCount;
    private String entryName;
    /**
     * The search text, trimmed and lower-cased by startSearch. handleAddResult reuses it on error
     * replies to look the name up and to prefill the invite screen.
     */
    public String addName = "";
    public Displayable currentDisplayable;
    /**
     * The last non-empty filter keyword. After an add or a delete changes the list, handlers
     * re-run filterFriends with it while friendList.filtering is true.
     */
    private String searchKeyword = "";
    /**
     * True when addFriend started the request. On the id-6 reply, handleMessage uses it to return
     * the alert to friendList.currentDisplay instead of the find form's nextDisplay, then clears
     * it.
     */
    public boolean addFromSearch = false;
    /**
     * Read by the id-6 reply. addUserName + "@" + addJid is the lookup key, and addJid becomes the
     * host of the new Place, which gets port 15.
     */
    public String addUserName = "";
    public String addDisplayName = "";
    public String addJid = "";
    /**
     * Parallel arrays for a multi-add. handleAddResponse matches result token l to addJids[l] and
     * addNames[l], and every added Place gets addHost.
     */
    public String[] addJids;
    public String[] addNames;
    public String addHost;
    /**
     * Parallel arrays for a multi-remove. Result token l in handleRemoveResponse applies to
     * removeJids[l] and removeNames[l].
     */
    public String[] removeJids;
    public String[] removeNames;
    /**
     * The single friend being deleted. handlePresence ignores presence for this jid until
     * handleDeleteResponse sets it back to "".
     */
    public String removeJid = "";
    /**
     * Read on an id-1010 "OK" reply after Accept, to add acceptJid with acceptName and
     * acceptDomain as a port-12 Place if it is not already listed.
     */
    public String acceptJid = "";
    public String acceptName = "";
    public String acceptDomain = "";
    /**
     * When true, handleDeleteResponse goes back to the friends screen instead of showing any
     * alert. handlePiggyback sets it to false when an UNSUB_REQ event arrives.
     */
    public boolean unsubscribePending = false;
    /**
     * Set for each reply from an "ERROR" prefix. The id-4007 branch in onResponse tests the
     * shorter "ERR" prefix instead.
     */
    private boolean lastResponseError = false;
    /**
     * The '|' tokens of the reply being handled. handleAddResult, showSearchResults and
     * handleFriendListResponse read these tokens, so they only hold meaning during an onResponse
     * call.
     */
    private String[] responseTokens;

    public FriendListController(MainController app) {
        this.app = app;
        friendList = app.navigator;
        controller = new BuddyManager(app, this);
        // The field has no initializer, so this test is true here and a NotificationController is
        // always created. Later null checks recreate one if the public field is cleared.
        if (notifier == null) {
            notifier = new NotificationController(app);
        }



        Vector v = new Vector(0, 1);
    }



    // Selection sort by label over the half-open range [i, j).
    private void sortByName(int i, int j) {
        // Indexes inside the loops are relative to i, and swapEntries adds i back. For example,
        // i=3 and j=6 give rangeSize 3 and compare positions 3..5. String.compareTo orders by char
        // code, so uppercase labels come before lowercase ones. A range with fewer than one
        // element returns unchanged.
        rangeSize = j - i;
        if (rangeSize < 1) {
            return;
        }
        for (int l = 0; l < rangeSize - 1; l++) {
            minIndex = l;
            for (int k2 = l + 1; k2 < rangeSize; k2++) {
                tmpA = (Place) friendList.friends.elementAt(k2 + i);
                tmpB = (Place) friendList.friends.elementAt(minIndex + i);
                if (tmpA.label.compareTo(tmpB.label) < 0) {
                    minIndex = k2;
                }
            }

            // Runs even when minIndex == l, which swaps an element with itself and leaves the
            // Vector unchanged.
            swapEntries(minIndex + i, l + i);
        }

    }

    /**
     * Works on the inclusive range [i, j]. It moves entries with changed set to the front, then
     * entries whose host starts with xmppHost, then those starting with "gmail", leaves the rest
     * last, and sorts each block by label. Example: [A(xmpp host), B, C(changed), D(gmail host),
     * E] becomes [C, A, B, D, E], then [C, A, D, B, E], giving sort ranges [0,1), [1,2), [2,3) and
     * [3,5).
     */
    private void partitionByGroup(int i, int j) {
        flaggedCount = 0;
        conferenceCount = 0;
        gmailCount = 0;
        // Covers one-element blocks and the empty blocks that callers pass as (i, i-1). The
        // counters are already zeroed, so nothing stale remains.
        if (i >= j) {
            return;
        }
        for (int k = i; k <= j; k++) {
            if (((Place) friendList.friends.elementAt(k)).changed) {
                // The target i + flaggedCount is never past k, so each swap only moves an
                // already-scanned, unflagged entry forward into the unscanned part.
                swapEntries(k, i + flaggedCount);
                flaggedCount++;


            }
        }

        // Scans only the part after the changed block, so an entry lands in the first group it
        // matches, in the order changed, xmpp host, gmail.
        for (int l = i + flaggedCount; l <= j; l++) {
            entryName = ((Place) friendList.friends.elementAt(l)).host;
            if (entryName.startsWith(MainController.xmppHost)) {
                swapEntries(l, i + conferenceCount + flaggedCount);
                conferenceCount++;

            }
        }

        for (int i1 = (i + conferenceCount) + flaggedCount; i1 <= j; i1++) {
            entryName = ((Place) friendList.friends.elementAt(i1)).host;
            if (entryName.startsWith("gmail")) {
                swapEntries(i1, ((i + flaggedCount) + gmailCount) + conferenceCount);
                gmailCount++;

            }
        }

        sortByName(i, i + flaggedCount);
        sortByName(i + flaggedCount, (i + flaggedCount) + conferenceCount);
        sortByName((i + flaggedCount) + conferenceCount, ((i + flaggedCount) + gmailCount) + conferenceCount);
        // sortByName takes a half-open end, so the inclusive end j becomes j + 1 for the last
        // block.
        sortByName(((i + flaggedCount) + conferenceCount) + gmailCount, j + 1);
    }

    /**
     * Same partition scheme as partitionByGroup over the inclusive range [i, j]. Entries with
     * pending set go first and entries with highlighted set go next, and each of the three blocks
     * is then split by partitionByGroup.
     */
    private void partitionByFlags(int i, int j) {
        blockedCount = 0;
        pendingCount = 0;
        if (i >= j) {
            return;
        }
        for (int k = i; k <= j; k++) {
            if (((Place) friendList.friends.elementAt(k)).pending) {
                swapEntries(k, i + blockedCount);
                blockedCount++;


            }
        }

        for (int l = i + blockedCount; l <= j; l++) {
            if (((Place) friendList.friends.elementAt(l)).highlighted) {
                swapEntries(l, ((i + blockedCount) + pendingCount));
                pendingCount++;

            }
        }

        // When blockedCount is 0 the end is i - 1, which is below i, so partitionByGroup returns
        // without work. The same holds for an empty highlighted block.
        partitionByGroup(i, (i + blockedCount) - 1);
        partitionByGroup(i + blockedCount, ((i + blockedCount) + pendingCount) - 1);
        partitionByGroup((i + blockedCount) + pendingCount, j);
    }

    /**
     * Swaps positions i and j in the shared Vector. Both indexes must be in range, and i == j
     * leaves it unchanged.
     */
    private void swapEntries(int i, int j) {
        swapTemp = (Place) friendList.friends.elementAt(j);
        friendList.friends.setElementAt((Place) friendList.friends.elementAt(i), j);
        friendList.friends.setElementAt(swapTemp, i);
    }

    // Orders friends by status (13 first, then 12, then the rest), then by flags, group and name.
    public final void sortFriendList() {
        // Port 15 entries, which handlePresence stores for "pending", and port 2 entries, stored
        // for "blocked", fall into the third band with any other value.
        availableCount = 0;
        offlineCount = 0;
        for (int i = 0; i < friendList.friends.size(); i++) {
            statusCode = ((Place) friendList.friends.elementAt(i)).port;
            if (statusCode == 13) {
                swapEntries(i, availableCount);
                availableCount++;
            }
        }

        for (int j = availableCount; j < friendList.friends.size(); j++) {
            statusCode = ((Place) friendList.friends.elementAt(j)).port;
            if (statusCode == 12) {
                swapEntries(j, availableCount + offlineCount);
                offlineCount++;
            }
        }

        // With no port-13 entries this passes (0, -1). With an empty list the last call passes (0,
        // -1) as well. partitionByFlags returns at once in both cases.
        partitionByFlags(0, availableCount - 1);
        partitionByFlags(availableCount, (availableCount + offlineCount) - 1);
        partitionByFlags(availableCount + offlineCount, friendList.friends.size() - 1);
        friendList.refreshFriendsScreen();
    }

    public final void addFriend(String s, String s1, Displayable displayable) {
        // Strips any resource and domain, so "bob@host/res" becomes "bob" before the self check
        // and the lookup.
        s = TextUtils.split(s, "/")[0];
        s = TextUtils.split(s, "@")[0];
        // Compared case-insensitively against the logged-in user's token. Adding yourself only
        // shows a warning over the given screen.
        if (s.equalsIgnoreCase(MainController.userToken)) {
            AlertDialog.showMessage("Warning", "Oops, you cannot add yourself as friend. Try adding someone else.", displayable, 4);
            return;
        }
        // Unknown names are requested with the bare name as both ids. currentDisplay and
        // addFromSearch are set first so the id-6 reply can return its alert to this screen.
        int i = friendList.indexOfFriend(s, 1);
        if (i == -1) {
            addFromSearch = true;
            friendList.currentDisplay = displayable;
            controller.addBuddy(s, s, s1, MainController.xmppHost);
            return;
        }
        Place place = (Place) friendList.friends.elementAt(i);
        // A listed entry with port 15, the value stored for "pending", gets the pending warning.
        // Any other listed entry is reported as already a friend.
        if (place.port == 15) {
            AlertDialog.showMessage("Warning", "You sent an add request to ".concat(place.label).concat(", it is pending now."), displayable, 4);
            return;
        } else {
            AlertDialog.showMessage("Warning", friendList.getNickname(s).concat(" is already a friend of yours."), displayable, 4);
            return;
        }
    }

    private void handleRemoveResponse(String s) {
        String s1 = "";
        String s2 = "";
        String s3 = null;
        int j = 0;
        int k = 0;
        // The second '~' field holds one '|' result per requested jid, in removeJids order. There
        // must be at least removeJids.length results. "1" removes the matching entry and "0"
        // records a failure, while any other token counts as neither.
        String s4 = TextUtils.split(s, "~")[1];
        String as[] = TextUtils.split(s4, "|");
        for (int l = 0; l < removeJids.length; l++) {
            if (as[l].trim().equals("1")) {
                int i = friendList.indexOfFriend(removeJids[l], 1);
                if (i != -1) {
                    friendList.friends.removeElementAt(i);
                }
                // Each name is added with a leading comma that substring(1) drops later. For
                // removeNames {"a","b"} and results "1|0", s1 is ",a" and s2 is ",b", which gives
                // "Successfully removed a and  failed to remove b".
                s1 = s1.concat(",").concat(removeNames[l]);
                j = 1;
            } else if (as[l].trim().equals("0")) {
                s2 = s2.concat(",").concat(removeNames[l]);
                k = 1;
            }
        }

        if (j != 0 && k != 0) {
            s3 = "Successfully removed ".concat(s1.substring(1)).concat(" and ").concat(" failed to remove ").concat(s2.substring(1));
        } else if (j == 0 && k != 0) {
            s3 = " failed to remove ".concat(s2.substring(1));
        } else if (j != 0 && k == 0) {
            s3 = "Successfully removed ".concat(s1.substring(1));
        } else {
            s3 = "Failed to remove your selected friends";
        }
        // The list has changed size, so the screen is reset, the list re-sorted and redrawn, and
        // the summary is shown over the remove form.
        friendList.friendsScreen.reset();
        sortFriendList();
        friendList.refreshFriendsScreen();
        AlertDialog.showMessage("Info", s3, friendList.removeFriendForm.getScreen(), 4);
    }

    private void handleAddResponse(String s) {
        String s1 = "";
        String s2 = "";
        String s3 = "";
        int j = 0;
        int k = 0;
        // Same result layout as handleRemoveResponse, matched against addJids. Tokens are compared
        // as they are, without trim. Each success appends a port-15 Place on addHost.
        String s4 = TextUtils.split(s, "~")[1];
        String as[] = TextUtils.split(s4, "|");
        for (int l = 0; l < addJids.length; l++) {
            if (as[l].equals("1")) {
                friendList.friends.addElement(new Place(addJids[l], addNames[l], addHost, "", friendList.friendsScreen.getItemWidth(), 15));
                s1 = s1.concat(",").concat(addNames[l]);
                j = 1;
            } else if (as[l].equals("0")) {
                s2 = s2.concat(",").concat(addNames[l]);
                k = 1;
            }
        }

        // When no token is "1" or "0", s3 stays "" and that empty text is what the alert shows.
        if (j != 0 && k != 0) {
            s3 = "Successfully sent add request to ".concat(s1.substring(1)).concat(" and ").concat(" failed to add ").concat(s2.substring(1));
        } else if (j == 0 && k != 0) {
            s3 = " failed to add ".concat(s2.substring(1));
        } else if (j != 0 && k == 0) {
            s3 = "Successfully sent add request to ".concat(s1.substring(1));
        }
        sortFriendList();
        // New entries may match the active filter, so the filtered list is rebuilt from
        // searchKeyword.
        if (friendList.filtering) {
            friendList.filteredFriends.removeAllElements();
            friendList.filterFriends(searchKeyword);
        }
        AlertDialog.showMessage("Information", s3, controller.returnDisplay, 4);
        friendList.refreshFriendsScreen();
    }

    private void handleDeleteResponse(String s) {
        int i = 0;
        // Handles the reply for the single friend in removeJid. A reply starting with "OK" means
        // removed, and any other reply shows a retry alert.
        String s1 = friendList.getNickname(removeJid);
        if (s.startsWith("OK")) {
            i = friendList.indexOfFriend(removeJid, 0);
            if (i != -1) {
                // The port and row height are read before removeElementAt, since the entry is gone
                // afterwards. The port tells whether the removed entry was a pending request, and
                // the height drives the scroll.
                int j = ((Place) friendList.friends.elementAt(i)).port;
                int l = MessageListScreen.itemHeight((Place) friendList.friends.elementAt(i));
                friendList.friends.removeElementAt(i);
                if (friendList.friends.size() > 0) {
                    // If the selection pointed past the new end, it is clamped to the last entry.
                    // When only one row was visible, pageLimit drops by 250 and the screen is
                    // rebuilt before it scrolls back to the selection.
                    if (friendList.friendsScreen.selectedIndex2 >= friendList.friends.size()) {
                        friendList.friendsScreen.selectedIndex2 = friendList.friends.size() - 1;
                        if (friendList.friendsScreen.visibleCount == 1) {
                            FriendsController friendscontroller = friendList;
                            int i1 = friendList.pageLimit;
                            friendscontroller.pageLimit = i1 - 250;
                            friendList.refreshFriendsScreen();
                        }
                        friendList.friendsScreen.moveDown();
                        friendList.friendsScreen.scrollToSelection(true, 0);
                    } else {
                        friendList.friendsScreen.scrollToSelection(false, l);
                    }
                }
                if (friendList.filtering) {
                    friendList.filteredFriends.removeAllElements();
                    friendList.filterFriends(searchKeyword);
                    friendList.friendsScreen.reset();
                }
                // Only one follow-up runs, in this order: an unsubscribe goes back to the friends
                // list, a removed port-15 entry is announced as a denied request, and an open chat
                // with this jid is left for the friends list. The conversation is closed in every
                // case where the entry was found.
                if (unsubscribePending) {
                    friendList.showFriends();
                } else if (j == 15) {
                    AlertDialog.showMessage("Alert", TextUtils.split(s1, "@")[0].concat(" has denied your friend request."), null, 4);
                } else if (app.getDisplay().getCurrent() == app.getHelpScreen().ui.chatCanvas && app.getHelpScreen().ui.conversations.getJid(app.getHelpScreen().ui.conversations.selectedIndex).equalsIgnoreCase(removeJid)) {
                    friendList.showFriends();
                }
                app.getHelpScreen().ui.closeConversation(removeJid);
            } else if (app.getDisplay().getCurrent() == friendList.friendsScreen || app.getDisplay().getCurrent() == WaitScreen.instance) {
                friendList.showFriends();
            }
        } else {
            AlertDialog.showMessage("We could not remove this friend right away. Please try again later.", friendList.getFriendsScreen(), 4);
        }
        // Cleared on every path, so handlePresence stops ignoring this jid.
        removeJid = "";
    }

    private void handleMessage(String s, int i) {
        String as[] = TextUtils.split(s, "|");
        // ForceQuit ends the session with the server's text or a default message. It returns
        // before handlePiggyback, so no other events in the reply are handled.
        if (as[0].equalsIgnoreCase("ForceQuit")) {
            if (as.length > 1) {
                app.showFatalError(as[1]);
            } else {
                app.showFatalError("User ".concat(MainController.userName).concat(" logged on to GRID from another platform! Aborting application..."));
            }
            return;
        }
        // Reply to an accept or deny request. pendingAction tells which one was sent, and the
        // error text is the second '~' field.
        if (i == 1010) {
            if (s.startsWith("OK")) {
                if (pendingAction == 1) {
                    // The new friend is added with port 12 only when it is not already listed,
                    // then the list is re-sorted.
                    int k = friendList.indexOfFriend(acceptJid.concat("@").concat(acceptDomain), 0);
                    if (k == -1) {
                        friendList.friends.addElement(new Place(acceptJid, acceptName, acceptDomain, "", friendList.friendsScreen.getItemWidth(), 12));
                    }
                    sortFriendList();
                    notifier.removeCurrentAndShow("Accept", "Successfully accepted.");
                } else if (pendingAction == 2) {
                    notifier.removeCurrentAndShow("Deny", "Successfully denied.");
                }
                pendingAction = -1;
            } else if (s.startsWith("ERR")) {
                String as1[] = TextUtils.split(s, "~");
                if (pendingAction == 1) {
                    notifier.removeCurrentAndShow("Error", as1[1]);
                } else if (pendingAction == 2) {
                    notifier.removeCurrentAndShow("Error", as1[1]);
                }
                pendingAction = -1;
            }
        } else if (i == 6) {
            if (s.startsWith("OK~")) {
                int l = friendList.indexOfFriend(addUserName.concat("@").concat(addJid), 0);
                if (l == -1) {
                    friendList.friends.addElement(new Place(addUserName, addDisplayName, addJid, "", friendList.friendsScreen.getItemWidth(), 15));
                }
                sortFriendList();
                friendList.refreshFriendsScreen();
                if (friendList.filtering) {
                    friendList.filteredFriends.removeAllElements();
                    friendList.filterFriends(searchKeyword);
                }
                if (addFromSearch) {
                    AlertDialog.showMessage("Successful", "Successfully sent add request to ".concat(addDisplayName), friendList.currentDisplay, 4);
                    addFromSearch = false;
                } else {
                    AlertDialog.showMessage("Successful", "Successfully sent add request to ".concat(addDisplayName), ((BaseScreen) controller.getFindFriendsForm()).nextDisplay, 4);
                }
            } else if (s.startsWith("ERROR~")) {
                if (addFromSearch) {
                    AlertDialog.showMessage("ERROR", TextUtils.split(s, "~")[1], friendList.currentDisplay, 4);
                    addFromSearch = false;
                } else {
                    AlertDialog.showMessage("ERROR", TextUtils.split(s, "~")[1], ((BaseScreen) controller.getFindFriendsForm()).nextDisplay, 4);
                }
            }
        } else if (i == 17) {
            handleAddResponse(s);
        } else if (i == 18) {
            handleRemoveResponse(s);
        } else if (i == 8) {
            handleDeleteResponse(s);
        }
        // Runs for every reply that is not a ForceQuit, whatever its id, so pushed events are
        // handled even on unrelated replies.
        handlePiggyback(s);
    }

    private void handlePresence(String as[]) {
        String s = "";
        String s1 = "";
        String s2 = "";
        int i = as[2].indexOf("@");
        if (i != -1) {
            s1 = as[2].substring(0, i);
            s = as[2].substring(0, i);
            s2 = as[2].substring(i + 1);
            if (as[2].indexOf("/") != -1) {
                as[2] = as[2].substring(0, as[2].indexOf("/"));
            }
        } else {
            s1 = as[4];
            s = as[2];
        }
        // Room presence only touches the room screens and returns without changing the friend
        // list. "available" adds the room once while creatingRoom is set. "unavailable" appends a
        // "has left the room" line naming as[4] to an open conversation.
        if (s2.startsWith("conference")) {
            if (as[3].equalsIgnoreCase("available")) {
                if (app.getHelpScreen().indexOfRoom(s) == -1 && app.getHelpScreen().creatingRoom) {
                    app.getHelpScreen().creatingRoom = false;
                    app.getHelpScreen().addRoomEntry(as[2], s);
                }
            } else if (as[3].equalsIgnoreCase("unavailable")) {
                String s4 = as[4];
                app.getHelpScreen().ui.loadConversations();
                int k = app.getHelpScreen().ui.conversations.indexOf(as[2]);
                if (k != -1) {
                    app.getHelpScreen().ui.conversations.addMessage(
                            as[2], s.concat("(").concat(ChatController.currentTime()).concat(") : ").concat(s4).concat(" has left the room"), false);
                    app.getHelpScreen().ui.chatCanvas.repaint();
                }
            }
            return;
        }
        // Presence for the friend being deleted is skipped so that it cannot update the entry
        // while the delete is pending.
        if (s1 != null && !as[2].equalsIgnoreCase(removeJid)) {
            int j = -1;
            String s5 = as[3];
            int l = 12;
            if (s5.equalsIgnoreCase("available")) {
                l = 13;
            } else if (s5.equalsIgnoreCase("blocked")) {
                l = 2;
            } else if (s5.equalsIgnoreCase("unavailable")) {
                l = 12;
            } else if (s5.equalsIgnoreCase("pending")) {
                l = 15;
            }
            int i1 = friendList.indexOfFriend(as[2], 0);
            if (i1 != -1) {
                Place place = (Place) friendList.friends.elementAt(i1);
                j = place.port;
                // A "pending" status leaves the existing entry's port and location as they are.
                // Any other status replaces both.
                if (l != 15) {
                    place.setLocation(friendList.normalizeJid(as[5]), friendList.friendsScreen.getItemWidth());
                    place.port = l;
                    friendList.friends.setElementAt(place, i1);
                }
            }
            sortFriendList();
            // Looked up again because the sort may have moved the entry. j keeps the old port only
            // when the entry existed, so a change from 15 to another status is announced as an
            // accepted request.
            int j1 = friendList.indexOfFriend(as[2], 0);
            if (j1 != -1) {
                if (j == 15 && l != 15) {
                    AlertDialog.showMessage("Alert", friendList.getNickname(s1).concat(" has accepted your friend request."), null, 4);
                } else {
                    friendList.friendsScreen.repaint();
                }
            }
            if (app.getDisplay().getCurrent() == app.getChatScreen()) {
                app.getChatScreen().refreshPresence();
            }
        }
    }

    /**
     * Synchronized, so events from overlapping replies are handled one call at a time. Text from
     * "PIGGYBACK" onward is dropped and the rest is split on '~'. The loop stops before the last
     * '~' field, so that field is never handled. Any exception ends the call and drops the
     * remaining events.
     */
    public final synchronized void handlePiggyback(String s) {
        Object obj = null;

        try {

            int i = s.indexOf("PIGGYBACK");
            if (i == -1) {
                return;
            }
            s = s.substring(0, i);
            String as1[] = TextUtils.split(s, "~");
            for (int j = 0; j < as1.length - 1; j++) {
                String as[] = TextUtils.split(as1[j], "|");
                // Checks run by prefix in this order, so any field starting with "OK" or "ERROR"
                // is skipped before the MESSAGE checks.
                if (as1[j].startsWith("OK")) {
                    continue;
                }
                if (as1[j].startsWith("ERROR")) {
                    continue;
                }
                if (as1[j].startsWith("MESSAGE|SUB_REQ")) {
                    // Rewrites a subscription request into the notification format. For as[2]
                    // "Ann@h" and as[4] "Ann" it gives "NOTIFICATION|1|9|ann|0||Ann@h Sent friend
                    // Invitation to <token>@<xmppHost>|<time>|Ann".
                    String s1 = "NOTIFICATION|1|9|";
                    s1 = new StringBuffer().append(s1).append(TextUtils.split(as[2].toLowerCase(), "@")[0]).append("|0||").toString();
                    s1 = new StringBuffer().append(s1).append(as[2]).append(" Sent friend Invitation to ").append(MainController.userToken).append(
                            "@").append(MainController.xmppHost).append("|").toString();
                    s1 = new StringBuffer().append(s1).append(ChatController.currentTime()).toString();
                    s1 = new StringBuffer().append(s1).append("|").append(as[4]).toString();
                    if (notifier == null) {
                        notifier = new NotificationController(app);
                    }
                    notifier.screens.showNotification(s1, app.getDisplay().getCurrent()); continue;
                }
                if (as1[j].startsWith("MESSAGE|UNSUB_REQ")) {
                    unsubscribePending = false;
                    // The sender's jid is cut down to its bare name, and removeFriend is called
                    // with false, so no wait screen appears.
                    String s2 = as[2].trim();
                    as[2] = TextUtils.split(s2, "/")[0];
                    as[2] = TextUtils.split(as[2], "@")[0];
                    removeFriend(as[2], false); continue;
                }
                if (as1[j].startsWith("MESSAGE|PRESENCE")) {
                    handlePresence(as); continue;
                }
                if (as1[j].startsWith("MESSAGE|error")) {
                    AlertDialog.showMessage("Error", as[3], null, 4); continue;
                }
                if (as1[j].startsWith("NOTIFICATION|")) {
                    if (notifier == null) {
                        notifier = new NotificationController(app);
                    }
                    notifier.screens.showNotification(as1[j], app.getDisplay().getCurrent()); continue;
                }
                // Any field that matches none of the prefixes goes to the help screen's message
                // handler.
                app.getHelpScreen().handleMessage(as1[j]);
            }

        } catch (Exception exception) {
            return;
        }
    }

    private void addSelectedFriends() {
        // The checked texts and values come as parallel '|'-joined strings. One checked row sends
        // a single add with the value as both ids, and several rows send one batch that returns to
        // the find form's nextDisplay.
        String s = controller.friendsList.getCheckedTexts();
        String as[] = TextUtils.split(s, "|");
        String s1 = controller.friendsList.getCheckedValues();
        String as1[] = TextUtils.split(s1, "|");
        if (s1.equals("")) {
            AlertDialog.showMessage("Alert", "Please select a friend to continue.", null, 4);
        } else if (as1.length == 1) {
            controller.addBuddy(as1[0], as1[0], as[0], MainController.getSetting("XMPP_HOST"));
            WaitScreen.showMessage("Adding friend...");
        } else {
            controller.addBuddies(as1, as, MainController.getSetting("XMPP_HOST"), ((BaseScreen) controller.getFindFriendsForm()).nextDisplay);
            WaitScreen.showMessage("Adding multiple friends...");
        }
    }

    private void startSearch() {
        // A blank entry shows an error. Otherwise the search starts from the first page of 20.
        addName = controller.cellInput.text;
        addName = addName.trim().toLowerCase();
        if (!addName.equals("")) {
            rangeStart = 0;
            rangeEnd = 19;
            controller.searchGrid(controller.findFriendsForm, rangeStart, rangeEnd);
        } else {
            AlertDialog.showMessage("Error", "You did not specify who you want to add. Please specify someone.", null, 4);
        }
    }

    private void handleRequestChoice() {
        // Item 0 of the accept form must be a RadioGroup. pendingAction is set before the request
        // goes out so the id-1010 reply can read it. Any choice other than Accept or Deny sends
        // nothing and only shows the saved-for-later message.
        RadioGroup radiogroup = (RadioGroup) controller.acceptForm.getItem(0);
        String s = radiogroup.getSelectedText();
        if (s.equalsIgnoreCase("Accept")) {
            pendingAction = 1;
            controller.respondToSubscription(
                    controller.requesterJid.concat("@").concat(controller.requesterDomain),
                    controller.requesterJid, controller.requesterName, MainController.getSetting("XMPP_HOST"),
                    true);
            WaitScreen.showMessage("Accepting request...");
        } else if (s.equalsIgnoreCase("Deny")) {
            pendingAction = 2;
            controller.respondToSubscription(
                    controller.requesterJid.concat("@").concat(controller.requesterDomain),
                    controller.requesterJid, controller.requesterName, MainController.getSetting("XMPP_HOST"),
                    false);
            WaitScreen.showMessage("Denying request...");
        } else {
            notifier.removeCurrentAndShow("Decide later", "Your request has been saved, you can decide it later.");
        }
    }

    public final void commandAction2(CommandButton command, Displayable displayable) {
        // Checked for every screen without returning, so the screen-specific checks below still
        // run after the home page is shown.
        if (command == MainController.homeLink) {
            app.showPage();
        }
        if (displayable == controller.findFriendsForm) {
            if (command == controller.searchCommand) {
                startSearch();
            }
            if (command == controller.addFromBookCommand) {
                controller.showPhonebookPicker(displayable, false, this);
            }
            if (command == BuddyManager.inviteFriendsCommand) {
                app.getDisplay().setCurrent(app.keyHandler.getInviteScreen(controller.getFindFriendsForm(), false));
                app.keyHandler.numberField.setText("");
                return;
            }
            if (command == Commands.backPrimary || command == BaseScreen.SOFT_MIDDLE) {
                app.getDisplay().setCurrent(((BaseScreen) controller.getFindFriendsForm()).nextDisplay);
                return;
            }
        } else if (displayable == controller.friendsList) {
            if (command == controller.addCommand) {
                addSelectedFriends();
                return;
            }
            if (command == Commands.backPrimary || command == BaseScreen.SOFT_MIDDLE) {
                app.getDisplay().setCurrent(controller.getFindFriendsForm());
                return;
            }
            if (command == friendList.viewProfileCommand) {
                app.settingsLoader.showProfile(controller.friendsList.getItemValue(controller.friendsList.getSelectedIndex()), displayable);
                return;
            }
            // Both window ends move by 20 and the same list is requested again for the new page.
            if (command == controller.nextPageCommand) {
                rangeStart += 20;
                rangeEnd += 20;
                controller.searchGrid(controller.friendsList, rangeStart, rangeEnd);
                return;
            }
            if (command == controller.prevPageCommand) {
                rangeStart -= 20;
                rangeEnd -= 20;
                controller.searchGrid(controller.friendsList, rangeStart, rangeEnd);
                return;
            }
        } else if (displayable == controller.acceptForm) {
            if (command == controller.okCommand) {
                handleRequestChoice();
                return;
            }
            if (command == controller.viewProfileCommand) {
                app.settingsLoader.showProfile(controller.requesterJid, controller.acceptForm);
                return;
            } else if (command == Commands.backPrimary || command == BaseScreen.SOFT_MIDDLE) {
                app.getDisplay().setCurrent(controller.requestReturnDisplay);
                return;
            }
        }
    }

    private void showSearchResults(String as[]) {
        controller.getFriendsList().clearItems();
        // as[2] is the result count. Row j takes its value from token 2j+1 and its text from token
        // 2j+2, so row 1 uses tokens 3 and 4 and row 2 uses tokens 5 and 6. The user's own token
        // is left out, and a count of zero or less keeps the find form with an alert.
        int i = Integer.parseInt(as[2]);
        if (i <= 0) {
            AlertDialog.showMessage("Info", "No friends found.", controller.findFriendsForm, 4);
            return;
        }
        for (int j = 1; j <= i; j++) {
            String s = responseTokens[2 * j + 1];
            if (!s.equalsIgnoreCase(MainController.userToken)) {
                controller.friendsList.addImageTextNoteItem(null, responseTokens[2 * j + 2], s, false);
            }
        }
        app.getDisplay().setCurrent(controller.friendsList);
    }

    public final void onResponse(Displayable displayable, byte abyte0[], int i) {
        // new String(byte[]) decodes with the platform default charset. The tokens are stored
        // before dispatch because the handlers read responseTokens.
        String s = new String(abyte0);
        lastResponseError = s.startsWith("ERROR");
        responseTokens = TextUtils.split(s, "|");
        if (i == 4006) {
            handleAddResult();
        } else if (i == 32) {
            if (lastResponseError) {
                // An error here is only reported when the friends screen made the request.
                // Otherwise it passes silently.
                if (currentDisplayable.equals(friendList.friendsScreen)) {
                    AlertDialog.showMessage("Error", "There is a problem locating your friend right now. Please try again later.",
                            app.navigator.friendsScreen, 4);
                }
            } else {
                handleFriendListResponse();
            }
        } else if (i == 4007) {
            if (!s.startsWith("ERR")) {
                // tokens[0] is the item count n, and item k uses tokens 1+4k to 4+4k. For n=2,
                // items are built from tokens 1-4 and 5-8 into one "NOTIFICATION|2|7|...|7|..."
                // string.
                int j = Integer.parseInt(responseTokens[0]);
                if (j > 0) {
                    String s1 = new StringBuffer().append("NOTIFICATION|").append(responseTokens[0]).toString();
                    for (int k = 0; k < j; k++) {
                        s1 = new StringBuffer().append(s1).append("|7|").append(responseTokens[1 + k * 4]).append("|0||").append(
                                responseTokens[2 + k * 4]).append("|").append(responseTokens[3 + k * 4]).append("|").append(responseTokens[4 +
                                                                                                                                           k * 4]).toString();
                    }

                    if (notifier == null) {
                        notifier = new NotificationController(app);
                    }
                    notifier.screens.showNotification(s1, app.getDisplay().getCurrent());
                }
            }
        } else if (i == 1011) {
            friendList.showOnlineUsers(responseTokens);
        }
        handleMessage(s, i);
    }

    private void handleAddResult() {
        if (!lastResponseError) {
            // A "user" reply is a page of search results. The previous key goes right on the first
            // page and left otherwise, and the next key goes right when the last token is "0" and
            // left otherwise.
            if (responseTokens[1].equalsIgnoreCase("user")) {
                controller.getFriendsList();
                if (rangeStart == 0) {
                    controller.friendsList.setRightKey(controller.prevPageCommand);
                } else {
                    controller.friendsList.setLeftKey(controller.prevPageCommand);
                }
                if (responseTokens[responseTokens.length - 1].equals("0")) {
                    controller.friendsList.setRightKey(controller.nextPageCommand);
                } else {
                    controller.friendsList.setLeftKey(controller.nextPageCommand);
                }
                showSearchResults(responseTokens);
                return;
            }
            if (responseTokens[2].equalsIgnoreCase(MainController.userToken)) {
                AlertDialog.showMessage("Error", "Oops, you cannot add yourself as friend. Try adding someone else.",
                        controller.getFindFriendsForm(), 4);
            } else {
                // A single matched user not yet listed becomes a one-row result list. A listed one
                // is reported using the last token as its name and the typed text.
                int i = friendList.indexOfFriend(responseTokens[2], 1);
                if (i == -1) {
                    controller.getFriendsList().clearItems();
                    controller.friendsList.addImageTextNoteItem(
                            null, responseTokens[responseTokens.length - 1], responseTokens[2], false);
                    controller.friendsList.setRightKey(controller.nextPageCommand);
                    controller.friendsList.setRightKey(controller.prevPageCommand);
                    app.getDisplay().setCurrent(controller.friendsList);
                    return;
                }
                AlertDialog.showMessage("Error", responseTokens[responseTokens.length - 1].concat(" (").concat(controller.cellInput.text).concat(
                        ") is already in your friend list"), controller.getFindFriendsForm(), 4);
            }
        } else if (responseTokens[1].equalsIgnoreCase("cellNumber")) {
            app.getDisplay().setCurrent(app.keyHandler.getInviteScreen(controller.getFindFriendsForm(), true));
            app.keyHandler.numberField.setText(addName);
        } else {
            // Other errors check the searched name against the list, with pending requests
            // reported separately, then against the user's own name, and otherwise open an empty
            // invite screen.
            int j = friendList.indexOfFriend(addName, 2);
            if (j != -1) {
                Place place = (Place) friendList.friends.elementAt(j);
                if (place.port == 15) {
                    AlertDialog.showMessage("Warning", "You sent an add request to ".concat(place.label).concat(", it is pending now."),
                            controller.getFindFriendsForm(), 4);
                } else {
                    AlertDialog.showMessage("Error", addName.concat(" is already a friend of yours."), controller.getFindFriendsForm(), 4);
                }
            } else if (addName.equalsIgnoreCase(MainController.userName)) {
                AlertDialog.showMessage("Error", "Oops, you cannot add yourself as friend. Try adding someone else.",
                        controller.getFindFriendsForm(), 4);
            } else {
                app.getDisplay().setCurrent(app.keyHandler.getInviteScreen(controller.getFindFriendsForm(), true));
                app.keyHandler.numberField.setText("");
            }
        }
        // The two paths that open the result list return before this line, so the typed text stays
        // in the field for them.
        controller.cellInput.setText("");
    }

    private void handleFriendListResponse() {
        if (friendList.friends.size() == 0) {
            friendList.getFriendsScreen().setStatus(MainController.userName, MainController.lastError);
        }
        int i = Integer.parseInt(responseTokens[0]);
        // A last token of "1" empties the list and sets overPageLimit. When friends are loaded,
        // overPageLimit is recomputed as size > pageLimit.
        if (responseTokens[responseTokens.length - 1].equals("1")) {
            if (friendList.friends.size() > 0) {
                friendList.friends.removeAllElements();
            }
            friendList.overPageLimit = true;
        } else {
            friendList.overPageLimit = false;
        }
        if (i > 0) {
            app.navigator.loadFriends(responseTokens);
            app.getTabList().refresh();
            friendList.overPageLimit = friendList.friends.size() > friendList.pageLimit;
        }
        if (currentDisplayable.equals(friendList.friendsScreen)) {
            controller.loadInvitations(MainController.userToken);
            app.navigator.showFriends();
        } else {
            friendList.friendsScreen.repaint();
        }
        // The poll timer is created once, with this object as its handler and error display off.
        if (app.pollTimer == null) {
            app.pollTimer = new PollTask(this, null, -1);
            app.pollTimer.showErrors = false;
        }
    }

    public final void removeFriend(String s, boolean flag) {
        // Appends "@" and the XMPP_HOST setting to the bare name. The flag only decides whether a
        // wait screen appears.
        controller.removeBuddy(s.concat("@").concat(MainController.getSetting("XMPP_HOST")));
        if (flag) {
            WaitScreen.showMessage("Removing friends...");
        }
    }

    public final void onAlert(int i, int j) {
        // Only the first argument is passed on.
        app.navigator.handleAlert(i);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == controller.searchBox) {
            if (command == Commands.okCommand) {
                searchKeyword = controller.searchBox.getString();
                // OK with text filters the list and clears the box, then shows the friends screen
                // only if something matched. Otherwise an alert appears over the box. OK with an
                // empty box, or Cancel, ends filtering. The keyword is kept for refiltering after
                // later list changes.
                if (!searchKeyword.equals("")) {
                    friendList.filterFriends(searchKeyword);
                    controller.searchBox.setString("");
                    if (friendList.filteredFriends.size() != 0) {
                        friendList.friendsScreen.reset();
                        friendList.friendsScreen.hideBanner();
                        friendList.friendsScreen.showingHint = true;
                        friendList.refreshFriendsScreen();
                        app.getDisplay().setCurrent(friendList.friendsScreen);
                    } else {
                        AlertDialog.showMessage("Friends", "Sorry, your search keyword does not match anyone within your friends. " , displayable, 4);
                    }
                } else {
                    friendList.endFilter();
                }
            } else if (command == Commands.cancelCommand) {
                friendList.endFilter();
                controller.searchBox.setString("");
            }
        }
    }

}
