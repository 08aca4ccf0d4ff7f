/*
 * A labelled button with three drawing states, 1001, 1002 and 1003. paint and paintBordered draw a
 * state-specific background, then paintWithLevel centers the label in the given color. Any other
 * state value draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SoftButton extends LayoutItem {
  private String label;
  public int state;
  private int textX;
  private int textY;
  
  public final void setLabel(String label) {this.label = label;
    // Width is the label plus one extra "a", giving about one character of padding; height is
    // unchanged.
    width = MainCanvas.mediumBoldFont.stringWidth(label + "a");} 
  
  // Create new SoftButton using minimum width needed by the label
  public SoftButton(String label) {
    // Height is 1.5 times the font height, truncated; e.g. 17 gives 25.
    this(label, MainCanvas.mediumBoldFont.stringWidth(label + "a"), (int) (MainCanvas.mediumBoldFont.getHeight() * 1.5D));
  }
  
  // Create new Soft Button
  public SoftButton(String label, int width, int height) {
    super(width, height);
    this.label = label;
    selected = true;
    state = 1001;
  }
  
  // Query the Width
  public final int labelWidth() {return MainCanvas.mediumBoldFont.stringWidth(label + "a");}
  
  // The fire key (-5) notifies the list listener and returns 100; otherwise returns 200
  public final int preferredWidth(int ofs1, int ofs2, int ofs3) {
    boolean rtl = ofs1 == -5;
    int width = 200;
    // The listener is called before returning, so the press takes effect even if the caller
    // ignores the result; with no listener, the fire key also returns 200.
    if (rtl && ListScreen.listener != null) {
      ListScreen.listener.buttonPressed(this);
      width = 100;
    }
    return width;
  }
  
  public final void paint(Graphics g) {
    if (state == 1001) {
      g.setColor(Colors.headerColor);
      g.drawRoundRect(0, 0, width, height, 3, 3);
      
      WidgetPainter.fillSplitRect(g, 1, 1, width - 2, height - 2, Colors.menuColor, Colors.menuDarkColor, Colors.menuShadowColor);
      paintWithLevel(g, Colors.buttonTextColor);
    }
    
    if (state == 1002) {
      WidgetPainter.fillBorderedRoundRect(g, 0, 0, width, height, 8, 8, 1, 14277081, 12237498, 6908265);
      
      paintWithLevel(g, 0);
      // Each state block draws its own text; the early return ends the call once state 1002 is
      // handled.
      return;
    }
    if (state == 1003) {
      WidgetPainter.fillBorderedRoundRect(g, 0, 0, width, height, 8, 8, 1, 66824, 6168, 13485784);
      
      paintWithLevel(g, 16777215);
    }
  }
  
  public final void paintBordered(Graphics g) {
    if (state == 1001) {
      WidgetPainter.drawBevelRect(g, 0, 0, width, height, 3, Colors.menuLightColor, Colors.menuColor);
      g.setColor(Colors.highlightColor);
      g.drawRoundRect(0, 0, width, height, 5, 5);
      g.drawRect(1, 1, width - 2, height - 2);
      
      paintWithLevel(g, Colors.buttonTextColor);
    }
    
    if (state == 1002) {
      WidgetPainter.fillBorderedRoundRect(g, 0, 0, width, height, 8, 8, 1, 16382457, 14342874, 13531904);
      
      paintWithLevel(g, 0);
      return;
    }
    if (state == 1003) {
      WidgetPainter.fillBorderedRoundRect(g, 0, 0, width, height, 8, 8, 1, 11586007, 5868197, 16777215);
      
      paintWithLevel(g, 16777215);
    }
  }
  
  
  /**
   * The three state branches are identical, so only the color argument and the state check matter.
   */
  public final void paintWithLevel(Graphics g, int level) {
    if (state == 1001) {
      // Centering example: width 60, label 40 and font 16 in height 24 give textX 10 and textY 4;
      // anchor 20 is TOP|LEFT, so these are the text's top-left corner.
      textX = ((width - MainCanvas.mediumBoldFont.stringWidth(label)) / 2);
      textY = ((height - MainCanvas.mediumBoldFont.getHeight()) / 2);
      
      g.setFont(MainCanvas.mediumBoldFont);
      g.setColor(level);      
      g.drawString(label, textX, textY, 20);
    }
       
    
    if (state == 1002) {
      textX = ((width - MainCanvas.mediumBoldFont.stringWidth(label)) / 2);
      textY = ((height - MainCanvas.mediumBoldFont.getHeight()) / 2);
      
      g.setFont(MainCanvas.mediumBoldFont);
      g.setColor(level);      
      g.drawString(label, textX, textY, 20);
      return;
    }
    if (state == 1003) {
      textX = ((width - MainCanvas.mediumBoldFont.stringWidth(label)) / 2);
      textY = ((height - MainCanvas.mediumBoldFont.getHeight()) / 2);
      
      g.setFont(MainCanvas.mediumBoldFont);
      g.setColor(level);      
      g.drawString(label, textX, textY, 20);
    }
  }
}
