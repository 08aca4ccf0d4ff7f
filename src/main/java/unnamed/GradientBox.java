/*
 * Paints a filled box at a fixed offset inside a layout item, choosing colors from state (1001,
 * 1002 or 1003) and a fill style from the border value. Style 0 is one solid rectangle, style 1 a
 * split fill, style 2 a two-tone top band over a split fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientBox extends LayoutItem
{
  public int state;
  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;
  
  public GradientBox(int width, int height, int boxX, int boxY, int boxWidth, int boxHeight, int border)
  {
    this.width = width;
    this.height = height;
    this.boxX = boxX;
    this.boxY = boxY;
    this.boxWidth = boxWidth;
    this.boxHeight = boxHeight;
    // The border argument is kept in the inherited spacing field, which paint reads as the fill
    // style; values other than 0, 1 and 2 draw nothing.
    spacing = border;
    selected = false;
    state = 1001;
  }
  
  public final void paint(Graphics g) {
    if (state == 1001) {
      if (spacing == 0) {
        g.setColor(Colors.blend(Colors.selectionColor, Colors.focusColor, 1, 1));
        
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
      }
      if (spacing == 1) {
        WidgetPainter.fillSplitRect(g, boxX, boxY, boxWidth - 1, boxHeight - 1, 6776679, 10921638, 12566463);
      }
      if (spacing == 2) {
        // The top band takes two fifths of boxHeight-1; e.g. boxHeight 26 gives a 10-pixel band,
        // and the split fill below starts 10 pixels lower with height 15.
        WidgetPainter.fillTwoToneRect(g, boxX, boxY, boxWidth, 2 * (boxHeight - 1) / 5, 15461355, 8026746);
        WidgetPainter.fillSplitRect(g, boxX, boxY + 2 * (boxHeight - 1) / 5, boxWidth - 1, boxHeight - 1 - 2 * (boxHeight - 1) / 5, 6776679, 10921638, 12566463);
      }
    }
    else
    {
      // A state other than 1001, 1002 or 1003 draws nothing.
      if (state == 1003) {
        if (spacing == 0) {
          g.setColor(0);
          
          g.fillRect(boxX, boxY, boxWidth, boxHeight);
        }
        if (spacing == 1) {
          WidgetPainter.fillSplitRect(g, boxX, boxY, boxWidth - 1, boxHeight - 1, 1456198, 7836323, 4086635);
        }
        if (spacing == 2) {
          WidgetPainter.fillTwoToneRect(g, boxX, boxY, boxWidth, 2 * (boxHeight - 1) / 5, 3888997, 862519);
          WidgetPainter.fillSplitRect(g, boxX, boxY + 2 * (boxHeight - 1) / 5, boxWidth - 1, boxHeight - 1 - 2 * (boxHeight - 1) / 5, 1456198, 7836323, 4086635);
        }
      }
      else if (state == 1002) {
        if (spacing == 0) {
          g.setColor(16777215);
          
          g.fillRect(boxX, boxY, boxWidth, boxHeight);
        }
        if (spacing == 1) {
          WidgetPainter.fillSplitRect(g, boxX, boxY, boxWidth - 1, boxHeight - 1, 12303291, 11184810, 10066329);
        }
        
        if (spacing == 2) {
          WidgetPainter.fillTwoToneRect(g, boxX, boxY, boxWidth, 2 * (boxHeight - 1) / 5, 16777215, 7960953);
          // In state 1002 the lower colors are blends of the shared palette, so they follow any
          // change to Colors.selectionColor and Colors.focusColor.
          WidgetPainter.fillSplitRect(g, boxX, boxY + 2 * (boxHeight - 1) / 5, boxWidth - 1, boxHeight - 1 - 2 * (boxHeight - 1) / 5, Colors.blend(7960953, Colors.focusColor, 1, 1), Colors.blend(Colors.selectionColor, Colors.focusColor, 1, 3), Colors.blend(Colors.selectionColor, Colors.focusColor, 1, 2));
        }
      }
    }
  }
  
  /**
   * The color argument is ignored, so list code that passes a level color gets the same drawing as
   * paint.
   */
  public final void paintWithLevel(Graphics g, int color) {
    paint(g);
  }
}
