package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A checkbox item with a text label.
 */
public final class CheckItem extends LayoutItem {
    public boolean checked;

    private static final Font labelFont= MainCanvas.mediumBoldFont;

    public static final int lineHeight= labelFont.getHeight();

    private TextBlock label;

    private boolean highlighted= false;


    /**
     * Creates an unchecked item.
     * @param s The label text.
     * @param maxWidth Width of this item (in pixels)
     */
    public CheckItem(String s, int maxWidth) {
        // The label width leaves room for the 3-pixel margin, the check box and the spacing, with
        // at most 100 lines.
        label= new TextBlock(s, maxWidth - (3 + lineHeight) - MainCanvas.spacing, 100, labelFont);
        height= Math.max(label.height, lineHeight);
        checked= false;
        width= maxWidth;
        // The item is marked selected from the start, so it can take focus.
        selected= true;
    }

    /**
     * Draws the checkbox and the label.
     */
    public final void paint(Graphics g) {
        g.setFont(labelFont);
        Painter.drawCheckBox(g, 3, 3, labelFont.getHeight() + MainCanvas.spacing / 2, highlighted, checked);
        // This shift must match the box width in drawCheckBox and is undone exactly after the
        // label is painted.
        g.translate(3 + labelFont.getHeight() + MainCanvas.spacing / 2 + MainCanvas.spacing, 4);
        label.paint(g);
        g.translate( -(3 + labelFont.getHeight() + MainCanvas.spacing / 2 + MainCanvas.spacing), -4);
        // The highlight lasts for one paint only; paintBordered sets it again before each bordered
        // paint.
        highlighted= false;
    }

    public final void paint(Graphics g, int w) {
       paint(g);
    }

    /**
     * Paints this item with a highlighted checkbox.
     * @param g The Graphics instance.
     */
    public final void paintBordered(Graphics g) {
        highlighted= true;
        paint(g);
    }

    public final void toggle() {
       checked= !checked;
    }


    /**
     * Toggles the check state for key code -5 and returns 100; returns 200
     * for any other key.
     */
    public final int preferredWidth(int type, int w, int h) {
        // 0xfffffffb is -5 as an int. Any other key code leaves the state unchanged.
        if (type == 0xfffffffb) {
            toggle();
            return 100;
        }
        return 200;
    }
}
