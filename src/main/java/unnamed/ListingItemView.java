/*
 * Shows one listing as a card: an optional picture, then the body text, view count, rating, an
 * icon with the update time, and the location. The constructor builds the text blocks, and
 * layoutHeight picks the icon and sums the same vertical offsets that paint later walks. paint and
 * layoutHeight must therefore be changed together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListingItemView extends Element {
	private BlipInfo listing;
	private Image image;
	private TextItem body;
	private Image icon;
	private TextItem locationBlock;
	private TextItem viewCountBlock;
	private TextItem ratingBlock;

	/**
	 * The body shows the given string for TEXT listings and the listing title otherwise. The
	 * location block is narrowed by the width of icon 13 plus 10.
	 */
	public ListingItemView(MainController navigator, BaseScreen screen, String string, BlipInfo listing, Image image) {
		width = StartupCanvas.screenWidth - StartupCanvas.padding;
		this.listing = listing;
		this.image = image;
		this.viewCountBlock = new TextItem("View count: " + listing.count, width, 100, StartupCanvas.boldSmallFont);
		this.ratingBlock = new TextItem("Rating: " + TextUtils.truncateDecimals(listing.tagList, 1), width, 100, StartupCanvas.boldSmallFont);
		this.locationBlock = new TextItem("near " + navigator.navigator.getPlaceName(listing.mediaUrl), width
				- IconFactory.getImage(13).getWidth() - 10, 100, StartupCanvas.smallFont);
		if (listing.mediaType.equalsIgnoreCase("TEXT"))
			this.body = new TextItem(string, width - 10, 100, StartupCanvas.defaultFont);
		else
			this.body = new TextItem(listing.title, width - 10, 100, StartupCanvas.defaultFont);
		// Must run before paint, since it is the only place the icon is chosen.
		this.layoutHeight();
		screen.repaint();
	}

	/**
	 * Each block is drawn by translating the origin to (5, y) and translating back, so the next
	 * block and the caller see the original origin. The picture is drawn only when it is non-null
	 * and the media type is Image or video, case-insensitively.
	 */
	public final void paint(Graphics g) {
		int y = 10;
		if (image != null)
			if (listing.mediaType.equalsIgnoreCase("Image") || listing.mediaType.equalsIgnoreCase("video")) {
				g.drawImage(image, (width - image.getWidth()) / 2, 10, 0);
				y = y + (image.getHeight() + 5);
			}
		g.translate(5, y);
		body.paint(g);
		g.translate(-5, -y);
		y = y + (body.height + 5);
		g.translate(5, y);
		viewCountBlock.paint(g);
		g.translate(-5, -y);
		y = y + (viewCountBlock.height + 5);
		g.translate(5, y);
		ratingBlock.paint(g);
		g.translate(-5, -y);
		y = y + (ratingBlock.height + 5);
		// The icon sits half its height below the row top, while the date text starts a quarter of
		// the icon height down.
		g.drawImage(icon, 5, y + icon.getHeight() / 2, 0);
		g.setFont(StartupCanvas.boldFont);
		g.drawString(listing.dateUpdated, 5 + icon.getWidth() + 5, y + (icon.getHeight()) / 4, 0);
		// The row is as tall as the icon when the icon beats the bold font, otherwise the bold
		// font height is used; layoutHeight has the same expression.
		y = y
				+ (icon.getHeight() > StartupCanvas.boldFont.getHeight() ? icon.getHeight() : StartupCanvas.boldFont
						.getHeight());
		y = y + 5;
		g.translate(5 + icon.getWidth() + 5, y);
		locationBlock.paint(g);
		g.translate(-(5 + icon.getWidth() + 5), -y);
	}

	/**
	 * Adds 10 at the top, the picture plus 5 when it is shown, then each block plus 5, the taller
	 * of the icon and the bold font plus 5, the location block and 15 at the bottom. For example,
	 * with no picture, a body of 20, view count and rating of 12 each, an icon of 16, a font of 14
	 * and a location of 12, the height is 117.
	 */
	private void layoutHeight() {
		int pos = 0;
		pos = pos + 10;
		if (this.image != null)
			if (listing.mediaType.equalsIgnoreCase("Image") || listing.mediaType.equalsIgnoreCase("video")) {
				pos = pos + image.getHeight();
				pos = pos + 5;
			}
		pos = pos + this.body.height;
		pos = pos + 5;
		pos = pos + this.viewCountBlock.height;
		pos = pos + 5;
		pos = pos + this.ratingBlock.height;
		pos = pos + 5;
		chooseIcon();
		pos = pos
				+ (icon.getHeight() > StartupCanvas.boldFont.getHeight() ? icon.getHeight() : StartupCanvas.boldFont
						.getHeight());
		pos = pos + 5;
		pos = pos + this.locationBlock.height;
		pos = pos + 15;
		this.height = pos;
	}

	/**
	 * Picks icon 13 when duration is exactly 1, and icon 12 for any other value.
	 */
	private void chooseIcon() {
		if (listing.duration == 1)
			this.icon = IconFactory.getImage(13);
		else
			this.icon = IconFactory.getImage(12);
	}

	public final void paint(Graphics g, int row) {
	}
}
