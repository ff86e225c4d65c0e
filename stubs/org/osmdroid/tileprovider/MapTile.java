/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * a map tile: zoom, x and y. */
package org.osmdroid.tileprovider;

/**
 * Has no equals or hashCode, unlike osmdroid's MapTile, so equal tiles are not equal objects.
 */
public class MapTile {
    private final int zoom, x, y;

    public MapTile(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() { return zoom; }

    public int getX() { return x; }

    public int getY() { return y; }

    @Override
    public String toString() { return zoom + "/" + x + "/" + y; }
}
