package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Item that paints the tile map of its canvas.
 */
public final class MapView extends LayoutItem {
	/**
	 * the paint-driver
	 */
	private TileMap tileLayer;

	/**
	 * always 0
	 */
	private int offsetX;

	/**
	 * always 0
	 */
	private int offsetY;

	/**
	 * tile server setting
	 */
	public static String tileMapServer = "";

	/**
	 * owner canvas
	 */
	public Canvas canvas = null;

	/**
	 * constructor
	 * @param s owner canvas
	 */
	public MapView(BaseCanvas s) {
		super();
		canvas = s;
		// The owner canvas also serves as style: reset reads its size and repaintNow calls its
		// release.
		style = s;

		// The tile layer covers the whole canvas.
		tileLayer = new TileMap(this, s.getWidth(), s.getHeight());

		try {
			// If reading the setting throws, the earlier value of tileMapServer is kept.
			tileMapServer = GridController.getSetting("TILE_MAP_SERVER");
		} catch (Exception e) {
		}

		// Following starts switched off; setFollowing turns it on.
		tileLayer.autoLoad = false;

		// Must come after style is set, since reset reads its width and height.
		reset();
	}

	/**
	 * start painting
	 */
	public final void start() {
		tileLayer.clearTiles();
	}

	/**
	 * center on coordinate
	 * @param lonLat position
	 * @param zoomLevel zoom/scale
	 */
	public final void centerOn(GeoPoint lonLat, int zoomLevel) {
		tileLayer.setZoom(zoomLevel);
		tileLayer.centerOn(lonLat);
	}

	/**
	 * center & zoom
	 * @param points points to fit
	 */
	public final void zoomToFit(GeoPoint points[]) {
		tileLayer.zoomToFit(points);
	}

	/**
	 * stop painting
	 */
	public final void stop() {
		tileLayer.loadAllTiles();
	}

	/**
	 * tileLayer.pan
	 */
	public final boolean isInside(int x, int y) {
		return tileLayer.pan(x, y);
	}

	/**
	 * tileLayer.zoomIn
	 */
	public final boolean isReady() {
		return tileLayer.zoomIn();
	}

	/**
	 * tileLayer.zoomOut
	 */
	public final boolean hasTiles() {
		return tileLayer.zoomOut();
	}

	/**
	 * get scale
	 */
	private double getScale() {
		return tileLayer.getResolution();
	}

	/**
	 * getGroundDistance
	 * @return ground length of the current resolution
	 */
	public final double getGroundDistance() {
		// Angular unit length at the center latitude times current resolution
		return toAngularUnits(tileLayer.getCenter().latitude) * getScale();
	}

	/**
	 * Length of one degree of longitude at the given latitude.
	 */
	private double toAngularUnits(double latitude) {
		// 0.017453292519943295 is pi/180. For example, at latitude 60 the radius is 6392440 m and
		// cos is 0.5, giving about 55785 m per degree.
		return 0.017453292519943295 * Math.cos(MathUtil.toRadians(latitude)) * getEarthRadius(latitude);
	}

	/**
	 *  Earth radius r (m) at latitude: r = 6378140 + |latitude| * 21450 / 90
	 * @param latitude
	 * @return EarthRadius
	 */
	private static double getEarthRadius(double latitude) {
		// The radius grows linearly from 6378140 m at the equator to 6399590 m at the poles.
		return 6.37814E06 + Math.abs(latitude) * 21450.0 / 90.0;
	}

	/**
	 * bounds
	 * @return Bounds2
	 */
	public final Bounds2 getTileSet() {
		return tileLayer.getBounds();
	}

	/**
	 * get tileLayer.getCenter()
	 * @return cLayer Center
	 */
	public final GeoPoint getCenterTile() {
		return tileLayer.getCenter();
	}

	/**
	 * get ZoomLevel()
	 * @return zoomLevel value
	 */
	public final int getZoom() {
		return tileLayer.zoomLevel;
	}

	/**
	 * geo coordinates to screen position
	 * @param lonLat geo coordinates
	 * @return screen position
	 */
	public final Point toScreenPoint(GeoPoint lonLat) {
		Point p = tileLayer.geoToScreen(lonLat);

		// The offsets are zeroed by reset and never changed, but they are applied here and in
		// paint so positions and tiles stay in step.
		int x = p.posX + offsetX;
		int y = p.posY + offsetY;

		return new Point(x, y);
	}

	/**
	 * paint the map
	 * @param g graphics
	 */
	public final void paint(Graphics g) {
		tileLayer.paint(g, offsetX, offsetY);
	}

	/**
	 * Does nothing.
	 * @param g
	 * @param direction
	 */
	public final void paint(Graphics g, int direction) {
	}

	/**
	 * Reset offsets and size
	 */
	private void reset() {
		offsetX = 0;
		offsetY = 0;
		width = style.getWidth();
		height = style.getHeight();
	}

	/**
	 * repaint now
	 */
	public final void repaintNow() {
		style.release();
	}

	/**
	 * setFollowAutomatically
	 * @param aIsFollowing boolean
	 */
	public final void setFollowing(boolean aIsFollowing) {
		tileLayer.autoLoad = aIsFollowing;
	}

	/**
	 * bool isFollowing
	 */
	public final boolean isFollowing() {
		return tileLayer.autoLoad;
	}

	/**
	 * reload tiles (try again)
	 */
	public final void redraw() {
		tileLayer.resetTiles();
	}
}
