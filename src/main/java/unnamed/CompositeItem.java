/*
 * Lays out and paints a left item on a rounded background at the right edge, with an optional
 * gutter beside it, plus a right item in the space that remains. The constructor measures
 * everything once through layoutItems and sets height. paint moves the origin with translate calls
 * and restores it before returning.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompositeItem extends LayoutItem {
	private LayoutItem leftItem;
	private LayoutItem rightItem;
	private LayoutItem gutter;
	public RoundedRectShape icon;
	private int alignment = 4;
	private int style3 = ColorTheme.cardColor;
	
	/**
	 * The first argument becomes the left item and the third becomes the gutter. width must be
	 * assigned before layoutItems, which fits the items against it.
	 */
	public CompositeItem(LayoutItem gutter, LayoutItem right, LayoutItem icon, int width) {
		this.width = width;
		this.gutter = icon;
		this.layoutItems(gutter, right);
	}
	
	public final void setStyle(final int style) {
		this.style3 = style;
		if(icon != null) icon.color = this.style3;
	}

	private void layoutItems(LayoutItem gutter, LayoutItem right) {
		this.leftItem = gutter;
		this.rightItem = right;
		
		if(leftItem != null)
		{
			this.icon = new RoundedRectShape();
			this.icon.setWidth(leftItem.getWidth2() + 2*Fonts.systemFont.getHeight());
			this.icon.setHeight(leftItem.getContentHeight());
			this.icon.color = this.style3;
			this.icon.setArc(Fonts.systemFont.getHeight(), Fonts.systemFont.getHeight());
			this.icon.setCornerFlags(true, true, false, false);
			this.icon.setLeftEdge(true, Fonts.systemFont.getHeight()-5);
		}
		else { this.icon = null; }
		
		int iconWidth = 0;
		int rightWidth = 0;
		int iconHeight = 0;
		int rightHeight = 0;
		int iconGutterWidth = 0;
		if(this.gutter != null)
	        iconGutterWidth += this.gutter.getWidth2();
		
		if(icon != null) { iconWidth = icon.getWidth2(); iconHeight = icon.getHeight2(); }

		if(rightItem != null)
		{
			// If the gutter, background and right item together overflow width, only a TextBlock2
			// is narrowed to the remaining space; other items keep their width.
			if( iconGutterWidth + iconWidth + rightItem.getWidth2() > width)
			{
				if(rightItem instanceof TextBlock2)
					rightItem.setWidth(width - iconWidth - iconGutterWidth);
			}

			rightWidth = rightItem.getWidth2();
			rightHeight = rightItem.getContentHeight();
		}

		// If the row is still too wide, the right item sits below the background and the heights
		// add. Otherwise they share a row and the taller one sets the height.
		if(iconWidth + rightWidth + iconGutterWidth > width)
			this.height = iconHeight + rightHeight;
		else
			this.height = Math.max(iconHeight, rightHeight);
	}

	public final void paint(Graphics graphics)
	{
		int posX = this.width;

		if(this.leftItem != null
				)
		{
			if( gutter != null)
			{
				graphics.translate(-gutter.getWidth2(), 0);
				posX -= gutter.getWidth2();
			}

			posX -= this.icon.getWidth2();
			// Anchors the background at the bottom-right corner and draws the left item 1.5 font
			// heights inside it; the later translate undoes both moves.
			graphics.translate(width - icon.getWidth2(), height - icon.getHeight2());
			icon.paint(graphics);
			graphics.translate((3*Fonts.systemFont.getHeight())/2, 0);
			leftItem.paint(graphics);

			graphics.translate((icon.getWidth2() - width) - (3*Fonts.systemFont.getHeight())/2,
					(icon.getHeight2() - height));
			
			if( gutter != null)
				graphics.translate(gutter.getWidth2(), 0);
		}

		if(this.rightItem != null)
		{
			// A right item that does not fit left of the background gets the full width, matching
			// the stacked height from layoutItems.
			if(posX < this.rightItem.getWidth2())
				posX = width;
			
			// The default alignment 4 equals Graphics.LEFT, so unless it is changed the final
			// branch paints at the origin.
			if(this.alignment == Graphics.RIGHT)
			{
				graphics.translate(posX - this.rightItem.getWidth2(), 0);
				this.rightItem.paint(graphics);
				graphics.translate(rightItem.getWidth2() - posX, 0);
			}
			else if(this.alignment == Graphics.HCENTER)
			{
				graphics.translate((posX - this.rightItem.getWidth2()) / 2, 0);
				this.rightItem.paint(graphics);
				graphics.translate((rightItem.getWidth2() - posX) / 2, 0);
			}
			else
			{
				this.rightItem.paint(graphics);
			}
		}
	}

	@Override
	public final void paint(Graphics graphics, int posY) {
		this.paint(graphics);
	}
}
