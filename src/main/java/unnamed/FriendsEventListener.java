/*
 * Callbacks for command presses with the previous screen, and for alerts.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface FriendsEventListener {
	void commandAction2(CommandButton command, Displayable previousDisplayable);
	void onAlert(int alertType, int responseCode);
}
