/*
 * A LayoutItem that keeps child items in a Vector. addChild appends the child and then calls
 * onChildAdded, an empty hook that subclasses may override.
 */
package unnamed;

import java.util.Vector;

public abstract class ItemContainer extends LayoutItem {
    public Vector children = null;

    public ItemContainer() {
        this(0, 0);
    }

    public ItemContainer(int width, int height) {
        super(width, height);
        // This starts with zero capacity and grows by one slot for each added child.
        this.children = new Vector(0, 1);
    }

    public final void addChild(LayoutItem item) {
        this.children.addElement(item);
        onChildAdded(item);
    }

    public void onChildAdded(LayoutItem item) {
    }
}
