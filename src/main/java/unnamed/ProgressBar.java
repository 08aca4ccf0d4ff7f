package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * progress bar
 */
public final class ProgressBar extends LayoutItem {
	private String label = "";

	/**
	 * total amount
	 */
	private long total = 100L;

	/**
	 * amount done
	 */
	private long done = 0L;

	/**
	 * show percent
	 */
	public boolean showPercent = false;

	/**
	 * constructor
	 * @param aLabel text shown above the bar
	 */
	public ProgressBar(String aLabel) {
		label = aLabel;
		width = Fonts.screenWidth;
		// The height is the icon size plus 10 for the bar padding, the label font height and 9.
		height = ImageUtil.iconSize + 10 + Fonts.systemFont.getHeight() + 9;
	}

	/**
	 * set total amount
	 * @param total amount
	 */
	public final void setTotal(int total) {
		// total must not be 0, because the percentage and the fill width both divide by it.
		this.total = total;
	}

	/**
	 * set amount done
	 * @param done amount
	 */
	public final void setDone(int done) {
		this.done = done;
	}

	/**
	 * draw
	 * @param g graphics
	 */
	public final void paint(Graphics g) {
		// Style
		g.setFont(Fonts.systemFont);
		g.setColor(ColorTheme.selectionColor);

		// Paint label info
		if (showPercent) {
			// The percentage is computed in long, so large amounts cannot overflow. For example,
			// done 30 of 120 shows 25%.
			g.drawString(label + " " + (100L * done / total) + "%", width / 10, 3, 20);
		} else {
			g.drawString(label, width / 10, 3, 20);
		}

		// Draw back rect
		g.setColor(ColorTheme.buttonColor);
		// The backing rectangle extends 5 pixels past the bar on each side, above and below.
		g.fillRoundRect(width / 10 - 5, height - ImageUtil.iconSize - 3 - 10, 4 * width / 5 + 10, ImageUtil.iconSize + 10, ImageUtil.iconSize, ImageUtil.iconSize);

		// Fill with progress
		DrawUtil.tileImage(g, width / 10, height - ImageUtil.iconSize - 3 - 5, (int) (4 * width * done / (5L * total)), ImageUtil.iconSize, 0);

		// Draw rect border
		g.setColor(ColorTheme.secondaryColor);
		// The bar spans 4/5 of the width from width/10. The fill is 4*width*done/(5*total), so
		// width 240 with 50 of 200 done fills 48 of 192 pixels.
		g.drawRoundRect(width / 10, height - ImageUtil.iconSize - 3 - 5, (4 * width / 5) - 1, ImageUtil.iconSize - 1, ImageUtil.iconSize / 4, ImageUtil.iconSize / 4);
	}

	/**
	 * draw
	 * @param g graphics
	 * @param highlight unused
	 */
	public final void paint(Graphics g, int highlight) {
		paint(g);
	}
}
