/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the base of a bitmap tile source. */
package org.osmdroid.d.c;

import org.osmdroid.b_2;

public abstract class a_2 implements d {
    private final int minZoom, maxZoom, tileSize;

    public a_2(String name, b_2.b resourceId, int minZoom, int maxZoom, int tileSize, String extension) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSize = tileSize;
    }

    public int d() { return minZoom; }

    public int e() { return maxZoom; }

    public int f() { return tileSize; }
}
