/*
 * Draws sparkles at the canvas centre and, one paint at a time, a message saying no more zoom in
 * or out levels is possible. Each flag is cleared after its message is drawn, so a caller must set
 * it again for every frame that should show it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ZoomLimitOverlay extends LayoutItem {
  private int centerX;
  private int centerY;
  private TextBlock2 zoomInLimitLabel = new TextBlock2("No more zoom in levels", Fonts.screenWidth, (short)100, 1, Fonts.systemFont);
  private TextBlock2 zoomOutLimitLabel = new TextBlock2("No more zoom out levels", Fonts.screenWidth, (short)100, 1, Fonts.systemFont);
  public boolean showZoomInLimit = false;
  public boolean showZoomOutLimit = false;

  public ZoomLimitOverlay(BaseCanvas uiComponent, MapView sparkles) {
    style = uiComponent;
    zoomInLimitLabel.setColor(16737898);
    zoomOutLimitLabel.setColor(16737898);
    // The centre is taken once from the canvas size at construction.
    centerOnCanvas();
  }

  public final void paint(Graphics g) {
    if (showZoomInLimit) {
      // Shifts the message down by one system-font line plus 10, then shifts back so the sparkles
      // use the original origin.
      g.translate(0, Fonts.systemFont.getHeight() + 10);
      zoomInLimitLabel.paint(g);
      g.translate(0, -(Fonts.systemFont.getHeight() + 10));
      showZoomInLimit = false;
    }
    if (showZoomOutLimit) {
      g.translate(0, Fonts.systemFont.getHeight() + 10);
      zoomOutLimitLabel.paint(g);
      g.translate(0, -(Fonts.systemFont.getHeight() + 10));
      showZoomOutLimit = false;
    }
    DrawUtil.drawSparkles(g, centerX, centerY);
  }

  public final void paint(Graphics g, int y) {
  }

  private void centerOnCanvas() {
    centerX = style.getWidth() / 2;
    centerY = style.getHeight() / 2;
  }
}
