package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Manages notifications such as contact invitations, conference invitations,
 * offline messages and nick, status and mood changes.
 */
public final class NotificationManager implements ResponseListener {

	/**
	 * Identifier of the selected contact for the details view.
	 */
	public String selectedJid = "";

	/**
	 * List of request notifications.
	 */
	public Vector requests;

	/**
	 * List of new information type of notifications.
	 */
	public Vector news;

	/**
	 * Counts of different types of notifications.
	 */
	public int[] counts;

	/**
	 * Reference to GridMidlet.
	 */
	public GridMidlet client;

	/**
	 * Manages the user interface part.
	 */
	public FeedController views;

	/**
	 * Set whenever notifications are loaded.
	 */
	public boolean visible = true;

	/**
	 * Type of the current notification.
	 */
	public int currentType;

	/**
	 * Current or last notification item.
	 */
	private MenuEntry currentItem;

	/**
	 * Query string used by an HTTP request.
	 */
	private String clearQuery = "";

	/**
	 * Creates and initializes a manager to handle a set of notifications.
	 * @param client Midlet of the grid client.
	 */
	public NotificationManager(GridMidlet client) {
		// Notification kinds and their captions, not used further
		int[] kinds = {9, 8, 10, 11, 12, 13, 14};
		String[] kindNames = {"Contact invitations", "Offline messages", "Conference invitations", "Unread messages",
				"Nick changed", "Status changed", "Mood changed"};
		this.client = client;
		requests = new Vector(0, 1);
		news = new Vector(0, 1);
		counts = new int[15];
		for (int i = 0; i < 15; i++)
			counts[i] = 0;
		views = new FeedController(this, client);
		refresh();
	}

