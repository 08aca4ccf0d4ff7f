/*
 * Draws a checkbox square followed by a wrapped label, and flips its checked state when handed
 * action -5. The pressed look set by paintWithBorder lasts for one paint only.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckboxItem extends Element {

  private TextItem label2;
  public boolean checked;

  private static final Font font = StartupCanvas.boldSmallFont;

  public static final int fontHeight = CheckboxItem.font.getHeight();

  private boolean pressed = false;

  public CheckboxItem(String s, int width) {
    // Label width leaves room for a 3-pixel margin, the box (font height plus 2) and a 5-pixel
    // gap; width 176 with font height 14 gives 176 - 3 - 16 - 5 = 152.
    label2 = new TextItem(s, width - 3 - (CheckboxItem.fontHeight + 2) - 5, 100,
        CheckboxItem.font);
        height = Math.max(label2.height, CheckboxItem.fontHeight);
    checked = false;
        this.width = width;
    highlighted = true;
  }

  @Override
  public final void paint(Graphics g) {
        g.setFont(CheckboxItem.font);
        ShapeDrawer.drawCheckBox(g, 3, 3, CheckboxItem.font.getHeight() + 2, pressed, checked);
        g.translate(3 + CheckboxItem.font.getHeight() + 2 + 5, 4);
        label2.paint(g);
        // Undo the translation so later drawing uses the caller's origin.
        g.translate(-(3 + CheckboxItem.font.getHeight() + 2 + 5), -4);
        pressed = false;
    }

  @Override
  public final void paint(Graphics g, int color) {
        paint(g);
    }

  @Override
  public final void paintWithBorder(Graphics g) {
        pressed = true;
        paint(g);
    }

  public final void toggleChecked() {
        checked = !checked;
    }

  @Override
  public final int getPreferredWidth(int action) {
    int increase = 200;
        if (action == -5) {
            toggleChecked();
      increase = 100;
    }
        return increase;
    }
}
