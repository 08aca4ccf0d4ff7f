/*
 * Blinks a cursor: each reset call flips the visible flag and, while the shared static switch is
 * on, repaints, so paint draws the status part only on alternate phases.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlinkingCursor extends Form2 implements Resettable {
    public static boolean enabled = false;
    public boolean visible = false;

    public BlinkingCursor() {

    }

    public static void enable() {
        BlinkingCursor.enabled = true;
    }

    public static void disable() {
        BlinkingCursor.enabled = false;
    }

    public final void paint(final Graphics g) {
        paintContent(g);
        if (BlinkingCursor.enabled && visible) {
            paintStatus(g);
        }
    }

    /**
     * Flips the phase even while disabled, so blinking resumes mid-cycle when re-enabled.
     */
    public final void reset() {
        visible = !visible;
        if (BlinkingCursor.enabled) {
            repaint();
        }
    }
}
