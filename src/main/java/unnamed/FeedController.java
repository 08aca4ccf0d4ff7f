/*
 * Handles update notifications and user commands for the news feed, requests and details screens,
 * leaving model work to the NotificationManager session and screen changes to GridMidlet. The
 * three screens are built lazily by their getters, and back or home commands null the fields so
 * the next visit builds them fresh. onUpdate parses a "|" separated notification, loads it into
 * the session, then refreshes whichever list is showing or offers a choice alert, and finally
 * updates the badge and turns on blinking. onScreenChanged picks a branch by which screen and
 * which command arrived; view and clear actions record pendingAction and the session's currentType
 * before the session or a confirmation alert takes over, and onEvent hands a command id and event
 * type to the network manager and then to the session.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * <p>This class controls all actions taken on the personal news feed and on the social requests</p>
 * 
 *  
 */
public final class FeedController implements DisplayListener {

    /**
     * Reference to the current session
     */
    private NotificationManager session;

    /**
     * Reference to the application controller
     */
    private GridMidlet navigator;

    /**
     * News feed screen
     */
    public OptionList feedScreen = null;

    /**
     * Social requests screen
     */
    public OptionList requestsScreen = null;

    /**
     * Controls generalized detail screen for both news feed and social requests 
     */
    public ListScreen detailsScreen = null;

    /**
     * Commands used on the news, requests and details screens
     */
    public Command2 viewCommand = new Command2("View", 2, 10);
    public Command2 requestsCommand = new Command2("Requests", 8, 12);
    public Command2 okCommand = new Command2("Ok", 2, 11);
    public Command2 clearAllCommand = new Command2("Clear all", 8, 14);
    public Command2 clearCommand = new Command2("Clear", 8, 13);
    public Command2 viewProfileCommand = new Command2("View profile", 8, 12);
    /**
     * Set only in the onUpdate branch that offers the news-or-requests choice, where it records
     * the screen that was showing at that moment.
     */
    public Displayable pendingDisplayable;


    /**
     * Pending action code: 1001 for news, 1005 for requests
     */
    public static short pendingAction = -1;
    public static short selectionIndex = -1;

    /**
     * Only stores the references; no screen exists until one of the getters runs.
     */
    public FeedController(NotificationManager session, GridMidlet navigator) {
        this.session = session;
        this.navigator = navigator;
    }

    /**
     * Called after the session has acted on the selected row; getDetailsScreen creates the screen
     * if needed, so the field is non-null for the addCommand calls that follow. The command set is
     * rebuilt on every call, and the profile check reads session.selectedJid as it stands at call
     * time.
     */
    private void populateDetails() {
        getDetailsScreen().resetView();
        detailsScreen.addCommand(Commands.backCommandItem);
        detailsScreen.addCommand(GridMidlet.homeCommand);
        detailsScreen.addCommand(okCommand);
        
        // The profile command is added only when canViewProfile returns true for the selected
        // jid.
        if (navigator.networkManager.canViewProfile(session.selectedJid)) {
            detailsScreen.addCommand(viewProfileCommand);
        }
    }

    /**
     * @return OptionList screen listing the news feed
     */
    public final OptionList getFeedScreen() {
        // The instance is reused until a back or home command on this screen sets the field to
        // null.
        if (feedScreen == null) {
            feedScreen = new OptionList();
            feedScreen.setTitle("News feed");
            ((BaseCanvas) feedScreen).padLeft = MainCanvas.mediumFont.stringWidth("a") / 2;
            feedScreen.addCommand(GridMidlet.homeCommand);
            feedScreen.addCommand(Commands.backCommandItem);
            feedScreen.addCommand(viewCommand);
            feedScreen.addCommand(clearCommand);
            feedScreen.addCommand(clearAllCommand);
            feedScreen.addCommand(requestsCommand);
            // Registers this controller as the screen's listener; onScreenChanged tells the
            // screens apart by comparing against these fields by identity.
            feedScreen.setNavigationListener(this);
        }
        return feedScreen;

    }

