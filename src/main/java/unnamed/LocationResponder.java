package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Location information handler
 */
public final class LocationResponder implements ResponseListener {

	private Displayable displayable;

	/**
	 * Create a new instance
	 * 
	 * @param gridController_
	 *            Main MIDlet interface
	 */
	public LocationResponder(GridController gridController_) {
		gridController = gridController_;
	}

	/**
	 * Download location information for current user
	 * 
	 * @param displayStatus
	 *            Display STATUS message or not
	 * @param action
	 *            Action type
	 * @param display_
	 *            Displayable screen
	 */
	public final void requestLocation(boolean displayStatus, int action,
			Displayable display_) {
		displayable = display_;
		// The user name is appended to the query as given.
		String url = gridController.servletUrl + "locateMe?pk_sUserName="
				+ gridController.locationSettings.username;
		NetworkTask task = new NetworkTask(this, display_, url, action,
				102);
		task.submit();
		if (displayStatus) {
			StatusBar.showWait("Downloading approximate position");
		}
	}
	private GridController gridController;

	/**
	 * Handle location information
	 * 
	 * @param display_
	 *            Displayable screen
	 * @param responseData
	 *            Response data content
	 * @param action
	 *            Action type
	 */
	public final void onResponse(Displayable display_, byte[] responseData,
			int action, int lineNumber, Object formReference) {
		String response = new String(responseData);
		if (response.startsWith("ERROR")) {
			// The alert shows the text after the first '|', and nothing else is updated.
			String error = TextUtil.split(response, "|")[1];
			AlertBox.showWithTitle("Error", error, display_, 4);
			return;
		}
		if (action == 1004) {
			// Field 0 is latitude, 1 is longitude and 3 is the key passed to findSession.
			// parseDouble throws on non-numeric text.
			String parts[] = TextUtil.split(response, "|");
			gridController.locationSettings.latitude = Double.parseDouble(parts[0]);
			gridController.locationSettings.longitude = Double.parseDouble(parts[1]);
			gridController.setSessionId(gridController.chatManager.parseStatus(parts[3]));
		}
		// The "SUCCESS" prefix sticks to field 0, and handleResponse strips those 7 characters
		// back off. This passes the screen stored by requestLocation, not display_.
		handleResponse(displayable, "SUCCESS" + response, action);
	}

	/**
	 * Handle location response
	 * 
	 * @param displayable
	 *            Displayable screen
	 * @param response
	 *            Response data
	 * @param action
	 *            Action type
	 */
	private void handleResponse(Displayable displayable, String response,
			int action) {
		String locationDetails = null;
		String parts[] = TextUtil.split(response, "|");
		int result = 1;
		// Field 2 equal to "NO", ignoring case, gives result 0; anything else gives 1.
		if (parts[2].equalsIgnoreCase("NO")) {
			result = 0;
		} else {
			result = 1;
		}
		if (action == 1004) {
			// For 1004, a NO result marks an update as awaited and shows it; otherwise the chat screen
			// opens. Actions other than 1004 and 1005 do nothing.
			if (result == 0) {
				String lastUpdate;
				gridController.getSettingsView().awaitingUpdate = true;
				locationDetails = parts[1];
				lastUpdate = parts[0];
				lastUpdate = lastUpdate.substring(7);
				String accuracy = parts[3];
				gridController.getSettingsView().showLocation(lastUpdate, locationDetails, accuracy, 0, true, displayable);
			} else {
				gridController.getChatScreen().showMapFor((Displayable) null);
			}
		} else {
			if (action == 1005) {
				String accuracy = parts[3];
				locationDetails = parts[1];
				String lastUpdate = parts[0];
				lastUpdate = lastUpdate.substring(7);
				gridController.getSettingsView().showLocation(lastUpdate, locationDetails, accuracy, result, true, displayable);
			}
		}
	}
}
