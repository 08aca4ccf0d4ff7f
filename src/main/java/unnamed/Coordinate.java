/*
 * Holds a mutable point as two public double fields, x and y.
 */
package unnamed;

public final class Coordinate
{

    public double x;
    public double y;

    public Coordinate(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

}