    /**
     * @return OptionList screen listing the social requests
     */
    public final OptionList getRequestsScreen() {
        // Same lazy pattern as the feed screen, with no requestsCommand since this is already the
        // requests list.
        if (requestsScreen == null) {

            requestsScreen = new OptionList();
            requestsScreen.setTitle("Requests");
            ((BaseCanvas) requestsScreen).padLeft = MainCanvas.mediumFont.stringWidth("a") / 2;
            requestsScreen.addCommand(viewCommand);
            requestsScreen.addCommand(GridMidlet.homeCommand);
            requestsScreen.addCommand(Commands.backCommandItem);
            requestsScreen.addCommand(clearAllCommand);
            requestsScreen.addCommand(clearCommand);
            requestsScreen.setNavigationListener(this);
        }
        return requestsScreen;
    }

    /**
     * @return ListScreen used to display full item details for both news feed and requests
     */
    public final ListScreen getDetailsScreen() {
        // Created with back and home only; populateDetails adds ok and, when allowed, the profile
        // command each time an item is opened.
        if (detailsScreen == null) {
            detailsScreen = new ListScreen();
            detailsScreen.setTitle("Details");
            detailsScreen.addCommand(Commands.backCommandItem);
            detailsScreen.addCommand(GridMidlet.homeCommand);
            detailsScreen.setNavigationListener(this);
        }
        return detailsScreen;
    }
    /*
     * (non-Javadoc)
     * @see unnamed.DisplayListener#onUpdate()
     */
    public final void onUpdate(String notifyText, final Displayable currentScreen) {
        String parts[];

        // notifyText needs at least two "|" fields with an integer second one; for example "x|3"
        // gives 3 and proceeds, "x|0" does nothing, and a non-numeric second field makes
        // Integer.parseInt throw out of this method.
        parts = StringUtil.split(notifyText, "|");

        if (Integer.parseInt(parts[1]) > 0) {
            // Only a successful load goes on to refresh views, update the badge and start
            // blinking.
            if (session.loadNotifications(parts)) {
                // if already in items screen, update the current feed
                if (currentScreen == feedScreen) {
                    // refresh rows
                    session.refresh();
                    feedScreen.repaint();
                    // else if we are in the requests screen, then we update the request list
                } else if (currentScreen == requestsScreen) {
                    session.fillRequestAlerts();
                    requestsScreen.repaint();
                    // otherwise only the model is updated, the views stay as they are
                } else if (currentScreen == detailsScreen || currentScreen == WaitScreen.instance || currentScreen == AlertScreen.instance || navigator.presenceManager.alertsEnabled) {
                    session.fillRequestAlerts();
                    session.refresh();
                } else {
                    // Any other screen gets the choice alert, and only while the session reports
                    // itself visible.
                    if (session.visible) {
                        pendingDisplayable = currentScreen;
                        // give the user the option of viewing now or later
                        AlertScreen.showChoice(this, "News or requests", "You have new news and requests. Do you want to view it now?", 10010, 4);
                    }
                }

                // Runs after every successful load whatever branch was taken: the badge shows the
                // session's total count, blinking is enabled for all BlinkCanvas instances through
                // the static flag, and BlinkPanel is reset.
                navigator.loginManager.setBadgeCount(session.getTotalCount());
                BlinkCanvas.enableBlink();
                BlinkPanel.reset();
            }
        }
    }

