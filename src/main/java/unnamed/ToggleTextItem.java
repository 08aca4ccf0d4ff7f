/*
 * A focusable checkbox row: a box on the left and a wrapped text block beside it, whose checked
 * state the select key flips.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ToggleTextItem extends LayoutItem {
    private static final Font font = Fonts.menuFont;
    public static final int lineHeight;

    static {
        // Height of one row. The item's height is the larger of this value and the wrapped text
        // height plus 3.
        lineHeight = font.getHeight() + 6 + Fonts.padding / 2;
    }

    public boolean checked;
    private TextBlock2 textBlock;
    private boolean highlighted;

    public ToggleTextItem(String label, int w) {
        this.highlighted = false;
        // The text width leaves room for the 3 pixel margin, lineHeight for the box, and the
        // padding to its right.
        this.textBlock = new TextBlock2(label, w - 3 - lineHeight - Fonts.padding, 4, font);
        this.height = Math.max(textBlock.height + 3, lineHeight);
        this.checked = false;
        this.width = w;
        this.focusable = true;
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        DrawUtil.drawCheckBox(g, 3, 3, font.getHeight() + Fonts.padding / 2, highlighted, checked);
        // Shifts the origin past the margin, box and padding to draw the text, and the matching
        // translate afterwards restores the caller's origin.
        g.translate(3 + font.getHeight() + Fonts.padding / 2 + Fonts.padding, 3);
        if (textBlock != null) {
            textBlock.paint(g);
        }

        g.translate(-(3 + font.getHeight() + Fonts.padding / 2 + Fonts.padding), -3);
        // paintFocus sets highlighted just before calling paint, and clearing it here means only a
        // focus paint draws the box highlighted.
        highlighted = false;
    }

    public final void paint(Graphics g, int w) {
        this.paint(g);
    }

    public final void paintFocus(Graphics g) {
        DrawUtil.drawPillBackground(g, 0, 0, width, height);
        highlighted = true;
        paint(g);
    }

    public final void toggleChecked() {
        checked = !checked;
    }

    public final String getText() {
        return textBlock.text;
    }

    public final int getPreferredWidth(int keyCode, int arg2, int arg3, int arg4) {
        int result = 200;
        // -5 is the fire/select key: it toggles the box
        if (keyCode == -5) {
            this.toggleChecked();
            result = 100;
        }

        return result;
    }
}
