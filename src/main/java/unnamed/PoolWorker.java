/*
 * Worker thread that runs tasks taken from its ThreadPool until take returns null.
 */
package unnamed;

public final class PoolWorker extends Thread {
   public ThreadPool pool;

   public PoolWorker(ThreadPool pool) {
      this.pool = pool;
   }

   public final void run() {
      Runnable r = null;

      do {
         if ((r = this.pool.take()) != null) {
            try {
               r.run();
            } catch (RuntimeException e) {
               e.printStackTrace();
            } finally {
               // Released after every task, whether it finished or threw.
               this.pool.monitor.release();
            }
         }
      } while(r != null);

   }
}
