/*
 * Full-screen-width bar one plain-font line tall, filled with the link color, with its text
 * centered horizontally; the one-argument paint uses the selection color for text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelBar extends LayoutItem {
	
	private String text;
	
	public LabelBar(String text) {
		super(Fonts.screenWidth, Fonts.plainFont.getHeight());
		this.text = text;		
	}
	
	public final void paint(Graphics g, int textColor) {
		g.setColor(ColorTheme.linkColor);
		g.fillRect(0, 0, width, height);
		g.setColor(textColor);
		g.setFont(Fonts.plainFont);
		g.drawString(text, (width - Fonts.plainFont.stringWidth(text)) / 2, 0, 0);		
	}

	public final void paint(Graphics g) {
		paint(g, ColorTheme.selectionColor);
	}
}
