package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The screen is its own listener for commands (showScreen), network replies (onResponse), alert
 * answers (onSizeChanged) and display callbacks (displayed).
 */
public final class MapScreen extends ItemScreen implements ScreenHost, ResponseListener, DisplayCallback {
   private MapView map;
   private ScaleBar scaleBar;
   private ZoomLimitOverlay panLayer;
   private NearbyUsersLayer blipLayer;
   private AvatarPanel toolbar;
   private BlipCallout friendLayer;
   private BlipLayer2 pointLayer;
   private Displayable previousScreen;
   public GridController app;
   /**
    * Second gate for nearby-user requests: panMap, zoomIn, zoomOut and refreshUserLayer call
    * requestNearby only when both this flag and blipLayer.visible are true.
    */
   private boolean showBlips = false;
   private TextButton satelliteCmd;
   private TextButton searchCmd;
   private TextButton dropCmd;
   /**
    * Key hints for the zoom commands; they match the keys handleKey4 maps to zooming, where 5, Z
    * or z zooms in and 0, X or x zooms out.
    */
   private static String zoomInIcon = "5,Z";
   private static String zoomOutIcon = "0,X";
   private TextButton settingsCmd;
   private SubMenu blipsMenu;
   private TextButton prevCmd;
   private TextButton nextCmd;
   private TextButton viewAllCmd;
   private SubMenu mapMenu;
   private TextButton iAmHereCmd;
   private TextButton locateCmd;
   private TextButton moveToCmd;
   private TextButton findFriendsCmd;
   private TextButton zoomInCmd;
   private TextButton zoomOutCmd;
   private BlipLayer userLayer;
   /**
    * Page size for point-blip requests, read from the "blipNo" cache entry, or 150 when that entry
    * is missing.
    */
   private int blipLimit;
   /**
    * Bounds of the current blip page passed to requestBlips; next and prev shift both by
    * blipLimit, and "View all" sets them to 0 and 1000.
    */
   private int windowStart;
   private int windowEnd;
   private TextButton areaGuideCmd;
   /**
    * Request id for the friend-location lookup; onResponse compares against it to tell that reply
    * from the 1005 address reply.
    */
   private static int friendRequestId = 200;
   /**
    * Kept from showFriendOnMap until the reply arrives; the name labels the new marker and
    * isFriendLookup picks route view over single-marker view.
    */
   private String friendName;
   private boolean isFriendLookup;
   /**
    * Built on first use by getFriendsMenu and dropped by clearFriendsMenu, so each display starts
    * from a fresh list.
    */
   private OptionList friendsMenu;
   private TextButton viewProfileCmd;

