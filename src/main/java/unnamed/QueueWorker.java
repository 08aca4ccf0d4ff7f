package unnamed;

/**
 * <p>QueueWorker or "Worker thread" dequeues the tasks from the
 * <code>ThreadPool</code> and runs them</p>
 */
public final class QueueWorker extends Thread {
    /**
     * Worker thread that keeps taking tasks and exits when takeTask returns null. Tasks run one
     * after another on this thread, and the logger is told after each one.
     */
    public ThreadPool queue;

    public QueueWorker(ThreadPool queue) {
        this.queue = queue;
    }

    /**
     * Runs tasks until the queue returns none
     */
    public final void run() {
        Object unused = null;

        Runnable task;
        do {
            if ((task = this.queue.takeTask()) != null) {
                task.run();
                this.queue.logger.onTaskDone();
            }
        } while(task != null);

    }
}
