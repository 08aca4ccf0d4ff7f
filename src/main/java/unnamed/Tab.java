/*
 * Draws one tab of a tab bar at the tab bar's height and this tab's width, in coordinates the
 * caller has already translated. The title is drawn right-aligned and the optional icon
 * left-aligned. Then the outer edges and the clipped top corners are drawn, followed by lighter
 * inner edges one pixel inside.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tab {

	public String title;
	public short width;
	public Image icon;
	public BaseCanvas owner;

	public final void draw(Graphics graphics, boolean selected, boolean printShell, boolean printNext) {
		int height = TabBar.tabHeight;
		
		if(selected) {
			graphics.setColor(Colors.disabledColor);
		} else {
			graphics.setColor(Colors.titleTextColor);
		}
			
		// The title ends 6 pixels from the right edge and is centred vertically using the tab font
		// height.
		graphics.drawString(title, width - 6, (height - TabBar.tabFont.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
		if(icon != null) {
			graphics.drawImage(icon, 6, height/2, Graphics.LEFT | Graphics.VCENTER);
		}

		graphics.setColor(Colors.disabledColor);

		// outer edges
		if(selected) {
			// A selected tab's sides stop a third of the height up from the bottom and slant
			// outward to the bottom corners: with a height of 24 they end at y 14 and reach x -9
			// and width + 8 at y 24.
			graphics.drawLine(-1, 0, -1, height - height/3 - 2);
			graphics.drawLine(width, 0, width, height - height/3 - 2);	
			graphics.drawLine(-height/3 - 1, height, -1, height - height/3 - 2);
			graphics.drawLine(width + height/3, height, width, height - height/3 - 2);	
		} else if(printShell) {
			// printShell shortens only the left side and printNext only the right side; the inner
			// edges below follow the same pattern.
			graphics.drawLine(-1, 0, -1, height - height/3 - 2);
			graphics.drawLine(width, 0, width, height - 2);		
		} else if(printNext) {
			graphics.drawLine(-1, 0, -1, height - 2);
			graphics.drawLine(width, 0, width, height - height/3 - 2);		
		} else {		
			graphics.drawLine(-1, 0, -1, height - 2);
			graphics.drawLine(width, 0, width, height - 2);
		}
		// Triangles a quarter of the height in size fill the top corners, e.g. 6 pixels at height
		// 24.
		graphics.fillTriangle(-1, 0,
				-1, height/4,
				-1+height/4, 0);
		graphics.fillTriangle(1+width, 0,
				1+width, height/4,
				width+1-height/4, 0);

		// The inner edges use a blend of the title and disabled colours.
		graphics.setColor(Colors.blend(Colors.titleColor,
				Colors.disabledColor, 1, 1));
		// shine edges

		if(selected) {
			graphics.drawLine(0, height/4-1, 0, height - height/3 - 2);
			graphics.drawLine(width-1, height/4-1, width-1, height - height/3 - 2);		
		} else if(printShell) {
			graphics.drawLine(0, height/4-1, 0, height - height/3 - 2);
			graphics.drawLine(width-1, height/4-1, width-1, height - 2);		
		} else if(printNext) {
			graphics.drawLine(0, height/4-1, 0, height - 2);
			graphics.drawLine(width-1, height/4-1, width-1, height - height/3 - 2);		
		} else {
			graphics.drawLine(0, height/4-1, 0, height - 2);
			graphics.drawLine(width-1, height/4-1, width-1, height - 2);
		}
		graphics.drawLine(0, height/4-1, height/4-1, 0);
		graphics.drawLine(width-1, height/4-1, width-height/4, 0);
		graphics.drawLine(height/4-1, 0, width-height/4, 0);
	}
}
