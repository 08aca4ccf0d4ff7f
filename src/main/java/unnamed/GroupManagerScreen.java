/*
 * Runs the group screens: a paged list of a user's groups, a create form and an edit form. All
 * three report their commands to the one showScreen dispatcher, which branches on which screen
 * raised the command. The list is built lazily by getGroupListScreen and its rows come from
 * createItems, while details, members, info and delete work is handed to the GroupScreen in
 * actions. Create and edit requests go out through NetworkTask, and onResponse tells them apart by
 * request codes 100 and 101. The screen fields previousScreen, returnScreen and pendingScreen
 * decide where Back leads, and displayed drops cached screens so that they are rebuilt on next
 * use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * The instance is passed as listener to every screen and request it creates, so all of its
 * callbacks share the fields below.
 */
public final class GroupManagerScreen implements ScreenHost, ResponseListener, DisplayCallback, ItemFactory
{
    public GridController app;
    private SearchGroupsScreen search = null;
    /**
     * Helper built in the constructor with this instance; the details, members, info and delete
     * paths are all forwarded to it.
     */
    public GroupScreen actions = null;
    /**
     * Set by createItems on each 4004 batch: fields per row (always 3) and the number of rows
     * built from the last response.
     */
    private int fieldsPerRecord;
    private int recordCount;
    /**
     * Screen showGroupsOf was last opened from; it is passed to the list load and compared with
     * ownProfileMenu to decide whether refreshPending is set.
     */
    private Displayable previousScreen;
    public String ownedGroupsList = "";
    public Vector groupNames;
    /**
     * Category of the group being edited, copied in showEditGroup and sent back unchanged as
     * sCategory, since the edit form has no category field.
     */
    private String category;
    /**
     * Target of the list's Back command when no refresh is pending; showCreateForm also updates it
     * unless the form was opened from the list itself.
     */
    private Displayable returnScreen;
    public TextButton groupDetailsCmd;
    public TextButton viewBlipsCmd;
    public TextButton viewMembersCmd;
    public TextButton searchGroupsCmd;
    public TextButton createGroupCmd;
    public TextButton editGroupCmd;
    public TextButton submitCmd;
    public TextButton deleteGroupCmd;
    /**
     * Built lazily by getGroupListScreen and set back to null by clearGroupList, so any code
     * reading it must go through the getter or run after it.
     */
    public PagedResultView groupListScreen = null;
    private TextButton backCmd;
    /**
     * Screen the create and edit forms return to on Back; showEditGroup always points it at the
     * group list.
     */
    private Displayable pendingScreen;
    private Form2 createForm;
    private TextInputScreen groupNameField;
    private TextInputScreen groupDescriptionField;
    private TextInputScreen keywordsField;
    private TextInputScreen invitationField;
    private SelectableList groupTypeChoice;
    private TextButton submitCreateCmd;
    private Form2 editForm;
    private TextInputScreen editGroupNameField;
    private TextInputScreen editDescriptionField;
    private TextInputScreen editKeywordsField;
    private TextInputScreen editInvitationField;
    private SelectableList editGroupTypeChoice;
    /**
     * Copied from the name field at submit time so that the code 100 response can add the new name
     * to the contacts lists after success.
     */
    private String newGroupName;
    /**
     * Set after a create or delete that was reached from the own profile menu; while set, Back
     * reopens the profile instead of returnScreen and then clears it.
     */
    private boolean refreshPending;

    /**
     * Only assigns defaults and creates the GroupScreen helper; every screen and most commands are
     * created on first use.
     */
    public GroupManagerScreen(GridController mainmidlet)
    {
        new TextButton("Drop blip", 8, 16);
        backCmd = new TextButton("Back", 8, 100);
        pendingScreen = null;
        createForm = null;
        groupNameField = null;
        groupDescriptionField = null;
        keywordsField = null;
        invitationField = null;
        groupTypeChoice = null;
        editForm = null;
        editGroupNameField = null;
        editDescriptionField = null;
        editKeywordsField = null;
        editInvitationField = null;
        editGroupTypeChoice = null;
        newGroupName = "";
        refreshPending = false;
        app = mainmidlet;
        groupNames = new Vector(0, 1);
        mainmidlet.getDisplay();
        actions = new GroupScreen(this);
    }

