/*
 * Draws a labelled horizontal progress bar as a list element, with an optional percentage after
 * the label. Callers set the maximum and current values, and paint scales the filled stripe to
 * their ratio.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBarItem extends Element{
      private String text="";
      private long maxValue=100;
      private long currentValue=0;
      /**
       * When true, paint appends the integer percentage 100*current/max, so 1 of 3 shows as 33%.
       */
      public boolean showPercent = false;
    
    public ProgressBarItem(String text) { 
          this.text=text;
          width=StartupCanvas.screenWidth;
          // Height leaves room for a text row at the top plus the bar, which is iconSize+10 tall,
          // with a small gap below it.
          height=IconFactory.iconSize+10+StartupCanvas.defaultFont.getHeight()+9;
    }
    
    public final void setMaxValue(int maxValue){
           this.maxValue=maxValue;
    } 
   
    public final void setCurrentValue(int currentValue) {
          this.currentValue = currentValue;
    }
    public final void paint(Graphics g){ 
        g.setFont(StartupCanvas.defaultFont);
        g.setColor(ColorThemes.titleColor);
        if(showPercent){
            // Anchor 20 is Graphics.TOP|LEFT, so the label's top-left corner sits one tenth of the
            // width in from the left.
            g.drawString((new StringBuffer().append(text).append(" ").append(100*currentValue / maxValue).append("%").toString()), width/10, 3, 20);
        }else{g.drawString(text, width/10, 3, 20);}
        g.setColor(ColorThemes.accentColor);
        g.fillRoundRect(width/10-5, height-IconFactory.iconSize-3-10, (4*width)/5+10, (IconFactory.iconSize+10),IconFactory.iconSize,IconFactory.iconSize);
        // The stripe fills (4/5 of the width) times current/max; for example, width 200, current
        // 50 and max 100 give a stripe 80 pixels wide.
        ShapeDrawer.drawTiledStripe(g,width/10,height-IconFactory.iconSize-3-5,(int) ((4*width*currentValue)/(5*maxValue)),IconFactory.iconSize,0);
        g.setColor(ColorThemes.lineColor);
        g.drawRoundRect( width/10, height-IconFactory.iconSize-3-5 ,(4*width)/5-1, IconFactory.iconSize-1,IconFactory.iconSize/4,IconFactory.iconSize/4);
  }
    
    /**
     * The width argument is ignored; the bar always uses the width set at construction.
     */
    public final void paint(Graphics g,int width) {
        paint(g);
    }
    
}
