/*
 * Abstract item painter: setIndex picks an item, and paintItem draws at a position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ListRenderer {
	public abstract void setIndex(int index);
	public abstract void paintItem(Graphics g, int x, int y);
}
