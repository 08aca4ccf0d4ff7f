/*
 * Once a second on one shared Timer, finds the current displayable and calls reset() on it when it
 * is Resettable. Each schedule call adds another periodic task; exceptions are swallowed so the
 * timer thread keeps running.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public final class RefreshTask extends TimerTask {
	private static final Timer timer = new Timer();
	private static RefreshTask currentTask;
	public Displayable currentDisplay;

	public static void schedule() { 
		currentTask = new RefreshTask();
		timer.schedule(currentTask, 0L, 1000L);
	}

	public final void run() {
		try {
			ScreenManager.getInstance();
			currentDisplay = ScreenManager.getCurrentDisplayable();
			if (currentDisplay instanceof Resettable) {
				((Resettable) currentDisplay).reset();
			}
		} catch (Exception e) {
			
		}
	}
}
