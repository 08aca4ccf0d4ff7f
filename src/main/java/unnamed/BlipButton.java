/*
 * A focusable push button with a centred label, laid out as a LayoutItem. Its size comes from the
 * menu font: the label plus one extra "a" of width, and one and a half font lines of height. paint
 * and paintFocus draw a rounded frame whose colours depend on state, then call paint(Graphics,
 * int) to draw the label. State starts at 1001. Only 1001, 1002 and 1003 draw anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlipButton extends LayoutItem
{
  private int labelX;
  private int labelY;
  /**
   * States 1001 and 1003 draw the same way with theme colours. State 1002 uses fixed colour
   * values. Any other value leaves the button blank.
   */
  public int state;
  private String label;

  public BlipButton(String imageSource, short width)
  {
    // Example: a menu font height of 12 gives a height of (int)18.0 = 18. The width is the label
    // measured with one trailing "a" as padding.
    this(imageSource, Fonts.menuFont.stringWidth(imageSource + "a"), (int)(Fonts.menuFont.getHeight() * 1.5D));
  }

  public BlipButton(String label, int width, int height) {
    super(width, height);
    this.label = label;
    focusable = true;
    state = 1001;
  }

  public final void setLabel(String label) {
    this.label = label;
    // Keeps width in step with labelWidth. The height is left unchanged.
    width = Fonts.menuFont.stringWidth(label + "a");
  }

  public final int labelWidth() {
    return Fonts.menuFont.stringWidth(label + "a");
  }

  /**
   * Returns 200 unless availableWidth is -5 and an item listener exists. In that case the button
   * notifies the listener on every such call and returns 100.
   */
  public final int getPreferredWidth(int availableWidth, int availableHeight, int centerWidth, int contentHeight) {
    int pw = 200;
    if (availableWidth == -5) {
      if (style.getBitmap() != null) {
        style.getBitmap().onItemChanged(this);
        pw = 100;
      }
    }
    return pw;
  }

  public final void paint(Graphics graphics)
  {
    if ((state == 1001) || (state == 1003)) {
      DrawUtil.drawFramedRoundRectWithBorder(graphics, 0, 0, width, height, 8, 8, ColorTheme.menuBorderColor, ColorTheme.menuTextColor, ColorTheme.menuIconColor, ColorTheme.menuAccentColor, 13485784);
          paint(graphics, ColorTheme.menuColor);
    }

    if (state == 1002) {
      DrawUtil.drawFramedRoundRectWithBorder(graphics, 0, 0, width, height, 8, 8, 14277081, 12237498, 11645361, 9605778, 6908265);
      paint(graphics, 0);
    }
  }

  public final void paintFocus(Graphics graphics)
  {
    if ((state == 1001) || (state == 1003)) {
      // The focused look swaps in the accent colour and the menu border colour shaded by 70.
      DrawUtil.drawFramedRoundRectWithBorder(graphics, 0, 0, width, height, 8, 8, ColorTheme.menuAccentColor, ColorTheme.shade(ColorTheme.menuBorderColor, 70), ColorTheme.shade(ColorTheme.menuBorderColor, 70), ColorTheme.menuAccentColor, 16777215);
          paint(graphics, ColorTheme.menuColor);
    }

    if (state == 1002) {
      DrawUtil.drawFramedRoundRectWithBorder(graphics, 0, 0, width, height, 8, 8, 16382457, 14342874, 13750737, 11711154, 13531904);
      paint(graphics, 0);
    }
  }

  public final void paint(Graphics graphics, int textColor)
  {
    if ((state == 1001) || (state == 1003)) {
      // Centring example: width 100 and label width 60 give labelX 20. Height 18 and font height
      // 12 give labelY 3. Anchor 20 is TOP|LEFT, so these values are the text's top-left corner.
      labelX = ((width - Fonts.menuFont.stringWidth(label)) / 2);
      labelY = ((height - Fonts.menuFont.getHeight()) / 2);
      graphics.setFont(Fonts.menuFont);
      graphics.setColor(textColor);
      graphics.drawString(label, labelX, labelY, 20);
    }

    if (state == 1002) {
      labelX = ((width - Fonts.menuFont.stringWidth(label)) / 2);
      labelY = ((height - Fonts.menuFont.getHeight()) / 2);
      graphics.setFont(Fonts.menuFont);
      graphics.setColor(textColor);
      graphics.drawString(label, labelX, labelY, 20);
    }
  }
}
