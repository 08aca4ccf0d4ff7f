/*
 * Runs the advanced group search: show stores the caller's screen and keywords and displays a
 * lazily built keyword form. Each search command on that form sets a title and query type, then
 * opens a paged result list whose entries an anonymous parser builds from the response. Choosing a
 * listed group hands its value to the navigator to show members, while back returns to the stored
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class GroupSearchController implements FriendsEventListener {

  private ListItem[] groups;
  private PagedListScreen groupList;
  private GroupParser parser = null;
  private ItemListScreen searchForm = null;
  private TextFieldItem keywordField = null;
  private Displayable previousScreen;
  private GroupController navigator = null;
  private String keywords;
  /**
   * Set to 2 by the parser: the number of response entries one group occupies.
   */
  public int pageSize;
  public int groupCount;
  private final CommandButton groupDetailsCommand = new CommandButton("Group details", 2,
      0);
  private final CommandButton searchCommand = new CommandButton("Search", 2,
      0);
  private final CommandButton recentCommand = new CommandButton("Most recent", 8,
      1);
  private final CommandButton popularCommand = new CommandButton("Most popular", 8,
      2);
  private final CommandButton blipCountCommand = new CommandButton("Most blips", 8,
      3);

  public GroupSearchController(GroupController navigator) {
    this.navigator = navigator;
  }

  public final void commandAction2(CommandButton command,
      Displayable displayable) {
    if (command == MainController.homeLink) {
      MainController.instance.showPage();
      return;
    }
    // Commands are dispatched by which of the two screens raised them.
    if (displayable == groupList) {
      if (command == PagedListScreen.openCommand || command == groupDetailsCommand) {
        navigator.showMembers(
            ((TypedValue) groupList.getSelectedItem()).getValue(),
            groupList);
        return;
      }
    } else if (displayable == searchForm) {
      if (command == Commands.backPrimary
          || command == BaseScreen.SOFT_MIDDLE) {
        // Coming back to the navigator's own group list reloads the current user's groups instead
        // of only redisplaying it.
        if (previousScreen == navigator.getGroupList()) {
          navigator.showGroupsOf(MainController.userToken, null);
          return;
        }
        MainController.display.setCurrent(previousScreen);
        return;
      }
      // searchForm command
      String parameters = "";
      String text = "";
      if (command == blipCountCommand) {
        text = "Searching the group of most blips";
        parameters = "type=blipCount";
        // On first use getGroupList creates the result list, so groupList is set by the time
        // alertMode is written below.
        getGroupList().setTitle2("Group of most blips");
      } else if (command == popularCommand) {
        text = "Searching most popular groups";
        parameters = "type=popular";
        getGroupList().setTitle2("Most popular groups");
      } else if (command == recentCommand) {
        text = "Searching most recent groups";
        parameters = "type=recent";
        getGroupList().setTitle2("Most recent groups");
      } else if (command == searchCommand) {
        text = "Searching all groups";
        parameters = "type=category&sCategory=all";
        getGroupList().setTitle2("All groups");
      }
      groupList.alertMode = false;
      // With popular chosen and keywords ' chess ', the path is
      // searchCircles?type=popular&searchString=chess.
      groupList.open(searchForm, "searchCircles?"
          .concat(parameters).concat("&searchString=").concat(
              keywordField.text.trim()), text);
    }
  }

  public final void show(Displayable previousScreen, String keywords) {
    this.keywords = keywords;
    this.previousScreen = previousScreen;
    MainController.display.setCurrent(buildSearchForm());
  }

  private ItemListScreen buildSearchForm() {
    // Built once; later calls reuse the form and only reset the keyword text.
    if (searchForm == null) {
      searchForm = new ItemListScreen();
      searchForm.setTitle3("Advanced group search");
      keywordField = new TextFieldItem(searchForm,
          searchForm.getContentWidth(), "Enter keywords:", 0);
      searchForm.addItem(new TextItem("Enter keywords:", searchForm
          .getContentWidth(), 100, StartupCanvas.plainFont));
      searchForm.addSeparator();
      searchForm.addItem(keywordField);
      searchForm.setLeftKey(Commands.backPrimary);
      searchForm.setLeftKey(MainController.homeLink);
      searchForm.setLeftKey(searchCommand);
      searchForm.setLeftKey(recentCommand);
      searchForm.setLeftKey(popularCommand);
      searchForm.setLeftKey(blipCountCommand);
            searchForm.setMenuStyle(this);
    }
    // The caller's keywords replace whatever was typed last time.
    keywordField.setText(keywords);
    return searchForm;
  }

  private GroupParser getParser() {
    if (parser == null) {
      parser = new GroupParser() {
        // Each group takes two entries, starting at index 1
        public final TypedValue[] parse(String[] contentStr) {
          // With 8 entries, groupCount is (8 - 2) / 2 = 3 and groups come from index pairs 1-2,
          // 3-4 and 5-6; the first and last entries are not read as groups.
          pageSize = 2;
          groupCount = (contentStr.length - 2) / pageSize;
          groups = new ListItem[groupCount];
          int str_begin = 1;
          for (int index = 0; index < groupCount; index++) {
            ListItem group = new ListItem(contentStr[str_begin],
                contentStr[str_begin + 1]);
            str_begin += pageSize;
            groups[index] = group;
          }

          return groups;
        }
      };
    }
    return parser;
  }

  private PagedListScreen getGroupList() {
    if (groupList == null) {
      groupList = new PagedListScreen(MainController.display,
          navigator.midlet.servletUrl, "", StartupCanvas.defaultFont
              .getHeight(), searchForm, getParser(), this);
      groupList.statusText = "Searching for other groups";
      groupList.emptyMessage = "No group has been found";
      groupList.setLeftKey(MainController.homeLink);
      groupList.setLeftKey(groupDetailsCommand);
    }
    return groupList;
  }

  /**
   * The item index is ignored; only the action reaches the navigator.
   */
  public final void onAlert(int action, int index) {
    MainController.instance.navigator.handleAlert(action);
  }

}
