/*
 * Full-screen canvas base that paints a centred title bar and passes key presses to a PopupMenu it
 * owns. Changing the title or bar height recomputes where the bottom bar sits and how much content
 * space is left, and gives that limit to the menu as its visible rows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Canvas {
   public ItemListener popup = null;
   public int state;
   public PopupMenu menu;
   public int lastKey;
   public static final CommandButton SOFT_LEFT = new CommandButton("NONAME", 8, 0);
   public static final CommandButton SOFT_RIGHT = new CommandButton("NONAME", 8, 1);
   public static final CommandButton SOFT_MIDDLE = new CommandButton("NONAME", 8, 2);
   public static final CommandButton SOFT_BACK = new CommandButton("NONAME", 8, 3);
   public int barHeight;
   public int viewHeight;
   public String title;
   public int contentBottom = -1;
   public int barY = -1;
   public Displayable nextDisplay;

   public BaseScreen() {
      this.setFullScreenMode(true);
      this.state = 0;
      // The menu must exist before setBarHeight runs, because setBarHeight calls
      // menu.setVisibleRows.
      this.menu = new PopupMenu(this);
      this.setBarHeight(StartupCanvas.BOLD_FONT.getHeight() + 2);
      // An empty title keeps the bar; only null collapses it to zero height.
      this.setTitle3("");
   }

   public final void refreshMenu() {
      this.menu.close();
   }

   public final boolean handleKey(int keyCode) {
      return this.menu.handleKey(keyCode);
   }

   public void keyPressed(int keyCode) {
      this.handleKey(keyCode);
   }

   public static void resetOrigin(Graphics g) {
      g.translate(0, 0);
   }

   public final void paintTitle(Graphics g) {
      if (this.title != null) {
         ShapeDrawer.fillRoundGradient(g, 0, 0, this.getWidth(), this.barHeight - 2, ColorThemes.highlightColor, ColorThemes.selectionColor, ColorThemes.pressedColor, ColorThemes.focusColor);
         g.setColor(ColorThemes.darkTextColor);
         g.drawLine(0, this.barHeight - 1, this.getWidth(), this.barHeight - 1);
         g.setColor(ColorThemes.lightTextColor);
         g.setFont(StartupCanvas.BOLD_FONT);
         // Anchor 17 is TOP|HCENTER; with the default bar of font height plus 2, y works out to 1.
         g.drawString(this.title, this.getWidth() / 2, (this.barHeight - g.getFont().getHeight()) / 2, 17);
      }

   }

   public final void paintSoftKeyLabel(Graphics g) {
      // Cancels whatever translation is in effect, so drawing uses absolute screen coordinates.
      g.translate(-g.getTranslateX() + 0, -g.getTranslateY() + 0);
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      // x sits half a bar height past the right end of the centred title: on a 240-wide screen a
      // 60-pixel title ends at 150, so a 20-pixel bar puts x at 160.
      int width = (getScreenWidth() + StartupCanvas.BOLD_FONT.stringWidth(this.title)) / 2;
      int x = width + this.barHeight / 2;
      int y = (this.barHeight - (int)(StartupCanvas.BOLD_FONT.getHeight() * 0.6666666666666666)) / 2;
      ShapeDrawer.drawIconAt(g, x, y);
   }

   public final void setTitle3(String title) {
      this.title = title;
      if (title == null) {
         this.setBarHeight(0);
      }

   }

   public final void setBarHeight(int height) {
      this.barHeight = height;
      // The bar sits above the menu's own bar at the foot of the game area, and content must end 6
      // pixels above it.
      this.barY = StartupCanvas.GAME_HEIGHT - this.barHeight - PopupMenu.getBarHeight();
      this.contentBottom = this.barY - 6;
      this.menu.setVisibleRows(this.contentBottom);
   }

   public final void setLeftKey(CommandButton command) {
      this.menu.addCommand(command);
   }

   public final void setRightKey(CommandButton command) {
      this.menu.removeCommand(command);
   }

   public final void hideMenu() {
      this.menu.clear();
   }

   public static int getScreenWidth() {
      return StartupCanvas.GAME_WIDTH;
   }

   public static int getScreenHeight() {
      return StartupCanvas.GAME_HEIGHT;
   }

   public final void setMenuStyle(FriendsEventListener listener) {
      this.menu.listener = listener;
   }

   /**
    * Any size change relaunches through StartupCanvas instead of laying out this screen again.
    */
   public void sizeChanged(int w, int h) {
      StartupCanvas.launch();
   }
}
