/*
 * Drives the group screens: loading and showing a group's details, listing its members, joining,
 * unsubscribing, answering invitations and inviting friends. Each server call is an HttpRequest
 * that reports back to onResponse with a numeric request id. onResponse splits the '|'-separated
 * reply and dispatches on that id (1000 details, 1010 join, 1020 unsubscribe, 1024 accept, 2048
 * reject, 1025 invitations). The details form, the members list and the circle record are shared
 * by all the handlers. updateCommands rebuilds the details form's menu from the circle's
 * membership state after each change. Soft-key commands arrive through commandAction2, and their
 * action depends on which screen they came from.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Acts as the listener for friend events, HTTP replies and friend-picker results. All of these
 * callbacks funnel into the shared state below.
 */
public final class GroupController2 implements FriendsEventListener, ResponseHandler, ResultListener
{
	private final GroupController app;
	private final Display display;

	/**
	 * Built anew on each Invite command. The invitation reply and the picker results later use its
	 * return displayable.
	 */
	private FriendSelector friendPicker;

	private final CommandButton viewProfileCommand;
	private final CommandButton addFriendCommand;
	private final CommandButton chatCommand;

	/**
	 * Screen captured by respondToInvite so that a successful accept (id 1024) can reopen the
	 * group list over it.
	 */
	private Displayable returnScreen;
	/**
	 * Fields per member in the members reply, set to 3 by the member parser before each parse.
	 */
	private int memberStride;
	private int memberCount;
	private ChoiceOption[] members;
	private GroupParser memberParser;
	private PagedListScreen membersForm;
	/**
	 * Set from the first reply field. A reply starting with neither SUCCESS nor ERROR leaves both
	 * flags false, so checks on requestFailed treat it as success and checks on requestSucceeded
	 * treat it as failure.
	 */
	private boolean requestSucceeded;
	private boolean requestFailed;
	/**
	 * The group currently shown in the details form. Each details reply overwrites it, and join,
	 * unsubscribe and the menu all read it.
	 */
	private UserInfo circle;
	/**
	 * Labels paired by position with the values built in showDetails: label, title, shortName,
	 * url, rank, score and type text.
	 */
	private String[] detailLabels;
	/**
	 * True while a join request to a protected group awaits the owner. It suppresses the Join
	 * command.
	 */
	private boolean pendingRequest;
	private ItemListScreen detailsForm;
	private final CommandButton viewBlipsCommand;
	private final CommandButton viewBlipsMenuCommand;
	private final CommandButton searchBlipsCommand;
	private final CommandButton viewMembersCommand;
	private final CommandButton inviteCommand;
	private final CommandButton groupChatCommand;
	private final CommandButton unsubscribeCommand;
	private final CommandButton joinCommand;

	public GroupController2(GroupController app)
	{
		super();

		viewProfileCommand = new CommandButton("View profile", 2, 0);
		addFriendCommand = new CommandButton("Add as friend", 8, 4);
		chatCommand = new CommandButton("Chat", 8, 5);
		returnScreen = null;
		memberParser = null;
		membersForm = null;
		requestSucceeded = false;
		requestFailed = true;
		circle = new UserInfo();
		detailLabels = new String[] { "Name", "Details", "Created", "Created by ", "Blips", "Members", "Type" };
		pendingRequest = false;
		detailsForm = null;
		viewBlipsCommand = new CommandButton("View blips", 2, 0);
		viewBlipsMenuCommand = new CommandButton("View blips", 8, 2);
		searchBlipsCommand = new CommandButton("Search blips", 8, 4);
		viewMembersCommand = new CommandButton("View members", 8, 3);
		inviteCommand = new CommandButton("Invite", 2, 5);
		groupChatCommand = new CommandButton("Group chat", 8, 6);
		unsubscribeCommand = new CommandButton("Unsubscribe", 8, 7);
		joinCommand = new CommandButton("Join", 2, 0);

		this.app = app;
		display = app.display;
	}

