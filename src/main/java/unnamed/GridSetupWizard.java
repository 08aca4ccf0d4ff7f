/*
 * Runs a setup wizard with four screens: a welcome screen, a phonebook scan, an SMS invite list
 * and a Twitter sign-in form. Each screen is built lazily and cached in a field. Button presses
 * arrive in showScreen, which picks the next screen by comparing the source screen and the command
 * by identity. Picker, invite and settings results come back through handle and onFriendsSelected,
 * yes/no alert answers through onSizeChanged, and the Twitter registration reply through
 * onResponse. launchMode is set whenever the welcome form is fetched and decides whether finishing
 * returns to the home navigator (1) or to the screen saved on the welcome form (2).
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class GridSetupWizard implements ScreenHost, EventHandler, CommandListener, DisplayCallback, ResponseListener {

    private String                   welcomeText = "Welcome to The Grid.<br>"
                                               + "<br>"
                                               + "Please follow these three quick steps to set up you Grid profile.<br>"
                                               + "<br>"
                                               + "First, we will check all the contacts on your phone to see who is already waiting for you!<br>"
                                               + "<br>"
                                               + "Then, we will allow you to setup your Twitter account integration to tweet your blips and status messages<br>"
                                               + "<br>"
                                               + "The last step will be to import current chat contacts from other communities like Gtalk and MSN.<br>"
                                               + "<br>" + "Click \"Ok\" from the Main Menu to proceed.";
    private String                   contactsText = "Now, to setup your contacts. First, we will check who of your friends are already registered. <br>"
                                               + "<br>"
                                               + "Click \"Ok\" from the Main Menu to proceed. <br>"
                                               + "<br>"
                                               + "We are going to check all the contacts within your phonebook. This can take up to 2 mins.";
    private String                   inviteText = "Now that we have sent friend requests to your friends on The Grid, how about telling other friends about Grid? <br>"
                                               + "<br>"
                                               + "Select the users from the following list, and we will send them a free friend request via SMS. We will notify you when they join. <br>"
                                               + "<br>" + "Click \"Ok\" from the Main Menu to proceed";

    public static String             exitWizardMessage = "Are you sure you want to exit the wizard? You can access the wizard by going to Help in the main menu";
    private String                   skipStepMessage = "By Skipping this step you have to exit this wizard. Are you sure you want to exit the wizard? You can access the wizard by going to Help in the main menu";

    /**
     * Each id tags one exit alert, so onSizeChanged can tell which screen to show again when the
     * answer is not 2000.
     */
    private int                      welcomeExitId = 10001, step1ExitId = 10002, step2ExitId = 10003, twitterExitId = 10004, step3ExitId = 10005;
    private GridController           controller;
    /**
     * Holds 1 or 2 as passed to showForm. Mode 2 adds back commands, and finishing returns to the
     * saved previous screen instead of the home navigator.
     */
    private int                      launchMode;

    private TextButton               okButton = new TextButton("Ok", 2, 10);
    private TextButton               skipButton = new TextButton("Skip this step", 8, 12);
    private TextButton               exitButton = new TextButton("Exit wizard", 8, 13);
    private TextButton               inviteMessageButton = new TextButton("Add personal invite message", 8, 15);

    /**
     * These are LCDUI commands handled in commandAction: skip jumps to step 1 and exit asks the
     * welcome exit question.
     */
    private Command                  skipCommand = new Command("Skip this step", 8, 12);
    private Command                  exitCommand = new Command("Exit wizard", 8, 13);

    private TextButton               twitterSkipButton = new TextButton("Skip this step", 8, 12);
    private TextButton               twitterExitButton = new TextButton("Exit wizard", 8, 13);

    private Form2 welcomeForm;
    private Form2 step1Form;
    private Form2 inviteForm;

    private OptionList               contactList;
    private TextButton               selectAllButton;
    private TextButton               selectNoneButton;

    private TextBox                  messageBox;
    /**
     * Optional text typed in the message box and passed with the invites. Cancelling the box
     * leaves the earlier value in place.
     */
    private String                   inviteMessage = "";
    /**
     * Tags the invite request; handle matches this value to move on to the Twitter settings once
     * invites are sent.
     */
    private int                      inviteRequestId = 100;

    private Form2 twitterForm;
    private TextButton               twitterOkButton;

    private TextInputScreen          twitterUserInput, twitterPasswordInput;
    private String                   twitterUser = "";
    private String                   twitterPassword = "";
    /**
     * Set when the settings screen reports stored credentials, so the next submit sends
     * type=update instead of type=register. It is cleared once the update URL is built.
     */
    private boolean                  hasSavedTwitterAccount = false;

    public GridSetupWizard(GridController controller) {
        this.controller = controller;
    }

    /**
     * Sets launchMode as a side effect, so callers that pass 2 also keep mode 2. The form is built
     * once, but its text is cleared and re-added on every call, so the greeting uses the current
     * display name.
     */
    private Form2 getWelcomeForm(int step) {
        launchMode = step;		
        if (welcomeForm == null) {
			welcomeForm = new Form2();
			welcomeForm.setTitle("Grid setup wizard");
			welcomeForm.addCommand(okButton);
			welcomeForm.addCommand(skipButton);
			welcomeForm.addCommand(exitButton);
			welcomeForm.setListener(this);
			((BaseCanvas) welcomeForm).listener = this;
		}

        welcomeForm.clear();

        welcomeForm.addItem(new TextBlock2("Hi ".concat(controller.locationSettings.displayName).concat(". ").concat(welcomeText),
				welcomeForm.getContentWidth(), (short) 100));

        // The back command is removed before it is added, so fetching the form again in mode 2
        // does not depend on whether it was already attached.
        if (step == 2) {
            welcomeForm.removeCommand(SharedCommands.backButton);
            welcomeForm.addCommand(SharedCommands.backButton);
        }

        return welcomeForm;
    }

    private Form2 getStep1Form() {
        if (step1Form == null) {
			step1Form = new Form2();
			step1Form.setTitle("Step 1 of 3");
			step1Form.addItem(new TextBlock2(contactsText, step1Form
					.getContentWidth(), (short) 100));
			step1Form.addCommand(okButton);
			step1Form.addCommand(skipButton);
			step1Form.addCommand(exitButton);
			step1Form.setListener(this);
			((BaseCanvas) step1Form).listener = this;
		}

        // Uses the same back-command handling as the welcome form, keyed on the mode last set by
        // getWelcomeForm.
        if (launchMode == 2) {
            step1Form.removeCommand(SharedCommands.backButton);
            step1Form.addCommand(SharedCommands.backButton);
        }

        return step1Form;
    }

    private Form2 getStep2Form() {
        // Unlike step 1, this form has no skip command; it offers only ok, exit and, in mode 2,
        // back.
        if (inviteForm == null) {
			inviteForm = new Form2();
			inviteForm.setTitle("Step 2 of 3");
			inviteForm.addItem(new TextBlock2(inviteText, inviteForm
					.getContentWidth(), (short) 100));
			inviteForm.addCommand(okButton);
			inviteForm.addCommand(exitButton);
			inviteForm.setListener(this);
			((BaseCanvas) inviteForm).listener = this;
		}

        if (launchMode == 2) {
            inviteForm.removeCommand(SharedCommands.backButton);
            inviteForm.addCommand(SharedCommands.backButton);
        }

        return inviteForm;
    }

    /**
     * Opens the Twitter settings screen with callback type 50001, so its outcome lands in handle.
     * The welcome and step 1 skips, both empty-contact cases and the invite reply all come through
     * here.
     */
    private void showSkipDialog(Displayable previous) {
        controller.menuBuilder.openTwitterSettings(previous, this, 50001);
    }

    /**
     * Stores the previous screen on the welcome form as currentScreen; in mode 2, finishSetup and
     * the back command return to it.
     */
    public final void showForm(int step, Displayable previous) {
        if (previous != null)
            ((BaseCanvas) getWelcomeForm(step)).currentScreen = previous;
        ScreenManager.getInstance().show(this, getWelcomeForm(step));
    }

    /**
     * Entries are added by onFriendsSelected, each carrying its phone number as data. Step 3 gets
     * no back command in either mode.
     */
    private OptionList getStep3Form() {
        if (contactList == null) {
			contactList = new OptionList();
			contactList.setTitle("Step 3 of 3");
			contactList.selectionMode = 1;
			selectAllButton = new TextButton("Select all", 8, 10);
			selectNoneButton = new TextButton("Select none", 8, 11);
			contactList.addCommand(exitButton);
			contactList.addCommand(okButton);
			contactList.addCommand(selectAllButton);
			contactList.addCommand(selectNoneButton);
			contactList.addCommand(inviteMessageButton);
			contactList.setListener(this);
			((BaseCanvas) contactList).listener = this;
		}
        return contactList;
    }

    /**
     * Buddies are fetched from index 0 to pageSize - 1, clamped at 0: a page size of 10 asks for
     * 0..9, and a page size of 0 asks for 0..0.
     */
    private void finishSetup() {
        if (launchMode == 1) {
        	System.out.println("181");
            controller.homeNavigator.show();
            controller.chatManager.controller.fetchBuddiesWithBot(controller.session.friendsList, 0,
					controller.chatManager.pageSize <= 0 ? 0
							: controller.chatManager.pageSize - 1);
        } else if (launchMode == 2) {
            // getWelcomeForm(2) is called only to reach the screen saved by showForm; as a side
            // effect, it also rebuilds the welcome text.
            controller.chatManager.controller.fetchBuddiesWithBot(((BaseCanvas) getWelcomeForm(2))
					.currentScreen, 0,
					controller.chatManager.pageSize <= 0 ? 0
							: controller.chatManager.pageSize - 1);
            ScreenManager.getInstance().show(
					GridController
							.getScreenOwner(((BaseCanvas) getWelcomeForm(2))
									.currentScreen),
					((BaseCanvas) getWelcomeForm(2)).currentScreen);
        }
        // Marks the wizard as done, whatever the launch mode.
        if (DeviceCapabilities.hasRecordStore()) {
            GridController.memoryCache.save("yes", "GridSetupWizard");
        }
    }

    /**
     * Screens and commands are compared by reference, so a rebuilt form or a different button
     * instance falls through with no action.
     */
    public final void showScreen(TextButton command, Displayable displayable) {
        if (command == SharedCommands.backButton
				|| command == BaseCanvas.backCommand) {
            // In mode 1, a back press falls through and does nothing.
            if (launchMode == 2) {
                ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas)getWelcomeForm(2)).currentScreen), ((BaseCanvas)getWelcomeForm(2)).currentScreen);
                return;
            }
        } else {
            if (displayable == welcomeForm) {
                if (command == okButton) {
                    ScreenManager.getInstance().show(this, getStep1Form());
                    return;
                } else if (command == skipButton) {
                    showSkipDialog(welcomeForm);
                    return;
                } else if (command == exitButton) {
                    AlertBox.showYesNo(this, "Alert", exitWizardMessage, welcomeExitId, 6);
                    return;
                }
            } else if (displayable == step1Form) {
                if (command == okButton) {
                	// Starts the phonebook picker with callback id 123; handle checks that id for
                	// result codes 5 and 15.
                	controller.chatManager.canvas.startPhonebookPicker(step1Form, this, 123);
                    return;
                } else if (command == skipButton) {
                	showSkipDialog(displayable);
                	return;
                } else if (command == exitButton) {
                    AlertBox.showYesNo(this, "Alert", exitWizardMessage, step1ExitId,  6);
                    return;
                }
            } else if (displayable == inviteForm) {
                if (command == okButton) {
                    // The list was filled by onFriendsSelected, and every entry is pre-selected
                    // before step 3 is shown. An empty list skips step 3 and goes straight to the
                    // Twitter settings.
                    if (contactList.size() > 0) {
                        contactList.selectAll();
                        ScreenManager.getInstance().show(this, getStep3Form());
                        return;
                    } else {
                     	 AlertBox.showWithTitle("Congratulations", "You have no Non Grid user Contact. Grid setup complete.", null, 6);
                         showSkipDialog(displayable);
                         return;
                    }
                } else if (command == exitButton) {
                    AlertBox.showYesNo(this, "Alert", exitWizardMessage, step2ExitId, 6);
                    return;
                }
            } else if (displayable == twitterForm) {
                if (command == twitterOkButton) {
                    // The typed values are kept in fields, and getTwitterForm writes them back
                    // into the inputs whenever the form is fetched again.
                    twitterUser = twitterUserInput.getLabel();
                    twitterPassword = twitterPasswordInput.getLabel();
                    
                	// An empty user name or password shows an error over this form, and nothing is
                	// sent.
                	if (twitterUser.equalsIgnoreCase("")){
                		AlertBox.showWithTitle("Error", "Please insert your Twitter user name.", displayable, 4);
                		return;
                	}
                	if (twitterPassword.equalsIgnoreCase("")){
                		AlertBox.showWithTitle("Error", "Please insert your Twitter password.", displayable, 4);
                		return;
                	}
                    if (DeviceCapabilities.hasRecordStore()) {
                        // Stored locally as the account's username, the Twitter user and the
                        // password joined with "|". This happens before the server has replied.
                        String tmp = controller.locationSettings.username + "|" + twitterUser + "|" + twitterPassword;
                        GridController.memoryCache.save(tmp, "TWITER_USER_INFORMATION");
                    }
                    
                    String url;
                    // The update type is used once after saved credentials were detected. Clearing
                    // the flag makes any later submit register again.
                    if(hasSavedTwitterAccount){
                    	 url = controller.servletUrl + "registerNetwork?type=update&pk_sUserName=" + controller.locationSettings.username + "&networkName=twitter&userName=" + encode(twitterUser)
                                 + "&password=" + encode(twitterPassword);
                         hasSavedTwitterAccount = false;
                    }else{
                         url = controller.servletUrl + "registerNetwork?type=register" + "&pk_sUserName=" + controller.locationSettings.username + "&networkName=twitter&userName=" + encode(twitterUser)
                                 + "&password=" + encode(twitterPassword);
                    }
                  	// The reply is tagged 102 and arrives in onResponse, which either shows an
                  	// error or completes the setup.
                  	new NetworkTask(this, displayable, url, 20000, 102).submit();
                	System.out.println("Here I am ..........");
                    StatusBar.showWait("Registering user information for twitter...");
                    return;
                } else if (command == twitterSkipButton) {
                    // Skipping Twitter ends the wizard at once.
                    finishSetup();
                    return;
                } else if (command == twitterExitButton) {
                	AlertBox.showYesNo(this, "Alert", exitWizardMessage, twitterExitId,  6);
                    return;
                }
            } else if (displayable == contactList) {
                if (command == okButton) {
                    // Invites go to the checked entries; if none are checked, an error shows and
                    // nothing is sent.
                    sendInvites();
                    return;
                } else if (command == exitButton) {
                	AlertBox.showYesNo(this, "Alert", exitWizardMessage, step3ExitId,  6);
                    return;
                } else if (command == selectAllButton) {
                	contactList.selectAll();
                    return;
                } else if (command == selectNoneButton) {
                	contactList.deselectAll();
                    return;
                } else if (command == inviteMessageButton) {
                    // The message box returns to step 3 through commandAction.
                    ScreenManager.getInstance().show(this, getMessageBox());
                    return;
                }
            } 
        }
    }

    // Percent-encodes a value for use as a URL query parameter.
    private static String encode(String value) {
        byte[] bytes;
        try {
            // UTF-8 is tried first; if the platform lacks it, the default charset is used instead.
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer encoded = new StringBuffer();
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xff turns signed bytes into 0..255, so each non-ASCII byte encodes as
            // two hex digits rather than a negative value.
            int b = bytes[index] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                encoded.append((char) b);
            } else {
                // OR-ing 0x100 forces three hex digits, so substring(1) always keeps two, with any
                // leading zero. A space (0x20) gives "120" and then "%20"; byte 0x0A gives "10a"
                // and then "%0A"; "é" becomes "%C3%A9".
                encoded.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return encoded.toString();
    }

    private TextBox getMessageBox() {
        if (messageBox == null) {
            // Accepts up to 320 characters with constraint 0 (any input).
            messageBox = new TextBox("Message", "", 320, 0);
            messageBox.addCommand(SharedCommands.okCommand);
            messageBox.addCommand(SharedCommands.cancelCommand);
            messageBox.setCommandListener(this);
        }
        return messageBox;
    }

    /**
     * The selected entries' data, the phone numbers, come back as one string, which is split on
     * "|" into the id array.
     */
    private void sendInvites() {
        int selectedNumber = contactList.countSelected();
        if (selectedNumber > 0) {
            String[] selectedIDs = TextUtil.split(contactList.getSelectedData(), "|");
            // The outcome comes back to handle under inviteRequestId.
            controller.desktopCreator.sendInvites(selectedIDs, inviteMessage, contactList, this, inviteRequestId);
            return;
        }
        AlertBox.showWithTitle("Error", "Please select atleast one", contactList, 4);
    }

    /**
     * Handles answers to the exit alerts by id: result 2000 finishes the wizard, and any other
     * result shows the originating screen again.
     */
    public final void onSizeChanged(int id, int result) {
        if (id == welcomeExitId) {
            if (result == 2000)
                finishSetup();
            else
                ScreenManager.getInstance().show(this, welcomeForm);
        }
        if (id == step1ExitId) {
            if (result == 2000)
                finishSetup();
            else
                ScreenManager.getInstance().show(this, step1Form);
        }
        if (id == step2ExitId) {
            if (result == 2000)
                finishSetup();
            else
                ScreenManager.getInstance().show(this, inviteForm);
        }
        if (id == twitterExitId) {
            if (result == 2000)
                finishSetup();
            else
                ScreenManager.getInstance().show(this, getTwitterForm());
        }
        // Step 3 is shown again through the listener stored on the list, which getStep3Form set to
        // this object.
        if (id == step3ExitId) {
            if (result == 2000)
                finishSetup();
            else
                ScreenManager.getInstance().show(((BaseCanvas) contactList).listener, contactList);
        }
        // Id 2001 finishes the setup whatever the result.
        if (id == 2001) {
            finishSetup();
            return;
        }
    }

    /**
     * Built once and never dropped by displayed, so its inputs persist. Each fetch refills them
     * from twitterUser and twitterPassword, which handle may have filled from saved settings.
     */
    private Form2 getTwitterForm() {
        if (twitterForm == null) {
			twitterForm = new Form2();
			twitterForm.setTitle("Update Twitter");
			twitterOkButton = new TextButton(
					"Ok", 2, 10);
			twitterUserInput = new TextInputScreen(twitterForm, twitterForm
					.getContentWidth(), (short) 100,
					"Twitter username:", 0);
			twitterPasswordInput = new TextInputScreen(twitterForm, twitterForm
					.getContentWidth(), (short) 100, "Twitter password:",
					65536);

			TextBlock2 questionLabel = new TextBlock2("Do you have a Twitter account?",
							twitterForm.getContentWidth(), (short) 100);
			TextBlock2 label = new TextBlock2("You can tweet your Grid status message and blips on Twitter from the The Grid!", twitterForm.getContentWidth(), (short) 100);

			twitterForm.addItem(questionLabel);
			twitterForm.addLineBreak();
			twitterForm.addSpace(Fonts.padding);
			twitterForm.addItem(label);
			twitterForm.addLineBreak();
			twitterForm.addSpace(10);
			twitterForm.addLineBreak();
			twitterForm.addItem(twitterUserInput);
			twitterForm.addLineBreak();
			twitterForm.addSpace(10);
			twitterForm.addLineBreak();
			twitterForm.addItem(twitterPasswordInput);

			twitterForm.addCommand(twitterOkButton);
			twitterForm.addCommand(twitterSkipButton);
			twitterForm.addCommand(twitterExitButton);

			twitterForm.setListener(this);
			((BaseCanvas) twitterForm).listener = (this);
		}

        twitterUserInput.setText(twitterUser);
        twitterPasswordInput.setText(twitterPassword);

        return twitterForm;
    }

    /**
     * Handles three callback sources: 50001 from the Twitter settings screen, inviteRequestId
     * after invites are sent, and 123 from the phonebook picker.
     */
    public final void handle(int type, int command, Object argument) {
        if (type == 50001) {
            // Code 0 carries the saved credentials as "user|password"; they prefill the form, and
            // the next submit becomes an update. Code 5 clears that flag and shows the form for a
            // new registration.
            if (command == 0) {
            	String[] separated = TextUtil.split((String) argument, "|");
            	twitterUser = separated[0];
            	twitterPassword = separated[1];
            	hasSavedTwitterAccount = true;
            	AlertBox.showWithTitle("Alert", "We have detected that you have already saved your Twitter details.", getTwitterForm(), 4);
                return;
            }
            else if (command == 5) {
            	hasSavedTwitterAccount = false;
                ScreenManager.getInstance().show(((BaseCanvas) getTwitterForm()).listener, getTwitterForm());
                System.out.println("Back......");
                return;
            }
            else if (command == 15) {
               System.out.println("Cancel.....");
                return;
            }
        } else if (type == inviteRequestId) {
            showSkipDialog(null);
        } else if (type == 123){
        	// The two checks are independent. Code 5 reports no contacts and moves to the Twitter
        	// settings. Code 15 saves the current screen on step 1 and asks whether to leave the
        	// wizard, with the answer handled in onSizeChanged under step1ExitId.
        	if(command == 5){
        		AlertBox.showWithTitle("Alert", "We found no contacts for processing, Grid setup complete.", null, 6);
        		showSkipDialog(null);
        	} if (command == 15) {
            	((BaseCanvas) step1Form).currentScreen = (GridController.display.getCurrent());
            	AlertBox.showYesNo(this, "Alert", skipStepMessage, step1ExitId, 6);
            }
        }
    }

    /**
     * Ok stores the typed text as inviteMessage, while cancel keeps the earlier text; both return
     * to step 3.
     */
    public final void commandAction(Command cmdDef, Displayable displayable) {
        if (cmdDef == skipCommand) {
            ScreenManager.getInstance().show(this, getStep1Form());
        } else if (cmdDef == exitCommand) {
        	AlertBox.showYesNo(this, "Alert", exitWizardMessage, welcomeExitId,  6);
        } else if (displayable == messageBox) {
            if (cmdDef == SharedCommands.okCommand) {
                inviteMessage = messageBox.getString();
                ScreenManager.getInstance().show(this, getStep3Form());
            } else if (cmdDef == SharedCommands.cancelCommand) {
                ScreenManager.getInstance().show(this, getStep3Form());
            }
        }
    }

    /**
     * Rebuilds step 3 with each contact as a checked entry such as "Name(123)", carrying the
     * number as its data; names and numbers are paired by index. The invite explanation (step 2)
     * is shown before the list.
     */
    public final void onFriendsSelected(String[] names, String[] numbers) {
    	System.out.println("Here I am..");
        getStep3Form().clear();
        if (names != null || numbers != null) {
            for (int index = 0; index < names.length; index++) {
                contactList.addImageText(null, names[index]
						.concat("(").concat(numbers[index]).concat(")"), numbers[index],
						true);
            }
        }
        ScreenManager.getInstance().show(this, getStep2Form());
    }

    private void clearWelcomeForm() {
    	welcomeForm = null;
    }

    private void clearStep1Form() {
    	step1Form = null;
    }

    private void clearStep2Form() {
    	inviteForm = null;
    }

    private void clearStep3Form() {
    	contactList = null;
    }

    private void clearMessageBox() {
    	messageBox = null;
    }

    /**
     * Drops the cached reference to whichever wizard screen is passed, so its getter builds a new
     * one next time. The Twitter form is not in this chain and keeps its state.
     */
    public final void displayed(Displayable displayable) {
        if (displayable == welcomeForm)
            clearWelcomeForm();
        else if (displayable == step1Form)
            clearStep1Form();
        else if (displayable == inviteForm)
            clearStep2Form();
        else if (displayable == contactList)
            clearStep3Form();
        else if (displayable == messageBox)
            clearMessageBox();
    }

    /**
     * Splits the reply on "|" and treats a first field starting with ERROR as failure, which
     * leaves the user on the Twitter form. Otherwise it marks the wizard done, resets home and
     * fetches the first page of buddies.
     */
    public final void onResponse(Displayable displayable, byte[] result, int hashCode, int requestId, Object requestData) {
        String[] separated;
        boolean error = (separated = TextUtil.split(new String(result), "|"))[0].startsWith("ERROR");
        if(error){
        	AlertBox.showWithTitle("Error", "Twitter user information can not save now. please try again.", twitterForm, 4);
        	return;
        }
        if (DeviceCapabilities.hasRecordStore()) GridController.memoryCache.save("yes", "GridSetupWizard");
        controller.resetHome();
		controller.chatManager.controller.fetchBuddiesWithBot(controller.session
				.friendsList, 0, controller.chatManager.pageSize <= 0 ? 0
				: controller.chatManager.pageSize - 1);
    }
}
