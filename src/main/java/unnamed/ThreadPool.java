/*
 * Runs Runnables on a fixed set of TaskRunner threads that share one queue. create must be called
 * before getInstance, which otherwise throws; later create calls are ignored. execute queues an
 * action under a code and wakes a waiting thread, takeTask blocks until the queue has an entry and
 * returns the oldest, and removeTasks drops queued entries by code. status goes up per queued
 * action and down on removal or a failed take.
 */
package unnamed;

import java.util.Vector;

public final class ThreadPool {
   private static ThreadPool instance = null;
   private Thread[] workers = null;
   private Vector tasks = new Vector(3);
   public BusyCounter status = new BusyCounter();

   private ThreadPool(int count) {
      this.workers = new TaskRunner[count];

      for(int index = 0; index < this.workers.length; ++index) {
         this.workers[index] = new TaskRunner(this);
         this.workers[index].start();
      }

   }

   public static void create(int count) {
      if(instance == null) {
         instance = new ThreadPool(count);
      }

   }

   public static ThreadPool getInstance() throws NullPointerException {
      if(instance == null) {
         throw new NullPointerException("Thread Pool not created.");
      } else {
         return instance;
      }
   }

   public final synchronized void execute(Runnable action, int actionCode) {
      this.status.increment();
      this.tasks.addElement(new PendingAction(action, actionCode));
      this.notify();
   }

   public final synchronized void removeTasks(int actionCode) {
      try {
         int index = 0;

         // The index advances only when nothing was removed, since removal shifts later entries
         // down.
         while(index < this.tasks.size()) {
            if(actionCode == ((PendingAction)this.tasks.elementAt(index)).actionCode) {
               this.tasks.removeElementAt(index);
               this.status.decrement();
            } else {
               ++index;
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   public final synchronized Runnable takeTask() {
      Runnable task = null;

      try {
         // Rechecks after waking, because another taker may have emptied the queue first.
         while(this.tasks.size() <= 0) {
            this.wait();
         }

         PendingAction invocation = (PendingAction)this.tasks.elementAt(0);
         task = invocation.action;
         this.tasks.removeElementAt(0);
      } catch (Exception e) {
         this.status.decrement();
      }

      
      return task;
   }
}
