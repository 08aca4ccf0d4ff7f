/*
 * Shows a downloaded static map image with an overlay image centered on it. Construction and
 * reload start a NetworkTask; onResponse decodes the bytes into mapImage, and until then, or after
 * a failure, paint shows a gray area with statusLabel. Decoding, failures and setOverlayImage end
 * with style.release().
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView2 extends LayoutItem implements ResponseListener {
	
	private Image image = null;
	private int mapType;
	private Canvas canvas;
	/**
	 * Shared by all instances and used to ignore responses to other requests.
	 */
	private static int requestCode = 7000;
	public TextBlock2 statusLabel = null;
	private Image mapImage = null;
	
	/**
	 * Delegates with style as width, availability as height and no avatar, so the overlay comes
	 * from mapType.
	 */
	public MapView2(GridController resetFactory, BaseCanvas canvas, int style, short index, int availability, double latitude, double longitude, int mapType) {
		this(resetFactory, canvas, style, availability, latitude, longitude, null, mapType);
	}
	
	public MapView2(GridController controller, BaseCanvas canvas, int width, int height, double latitude, double longitude, Image avatarImage, int mapType) {
		
		// The canvas is stored in the inherited style field, whose release() is called once a
		// response or overlay change is handled.
		this.style = canvas;
		this.canvas = canvas;
		this.width = width;
		this.height = height;
		this.mapType = mapType;
		if (avatarImage == null) {
			image = imageForType(this.mapType);
		} else {
			// An avatar is scaled to a third of the view, so 240 by 180 gives 80 by 60.
			image = ImageUtil.scaleImage(avatarImage, width / 3, height / 3);
		}		
		loadMap(latitude, longitude);
	}
	
	private void loadMap(double latitude, double longitude) {
		
		statusLabel = new TextBlock2("Downloading...", width, 1, Fonts.menuFont);
		statusLabel.setColor(0xFF666A);

		try {
			// The request URL joins the STATIC_MAP_URL setting with the view size, coordinates and
			// a fixed scale of 300000.
			String url = GridController.getSetting("STATIC_MAP_URL") + "StaticMap.aspx?"+
			"width="+width+
			"&height="+height+
			"&longitude=" + longitude +
			"&latitude=" + latitude +
			"&scale=" + 300000;
			NetworkTask task = new NetworkTask(this, canvas, url, requestCode, 103);
			task.showAlert = false;
			task.submit();			
		} catch (Exception e) {
			// A failure building or submitting the request leaves the placeholder showing an error
			// message.
			statusLabel.setText("Map is unavailable now.");
			style.release();
			
		}
	}
	
	public final void setMapType(int mapType) {
		this.mapType = mapType;
		image = imageForType(this.mapType);
	}	
	
	/**
	 * Types 1, 2 and 3 map to image ids 18, 17 and 16; 12, 13 and 15 use the same id; any other
	 * type gives no overlay.
	 */
	private static Image imageForType(int mapType) {
		Image image = null;
		if (mapType == 1) {			
			image = ImageUtil.getImage(18);
		} else if (mapType == 2) {
			image = ImageUtil.getImage(17);
		} else if (mapType == 3) {
			image = ImageUtil.getImage(16);
		} else if (mapType == 13) {
			image = ImageUtil.getImage(13);
		} else if (mapType == 12) {
			image = ImageUtil.getImage(12);
		} else if (mapType == 15) {
			image = ImageUtil.getImage(15);
		}
		return image;
	}

	public final void paint(Graphics g) {		
		if (mapImage != null) {
			g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (image != null) {
				// Type 6 draws the overlay inside a speech bubble at the center; others center it
				// directly, so an 80-pixel image in a 240-pixel view lands at 80.
				if (mapType == 6) {
					DrawUtil.drawSpeechBubble(g, image, width / 2, height / 2, 0x696969, 0x4B4B4B);
				} else {
					g.drawImage(image, (width/2) - (image.getWidth()/2), (height/2) - (image.getHeight()/2), Graphics.TOP | Graphics.LEFT);
				}				
			}			
		} else {
			g.setColor(0x7F7F7F);
			g.fillRect(0, 0, width, height);
			// Draws the status text a quarter of the way down, then undoes the translation so
			// later painting is not offset.
			g.translate(0, (height / 4));
			statusLabel.paint(g);
			g.translate(0, -(height / 4));
		}
	}

	public final void paint(Graphics g, int x) {
		
	}
	
	public final void setOverlayImage(Image overlayImage) {
		if (overlayImage != null) {
			image = ImageUtil.scaleImage(overlayImage, width / 3, height / 3);								
		} else {
			image = null;
		}
		style.release();		
	}
	
	public final void reload(double latitude, double longitude) {
		// Clearing mapImage makes paint show the placeholder until the new response arrives.
		mapImage = null;
		loadMap(latitude, longitude);
	}
	
	public final void onResponse(Displayable screen, byte[] data, int code, int statusCode, Object obj) {
		// Only responses carrying this view's request code are handled; undecodable or null data
		// sets the error message instead.
		if (code == requestCode) {
			try {
				mapImage = Image.createImage(data, 0, data.length);
				style.release();
			} catch (Exception e) {
				statusLabel.setText("Map is unavailable now.");
				style.release();
			}
		}
	}
}
