/*
 * Runs the combined content search. The keyword form's search command resets both page offsets and
 * sends one request for groups and blips; the more commands on the results screen advance one
 * offset by 5 and request that kind only. onResponse splits the reply on '~', parseResponse writes
 * it into two fixed five-slot arrays, and fillResults rebuilds the results screen from those
 * slots. Selecting a listed item through onAlert opens a chat for a blip or a group view for a
 * group.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class SearchController implements FriendsEventListener,
    ResponseHandler {

  private final MainController host;
    /**
     * Reused for every request; buildQuery empties it before appending.
     */
    private StringBuffer queryBuffer = new StringBuffer();
    private ItemListScreen searchForm = null;
    private TextFieldItem keywordField;
    private ItemListScreen resultsForm = null;
    private TextItem summaryLabel;
    private TitleBar groupsHeading;
    private TitleBar blipsHeading;
    private TextItem noGroupLabel;
    private TextItem noBlipLabel;
    private TextItem[] groupLabels;
    private TextItem[] blipLabels;
  /**
   * Five slots each, allocated once; parseResponse updates them in place and an empty name or
   * value marks a slot as unused.
   */
  private final MediaPart[] blipResults;
  private final ListItem[] groupResults;
  /**
   * First result index of the page shown; moves in steps of 5 and is sent with an end index four
   * higher.
   */
  private int groupOffset;
  private int blipOffset;
    private String[] responseParts;
    private Displayable previousScreen;
    /**
     * Loop counter shared by several methods; each resets it to 0 before looping.
     */
    private int index;
    private ScreenItem separator;
    /**
     * Set from the response's last field; decides how the more commands are registered.
     */
    private boolean moreGroups;
    private boolean moreBlips;
    private final CommandButton searchCommand = new CommandButton("Search", 2,
        0);
    private final CommandButton advancedGroupCommand = new CommandButton("Advanced group search", 8,
        4);
    private final CommandButton advancedBlipCommand = new CommandButton("Advanced blip search", 8,
        3);
    private final CommandButton newSearchCommand = new CommandButton("New search", 8,
        0);
    private final CommandButton moreBlipsCommand = new CommandButton("More blips", 8,
        1);
    private final CommandButton moreGroupsCommand = new CommandButton("More groups", 8,
        2);

    public SearchController(MainController host) {
        this.host = host;
        groupOffset = 0;
        blipOffset = 0;
        blipResults = new MediaPart[5];
        groupResults = new ListItem[5];
        index = 0;
        while(index < 5) {
          blipResults[index] = new MediaPart("", "", "");
          // Prefill with the same empty values parseResponse writes into unused slots.
          groupResults[index] = new ListItem("", "-1");
            index++;
        }
        // A single spacer instance, added many times to the results screen.
        separator = new ScreenItem(4, 4);
    }

    public final void showSearch(Displayable screen) {
        previousScreen = screen;
        host.getDisplay().setCurrent(buildSearchForm());
    }

    private ItemListScreen buildSearchForm() {
        // Built once and kept, so keywords survive between searches.
        if (searchForm == null) {
      searchForm = new ItemListScreen();
          keywordField = new TextFieldItem(searchForm,
              searchForm.getContentWidth(), "Enter keywords: ", 0);
            searchForm.setTitle3("Search content");
            searchForm.addItem(new TextItem("Enter keywords:", searchForm.getContentWidth(),
                100, StartupCanvas.plainFont));
            searchForm.addSeparator();
            searchForm.addItem(keywordField);
            searchForm.setLeftKey(MainController.homeLink);
            searchForm.setLeftKey(Commands.backPrimary);
            searchForm.setLeftKey(searchCommand);
            searchForm.setLeftKey(advancedBlipCommand);
            searchForm.setLeftKey(advancedGroupCommand);
            searchForm.setLeftKey(HelpForm.helpCommand);
            searchForm.setMenuStyle(this);
    }
    return searchForm;
}

    private ItemListScreen buildResultsForm() {
        if (resultsForm == null) {
      resultsForm = new ItemListScreen();
            resultsForm.setTitle3("Search results");
            summaryLabel = new TextItem("", resultsForm.getContentWidth(),
                100, StartupCanvas.plainFont);
            groupsHeading = new TitleBar("Groups");
            noGroupLabel = new TextItem("No group found", resultsForm.getContentWidth());
            noGroupLabel.highlighted = false;
            blipsHeading = new TitleBar("Blips");
            noBlipLabel = new TextItem("No blip found", resultsForm.getContentWidth());
            noBlipLabel.highlighted = false;
            // One label per result slot, so five of each.
            groupLabels = new TextItem[5];
            blipLabels = new TextItem[5];
            index = 0;
      while(index < 5) {
                groupLabels[index] = new TextItem("", resultsForm.getContentWidth());
                groupLabels[index].highlighted = true;
                blipLabels[index] = new TextItem("", resultsForm.getContentWidth());
                blipLabels[index].highlighted = true;
                index++;
            }
            resultsForm.setLeftKey(newSearchCommand);
            resultsForm.setLeftKey(moreBlipsCommand);
            resultsForm.setLeftKey(moreGroupsCommand);
            resultsForm.setLeftKey(advancedBlipCommand);
            resultsForm.setLeftKey(advancedGroupCommand);
            resultsForm.setLeftKey(Commands.backPrimary);
            resultsForm.setLeftKey(MainController.homeLink);
            resultsForm.setMenuStyle(this);
    }
    return resultsForm;
}

  /**
   * For type both with keywords 'jazz' and offsets 0, the URL ends
   * contentSearch?type=both&searchString=jazz&bStartIndex=0&bEndIndex=4&gStartIndex=0&gEndIndex=4.
   * Type is compared case-sensitively but sent lowercased, so 'Blip' adds only the blip range.
   */
  private void buildQuery(String type) {
    queryBuffer.delete(0, queryBuffer.length());
        queryBuffer.append(MainController.instance.servletUrl);
    queryBuffer.append("contentSearch?");
        queryBuffer.append("type=").append(type.toLowerCase());
    queryBuffer.append("&searchString=").append(keywordField.text.trim());
    if ("Blip".equals(type) || "both".equals(type)) {
      queryBuffer.append("&bStartIndex=").append(blipOffset);
      queryBuffer.append("&bEndIndex=").append(blipOffset+4);
    }
    if ("Group".equals(type) || "both".equals(type)) {
      queryBuffer.append("&gStartIndex=").append(groupOffset);
      queryBuffer.append("&gEndIndex=").append(groupOffset+4);
    }
  }

  public final void commandAction2(CommandButton command,
      Displayable displayable) {
        // Home is handled first, whichever screen raised it.
        if (command.equals(MainController.homeLink)) {
            host.showPage();
            return;
        }
    // Advanced searches get the search form as their return screen and the current trimmed
    // keywords.
    if (command.equals(advancedBlipCommand)) {
      host.getFriendsScreen().show(buildSearchForm(),
          keywordField.text.trim());
      return;
    }
    if (command.equals(advancedGroupCommand)) {
      host.contactList.getGroupSearch().show(searchForm,
          keywordField.text.trim());
      return;
  }
    if (displayable.equals(searchForm)) {
      if (command.equals(Commands.backPrimary)
          || command == BaseScreen.SOFT_MIDDLE) {
        MainController.display.setCurrent(previousScreen);
        return;
      }
      if (command.equals(MainController.homeLink)) {
            host.showPage();
        return;
        }
      if (command.equals(searchCommand)) {
        // A new search always starts from the first page of both kinds.
        blipOffset = 0;
        groupOffset = 0;
        buildQuery("both");
        // Request code 7001 tells onResponse and parseResponse to read both groups and blips.
        new HttpRequest(this, displayable, queryBuffer.toString(), 7001,
            102).start();
                WaitScreen.showMessage("Searching...");
            return;
        }
      if (command.equals(HelpForm.helpCommand)) {
        host.loginForm.handleCommand(5008, searchForm);
            return;
        }
    }
    else if (displayable.equals(resultsForm)) {
      // Going back keeps the previous keywords in the form.
      if (command.equals(Commands.backPrimary)
          || command == BaseScreen.SOFT_MIDDLE
          || command.equals(newSearchCommand)) {
        host.getDisplay().setCurrent(searchForm);
        return;
      }
      if (command.equals(moreBlipsCommand)) {
        // The offset goes up before the request is sent. An error response moves it back in
        // onResponse.
        blipOffset += 5;
        buildQuery("Blip");
        new HttpRequest(this, displayable, queryBuffer.toString(), 7002,
            102).start();
                WaitScreen.showMessage("Searching...");
            return;
        }
      // Groups page the same way as blips, under request code 7003.
      if (command.equals(moreGroupsCommand)) {
        groupOffset += 5;
        buildQuery("Group");
        new HttpRequest(this, displayable, queryBuffer.toString(), 7003,
            102).start();
                WaitScreen.showMessage("Searching...");
          return;
      }
    }
  }

    /**
     * Action -5 on a result label opens it; action 10 goes to the navigator; other actions are
     * ignored. j is the index of the item on the results screen.
     */
    public final void onAlert(int i, int j) {
    if (i == -5) {
      // Only acts while the results screen is current and item j is a TextItem.
      if (resultsForm != null && host.getDisplay().getCurrent() == resultsForm
          && resultsForm.getItem(j) instanceof TextItem) {
            String splitStr = ((TextItem) resultsForm.getItem(j)).text;
        String s1 = ((TextItem) resultsForm.getItem(j)).label;
        if (splitStr.startsWith("Blip")) {
                  splitStr = splitStr.substring(splitStr.indexOf(':') + 2);
                    index = 0;
          while (index < blipResults.length) {
            // Blip labels keep the result's name in label, set by fillResults; the first slot with
            // that name opens the chat.
            if (blipResults[index].name.equals(s1)) {
                            host.chatCanvas.openChat(
                            blipResults[index].name, resultsForm);
                                return;
                            }
                    index++;
                }
            } else if (splitStr.startsWith("Group")) {
                    // Skips the ': ' after the number, so 'Group 2: Chess club' yields 'Chess
                    // club', which is passed to showGroup.
                    splitStr = splitStr.substring(splitStr.indexOf(':') + 2);
                host.contactList.showGroup(splitStr, resultsForm);
            }
        }
        return;
    } else if (i == 10) {
        host.navigator.handleAlert(i);
    }
}

  /**
   * Groups are in the second '~' part and blips in the first. In the group part, field 2 is the
   * count (capped at 5), field 3 the record length, and records start at field 4; with length 2
   * and count 3, slots get fields 4/5, 6/7 and 8/9.
   */
  private void parseResponse(int responseCode) {
    if (responseCode == 7001 || responseCode == 7003) {
      String[] splitStr2 = TextUtils.split(responseParts[1], "|");
      int recordLength = Integer.parseInt(splitStr2[3]);
      int groupCount = Math.min(Integer.parseInt(splitStr2[2]),
          groupResults.length);
      index = 0;
      // Stops early when a record would run past the fields or a negative length gives a negative
      // index.
      while (index < groupCount
          && (index * recordLength) + 4 >= 0
          && (index * recordLength) + 5 < splitStr2.length) {
        groupResults[index].setName(
            splitStr2[(index * recordLength) + 4],
            splitStr2[(index * recordLength) + 5]);
                index++;
            }
      // Slots past the parsed count are emptied so results from an earlier page do not show.
      while (index < 5) {
        groupResults[index].setName("", "-1");
                index++;
            }
      // A last field of '1' means the server has more groups.
      if (splitStr2[splitStr2.length - 1].equals("1")) {
        moreGroups = true;
      }
      else {
        moreGroups = false;
        }
    }
    if (responseCode == 7001 || responseCode == 7002) {
      // Blip fields mirror the group layout shifted by one: count at 1, record length at 2, and
      // three fields per record from field 3.
      String[] splitStr1 = TextUtils.split(responseParts[0], "|");
      int recordLength = Integer.parseInt(splitStr1[2]);
      int blipCount = Math.min(Integer.parseInt(splitStr1[1]),
          blipResults.length);
      index = 0;
      while (index < blipCount
          && (index * recordLength) + 3 >= 0
          && (index * recordLength) + 5 < splitStr1.length) {
        blipResults[index].update(
            splitStr1[(index * recordLength) + 3],
            splitStr1[(index * recordLength) + 4],
            splitStr1[(index * recordLength) + 5]);
                index++;
      }
      while (index < 5) {
        blipResults[index].update("", "", "");
                index++;
            }
      if (splitStr1[splitStr1.length - 1].equals("1")) {
        moreBlips = true;
      }
      else {
        moreBlips = false;
        }
    }
  }


    /**
     * Rebuilds the results screen from the five slots each time; it relies on parseResponse having
     * filled them.
     */
    private void fillResults() {
    buildResultsForm();
        // Each more command goes through setLeftKey when the server reported further results and
        // through setRightKey otherwise.
        if (moreGroups) {
            resultsForm.setLeftKey(moreGroupsCommand);
        } else {
            resultsForm.setRightKey(moreGroupsCommand);
        }
        if (moreBlips) {
            resultsForm.setLeftKey(moreBlipsCommand);
        } else {
            resultsForm.setRightKey(moreBlipsCommand);
        }
        resultsForm.clear();
      // All labels start unhighlighted; only those added below become highlighted again.
      for (int i=0; i<5;  i++) {
        groupLabels[i].highlighted = false;
        blipLabels[i].highlighted = false;
      }
      summaryLabel.setText("You were looking for "
          + keywordField.text.trim() + ". This is what we found.");
        resultsForm.addItem(summaryLabel);
        resultsForm.addSeparator();
        resultsForm.addItem(groupsHeading);
        resultsForm.addSeparator();
        resultsForm.addItem(separator);
        resultsForm.addSeparator();
    if (groupResults.length != 0) {
      for (index = 0; index < groupResults.length; index++) {
        // Slots are filled from the front, so the first empty name ends the list; an empty first
        // slot shows the no-group label instead.
        if (groupResults[index].name
            .equals("")) {
                    if (index == 0) {
                        resultsForm.addItem(noGroupLabel);
                        resultsForm.addSeparator();
                        resultsForm.addItem(separator);
                        resultsForm.addSeparator();
                    }
                    break;
            }
        groupLabels[index].setText("Group " + (index + 1) + ": "
            + groupResults[index].name);
                groupLabels[index].highlighted = true;
                resultsForm.addItem(groupLabels[index]);
                resultsForm.addSeparator();
                resultsForm.addItem(separator);
                resultsForm.addSeparator();
            }
    } else {
        resultsForm.addItem(noGroupLabel);
        resultsForm.addSeparator();
    }
        resultsForm.addVerticalGap(5);
        resultsForm.addSeparator();
        resultsForm.addItem(blipsHeading);
        resultsForm.addSeparator();
        resultsForm.addItem(separator);
        resultsForm.addSeparator();
    if (blipResults.length == 0) {
        resultsForm.addItem(noBlipLabel);
        resultsForm.addSeparator();
        return;
    }
    for (index = 0; index < blipResults.length; index++) {
      // Blip slots are judged by value, not name; the first empty one ends the method, with the
      // no-blip label if it was slot 0.
      if (!blipResults[index].value.equals("")) {
        blipLabels[index].setText("Blip " + (index + 1) + ": "
            + blipResults[index].value);
                blipLabels[index].highlighted = true;
                // onAlert finds the blip by this name.
                blipLabels[index].label = blipResults[index].name;
                resultsForm.addItem(blipLabels[index]);
                resultsForm.addSeparator();
                resultsForm.addItem(separator);
                resultsForm.addSeparator();
        } else {
                if (index == 0) {
                    resultsForm.addItem(noBlipLabel);
                    resultsForm.addSeparator();
                }
                return;
            }
        }
}

  public final void onResponse(Displayable dummy, byte[] serverResponse,
      int responseCode) {
    // Bytes are decoded with the platform default encoding.
    String response = new String(serverResponse);
        // Stored before the error check; parseResponse reads responseParts.
        responseParts = TextUtils.split(response, "~");
    if (response.startsWith("ERROR")) {
      // The message is the text after the first '|': 'ERROR|No results' shows 'No results';
      // without '|' the whole response is shown.
      AlertDialog.showMessage("Error",
          response.substring(response.indexOf('|') + 1), dummy,
          4);
            // A failed page request undoes its offset step; 7001 needs no undo since it always
            // starts at 0.
            if (responseCode == 7002) {
                blipOffset -= 5;
            } else if (responseCode == 7003) {
                groupOffset -= 5;
            }
            return;
        }
    parseResponse(responseCode);
        fillResults();
        host.getDisplay().setCurrent(resultsForm);
}

}