	private GroupParser getMemberParser()
	{
		if (memberParser == null)
		{
			// The instance initializer inside this anonymous class binds outer before any parse
			// call can run.
			memberParser = new GroupParser()
			{
				private final GroupController2 outer;

				// each member occupies three fields, starting after the leading status field
				public final TypedValue[] parse(String[] userinfo)
				{
					outer.memberStride = 3;
					// Two fields of the reply are not members. With 8 fields this gives (8-2)/3 =
					// 2 members, read from indices 1 and 3, then 4 and 6. Any leftover fields are
					// ignored.
					outer.memberCount = (userinfo.length - 2) / outer.memberStride;
					outer.members = new ChoiceOption[outer.memberCount];
					int i = 1;
					for (int index = 0; index < outer.memberCount; index++)
					{
						// The first field of each triple becomes the item's name, which the member
						// commands use as the user id. The third field becomes the shown text.
						ChoiceOption choiceoption = new ChoiceOption(userinfo[i], userinfo[i + 2], "2");
						i += outer.memberStride;
						outer.members[index] = choiceoption;
					}

					return outer.members;
				}

				{
					outer = GroupController2.this;
				}
			};
		}
		return memberParser;
	}

	private PagedListScreen getMembersForm()
	{
		if (membersForm == null)
		{
			// The form is built once and keeps the details form passed at this moment, along with
			// the servlet URL that showMembers' relative query is appended to.
			membersForm = new PagedListScreen(display, app.midlet.servletUrl, "Group members", StartupCanvas.boldSmallFont.getHeight(), detailsForm, getMemberParser(), this);
			membersForm.setLeftKey(viewProfileCommand);
			membersForm.setLeftKey(addFriendCommand);
			membersForm.setLeftKey(chatCommand);
			membersForm.setLeftKey(MainController.homeLink);
			membersForm.statusText = "Searching for the members of circle";
			membersForm.emptyMessage = "There is no member in this group";
		}
		// Reset on every call, not only on first creation.
		membersForm.alertMode = false;
		return membersForm;
	}

	public final void showMembers(String s, Displayable displayable)
	{
		StringBuffer stringbuffer = (new StringBuffer("showMembers?type=myMembers&pk_sCircleName=")).append(s).append("&fk_sBuddyName=").append(MainController.userToken);
		getMembersForm().open(displayable, stringbuffer.toString(), "Fetching group members");
		// Chat goes on the left key only when the group list is titled "my groups". Otherwise it
		// is placed on the right key. Load start and load done repeat this choice in
		// commandAction2.
		if (app.groupList != null && ((BaseScreen) (app.groupList)).title.equalsIgnoreCase("my groups"))
		{
			membersForm.setLeftKey(chatCommand);
		} else
		{
			membersForm.setRightKey(chatCommand);
		}
	}

