/*
 * Callback notified with the LayoutItem whose state changed.
 */
package unnamed;

public interface ItemListener {

	public void onItemChanged(LayoutItem item);
}
