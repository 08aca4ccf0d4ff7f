/*
 * Synchronized counter that wakes one waiting thread on each increment or decrement.
 */
package unnamed;

public final class BusyCounter {

    private int count = 0;
    
    public final synchronized void increment() {
        count++;
        notify();
    }
    
    public final synchronized void decrement() {
        count--;
        notify();
    }
    
}
