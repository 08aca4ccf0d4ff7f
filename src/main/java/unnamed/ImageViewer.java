/*
 * Static holder for one zoomable image screen. show stores the image's timestamp and the screen to
 * return to, then passes the image to the shared ImageZoomScreen. goBack and showError both use
 * that stored screen. The constructor must run before show, because it creates imageView.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ImageViewer implements ScreenHost {
    private static final MainCanvas sharedState = new MainCanvas();
    private static Displayable displayable;
    private static ImageZoomScreen imageView;
    public static long imageTimestamp = 0L;

    public ImageViewer() {
        imageView = new ImageZoomScreen(sharedState);
    }

    public static void show(Image image, Displayable prev, long timestamp) {
        imageTimestamp = timestamp;
        displayable = prev;
        imageView.setImage(image);
    }

    public static void goBack() {
        System.gc();
        ScreenManager.getInstance().show(GridController.getScreenOwner(displayable), displayable);
    }

    public static void showError(String message) {
        AlertBox.show(message, displayable, 6);
    }

    public final void showScreen(TextButton cmd, Displayable displayable) {
    }

    public final void onSizeChanged(int width, int height) {
    }
}
