package unnamed;

/**
 * A simple interface for handling events.
 */
public interface EventHandler {
	/**
	 * A simple call back handler
	 * @param e Event ID
	 * @param d Detail
	 * @param a Optional argument
	 */
	void handle(int e, int d, Object a);
}