	public final void commandAction2(CommandButton commandbutton, Displayable displayable)
	{
		// The home link is checked before the source screen because every screen here carries it.
		if (commandbutton.equals(MainController.homeLink))
		{
			app.midlet.showPage();
			return;
		}
		if (displayable == AlertDialog.instance)
		{
			// An alert returns to wherever the details form was opened from. When that is the
			// group list, the list is asked to move up instead of simply being shown again.
			if (((BaseScreen) (detailsForm)).nextDisplay == app.groupList)
			{
				app.groupList.moveUp();
				return;
			} else
			{
				app.midlet.getDisplay().setCurrent(((BaseScreen) (detailsForm)).nextDisplay);
				return;
			}
		}
		if (((Object) (displayable)).equals(detailsForm))
		{
			if (commandbutton.equals(Commands.backPrimary) || commandbutton.equals(BaseScreen.SOFT_MIDDLE))
			{
				display.setCurrent(((BaseScreen) (detailsForm)).nextDisplay);
				return;
			}
			if (commandbutton.equals(searchBlipsCommand))
			{
				app.midlet.getFriendsScreen().show(displayable, "");
				return;
			}
			if (commandbutton.equals(joinCommand))
			{
				joinCircle(circle);
				return;
			}
			if (commandbutton.equals(unsubscribeCommand))
			{
				// The confirmation carries id 10002. Its answer reaches onAlert, which passes it
				// to handleConfirm.
				AlertDialog.showConfirmDialog(this, "Warning", (new StringBuffer()).append("Are you sure, you want to be unsubscribed from ").append(circle.label).append(" ?").toString(), 10002, 4);
				return;
			}
			if (commandbutton.equals(viewMembersCommand))
			{
				showMembers(circle.label, detailsForm);
				return;
			}
			if (commandbutton.equals(viewBlipsCommand) || commandbutton.equals(viewBlipsMenuCommand))
			{
				MapScreen.awaitingMapBlips = false;
				MapScreen.awaitingNames = false;
				String s = (new StringBuffer()).append("seachBlipsByCircle?pk_sCircleName=").append(circle.label).append("&searchString=&sBlipType=All").toString();
				app.midlet.chatCanvas.openWithTitle(s, detailsForm, (new StringBuffer()).append(circle.label).append(" Blips").toString());
				return;
			}
			if (commandbutton.equals(inviteCommand))
			{
				friendPicker = new FriendSelector(app.midlet.navigator, this);
				friendPicker.setReturnDisplayable(detailsForm);
				// The 1025 given here returns as the result code in onResult, which then sends the
				// invitations.
				friendPicker.show(null, 1, 1, false, true, 1025);
				return;
			}
			if (commandbutton.equals(groupChatCommand))
			{
				app.midlet.getHelpScreen().openGroupChat(circle.label, detailsForm);
				return;
			}
			return;
		}
		if (((Object) (displayable)).equals(membersForm))
		{
			if (commandbutton.equals(PagedListScreen.loadStartCommand))
			{
				// While a page is loading, the profile and chat commands sit on the right key.
				// Load done returns them to the left.
				membersForm.setRightKey(viewProfileCommand);
				membersForm.setRightKey(chatCommand);
				return;
			}
			if (commandbutton.equals(PagedListScreen.loadDoneCommand))
			{
				membersForm.setLeftKey(viewProfileCommand);
				// After loading, chat is restored to the left only for "my groups", matching
				// showMembers.
				if (app.groupList != null && ((BaseScreen) (app.groupList)).title.equalsIgnoreCase("my groups"))
				{
					membersForm.setLeftKey(chatCommand);
					return;
				}
				return;
			}
			if (commandbutton.equals(viewProfileCommand) || commandbutton.equals(PagedListScreen.selectCommand))
			{
				app.midlet.settingsLoader.showMemberProfile(((ChoiceOption) membersForm.getSelectedItem()).name, membersForm);
				return;
			}
			if (commandbutton.equals(addFriendCommand))
			{
				app.midlet.getTabList().addFriend(((ChoiceOption) membersForm.getSelectedItem()).name, membersForm.getSelectedText(), membersForm);
				return;
			}
			if (commandbutton.equals(chatCommand))
			{
				app.midlet.navigator.openChat(((ChoiceOption) membersForm.getSelectedItem()).name, membersForm);
				return;
			}
		}
	}

	private void joinCircle(UserInfo userinfo)
	{
		String s = userinfo.label;
		// The type is a decimal code: 0 public, 1 private, 2 protected. Types outside these three
		// do nothing.
		int i = Integer.parseInt(userinfo.type);
		StringBuffer stringbuffer = new StringBuffer(app.midlet.servletUrl);
		switch (i)
		{
		case 0:
			// A public group is joined at once. A protected one only gets a request. Both use
			// reply id 1010, and onResponse tells them apart by circle.type.
			stringbuffer.append("joinToCircle?type=accept&pk_sUserName=").append(MainController.userToken).append("&pk_sCircleName=").append(GroupController.urlEncode(s)).append("&iMembershipType=2");
			(new HttpRequest(this, detailsForm, stringbuffer.toString(), 1010, 104)).start();
			WaitScreen.showMessage("Requesting to join ");
			return;

		case 1:
			AlertDialog.showMessage("Sorry", "Unfortunately you cannot join a private group unless invited to do so.", detailsForm, 4);
			return;

		case 2:
			stringbuffer.append("requestToJoinInCircle?pk_sUserName=").append(MainController.userToken).append("&pk_sCircleName=").append(GroupController.urlEncode(s));
			(new HttpRequest(this, detailsForm, stringbuffer.toString(), 1010, 104)).start();
			WaitScreen.showMessage("Requesting to join ");
			break;

		default:
			break;
		}
	}