    /**
     * Handles user commands on both requests ans news screens
     * 
     */
    public final void onScreenChanged(Command2 cmd, Displayable displayable) {
        // Screens are matched by identity; because back and home null the fields, a displayable
        // that was already left matches no branch and its command is ignored.
        if (displayable == feedScreen) {
            if (cmd == viewCommand || cmd == OptionList.selectCommand || cmd == OptionList.helpCommand) {
                // View does nothing on an empty news list; otherwise the selected row's item value
                // is parsed as an int into currentType before the session handles the action, so
                // that value must be numeric.
                if (session.news.size() > 0) {
                    pendingAction = 1001;
                    session.currentType = Integer.parseInt(feedScreen.getItemValue(feedScreen.getSelectedIndex()));
                    session.handleNewsAction(session.currentType, feedScreen.getSelectedIndex());
                    populateDetails();
                }
            } else if (cmd == Commands.backCommandItem || cmd == BaseCanvas.cmdOptions) {
                // The blink state is cleared only when the session has nothing left to show.
                if (!session.hasItems()) {
                    clearSession();
                }
                // Returns to the screen the feed recorded as previous, then drops the feed so it
                // is rebuilt next time.
                navigator.getDisplay().setCurrent(((BaseCanvas) getFeedScreen()).previousDisplay);
                feedScreen = null;
            } else if (cmd == requestsCommand) {
                session.showRequests(displayable);
            } else if (cmd == clearCommand) {
                // Clear only records the action and type and asks for confirmation; no item is
                // removed in this method.
                pendingAction = 1001;
                session.currentType = Integer.parseInt(feedScreen.getItemValue(feedScreen.getSelectedIndex()));
                AlertScreen.showChoice(this, "Warning", "Are you sure you want to clear the news?", 10012, 4);
            } else if (cmd == clearAllCommand) {
                // Clear all sets the action code but leaves currentType as it was.
                pendingAction = 1001;
                AlertScreen.showChoice(this, "Warning", "Are you sure you want to clear all your news?", 10013, 4);
            } else if (cmd == GridMidlet.homeCommand) {
                if (!session.hasItems()) {
                    clearSession();
                }
                // The feed is dropped before navigate is called.
                feedScreen = null;
                navigator.navigate();
            }

            // Handles user commands on requests screen
        } else if (displayable == requestsScreen) {
            if (cmd == viewCommand || cmd == OptionList.selectCommand || cmd == OptionList.helpCommand) {
                // Mirrors the feed's view action with code 1005 and the requests vector.
                if (session.requests.size() > 0) {
                    pendingAction = 1005;
                    session.currentType = Integer.parseInt(requestsScreen.getItemValue(requestsScreen.getSelectedIndex()));
                    session.handleRequestAction(session.currentType, requestsScreen.getSelectedIndex());
                    populateDetails();
                }
            } else if (cmd == clearAllCommand) {
                pendingAction = 1005;
                AlertScreen.showChoice(this, "Warning", "Are you sure you want to clear all your requests?", 10013, 4);
            } else if (cmd == Commands.backCommandItem || cmd == BaseCanvas.cmdOptions) {
                if (!session.hasItems()) {
                    clearSession();
                }
                navigator.getDisplay().setCurrent(((BaseCanvas) getRequestsScreen()).previousDisplay);
                requestsScreen = null;
            } else if (cmd == GridMidlet.homeCommand) {
                // Here navigate runs before the items check, the reverse of the feed screen's home
                // branch.
                navigator.navigate();
                if (!session.hasItems()) {
                    clearSession();
                }
                requestsScreen = null;
            } else if (cmd == clearCommand) {
                pendingAction = 1005;
                session.currentType = Integer.parseInt(requestsScreen.getItemValue(requestsScreen.getSelectedIndex()));
                AlertScreen.showChoice(this, "Warning", "Are you sure you want to clear the request?", 10012, 4);
            }
            // Handles user commands na details screen    
        } else if (displayable == detailsScreen) {

            if (cmd == GridMidlet.homeCommand) {
                if (!session.hasItems()) {
                    clearSession();
                }
                navigator.navigate();
                detailsScreen = null;
            } else if (cmd == Commands.backCommandItem || cmd == BaseCanvas.cmdOptions) {
                // Back, options and ok all return to the session's current screen and drop the
                // details screen.
                navigator.getDisplay().setCurrent(session.getCurrentScreen());
                detailsScreen = null;
            } else if (cmd == viewProfileCommand) {
                // The details screen is passed along and kept, so the profile can lead back to it.
                navigator.presenceManager.showProfile(session.selectedJid, detailsScreen);
            } else if (cmd == okCommand) {
                navigator.getDisplay().setCurrent(session.getCurrentScreen());
                detailsScreen = null;
            }

        }
    }

    /**
     * Sends a request for the selected social request and shows the next screen
     */
    public final void openSelectedRequest() {
        // The selected request's detail is read as "A@B C..." with B holding "id/..."; for example
        // "x@y/z w" gives params ["x","y/z w"], subparams ["y/z","w"] and thread id "y". A detail
        // without "@" fails at params[1]. The request screen must exist and have a valid
        // selection.
        MenuEntry currentItem = (MenuEntry) session.requests.elementAt(requestsScreen.getSelectedIndex());
        String params[] = StringUtil.split(currentItem.detail, "@");
        String subparams[] = StringUtil.split(params[1], " ");
        String strThreadID = StringUtil.split(subparams[0], "/")[0];
        navigator.networkManager.requestHandler.sendRequest(params[0], currentItem.note, strThreadID, requestsScreen);
        // The handler decides which screen follows the request, and it is shown straight away.
        navigator.getDisplay().setCurrent(navigator.networkManager.requestHandler.getNextScreen());
    }

