/*
 * Keeps a grid of 128-pixel map tiles two tiles larger than the screen in each direction, and
 * converts between longitude/latitude, world pixels at the current zoom level, and grid pixels.
 * originX/originY give the world tile index of grid cell [0][0], and the viewport rectangle moves
 * inside the grid's pixel area. centerOn and pan reposition the viewport; when it leaves the grid,
 * shiftTiles slides the tile array by whole tiles and starts TileLoader threads for the emptied
 * strip. Finished tiles come back through setTile, which drops tiles for another zoom level or
 * outside the grid, and paint draws the grid offset by the viewport.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public int zoomLevel;
    // Degrees per pixel for each zoom level; each level halves the previous one.
    private static double[] resolutions = new double[21];

    private Bounds2 offset;
    /**
     * Indexed [row][column]; cell [r][c] holds world tile (originX + c, originY + r), and a null
     * cell is painted as background plus the loading image.
     */
    private TileImage[][] tiles;

    private int rows;
    private int columns;
    private int widthPx;
    private int heightPx;
    /**
     * World tile index of grid column 0 and row 0; grid-to-world conversions add originX * 128 and
     * originY * 128 pixels.
     */
    private int originX;
    private int originY;
    private MapView listener;
    /**
     * Screen-sized rectangle in grid pixels; paintTiles subtracts its left and top so only this
     * part of the grid lands at the drawing origin.
     */
    private Bounds3 viewport;
    private Image loadingImage;
    public boolean autoLoad;
    private int backgroundColor = 15658734;

    static {
        // At level 0 one pixel spans 2.8125 degrees, so 360 degrees of longitude is 128 px,
        // exactly one tile wide; level 1 is 1.40625.
        resolutions[0] = 2.8125;
        for (int i = 1; i < resolutions.length; i++) {
            resolutions[i] = resolutions[i - 1] / 2;
        }
    }

    public TileMap(final MapView listener, final int n, final int n2) {
        this.offset = new Bounds2();
        this.backgroundColor = 15658734;
        this.listener = listener;
        // One extra tile on each side so panning never shows an empty edge.
        this.rows = n2 / 128 + 2;
        // Example: a 240x320 screen gives columns 240/128 + 2 = 3 and rows 320/128 + 2 = 4, so the
        // grid is 384x512 px.
        this.columns = n / 128 + 2;
        this.tiles = new TileImage[this.rows][this.columns];
        this.widthPx = this.columns * 128;
        this.heightPx = this.rows * 128;
        // If the image cannot be loaded the exception is ignored and loadingImage stays null.
        try {
            this.loadingImage = Image.createImage("/resources/tilemap/tileLoading.png");
        } catch (Exception ex) {}
        this.viewport = new Bounds3(n, n2);
    }

    public final void clearTiles() {
        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.columns; j++) {
                this.tiles[i][j] = null;
            }
        }
        // Unlike resetTiles, this also asks the view to repaint at once.
        this.listener.repaintNow();
    }

    public final GeoPoint getCenter() {
        return this.pointToGeo(this.viewport.center);
    }

    /**
     * Takes grid pixels, not screen pixels, and the result depends on the current zoomLevel.
     */
    private GeoPoint pointToGeo(final Point point) {
        return mercatorToGeo(this.tileIndexToMercator(this.toMapPixel(point)));
    }

    public final Bounds2 getBounds() {
        // These are the grid's corners, not the viewport's, so the box covers all loaded tiles;
        // the bottom-left corner gives the minimum latitude because y grows southward.
        final GeoPoint mercatorToGeo = mercatorToGeo(this.tileIndexToMercator(this.toMapPixel(new Point(0, this.heightPx))));
        final GeoPoint mercatorToGeo2 = mercatorToGeo(this.tileIndexToMercator(this.toMapPixel(new Point(this.widthPx, 0))));
        return new Bounds2(mercatorToGeo.longitude, mercatorToGeo.latitude, mercatorToGeo2.longitude, mercatorToGeo2.latitude);
    }

    private Point toMapPixel(final Point point) {
        return new Point(this.originX * 128 + point.posX, this.originY * 128 + point.posY);
    }

    /**
     * Inverse of toMapPixel that also removes the viewport's left and top, giving coordinates
     * relative to the shown area.
     */
    private Point toViewPixel(final Point point) {
        return new Point(point.posX - this.originX * 128 - this.viewport.getLeft(), point.posY - this.originY * 128 - this.viewport.getTop());
    }

    public final Point geoToScreen(final GeoPoint geoPoint) {
        return this.toViewPixel(this.geoToTileIndex(geoPoint));
    }

    public final void setZoom(final int n) {
        // Out-of-range levels are clamped to 0..20.
        if (n > 20) {
            this.zoomLevel = 20;
            return;
        }
        if (n < 0) {
            this.zoomLevel = 0;
            return;
        }
        this.zoomLevel = n;
    }

    public final double getResolution() {
        return resolutionAt(this.zoomLevel);
    }

    public final void centerOn(final GeoPoint geoPoint) {
        // Splits the target's world pixel into tile index and offset inside that tile, e.g. world
        // x 300 becomes tile 2, offset 44.
        final TileCoord splitCoord = splitCoord(this.geoToTileIndex(geoPoint));
        final Point pan = new Point(0, 0);
        // With an odd tile count the center falls in the middle of a tile.
        if (this.columns % 2 == 0) {
            pan.posX = splitCoord.offsetX;
        } else {
            // Example with 3 columns: the grid's middle is 192 px, the middle of column 1
            // (128..256), so a target at offset 80 in that tile needs a pan of 80 - 64 = 16.
            pan.posX = splitCoord.offsetX - 64;
        }
        if (this.rows % 2 == 0) {
            pan.posY = splitCoord.offsetY;
        } else {
            pan.posY = splitCoord.offsetY - 64;
        }
        // The target tile becomes the middle grid column and row; the viewport is then set from
        // the grid's half size and panned by the in-tile offset, which also shifts tiles if it
        // crosses the grid edge.
        this.originX = splitCoord.tileX - this.columns / 2;
        this.originY = splitCoord.tileY - this.rows / 2;
        this.viewport.setOffset(this.widthPx / 2, this.heightPx / 2);
        this.pan(pan.posX, pan.posY);
    }

    private static TileCoord splitCoord(final Point point) {
        // Integer division and remainder, so this split holds for non-negative world pixels.
        return new TileCoord(point.posX / 128, point.posY / 128, point.posX % 128, point.posY % 128);
    }

    private Point geoToTileIndex(final GeoPoint geoPoint) {
        return this.mercatorToTileIndex(geoToMercator(geoPoint));
    }

    private static Coordinate geoToMercator(final GeoPoint geoPoint) {
        // Only a linear shift: longitude becomes 0..360 and latitude becomes 0..180 measured from
        // the north pole, so y grows southward.
        return new Coordinate(geoPoint.longitude + 180.0, 90.0 - geoPoint.latitude);
    }

    private static GeoPoint mercatorToGeo(final Coordinate coordinate) {
        return new GeoPoint(coordinate.x - 180.0, 90.0 - coordinate.y);
    }

    private Point mercatorToTileIndex(final Coordinate coordinate) {
        // Degrees divided by degrees per pixel, rounded: at level 0, longitude 0 (x = 180) maps to
        // pixel 64.
        return new Point(MathUtil.round(coordinate.x / resolutionAt(this.zoomLevel)), MathUtil.round(coordinate.y / resolutionAt(this.zoomLevel)));
    }

    private Coordinate tileIndexToMercator(final Point point) {
        // Inverse of mercatorToTileIndex without rounding.
        return new Coordinate(point.posX * resolutionAt(this.zoomLevel), point.posY * resolutionAt(this.zoomLevel));
    }

    public final void zoomToFit(final GeoPoint[] array) {
        // Leaves a 30 px margin inside the viewport on each axis.
        final int fitWidth = this.viewport.width - 30;
        final int fitHeight = this.viewport.height - 30;
        double lonSum = 0.0;
        double latSum = 0.0;
        for (int i = 0; i < array.length; i++) {
            lonSum += array[i].longitude;
            latSum += array[i].latitude;
        }
        final double meanLon = lonSum / array.length;
        final double meanLat = latSum / array.length;
        double maxLonDev = 0.0;
        double maxLatDev = 0.0;
        for (int j = 0; j < array.length; j++) {
            final double lonDev = Math.abs(array[j].longitude - meanLon);
            final double latDev = Math.abs(array[j].latitude - meanLat);
            if (lonDev > maxLonDev) {
                maxLonDev = lonDev;
            }
            if (latDev > maxLatDev) {
                maxLatDev = latDev;
            }
        }
        // Degrees per pixel needed so the farthest point on each axis fits within half the fit
        // area from the mean; the larger axis decides.
        final double max = Math.max(maxLonDev * 2.0 / fitWidth, maxLatDev * 2.0 / fitHeight);
        // Pick the most detailed zoom level whose resolution still fits all points.
        this.zoomLevel = 20;
        // Example: fitWidth 240 and a 3-degree longitude spread need 0.025; level 7 (about 0.022)
        // is too fine and level 6 (about 0.044) fits, so the loop stops at 6.
        while (this.zoomLevel >= 0 && max > resolutionAt(this.zoomLevel)) {
            --this.zoomLevel;
        }
        this.centerOn(new GeoPoint(meanLon, meanLat));
    }

    public final void loadAllTiles() {
        // Removes queued tasks in slot 302, the slot sendAnalytics gives its request.
        ThreadPool.getInstance().removeTasks(302);
        new TileLoader(this).start2(this.originX, this.originY, this.columns, this.rows);
    }

    /**
     * n and n2 are the world index of the first tile, n3 and n4 the column and row counts; tiles
     * load one after another on the calling thread.
     */
    void loadTiles(final int n, final int n2, final int n3, final int n4) {
        boolean b = false;
        // Read once so every tile in this batch carries the same level even if zoomLevel changes
        // while loading; setTile rejects tiles from an older level.
        final int zoom = this.zoomLevel;
        for (int i = 0; i < n3; i++) {
            for (int j = 0; j < n4; j++) {
                final TileImage tileImage = new TileImage(this, n + i, n2 + j, zoom, this.autoLoad);
                tileImage.load();
                if (tileImage.loading) {
                    b = true;
                }
            }
        }
        // At most one analytics request per batch, and only if some tile still reports loading
        // after load().
        if (b) {
            this.sendAnalytics();
        }
    }

    private void sendAnalytics() {
        // A setting value of "NULL", in any letter case, turns the request off.
        if (GridController.getSetting("MARBIL_MAP_ANALYTICS_URL").equalsIgnoreCase("NULL")) {
            return;
        }
        final Bounds2 bounds = this.getBounds();
        // The query carries the whole grid's bounding box and pixel size, the user name and the
        // stored user location.
        final NetworkTask httpRequest = new NetworkTask(null, null, GridController.getSetting("MARBIL_MAP_ANALYTICS_URL") + "&Version=" + GridController.instance.midletVersion + "&MapServerIdentifier=" + GridController.getSetting("TILE_MAP_SERVER") + "&BoundingBox=" + bounds.minX + "," + bounds.minY + "," + bounds.maxX + "," + bounds.maxY + "&MapWidthPx=" + this.widthPx + "&MapHeightPx=" + this.heightPx + "&UserIdentifier=" + GridController.instance.locationSettings.username + "&UserLocationLon=" + GridController.instance.locationSettings.longitude + "&UserLocationLat=" + GridController.instance.locationSettings.latitude, 100, 102);
        httpRequest.aborted = true;
        // Slot 302 is what loadAllTiles clears from the thread pool.
        httpRequest.slot = 302;
        httpRequest.submit();
    }

    public final void setTile(final TileImage tileImage) {
        // Tiles requested before a zoom change arrive with the old level and are dropped.
        if (tileImage.zoom != this.zoomLevel) {
            System.out.println("TileZoomLevel: " + tileImage.zoom + " zoomLevel: " + this.zoomLevel);
            return;
        }
        // A pan may have moved the grid while the tile loaded, so tiles now outside it are
        // dropped.
        if (tileImage.tileY - this.originY > this.rows - 1 || tileImage.tileX - this.originX > this.columns - 1 || tileImage.tileY - this.originY < 0 || tileImage.tileX - this.originX < 0) {
            return;
        }
        this.tiles[tileImage.tileY - this.originY][tileImage.tileX - this.originX] = tileImage;
        this.listener.repaintNow();
    }

    private void paintTiles(final Graphics graphics, final int n, final int n2) {
        graphics.translate(n - this.viewport.getLeft(), n2 - this.viewport.getTop());
        for (int i = 0; i < this.columns; i++) {
            for (int j = 0; j < this.rows; j++) {
                final TileImage tileImage = this.tiles[j][i];
                if (tileImage != null) {
                    // A tile is drawn at its own world index minus the origin, not at the cell it
                    // sits in.
                    final int tileX = tileImage.tileX - this.originX;
                    final int tileY = tileImage.tileY - this.originY;
                    if (tileImage.image != null) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        graphics.drawImage(tileImage.image, tileX * 128, tileY * 128, 20);
                    } else {
                        graphics.drawImage(this.loadingImage, tileX * 128, tileY * 128, 20);
                    }
                } else {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(i * 128, j * 128, 128, 128);
                    graphics.drawImage(this.loadingImage, i * 128, j * 128, 20);
                }
            }
        }
        graphics.translate(-(n - this.viewport.getLeft()), -(n2 - this.viewport.getTop()));
    }

    /**
     * n and n2 move the viewport in grid pixels; returns true only if the grid had to shift by at
     * least one tile.
     */
    public final boolean pan(final int n, final int n2) {
        this.viewport.setPosition(n, n2);
        int n3 = 0;
        int n4 = 0;
        // Keep the viewport inside the tile grid, counting whole-tile shifts.
        while (this.viewport.getRight() > this.widthPx) {
            // Example: with widthPx 384 and the right edge at 400, one step moves back 128 and n3
            // becomes -1, so the grid will start one tile further east.
            this.viewport.setPosition(-128, 0);
            --n3;
        }
        while (this.viewport.getLeft() < 0) {
            this.viewport.setPosition(128, 0);
            ++n3;
        }
        while (this.viewport.getBottom() > this.heightPx) {
            this.viewport.setPosition(0, -128);
            --n4;
        }
        while (this.viewport.getTop() < 0) {
            this.viewport.setPosition(0, 128);
            ++n4;
        }
        // Whole-tile counts are applied to the origin and tile array after all four loops settle.
        this.shiftTiles(n3, n4);
        return n3 != 0 || n4 != 0;
    }

    public final boolean zoomIn() {
        if (this.zoomLevel < 20) {
            // The center is read before zoomLevel changes, because pointToGeo depends on the
            // level.
            final GeoPoint pointToGeo = this.pointToGeo(this.viewport.center.copy());
            ++this.zoomLevel;
            this.centerOn(pointToGeo);
            this.clearTiles();
            return true;
        }
        return false;
    }

    public final boolean zoomOut() {
        // zoomOut stops at level 2, although setZoom allows down to 0.
        if (this.zoomLevel > 2) {
            final GeoPoint pointToGeo = this.pointToGeo(this.viewport.center.copy());
            --this.zoomLevel;
            this.centerOn(pointToGeo);
            this.clearTiles();
            return true;
        }
        return false;
    }

    public final void paint(final Graphics graphics, final int n, final int n2) {
        this.paintTiles(graphics, n, n2);
    }

    private void shiftTiles(final int n, final int n2) {
        if (n == 0 && n2 == 0) {
            return;
        }
        this.offset.shift(n * resolutionAt(this.zoomLevel), -n2 * resolutionAt(this.zoomLevel));
        // A negative count raises the origin, matching tiles sliding toward index 0.
        this.originX -= n;
        this.originY -= n2;
        // A shift larger than the grid invalidates every tile.
        if (Math.abs(n) >= this.columns || Math.abs(n2) >= this.rows) {
            this.clearTiles();
            this.loadAllTiles();
            return;
        }
        // Columns slide left and the rightmost column is emptied; loading starts at originX +
        // columns + n, e.g. columns 3, n -1 and new originX 10 load column 12.
        if (n < 0) {
            for (int i = 0; i < this.rows; i++) {
                for (int j = 0; j < this.columns - 1; j++) {
                    this.tiles[i][j] = this.tiles[i][j + 1];
                }
            }
            for (int k = 0; k < this.rows; k++) {
                this.tiles[k][this.columns - 1] = null;
            }
            this.listener.repaintNow();
            new TileLoader(this).start2(this.originX + this.columns + n, this.originY, -n, this.rows);
        } else if (n > 0) {
            for (int l = 0; l < this.rows; l++) {
                for (int n3 = this.columns - 1; n3 > 0; --n3) {
                    this.tiles[l][n3] = this.tiles[l][n3 - 1];
                }
            }
            for (int n4 = 0; n4 < this.rows; ++n4) {
                this.tiles[n4][0] = null;
            }
            this.listener.repaintNow();
            new TileLoader(this).start2(this.originX, this.originY, n, this.rows);
        }
        // Rows slide up and the bottom row is emptied and reloaded, mirroring the column case.
        if (n2 < 0) {
            for (int n5 = 0; n5 < this.columns; ++n5) {
                for (int n6 = 0; n6 < this.rows - 1; ++n6) {
                    this.tiles[n6][n5] = this.tiles[n6 + 1][n5];
                }
            }
            for (int n7 = 0; n7 < this.columns; ++n7) {
                this.tiles[this.rows - 1][n7] = null;
            }
            this.listener.repaintNow();
            new TileLoader(this).start2(this.originX, this.originY + this.rows + n2, this.columns, -n2);
        } else if (n2 > 0) {
            for (int n8 = 0; n8 < this.columns; ++n8) {
                for (int n9 = this.rows - 1; n9 > 0; --n9) {
                    this.tiles[n9][n8] = this.tiles[n9 - 1][n8];
                }
            }
            for (int n10 = 0; n10 < this.columns; ++n10) {
                this.tiles[0][n10] = null;
            }
            this.listener.repaintNow();
            new TileLoader(this).start2(this.originX, this.originY, this.columns, n2);
        }
    }

    private static double resolutionAt(final int n) {
        // Levels outside 0..20 use the nearest end of the table.
        if (n < 0) {
            return resolutions[0];
        }
        if (n > 20) {
            return resolutions[20];
        }
        return resolutions[n];
    }

    /**
     * Empties the grid without requesting a repaint.
     */
    public final void resetTiles() {
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                this.tiles[i][j] = null;
            }
        }
    }
}
