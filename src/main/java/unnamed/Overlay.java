/*
 * List screen that paints an overlay over its items only while the static overlayEnabled flag and
 * this instance's visible flag are both on; each refresh flips visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Overlay extends ItemListScreen implements Refreshable {
	public static boolean overlayEnabled = false;
	public boolean visible = false;

	public static void enableOverlay() {
		overlayEnabled = true;
	}

	public static void scrollDown() {
		overlayEnabled = false;
	}

	public final void paint(Graphics g) {
		paintItems(g);
		if (overlayEnabled && visible) {
			paintOverlay(g);
		}
	}

	public final void refresh() {
		visible = !visible;
		if (overlayEnabled) {
			repaint();
		}
	}
}
