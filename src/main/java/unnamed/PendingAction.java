/*
 * Pairs a Runnable with an integer code, both held as public fields.
 */
package unnamed;

public final class PendingAction {
   public Runnable action;
   public int actionCode;

   public PendingAction(Runnable action, int actionCode) {
      this.action = action;
      this.actionCode = actionCode;
   }
}
