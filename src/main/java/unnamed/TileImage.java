/*
 * Loads one 128-pixel map tile for a zoom level, tile x, tile y and inverted flag. It checks a
 * shared static ImageCache keyed by those four values first and otherwise fetches the tile over
 * the network. A decoded reply is cached and passed to the owning TileMap through setTile. A reply
 * that cannot be decoded is retried once, and after that the shared grey placeholder is used.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileImage implements ResponseListener {

	private static Image failedTile = null;
	private static ImageCache tileCache;

	static {
		// The placeholder is a grey 128x128 square with the failure icon centered; if the icon
		// resource cannot be loaded, failedTile stays null.
		try {
			Image placeholder = Image.createImage("/resources/tilemap/tileFailed.png");
			int size = 128;
			failedTile = Image.createImage(size, size);
			Graphics g = failedTile.getGraphics();
			g.setColor(0x555555);
			g.fillRect(0, 0, size, size);
			g.drawImage(placeholder, size / 2, size / 2, Graphics.VCENTER | Graphics.HCENTER);
		} catch (Exception e) {
			// Placeholder image not available; null fallback used
		}
		tileCache = new ImageCache(0);
	}

	public Image image = null;
	public boolean loading = false;
	public int tileX, tileY, zoom;

	private TileMap listener;
	private boolean inverted;
	private boolean loadFailed;
	private NetworkTask tileRequest;
	private String tileKey;
	private int retryCount;

	/**
	 * Every tile uses the same code, and onResponse checks only that code.
	 */
	private static int requestCode = 100;

	public TileImage(TileMap listener, int tileX, int tileY, int zoom, boolean inverted) {
		this.listener = listener;
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
		this.inverted = inverted;
		this.retryCount = 0;
		this.tileKey = buildTileKey(tileX, tileY, zoom, inverted);

		// The request is built once here and submitted by load; a retry builds a new one.
		tileRequest = new NetworkTask(this, null, buildTileUrl(), requestCode, 103);
		tileRequest.showAlert = false;
		tileRequest.slot = 302;
	}

	public final void load() {
		try {
			if (TileImage.tileCache.isCached(tileKey)) {
				image = tileCache.getImage(tileKey);
				loading = false;
				listener.setTile(this);
			} else {
				loadFailed = false;
				loading = true;
				// retryCount counts network attempts; onLoadFailed retries only while it is at
				// most 1, so a tile gets two attempts.
				retryCount++;
				tileRequest.submit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zoom 5, x 10, y 3 not inverted gives "l5x10y3v"; inverted gives "l5x10y3iv".
	 */
	private static String buildTileKey(int tx, int ty, int z, boolean flip) {
		StringBuffer sb = new StringBuffer();
		sb.append('l');
		sb.append(z);
		sb.append('x');
		sb.append(tx);
		sb.append('y');
		sb.append(ty);
		sb.append(flip ? "iv" : "v");
		return sb.toString();
	}

	private String buildTileUrl() {
		StringBuffer sb = new StringBuffer(MapView.tileMapServer);
		sb.append("ag.");
		sb.append(inverted ? "iv" : "v");
		sb.append("base.");
		sb.append(128);
		sb.append("/");
		// The key minus its last character names the tile, so "l5x10y3v" gives
		// "ag.vbase.128/l5x10y3" after the server prefix.
		sb.append(tileKey.substring(0, tileKey.length() - 1));
		return sb.toString();
	}

	private void onLoadFailed() {
		if (!loadFailed && image == null) {
			if (retryCount <= 1) {
				tileRequest = new NetworkTask(this, null, buildTileUrl(), requestCode, 103);
				tileRequest.showAlert = false;
				tileRequest.slot = 302;
				loadFailed = false;
				retryCount++;
				tileRequest.submit();
				return;
			}
			// Reached only once the retry has been used; setTile is then called with either the
			// placeholder or the existing image.
			image = failedTile;
		}
		listener.setTile(this);
	}

	public final void onResponse(Displayable caller, byte[] body,
			int requestId, int flags, Object extra) {
		if (requestId == TileImage.requestCode) {
			try {
				if (!loadFailed) {
					// A body that cannot be decoded, or a null body, throws, and the exception
					// leads to onLoadFailed.
					image = Image.createImage(body, 0, body.length);
					tileCache.cacheImage(tileKey, image);
					listener.setTile(this);
				}
			} catch (Exception e) {
				onLoadFailed();
			}
		}
	}
}
