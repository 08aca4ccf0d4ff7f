package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Shows screens and remembers the callback of each shown screen.
 */
public final class ScreenManager {
	/**
	 * singleton instance
	 */
	private static ScreenManager instance;

	/**
	 * store for screens
	 */
	private static Vector entries;

	/**
	 * Creates the store for screens
	 */
	private ScreenManager() {
		// The Vector starts empty and grows one slot at a time. entries is static but set only
		// here, so getInstance must run before the static clear is used.
		entries = new Vector(0, 1);
	}

	/**
	 * get singleton instance
	 * @return singleton instance of ScreenManager
	 */
	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/**
	 * Show a screen.
	 * @param l callback of the screen
	 * @param to next screen
	 */
	public final void show(DisplayCallback l, Displayable to) {
		if (to == null) {
			return;
		}
		// A screen that is already stored keeps its first callback; showing it again only switches
		// the display.
		if (findEntry(to) == null) {
			entries.addElement(new ScreenEntry(this, l, to, null));
		}
		Fonts.display.setCurrent(to);
	}

	/**
	 * get the current screen
	 * @return : current screen
	 */
	public static Displayable getCurrentDisplayable() {
		return Fonts.display.getCurrent();
	}

	/**
	 * find the entry of a screen
	 * @param d screen to search
	 * @return entry of the screen or null
	 */
	private static ScreenEntry findEntry(Displayable d) {
		ScreenEntry foundEntry = null, e;

		for (int i = 0; i < entries.size(); i++) {
			// Screens are matched by reference, not by equals.
			if (ScreenEntry.getDisplayable(e = (ScreenEntry) entries.elementAt(i)) == d) {
				foundEntry = e;

				break;
			}
		}

		return foundEntry;
	}

	/**
	 * notify the callbacks and clear all entries
	 */
	public static void clear() {
		ScreenEntry se;

		// Every stored callback is told its screen was displayed before the store is emptied.
		for (int i = 0; i < entries.size(); i++) {
			se = (ScreenEntry) entries.elementAt(i);

			if (ScreenEntry.getListener(se) != null) {
				ScreenEntry.getListener(se).displayed(ScreenEntry.getDisplayable(se));
			}

			// References are cut so the screens and callbacks can be collected by the gc call
			// below.
			ScreenEntry.setDisplayable(se, (Displayable) null);
			ScreenEntry.setListener(se, (DisplayCallback) null);
		}

		entries.removeAllElements();
		// AlertBox.init must have run, since this reads its instance without a check.
		AlertBox.instance.currentScreen = null;
		AlertBox.instance.listener = null;
		System.gc();
	}
}
