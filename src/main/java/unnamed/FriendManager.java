/*
 * Keeps the shared friend roster ordered and turns server messages into roster, chat room and
 * notification updates. handleServerMessage splits a message into '~'-separated notes and
 * dispatches each by prefix: subscription requests and notifications go to the RequestManager
 * screens, unsubscribe requests to removeFriend, presence to handlePresence, online status to
 * updateStatus, and unrecognised notes to the contact cache. Status changes set a contact's kind
 * and call sortRoster, which reorders roster.friends in place through nested partitions: kind,
 * then selected or pinned, then changed or domain group, then display name. sortRoster and
 * handleServerMessage are synchronized on this manager, and both swallow exceptions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class FriendManager
{
    /**
     * Gives access to settings, session, screens and the contact cache.
     */
    private GridController app;
    /**
     * Same object as app.chatManager, so lookups through either name see one friends vector.
     */
    public FriendList roster;

    // Friend Invitations/Notifications
    public RequestManager chat;
    public int selectedIndex = -1;
    /**
     * Cleared whenever an unsubscribe request arrives from the server.
     */
    public boolean unsubscribing = false;

    public FriendManager(GridController app)
    {
        this.app = app;
        this.roster = app.chatManager;
        if (chat == null)
            chat = new RequestManager(app);
    }

    // selection sort by display name over [start, end)
    private void sortByName(Vector f, int start, int end)
    {
        int min;
        int length = end - start;
        // The end is exclusive, so a length below 1 is an empty range and returns at once.
        if (length < 1)
            return;
        Contact2 f1, f2;
        for (int i = 0; i < length - 1; i++)
        {
            min = i;

            for (int j = i + 1; j < length; j++)
            {
                f1 = (Contact2)f.elementAt(j + start);
                f2 = (Contact2)f.elementAt(min + start);

                // Lowercased names are compared with String.compareTo, so order follows character
                // codes rather than locale rules.
                if ((f1.displayName.toLowerCase()).compareTo(f2.displayName.toLowerCase()) < 0)
                    min = j;
            }
            swap(f, min + start, i + start);
        }
    }

    // changed contacts first, then own domain, then gmail, then the rest; each group sorted by name
    private void partitionByGroup(Vector f, int start, int end)
    {
        int changedLength = 0;
        int domainLength = 0;
        int gmailLength = 0;

        // Bounds here are inclusive, so start >= end covers an empty group (callers pass end =
        // start - 1) and a single contact, which needs no ordering.
        if (start >= end)
            return;

        // Each loop swaps matches to the front of the still unmatched part; this does not keep the
        // earlier order, which the name sorts below restore within each group.
        for (int i = start; i <= end; i++)
        {
            if (((Contact2)f.elementAt(i)).changed)
            {
                swap(f, i, start + changedLength);
                changedLength = changedLength + 1;
            }
        }

        String domain;
        for (int i = start + changedLength; i <= end; i++)
        {
            domain = ((Contact2)f.elementAt(i)).domain;
            // Matched by prefix against the user's own configured domain.
            if (domain.startsWith(app.locationSettings.domain))
            {
                swap(f, i, start + domainLength + changedLength);
                domainLength = domainLength + 1;
            }
        }

        for (int i = start + domainLength + changedLength; i <= end; i++)
        {
            domain = ((Contact2)f.elementAt(i)).domain;
            if (domain.startsWith("gmail"))
            {
                swap(f, i, start + changedLength + gmailLength + domainLength);
                gmailLength = gmailLength + 1;
            }
        }

        // sortByName takes an exclusive end, hence end + 1 for the last group; e.g. start 0 and
        // end 4 with 1 changed, 2 own-domain and 1 gmail contact sort [0,1), [1,3), [3,4) and
        // [4,5).
        sortByName(f, start, start + changedLength);
        sortByName(f, start + changedLength, start + changedLength + domainLength);
        sortByName(f, start + changedLength + domainLength, start + changedLength + domainLength + gmailLength);
        sortByName(f, start + changedLength + domainLength + gmailLength, end + 1);
    }

    /**
     * Splits an inclusive range into selected contacts, then pinned ones, then the rest, and
     * passes each sub-range to partitionByGroup.
     */
    private void partitionByStatus(Vector f, int start, int end)
    {
        int selectLength = 0;
        int pinnedLength = 0;

        if (start >= end)
            return;

        for (int i = start; i <= end; i++)
        {
            if (((Contact2)f.elementAt(i)).selected)
            {
                swap(f, i, selectLength + start);
                selectLength = selectLength + 1;
            }
        }

        for (int i = start + selectLength; i <= end; i++)
        {
            if (((Contact2)f.elementAt(i)).pinned)
            {
                swap(f, i, selectLength + pinnedLength + start);
                pinnedLength = pinnedLength + 1;
            }
        }

        partitionByGroup(f, start, start + selectLength - 1);
        partitionByGroup(f, start + selectLength, start + selectLength + pinnedLength - 1);
        partitionByGroup(f, start + selectLength + pinnedLength, end);
    }

    /**
     * Exchanges two positions; equal indices leave the vector as it was.
     */
    private static void swap(Vector f, int from, int to)
    {
        Contact2 tmp = (Contact2)f.elementAt(to);
        f.setElementAt((Contact2)f.elementAt(from), to);
        f.setElementAt(tmp, from);
    }

    /**
     * Sorts roster.friends in place; handleServerMessage reaches this through handlePresence and
     * updateStatus on the same thread while holding the same monitor.
     */
    public final synchronized void sortRoster()
    {
        try
        {
            int i;
            int selectLength = 0;
            int pinnedLength = 0;

            // kind 13 first, then kind 12, then the rest
            for (i = 0; i < roster.friends.size(); ++i)
            {
                // Presence 'available' sets kind 13 and 'unavailable' or 'notavailable' set 12, so
                // online contacts come first.
                int type = ((Contact2)roster.friends.elementAt(i)).kind;
                if (type == 13)
                {
                    swap(roster.friends, i, selectLength + 0);
                    selectLength = selectLength + 1;
                }
            }

            for (i = 0 + selectLength; i < roster.friends.size(); ++i)
            {
                int type = ((Contact2)roster.friends.elementAt(i)).kind;
                if (type == 12)
                {
                    swap(roster.friends, i, selectLength + pinnedLength + 0);
                    pinnedLength = pinnedLength + 1;
                }
            }

            partitionByStatus(roster.friends, 0, selectLength - 1 + 0);
            partitionByStatus(roster.friends, selectLength + 0, selectLength + pinnedLength - 1 + 0);
            partitionByStatus(roster.friends, selectLength + pinnedLength + 0, roster.friends.size() - 1);
            // Reached only if sorting finished; any exception ends the sort silently, leaving the
            // order as far as it got and skipping this refresh.
            app.session.updateSelectionCommands();
        }
        catch (Exception e)
        {
        }
    }

    public final void addFriend(String jid, String nick, Displayable parent)
    {
        // Any resource after '/' is dropped, then the local part before '@' is kept; e.g.
        // 'bob@host/phone' gives jid 'bob@host' and username 'bob'.
        jid = TextUtil.split(jid, "/")[0];
        String username = TextUtil.split(jid, "@")[0];
        String xmppDomain = app.locationSettings.domain;
        // Self-adds are refused by comparing local parts without case; the domain is not compared.
        if (username.equalsIgnoreCase(app.locationSettings.username))
        {
            AlertBox.showWithTitle("Warning", "Oops, you cannot add yourself as friend. Try adding someone else, it's not fun talking to yourself anyway", parent, 4);
            return;
        }
        int index = roster.findFriendIndex(username, 1);
        // Not in the roster yet, so a single add request goes to the controller with one-element
        // arrays and the user's own domain.
        if (index == -1)
        {
            String[] allUsernames = new String[1];
            allUsernames[0] = username;
            String[] fullnames = new String[1];
            fullnames[0] = nick;

            EventHandler payload = null;

            StatusBar.showWait("Adding friends...");
            app.chatManager.controller.addMultipleBuddies(allUsernames, fullnames, xmppDomain, parent, true, payload, -1);
            return;
        }
        Contact2 friend = (Contact2)roster.friends.elementAt(index);
        // Kind 15 is what a 'pending' presence maps to, meaning an earlier request is still
        // unanswered.
        if (friend.kind == 15)
        {
            AlertBox.showWithTitle("Warning", "You sent an add request to " + friend.displayName + ", it is pending now", parent, 4);
        }
        else
        {
            String existingName1 = roster.lookupDisplayName(username);
            String existingName = "";
            // The nick is shown in parentheses only when it differs from the roster's display
            // name, e.g. 'Bob (Bobby)'.
            if (existingName1.equals(nick))
            {
                existingName = existingName + existingName1;
            }
            else
            {
                existingName = existingName + existingName1 + " (" + nick + ") ";
            }
            existingName = existingName + " is already a friend of yours";
            AlertBox.showWithTitle("Warning", existingName, parent, 4);
        }
    }

    /**
     * Handles one PRESENCE note split on '|': tokens[2] is the sender, tokens[3] the status word,
     * and tokens[4] and tokens[5] carry a name and extra data whose meaning depends on the branch.
     */
    private void handlePresence(String[] tokens)
    {
        String jid = null;
        String nick = null;
        String domain = "";

        String from = tokens[2];
        int index;
        // For 'local@domain/resource' both nick and jid become the local part, domain keeps
        // everything after '@', and from is cut to the bare address; without '@' the nick comes
        // from tokens[4].
        if ((index = from.indexOf("@")) != -1)
        {
            nick = from.substring(0, index);
            jid = from.substring(0, index);
            domain = from.substring(index + 1);
            if (from.indexOf("/") != -1)
                from = from.substring(0, from.indexOf("/"));
        }
        else
        {
            nick = tokens[4];
            jid = tokens[2];
        }

        // Presence from a conference host concerns chat rooms, so it returns before the roster
        // update below.
        if (domain.startsWith("conference"))
        {
            if (tokens[3].equalsIgnoreCase("available"))
            {
                // A room is added only while a creation is in progress and the room is not known
                // yet; clearing the flag stops a later presence from adding it again.
                if (app.getContactCache().indexOfRoom(jid) == -1
                        && app.getContactCache().creatingRoom)
                {
                    app.getContactCache().creatingRoom = false;

                    String roomName = jid;
                    if (tokens.length > 5)
                        roomName = tokens[5];
                    app.getContactCache().addRoomEntry(from, roomName);
                }
            }
            else if (tokens[3].equalsIgnoreCase("unavailable")) // Left the room
            {
                // In this branch tokens[4] names the participant who left, and the notice goes
                // into the room's tab only if one is open.
                String aux = tokens[4];
                app.getContactCache().state.getChatScreen();
                int i;
                if ((i = app.getContactCache().state.chatTabs.indexOf(from)) != -1)
                {
                    String text = jid + "(" + ChatController.currentTimeStamp() + ") : " + aux + " has left the room";
                    app.getContactCache().state.chatTabs.setItemText(from, text, false);
                    app.getContactCache().state.chatScreen.repaint();
                }
            }
            return;
        }
        // Presence about the user's own bare address is ignored.
        if (nick != null && (!from.equalsIgnoreCase(app.locationSettings.getJid())))
        {
            int newStatus = -1;
            String stat = tokens[3];
            // Any status word not listed below keeps this default of 12, the same as
            // 'unavailable'.
            newStatus = 12;

            if (stat.equalsIgnoreCase("available"))
                newStatus = 13;
            else if (stat.equalsIgnoreCase("blocked"))
                newStatus = 2;
            else if (stat.equalsIgnoreCase("unavailable"))
                newStatus = 12;
            else if (stat.equalsIgnoreCase("pending"))
                newStatus = 15;

            int oldStatus = -1;
            if ((index = roster.findFriendIndex(from, 0)) != -1)
            {
                Contact2 fz = (Contact2)roster.friends.elementAt(index);
                oldStatus = fz.kind;
                // A 'pending' presence leaves an existing entry untouched, so a kind of 15
                // survives until a real status arrives; tokens[5] is read only on this path, and
                // if it is missing the exception ends handling of the whole message in
                // handleServerMessage.
                if (newStatus != 15)
                {
                    fz.setLocation(roster.parseStatus(tokens[5]), app.session.friendsList.getScreenWidth());
                    fz.kind = newStatus;
                    app.homeNavigator.reset();
                    roster.friends.setElementAt(fz, index);
                }
            }
            // Sorts even when the sender is not in the roster.
            sortRoster();

            // Looked up again because sorting may have moved the entry.
            if ((index = roster.findFriendIndex(from, 0)) != -1)
            {
                // A change away from 15 means an earlier request was accepted, announced by an
                // alert instead of a repaint.
                if (oldStatus == 15 && newStatus != 15)
                {
                    String text = "";
                    nick = roster.lookupDisplayName(nick);
                    text = text + nick + " has accepted your friend request";

                    AlertBox.showWithTitle("Alert", text, null, 4);
                }
                else
                    app.session.friendsList.repaint();
            }

            if (app.getDisplay().getCurrent() == app.getChatScreen())
                app.getChatScreen().refreshUserLayer();
        }
    }

    public final synchronized void handleServerMessage(String message)
    {
        Contact2 c = null;

        try
        {
            // Only text before the PIGGYBACK marker is read; a message without it is ignored
            // entirely.
            int offset = message.indexOf("PIGGYBACK");
            if (offset == -1)
                return;

            message = message.substring(0, offset);
            String[] notes = TextUtil.split(message, "~");

            // Each '~' piece except the last is handled, so a note counts only when a '~' follows
            // it.
            int count = notes.length - 1;
            for (int i = 0; i < count; ++i)
            {
                String note = notes[i];
                String[] parameters = TextUtil.split(note, "|");

                if (note.startsWith("OK"))
                    continue; // Ignore OK responses
                if (note.startsWith("ERROR"))
                    continue; // Ignore ERROR responses
                // A subscription request is rewritten as a NOTIFICATION line so the same handler
                // as server notifications shows it; for sender 'bob@host' it reads
                // NOTIFICATION|1|9|bob|0||bob@host Sent friend Invitation to the user's
                // username@domain||, followed by parameters[4].
                if (note.startsWith("MESSAGE|SUB_REQ"))
                {
                    String notification = "";
                    String firstName = "";

                    // First get the type of notification
                    notification = notification.concat("NOTIFICATION|1|");
                    notification = notification.concat("9|");

                    notification = notification.concat(TextUtil.split(parameters[2].toLowerCase(),
                            "@")[0]);

                    notification = notification.concat("|0|");
                    notification = notification.concat("|");

                    firstName = parameters[2];

                    notification = notification.concat(firstName + " Sent friend Invitation to "
                            + app.locationSettings.username + "@" + app.locationSettings.domain + "|");

                    notification = notification.concat("|" + parameters[4]);
                    if (chat == null)
                        chat = new RequestManager(app);
                    chat.screens.handleNotification(notification, app.getDisplay().getCurrent());
                }
                else if (note.startsWith("MESSAGE|UNSUB_REQ"))
                {
                    unsubscribing = false;
                    String jid = parameters[2].trim();
                    // Resource and domain are both stripped, since removeFriend rebuilds the
                    // address from the XMPP_HOST setting.
                    String username = TextUtil.split(TextUtil.split(jid, "/")[0], "@")[0];
                    removeFriend(username, false);
                }
                else if (note.startsWith("MESSAGE|PRESENCE"))
                {
                    handlePresence(parameters);
                }
                else if (note.startsWith("MESSAGE|ONLINE_STATUS"))
                {
                    String jid = parameters[2].trim();
                    // Unlike the unsubscribe branch, only the resource is stripped, so the lookup
                    // uses the bare address with its domain.
                    String username = TextUtil.split(jid, "/")[0];

                    if ((c = app.chatManager.findFriend(username, 0)) != null)
                    {
                        String stat = parameters[3];
                        updateStatus(c, stat);
                    }
                }
                else if (note.startsWith("MESSAGE|error"))
                {
                    AlertBox.showWithTitle("Error", parameters[3], null, 4);
                }
                else if (note.startsWith("NOTIFICATION|") || note.startsWith("GLOBAL_NOTIFICATION|"))
                {
                    if (chat == null)
                        chat = new RequestManager(app);
                    chat.screens.handleNotification(note, app.getDisplay().getCurrent());
                }
                else
                {
                    // Every note type not matched above goes to the contact cache.
                    app.getContactCache().onServerMessage(note);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception abandons the remaining notes of this message without reporting.
            ;
        }
    }

    private void updateStatus(Contact2 c, String stat)
    {
        // Availability is stored for every status word, but only 'available' and 'notavailable'
        // change the kind and resort; other words still reset the navigator and repaint the list.
        c.setAvailability(stat);
        if (stat.equals("notavailable"))
        {
            c.kind = 12;
            sortRoster();
        }
        else if (stat.equals("available"))
        {
            c.kind = 13;
            sortRoster();
        }
        app.homeNavigator.reset();
        app.session.friendsList.repaint();
    }

    public final void removeFriend(String username, boolean suppressRemoved)
    {
        // The domain comes from the XMPP_HOST setting, not from the location settings used
        // elsewhere in this class.
        String xmppDomain = GridController.getSetting("XMPP_HOST");
        String friendJid = username + "@" + xmppDomain;
        roster.controller.removeBuddy(friendJid, suppressRemoved);
    }

}
