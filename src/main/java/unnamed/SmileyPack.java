/*
 * Loads one emoticon image per table entry and finds an image by its upper-case name, ignoring
 * case.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SmileyPack {
  /**
   * Flat table of triples: name, typed code, image file; the image index is the triple index.
   */
  public final String[] smileyTable = { "ANGRY", ":@", "angry.png", "HAPPY", ":)", "happy.png", "SAD", ":(", "sad.png", "IN-LOVE", "(inlove)", "inlove.png", "HEARTBROKEN", "(u)", "heartbroken.png", "LOL", ":D", "laughing.png", "HUNGRY", "(hungry)", "hungry.png", "SLEEPY", "(z)", "sleepy.png", "SICK", "(sick)", "sick.png", "ANNOYED", "(annoy)", "annoyed.png", "SORRY", ":s", "sorry.png", "COOL", "B-)", "cool.png", "RELIEVED", "(whew)", "relieved.png", "SURPRISED", ":O", "surprized.png", "SHY", ":.", "shy.png", "WONDERING", ":^)", "wondering.png", "LISTENING-TO-MUSIC", "(music)", "music.png", "JEALOUS", "(envy)", "jealous.png" };
  
  public Image[] smileyImages;
  


  public SmileyPack()
  {
    smileyImages = new Image[smileyTable.length / 3];
    
    for (int x = 0; x < smileyTable.length / 3; x++) {
      try {
        // An image that fails to load stays null in its slot, so lookups for that name return
        // null.
        smileyImages[x] = Image.createImage("/resources/smily/" + smileyTable[(3 * x + 2)]);
      }
      catch (Exception localException) {}
    }
  }
  
  /**
   * "NM" returns null at once; otherwise the last matching name wins, and no match gives null.
   */
  public final Image findSmileyImage(String name) {
    if (name.equalsIgnoreCase("NM")) {
      return null;
    }
    Image result = null;
    
    for (int x = 0; x < smileyTable.length; x += 3) {
      if (smileyTable[x].equalsIgnoreCase(name)) {
        result = smileyImages[(x / 3)];
      }
    }
    return result;
  }
}
