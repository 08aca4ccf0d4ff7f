/*
 * Asks the server's locateMe servlet for the user's approximate position and routes the reply by
 * processId. onResponse is the HttpRequest callback: error replies raise an alert, and success
 * replies go through handleResult to either the profile screen's location view or showResult.
 * requestLocation stores returnScreen, which both result paths later reuse. For 1004 the
 * coordinates parsed from the reply are kept on MainController and read back by showResult.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class LocationController implements ResponseHandler, FriendsEventListener {
	private MainController controller;
	
	public Displayable returnScreen;
	private ItemListScreen infoForm;
	private CommandButton okCommand;

	public LocationController(MainController controller) {
		this.controller = controller;
	}

	public final void requestLocation(boolean showWait, int processId, Displayable returnTo) {
		this.returnScreen = returnTo;
		String url = controller.servletUrl + "locateMe?pk_sUserName=" + MainController.userToken;
		new HttpRequest(this, this.controller.navigator.getScreen(), url, processId, 102).start();
		if (showWait) {
			WaitScreen.showMessage("Downloading approximate position");
		}
	}
	
	public final void onResponse(Displayable returnTo, byte[] data, int processId) {
		String string = new String(data);

		// Error replies are split on "|" and the second field is the message; 1004 alerts return
		// to the chat screen, 1005 alerts to the navigator's screen, and other ids show nothing.
		if (string.startsWith("ERROR")) {
			String[] parts = TextUtils.split(string, "|");
			this.controller.getChatScreen();
			if (processId == 1004) {
				AlertDialog.showMessage("Error", parts[1], this.controller.getChatScreen(), 4);
			} else {
				this.controller.getChatScreen();
				if (processId == 1005) {
					AlertDialog.showMessage("Error", parts[1], this.controller.navigator.getScreen(), 4);
				}
			}
		} else {
			this.controller.getChatScreen();
			if (processId == 1004) {
				String[] parts = TextUtils.split(string, "|");
				// The first field is read as longitude and the second as latitude, so the field
				// order of the reply matters.
				this.controller.longitude = Double.parseDouble(parts[0]);
				this.controller.latitude = Double.parseDouble(parts[1]);
			}

			// The "SUCCESS" prefix is seven characters, which parts[0].substring(7) strips again
			// when the first field is passed on.
			this.handleResult(this.returnScreen, "SUCCESS" + string, processId);
		}
	}

	private void handleResult(Displayable returnTo, String string, int processId) {
		// The profile branch runs only when the text contains "NO" and no "YES"; parts[2] of "NO"
		// gives isVisible 0, and any other value gives 1.
		if (string.indexOf("YES") == -1 && string.indexOf("NO") != -1) {
			int isVisible = 0;
			
			this.controller.getChatScreen();
			if (processId == 1004) {
				String[] parts = TextUtils.split(string, "|");
				if (parts[2].equalsIgnoreCase("NO")) {
					isVisible = 0;
				} else {
					isVisible = 1;
				}

				this.controller.getProfileScreen().pendingFlag = true;
				this.controller.getProfileScreen().showUserLocation(parts[1], parts[0].substring(7), parts[3], isVisible, true, returnTo);
				return;
			}
		}
		this.showResult(processId, string);
	}

	private void showResult(int processId, String string) {
		int isVisible = 0;
		this.controller.getChatScreen();
		// showAt receives latitude before longitude, the reverse of the reply's order.
		if (processId == 1004) {
			this.controller.getChatScreen().showAt(this.controller.latitude, this.controller.longitude, true, 
												   this.controller.getInboxScreen().getInboxList());
			this.controller.getDisplay().setCurrent(this.controller.getChatScreen());
		} else {
			this.controller.getChatScreen();
			if (processId == 1005) {
				String[] parts = TextUtils.split(string, "|");
				if (parts[2].equalsIgnoreCase("NO")) {
					isVisible = 0;
				} else {
					isVisible = 1;
				}

				this.controller.getProfileScreen().showUserLocation(parts[1], parts[0].substring(7), parts[3], isVisible, true, returnScreen);
			}
		}
	}

	private ItemListScreen getInfoForm() {
		if (this.infoForm == null) {
			this.infoForm = new ItemListScreen();
			this.infoForm.setTitle("Location information");
			this.okCommand = new CommandButton("Ok", 8, 0);
			this.infoForm.addCommand(this.okCommand);
			this.infoForm.setListener(this);
		}

		return this.infoForm;
	}

	public final void commandAction2(CommandButton command, Displayable displayable) {
		// The Ok path passes null because the 1004 branch of showResult never reads the string.
		if (displayable == this.getInfoForm() && command == this.okCommand) {
			this.controller.getChatScreen();
			this.showResult(1004, null);
		}
	}

	/**
	 * The alert title value is used as the navigator's screen id.
	 */
	public final void onAlert(int alertTitle, int alertMessage) {
		this.controller.navigator.showScreen(alertTitle);
	}
}