    /**
     * Creates the search screen on first call and returns the same instance afterwards.
     */
    public final SearchGroupsScreen getSearch()
    {
        if(search == null)
            search = new SearchGroupsScreen(this);
        return search;
    }

    /**
     * Dispatches on the source screen: Home always resets to the home screen first, then each
     * screen checks only its own commands; any unmatched command or screen falls through and does
     * nothing.
     */
    public final void showScreen(TextButton command, Displayable displayable)
    {
        if(command == GridController.homeCommand)
        {
            app.resetHome();
            return;
        }
        if(displayable == groupListScreen)
        {
            if(command == GridController.homeCommand)
                app.resetHome();
            // While the list is loading the members and blips commands are taken off, because both
            // read the selected row; they are put back once the list reports ready.
            if(command == PagedResultView.busyCommand)
            {
                groupListScreen.removeCommand(viewMembersCmd);
                groupListScreen.removeCommand(viewBlipsCmd);
                return;
            }
            if(command == PagedResultView.readyCommand)
            {
                groupListScreen.addCommand(viewMembersCmd);
                groupListScreen.addCommand(viewBlipsCmd);
                return;
            }
            // Needs a selected row (index above -1); the row text is the group name passed on for
            // details.
            if(command == PagedResultView.selectCommand || command == groupDetailsCmd)
            {
                if(groupListScreen.getSelectedIndex() > -1)
                {
                    handleGroupSelect(groupListScreen.getItemText(groupListScreen.getSelectedIndex()), groupListScreen);
                    return;
                } else
                {
                    AlertBox.show("Please join a group first", groupListScreen, 4);
                    return;
                }
            }
            if(command == viewBlipsCmd)
            {
                // Both BlipController flags are cleared before the request, which searches blips
                // of the selected circle with an empty search string and type All.
                BlipController.searchResults = false;
                BlipController.showingMyBlips = false;
                String s = "seachBlipsByCircle?pk_sCircleName=" + groupListScreen.getItemText(groupListScreen.getSelectedIndex()) + "&searchString=" + "" + "&sBlipType=" + "All";
                app.mainScreen.showMoreBlips(s, groupListScreen, groupListScreen.getItemText(groupListScreen.getSelectedIndex()) + " Blips");
                return;
            }
            if(command == viewMembersCmd)
            {
                actions.showMembers(groupListScreen.getItemText(groupListScreen.getSelectedIndex()), groupListScreen);
                return;
            }
            if(command == searchGroupsCmd)
            {
                getSearch().openSearch(groupListScreen, "");
                return;
            }
            if(command == app.mainScreen.howToCommand)
            {
                app.mainScreen.showHowToDropBlip(groupListScreen);
                return;
            }
            if(command == createGroupCmd)
            {
                showCreateForm(groupListScreen);
                return;
            }
            // Row data is built by createItems as "second|third"; the text after the first '|'
            // must equal "1" or the not-owner alert shows. For data "x|1" the owner gets a yes/no
            // dialog tagged 7777, whose answer is handled in onSizeChanged.
            if(command == deleteGroupCmd || command == BaseCanvas.deleteCommand)
            {
                if(groupListScreen.getSelectedIndex() <= -1)
                {
                    AlertBox.show("Please select a group first", groupListScreen, 4);
                    return;
                }
                String s1 = (String)groupListScreen.getItemData(groupListScreen.getSelectedIndex());
                s1 = s1.substring(s1.indexOf("|") + 1);
                if(!s1.equals("1"))
                {
                    AlertBox.show("You are not the owner of the group.", groupListScreen, 4);
                    return;
                } else
                {
                    AlertBox.showYesNo(this, "Alert", "Are you sure to delete this group?", 7777, 6);
                    return;
                }
            }
            // With refreshPending set, Back opens the user's own profile and clears the flag;
            // otherwise it returns to returnScreen.
            if(command == backCmd)
                if(!refreshPending)
                {
                    ScreenManager.getInstance().show(GridController.getScreenOwner(returnScreen), returnScreen);
                    return;
                } else
                {
                    app.menuBuilder.openProfile(app.locationSettings.username, app.locationSettings.displayName, app.getHomeDisplayable());
                    refreshPending = false;
                    return;
                }
            // Same ownership test as delete, but case-insensitive; an owner's trimmed group name
            // goes to deleteGroup, which calls actions.fetchGroupInfo.
            if(command == editGroupCmd)
            {
                if(groupListScreen.getSelectedIndex() <= -1)
                {
                    AlertBox.show("Please select a group first", groupListScreen, 4);
                    return;
                }
                String s2 = (String)groupListScreen.getItemData(groupListScreen.getSelectedIndex());
                s2 = s2.substring(s2.indexOf("|") + 1);
                if(!s2.equalsIgnoreCase("1"))
                {
                    AlertBox.show("You are not the owner of the group.", groupListScreen, 4);
                    return;
                } else
                {
                    deleteGroup(groupListScreen.getItemText(groupListScreen.getSelectedIndex()).trim(), groupListScreen);
                    return;
                }
            }
        } else
        if(displayable == createForm)
        {
            if(command == submitCreateCmd)
            {
                submitCreateGroup(createForm);
                return;
            }
            // Back on the create form shows pendingScreen but keeps the cached form; its fields
            // are reset the next time it is built.
            if(command == SharedCommands.backButton || command == BaseCanvas.backCommand)
            {
                ScreenManager.getInstance().show(GridController.getScreenOwner(pendingScreen), pendingScreen);
                return;
            }
        } else
        if(displayable == editForm)
            if(command == submitCmd)
            {
                // The edit request is sent with the edit form as its screen, whatever is passed
                // here.
                submitEditGroup(pendingScreen);
                return;
            } else
            if(command == SharedCommands.backButton || command == BaseCanvas.backCommand)
            {
                ScreenManager.getInstance().show(GridController.getScreenOwner(pendingScreen), pendingScreen);
                // Dropping the reference means the next edit builds a new form.
                editForm = null;
                return;
            }
    }


