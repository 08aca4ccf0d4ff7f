package cnb.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GridController;

// MIDlet entry point
public class TheGRID extends MIDlet {
	private GridController app = null;
	private Display display = null;
	
	public TheGRID() {
		display =  Display.getDisplay(this);
	}

	/** Start midlet */
	public void startApp() {
		// startApp may be called again after a pause, so the App and its session are created only
		// on the first call.
		if (app == null) {
			app = new GridController(this, display);
			app.startSession();
		}
	}

	/** Pause midlet */
	public void pauseApp() {}

	/** Destroy midlet, cleans up the application */
	public void destroyApp(boolean flag) {
		app.destroy();		
	}
}
