/*
 * Immutable rectangle of tile indices for one zoom. TileDownloadTask walks x, then y, inside it,
 * so a grid of 3 by 2 yields six tiles.
 */
package app.webview;

/**
 * The tiles of one zoom level that the download page asks for: nbHorizontalTiles columns from
 * xStart and nbVerticalTiles rows from yStart.
 */
public final class TileGrid {
    public final int zoom;
    public final int xStart;
    public final int yStart;
    public final int nbHorizontalTiles;
    public final int nbVerticalTiles;

    public TileGrid(int zoom, int xStart, int yStart, int nbHorizontalTiles, int nbVerticalTiles) {
        this.zoom = zoom;
        this.xStart = xStart;
        this.yStart = yStart;
        this.nbHorizontalTiles = nbHorizontalTiles;
        this.nbVerticalTiles = nbVerticalTiles;
    }
}
