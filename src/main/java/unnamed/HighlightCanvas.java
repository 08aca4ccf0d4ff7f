/*
 * Canvas that paints background and items, then a highlight on alternate refresh calls while the
 * shared static switch is on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class HighlightCanvas extends ItemListCanvas implements Refreshable {

  public static boolean highlightEnabled = false;
  public boolean highlighted = false;

  public static void enableHighlight() {
    HighlightCanvas.highlightEnabled = true;
  }

  public static void disableHighlight() {
    HighlightCanvas.highlightEnabled = false;
  }

  public void paint(Graphics g) {
    paintBackground(g);
    paintItems(g);
    if (highlightEnabled) {
      if (highlighted) {
        paintHighlight(g);
      }
    }
  }

  public void refresh() {
    // The phase flips even while disabled; only the repaint depends on the switch.
    highlighted = !highlighted;
    if (highlightEnabled) {
      repaint();
    }
  }
}
