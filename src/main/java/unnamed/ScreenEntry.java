package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Pairs a shown screen with its callback.
 */
public final class ScreenEntry {
	/**
	 * shown screen
	 */
	private Displayable displayable;

	/**
	 * screen's callback
	 */
	private DisplayCallback listener;

	/**
	 * Creates a new instance of ScreenEntry
	 * @param screenManager owning manager
	 * @param l
	 * @param d
	 */
	private ScreenEntry(ScreenManager screenManager, DisplayCallback l, Displayable d) {
		// Either value may be null; the manager stores a null callback for alert boxes and nulls
		// both fields on clear.
		displayable = d;
		listener = l;
	}

	/**
	 * @param screenManager owning manager
	 * @param l
	 * @param d
	 * @param se use modifier access protection
	 */
	public ScreenEntry(ScreenManager screenManager, DisplayCallback l, Displayable d, ScreenEntryTag se) {
		// Only the callback and the screen are kept; the manager and the tag are not stored.
		this(screenManager, l, d);
	}

	/**
	 * getListener
	 * @return listener
	 */
	public static DisplayCallback getListener(ScreenEntry e) {
		return e.listener;
	}

	/**
	 * getDisplayable
	 * @return display descriptor
	 */
	public static Displayable getDisplayable(ScreenEntry e) {
		return e.displayable;
	}

	/**
	 * setDisplayable
	 * @return display descriptor
	 */
	public static Displayable setDisplayable(ScreenEntry e, Displayable d) {
		// Assign & return it
		e.displayable = d;

		// The setters return the stored value so callers can assign and use it in one expression.
		return e.displayable;
	}

	/**
	 * setListener
	 * @param l callback
	 * @return callback
	 */
	public static DisplayCallback setListener(ScreenEntry e, DisplayCallback l) {
		// Assign & return it
		e.listener = l;

		return e.listener;
	}
}
