/*
 * Plain data record for a map point: a GeoPoint location, label, type number, weight, index and
 * group; the four-argument constructor sets index to -1 and weight to 1.
 */
package unnamed;

public final class PointItem
{
   public int index;
   public GeoPoint location;
   public Point group;
   public int weight;
   public int type;
   public String label;

   public PointItem()
   {
   }

   public PointItem(double lat, double lon, String label, int number)
   {
      this.location = new GeoPoint(lat, lon);
      this.label = label;
      this.type = number;
      this.index = -1;
      this.weight = 1;
   }
}
