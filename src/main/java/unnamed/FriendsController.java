/*
 * Drives three lazily built screens: one for finding people, one for answering an incoming friend
 * request, and one for picking friends from a paged result list, and routes their commands through
 * onScreenChanged. A search reads the find screen's text field and asks owner.requestSender for
 * the first page. The friends list then pages forward and back by twenty using the shared offset
 * and limit fields. An incoming request is shown as a three-choice radio group whose label carries
 * the sender details, which the Ok and profile commands later read back. Accept and Deny set
 * contactList.pendingAction to 1 or 2 and send the decision; any other choice only shows a notice.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FriendsController implements DisplayListener, CommandListener {
  public ListScreen findScreen;
  public TextInputField searchField;
  public Command2 searchCommand = new Command2("Search", 2, 10);

  /**
   * Set to 0 when a search starts, 2 on Next page and 1 on Prev page.
   */
  public int pageDirection = 0;
  /**
   * offset and limit form the window passed to showPage: a search starts at 0 and 19, and each
   * page step moves both by 20, so limit stays offset plus 19.
   */
  public int offset = 0;
  public int limit = 0;

  /**
   * Static and assigned only when the find screen is first built, so it is null until
   * getFindScreen has run.
   */
  public static Command2 inviteCommand;
  private RosterModel owner;

  public ListScreen acceptScreen;
  public Command2 okCommand;
  public Command2 profileCommand;
  public OptionList friendsList;
  public Command2 addCommand;
  private Command2 friendsProfileCommand;
  public Command2 nextPageCommand = new Command2("Next page", 8, 10);
  public Command2 prevPageCommand = new Command2("Prev page", 8, 11);
  /**
   * Holds the last query as trimmed and lower-cased by performSearch, including an empty one that
   * was then rejected.
   */
  public String searchText = "";

  public FriendsController(RosterModel owner) {
    this.owner = owner;
  }

  /**
   * Left empty; the commands of the screens built here are handled in onScreenChanged.
   */
  public void commandAction(Command command, Displayable displayable) {
  }

  /**
   * Builds the find screen on the first call and returns the same instance afterwards; searchField
   * is only created here, so performSearch depends on this having run.
   */
  public final ListScreen getFindScreen() {
    if (findScreen == null) {
      findScreen = new ListScreen();
      findScreen.setTitle("Find friends");

      TextBlock labels = new TextBlock(
          "Enter your friend's cell number or Grid user name below e.g. 23400000000 or friend22",
          findScreen.getContentWidth());

      searchField = new TextInputField(findScreen, findScreen.getContentWidth(), "Cell no/User name", 0);

      findScreen.addItem(labels);
      findScreen.addNewline();
      findScreen.addSpacing(10);
      findScreen.addNewline();
      findScreen.addItem(searchField);

      inviteCommand = new Command2("Invite friends", 8, 14);

      findScreen.addCommand(searchCommand);
      findScreen.addCommand(inviteCommand);
      findScreen.addCommand(BackCommands.backCommandItem);
      findScreen.setListener(this);
    }

    return findScreen;
  }

  /**
   * Built once; showAddRequest calls it so the screen, okCommand and profileCommand exist before
   * they are touched.
   */
  public final ListScreen getAcceptScreen() {
    if (acceptScreen == null) {
      acceptScreen = new ListScreen();
      acceptScreen.setTitle("Accept Deny");

      profileCommand = new Command2("View profile", 8, 11);
      okCommand = new Command2("Ok", 2, 11);

      acceptScreen.addCommand(BackCommands.backCommandItem);
      acceptScreen.addCommand(okCommand);
      acceptScreen.addCommand(profileCommand);
      acceptScreen.setListener(this);
    }

    return acceptScreen;
  }

  /**
   * Refills the accept screen for one request and records returnScreen as the target of Back.
   * Clearing first leaves the radio group as item 0, which the Ok and profile branches of
   * onScreenChanged and handleRequestAnswer read back.
   */
  public final void showAddRequest(String sender, String jid, String name, Displayable returnScreen) {
    getAcceptScreen();
    ((BaseCanvas) acceptScreen).previousDisplay = returnScreen;
    acceptScreen.clear();

    RadioItemGroup options = new RadioItemGroup(" ".concat(jid).concat(" wants to add you as friend"),
        acceptScreen.getContentWidth(), 0);

    options.addItem("Accept");
    options.addItem("Deny");
    options.addItem("Decide later");

    // Request details are kept in the label as "key|value" pairs.
    StringBuffer label = new StringBuffer("buddyNameForAD|");
    // E.g. sender "a", jid "b" and name "c" give
    // "buddyNameForAD|a|buddyAliasNameForAD|b|buddyDomainForAD|c", from which
    // StringUtil.extractField later pulls each value by its key.
    label.append(sender).append("|").append("buddyAliasNameForAD|").append(jid).append("|").append("buddyDomainForAD")
        .append("|").append(name);
    options.label = label.toString();

    acceptScreen.removeCommand(profileCommand);
    // Each request relabels the shared profile command to "<jid> 's profile", with the command
    // taken off the screen while its label changes.
    profileCommand.setLabel(new StringBuffer().append(jid).append(" 's profile").toString());
    acceptScreen.addCommand(profileCommand);
    acceptScreen.addItem(options);
  }

  public final OptionList getFriendsList() {
    if (friendsList == null) {
      friendsList = new OptionList();
      friendsList.setTitle("Friends");
      friendsList.style = 1;
      addCommand = new Command2("Add", 2, 12);
      // The friends list keeps its own profile command, separate from the accept screen's.
      friendsProfileCommand = new Command2("View profile", 8, 12);
      friendsList.addCommand(addCommand);
      friendsList.addCommand(BackCommands.backCommandItem);
      friendsList.addCommand(nextPageCommand);
      friendsList.addCommand(prevPageCommand);
      friendsList.addCommand(friendsProfileCommand);
      friendsList.addCommand(BackCommands.selectAllItem);
      friendsList.addCommand(BackCommands.selectNoneItem);
      friendsList.addCommand(GridMidlet.homeCommand);
      friendsList.setListener(this);
    }

    return friendsList;
  }

  /**
   * Rejects a blank query with an alert; otherwise resets the paging state and asks for the first
   * page.
   */
  private void performSearch() {
    searchText = ((Panel) searchField).text;
    searchText = searchText.trim().toLowerCase();

    if (!searchText.equals("")) {
      pageDirection = 0;
      offset = 0;
      limit = 19;
      // The first page is requested against the find screen rather than the friends list.
      owner.requestSender.showPage(findScreen, offset, limit);
    } else {
      AlertScreen.showMessage("Alert", "You did not specify who you want to add. Please specify someone.", null, 6);
    }
  }

  public final void onScreenChanged(Command2 command, Displayable screen) {
    // Home does not return, so the screen checks below still run for the same command.
    if (command == GridMidlet.homeCommand) {
      owner.app.navigate();
    }

    if (screen == findScreen) {
      if (command == searchCommand) {
        performSearch();
      }

      if (command == inviteCommand) {
        // Invite shows whatever dispatcher.show builds from the find screen, then empties the
        // dispatcher's own search field.
        owner.app.getDisplay().setCurrent(owner.app.dispatcher.show(getFindScreen(), false));
        owner.app.dispatcher.searchField.setText("");
      } else {
        if ((command == BackCommands.backCommandItem) || (command == BaseCanvas.cmdOptions)) {
          owner.app.getDisplay().setCurrent(((BaseCanvas) findScreen).previousDisplay);
          return;
        }
      }
    } else if (screen == friendsList) {
      if (command == addCommand) {
        addSelectedFriends();
      } else {
        if ((command == BackCommands.backCommandItem) || (command == BaseCanvas.cmdOptions)) {
          // Back from the list goes to the find screen, building it if needed.
          owner.app.getDisplay().setCurrent(getFindScreen());
          return;
        }

        if (command == friendsProfileCommand) {
          // Uses the value, not the label, of the highlighted row.
          owner.app.presenceManager.showProfile(friendsList.getItemValue(friendsList.getSelectedIndex()), screen);
          return;
        }

        if (command == BackCommands.selectAllItem) {
          friendsList.selectAll();
          return;
        }

        if (command == BackCommands.selectNoneItem) {
          friendsList.deselectAll();
          return;
        }

        if (command == nextPageCommand) {
          pageDirection = 2;
          // Both bounds move by 20, keeping a 20-item window; going back stops at the first page.
          offset += 20;
          limit += 20;
          owner.requestSender.showPage(friendsList, offset, limit);
          return;
        }

        if (command == prevPageCommand) {
          // Any offset below 20 makes Prev page do nothing, so offset never goes negative; e.g. 20
          // and 39 go back to 0 and 19, and a further Prev is ignored.
          if (offset < 20) {
            return;
          }
          pageDirection = 1;
          offset -= 20;
          limit -= 20;
          owner.requestSender.showPage(friendsList, offset, limit);
          return;
        }
      }
    } else {
      if (screen == acceptScreen) {
        if (command == okCommand) {
          // Acts on the option chosen in the radio group that showAddRequest added as item 0.
          handleRequestAnswer(((RadioItemGroup) acceptScreen.getItem(0)).getSelectedValue());
        } else if (command == profileCommand) {
          LayoutItem item;

          item = (RadioItemGroup) acceptScreen.getItem(0);

          // Opens the profile using the three values stored in the group's label, returning to the
          // accept screen.
          owner.app.presenceManager.showProfile(StringUtil.extractField(item.label, "buddyNameForAD"),
              StringUtil.extractField(item.label, "buddyAliasNameForAD"),
              StringUtil.extractField(item.label, "buddyDomainForAD"),
              acceptScreen);

        } else {
          if ((command == BackCommands.backCommandItem) || (command == BaseCanvas.cmdOptions)) {
            owner.app.getDisplay().setCurrent(((BaseCanvas) acceptScreen).previousDisplay);
            return;
          }

        }
      }
    }
  }

  /**
   * Matches the option case-insensitively, so anything other than Accept or Deny counts as "Decide
   * later". Accept and Deny read the three fields back from the label and build the jid as
   * login@domain; e.g. fields a, b, c give "a@c" with nickname b.
   */
  private void handleRequestAnswer(String selectedOption) {
    if (selectedOption.equalsIgnoreCase("Accept")) {
      owner.app.contactList.pendingAction = 1;
      String login = StringUtil.extractField(((RadioItemGroup) acceptScreen.getItem(0)).label, "buddyNameForAD");
      String nickname = StringUtil.extractField(((RadioItemGroup) acceptScreen.getItem(0)).label, "buddyAliasNameForAD");
      String domain = StringUtil.extractField(((RadioItemGroup) acceptScreen.getItem(0)).label, "buddyDomainForAD");
      String jid = login.concat("@").concat(domain);

      owner.requestSender.sendDecision(jid, login, nickname, GridMidlet.getSetting("XMPP_HOST"), true);
      WaitScreen.showMessage("Accepting request...");
    } else if (selectedOption.equalsIgnoreCase("Deny")) {
      owner.app.contactList.pendingAction = 2;
      String login = StringUtil.extractField(((RadioItemGroup) acceptScreen.getItem(0)).label, "buddyNameForAD");
      String nickname = StringUtil.extractField(((RadioItemGroup) acceptScreen.getItem(0)).label, "buddyAliasNameForAD");
      String domain = StringUtil.extractField(((RadioItemGroup) acceptScreen.getItem(0)).label, "buddyDomainForAD");
      String jid = login.concat("@").concat(domain);

      owner.requestSender.sendDecision(jid, login, nickname, GridMidlet.getSetting("XMPP_HOST"), false);
      WaitScreen.showMessage("Denying request...");
    } else {
      owner.app.contactList.notifier.onRejected("Decide later",
          "Your request has been saved, you can decide it later.");
    }
  }

  /**
   * Same branching as handleRequestAnswer, but takes the fields as arguments, so it needs no
   * accept screen.
   */
  public final void handleRequestDecision(String option, String login, String nickname, String domain) {
    if (option.equalsIgnoreCase("Accept")) {
      owner.app.contactList.pendingAction = 1;
      String jid = login.concat("@").concat(domain);

      owner.requestSender.sendDecision(jid, login, nickname, GridMidlet.getSetting("XMPP_HOST"), true);
      WaitScreen.showMessage("Accepting request...");
    } else if (option.equalsIgnoreCase("Deny")) {
      owner.app.contactList.pendingAction = 2;
      String jid = login.concat("@").concat(domain);

      owner.requestSender.sendDecision(jid, login, nickname, GridMidlet.getSetting("XMPP_HOST"), false);
      WaitScreen.showMessage("Denying request...");
    } else {
      owner.app.contactList.notifier.onRejected("Decide later",
          "Your request has been saved, you can decide it later.");
    }
  }

  /**
   * Checked labels and values are split on "|" into parallel arrays for sendAdd; only an empty
   * values string stops with an alert.
   */
  private void addSelectedFriends() {
    String labels = friendsList.getCheckedLabels();
    String[] labelArray = StringUtil.split(labels, "|");

    String values = friendsList.getCheckedValues();
    String[] valueArray = StringUtil.split(values, "|");

    if (values.equals("")) {
      AlertScreen.showMessage("Alert", "Please select a friend to continue.", null, 4);
      return;
    }

    // getFindScreen() is passed so sendAdd receives a built screen even if the find screen was
    // never opened.
    owner.requestSender.sendAdd(valueArray, labelArray, GridMidlet.getSetting("XMPP_HOST"), getFindScreen(), true,
        null, -1);
    WaitScreen.showMessage("Adding friends...");
  }

  /**
   * Only eventType 32 is handled: arg 2000 fetches the login manager's requests over the range 0
   * to 1999, arg 2001 exits the app, and other values are ignored.
   */
  public final void onEvent(int eventType, int arg) {
    if (eventType == 32) {
      if (arg == 2000) {
        owner.requestSender.fetchList(owner.app.loginManager.requests, 0, 1999);
      } else if (arg == 2001) {
        owner.app.exitApp();
      }
    }
  }
}
