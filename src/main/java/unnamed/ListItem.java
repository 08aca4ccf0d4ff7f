/*
 * Plain data holder extending Contact2 with public display, profile and location fields; it adds
 * no methods, so callers read and assign the fields directly.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListItem extends Contact2{
    public String title;
    public Image image;
    public String subtitle;
    public String link;
    public String description;
    public String location2;
    public String password;
    public String gender;
    public String age;
    public String userEmail;
    public String themeName;
    public double defaultLongitude;
    public double defaultLatitude;
}