	public final void onResponse(Displayable displayable, byte abyte0[], int i)
	{
		// The bytes are decoded with the platform default charset and split on '|'. Field 0 is the
		// status and field 1 carries the server's error text.
		String s = new String(abyte0);
		String as[] = TextUtils.split(s, "|");
		requestSucceeded = as[0].equalsIgnoreCase("SUCCESS");
		requestFailed = as[0].equalsIgnoreCase("ERROR");
		if (i == 1000)
		{
			// Any reply other than ERROR is treated as details, so showDetails must cope with
			// unexpected content. Its catch does that.
			if (requestFailed)
			{
				AlertDialog.showMessage("Error", "We cannot find the group details right now. Please try again later.", displayable, 4);
				return;
			} else
			{
				showDetails(as, displayable);
				return;
			}
		}
		if (i == 1010)
		{
			if (requestSucceeded)
			{
				// Type "0" means the user is now a member, so the group is added to the local name
				// list. Type "2" only marks the request as pending and appends the same notice
				// that showDetails shows for a pending group.
				if (circle.type.equals("0"))
				{
					circle.enabled = true;
					pendingRequest = false;
					app.myGroupNames.addElement(circle.label);
					AlertDialog.showMessage("Success", "Congrats! You've successfully joined this group.", displayable, 4);
				} else
				if (circle.type.equals("2"))
				{
					pendingRequest = true;
					circle.enabled = false;
					AlertDialog.showMessage("Alert", "Your group request has been sent. You'll become a member once the owner accepts your request.", displayable, 4);
					detailsForm.addVerticalGap(10);
					detailsForm.addSeparator();
					detailsForm.addItem(new TextItem("Your join request has been submitted to moderator", detailsForm.getContentWidth(), 100, StartupCanvas.underlinedSmallFont));
				}
			} else
			{
				circle.enabled = false;
				AlertDialog.showMessage("Error", as[1], displayable, 4);
			}
			// The menu is rebuilt on success and failure alike, so Join reappears or disappears to
			// match the new state.
			updateCommands(circle);
			return;
		}
		if (i == 1020)
		{
			if (requestSucceeded)
			{
				app.myGroupNames.removeElement(circle.label);
				circle.enabled = false;
				// This alert is given this object as its listener, while the failure path sends
				// the user back to the screen the details form came from.
				AlertDialog.showAlertWithListener(this, "Success", "You've been successfully unsubscribed from this group.", 6);
			} else
			{
				AlertDialog.showAlert("We could not unsubscribe you from this group. Please try again later.", ((BaseScreen) (detailsForm)).nextDisplay, 4);
				circle.enabled = false;
			}
			return;
		}
		if (i == 1024)
		{
			if (requestFailed)
			{
				AlertDialog.showMessage("Error", "There was a problem accepting this group invitation. Please try again later.", app.midlet.tabList.tabPanel.currentTab.getScreen(), 4);
				return;
			} else
			{
				app.midlet.tabList.tabPanel.showStatus("Accept", "The group invitation was accepted successfully.");
				// After accepting, the user's own group list is reloaded over the screen saved by
				// respondToInvite.
				app.showGroupsOf(MainController.userToken, returnScreen);
				return;
			}
		}
		if (i == 2048)
		{
			if (requestFailed)
			{
				AlertDialog.showMessage("Error", "There was a problem rejecting this group invitation. Please try again later.", app.midlet.tabList.tabPanel.currentTab.getScreen(), 4);
				return;
			} else
			{
				app.midlet.tabList.tabPanel.showStatus("Reject", "The group invitation was rejected successfully.");
				return;
			}
		}
		if (i == 1025)
		{
			if (requestFailed)
			{
				AlertDialog.showMessage("Error", as[1], friendPicker.getReturnDisplayable(), 4);
				return;
			} else
			{
				AlertDialog.showAlert("All invitations were sent successfully.", friendPicker.getReturnDisplayable(), 6);
				return;
			}
		}
	}