    /**
     * The item is taken from the feed's selected row, so the feed screen must exist when this is
     * called.
     */
    public final void showDetails(int index) {
        // get the news item
        MenuEntry currentItem = (MenuEntry) session.news.elementAt(feedScreen.getSelectedIndex());

        // get the details screen ready
        if (detailsScreen != null) {
            // An existing details screen is cleared and reused rather than rebuilt.
            detailsScreen.clear();
        } else {
            detailsScreen = getDetailsScreen();
        }

        // populate the details
        String[] pieces = StringUtil.split(currentItem.detail, ",");
        String fieldNames[] = {"Suburb", "Town", "Province", "Sent by", "At"};
        // Only the first three values are filled from the detail; sender name and time come from
        // the network manager and the item summary.
        String fieldValues[] = {"", "", "", navigator.networkManager.getSenderName(currentItem.title, currentItem.note), currentItem.summary};

        if (pieces.length == 1) {
            pieces = StringUtil.split(pieces[0], "@");
            detailsScreen.addField("Location", pieces[0]);
        } else {
            String position;
            // Each of the first three pieces contributes the text after its first "@"; with no
            // "@", indexOf gives -1 and the whole piece is kept. For example "a@durban north"
            // becomes "Durban North". Fewer than three pieces make pieces[i] throw.
            for (int i = 0; i < 3; i++) {
                position = pieces[i].substring(pieces[i].indexOf("@") + 1);
                position = StringUtil.capitalizeWords(position);
                // An "unknown" part blanks both its label and value rather than showing the word.
                if (position.equalsIgnoreCase("unknown")) {
                    fieldNames[i] = "";
                    fieldValues[i] = "";
                } else {
                    fieldValues[i] = position;
                }
            }

            detailsScreen.addFields(fieldNames, fieldValues);
        }

        // selectedJid is set before the screen is shown so the profile command reads this item's
        // sender.
        session.selectedJid = currentItem.title;
        navigator.getDisplay().setCurrent(detailsScreen);
        // The item is removed from the news list after the details screen is already shown, using
        // the still-current selected row.
        session.removeItem(1001, feedScreen.getSelectedIndex());
    }

    public final void deleteRequest() {
        // The badge is recomputed right after removal so it matches the shortened list.
        session.requests.removeElementAt(requestsScreen.getSelectedIndex());
        navigator.loginManager.setBadgeCount(this.session.getTotalCount());
        // The chat view will return to whichever screen the session now reports as current.
        navigator.getMenu().chatView.returnScreen = session.getCurrentScreen();
    }

    public final void openConversation() {
        MenuEntry currentItem = (MenuEntry) session.requests.elementAt(requestsScreen.getSelectedIndex());
        // Needs at least two comma fields, otherwise nothing happens; for "a,bob@host" with no
        // link the presence is "bob" and the chat opens with "bob@host". A non-empty link takes
        // over as the source of the presence text.
        String params[] = StringUtil.split(currentItem.detail, ",");
        if (params.length > 1) {
            String currentPresence = (currentItem.link != null && !currentItem.link.equals("")) ? StringUtil.split(currentItem.link, "@")[0] : StringUtil.split(params[1], "@")[0];
            navigator.getMenu().openChat(params[1], currentPresence, currentItem.title, currentItem.note, requestsScreen);
            navigator.getDisplay().setCurrent(navigator.getMenu().chatView.getScreen());
            // we create the message window screen immediately
            navigator.getMenu().chatView.pendingScreen = navigator.getMenu().chatView.createScreen();
        }
    }

    /**
     * Passes the command to the network manager and delegates it to the session
     * 
     */
    public final void onEvent(int commandId, int eventType) {
        // The network state is set before the session acts, so the session sees it already
        // updated.
        navigator.networkManager.setState(commandId);
        session.onCommandAction(commandId, eventType);
    }

    /**
     * Clears the session content
     */
    public static void clearSession() {
        // Static and touches only blink state: the selected BlinkPanel is activated and the static
        // flag turns blinking off for every BlinkCanvas.
        BlinkPanel.activateSelected();
        BlinkCanvas.disableBlink();
    }
}
