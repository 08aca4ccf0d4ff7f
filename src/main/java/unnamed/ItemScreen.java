/*
 * Full-screen canvas that paints its layout items in insertion order, then draws the command bar's
 * menu on top using the canvas width and height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemScreen extends BaseCanvas {
    private Vector items = new Vector(2);

    public ItemScreen() {
        setFullScreenMode(true);
    }

    /**
     * Full-screen mode is set again on every paint, and the origin is translated before any item
     * draws, so each item paints in the translated coordinates.
     */
    public final void paintItems(Graphics g) {
        setFullScreenMode(true);
        translateOrigin(g);
        for (int i = 0; i < this.items.size(); i++) {
            LayoutItem item = (LayoutItem) this.items.elementAt(i);
            item.paint(g);
        }
        this.commandBar.paintMenu(g, getWidth(), getHeight());
    }

    public void paint(Graphics g) {
        paintItems(g);
    }

    public final void addItem(LayoutItem item) {
        // Sets the style before the item joins the list.
        item.setStyle(this);
        this.items.addElement(item);
    }
}
