/*
 * Holds the roster of contacts loaded from a flat string array and answers lookups on it by jid,
 * username or display name. loadFriends rebuilds the friends vector from that record layout and
 * counts entries whose jid domain is bot in botCount. The lookup, counting and chat methods then
 * read that vector, and currentFriend maps the friends menu selection onto it, or onto
 * filteredFriends while a search is active. openChat completes a bare name with the configured
 * domain, resolves it through findFriend and hands the contact to startChat, which opens the chat
 * window and resorts the roster.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class FriendList{
	public GridController app;
	public FriendController canvas;
	public BuddyActionHandler controller;
	public Vector friends;
	/**
	 * Scratch chunk positions written by parseStatus on each call; they carry nothing from one
	 * call to the next.
	 */
	private int firstIndex = -1,secondIndex=-1,thirdIndex=-1;
	/**
	 * Stays -1 until loadFriends runs, which resets it to 0 and counts bot entries; countFriends
	 * treats the -1 as 0 when subtracting.
	 */
	public int botCount = -1;
	public int pageSize = 50;
	public int offset = 0;
	public int busyDepth = 0;
	public int maxChars=250;
	/**
	 * Default width of one friend record; loadFriends replaces it with records[1] before reading
	 * any friend.
	 */
	private int fieldsPerItem = 8;
	public String sessionId;
	public String title;
	public boolean loaded = false;
	/**
	 * Scratch reference overwritten by every findFriendIndex scan; it ends on the last contact
	 * examined, which is not necessarily a match.
	 */
	private Contact2 currentItem;
	public Displayable currentDisplay;

	/**
	 * Read instead of friends by currentFriend while the session's search is active.
	 */
	public Vector filteredFriends = new Vector(0, 1);

	public FriendList(GridController app){
		this.app = app;
		friends = new Vector(0, 1);
		// The session identifier is the current time text from TextUtil, taken once at
		// construction.
		sessionId =  TextUtil.currentTime();
		canvas = new FriendController(this);

		controller = new BuddyActionHandler(app, this);
	}

	/**
	 * Increments the busy counter; the matching decrements come from unlock, including the one
	 * startChat makes for a selected contact.
	 */
	public final void lock(){
		busyDepth++;
	}

	public final void unlock(){
		busyDepth--;
	}

	/**
	 * Returns null on an empty roster. The menu index is reduced modulo the roster size, so index
	 * 7 with 5 friends picks entry 2. During a search that index reads filteredFriends instead,
	 * clamped to its last entry when too large, and null is returned when nothing matched.
	 */
	public final Contact2 currentFriend(){
		Contact2 d;
		if (friends.size() <= 0){
			return null;
		}
		int selectionIndex = app.session.getFriendsMenu().selectedIndex2;
		// A negative selection stays negative under %, for example -1 % 5 is -1, so the -1 check
		// below rejects the no-selection case.
		int selected = selectionIndex % friends.size();
	
		if (selected != -1){
			if (friends.size() > 0){
				if (app.session.searchActive){
					if (filteredFriends.size() == 0) {
						return null;
					} else if (selected < filteredFriends.size()) {
						d = (Contact2)filteredFriends.elementAt(selected);
					} else {
						d = (Contact2)filteredFriends.elementAt(filteredFriends.size() - 1);
					}

				} else {
					d = (Contact2)friends.elementAt(selected);
				}

				return d;
			}
		}

		return null;
	}


	/**
	 * With no contacts the empty-roster alert is shown over the friends list; otherwise the list
	 * is shown and repainted synchronously through serviceRepaints before the garbage collection
	 * hint.
	 */
	public final void showFriends(){
		app.session.updateSelectionCommands();
		if (friends.size() <= 0){
			AlertBox.show("You don't have any friends yet. Why not add some now?", app.session.friendsList, 4);
		} else {
			ScreenManager.getInstance().show(app.session, app.session.friendsList);
			app.session.friendsList.repaint();
			app.session.friendsList.serviceRepaints();
			System.gc();
		}

	}

	/**
	 * The match is by username (key 1), whatever the parameter name says; an unknown name changes
	 * nothing and triggers no repaint.
	 */
	public final void updateFriendStatus(String jid, String status){

		int index = this.findFriendIndex(jid, 1);
		if (index != -1){
			Contact2 d = (Contact2)this.friends.elementAt(index);
			d.setStatusMessage(status);
			this.app.session.friendsList.repaint();
		} 
	}

	/**
	 * A name without @ gets @ and the configured domain appended, so alice becomes alice@ plus the
	 * domain, before the jid lookup. The result is the contact's changed flag, and false for an
	 * unknown contact.
	 */
	public final boolean isFriendOnline(String jid){
		int index;
		if (jid.indexOf("@") == -1){
			String target = jid+"@"+this.app.locationSettings.domain;
			index = this.findFriendIndex(target, 0);
		} else {
			index = this.findFriendIndex(jid, 0);
		}
		
		if (index != -1){
			Contact2 current = (Contact2) this.friends.elementAt(index);
			return current.changed;
		}
		
		return false;
	}

	public final Contact2 findFriend(String value, int key){
		Contact2 result = null;
		int index;
		index = findFriendIndex(value, key);
		if (index != -1){
			result = (Contact2)this.friends.elementAt(index);
		}
		return result;
	}

	/**
	 * Key 0 compares against getJid, key 1 against username and key 2 against displayName, all
	 * ignoring case. The first match wins; any other key, or no match, gives -1.
	 */
	public final int findFriendIndex(String aValue, int key){

		String[] slice;
		int index=-1;
		int count = this.friends.size();
		if (key == 0){
			// jid
			slice = TextUtil.split(aValue, "/");
			// Only the part before the first slash is compared, so user@host/phone matches
			// user@host.
			aValue = slice[0];
			for (int j=0; j<count; j++){
				currentItem = (Contact2) this.friends.elementAt(j);

				if (currentItem.getJid().equalsIgnoreCase(aValue)){
					index = j;
					break;
				}
			}
		} else if (key == 2){
			// display name
			for (int j=0; j<count; j++){
				currentItem = (Contact2) this.friends.elementAt(j);

				if (currentItem.displayName.equalsIgnoreCase(aValue)){ 
					index = j;
					break;
				}
			}
		} else if (key == 1){
			// username
			for (int j=0; j<count; j++){
				currentItem = (Contact2) this.friends.elementAt(j);

				if (currentItem.username.equalsIgnoreCase(aValue)){ 
					index = j;
					break;
				}
			}
		}

		return index;
	}

	/**
	 * Counts contacts of kind 13: with include false only those whose changed flag is false, with
	 * include true all of them. A null vector gives 0.
	 */
	public final int countAvailable(boolean include){
		int count = 0;
		Contact2 d;
		if (friends != null){
			for (int i=0; i<friends.size(); i++){
				d = (Contact2)friends.elementAt(i);
				if (d.kind == 13){
					if (!d.changed || include){
						count++;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Chatting with one's own jid is refused with a warning on the caller screen. A target not in
	 * the roster gets an error alert instead of a chat.
	 */
	public final void openChat(String jid, String dName, Displayable caller){
		String target;
		if (jid.indexOf("@") == -1){
			target = jid.concat("@").concat(this.app.locationSettings.domain);
		} else { 
			target = jid;
		}

		if (this.app.locationSettings.getJid().equalsIgnoreCase(target)){
			AlertBox.showWithTitle("Warning", "It's no fun chatting to yourself. Why not add a friend?", caller, 4);
			return;
		}


		Contact2 d = this.findFriend(target, 0);
		if(d !=null)
			startChat(d);
		else
			AlertBox.showWithTitle("Error", dName+" " + " is not your friend yet. Please add him as friend",null, 4);

	}

	/**
	 * A contact that isFriendOnline reports as online gets its chat window opened first, with last
	 * argument 1. A kind 15 contact gets nothing. Any other contact is updated first and its
	 * window opened afterwards, with last argument 0. In both chat branches the contact is pinned,
	 * a selected contact releases one busy level and loses its selected flag, its members are
	 * cleared in the contact cache and the roster is resorted.
	 */
	private void startChat(Contact2 d){
		if (this.isFriendOnline(d.username)){
			this.app.getContactCache().openChatWindow(d.getJid(), d.displayName, this.app.getDisplay().getCurrent(), 1);
			d.pinned = true;
			if (d.selected){
				this.unlock();
			}
			d.selected = false;
			this.app.getContactCache().state.clearMembers(d.getJid());
			this.app.getTabsScreen().sortRoster();
		}
		else if (d.kind == 15){
			// no chat is opened for contacts of this kind
		} else {
			d.pinned = true;
			if (d.selected){
				this.unlock();
			}
			d.selected = false;
			this.app.getContactCache().state.clearMembers(d.getJid());
			this.app.getTabsScreen().sortRoster();

			this.app.getContactCache().openChatWindow(d.getJid(), d.displayName, this.app.getDisplay().getCurrent(), 0);
		}
	}

	/**
	 * Statuses of unknown, Secret Location, NOT_REVEALED or empty are returned as they are, apart
	 * from capitalization. Otherwise the text is split on commas and each chunk's part after @ is
	 * taken, moving from the first chunk to the second and then the third while the value reads
	 * unknown. With more than three chunks the scan starts at chunk 2. For
	 * k@unknown,k@Paris,k@France the result is Paris. Any exception leaves the caption empty.
	 */
	public final String parseStatus(String status){
		String caption="";
		try {
			if (!status.equalsIgnoreCase("unknown") &&
			!status.equalsIgnoreCase("Secret Location") &&
			!status.equalsIgnoreCase("NOT_REVEALED") &&
			!status.equalsIgnoreCase(""))
			{
				String[] chunk =          TextUtil.split(status, ",");
				
				firstIndex		=(chunk.length>3)?2:0;
				secondIndex 	= firstIndex+1;
				// Clamped so that a two-chunk status uses chunk 1 as its third choice: secondIndex
				// is 1 and thirdIndex is min(2, 1) = 1.
				thirdIndex   	= Math.min(secondIndex+1, chunk.length-1);
				
				String first = TextUtil.split(chunk[firstIndex],"@")[1];
				
				if (first.equalsIgnoreCase("unknown")){
					String second = TextUtil.split(chunk[secondIndex],"@")[1];
					
					if (second.equalsIgnoreCase("unknown")){
					caption = TextUtil.split(chunk[thirdIndex],"@")[1];
					} else {
						caption = second;
					}
				} else {
					caption = first;
				}
				
			} else {
				caption = status;
			}
		} catch (Exception e) {
		}

		return TextUtil.capitalizeWords(caption);
	}

	/**
	 * With including false the bot entries are subtracted. A botCount of -1 before any load counts
	 * as 0, and a negative result is raised to 0.
	 */
	public final int countFriends(boolean including){
		int size; int found;

		if (including){
			size = this.friends.size();
		} else {
			size = this.friends.size() - Math.max(this.botCount, 0);
		}

		if (size < 0){
			size = 0;
		}

		return size;
	}

	/**
	 * Both arguments must be non-null. The default is returned only when lookupDisplayName finds
	 * no name.
	 */
	public final String lookupNameOrDefault(String k, String d) throws NullPointerException {
		if (k==null || d==null){
			throw new NullPointerException("One of the parameter is null");
		}
		String v = lookupDisplayName(k);
		if (v == null){
			return d;
		}
		return v;
	}

	/**
	 * Null or empty input gives null, and a bare name gets the configured domain. The user's own
	 * jid resolves to the display name in the location settings. Any other jid resolves to the
	 * roster entry's display name, or to null when there is no entry.
	 */
	public final String lookupDisplayName(String jid){
		String j = jid;
		if (jid == null || jid.equals("")){
			return null;
		}

		if (jid.indexOf("@") == -1){
			j = j.concat("@").concat(this.app.locationSettings.domain);
		}

		if (j.equals(this.app.locationSettings.username.concat("@").concat(this.app.locationSettings.domain))){
			return this.app.locationSettings.displayName;
		}

		int index = findFriendIndex(j, 0);
		if (index == -1){
			return null;
		} else {
			return ((Contact2)this.friends.elementAt(index)).displayName;
		}
	}

	/**
	 * Looks up by username and gives -1 both for an unknown name and for a contact of kind 15.
	 */
	public final int findAvailableIndex(String jid){

		Contact2 f;
		int index = this.findFriendIndex(jid, 1);
		if (index != -1){
			f = (Contact2)this.friends.elementAt(index);

			if (f.kind == 15){
				index = -1;
			}
		}

		return index;

	}

	// records[0] holds the number of friends, records[1] the fields per friend; friend data starts at index 2
	public final void loadFriends(String[] records){
		if (this.friends == null){
			this.friends = new Vector(0, 1);
		}

		// Earlier entries are dropped before reloading, and botCount is reset just below.
		this.friends.removeAllElements();

		this.app.session.getFriendsMenu();

		botCount = 0;
		
		String serverName = (GridController.getSetting("XMPP_HOST")).toString();
		

		// Field f of friend i sits at records[2 + i * fieldsPerItem + f]; with 8 fields, friend
		// 1's availability (field 5) is records[15]. Fields used: 0 jid, 1 longitude, 2 latitude,
		// 3 display name, 4 second Contact2 constructor argument, 5 availability, 6 status label,
		// 7 status message.
		int len = Integer.parseInt(records[0]); 
		String[] fields = null, contact;
		
		String status="",jid="",displayName="",timestamp="";
		double longitude=0,latitude=0;
		int presence=0;
		String availability="";
		int at=0;
		
		fieldsPerItem = Integer.parseInt(records[1]);
		
		// Width left for the status label: the screen width minus 3, the font margin and the
		// widths of image 12 and the first smiley image.
		int largest = app.session.friendsList.getScreenWidth() - 3 - Fonts.margin - ImageUtil.getImage(12).getWidth() - GridController.getBootstrap().smileyImages[0].getWidth();
		
		int index = 0;

		// A malformed record stops the loop without any message, keeping the friends added before
		// it.
		try {

			for (int i = 0; i < len; i++){
			
				index=i*fieldsPerItem+0;
				
				jid   				= records[index+2];
				index = i * fieldsPerItem + 3;				
				displayName    	= records[index+2];
				
				index                 = i*fieldsPerItem+5;
				availability    = records[index+2];
				
				// available maps to presence 13, unavailable to 12, and any other value to 15.
				if(availability.equalsIgnoreCase("available"))
					presence = 13;
				else if(availability.equalsIgnoreCase("unavailable"))
					presence = 12;
				else
					presence = 15;
				
				// A non-empty display name goes through parseStatus, so a comma list of name@value
				// chunks is reduced to one capitalized value.
				if(!displayName.equals(""))
					displayName = parseStatus(displayName);
				
				// An unparsable longitude or latitude becomes 0 instead of stopping the load.
				try{
					index 	= i*fieldsPerItem+1;
					longitude = Double.valueOf(records[index+2]);
				}catch(Exception e){
					longitude =0;
				}
										
				try{
					index 	= i*fieldsPerItem+2;
					latitude = Double.valueOf(records[index+2]);
				}catch(Exception e){
					latitude =0;
				}
				
				at    = jid.indexOf("@");
				
				// In the @ branch only jids whose domain is bot are kept: they are stored under
				// the part before @, marked changed and counted in botCount. A jid with any other
				// domain is not added.
				if (at != -1){
					String domain = jid.substring(at+1);
					
					if(domain.equalsIgnoreCase("bot")){
						String username = jid.substring(0,at);
						
						index          = i*fieldsPerItem+4;
						Contact2 friend = new Contact2(username,records[index+2],serverName,displayName,app.session.friendsList.getScreenWidth(), presence);
						
						friend.markChanged();
						
						index = i * fieldsPerItem + 6;
						friend.setStatusLabel(records[index+2], largest);
						
						index = i * fieldsPerItem + 7;
						friend.setStatusMessage(records[index+2]);
						
						friend.latitude=latitude;
						friend.longitude=longitude;
						
						this.friends.addElement(friend);	
						
						botCount++;
					}
				}
				else{
					// A jid without @ is stored whole as an ordinary contact.
					index          = i*fieldsPerItem+4;
					Contact2 friend = new Contact2(jid,records[index+2],serverName,displayName,app.session.friendsList.getScreenWidth(), presence);
					
					index = i * fieldsPerItem + 6;
					friend.setStatusLabel(records[index+2], largest);
					
					index = i * fieldsPerItem + 7;
					friend.setStatusMessage(records[index+2]);
					
					friend.latitude=latitude;
					friend.longitude=longitude;
					
					this.friends.addElement(friend);
				}
				
				
			}
		}catch (Exception e) {}
	}

	public final void handleKey(int keyCode){
		// Only key code 10 is handled; it refreshes the friends menu commands and returns home.
		if (keyCode == 10) {
			app.session.updateSelectionCommands();
			app.resetHome();
		}
	}

}
