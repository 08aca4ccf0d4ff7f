/*
 * Holds the contact roster as a vector of ListItem entries and drives the screens built on it.
 * loadRoster rebuilds the vector from a flat string array, and the other lookups all go through
 * findBuddyIndex, matching by bare identifier, by key or by label. openChat and connectBuddy turn
 * a found entry into a message screen while clearing its selected state and its pending-store
 * entry. showFriends and showProfile switch the display to screens owned by the login manager.
 * Until loadRoster runs, the vector is empty and offlineCount is -1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class BuddyList {
  /**
   * lastIndex, fallbackIndex and primaryIndex are indexes into the comma-split location pairs.
   * Only extractLocation sets and reads them, so they keep the choice made by the last call.
   */
  private int lastIndex = -1;
  public Vector buddies;
  /**
   * Scratch reference to the entry findBuddyIndex examined last; after a miss it holds the final
   * element scanned.
   */
  private ListItem lastBuddy;
  /**
   * Stride of one roster entry in loadRoster's input, replaced by the value sent in result[1].
   */
  private int fieldsPerEntry = 8;
  /**
   * Moved by beginBusy and endBusy; connectBuddy lowers it once for each entry whose selected flag
   * it clears.
   */
  public int busyDepth = 0;
  private int fallbackIndex = -1;
  private int primaryIndex = -1;
  public int sortMode = 0;
  /**
   * Stays -1 until loadRoster resets it to 0; countBuddies(false) subtracts it.
   */
  public int offlineCount = -1;
  public BuddyRequests screens;
  public int retryLimit = 100;
  public GridMidlet app;
  public int limit = 50;
  public FriendsController commands;
  public boolean loaded = false;
  public Displayable currentDisplay;
  public String localJid;
  public String statusText;

  public BuddyList(GridMidlet app) {
    this.app = app;
    // Capacity starts at zero and grows by one slot per added entry.
    buddies = new Vector(0, 1);
    localJid = StringUtil.currentTime();
    // Built after buddies is assigned, so both helpers receive an instance whose vector already
    // exists.
    commands = new FriendsController(this);
    screens = new BuddyRequests(app, this);
  }

  public final void beginBusy() {
    busyDepth++;
  }

  public final void endBusy() {
    busyDepth--;
  }

  /**
   * Picks the entry at the buddy panel's current index, wrapped by the list size, so index 7 with
   * five entries gives entry 2. An index of -1 stays -1 under Java's remainder when there are two
   * or more entries, and then null is returned.
   */
  public final ListItem randomBuddy() {
    ListItem result = null;

    if (buddies.size() <= 0)
      return null;

    int position = (app.loginManager.ensureBuddyPanel().index);
    position %= buddies.size();

    if ((position != -1) && (buddies.size() > 0))
      result = (ListItem) buddies.elementAt(position);

    return result;
  }

  public final void showFriends() {
    app.loginManager.refresh();

    // With an empty roster an alert is shown over the buddies screen instead, and the display is
    // not switched.
    if (buddies.size() <= 0) {
      AlertScreen.showAlert(
        "You don't have any friends yet. Why not add some now?",
        app.loginManager.buddies, 4);

      return;
    }

    app.getDisplay().setCurrent(app.loginManager.buddies);
    app.loginManager.buddies.repaint();
    // serviceRepaints makes the queued repaint finish before the collection hint runs.
    app.loginManager.buddies.serviceRepaints();
    System.gc();
  }

  /**
   * Matches on the entry's key, not its identifier; an unknown key changes nothing and causes no
   * repaint.
   */
  public final void setBuddyStatus(String buddyJid, String hint) {
    int position = findBuddyIndex(buddyJid, 1);

    if (position != -1) {
      ListItem buddy = (ListItem) buddies.elementAt(position);
      buddy.setTag(hint);
      app.loginManager.buddies.repaint();
    }
  }

  /**
   * A bare name gets the user's domain appended before the identifier lookup, so "alice" is
   * searched as "alice@" plus that domain. The answer is the entry's highlighted flag, or false
   * when there is no entry.
   */
  public final boolean isSubscribed(String who) {
    int pos = -1;

    if (who.indexOf("@") == -1)
      pos = findBuddyIndex(who + "@"
        + app.userLocation.domain, 0);
    else
      pos = findBuddyIndex(who, 0);

    if (pos != -1) {
      return ((ListItem) buddies.elementAt(pos)).highlighted;
    }

    return false;
  }

  public final ListItem findBuddy(String buddyJid, int type) {
    ListItem buddy = null;
    int position = findBuddyIndex(buddyJid, type);

    if (position != -1) {
      buddy = (ListItem) buddies.elementAt(position);
    }

    return buddy;
  }

  /**
   * Linear, case-insensitive scan that returns the first match or -1. Type 0 compares identifiers
   * after dropping any "/" suffix, so "bob@x/phone" matches "bob@x". Type 1 compares keys and type
   * 2 compares labels; any other type returns -1 without scanning.
   */
  public final int findBuddyIndex(String buddyJid, int type) {
    int buddyIndex = -1;
    String jid = null;
    int size = buddies.size();

    if (type == 0) {
      jid = StringUtil.split(buddyJid, "/")[0];
      for (int i = 0; i < size; i++) {
        lastBuddy = (ListItem) buddies.elementAt(i);

        if (lastBuddy.getIdentifier().equalsIgnoreCase(jid)) {
          buddyIndex = i;
          break;
        }
      }
    } else if (type == 2) {
      for (int i = 0; i < size; i++) {
        lastBuddy = (ListItem) buddies.elementAt(i);

        if (lastBuddy.label.equalsIgnoreCase(buddyJid)) {
          buddyIndex = i;
          break;
        }
      }
    } else if (type == 1) {
      for (int i = 0; i < size; i++) {
        lastBuddy = (ListItem) buddies.elementAt(i);

        if (lastBuddy.key.equalsIgnoreCase(buddyJid)) {
          buddyIndex = i;
          break;
        }
      }
    }

    return buddyIndex;
  }

  /**
   * Counts entries with flag 13, the value loadRoster gives "available" contacts; highlighted
   * entries are left out unless mode is true.
   */
  public final int countOnline(boolean mode) {
    int count = 0;

    if (buddies != null)
      for (int i = 0; i < buddies.size(); i++) {
        ListItem buddy = (ListItem) buddies.elementAt(i);

        if ((buddy.flags == 13) && ((!buddy.highlighted) || (mode)))
          count++;
      }

    return count;
  }

  public final void openChat(
    String jid, String who, Displayable home) {
    // Qualifies a bare jid with the user's domain, then refuses the user's own address; who is
    // used only in the error text.
    if (jid.indexOf("@") == -1) {
      jid = jid.concat("@").concat(app.userLocation.domain);
    }

    if (app.userLocation.getJid().equalsIgnoreCase(jid)) {
      AlertScreen.showMessage("Warning",
        "It's no fun chatting to yourself. Why not add a friend?",
        home, 4);

      return;
    }

    ListItem buddy = findBuddy(jid, 0);

    if (buddy != null) {
      connectBuddy(buddy);
    } else {
      AlertScreen.showMessage(
        "Error",
        who
          + " "
          + " is not your friend yet. Please add him as friend",
        null, 4);
    }
  }

  /**
   * Both paths do the same bookkeeping. A subscribed entry gets a type 1 message screen before its
   * state is cleared. Any other non-pending entry is cleared first and then shown with type 0.
   * Pending entries (flag 15) are left untouched.
   */
  private void connectBuddy(ListItem buddy) {
    if (isSubscribed(buddy.key)) {
      app.getMenu().showMessage(buddy.getIdentifier(), buddy.label,
        app.getDisplay().getCurrent(),
        1);
      buddy.enabled = true;
      ListItem contentBuddy = buddy;

      // selected is cleared right after this, so each selected entry lowers busyDepth only once.
      if (contentBuddy.selected)
        endBusy();

      contentBuddy.selected = false;

      app.getMenu().pendingStore.removeEntry(contentBuddy
        .getIdentifier());
      app.getContactList().refresh();

      return;
    }

    if (buddy.flags == 15)
      return;

    buddy.enabled = true;
    ListItem contentBuddy = buddy;

    if (contentBuddy.selected)
      endBusy();

    contentBuddy.selected = false;

    app.getMenu().pendingStore.removeEntry(contentBuddy
      .getIdentifier());
    app.getContactList().refresh();
    app.getMenu().showMessage(contentBuddy.getIdentifier(),
      contentBuddy.label, app.getDisplay().getCurrent(),
      0);
  }

  /**
   * Sentinel values come back unchanged apart from capitalisation. Any exception leaves the result
   * empty; for example, a lone "a@unknown" reaches pairs[1], which lies past the array, and gives
   * "".
   */
  public final String extractLocation(String location) {
    String tempLocation = "";

    try {
      if (location.equalsIgnoreCase("unknown")
        || location.equalsIgnoreCase("Secret Location")
        || location.equalsIgnoreCase("NOT_REVEALED")
        || location.equalsIgnoreCase("")) {
        tempLocation = location;
      } else {
        // Each pair is read as "key@value". With more than three pairs the values at indexes 2, 3
        // and 4 are used, otherwise those at 0, 1 and 2. Each "unknown" falls through to the next
        // one, so "a@unknown,b@x,c@y" gives "x". With exactly four pairs the last one is index 3.
        String[] pairs = StringUtil.split(location, ",");
        primaryIndex = (pairs.length > 3) ? 2 : 0;
        fallbackIndex = primaryIndex + 1;
        // With two pairs, lastIndex equals fallbackIndex, so "a@unknown,b@unknown" ends up
        // returning "Unknown".
        lastIndex = Math.min(fallbackIndex + 1, pairs.length - 1);
        String primary = StringUtil.split(pairs[primaryIndex], "@")[1];

        if (primary.equalsIgnoreCase("unknown")) {
          String fallback = StringUtil
            .split(pairs[fallbackIndex], "@")[1];

          if (fallback.equalsIgnoreCase("unknown")) {
            tempLocation = StringUtil.split(pairs[lastIndex], "@")[1];
          } else {
            tempLocation = fallback;
          }
        } else {
          tempLocation = primary;
        }
      }
    } catch (Exception e) {
    }

    return StringUtil.capitalizeWords(tempLocation);
  }

  /**
   * true returns the full size; false subtracts offlineCount, and a negative difference is
   * reported as 0.
   */
  public final int countBuddies(boolean onlineFilter) {
    int total = 0;

    if (onlineFilter)
      total = buddies.size();
    else
      total = buddies.size() - offlineCount;

    return (total >= 0) ? total : 0;
  }

  public final String getOrDefault(String jid, String fallback)
    throws NullPointerException {
    // Null arguments are rejected up front; an empty jid, or one not in the roster, yields
    // fallback.
    if ((jid == null) || (fallback == null))
      throw new NullPointerException(
        "One of the parameter is null");

    String displayName = getDisplayName(jid);

    if (displayName == null) {
      return fallback;
    } else
      return displayName;
  }

  /**
   * Returns null for a null, empty or unknown jid. A bare name is qualified with the user's
   * domain, and the user's own address returns the user's display name rather than a roster label.
   */
  public final String getDisplayName(String jid) {
    String buddyJid = jid;

    if ((jid == null) || (jid.equals("")))
      return null;

    if (jid.indexOf("@") == -1)
      buddyJid = buddyJid.concat("@").concat(
        app.userLocation.domain);
    else
      buddyJid = jid;

    if (buddyJid.equals(app.userLocation.username
      .concat("@").concat(app.userLocation.domain))) {
      return app.userLocation.displayName;
    }

    ListItem buddy = null;
    int position = findBuddyIndex(buddyJid, 0);

    if (position == -1)
      return null;

    buddy = (ListItem) buddies.elementAt(position);

    return buddy.label;
  }

  /**
   * Key lookup that treats pending entries (flag 15) as absent, so callers get -1 for them just as
   * for unknown keys.
   */
  public final int findActiveIndex(String who) {
    int pos = findBuddyIndex(who, 1);

    if (pos != -1) {
      ListItem item = (ListItem) buddies.elementAt(pos);

      if (item.flags == 15)
        pos = -1;
    }

    return pos;
  }

  /**
   * result[0] is the entry count and result[1] the stride, and entry i starts at
   * fieldsPerEntry*i+2. Within an entry, offset 0 is the id, 3 the location, 5 the status, 6 the
   * hint and 7 the tag. With stride 8, entry 1's status is therefore at index 15.
   */
  public final void loadRoster(String[] result) {
    if (buddies == null) {
      buddies = new Vector(0, 1);
    }

    buddies.removeAllElements();
    // Runs before any width is read from app.loginManager.buddies below.
    app.loginManager.ensureBuddyPanel();

    offlineCount = 0;

    String defaultServer = GridMidlet.getSetting(
      "XMPP_HOST").toString();
    int entryCount = Integer.parseInt(result[0]);
    fieldsPerEntry = Integer.parseInt(result[1]);
    int bubbleIndent = 2;
    int bubbleGap = 3;
    int indicatorWidth = 0;
    int hintWidth = 0;
    int linkCount = 0;
    // With contentWidth 200, margin 4, the indicator image 10 wide and the tracker image 16 wide,
    // maxWidth is 193, hintWidth 183 and linkCount 167, the width passed to setHint.
    int maxWidth = app.loginManager.buddies.contentWidth()
      - bubbleGap - MainCanvas.margin;
    indicatorWidth = ImageCache.getImage(12).getWidth();
    hintWidth = maxWidth - indicatorWidth;
    linkCount = hintWidth - GridMidlet.getTracker().images[0].getWidth();

    for (int i = 0; i < entryCount; i++) {
      // An exception, such as from a short array, skips only the current entry. Entries whose
      // status matches none of the three words are dropped.
      try {
        String buddyJid = result[fieldsPerEntry * i + 0
          + bubbleIndent];
        String location = result[fieldsPerEntry * i + 3
          + bubbleIndent];

        if (!location.equals("")) {
          location = extractLocation(location);
        }

        int delimiterPos = buddyJid.indexOf("@");

        if (delimiterPos != -1) {
          String serverPart = buddyJid.substring(delimiterPos + 1);

          if (serverPart.equalsIgnoreCase("bot")) {
          }
        } else if (result[(fieldsPerEntry * i + 5)
          + bubbleIndent].equalsIgnoreCase(
          "available")) {
          // Status "available" maps to flag 13, "unavailable" to 12 and "pending" to 15, and
          // pending entries get an empty location.
          ListItem link = new ListItem(result[fieldsPerEntry
            * i + 0 + bubbleIndent],
            result[fieldsPerEntry * i + 4
              + bubbleIndent], defaultServer,
            location, app.loginManager.buddies
            .contentWidth(),
            13);

          link.setHint(result[fieldsPerEntry * i + 6
            + bubbleIndent], linkCount);
          link.setTag(result[fieldsPerEntry * i + 7
            + bubbleIndent]);
          buddies.addElement(link);
        } else if (result[fieldsPerEntry * i + 5
          + bubbleIndent]
          .equalsIgnoreCase("unavailable")) {
          ListItem link = new ListItem(result[fieldsPerEntry
            * i + 0 + bubbleIndent],
            result[fieldsPerEntry * i + 4
              + bubbleIndent], defaultServer,
            location, app.loginManager.buddies
            .contentWidth(),
            12);
          link.setHint(result[fieldsPerEntry * i + 6
            + bubbleIndent], linkCount);
          link.setTag(result[fieldsPerEntry * i + 7
            + bubbleIndent]);
          buddies.addElement(link);
        } else if (result[fieldsPerEntry * i + 5
          + bubbleIndent].equalsIgnoreCase("pending")) {
          ListItem link = new ListItem(result[fieldsPerEntry
            * i + 0 + bubbleIndent],
            result[fieldsPerEntry * i + 4
              + bubbleIndent], defaultServer, "",
            app.loginManager.buddies.contentWidth(),
            15);
          link.setHint(result[fieldsPerEntry * i + 6
            + bubbleIndent], linkCount);
          link.setTag(result[fieldsPerEntry * i + 7
            + bubbleIndent]);
          buddies.addElement(link);
        }
      } catch (Exception e) {
        continue;
      }
    }
  }

  public final void showProfile(String[] resp) {
    // showFriends runs first, and the profile form then replaces it as the current screen. resp[0]
    // is the row count; a last element of 1 adds the next-page command; a nonzero sortMode adds
    // the previous-page command.
    app.loginManager.getBuddyList().showFriends();
    int newRows = Integer.parseInt(resp[0]);
    int flag = Integer.parseInt(resp[resp.length - 1]);

    if (flag == 1)
      app.loginManager.profileForm
        .addCommand(commands.nextPageCommand);
    else
      app.loginManager.profileForm
        .removeCommand(commands.nextPageCommand);

    if (sortMode == 0)
      app.loginManager.profileForm
        .removeCommand(commands.prevPageCommand);
    else
      app.loginManager.profileForm
        .addCommand(commands.prevPageCommand);

    // Each row takes three slots starting at index 1, and row i passes resp[3i+3] and resp[3i+1],
    // so row 1 uses indexes 6 and 4 and resp[3i+2] is never read.
    for (int i = 0; i < newRows; i++) {
      app.loginManager.profileForm.addItem(null, resp[(3 * i) + 3],
        resp[(3 * i) + 1], false);
    }

    app.loginManager.profileHeader.setHeading(
      app.loginManager.profileForm
        .formatName(app.loginManager.profileForm
          .getUserName())
        + "'s profile");
    app.getDisplay().setCurrent(app.loginManager.profileForm);
  }

  public final void handleKey(int keyCode) {
    // Only key code 10 does anything, refreshing and then navigating; every other code is ignored.
    if (keyCode == 10) {
      app.loginManager.refresh();
      app.navigate();
    }
  }
}
