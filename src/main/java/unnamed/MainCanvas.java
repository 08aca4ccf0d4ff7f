package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 *  Full-screen canvas that paints the current widget and forwards key presses to it
 */
public final class MainCanvas extends Canvas
{
	// Declare my widget
    public Widget screen = null;
    
    // Constructor
    public MainCanvas()
    {
        // Set the canvas to fullscreen mode
        setFullScreenMode(true);
    }
	
	// Paints the current widget
    public final void paint(Graphics g)
    {
        // With no widget set, nothing is drawn. Full-screen mode is reapplied on every paint
        // before the widget receives the canvas size.
        if (screen != null)
        {
            // Set the canvas to fullscreen mode
            setFullScreenMode(true);
            // Paint the widget
            screen.paintAt(g, getWidth(), getHeight());
        }
    }
	
	// Forwards the pressed key to the current widget
    public final void keyPressed(int keyCode)
    {
        if (screen != null)
        {
            screen.setIndex(keyCode);
        }
    }
	
	// Clears the current screen
    public final void clearScreen()
    {
        // After this, paint and keyPressed do nothing until screen is assigned again.
        screen = null;
    }
}
