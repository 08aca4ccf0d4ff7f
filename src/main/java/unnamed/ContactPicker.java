/*
 * Lets the user pick phone-book contacts from a reusable list and passes the picked name and
 * number pairs to a BuddyManager through inviteSelectedContacts. show must run first: it stores
 * the mode, display and return screen, builds the list once through getList, fills it with
 * contacts sorted by name, and shows it. commandAction2 then handles the list's commands and
 * builds the result, collecting the checked entries in mode 1 and the highlighted entry in mode 0.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ContactPicker implements FriendsEventListener {
	private CommandButton selectAllCommand;
	private CommandButton selectNoneCommand;
	private CommandButton doneCommand;
	public FriendsEventListener listener;
	public String[] selectedNames;
	public String[] selectedNumbers;
	/**
	 * Interleaved name and number pairs last built in commandAction2; it keeps its old value when
	 * mode is neither 0 nor 1.
	 */
	public String[] result;
	public BuddyManager callback;
	public int mode;
	public Display display;
	public Displayable previous = null;
	public ItemListCanvas list;

	public ContactPicker(BuddyManager callback) {
		this.callback = callback;
	}

	/**
	 * Builds the list and its fixed commands only on the first call, so every later call returns
	 * the same instance with the same listener.
	 */
	public final ItemListCanvas getList() {
		if (this.list == null) {
			this.list = new ItemListCanvas();
			this.list.setTitle("Phone book");
			this.selectAllCommand = new CommandButton("Select all", 8, 2);
			this.selectNoneCommand = new CommandButton("Select none", 8, 3);
			this.doneCommand = new CommandButton("Done", 2, 1);
			this.list.addCommand(Commands.backPrimary);
			this.list.addCommand(doneCommand);
			this.list.setListener(this);
		}
		return this.list;
	}

	public final void show(int mode, Display display, Displayable previous, BuddyManager callback) {
		this.previous = previous;
		this.display = display;
		this.mode = mode;
		this.callback = callback;
		
		String[] contactItems = null;
		
		getList();
		
		list.setMode(mode);
		if (mode == 1) {
			list.addCommand(this.selectAllCommand);
			list.addCommand(this.selectNoneCommand);
		}

		PimContacts pimContacts = new PimContacts();

		try {
			// When PIM is unsupported or the contacts cannot be opened, the callback receives null
			// and the list is not shown.
			if (!PimContacts.isPimSupported()) {
				callback.inviteSelectedContacts((String[])null);
				return;
			}

			if (pimContacts.openContacts()) {
				// entries alternate: name, number
				contactItems = pimContacts.getContactNames();
				
				// An empty phone book shows an alert over the previous screen instead of an empty
				// list.
				if (contactItems.length <= 0) {
					AlertDialog.showAlert("No contact found from phone book", this.previous, 6);
					return;
				}

				sortByName(contactItems, contactItems.length);
				// The list is reused, so it is cleared before the contacts are added again.
				list.clear();
				// Steps by two because even slots hold names and odd slots hold numbers, so the
				// array length must be even.
				for (int i = 0; i < contactItems.length; i += 2) {
					list.addImageTextNoteItem(null, contactItems[i], contactItems[i + 1], false);
				}

				this.display.setCurrent(this.list);
			} else {
				callback.inviteSelectedContacts((String[])null);
			}
		} catch (Exception e) {
			this.display.setCurrent(this.previous);
		}
	}

	public final void addCommand(CommandButton command) {
		this.getList().addCommand(command);
	}

	public final void commandAction2(CommandButton command, Displayable displayable) {
		if (command == this.selectAllCommand) {
			this.list.selectAll();
		} else if (command == this.selectNoneCommand) {
			this.list.deselectAll();
		} else if (command != this.doneCommand && command != ItemListCanvas.SOFT_LEFT) {
			if (command != Commands.backPrimary && command != ItemListCanvas.SOFT_MIDDLE) {
				if (this.listener != null) {
					this.listener.commandAction2(command, displayable);
				}
			} else {
				this.display.setCurrent(this.previous);
			}
		} else {
			int i;
			int index;
			if (this.mode == 1) {
				if (this.list.countChecked() > 0) {
					// The checked texts and values arrive as "|"-joined strings and are split back
					// into parallel arrays.
					this.selectedNames = TextUtils.split(this.list.getCheckedTexts(), "|");
					this.selectedNumbers = TextUtils.split(this.list.getCheckedValues(), "|");
					this.result = null;
					// Equal lengths interleave directly, for example names [A, B] and numbers [1,
					// 2] give [A, 1, B, 2].
					if (this.selectedNames.length == this.selectedNumbers.length) {
						this.result = new String[2 * this.selectedNames.length];
						
						for (i = 0, index = 0; i < this.selectedNames.length; i += 1) {
							this.result[index] = this.selectedNames[i];
							this.result[index + 1] = this.selectedNumbers[i];
							index += 2;
						}
					} else if (this.selectedNames.length != this.selectedNumbers.length) {
						// The length follows the numbers, and missing or null names become "", for
						// example names [A] and numbers [1, 2] give [A, 1, "", 2].
						this.result = new String[2 * this.selectedNumbers.length];
						
						for (i = 0, index = 0; i < this.selectedNumbers.length; i += 1) {
							
							if(i >= selectedNames.length || selectedNames[i] ==null){
								this.result[index] = "";							
							}else {
								this.result[index] = this.selectedNames[i];
							}
							this.result[index + 1] = this.selectedNumbers[i];
							index += 2;
						}
					}
				} else {
					// With nothing checked the callback gets an empty array, not null.
					this.result = new String[0];
				}
			} else if (this.mode == 0) {
				this.result = new String[2];
				this.result[0] = this.list.getItemText(this.list.getSelectedIndex());
				this.result[1] = this.list.getItemValue(this.list.getSelectedIndex());
			}

			this.callback.inviteSelectedContacts(this.result);
		}

	}

	/**
	 * Selection sort over whole name and number pairs, comparing names case-insensitively through
	 * toUpperCase. Because the comparison uses <=, the last of several equal names wins each pass;
	 * for example ["b", 1, "a", 2] finds lowIndex 2 and becomes ["a", 2, "b", 1].
	 */
	private static void sortByName(String[] contactNames, int arrayLength) {
		String tmpValue1;
		String tmpValue2;
		String t;
		int lowIndex;
		int i;
		String firstName;
		for (int firstIndex = 0; firstIndex < arrayLength; firstIndex += 2) {
			lowIndex = firstIndex;

			for (i = firstIndex; i < arrayLength; i += 2) {
				tmpValue1 = contactNames[i].toUpperCase();
				tmpValue2 = contactNames[lowIndex].toUpperCase();
				if (tmpValue1.compareTo(tmpValue2) <= 0) {
					lowIndex = i;
				}
			}

			t = contactNames[firstIndex];
			firstName = contactNames[firstIndex + 1];
			contactNames[firstIndex] = contactNames[lowIndex];
			contactNames[firstIndex + 1] = contactNames[lowIndex + 1];
			contactNames[lowIndex] = t;
			contactNames[lowIndex + 1] = firstName;
			t = "";
			firstName = "";
		}
	}

	/**
	 * Alerts are only forwarded, and are dropped when no listener is set.
	 */
	public final void onAlert(int alertTitle, int alertMessage) {
		if (this.listener != null) {
			this.listener.onAlert(alertTitle, alertMessage);
		}

	}
}
