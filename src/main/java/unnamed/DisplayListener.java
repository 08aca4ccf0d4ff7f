/*
 * Callback a screen uses to report screen changes and numbered events.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayListener {
   public void onScreenChanged(Command2 command, Displayable d);
   public void onEvent(int eventType, int flag);
}
