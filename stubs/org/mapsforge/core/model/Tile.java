/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * a tile: x, y and zoom. */
package org.mapsforge.core.model;

public class Tile {
    public final long x, y;
    public final byte zoom;

    public Tile(long x, long y, byte zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
