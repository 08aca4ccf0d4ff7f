/*
 * Counts held resources under the object's monitor, waking one waiting thread on each change.
 */
package unnamed;

public final class Counter {

  private int count = 0; //Resource counter

  public final synchronized void acquire() {
    count++;
    notify();
  }
  public final synchronized void release() {
    count--;
    notify();
  }
}
