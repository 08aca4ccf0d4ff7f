/*
 * Runs a group's detail form and its member list. Each servlet request goes out through a
 * NetworkTask tagged with a response code. onResponse splits the pipe-separated reply and branches
 * on that code to show details, pass info to the host for editing, or finish a join, unsubscribe,
 * delete, invitation or invite reply. Parsed details live in the shared groupInfo, which together
 * with pendingJoin decides the commands updateCommands puts on the form. The form and list are
 * built lazily, their commands are dispatched in showScreen by comparing the screen argument, and
 * displayed() drops either reference.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class GroupScreen implements ScreenHost, ResponseListener, SelectionListener, DisplayCallback, ItemFactory {
    private final GroupManagerScreen host;
    private FriendSelector inviteForm;
    private TextButton viewProfileCommand;
    private TextButton addFriendCommand;
    private TextButton chatCommand;
    private PagedResultView memberList = null;
    /**
     * lastSuccess is true only when the first reply field is SUCCESS, and lastError only when it
     * is ERROR. A reply starting with anything else sets neither.
     */
    private boolean lastSuccess = false;
    private boolean lastError = true;
    /**
     * Filled by parseFields. summary is used as the group name and id as the visibility code.
     * created is compared with the user name to find the owner. score is shown as Members and
     * count as Blips.
     */
    private BlipSummary groupInfo = new BlipSummary();
    public String currentGroupName = "";
    /**
     * The order must match the data array built in showGroupDetails, since label i is shown beside
     * value i.
     */
    private String[] detailLabels = new String[] {
        "Name", "Details", "Created", "Created by ", "Blips", "Members", "Type"
    };
    /**
     * True while a join request awaits approval, which keeps Join off the form. It is set by a
     * final reply field of "pending" or by a successful 1010 reply for a visibility-2 group.
     */
    private boolean pendingJoin = false;
    /**
     * Set in the 1060 branch before updateGroupInfo runs, so that method's error alert has a
     * screen to show over.
     */
    private Displayable infoParent = null;
    private Form2 detailForm = null;
    private TextButton viewBlipsCommand = new TextButton("View blips",
            2, 10);
    private TextButton viewBlipsMenuCommand = new TextButton("View blips",
            8, 12);
    private TextButton searchBlipsCommand = new TextButton("Search blips",
            8, 14);
    private TextButton viewMembersCommand = new TextButton("View members",
            8, 13);
    private TextButton inviteCommand = new TextButton("Invite",
            2, 15);
    private TextButton manageCommand = new TextButton(
            SharedCommands.startChatroomText, 8, 16);
    private TextButton unsubscribeCommand = new TextButton("Unsubscribe",
            8, 17);
    private TextButton joinCommand = new TextButton("Join",
            2, 10);

    public GroupScreen(GroupManagerScreen host) {
        this.host = host;
    }

    /**
     * Only cmd 2001 builds rows. args[0] is skipped, and each following triple gives a row whose
     * data is the triple's first field and whose text is its third.
     */
    public final LayoutItem[] createItems(String[] args, int cmd, int width) {
        if (cmd == 2001) {
            // With 8 args, (8-2)/3 gives 2 rows, taken from triples at indexes 1..3 and 4..6. The
            // last element is ignored.
            int count = (args.length - 2) / 3;
            LayoutItem[] items = new LayoutItem[count];
            int index = 1;
            for (int i = 0; i < count; i++) {
                items[i] = new FlowPanel(args[index + 2], null, null, width,
                        (short) 100);
                items[i].data = args[index];
                index += 3;
            }
            return items;
        }
        return null;
    }

    /**
     * Builds the list and its three member commands together, once. releaseMemberRefs clears them
     * together so the next call rebuilds all of them.
     */
    private PagedResultView getMemberList() {
        if (this.memberList == null) {
            // The 2001 passed here equals the cmd value that createItems turns into member rows.
            this.memberList = new PagedResultView(this.host.app.servletUrl,
                    "Group members", Fonts.menuFont.getHeight(),
                    this.detailForm, this, this, 1002, 2001);
            this.viewProfileCommand = new TextButton("View profile",
                    2, 10);
            this.addFriendCommand = new TextButton("Add as friend",
                    8, 14);
            this.chatCommand = new TextButton("Chat",
                    8, 15);
            this.memberList.addCommand(this.viewProfileCommand);
            this.memberList.addCommand(this.addFriendCommand);
            this.memberList.addCommand(this.chatCommand);
            this.memberList.addCommand(GridController.homeCommand);
            this.memberList.requestUrl = "Searching for the members of circle";
            this.memberList.emptyMessage = "There is no member in this group";
            this.memberList.listener = this;
        }
        // showTitle is reset on every call, not only when the list is created.
        this.memberList.showTitle = false;
        return this.memberList;
    }

    /**
     * The reused list gets Chat only when the host's group list is titled "my groups", compared
     * case-insensitively. Otherwise Chat is removed, because an earlier call may have added it.
     */
    public final void showMembers(String circleName, Displayable nextScreen) {
        StringBuffer url = new StringBuffer("showMembers?type=myMembers")
                .append("&pk_sCircleName=").append(circleName)
                .append("&fk_sBuddyName=")
                .append(this.host.app.locationSettings.username);
        getMemberList().load(nextScreen, url.toString(),
                "Fetching group members");
        // The null test short-circuits before the cast and the title read.
        if ((this.host.groupListScreen == null)
                || (!((BaseCanvas)this.host.groupListScreen).title.equalsIgnoreCase("my groups"))) {
            this.memberList.removeCommand(this.chatCommand);
        } else {
            this.memberList.addCommand(this.chatCommand);
        }
    }

    /**
     * Commands are routed by source. The home command from any screen resets home, and other
     * commands are handled only when they come from the detail form or the member list.
     */
    public final void showScreen(TextButton cmd, Displayable screen) {
        if (cmd.equals(GridController.homeCommand)) {
            this.host.app.resetHome();
        } else if (screen == this.detailForm) {
            if ((cmd.equals(SharedCommands.backButton))
                    || (cmd.equals(BaseCanvas.backCommand))) {
                // Back returns to the screen recorded as currentScreen by the last getDetailForm
                // call.
                ScreenManager.getInstance().show(
                        GridController.getScreenOwner(this.detailForm.currentScreen),
                        this.detailForm.currentScreen);
            } else if (cmd.equals(this.searchBlipsCommand)) {
                this.host.app.getInboxView().open(screen, "");
            } else if (cmd.equals(this.joinCommand)) {
                joinGroup(this.groupInfo);
            } else if (cmd.equals(this.unsubscribeCommand)) {
                // The answer returns through onSizeChanged with id 10002 and is then handled by
                // handleConfirm.
                AlertBox.showYesNo(this, "Warning",
                        "Are you sure, you want to be unsubscribed from "
                                + this.groupInfo.summary + " ?", 10002, 4);
            } else if (cmd.equals(this.viewMembersCommand)) {
                showMembers(this.groupInfo.summary, this.detailForm);
            } else if ((cmd.equals(this.viewBlipsCommand))
                    || (cmd.equals(this.viewBlipsMenuCommand))) {
                // Both flags are cleared before the circle's blips are loaded.
                BlipController.searchResults = false;
                BlipController.showingMyBlips = false;
                String url = new StringBuffer().append(
                        "seachBlipsByCircle?pk_sCircleName=")
                        .append(this.groupInfo.summary)
                        .append("&searchString=" + "&sBlipType=All").toString();

                this.host.app.mainScreen.showMoreBlips(url, this.detailForm,
                        this.groupInfo.summary + " Blips");
            } else if (cmd.equals(this.inviteCommand)) {
                this.inviteForm = new FriendSelector(
                        this.host.app.chatManager, this);
                this.inviteForm.setDisplayable(this.detailForm);
                this.inviteForm.setListener(this);
                this.inviteForm.show(1, 1, false, true, 1025);
            } else if (cmd.equals(this.manageCommand)) {
                this.host.app.getContactCache().loadGroupMembers(
                        this.groupInfo.summary, this.detailForm);
            } else if (cmd.equals(this.host.deleteGroupCmd)) {
                this.host.viewMembers(this.currentGroupName,
                        this.detailForm.currentScreen);
            } else if (cmd.equals(BaseCanvas.deleteCommand)) {
                // Only the user whose name matches groupInfo.created gets the confirmation, which
                // returns as id 10005. Everyone else sees an alert.
                if (this.groupInfo.created
                        .equalsIgnoreCase(this.host.app.locationSettings.username)) {
                    AlertBox.showYesNo(this, "Alert",
                            "Are you sure to delete this group?", 10005, 6);
                } else
                    AlertBox.show("You are not the owner of the group.",
                            this.detailForm, 4);
            }
        } else if (screen == this.memberList) {
            // While the list is busy, View profile and Chat are removed. readyCommand restores
            // them, adding Chat again under the same "my groups" rule as showMembers.
            if (cmd == PagedResultView.busyCommand) {
                this.memberList.removeCommand(this.viewProfileCommand);
                this.memberList.removeCommand(this.chatCommand);
            } else if (cmd == PagedResultView.readyCommand) {
                this.memberList.addCommand(this.viewProfileCommand);
                if ((this.host.groupListScreen != null)
                        && (((BaseCanvas)this.host.groupListScreen).title.equalsIgnoreCase("my groups")))
                    this.memberList.addCommand(this.chatCommand);
            } else if ((cmd == this.viewProfileCommand)
                    || (cmd == PagedResultView.selectCommand)) {
                // selectCommand opens a profile just as viewProfileCommand does. The selected
                // member's own name, compared case-insensitively, decides between the own-profile
                // and friend-profile views.
                if (this.host.app.locationSettings.username
                        .equalsIgnoreCase((String)this.memberList.getItemData(this.memberList.getSelectedIndex()))) {
                    this.host.app.menuBuilder.openProfile(
                            this.host.app.locationSettings.username,
                            this.host.app.locationSettings.displayName,
                            this.memberList);
                } else {
                    this.host.app.menuBuilder
                            .openFriendProfile(
                                    (String)this.memberList.getItemData(this.memberList.getSelectedIndex()),
                                    this.memberList);
                }
            } else if (cmd == this.addFriendCommand) {
                // The item data is passed as the member's name and the visible item text as the
                // display label.
                this.host.app.getTabsScreen().addFriend(
                        (String)this.memberList
                                .getItemData(this.memberList.getSelectedIndex()),
                        this.memberList
                                .getItemText(this.memberList.getSelectedIndex()),
                        this.memberList);
            } else if (cmd == this.chatCommand) {
                this.host.app.chatManager
                        .openChat((String)this.memberList
                                .getItemData(this.memberList.getSelectedIndex()),
                                this.memberList
                                        .getItemText(
                                                this.memberList
                                                        .getSelectedIndex())
                                        .trim(), this.memberList);
            }
        }
    }

    private void joinGroup(BlipSummary group) {
        String groupId = group.summary;
        // The visibility code comes from id, and a non-numeric id throws NumberFormatException to
        // the caller. Codes other than 0, 1 and 2 send nothing.
        int groupVisibility = Integer.parseInt(group.id);

        StringBuffer url = new StringBuffer(this.host.app.servletUrl);

        switch (groupVisibility) {
            case 0:
                // Public group: the user joins at once with membership type 2. The reply comes
                // back as code 1010.
                url.append("joinToCircle?type=accept&pk_sUserName=").append(
                        this.host.app.locationSettings.username).append(
                        "&pk_sCircleName=").append(BuddyActionHandler.encodeParam(groupId)).append(
                        "&iMembershipType=2");
                new NetworkTask(this, this.detailForm, url.toString(), 1010, 104)
                        .submit();

                StatusBar.showWait("Requesting to join ");
                break;
            case 1:
                AlertBox.showWithTitle("Sorry",
                        "Unfortunately you cannot join a private group unless invited to do so",
                        this.detailForm, 4);
                break;
            case 2:

                // Protected group: a request is sent for the owner to approve. It uses the same
                // code 1010, so onResponse tells the two cases apart by groupInfo.id.
                url.append("requestToJoinInCircle?pk_sUserName=").append(
                        this.host.app.locationSettings.username).append(
                        "&pk_sCircleName=").append(BuddyActionHandler.encodeParam(groupId));
                new NetworkTask(this, this.detailForm, url.toString(), 1010, 104)
                        .submit();

                StatusBar.showWait("Requesting to join ");
        }
    }

    public final void onResponse(Displayable parent, byte[] data,
            int responseCode, int status, Object params) {
        // Decoded with the platform default charset. The first pipe-separated field is the status.
        String response = new String(data);
        String[] items = TextUtil.split(response, "|");
        this.lastSuccess = items[0].equalsIgnoreCase("SUCCESS");
        this.lastError = items[0].equalsIgnoreCase("ERROR");

        // Some branches test !lastError and others lastSuccess. A reply beginning "OK|..." shows
        // details under 1000 but counts as failure under 1010 and 1020.
        if (responseCode == 1000) {
            if (!this.lastError)
                showGroupDetails(items, parent);
            else
                AlertBox
                        .showWithTitle(
                                "Error",
                                "We cannot find the group details right now. Please try again later",
                                parent, 4);
        } else if (responseCode == 1060) {
            if (!this.lastError) {
                this.infoParent = parent;
                updateGroupInfo(items);
            } else
                AlertBox
                        .showWithTitle(
                                "Error",
                                "We cannot find the group details right now. Please try again later",
                                parent, 4);
        } else if (responseCode == 1070) {
            if (!this.lastError) {
            	this.host.showGroupsOf(
                        this.host.app.locationSettings.username, null);
                AlertBox.showWithTitle("Success",
                        "The group has been deleted successfully", parent, 6);
            } else {
                AlertBox.showWithTitle("Error",
                        "We cannot delete the group right now. Please try again later",
                        parent, 4);
            }
        } else if (responseCode == 1010) {
            if (this.lastSuccess) {
                // Under "0" the user is now a member and the name is added to the host's
                // groupNames. Under "2" the join stays pending until approved.
                if (this.groupInfo.id.equals("0")) {
                    this.groupInfo.approved = true;
                    this.pendingJoin = false;
                    this.host.groupNames.addElement(this.groupInfo.summary);
                    AlertBox
                            .showWithTitle("Success",
                                    "Congrats! You've successfully joined this group",
                                    parent, 4);
                } else if (this.groupInfo.id.equals("2")) {
                    this.pendingJoin = true;
                    this.groupInfo.approved = false;
                    AlertBox
                            .showWithTitle("Alert",
                                    "Your group request has been sent. You'll become a member once the owner accepts your request",
                                    parent, 4);
                    // The pending note follows a gap and a line break; showGroupDetails follows the
                    // same order.
                    this.detailForm.addSpace(10);
                    this.detailForm.addLineBreak();
                    this.detailForm
                            .addItem(new TextBlock2(
                                    "Your join request has been submitted to the moderator",
                                    this.detailForm.getContentWidth(), 4,
                                    Fonts.smallFont));
                }
            } else {
                this.groupInfo.approved = false;
                // The second field is shown as the message, so a failure reply needs at least two
                // fields.
                AlertBox.showWithTitle("Error", items[1], parent, 4);
            }

            // Commands are rebuilt after every join reply, so Join disappears once the user is a
            // member or pending, and stays otherwise.
            updateCommands(this.groupInfo);
        } else if (responseCode == 1020) {
            if (this.lastSuccess) {
                // The name is removed from the host's groupNames, and membership is cleared
                // locally.
                this.host.groupNames.removeElement(this.groupInfo.summary);
                this.groupInfo.approved = false;
                AlertBox.showWithTitle("Success",
                        "You've been successfully unsubscribed from this group",
                        parent, 6);
            } else {
                AlertBox
                        .show("We could not unsubscribe you from this group. Please try again later",
                                this.detailForm.currentScreen, 4);
            }

        } else if (responseCode == 1024) {
            if (!this.lastError) {
                this.host.app.tabsScreen.chat.showMessage("Accept",
                        "The group invitation was accepted successfully");
                this.host.showGroupsOf(this.host.app.locationSettings.username,
                        parent);
            } else {
                AlertBox
                        .showWithTitle(
                                "Error",
                                "There was a problem accepting this group invitation. Please try again later",
                                this.host.app.tabsScreen.chat.getCurrentDisplayable(), 4);
            }
        } else if (responseCode == 2048) {
            if (!this.lastError) {
                this.host.app.tabsScreen.chat.showMessage("Reject",
                        "The group invitation was rejected successfully");
            } else {
                AlertBox
                        .showWithTitle(
                                "Error",
                                "There was a problem rejecting this group invitation. Please try again later",
                                this.host.app.tabsScreen.chat.getCurrentDisplayable(),4);
            }
        } else if (responseCode == 1025)
            if (!this.lastError)
                AlertBox.show("All invitations were sent successfully",
                        this.inviteForm.getDisplayable(), 6);
            else
                AlertBox.showWithTitle("Error", items[1],
                        this.inviteForm.getDisplayable(), 4);
    }

    /**
     * Rebuilds the form's commands from membership. A member gets Unsubscribe, except in the group
     * named "all" or when they are the creator, plus Invite, and the chatroom command when score
     * exceeds 1. A non-member gets Join unless a join is pending.
     */
    private void updateCommands(BlipSummary group) {
        this.currentGroupName = group.summary;
        // Clearing first stops repeated calls from stacking duplicate commands.
        this.detailForm.clearCommands();
        if (group.approved) {
            if ((!group.summary.equalsIgnoreCase("all"))
                    && (!this.host.app.locationSettings.username
                            .equalsIgnoreCase(group.created))) {
                this.detailForm.addCommand(this.unsubscribeCommand);
            }

            this.detailForm.addCommand(this.inviteCommand);
            if (group.score > 1) {
                this.detailForm.addCommand(this.manageCommand);
            }
        } else if (!this.pendingJoin) {
            this.detailForm.addCommand(this.joinCommand);
        }

        // With score 1, View members appears but the chatroom command does not; with 2, both
        // appear.
        if (group.score >= 1) {
            this.detailForm.addCommand(this.viewMembersCommand);
        }
        if (group.count > 0)
            this.detailForm.addCommand(this.viewBlipsMenuCommand);
        // This reads this.groupInfo rather than the group parameter, and every call shown passes
        // groupInfo itself.
        if (this.groupInfo.created
                .equalsIgnoreCase(this.host.app.locationSettings.username)) {
            this.detailForm.addCommand(this.host.deleteGroupCmd);
        }
        this.detailForm.addCommand(this.searchBlipsCommand);
        this.detailForm.addCommand(SharedCommands.backButton);
        this.detailForm.addCommand(GridController.homeCommand);
    }

    /**
     * Any exception while parsing or building the form shows an error over the owner screen.
     */
    private void showGroupDetails(String[] args, Displayable owner) {
        // Parse errors, including a non-numeric id, and form errors all fall to the catch below.
        try {
            this.groupInfo.parseFields(args);
            // The form must exist before updateCommands, which adds commands straight to
            // detailForm.
            getDetailForm(owner).clear();
            // The last reply field marks whether the user's join request is still pending.
            if (args[(args.length - 1)].equalsIgnoreCase("pending")) {
                this.pendingJoin = true;
            } else {
                this.pendingJoin = false;
            }
            updateCommands(this.groupInfo);

            String type = "";
            // Ids other than 0, 1 and 2 leave the Type row empty.
            switch (Integer.parseInt(this.groupInfo.id)) {
                case 0:
                    type = "Public";
                    break;
                case 1:
                    type = "Private";
                    break;
                case 2:
                    type = "Protected";
            }

            // The values line up with detailLabels in the same order: summary, owner, name,
            // updated, count, score, type.
            String[] data = { this.groupInfo.summary, this.groupInfo.owner,
                    this.groupInfo.name, this.groupInfo.updated,
                    Integer.toString(this.groupInfo.count),
                    Integer.toString(this.groupInfo.score), type };
            this.detailForm.addTable(this.detailLabels, data);
            if (this.pendingJoin) {
                this.detailForm.addSpace(10);
                this.detailForm.addLineBreak();
                this.detailForm
                        .addItem(new TextBlock2(
                                "Your join request has been submitted to the moderator",
                                this.detailForm.getContentWidth(), 4,
                                Fonts.smallFont));
            }
            ScreenManager.getInstance().show(this, this.detailForm);
        } catch (Exception e) {
            AlertBox.showWithTitle("Error",
                    "We cannot find the group details right now. Please try again later",
                    owner, 4);
        }
    }

    /**
     * Unlike showGroupDetails, this passes the parsed info to the host for editing instead of
     * drawing the form.
     */
    private void updateGroupInfo(String[] args) {
        try {
            this.groupInfo.parseFields(args);
            this.host.showEditGroup(this.groupInfo);
        } catch (Exception e) {
            AlertBox.showWithTitle("Error",
                    "We cannot find the group details right now. Please try again later",
                    this.infoParent, 4);
        }
    }

    /**
     * The form is created once. Its command callbacks come back to this object.
     */
    private Form2 getDetailForm(Displayable attachedTo) {
        if (this.detailForm == null) {
            this.detailForm = new Form2();
            this.detailForm.setTitle("Group details");
            this.detailForm.setListener(this);
            this.detailForm.listener = this;
        }

        // Every call re-points currentScreen, the screen Back and several dialogs return to.
        this.detailForm.currentScreen = attachedTo;
        return this.detailForm;
    }

    public final void requestGroupDetails(String circleName, Displayable parent){
        StringBuffer url = new StringBuffer(this.host.app.servletUrl);
        url.append("getDetails?pk_sCircleName=").append(BuddyActionHandler.encodeParam(circleName))
                .append("&pk_sUserName=").append(
                        this.host.app.locationSettings.username).append(
                        "&type=circle");

        // Code 1000 makes onResponse draw the detail form. fetchGroupInfo sends the same URL with
        // 1060 to open the editor instead.
        new NetworkTask(this, parent, url.toString(), 1000, 104).submit();

        StatusBar.showWait("Searching for group information");
    }
    
    public final void deleteGroup(String circleName,
            Displayable next) {
        StringBuffer url = new StringBuffer(this.host.app.servletUrl);
        url.append("delete?type=circle").append("&pk_sCircleName=").append(
                BuddyActionHandler.encodeParam(circleName));
        // The reply arrives as code 1070. On success the host reloads the user's groups.
        new NetworkTask(this, next, url.toString(), 1070, 104).submit();
        StatusBar.showWait("Deleting group.");

    }
    
    public final void fetchGroupInfo(String circleName,
            Displayable next) {
        StringBuffer url = new StringBuffer(this.host.app.servletUrl);
        url.append("getDetails?pk_sCircleName=").append(BuddyActionHandler.encodeParam(circleName))
                .append("&pk_sUserName=").append(
                        this.host.app.locationSettings.username).append(
                        "&type=circle");
        new NetworkTask(this, next, url.toString(), 1060, 104).submit();
        StatusBar.showWait("Searching for group information");

    }

    /**
     * Accept sends membership type 2 and is answered as code 1024. Reject omits it and is answered
     * as 2048.
     */
    public final void respondToInvite(String circleName, boolean accept,
            Displayable next) {

        StringBuffer url = new StringBuffer(
                this.host.app.servletUrl
                        + "responseToInvite?type=");
        if (accept) {
            url.append("accept").append("&pk_sUserName=").append(
                    this.host.app.locationSettings.username).append(
                    "&pk_sCircleName=").append(BuddyActionHandler.encodeParam(circleName)).append(
                    "&iMembershipType=2");

            new NetworkTask(this, next, url.toString(), 1024, 104).submit();

            StatusBar.showWait("Accepting...");
        } else {
            url.append("reject").append("&pk_sUserName=").append(
                    this.host.app.locationSettings.username).append(
                    "&pk_sCircleName=").append(BuddyActionHandler.encodeParam(circleName));

            new NetworkTask(this, next, url.toString(), 2048, 104).submit();
            StatusBar.showWait("Rejecting...");
        }
    }

    public final String getGroupName() {
        return this.groupInfo.summary;
    }

    /**
     * Choice 2000 sends the unsubscribe request, answered as code 1020, and 2001 returns to the
     * detail form. Any other choice does nothing.
     */
    private void handleConfirm(int cmd) {
        if(cmd == 2000)
        {
            this.detailForm.listener= this;

            StringBuffer url = new StringBuffer(this.host.app.servletUrl);
            url.append("unsubscribe?pk_sUserName=").append(
                    this.host.app.locationSettings.username).append(
                    "&pk_sCircleName=").append(BuddyActionHandler.encodeParam(this.groupInfo.summary));

            new NetworkTask(this, this.detailForm, url.toString(), 1020, 104)
                    .submit();
        }else
		if(cmd== 2001)
		{
			ScreenManager.getInstance().show(this ,this.detailForm);
		}
    }

    /**
     * Dialog answers arrive here keyed by the id given when the dialog was shown, and each id is
     * first passed to the chat manager. 10002 is the unsubscribe confirmation and 10005 the delete
     * confirmation.
     */
    public final void onSizeChanged(int id, int choice) {
        this.host.app.chatManager.handleKey(id);
        if (id == 10002)
            handleConfirm(choice);
        else if (id == 10005) {
            if (choice == 2000) {
                this.host.viewMembers(this.currentGroupName,
                        this.detailForm.currentScreen);
            } else {
                ScreenManager.getInstance().show(this,this.detailForm);
            }
        } else if (id == 1235){
				// If the form was opened from the host's group list, getItemWidth is called on
				// that list. Otherwise the screen the form was opened from is shown again.
				if(this.detailForm.currentScreen == this.host.groupListScreen){
					this.host.groupListScreen.getItemWidth();
		
				}else{
					ScreenManager.getInstance().show(GridController.getScreenOwner(this.detailForm.currentScreen), this.detailForm.currentScreen);
				}
			}
    }

    public final void onSelected(int event, String[] data, int params) {
        if (event == 0) {
            // 1025 is the value passed to inviteForm.show. Any other params value is ignored.
            if (params == 1025) {
                String deliveries = "";
                // Each selected name is followed by a pipe, so {"ann","bob"} becomes "ann|bob|",
                // which is then URL-encoded as one parameter.
                for (int i = 0; i < data.length; i++) {
                    deliveries = deliveries.concat(data[i]).concat("|");
                }

                String url = this.host.app.servletUrl
                        + "inviteToCircle?to_pk_sUserName=" + BuddyActionHandler.encodeParam(deliveries)
                        + "&from_pk_sUserName="
                        + this.host.app.locationSettings.username
                        + "&pk_sCircleName=" + BuddyActionHandler.encodeParam(this.host.actions.getGroupName());

                new NetworkTask(this, this.host.getGroupListScreen(), url, 1025,
                        104).submit();
                StatusBar.showWait("Sending invitations...");
            }
        } else if (event == 1) {
        	// Event 1 returns to the screen the invite form was opened from.
        	ScreenManager.getInstance().show(GridController.getScreenOwner(this.inviteForm.getDisplayable()),this.inviteForm.getDisplayable());
        } else if (event == 2) {
            AlertBox.show("Could not load friends. Try again later:",
                    this.inviteForm.getDisplayable(), 4);
        }
    }

    /**
     * Drops the detail form so it can be collected. Its commands are kept: nothing creates them
     * again.
     */
    private void releaseDetailForm() {
        this.detailForm = null;
    }

    /**
     * The three member commands are cleared with the list, because getMemberList creates all four
     * together.
     */
    private void releaseMemberRefs() {
        this.memberList = null;
        this.viewProfileCommand = null;
        this.addFriendCommand = null;
        this.chatCommand = null;
    }

    public final void displayed(Displayable displayed) {
        if (displayed == this.detailForm)
            releaseDetailForm();
        else if (displayed == this.memberList)
            releaseMemberRefs();
    }
}
