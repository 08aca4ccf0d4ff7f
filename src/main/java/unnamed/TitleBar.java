/*
 * Draws a screen-wide bar one bold line high, filled with the hint color, with its text centered
 * horizontally; paint without a color uses the title color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TitleBar extends Element {	
	private String text;
	public TitleBar(String text) {
		super(StartupCanvas.screenWidth,StartupCanvas.boldFont.getHeight());
		this.text = text;
	}
	public final void paint(Graphics g,int color) {
		g.setColor(ColorThemes.hintColor);
		g.fillRect(0,0,width,height);
		g.setColor(color);
		g.setFont(StartupCanvas.boldFont);
		g.drawString(text,(width - StartupCanvas.boldFont.stringWidth(text)) / 2,0,0);
	}
	public final void paint(Graphics g) {
		paint(g,ColorThemes.titleColor);
	}
}
