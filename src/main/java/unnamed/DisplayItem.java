/*
 * Holds a label, a displayable, an action handler and a listener for a layout item, with empty
 * paint methods for subclasses to override; the label starts empty rather than null.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class DisplayItem extends LayoutItem {
    public String label;
    public Displayable displayable;

    public TextButton actionHandler;

    public ScreenHost listener;
    public boolean focused;

    public DisplayItem(int displayableWidth, int displayableHeight) {
        super(displayableWidth, displayableHeight);
        this.listener = null;
        this.focused = false;
        this.label = "";
    }

    public void paint(Graphics g) {

    }

    public void paint(Graphics g, int mask) {

    }

    public String getLabel() {
        return label;
    }

    /**
     * Keeps focusable equal to focused, so an unfocused item also stops being focusable.
     */
    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (this.focused) {
            this.focusable = true;
        } else {
            this.focusable = false;

        }
    }

}