    /**
     * A null displayable keeps the current return targets, as onResponse does after a create. A
     * case-insensitive match with the own username selects the "My groups" wording; any other id
     * is shown by its chat display name, falling back to the raw id.
     */
    public final void showGroupsOf(String s, Displayable displayable)
    {
        String s2;
        if(displayable != null)
        {
            returnScreen = displayable;
            previousScreen = displayable;
        }
        getGroupListScreen();
        if(s.equalsIgnoreCase(app.locationSettings.username))
        {
            s2 = "Searching for your groups";
            groupListScreen.setTitle2("My groups");
            groupListScreen.emptyMessage = "You are  not a member of any group.  Please search for groups and join";
            groupListScreen.showTitle = false;
        } else
        {
            String s1 = app.chatManager.lookupDisplayName(s);
            if(s1 == null)
                s1 = s;
            s2 = "Searching for " + s1 + "'s groups";
            groupListScreen.setTitle2(s1 + "'s groups");
            groupListScreen.emptyMessage = s1 + " is not a member of any group";
            groupListScreen.showTitle = false;
        }
        // The list load reuses previousScreen as its back target and shows the chosen message
        // while waiting.
        groupListScreen.load(previousScreen, "showCircles?type=myCircles&pk_sUserName=" + s, s2);
    }

    /**
     * Only type 4004, the type the group list is created with, yields rows; other types return
     * null. The first element and the last one are skipped: for 8 elements, (8 - 2) / 3 gives 2
     * rows, row 0 from s[1] with data s[2]|s[3], row 1 from s[4] with data s[5]|s[6].
     */
    public final LayoutItem[] createItems(String s[], int i, int j)
    {
        if(i == 4004)
        {
            fieldsPerRecord = 3;
            recordCount = (s.length - 2) / fieldsPerRecord;
            FlowPanel flowpanel[] = new FlowPanel[recordCount];
            int k = 1;
            for(int i1 = 0; i1 < recordCount; i1++)
            {
                flowpanel[i1] = new FlowPanel(s[k], s[k + 1] + "|" + s[k + 2], null, j, (short)100);
                k += fieldsPerRecord;
            }

            return flowpanel;
        } else
        {
            return null;
        }
    }

