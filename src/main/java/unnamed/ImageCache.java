/*
 * Keeps up to a fixed number of images by string key and evicts the oldest insertion when full. A
 * vector records insertion order and a hashtable holds the images, and every add or eviction
 * updates both. Caching an existing key again moves it to the newest position, and capacity zero
 * disables storing.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private int capacity;
    private Vector keyOrder;
    private Hashtable images;

    public ImageCache(int capacity) {
        this.keyOrder = new Vector();
        this.images = new Hashtable();
        this.capacity = capacity;
    }

    public final void cacheImage(String key, Image image) {
        if (this.capacity == 0) {
            return;
        }
        if (this.images.containsKey(key)) {
            this.keyOrder.removeElement(key);
            this.images.remove(key);
        }
        // The oldest key sits at index 0, so with capacity 2 holding "a" then "b", caching "c"
        // drops "a" first.
        if (this.images.size() == this.capacity) {
            this.images.remove(this.keyOrder.elementAt(0));
            this.keyOrder.removeElementAt(0);
        }
        this.keyOrder.addElement(key);
        this.images.put(key, image);
    }

    public final boolean isCached(String key) {
        if (this.capacity == 0) {
            return false;
        }
        return this.images.containsKey(key);
    }

    public final Image getImage(String key) {
        return (Image) this.images.get(key);
    }
}
