/*
 * Text element that wraps its text to a fixed width, or keeps one unwrapped line when the width is
 * not positive, and paints the lines top to bottom with left, right or centered alignment. setText
 * rebuilds the lines and height, so it must run after width and font are set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Element {
  private int align;
  private int lineX;
  private Font font;
  private int color;
  private boolean useDefaultColor;
  public Vector lines;
  public String text;

  public TextItem(String text) {
    // Width -1 selects single-line mode, sized to the text.
    this(text, -1, 100, StartupCanvas.boldSmallFont);
  }

  public TextItem(String text, int width) {
    this(text, width, 100, StartupCanvas.boldSmallFont);
  }

  public TextItem(String text, int width, int align, Font font) {
    breakMode = 1;
    this.align = align;
    this.font = font;
    this.width = width;
    lines = new Vector(0, 1);
    setText(text);
    useDefaultColor = true;
  }

  public final void setText(String text) {
    this.text = text;
    if (width > 0) {
      lines.removeAllElements();
      // Each '<br>'-separated part is wrapped on its own, so a break always starts a new line.
      if (text.indexOf("<br>") != -1) {
        String[] parts = TextUtils.split(text, "<br>");
        for (int partindex = 0; partindex < parts.length; partindex++) {
          Vector localLines = TextUtils.wrapText(parts[partindex],
              width, font);
          for (int lineindex = 0; lineindex < localLines.size(); lineindex++) {
            lines.addElement(localLines.elementAt(lineindex));
          }
        }
      } else {
        Vector localLines = TextUtils.wrapText(text, width, font);
        for (int lineindex = 0; lineindex < localLines.size(); lineindex++) {
          lines.addElement(localLines.elementAt(lineindex));
        }
      }
    } else {
      lines.removeAllElements();
      lines.addElement(text);
      // Width becomes the text's width, so a later setText wraps at it; an empty text leaves width
      // 0 and single-line mode.
      width = font.stringWidth(text);
    }
    height = font.getHeight() * lines.size();
  }

  public final void setTextColor(int color) {
    this.color = color;
    useDefaultColor = false;
  }

  @Override
  public final void paint(Graphics g) {
    if (useDefaultColor) {
      paint(g, ColorThemes.titleColor);
    } else {
      paint(g, color);
    }
    return;
  }

  @Override
  public final void paint(Graphics g, int color) {
    int y = 0;

    for (int lineindex = 0; lineindex < lines.size(); lineindex++) {
      String line = (String) lines.elementAt(lineindex);
      g.setFont(font);
      g.setColor(color);
      lineX = 0;
      // 101: right, 100: left, 102: centered
      if (align == 101) {
        lineX = width - font.stringWidth(line);
      } else if (align == 100) {
        lineX = 0;
      } else if (align == 102) {
        lineX = (width - font.stringWidth(line)) / 2;
      }
      // Anchor 0 is the Graphics top-left anchor.
      g.drawString(line, lineX, y, 0);
      y += font.getHeight();
    }
  }

  @Override
  public final void paintWithBorder(Graphics g) {
    // The pill starts 1 pixel left of and 3 above the item, and ends 2 pixels right of and 1 below
    // its box.
    ShapeDrawer.fillPillAlt(g, -1, -3, width + 3, height + 4);
    paint(g, ColorThemes.linkColor);
  }
}
