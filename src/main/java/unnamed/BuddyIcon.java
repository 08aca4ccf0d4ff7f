/*
 * Holds a list entry's title text and its icon image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BuddyIcon extends ListItem {
  public String title;
  // icon image
  public Image icon;
}
