package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * <p>RepaintTask registers itself to be triggered every second and
 * repaints the current screen if it is <code>Repaintable</code>
 * </p>
 */
public final class RepaintTask extends TimerTask {
    /**
     * One shared timer. Each start call schedules another task on it without cancelling the
     * earlier one.
     */
    private static final Timer timer = new Timer();
    private static RepaintTask instance;
    public Displayable current;
    private static Display display;

    public static void start(Display newDisplay) {
        display = newDisplay;
        instance = new RepaintTask();
        timer.schedule(instance, 0L, 1000L);
    }

    /**
     * Exceptions are swallowed so one failed repaint does not cancel the timer's task.
     */
    public final void run() {
        try {
            this.current = display.getCurrent();
            if(this.current instanceof Repaintable) {
                ((Repaintable)this.current).requestRepaint();
            }
        } catch (Exception e) {
        }

    }
}
