/*
 * Static helpers that paint widgets, icons and bars onto a caller's Graphics, taking colours from
 * ColorTheme and sizing some shapes from Fonts. Two-colour fills such as fillGradient, fillDot and
 * fillRoundBox mix their colours 1:1 through ColorTheme.blend, so each filled area is flat. Except
 * in drawStatusIcon and tileImage, a colour set here stays on the Graphics for the caller.
 * createButtonIcons draws into its own offscreen image and passes it to ImageUtil.replaceColor,
 * which swaps the background for the panel colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws various graphics.
 */
public final class DrawUtil {

	/**
	 * Scales (iw, ih) to fit inside (w, h) with a whole-number percentage, rounds each side down
	 * to an even size and centres it; iw and ih must not be zero. Example: w=100, h=80, iw=ih=50
	 * gives count=min(200,160)=160, nw=nh=2*(8000/200)=80, so Bounds(10, 0, 80, 80).
	 */
	public static Bounds fitRect(int w, int h, int iw, int ih) {
		int count = Math.min(w * 100 / iw, h * 100 / ih);
		int nw = 2 * (iw * count / 200);
		int nh = 2 * (ih * count / 200);
		return new Bounds((w - nw) / 2, (h - nh) / 2, nw, nh);
	}

	/**
	 * Builds a 16x64 strip of four 16x16 face tiles. The red background becomes the mask colour
	 * that ImageUtil.replaceColor replaces with the panel colour.
	 */
	public static Image createButtonIcons() throws Exception {
		Image image = Image.createImage(16, 64);
		Graphics g = image.getGraphics();

		g.setColor(0xFF0000);
		g.fillRect(0, 0, 16, 64);

		// The background pixel is later used as the transparent mask colour
		int[] mask = new int[1];
		// Reads back the stored pixel only after the fill, so the mask is exactly the value the
		// image holds, including the alpha byte getRGB adds, rather than the literal 0xFF0000.
		image.getRGB(mask, 0, 1, 0, 0, 1, 1);

		int FTN_COL = 0xF09800,
				BTN_COL = 0xFAEC00;

		// Four 16x16 face tiles stacked vertically
		fillRoundTile(g, 2, 1, 12, 12, 12, 12, FTN_COL, BTN_COL);
		// Tiles start every 16 rows (y = 1, 17, 33, 49); a 12x12 box with 12-pixel arcs makes a
		// round face on each tile.
		fillRoundTile(g, 2, 17, 12, 12, 12, 12, FTN_COL, BTN_COL);
		fillRoundTile(g, 2, 33, 12, 12, 12, 12, FTN_COL, BTN_COL);
		fillRoundTile(g, 2, 49, 12, 12, 12, 12, FTN_COL, BTN_COL);

		// Features use absolute coordinates, so each one lands in the tile whose 16-row band holds
		// its y: rows 4–10 the first, 20–26 the second, 35–42 the third and 52–59 the fourth; the
		// lines at rows 40–42 belong to the third tile even though they follow the fourth tile's
		// eyes.
		g.setColor(0x828282);

		g.drawRect(5, 4, 2, 1);
		g.drawRect(10, 4, 2, 1);
		g.drawLine(7, 10, 10, 10);
		g.drawLine(6, 9, 5, 8);
		g.drawLine(11, 9, 12, 8);

		g.drawRect(5, 20, 2, 1);
		g.drawRect(10, 20, 2, 1);
		g.drawLine(7, 24, 10, 24);
		g.drawLine(7, 24, 5, 26);
		g.drawLine(10, 24, 12, 26);

		g.drawRect(5, 36, 2, 1);
		g.drawRect(10, 35, 1, 2);

		g.drawRect(5, 52, 2, 1);
		g.drawRect(10, 52, 2, 1);
		g.drawLine(7, 42, 10, 42);
		g.drawLine(6, 41, 5, 40);
		g.drawLine(11, 41, 12, 40);

		g.drawLine(6, 56, 11, 56);
		g.drawLine(5, 56, 7, 58);
		g.drawLine(12, 56, 10, 58);

		g.setColor(0xFFFFFF);
		g.drawLine(6, 57, 7, 57);
		g.drawLine(10, 57, 11, 57);
		g.drawLine(7, 58, 10, 58);

		g.setColor(0x969B9B);
		g.drawLine(6, 56, 11, 56);
		g.drawLine(4, 56, 6, 58);
		g.drawLine(13, 56, 11, 58);
		g.drawLine(7, 59, 10, 59);

		return ImageUtil.replaceColor(image, mask[0], ColorTheme.panelColor);
	}

