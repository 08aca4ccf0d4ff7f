/*
 * Builds and drives four lazily created screens: the news list, the requests list, a details form
 * and a checklist of alert types. Each getter creates its screen and buttons only while the field
 * is null, so setting a field to null makes the next call rebuild it. showScreen routes a command
 * first by which screen sent it and then by button identity. handleNotification merges incoming
 * pipe-separated messages into the model and refreshes or prompts. The per-type alert choices are
 * stored in memoryCache under "Selective alerts" as a string such as "1|0|1".
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class NotificationsController implements ScreenHost, DisplayCallback {
    /**
     * Holds the lists, counts and current selection that every screen handler reads and changes.
     */
    private RequestManager model;
    private GridController app;
   /*
	* 10010 - confirm news and requests dialog
	* 10012 - delete single item confirmation
	* 10013 - clear all confirmation
	*/
    public String acceptLabel = "Accept";
    public String rejectLabel = "Reject";
    /**
     * The screen that was showing when the new-items prompt with code 10010 was raised.
     */
    public Displayable pendingDisplay;
    /**
	 * Alert box confirm pending command code
	 */
    public static short pendingCommand = -1;
    public static short lastCode = -1;

    //Newsfeed menu
	public OptionList newsScreen = null;
	private TextButton 	viewCommand, clearCommand, clearAllCommand, requestsCommand, 
			   	alertSettingsCommand, optionsCommand;

	//Request menu
	public OptionList requestsScreen = null;
	private TextButton requestViewCommand, requestClearCommand, requestClearAllCommand,
			   	requestAlertSettingsCommand;
	private static TextButton requestOptionsCommand;

	//Details screen
	public Form2 detailsScreen;
	private TextButton okCommand, replyCommand, groupDetailsCommand, viewDetailsCommand,
			viewProfileCommand, viewOnMapCommand;

	//Selective alerts screen
	private OptionList selectiveScreen;
	private TextButton saveCommand, selectAllCommand, selectNoneCommand;

    public NotificationsController(RequestManager model, GridController app) {
        this.model = model;
        this.app = app;
    }
	
	/**
	 * Rebuilds the details commands from scratch for each item type. Example: type 6 from another
	 * user gets back, home, Ok, group details, view profile and view on map. Type 23 swaps Ok for
	 * view details.
	 */
	private void addDetailCommands(int code){
		// The getter also creates the button fields used below, so it must run before any
		// addCommand.
		getDetailsScreen().clearCommands();
		detailsScreen.addCommand(SharedCommands.backButton);
		detailsScreen.addCommand(GridController.homeCommand);
		detailsScreen.addCommand(okCommand);
		
		if(code == 8 || code == 11)
			detailsScreen.addCommand(replyCommand);
		
		if(code == 5004 ||
			code == 0 ||
			code == 2 ||
			code == 6 ||
			code == 7)
			detailsScreen.addCommand(groupDetailsCommand);
		
		if(code == 23){
			detailsScreen.removeCommand(okCommand);
			detailsScreen.addCommand(viewDetailsCommand);
		}
		// Profile and map are added only when the item's user differs, ignoring case, from the
		// local username, and the code is not 111 or 112.
		if(!model.userName.equalsIgnoreCase(app.locationSettings.username) && code != 111
				&& code != 112){
			detailsScreen.addCommand(viewProfileCommand);
			detailsScreen.addCommand(viewOnMapCommand);
		}
	}
	
	/**
	 * The buttons are created again whenever the screen is rebuilt, and showScreen compares
	 * against these exact objects.
	 */
	public final OptionList getNewsScreen(){
		if(newsScreen == null){
			newsScreen = new OptionList();
			newsScreen.setTitle("News feed");
			// Item spacing is half the width of "a" in the label font.
			newsScreen.spacing = Fonts.labelFont.stringWidth("a")/2;
			viewCommand = new TextButton("View", 2, 10); 
			clearCommand = new TextButton("Clear", 8, 13); 
			clearAllCommand = new TextButton("Clear all", 8, 14); 
			requestsCommand = new TextButton("Requests", 8, 12);
			alertSettingsCommand = new TextButton("Alert settings", 8, 16);
			optionsCommand = new TextButton("News & request options", 8, 17);
			newsScreen.addCommand(GridController.homeCommand);
			newsScreen.addCommand(SharedCommands.backButton);
			newsScreen.addCommand(viewCommand);
			newsScreen.addCommand(clearCommand);
			newsScreen.addCommand(clearAllCommand);
			newsScreen.addCommand(requestsCommand);
			newsScreen.addCommand(alertSettingsCommand);
			newsScreen.addCommand(optionsCommand);
			// Registered as both ScreenHost and DisplayCallback, so command and display events for
			// this screen come back to this controller.
			newsScreen.setListener((ScreenHost)this);
			newsScreen.listener = this;
		}
		return newsScreen;
	}
	
	public final OptionList getRequestsScreen(){
		if(requestsScreen == null){
			requestsScreen = new OptionList();
			requestsScreen.setTitle("Requests");
			requestsScreen.spacing = Fonts.labelFont.stringWidth("a")/2;
			requestViewCommand = new TextButton("View", 2, 10);
			requestClearCommand = new TextButton("Clear", 8, 13);
			requestClearAllCommand= new TextButton("Clear all", 8, 14);
			requestAlertSettingsCommand = new TextButton("Alert settings", 8, 16);
			requestOptionsCommand = new TextButton("News & request options", 8, 17);
			requestsScreen.addCommand(requestViewCommand);
			requestsScreen.addCommand(GridController.homeCommand);
			requestsScreen.addCommand(SharedCommands.backButton);
			requestsScreen.addCommand(requestClearAllCommand);
			requestsScreen.addCommand(requestClearCommand);
			requestsScreen.addCommand(requestAlertSettingsCommand);
			requestsScreen.addCommand(requestOptionsCommand);
			requestsScreen.setListener((ScreenHost)this);
			requestsScreen.listener = this;
		}
		return requestsScreen;
	}
	
	public final Form2 getDetailsScreen(){
		if(detailsScreen == null){
			detailsScreen = new Form2();
			detailsScreen.setTitle("Details");
			okCommand = new TextButton("Ok", 2, 11);
			replyCommand = new TextButton("Reply", 8, 13);
			groupDetailsCommand = new TextButton("Group details", 8, 10);
			viewProfileCommand = new TextButton("View profile", 8, 12);
			viewOnMapCommand = new TextButton("View friend on map", 8, 11);
			viewDetailsCommand = new TextButton("View details", 2, 14);
			detailsScreen.addCommand(SharedCommands.backButton);
			detailsScreen.addCommand(GridController.homeCommand);
			detailsScreen.setListener((ScreenHost)this);
			detailsScreen.listener = this;
		}
		return detailsScreen;
	}
	
	/**
	 * Built like the other screens, but without a title-specific layout. It is created and fed
	 * only through showSelectiveAlerts.
	 */
	private OptionList getSelectiveScreen(){
		if(selectiveScreen == null){
			selectiveScreen = new OptionList();
			selectiveScreen.setTitle("News & request options");
			selectiveScreen.selectionMode = 1;
			saveCommand = new TextButton("Save", 2, 10);
			selectAllCommand = new TextButton("Select all", 8, 11);
			selectNoneCommand = new TextButton("Select none", 8, 12);
			selectiveScreen.addCommand(saveCommand);
			selectiveScreen.addCommand(selectAllCommand);
			selectiveScreen.addCommand(selectNoneCommand);
			selectiveScreen.addCommand(SharedCommands.backButton);
			selectiveScreen.addCommand(GridController.homeCommand);
			selectiveScreen.setListener((ScreenHost)this);
			selectiveScreen.listener = this;
		}
		return selectiveScreen;
	}
	
	/**
	 * Packs the check states into one string, with the last flag written without a trailing
	 * separator. Example: true, false, true becomes "1|0|1". The list needs at least one entry,
	 * because the last flag is read directly.
	 */
	private void saveSelectiveAlerts(){
		boolean[] flags = new boolean[selectiveScreen.size()];
		selectiveScreen.fillSelection(flags);
		String s = "";
		
		for(int i=0; i<flags.length-1; i++){
			s += (flags[i]) ? "1|" : "0|";
		}
		s += (flags[flags.length-1]) ? "1" : "0";
		if(s.equals("")){
			GridController.memoryCache.save("none", "Selective alerts");
		}else{
			GridController.memoryCache.save(s, "Selective alerts");
		}
	}
	
	/**
	 * Rebuilds the checklist with one entry per type label. With no stored value every box stays
	 * unchecked. With a stored value, any label past its end is checked. Example: stored "1|0" and
	 * four labels gives true, false, true, true.
	 */
	private void loadSelectiveAlerts(){
		selectiveScreen.clear();
		String stored = GridController.memoryCache.load("Selective alerts");
		boolean[] selected = new boolean[RequestManager.typeLabels.length];
		String[] storedVals = TextUtil.split(stored, "|");
		
        for (int i = 0; i < RequestManager.typeLabels.length; i++) {
            selectiveScreen.addText(RequestManager.typeLabels[i], null);
            
            if (stored != null) {
            	if (i < storedVals.length) {
            		selected[i] = storedVals[i].equals("1");
            	} else {
            		selected[i] = true;
            	}
            }
        }
        selectiveScreen.setSelection(selected);
	}
	
	/**
	 * previous becomes the screen that save and back return to. The callback replaces the listener
	 * set by the getter, and loading follows so the checks match storage.
	 */
	public final void showSelectiveAlerts(Displayable previous, DisplayCallback callback){
		getSelectiveScreen();
		selectiveScreen.currentScreen = previous;
		selectiveScreen.listener = callback;
		loadSelectiveAlerts();
		ScreenManager.getInstance().show(this, selectiveScreen);
	}
	
	/**
	 * Unlike loadSelectiveAlerts, a missing value or an index past the stored list counts as off.
	 * Example: with "1|0|1", index 2 is true and index 5 is false.
	 */
	public static boolean isSelectiveAlertEnabled(int index){
		String stored = GridController.memoryCache.load("Selective alerts");
		
		if(stored == null){
			return false;
		}else{
			boolean flag;
			String[] storedVals = TextUtil.split(stored, "|");
			
			if(index < storedVals.length){
				flag = storedVals[index].equals("1");
			}else{
				flag = false;
			}
			return flag;
		}
	}
	
	/**
	 * The message is split on "|". Field 1 must parse as an int, or Integer.parseInt throws
	 * NumberFormatException, and a value of zero or less ignores the message. Field 0 picks the
	 * merge: NOTIFICATION goes to the news list and GLOBAL_NOTIFICATION goes to requests.
	 */
	public final void handleNotification(String msg, Displayable current){
		String[] params = TextUtil.split(msg, "|");
		int newItems = 0;
		
		if(Integer.parseInt(params[1]) <= 0) return;
		if(params[0].equals("NOTIFICATION")) newItems = model.addNotifications(params);
		else if(params[0].equals("GLOBAL_NOTIFICATION")) newItems = model.addRequests(params);
		
		if(newItems > 0){
			// The refresh depends on what is showing: the visible list is rebuilt in place,
			// detail, status, alert or friend-menu views get both lists rebuilt quietly, and
			// otherwise the user is asked with code 10010, but only when model.hasAlert is set.
			if(current == newsScreen){
				model.refreshScreens();
				newsScreen.repaint();
			} else if(current == requestsScreen){
				model.buildRequestScreen();
				requestsScreen.repaint();
			} else if(current == detailsScreen
					|| current == StatusBar.instance
					|| current == AlertBox.instance
					|| app.menuBuilder.inFriendMenu){
				model.buildRequestScreen();
				model.refreshScreens();
			}else if(model.hasAlert){
				pendingDisplay = current;
				AlertBox.showYesNo(this, "News or requests",
						"You have new news and requests. Do you want to view it now?",
						10010, 4);
				app.persistentStorage.alertUser("alertOption");
			}
			
			// Updates the badge count and starts blinking. refreshLists stops the blinking later.
			app.session.setNewsCount(model.getPendingCount());
			BlinkCanvas.enableBlink();
			BlinkingCursor.enable();
		}
	}

    /**
     * Commands that match no branch do nothing. Leaving a screen by back or home sets its field to
     * null so it is rebuilt on the next visit.
     */
    public final void showScreen(TextButton textButton, Displayable disp) {
    	TextButton command = textButton;
        Displayable d;
    	
		if(disp == newsScreen){
			if(command == viewCommand || command == OptionList.selectCommand){
				// View does nothing on an empty list. Each item's data is its type as a string,
				// parsed here into model.currentType.
				if(model.newsList.size() > 0){
					pendingCommand = 1001;
					model.currentType = Integer.parseInt((String)newsScreen.getItemData(newsScreen.getSelectedIndex()));
					model.handleNewsCommand(model.currentType, newsScreen.getSelectedIndex());
					addDetailCommands(model.currentType);
					return;
				}
			}else if(command == SharedCommands.backButton || command == BaseCanvas.backCommand){
				// Blinking is stopped only when the model reports nothing pending.
				if(!model.hasPending()) refreshLists();
				// currentScreen is the screen this list was opened from.
				d = ((BaseCanvas)getNewsScreen()).currentScreen;
				ScreenManager.getInstance().show(this, d);
				newsScreen = null;
				return;
			}else if(command == requestsCommand){
				model.showRequestScreen(disp);
				return;
			}else if(command == clearCommand){
				pendingCommand = 1001;
				// Only the type and the list marker are recorded here. The item is removed only
				// after the user answers the dialog with code 10012.
				model.currentType = Integer.parseInt((String)newsScreen.getItemData(newsScreen.getSelectedIndex()));
				AlertBox.showYesNo(this, "Warning", "Are you sure you want to clear the news?",
						10012, 4);
				return;
			}else if(command == clearAllCommand){
				pendingCommand = 1001;
				AlertBox.showYesNo(this, "Warning", "Are you sure you want to clear all your news?",
						10013, 4);
				return;
			}else if(command == alertSettingsCommand){
				app.persistentStorage.showAlertMenu(disp);
				return;
			}else if(command == optionsCommand){
				showSelectiveAlerts(disp, this);
				return;
			}else if(command == GridController.homeCommand){
				if(!model.hasPending()) refreshLists();
				newsScreen = null;
				app.resetHome();
				return;
			}
		}else if(disp == requestsScreen){
			// Mirrors the news branch, using 1005 and the requests list.
			if(command == requestViewCommand || command == OptionList.selectCommand){
				if(model.requestList.size() > 0){
					pendingCommand = 1005;
					model.currentType = Integer.parseInt((String)requestsScreen.getItemData(requestsScreen.getSelectedIndex()));
					model.handleRequestCommand(model.currentType, requestsScreen.getSelectedIndex());
					addDetailCommands(model.currentType);
					return;
				}
			}else if(command == requestClearAllCommand){
				pendingCommand = 1005;
				AlertBox.showYesNo(this, "Warning", "Are you sure you want to clear all your requests?",
						10013, 4);
				return;
			}else if(command == SharedCommands.backButton || command == BaseCanvas.backCommand){
				if(!model.hasPending()) refreshLists();
				d = ((BaseCanvas)getRequestsScreen()).currentScreen;
				ScreenManager.getInstance().show(this, d);
				requestsScreen = null;
				return;
			}else if(command == GridController.homeCommand){
				app.resetHome();
				if(!model.hasPending()) refreshLists();
				requestsScreen = null;
				return;
			}else if(command == requestClearCommand){
				pendingCommand = 1005;
				model.currentType = Integer.parseInt((String)requestsScreen.getItemData(requestsScreen.getSelectedIndex()));
				AlertBox.showYesNo(this, "Warning", "Are you sure you want to clear the request?",
						10012, 4);
				return;
			}else if(command == requestAlertSettingsCommand){
				app.persistentStorage.showAlertMenu(disp);
				return;
			}else if(command == requestOptionsCommand){
				// Unlike the news branch, which passes disp, this passes requestsScreen itself as
				// the screen to return to.
				showSelectiveAlerts(requestsScreen, this);
				return;
			}
		}else if(disp == detailsScreen){
			if(command == GridController.homeCommand){
				if(!model.hasPending()) refreshLists();
				app.resetHome();
				detailsScreen = null;
				return;
			}else if(command == SharedCommands.backButton || command == BaseCanvas.backCommand){
				// Back and Ok on ordinary items return to whichever list the model says is
				// current.
				d = model.getCurrentDisplayable();
				ScreenManager.getInstance().show(this, d);
				detailsScreen = null;
				return;
			}else if(command == viewOnMapCommand){
				app.getChatScreen().showFriendOnMap(model.userName, false, getDetailsScreen());
				return;
			}else if(command == viewProfileCommand){
				app.menuBuilder.openFriendProfile(model.userName, detailsScreen);
				return;
			}else if(command == okCommand){
				// Types 6 and 7 carry an accept-or-reject choice. Under model.pendingCommand 5004
				// the selected request is removed, its type count is decremented, the badge is
				// updated and the invite is answered. This reads requestsScreen's selection, so
				// that screen must still exist. Under 5005, only type 6 sends a response.
				if(model.currentType == 6
						|| model.currentType == 7){
					boolean flag = model.confirmAlert.getSelectedValue().equals(acceptLabel);
					
					if(model.pendingCommand == 5004){
						model.requestList.removeElementAt(requestsScreen.getSelectedIndex());
						model.typeCounts[model.indexOfType(model.currentType)]--;
						app.session.setNewsCount(model.getPendingCount());
						app.contactsView.actions.respondToInvite(model.groupName, flag, model.getCurrentDisplayable());
					}else if(model.pendingCommand == 5005 && model.currentType == 6){
						model.sendResponse(model.groupName, flag, 
							detailsScreen);
					}
					return;
				}else{
					d = model.getCurrentDisplayable();
					ScreenManager.getInstance().show(this, d);
					detailsScreen = null;
					return;
				}
			}else if(command == replyCommand){
				app.chatManager.openChat(model.userName, model.senderName, detailsScreen);
				return;
			}else if(command == groupDetailsCommand){
				app.contactsView.handleGroupSelect(model.groupName, disp);
				return;
			}else if(command == viewDetailsCommand){
				// Opens the store's gift details for model.blipGroup, returning to this details
				// screen.
				AppServices.getInstance().store.showGiftDetails("Fetching gift details...", model.blipGroup,
						detailsScreen, 103);
				return;
			}
		}else if(disp == selectiveScreen){
			// Saves, then shows a success alert that leads back to the screen stored by
			// showSelectiveAlerts.
			if(command == saveCommand){
				saveSelectiveAlerts();
				AlertBox.showWithTitle("Success", "Successfully set the selective alerts",
						((BaseCanvas)selectiveScreen).currentScreen, 6);
				selectiveScreen = null;
				return;
			}else if(command == selectAllCommand){
				selectiveScreen.selectAll();
				return;
			}else if(command == selectNoneCommand){
				selectiveScreen.deselectAll();
				return;
			}else if(command == SharedCommands.backButton || command == OptionList.backCommand){
				ScreenManager.getInstance().show(this, ((BaseCanvas)selectiveScreen).currentScreen);
				selectiveScreen = null;
				return;
			}else if(command == GridController.homeCommand){
				app.resetHome();
				selectiveScreen = null;
				return;
			}
		}
	}
	
	/**
	 * The description is read before the removal, because removing the item shifts the later items
	 * and the selected index would then point at a different one.
	 */
	public final void deleteNewsItem(){
		String phone = ((NewsItem)model.newsList.elementAt(newsScreen.getSelectedIndex())).description;
		model.newsList.removeElementAt(newsScreen.getSelectedIndex());
		app.session.setNewsCount(model.getPendingCount());
		app.mainScreen.showBlipDetails(phone, model.getCurrentDisplayable());
	}
	
	/**
	 * Splits item.price at "@": the first part is passed as the name, and after "@" only the text
	 * before the first space and then before the first "/" is kept. Example: "a@b/c d" gives "a"
	 * and "b".
	 */
	public final void viewRequestOnMap(){
		NewsItem item = (NewsItem)model.requestList.elementAt(requestsScreen.getSelectedIndex());
		String[] parts = TextUtil.split(item.price, "@");
		String[] coords = TextUtil.split(parts[1], " ");
		coords = TextUtil.split(coords[0], "/");
		app.chatManager.canvas.showFriendRequest(parts[0], item.note, coords[0],
				requestsScreen);
		ScreenManager.getInstance().show(this, app.chatManager.canvas.getAcceptDenyForm());	
	}
	
	/**
	 * Reuses the details form after clearing it, or creates it. A price with no comma shows one
	 * Location field holding the text before "@". Otherwise the first three comma parts fill
	 * Suburb, Town and Province with the text after "@", capitalized. A value of "unknown" blanks
	 * both its label and its value. Example: "x@north,y@unknown,z@east" shows Suburb North and
	 * Province East.
	 */
	public final void showNewsLocation(int commandCode){
		String[] latlon, parts;
		NewsItem item = (NewsItem)model.newsList.elementAt(newsScreen.getSelectedIndex());
		
		if(detailsScreen != null){
			detailsScreen.clear();
		}else{
			detailsScreen = getDetailsScreen();
		}
		
		parts = TextUtil.split(item.price, ",");
		String[] labels = {"Suburb", "Town", "Province", "Sent by", "At"};
		// The sender is looked up by item.name, falling back to item.note.
		String[] items = {"", "", "", app.chatManager.lookupNameOrDefault(
				item.name, item.note), item.formattedPrice};
		
		if(parts.length == 1){
			latlon = TextUtil.split(parts[0], "@");
			detailsScreen.addField("Location", latlon[0]);
		}else{
			for(int i=0; i<3; i++){
				int index = parts[i].indexOf("@");
				String str = parts[i].substring(index+1);
				str = TextUtil.capitalizeWords(str);		
				if(str.equalsIgnoreCase("unknown")){
					labels[i] = "";
					items[i] = "";
				}else{
					items[i] = str;
				}
			}
			detailsScreen.addTable(labels, items);
		}
		// Sets the user that the profile and map commands act on.
		model.userName = item.name;
		ScreenManager.getInstance().show(this, detailsScreen);
		// The item is removed only after the screen is shown, using the same selected index.
		model.removeItem(1001, commandCode, newsScreen.getSelectedIndex());
	}
	
	/**
	 * The type count is found by model.indexOfType, so model.currentType must already hold this
	 * request's type.
	 */
	public final void deleteRequest(){
		model.requestList.removeElementAt(requestsScreen.getSelectedIndex());
		model.typeCounts[model.indexOfType(model.currentType)]--;
		app.session.setNewsCount(model.getPendingCount());
		// The contact cache returns to the model's current list afterwards.
		app.getContactCache().state.previousScreen = model.getCurrentDisplayable();
	}
	
	/**
	 * Requests whose price has one comma part or fewer are ignored.
	 */
	public final void showRequestDetails(){
		String[] addresses;
		String suburb;
		NewsItem firstItem = (NewsItem)model.requestList.elementAt(requestsScreen.getSelectedIndex());
		addresses = TextUtil.split(firstItem.price, ",");
		
		// Only requests whose price has more than one comma part open the invitation screen. The
		// suburb comes from imageUrl before "@" when that is set, otherwise from the second part
		// before "@".
		if(addresses.length > 1){
			if(firstItem.imageUrl != null && !firstItem.imageUrl.equals("")){
				suburb = firstItem.imageUrl;
				suburb = TextUtil.split(suburb, "@")[0];
			}else{
				suburb = TextUtil.split(addresses[1], "@")[0];
			}
			app.getContactCache().showInvitation(addresses[1], suburb, firstItem.name, firstItem.note,
					requestsScreen, this);
			ScreenManager.getInstance().show(this, app.getContactCache().state.getAcceptDenyScreen());
			// The chat screen is built now and kept as the pending screen.
			app.getContactCache().state.pendingScreen = app.getContactCache().state.getChatScreen();
		}
	}

    /**
     * Forwards the width to chatManager.handleKey, then both values to model.onCommand.
     */
    public final void onSizeChanged(int w, int h) {
       	app.chatManager.handleKey(w);
       	model.onCommand(w, h);
    }
    
	 /**
	  * Static so it can be called without a controller. It undoes the blinking that
	  * handleNotification turns on.
	  */
	 public static void refreshLists() {
	        BlinkingCursor.disable();
	        BlinkCanvas.disableBlink();
	    }
	 
	 /**
	  * Drops the news screen and its buttons, so the next getNewsScreen builds fresh ones.
	  */
	 private void clearNewsScreen() {		
			viewCommand = null;
			clearCommand = null;
			clearAllCommand = null;
			requestsCommand = null;
			alertSettingsCommand = null;
			optionsCommand = null;
			newsScreen = null;
	 }
	 
	 private void clearRequestsScreen() {
			requestViewCommand = null;
			requestClearCommand = null;
			requestClearAllCommand = null;
			requestAlertSettingsCommand = null;
			requestOptionsCommand = null;
			requestsScreen = null;		
	}
	 
	 private void clearDetailsScreen() {		
			okCommand = null;
			replyCommand = null;
			groupDetailsCommand = null;
			viewProfileCommand = null;
			viewOnMapCommand = null;
			detailsScreen = null;
	 }
	 
	 private void clearSelectiveScreen() {		
			saveCommand = null;
			selectAllCommand = null;
			selectNoneCommand = null;
			selectiveScreen = null;
	 }

	/**
	 * Compares identities, so only the current instance of a screen matches. Any other displayable
	 * is ignored.
	 */
	public final void displayed(Displayable disp) {
		if (disp == newsScreen) {
			clearNewsScreen();
		} else if (disp == requestsScreen) {
			clearRequestsScreen();
		} else if (disp == detailsScreen) {
			clearDetailsScreen();
		} else if (disp == selectiveScreen) {
			clearSelectiveScreen();
		}
	}
}
