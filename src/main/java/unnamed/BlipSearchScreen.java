/*
 * Builds and runs an advanced blip search form with a keyword field, a blip type picker and a
 * group picker, and turns its commands into request URLs that app.mainScreen fetches and shows.
 * open records the screen Back returns to and shows the form. showScreen matches each command by
 * identity and sends it to runSearch or to one of the three list loaders. The group Refresh
 * command asks contactsView to reload the groups, and onResponse refills the picker when the reply
 * arrives. When displayed is called with the form, reset drops the form and its items so the next
 * buildSearchForm call builds them again.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class BlipSearchScreen implements ScreenHost, ResponseListener, DisplayCallback {
    private TextButton topRatedCommand;
    private Form2 searchForm;
    private TextInputScreen keywordField;
    private SelectionDialog blipTypeChoice;
    private SelectionDialog groupChoice;
    private TextButton refreshCommand;
    private TextButton searchCommand;
    private TextButton mostRecentCommand;
    private TextButton mostPopularCommand;
    private GridController app;
    private Displayable previousDisplayable;

    public BlipSearchScreen(GridController app) {
        this.app = app;
    }

    /**
     * initialKeyword reaches the keyword field only when the form already exists, because the
     * first build of the form ignores its argument.
     */
    public final void open(Displayable backTarget, String initialKeyword) {
        this.previousDisplayable = backTarget;
        ScreenManager.getInstance().show(this, buildSearchForm(initialKeyword));
    }

    /**
     * The group picker picks the endpoint. All groups or an empty label uses the plain search with
     * type=normal and the blip type unchanged. Any other group uses the circle endpoint, with the
     * type lower-cased and the group name added. Example: query cats, type Image and group Friends
     * give seachBlipsByCircle?searchString=cats&sBlipType=image&pk_sCircleName=Friends. With All
     * groups the same input gives searchBlips?type=normal&searchString=cats&sBlipType=Image.
     */
    private void runSearch(String query) {
        String query2 = null;
        String searchUrl;
        // A blip type not yet picked on a new form is sent as no type.
        String blipType = blipTypeChoice.getLabel() == null ? "" : blipTypeChoice.getLabel();
        if (groupChoice.getLabel().equalsIgnoreCase("All groups") || groupChoice.getLabel().equalsIgnoreCase("")) {
            searchUrl = new StringBuffer().append("searchBlips").append("?").append("type").append("=").append("normal").append("&").append("searchString").append("=").append(query).append("&").append("sBlipType").append("=").append(blipType).toString();
        } else {
            searchUrl = new StringBuffer().append("seachBlipsByCircle").append("?").append("searchString").append("=").append(query).append("&").append("sBlipType").append("=").append(blipType.toLowerCase()).append("&").append("pk_sCircleName").append("=").append(groupChoice.getLabel()).toString();
        }

        app.mainScreen.blip = new Blip();
        // The form handed on is rebuilt with the query refilled, so returning from the results
        // lands on it with the query still in the keyword box.
        app.mainScreen.showMoreBlips(searchUrl, buildSearchForm(query), "Searching blips");
    }

    /**
     * Only the first call builds the items. Later calls refill the keyword, clear both choice
     * messages and rebuild the group entries from contactsView.groupNames.
     */
    private Form2 buildSearchForm(String prefillKeyword) {
        if (searchForm == null) {
            searchForm = new Form2();
            searchForm.setTitle("Advanced blip search");
            searchForm.addLineBreak();
            keywordField = new TextInputScreen(searchForm, searchForm.getContentWidth(), (short)100, "Enter keyword:", 0);
            searchForm.addItem(keywordField);
            searchForm.addLineBreak();
            searchForm.addSpace(8);
            searchForm.addText("Blip type:");
            searchForm.addLineBreak();
            blipTypeChoice = new SelectionDialog(searchForm, searchForm.getContentWidth(), "Blip type", 0);
            blipTypeChoice.addItems(new String[]{"All", "Image", "Video", "Text"});
            searchForm.addItem((LayoutItem) blipTypeChoice);
            searchForm.addItem(Spacer.getDefault());
            searchForm.addSpace(8);
            searchForm.addText("Select group:");
            searchForm.addLineBreak();
            groupChoice = new SelectionDialog(searchForm, searchForm.getContentWidth(), "Select a group", 0);
            // Refresh is added to the group picker, not to the form. showScreen acts on it only
            // when the displayable is groupChoice.list.
            refreshCommand = new TextButton("Refresh", 8, 110);
            groupChoice.addItem(refreshCommand);
            groupChoice.setListener(this);
            refreshGroups(app.contactsView.groupNames.size());
            searchForm.addItem((LayoutItem) groupChoice);
            searchForm.addLineBreak();
            searchCommand = new TextButton("Search", 2, 10);
            searchForm.addCommand(searchCommand);
            mostRecentCommand = new TextButton("Most recent", 8, 12);
            searchForm.addCommand(mostRecentCommand);
            mostPopularCommand = new TextButton("Most popular", 8, 13);
            searchForm.addCommand(mostPopularCommand);
            topRatedCommand = new TextButton("Top rated", 8, 14);
            searchForm.addCommand(topRatedCommand);
            searchForm.addCommand(GridController.homeCommand);
            searchForm.addCommand(SharedCommands.backButton);
            searchForm.setListener(this);
            ((BaseCanvas) searchForm).listener = this;
        } else {
            keywordField.setText(prefillKeyword);
            blipTypeChoice.setMessage("");
            refreshGroups(app.contactsView.groupNames.size());
            // This runs after refreshGroups, so the All groups message that refreshGroups just set
            // ends up cleared.
            groupChoice.setMessage("");
        }

        return searchForm;
    }

    /**
     * Clears the picker and refills it with All groups followed by the first groupCount names from
     * contactsView.groupNames, then shows All groups as the message. For example, groups A and B
     * give All groups, A, B, and no groups leave only All groups. groupCount must not exceed
     * groupNames.size(); every caller passes exactly that size.
     */
    private void refreshGroups(int groupCount) {
        groupChoice.list.clear();
        String[] pickerItems = new String[groupCount + 1];
        pickerItems[0] = "All groups";

        for(int i = 0; i < groupCount; ++i) {
            pickerItems[i + 1] = app.contactsView.groupNames.elementAt(i).toString();
        }

        groupChoice.addItems(pickerItems);
        groupChoice.setMessage(pickerItems[0]);
    }

    /**
     * Fills in defaults before building the URL: a null or All groups group becomes *, a null
     * keyword becomes empty and a null type becomes All. Example: all three null give
     * getMostPopularBlips?pk_sCircleName=*&searchString=&sBlipType=All. The type keeps its case,
     * unlike the circle search in runSearch.
     */
    private void loadMostPopular(String group, String keyword, String type, Displayable prev) {
        String query = null;
        if (group == null) {
            group = "*";
        }

        if (group.equalsIgnoreCase("All groups")) {
            group = "*";
        }

        if (keyword == null) {
            keyword = "";
        }

        if (type == null) {
            type = "All";
        }

        String url = new StringBuffer().append("getMostPopularBlips").append("?").append("pk_sCircleName").append("=").append(group).append("&").append("searchString").append("=").append(keyword).append("&").append("sBlipType").append("=").append(type).toString();
        StatusBar.showWait("Loading most popular blips...");
        app.mainScreen.showMoreBlips(url, prev, "Most popular blips");
    }

    /**
     * Uses the same defaults and parameter order as loadMostPopular and sends them to
     * getRecentDroppedBlips. The wait message is shown before the fetch is handed to mainScreen.
     */
    private void loadMostRecent(String group, String keyword, String type, Displayable prev) {
        String query = null;
        if (group == null) {
            group = "*";
        }

        if (group.equalsIgnoreCase("All groups")) {
            group = "*";
        }

        if (keyword == null) {
            keyword = "";
        }

        if (type == null) {
            type = "All";
        }

        String url = new StringBuffer().append("getRecentDroppedBlips").append("?").append("pk_sCircleName").append("=").append(group).append("&").append("searchString").append("=").append(keyword).append("&").append("sBlipType").append("=").append(type).toString();
        StatusBar.showWait("Loading most recent blips...");
        app.mainScreen.showMoreBlips(url, prev, "Most recent blips");
    }

    private void loadTopRated(String group, String keyword, String type, Displayable prev) {
        String query = null;
        if (group == null) {
            group = "*";
        }

        if (group.equalsIgnoreCase("All groups")) {
            group = "*";
        }

        if (keyword == null) {
            keyword = "";
        }

        if (type == null) {
            type = "All";
        }

        String url = new StringBuffer().append("topRatedBlips").append("?").append("pk_sCircleName").append("=").append(group).append("&").append("searchString").append("=").append(keyword).append("&").append("sBlipType").append("=").append(type).toString();
        StatusBar.showWait("Loading top rated blips...");
       // Unlike the popular and recent lists, this goes through showBlips.
       app.mainScreen.showBlips(url, prev, "Top rated blips");
    }

    /**
     * Opens the top rated list without the form, so every filter takes its default:
     * topRatedBlips?pk_sCircleName=*&searchString=&sBlipType=All, returning to returnTarget.
     */
    public final void showTopRated(Displayable returnTarget) {
        loadTopRated(null, null, null, returnTarget);
    }

    /**
     * Both BlipController flags are cleared on every call, even for commands that fall through
     * unhandled. Commands are matched by identity, so only the exact instances made in
     * buildSearchForm or the shared back and home commands are recognised.
     */
    public final void showScreen(TextButton cmd, Displayable displayable) {
        System.gc();
        BlipController.searchResults = false;
        BlipController.showingMyBlips = false;
        if (displayable == searchForm) {
            if (cmd == SharedCommands.backButton || cmd == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(this, previousDisplayable);
                return;
            }

            if (cmd == GridController.homeCommand) {
                app.resetHome();
                return;
            }

            if (cmd == searchCommand) {
                // Only Search needs a keyword. A blank one shows an alert that returns to the
                // rebuilt form with the keyword cleared, while the three list commands accept an
                // empty keyword.
                if (keywordField.getLabel().trim().equals("")) {
                    AlertBox.showWithTitle("Missing keyword", "Some info seems to be missing. Please fill in the search box first", buildSearchForm(""), 4);
                    return;
                }

                runSearch(keywordField.getLabel().trim());
                return;
            }

            if (cmd == mostPopularCommand) {
                // The form itself is passed as the screen to return to, and the loader turns a
                // group label of All groups into *.
                loadMostPopular(groupChoice.getLabel(), keywordField.getLabel().trim(), blipTypeChoice.getLabel(), displayable);
                return;
            }

            if (cmd == mostRecentCommand) {
                loadMostRecent(groupChoice.getLabel(), keywordField.getLabel().trim(), blipTypeChoice.getLabel(), displayable);
                return;
            }

            if (cmd == topRatedCommand) {
                loadTopRated(groupChoice.getLabel(), keywordField.getLabel().trim(), blipTypeChoice.getLabel(), displayable);
                return;
            }
        } else if (displayable == groupChoice.list && cmd == refreshCommand) {
            // The reply comes back through onResponse, because this object is passed as the
            // listener along with the current username and the picker's list.
            app.contactsView.refreshGroups(app.locationSettings.username, groupChoice.list, this);
            return;
        }

    }

    public final void onSizeChanged(int width, int height)
    {
        app.chatManager.handleKey(width);
    }

    public final void onResponse(Displayable receiver, byte[] data, int responseCode, int contentType, Object extra) {
        // Only code 150 for the group list is handled, and any other response is ignored. The data
        // is loaded into groupNames before refreshGroups reads its size, and then the refreshed
        // list is shown again.
        if (responseCode == 150 && receiver == groupChoice.list) {
            app.contactsView.loadGroupList(data);
            this.refreshGroups(app.contactsView.groupNames.size());
            ScreenManager.getInstance().show(null, groupChoice.list);
        }

    }

    /**
     * Releases both pickers and drops the other references, so buildSearchForm sees a null form
     * and builds everything anew. It dereferences groupChoice and blipTypeChoice, so the form must
     * have been built first.
     */
    private void reset() {
        groupChoice.release();
        blipTypeChoice.release();
        this.mostPopularCommand = null;
        this.mostRecentCommand = null;
        this.keywordField = null;
        this.blipTypeChoice = null;
        this.refreshCommand = null;
        this.searchCommand = null;
        this.topRatedCommand = null;
        this.searchForm = null;
    }

    public final void displayed(Displayable source) {
        if (source == searchForm) {
            reset();
        }

    }
}
