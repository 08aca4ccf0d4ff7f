/*
 * Receives the chosen index within a list of items, tagged with an id.
 */
package unnamed;

public interface SelectionListener
{
    public void onSelected(int id, String[] items, int selection);
}