	private void updateCommands(UserInfo userinfo)
	{
		// The menu is always rebuilt from scratch. Example: a member of a non-"all" group owned by
		// someone else, with score 1 and rank 0, gets Unsubscribe, Invite and View members, with
		// no Group chat. The remaining commands follow.
		detailsForm.resetCommands();
		if (userinfo.enabled)
		{
			// The "all" group and the user's own group never offer Unsubscribe.
			if (!userinfo.label.equalsIgnoreCase("all") && !MainController.userToken.equals(userinfo.ownerName))
			{
				detailsForm.setLeftKey(unsubscribeCommand);
			}
			detailsForm.setLeftKey(inviteCommand);
			// Score is the value shown under "Members", so group chat needs at least two members,
			// while viewing members needs at least one.
			if (userinfo.score > 1)
			{
				detailsForm.setLeftKey(groupChatCommand);
			}
		} else
		if (!pendingRequest)
		{
			detailsForm.setLeftKey(joinCommand);
		}
		if (userinfo.score >= 1)
		{
			detailsForm.setLeftKey(viewMembersCommand);
		}
		if (userinfo.rank > 0)
		{
			detailsForm.setLeftKey(viewBlipsMenuCommand);
		}
		detailsForm.setLeftKey(searchBlipsCommand);
		detailsForm.setLeftKey(Commands.backPrimary);
		detailsForm.setLeftKey(MainController.homeLink);
	}

	private void showDetails(String as[], Displayable displayable)
	{
		try
		{
			// The form is fetched through getDetailsForm before updateCommands and the later
			// calls, which all use the field directly and need it to exist.
			circle.parse(as);
			getDetailsForm().clear();
			// The server marks an outstanding join request by making "pending" the last field.
			if (as[as.length - 1].equalsIgnoreCase("pending"))
			{
				pendingRequest = true;
			} else
			{
				pendingRequest = false;
			}
			updateCommands(circle);
			String s = "";
			// Type codes outside 0 to 2 leave the type text empty. A non-numeric type throws and
			// lands in the catch.
			switch (Integer.parseInt(circle.type))
			{
			case 0:
				s = "Public";
				break;

			case 1:
				s = "Private";
				break;

			case 2:
				s = "Protected";
				break;
			}
			String s1 = circle.label;
			String s2 = circle.title;
			String s3 = circle.shortName;
			String s4 = circle.url;
			String s5 = Integer.toString(circle.rank);
			String s6 = Integer.toString(circle.score);
			String as1[] = {
				s1, s2, s3, s4, s5, s6, s
			};
			detailsForm.addItems(detailLabels, as1);
			((BaseScreen) (detailsForm)).nextDisplay = displayable;
			if (pendingRequest)
			{
				detailsForm.addVerticalGap(10);
				detailsForm.addSeparator();
				detailsForm.addItem(new TextItem("Your join request has been submitted to moderator", detailsForm.getContentWidth(), 100, StartupCanvas.underlinedSmallFont));
			}
			display.setCurrent(detailsForm);
			return;
		}
		catch (Exception exception)
		{
			return;
		}
	}

	private ItemListScreen getDetailsForm()
	{
		if (detailsForm == null)
		{
			detailsForm = new ItemListScreen();
			detailsForm.setTitle3("Group details");
			// Command handling for this form comes back to this object.
			detailsForm.setMenuStyle(this);
		}
		return detailsForm;
	}

