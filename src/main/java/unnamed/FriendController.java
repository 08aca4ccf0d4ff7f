/*
 * Runs the friend-finding screens: a simple search form, an advanced search form, a paged list of
 * search results, an accept/deny form for friend requests, and a phonebook picker for inviting
 * contacts. Each screen is built lazily by its getter and saved in fields. Commands from every
 * screen come into showScreen, which first matches the screen and then the command, both by
 * reference. Searches share paging state (pageMode, pageOffset, pageEnd) and the advancedMode
 * flag, which together decide what Next page, Prev page, Back and Add do. Calling displayed() with
 * one of the four screens nulls that screen's fields, so its getter builds it again later.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class FriendController implements ScreenHost, CommandListener, DisplayCallback, EventHandler
{
  /**
   * Paging direction of the last request: 0 for a new search, 2 after Next page, 1 after Prev
   * page.
   */
  public int pageMode;
  /**
   * Start of the current 20-row result window. It is 0 on a new search and moves by 20 on each
   * page turn, together with pageEnd.
   */
  public int pageOffset;
  /**
   * Inclusive end of the result window, so the first page is 0 to 19 and the second is 20 to 39.
   */
  public int pageEnd;
  private FriendList app;
  private Form2 findFriendsForm;
  private TextInputScreen cellInput;
  private TextButton searchCommand;
  private TextButton addFromBookCommand;
  private TextButton inviteCommand;
  private TextButton advancedSearchCommand;
  private Form2 advancedSearchForm;
  private TextInputScreen nickNameField;
  private TextInputScreen firstNameField;
  private TextInputScreen lastNameField;
  private TextInputScreen cityField;
  private TextInputScreen ageField;
  private TextInputScreen ageToField;
  private SelectionDialog genderChoice;
  private SelectionDialog statusChoice;
  private ToggleTextItem matchAllToggle;
  private TextButton advancedSearchSubmit;
  /**
   * Pixel gap used between advanced-search rows. The last row gets twice this, 10 with the default
   * of 5.
   */
  private int rowSpacing;
  /**
   * Advanced-search parameters as a string of &key=value pairs, rebuilt by buildQueryString on
   * each advanced submit.
   */
  public String queryString;
  private Form2 acceptDenyForm;
  private TextButton okCommand;
  private TextButton viewProfileCommand;
  private OptionList friendsList;
  private TextButton addCommand;
  private TextButton friendsViewProfileCommand;
  private TextButton nextPageCommand;
  private TextButton prevPageCommand;
  private TextBox keywordBox;
  /**
   * Trimmed, lower-cased text of the cell/user-name field, set by submitAdd before a simple
   * search.
   */
  public String addTarget;
  /**
   * When true, phonebook invites send the text of the invite screen's message field. When false,
   * they send an empty message.
   */
  public boolean useReferralSender;
  public String searchKeyword;
  private PhoneBookPicker phonebookPicker;
  /**
   * Routes onContactsPicked: PURPOSE_FIND_FRIENDS goes to inviteSelected and
   * PURPOSE_INVITE_FRIENDS goes to inviteFromList. The initial -1 matches neither, so picked
   * contacts are ignored until a picker has been started.
   */
  private short pickerPurpose;
  /**
   * Screen the picker falls back to when opening it throws, and the parent screen for the
   * access-denied alert.
   */
  private Displayable pickerReturnScreen;
  /**
   * Receives the outcome of inviteFromList under pickerRequestId, through handle() or directly
   * when the list is empty.
   */
  private EventHandler pickerCallback;
  private int pickerRequestId;

  /**
   * Only sets starting values. No screen is built until one of the getters is called.
   */
  public FriendController(FriendList app)
  {
    pageMode = 0;
    pageOffset = 0;
    pageEnd = 0;
    rowSpacing = 5;
    queryString = "";
    addTarget = "";
    useReferralSender = false;
    searchKeyword = "";
    pickerPurpose = -1;
    pickerReturnScreen = null;
    this.app = app;
  }

  /**
   * Builds the form once and returns the same instance after that, until releaseFindFriends clears
   * it. Each command is kept in a field because showScreen identifies commands by reference.
   */
  public final Form2 getFindFriendsForm()
  {
    if (findFriendsForm == null)
    {
      findFriendsForm = new Form2();
      findFriendsForm.setTitle("Find friends");
      final TextBlock2 hintText = new TextBlock2("Enter your friend's cell number or Grid user name below e.g. 27856565656 or lebo22", findFriendsForm.getContentWidth());
      // The field created here holds the text that submitAdd and getCellNumber read back through
      // getLabel.
      cellInput = new TextInputScreen(findFriendsForm, findFriendsForm.getContentWidth(), (short) 100, "Cell no/User name", 0);
      searchCommand = new TextButton("Search", 2, 10);
      findFriendsForm.addItem(hintText);
      findFriendsForm.addLineBreak();
      findFriendsForm.addSpace(10);
      findFriendsForm.addLineBreak();
      findFriendsForm.addItem(cellInput);
      addFromBookCommand = new TextButton("Add from phone book", 8, 11);
      inviteCommand = new TextButton("Invite friends", 8, 14);
      findFriendsForm.addCommand(searchCommand);
      advancedSearchCommand = new TextButton("Advanced search", 8, 12);
      findFriendsForm.addCommand(advancedSearchCommand);
      findFriendsForm.addCommand(addFromBookCommand);
      findFriendsForm.addCommand(inviteCommand);
      findFriendsForm.addCommand(SharedCommands.backButton);
      // The form gets this controller both as its listener and as its BaseCanvas listener, so
      // commands from it reach showScreen.
      findFriendsForm.setListener(this);
      ((BaseCanvas) findFriendsForm).listener = this;
    }
    return findFriendsForm;
  }

  /**
   * Creates the fields and choices but does not add them to the form. layoutAdvancedSearch places
   * them, so the two must be called in that order, as openAdvancedSearch does.
   */
  public final Form2 getAdvancedSearchForm()
  {
    if (advancedSearchForm == null)
    {
      advancedSearchForm = new Form2();
      advancedSearchForm.setTitle("Advanced search");
      nickNameField = new TextInputScreen(advancedSearchForm, advancedSearchForm.getContentWidth(), (short) 100, "Nick name:", 0);
      firstNameField = new TextInputScreen(advancedSearchForm, advancedSearchForm.getContentWidth(), (short) 100, "First name:", 0);
      lastNameField = new TextInputScreen(advancedSearchForm, advancedSearchForm.getContentWidth(), (short) 100, "Last name:", 0);
      ageField = new TextInputScreen(advancedSearchForm, advancedSearchForm.getContentWidth(), (short) 100, "Age:", 2);
      ageToField = new TextInputScreen(advancedSearchForm, advancedSearchForm.getContentWidth(), (short) 100, "To", 2);
      cityField = new TextInputScreen(advancedSearchForm, advancedSearchForm.getContentWidth(), (short) 100, "City:", 0);
      genderChoice = new SelectionDialog(advancedSearchForm, advancedSearchForm.getContentWidth(), "Gender", 0);
      statusChoice = new SelectionDialog(advancedSearchForm, advancedSearchForm.getContentWidth(), "Status", 0);
      // Gender options. buildQueryString sends the chosen label in lower case, so Male becomes
      // male.
      genderChoice.addItems(new String[]
                       {
                         "Both", "Male", "Female"
                       });
      // Status options. buildQueryString maps these to the online values both, true and false.
      statusChoice.addItems(new String[]
                       {
                         "All", "Online", "Offline"
                       });
      matchAllToggle = new ToggleTextItem("Match all", advancedSearchForm.getContentWidth());
      advancedSearchSubmit = new TextButton("Search", 2, 10);
      advancedSearchForm.addCommand(advancedSearchSubmit);
      advancedSearchForm.addCommand(GridController.homeCommand);
      advancedSearchForm.addCommand(SharedCommands.backButton);
      advancedSearchForm.setListener(this);
      ((BaseCanvas) advancedSearchForm).listener = this;
    }
    return advancedSearchForm;
  }

  /**
   * Clears the form first so that opening it again does not stack a second copy of every row. Each
   * row is an item, a line break, a rowSpacing spacer and another line break. The Age and To
   * fields sit together with no spacer between them.
   */
  private void layoutAdvancedSearch()
  {
    advancedSearchForm.clear();
    advancedSearchForm.addItem(nickNameField);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(rowSpacing);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem(firstNameField);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(rowSpacing);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem(lastNameField);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(rowSpacing);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addText("Gender:");
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem((LayoutItem) genderChoice);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(rowSpacing);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem(ageField);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem(ageToField);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(rowSpacing);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem(cityField);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(rowSpacing);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addText("Status:");
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem((LayoutItem) statusChoice);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(rowSpacing);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addItem(matchAllToggle);
    advancedSearchForm.addLineBreak();
    advancedSearchForm.addSpace(2 * rowSpacing);
    advancedSearchForm.addLineBreak();
  }

  // bring up the advanced search screen
  private void openAdvancedSearch(final Displayable returnScreen)
  {
    // The fields used below exist only after the getter has run, so this call must come first.
    getAdvancedSearchForm();
    layoutAdvancedSearch();
    // Each time the form opens it is reset to the defaults: both genders, all statuses, ages 16 to
    // 100 and match-all off. Earlier input is not kept.
    genderChoice.setMessage("Both");
    statusChoice.setMessage("All");
    ageField.setText("16");
    ageToField.setText("100");
    matchAllToggle.checked = false;
    ((BaseCanvas) advancedSearchForm).currentScreen = returnScreen;
    ScreenManager.getInstance().show(this, advancedSearchForm);
  }

  // create querystring after pull data from screen
  private void buildQueryString()
  {
    // Always starts with &matchAll. Every other key is added only when its field is non-empty, so
    // the result never holds an empty name, gender or city value.
    queryString = "";
    // match all
    queryString = queryString.concat("&matchAll=").concat(matchAllToggle.checked ? "true" : "false");
    // nick name
    if (nickNameField.getLabel() != null&& ! nickNameField.getLabel().equals(""))
    {
      queryString = queryString.concat("&nickName=").concat(nickNameField.getLabel());
    }
    // first name
    if (firstNameField.getLabel() != null&& ! firstNameField.getLabel().equals(""))
    {
      queryString = queryString.concat("&firstName=").concat(firstNameField.getLabel());
    }
    // last name
    if (lastNameField.getLabel() != null&& ! lastNameField.getLabel().equals(""))
    {
      queryString = queryString.concat("&lastName=").concat(lastNameField.getLabel());
    }
    // gender
    if (genderChoice.getLabel() != null&& ! genderChoice.getLabel().equals(""))
    {
      queryString=queryString.concat("&gender=").concat(genderChoice.getLabel().toLowerCase());
    }
    // age range
    if (ageField.getLabel() != null&& ! ageField.getLabel().equals(""))
    {
      queryString = queryString.concat("&ageRange=").concat(ageField.getLabel());
      if (ageToField.getLabel() != null&& ! ageToField.getLabel().equals(""))
      {
        queryString = queryString.concat("-").concat(ageToField.getLabel());
      }
      else
      {
        queryString = queryString.concat("-").concat(ageField.getLabel());
      }
    }
    else if (ageToField.getLabel() != null&& ! ageToField.getLabel().equals(""))
    {
      queryString = queryString.concat("&ageRange=").concat(ageToField.getLabel()).concat("-").concat(ageToField.getLabel());
    }
    // city
    if (cityField.getLabel() != null&& ! cityField.getLabel().equals(""))
    {
      queryString = queryString.concat("&city=").concat(cityField.getLabel());
    }
    // status
    if (statusChoice.getLabel() != null&& ! statusChoice.getLabel().equals(""))
    {
      // A label other than the three known options leaves status empty, which adds &online= with
      // no value.
      String status = "";
      if (statusChoice.getLabel().equalsIgnoreCase("All"))
      {
        status = "both";
      }
      else if (statusChoice.getLabel().equalsIgnoreCase("Online"))
      {
        status = "true";
      }
      else if (statusChoice.getLabel().equalsIgnoreCase("Offline"))
      {
        status = "false";
      }
      queryString = queryString.concat("&online=").concat(status);
    }
  }

  /**
   * Needs cellInput, which exists only while the find-friends form is built, that is after
   * getFindFriendsForm and before releaseFindFriends.
   */
  public final void setCellNumber(final String number)
  {
    cellInput.setText(number);
  }

  public final String getCellNumber()
  {
    return cellInput.getLabel();
  }

  /**
   * Builds the form if needed, saves the screen for Back, and clears any earlier cell number or
   * user name before showing the form.
   */
  public final void showFindFriends(final Displayable returnScreen)
  {
    ((BaseCanvas) getFindFriendsForm()).currentScreen = returnScreen;
    cellInput.setText("");
    ScreenManager.getInstance().show(this, findFriendsForm);

  }

  /**
   * Built once, like the other forms. It is filled separately by showFriendRequest for each
   * request.
   */
  public final Form2 getAcceptDenyForm()
  {
    if (acceptDenyForm == null)
    {
      acceptDenyForm = new Form2();
      acceptDenyForm.setTitle("Accept Deny");
      viewProfileCommand = new TextButton("View profile", 8, 11);
      okCommand = new TextButton("Ok", 2, 11);
      acceptDenyForm.addCommand(SharedCommands.backButton);
      acceptDenyForm.addCommand(okCommand);
      acceptDenyForm.addCommand(viewProfileCommand);
      acceptDenyForm.setListener(this);
      ((BaseCanvas) acceptDenyForm).listener = this;
    }
    return acceptDenyForm;
  }

  // fill the accept/deny form for a friend request
  public final void showFriendRequest(final String grid_user_name, final String buddy_name_alias, final String buddy_name_domain, final Displayable returnScreen)
  {
    getAcceptDenyForm();
    ((BaseCanvas) acceptDenyForm).currentScreen = returnScreen;
    acceptDenyForm.clear();
    SelectableList list;
    (list = new SelectableList(" ".concat(buddy_name_alias).concat(" wants to add you as friend"), acceptDenyForm.getContentWidth(), 0)).addText("Accept");
    list.addText("Deny");
    list.addText("Decide later");
    // Packs the request as key|value pairs, buddyNameForAD, buddyAliasNameForAD and
    // buddyDomainForAD. TextUtil.extractField reads these keys back when View profile or Ok is
    // chosen.
    list.data = (new StringBuffer()).append("buddyNameForAD|").append(grid_user_name).append("|buddyAliasNameForAD|").append(buddy_name_alias).append(
            "|buddyDomainForAD|").append(buddy_name_domain).toString();
    // The button is removed and added again around the relabel so that it shows the requester's
    // alias, for example "lebo 's profile".
    acceptDenyForm.removeCommand(viewProfileCommand);
    viewProfileCommand.setLabel((new StringBuffer()).append(buddy_name_alias).append(" 's profile").toString());
    acceptDenyForm.addCommand(viewProfileCommand);
    acceptDenyForm.addItem(list);
  }

  /**
   * Built once with its Add, paging, profile, select and home commands. updatePageButtons and
   * onFriendsLoaded later remove or re-add the paging commands.
   */
  public final OptionList getFriendsList()
  {
    if (friendsList == null)
    {
      friendsList = new OptionList();
      friendsList.setTitle("Friends");
      friendsList.selectionMode=1;
      addCommand = new TextButton("Add", 2, 12);
      // The friends list keeps its own View profile button, separate from the accept/deny form's
      // viewProfileCommand, so each screen's showScreen() branch compares against its own instance.
      friendsViewProfileCommand = new TextButton("View profile", 8, 12);
      nextPageCommand = new TextButton("Next page", 8, 10);
      prevPageCommand = new TextButton("Prev page", 8, 11);
      friendsList.addCommand(addCommand);
      friendsList.addCommand(SharedCommands.backButton);
      friendsList.addCommand(nextPageCommand);
      friendsList.addCommand(prevPageCommand);
      friendsList.addCommand(friendsViewProfileCommand);
      friendsList.addCommand(SharedCommands.selectAllCommand);
      friendsList.addCommand(SharedCommands.selectNoneCommand);
      friendsList.addCommand(GridController.homeCommand);
      friendsList.setListener(this);
      ((BaseCanvas) friendsList).listener=this;
    }
    return friendsList;
  }

  /**
   * Adds one entry, with the last array element as its text and element 2 as its data, then
   * removes both paging commands.
   */
  public final void onFriendsLoaded(final String[] myFriend)
  {

    this.getFriendsList().addImageText(null, myFriend[myFriend.length-1], myFriend[2], false);
    friendsList.removeCommand(nextPageCommand);
    friendsList.removeCommand(prevPageCommand);
  }

  // append loaded entries to friend list, skipping the user's own entry
  public final void addFriendEntries(final int entryNum, final String[] entries)
  {
    // Only makes sure the controller's list exists. Entries are added to app.canvas.friendsList.
    this.getFriendsList();
    final int num = entryNum;
    for (int i=0; i<num; i++)
    {
      final String type=entries[2*i+1];

      if (!  type.equalsIgnoreCase(app.app.locationSettings.username))
      {
        app.canvas.friendsList.addImageText(null, entries[2*i+2], type, false);
      }

    }

  }

  public final void showFriendsList()
  {
    ScreenManager.getInstance().show(this, getFriendsList());
  }

  /**
   * Prev page shows only when pageOffset is above 0. Next page hides when the last element of
   * friendItem is "0" and shows otherwise.
   */
  public final void updatePageButtons(final String[] friendItem)
  {
    getFriendsList();
    if (pageOffset == 0)
    {
      friendsList.removeCommand(prevPageCommand);
    }
    else
    {
      friendsList.addCommand(prevPageCommand);
    }
    if (friendItem[friendItem.length - 1].equals("0"))
    {
      friendsList.removeCommand(nextPageCommand);
    }
    else
    {
      friendsList.addCommand(nextPageCommand);
    }
  }

  private void submitAdd()
  {
    // The field text is trimmed and lower-cased, so " Lebo22 " becomes "lebo22". Text that is
    // empty after trimming shows an alert and sends no search.
    addTarget = cellInput.getLabel();
    addTarget = addTarget.trim();
    addTarget=addTarget.toLowerCase();
    if (! addTarget.equals(""))
    {
      // A new simple search always starts again at the first window, rows 0 to 19.
      pageMode = 0;
      pageOffset = 0;
      pageEnd = 19;
      app.controller.searchFreeBuddies(findFriendsForm, pageOffset, pageEnd);
    }
    else
    {
      AlertBox.showWithTitle("Alert", "You did not specify who you want to add. Please specify someone", null, 6);
    }
  }

  public final void showScreen(final TextButton command, final Displayable displayable)
  {
    // Home is handled before the per-screen checks. None of the branches below compare against
    // homeCommand, so nothing else happens for it.
    if (command == GridController.homeCommand)
    {
      app.app.resetHome();
    }

    if (displayable == findFriendsForm)
    {
      if (command == searchCommand)
      {
        // Cleared here so that later page turns, Back and Add on the results list follow the
        // simple-search path.
        advancedMode = false;
        submitAdd();
      }
      else if (command == advancedSearchCommand)
      {
        // The find-friends form becomes the advanced form's return screen.
        openAdvancedSearch(displayable);
      }
      if (command == addFromBookCommand)
      {
        // false means invites picked from the phonebook go out with an empty message.
        startPhonebookSearch(displayable, false, this);
      }
      if (command == inviteCommand)
      {
        app.app.desktopCreator.showInviteScreen(findFriendsForm);
        app.app.desktopCreator.messageField.setText("");
      }
      if (command == SharedCommands.backButton||command== BaseCanvas.backCommand)
      {
        // Returns to the screen saved by showFindFriends.
        ScreenManager.getInstance().show(this, ((BaseCanvas) findFriendsForm).currentScreen);
      }

    }
    else if (displayable == friendsList)
    {
      if (command == addCommand)
      {
        addSelectedFriends();
      }
      else if (command == SharedCommands.backButton||command== BaseCanvas.backCommand)
      {
        Form2 parent;
        // Back from the results goes to the form the search came from, chosen by advancedMode.
        parent = advancedMode ? getAdvancedSearchForm() : getFindFriendsForm();
        ScreenManager.getInstance().show(this, parent);
      }
      else if (command == friendsViewProfileCommand)
      {
        // The data of the selected entry, the user name stored by onFriendsLoaded or
        // addFriendEntries, identifies the profile to open.
        app.app.menuBuilder.openFriendProfile((String)friendsList.getItemData(friendsList.getSelectedIndex()), displayable);
      }
      else if (command == SharedCommands.selectAllCommand)
      {
        friendsList.selectAll();
      }
      else if (command == SharedCommands.selectNoneCommand)
      {
        friendsList.deselectAll();
      }
      else if (command == nextPageCommand)
      {
        pageMode = 2;
        // Both ends move by 20, for example 0..19 becomes 20..39. The same kind of search is then
        // repeated for the new window.
        pageOffset+= 20;
        pageEnd+= 20;
        if (advancedMode)
        {
          app.controller.searchAdvancedBuddies(friendsList, pageOffset, pageEnd);
        }
        else
        {
          app.controller.searchFreeBuddies(friendsList, pageOffset, pageEnd);
        }
      }
      else if (command == prevPageCommand)
      {
        pageMode = 1;
        // Moves the window back by 20. The Prev button is only shown when pageOffset is non-zero
        // (see updatePageButtons).
        pageOffset -= 20;
        pageEnd-= 20;
        if (advancedMode)
        {
          app.controller.searchAdvancedBuddies(friendsList, pageOffset, pageEnd);
        }
        else
        {
          app.controller.searchFreeBuddies(friendsList, pageOffset, pageEnd);
        }
      }
    }
    else if (displayable == advancedSearchForm)
    {
      if (command == advancedSearchSubmit)
      {
        // advancedMode must be set, and the query string rebuilt, before searchAdvancedBuddies runs,
        // because later page turns and Back rely on both.
        advancedMode = true;
        buildQueryString();
        pageOffset = 0;
        pageEnd = 19;
        app.controller.searchAdvancedBuddies(displayable, pageOffset, pageEnd);
      }
      if (command == SharedCommands.backButton||command== BaseCanvas.backCommand)
      {
        ScreenManager.getInstance().show(this, ((BaseCanvas) getAdvancedSearchForm()).currentScreen);
        // Dropping the reference makes getAdvancedSearchForm build a new form the next time it
        // opens. It also means this branch will not match the old form again.
        advancedSearchForm = null;
      }
    }
    else if (displayable == acceptDenyForm)
    {
      if (command == okCommand)
      {
        // The choice list added by showFriendRequest is always item 0.
        handleRequestDecision(((SelectableList) acceptDenyForm.getItem(0)).getSelectedValue());
      }
      else if (command == viewProfileCommand)
      {
        LayoutItem item = (SelectableList) acceptDenyForm.getItem(0);

        app.app.menuBuilder.openFriendRequest(TextUtil.extractField((String) item.data, "buddyNameForAD"), TextUtil.extractField((String) item.data,
                "buddyAliasNameForAD"), TextUtil.extractField((String) item.data, "buddyDomainForAD"), acceptDenyForm);
      }
      else if (command == SharedCommands.backButton||command== BaseCanvas.backCommand)
      {
        ScreenManager.getInstance().show(this, ((BaseCanvas) acceptDenyForm).currentScreen);
      }
    }
  }

  private void handleRequestDecision(final String decision)
  {
    // Accept sets the tabs screen's selectedIndex to 1 and Deny sets it to 2. Both send name@domain as the
    // address. Any other choice makes no server call and only shows the saved notice.
    if (decision.equalsIgnoreCase("Accept"))
    {
      app.app.tabsScreen.selectedIndex= 1;
      // The requester's name, alias and domain are read back from the packed string that
      // showFriendRequest stored on the list.
      final String name = TextUtil.extractField((String) ((SelectableList) acceptDenyForm.getItem(0)).data, "buddyNameForAD");
      final String alias = TextUtil.extractField((String) ((SelectableList) acceptDenyForm.getItem(0)).data, "buddyAliasNameForAD");
      final String domain = TextUtil.extractField((String) ((SelectableList) acceptDenyForm.getItem(0)).data, "buddyDomainForAD");
      app.controller.sendSubscribeResponse(name.concat("@").concat(domain), name, alias, GridController.getSetting("XMPP_HOST"), true);
      StatusBar.showWait("Accepting request...");
    }
    else if (decision.equalsIgnoreCase("Deny"))
    {
      app.app.tabsScreen.selectedIndex= 2;
      final String name = TextUtil.extractField((String) ((SelectableList) acceptDenyForm.getItem(0)).data, "buddyNameForAD");
      final String alias = TextUtil.extractField((String) ((SelectableList) acceptDenyForm.getItem(0)).data, "buddyAliasNameForAD");
      final String domain = TextUtil.extractField((String) ((SelectableList) acceptDenyForm.getItem(0)).data, "buddyDomainForAD");
      app.controller.sendSubscribeResponse(name.concat("@").concat(domain), name, alias, GridController.getSetting("XMPP_HOST"), false);
      StatusBar.showWait("Denying request...");
    }
    else
    {
      app.app.tabsScreen.chat.showMessage("Decide later", "Your request has been saved, you can decide it later");
    }

  }

  /**
   * Does the same as handleRequestDecision but takes the requester's details as arguments instead
   * of reading them from the accept/deny form, so it does not need that form to exist.
   */
  public final void decideRequest(final String response, final String user, final String alias, final String domain)
  {
    if (response.equalsIgnoreCase("Accept"))
    {
      app.app.tabsScreen.selectedIndex= 1;
      app.controller.sendSubscribeResponse(user.concat("@").concat(domain), user, alias, GridController.getSetting("XMPP_HOST"), true);
      StatusBar.showWait("Accepting request...");
    }
    else if (response.equalsIgnoreCase("Deny"))
    {
      app.app.tabsScreen.selectedIndex = 2;
      app.controller.sendSubscribeResponse(user.concat("@").concat(domain), user, alias, GridController.getSetting("XMPP_HOST"), false);
      StatusBar.showWait("Denying request...");
    }
    else
    {
      app.app.tabsScreen.chat.showMessage("Decide later", "Your request has been saved, you can decide it later");
    }
  }

  /**
   * This field picks between searchAdvancedBuddies and searchFreeBuddies for paging, and which form Back and
   * Add return to.
   */
  private boolean advancedMode;

  private void addSelectedFriends()
  {
    final String data;
    final String text;
    // Selected texts and data both come back joined with "|", and splitting them gives two arrays
    // in the same order, one per selected friend.
    final String[] textArray = TextUtil.split((text = friendsList.getSelectedTexts()), "|");
    String[] dataArray = TextUtil.split((data = friendsList.getSelectedData()), "|");
    // An empty selection shows an alert and calls addMultipleBuddies with nothing.
    if (data.equals(""))
    {
      AlertBox.showWithTitle("Alert", "Please select a friend to continue", null, 4);
    }
    else
    {
      // The form passed to addMultipleBuddies is the one the search started from, chosen by advancedMode.
      if (advancedMode)
      {
        app.controller.addMultipleBuddies(dataArray, textArray, GridController.getSetting("XMPP_HOST"), getAdvancedSearchForm(), true, null, -1);
      }
      else
      {
        app.controller.addMultipleBuddies(dataArray, textArray, GridController.getSetting("XMPP_HOST"), getFindFriendsForm(), true, null, -1);
      }
      // The wait notice is shown only after a request has been made.
      StatusBar.showWait("Adding friends...");
    }
  }

  /**
   * Only id 32 is acted on. A pages value of 2000 fetches the session friends list over window 0
   * to 1999, 2001 exits the app, and any other value is ignored.
   */
  public final void onSizeChanged(int id, final int pages)
  {
    if (id == 32)
    {
      if (pages == 2000)
      {
        app.controller.fetchBuddiesWithBot(app.app.session.friendsList, 0, 1999);
      }
      else if (pages == 2001)
      {
        app.app.exitApp();
      }
    }
  }

  public final void commandAction(Command c, Displayable d)
  {
    // Only the keyword box is handled here. Commands from any other displayable are ignored.
    if (d == keywordBox)
    {

      if (c == SharedCommands.okCommand)
      {
        searchKeyword = keywordBox.getString();

        // A non-empty keyword runs the search. An empty one on OK cancels the search, the same as
        // Cancel.
        if (!searchKeyword.equals(""))
        {

          app.app.session.search(searchKeyword);
          keywordBox.setString("");
          // app.filteredFriends is checked after search() has run, and only a non-empty result
          // resets the list and shows it. With no matches an alert appears over the keyword box.
          if (app.filteredFriends.size() != 0)
          {
            app.app.session.friendsList.reset();
            app.app.session.updateSelectionCommands();
            app.showFriends();
          }
          else
          {// no one matched
            AlertBox.showWithTitle("Friends", "Sorry, your search keyword does not match anyone within your friend list ", d, 4);
          }
        }
        else
        {
          app.app.session.cancelSearch();
        }
      }
      else if (c == SharedCommands.cancelCommand)
      {
        app.app.session.cancelSearch();
        keywordBox.setString("");
      }
    }
  }


  /**
   * Marks the picker for the find-friends purpose, so picked contacts go to inviteSelected. refer
   * decides which message they are sent with. If any step throws, the user is returned to
   * returnScreen.
   */
  public final void startPhonebookSearch(final Displayable returnScreen, final boolean refer, final ScreenHost callback)
  {
    try
    {
      pickerReturnScreen = returnScreen;
      pickerPurpose = PURPOSE_FIND_FRIENDS;
      useReferralSender = refer;
      StatusBar.showWait("Searching through your phonebook");
      if (phonebookPicker != null)
      {
        phonebookPicker = null;
      }
      // A new picker is made on every call, so nothing picked earlier carries over.
      phonebookPicker = new PhoneBookPicker(this);

      phonebookPicker.addCommand(GridController.homeCommand);
      phonebookPicker.listener = callback;
      phonebookPicker.open(1, returnScreen, this);
    }
    catch (final Exception e)
    {
      ScreenManager.getInstance().show(this, returnScreen);
    }
  }

  /**
   * Marks the picker for the invite purpose and saves callback and command_id. The outcome then
   * reaches callback.handle(command_id, reason, null), either through handle() or at once when the
   * list is empty.
   */
  public final void startPhonebookPicker(final Displayable returnScreen,final EventHandler callback,final int command_id)
  {
    try
    {
      pickerReturnScreen = returnScreen;
      pickerPurpose = PURPOSE_INVITE_FRIENDS;
      pickerCallback = callback;
      pickerRequestId= command_id;
      if (phonebookPicker != null)
      {
        phonebookPicker =null;
      }
      phonebookPicker = new PhoneBookPicker(this);
      phonebookPicker.openPicker(returnScreen);
    }
    catch (final Exception e)
    {
      ScreenManager.getInstance().show(this,returnScreen);
    }

  }

  /**
   * Routing depends on the purpose recorded by the last start call, so it must be called after one
   * of the start methods.
   */
  public final void onContactsPicked(final String[] contacts)
  {
    if (pickerPurpose == PURPOSE_FIND_FRIENDS)
    {
      inviteSelected(contacts);
    }
    else if (pickerPurpose == PURPOSE_INVITE_FRIENDS)
    {
      inviteFromList(contacts);
    }
  }

  // contacts come as name/number pairs
  private void inviteSelected(final String[] contacts)
  {
    if (contacts != null && contacts.length >= 2)
    {
      final String[] fullnames = new String[contacts.length / 2];
      final String[] cellnos = new String[contacts.length / 2];
      for (int i = 0, cl = 0; i < contacts.length; cl++, i+=2)
      {
        fullnames[cl] = contacts[i];
        cellnos[cl] = MenuController.normalizePhone(contacts[i + 1]);
      }
      // The limit comes from the MAXIMUM_REFERRAL_COUNT setting. With a limit of 10, picking 11
      // numbers shows an alert and sends nothing.
      final int maximumReferralNum = Integer.parseInt(GridController.getSetting("MAXIMUM_REFERRAL_COUNT"));
      if (cellnos.length > maximumReferralNum)
      {
        AlertBox.showWithTitle("Info", (new StringBuffer()).append("You can not invite more than ").append(maximumReferralNum).append(" persons at a time.").toString(), phonebookPicker.getForm(),
                6);
        return;
      }
      if (useReferralSender)
      {
        app.app.desktopCreator.sendInvites(cellnos, app.app.desktopCreator.messageField.getLabel(), phonebookPicker.getForm(), null, -1);
      }
      else
      {
        app.app.desktopCreator.sendInvites(cellnos, "", phonebookPicker.getForm(), null, -1);
      }
    }
    else
    {
      // Covers both null and a single element, since fewer than two elements do not make one
      // name/number pair.
      AlertBox.showWithTitle("Info", "Sorry, no contact is selected", phonebookPicker.getForm(), 6);
    }
  }

  private void inviteFromList(final String[] contacts)
  {
    if (contacts != null && contacts.length >= 2)
    {
      final String[] fullnames = new String[contacts.length / 2];
      final String[] cellnos = new String[contacts.length / 2];
      for (int i = 0, cl = 0; i < contacts.length; cl++, i+=2)
      {
        fullnames[cl] = contacts[i];
        cellnos[cl] = MenuController.normalizePhone(contacts[i + 1]);
      }
      // The pairs are split the same way as in inviteSelected. checkContacts is given this
      // controller and id 1030, and handle() matches that id to pass the result on.
      app.app.desktopCreator.checkContacts(cellnos, fullnames, this, 1030);
    }else{// empty list
      // With nothing picked, the caller is told at once under its own request id, with reason 5
      // and no data.
      pickerCallback.handle(pickerRequestId,5,null);
    }
  }

  public final void onPhonebookDenied(final int cause)
  {
    // Only cause 111 shows an alert, over the saved return screen. Other causes are ignored.
    if (cause == ERROR_ACCESS_DENIED)
    {
      AlertBox.show("Your handset does not allow to access phonebook.", pickerReturnScreen, 4);
    }
  }


  /**
   * 3 routes picked contacts to inviteSelected and 8 to inviteFromList. Neither equals the initial
   * pickerPurpose of -1.
   */
  private static final short PURPOSE_FIND_FRIENDS = 3;
  private static final short PURPOSE_INVITE_FRIENDS = 8;
  private static final short ERROR_ACCESS_DENIED = 111;

  /**
   * Only event 1030, the id given to checkContacts, is forwarded. Its reason goes to the picker
   * caller under pickerRequestId, and data is always passed on as null.
   */
  public final void handle(final int event_id, final int reason, final Object data)
  {
    if (event_id==1030)
    {
      pickerCallback.handle(pickerRequestId,reason,null);
    }
  }

  /**
   * A match nulls that screen's fields. Its getter then builds a new instance, and until then
   * showScreen's reference checks against the old screen no longer match.
   */
  public final void displayed(Displayable d)
  {
    if (d == findFriendsForm)
    {
      releaseFindFriends();
    }
    else if (d == advancedSearchForm)
    {
      releaseAdvancedSearch();
    }
    else if (d == acceptDenyForm)
    {
      releaseAcceptDeny();
    }
    else if (d == friendsList)
    {
      releaseFriendsList();
    }
  }

  /**
   * Nulls the commands along with the form because getFindFriendsForm creates them together.
   * Afterwards setCellNumber and getCellNumber need the getter to run first.
   */
  private void releaseFindFriends()
  {
    cellInput = null;
    searchCommand = null;
    addFromBookCommand = null;
    inviteCommand = null;
    advancedSearchCommand = null;
    findFriendsForm = null;
  }

  /**
   * Clears every advanced-search field so that getAdvancedSearchForm and openAdvancedSearch
   * rebuild and reset all of them together.
   */
  private void releaseAdvancedSearch()
  {
    nickNameField = null;
    firstNameField = null;
    lastNameField = null;
    cityField = null;
    ageField = null;
    ageToField = null;
    genderChoice = null;
    statusChoice = null;
    matchAllToggle = null;
    advancedSearchSubmit = null;
    advancedSearchForm = null;
  }

  /**
   * The next showFriendRequest rebuilds the form and its two commands through getAcceptDenyForm.
   */
  private void releaseAcceptDeny()
  {
    okCommand = null;
    viewProfileCommand = null;
    acceptDenyForm = null;
  }

  /**
   * The next getFriendsList builds an empty list, so entries added earlier are not kept.
   */
  private void releaseFriendsList()
  {
    addCommand = null;
    friendsViewProfileCommand = null;
    nextPageCommand = null;
    prevPageCommand = null;
    friendsList = null;
  }

}
