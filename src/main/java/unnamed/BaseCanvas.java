/*
 * Full-screen canvas base that keeps a title strip at the top and a CommandBar at the bottom, and
 * works out the content height between them. The constructor turns on full-screen mode, creates
 * the command bar, sets the title height from the plain font (which runs updateLayout), and
 * installs an empty heading. Adding, removing and clearing commands and handling keys all go to
 * the single commandBar. Subclasses draw the strip with paintTitle and the logo with paintStatus.
 * The static commands are shared instances that other screens compare by identity.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas
    implements Paintable, Drawable
{
  /**
   * Shared across all canvases, so a handler can recognise a command with ==, as BlipUploader does
   * with backCommand.
   */
  public static final TextButton leftKeyCommand = new TextButton("NONAME", 8, 10);
  public static final TextButton rightKeyCommand = new TextButton("NONAME", 8, 11);
  public static final TextButton backCommand = new TextButton("NONAME", 8, 12);
  public static final TextButton selectCommand = new TextButton("NONAME", 8, 13);
  public static final TextButton deleteCommand = new TextButton("NONAME", 8, 14);
  public static final TextButton fireCommand = new TextButton("NONAME", 8, 15);
  public static final TextButton selectionChanged = new TextButton("NONAME", 8, 16);
  public static final TextButton firstItemCommand = new TextButton("NONAME", 8, 17);
  public static final TextButton lastItemCommand = new TextButton("NONAME", 8, 18);

  public short width;
  public CommandBar commandBar;
  public ItemListener menu = null;
  public String title;
  public Displayable currentScreen;
  public int fontHeight = 0;
  public int screenHeight = -1;
  public int titleHeight;

  public int spacing = 3;
  public int paddingTop = 3;
  public int paddingBottom = 3;
  public int bottomY = -1;
  public DisplayCallback listener;

  public BaseCanvas()
  {
    // Full-screen mode is requested before the size is read, because in MIDP the canvas can grow
    // once the normal-mode title and ticker areas are gone.
    setFullScreenMode(true);

    width = (short) getWidth();
    width = (short)getHeight();
    commandBar = new CommandBar(this);

    // The strip is the plain font height plus 2 pixels. Going through setTitleHeight also fills in
    // screenHeight and bottomY.
    setTitleHeight(Fonts.plainFont.getHeight() + 2);
    
    setHeading("");

  }

  public final void repaintCommands()
  {
    commandBar.reset();
  }

  public final void release()
  {
    repaint();
  }

  public final ItemListener getBitmap() {
    return menu;
  }

  public final boolean handleKey(int commandType) {
    return commandBar.handleKey(commandType);
  }

  public void keyPressed(int keyCode)
  {
    handleKey(keyCode);
  }

  public final void updateLayout()
  {
    // The value in width, which the constructor last assigns from getHeight(), minus the strip and
    // the bar. Example: 320 - 16 - 20 = 284 gives screenHeight 284 and, with the default bottom
    // padding of 3, bottomY 281.
    screenHeight = (width - titleHeight - CommandBar.getBarHeight());
    bottomY = (screenHeight - paddingBottom);
  }

  public static void translateOrigin(Graphics graphics)
  {
    graphics.translate(0, 0);
  }

  public final void paintTitle(Graphics graphics)
  {
    if (title != null) {
        // The gradient covers rows 0 to titleHeight-3. The line drawn next at titleHeight-1 forms
        // the strip's lower border.
        DrawUtil.fillGradient(graphics, 0, 0, getWidth(), titleHeight - 2, ColorTheme.primaryColor, ColorTheme.secondaryColor, ColorTheme.tertiaryColor);
        graphics.setColor(ColorTheme.selectionColor);
        graphics.drawLine(0, titleHeight - 1, getWidth(), titleHeight - 1);
      graphics.setColor(ColorTheme.labelColor);
      graphics.setFont(Fonts.plainFont);
      // Anchor 17 is HCENTER|TOP. The y value centres the font in the strip: with a strip of 16
      // and a font of 14, y is 1.
      graphics.drawString(title, getWidth() / 2, (titleHeight - graphics.getFont().getHeight()) / 2, 17);

    }
  }

  public final void paintStatus(Graphics graphics)
  {
    // Translating by the negated current offsets puts the origin back at the screen corner, so the
    // logo lands in screen coordinates even when the caller has translated for scrolled content.
    int x = -graphics.getTranslateX();
    int y = -graphics.getTranslateY();

    graphics.translate(x + 0, y + 0);
    // The clip is reset to the whole screen so that a content clip cannot cut the logo out of the
    // title area.
    graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());

    // Half of (screen width + title width) is the right edge of the centred title, and half the
    // strip height is added as a gap. The y value centres a height of two thirds of the font
    // within the strip.
    DrawUtil.drawLogo(graphics, (getScreenWidth() + Fonts.plainFont.stringWidth(title)) / 2 + titleHeight / 2, (titleHeight - (int)(Fonts.plainFont.getHeight() * 0.6666666666666666D)) / 2);
  }

  public final void setHeading(String title) {
    // The heading is shortened with "..." so it fits in four fifths of the screen width.
    this.title = TextUtil.fitWithSuffix(title, "...", Fonts.plainFont, getScreenWidth() * 4 / 5);
    // This tests the parameter, not the field. A null heading collapses the strip to zero height
    // and recomputes the layout.
    if (title == null)
      setTitleHeight(0);
  }

  // Screens set their heading with setTitle as well; both reach the title this canvas paints.
  public void setTitle(String title) {
    setHeading(title);
  }

  public final void setTitleHeight(int titleHeight)
  {
    this.titleHeight = titleHeight;
    // The layout is recomputed on every change so that screenHeight and bottomY always match the
    // current strip height.
    updateLayout();
  }

  public final void addCommand(TextButton command) {
    commandBar.addCommand(command);
  }

  public final void removeCommand(TextButton command) {
    commandBar.removeCommand(command);
  }

  public final void clearCommands() {
    commandBar.clearCommands();
  }

  public final void setListener(ScreenHost listener) {
    commandBar.listener = listener;
  }

  public static int getScreenWidth()
  {
    return Fonts.screenWidth;
  }

  public static int getScreenHeight()
  {
    return Fonts.screenHeight;
  }
}
