/*
 * Shows one image at four zoom levels (100%, 150%, 200% and fitted to the screen) and lets keys
 * scroll it, with scroll bars. setImage stores the image, computes the fitted size and calls
 * updateZoom, which starts at 100% and picks the next level that free memory and the image size
 * allow. A fire key press moves to that level through applyZoom, which scales and caches the copy.
 * The images are static, so every instance shares them until releaseImages drops them. paintAt
 * clamps the scroll position through updateScrollBars and draws the visible part, or a wait
 * message while scaling is true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageZoomScreen extends Widget
{
    private MainCanvas canvas;

    /* image shown at the current zoom level */
    private static Image currentImage;

    /* original image and its scaled copies */
    private static Image originalImage, image150, image200, imageFull;

    /* labels of the zoom levels, indexed by zoom level */
    private static final String[] zoomLabels =
    {
        "100%", "150%", "200%", "Full Screen"
    };

    /* false while a key is being handled */
    private boolean handlingKey = true;

    /* image size scaled to fit the screen */
    private Bounds fitSize;

    /* zoom level, index for selecting image and label; -100 until chosen */
    private int zoomLevel = -100, pendingZoom = -100;

    /* zoom arrow shown: 0 none, 1 zoom in, 2 zoom out */
    private int arrowState = 0;

    /* scroll position and its limits, in fifths of the view */
    private int scrollX = 0, scrollY = 0, maxScrollX = 0, maxScrollY = 0;

    /* scroll bar thumb sizes */
    private int thumbWidth = 0, thumbHeight = 0;

    /* view size set together with the image */
    private int viewWidth = 0, viewHeight = 0;

    /* label of the current zoom level */
    private String statusText;

    /* true while a scaled image is being created */
    private boolean scaling = false;

    /**
     * Drops every cached image, including the one shown, and requests garbage collection so their
     * memory can be reclaimed; called on back and before a new image is stored.
     */
    private static void releaseImages()
    {
        currentImage = null;
        originalImage = null;
        image150 = null;
        image200 = null;
        imageFull = null;

        System.gc();
        System.gc();
    }
    
    /* mem needed for zoom level given image */
    private long estimateMemory(int zoomLevel)
    {
        // Returns the extra memory a level would need: zero for 100% or when that copy is already
        // cached, otherwise ImageViewer.imageTimestamp scaled by the area ratio of the copy to the
        // original.
        if(zoomLevel == 0)
        {
            return 0l;
        }
        if(zoomLevel == 1)
        {
            /* mem needed for intermediate image zoom 150% */
            if(image150 == null)
            {
                // 150% in each direction gives 1.5 × 1.5 = 9/4 of the area.
                return (9L * ImageViewer.imageTimestamp) / 4L;
            }
            return 0l;
        }
        else if(zoomLevel == 2)
        {
            /* mem needed for intermediate image zoom 200% */
            if(image200 == null)
            {
                // Doubling both sides gives four times the area.
                return 4L * ImageViewer.imageTimestamp;
            }
            return 0l;
        }
        else if(zoomLevel == 3)
        {
            /* mem needed for intermediate image fullscreen */
            if(imageFull == null)
            {
                // The ratio of fitted area to original area; fitSize holds the fitted width in
                // height and the fitted height in width, but only their product is used here.
                return ImageViewer.imageTimestamp * fitSize.width
                    * fitSize.height / (
                        originalImage.getWidth() * originalImage.getHeight()
                    );
            }
            return 0l;
        }
        // Unknown levels report a need that no free-memory check can pass.
        return Integer.MAX_VALUE;
    }

    /* select the next zoom level above the given one that is currently possible */
    private int chooseZoom(int zoomMin)
    {
        // Tries levels upward from zoomMin + 1 and falls through to the next when free memory is
        // not more than twice the estimate or the copy would be too large; after full screen it
        // wraps to 0. Before a level is set (-100) the answer is always 100%, which updateZoom
        // uses as the starting level.
        if(zoomLevel != -100)
        {
            // For 150% the copy must be at most twice the view: a 300-pixel-wide image on a
            // 240-pixel screen passes, since 3 × 300 = 900 ≤ 4 × 240 = 960.
            if(zoomMin == 0)
            {
                /* if we can resize now, resize the image from actual */
                if(
                    Runtime.getRuntime().freeMemory()
                        > 2l * estimateMemory(1) &&
                    /* and the scaled image is at most twice the screen size */
                    3 * originalImage.getWidth() <= 4 * Fonts.screenWidth &&
                    3 * originalImage.getHeight() <= 4 * (
                        Fonts.screenHeight - SubMenu.rowHeight
                    )
                ) return 1;
                /* else try the next level */
                else return chooseZoom(1);
            }
            else if(zoomMin == 1)
            {
                /* if we can resize now, resize the image from 150% */
                if(
                    Runtime.getRuntime().freeMemory()
                        > 2l * estimateMemory(2) &&
                    /* and the scaled image is at most twice the screen size */
                    originalImage.getWidth() <= Fonts.screenWidth &&
                    originalImage.getHeight() <= Fonts.screenHeight
                        - SubMenu.rowHeight

                ) return 2;
                /* else try the next level */
                else return chooseZoom(2);
            }
            else if(zoomMin == 2)
            {
                /* if we can resize now, resize the image from 200% */
                if(Runtime.getRuntime().freeMemory()
                    > 2l * estimateMemory(3))
                    return 3;
                else return 0;
            }
            else return 0;
        }
        else return 0;
    }

    // <editor-fold defaultstate="collapsed" desc=" create and apply new zoom ">
    private final void applyZoom()
    {
        // Points currentImage at the copy for zoomLevel, scaling it from the original on first use
        // and reusing the cached copy afterward; any other level shows the original.
        if(zoomLevel == 1)
        {
            if(image150 == null)
            {
                // scaling is set and the screen repainted synchronously first, so the wait message
                // is on screen before the blocking scale and key presses are ignored meanwhile.
                scaling = true;
                statusText = null;
                canvas.repaint();
                canvas.serviceRepaints();

                // Collecting before the allocation leaves the most free memory for the scaled
                // copy.
                System.gc();

                image150 = ImageUtil.scaleImage(
                    originalImage, (3 * originalImage.getWidth()) / 2,
                    (3 * originalImage.getHeight()) / 2
                );

                System.gc();

                scaling = false;
            }
            currentImage = image150;
        }
        else if(zoomLevel == 2)
        {
            if(image200 == null)
            {
                scaling = true;
                statusText = null;
                canvas.repaint();
                canvas.serviceRepaints();

                System.gc();

                image200 = ImageUtil.scaleImage(
                    originalImage, 2 * originalImage.getWidth(),
                    2 * originalImage.getHeight()
                );

                System.gc();

                scaling = false;
            }
            currentImage = image200;
        }
        else if(zoomLevel == 3)
        {
            if(imageFull == null)
            {
                scaling = true;
                statusText = null;
                canvas.repaint();
                canvas.serviceRepaints();

                System.gc();

                // fitSize.height carries the fitted width and fitSize.width the fitted height,
                // following the Bounds order noted in setImage.
                imageFull = ImageUtil.scaleImage(
                    originalImage, fitSize.height, fitSize.width
                );

                System.gc();

                scaling = false;
            }
            currentImage = imageFull;
        }
        else
        {
            currentImage = originalImage;
        }
    }

    /**
     * Switches to pendingZoom when it differs from the current level, resetting the scroll, then
     * precomputes the next level and the arrow telling whether the next fire press enlarges (1) or
     * shrinks (2) the image. synchronized keeps one thread's level, image and arrow updates from
     * interleaving with another's.
     */
    private final synchronized void updateZoom()
    {
        // Only the first call after setImage takes this branch.
        if(zoomLevel == -100)
        {
            /* get actual for initial zoom level */
            pendingZoom = chooseZoom(-100);
        }

        // When chooseZoom returned the current level, a fire press changes nothing.
        if(pendingZoom != zoomLevel)
        {
            scrollX = 0;
            scrollY = 0;
            zoomLevel = pendingZoom;
            applyZoom();

            // The next target is computed now so paint can show its arrow before the next press.
            pendingZoom = chooseZoom(zoomLevel);

            /* no arrow if no other zoom level is possible */
            if(pendingZoom == zoomLevel)
            {
                arrowState = 0;
            }

            /* zoom in if next possible zoom is 150% or 200% */
            else if(pendingZoom == 1 || pendingZoom == 2)
            {
                arrowState = 1;
            }
            else if(pendingZoom == 3)
            {
                // Full screen can be larger or smaller than the current level, so the fitted width
                // (fitSize.height) is compared with the width shown: a fitted width of 240 against
                // a 200-pixel original at 150% (300) gives the shrink arrow.
                switch(zoomLevel)
                {
                    case 0:
                    {
                        if(fitSize.height > originalImage.getWidth())
                        {
                            arrowState = 1;
                        }
                        else
                        {
                            arrowState = 2;
                        }
                        break;
                    }
                    case 1:
                    {
                        if(fitSize.height > (3 * originalImage.getWidth()) / 2)
                        {
                            arrowState = 1;
                        }
                        else
                        {
                            arrowState = 2;
                        }
                        break;
                    }
                    case 2:
                    {
                        if(fitSize.height > originalImage.getWidth() * 2)
                        {
                            arrowState = 1;
                        }
                        else
                        {
                            arrowState = 2;
                        }
                        break;
                    }
                    default:
                    {
                        arrowState = 1;
                    }
                }
            }
            /* next possible zoom is 100% */
            else if(pendingZoom == 0)
            {
                // Going back to 100% from full screen enlarges only when the original is wider
                // than the fitted width; from 150% or 200% it always shrinks.
                if(zoomLevel == 3)
                {
                    if(originalImage.getWidth() > fitSize.height)
                    {
                        arrowState = 1;
                    }
                    else
                    {
                        arrowState = 2;
                    }
                }
                else
                {
                    arrowState = 2;
                }
            }
            // zoomLevel is 0 to 3 here, matching the four labels.
            statusText = zoomLabels[zoomLevel];
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }
    // </editor-fold>

    public ImageZoomScreen(MainCanvas canvas)
    {
        this.canvas = canvas;
    }

    // <editor-fold defaultstate="collapsed" desc=" move or zoom ">
    public final void setIndex(int key)
    {
        try
        {
            // handlingKey blocks a second key while one is handled, and keys are ignored while a
            // copy is being scaled.
            if(handlingKey && !scaling)
            {
                handlingKey = false;

                /* back */
                if(key == -7)
                {
                    // Leaving the screen drops all images before returning to the viewer.
                    canvas.clearScreen();
                    releaseImages();
                    ImageViewer.goBack();
                }
                /* left */
                else if(key == -3)
                {
                    // Scroll steps are not bounded here; updateScrollBars clamps them to 0 through
                    // the maximum on the next paint.
                    scrollX--;
                }
                /* right */
                else if(key == -4)
                {
                    scrollX++;
                }
                /* up */
                else if(key == -1)
                {
                    scrollY--;
                }
                /* down */
                else if(key == -2)
                {
                    scrollY++;
                }
                /* fire */
                else if(key == -5)
                {
                    updateZoom();
                }

                canvas.repaint();
                canvas.serviceRepaints();

                handlingKey = true;
            }

            System.gc();
        }
        catch(Exception ex)
        {
            // Resets both flags so the screen accepts keys again after a failure during scaling or
            // handling.
            scaling = false;
            handlingKey = true;
            ImageViewer.showError("Error in key pressed.");
        }
    }
    // </editor-fold>

    public final void paintAt(Graphics g, int clipWidth, int clipHeight)
    {
        // While a copy is being scaled only the wait message is drawn.
        if(scaling)
        {
            DrawUtil.fillBand(
                g, clipWidth, clipHeight, 0, 0, ColorTheme.panelColor
            );
            g.setColor(ColorTheme.selectionColor);
            g.setFont(Fonts.defaultFont);
            g.drawString(
                "Please wait", clipWidth / 2, clipHeight / 2,
                Graphics.HCENTER | Graphics.TOP
            );
            g.setFont(Fonts.systemFont);
            g.drawString(
                "Scaling", clipWidth / 2,
                clipHeight / 2 + 2 * Fonts.defaultFont.getHeight(),
                Graphics.HCENTER | Graphics.TOP
            );
        }
        else
        {
            g.setClip(0, 0, clipWidth, clipHeight);
            DrawUtil.fillBand(
                g, clipWidth, clipHeight, 0, SubMenu.rowHeight,
                ColorTheme.panelColor
            );
            DrawUtil.drawTitleBar(
                g, clipWidth, clipHeight, SubMenu.rowHeight, null, "Back"
            );
            // The zoom label sits at the left, vertically centred in the bottom row of height
            // SubMenu.rowHeight; applyZoom sets it to null while scaling.
            if(statusText != null)
            {
                g.setFont(Fonts.menuFont);
                g.setColor(ColorTheme.highlightColor);
                g.drawString(
                    statusText, 2, clipHeight - (
                        SubMenu.rowHeight + g.getFont().getHeight()
                    ) / 2, Graphics.LEFT | Graphics.TOP
                );
            }
            // The arrow is centred in the bottom row; true draws the zoom-in form, false the
            // zoom-out form.
            if(arrowState == 1)
            {
                DrawUtil.drawCheckIcon(
                    g, (clipWidth - SubMenu.rowHeight) / 2,
                    clipHeight - SubMenu.rowHeight + 2, SubMenu.rowHeight - 2,
                    true
                );
            }
            else if(arrowState == 2)
            {
                DrawUtil.drawCheckIcon(
                    g, (clipWidth - SubMenu.rowHeight) / 2,
                    clipHeight - SubMenu.rowHeight + 2, SubMenu.rowHeight - 2,
                    false
                );
            }

            /* view area inside the border, minus room for scroll bars */
            int viewW = clipWidth - 4;
            int viewH = clipHeight - SubMenu.rowHeight - 4;

            // An image wider than the area needs a horizontal bar, which takes 2 pixels plus a
            // 1-pixel gap from the height; a taller image takes the same from the width.
            if(currentImage.getWidth() > clipWidth - 4)
            {
                viewH -= 2 + 1;
            }
            if(currentImage.getHeight() > clipHeight - SubMenu.rowHeight - 4)
            {
                viewW -= 2 + 1;
            }

            // Clamping happens before the scroll values are turned into offsets below.
            updateScrollBars(viewW, viewH);

            /* 2 pixel margin */
            int marginX = 2, marginY = 2;

            /* scroll left or right */
            marginX += Math.max(
                viewW - currentImage.getWidth(), -(scrollX * viewW / 5)
            );

            /* scroll up or down */
            marginY += Math.max(
                viewH - currentImage.getHeight(), -(scrollY * viewH / 5)
            );

            // Each scroll step shifts the image by a fifth of the view, and the max with viewW -
            // width keeps the right edge from passing the view's edge: with viewW 200, width 450
            // and scrollX 3, -(600/5) = -120 beats -250, so marginX is -118. An image that fits is
            // centred instead and gets no bar.
            if(currentImage.getWidth() <= viewW)
            {
                marginX = 2 + (viewW - currentImage.getWidth()) / 2;
            }
            else
            {
                // The bar runs along the bottom of the view; its extent is the smallest marginX,
                // reached at the far edge.
                drawHorizontalBar(
                    g, 2, clipHeight - SubMenu.rowHeight - 4, viewW, 2,
                    marginX, viewW + 2 - currentImage.getWidth()
                );
            }

            if(currentImage.getHeight() <= viewH)
            {
                marginY = 2 + (viewH - currentImage.getHeight()) / 2;
            }
            else
            {
                drawVerticalBar(
                    g, clipWidth - 4, 2, 2, viewH, marginY,
                    viewH + 2 - currentImage.getHeight()
                );
            }

            // Clipping to the view keeps a scrolled image off the bars and the bottom row.
            g.setClip(2, 2, viewW, viewH);
            g.drawImage(currentImage, marginX, marginY, Graphics.LEFT | Graphics.TOP);
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" start using new image ">
    public final void setImage(Image img)
    {
        // The previous images are dropped first so they are not held alongside the new one.
        releaseImages();

        originalImage = img;

        // Same area paintAt starts from, before room for scroll bars is taken.
        viewWidth = Fonts.screenWidth - 4;
        viewHeight = Fonts.screenHeight - SubMenu.rowHeight - 4;

        // Bounds takes left, top, height, width, so the fitted width is in height and the fitted
        // height in width.
        fitSize = DrawUtil.fitRect(
            viewWidth, viewHeight, originalImage.getWidth(),
            originalImage.getHeight()
        );
        // Resetting the level to -100 makes updateZoom treat the image as new and start at 100%.
        scaling = false;
        zoomLevel = -100;
        pendingZoom = -100;
        scrollX = 0;
        scrollY = 0;
        updateZoom();

        // The canvas is shown and this screen made the one it paints.
        ScreenManager.getInstance().show(null, canvas);

        canvas.screen = this;
        canvas.repaint();
        canvas.serviceRepaints();

        handlingKey = true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" scroll bars ">
    private void updateScrollBars(int viewW, int viewH)
    {
        // The maximum is the number of fifth-of-view steps needed to reach the far edge, rounded
        // up: width 450 in a 200-pixel view gives 1250 / 200 = 6 remainder 50, so 7. The thumb is
        // view² / image, 40000 / 450 = 88 here; zero limits mean no bar.
        maxScrollX = 0;
        maxScrollY = 0;
        thumbWidth = 0;
        thumbHeight = 0;

        if(currentImage.getWidth() > viewW)
        {
            maxScrollX = (5 * (currentImage.getWidth() - viewW)) / viewW;

            if((5 * (currentImage.getWidth() - viewW)) % viewW > 0)
            {
                maxScrollX++;
            }
            scrollX = Math.min(maxScrollX, Math.max(0, scrollX));

            thumbWidth = (viewW * viewW) / currentImage.getWidth();
        }
        if(currentImage.getHeight() > viewH)
        {
            maxScrollY = (5 * (currentImage.getHeight() - viewH)) / viewH;

            if((5 * (currentImage.getHeight() - viewH)) % viewH > 0)
            {
                maxScrollY++;
            }
            scrollY = Math.min(maxScrollY, Math.max(0, scrollY));

            thumbHeight = (viewH * viewH) / currentImage.getHeight();
        }
    }

    /**
     * viewW and viewH are the bar's own width and height. marginX - 2 runs from 0 down to extent -
     * 2, so the thumb travels from x to the far end: with the numbers above, -120 × 112 / -250 =
     * 53 pixels in.
     */
    private void drawHorizontalBar(
        Graphics g, int x, int y, int viewW, int viewH, int marginX, int extent
    )
    {
        g.setColor(0xE2EEFC);
        g.fillRect(x, y, viewW, viewH);
        g.setColor(0x0000BF);
        g.fillRect(
            x + ((marginX - 2) * (viewW - thumbWidth)) / (
                extent - 2
            ), y, thumbWidth, viewH
        );
    }

    /**
     * Same as the horizontal bar, along y with the thumb height.
     */
    private void drawVerticalBar(
        Graphics g, int x, int y, int viewW, int viewH, int marginY, int extent
    )
    {
        g.setColor(0xE2EEFC);
        g.fillRect(x, y, viewW, viewH);
        g.setColor(0x0000BF);
        g.fillRect(
            x, y + ((marginY - 2) * (viewH - thumbHeight)) / (
                extent - 2
            ), viewW, thumbHeight
        );
    }
    // </editor-fold>
}
