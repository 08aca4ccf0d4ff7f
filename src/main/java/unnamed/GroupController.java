/*
 * Drives the group screens: a paged list of a user's groups, a form that creates a group, and the
 * server replies for both. showGroupsOf lazily builds the shared PagedListScreen. That list calls
 * back into commandAction2 with itself as the screen, and uses the anonymous GroupParser to turn
 * each page's '|'-separated reply into ParsedGroup items. Creating a group runs showCreateForm,
 * then submitGroup on the form's create command, then onResponse, which on success reloads the
 * own-group list and records the new name on midlet.contactList. refreshGroups and parseGroupList
 * fetch and read the whole own-group list into those same contactList fields.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class GroupController implements FriendsEventListener,
        ResponseHandler {

    public MainController midlet;
    /**
     * Built on the first getSearchScreen call and reused after that.
     */
    private GroupSearchController searchScreen = null;
    public GroupController2 memberPanel = null;
    /**
     * Group names, each followed by '|', such as "A|B|". onResponse and parseGroupList write the
     * same-named field of midlet.contactList.
     */
    public String currentUser = "";
    /**
     * Starts with capacity 0 and grows by one element at a time.
     */
    public Vector myGroupNames;

    public Display display;

    public CommandButton detailsCommand = new CommandButton(
            "Group details", 2, 1);
    public CommandButton blipsCommand = new CommandButton("View blips",
            8, 2);
    public CommandButton membersCommand = new CommandButton(
            "View members", 8, 3);
    public CommandButton searchCommand = new CommandButton(
            "Search groups", 8, 4);
    public CommandButton createCommand = new CommandButton(
            "Create group", 8, 5);
    public CommandButton backCommand = new CommandButton("Back",
            2, 0);

    public PagedListScreen groupList = null;
    /**
     * Screen that the create form returns to on back, and over which validation alerts are shown.
     */
    private Displayable returnScreen = null;
    private ItemListScreen createForm = null;
    private TextFieldItem groupNameField, descriptionField, keywordsField,
            invitationField;
    private RadioGroup groupTypeChoice = null;
    /**
     * Name sent with the last create request, kept so that onResponse can record it once a SUCCESS
     * reply arrives.
     */
    private String pendingGroupName = "";

    public GroupParser groupParser = null;

    /**
     * Filled by the anonymous parser each time a page arrives; groupCount and fieldsPerRow are set
     * in the same call.
     */
    private ParsedGroup[] groups;
    private int groupCount;
    private int fieldsPerRow;

    /**
     * Back target for the group list. A null argument to showGroupsOf leaves the previous value in
     * place.
     */
    private Displayable parentScreen;

    public GroupController(final MainController midlet) {

        // the "Drop blip" command is built but never kept
        new CommandButton("Drop blip", 8, 6);
        this.midlet = midlet;
        myGroupNames = new Vector(0, 1);
        display = midlet.getDisplay();
        // The member panel gets this controller so that it can reach shared state such as midlet.
        memberPanel = new GroupController2(this);
    }

    public final GroupSearchController getSearchScreen() {
        if (searchScreen == null) {
            searchScreen = new GroupSearchController(this);
        }

        return searchScreen;
    }

    /**
     * Handles commands from both the group list and the create form, and tells them apart by the
     * screen argument. The home link is checked first, so it works on every screen.
     */
    public final void commandAction2(final CommandButton command,
            final Displayable screen) {
        String requestPath;
        if (command == MainController.homeLink) {
            midlet.showPage();
            return;
        }

        if (screen == groupList) {
            if (command == MainController.homeLink) {
                midlet.showPage();
            }
            // The list sends loadStartCommand when it shows an error or empty message, and
            // loadDoneCommand when a page of items arrives. The members and blips keys are passed
            // to setRightKey in the first case and to setLeftKey in the second.
            if (command == PagedListScreen.loadStartCommand) {
                groupList.setRightKey(membersCommand);
                groupList.setRightKey(blipsCommand);
            } else if (command == PagedListScreen.loadDoneCommand) {
                groupList.setLeftKey(membersCommand);
                groupList.setLeftKey(blipsCommand);
            } else if (command == PagedListScreen.SOFT_SELECT || command == detailsCommand) {
                // A negative index means nothing is selected, for example when the list is empty.
                if (groupList.getSelectedIndex() > -1) {
                    showMembers(
                            ((ParsedGroup) groupList.getSelectedItem()).name,
                            groupList);
                } else {
                    AlertDialog.showMessage(
                            "Please join a group first", groupList,
                            4);
                }
            } else if (command == blipsCommand) {

                MapScreen.awaitingMapBlips = false;
                MapScreen.awaitingNames = false;


                // The selected group name is percent-encoded, so "My Team" is sent as "My%20Team".
                requestPath = "seachBlipsByCircle?pk_sCircleName="
                        + urlEncode(groupList.getSelectedText())
                        + "&searchString=&sBlipType=All";
                midlet.chatCanvas.openPage(requestPath,
                        groupList, groupList.getSelectedText() + " Blips");
            } else if (command == membersCommand) {
                memberPanel.showMembers(groupList.getSelectedText(),
                        groupList);


            } else if (command == searchCommand) {
                // Opens the search screen with an empty search text; the search screen is created
                // on first use.
                getSearchScreen().show(groupList, "");
            } else if (command == midlet.chatCanvas.groupsCommand) {
                midlet.chatCanvas.showGroups(groupList);
            } else if (command == createCommand) {
                showCreateForm(groupList);
            }

        } else if (screen == createForm) {
            // Create validates and submits the form. Back or the middle soft key discards the form
            // and returns to the screen that opened it.
            if (command == createCommand) {
                submitGroup(returnScreen);
            } else if ((command == backCommand)
                    || (command == HighlightCanvas.SOFT_MIDDLE)) {
                midlet.getDisplay().setCurrent(returnScreen);
            }
        }
    }

    /**
     * Loads the group list of the user with this token. The wording and the alert behaviour differ
     * between the signed-in user and anyone else.
     */
    public final void showGroupsOf(final String userToken,
            final Displayable nextDisplay) {

        String requestPath;
        String userName;
        if (nextDisplay != null) {
            this.parentScreen = nextDisplay;
        }
        // Called before the titles are set because it creates groupList on first use.
        getGroupList();
        if (userToken.equalsIgnoreCase(MainController.userToken)) {
            groupList.setTitle2("My groups");
            groupList.emptyMessage = "You are  not a member of any group."
                    + "  Please search for groups and join";
            // With alertMode on, the list shows its empty message over itself. With it off, the
            // message returns to the list's back screen.
            groupList.alertMode = true;
            // This text is the wait message for the load, not a request path.
            requestPath = "Searching for your groups";
        } else {
            userName = midlet.navigator.getDisplayName(userToken);
            if (userName == null) {
                // Falls back to the raw token when the navigator has no display name.
                userName = userToken;
            }

            groupList.setTitle2(userName + "'s groups");

            groupList.emptyMessage = userName
                    + " is not a member of any group";
            groupList.alertMode = false;
            requestPath = "Searching for " + userName + "'s groups";
        }

        // open adds startIndex and endIndex to this path for each page it fetches.
        groupList.open(parentScreen, "showCircles?type=myCircles"
                + "&pk_sUserName=" + urlEncode(userToken), requestPath);
    }

    /**
     * Percent-encodes a string for a query parameter. It takes the UTF-8 bytes, keeps ASCII
     * letters, digits and the characters - _ . * unchanged, and writes every other byte as %XX in
     * upper-case hex. For example, "a b" becomes "a%20b" and "é" becomes "%C3%A9"; a space is
     * never written as '+'.
     */
    static String urlEncode(final String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If the runtime lacks UTF-8, the platform's default encoding is used instead.
            bytes = value.getBytes();
        }
        final String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF turns negative bytes into 0..255, so the shifts below give hex
            // digits 0..15.
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append(hex.charAt(c >> 4));
                sb.append(hex.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }

    /**
     * Creates the page parser once and reuses it. The parser writes this controller's groups,
     * groupCount and fieldsPerRow fields.
     */
    private GroupParser getGroupParser() {
        if (groupParser == null) {
            groupParser = new GroupParser() {

                public final TypedValue[] parse(final String[] strs) {
                    fieldsPerRow = 3;
                    // The reply is a count, then rows of three fields, then one trailing field.
                    // Eight fields give (8 - 2) / 3 = 2 rows, which start at indices 1 and 4.
                    groupCount = (strs.length - 2) / fieldsPerRow;
                    groups = new ParsedGroup[groupCount];
                    for (int i = 0, j = 1; i < groupCount; ++i) {
                        // Each row's first, third and second fields are passed in that order.
                        ParsedGroup group = new ParsedGroup(strs[j],
                                strs[j + 2], strs[j + 1]);
                        j += fieldsPerRow;
                        groups[i] = group;
                    }
                    return groups;
                }

            };
        }
        return groupParser;
    }

    /**
     * Builds the group list on first use with the parentScreen that is current at that moment.
     * Later calls return the same list.
     */
    public final PagedListScreen getGroupList() {
        if (groupList == null) {
            groupList = new PagedListScreen(display, midlet.servletUrl,
                    "", StartupCanvas.defaultFont.getHeight(), parentScreen,
                    getGroupParser(), this);
            // Registers this controller's list commands, ending with the home link.
            groupList.setLeftKey(blipsCommand);
            groupList.setLeftKey(membersCommand);
            groupList.setLeftKey(searchCommand);
            groupList.setLeftKey(detailsCommand);
            groupList.setLeftKey(createCommand);
            groupList.setLeftKey(MainController.homeLink);
        }

        return groupList;
    }

    /**
     * Remembers where the form should return to, then shows the form, building it if needed.
     */
    private void showCreateForm(final Displayable nextDisplay) {
        this.returnScreen = nextDisplay;
        midlet.getDisplay().setCurrent(getCreateForm());
    }

    /**
     * Builds the create form once. It stacks a label, spacing and a text field for name,
     * description, keywords and invitation, then the group type choice. Fields keep their text
     * between visits because the form is reused.
     */
    private ItemListScreen getCreateForm() {
        if (createForm == null) {
            createForm = new ItemListScreen();
            createForm.setTitle3("Create group");
            createForm.addItem(new TextItem("Group name :"));
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(3);
            createForm.addItem(ScreenItem.getInstance());
            groupNameField = new TextFieldItem(createForm,
                    createForm.getContentWidth(), "Group name",
                    0);
            createForm.addItem(groupNameField);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(5);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addItem(new TextItem("Group description :"));
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(3);
            createForm.addItem(ScreenItem.getInstance());
            descriptionField = new TextFieldItem(createForm,
                    createForm.getContentWidth(), "Description",
                    0);
            createForm.addItem(descriptionField);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(5);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addItem(new TextItem("Keywords"
                    + " [seperated by (,)] :"));
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(3);
            createForm.addItem(ScreenItem.getInstance());
            keywordsField = new TextFieldItem(createForm,
                    createForm.getContentWidth(), "Keywords", 0);
            createForm.addItem(keywordsField);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(5);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addItem(new TextItem("Invitation message :"));
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(3);
            createForm.addItem(ScreenItem.getInstance());
            invitationField = new TextFieldItem(createForm,
                    createForm.getContentWidth(), "Invitation message",
                    0);
            createForm.addItem(invitationField);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(5);
            createForm.addItem(ScreenItem.getInstance());
            // The option order here matches the type codes that submitGroup sends: Public 0,
            // Private 1, Protected 2.
            groupTypeChoice = new RadioGroup("Group type :",
                    createForm.getContentWidth(), 0);
            groupTypeChoice.addOption("Public");
            groupTypeChoice.addOption("Private");
            groupTypeChoice.addOption("Protected");
            createForm.addItem(groupTypeChoice);
            createForm.addItem(ScreenItem.getInstance());
            createForm.addVerticalGap(5);
            createForm.addItem(ScreenItem.getInstance());
            createForm.setLeftKey(backCommand);
            createForm.setLeftKey(createCommand);
            // Registers this controller with the form; commandAction2's createForm branch handles
            // the form's commands.
            createForm.setMenuStyle(this);
        }
        return createForm;
    }

    /**
     * Delegates to the member panel, which loads the group's details and returns to backScreen.
     */
    public final void showMembers(final String circleName,
            final Displayable backScreen) {
        memberPanel.loadGroupDetails(circleName, backScreen);
    }

    /**
     * Ignores the pressed key and forwards the alert id to the navigator.
     */
    public final void onAlert(final int alertId,
            final int selectedKey) {
        midlet.navigator.navigateTo(alertId);
    }

    /**
     * Checks the group name, then sends the create request. The reply goes to onResponse with code
     * 100.
     */
    private void submitGroup(final Displayable createFailedScreen) {
        // An apostrophe in the name and an empty name get the same message and both stop the
        // request.
        if (groupNameField.text.indexOf("'") >= 0) {
            AlertDialog.showMessage(
                    "You cannot include (') in group name."
                            + " Also, the group name cannot be empty",
                            createFailedScreen, 4);
            return;
        }
        if (groupNameField.text.length() == 0) {
            AlertDialog.showMessage(
                    "You cannot include (') in group name."
                            + " Also, the group name cannot be empty",
                            createFailedScreen, 4);
            return;
        }
        WaitScreen.showMessage("Requesting...");
        // Any selected text other than Private or Protected leaves the type at 0.
        int type = 0;
        if (groupTypeChoice.getSelectedText().equalsIgnoreCase("Private")) {
            type = 1;
        } else if (groupTypeChoice.getSelectedText()
                .equalsIgnoreCase("Protected")) {
            type = 2;
        }
        pendingGroupName = groupNameField.text;
        // Builds the full request URL with every user field encoded. The avatar, category and
        // invitation parameters are fixed values.
        String requestPath = midlet.servletUrl + "createCircle?pk_sUserName="
                + urlEncode(MainController.userToken) + "&pk_sCircleName="
                + urlEncode(pendingGroupName) + "&iCircleType=" + type
                + "&sCircleDescription=" + urlEncode(descriptionField.text)
                + "&sTags=" + urlEncode(keywordsField.text)
                + "&sInvitationMessage=" + urlEncode(invitationField.text)
                + "&sGroupAvatarURL=avatar.com&sCategory=" + "Default"
                + "&noOfInvitations=0&inviteTo=";
        // The form is handed to the request as its screen, and 100 is the code that onResponse
        // checks for.
        new HttpRequest(this,
                createForm, requestPath, 100, 102).start();
    }

    /**
     * Handles the create-group reply; only code 100 is acted on. The body is decoded with the
     * platform's default charset, and its prefix is matched without regard to case.
     */
    public final void onResponse(final Displayable nextDisplay,
                                 final byte[] data, final int errorCode) {

        String response;
        String[] strs;
        if (errorCode == 100) {
            if ((response = new String(data)).toUpperCase()
                    .startsWith("SUCCESS")) {
                // Passing null keeps the list's existing back screen while it reloads the
                // signed-in user's groups.
                showGroupsOf(MainController.userToken, null);
                midlet.contactList.currentUser = midlet.contactList.currentUser
                        .concat(pendingGroupName).concat("|");
                midlet.contactList.myGroupNames.addElement(pendingGroupName);
            } else if (response.toUpperCase().startsWith("ERROR")) {
                // A reply such as "ERROR|Name taken" shows "Name taken".
                strs = TextUtils.split(response, "|");
                AlertDialog.showMessage(strs[1], nextDisplay,
                        4);
            } else {
                AlertDialog.showMessage(
                        "An error occured" + " while creating the group.",
                        nextDisplay, 4);
            }
        }
    }

    /**
     * Requests indices 0 to 1000 of the user's groups in one call. The reply goes to the given
     * client with code 150, not to this controller.
     */
    public final void refreshGroups(final String userToken,
                                    final Displayable next, final ResponseHandler client) {

        String requestPath = midlet.servletUrl
                + "showCircles?type=myCircles"
                + "&pk_sUserName=" + urlEncode(userToken)
                + "&startIndex=0&endIndex=1000";
        new HttpRequest(client, next, requestPath, 150,
                102).start();

        // The wait screen is shown after the request thread has been started.
        WaitScreen.showMessage("Refreshing groups.");
    }

    /**
     * Rebuilds contactList's group names from a full group-list reply that uses the same rows of
     * three as the page parser. "2|A|x|1|B|y|0" gives the names [A, B] and currentUser "A|",
     * because only rows whose third field is 1 are added to currentUser.
     */
    public final void parseGroupList(final byte[] data) {

        int i, recordCount;
        String str = new String(data);
        String[] strs = TextUtils.split(str, "|");
        recordCount = Integer.parseInt(strs[0]);
        // Both fields are cleared first, so names from an earlier reply do not remain.
        midlet.contactList.myGroupNames.removeAllElements();
        midlet.contactList.currentUser = "";
        for (i = 0; i < recordCount; ++i) {
            midlet.contactList.myGroupNames.addElement(strs[3 * i + 1]);
            if (Integer.parseInt(strs[3 * i + 3]) == 1) {
                midlet.contactList.currentUser = midlet.contactList.currentUser
                        .concat(strs[3 * i + 1]).concat("|");
            }
        }
    }
}
