/*
 * Contract for an item exposing a bitmap, its size and release.
 */
package unnamed;

public interface Drawable {
	
	public void release();
	public ItemListener getBitmap();
	public int getWidth();
	public int getHeight();
	
}
