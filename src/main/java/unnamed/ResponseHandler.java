/*
 * Callback receiving a response's bytes, its request code and return screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ResponseHandler {
    public void onResponse(Displayable returnScreen, byte[] response, int requestCode);
}
