/*
 * Shows one shared full-screen wait canvas with a title, an animated bar and a wrapped message.
 * init must run first: it creates the instance and stores the Display that the static show methods
 * use. showMessage shows the screen with no way out. showWithCallback adds Cancel, draws the menu
 * overlay and passes any command to the registered ResultCallback. Each repaint, such as those
 * RepaintTask requests for Repaintable screens, advances the bar's frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WaitScreen extends BaseCanvas implements Repaintable, DisplayListener {
    public static WaitScreen instance;
    private static Display display;
    private static Vector lines = new Vector(0, 1);
    private static int lineCount = lines.size();
    private static int screenWidth;
    private static int screenHeight;
    private int frame = 0;
    private static ResultCallback callback;
    private static boolean hasCallback = false;
    private static Command2 cancelCommand = new Command2("Cancel", 2, 11);
    private static WaitScreen shown;

    /**
     * Private so only init creates it; shown refers to the same object as instance.
     */
    private WaitScreen() {
        this.setTitle((String)null);
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.addCommand(cancelCommand);
        this.menu.owner = this;
        shown = this;
    }

    public static void init(Display newDisplay) {
        instance = new WaitScreen();
        display = newDisplay;
    }

    /**
     * Leaves the old callback in place, but onScreenChanged only calls it while hasCallback is
     * true.
     */
    public static void showMessage(String message) {
        shown.removeCommand(cancelCommand);
        hasCallback = false;
        displayLines(message);
    }

    private static void displayLines(String message) {
        // Wraps to 4/5 of the screen width, the same width as the bar; a 240-pixel screen gives
        // 192.
        lines = StringUtil.wrapText(message, 4 * screenWidth / 5, Font.getDefaultFont());
        lineCount = lines.size();
        ((WaitScreen)instance).menu.expanded = false;
        display.setCurrent(instance);
        instance.repaint();
    }

    public static void showWithCallback(String message, ResultCallback resultCallback) {
        callback = resultCallback;
        shown.addCommand(cancelCommand);
        hasCallback = true;
        displayLines(message);
    }

    public final void paint(Graphics g) {
        this.setFullScreenMode(true);
        // The frame cycles through 1, 2, 0 and is passed to tileImageInClip to animate the bar.
        this.frame = ++this.frame % 3;
        // The size is read again on each paint because full-screen mode can change it.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        WidgetPainter.fillRectFromTop(g, this.getWidth(), this.getHeight(), 0, 0, Colors.selectionColor);
        g.setFont(MainCanvas.titleFont);
        g.setColor(Colors.focusColor);
        g.drawString("Please wait", screenWidth / 2, (screenHeight - MainCanvas.defaultFont.getHeight()) / 2 - ImageCache.iconSize - 5, 33);
        g.setFont(MainCanvas.defaultFont);

        // Line k of the message is drawn at row k below the bar, with rows the font height plus 2
        // apart; anchor 17 is HCENTER | TOP.
        for(int line = 0; line < lineCount; ++line) {
            g.drawString((String)lines.elementAt(lineCount - 1 - line), screenWidth / 2, (screenHeight + MainCanvas.defaultFont.getHeight()) / 2 + ImageCache.iconSize + (lineCount - line - 1) * (g.getFont().getHeight() + 2), 17);
        }

        g.setColor(Colors.blueColor);
        g.fillRoundRect(screenWidth / 10 - 5, screenHeight / 2 - ImageCache.iconSize - 5, 4 * screenWidth / 5 + 10, ImageCache.iconSize + 10, ImageCache.iconSize, ImageCache.iconSize);
        WidgetPainter.tileImageInClip(g, screenWidth / 10, screenHeight / 2 - ImageCache.iconSize, 4 * screenWidth / 5, ImageCache.iconSize, this.frame);
        // Resets the clip to the full screen before the outline is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(Colors.blackColor);
        g.drawRoundRect(screenWidth / 10, screenHeight / 2 - ImageCache.iconSize, 4 * screenWidth / 5 - 1, ImageCache.iconSize - 1, ImageCache.iconSize / 6, ImageCache.iconSize / 6);
        if(hasCallback) {
            this.menu.drawOverlay(g, this.getWidth(), this.getHeight());
        }

    }

    public final void requestRepaint() {
        this.repaint();
    }

    /**
     * While in callback mode, any command on this screen calls handleEvent(4040, 15); the screen
     * is not dismissed here.
     */
    public final void onScreenChanged(Command2 command, Displayable displayable) {
        if(callback != null) {
            if(hasCallback) {
                callback.handleEvent(4040, 15);
            }
        }

    }

    public final void onEvent(int first, int second) {
    }
}
