/*
 * Callback receiving an error for an id, with message, exception and code.
 */
package unnamed;

public interface ErrorListener {
   void onError(int id, String message, Exception error, int code);
}
