/*
 * Builds and caches the small images the interface draws: a few are cut from bundled PNG
 * resources, and most are drawn at run time with Graphics calls and ColorTheme colors. getImage is
 * the lazy entry point. A null slot in the shared images array triggers a loader, which often
 * fills a whole group of related slots at once, and preloadImages fills several groups ahead of
 * time. Drawn icons share a key-color pattern: the canvas is flooded with one color, that pixel is
 * read back, the shape is drawn, and replaceColor turns every remaining key pixel transparent.
 * scaleImage and fitImage resize arbitrary images, and loadWeatherIcon loads a named resource with
 * a fallback.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil {
    /**
     * Read only when the pointer icon is built, which makes an image 2 * iconSize wide and
     * iconSize tall. Changing it has no effect until preloadImages rebuilds that slot.
     */
    public static int iconSize = 8;
    /**
     * Cache indexed by fixed slot numbers 0 to 37. Once filled, a slot returns the same Image
     * object to every caller. A null slot means the image was never built or its build failed.
     */
    public static Image[] images = new Image[38];

    /**
     * Used only by getImage's final branch, where slot n reads fileNames[n], so only indexes below
     * this array's length resolve there.
     */
    private static final String[] fileNames = {
        "darkLight.png", "profile.png", "splash.png", "start.png", "error.png",
        "chat.png", "alert.png"
    };

    /**
     * Dropping slot 0 makes the next getImage(0) read darkLight.png again instead of returning the
     * cached image.
     */
    private static void clearFirstSlot() {
        images[0] = null;
    }

    /**
     * Returns the cached image for a slot and builds it on first use. Slots in a group share one
     * loader, so asking for slot 25 also fills 12 to 15 and 26 to 28. Slots 26 to 28 and 32 have
     * no branch of their own; they hold an image only after loadBadgeIcons or preloadImages has
     * run. Any exception, such as a missing resource or an index outside either array, returns
     * null and leaves the slot null, so a later call tries again.
     */
    public static Image getImage(int index) {
        try {
            if (images[index] == null) {
                if (index >= 12 && index <= 15) {
                    loadBadgeIcons();
                } else if (index == 25) {
                    loadBadgeIcons();
                } else if (index == 36 || index == 35 || index == 37) {
                    loadCheckIcons();
                } else if (index == 34 || index == 33) {
                    loadTriangleIcons();
                } else if (index == 10) {
                    loadPanelIcon();
                } else if ((index >= 16 && index <= 19) || index == 20) {
                    loadMapTiles();
                } else if (index >= 21 && index <= 23) {
                    loadMarkerIcons();
                } else if (index == 24) {
                    loadSeparatorIcon();
                } else if (index == 9) {
                    loadGridIcon();
                } else if (index == 29) {
                    loadPhoneIcon();
                } else if (index == 30) {
                    loadFolderIcon();
                } else if (index == 31) {
                    loadFolderNoteIcon();
                } else if (index == 2 || index == 3) {
                    // The splash image holds two parts: a 32px wide strip on the left and the rest
                    Image sourceImage = Image.createImage("/resources/splash.png");
                    // Both halves are stored whichever of 2 or 3 was requested, so the resource is
                    // decoded once for the pair. If the image is 32 px wide or narrower, one of
                    // these createImage calls throws and getImage returns null.
                    images[3] = Image.createImage(sourceImage, 0, 0, 32, sourceImage.getHeight(), Sprite.TRANS_NONE);
                    images[2] = Image.createImage(sourceImage, 32, 0, sourceImage.getWidth() - 32, sourceImage.getHeight(), Sprite.TRANS_NONE);
                } else if (index == 8) {
                    // Slot 8 holds the whole splash image, decoded separately from the halves in
                    // slots 2 and 3.
                    images[index] = Image.createImage("/resources/splash.png");
                } else {
                    images[index] = Image.createImage("/resources/" + fileNames[index]);
                }
            }
            return images[index];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception DrawUtil throws reaches getImage's catch and leaves slot 10 null.
     */
    private static void loadPanelIcon() throws Exception {
        images[10] = DrawUtil.createButtonIcons();
    }

    private static void loadGridIcon() throws Exception {
        images[9] = createGridIcon();
    }

    private static void loadPhoneIcon() throws Exception {
        images[29] = createPhoneIcon(16, 16);
    }

    private static void loadFolderIcon() throws Exception {
        images[30] = createFolderIcon(16, 16);
    }

    private static void loadFolderNoteIcon() throws Exception {
        images[31] = createFolderNoteIcon(16, 16);
    }

    /**
     * Fills eight slots in one pass. Seven come from createCircleIcon at 15 x 13, each passing its
     * own slot number as the last argument, and slot 25 comes from createSignalIcon. An exception
     * partway through leaves the earlier slots filled. Colors are read from ColorTheme at this
     * moment, so these images keep the theme they were built with.
     */
    private static void loadBadgeIcons() throws Exception {
        images[12] = createCircleIcon(15, 13, 12);
        images[28] = createCircleIcon(15, 13, 28);
        images[13] = createCircleIcon(15, 13, 13);
        images[14] = createCircleIcon(15, 13, 14);
        images[15] = createCircleIcon(15, 13, 15);
        images[26] = createCircleIcon(15, 13, 26);
        images[27] = createCircleIcon(15, 13, 27);
        images[25] = createSignalIcon(0, 0);
    }

    /**
     * A request for any of slots 35 to 37 builds all three.
     */
    private static void loadCheckIcons() throws Exception {
        images[36] = createCrossIcon();
        images[35] = createDotIcon();
        images[37] = createBubbleIcon();
    }

    /**
     * Slot 34 gets the variant with pointingUp true and slot 33 the other; both are 12 px square.
     */
    private static void loadTriangleIcons() throws Exception {
        images[34] = createTriangleIcon(12, true);
        images[33] = createTriangleIcon(12, false);
    }

    private static void loadSeparatorIcon() throws Exception {
        // The line is one pixel tall and 10 px narrower than the screen. A screenWidth of 10 or
        // less gives a non-positive width, so createImage throws.
        images[24] = createBlankIcon(Fonts.screenWidth - 10, 1);
    }

    private static void loadArrowIcon() throws Exception {
        // Only preloadImages calls this, so slot 32 is built there and nowhere else.
        images[32] = createPointerIcon(iconSize);
    }

    private static void loadMarkerIcons() throws Exception {
        // All three are 16 x 16 images built with red as the key color.
        images[21] = createPinIcon();
        images[22] = createLockIcon();
        images[23] = createFlagIcon();
    }

    private static void loadMapTiles() throws Exception {
        // The five tiles sit side by side in the top row of mapImg.png at x = 0, 16, 32, 48 and
        // 64, so the resource must be at least 80 x 16. A smaller one makes a later createImage
        // throw after the earlier tiles are already stored.
        Image sourceImage = Image.createImage("/resources/mapImg.png");
        images[16] = Image.createImage(sourceImage, 0, 0, 16, 16, Sprite.TRANS_NONE);
        images[17] = Image.createImage(sourceImage, 16, 0, 16, 16, Sprite.TRANS_NONE);
        images[18] = Image.createImage(sourceImage, 32, 0, 16, 16, Sprite.TRANS_NONE);
        images[19] = Image.createImage(sourceImage, 48, 0, 16, 16, Sprite.TRANS_NONE);
        images[20] = Image.createImage(sourceImage, 64, 0, 16, 16, Sprite.TRANS_NONE);
    }

    /**
     * The top-left pixel is read back after the flood so that replaceColor compares against the
     * value the device actually stored, which on displays with fewer colors can differ from the
     * requested one. Every pixel still equal to it after drawing becomes transparent.
     */
    private static Image createDotIcon() {
        int transparentColor;
        Image dotImage = Image.createImage(14, 14);
        Graphics g = dotImage.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 14, 14);
        int[] color = new int[1];
        dotImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        transparentColor = color[0];
        DrawUtil.fillCircle(g, 7, 7, 6, 0xe7ff1d);
        g.setColor(0xff0700);
        // The rounded rectangle is drawn after the circle, so it sits on top where the two
        // overlap.
        g.fillRoundRect(6, 6, 7, 7, 7, 7);
        g.setColor(0xdddddd);
        g.drawLine(8, 9, 10, 9);
        return replaceColor(dotImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * Uses the same key-color steps as createDotIcon. The two black lines meet at (9, 9), one
     * running up to (9, 7) and one running right to (11, 9).
     */
    private static Image createCrossIcon() {
        byte size = 14;
        Image crossImage = Image.createImage(size, size);
        Graphics g = crossImage.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, size, size);
        int[] color = new int[1];
        crossImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        DrawUtil.fillCircle(g, 7, 7, 6, 0xe7ff1d);
        g.setColor(0xdddddd);
        g.fillRoundRect(5, 5, 7, 7, 7, 7);
        g.setColor(0x000000);
        g.drawLine(9, 9, 9, 7);
        g.drawLine(9, 9, 11, 9);
        return replaceColor(crossImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * Builds the shape by masking instead of with a key color. The bubble is drawn in pure blue on
     * one fresh image and the gradient on a second image of the same size. Pixel i of the gradient
     * survives only where pixel i of the mask is blue.
     */
    private static Image createBubbleIcon() {
        byte size = 14;
        Image bubbleMask = Image.createImage(size, size);
        Graphics g = bubbleMask.getGraphics();
        g.setColor(0x0000ff);
        g.fillRoundRect(0, 0, size, 10, size, 10);
        // The tail triangle reaches y = 14, below the 10 px tall rounded body, so the shape covers
        // the full height.
        g.fillTriangle(2, 14, 5, 7, 10, 7);

        Image bubbleImage = Image.createImage(size, size);
        DrawUtil.fillGradient(bubbleImage.getGraphics(), 0, 0, size, size, 
            0xe8f9fd, 0x215f74, 0x215f74);

        int[] maskPixels = new int[size * size];
        int[] colorPixels = new int[size * size];
        
        bubbleMask.getRGB(maskPixels, 0, size, 0, 0, size, size);
        bubbleImage.getRGB(colorPixels, 0, size, 0, 0, size, size);
        
        // Clearing the alpha byte makes the replacement pixels fully transparent once
        // createRGBImage processes alpha; the RGB bytes still carry the panel color.
        int bgColor = ColorTheme.panelColor & 0x00ffffff;
        
        // Pixels outside the blue bubble shape take the background color
        for (int i = 0; i < maskPixels.length; i++) {
            // Only the RGB bytes are compared, so the alpha that getRGB reports for the mask does
            // not matter.
            if ((maskPixels[i] & 0x00ffffff) != 0x0000ff) {
                colorPixels[i] = bgColor;
            }
        }
        
        return Image.createRGBImage(colorPixels, size, size, true);
    }

    /**
     * The drawing is delegated to DrawUtil.drawStatusIcon, centered at (imgWidth / 2, imgHeight /
     * 2), which is (7, 6) for the 15 x 13 size used. The untouched background is then made
     * transparent.
     */
    private static Image createCircleIcon(int imgWidth, int imgHeight, int circleSize) {
        Image circleImage = Image.createImage(imgWidth, imgHeight);
        Graphics g = circleImage.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, imgWidth, imgHeight);
        int[] color = new int[1];
        circleImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        DrawUtil.drawStatusIcon(g, imgWidth / 2, imgHeight / 2, circleSize);
        return replaceColor(circleImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * Draws a gradient square, then redraws a 2 px border and two wedges in the key color, and
     * outlines what is left in selectionColor. replaceColor then removes every key pixel, leaving
     * a triangle on a transparent background.
     */
    private static Image createTriangleIcon(int size, boolean pointingUp) {
        Image arrowImage = Image.createImage(size, size);
        Graphics g = arrowImage.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, size, size);
        
        int[] color = new int[1];
        arrowImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        
        DrawUtil.fillGradient(g, 0, 0, size, size, 
            ColorTheme.buttonTextColor, ColorTheme.inputColor, ColorTheme.hintColor);
        
        // Switching back to the key color here means the border and the wedges below are erased by
        // replaceColor rather than painted.
        g.setColor(0xffffff);
        g.fillRect(0, 0, size, 2);
        g.fillRect(0, 0, 2, size);
        g.fillRect(0, size - 2, size, 2);
        g.fillRect(size - 2, 0, 2, size);
        
        int arrowSize = size - 2;
        // With size 12, arrowSize is 10 and (arrowSize - 1) / 2 is 4. The true branch keeps a
        // triangle with its vertical side at x = 0 and its tip at (10, 4), shifted 1 px right. The
        // false branch keeps one with its top side at y = 0 and its tip at (5, 10), shifted 1 px
        // down.
        if (pointingUp) {
            g.translate(1, 0);
            g.fillTriangle(0, 0, arrowSize, 0, arrowSize, (arrowSize - 1) / 2);
            g.fillTriangle(0, arrowSize, arrowSize, arrowSize, 
                arrowSize, (arrowSize - 1) / 2);
            
            // The outline is drawn after the wedges, so it lies on the cut edges instead of being
            // erased with them.
            g.setColor(ColorTheme.selectionColor);
            g.drawLine(0, 0, arrowSize, (arrowSize - 1) / 2);
            g.drawLine(0, arrowSize, arrowSize, (arrowSize - 1) / 2);
            g.drawLine(0, 0, 0, arrowSize);
        } else {
            g.translate(0, 1);
            g.fillTriangle(0, 0, 0, arrowSize, arrowSize / 2, arrowSize);
            g.fillTriangle(arrowSize, 0, arrowSize, arrowSize, 
                arrowSize / 2, arrowSize);
            
            g.setColor(ColorTheme.selectionColor);
            g.drawLine(0, 0, arrowSize / 2, arrowSize);
            g.drawLine(arrowSize / 2, arrowSize, arrowSize, 0);
            g.drawLine(0, 0, arrowSize, 0);
        }
        
        return replaceColor(arrowImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * No key color is used: the whole rectangle is one opaque cardTextColor fill.
     */
    private static Image createBlankIcon(int width, int height) {
        Image blankImage = Image.createImage(width, height);
        Graphics g = blankImage.getGraphics();
        g.setColor(ColorTheme.cardTextColor);
        g.fillRect(0, 0, width, height);
        return blankImage;
    }

    /**
     * Draws two filled triangles in primaryColor over backgroundColor, edges them with an even
     * blend of the two, and then blends the upper rows with white. The result is created with
     * processAlpha false, so every pixel is opaque.
     */
    private static Image createPointerIcon(int size) {
        int arrowLength = size;
        Image arrowImage = Image.createImage(arrowLength * 2, arrowLength);
        Graphics g = arrowImage.getGraphics();
        g.setColor(ColorTheme.backgroundColor);
        g.fillRect(0, 0, arrowLength * 2, arrowLength);
        g.setColor(ColorTheme.primaryColor);
        g.fillTriangle(1, arrowLength - 1, arrowLength, 0, arrowLength, arrowLength - 1);
        g.fillTriangle(arrowLength * 2 - 1, 0, arrowLength, 0, arrowLength, arrowLength - 1);
        g.setColor(ColorTheme.blend(ColorTheme.backgroundColor, ColorTheme.primaryColor, 1, 1));
        g.drawLine(1, arrowLength - 1, arrowLength, 0);
        g.drawLine(arrowLength, arrowLength - 1, arrowLength * 2 - 1, 0);
        int[] pixels = new int[arrowLength * arrowLength * 2];
        int alpha = 0;
        arrowImage.getRGB(pixels, 0, arrowLength * 2, 0, 0, arrowLength * 2, arrowLength);
        // Fade the top third of the rows towards white
        for (int row = 0; row < (arrowLength * 2) / 3; row++) {
            // Only rows below (2 * size) / 3 are touched, which is two thirds of the height: for
            // size 8, rows 0 to 4 of 8. The first weight passed to ColorTheme.blend rises with the
            // row (16, 60, 105, 150 and 195 for those rows), and the second weight is 256 minus
            // it.
            alpha = 16 + (3 * row * 239) / (arrowLength * 2);
            for (int col = 0; col < arrowLength * 2; col++) {
                // Pixels are stored row after row with a stride of 2 * size, matching the
                // scanlength passed to getRGB.
                pixels[row * (arrowLength * 2) + col] = ColorTheme.blend(
                    pixels[row * (arrowLength * 2) + col], 0xffffff, alpha, 256 - alpha);
            }
        }
        return Image.createRGBImage(pixels, arrowLength * 2, arrowLength, false);
    }

    // Nearest-neighbour scaling
    public static final synchronized Image scaleImage(Image sourceImage, int targetWidth, int targetHeight) {
        // The method is synchronized on the ImageUtil class, so concurrent calls run one after
        // another. The result is always a new mutable image of the target size.
        Image scaledImage = Image.createImage(targetWidth, targetHeight);
        Graphics g = scaledImage.getGraphics();
        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();
        
        // The first branch requires the target to be larger in both dimensions. A target that is
        // larger in only one dimension, or equal, goes through the per-pixel clip branch.
        if (targetWidth > sourceImage.getWidth() && targetHeight > sourceImage.getHeight()) {
            // Anchor 20 is TOP | LEFT. The source is copied into the corner of the target, which
            // then serves as its own source for copyArea.
            g.drawImage(sourceImage, 0, 0, 20);
            // Walking backwards from the bottom-right pixel is what makes the in-place copy work.
            // The source pixel for (tx, ty) always lies at or above and to the left of it, so it
            // has not been overwritten yet. Example: for a 2 x 2 source scaled into 4 x 4, pixel
            // (3, 3) reads from (1, 1), and (2, 1) reads from (1, 0).
            int targetY = targetHeight - 1;
            while (targetY >= 0) {
                int sourceY = (sourceHeight * targetY) / targetHeight;
                int targetX = targetWidth - 1;
                while (targetX >= 0) {
                    int sourceX = (sourceWidth * targetX) / targetWidth;
                    g.copyArea(sourceX, sourceY, 1, 1, targetX, targetY, 20);
                    targetX--;
                }
                targetY--;
            }
        } else {
            int targetY = 0;
            while (targetY < targetHeight) {
                // The offset places source row targetY * sourceHeight / targetHeight on targetY.
                // Example: when scaling 100 px down to 50 px, target 10 needs source 20, so the
                // image is drawn at 10 - 20 = -10.
                int offsetY = targetY - (targetY * sourceImage.getHeight()) / targetHeight;
                int targetX = 0;
                while (targetX < targetWidth) {
                    int offsetX = targetX - (targetX * sourceImage.getWidth()) / targetWidth;
                    // The 1 x 1 clip lets only the wanted source pixel through, at the cost of one
                    // full drawImage per target pixel.
                    g.setClip(targetX, targetY, 1, 1);
                    g.drawImage(sourceImage, offsetX, offsetY, 20);
                    targetX++;
                }
                targetY++;
            }
            g.setClip(0, 0, targetWidth, targetHeight);
        }
        return scaledImage;
    }

    /**
     * Red is the key color. For 16 px, (w - 1) / 2 is 7, so the dot is centered at (7, 7). The
     * white lines form a vertical stroke at x = 7 from y = 5 to 11, a bar from x = 6 to 8 at y =
     * 11, and a bar from x = 4 to 10 at y = 4 with one-pixel ends down to y = 5. The y values are
     * computed from getWidth, so the formulas assume a square image.
     */
    public static final Image createPinIcon() {
        Image pinImage = Image.createImage(16, 16);
        Graphics g = pinImage.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, pinImage.getWidth(), pinImage.getHeight());
        int[] color = new int[1];
        pinImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];

        DrawUtil.fillDot(g, (pinImage.getWidth() - 1) / 2, (pinImage.getHeight() - 1) / 2, 
            (pinImage.getWidth() - 1) / 2, ColorTheme.rgb(54, 75, 126), ColorTheme.rgb(108, 175, 220));
        g.setColor(0xffffff);
        g.drawLine((pinImage.getWidth() - 1) / 2, 3 * (pinImage.getWidth() - 1) / 8, 
            (pinImage.getWidth() - 1) / 2, 13 * (pinImage.getWidth() - 1) / 16 - 1);
        g.drawLine((pinImage.getWidth() - 1) / 2 - 1, 13 * (pinImage.getWidth() - 1) / 16 - 1, 
            (pinImage.getWidth() - 1) / 2 + 1, 13 * (pinImage.getWidth() - 1) / 16 - 1);
        g.drawLine((pinImage.getWidth() - 1) / 4 + 1, 3 * (pinImage.getWidth() - 1) / 8 - 1, 
            3 * (pinImage.getWidth() - 1) / 4 - 1, 3 * (pinImage.getWidth() - 1) / 8 - 1);
        g.drawLine((pinImage.getWidth() - 1) / 4 + 1, 3 * (pinImage.getWidth() - 1) / 8 - 1, 
            (pinImage.getWidth() - 1) / 4 + 1, 3 * (pinImage.getWidth() - 1) / 8);
        g.drawLine(3 * (pinImage.getWidth() - 1) / 4 - 1, 3 * (pinImage.getWidth() - 1) / 8 - 1, 
            3 * (pinImage.getWidth() - 1) / 4 - 1, 3 * (pinImage.getWidth() - 1) / 8);
            
        return replaceColor(pinImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * For 16 px, (w - 1) / 4 is 3 and (w + 1) / 2 is 8. That gives an 8 x 8 white outline at (3,
     * 3), the lower half of a circle in the 4 x 4 box at (5, 5) (start 180, sweep 180), and single
     * pixels at (5, 5) and (9, 5).
     */
    public static final Image createLockIcon() {
        Image lockImage = Image.createImage(16, 16);
        Graphics g = lockImage.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, lockImage.getWidth(), lockImage.getHeight());
        
        int[] color = new int[1];
        lockImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        
        DrawUtil.fillDot(g, (lockImage.getWidth() - 1) / 2, (lockImage.getHeight() - 1) / 2, 
            (lockImage.getWidth() - 1) / 2, ColorTheme.rgb(44, 117, 89), ColorTheme.rgb(87, 215, 197));
        
        g.setColor(0xffffff);
        g.drawRect((lockImage.getWidth() - 1) / 4, (lockImage.getWidth() - 1) / 4, 
            (lockImage.getWidth() + 1) / 2, (lockImage.getWidth() + 1) / 2);
        g.drawArc((lockImage.getWidth() - 1) / 4 + 2, (lockImage.getWidth() - 1) / 4 + 2, 
            (lockImage.getWidth() + 1) / 2 - 4, (lockImage.getWidth() + 1) / 2 - 4, 180, 180);
        g.drawLine((lockImage.getWidth() - 1) / 4 + 2, (lockImage.getWidth() - 1) / 4 + 2, 
            (lockImage.getWidth() - 1) / 4 + 2, (lockImage.getWidth() - 1) / 4 + 2);
        g.drawLine((lockImage.getWidth() - 1) / 4 + 6, (lockImage.getWidth() - 1) / 4 + 2, 
            (lockImage.getWidth() - 1) / 4 + 6, (lockImage.getWidth() - 1) / 4 + 2);
            
        return replaceColor(lockImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * For 16 px, the greenColor triangle has corners (5, 4), (5, 10) and (11, 7), drawn over the
     * dot.
     */
    public static final Image createFlagIcon() {
        Image flagImage = Image.createImage(16, 16);
        Graphics g = flagImage.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, flagImage.getWidth(), flagImage.getHeight());
        
        int[] color = new int[1];
        flagImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        
        DrawUtil.fillDot(g, (flagImage.getWidth() - 1) / 2, (flagImage.getHeight() - 1) / 2, 
            (flagImage.getWidth() - 1) / 2, ColorTheme.rgb(179, 69, 7), ColorTheme.rgb(237, 139, 65));
        
        g.setColor(ColorTheme.greenColor);
        g.fillTriangle((flagImage.getWidth() - 1) / 4 + 2, (flagImage.getWidth() - 1) / 4 + 1, 
            (flagImage.getWidth() - 1) / 4 + 2, 3 * (flagImage.getWidth() - 1) / 4 - 1, 
            3 * (flagImage.getWidth() - 1) / 4, (flagImage.getWidth() - 1) / 2);
            
        return replaceColor(flagImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * x and y only offset the drawing; the sole caller passes 0, 0. Lines that reach x + 16 or y +
     * 13 extend past the 16 x 13 image and are clipped there.
     */
    private static Image createSignalIcon(int x, int y) {
        Image signalImage = Image.createImage(16, 13);
        Graphics g = signalImage.getGraphics();
        g.setColor(16777215);
        g.fillRect(0, 0, 16, 13);
        int[] color = new int[1];
        signalImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        g.setColor(ColorTheme.amberColor);
        g.fillRect(x, y + 2, 16, 11);
        g.fillRect(x + 2, y, 8, 2);
        g.setColor(ColorTheme.yellowColor);
        g.fillRect(x + 2, y + 2 + 2, 14, 9);
        g.setColor(ColorTheme.grayColor);
        g.fillRoundRect(x + 3, y + 2, 4, 4, 4, 4);
        g.drawLine(x + 5, y + 4, x + 5, y + 11);
        g.drawLine(x + 3, y + 9, x + 5, y + 7);
        g.drawLine(x + 7, y + 9, x + 6, y + 7);
        g.drawLine(x + 3, y + 13, x + 5, y + 11);
        g.drawLine(x + 7, y + 13, x + 6, y + 11);
        g.fillRoundRect(x + 8, y, 4, 4, 4, 4);
        g.drawLine(x + 10, y + 2, x + 10, y + 9);
        g.drawLine(x + 8, y + 6, x + 10, y + 4);
        g.drawLine(x + 12, y + 6, x + 10, y + 4);
        g.drawLine(x + 8, y + 11, x + 10, y + 9);
        g.drawLine(x + 12, y + 11, x + 10, y + 9);
        g.fillRoundRect(x + 13, y + 2, 4, 4, 4, 4);
        g.drawLine(x + 14, y + 4, x + 14, y + 11);
        g.drawLine(x + 11, y + 9, x + 13, y + 7);
        g.drawLine(x + 16, y + 9, x + 13, y + 7);
        g.drawLine(x + 11, y + 13, x + 13, y + 11);
        g.drawLine(x + 16, y + 13, x + 13, y + 11);
        return replaceColor(signalImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * The size comes from the plain font height h. The width is h rounded up to a multiple of 3,
     * and the height is two thirds of h rounded down, so h = 14 gives 15 x 9. The image is one
     * pixel larger in each direction because drawRect(0, 0, width, height) touches column width
     * and row height.
     */
    private static Image createGridIcon() {
        int width = (int) Math.ceil((double) Fonts.plainFont.getHeight() / 3) * 3;
        int height = (int) (Fonts.plainFont.getHeight() * 0.6666666666666666);
        
        Image gridImage = Image.createImage(width + 1, height + 1);
        Graphics g = gridImage.getGraphics();
        
        DrawUtil.fillRoundBox(g, 0, 0, width, height, width, 0xc8c8e6, 0xffffff);
        
        // For h = 14, the black lines run from the top corners to (8, 6) and from the bottom
        // corners to (5, 4) and (10, 4). The gray lines drawn first sit one pixel beside each of
        // them.
        g.setColor(0xa8a8aa);
        
        g.drawLine(0, 1, (int) Math.ceil((double) width / 2), 
            (int) Math.ceil(2 * (double) height / 3) + 1);
        g.drawLine(1, 0, (int) Math.ceil((double) width / 2) + 1, 
            (int) Math.ceil(2 * (double) height / 3));
        
        g.drawLine(width, 1, (int) Math.ceil((double) width / 2), 
            (int) Math.ceil(2 * (double) height / 3) + 1);
        g.drawLine(width - 1, 0, (int) Math.ceil((double) width / 2) - 1, 
            (int) Math.ceil(2 * (double) height / 3));
        
        g.drawLine(1, height, (int) Math.ceil((double) width / 3) + 1, 
            (int) Math.ceil(4 * (double) height / 9));
        g.drawLine(0, height - 1, (int) Math.ceil((double) width / 3) - 1, 
            (int) Math.ceil(4 * (double) height / 9));
        
        g.drawLine(width - 1, height, (int) Math.ceil(2 * (double) width / 3) - 1, 
            (int) Math.ceil(4 * (double) height / 9));
        g.drawLine(width, height - 1, (int) Math.ceil(2 * (double) width / 3) + 1, 
            (int) Math.ceil(4 * (double) height / 9));
        
        g.setColor(0x000000);
        g.drawRect(0, 0, width, height);
        
        g.drawLine(0, 0, (int) Math.ceil((double) width / 2), 
            (int) Math.ceil(2 * (double) height / 3));
        
        g.drawLine(width, 0, (int) Math.ceil((double) width / 2), 
            (int) Math.ceil(2 * (double) height / 3));
        
        g.drawLine(0, height, (int) Math.ceil((double) width / 3), 
            (int) Math.ceil(4 * (double) height / 9));
        
        g.drawLine(width, height, (int) Math.ceil(2 * (double) width / 3), 
            (int) Math.ceil(4 * (double) height / 9));
        
        return gridImage;
    }

    // Replaces every pixel of sourceColor (ignoring alpha) with targetColor
    public static final Image replaceColor(Image sourceImage, int sourceColor, int targetColor) {
        // The image is read into one array with scanlength equal to its width. Matched pixels get
        // the target RGB with alpha 0, and because createRGBImage processes alpha they become
        // fully transparent. Other pixels keep the alpha getRGB reported, which is opaque for the
        // mutable images the builders pass.
        int[] pixels = new int[sourceImage.getWidth() * sourceImage.getHeight()];
        sourceImage.getRGB(pixels, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());
        int sourceRGB = sourceColor & 0x00ffffff;
        int targetRGB = targetColor & 0x00ffffff;
        
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0x00ffffff) == sourceRGB) {
                pixels[i] = targetRGB;
            }
        }
        
        return Image.createRGBImage(pixels, sourceImage.getWidth(), sourceImage.getHeight(), true);
    }

    /**
     * Drawing is moved down 1 px and the height is reduced by 2, so for 16 x 16 the body spans 14
     * rows inside a 1 px margin.
     */
    private static Image createPhoneIcon(int width, int height) {
        Image phoneImage = Image.createImage(width, height);
        Graphics g = phoneImage.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, width, height);
        int[] color = new int[1];
        phoneImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];

        g.translate(0, 1);
        height -= 2;
        
        g.setColor(0xffffff);
        g.fillRect(width / 8, 0, 3 * width / 4, height);
        
        g.setColor(0x444444);
        g.drawRect(width / 8, 0, 3 * width / 4 - 1, height - 1);
        
        g.drawLine(width / 4, height / 4 + 1, 3 * width / 4 - 1, height / 4 + 1);
        g.drawLine(width / 4, height / 2, 3 * width / 4 - 1, height / 2);
        g.drawLine(width / 4, 3 * height / 4, 3 * width / 4 - 1, 3 * height / 4);
        
        // This triangle uses the key color, so the top-right corner turns transparent. The gray
        // triangle that follows shares its diagonal from (8, 0) to (14, 6).
        g.setColor(0xff0000);
        g.fillTriangle(width / 2, 0, 7 * width / 8, 3 * width / 8, 7 * width / 8, 0);
        
        g.setColor(0x888888);
        g.fillTriangle(width / 2, 0, 7 * width / 8, 3 * width / 8, width / 2, 3 * width / 8);
        
        return replaceColor(phoneImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * For 16 x 16, two yellow rounded rectangles overlap: the body, 12 px wide, starting at y = 5,
     * and a tab, 5 px wide, starting at y = 3. The darker outline lines lie at y = 6 and y = 11.
     */
    private static Image createFolderIcon(int width, int height) {
        Image folderImage = Image.createImage(width, height);
        Graphics g = folderImage.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, width, height);
        int[] color = new int[1];
        folderImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        
        g.setColor(0xffff00);
        g.fillRoundRect(2, 5 * height / 16, width - 4, height / 2, 4, 4);
        g.fillRoundRect(2, 3 * height / 16, width / 3, height / 4, 5, 5);
        
        g.setColor(0xffc800);
        g.drawLine(5, 5 * height / 16 + 1, width - 4, 5 * height / 16 + 1);
        g.drawLine(width - 4, 3 * height / 4 - 1, width - 4, 5 * height / 16 + 1);
        g.drawLine(width - 4, 3 * height / 4 - 1, 4, 3 * height / 4 - 1);
        g.drawLine(5, 5 * height / 16 + 1, 4, 3 * height / 4 - 1);
        
        return replaceColor(folderImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * Draws the same folder as createFolderIcon plus three black lines. At 16 x 16 they are a
     * horizontal line at y = 10 from x = 4 to 10, a vertical line at x = 4 from y = 5 to 9, and a
     * short horizontal line at y = 7 from x = 3 to 5.
     */
    private static Image createFolderNoteIcon(int width, int height) {
        Image folderNoteImage = Image.createImage(width, height);
        Graphics g = folderNoteImage.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, width, height);
        
        int[] color = new int[1];
        folderNoteImage.getRGB(color, 0, 1, 0, 0, 1, 1);
        int transparentColor = color[0];
        
        g.setColor(0xffff00);
        g.fillRoundRect(2, 5 * height / 16, width - 4, height / 2, 4, 4);
        g.fillRoundRect(2, 3 * height / 16, width / 3, height / 4, 5, 5);
        
        g.setColor(0xffc800);
        g.drawLine(5, 5 * height / 16 + 1, width - 4, 5 * height / 16 + 1);
        g.drawLine(width - 4, 3 * height / 4 - 1, width - 4, 5 * height / 16 + 1);
        g.drawLine(width - 4, 3 * height / 4 - 1, 4, 3 * height / 4 - 1);
        g.drawLine(5, 5 * height / 16 + 1, 4, 3 * height / 4 - 1);
        
        g.setColor(0x000000);
        g.drawLine(width / 4, 5 * height / 8, 3 * width / 4 - 2, 5 * height / 8);
        g.drawLine(width / 4, 3 * height / 8 - 1, width / 4, 5 * height / 8 - 1);
        g.drawLine(width / 4 - 1, 3 * height / 8 + 1, width / 4 + 1, 3 * height / 8 + 1);
        
        return replaceColor(folderNoteImage, transparentColor, ColorTheme.panelColor);
    }

    /**
     * Clears slot 0 and builds the badge, marker, separator and pointer groups up front. The steps
     * share one try, so an exception in one loader skips the loaders after it and is discarded.
     * Calling this again rebuilds those groups with the current ColorTheme and font values; slots
     * built elsewhere, such as 33 to 37, keep their earlier colors.
     */
    public static void preloadImages() {
        try {
            clearFirstSlot();
            loadBadgeIcons();
            loadMarkerIcons();
            loadSeparatorIcon();
            loadArrowIcon();
        } catch (Exception e) {
        }
    }
    
    // Scales the image down to fit within the bounds, keeping its aspect ratio
    public static Image fitImage(Image sourceImage, int maxWidth, int maxHeight) {
        // Images already within both bounds come back as the same object and are never enlarged.
        // Aspect ratios are compared as integer percentages: a 300 x 200 image gives 150 and
        // bounds of 120 x 120 give 100, so the width limits and the result is 120 x 80. A zero
        // source height or maxHeight throws ArithmeticException.
        Image resultImage = sourceImage;
        if (sourceImage.getWidth() > maxWidth || sourceImage.getHeight() > maxHeight) {
            // When the percentages match, the image is scaled to exactly the bounds, even if the
            // true ratios differ by less than one percent.
            if (100 * sourceImage.getWidth() / sourceImage.getHeight() == 100 * maxWidth / maxHeight) {
                resultImage = scaleImage(sourceImage, maxWidth, maxHeight);
            } else if (100 * sourceImage.getWidth() / sourceImage.getHeight() > 100 * maxWidth / maxHeight) {
                resultImage = scaleImage(sourceImage, maxWidth, maxWidth * sourceImage.getHeight() / sourceImage.getWidth());
            } else if (100 * sourceImage.getWidth() / sourceImage.getHeight() < 100 * maxWidth / maxHeight) {
                resultImage = scaleImage(sourceImage, maxHeight * sourceImage.getWidth() / sourceImage.getHeight(), maxHeight);
            }
        }
        return resultImage;
    }
    /**
     * Looks for the lower-cased name under /resources/weather/. A missing resource or a null name
     * falls back to leavewind.png, and if that also fails the result is null.
     */
    public static Image loadWeatherIcon(String iconName) {
        Image icon = null;
        try {
            icon = Image.createImage("/resources/weather/" + iconName.toLowerCase() + ".png");
        } catch (Exception e) {
            try {
                icon = Image.createImage("/resources/weather/leavewind.png");
            } catch (Exception e1) {
            }
        }
        return icon;
    }    
}
