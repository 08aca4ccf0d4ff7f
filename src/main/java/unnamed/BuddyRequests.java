/*
 * Builds chat-server and grid-servlet request URLs for buddy operations, sends each as an
 * HttpRequest with this object as listener, and handles the replies in onResponse. The operations
 * are status changes, adding and removing buddies, subscription replies, friend search and user
 * listing. onResponse splits the reply text on "|" and picks a handler by the action code that the
 * request method passed to HttpRequest. Request methods save their inputs in fields (statusText,
 * buddyIds, removeIds, removeJid, subscribeName and others) that the matching handler reads when
 * the reply arrives, so each reply is read against the most recent request of its kind. Handlers
 * update the roster model and the roster screen's row indices, then show an alert. Every reply
 * except ForceQuit is also passed on to the contact list's onResponse.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class BuddyRequests implements ResponseListener {
	private GridMidlet midlet;
	private RosterModel roster;
	/**
	 * Shared by every request method and rebuilt on each call, so it only ever holds the last URL
	 * sent.
	 */
	private String requestUrl = "";
	public Displayable parentDisplay;
	public Displayable pendingDisplay;
	/**
	 * Saved by setOnlineStatus and copied into userLocation only when the 1013 reply is not an
	 * error.
	 */
	private String statusText = "";
	/**
	 * Parallel to buddyNames; handleAddBuddiesResponse pairs entry i with the i-th "|" flag of the
	 * reply.
	 */
	public String[] buddyIds;
	public String[] buddyNames;
	/**
	 * When false, handleAddBuddiesResponse updates the roster without showing its summary alert.
	 */
	private boolean notifyOnAdd = true;
	public String domain;
	/**
	 * Called once after an add reply with callbackCode and 0, if not null.
	 */
	private ResultCallback callback = null;
	private int callbackCode = -1;
	/**
	 * Parallel to removeNames and to the flags in the removeMultipleBuddy reply.
	 */
	public String[] removeIds;
	public String[] removeNames;
	/**
	 * Read by handleRemoveBuddyResponse and reset to "" at its end.
	 */
	public String removeJid = "";
	/**
	 * With subscribeNick and subscribeDomain, used by the 1010 branch to build the jid name@domain
	 * and the new ListItem.
	 */
	public String subscribeName = "";
	public String subscribeNick = "";
	public String subscribeDomain = "";

	public BuddyRequests(GridMidlet midlet, RosterModel roster) {
		this.midlet = midlet;
		this.roster = roster;
	}

	public final void setOnlineStatus(String status, Displayable parentScreen) {
		statusText = status;
		requestUrl = GridMidlet.getSetting("CHAT_SERVER_URL")
				.concat("?")
				.concat("sessionid=")
				.concat(GridMidlet.sessionId)
				.concat("&")
				.concat("command")
				.concat("=setOnlineStatus").concat("&status=").concat(status);

		// The server value "notavailable" is shown as "not available"; any other status is shown
		// unchanged.
		if (status.equals("notavailable")) {
			WaitScreen.showMessage("Setting your status to ".concat("not available"));
		} else {
			WaitScreen.showMessage("Setting your status to ".concat(status));
		}

		// Code 1013 selects the onResponse branch that applies statusText on success.
		new HttpRequest(this, parentScreen, requestUrl, 1013,
				102).send();
	}

	/**
	 * Stores every argument in fields because the reply handler needs them, not the URL.
	 */
	public final void addBuddies(String[] ids, String[] displayNames,
			String domain, Displayable parentScreen, boolean notifyOnAdd,
			ResultCallback onFinish, int callbackType) {
		buddyIds = ids;
		buddyNames = displayNames;
		this.domain = domain;
		parentDisplay = parentScreen;
		this.notifyOnAdd = notifyOnAdd;
		callback = onFinish;
		callbackCode = callbackType;
		requestUrl = GridMidlet.getSetting("CHAT_SERVER_URL")
				.concat("?")
				.concat("sessionid=")
				.concat(GridMidlet.sessionId)
				.concat("&")
				.concat("command")
				.concat("=addMultipleBuddy")
				.concat("&")
				.concat("domain")
				.concat("=")
				.concat(domain);

		// Adds one buddy parameter per id, e.g. ids {"a","b"} and domain "d" give
		// "...command=addMultipleBuddy&domain=d&buddy=a&buddy=b".
		for (int i = 0; i < ids.length; i++) {
			requestUrl = requestUrl.concat("&buddy=").concat(ids[i]);
		}

		// Code 17 routes the reply to handleAddBuddiesResponse.
		new HttpRequest(this, null, requestUrl, 17, 102)
				.send();
	}

	/**
	 * Only ids and names are kept; domain goes into the URL alone, since the reply handler looks
	 * up entries by id.
	 */
	public final void removeBuddies(String[] ids, String[] displayNames, String domain) {
		removeIds = ids;
		removeNames = displayNames;
		requestUrl = GridMidlet.getSetting("CHAT_SERVER_URL")
				.concat("?")
				.concat("sessionid=")
				.concat(GridMidlet.sessionId)
				.concat("&")
				.concat("command")
				.concat("=removeMultipleBuddy")
				.concat("&")
				.concat("domain")
				.concat("=")
				.concat(domain);

		for (int i = 0; i < ids.length; i++) {
			requestUrl = requestUrl.concat("&buddy=").concat(ids[i]);
		}

		// Code 18 routes the reply to handleRemoveBuddiesResponse.
		new HttpRequest(this, null, requestUrl, 18, 102)
				.send();
	}

	public final void removeBuddy(String jid) {
		removeJid = jid;
		requestUrl = GridMidlet.getSetting("CHAT_SERVER_URL")
				.concat("?")
				.concat("sessionid=")
				.concat(GridMidlet.sessionId)
				.concat("&")
				.concat("command")
				.concat("=removeBuddy")
				.concat("&jid=").concat(jid);
		// Code 8 routes the reply to handleRemoveBuddyResponse, which reads removeJid.
		new HttpRequest(this, null, requestUrl, 8, 102).send();
	}

	/**
	 * The accept flag only goes into the URL; the reply branch (1010) chooses accept or deny
	 * handling from the contact list's state instead.
	 */
	public final void respondSubscribe(final String jid, final String name, final String presenceId,
			final String domain, final boolean accept) {
		subscribeName = name;
		subscribeNick = presenceId;
		subscribeDomain = domain;
		requestUrl = GridMidlet.getSetting("CHAT_SERVER_URL")
				.concat("?")
				.concat("sessionid=")
				.concat(GridMidlet.sessionId)
				.concat("&")
				.concat("command")
				.concat("=subscribeResponse")
				.concat("&to=")
				.concat(jid)
				.concat("&name=")
				.concat(name)
				.concat("&")
				.concat("domain")
				.concat("=")
				.concat(domain)
				.concat("&accept=")
				.concat(accept ? "true" : "false");
		new HttpRequest(this, null, requestUrl, 1010, 102).send();
	}

	public final void fetchBuddyWithBot(Displayable pendingScreen, int startIndex,
			int endIndex) {
		// Kept so the error branch for code 32 can check whether the request came from the roster
		// screen; it must be set before that reply arrives.
		this.pendingDisplay = pendingScreen;
		String userName = midlet.userLocation.userName;
		requestUrl = new StringBuffer()
				.append(
						midlet.gridServletUrl
								.concat("buddyAdvanced?type=getBuddyWithBot&pk_sUserName=")
								.concat(userName)
								.concat("&startIndex="))
				.append(startIndex).append("&endIndex=").append(endIndex)
				.toString();
		// The roster screen is passed as parent whatever pendingScreen is, and showProgress is
		// turned off.
		HttpRequest httpRequest;
		(httpRequest = new HttpRequest(this,
				midlet.loginManager.rosterScreen, requestUrl, 32,
				102)).showProgress = false;
		httpRequest.send();
	}

	public final void searchFriends(Displayable parent, int startIndex, int endIndex) {
		String userName = midlet.userLocation.userName;
		// The search text is percent-encoded below because it is free user input.
		String searchText = midlet.getContactList().roster.flow.searchText;

		requestUrl = new StringBuffer()
				.append(
						midlet.gridServletUrl
								.concat("myBuddy?type=freeSearch&pk_sUserName=")
								.concat(userName)
								.concat("&searchString=")
								.concat(encodeParam(searchText))
								.concat("&startIndex="))
				.append(startIndex).append("&endIndex=").append(endIndex)
				.toString();
		// Code 4006 sends the reply to handleAddFriendResponse unless callbackType is 1002.
		HttpRequest httpRequest = new HttpRequest(this, parent, requestUrl, 4006,
				102);
		WaitScreen.showWithCallback(
				"Searching GRID for ".concat("Friend".toLowerCase()).concat(
						"s"), httpRequest);
		httpRequest.send();
	}

	/**
	 * Percent-encodes each character except ASCII letters, digits, "-", "_", ".", "*" and any
	 * character at or above 128, which pass through unchanged.
	 */
	private static String encodeParam(String s) {
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*' || c >= 128) {
				sb.append(c);
			} else {
				// Only characters below 128 reach here, so c >> 4 is at most 7 and both hex
				// lookups stay in range; a space (32) gives 32 >> 4 = 2 and 32 & 15 = 0, so "a b"
				// becomes "a%20b".
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
			}
		}
		return sb.toString();
	}

	public final void fetchGridUsers(int startIndex, int endIndex, String groupName, Displayable parentScreen) {
		String userName = midlet.userLocation.userName;

		// groupName is sent as the type parameter; the reply (code 1011) is loaded into the
		// roster.
		requestUrl = midlet.gridServletUrl
				.concat("getGridUsers?pk_sUserName=").concat(userName).concat("&startIndex=")
				.concat(Integer.toString(startIndex)).concat("&endIndex=").concat(Integer.toString(endIndex)).concat("&type=")
				.concat(groupName);
		HttpRequest httpRequest = new HttpRequest(this, parentScreen, requestUrl,
				1011, 102);
		WaitScreen.showWithCallback(
				"Fetching online GRID users...", httpRequest);
		httpRequest.send();
	}

	public final void onResponse(Displayable parentScreen, byte[] response, int actionType,
			int callbackType) {
		// Decoded with the platform default charset.
		String responseText = new String(response);
		// Only the "ERROR" prefix counts as an error here; the 4007 branch checks the shorter
		// "ERR".
		boolean errorFlag = responseText.startsWith("ERROR");
		String[] parts;

		// Checked before any action code, and both paths return early, so a ForceQuit reply is
		// never forwarded to the contact list.
		if ((parts = StringUtil.split(responseText, "|"))[0]
				.equalsIgnoreCase("ForceQuit")) {
			if (parts.length > 1) {
				midlet.showError(parts[1]);
				return;
			}

			midlet.showError("User ".concat(midlet.userLocation.displayName)
					.concat(" logged on to Grid from another platform! ")
					.concat("Aborting application..."));
			return;
		}

		if (actionType == 4006) {
			// For callbackType 1002 the flow offsets move by 20 (added in mode 1, subtracted in
			// mode 2) and the parent screen is shown again; no reply data is parsed.
			if (callbackType == 1002) {
				if (roster.flow.mode == 1) {
					roster.flow.offsetX += 20;
					roster.flow.offsetY += 20;
				} else if (roster.flow.mode == 2) {
					roster.flow.offsetX -= 20;
					roster.flow.offsetY -= 20;
				}
				midlet.getDisplay().setCurrent(parentScreen);
			} else {
				handleAddFriendResponse(errorFlag, parts);
			}
		} else if (actionType == 32) {
			if (!midlet.navigator.visited) {
				midlet.navigator.visited = true;
			}
			if (errorFlag) {
				// The error alert is shown only for requests made from the roster screen;
				// pendingDisplay comes from fetchBuddyWithBot.
				if (pendingDisplay.equals(midlet.loginManager.rosterScreen)) {
					AlertScreen
							.showDialog(
									roster.flow, "Error",
									"There is a problem locating your friend right now. Please try again later.",
									32, 4);
				}
			} else {
				handleFriendSearchResults(parts);
			}
		} else if (actionType == 4007) {
			if (!responseText.startsWith("ERR")) {
				// parts[0] holds the alert count, and each alert takes four following fields.
				final int total = Integer.parseInt(parts[0]);

				if (total > 0) {
					String notification = new StringBuffer().append(
							"NOTIFICATION|")
							.append(parts[0]).toString();

					// each pending alert occupies four fields of the response
					for (int i = 0; i < total; i++) {
						// Uses fields 1, 2 and 4 of each group and skips field 3; with total 2,
						// alert 0 reads parts[1], parts[2], parts[4] and alert 1 reads parts[5],
						// parts[6], parts[8], giving
						// "NOTIFICATION|2|7|p1|0||p2||p4|7|p5|0||p6||p8".
						notification = new StringBuffer()
								.append(notification)
								.append("|7|")
								.append(
										parts[1 + i * 4])
								.append("|0||")
								.append(
										parts[2 + i
											* 4])
								.append("||")
								.append(
										parts[4 + i
											* 4])
								.toString();
					}

					// Created on first use so the notification views exist before they are called.
					if (midlet.getContactList().notifications == null) {
						midlet.getContactList().notifications = new NotificationManager(
								midlet);
					}

					midlet.getContactList().notifications.views
							.handleNotification(notification, midlet.getDisplay().getCurrent());
				}
			}
		} else if (actionType == 1011) {
			if (callbackType == 1002) {
				GridMidlet.display.setCurrent(parentScreen);
			} else {
				if (errorFlag) {
					AlertScreen
							.showAlert("There was a problem fetching online users. Please try again later.",
									((BaseCanvas) midlet
											.loginManager.getCurrentView()).previousDisplay,
									4);
				} else {
					roster.loadBuddies(parts);
				}
			}
		} else if (actionType == 1010) {
			if (!errorFlag) {
				// Contact list state 1 leads to accept handling and state 2 to deny handling.
				if (midlet.getContactList().state == 1) {
					// The accepted contact is added with flag 12 only if name@domain is not
					// already in the roster, so a repeated reply adds no duplicate.
					if (roster
							.indexOfJid(
									subscribeName.concat("@").concat(
											subscribeDomain), 0) == -1) {
						roster.items
								.addElement(new ListItem(
										subscribeName,
										subscribeNick, subscribeDomain,
										"",
										midlet.loginManager.rosterScreen
												.getSelectedRow(), 12));
						midlet.loginManager.rosterScreen.resetScroll();
						midlet.loginManager.rosterScreen.lastRow = roster.items.size() - 1;
					}
					midlet.getContactList().refresh();
					midlet.getContactList().notifications.onRejected(
							"Accept", "Successfully accepted.");
				} else {
					if (midlet.getContactList().state == 2) {
						midlet.getContactList().notifications.onRejected(
								"Deny", "Successfully denied.");
					}
				}
				// Reset so a later 1010 reply does not reuse this accept or deny state.
				midlet.getContactList().state = -1;
			} else {
				// Error replies carry their message after "~", so errParts[1] is the text shown to
				// the user; without it a generic text is shown.
				String[] errParts  = StringUtil.split(responseText, "~");
				String errMessage = errParts.length > 1 ? errParts[1]
						: "Could not complete your request. Please try again later.";
				if (midlet.getContactList().state == 1) {
					midlet.getContactList().notifications.onRejected(
							"Error", errMessage);
				} else {
					if (midlet.getContactList().state == 2) {
						midlet.getContactList().notifications.onRejected(
								"Error", errMessage);
					}
				}
				midlet.getContactList().state = -1;
			}
		} else {
			if (actionType == 17) {
				handleAddBuddiesResponse(responseText);
			} else if (actionType == 18) {
				handleRemoveBuddiesResponse(responseText);
			} else {
				if (actionType == 8) {
					handleRemoveBuddyResponse(responseText);
				} else if (actionType == 1013) {
					if (errorFlag) {
						// As in the 1010 branch, the message after "~" is shown if present,
						// otherwise a generic text.
						String[] errParts = StringUtil.split(responseText, "~");
						if (errParts.length > 1) {
							AlertScreen.showAlert(errParts[1], parentScreen, 4);
						} else {
							AlertScreen
									.showAlert(
											"Could not set status. Please try again later.",
											parentScreen, 4);
						}
					} else {
						midlet.userLocation.setStatus(statusText);
						AlertScreen
								.showAlert(
										"Successfully set your new status",
										parentScreen, 6);
					}
				}
			}
		}

		// Runs after every branch, so the contact list sees each non-ForceQuit reply after this
		// class has handled it.
		midlet.getContactList().onResponse(responseText);
	}

	/**
	 * Handles the reply to removeBuddy: on "OK" it removes the entry, repairs the roster screen's
	 * rows and scroll, then picks which view to refresh or which alert to show.
	 */
	private void handleRemoveBuddyResponse(String responseText) {
		int sLine = 0;
		String displayName = roster.getDisplayName(removeJid);

		if (responseText.startsWith("OK")) {
			int index;
			if ((index = roster.indexOfJid(removeJid, 0)) != -1) {

				int flags = ((ListItem) roster.items.elementAt(index)).flags;

				// The row height is read before removal so the scroll can be moved back by exactly
				// that amount.
				sLine = RosterScreen.rowHeight((ListItem) roster.items
						.elementAt(index));

				roster.items.removeElementAt(index);
				midlet.loginManager.rosterScreen.lastRow = roster.items.size() - 1;
					// If the selection now points past the end, it moves to the last row and is
					// collapsed; otherwise the view scrolls by the removed row's height.
					if (midlet.loginManager.rosterScreen.selectedRow >= roster.items.size()) {
						midlet.loginManager.rosterScreen.selectedRow = roster.items.size() - 1;
						midlet.loginManager.rosterScreen.collapseSelected();
						midlet.loginManager.rosterScreen.adjustScroll(true, 0);
					} else {
						midlet.loginManager.rosterScreen.adjustScroll(false, sLine);
					}
				if (midlet.getContactList().pendingUpdate) {
					roster.refreshView();
				} else {
					// Flag 15 is the flag handleAddBuddiesResponse gives to pending add requests,
					// so removing such an entry is reported as the other user denying the request.
					if (flags == 15) {
						AlertScreen.showMessage("Alert", StringUtil.split(
								displayName, "@")[0]
								.concat(" has denied your friend request."),
								null, 6);
					} else if (midlet.getDisplay().getCurrent() == midlet.getMenu().buddies.selectedBuddy
							&& midlet.getMenu().buddies.items.getItemName(
									midlet.getMenu().buddies.selectedIndex)
							.equalsIgnoreCase(removeJid)) {
						roster.refreshView();
					} else {
						if (midlet.getDisplay().getCurrent() == midlet.loginManager.rosterScreen) {
							roster.refreshView();
						}
					}
				}
				midlet.getMenu().buddies.removeJid(removeJid);
			} else {
				// The jid is not in the roster, so only the visible roster or wait screen is
				// refreshed.
				if (midlet.getDisplay().getCurrent() == midlet.loginManager.rosterScreen
						|| midlet.getDisplay().getCurrent() == WaitScreen
								.instance) {
					roster.refreshView();
				}
			}
		} else {
			AlertScreen
					.showAlert(
							"We could not remove this friend right away. Please try again later.",
							midlet.loginManager.getRosterView(),
							4);
		}
		removeJid = "";
	}

	/**
	 * Expects a reply "...~f0|f1|..." with one flag per removeIds entry; "1" means removed, "0"
	 * means failed, and any other value is ignored.
	 */
	private void handleRemoveBuddiesResponse(String responseText) {
		String[] parts = StringUtil.split(responseText, "~");

		String statusStr;
		String removedStr = statusStr = "";
		boolean okFlag = false;
		boolean errorFlag = false;

		// parts[1] must exist, and indices needs at least as many fields as removeIds.
		String[] indices = StringUtil.split(parts[1], "|");

		for (int i = 0; i < removeIds.length; i++) {
			if (indices[i].trim().equals("1")) {
				int index;
				if ((index = roster.indexOfJid(removeIds[i], 1)) != -1) {
					roster.items.removeElementAt(index);
				}
				// Names are joined with a leading comma that substring(1) removes later, e.g.
				// names A and B with flags "1|0" give "Successfully removed A and  failed to
				// remove B" with title "Alert".
				removedStr = removedStr.concat(",").concat(removeNames[i]);
				okFlag = true;
			} else {
				if (indices[i].trim().equals("0")) {
					statusStr = statusStr.concat(",").concat(removeNames[i]);
					errorFlag = true;
				}
			}
		}

		// Keeps lastRow inside the shortened list and moves the selection back to firstRow.
		if (midlet.loginManager.rosterScreen.lastRow >= roster.items.size()) {
			midlet.loginManager.rosterScreen.lastRow = roster.items.size() - 1;
			midlet.loginManager.rosterScreen.selectedRow = midlet.loginManager.rosterScreen.firstRow;
			midlet.loginManager.reload();
		}

		String title;
		if (okFlag && errorFlag) {
			statusStr = "Successfully removed ".concat(removedStr.substring(1))
					.concat(" and ")
					.concat(" failed to remove ")
					.concat(statusStr.substring(1));
			title = "Alert";
		} else if (!okFlag && errorFlag) {
			statusStr = " failed to remove ".concat(statusStr.substring(1));
			title = "Error";
		} else if (okFlag && !errorFlag) {
			statusStr = "Successfully removed ".concat(removedStr.substring(1));
			title = "Success";
		} else {
			// Reached when no flag was "1" or "0", including an empty removeIds.
			statusStr = "Failed to remove your selected friends";
			title = "Error";
		}

		if (midlet.loginManager.rosterScreen.lastRow > roster.items
				.size() - 1) {
			midlet.loginManager.rosterScreen.lastRow = roster.items.size() - 1;
		}

		// The selection must not point past lastRow after removals.
		if (midlet.loginManager.rosterScreen.selectedRow > midlet.loginManager.rosterScreen.lastRow) {
			midlet.loginManager.rosterScreen.selectedRow = midlet.loginManager.rosterScreen.firstRow;
		}

		midlet.loginManager.rosterScreen.resetScroll();
		midlet.getContactList().refresh();
		midlet.loginManager.reload();

		AlertScreen.showMessage(title, statusStr,
				midlet.loginManager.screen.getScreen(), 6);
	}

	/**
	 * Same flag format as the remove reply; each buddy flagged "1" is added with flag 15 until the
	 * other user answers.
	 */
	private void handleAddBuddiesResponse(String responseText) {
		String[] parts = StringUtil.split(responseText, "~");

		String statusStr;
		String addedStr = statusStr = "";
		String title = "Alert";
		boolean okFlag = false;
		boolean errorFlag = false;

		// parts[1] must exist, and indices needs at least as many fields as buddyIds.
		String[] indices = StringUtil.split(parts[1], "|");

		for (int i = 0; i < buddyIds.length; i++) {
			if (indices[i].trim().equals("1")) {
				roster.items
						.addElement(new ListItem(
								buddyIds[i],
								buddyNames[i], domain,
								"",
								midlet.loginManager.rosterScreen
										.getSelectedRow(), 15));
				addedStr = addedStr.concat(",").concat(buddyNames[i]);
				okFlag = true;
			} else {
				if (indices[i].trim().equals("0")) {
					statusStr = statusStr.concat(",").concat(buddyNames[i]);
					errorFlag = true;
				}
			}
		}

		// If no flag was "1" or "0", statusStr stays "" and the title stays "Alert".
		if (okFlag && errorFlag) {
			statusStr = "Successfully sent add request to ".concat(
					addedStr.substring(1)).concat(" and").concat(
					" failed to add ").concat(statusStr.substring(1));
			title = "Alert";
		} else if (!okFlag && errorFlag) {
			statusStr = "Failed to add ".concat(statusStr.substring(1));
			title = "Error";
		} else if (okFlag && !errorFlag) {
			statusStr = "Successfully sent add request to ".concat(addedStr
					.substring(1));
			title = "Success";
		}

		midlet.loginManager.reload();
		midlet.loginManager.rosterScreen.resetScroll();
		midlet.loginManager.rosterScreen.lastRow = roster.items.size() - 1;
		midlet.getContactList().refresh();

		if (notifyOnAdd) {
			AlertScreen.showMessage(title, statusStr,
					roster.owner.parentScreen, 6);
		}

		if (callback != null) {
			callback.onResult(callbackCode, 0);
		}

		midlet.loginManager.reload();
	}

	/**
	 * parts[0] is the result count, and a last field of "1" means the roster is cleared and marked
	 * loaded before the results are added.
	 */
	private void handleFriendSearchResults(String[] parts) {
		roster.items.size();
		int total = Integer.parseInt(parts[0]);

		if (parts[parts.length - 1].trim().equals("1")) {
			if (roster.items.size() > 0) {
				roster.items.removeAllElements();
			}
			midlet.loginManager.setRosterLoaded(true);
		} else {
			midlet.loginManager.setRosterLoaded(false);
		}

		if (total > 0) {
			midlet.networkManager.loadBuddies(parts);
			midlet.navigator.clear();
			// Spans the loaded items from firstRow, e.g. firstRow 0 with 5 items gives lastRow 4.
			midlet.loginManager.rosterScreen.lastRow = midlet.loginManager.rosterScreen.firstRow
					+ roster.items.size() - 1;
			midlet.getContactList().refresh();
			midlet.loginManager.getRosterView().resetScroll();
		}

		// Repaints the login manager's roster screen when it is not the same object as the
		// owner's.
		if (!((Object) roster.owner.rosterScreen)
				.equals(midlet.loginManager.rosterScreen)) {
			midlet.loginManager.rosterScreen.repaint();
		}

		if (!midlet.buddiesLoaded) {
			midlet.buddiesLoaded = true;
		}

		if (!midlet.navigator.visited) {
			midlet.navigator.visited = true;
		}
		ensureBuddyPanel();
	}

	/**
	 * Creates the ChatPoller only once, with error display off; later calls keep the existing one.
	 */
	private void ensureBuddyPanel() {
		if (midlet.loginTask == null) {
			midlet.loginTask = new ChatPoller(roster.owner, null, -1);
			midlet.loginTask.showErrors = false;
		}
	}

	/**
	 * On success, parts[1] "user" means a list of matches; otherwise parts[2] is a single user id.
	 * On error, "cellNumber" or an unknown name opens the dispatcher screen. Paths that show the
	 * form return early; the others fall through and clear the input box at the end.
	 */
	private void handleAddFriendResponse(boolean errorFlag, String[] parts) {
		if (!errorFlag) {
			if (parts[1].equalsIgnoreCase("user")) {
				roster.flow.getInputForm().clear();
				// Whether each label is added as a label or as text depends on offsetX being 0 and
				// on the last field being "0".
				if (roster.flow.offsetX == 0) {
					roster.flow.form.addLabel(roster.flow.secondLabel);
				} else {
					roster.flow.form.addText(roster.flow.secondLabel);
				}

				if (parts[parts.length - 1].equals("0")) {
					roster.flow.form.addLabel(roster.flow.firstLabel);
				} else {
					roster.flow.form.addText(roster.flow.firstLabel);
				}
				addBuddyRows(parts);
				return;
			} else if (parts[2]
					.equalsIgnoreCase(midlet.userLocation.userName)) {
				AlertScreen
						.showMessage("Alert",
								"Oops, you cannot add yourself as friend. Try adding someone else, it's fun talking to yourself anyway",
								roster.flow.getScreen(), 6);
			} else {
				// Only a user not already in the roster is offered on the form; otherwise the name
				// and the typed text are shown as an existing friend.
				if (roster.indexOfJid(parts[2],
						1) == -1) {
					roster.flow.getInputForm().clear();
					roster.flow.form.addContact(null, parts[parts.length - 1],
							parts[2], false);
					roster.flow.form.addLabel(roster.flow.firstLabel);
					roster.flow.form.addLabel(roster.flow.secondLabel);
					midlet.getDisplay().setCurrent(roster.flow.form);
					return;
				} else {
					AlertScreen
							.showMessage("Alert",
									parts[parts.length - 1].concat(" (")
											.concat(
													((InputBox) roster.flow.input).text)
											.concat(")").concat(
													" is already in your friend list"),
									roster.flow.getScreen(), 6);
				}
			}
		} else {
			if (parts[1].equalsIgnoreCase("cellNumber")) {
				midlet.getDisplay().setCurrent(
						midlet.dispatcher.create(roster.flow.getScreen(),
								true));
				midlet.dispatcher.inputView.setText(roster.flow.searchText);
			} else {
				int index;
				// A match with flag 15 is an add request still pending; any other match is already
				// a friend.
				if ((index = roster.indexOfJid(
						roster.flow.searchText, 2)) != -1) {
					ListItem item;
					if ((item = (ListItem) roster.items
							.elementAt(index)).flags == 15) {
						AlertScreen
								.showMessage("Warning",
										"You sent an add request to ".concat(
												item.label).concat(
												", it is pending now."),
										roster.flow.getScreen(), 4);
					} else {
						AlertScreen
								.showMessage("Alert",
										roster.flow.searchText.concat(
												" is already a friend of yours.")
												,
										roster.flow.getScreen(), 6);
					}
				} else {
					if (roster.flow.searchText
							.equalsIgnoreCase(midlet.userLocation.displayName)) {
						AlertScreen
								.showMessage("Alert",
										"Oops, you cannot add yourself as friend. Try adding someone else, it's fun talking to yourself anyway",
										roster.flow.getScreen(), 6);
					} else {
						midlet.getDisplay().setCurrent(
								midlet.dispatcher.create(roster
										.flow.getScreen(), true));
						midlet.dispatcher.inputView.setText("");
					}
				}
			}
		}
		roster.flow.input.setText("");
	}

	/**
	 * parts[2] holds the match count, followed by pairs at 2i+1 (user name) and 2i+2 (display
	 * name); with 2 matches it reads parts[3], parts[4], parts[5] and parts[6].
	 */
	private void addBuddyRows(String[] parts) {
		roster.flow.getInputForm();

		int total;
		if ((total = Integer.parseInt(parts[2])) <= 0) {
			AlertScreen.showMessage("Alert", "No friends found.",
					roster.flow.getScreen(), 4);
		} else {
			for (int i = 1; i <= total; i++) {
				String displayName;
				// The current user is left out of the list, but the form is still shown even if
				// that was the only match.
				if (!(displayName = parts[2 * i + 1])
						.equalsIgnoreCase(midlet.userLocation.userName)) {
					roster.flow.form.addContact(null,
							parts[2 * i + 2], displayName,
							false);
				}
			}
			midlet.getDisplay().setCurrent(roster.flow.form);
		}
	}
}
