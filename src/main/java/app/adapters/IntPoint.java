/*
 * Immutable pair of integer coordinates, used as a marker position on an image.
 */
package app.adapters;

public final class IntPoint {
    public final int pointX;
    public final int pointY;

    public IntPoint(int x, int y) {
        this.pointX = x;
        this.pointY = y;
    }
}
