/*
 * Callback delivering result strings for an id with a code.
 */
package unnamed;

public interface ResultListener {
   void onResult(int id, String[] results, int code);
}
