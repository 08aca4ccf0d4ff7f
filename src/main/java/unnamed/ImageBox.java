package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item that shows an image, optionally with a white border,
 * aligned inside its box.
 */
public final class ImageBox extends LayoutItem {
	/**
	 * icon data
	 */
	private Image image;

	/**
	 * should border be drawn around icon
	 */
	private boolean hasBorder = false;

	/**
	 * image x offset
	 */
	private int x;

	/**
	 * image y offset
	 */
	private int y;

	/**
	 * Constructor.
	 * @param aImage icon to show
	 */
	public ImageBox(Image aImage) {
		// With no image, the width and height fields inherited from LayoutItem are passed back
		// unchanged.
		if (aImage != null) {
			// Anchor 20 is Graphics TOP|LEFT.
			const_(aImage, aImage.getWidth(), aImage.getHeight(), 20, false);
		} else {
			const_(aImage, width, height, 20, false);
		}
	}

	/**
	 * constructor with fit
	 * @param aImage optional icon
	 * @param aWidth total box width
	 * @param aJustify alignment
	 */
	public ImageBox(Image aImage, int aWidth, short num, int aJustify) {
		// num is not used. With no image the height is 0.
		if (aImage != null) {
			const_(aImage, aWidth, aImage.getHeight(), aJustify, false);
		} else {
			const_(aImage, aWidth, 0, aJustify, false);
		}
	}

	/**
	 * constructor with border
	 * @param aImage optional icon picture
	 * @param aWidth outer boxsize (including border)
	 * @param aJustify alignment
	 * @param hasBorder better draw a border?
	 */
	public ImageBox(Image aImage, int aWidth, short num, int aJustify, boolean hasBorder) {
		if (aImage != null) {
			// The border adds 2 pixels on each side, so the height grows by 4.
			const_(aImage, aWidth, aImage.getHeight() + (hasBorder ? 4 : 0), aJustify, hasBorder);
		} else {
			const_(aImage, aWidth, height, aJustify, hasBorder);
		}
	}

	// base constructor with variable values; aJustify uses Graphics anchor values.
	private void const_(Image i, int w, int h, int aJustify, boolean border) {
		image = i;
		width = w;
		height = h;
		hasBorder = border;

		if (image != null) {
			// aJustify uses Graphics anchor sums: 24 TOP|RIGHT, 40 BOTTOM|RIGHT, 36 BOTTOM|LEFT,
			// 33 BOTTOM|HCENTER, 17 TOP|HCENTER, 3 VCENTER|HCENTER, 6 VCENTER|LEFT, 10
			// VCENTER|RIGHT. A lone RIGHT (8) or HCENTER (1) is placed at the top, and anything
			// else at top-left. x and y go negative if the image is larger than the box; for
			// example, box 45 and image 32 centred give x = 6.
			if (aJustify == 24) {
				x = w - image.getWidth();
				y = 0;
			} else if (aJustify == 40) {
				x = w - image.getWidth();
				y = h - image.getHeight();
			} else if (aJustify == 36) {
				x = 0;
				y = h - image.getHeight();
			} else if (aJustify == 33) {
				x = (w - image.getWidth()) / 2;
				y = h - image.getHeight();
			} else if (aJustify == 17) {
				x = (w - image.getWidth()) / 2;
				y = 0;
			} else if (aJustify == 3) {
				x = (w - image.getWidth()) / 2;
				y = (h - image.getHeight()) / 2;
			} else if (aJustify == 6) {
				x = 0;
				y = (h - image.getHeight()) / 2;
			} else if (aJustify == 10) {
				x = w - image.getWidth();
				y = (h - image.getHeight()) / 2;
			} else if (aJustify == 8) {
				x = w - image.getWidth();
				y = 0;
			} else if (aJustify == 1) {
				x = (w - image.getWidth()) / 2;
				y = 0;
			} else {
				x = 0;
				y = 0;
			}
			// Modify for borders
			if (hasBorder) {
				// The image moves 2 pixels away from each edge it is anchored to, so its border
				// stays inside the box. Centred axes do not move.
				if (aJustify == 24) {
					x -= 2;
					y += 2;
				} else if (aJustify == 40) {
					x -= 2;
					y -= 2;
				} else if (aJustify == 36) {
					x += 2;
					y -= 2;
				} else if (aJustify == 33) {
					y -= 2;
				} else if (aJustify == 17) {
					y += 2;
				} else if (aJustify == 3) {
				} else if (aJustify == 6) {
					x += 2;
				} else if (aJustify == 10) {
					x -= 2;
				} else if (aJustify == 8) {
					x -= 2;
					y += 2;
				} else if (aJustify == 1) {
					y += 2;
				} else {
					x += 2;
					y += 2;
				}
			}
		}
	}

	/**
	 * Set the image associated with this item.  This call allows
	 * the application to change the image that will be used in
	 * painting the item.
	 */
	public final void setImage(Image ai, int w, int aJustify) {
		// The current border setting is kept. The height follows the image, and is 0 with no
		// image.
		const_(ai, w, (ai != null) ? ai.getHeight() : 0, aJustify, hasBorder);
	}

	/**
	 * run-time icon draw
	 * @param g graphics
	 * @param focus focus mode
	 */
	public final void paint(Graphics g, int focus) {
		paint(g);
	}

	/**
	 * draw icon
	 * @param g graphics
	 */
	public final void paint(Graphics g) {
		if (image != null) {
			// Draw white border
			if (hasBorder) {
				g.setColor(0x00ffffff);
				// The white border reaches 2 pixels beyond the image on every side.
				g.fillRect(x - 2, y - 2, image.getWidth() + 4, image.getHeight() + 4);
			}
			// Draw image
			g.drawImage(image, x, y, 20);
		}
	}

	/**
	 * Notifies the item listener on the fire key
	 * @param keyCode pressed key
	 * @param action1 unused
	 * @param action2 unused
	 * @param action3 unused
	 * @return 100 if the listener was notified, else 200
	 */
	public final int getPreferredWidth(int keyCode, int action1, int action2, int action3) {
		int retValue = 200;

		// Only key -5 with an item listener set counts as handled.
		if (keyCode == -5 && style.getBitmap() != null) {
			style.getBitmap().onItemChanged(this);
			retValue = 100;
		}

		return retValue;
	}

	/**
	 * draw focused picture
	 * @param g graphics  object
	 */
	public final void paintFocus(Graphics g) {
		if (image != null) {
			// Draw focus background
			g.setColor(ColorTheme.titleColor);
			// A square-cornered focus area reaches 4 pixels left and above the image and 3 pixels
			// right and below it.
			g.fillRoundRect(
			    x - 2 - 2, y - 2 - 2, image.getWidth() + 4 + 3, image.getHeight() + 4 + 3, 0, 0);
		}

		paint(g);
	}

	/**
	 * Sets the height.
	 * @param h - the height in pixels of the item
	 */
	public final void setHeight(int h) {
		height = h;
		// Needs a non-null image. Only y is re-centred, never above 0; x and the border offset are
		// not applied here.
		y = Math.max(0, (h - image.getHeight()) / 2);
	}
}