   /**
    * Builds the commands and layers, then centers the map. blipLimit is still 0 when windowEnd is
    * copied from it here; the loadBlipSettings call further down sets the real page bounds.
    */
   public MapScreen(GridController app) {
      this.satelliteCmd = new TextButton("Satellite on", 8, 11);
      this.searchCmd = new TextButton("Search blips", 8, 13);
      this.dropCmd = new TextButton("Drop blip here", 8, 14);
      this.settingsCmd = new TextButton("Settings", 8, 19);
      this.blipsMenu = new SubMenu("Blips", 15);
      this.prevCmd = new TextButton("View prev", 8, 11);
      this.nextCmd = new TextButton("View next", 8, 12);
      this.viewAllCmd = new TextButton("View all", 8, 13);
      this.mapMenu = new SubMenu("Map", 16);
      this.iAmHereCmd = new TextButton("I am here", 8, 20);
      this.locateCmd = new TextButton("Locate me", 8, 21);
      this.moveToCmd = new TextButton("Move to location", 8, 22);
      this.findFriendsCmd = new TextButton("Find friends", 8, 23);
      this.zoomInCmd = new TextButton("Zoom in", 8, 17, zoomInIcon);
      this.zoomOutCmd = new TextButton("Zoom out", 8, 18, zoomOutIcon);
      this.windowStart = 0;
      this.windowEnd = this.blipLimit;
      this.areaGuideCmd = new TextButton("Area guide", 8, 15);
      this.friendName = "";
      this.isFriendLookup = false;
      this.app = app;
      this.listener = this;

      // Every layer gets the same MapView, so they all project their points against the same
      // viewport.
      this.map = new MapView(this);
      this.panLayer = new ZoomLimitOverlay(this, this.map);
      this.scaleBar = new ScaleBar(this, this.map);
      this.userLayer = new BlipLayer(this.map, app);
      this.blipLayer = new NearbyUsersLayer(this.map, app);
      this.toolbar = new AvatarPanel(this, app, this.map);
      this.pointLayer = new BlipLayer2(this, this.map, app);
      this.friendLayer = new BlipCallout(this.map);
      this.loadBlipSettings();
      // Items are added in this fixed order, map first and the zoom-limit overlay last.
      this.addItem(this.map);
      this.addItem(this.pointLayer);
      this.addItem(this.userLayer);
      this.addItem(this.blipLayer);
      this.addItem(this.scaleBar);
      this.addItem(this.toolbar);
      this.addItem(this.friendLayer);
      this.addItem(this.panLayer);
      this.addCommand(SharedCommands.backButton);
      this.setListener(this);
      this.addCommand(this.satelliteCmd);
      this.toolbar.loadAvatar();

      // Starts at zoom 16 on the saved location or, without one, on the DEFAULT_LONGITUDE and
      // DEFAULT_LATITUDE settings. Any exception, such as parseDouble throwing on a non-numeric
      // setting, is swallowed and the constructor ends without centering.
      try {
         if(app.locationSettings != null) {
            // GeoPoint takes longitude first, then latitude, everywhere in this class.
            this.map.centerOn(new GeoPoint(app.locationSettings.longitude, app.locationSettings.latitude), 16);
         } else {
            double longitude = Double.parseDouble(GridController.getSetting("DEFAULT_LONGITUDE"));
            double latitude = Double.parseDouble(GridController.getSetting("DEFAULT_LATITUDE"));
            this.map.centerOn(new GeoPoint(longitude, latitude), 16);
            return;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Opens the map at a given point; only when allowDrop is true are point blips requested and the
    * "Drop blip here" command offered.
    */
   public final void showMap(double longitude, double latitude, boolean allowDrop, Displayable previous) {
      if(previous != null) {
         this.previousScreen = previous;
      }

      // The command bar is rebuilt from scratch on each entry, so commands added by another mode,
      // such as areaGuideCmd, do not linger.
      this.clearCommands();
      this.addCommand(GridController.homeCommand);
      this.addCommand(this.satelliteCmd);
      this.addCommand(this.searchCmd);
      if(allowDrop) {
         this.addCommand(this.dropCmd);
      }

      this.mapMenu.clear();
      this.mapMenu.addItem(this.iAmHereCmd);
      this.mapMenu.addItem(this.locateCmd);
      this.mapMenu.addItem(this.moveToCmd);
      this.mapMenu.addItem(this.findFriendsCmd);
      this.addCommand(this.mapMenu);
      this.addCommand(this.zoomInCmd);
      this.addCommand(this.zoomOutCmd);
      this.addCommand(HelpController.helpItem);
      this.addCommand(SharedCommands.backButton);
      this.addCommand(SharedCommands.backItem);
      this.loadBlipSettings();
      // All overlay layers start switched off so that, at most, point blips appear in this mode.
      this.pointLayer.loaded = false;
      this.blipLayer.visible = false;
      this.userLayer.visible = false;
      // Centering is bracketed by map.start() and map.stop(), as in every other entry point that
      // moves the map.
      this.map.start();
      GeoPoint center = new GeoPoint(longitude, latitude);
      this.map.centerOn(center, 16);
      this.map.stop();
      // Without allowDrop, loaded stays false, so later refreshBlips calls, pans and zooms send no
      // point-blip requests either.
      if(allowDrop) {
         this.loadBlipSettings();
         this.pointLayer.requestBlips(this.map.getTileSet(), this.windowStart, this.windowEnd);
         this.pointLayer.loaded = true;
      } else {
         this.pointLayer.loaded = false;
      }

      // Keeps nearby-user requests off for as long as this mode lasts.
      this.showBlips = false;
      ScreenManager.getInstance().show(this, this);
   }

   /**
    * Handles commands for two displayables, the friends menu and this map. In the friends menu,
    * both "View Profile" and plain selection open the profile of the selected entry, whose item
    * data is the raw user name stored by selectAtTouch.
    */
   public final void showScreen(TextButton command, Displayable displayable) {
      if(displayable == this.getFriendsMenu()) {
         if(command == this.viewProfileCmd || command == OptionList.selectCommand) {
            this.app.menuBuilder.openProfile((String)this.getFriendsMenu().getItemData(this.getFriendsMenu().getSelectedIndex()), this.app.chatManager.lookupDisplayName((String)this.getFriendsMenu().getItemData(this.getFriendsMenu().getSelectedIndex())), this.getFriendsMenu());
         } else {
            if(command == SharedCommands.backButton || command == OptionList.backCommand) {
               ScreenManager.getInstance().show(this, this);
               return;
            }

            if(command == GridController.homeCommand) {
               // Home also empties the friend markers and point blips so stale results are not
               // drawn when the map is next shown.
               this.app.resetHome();
               this.blipLayer.markers.removeAllElements();
               this.pointLayer.blips.removeAllElements();
            }
         }

      } else {
         // Back returns to the screen remembered in previousScreen and empties both marker lists.
         if(command == SharedCommands.backButton || command == SharedCommands.backItem) {
            ScreenManager.getInstance().show(this, this.previousScreen);
            this.blipLayer.markers.removeAllElements();
            this.pointLayer.blips.removeAllElements();
            return;
         }

         if(command == GridController.homeCommand) {
            this.app.resetHome();
            this.blipLayer.markers.removeAllElements();
            this.pointLayer.blips.removeAllElements();
            return;
         }

         // The label names what the next press will do: once following is on it reads "Satellite
         // off".
         if(command == this.satelliteCmd) {
            this.map.setFollowing(!this.map.isFollowing());
            if(!this.map.isFollowing()) {
               this.satelliteCmd.setLabel("Satellite on");
            } else {
               this.satelliteCmd.setLabel("Satellite off");
            }

            this.map.stop();
            return;
         }

         if(command == this.moveToCmd) {
            this.app.getMapView().open(this, 1006);
            return;
         }

         // The answer comes back through onSizeChanged with request id 1005, where choice 2000
         // means yes.
         if(command == this.iAmHereCmd) {
            AlertBox.showYesNo(this, "Alert", "Are you sure you want to manually set your location to this exact position?", 1005, 4);
            return;
         }

         // Paging moves both bounds by blipLimit; with a limit of 150, next turns 0–150 into
         // 150–300 and prev turns it back. showBlipsMenu offers prev only while windowStart is not
         // 0.
         if(command == this.nextCmd) {
            this.windowStart += this.blipLimit;
            this.windowEnd += this.blipLimit;
            this.refreshBlips();
            return;
         }

         if(command == this.prevCmd) {
            this.windowStart -= this.blipLimit;
            this.windowEnd -= this.blipLimit;
            this.refreshBlips();
            return;
         }

         // "View all" uses a fixed window of 0 to 1000 instead of blipLimit.
         if(command == this.viewAllCmd) {
            this.windowStart = 0;
            this.windowEnd = 1000;
            this.refreshBlips();
            return;
         }

         if(command == this.searchCmd) {
            this.app.notificationManager.show(this);
            return;
         }

         if(command == this.dropCmd) {
            this.app.mainScreen.closeBlipList(this);
            return;
         }

         if(command == this.zoomInCmd) {
            this.zoomIn();
            return;
         }

         if(command == this.zoomOutCmd) {
            this.zoomOut();
            return;
         }

         if(command == this.settingsCmd) {
            this.app.persistentStorage.goBack(this);
            return;
         }

         // A wait indicator is shown first; the location request carries id 1004 and this screen
         // as its callback.
         if(command == this.locateCmd) {
            StatusBar.showWait("Locating you...");
            this.app.getAlertsView().requestLocation(false, 1004, this);
            return;
         }

         if(command == this.findFriendsCmd) {
            this.app.session.showFindFriends(this);
            return;
         }

         if(command == HelpController.helpItem) {
            this.app.eventRouter.handleCommand(5003, displayable);
            return;
         }

         if(command == this.areaGuideCmd) {
            this.app.getContactsScreen().loadMapBlips(displayable, true);
            return;
         }
      }

   }

   /**
    * Sets the page size and always resets the window to the first page; for example, a stored "50"
    * gives a window of 0 to 50.
    */
   public final void loadBlipSettings() {
      String value;
      if((value = GridController.memoryCache.load("blipNo")) != null) {
         this.blipLimit = Integer.parseInt(value);
      } else {
         this.blipLimit = 150;
      }

      this.windowStart = 0;
      this.windowEnd = this.blipLimit;
   }

   /**
    * Each pan resets paging to the first page. New blips are requested only when map.isInside(dx,
    * dy) returns true and the layer concerned is enabled; the projected positions of all three
    * layers are recomputed even when no request is sent.
    */
   private void panMap(int dx, int dy) {
      this.windowStart = 0;
      this.windowEnd = this.blipLimit;
      if(this.map.isInside(dx, dy)) {
         if(this.pointLayer.loaded) {
            this.pointLayer.requestBlips(this.map.getTileSet(), this.windowStart, this.windowEnd);
         }

         if(this.blipLayer.visible && this.showBlips) {
            this.blipLayer.requestNearby(this.map.getTileSet());
         }
      }

      this.pointLayer.projectBlips();
      this.blipLayer.updateMarkerPositions();
      this.userLayer.updateBlipPositions();
   }

   /**
    * When map.isReady() is false nothing zooms; the overlay's zoom-in-limit flag is set and the
    * screen repainted instead.
    */
   private void zoomIn() {
      if(this.map.isReady()) {
         this.windowStart = 0;
         this.windowEnd = this.blipLimit;
         // Positions are reprojected first, then new blips are requested for the tile set reported
         // after map.stop().
         this.pointLayer.projectBlips();
         this.blipLayer.updateMarkerPositions();
         if(this.userLayer.visible) {
            this.userLayer.updateBlipPositions();
         }

         this.map.stop();
         if(this.pointLayer.loaded) {
            this.pointLayer.requestBlips(this.map.getTileSet(), this.windowStart, this.windowEnd);
         }

         if(this.blipLayer.visible && this.showBlips) {
            this.blipLayer.requestNearby(this.map.getTileSet());
         }

      } else {
         this.panLayer.showZoomInLimit = true;
         this.repaint();
      }
   }

   /**
    * Same sequence as zoomIn, but gated on map.hasTiles(), and it ends by updating user-blip
    * positions again whether or not that layer is visible.
    */
   private void zoomOut() {
      if(this.map.hasTiles()) {
         this.windowStart = 0;
         this.windowEnd = this.blipLimit;
         this.pointLayer.projectBlips();
         this.blipLayer.updateMarkerPositions();
         if(this.userLayer.visible) {
            this.userLayer.updateBlipPositions();
         }

         this.map.stop();
         if(this.pointLayer.loaded) {
            this.pointLayer.requestBlips(this.map.getTileSet(), this.windowStart, this.windowEnd);
         }

         if(this.blipLayer.visible && this.showBlips) {
            this.blipLayer.requestNearby(this.map.getTileSet());
         }

         this.userLayer.updateBlipPositions();
      } else {
         this.panLayer.showZoomOutLimit = true;
         this.repaint();
      }
   }

   /**
    * Routes a key to the base screen handler first, then to map actions; the screen repaints after
    * any key the base handler did not take, even one matching no case below.
    */
   private void handleKey4(int keyCode) {
      boolean handled = false;
      // Soft keys -6 and -7 always go to the base handler first. Other keys reach it only when
      // the command menu is expanded.
      if(keyCode == -6 || keyCode == -7 || super.commandBar.expanded) {
         handled = this.handleKey(keyCode);
      }

      if(!handled) {
         switch(keyCode) {
         // -5 picks what lies under the map center, and -1 to -4 nudge the map by 5 units along
         // one axis.
         case -5:
            this.selectAtTouch(false);
            break;
         case -4:
            this.panMap(5, 0);
            break;
         case -3:
            this.panMap(-5, 0);
            break;
         case -2:
            this.panMap(0, 5);
            break;
         case -1:
            this.panMap(0, -5);
            break;
         // Codes 48 to 57 are the characters '0' to '9', and the letter codes cover upper and
         // lower case; 0, X or x zooms out, 5, Z or z zooms in, and the remaining digits and W, A,
         // S, D step 128 units, with 1, 3, 7 and 9 moving diagonally.
         case 48:
         case 88:
         case 120:
            this.zoomOut();
            break;
         case 49:
            this.panMap(-128, -128);
            break;
         case 50:
         case 87:
         case 119:
            this.panMap(0, -128);
            break;
         case 51:
            this.panMap(128, -128);
            break;
         case 52:
         case 65:
         case 97:
            this.panMap(-128, 0);
            break;
         case 53:
         case 90:
         case 122:
            this.zoomIn();
            break;
         case 54:
         case 68:
         case 100:
            this.panMap(128, 0);
            break;
         case 55:
            this.panMap(-128, 128);
            break;
         case 56:
         case 83:
         case 115:
            this.panMap(0, 128);
            break;
         case 57:
            this.panMap(128, 128);
         }

         this.repaint();
      }

   }

   /**
    * Only the four codes -1 to -4 auto-repeat into handleKey4; held digits, letters or the select
    * key do nothing.
    */
   public final void keyRepeated(int keyCode) {
      switch(keyCode) {
      case -4:
      case -3:
      case -2:
      case -1:
         this.handleKey4(keyCode);
      default:
      }
   }

   public final void keyPressed(int keyCode) {
      this.handleKey4(keyCode);
   }

   public final void onSizeChanged(int requestId, int choice) {
      if(requestId == 1005) {
         // 2000: user confirmed "I am here", look up the address of the map center
         if(choice == 2000) {
            GeoPoint center = this.map.getCenterTile();
            // The lookup URL is the LUCENE_SEARCH_4_FEATURES setting followed by
            // "X=<longitude>&Y=<latitude>" of the map center; its reply arrives in onResponse
            // under id 1005.
            String url = GridController.getSetting("LUCENE_SEARCH_4_FEATURES") + "X=" + center.longitude + "&" + "Y" + "=" + center.latitude;
            System.out.println(url + "");
            (new NetworkTask(this, this, url, 1005, 102)).submit();
            StatusBar.showWait("Downloading approximate position");
         } else if(choice == 2001) {
            ScreenManager.getInstance().show(this, this);
            this.repaint();
         }
      } else {
         this.app.chatManager.canvas.onSizeChanged(requestId, choice);
      }

   }

   /**
    * Frames a two-point route from the user's saved location to the marker with zoomToFit, with
    * every overlay layer off and no drop command; app.locationSettings must not be null here.
    */
   private void showRouteTo(MapMarker marker, Displayable previous) {
      if(previous != null) {
         this.previousScreen = previous;
      }

      this.clearCommands();
      this.addCommand(GridController.homeCommand);
      this.addCommand(this.satelliteCmd);
      this.addCommand(this.searchCmd);
      this.mapMenu.clear();
      this.mapMenu.addItem(this.iAmHereCmd);
      this.mapMenu.addItem(this.locateCmd);
      this.mapMenu.addItem(this.moveToCmd);
      this.mapMenu.addItem(this.findFriendsCmd);
      this.addCommand(this.mapMenu);
      this.addCommand(this.zoomInCmd);
      this.addCommand(this.zoomOutCmd);
      this.addCommand(HelpController.helpItem);
      this.addCommand(SharedCommands.backButton);
      this.addCommand(SharedCommands.backItem);
      GeoPoint[] route = new GeoPoint[]{new GeoPoint(this.app.locationSettings.longitude, this.app.locationSettings.latitude), null};
      route[1] = marker.position;
      this.showBlips = false;
      this.blipLayer.visible = false;
      this.userLayer.visible = false;
      this.pointLayer.loaded = false;
      this.friendLayer.visible = false;
      this.map.start();
      this.map.zoomToFit(route);
      this.map.stop();
      ScreenManager.getInstance().show(this, this);
   }

   /**
    * Fullest map mode, with drop and area-guide commands, centered at zoom 16 on the saved
    * location, so app.locationSettings must not be null. Point blips, user categories and nearby
    * users are all requested for the first page.
    */
   public final void showMapFor(Displayable previous) {
      if(previous != null) {
         this.previousScreen = previous;
      }

      this.clearCommands();
      this.map.start();
      this.addCommand(GridController.homeCommand);
      this.addCommand(this.satelliteCmd);
      this.addCommand(this.searchCmd);
      this.addCommand(this.dropCmd);
      this.addCommand(this.areaGuideCmd);
      this.mapMenu.clear();
      this.mapMenu.addItem(this.iAmHereCmd);
      this.mapMenu.addItem(this.locateCmd);
      this.mapMenu.addItem(this.moveToCmd);
      this.mapMenu.addItem(this.findFriendsCmd);
      this.addCommand(this.mapMenu);
      this.addCommand(this.zoomInCmd);
      this.addCommand(this.zoomOutCmd);
      this.addCommand(HelpController.helpItem);
      this.addCommand(SharedCommands.backButton);
      this.addCommand(SharedCommands.backItem);
      GeoPoint center = new GeoPoint(this.app.locationSettings.longitude, this.app.locationSettings.latitude);
      this.blipLayer.visible = false;
      this.pointLayer.loaded = false;
      this.userLayer.blips.removeAllElements();
      this.userLayer.visible = true;
      this.friendLayer.visible = false;
      this.map.centerOn(center, 16);
      this.map.stop();
      String userBlip;
      // Point blips load unless "USER_BLIP" is stored with a value other than "1": a missing entry
      // or "1" gives true, while "0" gives false.
      if((userBlip = GridController.memoryCache.load("USER_BLIP")) != null && !userBlip.equalsIgnoreCase("1")) {
         this.pointLayer.loaded = false;
      } else {
         this.pointLayer.loaded = true;
      }

      // Switches on both gates for nearby users before the requests below, so refreshUserLayer
      // actually sends one.
      this.blipLayer.visible = true;
      this.showBlips = true;
      this.loadBlipSettings();
      this.refreshBlips();
      this.userLayer.showCategories(this);
      this.refreshUserLayer();
      ScreenManager.getInstance().show(this, this);
   }

   /**
    * Moves to a point but keeps the current zoom from getZoom(), unlike the other entry points
    * that use 16; paging is reset and both requests are sent again.
    */
   public final void moveToPoint(GeoPoint point) {
      this.map.start();
      this.map.centerOn(point, this.map.getZoom());
      this.userLayer.updateBlipPositions();
      this.map.stop();
      this.loadBlipSettings();
      this.refreshBlips();
      this.refreshUserLayer();
      ScreenManager.getInstance().show(this, this);
   }

   /**
    * Stores the name and mode for the reply, then sends the location query under friendRequestId;
    * the wait indicator receives the task.
    */
   public final void showFriendOnMap(String userName, boolean lookup, Displayable previous) {
      this.friendName = userName;
      this.isFriendLookup = lookup;
      this.previousScreen = previous;
      String url = this.app.servletUrl + "getUserLocation?pk_sUserName=" + userName + "&myUserName=" + this.app.locationSettings.username;
      NetworkTask task = new NetworkTask(this, this.previousScreen, url, friendRequestId, 102);
      StatusBar.showWaitWithCallback("Loading friend on map...", task);
      task.submit();
   }

   /**
    * The reply is decoded with the platform default charset and split on "|"; each branch reads
    * fields by fixed position.
    */
   public final void onResponse(Displayable displayable, byte[] data, int requestId, int status, Object extra) {
      String response;
      String[] parts = TextUtil.split(response = new String(data), "|");
      if(requestId == friendRequestId) {
         // An empty reply shows a retry alert, and a reply containing "ERROR" shows its second
         // field as the message.
         if(response.equals("")) {
            AlertBox.showWithTitle("Error", "There was an error while retrieving your location. Try again?", displayable, 4);
            return;
         }

         if(response.indexOf("ERROR") != -1) {
            AlertBox.showWithTitle("Error", parts[1], displayable, 4);
            return;
         }

         // online becomes 1 only when the friend is in the chat friends list and that entry's kind
         // is 13; a friend missing from the list stays 0.
         int online = 0;
         int contactIndex;
         if((contactIndex = this.app.chatManager.findFriendIndex(this.friendName, 1)) != -1) {
            if(((Contact2)this.app.chatManager.friends.elementAt(contactIndex)).kind == 13) {
               online = 1;
            } else {
               online = 0;
            }
         }

         // First field is longitude, second latitude; for example, "12.5|41.9" gives longitude
         // 12.5 and latitude 41.9.
         double longitude = Double.parseDouble(parts[0]);
         double latitude = Double.parseDouble(parts[1]);
         MapMarker marker = new MapMarker(longitude, latitude, online, this.friendName, this.app.chatManager.lookupDisplayName(this.friendName));
         // A plain lookup centers a single marker; otherwise a route from the user's own location
         // is framed.
         if(!this.isFriendLookup) {
            this.showBlipOnMap(marker);
            return;
         }

         this.showRouteTo(marker, displayable);
      } else if(requestId == 1005) {
         if(parts[0].equalsIgnoreCase("STATUS@MSG_ERROR")) {
            AlertBox.showWithTitle("Error", "Cannot update your location. Please try later or search another location", this, 4);
            return;
         }

         // Fields at indexes 5 to 7 each hold text around "@", and the piece after the first "@"
         // is kept; "A@Rome", "B@Lazio" and "C@Italy" give the address "Rome,Lazio,Italy". The
         // reply needs at least eight fields.
         String firstField = TextUtil.split(parts[5], "@")[1];
         String secondField = TextUtil.split(parts[6], "@")[1];
         String thirdField = TextUtil.split(parts[7], "@")[1];
         String address = firstField + "," + secondField + "," + thirdField;
         // The saved location is moved to the map center before the update is sent with request id
         // 1010, and the session id is set from the first known address part.
         this.app.getSettingsView().awaitingUpdate = true;
         GeoPoint center = this.map.getCenterTile();
         this.app.locationSettings.longitude = center.longitude;
         this.app.locationSettings.latitude = center.latitude;
         this.app.setSessionId(pickKnownValue(address));
         this.app.getSettingsView().sendLocationUpdate(this.app.locationSettings.latitude, this.app.locationSettings.longitude, address, 1010, displayable, true);
      }

   }

   /**
    * Returns the first comma-separated piece not equal, ignoring case, to "unknown", passed
    * through capitalizeWords. "unknown,Rome,Italy" picks "Rome", an all-"unknown" list yields
    * "Unknown", and when the split yields no pieces the whole text is used.
    */
   public static String pickKnownValue(String text) {
      String result = "Unknown";
      String[] values;
      if((values = TextUtil.split(text, ",")).length == 0) {
         result = text;
      }

      for(int i = 0; i < values.length; ++i) {
         if(!values[i].equalsIgnoreCase("unknown")) {
            result = values[i];
            break;
         }
      }

      return TextUtil.capitalizeWords(result);
   }

   /**
    * Shows one friend marker centered at zoom 16 with point blips loaded around it; showBlips
    * stays false, so pans fetch no nearby users.
    */
   private void showBlipOnMap(MapMarker marker) {
      this.clearCommands();
      this.addCommand(GridController.homeCommand);
      this.addCommand(this.satelliteCmd);
      this.addCommand(this.searchCmd);
      this.addCommand(this.dropCmd);
      this.mapMenu.clear();
      this.mapMenu.addItem(this.iAmHereCmd);
      this.mapMenu.addItem(this.locateCmd);
      this.mapMenu.addItem(this.moveToCmd);
      this.mapMenu.addItem(this.findFriendsCmd);
      this.addCommand(this.mapMenu);
      this.addCommand(this.zoomInCmd);
      this.addCommand(this.zoomOutCmd);
      this.addCommand(HelpController.helpItem);
      this.addCommand(SharedCommands.backButton);
      this.addCommand(SharedCommands.backItem);
      this.map.start();
      this.pointLayer.loaded = false;
      this.friendLayer.visible = false;
      this.userLayer.visible = false;
      this.blipLayer.visible = false;
      // Index 0 at list position 0 makes the marker the leader of its own group, which is the test
      // selectAtTouch applies.
      marker.index = 0;
      this.blipLayer.requestAvatars(marker.name);
      this.blipLayer.markers.removeAllElements();
      this.blipLayer.markers.addElement(marker);
      this.blipLayer.visible = true;
      this.pointLayer.loaded = true;
      this.showBlips = false;
      this.map.centerOn(marker.position, 16);
      // Old point blips are cleared before the fresh first-page request below.
      this.pointLayer.blips.removeAllElements();
      this.blipLayer.updateMarkerPositions();
      this.map.stop();
      this.loadBlipSettings();
      this.refreshBlips();
      ScreenManager.getInstance().show(this, this);
      // A marker of kind 0 is treated as offline, and the alert appears after the map is shown.
      if(marker.kind == 0) {
         AlertBox.showWithTitle("Alert", this.app.chatManager.lookupDisplayName(marker.name) + " is offline. We are using his last known location.", this, 4);
      }

   }

   /**
    * Shows one user item alone in the user layer, centered at zoom 16, with point blips and nearby
    * users off.
    */
   public final void showUserOnMap(MapItem item, Displayable previous) {
      if(previous != null) {
         this.previousScreen = previous;
      }

      this.clearCommands();
      this.addCommand(GridController.homeCommand);
      this.addCommand(this.satelliteCmd);
      this.addCommand(this.searchCmd);
      this.mapMenu.clear();
      this.mapMenu.addItem(this.iAmHereCmd);
      this.mapMenu.addItem(this.locateCmd);
      this.mapMenu.addItem(this.moveToCmd);
      this.mapMenu.addItem(this.findFriendsCmd);
      this.addCommand(this.mapMenu);
      this.addCommand(this.zoomInCmd);
      this.addCommand(this.zoomOutCmd);
      this.addCommand(HelpController.helpItem);
      this.addCommand(SharedCommands.backButton);
      this.addCommand(SharedCommands.backItem);
      this.blipLayer.visible = false;
      this.pointLayer.loaded = false;
      this.map.start();
      this.friendLayer.visible = false;
      this.blipLayer.visible = false;
      this.userLayer.visible = false;
      this.userLayer.blips.removeAllElements();
      this.userLayer.blips.addElement(item);
      this.userLayer.visible = true;
      this.map.centerOn(item.position, 16);
      this.userLayer.updateBlipPositions();
      this.map.stop();
      ScreenManager.getInstance().show(this, this);
   }

   /**
    * Category filtering applies only while the user layer is visible; otherwise the call is
    * ignored.
    */
   public final void showBubble(String category) {
      if(this.userLayer.visible) {
         this.userLayer.showBlipsOfCategory(category, this);
      }

   }

   /**
    * Shows a callout for the given record and requests nearby users around it; point blips stay
    * off.
    */
   public final void showFriendLocation(BlipRecord blip, Displayable previous) {
      if(previous != null) {
         this.previousScreen = previous;
      }

      this.clearCommands();
      this.addCommand(GridController.homeCommand);
      this.addCommand(this.satelliteCmd);
      this.addCommand(this.searchCmd);
      this.mapMenu.clear();
      this.mapMenu.addItem(this.iAmHereCmd);
      this.mapMenu.addItem(this.locateCmd);
      this.mapMenu.addItem(this.moveToCmd);
      this.mapMenu.addItem(this.findFriendsCmd);
      this.addCommand(this.mapMenu);
      this.addCommand(this.zoomInCmd);
      this.addCommand(this.zoomOutCmd);
      this.addCommand(HelpController.helpItem);
      this.addCommand(SharedCommands.backButton);
      this.addCommand(SharedCommands.backItem);
      this.blipLayer.visible = false;
      this.pointLayer.loaded = false;
      this.userLayer.visible = false;
      this.map.start();
      this.friendLayer.setBlip(blip);
      this.friendLayer.visible = true;
      this.blipLayer.visible = true;
      this.showBlips = true;
      GeoPoint center = new GeoPoint(blip.longitude, blip.latitude);
      this.map.centerOn(center, 16);
      this.map.stop();
      this.refreshUserLayer();
      ScreenManager.getInstance().show(this, this);
   }

   // True when the point lies within 8 pixels of the map center
   private boolean isNearPoint(PointItem marker) {
      Point center = this.map.toScreenPoint(this.map.getCenterTile());
      // Squared pixel distance from the group's point to the center; an offset of (5,6) gives 61,
      // a hit, while (6,6) gives 72, a miss.
      double distanceSq = (marker.group.posX - center.posX) * (marker.group.posX - center.posX) + (marker.group.posY - center.posY) * (marker.group.posY - center.posY);
      return distanceSq <= 64.0D;
   }

   /**
    * Rebuilds the Blips submenu: "View all" always, prev only off the first page, next when the
    * caller reports more, then settings. Removing before adding keeps a single copy on the command
    * bar.
    */
   public final void showBlipsMenu(boolean hasNext) {
      this.blipsMenu.clear();
      this.blipsMenu.addItem(this.viewAllCmd);
      if(this.windowStart != 0) {
         this.blipsMenu.addItem(this.prevCmd);
      }

      if(hasNext) {
         this.blipsMenu.addItem(this.nextCmd);
      }

      this.blipsMenu.addItem(this.settingsCmd);
      this.removeCommand(this.blipsMenu);
      this.addCommand(this.blipsMenu);
   }

   /**
    * Tests whether the map center's screen point falls on a friend marker.
    */
   private boolean isBlipHit(MapMarker marker) {
      Point center = this.map.toScreenPoint(this.map.getCenterTile());
      int x = center.posX;
      int y = center.posY;
      // A marker with no icon and level 1 or below is hit within an 8-pixel circle.
      if(marker.icon == null && marker.level <= 1) {
         if((marker.owner.posX - x) * (marker.owner.posX - x) + (marker.owner.posY - y) * (marker.owner.posY - y) <= 64.0D) {
            return true;
         }
      } else {
         int width;
         int height;
         // Above level 1 the box uses the layer's own width and height; otherwise it uses the
         // icon's size.
         if(marker.level > 1) {
            width = this.blipLayer.getWidth();
            height = this.blipLayer.getHeight();
         } else {
            width = marker.icon.getWidth();
            height = marker.icon.getHeight();
         }

         // The box is centered horizontally on the marker point and ends 9 pixels above it; with
         // the point at (100,200) and a 20×30 icon, x runs from 90 to 110 and y from 161 to 191.
         int left = marker.owner.posX - width / 2;
         int top = marker.owner.posY - height - 5 - 4;
         if(x < left || x > left + width) {
            return false;
         }

         if(y >= top && y <= top + height) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same box test as isBlipHit around the item's category point; an item without an icon is never
    * hit.
    */
   private boolean isUserHit(MapItem item) {
      Point center = this.map.toScreenPoint(this.map.getCenterTile());
      int x = center.posX;
      int y = center.posY;
      if(item.icon != null) {
         int width = item.icon.getWidth();
         int height = item.icon.getHeight();
         int left = item.category.posX - width / 2;
         int top = item.category.posY - height - 5 - 4;
         if(x < left || x > left + width) {
            return false;
         }

         if(y >= top && y <= top + height) {
            return true;
         }
      }

      return false;
   }

   // Checks friend markers first, then user blips, then point blips under the map center
   private void selectAtTouch(boolean unused) {
      int found = 0;
      try {
         // Only markers whose index equals their own list position are hit-tested; on a hit, every
         // marker carrying that index is listed in the friends menu, where kind 1 reads "Online"
         // and any other kind "Offline".
         for(int group = 0; group < this.blipLayer.markers.size(); ++group) {
            if(((MapMarker)this.blipLayer.markers.elementAt(group)).index == group && this.isBlipHit((MapMarker)this.blipLayer.markers.elementAt(group))) {
               this.getFriendsMenu().clear();
               found = 1;
               for(int i = 0; i < this.blipLayer.markers.size(); ++i) {
                  if(((MapMarker)this.blipLayer.markers.elementAt(i)).index == group) {
                     String name = ((MapMarker)this.blipLayer.markers.elementAt(i)).name;
                     Image icon = ((MapMarker)this.blipLayer.markers.elementAt(i)).icon;
                     String state;
                     if(((MapMarker)this.blipLayer.markers.elementAt(i)).kind == 1) {
                        state = "Online";
                     } else {
                        state = "Offline";
                     }

                     // The entry shows the display name and state, while the raw user name is kept
                     // as item data for showScreen.
                     this.getFriendsMenu().addImageText(icon, this.app.chatManager.lookupDisplayName(name) + " --" + state, name, false);
                  }

                  ScreenManager.getInstance().show(this, this.getFriendsMenu());
               }
               break;
            }
         }
      } catch (Exception e) {
         return;
      }

      if(found == 0) {
         try {
            // The first user blip hit opens its details by its kind value.
            for(int i = 0; i < this.userLayer.blips.size(); ++i) {
               MapItem item = (MapItem)this.userLayer.blips.elementAt(i);
               if(this.isUserHit(item)) {
                  found = 1;
                  this.app.getContactsScreen().loadBlipDetails(Integer.toString(item.kind), this);
                  break;
               }
            }
         } catch (Exception e) {
            return;
         }
      }

      if(found == 0) {
         try {
            // Point blips use the same group-leader rule; a group of one opens that blip's
            // details, and a larger group opens a list built from all members' types.
            for(int group = 0; group < this.pointLayer.blips.size(); ++group) {
               if(((PointItem)this.pointLayer.blips.elementAt(group)).index == group && this.isNearPoint((PointItem)this.pointLayer.blips.elementAt(group))) {
                  int count = 0;
                  for(int i = 0; i < this.pointLayer.blips.size(); ++i) {
                     if(((PointItem)this.pointLayer.blips.elementAt(i)).index == group) {
                        ++count;
                     }
                  }

                  if(count == 1) {
                     this.app.mainScreen.showBlipDetails(Integer.toString(((PointItem)this.pointLayer.blips.elementAt(group)).type), this);
                     return;
                  }

                  if(count > 1) {
                     String query = "getNamesOfMetaObject?" + "type=blip";
                     String prefix = query + "&sMetaIds=";
                     String ids = "";
                     for(int i = 0; i < this.pointLayer.blips.size(); ++i) {
                        if(((PointItem)this.pointLayer.blips.elementAt(i)).index == group) {
                           // For member types 7 and 9, ids becomes "|7|9", and substring(1) drops
                           // the leading separator, leaving
                           // "getNamesOfMetaObject?type=blip&sMetaIds=7|9".
                           ids = ids + "|" + ((PointItem)this.pointLayer.blips.elementAt(i)).type;
                        }
                     }

                     String url = prefix + ids.substring(1);
                     BlipController.searchResults = true;
                     BlipController.showingMyBlips = false;
                     this.app.mainScreen.showMoreBlips(url, this, "Map Blips");
                     return;
                  }

                  return;
               }
            }

            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   /**
    * The cursor is the map center; getCursorX gives its longitude and getCursorY its latitude.
    */
   public final double getCursorX() {
      return this.map.getCenterTile().longitude;
   }

   public final double getCursorY() {
      return this.map.getCenterTile().latitude;
   }

   /**
    * Requests the current page only while point blips are enabled.
    */
   public final void refreshBlips() {
      if(this.pointLayer.loaded) {
         this.pointLayer.requestBlips(this.map.getTileSet(), this.windowStart, this.windowEnd);
      }

   }

   public final void refreshUserLayer() {
      if(this.blipLayer.visible && this.showBlips) {
         this.blipLayer.requestNearby(this.map.getTileSet());
      }

   }

   /**
    * Builds the friends menu on first use with View Profile, Back and Home, listening to this
    * screen, so its commands reach showScreen.
    */
   private OptionList getFriendsMenu() {
      if(this.friendsMenu == null) {
         this.friendsMenu = new OptionList();
         this.friendsMenu.setTitle("Friends on map");
         this.viewProfileCmd = new TextButton("View Profile", 2, 10);
         this.friendsMenu.addCommand(this.viewProfileCmd);
         this.friendsMenu.addCommand(SharedCommands.backButton);
         this.friendsMenu.addCommand(GridController.homeCommand);
         this.friendsMenu.setListener(this);
         this.friendsMenu.listener = this;
      }

      return this.friendsMenu;
   }

   /**
    * The next getFriendsMenu call then builds a fresh menu and command.
    */
   private void clearFriendsMenu() {
      this.viewProfileCmd = null;
      this.friendsMenu = null;
   }

   /**
    * Redraws the map, then empties all three marker lists.
    */
   private void clearAllLayers() {
      this.map.redraw();
      this.blipLayer.markers.removeAllElements();
      this.pointLayer.blips.removeAllElements();
      this.userLayer.blips.removeAllElements();
   }

   /**
    * When the friends menu is reported it is dropped; when this screen is reported every layer is
    * emptied; any other displayable is ignored.
    */
   public final void displayed(Displayable displayable) {
      if(displayable == this.friendsMenu) {
         this.clearFriendsMenu();
      } else {
         if(displayable == this) {
            this.clearAllLayers();
         }

      }
   }
}
