/*
 * Lets the user pick one or several friends from a list and reports the pick to a
 * SelectionListener. Callers set optional filters with setFilters, then call show, which validates
 * its arguments, fills the list from model.friends plus extra entries, and displays it. showScreen
 * then handles the list's commands and, on Done, formats the chosen ids and names by the option
 * given to show. Each callback report, success (code 0) or failure (code 2), is followed by a
 * filter reset, so filters must be set again before each show.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class FriendSelector implements ScreenHost, DisplayCallback {
	
	private FriendList model;
	private SelectionListener callback;	
	/**
	 * Output format 0..5, chosen in show and read by formatResult.
	 */
	private int option;
	/**
	 * Passed back unchanged in every onSelected call so the caller can match the report to its
	 * request.
	 */
	private int requestId;
	private OptionList list;
	private TextButton doneCommand;
	private TextButton selectAllCommand;
	private TextButton selectNoneCommand;
	/**
	 * Receives list commands this class does not handle itself; may stay null.
	 */
	public ScreenHost commandListener = null;
	private boolean hasSelection = false;
	/**
	 * After populateList, index of the first entry whose id is in filterValues, or of the last
	 * entry when none matches.
	 */
	public int selectedIndex = 0;
	/**
	 * Usernames hidden from the list by isVisible.
	 */
	private String[] excludedIds;
	/**
	 * Flat pairs of display text then data, appended after the friends.
	 */
	private String[] extraEntries;
	/**
	 * Ids whose entries get true as the last argument of addImageText.
	 */
	private String[] filterValues;
	/**
	 * 6 means no kind restriction; setFilters and resetFilters keep it within 0..6.
	 */
	private int filterType = 6;
	
	/**
	 * Builds the list eagerly so setDisplayable and setListener can use it right after
	 * construction.
	 */
	public FriendSelector(FriendList model, SelectionListener callback) {
		this.model = model;
		this.callback = callback;	
		getList();
	}

	public final void setDisplayable(Displayable displayable) {
		getList().currentScreen = displayable;
	}

	public final void setListener(DisplayCallback listener) {
		getList().listener = listener;
	}
	
	public final Displayable getDisplayable() {
		return getList().currentScreen;
	}
	
	/**
	 * Creates the list and its commands on first call, or again after displayed released them;
	 * otherwise returns the same instance. It starts in mode 1, which showScreen treats as
	 * multi-select.
	 */
	public final OptionList getList() {
		if (list == null) {
			list = new OptionList();
			list.setTitle("Select friend");
			list.selectionMode = 1;			
			doneCommand = new TextButton("Done", 2, 10);
			selectAllCommand = new TextButton("Select all", 8, 11);
			selectNoneCommand = new TextButton("Select none", 8, 12);
			list.addCommand(doneCommand);
			list.addCommand(selectAllCommand);
			list.addCommand(selectNoneCommand);
			list.addCommand(SharedCommands.backButton);
			list.addCommand(GridController.homeCommand);
			list.setListener(this);
			list.listener = this;
		}
		return list;		
	}	
	
	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
		list.scrollToIndex(index);
	}
	
	/**
	 * Adds visible friends, then extra entries, and returns how many were added; zero makes show
	 * report failure. If entries 0 and 1 don't match filterValues and entry 2 does, selectedIndex
	 * ends at 2 and later entries leave it alone.
	 */
	private int populateList(boolean includeOffline, boolean showIcons) {		
		int index = 0;
		hasSelection = false;
		selectedIndex = index;
		Vector users = model.friends;	
		int max = model.friends.size() - 1;
		for (int i = 0; i <= max; i++) {			
			Contact2 user = (Contact2) users.elementAt(i);
			if (isVisible(user, includeOffline)) {
				if (!hasSelection) {
					hasSelection = matchesFilter(user.username);
					selectedIndex = index;
				}
				index++;
				list.addImageText(showIcons ? ImageUtil.getImage(user.kind) : null, user.displayName, user.getJid(), matchesFilter(user.username));
			}
		}
		// Extras are read as (text, data) pairs, so an odd-length array is skipped entirely.
		if (extraEntries != null && (extraEntries.length % 2) == 0) {
			for (int i = 0; i < extraEntries.length; i += 2) {
				if (!hasSelection) {
					hasSelection = matchesFilter(extraEntries[i + 1]);
					selectedIndex = index;					
				}
				index++;
				list.addImageText(null, extraEntries[i], extraEntries[i + 1], matchesFilter(extraEntries[i + 1]));
			}
		}		
		return index;
	}
	
	/**
	 * Returns false when filterValues is null or empty; a null id throws, which the catch in show
	 * turns into a failure report.
	 */
	private boolean matchesFilter(String jid) {
		if (filterValues != null && filterValues.length > 0) {
			for (int i = 0; i < filterValues.length; i++) {
				if (jid.equals(filterValues[i])) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * A contact passes when includeOffline is set or its changed flag is false, its kind fits
	 * filterType, and its username is not excluded; for filterType 3, kinds 13 and 15 pass and 12
	 * fails.
	 */
	private boolean isVisible(Contact2 contact, boolean includeOffline) {
		
		// filterType 0..5 restricts the contact kind to 13, 12, 15 or a pair of them; 6 means no restriction
		if (includeOffline || !contact.changed) {
			if (!(filterType == 0 && contact.kind != 13)) {
				if (!(filterType == 1 && contact.kind != 12)) {
					if (!(filterType == 2 && contact.kind != 15)) {
						if (!(filterType == 4 && 
								contact.kind != 13 && 
								contact.kind != 12)) {
							if (!(filterType == 3 &&
									contact.kind != 13 &&
									contact.kind != 15)) {
								if (!(filterType == 5 &&
										contact.kind != 12 &&
										contact.kind != 15)) {
									// Exclusion is checked last and matches on username, not on
									// the jid stored as the entry's data.
									if (excludedIds != null) {
										for (int i = 0; i < excludedIds.length; i++) {
											if (contact.username.equals(excludedIds[i])) {
												return false;
											}
										}
									}
									return true;
								}
							}
						}					
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Clears all filters first, so a null or empty argument drops the value from an earlier call;
	 * a filterType outside 0..6 falls back to 6.
	 */
	public final void setFilters(String[] excludedIds, String[] extraEntries, String[] filterValues, int filterType) {
		resetFilters();
		if (excludedIds != null && excludedIds.length != 0) {
			this.excludedIds = excludedIds;
		}
		if (extraEntries != null && extraEntries.length != 0) {
			this.extraEntries = extraEntries;
		}
		if (filterValues != null && filterValues.length != 0) {
			this.filterValues = filterValues;
		}
		if (filterType == 0 || 
				filterType == 1 || 
				filterType == 2 || 
				filterType == 3 || 
				filterType == 4 ||
				filterType == 5 ||
				filterType == 6) {
			this.filterType = filterType;
		} else {
			this.filterType = 6;
		}
	}
	
	/**
	 * listType 0 selects one entry and 1 several; option picks the result format. An invalid
	 * argument, an empty list or any exception reports code 2 with null data instead of showing
	 * the list.
	 */
	public final void show(int listType, int option, boolean includeOffline, boolean showIcons, int requestId) {
		
		try {
			if (listType != 0 && listType != 1) {
				callback.onSelected(2, null, requestId);
				resetFilters();
				new IllegalArgumentException("listType value must be one of CustomList.IMPLICIT or listType == CustomList.MULTIPLE");
				return;
			}			
			if (!(option == 0 || option == 5 || 
					option == 3 ||
					option == 4 ||
					option == 1 || 
					option == 2)) {
				callback.onSelected(2, null, requestId);
				resetFilters();
				new IllegalArgumentException("option parameter must be between 0 and 5 or one of OPTION_JID, OPTION_ALIAS_NAME, OPTION_ALIAS_USER_JID, OPTION_ALIAS_USER_NAME, OPTION_JID, OPTION_USER_NAME static variables defined in this class");
				return;
			}
			this.option = option;
			this.requestId = requestId;
			// getList rebuilds the list if displayed released it; clear drops the previous show's
			// entries.
			getList().clear();
			list.selectionMode = listType;
			// The select-all/none commands are removed in single mode, and removed then added back
			// in multi mode so that mode always carries them.
			if (listType == 0) { 
				list.removeCommand(selectAllCommand);
				list.removeCommand(selectNoneCommand);
			} else {
				list.removeCommand(selectAllCommand);
				list.removeCommand(selectNoneCommand);
				list.addCommand(selectAllCommand);
				list.addCommand(selectNoneCommand);
			}
			int count = populateList(includeOffline, showIcons);
			if (count == 0) {
				callback.onSelected(2, null, requestId);
				resetFilters();
				new IllegalArgumentException("Your given list property could not yield any friend, Please check your search properties passed to me");
				return;
			}
			ScreenManager.getInstance().show(this, list);
			return;
		} catch (Exception e) {
			callback.onSelected(2, null, requestId);
			resetFilters();
			return;
		}		
	}
	
	/**
	 * Maps parallel id and name arrays to the chosen format; options 3 to 5 interleave per friend.
	 * For id "ann@host", name "Ann": option 1 gives "ann", 4 gives "Ann", "ann", and 5 gives
	 * "Ann", "ann", "ann@host". Names must be at least as long as ids; options outside 0..5 return
	 * null.
	 */
	private String[] formatResult(String[] userIds, String[] userNames) {
		String[] results = null;
		if (option == 0) {
			return userIds;
		} else if (option == 1) {
			results = new String[userIds.length];
			for (int i = 0; i < results.length; i++) {
				results[i] = TextUtil.split(userIds[i], "@")[0];
			}
		} else if (option == 2) {
			return userNames;
		} else if (option == 3) {
			results = new String[userIds.length * 2];
			for (int i = 0, j = 0; j < results.length; j+=2) {								
				results[j] = userNames[i];
				results[j + 1] = userIds[i];
				i++;
			}
		} else if (option == 4) {	
			results = new String[userIds.length * 2];
			for (int i = 0, j = 0; j < results.length; j+=2) {								
				results[j] = userNames[i];
				results[j + 1] = TextUtil.split(userIds[i], "@")[0];
				i++;
			}			
		} else if (option == 5) {	
			results = new String[userIds.length * 3];
			for (int i = 0, j = 0; j < results.length; j+=3) {								
				results[j] = userNames[i];
				results[j + 1] = TextUtil.split(userIds[i], "@")[0];
				results[j + 2] = userIds[i];
				i++;
			}
		}
		return results;
	}
	
	/**
	 * Only events from the list are handled. Done or the canvas select command completes the pick;
	 * multi mode needs at least one checked entry, otherwise an alert shows and the list stays
	 * open.
	 */
	public final void showScreen(TextButton item, Displayable displayable) {
		if (displayable == list) {
			if (item == doneCommand || item == BaseCanvas.selectCommand) {
				if (list.selectionMode == 1) {
					if (list.countSelected() > 0) {
						try {
							// Splits the selected data and texts on "|" into parallel id and name
							// arrays.
							String[] ids = TextUtil.split(list.getSelectedData(), "|");
							String[] names = TextUtil.split(list.getSelectedTexts(), "|");
							callback.onSelected(0, formatResult(ids, names), requestId);
							resetFilters();
						} catch (Exception e) {
							callback.onSelected(2, null, requestId);
							resetFilters();
						}						
					} else {
						AlertBox.show("Select at least one friend", list, 4);
					}
				} else if (list.selectionMode == 0) {
					try {
						// Single mode reads the data and text of the one highlighted entry.
						String[] ids = { (String) list.getItemData(list.getSelectedIndex()) };
						String[] names = { list.getItemText(list.getSelectedIndex()) };
						callback.onSelected(0, formatResult(ids, names), requestId);
						resetFilters();
					} catch (Exception e) {
						callback.onSelected(2, null, requestId);
						resetFilters();
					}
				}
			} else if (item.equals(GridController.homeCommand)) {
				// Home asks the app to reset to its home screen without reporting to the callback.
				model.app.resetHome();
			} else if (item == selectAllCommand) {
				list.selectAll();
			} else if (item == selectNoneCommand) {
				list.deselectAll();
			} else {
				// Back, from either the shared button or the canvas, re-shows the current
				// displayable under its owner from GridController; other commands go to
				// commandListener if set.
				if (item.equals(SharedCommands.backButton) || item.equals(BaseCanvas.backCommand)) {
					ScreenManager.getInstance().show(GridController.getScreenOwner(getDisplayable()), getDisplayable());					
				} else if (commandListener != null) {
					commandListener.showScreen(item, displayable);
				}
			}
		}
	}
	
	/**
	 * Restores the defaults of no exclusions, extras or preselection and filterType 6; option and
	 * requestId are kept.
	 */
	private void resetFilters() {
		excludedIds = null;
		extraEntries = null;
		filterValues = null;
		filterType = 6;
	}

	/**
	 * Clears filters, then passes width on to model.handleKey.
	 */
	public final void onSizeChanged(int width, int height) {
		resetFilters();
		model.handleKey(width);
	}

	private void releaseReferences() {
		doneCommand = null;
		selectAllCommand = null;
		selectNoneCommand = null;
		excludedIds = null;
		extraEntries = null;
		filterValues = null;
		list = null;
	}

	/**
	 * When the list itself is reported as displayed, drops it and its commands; the next getList
	 * call builds fresh ones.
	 */
	public final void displayed(Displayable displayable) {
		if (displayable == list) {
			releaseReferences();
		}
	}
}
