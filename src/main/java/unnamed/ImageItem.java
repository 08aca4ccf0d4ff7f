/*
 * Places an image inside a layout slot whose width is given. It aligns the image left, right or
 * centred, and may centre it vertically or surround it with a 2-pixel white frame. The
 * constructors feed the apply methods, which set the inherited width and height and the drawing
 * offsets that paint uses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends LayoutItem
{
    private Image image;
    private boolean framed = false;
    private int offsetX, offsetY;

    /**
     * The item takes the image's own size with no offsets, and a null image gives a 0 by 0 item.
     */
    public ImageItem(Image img) {
        image = img;
        if(img == null) {

            this.width = 0;
            this.height = 0;
        }
        else {

            this.width = img.getWidth();
            this.height = img.getHeight();
        }

        this.offsetX = 0;
        this.offsetY = 0;
    }

    public ImageItem(Image img, int width, int alignment) {

        applyImage(img, width, alignment);
    }

    public ImageItem(Image img, int width, int height, int alignment) {

        applyImageWithHeight(img, width, height, alignment);
    }

    public ImageItem(Image img, int width, int alignment, boolean framed) {

        applyFramedImage(img, width, alignment, framed);
    }

    /**
     * A null image counts as 1 pixel wide and gives the item a height of 1. Any alignment code
     * other than 101 or 102 leaves the image at the left.
     */
    private void applyImage(Image img, int width, int alignment) {
        image = img;
        this.width = width;
        int imgWidth;
        if(img != null) {

            if(framed) {

                height = img.getHeight() + 4;
            }
            else {

                height = img.getHeight();
            }

            imgWidth = img.getWidth();
        }
        else {

            this.height = 1;
            imgWidth = 1;
        }

        offsetX = 0;
        // 100: left, 101: right, 102: centered
        switch (alignment) {
            case 100:
                offsetX = 0;
                break;
            case 101:
                // With width 100 and a 40-pixel image this gives 60; an image wider than the slot
                // stays at 0.
                offsetX = Math.max(0, width - imgWidth);
                break;
            case 102:
                offsetX = Math.max(0, (width - imgWidth) / 2);
                break;
        }
    }

    private void applyImageWithHeight(Image img, int width, int height, int alignment) {

        applyImage(img, width, alignment);
        this.height = height;
        // With height 50 and a 30-pixel image, the image starts 10 pixels down.
        offsetY = Math.max(0, (this.height - img.getHeight()) / 2);
    }

    private void applyFramedImage(Image img, int width, int alignment, boolean framed) {

        // This must be set before applyImage, which adds 4 pixels to the height when framed.
        this.framed = framed;
        applyImage(img, width, alignment);
        // With the height applyImage just set, the difference here is 0 when framed and -4 when
        // not, so offsetY comes out as 0.
        offsetY = Math.max(0, (this.height - img.getHeight() - 4) / 2);
    }

    /**
     * The level is ignored, and this draws exactly what paint draws.
     */
    public final void paintWithLevel(Graphics g, int level) {
        paint(g);
    }

    public final void paint(Graphics g) {
        if(image != null) {

            if(this.framed) {

                g.setColor(0x00FFFFFF);
                // The white rectangle is 4 pixels larger than the image, so the image drawn at +2
                // leaves a 2-pixel border on each side.
                g.fillRect(offsetX, offsetY, image.getWidth() + 4, image.getHeight() + 4);
                g.drawImage(image, offsetX + 2, offsetY + 2, Graphics.LEFT | Graphics.TOP);
            }
            else {

                g.drawImage(image, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void paintBordered(Graphics g) {
        paint(g);
    }
}
