/*
 * Runs a keyword search over blips and groups. A lazily built search form takes the keywords, and
 * each search command becomes a contentSearch URL sent as a NetworkTask. onResponse parses the
 * '~'-separated reply into two fixed five-slot result arrays, then rebuilds and shows the results
 * form. Paging is kept in blipStartIndex and groupStartIndex, which move in steps of five and are
 * rolled back when a paged request returns an error. showScreen dispatches commands from both
 * forms, onSizeChanged turns a chosen result line into a blip or group view, and displayed drops a
 * form's objects so they are rebuilt on next use.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class ContentSearchScreen implements ScreenHost, DisplayCallback, ResponseListener {

    private final GridController midlet;
    /**
     * Reused for every request: buildQuery empties it and writes a new URL, which is read with
     * toString right after.
     */
    private StringBuffer queryBuffer = new StringBuffer();
    /**
     * Zero-based offsets of the current group and blip pages; the server is asked for start to
     * start+4, so each page holds five entries.
     */
    private int groupStartIndex, blipStartIndex;
    /**
     * Always five slots, matching the page size; unused slots hold empty strings so showResults
     * can stop at the first empty entry.
     */
    private final ContentRef[] blipResults;
    /**
     * Unused group slots are reset to an empty first value and "-1", the same values the
     * constructor gives them.
     */
    private final GroupResult[] groupResults;
    private Form2 searchForm = null;
    private TextInputScreen searchField;
    private Form2 resultsForm = null;
    private TextBlock2 introText;
    private LabelBar groupsHeader;
    private LabelBar blipsHeader;
    private TextBlock2 noGroupText;
    private TextBlock2 noBlipText;
    private TextBlock2[] groupItems;
    private TextBlock2[] blipItems;
    /**
     * Set by onResponse from the reply split on '~' and read by parseResponse in the same call.
     */
    private String[] responseParts;
    /**
     * The screen that opened this search; the back command on the search form returns to it.
     */
    private Displayable previousDisplayable;
    private Spacer spacer;
    private final TextButton searchCommand = new TextButton("Search", 2, 10);
    /**
     * Shared by both forms, like advancedBlipCommand, so either form's command matches it.
     */
    private final TextButton advancedGroupCommand = new TextButton("Advanced group search", 8, 14);
    private final TextButton advancedBlipCommand = new TextButton("Advanced blip search", 8, 13);
    /**
     * Created only inside buildSearchForm, so it stays null until the search form is first built.
     */
    private TextButton areaGuideCommand;
    /**
     * Shared loop counter: parseResponse relies on it carrying over from each fill loop into the
     * clearing loop after it, and showResults reuses it.
     */
    private int index;
   
    private TextButton newSearchCommand;
    private TextButton moreBlipsCommand;
    private TextButton moreGroupsCommand;
    /**
     * Set by parseResponse from the last field of each section; showResults uses them to add or
     * remove the paging commands.
     */
    private boolean hasMoreBlips, hasMoreGroups;

    public ContentSearchScreen(GridController midlet) {
        this.midlet = midlet;
        groupStartIndex = 0;
        blipStartIndex = 0;
        // Placeholders are created up front so parseResponse can update slots in place and
        // showResults never meets a null entry.
        blipResults = new ContentRef[5];
        groupResults = new GroupResult[5];
        for (int i = 0; i < 5; i++) {
            blipResults[i] = new ContentRef("", "", "");
            groupResults[i] = new GroupResult("", "-1");
        }
        this.spacer = new Spacer(4, 4);
    }

    public final void show(Displayable screen) {
        // Stored before the form is shown, since the back command reads it later.
        this.previousDisplayable = screen;
        ScreenManager.getInstance().show(this, this.buildSearchForm());
    }

    private Form2 buildSearchForm() {
        // Built once and kept until displayed clears it; a rebuild creates a new text field, so
        // earlier keywords are gone.
        if (this.searchForm == null) {
            this.searchForm = new Form2();
            this.searchField = new TextInputScreen(searchForm, searchForm.getContentWidth(),
                    (short) 100, "Enter keywords: ", 0);
            this.searchForm.setTitle("Search content");
            this.searchForm.addLineBreak();
            this.searchForm.addItem(this.searchField);
            this.searchForm.addCommand(GridController.homeCommand);
            this.searchForm.addCommand(SharedCommands.backButton);
            this.searchForm.addCommand(this.searchCommand);
            this.searchForm.addCommand(this.advancedBlipCommand);
            this.searchForm.addCommand(this.advancedGroupCommand);
            this.areaGuideCommand = new TextButton("Area guide search", 8, 15);
            this.searchForm.addCommand(this.areaGuideCommand);
            this.searchForm.addCommand(HelpController.helpItem);
            this.searchForm.setListener(this);
            this.searchForm.listener = this;
        }
        return this.searchForm;
    }

    private Form2 buildResultsForm() {
        if (this.resultsForm == null) {
            this.resultsForm = new Form2();
            this.resultsForm.setTitle("Search results");
            this.introText = new TextBlock2("", resultsForm
                    .getContentWidth(), (short) 100, 4, Fonts.bodyFont);
            this.groupsHeader = new LabelBar("Groups");
            this.noGroupText = new TextBlock2("No group found",
                    resultsForm.getContentWidth(), (short) 100);
            this.noGroupText.focusable = false;
            this.blipsHeader = new LabelBar("Blips");
            this.noBlipText = new TextBlock2("No blip found",
                    resultsForm.getContentWidth(), (short) 100);
            this.noBlipText.focusable = false;
            this.groupItems = new TextBlock2[5];
            this.blipItems = new TextBlock2[5];
            // Five items each, one per result slot; showResults fills only those with data and
            // adds them in order.
            for (int i = 0; i < 5; i++) {
                this.groupItems[i] = new TextBlock2("",
                        resultsForm.getContentWidth(), (short) 100);
                this.groupItems[i].focusable = true;
                this.blipItems[i] = new TextBlock2("",
                        resultsForm.getContentWidth(), (short) 100);
                this.blipItems[i].focusable = true;
            }
            // The paging commands are added here, but showResults adds or removes them on every
            // refresh according to hasMoreBlips and hasMoreGroups.
            this.newSearchCommand = new TextButton("New search", 8, 10);
            this.resultsForm.addCommand(this.newSearchCommand);
            this.moreBlipsCommand = new TextButton("More blips", 8, 11);
            this.resultsForm.addCommand(this.moreBlipsCommand);
            this.moreGroupsCommand = new TextButton("More groups", 8, 12);
            this.resultsForm.addCommand(this.moreGroupsCommand);
            this.resultsForm.addCommand(this.advancedBlipCommand);
            this.resultsForm.addCommand(this.advancedGroupCommand);
            this.resultsForm.addCommand(SharedCommands.backButton);
            this.resultsForm.addCommand(GridController.homeCommand);
            this.resultsForm.setListener(this);
            this.resultsForm.listener = this;
        }
        return this.resultsForm;
    }

    private void buildQuery(String queryType) {
    	// Clearing first keeps text from the previous request out of the URL.
    	queryBuffer.delete(0, queryBuffer.length());
    	queryBuffer.append(GridController.instance.servletUrl).append("contentSearch?");
    	// The type is lowercased in the URL, but the checks below compare the original case, so
    	// callers pass "Blip", "Group" or "both".
    	queryBuffer.append("type=").append(queryType.toLowerCase());
    	queryBuffer.append("&searchString=").append(this.searchField.getLabel().trim());
        if ("Blip".equals(queryType) || "both".equals(queryType)) {
        	queryBuffer.append("&bStartIndex=");
        	queryBuffer.append(this.blipStartIndex);
        	queryBuffer.append("&bEndIndex=");
        	// The range covers five entries: with blipStartIndex 5 this appends
        	// bStartIndex=5&bEndIndex=9.
        	queryBuffer.append((this.blipStartIndex + 4));
        }
        if ("Group".equals(queryType) || "both".equals(queryType)) {
        	queryBuffer.append("&gStartIndex=");
        	queryBuffer.append(this.groupStartIndex);
        	queryBuffer.append("&gEndIndex=");
        	queryBuffer.append((this.groupStartIndex + 4));
        }
    }

    public final void showScreen(TextButton button, Displayable screen) {
        // Home and the two advanced commands are handled before the screen check because both
        // forms carry them.
        if (button.equals(GridController.homeCommand)) {
            this.midlet.resetHome();
        } else {
            if (button.equals(this.advancedBlipCommand)) {
                // Opens the advanced blip search, handing over the search form to return to and
                // the trimmed keywords typed so far.
                this.midlet.getInboxView().open(this.buildSearchForm(), this.searchField
                        .getLabel().trim());
                return;
            }
            if (button.equals(this.advancedGroupCommand)) {
                this.midlet.contactsView.getSearch().openSearch(this.searchForm,
                        this.searchField.getLabel().trim());
                return;
            }
            if (screen.equals(this.searchForm)) {
                if (button.equals(SharedCommands.backButton) || button == BaseCanvas.backCommand) {
                    ScreenManager.getInstance().show(this, this.previousDisplayable);
                    return;
                }
                if (button.equals(GridController.homeCommand)) {
                    this.midlet.resetHome();
                    return;
                }
                if (button == this.areaGuideCommand) {
                    this.midlet.getContactsScreen().searchAreaGuide(screen);
                    return;
                }
                // A new search restarts both lists at their first page and asks for blips and
                // groups at once with operation 7001, which makes parseResponse read both
                // sections.
                if (button.equals(this.searchCommand)) {
                    this.blipStartIndex = 0;
                    this.groupStartIndex = 0;
                    buildQuery("both");
                    new NetworkTask(this, screen, this.queryBuffer.toString(), 7001, 102).submit();
                    StatusBar.showWait("Searching...");
                } else if (button.equals(HelpController.helpItem)) {
                    this.midlet.eventRouter.handleCommand(5008, this.searchForm);
                }
            } else if (screen.equals(this.resultsForm)) {
                // Going back from results keeps the page offsets; they are only reset when Search
                // is pressed again.
                if ((button.equals(SharedCommands.backButton)) || (button == BaseCanvas.backCommand) ||
                    button.equals(this.newSearchCommand)) {
                    ScreenManager.getInstance().show(this, this.searchForm);
                    return;
                } else{
                    if(button.equals(moreBlipsCommand)){
                        // The offset is advanced before buildQuery, which reads it; onResponse
                        // subtracts the five again if the server answers with an error, so a retry
                        // asks for the same page.
                        blipStartIndex +=5;
                        buildQuery("Blip");
                        new NetworkTask(this, screen, queryBuffer.toString(), 7002, 102).submit();
                        StatusBar.showWait("Searching...");
                        return;
                    } else if(button.equals(moreGroupsCommand)){
                        // Operation 7003 makes parseResponse read only the group section, so the
                        // blip results shown stay as they were.
                        groupStartIndex += 5;
                        buildQuery("Group");
                        new NetworkTask(this, screen, queryBuffer.toString(), 7003, 102).submit();
                        StatusBar.showWait("Searching...");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only actions -5 and 10 are handled; any other action does nothing.
     */
    public final void onSizeChanged(int action, int itemIndex) {
        if (action == -5) {
            // Labels have the form set by showResults, such as "Blip 2: title" or "Group 1: name",
            // and blip items also carry the blip's name in data.
            String label = ((TextBlock2) this.resultsForm.getItem(itemIndex)).text;
            String Id = (String) ((TextBlock2) this.resultsForm.getItem(itemIndex)).data;
            // Acts only while the results form is the current display.
            if (this.midlet.getDisplay().getCurrent() == this.resultsForm) {
                String name;
                int i;
                if (label.startsWith("Blip")) {
                    // Character 58 is ':', so the text after ": " is taken; for "Group 1: Walkers"
                    // the name becomes "Walkers".
                    name = label.substring(label.indexOf(58) + 2);
                    // The blip is found by comparing each slot's name with the item's data, and
                    // that name is what is passed on.
                    for (i = 0; i < this.blipResults.length; i++) {
                        if (this.blipResults[i].name.equals(Id)) {
                            this.midlet.mainScreen.showBlipDetails(
                            		this.blipResults[i].name,
                                    this.resultsForm);
                            break;
                        }
                    }
                } else if (label.startsWith("Group")) {
                    name = label.substring(label.indexOf(58) + 2);
                    // Groups are looked up by the text after the label prefix, since group items
                    // get no data.
                    this.midlet.contactsView.handleGroupSelect(name, this.resultsForm);
                }
            }
        } else if (action == 10) {
            this.midlet.chatManager.handleKey(action);
            return;
        }
    }

    // responseParts[0] holds the blip results, responseParts[1] the group results
    private void parseResponse(int operationType) {
        String[] responseData;
        // 7001 (new search) and 7003 (more groups) read the group section; 7001 and 7002 read the
        // blip section, so a paging request leaves the other list untouched.
        if (operationType == 7001 || operationType == 7003){
	        responseData = TextUtil.split(responseParts[1], "|");
	        // In the group section field 2 is the record count and field 3 the fields per record;
	        // records start at field 4, so count 2 and stride 2 read fields 4-5 and 6-7, the first
	        // two fields of each going to setTextChecked.
	        int delta = Integer.parseInt(responseData[3]);
	        int count = Integer.parseInt(responseData[2]);
	        for (index = 0; index < count; index++) {
	            this.groupResults[index].setTextChecked(responseData[4 + index * delta],
	                    responseData[4 + index * delta + 1]);
	        }
	        // Continues from the count reached above, blanking the remaining slots so results from
	        // an earlier page are not shown.
	        for (; index < 5; index++) {
	            this.groupResults[index].setTextChecked("", "-1");
	        }
	        // A last field of "1" means the server has more groups after this page; anything else
	        // hides the More groups command.
	        if( responseData[responseData.length -1].equals("1")){
	            this.hasMoreGroups = true;
	        }else {
	            this.hasMoreGroups = false;
	        }
        }
        if (operationType == 7001 || operationType == 7002) {
            responseData = TextUtil.split(this.responseParts[0], "|");
            // The blip section is one field shorter at the front: field 1 is the count, field 2
            // the stride, and records start at field 3 with three values each, so count 1 and
            // stride 3 read fields 3, 4 and 5.
            int delta = Integer.parseInt(responseData[2]);
            int count = Integer.parseInt(responseData[1]);
            for (index = 0; index < count; index++) {
                this.blipResults[index].update(responseData[3 + index * delta],
                        responseData[3 + index * delta + 1],
                        responseData[3 + index * delta + 2]);
            }
            for (; index < 5; index++) {
                this.blipResults[index].update("", "", "");
            }
            if( responseData[responseData.length -1].equals("1")){
                this.hasMoreBlips = true;
            }else {
                this.hasMoreBlips= false;
            }
        }
    }

    private void showResults() {
        // Ensures the form and its items exist, since displayed may have cleared them.
        this.buildResultsForm();
        // addCommand is called on every refresh while more pages exist; removeCommand hides the
        // command on the last page.
        if(this.hasMoreGroups){
            this.resultsForm.addCommand(moreGroupsCommand);
        }else {
            this.resultsForm.removeCommand(moreGroupsCommand);
        }
        if(this.hasMoreBlips){
            this.resultsForm.addCommand(moreBlipsCommand);
        }else {
            this.resultsForm.removeCommand(moreBlipsCommand);
        }
        // The form is emptied and rebuilt in full each time, and all items are made unfocusable so
        // only those added below can take focus.
        this.resultsForm.clear();
        for (index = 0; index < 5; index++) {
            this.groupItems[index].focusable = false;
            this.blipItems[index].focusable = false;
        }
        this.introText.setText("You were looking for " + this.searchField.getLabel().trim() + ". This is what we found.");
        this.resultsForm.addItem(this.introText);
        this.resultsForm.addLineBreak();
        this.resultsForm.addItem(this.groupsHeader);
        this.resultsForm.addLineBreak();
        this.resultsForm.addItem(this.spacer);
        this.resultsForm.addLineBreak();
        if (this.groupResults.length != 0) {
            // Slots are filled from index 0 without gaps, so the first empty text marks the end;
            // if slot 0 is empty the "No group found" text is shown instead.
            for (index = 0; index < this.groupResults.length; index++) {
                if (this.groupResults[index].text.equals("")) {
                    if (index == 0) {
                        this.resultsForm.addItem(this.noGroupText);
                        this.resultsForm.addLineBreak();
                        this.resultsForm.addItem(this.spacer);
                        this.resultsForm.addLineBreak();
                    }
                    break;
                }
                // The number is the position on the current page, 1 to 5, not the overall rank.
                this.groupItems[index].setText("Group " + (index + 1) + ": " + this.groupResults[index].text);
                this.groupItems[index].focusable = true;
                this.resultsForm.addItem(this.groupItems[index]);
                this.resultsForm.addLineBreak();
                this.resultsForm.addItem(this.spacer);
                this.resultsForm.addLineBreak();
            }
        } else {
            this.resultsForm.addItem(this.noGroupText);
            this.resultsForm.addLineBreak();
        }
        this.resultsForm.addSpace(5);
        this.resultsForm.addLineBreak();
        this.resultsForm.addItem(this.blipsHeader);
        this.resultsForm.addLineBreak();
        this.resultsForm.addItem(this.spacer);
        this.resultsForm.addLineBreak();
        if (this.blipResults.length == 0) {
            this.resultsForm.addItem(this.noBlipText);
            this.resultsForm.addLineBreak();
        } else {
            for (index = 0; index < this.blipResults.length; index++) {
                // Same rule as groups but tested on value; the slot's name is stored as item data
                // so onSizeChanged can match the selected line to its blip.
                if (!this.blipResults[index].value.equals("")) {
                    this.blipItems[index].setText(
                            "Blip " + (index + 1) + ": "
                                        + this.blipResults[index].value);
                    this.blipItems[index].focusable = true;
                    this.blipItems[index].data =
                                this.blipResults[index].name;
                    this.resultsForm.addItem(this.blipItems[index]);
                    this.resultsForm.addLineBreak();
                    this.resultsForm.addItem(this.spacer);
                    this.resultsForm.addLineBreak();
                } else {
                    if (index == 0) {
                        this.resultsForm.addItem(this.noBlipText);
                        this.resultsForm.addLineBreak();
                    }
                    break;
                }
            }
        }
    }

    public final void onResponse(Displayable screen, byte[] response, int requestedOperation,
    		int responseCode, Object stateData) {
        // Decoded with the platform default charset and split on '~' before the error check.
        String responseMessage = new String(response);
        responseParts = TextUtil.split(responseMessage, "~");
        // An error reply rolls back the offset moved for a paging request; a new search (7001) has
        // nothing to roll back.
        if (responseMessage.startsWith("ERROR")) {
            if (requestedOperation == 7002) {
                this.blipStartIndex -= 5;
            } else if (requestedOperation == 7003) {
                this.groupStartIndex -= 5;
            }
            AlertBox.showWithTitle("Error",
                    responseMessage.substring(responseMessage.indexOf(124) + 1),
                    screen, 4);
        } else {
            // Parsing must come before showResults, which reads the arrays and flags it sets.
            this.parseResponse(requestedOperation);
            this.showResults();
            ScreenManager.getInstance().show(this, this.resultsForm);
        }

    }

    /**
     * Drops the results form and every object tied to it so the next buildResultsForm creates new
     * ones; the result arrays and page offsets are kept.
     */
    private void clearResults() {
        this.resultsForm = null;
        this.introText = null;
        this.groupsHeader = null;
        this.noGroupText = null;
        this.blipsHeader = null;
        this.noBlipText = null;
        this.groupItems = null;
        this.blipItems = null;
        this.newSearchCommand = null;
        this.moreGroupsCommand = null;
        this.moreBlipsCommand = null;
    }

    /**
     * The next buildSearchForm creates a new form with an empty keyword field.
     */
    private void clearSearchForm() {
        this.searchForm = null;
        this.searchField = null;
    }

    public final void displayed(Displayable screen) {
        // Identity comparison picks which form to release; any other screen is ignored.
        if (screen == this.searchForm) {
            this.clearSearchForm();
        } else if (screen == this.resultsForm) {
            this.clearResults();
        }
    }
}