	private static void fillRoundTile(Graphics g, int x, int y, int w, int h,
			int arcW, int arcH, int gradA, int gradB) {
		// One blend call gives one flat colour, so the tile has no gradient despite the two colour
		// arguments.
		g.setColor(ColorTheme.blend(gradA, gradB, 1, 1));
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	/**
	 * (x, y) is the centre; circles have radius 6 and codes not listed draw nothing. Codes 27 and
	 * 28 give the same colour, as do 14 and 26; their colour depends on ColorTheme.bannerHeight
	 * through shade. The caller's colour is saved and restored at the end.
	 */
	public static void drawStatusIcon(Graphics g, int x, int y, int status) {
		int colors = g.getColor();
		if (status == 12) {
			fillCircle(g, x, y, 6, 0xFF0700);
		}
		else if (status == 28) {
			ColorTheme.shade(16771047, ColorTheme.bannerHeight);
			ColorTheme.shade(12714240, ColorTheme.bannerHeight);
			fillCircle(g, x, y, 6,
					ColorTheme.shade(0xFF0700, ColorTheme.bannerHeight));
		}
		else if (status == 15) {
			fillCircle(g, x, y, 6, 0x98CFE5);
		}
		else if (status == 13) {
			fillCircle(g, x, y, 6, 0xE7FF1D);
		}
		else if (status == 14) {
			ColorTheme.shade(15204328, ColorTheme.bannerHeight);
			ColorTheme.shade(8430848, ColorTheme.bannerHeight);
			fillCircle(g, x, y, 6,
					ColorTheme.shade(15204125, ColorTheme.bannerHeight));
		}
		else if (status == 26) {
			ColorTheme.shade(15204328, ColorTheme.bannerHeight);
			ColorTheme.shade(8430848, ColorTheme.bannerHeight);
			fillCircle(g, x, y, 6,
					ColorTheme.shade(15204125, ColorTheme.bannerHeight));
		}
		else if (status == 27) {
			ColorTheme.shade(16771047, ColorTheme.bannerHeight);
			ColorTheme.shade(12714240, ColorTheme.bannerHeight);
			fillCircle(g, x, y, 6,
					ColorTheme.shade(0xFF0700, ColorTheme.bannerHeight));
		}
		else if (status == 25) {
			drawBugIcon(g, x, y);
		}

		g.setColor(colors);
	}

	private static void drawBugIcon(Graphics g, int x, int y) {
		// Shifts the origin so the 16-pixel-wide shape sits about (x, y): an outer body with a tab
		// on top, an inset inner fill, then three shapes with round tops at x offsets 3, 8 and 13,
		// the middle one 2 pixels higher.
		x -= 8;
		y -= 6;
		int outerColor = ColorTheme.amberColor;
		int innerColor = ColorTheme.yellowColor;
		int figureColor = ColorTheme.grayColor;
		int width = 16;
		int height = 11;
		int tabWidth = 8;
		g.setColor(outerColor);
		g.fillRect(x, y + 2, width, height);
		g.fillRect(x + 2, y, tabWidth, 2);
		g.setColor(innerColor);
		g.fillRect(x + 2, y + 2 + 2, width - 2, height - 2);
		g.setColor(figureColor);
		g.fillRoundRect(x + 3, y + 2, 4, 4, 4, 4);
		g.drawLine(x + 5, y + 4, x + 5, y + 11);
		g.drawLine(x + 3, y + 9, x + 5, y + 7);
		g.drawLine(x + 7, y + 9, x + 6, y + 7);
		g.drawLine(x + 3, y + 13, x + 5, y + 11);
		g.drawLine(x + 7, y + 13, x + 6, y + 11);
		g.fillRoundRect(x + 8, y, 4, 4, 4, 4);
		g.drawLine(x + 10, y + 2, x + 10, y + 9);
		g.drawLine(x + 8, y + 6, x + 10, y + 4);
		g.drawLine(x + 12, y + 6, x + 10, y + 4);
		g.drawLine(x + 8, y + 11, x + 10, y + 9);
		g.drawLine(x + 12, y + 11, x + 10, y + 9);
		g.fillRoundRect(x + 13, y + 2, 4, 4, 4, 4);
		g.drawLine(x + 14, y + 4, x + 14, y + 11);
		g.drawLine(x + 11, y + 9, x + 13, y + 7);
		g.drawLine(x + 16, y + 9, x + 13, y + 7);
		g.drawLine(x + 11, y + 13, x + 13, y + 11);
		g.drawLine(x + 16, y + 13, x + 13, y + 11);
	}

	public static final void fillCircle(Graphics g, int x, int y, int size,
			int color) {
		g.setColor(color);
		// size is the radius: a 2*size box with full-width arcs is a circle, so size 6 fills 12x12
		// from (x-6, y-6).
		g.fillRoundRect(x - size, y - size, 2 * size, 2 * size, 2 * size,
				2 * size);
	}

	public static final void drawRadioButton(Graphics g, int x, int y,
			int size, boolean selected, boolean on) {
		if (selected) {
			g.setColor(ColorTheme.errorColor);
		} else {
			g.setColor(ColorTheme.selectionColor);
		}
		// The outline is size/2 across; when on, a dot size/2-5 across is inset 3 pixels, so size
		// 20 gives a 10-pixel ring and a 5-pixel dot.
		g.drawRoundRect(x, y, size / 2, size / 2, size / 2 - 1, size / 2 - 1);
		if (on) {
			g.fillRoundRect(x + 3, y + 3, size / 2 - 5, size / 2 - 5,
					size / 2 - 5, size / 2 - 5);
		}
	}

	public static final void drawCheckBox(Graphics g, int x, int y, int size,
			boolean selected, boolean on) {
		if (selected) {
			g.setColor(ColorTheme.highlightColor);
		} else {
			g.setColor(ColorTheme.textColor);
		}

		g.fillRoundRect(x, y, size, size, size / 3, size / 3);
		fillGradient(g, x + 1, y + 1, size - 4, size - 4,
				ColorTheme.buttonTextColor, ColorTheme.inputColor,
				ColorTheme.hintColor);

		if (on) {
			if (selected) {
				g.setColor(ColorTheme.selectionColor);
			} else {
				g.setColor(ColorTheme.errorColor);
			}
			// The check is two strokes, each drawn three times at y offsets -1, 0 and +1 for
			// thickness. For size 20 it runs from (x+4, y+10) to (x+8, y+14) and then up to (x+16,
			// y+6).
			g.drawLine(x + size / 5, y + size / 2, x + 4 * size / 10,
					y + 7 * size / 10);
			g.drawLine(x + size / 5, y + size / 2 + 1, x + 4 * size / 10,
					y + 7 * size / 10 + 1);
			g.drawLine(x + size / 5, y + size / 2 - 1, x + 4 * size / 10,
					y + 7 * size / 10 - 1);
			g.drawLine(x + 4 * size / 10, y + 7 * size / 10, x + 4 * size / 5,
					y + size / 3);
			g.drawLine(x + 4 * size / 10, y + 7 * size / 10 + 1,
					x + 4 * size / 5, y + size / 3);
			g.drawLine(x + 4 * size / 10, y + 7 * size / 10 - 1,
					x + 4 * size / 5, y + size / 3 - 1);
		}
	}

	public static final void fillDot(Graphics g, int x, int y, int size,
			int gradA, int gradB) {
		// Same geometry as fillCircle, with a 1:1 blend of the two colours.
		g.setColor(ColorTheme.blend(gradA, gradB, 1, 1));
		g.fillRoundRect(x - size, y - size, 2 * size, 2 * size, 2 * size,
				2 * size);
	}

	public static final void drawBanner(Graphics g, int x, int y, int width) {
		g.setColor(ColorTheme.panelColor);
		// The band is as tall as image 2 and the image is centred across width; anchor 0 is
		// treated as TOP|LEFT.
		g.fillRect(x, y, width, ImageUtil.getImage(2).getHeight());
		g.drawImage(ImageUtil.getImage(2), x + (width - ImageUtil.getImage(2).getWidth()) / 2,
				y, 0);
	}

	public static final void drawLogo(Graphics g, int x, int y) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the logo's top-left corner.
		g.drawImage(ImageUtil.getImage(9), x, y, 20);
	}

