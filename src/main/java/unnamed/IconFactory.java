/*
 * Builds and caches the small images the user interface draws, keeping them in a 33-slot static
 * array that getImage fills lazily and init partly fills up front. Images come from packaged PNG
 * resources, from strips cut into pieces, or from shapes drawn in code on mutable images. Many
 * drawn icons are first filled with a key color (white, black or red) and then passed through
 * stripColor, which makes that color transparent. Theme colors from ColorThemes and sizes from
 * StartupCanvas are read when a slot is built, so a cached icon keeps the values in force at that
 * moment. scaleImage and loadFile are standalone helpers that do not touch the cache.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconFactory {

    /**
     * Edge length in pixels for the gloss swatch: loadSwatch builds a bar twice this wide and this
     * tall, so the default gives a 16x8 image.
     */
    public static int iconSize = 8;

    /**
     * Cache indexed by the image numbers listed below; a slot stays null until its loader runs,
     * and getImage returns a filled slot without rebuilding it.
     */
    public static Image[] icons =  new Image[33];


    /**
     * Resource file names for indices 0 to 6; getImage falls back to this table for any index that
     * has no builder of its own, so an index past 6 without a builder throws inside getImage and
     * yields null.
     */
    private static final String[] iconNames = {
            "darkLight.png",
            "profile.png",
            "splash.png",
            "start.png",
            "error.png",
            "chat.png",
            "alert.png"
    };



    /*
     *
     * IMAGE INDICES
     *  0 = Dark Light
     *  1 = profile
     *  2 = splash, right of the first 32 columns
     *  3 = splash, first 32 columns
     *  4 = error
     *  5 = chat
     *  6 = alert
     *  9 = hatch
     * 10 = map_icon
     * 12-15, 26-28 = bullets
     * 16 = background tile 1
     * 17 = background tile 2
     * 18 = background tile 3
     * 19 = background tile 4
     * 20 = background tile 5
     * 21 = clock
     * 22 = status
     * 23 = warning
     * 24 = horizontal bar
     * 25 = Mail
     * 29 = doc
     * 30 = folder
     * 31 = folder open
     * 32 = swatch
     * 
     */
    private static void loadDarkLight() {
        // Cleared first so that a failed load leaves null in the slot rather than an earlier
        // image.
        icons[0]=null;
        try {
            Image temp = Image.createImage("/resources/darkLight.png");
            // Shifts the picture halfway (strength 50) toward the current panel color, and maps
            // its top-left background color exactly onto that panel color.
            icons[0] = tintImage(temp,ColorThemes.panelColor,50);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the cached image for an index, building it on first use; several loaders fill a
     * whole group of slots at once, so asking for any member of a group also caches the others.
     * Any exception, including an index outside 0 to 32, is caught and turned into a null result.
     */
    public static Image getImage(int iconIndex) {
        try {
            if (icons[iconIndex] == null) {
                // Slot 25 (mail) shares a loader with the bullets because loadBulletIcons fills
                // slot 25 too.
                if (iconIndex>=12 && iconIndex<=15 || iconIndex>=26 && iconIndex<=28) loadBulletIcons(); else
                if (iconIndex==25) loadBulletIcons(); else
                if (iconIndex==10) loadMapIcon(); else
                if (iconIndex>=16 && iconIndex<=19 || iconIndex==20 ) loadMapTiles(); else
                if (iconIndex>=21 && iconIndex<=23) loadNavIcons(); else
                if (iconIndex==24) loadBarIcon(); else
                if (iconIndex==9) loadHatchIcon(); else
                if (iconIndex==29) loadDocIcon(); else
                if (iconIndex==30) loadFolderIcon(); else
                if (iconIndex==31) loadFolderOpenIcon(); else
                if (iconIndex==2 || iconIndex==3) {
                   // The splash is split at column 32: a 100-pixel-wide splash gives slot 3 a
                   // 32-wide strip and slot 2 the 68 columns from x=32 onwards. If the splash is
                   // 32 pixels wide or less, the second cut has a width of zero or below and
                   // throws, leaving slot 3 filled and returning null.
                   Image temp = Image.createImage("/resources/splash.png");
                   icons[3] = Image.createImage(temp, 0, 0, 32, temp.getHeight(), 0);
                   icons[2] = Image.createImage(temp, 32, 0, temp.getWidth()-32, temp.getHeight(), 0);
                } else icons[iconIndex] = Image.createImage("/resources/" + iconNames[iconIndex]);
            }
            return icons[iconIndex];
        } catch (Exception e) {
            return null;
        }
    }



    private static void loadMapIcon() throws Exception {
        // Black (0) in the drawn map icon is made transparent.
        icons[10] = ShapeDrawer.createIcons();
        icons[10] = stripColor(icons[10],0);
    }

    private static void loadHatchIcon() throws Exception {
        icons[9] = buildHatchIcon();
    }

    private static void loadDocIcon() throws Exception {
        icons[29] = buildDocIcon(16,16);
    }
    private static void loadFolderIcon() throws Exception {
        icons[30] = buildFolderIcon(16,16);
    }
    private static void loadFolderOpenIcon() throws Exception {
        icons[31] = buildFolderOpenIcon(16,16);
    }

    /**
     * Draws each bullet on a 15x13 canvas, with the shape number equal to its slot index, then
     * makes the white background transparent; the mail icon goes into slot 25 the same way. An
     * exception stops the remaining slots from being filled.
     */
    private static void loadBulletIcons() throws Exception {
        icons[12] = drawBulletIcon(15,13,12);
        icons[12] = stripColor(icons[12],0xFFFFFF);
        icons[28] = drawBulletIcon(15,13,28);
        icons[28] = stripColor(icons[28],0xFFFFFF);
        icons[13] = drawBulletIcon(15,13,13);
        icons[13] = stripColor(icons[13],0xFFFFFF);
        icons[14] = drawBulletIcon(15,13,14);
        icons[14] = stripColor(icons[14],0xFFFFFF);
        icons[15] = drawBulletIcon(15,13,15);
        icons[15] = stripColor(icons[15],0xFFFFFF);
        icons[26] = drawBulletIcon(15,13,26);
        icons[26] = stripColor(icons[26],0xFFFFFF);
        icons[27] = drawBulletIcon(15,13,27);
        icons[27] = stripColor(icons[27],0xFFFFFF);
        icons[25] = buildMailIcon(0,0);
        icons[25] = stripColor(icons[25],0xFFFFFF);
    }

    private static void loadBarIcon() throws Exception {
        // One pixel tall and ten pixels narrower than the screen width; a screen width of 10 or
        // less makes createImage throw.
        icons[24] = createSolidImage(StartupCanvas.screenWidth-10,1);
    }
    private static void loadSwatch() throws Exception {
        icons[32] = createGlossBar(iconSize);
    }

    /**
     * Clock, status and warning icons are each drawn on a panel-colored square, and any pure white
     * is then made transparent. This includes the white strokes drawn on top of the round badge.
     */
    private static void loadNavIcons() throws Exception {
        icons[21] = buildClockIcon();
        icons[21] = stripColor(icons[21],0xFFFFFF);
        icons[22] = buildStatusIcon();
        icons[22] = stripColor(icons[22],0xFFFFFF);
        icons[23] = buildWarnIcon();
        icons[23] = stripColor(icons[23],0xFFFFFF);
    }

    /**
     * Cuts five 16x16 tiles from left to right out of one strip, so the strip must be at least 80
     * pixels wide and 16 tall. Tile n starts at x = 16*(n-16).
     */
    private static void loadMapTiles() throws Exception {
        Image temp = Image.createImage("/resources/mapImg.png");
        icons[16] = Image.createImage(temp, 0, 0, 16, 16, 0);
        icons[17] = Image.createImage(temp, 16, 0, 16, 16, 0);
        icons[18] = Image.createImage(temp, 32, 0, 16, 16, 0);
        icons[19] = Image.createImage(temp, 48, 0, 16, 16, 0);
        icons[20] = Image.createImage(temp, 64, 0, 16, 16, 0);
    }

    /**
     * setColor takes only the low 24 bits, so 0x0FFFFFFF paints opaque white; the callers then
     * strip white to leave just the shape.
     */
    private static Image drawBulletIcon(int w, int h, int shape) {
        Image temp = Image.createImage(w, h);
        Graphics g = temp.getGraphics();
        g.setColor(0x0FFFFFFF);
        g.fillRect(0,0,w,h);
        // The shape is centred with integer halves; for 15x13 the centre is (7,6).
        ShapeDrawer.drawIcon(g,w/2,h/2,shape);
        return temp;
    }


    /**
     * A flat block in the current tab text color, used as a divider bar.
     */
    private static Image createSolidImage(int w, int h) {
        Image temp = Image.createImage(w, h);
        Graphics g = temp.getGraphics();
        g.setColor(ColorThemes.tabText);
        g.fillRect(0, 0, w, h);
        return temp;
    }

    /**
     * Draws a width*2 by width bar: two mainColor triangles that together form a slanted band,
     * edged with a blend of the back and main colors. The pixels are then read out, the upper rows
     * are blended toward white, and the pixels are rebuilt as an opaque RGB image.
     */
    private static Image createGlossBar(int width) {
        Image temp = Image.createImage(width*2, width);
        Graphics g = temp.getGraphics();
        //draw back ground area
        g.setColor(ColorThemes.backColor);
        g.fillRect(0, 0, width*2, width);
        g.setColor(ColorThemes.mainColor);
        g.fillTriangle(1, width-1, width, 0, width, width-1);
        g.fillTriangle(width*2-1, 0, width, 0, width, width-1);
        g.setColor(ColorThemes.blendColor(ColorThemes.backColor,ColorThemes.mainColor,1,1));
        g.drawLine(1, width-1, width, 0);
        g.drawLine(width, width-1, width*2-1, 0);
        int[] glossImage = new int[width*width*2];
        temp.getRGB(glossImage,0,width*2,0,0,width*2,width);
        int glare;
        //blend white into the top two thirds, fading with each row
        for (int h=0;h<(width*2/3);h++) {
            // For width 8 the weight is 16 on row 0 and 16+3*4*239/16 = 195 on row 4, so the white
            // mix changes steadily down the rows.
            glare = 0x10+(3*h*239/(width*2));
            for (int x=0;x<width*2;x++){
                glossImage[h*(width*2)+x] = ColorThemes.blendColor(glossImage[h*(width*2)+x],0x00FFFFFF,glare,256-glare);
            }
        }
        // processAlpha is false, so the rebuilt image is fully opaque.
        Image result = Image.createRGBImage(glossImage,width*2,width, false);
        return result;
    }

    //scale an image to a required size
    public static final synchronized Image scaleImage(Image source, int targetWidth,
                                                      int targetHeight) {
        // Nearest-neighbour scaling onto a new mutable image. It is synchronized on the class, so
        // only one scale runs at a time.
        Image result = Image.createImage(targetWidth, targetHeight);
        Graphics graphics = result.getGraphics();
        int width = source.getWidth();
        int height = source.getHeight();
        int y = 0;
        // The enlarging path applies only when both target dimensions exceed the source; any other
        // mix uses the clipped per-pixel path below.
        if (targetWidth > source.getWidth()
                && targetHeight > source.getHeight()) {
            // The source is drawn at the top-left, and the result is then spread in place by
            // copying single pixels within the result image.
            graphics.drawImage(source, 0, 0, Graphics.LEFT |
                    Graphics.TOP);
            // Working backwards from the bottom-right is what makes the in-place copy work. Each
            // destination (j,i) reads from (j*width/targetWidth, i*height/targetHeight), which is
            // never past it in row order, so every read hits a pixel that has not yet been
            // overwritten. With a 2x2 source and a 4x4 target, (3,3) reads (1,1) and (0,0) reads
            // (0,0).
            for (int i = targetHeight - 1; i >= 0; i--) {
                y = ((i * height) / targetHeight);
                for (int j = targetWidth - 1; j >= 0; j--) {
                    int x = ((j * width) / targetWidth);
                    graphics.copyArea(x, y, 1, 1, j, i, Graphics.LEFT |
                            Graphics.TOP);
                }
            }
            return result;
        }
        // For each target pixel the clip is narrowed to that pixel, and the whole source is drawn
        // at an offset so that the chosen source pixel lands there.
        for (int dy = 0; dy < targetHeight; dy++) {
            y = dy - ((dy * source.getHeight()) / targetHeight);
            for (int dx = 0; dx < targetWidth; dx++) {
                graphics.setClip(dx, dy, 1, 1);
                // Example: a 10-wide source scaled to 5 gives x = 2 - 4 = -2 for dx=2, so source
                // column 4 shows in column 2.
                int x = dx - ((dx * source.getWidth()) / targetWidth);
                graphics.drawImage(source, x, y, Graphics.LEFT |
                        Graphics.TOP);
            }

        }
        // The clip is restored so the returned image's graphics context is not left clipped to the
        // last pixel.
        graphics.setClip(0, 0, targetWidth, targetHeight);
        return result;
    }


    /*
     *
     * CIRCULAR CLOCK ICON ==============================
     *
     *
     *
     */
    private static Image buildClockIcon() {
        // On the 16-pixel canvas, (w-1)/2 = 7 serves as both the centre and the radius of the
        // round badge.
        Image result = Image.createImage(16,16);
        Graphics g = result.getGraphics();
        g.setColor(ColorThemes.panelColor);
        g.fillRect(0,0,result.getWidth(),result.getHeight());
        ShapeDrawer.drawFooter(g,(result.getWidth()-1)/2,(result.getHeight()-1)/2,(result.getWidth()-1)/2,ColorThemes.rgb(54,75,126),ColorThemes.rgb(108,175,220));

        g.setColor(0xFFFFFF);
        // For width 16 the white vertical stroke runs at x=7 from y=5 to y=11; the next line adds
        // a foot from x=6 to x=8 at y=11.
        g.drawLine((result.getWidth()-1)/2, 3*(result.getWidth()-1)/8,(result.getWidth()-1)/2, 13*(result.getWidth()-1)/16-1);
        g.drawLine((result.getWidth()-1)/2-1, 13*(result.getWidth()-1)/16-1, (result.getWidth()-1)/2+1, 13*(result.getWidth()-1)/16-1);
        // The crossbar runs at y=4 from x=4 to x=10, with one-pixel drops at each end reaching
        // y=5.
        g.drawLine((result.getWidth()-1)/4+1, 3*(result.getWidth()-1)/8-1, 3*(result.getWidth()-1)/4-1, 3*(result.getWidth()-1)/8-1);
        g.drawLine((result.getWidth()-1)/4+1, 3*(result.getWidth()-1)/8-1,(result.getWidth()-1)/4+1, 3*(result.getWidth()-1)/8);
        g.drawLine(3*(result.getWidth()-1)/4-1, 3*(result.getWidth()-1)/8-1, 3*(result.getWidth()-1)/4-1, 3*(result.getWidth()-1)/8);

        return result;
    }


    /*
     *
     * STATUS ICON ==============================
     *
     *
     *
     */
    public static final Image buildStatusIcon() {
        // Same badge layout as the clock in a different color pair; the white figure is an 8x8
        // outline at (3,3), a lower half-arc in a 4x4 box at (5,5), and two single-pixel dots at
        // (5,5) and (9,5).
        Image result = Image.createImage(16,16);
        Graphics g = result.getGraphics();
        g.setColor(ColorThemes.panelColor);
        g.fillRect(0,0,result.getWidth(),result.getHeight());
        ShapeDrawer.drawFooter(g,(result.getWidth()-1)/2,(result.getHeight()-1)/2,(result.getWidth()-1)/2,ColorThemes.rgb(44,117,89),ColorThemes.rgb(87,215,197) );

        g.setColor(0xFFFFFF);

        g.drawRect((result.getWidth()-1)/4,(result.getWidth()-1)/4,(result.getWidth()+1)/2,(result.getWidth()+1)/2);
        // The arc starts at 180 degrees and sweeps 180 degrees, which draws the lower half of the
        // circle.
        g.drawArc((result.getWidth()-1)/4+2,(result.getWidth()-1)/4+2,(result.getWidth()+1)/2-4,(result.getWidth()+1)/2-4,180,180);
        g.drawLine((result.getWidth()-1)/4+2,(result.getWidth()-1)/4+2,(result.getWidth()-1)/4+2,(result.getWidth()-1)/4+2);
        g.drawLine((result.getWidth()-1)/4+6,(result.getWidth()-1)/4+2,(result.getWidth()-1)/4+6,(result.getWidth()-1)/4+2);

        return result;
    }

    /*
     *
     * TRIANGLE WARNING ICON ==============================
     *
     *
     *
     */
    private static Image buildWarnIcon() {
        // The triangle has corners (5,4), (5,10) and (11,7), so it points to the right, and it is
        // filled with lightGreenColor over the badge.
        Image result = Image.createImage(16,16);
        Graphics g = result.getGraphics();
        g.setColor(ColorThemes.panelColor);
        g.fillRect(0,0,result.getWidth(),result.getHeight());
        ShapeDrawer.drawFooter(g,(result.getWidth()-1)/2,(result.getHeight()-1)/2,(result.getWidth()-1)/2,ColorThemes.rgb(179,69,7),ColorThemes.rgb(237,139,65) );

        g.setColor(ColorThemes.lightGreenColor);
        g.fillTriangle((result.getWidth()-1)/4+2,(result.getWidth()-1)/4+1,(result.getWidth()-1)/4+2,3*(result.getWidth()-1)/4-1,3*(result.getWidth()-1)/4,(result.getWidth()-1)/2);

        return result;
    }

    /*
     *
     * MAIL ICON =====================================================
     *                                                                          =
     *                                                                          =
     *                                                                          =
     */

    //render a mail icon
    private static Image buildMailIcon(int x,int y) {
        // The 16x13 canvas is filled white, which loadBulletIcons then strips to transparent. The
        // x and y offsets shift every shape, and the only caller passes 0,0.
        Image result = Image.createImage(16,13);
        Graphics g = result.getGraphics();
        g.setColor(0x00FFFFFF);
        g.fillRect(0,0,16,13);
        g.setColor(ColorThemes.amberColor);
        //base
        g.fillRect(x,y+2,16,11);
        //handle
        g.fillRect(x+2,y,8,2);
        //door
        g.setColor(ColorThemes.yellowColor);
        g.fillRect(x+2,y+2+2,14,9);
        //first segment binding
        g.setColor(ColorThemes.bindingColor);
        // Each binding segment is a small round knob with a vertical stroke under it and two pairs
        // of diagonal strokes. Strokes that reach x=16 or y=13 fall outside the canvas and are
        // clipped.
        g.fillRoundRect(x+3,y+2,4,4,4,4);
        g.drawLine(x+5,y+4,x+5,y+11);
        g.drawLine(x+3,y+9,x+5,y+7);
        g.drawLine(x+7,y+9,x+6,y+7);
        g.drawLine(x+3,y+13,x+5,y+11);
        g.drawLine(x+7,y+13,x+6,y+11);
        //second segment binding
        g.fillRoundRect(x+8,y,4,4,4,4);
        g.drawLine(x+10,y+2,x+10,y+9);
        g.drawLine(x+8,y+6,x+10,y+4);
        g.drawLine(x+12,y+6,x+10,y+4);
        g.drawLine(x+8,y+11,x+10,y+9);
        g.drawLine(x+12,y+11,x+10,y+9);
        //third segment binding
        g.fillRoundRect(x+13,y+2,4,4,4,4);
        g.drawLine(x+14,y+4,x+14,y+11);
        g.drawLine(x+11,y+9,x+13,y+7);
        g.drawLine(x+16,y+9,x+13,y+7);
        g.drawLine(x+11,y+13,x+13,y+11);
        g.drawLine(x+16,y+13,x+13,y+11);
        return result;
    }

    /*
     *
     *
     * HATCH ICON =====================================================
     *                                                                          =
     *                                                                          =
     *                                                                          =
     */

    private static Image buildHatchIcon() {
        // Width is rounded up to a multiple of three: a bold font 14 pixels high gives
        // ceil(4.67)=5, so width 15, and height (int)(14*2/3) = 9.
        int width = (int) (Math.ceil(StartupCanvas.boldFont.getHeight() / 3d));
        width *= 3;
        int height = (int) (StartupCanvas.boldFont.getHeight() *(2d / 3d));
        // The extra pixel on each side lets drawRect(0,0,width,height) fit, because drawRect
        // covers width+1 by height+1 pixels.
        Image hatchIcon = Image.createImage(width + 1, height + 1);
        Graphics g = hatchIcon.getGraphics();

        ShapeDrawer.drawSplitGradient(g, 0, 0, width, height,
                width, 0xC8C8E6, 0xFFFFFF);

        // The grey strokes sit one pixel beside each black border line drawn further down. With
        // width 15 and height 9, the upper pair meets near (8,6) and the lower ones end near (5,4)
        // and (10,4).
        g.setColor(0xA8A8AA);
        g.drawLine(0, 1, ((int) Math.ceil(width / 2d)),
                ((int) Math.ceil(2d * height / 3d)) + 1);
        g.drawLine(1, 0, ((int) Math.ceil(width / 2d)) + 1,
                ((int) Math.ceil(2d * height / 3d)));
        g.drawLine(width, 1, ((int) Math.ceil(width / 2d)),
                ((int) Math.ceil(2d * height / 3d)) + 1);
        g.drawLine(width - 1, 0, ((int) Math.ceil(width / 2d)) - 1,
                ((int) Math.ceil(2d * height / 3d)));

        //render bottom hatches
        g.drawLine(1, height, ((int) Math.ceil(width / 3d)) + 1,
                ((int) Math.ceil(4d * height / 9d)));
        g.drawLine(0, height - 1, (((int) Math.ceil(width / 3d))) - 1,
                ((int) Math.ceil(4d * height / 9d)));
        g.drawLine(width - 1, height, (int)Math.ceil(2d*width/3d)-1,
                ((int) Math.ceil(4d * height / 9d)));
        g.drawLine(width, height - 1, ((int) Math.ceil(2d * width / 3d)) + 1,
                ((int) Math.ceil(4d * height / 9d)));

        //draw border
        g.setColor(0);
        // The black outline and the four corner diagonals are drawn last so they lie over the
        // gradient and the grey strokes.
        g.drawRect(0, 0, width, height);
        g.drawLine(0, 0, ((int) Math.ceil(width / 2d)),
                ((int) Math.ceil(2d * height / 3d)));
        g.drawLine(width, 0, ((int) Math.ceil(width / 2d)),
                ((int) Math.ceil(2d * height / 3d)));

        g.drawLine(0, height, ((int) Math.ceil(width / 3d)),
                ((int) Math.ceil(4d * height / 9d)));
        g.drawLine(width, height, ((int) Math.ceil(2d * width / 3d)),
                ((int) Math.ceil(4d * height / 9d)));

        return hatchIcon;
    }




    /**
     * Makes every pixel whose RGB equals the given color fully transparent, keeping its RGB bits
     * and clearing only the alpha byte. Other pixels keep the alpha read from the source. For
     * example, 0xFFFFFFFF with color 0xFFFFFF becomes 0x00FFFFFF.
     */
    private static Image stripColor(Image src,int color) {
        int[] data = new int[src.getWidth()*src.getHeight()];
        src.getRGB(data, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        for (int i=0;i<data.length;i++) { if ((data[i]&0x00FFFFFF)==(color&0x00FFFFFF)) data[i] = data[i]&0x00FFFFFF; }
        // processAlpha must be true, or the cleared alpha bytes would be ignored and the key color
        // would stay visible.
        return Image.createRGBImage(data, src.getWidth(), src.getHeight(), true);
    }

    /**
     * Copies the source onto an opaque mutable image and takes its top-left pixel as the reference
     * color. Pixels equal to the reference become exactly the target color. Every other pixel is
     * shifted by strength percent of the reference-to-target difference on each channel, clamped
     * to 0..255.
     */
    private static Image tintImage(Image source, int color, int strength) {
        //create clean output image
        Image coloredImage = Image.createImage(source.getWidth(),source.getHeight());
        Graphics g = coloredImage.getGraphics();
        g.drawImage(source, 0,0, Graphics.LEFT | Graphics.TOP);
        //define object to process ARGB data from image
        int[] data = new int[1];
        coloredImage.getRGB(data,0,1,0,0,1,1);
        //calculate difference in colors for tinting adjustment
        int c=data[0]&0x00FFFFFF;
        int co=color&0x00FFFFFF;
        // Example: reference black and target (100,100,100) at strength 50 give a shift of 50 per
        // channel, so a pixel (200,10,250) becomes (250,60,255) after clamping.
        int dr = ((co>>16) & 0xFF) - ((c>>16) & 0xFF);
        int dg = ((co>>8) & 0xFF) - ((c>>8) & 0xFF);
        int db = (co & 0xFF) - (c & 0xFF);
        int scalar_r = dr *strength/ 100;
        int scalar_g = dg *strength/ 100;
        int scalar_b = db *strength/ 100;
        for (int y=0;y<coloredImage.getHeight();y++) {
            for (int x=0;x<coloredImage.getWidth();x++) {
                // Each pixel is read just before it is overwritten, and only that pixel is
                // written, so the loop never reads a pixel it has already changed.
                coloredImage.getRGB(data, 0, 1, x, y, 1, 1);
                if ((data[0]&0x00FFFFFF)==c) g.setColor(co);
                else {
                    g.setColor(
                            Math.min(255,Math.max(((data[0] >> 16) & 0xFF) + scalar_r,0)),
                            Math.min(255,Math.max(((data[0] >> 8) & 0xFF) + scalar_g,0)),
                            Math.min(255,Math.max(((data[0]) & 0xFF) + scalar_b,0))
                    );
                }
                // A one-point line is used to plot a single pixel in the current color.
                g.drawLine(x,y,x,y);
            }
        }
        return coloredImage;

    }

    private static Image buildDocIcon(int width, int height) {
        Image icon = Image.createImage(width,height);
        Graphics graphics = icon.getGraphics();
        // Red is the key color; it fills the background and is stripped to transparent at the end.
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, width, height);
        // Everything below is shifted down one pixel, and the height is cut by two, so a 16-high
        // icon gets a 14-high page at x=2, 12 wide.
        graphics.translate(0, 1);
        height = height- 2;

        graphics.setColor(0xFFFFFF);
        graphics.fillRect((width / 8), 0, (3 * width / 4),
                (height));
        graphics.setColor(0x444444);
        graphics.drawRect((width / 8), 0, (3 * width / 4) - 1,
                height - 1);

        //draw the lines signifying it is a document
        graphics.drawLine(width / 4, (height / 4) + 1, (3 * width / 4) - 1,
                (height / 4) + 1);
        // For 16x16 the three text lines sit at y=4, 7 and 10 (before the shift) and run from x=4
        // to x=11.
        graphics.drawLine(width / 4, (height / 2), (3 * width / 4) - 1,
                (height / 2));
        graphics.drawLine(width / 4, (3 * height / 4), (3 * width / 4) - 1,
                (3 * height / 4));

        graphics.setColor(0xFF0000);
        // The red triangle with corners (8,0), (14,6) and (14,0) cuts the top-right corner, which
        // becomes transparent. The grey triangle that follows fills the other half of that square
        // as the folded flap. Both use width-based values for their y coordinates.
        graphics.fillTriangle((width / 2), 0, (7 * width / 8),
                (3 * width / 8), (7 * width / 8), 0);

        graphics.setColor(0x888888);
        graphics.fillTriangle((width / 2), 0, (7 * width / 8),
                (3 * width / 8), (width / 2), (3 * width / 8));
        return stripColor(icon, 0xFF0000);
    }

    private static Image buildFolderIcon(int width, int height) {

        Image icon = Image.createImage(width,height);
        Graphics graphics = icon.getGraphics();
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, width, height);
        //draw folder
        graphics.setColor(0xFFFF00);
        // For 16x16 the body is a rounded 12x8 box at (2,5), and the tab is 5x4 at (2,3); the
        // orange lines trace an inner outline from (5,6) to (12,6) to (12,11) to (4,11).
        graphics.fillRoundRect(2, (5 * height / 16), width - 4,
                (height / 2), 4, 4);
        graphics.fillRoundRect(2, (3 * height / 16), width / 3,
                height / 4, 5, 5);
        graphics.setColor(0xFFC800);
        graphics.drawLine(5, (5 * height / 16) + 1, width - 4,
                (5 * height / 16) + 1);
        graphics.drawLine(width-4, (3 * height / 4) - 1, width-4,
                (5 * height / 16) + 1);
        graphics.drawLine(width-4, (3 * height / 4) - 1,  4,
                (3 * height / 4) - 1);
        graphics.drawLine(5, (5 * height / 16) + 1,  4,
                (3 * height / 4) - 1);
        return stripColor(icon,0xFF0000);

    }

    private static Image buildFolderOpenIcon(int width, int height) {
        Image icon = Image.createImage(width,height);
        Graphics graphics = icon.getGraphics();
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, width, height);
        //draw open folder
        graphics.setColor(0xFFFF00);
        // The folder body is drawn the same way as in buildFolderIcon; the black strokes added
        // below make the open variant.
        graphics.fillRoundRect(2, (5 * height / 16), width - 4,
                (height / 2), 4, 4);
        graphics.fillRoundRect(2, (3 * height / 16), width / 3,
                height / 4, 5, 5);
        graphics.setColor(0xFFC800);
        graphics.drawLine(5, (5 * height / 16) + 1, width - 4,
                (5 * height / 16) + 1);
        graphics.drawLine(width-4, (3 * height / 4) - 1, width-4,
                (5 * height / 16) + 1);
        graphics.drawLine(width-4, (3 * height / 4) - 1,  4,
                (3 * height / 4) - 1);
        graphics.drawLine(5, (5 * height / 16) + 1,  4,
                (3 * height / 4) - 1);
        //draw open window
        graphics.setColor(0x00);
        // For 16x16 the black strokes are a base at y=10 from x=4 to x=10, a post at x=4 from y=5
        // to y=9, and a short crossbar from x=3 to x=5 at y=7.
        graphics.drawLine(width / 4, (5 * height / 8), (3 * width / 4) - 2,
                (5 * height / 8));
        graphics.drawLine(width / 4, (3 * height / 8) - 1, width / 4,
                (5 * height / 8) - 1);
        graphics.drawLine((width / 4) - 1, (3 * height / 8) + 1, (width / 4) + 1,
                (3 * height / 8) + 1);
        return stripColor(icon,0xFF0000);
    }


    //builds the commonly used icons up front
    public static void init() {
        // An exception from any loader skips the loaders after it. loadDarkLight catches its own
        // failures, and this is the only place that fills slot 32.
        try {
            loadDarkLight();
            loadBulletIcons();
            loadNavIcons();
            loadBarIcon();
            loadSwatch();
        } catch (Exception ignored) {}
    }

    /**
     * Reads a whole file through a FileConnection into a byte array sized by fileSize and decodes
     * it as an image. The stream and the connection are closed in finally blocks even when reading
     * or decoding fails.
     */
    public static final Image loadFile(String path) throws Exception {
        Image result = null;
        // Connector.open returns a generic Connection, so a path whose scheme does not yield a
        // FileConnection fails this cast.
        FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
        if(fc != null) {
            try {
            // A path that neither exists nor is a directory matches neither branch, so the method
            // returns null without throwing.
            if(fc.exists() && !fc.isDirectory()) {

                byte[] fileContents = new byte[(int) fc.fileSize()];
                DataInputStream ip = fc.openDataInputStream();
                try {
                    ip.readFully(fileContents);
                } finally {
                    ip.close();
                }
                // The image format is whatever Image.createImage can decode from the raw bytes;
                // undecodable data throws.
                result = Image.createImage(fileContents,0,fileContents.length);

            } else if (fc.isDirectory()) {
                // When the path is a directory, an exception is thrown and the connection is
                // closed.
                if (!fc.exists()) throw new Exception("File does not exist");
                else {
                    //fc is a folder
                    throw new Exception("Not file.Directory");
                }
            }
            } finally {
                fc.close();
            }
        }
        return result;
    }

}
