/*
 * Holds a map entry: kind code, a GeoPoint from the given latitude and longitude, and an optional
 * icon and label; the five-argument constructor delegates, then sets the label.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MapItem {
   public int kind;
   public GeoPoint position;
   public Point category;
   public Image icon = null;
   public String label = null;

   public MapItem(int kind, double latitude, double longitude, String category, String label) {
      this(kind, latitude, longitude, category);
      this.label = label;
   }

   public MapItem(int kind, double latitude, double longitude, String category) {
      this.kind = kind;
      this.position = new GeoPoint(latitude, longitude);
      this.label = this.label;
   }
}
