/*
 * Shows other users near the map view as speech bubbles. requestNearby sends the visible bounds
 * and map centre to the server. onResponse parses the pipe-separated reply into MapMarkers,
 * replaces the markers list, requests their avatars, projects each marker to screen coordinates
 * and groups close ones. The avatar reply is matched by request id 1250 and the avatarToken
 * object, and fills marker icons by position. paint draws only cluster leaders, and only while
 * visible is true.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NearbyUsersLayer extends LayoutItem implements ResponseListener {
   private MapView mapView;
   private GridController session;
   /**
    * Request id that onResponse uses to recognise the nearby-users reply; static, so every
    * instance shares it.
    */
   private static int nearbyRequestId = 100;
   public Vector markers = new Vector(0, 1);
   private Image avatarPlaceholder = null;
   /**
    * Context of the latest avatar request; an avatar reply is accepted only if its context is this
    * same object.
    */
   private Object avatarToken = null;
   public boolean visible = false;

   public NearbyUsersLayer(MapView mapView, GridController session) {
      this.mapView = mapView;
      this.session = session;
      this.avatarPlaceholder = ImageUtil.getImage(25);
      this.visible = false;
   }

   public final void paint(Graphics g, int mode) {
   }

   public final void paint(Graphics g) {
      if(this.visible) {
         try {
            int count = this.markers.size();

            for(int index = 0; index < count; ++index) {
               // Stops if onResponse replaced the list during the loop, since the indexes would no
               // longer match.
               if(this.markers.size() != count) {
                  return;
               }

               MapMarker marker = (MapMarker)this.markers.elementAt(index);
               // Only cluster leaders, whose index equals their own position, are drawn; members
               // hold their leader's position instead.
               if(marker.index == index) {
                  // a cluster of several markers is drawn with the placeholder image
                  int kind = marker.level > 1?4:marker.kind;
                  if(kind == 4) {
                     DrawUtil.drawSpeechBubble(g, this.avatarPlaceholder, marker.owner.posX, marker.owner.posY, 14548963, 710205);
                  } else if(marker.icon != null) {
                     if(kind == 1) {
                        DrawUtil.drawSpeechBubble(g, marker.icon, marker.owner.posX, marker.owner.posY, 14548963, 710205);
                     } else {
                        DrawUtil.drawSpeechBubble(g, marker.icon, marker.owner.posX, marker.owner.posY, 15566452, 13708846);
                     }
                  }
               }
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   public final void requestNearby(Bounds2 bounds) {
      String url = new StringBuffer().append(this.session.servletUrl).append("getNearbyUsers?pk_sUserName=").append(this.session.locationSettings.username).append("&myLongitude=").append(this.mapView.getCenterTile().longitude).append("&myLatitude=").append(this.mapView.getCenterTile().latitude).append("&minX=").append(bounds.minX).append("&minY=").append(bounds.minY).append("&maxX=").append(bounds.maxX).append("&maxY=").append(bounds.maxY).append("&startIndex=0&endIndex=100").toString();
      NetworkTask task = new NetworkTask(this, this.mapView.canvas, url, nearbyRequestId, 102);
      task.showAlert = false;
      task.slot = 302;
      task.submit();
   }

   public final void onResponse(Displayable source, byte[] body, int requestId, int action, Object context) {
      String response = new String(body);
      // Reply layout: a count, then five fields per user (name, latitude, longitude, kind, and one
      // field that is skipped).
      String[] fields = TextUtil.split(response, "|");
      int fieldIndex;
      String userName;
      if(requestId == nearbyRequestId) {
         if(fields[0].equalsIgnoreCase("ERROR")) {
            return;
         }

         int markerCount = Integer.parseInt(fields[0]);
         // The count may not exceed fields.length / 5; for example, 11 fields allow at most 2
         // users.
         if(markerCount < 0 || markerCount > fields.length / 5) {
            return;
         }

         // Everything is parsed before markers is cleared, so a bad number throws out of
         // onResponse and leaves the shown list unchanged.
         MapMarker[] items = new MapMarker[markerCount];
         fieldIndex = 1;

         for(int index = 0; index < markerCount; ++index) {
            userName = fields[fieldIndex++];
            double latitude = Double.parseDouble(fields[fieldIndex++]);
            double longitude = Double.parseDouble(fields[fieldIndex++]);
            int kind = Integer.parseInt(fields[fieldIndex++]);
            items[index] = new MapMarker(latitude, longitude, kind, userName, this.session.chatManager.lookupDisplayName(userName));
            ++fieldIndex;
         }

         try {
            // Clearing the token first makes any avatar reply for the previous list fail the
            // context check.
            this.avatarToken = null;
            this.markers.removeAllElements();
            // Joins the names with pipes, e.g. "ann|bob", in marker order, so the avatar reply's
            // images line up with markers by index.
            String csv = "";

            for(int index = 0; index < markerCount; ++index) {
               this.markers.addElement(items[index]);
               if(index != 0) {
                  csv = new StringBuffer().append(csv).append("|").toString();
               }

               csv = new StringBuffer().append(csv).append(items[index].name).toString();
            }

            if(markerCount > 0) {
               this.requestAvatars(csv);
            }

            // Screen positions must be set first, because clustering compares them.
            this.updateMarkerPositions();
            this.clusterMarkers();
         } catch (Exception e) {
            return;
         }

         this.mapView.repaintNow();
      } else if(requestId == 1250 && context == this.avatarToken) {
         // A reply is applied only while the marker list it was requested for is still shown.
         try {
            if(fields[0].equalsIgnoreCase("ERROR")) {
               return;
            }

            Image[] images = NetworkTask.decodeImages(body, ImageUtil.getImage(1));

            // Image i goes to marker i, relying on the name order sent by requestAvatars.
            for(fieldIndex = 0; fieldIndex < images.length; ++fieldIndex) {
               ((MapMarker)this.markers.elementAt(fieldIndex)).icon = images[fieldIndex];
            }

            this.mapView.repaintNow();
         } catch (Exception e) {
            return;
         }
      }

   }

   public final void requestAvatars(String userNames) {
      String url = new StringBuffer().append(this.session.servletUrl).append("getUserAvatarImage?pk_sUserNames=").append(userNames).toString();
      // The token comes back as the reply's context, so onResponse can drop a stale reply.
      this.avatarToken = new Object();
      NetworkTask task = new NetworkTask(this, this.mapView.canvas, url, 1250, 101, this.avatarToken, 1001);
      task.showAlert = false;
      task.submit();
   }

   public final void updateMarkerPositions() {
      try {
         for(int index = 0; index < this.markers.size(); ++index) {
            MapMarker marker = (MapMarker)this.markers.elementAt(index);
            // Projects the stored geographic position to the view's current screen point.
            marker.owner = this.mapView.toScreenPoint(marker.position);
            this.markers.setElementAt(marker, index);
         }
      } catch (Exception e) {
         ;
      }

   }

   // groups markers lying within 20 x 30 pixels of each other under the first one
   private void clusterMarkers() {
      try {
         for(int index = 0; index < this.markers.size(); ++index) {
            ((MapMarker)this.markers.elementAt(index)).index = -1;
         }

         for(int i = 0; i < this.markers.size(); ++i) {
            MapMarker marker = (MapMarker)this.markers.elementAt(i);
            // Greedy pass: the first unassigned marker leads and absorbs later unassigned ones
            // within 20 px across and 30 px down; its level counts itself plus members. With x =
            // 0, 15, 30 on one row, 15 joins the leader at 0, while 30 is 30 away and leads its
            // own group of one.
            if(marker.index == -1) {
               marker.index = i;
               marker.level = 1;

               for(int j = i + 1; j < this.markers.size(); ++j) {
                  MapMarker other = (MapMarker)this.markers.elementAt(j);
                  if(other.index == -1 && Math.abs(marker.owner.posX - other.owner.posX) <= 20 && Math.abs(marker.owner.posY - other.owner.posY) <= 30) {
                     ++marker.level;
                     other.index = i;
                     other.level = 1;
                     this.markers.setElementAt(other, j);
                  }
               }

               this.markers.setElementAt(marker, i);
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   public final int getWidth() {
      return this.avatarPlaceholder.getWidth();
   }

   public final int getHeight() {
      return this.avatarPlaceholder.getHeight();
   }
}
