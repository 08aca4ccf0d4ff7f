/*
 * Shows a full-screen wait screen: a title, an animated bar and a wrapped message, with an
 * optional Cancel command. createInstance must run first, because showWait and
 * showWaitWithCallback reach the screen through static references that are null until then. Both
 * show methods set whether Cancel is offered, wrap the message to four fifths of the screen width
 * and hand the screen to the screen manager. Each paint advances the animation frame. Message
 * lines, screen size and callback are static and shared by all calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas shown with a progress animation while a background task runs.
 */
public final class StatusBar extends BaseCanvas implements Resettable, ScreenHost {

    public static StatusBar instance;
    private static Vector lines;
    private static int lineCount;
    private int frame;
    private static int screenWidth;
    private static int screenHeight;
    private static EventHandler callback;
    private static boolean hasCallback;
    private static TextButton cancelCommand;
    private static StatusBar activeInstance;

    static {
        lines = new Vector(0, 1);
        lineCount = lines.size();
        hasCallback = false;
        cancelCommand = new TextButton("Cancel", 2, 11);
    }

    /**
     * Creates the wait screen and registers it as the active singleton.
     */
    private StatusBar() {
        frame = 0;
        setTitle(null);
        setFullScreenMode(true);
        // The screen size is stored statically because layoutMessage wraps text before the first
        // paint.
        screenWidth = getWidth();
        screenHeight = getHeight();
        addCommand(cancelCommand);
        // The command bar reports commands to this class, so choosing Cancel arrives in showScreen.
        commandBar.listener = this;
        activeInstance = this;
    }

    /**
     * Creates the shared wait screen instance.
     */
    public static void createInstance() {
        instance = new StatusBar();
    }

    /**
     * Shows a non-cancellable wait message.
     *
     * @param message status text to wrap and display
     */
    public static void showWait(String message) {
        // Removing Cancel and clearing hasCallback also stop paint from drawing the command menu.
        activeInstance.removeCommand(cancelCommand);
        hasCallback = false;
        layoutMessage(message);
    }

    /**
     * Shows a cancellable wait message.
     *
     * @param message status text to wrap and display
     * @param callback handler that receives the cancellation event
     */
    public static void showWaitWithCallback(String message, EventHandler callback) {
        // The callback stays stored after a later showWait, but dispatch ignores it while
        // hasCallback is false.
        StatusBar.callback = callback;
        activeInstance.addCommand(cancelCommand);
        hasCallback = true;
        layoutMessage(message);
    }

    /**
     * Rebuilds the wrapped message for the current screen width and shows this
     * canvas through the screen manager.
     *
     * @param message status text to display
     */
    private static void layoutMessage(String message) {
        // Wraps to the width recorded at construction or at the latest paint.
        lines = TextUtil.wrapText(message, 4 * screenWidth / 5, Font.getDefaultFont());
        lineCount = lines.size();
        // Collapses any command menu left open from an earlier show.
        instance.commandBar.expanded = false;
        ScreenManager.getInstance().show(null, instance);
        instance.repaint();
    }

    public final void paint(Graphics graphics) {
        setFullScreenMode(true);
        // Pre-increment, then modulo, cycles frame through 1, 2, 0 over successive paints;
        // tileImage draws the bar for that frame.
        frame = ++frame % 3;
        screenWidth = getWidth();
        screenHeight = getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.fillBand(graphics, screenWidth, screenHeight, 0, 0, ColorTheme.panelColor);
        graphics.setFont(Fonts.defaultFont);
        graphics.setColor(ColorTheme.selectionColor);
        // Anchor 33 is HCENTER|BOTTOM, so the title ends just above the bar.
        graphics.drawString("Please wait", screenWidth / 2, (screenHeight - Fonts.systemFont.getHeight()) / 2 - ImageUtil.iconSize - 5, 33);
        graphics.setFont(Fonts.systemFont);
        // The loop runs from the last line, but element lineCount-1-line is drawn lineCount-1-line
        // line heights down, so element j lands j rows below the first and lines read top to
        // bottom in order.
        for (int line = 0; line < lineCount; ++line) {
            graphics.drawString((String) lines.elementAt(lineCount - 1 - line), screenWidth / 2, (screenHeight + Fonts.systemFont.getHeight()) / 2 + ImageUtil.iconSize + (lineCount - line - 1) * (graphics.getFont().getHeight() + 2), 17);
        }
        graphics.setColor(ColorTheme.buttonColor);
        graphics.fillRoundRect(screenWidth / 10 - 5, screenHeight / 2 - ImageUtil.iconSize - 5, 4 * screenWidth / 5 + 10, ImageUtil.iconSize + 10, ImageUtil.iconSize, ImageUtil.iconSize);
        DrawUtil.tileImage(graphics, screenWidth / 10, screenHeight / 2 - ImageUtil.iconSize, 4 * screenWidth / 5, ImageUtil.iconSize, frame);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(ColorTheme.secondaryColor);
        graphics.drawRoundRect(screenWidth / 10, screenHeight / 2 - ImageUtil.iconSize, 4 * screenWidth / 5 - 1, ImageUtil.iconSize - 1, ImageUtil.iconSize / 6, ImageUtil.iconSize / 6);
        // The command menu, and with it Cancel, is drawn only in cancellable mode.
        if (hasCallback) {
            commandBar.paintMenu(graphics, screenWidth, screenHeight);
        }
    }

    /**
     * Requests the next animation frame.
     */
    public final void reset() {
        repaint();
    }

    /**
     * Triggers the cancellation callback from this canvas's own command bar.
     */
    public final void showScreen(TextButton command, Displayable displayable) {
        // Reacts only to the Cancel command, and only while cancellable with a callback set.
        if (callback != null && hasCallback && command == cancelCommand) {
            callback.handle(4040, 15, null);
        }
    }

    /**
     * Ignores this event.
     */
    public final void onSizeChanged(int width, int height) {
    }
}