	public static final void drawSparkles(Graphics g, int x, int y) {
		g.setColor(ColorTheme.warningColor);
		// Four small wedges, widest 4 pixels from the centre and narrowing to a point 6 pixels
		// out, one each to the left, right, top and bottom.
		g.drawLine(x - 6, y, x - 6, y);
		g.drawLine(x - 5, y - 1, x - 5, y + 1);
		g.drawLine(x - 4, y - 2, x - 4, y + 2);
		g.drawLine(x + 6, y, x + 6, y);
		g.drawLine(x + 5, y - 1, x + 5, y + 1);
		g.drawLine(x + 4, y - 2, x + 4, y + 2);
		g.drawLine(x, y - 6, x, y - 6);
		g.drawLine(x - 1, y - 5, x + 1, y - 5);
		g.drawLine(x - 2, y - 4, x + 2, y - 4);
		g.drawLine(x, y + 6, x, y + 6);
		g.drawLine(x - 1, y + 5, x + 1, y + 5);
		g.drawLine(x - 2, y + 4, x + 2, y + 4);
	}

	public static final void drawTitleBar(Graphics g, int width, int y,
			int barHeight, String leftText, String rightText) {
		g.setFont(Fonts.menuFont);
		// y is the bar's bottom edge; the fill starts one row below the top line drawn next.
		fillGradient(g, 0, y - barHeight + 1, width, barHeight - 1,
				ColorTheme.buttonTextColor, ColorTheme.inputColor,
				ColorTheme.hintColor);
		g.setColor(ColorTheme.disabledColor);
		g.drawLine(0, y - barHeight, width, y - barHeight);

		if (leftText != null) {
			int strWidth = g.getFont().stringWidth(leftText);
			g.setColor(ColorTheme.disabledColor);
			g.drawLine(9 + strWidth, y - barHeight, 9 + strWidth, y);
			g.setColor(ColorTheme.highlightColor);
			// Centres text vertically: for barHeight 20 and font height 14, the top is y-17, 3
			// pixels below the bar top at y-20. A divider sits 6 pixels past the text's far edge.
			g.drawString(leftText, 3, y - (barHeight + g.getFont().getHeight())
					/ 2, Graphics.LEFT | Graphics.TOP);
		}

		if (rightText != null) {
			int strWidth = g.getFont().stringWidth(rightText);
			g.setColor(ColorTheme.disabledColor);
			g.drawLine(width - 9 - strWidth, y - barHeight, width - 9
					- strWidth, y);
			g.setColor(ColorTheme.highlightColor);
			g.drawString(rightText, width - 3, y - (barHeight
					+ g.getFont().getHeight()) / 2, Graphics.RIGHT
					| Graphics.TOP);
		}
	}