	/**
	 * Parses notifications from the given fields, seven fields per
	 * notification, and adds them to the news or request lists.
	 * @param messages Fields of the notifications; the second one holds their
	 * number.
	 * @return <code>true</code> if any notification was added;
	 * <code>false</code> otherwise.
	 */
	public final boolean loadNotifications(String[] messages) {
		int currentKind;
		int count = 0;
		visible = true;
		// The count is read from field 1 and reparsed on every pass; the fields of notification i
		// start at 2 + i * 7, so notification 1 uses fields 9 to 15. Fewer fields than the count
		// promises throws ArrayIndexOutOfBoundsException, and a non-numeric count or kind throws
		// NumberFormatException.
		for (int i = 0; i < Integer.parseInt(messages[1]); i++) {
			currentKind = Integer.parseInt(messages[2 + (i * 7)]);
			currentItem = new MenuEntry(currentKind,
					messages[3 + (i * 7)],
					messages[4 + (i * 7)],
					messages[5 + (i * 7)],
					messages[6 + (i * 7)],
					messages[7 + (i * 7)],
					messages[8 + (i * 7)]);
			// Only kinds 9, 5, 10, 8, 11, 12, 13 and 14 pass this check, and kind 5 is dropped by
			// the next one, so every other kind is ignored.
			if (currentItem.kind == 9 || currentItem.kind == 5 || currentItem.kind == 10 || currentItem.kind == 8 || currentItem.kind == 11
					|| currentItem.kind == 12 || currentItem.kind == 13 || currentItem.kind == 14) {
				if (currentItem.kind != 5) {
					if (currentItem.kind == 9) {
						// A contact invitation whose title matches a pending request, ignoring
						// case, is skipped and not counted.
						if (findRequestIndex(currentItem) == -1) {
							count++;
							// Inserting at 0 keeps the newest notification first, in the same
							// order the list views are filled.
							requests.insertElementAt(currentItem, 0);
							counts[9]++;
							// This tells showByType which view to open: 1005 opens the requests
							// view and 1001 opens the news view.
							FeedController.selectionIndex = 1005;
						}
					} else if (currentItem.kind == 12) {
						String[] jids = StringUtil.split(currentItem.detail, ",");
						String oldname = jids[0];
						String newname = null;
						if (jids.length > 1)
							newname = jids[1];
						else
							newname = currentItem.note;

						String temp1 = client.networkManager.findName(currentItem.title);
						int temp2;
						if ((temp1 != null) && temp1.equals(oldname))
							if ((temp2 = client.networkManager.indexOf(currentItem.title, 1)) != -1) {
								ListItem l = ((ListItem) client.networkManager.contacts.elementAt(temp2));
								l.updateLabel(newname, client.loginManager.canvas.getContentWidth());
								client.getMenu().views.getDetailsScreen();

								if (client.getMenu().views.detailsScreen.indexOf(l.getIdentifier()) != -1) {
									client.getMenu().views.detailsScreen.updateItem(newname, client.getMenu().views.detailsScreen.indexOf(l.getIdentifier()));
								}
								client.getMenu().views.getDetailsScreen().repaint();
								client.loginManager.canvas.repaint();
							}
						count++;
						news.insertElementAt(currentItem, 0);
						counts[12]++;
						FeedController.selectionIndex = 1001;
					} else if (currentItem.kind == 13) {
						int index;
						if ((index = client.networkManager.indexOf(currentItem.title, 1)) != -1) {
							ListItem l = ((ListItem) client.networkManager.contacts.elementAt(index));

							int imagewidth = 0;
							if (l.tag != null && !l.tag.equals("") && !l.tag.equals("NM"))
								imagewidth = GridMidlet.getTracker().loadImage(l.tag).getWidth();

							l.setHint(currentItem.detail, client.loginManager.canvas.getContentWidth() - imagewidth - 3 - MainCanvas.margin - ImageCache.getImage(12).getWidth());
							client.loginManager.canvas.repaint();
						}
						if (!currentItem.detail.trim().equals("")) {
							count++;
							news.insertElementAt(currentItem, 0);
							counts[13]++;
							FeedController.selectionIndex = 1001;
						}
					} else if (currentItem.kind == 14) {
						client.networkManager.setMoodText(currentItem.title, currentItem.detail);
						if (!currentItem.detail.trim().equals("")) {
							count++;
							news.insertElementAt(currentItem, 0);
							counts[14]++;
							FeedController.selectionIndex = 1001;
						}
					}
					else if (currentItem.kind == 10 || currentItem.kind == 8) {
						// Offline messages (8) and conference invitations (10) are requests, not
						// news, and are counted under their own kind.
						count++;
						requests.insertElementAt(currentItem, 0);
						counts[currentItem.kind]++;
						FeedController.selectionIndex = 1005;
					} else if (currentItem.kind > -1 && currentItem.kind < 15) {
						count++;
						news.insertElementAt(currentItem, 0);
						counts[currentItem.kind]++;
						FeedController.selectionIndex = 1001;
					}
				}
			}
		}
		// Returns true only if something was added, so skipped duplicates do not count.
		if (count > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the index of the first request of the same kind whose title equals the entry's
	 * title, ignoring case, or -1. Entries of a kind other than 5 or 9 always give -1.
	 */
	private int findRequestIndex(MenuEntry currentItem) {
		int index = -1;
		for (int i = 0; i < requests.size(); i++)
			if ((currentItem.kind == 5) || (currentItem.kind == 9))
				if (((MenuEntry) requests.elementAt(i)).kind == currentItem.kind
						&& ((MenuEntry) requests.elementAt(i)).title.equalsIgnoreCase(currentItem.title)) {
					index = i;
					break;
				}
		return index;
	}

	/**
	 * Clears or creates the news view and fills it with the news
	 * notifications.
	 */
	public final void refresh() {
		// The fill below only appends, so an existing screen must be cleared first or every entry
		// would appear twice.
		if (views.feedScreen != null)
			views.feedScreen.clear();
		else
			views.feedScreen = views.getFeedScreen();
		fillNewsAlerts();
	}

	/**
	 * Shows the list of request notifications as a submenu.
	 * @param recordList Displayable to return to from this menu.
	 */
	public final void showRequests(Displayable recordList) {
		// Nothing is opened when the list is empty; the user gets an alert and returns to
		// recordList.
		if (hasRequests()) {
			FeedController.pendingAction = 1005;
			fillRequestAlerts();
			((BaseCanvas) views.getRequestsScreen()).previousDisplay = recordList;
			client.getDisplay().setCurrent(views.getRequestsScreen());
		} else
			AlertScreen.showMessage("Info", "Sorry, there are no new requests at this point.", recordList, 4);
	}

	/**
	 * Shows the list of notifications as a submenu.
	 * @param recordList Displayable to return to from this menu.
	 */
	public final void showNext(Displayable recordList) {
		// News takes precedence over requests; requests are shown only when there is no news.
		if (hasItems()) {
			if (hasNews()) {
				FeedController.pendingAction = 1001;
				refresh();
				((BaseCanvas) views.getFeedScreen()).previousDisplay = recordList;
				client.getDisplay().setCurrent(views.getFeedScreen());
			} else if (hasRequests()) {
				FeedController.pendingAction = 1005;
				fillRequestAlerts();
				((BaseCanvas) views.getRequestsScreen()).previousDisplay = recordList;
				client.getDisplay().setCurrent(views.getRequestsScreen());
			}
		} else {
			// With nothing pending, the session state is reset before the alert is shown.
			FeedController.clearSession();
			AlertScreen.showMessage("Info", "Sorry, there are no new news or requests at this point.", recordList, 4);
		}
	}

	private void showByType(Displayable recordList) {
		if (FeedController.selectionIndex == 1001) {
			refresh();
			((BaseCanvas) views.getFeedScreen()).previousDisplay = recordList;
			client.getDisplay().setCurrent(views.getFeedScreen());
		} else if (FeedController.selectionIndex == 1005) {
			fillRequestAlerts();
			((BaseCanvas) views.getRequestsScreen()).previousDisplay = recordList;
			client.getDisplay().setCurrent(views.getRequestsScreen());
		}
	}

	/**
	 * Creates a list view of the request notifications.
	 */
	public final void fillRequestAlerts() {
		// The screen is cleared because entries are only appended, and its item order must match
		// the order of requests so that a selected index points at the same entry.
		if (views.requestsScreen != null)
			views.requestsScreen.clear();
		else
			views.requestsScreen = views.getRequestsScreen();
		LayoutPanel panel;
		for (int i = 0; i < requests.size(); i++) {
			MenuEntry currentItem = (MenuEntry) requests.elementAt(i);
			if (currentItem.kind == 9) {
				panel = new LayoutPanel(views.requestsScreen.getContentWidth());
				panel.add(new TextBlock(currentItem.note + " wants to be your friend. Do you agree?", views.requestsScreen.getContentWidth()));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.requestsScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "9";
				views.requestsScreen.addItem(panel, false);
			} else if (currentItem.kind == 10) {
				String[] tokens = StringUtil.split(currentItem.detail, ",");
				String title;
				// The room name is the part before "@" taken from the link, or else from the
				// second comma token of detail, or else from the first. For detail
				// "ann@x,room@conf" and an empty link, the title is "room".
				if (currentItem.link != null && !currentItem.link.equals(""))
					title = StringUtil.split(currentItem.link, "@")[0];
				else if (tokens.length > 1)
					title = StringUtil.split(tokens[1], "@")[0];
				else
					title = StringUtil.split(tokens[0], "@")[0];
				panel = new LayoutPanel(views.requestsScreen.getContentWidth());
				panel.add(new TextBlock(currentItem.note + " invited you to join the chatroom called  " + title, views.requestsScreen.getContentWidth()));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.requestsScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "10";
				views.requestsScreen.addItem(panel, false);
			} else if (currentItem.kind == 8) {
				panel = new LayoutPanel(views.requestsScreen.getContentWidth());
				panel.add(new TextBlock("While you were offline, " + currentItem.note + " wanted to chat with you.", views.requestsScreen.getContentWidth()));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.requestsScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "8";
				views.requestsScreen.addItem(panel, false);
			}
		}
	}

	/**
	 * Creates a list view of the notifications.
	 */
	private void fillNewsAlerts() {
		LayoutPanel panel;
		for (int i = 0; i < news.size(); i++) {
			MenuEntry currentItem = (MenuEntry) news.elementAt(i);

			if (currentItem.kind == 5) {
				panel = new LayoutPanel(views.feedScreen.getContentWidth());
				panel.add(new TextBlock(currentItem.note + " is now near " + client.networkManager.getContactName(currentItem.detail), views.feedScreen.getContentWidth()));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.feedScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "5";
				views.feedScreen.addItem(panel, false);
			} else if (currentItem.kind == 11) {
				panel = new LayoutPanel(views.feedScreen.getContentWidth());
				panel.add(new TextBlock("You did not read " + currentItem.detail + " message from " + currentItem.note + " in last session", views.feedScreen.getContentWidth()));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.feedScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "11";
				views.feedScreen.addItem(panel, false);
			} else if (currentItem.kind == 12) {
				panel = new LayoutPanel(views.feedScreen.getContentWidth());
				panel.add(new TextBlock(StringUtil.split(currentItem.detail, ",")[0] + " changed nick name to " + currentItem.note, views.feedScreen.getContentWidth()));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.feedScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "12";
				views.feedScreen.addItem(panel, false);
			} else if (currentItem.kind == 13) {
				panel = new LayoutPanel(views.feedScreen.getContentWidth());
				panel.add(new TextBlock(currentItem.note + " has changed status message to " + currentItem.detail
						, views.feedScreen.getContentWidth()));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.feedScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "13";
				views.feedScreen.addItem(panel, false);
			} else if (currentItem.kind == 14) {
				panel = new LayoutPanel(views.feedScreen.getContentWidth());
				panel.add(new TextBlock(currentItem.note + " has changed mood to " + StringUtil.capitalizeWords(currentItem.detail), views.feedScreen.getContentWidth()));
				panel.add(client.getTracker().loadImage(currentItem.detail));
				panel.addBreak();
				panel.add(new TextBlock(currentItem.summary,
						views.feedScreen.getContentWidth(),
						100, MainCanvas.mediumFont));
				panel.addBreak();
				panel.tag = "14";
				views.feedScreen.addItem(panel, false);
			}
		}
	}

	/**
	 * Dispatches the user action to the respective function.
	 * @param type Type of news to which this action belongs.
	 * @param selectedIndex Selected index in the list view.
	 */
	public final void handleNewsAction(int type, int selectedIndex) {
		switch (type) {
			case 5:
				views.showDetails(5);
				break;
			case 11:
				showDetails(11, selectedIndex);
				break;
			case 12:
				showNickChange(selectedIndex);
				break;
			case 13:
				showStatusChange(selectedIndex);
				break;
			case 14:
				showMoodChange(selectedIndex);
				break;
		}
	}

	/**
	 * Dispatches the user action to the respective function.
	 * @param type Type of request to which this action belongs.
	 * @param selectedIndex Selected index in the list view.
	 */
	public final void handleRequestAction(int type, int selectedIndex) {
		switch (type) {
			case 8:
				showDetails(8, selectedIndex);
				break;
			case 9:
				views.openSelectedRequest();
				break;
			case 10:
				views.openConversation();
				break;
		}
	}

	/**
	 * Shows the details of the selected message notification and removes it.
	 * @param type Type of the notification.
	 * @param selectedIndex Index of the notification in the current list.
	 */
	private void showDetails(int type, int selectedIndex) {
		MenuEntry currentItem = null;
		// Which list selectedIndex refers to depends on pendingAction, which is expected to be
		// 1001 or 1005 here.
		if (FeedController.pendingAction == 1001)
			currentItem = (MenuEntry) news.elementAt(selectedIndex);
		else if (FeedController.pendingAction == 1005)
			currentItem = (MenuEntry) requests.elementAt(selectedIndex);
		if (views.detailsScreen != null)
			views.detailsScreen.clear();
		else
			views.detailsScreen = views.getDetailsScreen();
		String labels[] = {"Message", "Sent by", "At"};
		// When no name is found for the sender, the note is shown in its place.
		String fromFullJid = client.networkManager.findName(currentItem.title);
		String values[] = new String[]{currentItem.detail,
	fromFullJid == null ? currentItem.note : fromFullJid,
				currentItem.summary};
		selectedJid = currentItem.title;
		views.detailsScreen.addFields(labels, values);
		client.getDisplay().setCurrent(views.detailsScreen);
		// The entry is removed only after its fields have been copied to the screen. It is removed
		// from the list matching pendingAction, which is the list the index was taken from.
		removeItem(FeedController.pendingAction, selectedIndex);
	}

	/**
	 * Shows the details of a nick change and removes the notification.
	 * @param selectedIndex Index of the notification in the news list.
	 */
	private void showNickChange(int selectedIndex) {
		MenuEntry currentItem = (MenuEntry) news.elementAt(selectedIndex);
		if (views.detailsScreen != null)
			views.detailsScreen.clear();
		else
			views.detailsScreen = views.getDetailsScreen();
		String labels[] = {"Old nick name", "New nick name", "At"};
		String values[] = new String[]{StringUtil.split(currentItem.detail, ",")[0],
	currentItem.note, currentItem.summary};
		selectedJid = currentItem.title;
		views.detailsScreen.addFields(labels, values);
		client.getDisplay().setCurrent(views.detailsScreen);
		removeItem(1001, selectedIndex);
	}

	/**
	 * Shows the details of a status message change and removes the
	 * notification.
	 * @param selectedIndex Index of the notification in the news list.
	 */
	private void showStatusChange(int selectedIndex) {
		MenuEntry currentItem = (MenuEntry) news.elementAt(selectedIndex);
		if (views.detailsScreen != null)
			views.detailsScreen.clear();
		else
			views.detailsScreen = views.getDetailsScreen();
		String labels[] = {"Contact name", "Status message", "At"};
		String values[] = new String[]{currentItem.note, currentItem.detail,
				currentItem.summary};
		selectedJid = currentItem.title;
		views.detailsScreen.addFields(labels, values);
		client.getDisplay().setCurrent(views.detailsScreen);
		removeItem(1001, selectedIndex);
	}

	/**
	 * Shows the details of a mood change and removes the notification.
	 * @param selectedIndex Index of the notification in the news list.
	 */
	private void showMoodChange(int selectedIndex) {
		MenuEntry currentItem = (MenuEntry) news.elementAt(selectedIndex);
		if (views.detailsScreen != null)
			views.detailsScreen.clear();
		else
			views.detailsScreen = views.getDetailsScreen();
		String labels[] = {"Contact name", "Mood", "At"};
		String values[] = new String[]{currentItem.note, StringUtil.capitalizeWords(currentItem.detail),
				currentItem.summary};
		selectedJid = currentItem.title;
		views.detailsScreen.addFields(labels, values);
		views.detailsScreen.addPadding(MainCanvas.mediumFont.stringWidth("Contact name "));
		views.detailsScreen.addImage(client.getTracker().loadImage(currentItem.detail));
		client.getDisplay().setCurrent(views.detailsScreen);
		removeItem(1001, selectedIndex);
	}

	/**
	 * Removes the selected notification entry.
	 * @param type Type of the item to be removed.
	 * @param index Index of the notification entry.
	 */
	public final void removeItem(int type, int index) {
		// Any other type removes nothing, but the badge is still updated.
		if (type == 1005)
			requests.removeElementAt(index);
		else if (type == 1001)
			news.removeElementAt(index);
		client.loginManager.setBadgeCount(getTotalCount());
		if (!hasItems())
			FeedController.clearSession();
	}

	/**
	 * Gets total number of notifications.
	 * @return Number of notifications.
	 */
	public final int getTotalCount() {
		return news.size() + requests.size();
	}

	/**
	 * Indicates whether there are pending notifications.
	 * @return <code>true</code> if there are any pending notifications;
	 * <code>false</code> otherwise.
	 */
	public final boolean hasItems() {
		if ((requests.size() > 0) || (news.size() > 0))
			return true;
		else
			return false;
	}

	/**
	 * Indicates whether there are news notifications.
	 * @return <code>true</code> if there are news; <code>false</code>
	 * otherwise.
	 */
	private boolean hasNews() {
		if (news.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Indicates whether there are request notifications.
	 * @return <code>true</code> if there are requests; <code>false</code>
	 * otherwise.
	 */
	private boolean hasRequests() {
		if (requests.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Appends the jids of all requests of the given type to the query,
	 * each followed by a separator.
	 * @param type Type of the requests.
	 */
	private void appendJidsOfType(int type) {
		for (int i = 0; i < requests.size(); i++) {
			currentItem = (MenuEntry) requests.elementAt(i);
			if (currentItem.kind == type) {
				clearQuery += currentItem.title + "|";
			}
		}
	}

	/**
	 * Deletes all the pending requests, rejecting them by an HTTP request to
	 * the server where needed.
	 * @param previous Displayable to return after clearing.
	 */
	private void clearAll(Displayable previous) {
		boolean isMultiple = false;
		counts[9] = 0;
		counts[10] = 0;
		for (int i = 0; i < requests.size(); i++) {
			int kind = ((MenuEntry) requests.elementAt(i)).kind;
			if (kind == 9 || kind == 10)
				counts[kind]++;
		}
		// For a contact invitation only, the query reads
		// "<url>clearAllNotification?command=multipleSubscribeResponse&sub_res_username=me&to=a|b|&name=a|b|&domain=d".
		// Every value in a list is followed by "|".
		clearQuery = client.gridServletUrl
				+ "clearAllNotification?"
				+ "command"
				+ "=";
		if (counts[9] > 0) {
			clearQuery += "multipleSubscribeResponse";
			isMultiple = true;
		}
		if (counts[10] > 0) {
			clearQuery += "|conferenceRejection";
			isMultiple = true;
		}
		// The same list of request titles is sent as both "to" and "name".
		if (counts[9] > 0) {
			clearQuery += "&sub_res_username="
					+ client.userLocation.username
					+ "&to=";
			appendJidsOfType(9);
			clearQuery += "&name=";
			appendJidsOfType(9);
			clearQuery += "&domain=" + client.userLocation.domain;
		}
		if (counts[10] > 0) {
			clearQuery += "&conf_username="
					+ client.userLocation.username;
			clearQuery += "&room=";
			for (int i = 0; i < requests.size(); i++) {
				currentItem = (MenuEntry) requests.elementAt(i);
				if (currentItem.kind == 10) {
					String[] tokens = StringUtil.split(currentItem.detail, ",");
					// The second comma-separated token of detail, or else the first, is sent as
					// the room.
					clearQuery += (tokens.length > 1 ? tokens[1] : tokens[0]) + "|";
				}
			}
			clearQuery += "&inviter=";
			appendJidsOfType(10);
			clearQuery += "&reason=";
			// One reason is sent for each invitation counted in counts[10], so that count should
			// match the number of kind 10 requests in the list.
			for (int i = 0; i < counts[10]; i++)
				clearQuery += "Do not want to group chat|";
		}
		// The server is involved only when there are invitations to reject. Otherwise the list is
		// cleared locally at once.
		if (isMultiple) {
			HttpRequest request = new HttpRequest(this, previous, clearQuery, 10013, 102);
			request.send();
			WaitScreen.showMessage("Rejecting all...");
		} else {
			clearLists();
			AlertScreen.showMessage("Success", "Successfully cleared all requests", getCurrentScreen(), 4);
		}
	}

	private void clearLists() {
		// Only the list belonging to the current view is emptied. Any other pendingAction clears
		// nothing but still updates the badge.
		if (FeedController.pendingAction == 1001)
			news.removeAllElements();
		else if (FeedController.pendingAction == 1005)
			requests.removeAllElements();
		client.loginManager.setBadgeCount(getTotalCount());
	}

	/**
	 * Dispatches the response from the servers.
	 * @param caller Object that called this function.
	 * @param responses Response, just as received from the server.
	 * @param uniqueID Identifies the request by which this response was
	 * generated.
	 * @param type Not used.
	 */
	public final void onResponse(Displayable caller, byte[] responses, int uniqueID, int type) {
		String response = new String(responses);
		// Any occurrence of "error", in any case, anywhere in the body counts as a failure.
		boolean error = response.toLowerCase().indexOf("error") != -1;
		if (uniqueID == 10013) {
			clearLists();
			if (error)
				AlertScreen.showMessage("Error", "An error occured while clearing the notifications.", getCurrentScreen(), 4);
			else
				AlertScreen.showMessage("Success", "Successfully cleared all requests", getCurrentScreen(), 4);
			// The response is passed to the contact list in every case, after the clear result has
			// been reported.
			client.getContactList().handleResponse(response);
		} else
			client.getContactList().handleResponse(response);
	}

	/**
	 * Shows the result of an out-band-action.
	 * @param result Title of the alert, or <code>null</code> to show the
	 * displayable directly.
	 * @param heading Text of the alert.
	 * @param previous Displayable that was pending before this operation. 
	 */
	private void showResult(String result, String heading, Displayable previous) {
		if (result != null)
			AlertScreen.showMessage(result, heading, previous, 4);
		else
			client.getDisplay().setCurrent(previous);
	}

	/**
	 * Removes the selected request after a rejection and shows the result.
	 * @param message Title of the alert, or <code>null</code> for no alert.
	 * @param previous Text of the alert.
	 */
	public final void onRejected(String message, String previous) {
		// When there is no selection or the index is out of range, the exception is ignored and
		// nothing is removed. The badge and the result are still shown.
		try {
			requests.removeElementAt(views.requestsScreen.getSelectedIndex());
		} catch (Exception e) {
		}
		client.loginManager.setBadgeCount(getTotalCount());
		showResult(message, previous, getCurrentScreen());
	}

	/**
	 * Get current displayable that must be shown to the user.
	 * @return Currently pending displayable.
	 */
	public final Displayable getCurrentScreen() {
		Displayable currentScreen = null;
		// This rebuilds the current view if its list still has entries. When the list is empty, it
		// returns the screen shown before the view and drops the view, so the next get creates a
		// new one. Any other pendingAction returns null.
		if (FeedController.pendingAction == 1001)
			if (hasNews()) {
				refresh();
				currentScreen = views.feedScreen;
			} else {
				if (!hasItems()) {
					FeedController.clearSession();
				}
				currentScreen = ((BaseCanvas) views.getFeedScreen()).previousDisplay;
				views.feedScreen = null;
			}
		else if (FeedController.pendingAction == 1005)
				if (hasRequests()) {
				fillRequestAlerts();
				currentScreen = views.requestsScreen;
			} else {
				if (!hasItems()) {
					FeedController.clearSession();
				}
				currentScreen = ((BaseCanvas) views.getRequestsScreen()).previousDisplay;
				views.requestsScreen = null;
			}
		return currentScreen;
	}

	/**
	 * Notifies the notification manager that a confirmation has been answered.
	 * @param operation Confirmed operation.
	 * @param result Answer of the user.
	 */
	public final void onCommandAction(int operation, int result) {
		// Result 2000 carries the operation out; result 2001 returns to the list being shown or to
		// the pending screen.
		if (result == 2000) {
			if (operation == 10012) {
				if (currentType == 9) {
					client.getContactList().status = 2;
					// The rejection is addressed to title@domain, and currentItem is the entry
					// selected in the requests view.
					currentItem = (MenuEntry) requests.elementAt(views.requestsScreen.getSelectedIndex());
					client.networkManager.sender.sendResponse(currentItem.title
							+ "@"
							+ client.userLocation.domain,
							currentItem.title,
							currentItem.title,
							client.userLocation.domain, false);
					WaitScreen.showMessage("Rejecting ...");
				} else if (currentType == 10) {
					// The entry is read from the requests list at the selected index, so the view
					// must still match the list order. The second comma token of its detail, or
					// else the first, is sent as the room.
					MenuEntry t = (MenuEntry) requests.elementAt(views.requestsScreen.getSelectedIndex());
					String[] tokens = StringUtil.split(t.detail, ",");
					client.getMenu().sendRejection(tokens.length > 1 ? tokens[1] : tokens[0], t.title, "Don't want to chat.");
					WaitScreen.showMessage("Rejecting ...");
				} else if (FeedController.pendingAction == 1001) {
					// The selected row is removed from news before getCurrentScreen rebuilds or
					// drops the view.
					removeItem(1001, views.getFeedScreen().getSelectedIndex());
					AlertScreen.showMessage("Success", "Successfully cleared the news", getCurrentScreen(), 6);
				} else if (FeedController.pendingAction == 1005) {
					removeItem(1005, views.getRequestsScreen().getSelectedIndex());
					AlertScreen.showMessage("Success", "Successfully cleared the request", getCurrentScreen(), 6);
				}
			} else if (operation == 10013) {
				// Clearing requests may need a server round trip; clearing news is always local.
				if (FeedController.pendingAction == 1005)
					clearAll(views.requestsScreen);
				else if (FeedController.pendingAction == 1001) {
					clearLists();
					AlertScreen.showMessage("Success", "Successfully cleared all news", getCurrentScreen(), 4);
				}
			} else if (operation == 10010) {
				// Opens whichever view loadNotifications last selected through selectionIndex.
				showByType(views.pendingDisplayable);
			}
		} else if (result == 2001) {
			if ((operation == 10012) || (operation == 10013)) {
				if (FeedController.pendingAction == 1001) {
					client.getDisplay().setCurrent(views.getFeedScreen());
				} else if (FeedController.pendingAction == 1005) {
					client.getDisplay().setCurrent(views.getRequestsScreen());
				}
			} else if (operation == 10010)
				client.getDisplay().setCurrent(views.pendingDisplayable);
		}
	}
}
