/*
 * Declares one callback method that receives a LayoutItem.
 */
package unnamed;

public interface ItemCallback {
     abstract void onItemChanged(LayoutItem item);
}
