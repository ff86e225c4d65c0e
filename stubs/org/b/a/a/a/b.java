/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * a render job: the tile and the map file to draw it from. */
package org.b.a.a.a;

import java.io.File;

import org.b.b.a.f;

public class b {
    public final f tile;
    public final File mapFile;

    public b(f tile, File mapFile, a_2 parameters, org.b.a.a_2 debugSettings) {
        this.tile = tile;
        this.mapFile = mapFile;
    }
}
