/*
 * A sized layout item holding a listener, menu, displayable, active flag and text; its paint
 * methods draw nothing.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Panel extends LayoutItem
{

    public Command2 listener;
    public DisplayListener menu;
    public Displayable displayable;
    public boolean active;
    public String text;

    public Panel(int width, int height)
    {
    	super(width, height);
        menu = null;
        // Text starts empty, not null, while listener, displayable and active keep the defaults
        // null and false.
        text = "";
    }

    public void paint(Graphics graphics)
    {
    }

    public void paintWithLevel(Graphics graphics, int i)
    {
    }
}
