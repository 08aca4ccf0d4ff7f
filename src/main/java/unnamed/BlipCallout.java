/*
 * Shows one blip as an icon on the map and, when the map centre lies within 8 pixels of it, a
 * balloon of three text lines above it. setBlip stores the position, builds the lines and picks
 * the icon. paint projects the position through MapView on each call, so the marker follows the
 * map. setBlip must run before paint is called with visible set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlipCallout extends LayoutItem {

    private MapView mapView;
    private Image icon = null;
    public boolean visible = false;

    private GeoPoint location;
    private TextBlock2[] lines = new TextBlock2[3];

    public BlipCallout(MapView mapView) {
        this.mapView = mapView;
    }

    public final void setBlip(BlipRecord rec) {

        this.location = new GeoPoint(rec.longitude, rec.latitude);

        lines[0] = new TextBlock2("Title: " + rec.longitudeText, Fonts.screenWidth - 20, 4, Fonts.labelFont);
        lines[1] = new TextBlock2("Author: " + rec.latitudeText, Fonts.screenWidth - 20, 4, Fonts.labelFont);
        lines[2] = new TextBlock2("Date: " + rec.blipTitle, Fonts.screenWidth - 20, 4, Fonts.labelFont);
        
                
        // The name is trimmed and matched case-insensitively; a name that matches none of the
        // three keeps the icon from an earlier setBlip.
        if (rec.name.trim().equalsIgnoreCase("IMAGE")) {
            icon = ImageUtil.getImage(17);
        } else if (rec.name.trim().equalsIgnoreCase("VIDEO")) {
            icon = ImageUtil.getImage(16);
        } else if (rec.name.trim().equalsIgnoreCase("TEXT")) {
            icon = ImageUtil.getImage(18);
        }
             
      

    }

    public final void paint(Graphics g) {

        //ensure is visible
        if (!visible) {
            return;
        }

        //paint callout image
        Point xy = this.mapView.toScreenPoint(this.location);
        if (icon != null) {
            int x = xy.posX - (icon.getWidth() / 2);
            int y = xy.posY - (icon.getHeight() / 2);
            
            g.drawImage(icon,x,y,0);
           
        }

        //show the balloon only when the map centre is on the icon
        Point cnt = this.mapView.toScreenPoint(this.mapView.getCenterTile());
        // Comparing the squared distance with 64 gives a radius of 8 pixels without a square root:
        // an offset of (6,5) gives 61 and shows the balloon.
        int dist = ((xy.posX - cnt.posX) * (xy.posX - cnt.posX) + (xy.posY - cnt.posY) * (xy.posY - cnt.posY));

        if (dist <= 64) {

            //calculate balloon
            int xRef = xy.posX;
            int yRef = xy.posY;
            int xPad = 5;
            int yPad = 5;
            int fHeight = 8;
            int maxWidth = 0;
            int tailGap = 16;

            // Height is the three line heights plus 5 pixels top and bottom; the box is raised a
            // further 24 pixels (fHeight plus tailGap) to leave room for the tail.
            int height = (yPad * 2) + lines[0].getContentHeight() + lines[1].getContentHeight() + lines[2].getContentHeight();
            int width = 0;
            int y = yRef - height;

            for (int n = 0; n < 3; n++) {
                // Forces black text instead of TextBlock2's theme default.
                lines[n].setColor(0);
                
                if(Fonts.labelFont.stringWidth(lines[n].text)>maxWidth) maxWidth = Fonts.labelFont.stringWidth(lines[n].text);
            }
            
            width = maxWidth+10;
            // Box width falls back to nearly the full screen when the widest line exceeds the
            // first line's wrap width; the box is centred on the screen, not on the icon.
            if(width > lines[0].getWidth2()) width = Fonts.screenWidth - 5;

            g.setColor(0);
            g.drawRect(((Fonts.screenWidth - width)/2), y - (fHeight+tailGap), width, height);

            //fill background colour
            g.setColor(0xFFFFFF);
            g.fillRect(((Fonts.screenWidth - width)/2)+1 , y - (fHeight+tailGap)+1, width-1, height-1);

            //draw tail
            g.setColor(0xFFFFFF);
            // The tail runs from the box bottom, at the icon's x and 5 pixels left of it, down to
            // a point 8 pixels above the icon.
            int[] arrow = new int[]{
            	xRef-xPad,yRef - (fHeight+tailGap),
            	xRef,yRef - (fHeight+tailGap),
            	xRef,yRef - fHeight
            };
            
            g.fillTriangle(arrow[0], arrow[1], arrow[2], arrow[3], arrow[4], arrow[5]);
            
            g.setColor(0);
            g.drawLine(arrow[0], arrow[1], arrow[4], arrow[5]);
            g.drawLine(arrow[2], arrow[3], arrow[4], arrow[5]);

            //draw text
           
            g.translate((((Fonts.screenWidth - width)/2)+xPad),  y + yPad - (fHeight+tailGap));
            lines[0].paint(g);
            g.translate(-(((Fonts.screenWidth - width)/2)+xPad), -(y + yPad - (fHeight+tailGap)));

            g.translate((((Fonts.screenWidth - width)/2)+xPad), (y+yPad+lines[0].getContentHeight()- (fHeight+tailGap)));
            lines[1].paint(g);
            g.translate(-(((Fonts.screenWidth - width)/2)+xPad), -(y+yPad+lines[0].getContentHeight() - (fHeight+tailGap)));

            g.translate((((Fonts.screenWidth - width)/2)+xPad), (y+yPad+lines[0].getContentHeight()+lines[1].getContentHeight() - (fHeight+tailGap)));
            lines[2].paint(g);
            g.translate(-(((Fonts.screenWidth - width)/2)+xPad), -(y+yPad+lines[0].getContentHeight()+lines[1].getContentHeight() - (fHeight+tailGap)));

        }
    }

   
    public final void paint(Graphics g, int y) {
      

    }
}
