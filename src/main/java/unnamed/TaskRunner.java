/*
 * Worker thread that pulls tasks from its pool until takeTask returns null, then exits.
 */
package unnamed;

public final class TaskRunner extends Thread
{
	public ThreadPool pool;

	public TaskRunner(final ThreadPool threadPool)
	{
		this.pool = threadPool;
	}

	public final void run()
	{
		Runnable command = null;

		do
		{
			if((command = this.pool.takeTask()) != null)
			{
				try
				{
					command.run();
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs after every task that was taken, even when the task throws.
					this.pool.status.decrement();
				}
			}
		}
		while(command != null);

	}
}