	public final void loadGroupDetails(String s, Displayable displayable)
	{
		StringBuffer stringbuffer = new StringBuffer(app.midlet.servletUrl);
		stringbuffer.append("getDetails?pk_sCircleName=").append(GroupController.urlEncode(s)).append("&pk_sUserName=").append(MainController.userToken).append("&type=circle");
		(new HttpRequest(this, displayable, stringbuffer.toString(), 1000, 104)).start();
		WaitScreen.showMessage("Searching for group information");
	}

	public final void respondToInvite(String s, boolean flag, Displayable displayable)
	{
		returnScreen = displayable;
		StringBuffer stringbuffer = new StringBuffer(app.midlet.servletUrl);
		stringbuffer.append("responseToInvite?type=");
		if (flag)
		{
			stringbuffer.append("accept&pk_sUserName=").append(MainController.userToken).append("&pk_sCircleName=").append(GroupController.urlEncode(s)).append("&iMembershipType=2");
			(new HttpRequest(this, displayable, stringbuffer.toString(), 1024, 104)).start();
			WaitScreen.showMessage("Accepting...");
			return;
		} else
		{
			stringbuffer.append("reject&pk_sUserName=").append(MainController.userToken).append("&pk_sCircleName=").append(GroupController.urlEncode(s));
			(new HttpRequest(this, displayable, stringbuffer.toString(), 2048, 104)).start();
			WaitScreen.showMessage("Rejecting...");
			return;
		}
	}

	public final String getCircleName()
	{
		// onResult reads the name of the group to invite to through this method on the app's
		// member panel.
		return circle.label;
	}

	private void handleConfirm(int i)
	{
		// 2000 confirms the unsubscribe and sends it with reply id 1020. 2001 returns to the
		// details form. Any other answer does nothing.
		if (i == 2000)
		{
			(new HttpRequest(this, detailsForm, (new StringBuffer(app.midlet.servletUrl)).append("unsubscribe?pk_sUserName=").append(MainController.userToken).append("&pk_sCircleName=").append(GroupController.urlEncode(circle.label)).toString(), 1020, 104)).start();
			return;
		}
		if (i == 2001)
		{
			app.midlet.getDisplay().setCurrent(getDetailsForm());
			return;
		} else
		{
			return;
		}
	}

	public final void onAlert(int i, int j)
	{
		// The alert is dismissed before its answer is acted on.
		app.midlet.navigator.dismissAlert(i);
		if (i == 10002)
		{
			handleConfirm(j);
		}
	}

	public final void onResult(int i, String as[], int j)
	{
		// Result 0 with code 1025 means friends were picked for invitation. Result 1 returns to
		// the picker's screen, and result 2 reports that loading failed.
		if (i == 0)
		{
			if (j == 1025)
			{
				String s = "";
				for (int k = 0; k < as.length; k++)
				{
					// Each name is followed by '|'. For example, ["ann","bo"] becomes "ann|bo|",
					// and the whole string is URL-encoded into a single parameter.
					s = s.concat(as[k]).concat("|");
				}

				String s1 = (new StringBuffer()).append(app.midlet.servletUrl).append("inviteToCircle?to_pk_sUserName=").append(GroupController.urlEncode(s)).append("&from_pk_sUserName=").append(MainController.userToken).append("&pk_sCircleName=").append(GroupController.urlEncode(app.memberPanel.getCircleName())).toString();
				(new HttpRequest(this, app.getGroupList(), s1, 1025, 104)).start();
				WaitScreen.showMessage("Sending invitations...");
				return;
			}
		} else
		{
			if (i == 1)
			{
				app.midlet.getDisplay().setCurrent(friendPicker.getReturnDisplayable());
				return;
			}
			if (i == 2)
			{
				AlertDialog.showAlert("Could not load friends. Try again later:", friendPicker.getReturnDisplayable(), 4);
				return;
			}
		}
	}
}
