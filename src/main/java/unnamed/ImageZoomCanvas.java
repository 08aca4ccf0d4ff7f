/*
 * Shows one image full screen with four zoom levels, scrolling and a title bar, drawing onto a
 * shared MainCanvas. setImage stores the original, computes a fit-to-screen size and starts at
 * 100%. The fire key calls updateZoom, which uses pickZoom to choose the next level that fits free
 * memory and the screen, and applyZoom to scale and cache that copy in static fields. Arrow keys
 * move scroll counters in fifths of the view, which paintItem clamps through computeScrollLimits
 * before placing the image and bars. Back drops every cached image.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageZoomCanvas extends ListRenderer {
    private MainCanvas canvas;
    private Display display;
    /**
     * The image being drawn: the original or one of the cached scaled copies below. All five
     * images are static, so they are shared and released together by releaseImages.
     */
    private static Image scaledImage;
    private static Image originalImage;
    private static Image image150;
    private static Image image200;
    private static Image imageFullScreen;
    private static final String[] zoomLabels =
            { "100%", "150%", "200%", "Full Screen" };
    private boolean inputReady = true;
    /**
     * Full-screen size from ShapeDrawer.fitRect, with x as width and y as height; used as the
     * full-screen scaling target and in memory and arrow decisions.
     */
    private Point viewport;

    // Zoom states: -100 means initializing, or level 0-3
    private int currentZoom = -100;
    /**
     * The level the next fire press switches to, computed ahead so the indicator can show its
     * direction.
     */
    private int targetZoom = -100;
    /**
     * 0 hides the zoom indicator, 1 draws it filled for a larger next level, and 2 draws it
     * unfilled for a smaller one.
     */
    private int arrowState = 0;
    /**
     * Counts steps of one fifth of the visible area; keys change it freely and computeScrollLimits
     * clamps it to 0..maxScrollX.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private int maxScrollX = 0;
    private int maxScrollY = 0;
    /**
     * Scroll-bar thumb lengths, proportional to the visible share of the scaled image; 0 on an
     * axis that does not scroll.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * The screen area inside the 2-pixel margins and above the bottom bar.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private String zoomLabel;
    /**
     * True while a scaled copy is being built; blocks key input and makes paintItem draw only the
     * wait panel.
     */
    private boolean busy = false;

    /**
     * Drops the original too, so nothing can be drawn until setImage runs again.
     */
    private static void releaseImages() {
        scaledImage = null;
        originalImage = null;
        image150 = null;
        image200 = null;
        imageFullScreen = null;
        System.gc();
        System.gc();
    }

    /**
     * Estimates the extra memory a level needs as ScreenHelper.imageTime times the area ratio of
     * target to original, or 0 when the copy is cached or the level is 100%. With imageTime 1000,
     * 150% gives 2250 and 200% gives 4000. Full screen with a 200x150 viewport over a 100x75
     * original also gives 4000.
     */
    private long estimateMemory(int zoom) {
        if (zoom == 0) return 0;
        if (zoom == 1) {
            if (image150 == null)
                return (long) ScreenHelper.imageTime * 9 / 4; // 2.25x (150%)
            return 0;
        }
        if (zoom == 2) {
            if (image200 == null)
                return ScreenHelper.imageTime * 4L; // 4x (200%)
            return 0;
        }
        if (zoom == 3) {
            if (imageFullScreen == null)
                return ScreenHelper.imageTime * viewport.x * viewport.y
                        / (originalImage.getWidth()
                                * originalImage.getHeight()); // full screen
            return 0;
        }
        return Integer.MAX_VALUE; // unknown zoom level
    }

    /**
     * Returns the level after current. Each larger level needs free memory above twice its
     * estimate. 150% and 200% also need the scaled image at most twice the screen width and twice
     * the height above the bar; 3w <= 4*screenWidth means 1.5w <= 2*screenWidth. A failing level
     * passes on to the next by recursion. From 100%, with 150% failing memory, 200% too big, but
     * enough memory for full screen, the result is 3.
     */
    private int pickZoom(int current) {
        // The test is on the field, not the argument, so before the first level is applied every
        // call yields 100%.
        if (currentZoom == -100)
            return 0; // default to 100% if uninitialized

        // Pick the next larger level that fits in memory (with 2x headroom)
        // and does not get too large for the screen
        if (current == 0) {
            // 100% -> try 150%
            if (Runtime.getRuntime().freeMemory() > (2 * estimateMemory(1))
                    && 3 * originalImage.getWidth() <= 4
                            * StartupCanvas.screenWidth
                    && 3 * originalImage.getHeight() <= 4
                            * (StartupCanvas.screenHeight - PopupMenu.barHeight))
                return 1;
            return pickZoom(1);
        }
        if (current == 1) {
            // 150% -> try 200%
            if (Runtime.getRuntime().freeMemory() > (2 * estimateMemory(2))
                    && originalImage.getWidth() <= StartupCanvas.screenWidth && originalImage
                            .getHeight() <= StartupCanvas.screenHeight
                            - PopupMenu.barHeight)
                return 2;
            return pickZoom(2);
        }
        // Full screen needs only the memory test, since its size already fits the view; if that
        // fails, the cycle returns to 100%.
        if (current == 2) {
            // 200% -> try full screen
            if (Runtime.getRuntime().freeMemory() > 2
                    * estimateMemory(3))
                return 3;
            return 0;
        }
        // Full screen (3) -> back to 100%
        return 0;
    }

    /**
     * Points scaledImage at the copy for currentZoom, scaling and caching it on first use. While
     * scaling, busy is set and a repaint is forced so the wait panel shows. zoomLabel is cleared
     * here, and only updateZoom sets it again. Level 0 or any unknown level shows the original.
     */
    private final void applyZoom() {
        if (currentZoom == 1) {
            if (image150 == null) {
                busy = true;
                zoomLabel = null;
                canvas.repaint();
                canvas.serviceRepaints();
                System.gc();
                // 150% uses 3*w/2 in integer maths, so a 101-pixel width becomes 151.
                image150 = IconFactory.scaleImage(originalImage,
                        3 * originalImage.getWidth() / 2, 3 * originalImage.getHeight() / 2);
                System.gc();
                busy = false;
            }
            scaledImage = image150;
        } else if (currentZoom == 2) {
            if (image200 == null) {
                busy = true;
                zoomLabel = null;
                canvas.repaint();
                canvas.serviceRepaints();
                System.gc();
                image200 = IconFactory.scaleImage(originalImage,
                        originalImage.getWidth() * 2, originalImage.getHeight() * 2);
                System.gc();
                busy = false;
            }
            scaledImage = image200;
        } else if (currentZoom == 3) {
            if (imageFullScreen == null) {
                busy = true;
                zoomLabel = null;
                canvas.repaint();
                canvas.serviceRepaints();
                System.gc();
                imageFullScreen = IconFactory.scaleImage(originalImage, viewport.x, viewport.y);
                System.gc();
                busy = false;
            }
            scaledImage = imageFullScreen;
        } else {
            scaledImage = originalImage;
        }
    }

    /**
     * Moves to targetZoom, resetting scroll to the top-left, then precomputes the following target
     * and the indicator direction. When target equals current, a fire press does nothing. On the
     * first call after setImage, the target becomes 100%.
     */
    private final synchronized void updateZoom() {
        if (currentZoom == -100) targetZoom = pickZoom(-100);
        if (targetZoom == currentZoom) return;

        scrollX = 0;
        scrollY = 0;
        currentZoom = targetZoom;
        applyZoom();

        // Pre-pick next target and update zoom button display
        targetZoom = pickZoom(currentZoom);
        if (targetZoom == currentZoom) {
            arrowState = 0;
        } else {
            // pickZoom returns 1 and 2 only from lower levels, so they always mean zooming in.
            if (targetZoom == 1 || targetZoom == 2) {
                // Next level is a zoom in
                arrowState = 1;
            } else if (targetZoom == 3) {
                // For full screen, the direction depends on whether the viewport is wider than the
                // currently shown image: at 150% of a 100-pixel original, a 160-pixel viewport
                // points up and a 140-pixel one points down.
                switch (currentZoom) {
                case 0:
                    if (viewport.x > originalImage.getWidth())
                        arrowState = 1; // Full screen is bigger
                    else
                        arrowState = 2; // Full screen is smaller
                    break;
                case 1:
                    if (viewport.x > 3 * originalImage.getWidth() / 2)
                        arrowState = 1; // Full screen is bigger
                    else
                        arrowState = 2; // Full screen is smaller
                    break;
                case 2:
                    if (viewport.x > 2 * originalImage.getWidth())
                        arrowState = 1; // Full screen is bigger
                    else
                        arrowState = 2; // Full screen is smaller
                    break;
                default:
                    arrowState = 1;
                    break;
                }
            } else if (targetZoom == 0) {
                if (currentZoom == 3) {
                    if (originalImage.getWidth() > viewport.x)
                        arrowState = 1; // Original is bigger
                    else
                        arrowState = 2; // Original is smaller
                } else {
                    // Zooming out
                    arrowState = 2;
                }
            }
        }
        // The label is indexed by level 0..3 and is set only after any scaling has finished.
        zoomLabel = zoomLabels[currentZoom];
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public ImageZoomCanvas(MainCanvas rootCanvas, Display theDisplay) {
        canvas = rootCanvas;
        display = theDisplay;
    }

    /**
     * Key handler despite its name. It ignores keys while a previous key is still being handled or
     * while scaling runs. Arrow keys only change the counters; the repaint that follows clamps
     * them and redraws.
     */
    public final void setIndex(int keyCode) {
        try {
            if (inputReady && !busy) {
                inputReady = false;
                if (keyCode == -7) { // right soft key (Back)
                    // Back clears the canvas and frees all cached images before leaving, so the
                    // viewer needs a new image through setImage.
                    canvas.clearScreen();
                    ImageZoomCanvas.releaseImages();
                    ScreenHelper.returnToPrevious();
                } else if (keyCode == -3) // left
                    scrollX--;
                else if (keyCode == -4) // right
                    scrollX++;
                else if (keyCode == -1) // up
                    scrollY--;
                else if (keyCode == -2) // down
                    scrollY++;
                else if (keyCode == -5) // fire
                    updateZoom();
                canvas.repaint();
                canvas.serviceRepaints();
                inputReady = true;
            }
            System.gc();
        } catch (Exception e) {
            ScreenHelper.showError("Error in key pressed.");
        }
    }

    /**
     * Draws the wait panel while scaling. Otherwise it draws the title bar, zoom label, zoom
     * indicator, scroll bars and, last, the clipped image, all inside a 2-pixel margin above the
     * bottom bar.
     */
    public final void paintItem(Graphics g, int w, int h) {
        int scrollAreaWidth;
        int scrollAreaHeight;
        int scrollThreshould;
        int imgX;
        int imgY;

        if (busy) {
            ShapeDrawer.fillPanel(g, w, h, 0, 0, ColorThemes.hintColor,
                    ColorThemes.panelColor);
            g.setColor(ColorThemes.titleColor);
            g.setFont(StartupCanvas.boldLargeFont);
            g.drawString("Please wait", w / 2, h / 2, Graphics.TOP
                    | Graphics.HCENTER);
            g.setFont(StartupCanvas.defaultFont);
            g.drawString("Scaling", w / 2, h / 2 + 2
                    * StartupCanvas.boldLargeFont.getHeight(), Graphics.TOP
                    | Graphics.HCENTER);
            return;
        }

        g.setClip(0, 0, w, h);
        ShapeDrawer.fillPanel(g, w, h, 0, PopupMenu.barHeight,
                ColorThemes.hintColor, ColorThemes.panelColor);
        ShapeDrawer.drawTitleBar(g, w, h, PopupMenu.barHeight, null, "Back");

        // Draw zoom info
        if (zoomLabel != null) {
            g.setFont(StartupCanvas.boldSmallFont);
            g.setColor(ColorThemes.lightTextColor);
            g.drawString(zoomLabel, 2, h - (PopupMenu.barHeight + g.getFont()
                    .getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }

        // Draw zoom button
        if (arrowState == 1)
            ShapeDrawer.drawRadio(g, (w - PopupMenu.barHeight) / 2, h
                    - PopupMenu.barHeight + 2, PopupMenu.barHeight - 2, true);
        else if (arrowState == 2)
            ShapeDrawer.drawRadio(g, (w - PopupMenu.barHeight) / 2, h
                    - PopupMenu.barHeight + 2, PopupMenu.barHeight - 2, false);

        // Draw the image and scroll thumbs
        scrollAreaWidth = w - 4;
        // The area loses 3 pixels (a 2-pixel bar plus a gap) in height when the image is wider
        // than the full width, and in width when it is taller than the full height. Each test uses
        // the size before the other bar is taken off.
        scrollAreaHeight = h - PopupMenu.barHeight - 4;
        // Leave room for the scroll bars
        if (scaledImage.getWidth() > w - 4)
            scrollAreaHeight -= 2 + 1;
        if (scaledImage.getHeight() > h - PopupMenu.barHeight - 4)
            scrollAreaWidth -= 2 + 1;
        // Clamps scrollX and scrollY before they are used below.
        computeScrollLimits(scrollAreaWidth, scrollAreaHeight);
        // Each step shifts the image by a fifth of the area, but never past aligning its far edge
        // with the area's. With area 200 and image 500, scrollX 2 gives imgX 2-80 = -78, and the
        // clamp stops at 2-300 = -298.
        imgX = 2 + Math.max(scrollAreaWidth - scaledImage.getWidth(), -(scrollX
                * scrollAreaWidth / 5));
        imgY = 2 + Math.max(scrollAreaHeight - scaledImage.getHeight(), -(scrollY
                * scrollAreaHeight / 5));

        // An image that fits on an axis is centred there and gets no bar.
        if (scaledImage.getWidth() <= scrollAreaWidth)
            imgX = 2 + (scrollAreaWidth - scaledImage.getWidth()) / 2;
        else {
            // Horizontal scroll bar
            scrollThreshould = scrollAreaWidth + 2 - scaledImage.getWidth();
            // scrollThreshould is the lowest imgX, reached at the far end; the bar maps imgX from
            // 2 down to that value onto the thumb's range.
            drawHorizontalBar(g, 2, h - PopupMenu.barHeight - 4,
                    scrollAreaWidth, 2, imgX, scrollThreshould);
                        }
        if (scaledImage.getHeight() <= scrollAreaHeight)
            imgY = 2 + (scrollAreaHeight - scaledImage.getHeight()) / 2;
        else {
            // Vertical scroll bar
            scrollThreshould = scrollAreaHeight + 2 - scaledImage.getHeight();
            drawVerticalBar(g, w - 4, 2, 2, scrollAreaHeight, imgY,
                    scrollThreshould);
                        }
        g.setClip(2, 2, scrollAreaWidth, scrollAreaHeight);
        g.drawImage(scaledImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts a new viewing session: frees the caches of any earlier image, keeps img as the
     * original, and fits it into the view area for the full-screen size. Resetting both levels to
     * -100 lets updateZoom select 100% and precompute the next level. The canvas is then shown
     * with this as its screen, and input is enabled.
     */
    public final void setImage(Image img) {
        releaseImages();
        originalImage = img;
        viewWidth = StartupCanvas.screenWidth - 4;
        viewHeight = StartupCanvas.screenHeight - PopupMenu.barHeight - 4;
        viewport = ShapeDrawer.fitRect(viewWidth, viewHeight,
                originalImage.getWidth(), originalImage.getHeight());
        busy = false;
        // Pick 100% zoom by default
        currentZoom = -100;
        targetZoom = -100;
        scrollX = 0;
        scrollY = 0;
        updateZoom();
        display.setCurrent(canvas);
        canvas.screen = this;
        canvas.repaint();
        canvas.serviceRepaints();
        inputReady = true;
    }

    /**
     * For each axis where the scaled image exceeds the area, the max scroll is the number of
     * fifth-of-area steps that reveal the overflow, rounded up. An overflow of 300 over 200 gives
     * 1500/200 = 7 remainder 100, so 8. The position is clamped to 0..max, and the thumb gets
     * area*area/size, which is 80 for 200 over 500. Axes that fit get 0 for both.
     */
    private void computeScrollLimits(int w, int h) {
        maxScrollX = maxScrollY = 0;
        thumbWidth = thumbHeight = 0;
        if (scaledImage.getWidth() > w) {
            maxScrollX = 5 * (scaledImage.getWidth() - w) / w;
            if ((5 * (scaledImage.getWidth() - w)) % w > 0)
                maxScrollX++;
            scrollX = Math.min(maxScrollX, Math.max(0, scrollX));
            thumbWidth = w * w / scaledImage.getWidth();
        }
        if (scaledImage.getHeight() > h) {
            maxScrollY = 5 * (scaledImage.getHeight() - h) / h;
            if ((5 * (scaledImage.getHeight() - h)) % h > 0)
                maxScrollY++;
            scrollY = Math.min(maxScrollY, Math.max(0, scrollY));
            thumbHeight = h * h / scaledImage.getHeight();
        }
    }

    /**
     * Draws the track, then the thumb at (imgX-2)*(width-thumbWidth)/(scrollThreshould-2): 0 at
     * imgX 2, and width-thumbWidth at the far end. The divisor is non-zero because the bar is
     * drawn only for an image wider than the area. With width 200, thumb 80, imgX -78 and
     * threshold -298, the thumb sits at 32.
     */
    private void drawHorizontalBar(Graphics g, int x1, int y1, int width,
            int height, int imgX, int scrollThreshould) {
        int thumbX;
        g.setColor(0xe2eefc);
        g.fillRect(x1, y1, width, height);
        g.setColor(0x000000bf);
        thumbX = ((imgX - 2) * (width - thumbWidth))
                / (scrollThreshould - 2);
        g.fillRect(x1 + thumbX, y1, thumbWidth, height);
        return;
    }

    /**
     * The same mapping as drawHorizontalBar, along the vertical axis with imgY and thumbHeight.
     */
    private void drawVerticalBar(Graphics g, int x1, int y1, int width,
            int height, int imgY, int scrollThreshould) {
        g.setColor(0xe2eefc);
        g.fillRect(x1, y1, width, height);
        g.setColor(0x000000bf);
        int thumbY = ((imgY - 2) * (height - thumbHeight))
                / (scrollThreshould - 2);
        g.fillRect(x1, y1 + thumbY, width, thumbHeight);
        return;
    }
}