    /**
     * Builds the list and its commands once; later calls return the same object until
     * clearGroupList drops it. The 1002 and 4004 values go to the view, and 4004 is the type
     * createItems answers.
     */
    public final PagedResultView getGroupListScreen()
    {
        if(groupListScreen == null)
        {
            groupListScreen = new PagedResultView(app.servletUrl, "", Fonts.systemFont.getHeight(), previousScreen, this, this, 1002, 4004);
            // The shared back button is removed so that only backCmd, which honours
            // refreshPending, is offered.
            groupListScreen.removeCommand(SharedCommands.backButton);
            groupDetailsCmd = new TextButton("Group details", 2, 11);
            viewBlipsCmd = new TextButton("View blips", 8, 12);
            viewMembersCmd = new TextButton("View members", 8, 13);
            searchGroupsCmd = new TextButton("Search groups", 8, 14);
            createGroupCmd = new TextButton("Create group", 8, 15);
            editGroupCmd = new TextButton("Edit group", 8, 16);
            submitCmd = new TextButton("Submit", 2, 16);
            deleteGroupCmd = new TextButton("Delete group", 8, 17);
            groupListScreen.addCommand(viewBlipsCmd);
            groupListScreen.addCommand(viewMembersCmd);
            groupListScreen.addCommand(searchGroupsCmd);
            groupListScreen.addCommand(groupDetailsCmd);
            groupListScreen.addCommand(createGroupCmd);
            groupListScreen.addCommand(deleteGroupCmd);
            groupListScreen.addCommand(editGroupCmd);
            groupListScreen.addCommand(backCmd);
            groupListScreen.addCommand(app.mainScreen.howToCommand);
            groupListScreen.addCommand(GridController.homeCommand);
            ((BaseCanvas)groupListScreen).listener = this;
        }
        return groupListScreen;
    }

    /**
     * pendingScreen always becomes the caller so Back on the form returns there; returnScreen is
     * updated only when the caller is not the list.
     */
    public final void showCreateForm(Displayable displayable)
    {
        if(!displayable.equals(groupListScreen))
            returnScreen = displayable;
        pendingScreen = displayable;
        ScreenManager.getInstance().show(this, buildCreateForm());
    }

    /**
     * Only the creator, matched case-insensitively against the own username, gets the form;
     * everyone else sees an alert on the list.
     */
    public final void showEditGroup(BlipSummary group)
    {
        pendingScreen = groupListScreen;
        if(group.created.equalsIgnoreCase(app.locationSettings.username))
        {
            category = group.category;
            ScreenManager.getInstance().show(this, buildEditForm(group));
        } else
        {
            AlertBox.show("You are not the creator of this group.", groupListScreen, 4);
        }
    }

    /**
     * The form and its fields are created once and cached; every call clears the four text fields
     * and selects Public, so a reopened form starts empty.
     */
    private Form2 buildCreateForm()
    {
        if(createForm == null)
        {
            createForm = new Form2();
            createForm.setTitle("Create group");
            createForm.addSpace(3);
            createForm.addItem(Spacer.getDefault());
            groupNameField = new TextInputScreen(createForm, createForm.getWidth(), (short)100, "Group name:", 0);
            createForm.addItem(groupNameField);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(5);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(3);
            createForm.addItem(Spacer.getDefault());
            groupDescriptionField = new TextInputScreen(createForm, createForm.getWidth(), (short)100, "Group description:", 0);
            createForm.addItem(groupDescriptionField);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(5);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(3);
            createForm.addItem(Spacer.getDefault());
            keywordsField = new TextInputScreen(createForm, createForm.getWidth(), (short)100, "Keywords [seperated by (,)] :", 0);
            createForm.addItem(keywordsField);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(5);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(3);
            createForm.addItem(Spacer.getDefault());
            invitationField = new TextInputScreen(createForm, createForm.getWidth(), (short)100, "Invitation message :", 0);
            createForm.addItem(invitationField);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(5);
            createForm.addItem(Spacer.getDefault());
            groupTypeChoice = new SelectableList("Group type :", createForm.getWidth(), 0);
            groupTypeChoice.addText("Public");
            groupTypeChoice.addText("Private");
            groupTypeChoice.addText("Protected");
            createForm.addItem(groupTypeChoice);
            createForm.addItem(Spacer.getDefault());
            createForm.addSpace(5);
            createForm.addItem(Spacer.getDefault());
            createForm.addCommand(SharedCommands.backButton);
            submitCreateCmd = new TextButton("Create group", 8, 15);
            createForm.addCommand(submitCreateCmd);
            // The form gets this instance both through setListener and through the BaseCanvas
            // listener field.
            createForm.setListener(this);
            ((BaseCanvas)createForm).listener = this;
        }
        groupNameField.setText("");
        groupDescriptionField.setText("");
        invitationField.setText("");
        keywordsField.setText("");
        groupTypeChoice.setSelectedIndex(0);
        return createForm;
    }

