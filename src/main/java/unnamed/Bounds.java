package unnamed;

/**
 * A position, a height and a width.
 */
public final class Bounds {
    public int left;
    public int top;

    public int height;
    public int width;

    /**
     * The arguments are left, top, height, width.
     */
    public Bounds(int left, int top, int height, int width) {
        this.left= left;
        this.top= top;
        this.height= height;
        this.width= width;
    }
}
