/*
 * Reads the device phone book through PimContacts on a background thread and passes the contacts
 * to a FriendController as one flat array alternating name and number. open lists every contact in
 * an OptionList: several can be chosen in mode 1, or the highlighted one is taken in mode 0.
 * openPicker sorts and returns the whole phone book without showing a list. Both first check the
 * microedition.pim.version property and report 111 to onPhonebookDenied when it is absent.
 * Failures return to previousDisplayable, and displayed drops the form so getForm builds a fresh
 * one.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class PhoneBookPicker implements ScreenHost, DisplayCallback {
    private TextButton selectAllCommand;
    private TextButton selectNoneCommand;
    private TextButton doneCommand;
    /**
     * Receives size changes and any command this picker does not handle itself.
     */
    public ScreenHost listener;
    public String[] selectedNames;
    public String[] selectedNumbers;
    /**
     * Result handed to the callback: name, number, name, number, and so on.
     */
    public String[] resultPairs;
    public FriendController callback;
    public int mode;
    private Displayable previousDisplayable = null;
    public OptionList phoneBookForm;

    public PhoneBookPicker(FriendController callback) {
        this.callback = callback;
    }

    /**
     * Builds the form once. Select all and Select none are created here but only added by open in
     * mode 1, while Back and Done are always present.
     */
    public final OptionList getForm() {
        if (phoneBookForm == null) {
            phoneBookForm = new OptionList();
            phoneBookForm.setTitle("Phone book");
            selectAllCommand = new TextButton("Select all", 8, 12);
            selectNoneCommand = new TextButton("Select none", 8, 13);
            doneCommand = new TextButton("Done", 2, 11);
            phoneBookForm.addCommand(SharedCommands.backButton);
            phoneBookForm.addCommand(doneCommand);
            phoneBookForm.setListener(this);
            ((BaseCanvas) phoneBookForm).listener = this;
            ((BaseCanvas) phoneBookForm).listener = this;
        }

        return phoneBookForm;
    }

    public final void open(int selectionMode, Displayable before, FriendController cb) {
        this.previousDisplayable = before;
        this.mode = selectionMode;
        this.callback = cb;
        if (System.getProperty("microedition.pim.version") == null) {
            this.callback.onPhonebookDenied(111);
        } else {
            // The form is cleared before the background read refills it. readContacts shows it
            // only after every row is added.
            this.getForm().clear();
            phoneBookForm.selectionMode = selectionMode;
            if (selectionMode == 1) {
                phoneBookForm.addCommand(selectAllCommand);
                phoneBookForm.addCommand(selectNoneCommand);
            }

            (new Thread() {
                public final void run() {
                    PhoneBookPicker.this.readContacts();
                }
            }).start();
        }
    }

    /**
     * Treats each even index of getContactNames as a name followed by its number, so the array
     * length is taken to be even. Each row shows "name (number)" and stores the number as its
     * data: Ann and 555 give "Ann (555)" with data 555. An empty phone book shows an alert that
     * returns to the previous screen. A phone book that will not open, or any exception, returns
     * there directly.
     */
    private void readContacts() {
        PimContacts contactReader = new PimContacts();

        try {
            String[] contacts;
            if (!PimContacts.isPimSupported()) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(previousDisplayable), previousDisplayable);
                return;
            }

            if (contactReader.openContacts()) {
                if ((contacts = contactReader.getContactNames()).length <= 0) {
                    AlertBox.show("No contact found from phonebook", this.previousDisplayable, 6);
                    return;
                }

                sortPairs(contacts, contacts.length);

                for (int i = 0; i < contacts.length; i += 2) {
                    phoneBookForm.addImageText(null, contacts[i] + " (" + contacts[i + 1] + ")", contacts[i + 1], false);
                }

                ScreenManager.getInstance().show(this, phoneBookForm);
                return;
            }

            ScreenManager.getInstance().show(GridController.getScreenOwner(previousDisplayable), previousDisplayable);
        } catch (Exception e) {
            ScreenManager.getInstance().show(GridController.getScreenOwner(previousDisplayable), previousDisplayable);
        }
    }

    /**
     * Takes no callback, so it reports to the one given to the constructor or to an earlier open.
     */
    public final void openPicker(Displayable prev) {
        this.previousDisplayable = prev;
        if (System.getProperty("microedition.pim.version") == null) {
            this.callback.onPhonebookDenied(111);
        } else {
            (new Thread() {
                public final void run() {
                    PhoneBookPicker.this.importContacts();
                }
            }).start();
        }
    }

    private void importContacts() {
        Object form = null;
        PimContacts contactReader = new PimContacts();

        try {
            if (!PimContacts.isPimSupported()) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(previousDisplayable), previousDisplayable);
                return;
            }

            if (contactReader.openContacts()) {
                String[] pairs;
                // An empty phone book still reaches onContactsPicked, as an empty array.
                if ((pairs = contactReader.getContactNames()).length > 0) {
                    sortPairs(pairs, pairs.length);
                }

                this.callback.onContactsPicked(pairs);
                return;
            }

            ScreenManager.getInstance().show(GridController.getScreenOwner(previousDisplayable), previousDisplayable);
        } catch (Exception e) {
            ScreenManager.getInstance().show(GridController.getScreenOwner(previousDisplayable), previousDisplayable);
        }
    }

    /**
     * getForm runs first so the default Done exists before a command with keyCode 2 replaces it.
     * Otherwise a later first build would overwrite the replacement.
     */
    public final void addCommand(TextButton cmd) {
        this.getForm();
        if (cmd.keyCode == 2) {
            this.doneCommand = cmd;
        }

        this.getForm().addCommand(cmd);
    }

    /**
     * Done and OptionList.selectCommand finish the selection. Any other command either goes back
     * to previousDisplayable or is forwarded to listener when one is set.
     */
    public final void showScreen(TextButton cmd, Displayable displayable) {

        if (cmd == selectAllCommand) {
            this.phoneBookForm.selectAll();
            return;
        }

        if (cmd == selectNoneCommand) {
            this.phoneBookForm.deselectAll();
            return;
        }

        if (cmd != doneCommand && cmd != OptionList.selectCommand) {
            if (cmd == SharedCommands.backButton || cmd == OptionList.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(previousDisplayable), previousDisplayable);
                return;
            }

            if (this.listener != null) {
                this.listener.showScreen(cmd, displayable);
                return;
            }

            return;
        }

        // Multiple selection splits the selected texts and data on "|". When the counts match,
        // names and numbers interleave directly.
        if (this.mode == 1) {
            if (this.phoneBookForm.countSelected() > 0) {
                this.selectedNames = TextUtil.split(this.phoneBookForm.getSelectedTexts(), "|");
                this.selectedNumbers = TextUtil.split(this.phoneBookForm.getSelectedData(), "|");
                this.resultPairs = null;
                if (this.selectedNames.length == this.selectedNumbers.length) {
                    this.resultPairs = new String[this.selectedNames.length * 2];
                    int index = 0;

                    for (int i = 0; i < this.selectedNames.length; ++i) {
                        this.resultPairs[index] = this.selectedNames[i];
                        this.resultPairs[index + 1] = this.selectedNumbers[i];
                        index += 2;
                    }
                } else if (this.selectedNames.length != this.selectedNumbers.length) {
                    this.resultPairs = new String[this.selectedNumbers.length * 2];
                    int index = 0;

                    for (int i = 0; i < this.selectedNumbers.length; ++i) {
                        if (i >= this.selectedNames.length || this.selectedNames[i] == null) {
                            this.resultPairs[index] = "";
                        } else {
                            this.resultPairs[index] = this.selectedNames[i];
                        }

                        this.resultPairs[index + 1] = this.selectedNumbers[i];
                        index += 2;
                    }
                }
            } else {
                // No selection gives an empty array rather than null.
                this.resultPairs = new String[0];
            }
        } else if (this.mode == 0) {
            // Single selection returns the highlighted row's text and data. For any other mode,
            // resultPairs keeps its earlier value.
            this.resultPairs = new String[]{this.phoneBookForm.getItemText(this.phoneBookForm.getSelectedIndex()), (String)this.phoneBookForm.getItemData(this.phoneBookForm.getSelectedIndex())};
        }

        this.callback.onContactsPicked(this.resultPairs);
    }

    /**
     * Selection sort over pairs by upper-cased name that moves each number with its name; length
     * must be even. Because the test is <=, the last of several equal names in the scan is the one
     * swapped forward. Example: bob, 2, Ann, 1 becomes Ann, 1, bob, 2.
     */
    private static void sortPairs(String[] pairs, int length) {
        String[] tmp = new String[2];

        for(int i = 0; i < length; i += 2) {
            int l = i;

            for(int j = i; j < length; j += 2) {
                if (pairs[j].toUpperCase().compareTo(pairs[l].toUpperCase()) <= 0) {
                    l = j;
                }
            }

            tmp[0] = pairs[i];
            tmp[1] = pairs[i + 1];
            pairs[i] = pairs[l];
            pairs[i + 1] = pairs[l + 1];
            pairs[l] = tmp[0];
            pairs[l + 1] = tmp[1];
            tmp[0] = "";
            tmp[1] = "";
        }

    }

    public final void onSizeChanged(int width, int height)
    {
        if (this.listener != null) {
            this.listener.onSizeChanged(width, height);
        }

    }

    /**
     * Drops the form and its commands; getForm recreates them the next time open runs.
     */
    public final void displayed(Displayable source) {
        if (source == phoneBookForm) {
            this.selectAllCommand = null;
            this.doneCommand = null;
            this.selectNoneCommand = null;
            this.phoneBookForm = null;
        }

    }
}
