/*
 * Builds and draws one chat message block: a rounded name tab at the right with an optional icon,
 * header text wrapped to the left of that tab, and a full-width body below holding an optional
 * avatar and wrapped text. The constructor calls layout once, which fixes the line vectors, sizes
 * and offsets that the paint methods only read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatBubble extends LayoutItem {
  private String name;
  private Vector bodyLines;
  private Vector headerLines;
  private String headerText;
  private int bubbleHeight;
  private int nameWidth;
  private int bubbleX = 0;
  private Image avatarImage;
  private Image iconImage;
  private Font nameFont;
  private Font bodyFont;
  private int iconWidth = 0;
  private int avatarWidth = 0;
  private String bodyText = "";
  

  public ChatBubble(String name, String bodyText, int width, String headerText, Image sideImage, Image nameIcon) {
    this(name, MainCanvas.mediumBoldFont, bodyText, MainCanvas.mediumBoldFont, width, headerText, sideImage, nameIcon);
  }
  
  private ChatBubble(String name, Font nameFont, String bodyText, Font bodyFont, int width, String headerText, Image sideImage, Image nameIcon){
    super(width, 0);
    selected = false;
    

    this.name = name;
    this.nameFont = nameFont;
    this.headerText = headerText;
    avatarImage = sideImage;
    iconImage = nameIcon;
    this.bodyFont = bodyFont;
    this.bodyText = bodyText;
    
    layout();
  }
  
  private void layout()
  {
    // Tab height is the name font height plus 10 padding, raised for a taller icon; e.g. font 16
    // gives 26, and a 24-high icon makes it 34.
    bubbleHeight = (nameFont.getHeight() + 10);
    
    if (iconImage != null) {
      iconWidth = (iconImage.getWidth() + 5);
      if (iconImage.getHeight() > nameFont.getHeight()) {
        bubbleHeight = (iconImage.getHeight() + 10);
      }
    }
    if (avatarImage != null) {
      avatarWidth = (avatarImage.getWidth() + 5);
    }
    
    // Header lines wrap beside the tab: width 200, name 50 wide and iconWidth 25 leave
    // 200-20-50-10-25 = 95 pixels.
    headerLines = StringUtil.wrapText(headerText, width - 20 - nameFont.stringWidth(name) - 10 - iconWidth, MainCanvas.smallFont);
    

    bodyLines = StringUtil.wrapText(bodyText, width - 10 - avatarWidth, bodyFont);
    

    int maxHeight = 0;
    maxHeight = headerLines.size() * MainCanvas.smallFont.getHeight() + 10;
    if (maxHeight > bubbleHeight) {
      bubbleHeight = maxHeight;
    }
    // Body height is the taller of the wrapped lines and the avatar, plus 10 padding.
    int bodyHeight = bodyLines.size() * bodyFont.getHeight();
    if ((avatarImage != null) && (avatarImage.getHeight() > bodyHeight)) {
      bodyHeight = avatarImage.getHeight();
    }
    bodyHeight += 10;
    
    nameWidth = (nameFont.stringWidth(name) + 10);
    // The tab ends 10 pixels from the right edge; width 200, nameWidth 60 and iconWidth 25 put it
    // at x 105.
    bubbleX = (width - 10 - nameWidth - iconWidth);
    
    height = (bubbleHeight + bodyHeight + 5);
  }
  


  public final void paint(Graphics g)
  {
    paintWithLevel(g, Colors.focusColor);
  }
  
  public final void paintWithLevel(Graphics g, int textColor)
  {
    g.setColor(4021358);
    g.fillRoundRect(bubbleX, 0, nameWidth + iconWidth, bubbleHeight + 10, 10, 10);
    g.fillTriangle(bubbleX, 5, bubbleX, bubbleHeight, bubbleX - 5, bubbleHeight);
    // The body starts at bubbleHeight while the tab is drawn 10 pixels taller, so the two shapes
    // overlap and read as one bubble.
    g.fillRoundRect(0, bubbleHeight, width, height - bubbleHeight, 10, 10);
    
    // textColor applies only to the header lines; name and body use the fixed color set below.
    g.setColor(textColor);
    if (headerText != null) {
      g.setFont(MainCanvas.smallFont);
      for (int i = 0; i < headerLines.size(); i++) {
        g.drawString((String)headerLines.elementAt(i), 2, 5 + i * MainCanvas.smallFont.getHeight(), 0);
      }
    }
    

    g.setColor(16777215);
    g.setFont(nameFont);
    if (iconImage != null) {
      g.drawImage(iconImage, bubbleX + 5, 5, 0);
    }
    g.drawString(name, bubbleX + 5 + iconWidth, 5, 0);
    

    if (avatarImage != null) {
      g.drawImage(avatarImage, 5, bubbleHeight + 5, 0);
    }
    g.setFont(bodyFont);
    for (int i = 0; i < bodyLines.size(); i++) {
      g.drawString((String)bodyLines.elementAt(i), 5 + avatarWidth, bubbleHeight + 5 + i * bodyFont.getHeight(), 0);
    }
  }
}