    /**
     * Unlike the create form, a new edit form is built on every call and filled from the given
     * group.
     */
    private Form2 buildEditForm(BlipSummary group)
    {
        editForm = new Form2();
        editForm.setTitle("Edit group");
        editForm.addSpace(3);
        editForm.addItem(Spacer.getDefault());
        editGroupNameField = new TextInputScreen(editForm, editForm.getWidth(), (short)100, "Group name :", 0);
        // The name cannot be edited because it is sent as pk_sCircleName, the key of the group
        // being changed.
        editGroupNameField.editable = false;
        editGroupNameField.setText(group.summary);
        editForm.addItem(editGroupNameField);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(5);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(3);
        editForm.addItem(Spacer.getDefault());
        editDescriptionField = new TextInputScreen(editForm, editForm.getWidth(), (short)100, "Group description :", 0);
        // Description comes from group.owner and invitation from group.email; keywords start empty
        // and are sent as entered.
        editDescriptionField.setText(group.owner);
        editForm.addItem(editDescriptionField);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(5);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(3);
        editForm.addItem(Spacer.getDefault());
        editKeywordsField = new TextInputScreen(editForm, editForm.getWidth(), (short)100, "Keywords [seperated by (,)] :", 0);
        editForm.addItem(editKeywordsField);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(5);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(3);
        editForm.addItem(Spacer.getDefault());
        editInvitationField = new TextInputScreen(editForm, editForm.getWidth(), (short)100, "Invitation message :", 0);
        editInvitationField.setText(group.email);
        editForm.addItem(editInvitationField);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(5);
        editForm.addItem(Spacer.getDefault());
        editGroupTypeChoice = new SelectableList("Group type :", editForm.getWidth(), 0);
        editGroupTypeChoice.addText("Public");
        editGroupTypeChoice.addText("Private");
        editGroupTypeChoice.addText("Protected");
        // Type ids map to list positions: "1" selects Private, "2" Protected, and any other id
        // leaves the list's own default selection.
        if(group.id.equalsIgnoreCase("1"))
            editGroupTypeChoice.setSelectedIndex(1);
        else
        if(group.id.equalsIgnoreCase("2"))
            editGroupTypeChoice.setSelectedIndex(2);
        editForm.addItem(editGroupTypeChoice);
        editForm.addItem(Spacer.getDefault());
        editForm.addSpace(5);
        editForm.addItem(Spacer.getDefault());
        editForm.addCommand(SharedCommands.backButton);
        editForm.addCommand(submitCmd);
        editForm.setListener(this);
        ((BaseCanvas)editForm).listener = this;
        return editForm;
    }

    /**
     * Passes the group name and calling screen straight to actions.requestGroupDetails.
     */
    public final void handleGroupSelect(String s, Displayable displayable)
    {
        actions.requestGroupDetails(s, displayable);
    }

    /**
     * Called from the Edit group command; forwards to actions.fetchGroupInfo.
     */
    private void deleteGroup(String s, Displayable displayable)
    {
        actions.fetchGroupInfo(s, displayable);
    }

    /**
     * Called only after the delete dialog is confirmed; forwards to actions.deleteGroup.
     */
    public final void viewMembers(String s, Displayable displayable)
    {
        actions.deleteGroup(s, displayable);
    }

