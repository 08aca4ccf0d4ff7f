/*
 * Mutable integer x/y pair. copy returns a separate Point, so it can be moved without changing the
 * original.
 */
package unnamed;

public final class Point
{
	public int posX;
	public int posY;

	public Point(final int posX, final int posY)
	{
		this.posX = posX;
		this.posY = posY;
    }

	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}
	public final void translate(final int x, final int y)
	{
		this.posX += x;
		this.posY += y;
	}
	public final Point copy() {
		return new Point(this.posX, this.posY);
	}
}
