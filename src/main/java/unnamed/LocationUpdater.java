/*
 * Sends manual location updates to a server, handles the replies, and shows a confirmation form
 * where the user can accept a location, search for one manually or go back. sendLocationUpdate
 * builds a query URL and submits a NetworkTask with this object as listener. onResponse branches
 * on the request code: it shows alerts, returns to the chat screen, or for code 120 parses the
 * reply and passes it to the settings view's showLocation. The form is built lazily, its button
 * presses arrive in showScreen, and clearState drops it when displayed reports the form.
 * awaitingUpdate links replies and the Accept button to a return to the chat screen's map.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class LocationUpdater implements ResponseListener, ScreenHost, DisplayCallback {
   private GridController app;
   private Form2 alert = null;
   private TextButton acceptCommand;
   private TextButton manualCommand;
   private TextButton backCommand;
   private String location;
   private String latitude;
   private String longitude;
   /**
    * Never set to true in this class; when true, a successful 1005 reply or an unchanged Accept
    * returns to the chat screen's map, and each of those paths clears it.
    */
   public boolean awaitingUpdate = false;

   public LocationUpdater(GridController app) {
      new TextButton("Select", 2, 0);
      this.app = app;
   }

   /**
    * Appends username, longitude, latitude and location name to the servlet URL as given, so a
    * latitude of -33.87 becomes &dLatitude=-33.87; requestCode comes back to onResponse to choose
    * the follow-up, and show adds a wait indicator.
    */
   public final void sendLocationUpdate(double latitude, double longitude, String locationInfo, int requestCode, Displayable view, boolean show) {
      String endpoint = this.app.servletUrl + "locateUserManually?pk_sUserName=" + this.app.locationSettings.username + "&dLongitude=" + String.valueOf(longitude) + "&dLatitude=" + String.valueOf(latitude) + "&sLocationName=" + locationInfo;
      (new NetworkTask(this, view, endpoint, requestCode, 102)).submit();
      if (show) {
         StatusBar.showWait("Updating your location");
      }

   }

   /**
    * A reply starting with ERROR is reported as a failure for every request code except 120, which
    * reads its own error form from the pipe-separated fields. Codes 1005 and 1010 confirm the
    * update, and 1010 also returns to the chat screen.
    */
   public final void onResponse(Displayable view, byte[] responseData, int requestCode, int length, Object context) {
      String response = new String(responseData);
      String[] parts = TextUtil.split(response, "|");
      if (response.startsWith("ERROR") && requestCode != 120) {
         this.awaitingUpdate = false;
         AlertBox.showWithTitle("Error", "Cannot update your location. Please try later or search another location", view, 4);
      } else {
         this.app.getChatScreen();
         if (requestCode == 1005) {
            // When an update is awaited, the chat screen shows the map again and the
            // alert appears over the chat screen.
            if (!this.awaitingUpdate) {
               AlertBox.show("Location updated", view, 4);
            } else {
               this.awaitingUpdate = false;
               this.app.getChatScreen().showMapFor((Displayable)null);
               AlertBox.show("Location updated", (BaseCanvas)this.app.getChatScreen(), 4);
            }
         } else {
            this.app.getChatScreen();
            if (requestCode == 1010) {
               this.awaitingUpdate = false;
               ScreenManager.getInstance().show(((BaseCanvas)this.app.getChatScreen()).listener, (BaseCanvas)this.app.getChatScreen());
               AlertBox.show("Location updated", (BaseCanvas)this.app.getChatScreen(), 4);
            } else if (requestCode == 120) {
               // parts[1] goes in as latitude and parts[0] as longitude; parts[2] equal to YES
               // picks the located message (type 1) over last-known (type 0), and parts[3] holds
               // the location.
               if (!parts[0].equalsIgnoreCase("ERROR")) {
                  // Each location part has the form "key@value"
                  String[] locationParts = TextUtil.split(parts[3], ",");
                  String latitude = TextUtil.split(locationParts[0], "@")[1];
                  String longitude = TextUtil.split(locationParts[1], "@")[1];
                  String accuracy = TextUtil.split(locationParts[2], "@")[1];
                  String location = "" + latitude + "," + longitude + "," + accuracy;
                  if (!parts[2].equalsIgnoreCase("YES")) {
                     this.app.getSettingsView().showLocation(parts[1], parts[0], location, 0, false, view);
                  } else {
                     this.app.getSettingsView().showLocation(parts[1], parts[0], location, 1, false, view);
                  }
               } else {
                  // On an error reply, parts[1] is shown as the message over the current screen.
                  AlertBox.show(parts[1], this.app.getDisplay().getCurrent(), 4);
               }
            }

         }
      }
   }

   public final void requestReload(Displayable view) {
      // Requests a location from the alerts view with true and request code 1005, passing the
      // given view.
      LocationResponder alertsView = this.app.getAlertsView();
      this.app.getChatScreen();
      alertsView.requestLocation(true, 1005, view);
   }

   /**
    * Builds the form and its three buttons on first use; this object is set both as its listener
    * and in its listener field, so button presses reach showScreen.
    */
   private Form2 getAlert() {
      if (this.alert == null) {
         this.alert = new Form2();
         this.alert.setListener(this);
         ((BaseCanvas)this.alert).listener = this;
         this.alert.setTitle("Alert");
         this.manualCommand = new TextButton("Manually locate", 2, 10);
         this.acceptCommand = new TextButton("Accept", 8, 10);
         this.backCommand = new TextButton("Back", 8, 10);
      }

      return this.alert;
   }

   /**
    * Empties the form's commands, so showLocation can add the three buttons onto an empty set.
    */
   private void dismissAlert() {
      if (this.alert != null) {
         this.alert.clearCommands();
      }

   }

   /**
    * With isManual, the key@value triple is reduced to its values, and any parse error falls back
    * to the raw text. Otherwise the text needs at least three comma parts, or an error alert is
    * shown after only the commands and return screen have been set. locationType picks the lead
    * message, and the form is rebuilt and shown.
    */
   public final void showLocation(String latitude, String longitude, String locationInfo, int locationType, boolean isManual, Displayable returnScreen) {
      this.dismissAlert();
      this.getAlert().addCommand(this.acceptCommand);
      this.getAlert().addCommand(this.manualCommand);
      this.getAlert().addCommand(this.backCommand);
      // A null returnScreen keeps the previous target for Back and for the error alert.
      if (returnScreen != null) {
         ((BaseCanvas)this.getAlert()).currentScreen = returnScreen;
      }

      if (isManual) {
         try {
            String[] locationParts = TextUtil.split(locationInfo, ",");
            String lat = TextUtil.split(locationParts[0], "@")[1];
            String lon = TextUtil.split(locationParts[1], "@")[1];
            String accuracy = TextUtil.split(locationParts[2], "@")[1];
            this.location = "" + lat + "," + lon + "," + accuracy;
         } catch (Exception exception) {
            this.location = locationInfo;
         }
      } else {
         // If splitting throws, partCount stays 1 and the error path is taken.
         int partCount = 1;

         try {
            String[] coordinates = TextUtil.split(locationInfo, ",");
            partCount = coordinates.length;
         } catch (Exception exception) {
         }

         if (partCount < 3) {
            AlertBox.showWithTitle("Error", "The location you were searching for must be more accurate. Please specify your closest street or suburb name", ((BaseCanvas)this.getAlert()).currentScreen, 4);
            return;
         }

         this.location = locationInfo;
      }

      this.latitude = latitude;
      this.longitude = longitude;
      TextBlock2 message;
      if (locationType == 0) {
         message = new TextBlock2("You were not successfully located. We are using your last known location:", this.getAlert().getContentWidth());
      } else if (locationType == 1) {
         message = new TextBlock2("You were successfully located. You are near:", this.getAlert().getContentWidth());
      } else if (locationType == 2) {
         message = new TextBlock2("You have selected:", this.getAlert().getContentWidth());
      } else if (locationType == 3) {
         message = new TextBlock2("Your current latitude: " + latitude + " longitude: " + longitude + ". No location name is specified in Grid with this latitude/longitude.", this.getAlert().getContentWidth());
      } else {
         message = new TextBlock2("");
      }

      this.getAlert().clear();
      this.getAlert().addItem(message);
      this.getAlert().addLineBreak();
      this.getAlert().addItem(new TextBlock2(this.location, this.getAlert().getContentWidth()));
      ScreenManager.getInstance().show(this, this.getAlert());
   }

   /**
    * Acts only on the form's buttons. Accept parses the stored coordinate strings and compares
    * them with the settings. Unchanged ones return to the map when an update is awaited, or reset
    * home otherwise. New ones are stored, the session id is picked from the location text, and a
    * 1005 update is sent that returns to the form's saved screen.
    */
   public final void showScreen(TextButton clickedItem, Displayable eventSource) {
      if (eventSource == this.getAlert()) {
         if (clickedItem == this.acceptCommand) {
            double latitude = Double.parseDouble(this.latitude);
            double longitude = Double.parseDouble(this.longitude);
            if (this.app.locationSettings.latitude == latitude && this.app.locationSettings.longitude == longitude) {
               if (this.awaitingUpdate) {
                  this.awaitingUpdate = false;
                  this.app.getChatScreen().showMapFor((Displayable)null);
                  return;
               }

               this.app.resetHome();
            } else {
               this.app.locationSettings.latitude = latitude;
               this.app.locationSettings.longitude = longitude;
               GridController currentApp = this.app;
               this.app.getChatScreen();
               currentApp.setSessionId(MapScreen.pickKnownValue(this.location));
               double newLatitude = this.app.locationSettings.latitude;
               double newLongitude = this.app.locationSettings.longitude;
               String newLocation = this.location;
               this.app.getChatScreen();
               this.sendLocationUpdate(newLatitude, newLongitude, newLocation, 1005, ((BaseCanvas)this.getAlert()).currentScreen, true);
            }
         } else if (clickedItem == this.manualCommand) {
            // Manual opens the search screen over the form with request code 1005.
            SearchScreen searchScreen = this.app.getMapView();
            Form2 alertForm = this.getAlert();
            this.app.getChatScreen();
            searchScreen.open(alertForm, 1005);
         } else if (clickedItem == this.backCommand) {
            ScreenManager.getInstance().show(this, ((BaseCanvas)this.getAlert()).currentScreen);
         }

      }
   }

   public final void onSizeChanged(int width, int height) {
      this.app.chatManager.canvas.onSizeChanged(width, height);
   }

   /**
    * Drops the form and the stored location, so the next getAlert builds a fresh form.
    */
   private void clearState() {
      this.manualCommand = null;
      this.acceptCommand = null;
      this.location = null;
      this.alert = null;
   }

   public final void displayed(Displayable moveEvent) {
      // Resets only when the event names this class's current form.
      if (moveEvent == this.alert) {
         this.clearState();
      }

   }
}
