/*
 * Abstract element that is given an index and drawn at a given position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	
	public abstract void setIndex(int index);

	public abstract void paintAt(Graphics g, int x, int y);
}