	public static final void drawArrow(Graphics g, int x, int y, int size,
			int color) {
		g.setColor(color);
		// Right-pointing triangle with its vertical edge from y to y+size; size 10 puts the tip at
		// (x+6, y+4).
		g.fillTriangle(x, y, x + 1 + size / 2, y + size / 2 - 1, x, y + size);
	}

	public static final void fillBand(Graphics g, int w, int h, int y,
			int height, int color) {
		g.setColor(color);
		// Fills full width w from row y down to h-height: h=320, y=20, height=30 fills 270 rows.
		g.fillRect(0, y, w, h - y - height);
	}

	public static final void fillGradient(Graphics g, int x, int y, int w,
			int h, int gradA, int gradB, int gradC) {
		g.setColor(ColorTheme.blend(gradA, gradB, 1, 1));
		// The top part has 1+h/2 rows and the bottom part starts just below it with h-h/2 rows, so
		// h+1 rows are filled; h=9 gives 5 and 5.
		g.fillRect(x, y, w, 1 + h / 2);
		g.setColor(ColorTheme.blend(gradB, gradC, 1, 1));
		g.fillRect(x, y + 1 + h / 2, w, h - h / 2);
	}

	public static final void drawPill(Graphics g, int x, int y, int w, int h) {
		g.setColor(ColorTheme.titleColor);
		// The corner arc is half the system font height.
		g.fillRoundRect(x, y, w, h, Fonts.systemFont.getHeight() / 2,
				Fonts.systemFont.getHeight() / 2);
	}

