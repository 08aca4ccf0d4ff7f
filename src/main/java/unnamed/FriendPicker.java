/*
 * Lets the user pick one or more contacts from the session roster and reports the choice to the
 * controller through onDialogResult. Success sends code 0 with the built values; failure sends
 * code 2 with null. Callers set optional filters with setFilters, then call showPicker, which
 * validates its arguments, refills the list through loadFriends and makes it current. The list's
 * commands come back through onScreenChanged, where Done or Select turns the checked or selected
 * rows into values shaped by optionType in buildValues. Filters last for a single run: a result, a
 * failure or Back clears them via resetFilters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class FriendPicker implements DisplayListener {
    private RosterModel session;
    private FriendsController2 controller;
    private OptionList list;
    private Command2 doneCommand;
    private Command2 selectAllCommand;
    private Command2 selectNoneCommand;
    /**
     * Result shape used by buildValues, from 0 to 5; showPicker stores it only after checking it
     * is in that range.
     */
    private int optionType;
    public DisplayListener nextListener = null;
    private int callbackId;
    private String[] excludedIds;
    private String[] extraEntries;
    private String[] includedIds;
    /**
     * Set once loadFriends meets the first entry whose key is in includedIds; from then on
     * defaultSelection stops moving.
     */
    private boolean foundSelection = false;
    /**
     * Row of the first included entry after loadFriends; with none included it ends on the last
     * row added. Example: rows A, B, C with only B included give 1; with none included they give
     * 2.
     */
    public int defaultSelection = 0;
    /**
     * 6 applies no flag filter in matchesFilter, since no branch there tests it; values 0 to 5
     * restrict rows by contact flags.
     */
    private int filterType = 6;

    public FriendPicker(RosterModel session, FriendsController2 controller) {
        this.session = session;
        this.controller = controller;
        // Creating the list here means setSelectedIndex, which uses the field directly, never sees
        // it null.
        this.getList();
    }

    /**
     * Stores the screen that Back and Options return to; the cast requires the OptionList to be a
     * BaseCanvas at run time.
     */
    public final void setDisplayable(Displayable previous) {
        ((BaseCanvas)this.getList()).previousDisplay = previous;
    }

    public final Displayable getDisplayable() {
        return ((BaseCanvas)this.getList()).previousDisplay;
    }

    /**
     * Builds the list and its commands only on the first call and returns the same instance
     * afterwards. Registering this picker as navigation listener routes the list's commands to
     * onScreenChanged.
     */
    public final OptionList getList() {
        if(this.list == null) {
            this.list = new OptionList();
            this.list.setTitle2("Select friend");
            // Starts in checked mode (style 1); showPicker overwrites the style on every run.
            this.list.style = 1;
            this.doneCommand = new Command2("Done", 2, 10);
            this.selectAllCommand = new Command2("Select all", 8, 11);
            this.selectNoneCommand = new Command2("Select none", 8, 12);
            this.list.addCommand(this.doneCommand);
            this.list.addCommand(this.selectAllCommand);
            this.list.addCommand(this.selectNoneCommand);
            this.list.addCommand(Commands.backCommandItem);
            this.list.addCommand(GridMidlet.homeCommand);
            this.list.setNavigationListener(this);
        }

        return this.list;
    }

    public final void setSelectedIndex(int index) {
        this.defaultSelection = index;
        this.list.scrollToIndex(index);
    }

    /**
     * Appends rows without clearing, so showPicker clears the list first. Contacts come first in
     * roster order, then the extra entries; returns how many rows were added.
     */
    private int loadFriends(boolean includeHighlighted, boolean withIcons) {
        int count = 0;
        this.foundSelection = false;
        this.defaultSelection = 0;
        Vector contacts = this.session.contacts;
        int last = this.session.contacts.size() - 1;

        for(int index = 0; index <= last; ++index) {
            ListItem contact;
            if(this.matchesFilter(contact = (ListItem)contacts.elementAt(index), includeHighlighted)) {
                if(!this.foundSelection) {
                    this.foundSelection = this.isIncluded(contact.key);
                    this.defaultSelection = count;
                }

                ++count;
                // A row is checked when the contact's key is in includedIds, while the value
                // stored for the row is getIdentifier().
                this.list.addItemWithValue(withIcons ? ImageCache.getImage(contact.flags) : null, contact.label, contact.getIdentifier(), this.isIncluded(contact.key));
            }
        }

        // Extra entries come as label/value pairs
        if(this.extraEntries != null && this.extraEntries.length % 2 == 0) {
            // An odd-length extraEntries is skipped as a whole by the guard above. Example: {"Me",
            // "id1"} adds one row labelled Me with value id1, checked if id1 is in includedIds.
            for(int index = 0; index < this.extraEntries.length; index += 2) {
                if(!this.foundSelection) {
                    this.foundSelection = this.isIncluded(this.extraEntries[index + 1]);
                    this.defaultSelection = count;
                }

                ++count;
                this.list.addItemWithValue(null, this.extraEntries[index], this.extraEntries[index + 1], this.isIncluded(this.extraEntries[index + 1]));
            }
        }

        return count;
    }

    /**
     * Linear search using equals; a null or empty includedIds means nothing is preselected. The id
     * must be non-null.
     */
    private boolean isIncluded(String id) {
        boolean included = false;
        if(this.includedIds != null && this.includedIds.length > 0) {
            for(int index = 0; index < this.includedIds.length; ++index) {
                if(id.equals(this.includedIds[index])) {
                    included = true;
                    break;
                }
            }
        } else {
            included = false;
        }

        return included;
    }

    /**
     * Rejects highlighted contacts unless includeHighlighted is set, then filters by filterType: 0
     * keeps flags 13, 1 keeps 12, 2 keeps 15, 3 keeps 13 or 15, 4 keeps 13 or 12, 5 keeps 12 or
     * 15, and 6 keeps all. Remaining contacts are dropped if their key is in excludedIds.
     */
    private boolean matchesFilter(ListItem contact, boolean includeHighlighted) {
        if(!includeHighlighted) {
            if(contact.highlighted) {
                return false;
            }
        }

        if(this.filterType == 0 && contact.flags != 13) {
            return false;
        } else if(this.filterType == 1 && contact.flags != 12) {
            return false;
        } else if(this.filterType == 2 && contact.flags != 15) {
            return false;
        } else if(this.filterType == 4 && contact.flags != 13 && contact.flags != 12) {
            return false;
        } else if(this.filterType == 3 && contact.flags != 13 && contact.flags != 15) {
            return false;
        } else if(this.filterType == 5 && contact.flags != 12 && contact.flags != 15) {
            return false;
        } else {
            if(this.excludedIds != null) {
                for(int index = 0; index < this.excludedIds.length; ++index) {
                    if(contact.key.equals(this.excludedIds[index])) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * A null or empty array leaves the earlier value in place rather than clearing it. A
     * filterType outside 0 to 6 is stored as 6, so an unknown type turns off flag filtering.
     */
    public final void setFilters(String[] excludedIds, String[] extraEntries, String[] includedIds, int filterType) {
        if(excludedIds != null) {
            if(excludedIds.length != 0) {
                this.excludedIds = excludedIds;
            }
        }

        if(extraEntries != null) {
            if(extraEntries.length != 0) {
                this.extraEntries = extraEntries;
            }
        }

        if(includedIds != null) {
            if(includedIds.length != 0) {
                this.includedIds = includedIds;
            }
        }

        if(filterType != 0) {
            if(filterType != 1) {
                if(filterType != 2) {
                    if(filterType != 3) {
                        if(filterType != 4) {
                            if(filterType != 5) {
                                if(filterType != 6) {
                                    this.filterType = 6;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        this.filterType = filterType;
    }

    /**
     * listType 0 gives single selection and 1 gives checked rows. Any other listType, or an option
     * outside 0 to 5, reports code 2 with null to the controller and clears the filters without
     * showing anything.
     */
    public final void showPicker(int listType, int option, boolean includeHighlighted, boolean withIcons, int callbackId) {
        try {
            if(listType != 0) {
                if(listType != 1) {
                    this.controller.onDialogResult(2, (String[])null, callbackId);
                    new IllegalArgumentException("listType value must be one of CustomList.IMPLICIT or listType == CustomList.MULTIPLE");
                    this.resetFilters();
                    return;
                }
            }

            if(option != 3) {
                if(option != 2) {
                    if(option != 5) {
                        if(option != 4) {
                            if(option != 0) {
                                if(option != 1) {
                                    this.controller.onDialogResult(2, (String[])null, callbackId);
                                    new IllegalArgumentException("option parameter must be between 0 and 5 or one of OPTION_JID, OPTION_ALIAS_NAME, OPTION_ALIAS_USER_JID, OPTION_ALIAS_USER_NAME, OPTION_JID, OPTION_USER_NAME static variables defined in this class");
                                    this.resetFilters();
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            this.optionType = option;
            this.callbackId = callbackId;
            // Clearing is needed because loadFriends only appends, so rows from an earlier run
            // would otherwise remain.
            this.getList().clear();
            this.list.style = listType;
            if(listType == 0) {
                this.list.removeCommand(this.selectAllCommand);
                this.list.removeCommand(this.selectNoneCommand);
            } else {
                this.list.removeCommand(this.selectAllCommand);
                this.list.removeCommand(this.selectNoneCommand);
                this.list.addCommand(this.selectAllCommand);
                this.list.addCommand(this.selectNoneCommand);
            }

            int count = this.loadFriends(includeHighlighted, withIcons);
            // An empty result counts as a failure: the controller gets code 2 and the list is not
            // shown.
            if(count == 0) {
                this.controller.onDialogResult(2, (String[])null, callbackId);
                new IllegalArgumentException("Your given list property could not yield any friend, Please check your search properties passed to me");
                this.resetFilters();
            } else {
                this.session.midlet.getDisplay().setCurrent(this.list);
            }

        } catch (Exception e) {
            this.controller.onDialogResult(2, (String[])null, callbackId);
            this.resetFilters();
        }
    }

    /**
     * Maps parallel ids and labels to the result array. 0 returns ids, 1 the first piece of each
     * id split on "@", 2 labels, 3 label and id pairs, 4 label and user-part pairs, 5 label, user
     * part and id triples. Example with option 5, id "ann@host" and label "Ann": {"Ann", "ann",
     * "ann@host"}. labels must be at least as long as ids.
     */
    private String[] buildValues(String[] ids, String[] labels) {
        String[] values = null;
        if(this.optionType == 0) {
            values = ids;
        } else if(this.optionType == 1) {
            values = new String[ids.length];

            for(int index = 0; index < values.length; ++index) {
                String[] parts = StringUtil.split(ids[index], "@");
                values[index] = parts[0];
            }
        } else if(this.optionType == 2) {
            values = labels;
        } else {
            int source;
            if(this.optionType == 3) {
                // Two slots per picked row, so index advances by 2 while source advances by 1.
                values = new String[ids.length * 2];
                source = 0;

                for(int index = 0; index < values.length; index += 2) {
                    values[index] = labels[source];
                    values[index + 1] = ids[source++];
                }
            } else if(this.optionType == 4) {
                values = new String[ids.length * 2];
                source = 0;

                for(int index = 0; index < values.length; index += 2) {
                    values[index] = labels[source];
                    String[] parts = StringUtil.split(ids[source++], "@");
                    values[index + 1] = parts[0];
                }
            } else if(this.optionType == 5) {
                values = new String[ids.length * 3];
                source = 0;

                for(int index = 0; index < values.length; index += 3) {
                    values[index] = labels[source];
                    values[index + 1] = StringUtil.split(ids[source], "@")[0];
                    values[index + 2] = ids[source++];
                }
            }
        }

        return values;
    }

    /**
     * Ignores commands for any other screen. Done and cmdSelect both fall through to the result
     * code below; every other command is handled here and returns.
     */
    public final void onScreenChanged(Command2 command, Displayable displayable) {
        if(displayable == this.list) {
            if(command != this.doneCommand) {
                if(command != BaseCanvas.cmdSelect) {
                    if(command.equals(GridMidlet.homeCommand)) {
                        this.session.midlet.navigate();
                        return;
                    }

                    if(command == this.selectAllCommand) {
                        this.list.selectAll();
                        return;
                    }

                    if(command == this.selectNoneCommand) {
                        this.list.deselectAll();
                        return;
                    }

                    // Back clears the filters and returns to the stored screen without calling the
                    // controller; Options returns there but keeps the filters.
                    if(command.equals(Commands.backCommandItem)) {
                        this.resetFilters();
                        GridMidlet.display.setCurrent(this.getDisplayable());
                        return;
                    }

                    if(command.equals(BaseCanvas.cmdOptions)) {
                        GridMidlet.display.setCurrent(this.getDisplayable());
                        return;
                    }

                    // Commands not recognised here go on to nextListener, if one is set.
                    if(this.nextListener != null) {
                        this.nextListener.onScreenChanged(command, displayable);
                    }

                    return;
                }
            }

            String[] ids;
            String[] labels;
            String[] values;
            if(this.list.style == 1) {
                // In checked mode at least one row must be checked; otherwise an alert is shown
                // over the list and the picker stays open.
                if(this.list.getCheckedCount() <= 0) {
                    AlertScreen.showAlert("Select at least one friend", this.list, 4);
                    return;
                }

                try {
                    // Checked values and labels come back joined with "|", so splitting both keeps
                    // them in the same order for buildValues.
                    ids = StringUtil.split(this.list.getCheckedValues(), "|");
                    labels = StringUtil.split(this.list.getCheckedLabels(), "|");
                    values = this.buildValues(ids, labels);
                    this.controller.onDialogResult(0, values, this.callbackId);
                    this.resetFilters();
                } catch (Exception e) {
                    this.controller.onDialogResult(2, (String[])null, this.callbackId);
                    this.resetFilters();
                }
            } else if(this.list.style == 0) {
                try {
                    // Single mode returns only the row at the current selected index.
                    ids = new String[]{this.list.getItemValue(this.list.getSelectedIndex())};
                    labels = new String[]{this.list.getItemLabel(this.list.getSelectedIndex())};
                    values = this.buildValues(ids, labels);
                    this.controller.onDialogResult(0, values, this.callbackId);
                    this.resetFilters();
                } catch (Exception e) {
                    this.controller.onDialogResult(2, (String[])null, this.callbackId);
                    this.resetFilters();
                }
            }

        }
    }

    /**
     * Clears the filters so the next showPicker starts unfiltered unless setFilters is called
     * again.
     */
    private void resetFilters() {
        this.excludedIds = null;
        this.extraEntries = null;
        this.includedIds = null;
        this.filterType = 6;
    }

    /**
     * Clears the filters and passes the index on to the session's select.
     */
    public final void onEvent(int index, int unusedArg) {
        this.resetFilters();
        this.session.select(index);
    }
}
