package unnamed;

/**
 * A position and a width; the height given to the constructor is not kept.
 */
public final class Bounds {
    public int left;
    public int top;

    public int width;

    /**
     * The arguments are left, top, height, width; height is accepted but not stored.
     */
    public Bounds(int left, int top, int height, int width) {
        this.left= left;
        this.top= top;

        this.width= width;
    }
}