	public static final void drawPillBackground(Graphics g, int x, int y, int w,
			int h) {
		g.setColor(ColorTheme.titleColor);
		g.fillRoundRect(x, y, w, h, Fonts.systemFont.getHeight() / 2,
				Fonts.systemFont.getHeight() / 2);
	}

	public static final void tileImage(Graphics g, int x, int y, int w, int h,
			int phase) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Clips to the target rectangle so tiles drawn past its edges are cut off; clip,
		// translation and colour are restored afterwards.
		g.setClip(x, y, w, h);
		int color = g.getColor();
		// Horizontal start offset of the first tile depends on the phase
		int north = 0;
		// Phase 2 starts 2h/3 left of x and phase 1 starts 4h/3 left, with tiles every 2h. For
		// h=30 and phase 2, images go at -20, 40, 100 and so on until the start reaches w.
		if (phase == 2) {
			north = -(2 * h) / 3;
		}
		else if (phase == 1) {
			north = -(4 * h) / 3;
		}

		g.translate(x, y);
		for (; north < w; north += 2 * h) {
			g.drawImage(ImageUtil.getImage(32), north, 0, 20);
		}

		g.translate(-x, -y);
		g.setColor(color);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void drawCheckIcon(Graphics g, int x, int y, int size,
			boolean on) {
		g.translate(x, y);
		// The circle diameter is always odd: size 16 gives 3*16/8*2+1 = 13.
		int diameter = 3 * size / 8 * 2 + 1;
		g.setColor(0);

		// The black lines are drawn before the circle, so the circle covers their inner ends; a
		// horizontal bar is drawn, with a vertical bar added when on to make a plus. The colour is
		// left black.
		g.drawLine(diameter / 2 + 1, diameter / 2, size - 2, size - 3);
		g.drawLine(diameter / 2 + 1, diameter / 2 + 2, size - 4, size - 3);
		g.drawLine(size - 2, size - 3, size - 4, size - 3);

		g.setColor(8958399);
		g.drawLine(diameter / 2 + 1, diameter / 2 + 1, size - 3, size - 3);
		g.fillRoundRect(0, 0, diameter, diameter, diameter, diameter);
		g.setColor(0);
		g.drawRoundRect(0, 0, diameter - 1, diameter - 1, diameter - 1,
				diameter - 1);
		g.drawLine(diameter / 2 - 2, diameter / 2, diameter / 2 + 2,
				diameter / 2);
		if (on) {
			g.drawLine(diameter / 2, diameter / 2 - 2, diameter / 2,
					diameter / 2 + 2);
		}

		g.translate(-x, -y);
	}

