/*
 * Static helpers for showing images, wait messages and errors, and for returning to the screen
 * stored by showImage. The constructor must run first: it sets the shared Display and builds
 * imageView over the shared imageStore, and until then showImage and returnToPrevious use null
 * fields.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ScreenHelper {
	private static ImageZoomCanvas imageView;
	private static Displayable returnScreen;
	private static Display display;

	public static long imageTime = 0L;
	private static final MainCanvas imageStore = new MainCanvas();

	public ScreenHelper(Display display) {
		ScreenHelper.display = display;
		new DownloadCanvas(imageStore, ScreenHelper.display);
		imageView = new ImageZoomCanvas(imageStore, ScreenHelper.display);
	}

	public static void showImage(Image image, Displayable returnTo, long timestamp) {
		imageTime = timestamp;
		returnScreen = returnTo;
		imageView.setImage(image);
	}

	public static void showMessage(String message) {
		System.gc();
		WaitScreen.showMessage(message);
	}

	public static void returnToPrevious() {
		System.gc();
		display.setCurrent(returnScreen);
	}

	public static void showError(String message) {
		AlertDialog.showAlert(message, returnScreen, 4);
	}
}
