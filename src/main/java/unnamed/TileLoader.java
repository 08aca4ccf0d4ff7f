/*
 * Runs one TileMap.loadTiles batch on a new thread: start2 stores the first tile index and the
 * column and row counts, then starts a Thread whose run passes them to the owner.
 */
package unnamed;

public final class TileLoader implements Runnable {
    private int startY;
    private int startX;
    private int countX;
    private int countY;
    private final TileMap owner;

    TileLoader(final TileMap owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.loadTiles(this.startX, this.startY, this.countX, this.countY);
    }

    public final void start2(final int startX, final int startY, final int countX, final int countY) {
        this.startX = startX;
        this.startY = startY;
        this.countX = countX;
        this.countY = countY;
        new Thread(this).start();
    }
}