    /**
     * Every call first forwards i to chatManager.handleKey, then handles only the 7777 dialog.
     */
    public final void onSizeChanged(int i, int j)
    {
        app.chatManager.handleKey(i);
        // 7777 is the delete confirmation: 2000 confirms, 2001 returns to the list
        if(i == 7777)
            if(j == 2000)
            {
                // Uses the row still selected in the list, trimmed; a delete that started from the
                // own profile menu sets refreshPending so Back reloads the profile.
                viewMembers(groupListScreen.getItemText(groupListScreen.getSelectedIndex()).trim(), groupListScreen);
                if(previousScreen == app.menuBuilder.ownProfileMenu)
                {
                    refreshPending = true;
                    return;
                }
            } else
            if(j == 2001)
                ScreenManager.getInstance().show(this, groupListScreen);
    }

    /**
     * The name must be non-empty and must not contain an apostrophe; the same check runs on edit.
     */
    private void submitCreateGroup(Displayable displayable)
    {
        if(groupNameField.getLabel().indexOf("'") >= 0 || groupNameField.getLabel().length() == 0)
        {
            AlertBox.show("You cannot include (') in group name. Also, the group name cannot be empty", displayable, 4);
            return;
        }
        StatusBar.showWait("Requesting...");
        int i = 0;
        // The list position maps to the type code: Public 0, Private 1, Protected 2.
        if(groupTypeChoice.getSelectedValue().equalsIgnoreCase("Private"))
            i = 1;
        else
        if(groupTypeChoice.getSelectedValue().equalsIgnoreCase("Protected"))
            i = 2;
        newGroupName = groupNameField.getLabel();
        // Field text is placed into the query exactly as typed; avatar, category, invitation count
        // and recipients are fixed values.
        String s = app.servletUrl + "createCircle?" + "pk_sUserName" + "=" + app.locationSettings.username + "&" + "pk_sCircleName" + "=" + newGroupName + "&" + "iCircleType" + "=" + i + "&" + "sCircleDescription" + "=" + groupDescriptionField.getLabel() + "&" + "sTags" + "=" + keywordsField.getLabel() + "&" + "sInvitationMessage" + "=" + invitationField.getLabel() + "&" + "sGroupAvatarURL" + "=" + "avatar.com" + "&" + "sCategory" + "=" + "Default" + "&" + "noOfInvitations" + "=" + 0 + "&" + "inviteTo" + "=";
        (new NetworkTask(this, displayable, s, 100, 102)).submit();
    }

    /**
     * Same name rule as create, checked in two steps with one message; the category comes from the
     * group stored in showEditGroup.
     */
    private void submitEditGroup(Displayable displayable)
    {
        if(editGroupNameField.getLabel().indexOf("'") >= 0)
        {
            AlertBox.show("You cannot include (') in group name. Also, the group name cannot be empty", displayable, 4);
            return;
        }
        if(editGroupNameField.getLabel().length() == 0)
        {
            AlertBox.show("You cannot include (') in group name. Also, the group name cannot be empty", displayable, 4);
            return;
        }
        StatusBar.showWait("Requesting...");
        int i = 0;
        if(editGroupTypeChoice.getSelectedValue().equalsIgnoreCase("Private"))
            i = 1;
        else
        if(editGroupTypeChoice.getSelectedValue().equalsIgnoreCase("Protected"))
            i = 2;
        String s = app.servletUrl + "editCircle?" + "pk_sCircleName" + "=" + editGroupNameField.getLabel() + "&" + "iCircleType" + "=" + i + "&" + "sCategory" + "=" + category + "&" + "sCircleDescription" + "=" + editDescriptionField.getLabel() + "&" + "sInvitationMessage" + "=" + editInvitationField.getLabel() + "&" + "sTags" + "=" + editKeywordsField.getLabel();
        (new NetworkTask(this, editForm, s, 101, 102)).submit();
    }

