/*
 * Draws one image inside an element box and works out where the image sits within a given width
 * and height. The one-argument constructor sizes the element to the image. The other constructors
 * take a box width, an optional box height and an alignment code: 100 keeps the image at the left,
 * 101 pushes it right and 102 centres it. The four-argument form also centres the image
 * vertically. Both paint overloads draw at the stored offsets, and the border variant draws no
 * border.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageComponent extends Element {
	/**
	 * The image
	 */
	private Image image;
    private int offsetX;
    private int offsetY;
    
	/**
	 * Class constructor 
	 * @param image the image
	 */
	public ImageComponent(Image image) {
		this.image = image;
		if( image == null ) {
			this.width = this.height = 0;
		} else {
			this.width = image.getWidth();
			this.height = image.getHeight();
		}
        this.offsetX = 0;
        this.offsetY = 0;
	}

	public ImageComponent(Image image, int width, int align) {
        this.setImage(image, width, align);
	}

    public ImageComponent(Image image, int width, int height, int align) {
        this.setImageCentered(image, width, height, align);
    }
    
    public final void setImage(Image image, int width, int align) {
        this.image = image;
        this.width = width;
        int imageWidth;
        if (image != null) {
            this.height = image.getHeight();
            imageWidth = image.getWidth();
        } else {
            // With no image, a 1-pixel height and width stand in, so the alignment arithmetic
            // below still has numbers to work with.
            this.height = 1;
            imageWidth = 1;
        }
        this.offsetX = 0;

        switch (align) {
            case 100:
                this.offsetX = 0;
                return;

            case 101:
                // With a 200-wide box and a 150-wide image the offset is 50; an image wider than
                // the box is clamped to 0.
                this.offsetX = Math.max(0, width - imageWidth);
                break;

            case 102:
                this.offsetX = Math.max(0, (width - imageWidth) / 2);
                break;
        }
    }
    
    private void setImageCentered(Image img, int width, int height, int align) {
        this.setImage(img, width, align);
        this.height = height;
        // Runs after setImage, so this height replaces the image height. Example: box height 100
        // and image height 60 give offsetY 20.
        this.offsetY = Math.max(0, (this.height - img.getHeight()) / 2);
    }	
	
	/**
	 * Paint, ignoring the show param
	 */
	public final void paint(Graphics g, int unusedLabel) {
		this.paint(g);
	}
	
	/**
	 * Paint this image
	 * @param g graphics context
	 */
	public final void paint(Graphics g) {
		if( image != null ) {
			g.drawImage(image, this.offsetX, this.offsetY, Graphics.LEFT|Graphics.TOP);
		}
	}

    public final void paintWithBorder(Graphics g) {
		this.paint(g);
	}
}
