package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Screens for searching groups.
 */
public final class SearchGroupsScreen implements ScreenHost, DisplayCallback,
    ItemFactory {

  /**
   * Used for displaying results.
   */
  private PagedResultView resultList;

  /**
   * Group search form.
   */
  private Form2 searchForm = null;

  /**
   * Keywords for search.
   */
  private TextInputScreen keywordField = null;

  /**
   * Back from the search form goes to this screen.
   */
  private Displayable returnScreen;

  /**
   * Manages groups; callback.
   */
  private GroupManagerScreen navigator = null;

  /**
   * Prefilled keywords.
   */
  private String initialKeywords;

  /**
   * Command to list details of selected group.
   */
  private TextButton detailsCommand = new TextButton("Group details",
      2, 10);

  /**
   * Submit search.
   */
  private TextButton searchCommand;

  /**
   * Lists most recent groups.
   */
  private TextButton recentCommand;

  /**
   * Lists most popular groups.
   */
  private TextButton popularCommand;

  /**
   * Lists the group with most blips.
   */
  private TextButton blipsCommand;

  /**
   * @param group
   *          group callback object
   */
  public SearchGroupsScreen(GroupManagerScreen group) {
    navigator = group;
  }

  /**
   * Handles commands.
   * 
   * @param command
   *          called command
   * @param display
   *          current screen
   */
  public final void showScreen(TextButton command, Displayable display) {
    // Home is handled before the screen checks, so it works from any screen.
    if (command == GridController.homeCommand) {
      GridController.instance.resetHome();
    }
    else if (display == resultList) {
      if (command == PagedResultView.selectCommand
          || command == detailsCommand) {
        navigator.handleGroupSelect(
            resultList.getItemText(resultList.getSelectedIndex()), resultList);
      }
    }
    else if (display == searchForm) {
      if (command == SharedCommands.backButton
          || command == BaseCanvas.backCommand) {
        // Going back to the group list reloads the user's groups instead of only showing the old
        // screen.
        if (returnScreen == navigator.getGroupListScreen()) {
          navigator.showGroupsOf(navigator.app.locationSettings.username, null);
        }
        else {
          // Back goes to caller
          ScreenManager.getInstance().show(this, returnScreen);
        }
      }
      else {
        String url = "";
        String searchType = "";
        // The preset searches go through buildSearchForm, which resets the keyword field to
        // initialKeywords. So they use the prefilled keywords, while Search keeps the typed text.
        if (command == blipsCommand) {
          searchType = "Searching the group of most blips";
          url = "type=blipCount";
          buildResultList(buildSearchForm()).setTitle2("Group of most blips");
        }
        else if (command == popularCommand) {
          searchType = "Searching most popular groups";
          url = "type=popular";
          buildResultList(buildSearchForm()).setTitle2("Most popular groups");
        }
        else if (command == recentCommand) {
          searchType = "Searching most recent groups";
          url = "type=recent";
          buildResultList(buildSearchForm()).setTitle2("Most recent groups");
        }
        else if (command == searchCommand) {
          searchType = "Searching in all groups";
          url = "type=category&sCategory=all";
          buildResultList(searchForm).setTitle2("All groups");
        }
        resultList.showTitle = false;
        resultList.load(searchForm, "searchCircles?".concat(url).concat(
            "&searchString=").concat(keywordField.getLabel().trim()),
            searchType);
      }
    }
  }

  /**
   * Shows search form with prefilled keywords.
   * 
   * @param caller
   *          returns here
   * @param keywords
   *          prefilling keywords
   */
  public final void openSearch(Displayable caller, String keywords) {
    // Must be set before buildSearchForm, which copies it into the field on every call.
    initialKeywords = keywords;
    returnScreen = caller;
    ScreenManager.getInstance().show(this, buildSearchForm());
  }

  /**
   * Creates the group search form on first use.
   * 
   * @return search form (screen)
   */
  private Form2 buildSearchForm() {
    if (searchForm == null) {
      searchForm = new Form2();
      searchForm.setTitle("Advanced group search");

      keywordField = new TextInputScreen(searchForm, searchForm.getContentWidth(),
          (short) 100, "Enter keywords:", 0);
      searchForm.updateLayout();
      searchForm.addItem(keywordField);

      searchForm.addCommand(SharedCommands.backButton);
      searchForm.addCommand(GridController.homeCommand);

      searchCommand = new TextButton("Search", 2, 10);
      searchForm.addCommand(searchCommand);

      recentCommand = new TextButton("Most recent", 8, 11);
      searchForm.addCommand(recentCommand);

      popularCommand = new TextButton("Most popular", 8, 12);
      searchForm.addCommand(popularCommand);

      blipsCommand = new TextButton("Most blips", 8, 13);
      searchForm.addCommand(blipsCommand);

      // The listener is set both through setListener and through the BaseCanvas field.
      searchForm.setListener(this);
      ((BaseCanvas) searchForm).listener = this;
    }

    keywordField.setText(initialKeywords);
    return searchForm;
  }

  /**
   * @param items
   *          group search response fields
   * @param action
   *          kind of items requested
   * @param maxWidth
   *          display width
   * @return created items
   */
  public final LayoutItem[] createItems(String[] items, int action,
      int maxWidth) {
    // 2001 is the item action passed to PagedResultView in buildResultList.
    if (action == 2001) {
      // Convert each group to a flow panel
      LayoutItem[] views = new LayoutItem[(items.length - 2) / 2];
      int index = 1; // ignore 1st portion
      for (int i = 0; i < views.length; i++) {
        views[i] = new FlowPanel(items[index], null, null, maxWidth,
            (short) 100);
        index += 2; // displayable portion
      }
      return views;
    }
    return null;
  }

  /**
   * Displays results in paginated view.
   * 
   * @param returnScreen
   *          screen the result list goes back to
   * @return result pager
   */
  private PagedResultView buildResultList(Displayable returnScreen) {
    if (resultList == null) {
      // Created once. A later call's returnScreen is ignored while this view exists.
      resultList = new PagedResultView(navigator.app.servletUrl, "",
          Fonts.systemFont.getHeight(), returnScreen, this, this,
          1002, 2001);
      resultList.requestUrl = "Searching for other groups";
      resultList.emptyMessage = "No group has been found";
      resultList.addCommand(GridController.homeCommand);
      ((BaseCanvas) resultList).listener = this;
      // Replaces the field's initial button. Commands are matched by identity, so the one added
      // here is the one that counts.
      detailsCommand = new TextButton("Group details", 2, 10);
      resultList.addCommand(detailsCommand);
    }
    return resultList;
  }

  /**
   * @param w
   *          new display width
   * @param h
   *          new display height
   */
  public final void onSizeChanged(int w, int h) {
    int textWidth = w;
    GridController.instance.chatManager.handleKey(textWidth);
  }

  /**
   * Dereferences results.
   */
  private void resetResultList() {
    resultList = null;
    detailsCommand = null;
  }

  /**
   * Dereferences search form.
   */
  private void resetSearchForm() {
    searchForm = null;
    keywordField = null;
    searchCommand = null;
    recentCommand = null;
    popularCommand = null;
    blipsCommand = null;
  }

  /**
   * Drops references to a screen that is no longer shown.
   * 
   * @param old
   *          previous display
   */
  public final void displayed(Displayable old) {
    // Dropping a screen that is no longer shown lets it be rebuilt fresh on next use.
    if (old == resultList) {
      resetResultList();
    }
    else if (old == searchForm && resultList == null) {
      resetSearchForm();
    }
  }

}