    /**
     * Request code i picks the branch: 100 for create and 101 for edit. Replies are checked
     * case-insensitively for a SUCCESS or ERROR prefix, and any other reply gets a generic alert.
     */
    public final void onResponse(Displayable displayable, byte abyte0[], int i, int j, Object obj)
    {
        if(i == 100)
        {
            String s = new String(abyte0);
            if(s.toUpperCase().startsWith("SUCCESS"))
            {
                if(previousScreen == app.menuBuilder.ownProfileMenu)
                    refreshPending = true;
                // Passing null keeps the old return targets while the list reloads with the user's
                // own groups.
                showGroupsOf(app.locationSettings.username, null);
                // The new name is appended with a trailing '|', the same format loadGroupList
                // builds.
                app.contactsView.ownedGroupsList = app.contactsView.ownedGroupsList.concat(newGroupName).concat("|");
                app.contactsView.groupNames.addElement(newGroupName);
            } else
            if(s.toUpperCase().startsWith("ERROR"))
            {
                // Error replies carry the message in the second '|' field; "ERROR|Name taken"
                // shows "Name taken".
                String as[] = TextUtil.split(s, "|");
                AlertBox.show(as[1], displayable, 4);
            } else
            {
                AlertBox.show("An error occured while creating the group", displayable, 4);
            }
        } else
        if(i == 101)
        {
            String s1 = new String(abyte0);
            if(s1.toUpperCase().startsWith("SUCCESS"))
            {
                // Success is reported on pendingScreen, which is the group list, and the form is
                // dropped so the next edit builds a new one.
                AlertBox.show("You have successfully edited the group.", pendingScreen, 6);
                editForm = null;
                return;
            }
            if(s1.toUpperCase().startsWith("ERROR"))
            {
                String as1[] = TextUtil.split(s1, "|");
                AlertBox.show(as1[1], displayable, 4);
            } else
            {
                AlertBox.show("Error in editing group.", displayable, 4);
            }
        }
    }

    /**
     * Fetches rows 0 to 1000 of the user's groups with request code 150, but the reply goes to the
     * given listener, not to this class.
     */
    public final void refreshGroups(String s, Displayable displayable, ResponseListener responselistener)
    {
        String s1 = app.servletUrl + "showCircles?type=myCircles&pk_sUserName=" + s + "&startIndex=0&endIndex=" + 1000;
        (new NetworkTask(responselistener, displayable, s1, 150, 102)).submit();
        StatusBar.showWait("Refreshing groups.");
    }

    /**
     * Field 0 is the group count and each group takes three fields from index 1: name at 3j+1 and
     * owner flag at 3j+3. For "2|a|x|1|b|y|0", groupNames becomes [a, b] and ownedGroupsList
     * becomes "a|".
     */
    public final void loadGroupList(byte abyte0[])
    {
        String as[] = TextUtil.split(new String(abyte0), "|");
        int i = Integer.parseInt(as[0]);
        // The old contents are cleared first, so the lists hold only the latest reply.
        app.contactsView.groupNames.removeAllElements();
        app.contactsView.ownedGroupsList = "";
        for(int j = 0; j < i; j++)
        {
            app.contactsView.groupNames.addElement(as[3 * j + 1]);
            if(Integer.parseInt(as[3 * j + 3]) == 1)
                app.contactsView.ownedGroupsList = app.contactsView.ownedGroupsList.concat(as[3 * j + 1]).concat("|");
        }

    }

    /**
     * Drops the create form and its fields so buildCreateForm makes new ones next time.
     */
    private void clearCreateForm()
    {
        createForm = null;
        groupNameField = null;
        groupDescriptionField = null;
        keywordsField = null;
        invitationField = null;
        groupTypeChoice = null;
        submitCreateCmd = null;
    }

    /**
     * Drops the edit form and its fields.
     */
    private void clearEditForm()
    {
        editForm = null;
        editGroupNameField = null;
        editDescriptionField = null;
        editKeywordsField = null;
        editInvitationField = null;
        editGroupTypeChoice = null;
    }

    /**
     * Drops the list and its commands; getGroupListScreen recreates them all together, and backCmd
     * stays alive because the constructor owns it.
     */
    private void clearGroupList()
    {
        groupListScreen = null;
        groupDetailsCmd = null;
        viewBlipsCmd = null;
        viewMembersCmd = null;
        searchGroupsCmd = null;
        createGroupCmd = null;
        editGroupCmd = null;
        submitCmd = null;
        deleteGroupCmd = null;
    }



    /**
     * When one of the three owned screens is reported, only that screen's cached objects are
     * released; any other screen is ignored.
     */
    public final void displayed(Displayable displayable)
    {
        if(displayable == createForm)
        {
            clearCreateForm();
            return;
        }
        if(displayable == editForm)
        {
            clearEditForm();
            return;
        }
        if(displayable == groupListScreen)
            clearGroupList();
    }
}
