package unnamed;

/**
 * A tile index plus the pixel offset inside that tile, as TileMap.splitCoord builds it.
 */
public final class TileCoord {
    public int tileX;
    public int tileY;
    public int offsetX;
    public int offsetY;

    public TileCoord(int tileX, int tileY, int offsetX, int offsetY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
