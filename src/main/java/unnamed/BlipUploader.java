/*
 * Runs the text-blip upload flow. It builds the blip menu and the upload form once and keeps them,
 * resets them for each use, checks the name and text, and builds a dropBlip URL with the chosen
 * groups as circles. The message bytes go to UploadManager. Results come back through onResponse:
 * response type 10012 is an upload and 150 is a group list. showScreen dispatches commands by
 * comparing the screen, then the command, by identity. onSizeChanged handles the follow-up to the
 * success alert. displayed drops the fields for a screen it is given, so the matching build method
 * makes a new one next time.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

public final class BlipUploader
  implements ResponseListener, ScreenHost, DisplayCallback
{
    /**
     * With the fixed values "txt" and "Text", only the text branch of uploadBlip sends data, and
     * the empty-text check always applies.
     */
    private String fileExtension = "txt";
    private String blipType = "Text";
    private boolean tweet = false;
    private GridController midlet;
    private UploadManager uploader;
    /**
     * Set on a successful upload. onSizeChanged returns to this screen.
     */
    private Displayable lastScreen = null;
    /**
     * Passed to showChoice for the success alert. onSizeChanged treats a first argument equal to
     * it as that alert's follow-up.
     */
    private static int alertTimeout = 10050;

    private ToggleTextItem tweetCheckbox;
    private Form2 blipMenu;
    private BlipButton imageBlipButton;
    private BlipButton textBlipButton;
  
    private Form2 uploadForm;
    private TextInputScreen blipNameField;
    private TextInputScreen blipTextField;
    private SelectionDialog groupsList;
    private TextButton refreshCommand;
    private TextButton uploadCommand;
    private TextButton viewDetailsCommand; 

    public BlipUploader(GridController midlet)
    {
      this.midlet = midlet;
      this.uploader = new UploadManager();
    }

    public final void showScreen(TextButton command, Displayable screen)
    {
      if (screen == blipMenu)
      {
        if (command == GridController.homeCommand) {
          midlet.resetHome();
          return;
        }
        // BlipUploader treats BaseCanvas.backCommand the same as the back button. Back returns to the screen
        // stored in currentScreen when the menu was shown.
        if ((command == SharedCommands.backButton) || (command == BaseCanvas.backCommand)) {
          ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) blipMenu).currentScreen), ((BaseCanvas) blipMenu).currentScreen);
          return;
        }
      } else if (screen == uploadForm) {
        if (command == uploadCommand) {
          // The text must be non-empty only for Text blips, but every blip needs a name. Each
          // failure shows an alert over the form and sends nothing.
          if ((blipTextField.getLabel().trim().equals("")) && (blipType.equalsIgnoreCase("Text"))) {
            AlertBox.showWithTitle("Warning", "Sorry, you cannot drop an empty blip. You have to say something", uploadForm, 4);
            return;
          }
          if (blipNameField.getLabel().trim().equals("")) {
            AlertBox.showWithTitle("Warning", "Sorry, you cannot drop a blip without a name", uploadForm, 4);
            return;
          }

          tweet = false;
          if (tweetCheckbox.checked) {
            tweet = true;
          }
          // The coordinates come from the chat screen's cursor: Y is passed as the longitude
          // argument and X as the latitude argument.
          uploadBlip(midlet.getChatScreen().getCursorY(), midlet.getChatScreen().getCursorX());
          return;
        }
        if (command == GridController.homeCommand) {
          midlet.resetHome();
          return;
        }
        if ((command == SharedCommands.backButton) || (command == BaseCanvas.backCommand)) {
          ScreenManager.getInstance().show(GridController.getScreenOwner(((BaseCanvas) uploadForm).currentScreen), ((BaseCanvas) uploadForm).currentScreen);
          return;
        }
      }
      else if (screen == groupsList.list) {
        if (command == refreshCommand) {
          // Asks contactsView to reload the groups with this object as listener. onResponse
          // handles type 150 for this list by refilling it.
          this.midlet.contactsView.refreshGroups(this.midlet.locationSettings.username, this.groupsList.list, this);
        }
        else if (command == viewDetailsCommand)
          showGroupDetails(screen);
      }
    }

    public final void showTextUpload(Displayable returnScreen) {
      // The menu is built even though the upload form is what gets shown. uploadBlip hands
      // blipMenu.currentScreen to the uploader, so that field must exist and hold the return
      // screen.
      buildBlipMenu();
      ((BaseCanvas) blipMenu).currentScreen = returnScreen;
      ScreenManager.getInstance().show(this, prepareUploadForm("Text", returnScreen));
    }

    private Form2 buildBlipMenu() {
      if (blipMenu == null)
      {
        blipMenu = new Form2();
        blipMenu.setHeading("Blip upload menu");
        imageBlipButton = new BlipButton("Image blip", (short)-100);
        // The text button copies the image button's size, so both share one label-derived size.
        textBlipButton = new BlipButton("Text blip", imageBlipButton.getWidth2(), imageBlipButton.getContentHeight());
        new BlipButton("Video blip", imageBlipButton.getWidth2(), imageBlipButton.getContentHeight());

        blipMenu.addLineBreak();
        // A spacer of one fifth of the view height pushes the button down from the heading.
        blipMenu.addSpace(blipMenu.getViewHeight() * 1 / 5);
        blipMenu.addLineBreak();
        // centre the text blip button horizontally
        blipMenu.addGap((blipMenu.getContentWidth() - textBlipButton.getWidth2()) / 2, (short)((blipMenu.getContentWidth() - textBlipButton.getWidth2()) / 2 * 100 / blipMenu.getContentWidth()));
        blipMenu.addItem(textBlipButton);
        blipMenu.addLineBreak();

        // Makes this object the command bar's ScreenHost, the role in which showScreen receives
        // the home and back commands added next.
        blipMenu.setListener(this);
        blipMenu.addCommand(GridController.homeCommand);
        blipMenu.addCommand(SharedCommands.backButton);
      }

      return blipMenu;
    }

    private Form2 prepareUploadForm(String type, Displayable screen) {
      buildUploadForm();
      // The groups are reloaded on every call, so the list mirrors contactsView.groupNames and no
      // earlier selection survives.
      refreshGroups();
      if (type.equalsIgnoreCase("Text"))
      {
        uploadForm.setHeading("Upload text blip");
        
      }
      // Clearing both fields keeps a previous blip's text from reappearing. The stored screen is
      // where back returns to.
      blipNameField.setText("");
      blipTextField.setText("");
      ((BaseCanvas) uploadForm).currentScreen = screen;
      return uploadForm;
    }

    private Form2 buildUploadForm() {
      if (uploadForm == null)
      {
        uploadForm = new Form2();
        uploadForm.setHeading("Upload text blip");
        blipNameField = new TextInputScreen(uploadForm, uploadForm.getContentWidth(), (short)100, "Blip name:", 0);
        uploadForm.addItem(blipNameField);
        uploadForm.addLineBreak();
        uploadForm.addSpace(8);
        uploadForm.addLineBreak();

        blipTextField = new TextInputScreen(uploadForm, uploadForm.getContentWidth(), (short)100, "Blip text:", 0);
        // The blip text is capped at 320 characters.
        blipTextField.setMaxLength(320);
        uploadForm.addItem(blipTextField);

        uploadForm.addLineBreak();
        uploadForm.addSpace(8);
        uploadForm.addLineBreak();
        
        uploadForm.addText("Select groups:");
        // The group list carries its own Refresh and View details commands. With this object as
        // listener, they reach showScreen with screen equal to groupsList.list.
        groupsList = new SelectionDialog(uploadForm, uploadForm.getContentWidth(), "Select Groups", 1);

        refreshCommand = new TextButton("Refresh", 8, 110);
        viewDetailsCommand = new TextButton("View details", 8, 109);
        groupsList.addItem(refreshCommand);
        groupsList.addItem(viewDetailsCommand);
        groupsList.setListener(this);
        uploadForm.addLineBreak();
        uploadForm.addItem((LayoutItem) groupsList);
        uploadForm.addLineBreak();
        uploadForm.addSpace(8);
        uploadForm.addLineBreak();
        
        tweetCheckbox = new ToggleTextItem("Post link to Twitter", uploadForm.getContentWidth());
        tweetCheckbox.checked = false;
        uploadForm.addItem(tweetCheckbox);

        uploadCommand = new TextButton("Upload blip", 2, 11);
        uploadForm.addCommand(uploadCommand);

        uploadForm.addCommand(GridController.homeCommand);
        uploadForm.addCommand(SharedCommands.backButton);
        uploadForm.setListener(this);
      }
      return uploadForm;
    }

    private void refreshGroups() {
        // The list is emptied and repainted before refilling, so stale names never show next to
        // new ones.
        groupsList.list.clear();
        groupsList.setMessage("");
        groupsList.list.repaint();
        for (int i = 0; i < this.midlet.contactsView.groupNames.size(); i++) {
            this.groupsList.addItem(this.midlet.contactsView.groupNames.elementAt(i).toString());
        }

        // A fresh boolean array, all false and one entry per group, leaves nothing preselected.
        this.groupsList.setSelection(new boolean[this.midlet.contactsView.groupNames.size()]);
    }

    private void showGroupDetails(Displayable screen) {
      String selected = this.groupsList.getSelectedValue();
      // getSelectedValue joins the chosen group names with "|".
      String[] groups = TextUtil.split(selected, "|");
      // Splitting an empty selection leaves one empty element, which means nothing was picked.
      if ((groups.length == 1) && (groups[0].equals(""))) {
        AlertBox.show("No groups selected", screen, 4);
        return;
      }

      if (groups.length > 1) {
        AlertBox.show("Please select no more than one group at a time to view details", screen, 4);
        return;
      }

      // Exactly one group is selected, so its details are delegated to contactsView.
      this.midlet.contactsView.handleGroupSelect(groups[0], screen);
    }

    private void uploadBlip(double longitude, double latitude)
    {
      String selected = groupsList.getSelectedValue();
      String[] recipients = TextUtil.split(selected, "|");
      String params = "";
      String blipName;
      try {
        // circle 1 is always "All"; selected groups follow from circle 2 on
        if (recipients[0].equals("")) {
          int circleNo = 1;
          params = params + "&noOfCircles=" + circleNo;
          params = params + "&pk_sCircleName1=All";
        } else {
          // Example: recipients A and B give noOfCircles=3, with circle 2 = A and circle 3 = B.
          int circleNo = 0 + (recipients.length + 1);
          params = params + "&noOfCircles=" + circleNo;

          params = params + "&pk_sCircleName1=All";
          
          for (int i = 0; i < recipients.length; i++) {
              params = params + "&pk_sCircleName" + (i + 2) + "=" + UrlEncoder.encodeForm(recipients[i]);
            }
        }
        // encodeForm can throw IOException, since writeUTF rejects text longer than 65535 encoded
        // bytes. The catch shows an error and uploads nothing.
        blipName = UrlEncoder.encodeForm(blipNameField.getLabel());
      } catch (IOException e) {
        AlertBox.showWithTitle("Error", "Uploading failed. Please try again later", uploadForm, 4);
        return;
      }

      // The wait indicator appears only after encoding succeeds, so the failure path above never
      // leaves it showing.
      StatusBar.showWait("Uploading blip...");
      // Tweet is sent as the literal true or false. Tags are empty and no categories are sent.
      String blipUrl = midlet.servletUrl + "dropBlip?" + "pk_sUserName=" + midlet.locationSettings.username + "&sBlipType=" + blipType + "&dLongitude=" + longitude + "&dLatitude=" + latitude + "&sFileName=" + blipName + "&sExtension=" + fileExtension + params + "&noOfCategories=0" + "&bSharable=true" + "&bTweet=" + tweet + "&sTags=";

      if (blipType.equalsIgnoreCase("Text")) {
        // getBytes uses the platform default encoding. The code 10012 is what onResponse checks to
        // recognise this upload.
        byte[] messageData = blipTextField.getLabel().getBytes();
        uploader.upload(blipUrl, messageData, 0, messageData.length, this, ((BaseCanvas) blipMenu).currentScreen, 10012);
      }
    }

    public final void onResponse(Displayable screen, byte[] data, int responseType, int length, Object returnObject) {
      String response = new String(data);

      if (responseType == 10012) {
        if (response.startsWith("ERROR")) {
          // The text after the first "|" in the reply is appended to the failure message.
          AlertBox.showWithTitle("Error", "Uploading failed. Please try again later" + TextUtil.split(response, "|")[1], uploadForm, 4);
        }
        else if (response.startsWith("CANCELLED")) {
          AlertBox.showWithTitle("Success", "Uploading cancelled", screen, 6);
        }
        else
        {
          if (screen == midlet.getChatScreen()) {
            // release repaints the chat screen when the upload was started from it.
            midlet.getChatScreen().release();
          }
          lastScreen = screen;
          // Remembers the screen for onSizeChanged, then shows the success choice tagged with
          // alertTimeout.
          AlertBox.showChoice(this, "Success", "Your blip has been dropped successfully. The blip will only be publically available after it has been approved by Mapvale", alertTimeout, 4);
        }

      }
      else if ((responseType == 150) && 
        (screen == groupsList.list)) {
        // The raw group data goes to contactsView, the list is rebuilt from it, and the list
        // screen is shown again.
        midlet.contactsView.loadGroupList(data);
        refreshGroups();
        ScreenManager.getInstance().show(this, groupsList.list);
      }
    }

    public final void onSizeChanged(int width, int height)
    {
      if (width == alertTimeout) {
        if (BlipController.showingMyBlips) {
          // In the my-blips view, the remembered screen is cast to BaseCanvas and its own
          // currentScreen becomes the return target.
          midlet.mainScreen.showMyBlips(((BaseCanvas) lastScreen).currentScreen);
          return;
        }

        ScreenManager.getInstance().show(GridController.getScreenOwner(lastScreen), lastScreen);
      }
      else if (width == 10) {
        // The value 10 is passed on unchanged to the chat manager's handleKey.
        midlet.chatManager.handleKey(width);
      }
    }

    private void clearBlipMenu() {
      this.textBlipButton = null;
      this.blipMenu = null;
      this.imageBlipButton = null;
    }

    private void clearUploadForm() {
      this.groupsList = null;
      this.refreshCommand = null;
      this.viewDetailsCommand = null;
      this.uploadCommand = null;
      this.blipNameField = null;
      this.blipTextField = null;
      this.uploadForm = null;
    }

    private void clearGroupSelection() {
      this.groupsList = null;
      this.refreshCommand = null;
      this.viewDetailsCommand = null;
    }

    public final void displayed(Displayable displayable)
    {
      // Only the fields of the screen that matches are set to null. The other cached screens stay.
      if (displayable == blipMenu) {
        clearBlipMenu();
      }
      else if (displayable == uploadForm) {
        clearUploadForm();
      }
      else if ((groupsList != null) && (displayable == groupsList.list))
        clearGroupSelection();
    }
}
