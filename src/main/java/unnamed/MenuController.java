/*
 * Builds two lazily created forms and routes their commands: an About form with a help link, a
 * grid-setup and a competition command, and a competition form showing the COMPETITION_MESSAGE
 * setting. Each form stores the screen it was opened from in currentScreen, so a back command can
 * return there, after which the cached form is dropped and rebuilt on next use. It also checks and
 * normalizes mobile numbers, accepting 10 digits starting with 0 or 11 digits starting with 27,
 * after removing one leading plus.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class MenuController implements ScreenHost, DisplayCallback {
    public GridController midlet;
    private Form2 wizardMenu;
    private TextButton competitionCommand;
    private TextButton gridSetupCommand;
    private Form2 competitionMenu;

    public MenuController(GridController midlet) {
        this.wizardMenu = null;
        this.competitionMenu = null;
        this.midlet = midlet;
    }

    /**
     * The form is built only while the cache is empty, but currentScreen is set on every call, so
     * back returns to the latest caller even when the form is reused.
     */
    private Form2 buildWizardMenu(Displayable cm) {
        if (this.wizardMenu == null) {
            this.wizardMenu = new Form2();
            this.wizardMenu.addCommand(HelpController.helpLink);
            this.gridSetupCommand = new TextButton("Grid setup wizard", 0 + 7 + 1, 24 + 1);
            this.wizardMenu.addCommand(this.gridSetupCommand);
            this.competitionCommand = new TextButton("Competition", 0 + 7 + 1, 23 + 1);
            this.wizardMenu.addCommand(this.competitionCommand);
            this.wizardMenu.addCommand(SharedCommands.backButton);
            this.wizardMenu.setListener(this);
            ((BaseCanvas) this.wizardMenu).listener = this;
            this.wizardMenu.setTitle("About");
            String product = "The Grid";
            String[] titles = {"Product", "Version", "Device", "Model"};
            // Each value gets a leading space, and the rows pair Product, Version, Device and
            // Model with the product name, the MIDlet-Version application property, the midlet
            // theme and the layout name.
            String[] items = {new StringBuffer().append(" ").append(product).toString(), new StringBuffer().append(" ").append(this.midlet.getAppProperty("MIDlet-Version")).toString(), new StringBuffer().append(" ").append(this.midlet.theme).toString(), new StringBuffer().append(" ").append(this.midlet.layoutName).toString()};
            this.wizardMenu.addTable(titles, Fonts.menuFont, items, Fonts.labelFont);
        }
        ((BaseCanvas) this.wizardMenu).currentScreen = cm;
        return this.wizardMenu;
    }

    public final void showWizard(Displayable cm) {
        ScreenManager.getInstance().show(this, buildWizardMenu(cm));
    }

    private Form2 getCompetitionMenu() {
        if (this.competitionMenu == null) {
            this.competitionMenu = new Form2();
            this.competitionMenu.setTitle("Competition");
            this.competitionMenu.addCommand(SharedCommands.backButton);
            this.competitionMenu.setListener(this);
            ((BaseCanvas) this.competitionMenu).listener = this;
        }
        return this.competitionMenu;
    }

    /**
     * Callers must create the form first, as showCompetitionFor does through getCompetitionMenu,
     * because addItem below uses competitionMenu without a null check.
     */
    private void showCompetition() {
        if (this.competitionMenu != null) {
            // Clearing first keeps repeated openings from stacking older message blocks on the
            // same form.
            this.competitionMenu.clear();
        }
        String message = GridController.getSetting("COMPETITION_MESSAGE");
        // The message is wrapped to the form's content width, and updateLayout then recomputes
        // positions with the new block.
        this.competitionMenu.addItem(new TextBlock2(message, this.competitionMenu.getContentWidth()));
        this.competitionMenu.updateLayout();
    }

    public final void showCompetitionFor(Displayable cm) {
        ((BaseCanvas) getCompetitionMenu()).currentScreen = cm;
        showCompetition();
        ScreenManager.getInstance().show(this, this.competitionMenu);
    }

    /**
     * The home command is handled before anything else, whatever form sent it. Other commands act
     * only when they come from one of the two cached forms and are ignored otherwise.
     */
    public final void showScreen(TextButton commandKey, Displayable cm) {
        if (commandKey == GridController.homeCommand) {
            this.midlet.resetHome();
            return;
        }
        if (cm == this.wizardMenu) {
            if (commandKey == HelpController.helpLink) {
                this.midlet.eventRouter.handleCommand(5002, this.wizardMenu);
            } else if (commandKey == this.competitionCommand) {
                showCompetitionFor(cm);
            } else if (commandKey == this.gridSetupCommand) {
                this.midlet.notifier.showForm(2, cm);
            }
            // Back is checked after the other branches. It shows the remembered screen with the
            // owner GridController reports for it, then drops the form so the next showWizard
            // rebuilds it with fresh values.
            if (commandKey == SharedCommands.backButton || commandKey == BaseCanvas.backCommand) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) this.wizardMenu).currentScreen), ((BaseCanvas) this.wizardMenu).currentScreen);
                this.wizardMenu = null;
            }
        } else if (cm == this.competitionMenu && (commandKey == SharedCommands.backButton || commandKey == BaseCanvas.backCommand)) {
            // The competition form only reacts to back, returning to the screen it was opened from
            // and discarding the cached form.
            ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) this.competitionMenu).currentScreen), ((BaseCanvas) this.competitionMenu).currentScreen);
            this.competitionMenu = null;
        }
    }

    /**
     * Returns true only for an all-digit number of 10 digits starting with 0, or 11 digits
     * starting with 27, after one leading plus is removed. With checkOwnNumber set, the user's own
     * username is rejected, compared after the plus is removed. Example: "+27821234567" becomes
     * "27821234567", which has 11 digits and starts with 27, so it is valid.
     */
    public final boolean isValidPhone(String phoneNumber, boolean checkOwnNumber) {
        boolean isValid = false;
        if (phoneNumber != null && !phoneNumber.equals("")) {
            if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
            if (!isDigits(phoneNumber)) {
                isValid = false;
            } else if (phoneNumber.equals(this.midlet.locationSettings.username) && checkOwnNumber) {
                isValid = false;
            } else if (phoneNumber.length() == 10 || phoneNumber.length() == 11) {
                if (phoneNumber.length() == 10) {
                    isValid = phoneNumber.startsWith("0");
                } else if (phoneNumber.length() == 11) {
                    isValid = phoneNumber.startsWith("27");
                } else {
                    isValid = true;
                }
            } else {
                isValid = false;
            }
        } else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * An empty string passes this check, but both callers reject empty input before calling it.
     */
    private static boolean isDigits(String phoneNumber) {
        for (int i = 0; i < phoneNumber.length(); i++) {
            if (!Character.isDigit(phoneNumber.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same rules as isValidPhone, but each rejection shows one alert naming the reason
     * and returns false. The branches exclude each other, so a call shows at most one alert. With
     * forInvite set, the user's own number is rejected with a message about invitations.
     */
    public final boolean validatePhone(String phoneNumber, boolean forInvite) {
        boolean isValid = false;
        if (phoneNumber != null && !phoneNumber.equals("")) {
            if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
            if (!isDigits(phoneNumber)) {
                AlertBox.showWithTitle("Wrong Input", "Your cell number is invalid", null, 4);
            } else if (phoneNumber.equals(this.midlet.locationSettings.username) && forInvite) {
                AlertBox.showWithTitle("Wrong Input", "You cannot invite yourself to a group. Try adding someone else", null, 4);
            } else if (phoneNumber.length() == 10 || phoneNumber.length() == 11) {
                if (phoneNumber.length() == 10) {
                    if (!phoneNumber.startsWith("0")) {
                        AlertBox.showWithTitle("Wrong Input", new StringBuffer().append("Mobile number should start with 0 for ").append(10).append(" digit. ").toString(), null, 4);
                    } else {
                        isValid = true;
                    }
                } else if (phoneNumber.length() == 11) {
                    if (!phoneNumber.startsWith("27")) {
                        AlertBox.showWithTitle("Wrong Input", new StringBuffer().append("Mobile number should start with 27 for ").append(11).append(" digit.").toString(), null, 4);
                    } else {
                        isValid = true;
                    }
                } else {
                    isValid = true;
                }
            } else {
                AlertBox.showWithTitle("Wrong Input", new StringBuffer().append("Mobile number should be ").append(10).append(" or ").append(11).append(" digits long.").toString(), null, 4);
            }
        } else {
            AlertBox.showWithTitle("Error", "Please enter a mobile number to continue.", null, 4);
        }
        return isValid;
    }

    /**
     * Rewrites the local 10-digit form into the 27 form, so "0821234567" becomes "27821234567". It
     * does not validate: other inputs only lose a leading plus, and a null argument throws from
     * startsWith.
     */
    public static String normalizePhone(String phoneNumber) {
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.substring(1);
        }
        if (phoneNumber.startsWith("0") && phoneNumber.length() == 10) {
            phoneNumber = new StringBuffer().append("27").append(phoneNumber.substring(1)).toString();
        }
        return phoneNumber;
    }

    /**
     * Only the width is passed on, to chatManager.handleKey.
     */
    public final void onSizeChanged(int w, int h) {
        this.midlet.chatManager.handleKey(w);
    }

    private void clearWizard() {
        this.competitionCommand = null;
        this.gridSetupCommand = null;
        this.wizardMenu = null;
    }

    private void clearCompetition() {
        this.competitionMenu = null;
    }

    /**
     * When the callback reports one of the cached forms, that cache is dropped. For the About form
     * its two command buttons are cleared as well, so the next open builds new ones.
     */
    public final void displayed(Displayable disp) {
        if (disp == this.wizardMenu) {
            clearWizard();
        } else if (disp == this.competitionMenu) {
            clearCompetition();
        }
    }
}
