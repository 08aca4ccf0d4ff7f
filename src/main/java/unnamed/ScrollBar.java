/*
 * Draws a vertical scroll bar whose thumb length and offset are recomputed from the content size,
 * the visible amount and the position, with arrow caps of height margin at both ends.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends LayoutItem {

	private int margin = 1;
	private int scrollRange = 0;
	private int thumbLength = 0;
	private int thumbOffset = 0;

	private int maxValue;
	private int visibleAmount;
	private int position;

	public ScrollBar(Canvas canvas, Paintable item) {
		maxValue = 0;
		visibleAmount = 0;
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// The caps grow with width: width 6 gives 2 + 12/3 = 6.
		margin = 2 + (2 * width / 3);
		setRange(maxValue, visibleAmount);
	}

	public final void setRange(int maxVal, int visible) {
		if (maxVal > 0) {
			maxValue = maxVal;
			visibleAmount = visible;
			scrollRange = maxVal - visible;
			// The thumb is the visible share of the track and is at least 8 long: height 100 with
			// margin 6 leaves 88, and 50 of 200 visible gives 22. A maxVal of 0 or less leaves
			// every value unchanged.
			thumbLength = Math.max(8, visible * (height - 2 * margin) / maxVal);
			setPosition(position);
		}
	}

	public final void setPosition(int pos) {
		// The position is clamped to 0..maxValue-visibleAmount. With the numbers above, position
		// 75 of range 150 puts the thumb 75*(88-22)/150 = 33 pixels into the track.
		position = Math.max(0, Math.min(maxValue - visibleAmount, pos));
		if (scrollRange > 0) {
			thumbOffset = position * (height - 2 * margin - thumbLength) / scrollRange;
		}
	}

	public final void paint(Graphics g) {
		// Nothing is drawn when all the content fits.
		if (maxValue <= visibleAmount) return;

		g.setColor(ColorTheme.tertiaryColor);
		g.fillRect(1, margin, width - 2, getTrackHeight());

		g.setColor(ColorTheme.borderColor);
		g.fillRect(1, thumbOffset + margin, width - 2, thumbLength);

		g.setColor(0xAAAAAA);
		g.drawRect(0, thumbOffset + margin, width - 1, thumbLength - 1);
		g.drawRect(0, 0, width - 1, height - 1);

		g.setColor(ColorTheme.borderColor);
		g.fillRect(1, 1, width - 2, margin - 1);
		g.fillRect(1, height - margin, width - 2, margin - 1);

		g.setColor(ColorTheme.tertiaryColor);
		g.fillTriangle(width / 2, 1, 1, margin - 1, width - 2, margin - 1);
		g.fillTriangle(width / 2, height - 1, 1, height + 1 - margin, width - 2, height + 1 - margin);
	}

	public final void paint(Graphics g, int x) {
		paint(g);
	}

	private int getTrackHeight() {
		return height - 2 * margin;
	}
}
