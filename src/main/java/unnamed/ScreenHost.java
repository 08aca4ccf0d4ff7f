/*
 * Declares how a host is asked to show a screen and told of a new display size.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenHost
{
    public void showScreen(TextButton command, Displayable screen);

    public void onSizeChanged(int width, int height);
}
