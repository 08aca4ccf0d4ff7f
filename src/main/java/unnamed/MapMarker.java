package unnamed;

import javax.microedition.lcdui.Image;

/*
 *  Represents the data required to store details of single location on a map
 */
public final class MapMarker
{
    public GeoPoint position;
    public String name;
    public int kind;
    public int index;
    public int level;
    public Image icon;
    public Point owner;
    
    /*
     *  Constructor
     */
    public MapMarker(double latitude, double longitude, int kind, String category, String url)
    {
        // Stores category as the name. index starts at -1 and level at 1, and this constructor
        // leaves icon and owner null.
        this.position = new GeoPoint(latitude, longitude);
        this.name = category;
        this.kind = kind;
        this.index = -1;
        this.level = 1;
    }
}
