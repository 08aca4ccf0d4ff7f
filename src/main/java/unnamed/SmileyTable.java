/*
 * Loads one image per mood entry in a fixed table and looks up a mood's image by its name,
 * ignoring case.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SmileyTable {
   // Triples of mood name, text code and image file name
   public final String[] smileyData = new String[]{"ANGRY", ":@", "angry.png", "HAPPY", ":)", "happy.png", "SAD", ":(", "sad.png", "IN-LOVE", "(inlove)", "inlove.png", "HEARTBROKEN", "(u)", "heartbroken.png", "LOL", ":D", "laughing.png", "HUNGRY", "(hungry)", "hungry.png", "SLEEPY", "(z)", "sleepy.png", "SICK", "(sick)", "sick.png", "ANNOYED", "(annoy)", "annoyed.png", "SORRY", ":s", "sorry.png", "COOL", "B-)", "cool.png", "RELIEVED", "(whew)", "relieved.png", "SURPRISED", ":O", "surprized.png", "SHY", ":.", "shy.png", "WONDERING", ":^)", "wondering.png", "LISTENING-TO-MUSIC", "(music)", "music.png", "JEALOUS", "(envy)", "jealous.png"};
   /**
    * One image per triple, at index i / 3 of the data; an entry whose file fails to load stays
    * null.
    */
   public Image[] smileyImages;

   public SmileyTable() {
      this.smileyImages = new Image[this.smileyData.length / 3];

      for(int i = 0; i < this.smileyData.length / 3; ++i) {
         try {
            // The path is /resources/smily/ plus the third item of the triple; a load failure is
            // swallowed.
            this.smileyImages[i] = Image.createImage("/resources/smily/" + this.smileyData[3 * i + 2]);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Matches only the mood names at every third index, not the text codes, so NM or an unknown
    * name gives null; a null code throws NullPointerException.
    */
   public final Image imageFor(String code) {
      if (code.equalsIgnoreCase("NM")) {
         return null;
      } else {
         Image result = null;

         for(int i = 0; i < this.smileyData.length; i += 3) {
            if (this.smileyData[i].equalsIgnoreCase(code)) {
               result = this.smileyImages[i / 3];
            }
         }

         return result;
      }
   }
}
