package unnamed;

import javax.microedition.lcdui.Displayable;

public final class InviteController2 implements DisplayListener, ResponseListener {
  private GridMidlet app;

  // To avoid unnecessary object creation at the app load time we defer the
  // allocation of the forms until the first time they are needed
  // The Invite Form is made up of two elements the PhoneField and the
  // MessageField  
  private String phoneNumber = "";

  /**
   * Type 2 command, the same type Menu keeps as its default command.
   */
  private Command2 sendCommand = new Command2("Send", 2, 10);

  // This is where we accept the number to whom we are going to send the SMS
  public ListScreen inviteForm = null;

  public TextInputField numberField;
  public TextInputField messageField;
  private TextBlock hintText;

  private String requestUrl = "";

  public InviteController2(GridMidlet app) {
    this.app = app;
  }

  public final ListScreen showInviteForm(Displayable previousDisplay, boolean showOptions) {
    // The form and its fields are built once and reused; only their contents are rebuilt on each
    // call.
    if (inviteForm == null) {
      inviteForm = new ListScreen();
      inviteForm.setTitle("Invite friends");

      numberField = new TextInputField(
          inviteForm, inviteForm.getContentWidth(), "Friend's cell No",
          3
      );

      messageField = new TextInputField(
          inviteForm, inviteForm.getContentWidth(), "Message",
          0
      );

      String str;

      // A missing or empty setting falls back to 50 characters; a non-numeric value throws
      // NumberFormatException.
      if (((str = GridMidlet.getSetting("PRIVATE_SMS_MAX_LENGTH")) == null) ||
          str.equals("")) {
        messageField.setMaxLength(50);
      } else {
        messageField.setMaxLength(Integer.parseInt(str));
      }

      hintText = new TextBlock(
          "Message to introduce yourself", inviteForm.getContentWidth()
      );

      inviteForm.addItem(sendCommand);
      inviteForm.addItem(Commands.backCommandItem);
      inviteForm.setListener(this);
    }

    if (inviteForm != null) {
      // Clears earlier rows so each call rebuilds the layout without duplicates.
      inviteForm.clear();
    }

    if (showOptions) {
      inviteForm.addItem(
          new TextBlock(
              "Oops, Seems that your friend is not on the Grid yet. Why not send them a free sms invite?",
              inviteForm.getContentWidth()
          )
      );
    } else {
      inviteForm.addItem(
          new TextBlock(
              "Please select the friends you would like to invite",
              inviteForm.getContentWidth()
          )
      );
    }

    inviteForm.addNewline();
    inviteForm.addSpacing(10);
    inviteForm.addNewline();
    inviteForm.addItem(numberField);
    inviteForm.addNewline();
    inviteForm.addSpacing(7);
    inviteForm.addNewline();
    inviteForm.addItem(hintText);
    inviteForm.addNewline();
    inviteForm.addSpacing(5);
    inviteForm.addNewline();
    inviteForm.addItem(messageField);

    // The message resets on every show, but the number is cleared only after success or back.
    messageField.setText("");
    inviteForm.previousDisplay = previousDisplay;

    return inviteForm;
  }

  private void sendInvite(String number, String message) {
    // Both values are percent-encoded so separators such as '&' cannot break the query.
    requestUrl = app.gridServletUrl + "sendInvite?fromUser=" +
        app.userLocation.userId + "&toMsisdn=" + encode(number) + "&privateMessage=" +
        encode(message);

    (new HttpRequest(this, inviteForm.previousDisplay, requestUrl, 16002, 102)).start(
    );
    WaitScreen.showMessage("Inviting...");
  }

  // percent-encodes a value for use in a query string
  private static String encode(String value) {
    // A null value is encoded as the text "null".
    String s = String.valueOf(value);
    byte[] bytes;
    try {
      bytes = s.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      // Falls back to the platform encoding if UTF-8 is unavailable.
      bytes = s.getBytes();
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int c = bytes[i] & 0xff;
      // Only letters, digits and "-_.*" stay literal; space becomes %20, not '+'.
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
          c == '-' || c == '_' || c == '.' || c == '*') {
        sb.append((char) c);
      } else {
        // Each byte becomes two uppercase hex digits, so "é" in UTF-8 becomes %C3%A9.
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xf));
      }
    }
    return sb.toString();
  }

  public final void onResponse(
      final Displayable displayable, byte[] data, int action, int responseCode
  ) {
    // The body is split on '|' as "STATUS|message"; an ERROR reply without a second field shows
    // the whole body as its message.
    String response = new String(data);
    boolean error = response.startsWith("ERROR");
    String[] arr = StringUtil.split(response, "|");

    // handle the invite response
    if (action == 16002) {
      if (response.startsWith("OK")) {
        numberField.setText("");
        AlertScreen.showMessage(
            "SUCCESS", "Invited successfully.", inviteForm, 4
        );
      } else if (response.startsWith("ERROR")) {
        AlertScreen.showConfirm(this, "Error", arr.length > 1 ? arr[1] : response, 4);
      }
    }
  }

  public final void onScreenChanged(Command2 command, Displayable displayable) {
    // Home navigates away but does not return, so the checks below still run.
    if (command == GridMidlet.homeCommand) {
      app.navigate();
    }

    if (displayable == inviteForm) {
      if (command == sendCommand) {
        String enteredNum = numberField.text;
        String message = messageField.text;

        // validate the entered number before sending
        if (app.eventHandler.checkNumber(enteredNum, true)) {
          // The number is normalized only after it passes checkNumber.
          phoneNumber = InviteController.normalizeNumber(enteredNum);

          sendInvite(phoneNumber, message);
        }
      } else if ((command == Commands.backCommandItem) ||
          (command == BaseCanvas.cmdBack)) {
        numberField.setText("");
        app.getDisplay().setCurrent(inviteForm.previousDisplay);
      }
    } else if ((displayable == AlertScreen.instance) &&
        (command == AlertScreen.okButton)) {
      // return to the invite form
      app.getDisplay().setCurrent(inviteForm);

      app.networkManager.listener.showScreen(
          inviteForm, 0,
          app.networkManager.type
      );
    }
  }

  /**
   * @param eventId The code for the event that occurred.
   * @param param   A parameter attached to the event.
   */
  public final void onEvent(int eventId, int param) {
    // pass the event to the network manager
    app.networkManager.handleKey(eventId);
  }
}
