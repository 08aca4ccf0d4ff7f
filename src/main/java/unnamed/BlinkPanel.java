package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A ListScreen that can draw a blinking overlay.
 */
public final class BlinkPanel extends ListScreen implements

Repaintable {

    /**
     * flashOn is static, so reset and activateSelected affect every BlinkPanel at once.
     */
    public static boolean flashOn= false;
    public boolean flashEnabled = false;

    /**
     * Turns the blinking on.
     */
    public static void reset() {
        flashOn= true;
    }

    public static void activateSelected() {
        flashOn = false;
    }

    /**
     * Toggles the blink phase and repaints while blinking is on.
     */
    public final void requestRepaint() {
        // The phase flips on every call, even while blinking is off, so the phase can change
        // unseen between runs.
        flashEnabled = !flashEnabled;

        if (flashOn) {
            repaint();
        }
    }

    /**
     * Paints the content and, in the visible blink phase, the overlay.
     */
    public final void paint(Graphics g) {
        drawContent(g);

        if (flashOn && flashEnabled) {
            drawFlashOverlay(g);
        }
    }
}
