/*
 * Callback receiving reply bytes, their length, request code and context.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ResponseListener {
   void onResponse(Displayable view, byte[] responseData, int requestCode, int length, Object context);
}
