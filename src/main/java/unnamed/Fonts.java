/*
 * Serves as a full-screen splash canvas during start-up and holds shared static layout metrics and
 * fonts read elsewhere in the program. start stores the Display, shows the splash, initialises
 * other subsystems and applies the default theme. The constructor and paint refresh screenWidth,
 * screenHeight, contentWidth and contentHeight from the real canvas size, so the static initial
 * values apply only before that. The key predicates classify raw key codes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class Fonts
   extends Canvas {
   public static Display display;
   public static int margin = 4;
   /**
    * Sized from a throwaway Form, since no full-screen canvas exists yet when the class is loaded.
    */
   public static int contentWidth = new Form("").getWidth() - 2 * margin;
   public static int screenWidth = 100;
   public static int screenHeight = 120;
   public static int contentHeight = new Form("").getHeight();
   public static int padding = 5;

   public static final Font smallFont = Font.getFont(0, 4, Font.SIZE_SMALL);
   public static final Font plainFont = Font.getFont(0, 1, Font.SIZE_MEDIUM);
   public static final Font bodyFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
   public static final Font labelFont = Font.getFont(0, 0, Font.SIZE_SMALL);
   public static final Font systemFont = Font.getDefaultFont();
   public static final Font defaultFont = Font.getFont(0, 1, Font.SIZE_LARGE);
   public static final Font menuFont = Font.getFont(0, 1, Font.SIZE_SMALL);

   static {
      Font.getFont(0, 4, Font.SIZE_MEDIUM);
      Font.getFont(32, 0, Font.SIZE_SMALL);
   }

   public Fonts() {
      setFullScreenMode(true);
      screenHeight = getHeight();
      screenWidth = getWidth();
      margin = 4;
      int w = screenWidth;
      if (screenWidth > screenHeight) {
         w = screenHeight;
      }
      // margin grows by 2 for each full 64 pixels by which the shorter side exceeds 128; on 240 x
      // 320 that is 112 / 64 = 1 step, giving margin 6 and contentWidth 228.
      int ad = w - 128;
      int scale;
      if (ad > 0) {
         scale = ad / 64;
      } else {
         scale = 0;
      }
      margin += 2 * scale;
      contentWidth = screenWidth - (2 * margin);

      // Two thirds of the screen height plus 8; a height of 320 gives 221.
      contentHeight = 2 * screenHeight / 3 + 8;
   }

   public final void paint(Graphics g) {
      setFullScreenMode(true);
      updateLayout(getWidth(), getHeight());

      g.setColor(ColorTheme.panelColor);
      g.fillRect(0, 0, screenWidth, screenHeight);

      g.setColor(ColorTheme.selectionColor);
      g.drawString("Initializing Theme...", 10, getHeight() / 2 - 10, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Applies the theme named by t, reloads images, then resets the home navigator if one exists.
    */
   public static void showStatus(String t) {
      ColorTheme.applyTheme(t);
      ImageUtil.preloadImages();
      if (GridController.instance.homeNavigator != null) {
         GridController.instance.homeNavigator.reset();
      }
   }

   private static void showSplash() {
      display.setCurrent(new Fonts());
      try {
         // A short pause after setCurrent; any exception from the sleep is ignored.
         Thread.sleep(50L);
      } catch (Exception e) {
      }
   }

   public static void start(Display display) {
      Fonts.display = display;
      showSplash();
      AlertBox.init();
      StatusBar.createInstance();
      RefreshTask.schedule();
      ColorTheme.applyTheme("");
   }

   public static final boolean isUpKey(int k) {
      boolean res;
      if (k == 50 || k == 116 || k == 84) {
         res = true;
      } else {
         res = false;
      }
      return res;
   }

   public static final boolean isDownKey(int k) {
      boolean res;
      if (k == 56 || k == 98 || k == 66) {
         res = true;
      } else {
         res = false;
      }
      return res;
   }

   public static final boolean isSelectKey(int k) {
      boolean res;
      // Key code -8 also counts as select, through isBackKey.
      if (k == 51 || k == 100
              || k == 68 || isBackKey(k)) {
         res = true;
      } else {
         res = false;
      }
      return res;
   }

   private static boolean isBackKey(int k) {
      boolean res;
      if (k == -8) {
         res = true;
      } else {
         res = false;
      }
      return res;
   }

   private static void updateLayout(int w, int h) {
      screenHeight = h;
      screenWidth = w;

      // Icon size is a sixteenth of the shorter side, rounded up to even and at least 8: 240 gives
      // 15, then 16; 100 gives 6, then 8. margin is not recomputed here, so contentWidth uses the
      // value the constructor set.
      ImageUtil.iconSize = Math.min(screenWidth, screenHeight) / 16;
      if (ImageUtil.iconSize % 2 == 1) {
         ImageUtil.iconSize++;
      }
      if (ImageUtil.iconSize < 8) {
         ImageUtil.iconSize = 8;
      }
      contentWidth = screenWidth - (2 * margin);

      contentHeight = 2 * screenHeight / 3 + 8;
   }
}
