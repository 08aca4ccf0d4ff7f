/*
 * Fetches blips for a map area from a server, groups those that lie close together on screen and
 * paints one icon per group. requestBlips sends a paged network request whose reply reaches
 * onResponse. onResponse parses it, replaces the whole blip list, projects each blip to screen
 * coordinates, clusters them and passes the last-page flag to MapScreen.showBlipsMenu. Clustering
 * reads the screen points set by projection, so projectBlips must run before clusterBlips. paint
 * draws nothing until loaded is true.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlipLayer2 extends LayoutItem implements ResponseListener
{

    private MapView mapView;
    /**
     * Request code echoed back to onResponse, which ignores replies carrying any other code.
     */
    private static int blipsRequestCode = 100;
    private GridController server;

    public Vector blips = new Vector(0, 1);
    private Image videoIcon = null;
    private Image imageIcon = null;
    private Image textIcon = null;
    private Image clusterIcon = null;

    public boolean loaded = false;
    
            
    private MapScreen listener = null;
    
    
    public BlipLayer2(MapScreen listener, MapView mapView, GridController server) {
       
        this.mapView = mapView;
        this.listener = listener;
        this.server  = server;
       
        /*Loading images*/
        videoIcon = ImageUtil.getImage(16);
        imageIcon = ImageUtil.getImage(17);
        textIcon  = ImageUtil.getImage(18);
        clusterIcon  = ImageUtil.getImage(19);
    }
    
       
    
    
    
    public final void requestBlips(Bounds2 bounds,int iStart,int iZ) 
    {
        // The query carries the user name, the four bounds and the start and end index of the page
        // being asked for.
        String url = new StringBuffer()
                .append(server.servletUrl)
                .append("getBlips?pk_sUserName=")
                .append(server.locationSettings.username)
                .append("&minX=")
                .append(bounds.minX)
                .append("&minY=")
                .append(bounds.minY)
                .append("&maxX=")
                .append(bounds.maxX)
                .append("&maxY=")
                .append(bounds.maxY)
                .append("&startIndex=")
                .append(iStart)
                .append("&endIndex=")
                .append(iZ)
                .toString();
        NetworkTask task = new NetworkTask(this, mapView.canvas, url, blipsRequestCode, 102);
        task.showAlert = false;
        task.slot = 302;
        task.submit();
    }
    

    public final void paint(Graphics g) 
    {
        if (!loaded) {
            return;
        }
        try 
        {
           int size = blips.size();

            
            for (int k = 0; k < size; k++) {
                
                // Stops if another call resized the list mid-paint, for example onResponse
                // clearing and refilling it.
                if (blips.size() != size) return;
                
                PointItem blip = (PointItem) blips.elementAt(k);

                // Only cluster heads, whose index equals their own position, are drawn; members
                // hold their head's position instead.
                if (blip.index == k) {

                    Image icon = null;
                    if(blip.weight>1) icon = clusterIcon;
                    else
                     if (blip.label.trim().equalsIgnoreCase("IMAGE")) {
                        icon = imageIcon;
                    } else if (blip.label.trim().equalsIgnoreCase("VIDEO")) {
                        icon = videoIcon;
                    } else if (blip.label.trim().equalsIgnoreCase("TEXT")) {
                        icon = textIcon;
                    } else if (blip.label.trim().equalsIgnoreCase("BOND")) {
                        icon = ImageUtil.getImage(13);
                    }
                    // Every icon is centred using the image icon's size. Any exception in this
                    // loop silently ends the pass, leaving the later blips undrawn.
                    g.drawImage(icon, blip.group.posX - (imageIcon.getWidth() / 2), blip.group.posY - (imageIcon.getHeight() / 2), 0);

                }

            }
        } catch (Exception ex) {

        }

    }

  
    
    public final void paint(Graphics g, int y) 
    {
        

    }
    
    public final void onResponse(Displayable from, byte[] response, int code, int metaData, Object context) 
    {
        String s = new String(response);

        if (code == blipsRequestCode) 
        {
            boolean isLastPage = false;
            String[] items;
            // The reply is pipe-separated: an item count, then index, latitude, longitude and
            // qualifier for each item, then a final 1 on the last page. For example
            // 1|7|51.5|-0.1|TEXT|1 holds one item and is the last page. Replies starting with
            // ERROR are ignored.
            if (!(items = TextUtil.split(s, "|"))[0].equalsIgnoreCase("ERROR")) 
            {
                int itemCount = Integer.parseInt(items[0]);

                if (Integer.parseInt(items[items.length - 1]) == 1) {
                    isLastPage = true;
                } else {
                    isLastPage = false;
                }
                // Parsing finishes before the list is touched, so a malformed number throws above
                // and leaves the current blips unchanged.
                PointItem[] newBlips = new PointItem[itemCount];
                int itemCount2 = 1;
                for (int i = 0; i < itemCount; ++i) {
                    int index = Integer.parseInt(items[itemCount2++]);                   
                    double latitude = Double.parseDouble(items[itemCount2++]);
                    double longitude = Double.parseDouble(items[itemCount2++]);
                    String qualifier = items[itemCount2++];              
                    newBlips[i] = new PointItem(latitude, longitude, qualifier,index);
                }
                try 
                {
                   blips.removeAllElements();
                    for (int n = 0; n < itemCount; ++n) {
                        blips.addElement(newBlips[n]);
                    }
                    projectBlips();
                    clusterBlips();
                    listener.showBlipsMenu(isLastPage);
                    
                    mapView.repaintNow();
                } catch (Exception ex2) {
                  
                    // The menu is still updated when projecting, clustering or repainting fails.
                    listener.showBlipsMenu(isLastPage);
                }
            }
        }
    }

    
    public final void projectBlips() 
    {
        try {
            for (int i = 0; i < blips.size(); ++i) {
                PointItem blip = (PointItem) blips.elementAt(i);
                // Screen positions depend on the current map view, so they stay as computed here
                // until this runs again.
                blip.group = mapView.toScreenPoint(blip.location);
              
                blips.setElementAt(blip, i);
            }
        } catch (Exception ex) {

        }
    }

    private void clusterBlips()
    {

        try 
        {
           for(int i=0;i<blips.size();i++){
               
                PointItem blip1 = (PointItem) blips.elementAt(i);
                blip1.index = -1;
              
            }
            for (int i = 0; i < blips.size(); i++) {

                PointItem blip1 = (PointItem) blips.elementAt(i);

                // Greedy clustering: the first unassigned blip becomes a head, and any later
                // unassigned blip within 15 pixels of it on both axes joins it and raises its
                // weight. Blips at (100,100), (110,112) and (130,100) give a head of weight 2 and
                // a separate head of weight 1. Distance is measured to the head only, not to other
                // members.
                if (blip1.index == -1) {

                    blip1.index = i;
                    blip1.weight = 1;

                   
                   for(int c=(i+1);c<blips.size();c++) {
                  
                        PointItem blip2 = (PointItem) blips.elementAt(c);
 
                        if (blip2.index == -1) {
                            int xDiff = Math.abs(blip1.group.posX - blip2.group.posX);
                            int yDiff = Math.abs(blip1.group.posY - blip2.group.posY);

                            if (xDiff <= 15 && yDiff <= 15) {                               
                                blip1.weight++;
                                blip2.index = i;
                                blip2.weight = 1;

                                blips.setElementAt(blip2, c);
                             
                            }
                        }
                    }
                   blips.setElementAt(blip1, i);
                }
            }

        } catch (Exception ex) {
        }
    }

   

    


}
