/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * a render job: the tile and the map file to draw it from. */
package org.mapsforge.android.maps.mapgenerator;

import java.io.File;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.core.model.Tile;

public class MapGeneratorJob {
    public final Tile tile;
    public final File mapFile;

    /**
     * Drops the parameters and debug settings, which mapsforge's job keeps.
     */
    public MapGeneratorJob(Tile tile, File mapFile, JobParameters parameters, DebugSettings debugSettings) {
        this.tile = tile;
        this.mapFile = mapFile;
    }
}
