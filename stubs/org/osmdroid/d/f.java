/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * a map tile: zoom a(), x b(), y c(). */
package org.osmdroid.d;

public class f {
    private final int zoom, x, y;

    public f(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public int a() { return zoom; }

    public int b() { return x; }

    public int c() { return y; }

    @Override
    public String toString() { return zoom + "/" + x + "/" + y; }
}
