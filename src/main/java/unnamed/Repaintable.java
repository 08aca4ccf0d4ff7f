package unnamed;

/**
 * <p>Screen that is repainted periodically while it is shown</p>
 */
public interface Repaintable {
    /**
     * Request repaint of the canvas
     */
    public abstract void requestRepaint();
}
