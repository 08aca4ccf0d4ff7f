/*
 * Axis-aligned box stored as a center point plus width and height; each edge getter offsets the
 * center by half the size, so width 5 at x 10 gives left 8, right 12.
 */
package unnamed;

public final class Bounds3 {
	
	public Point center = new Point(0, 0);
	public int width, height;
	
	public Bounds3(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public final void setPosition(int x, int y) {
		center.translate(x, y);
	}
	
	public final void setOffset(int x, int y) {
		center.setPosition(x, y);
	}
	
	public final int getLeft() {
		return center.posX - (width / 2);
	}
	
	public final int getTop() {
		return center.posY - (height / 2);
	}
	
	public final int getRight() {
		return center.posX + (width / 2);
	}
	
	public final int getBottom() {
		return center.posY + (height / 2);
	}
}
