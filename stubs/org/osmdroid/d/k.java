/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * a tile request handed to a tile loader; a() is the tile. */
package org.osmdroid.d;

public class k {
    private final f tile;

    public k(f tile) { this.tile = tile; }

    public f a() { return tile; }
}
