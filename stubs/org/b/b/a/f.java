/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * a tile: x, y and zoom. */
package org.b.b.a;

public class f {
    public final long x, y;
    public final byte zoom;

    public f(long x, long y, byte zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