	public static void drawSortButton(Graphics g, int x, int y,
			int w, int size, boolean pressed) {
		if (pressed) {
			// The face is inset 3 pixels into a square aligned to the right end of w; pressed only
			// changes the colours.
			fillGradient(g, x + w + 3 - size, y + 3,
					size - 7, size - 7, 16710911, 13034237, 13034237);
		} else {
			fillGradient(g, x + w + 3 - size, y + 3,
					size - 7, size - 7, 13293294, 11124203, 11124203);
		}

		g.setColor(9284065);
		g.drawRoundRect(x + w + 2 - size, y + 2, size - 5,
				size - 5, size / 4, size / 4);
		g.setColor(5071237);
		// Two doubled lines form a downward chevron between a third and two thirds of size.
		g.drawLine(x + w + 4 - size, y + size / 3 + 1, x + w
				- 1 - size / 2, y + 2 * size / 3);
		g.drawLine(x + w + 5 - size, y + size / 3 + 1, x + w
				- size / 2, y + 2 * size / 3);
		g.drawLine(x + w - 1 - size / 2, y + 2 * size / 3, x
				+ w - 6, y + size / 3 + 1);
		g.drawLine(x + w - 2 - size / 2, y + 2 * size / 3, x
				+ w - 7, y + size / 3 + 1);
	}

	public static void fillRoundBox(Graphics g, int left, int top, int right,
			int bottom, int arc, int gradA, int gradB) {
		g.setColor(ColorTheme.blend(gradA, gradB, 1, 1));
		// right and bottom are inclusive, hence the +1 on width and height.
		g.fillRoundRect(left, top, right + 1 - left, bottom + 1 - top, arc,
				arc);
	}

	public static void drawFramedRoundRectBordered(Graphics g, int x,
			int y, int w, int h, int arcW, int arcH, int gradA,
			int gradB, int gradC, int gradD) {
		// Border colour 0 is black.
		drawFramedRoundRectWithBorder(g, x, y, w, h, arcW, arcH,
				gradA, gradB, gradC, gradD, 0);
	}

	public static void drawFramedRoundRectWithBorder(Graphics g, int x,
			int y, int w, int h, int arcW, int arcH, int gradA,
			int gradB, int gradC, int gradD, int borderColor) {
		// Each pair is blended, and then the two results are blended, giving one flat fill; the
		// outline is one pixel smaller so it stays inside the fill.
		g.setColor(ColorTheme.blend(ColorTheme.blend(gradA, gradB, 1, 1),
				ColorTheme.blend(gradC, gradD, 1, 1), 1, 1));
		g.fillRoundRect(x, y, w, h, arcW, arcH);
		g.setColor(borderColor);
		g.drawRoundRect(x, y, w - 1, h - 1, arcW - 1, arcH - 1);
	}

	public static void drawSpeechBubble(Graphics g, Image image, int x,
			int y, int fillColor, int tipColor) {
		// The box has a 3-pixel margin around the image and the tip's apex is at (x, y). For a
		// 20x10 image at (100, 100), the box starts at (87, 78), the image at (90, 81), and the
		// 12-pixel triangle base lies on row 94.
		int boxX = x - (image.getWidth() / 2 + 3);
		int boxY = y - (image.getHeight() + 6) - 6;
		int imageX = x - image.getWidth() / 2;
		int imageY = y - image.getHeight() - 3 - 6;
		fillGradient(g, boxX, boxY, image.getWidth() + 6,
				image.getHeight() + 6, fillColor,
				ColorTheme.blend(tipColor, fillColor, 1, 1),
				ColorTheme.blend(tipColor, fillColor, 1, 1));
		g.setColor(tipColor);
		g.drawImage(image, imageX, imageY, 0);
		g.fillTriangle(x, y, x - 6, y - 6, x + 6, y - 6);
	}
}
