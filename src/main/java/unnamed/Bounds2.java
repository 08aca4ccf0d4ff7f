/*
 * Holds a longitude/latitude box as four public fields with no range checks. shift adds the same
 * offset to both edges of an axis, so width and height stay unchanged.
 */
package unnamed;

/**
 * A geographic box in degrees: minX/maxX are longitudes, minY/maxY latitudes.
 */
public final class Bounds2 {
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    public Bounds2() {
    }

    public Bounds2(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public final void shift(double dx, double dy) {
        minX += dx;
        maxX += dx;
        minY += dy;
        maxY += dy;
    }
}
