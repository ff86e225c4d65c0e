/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * the database renderer. It renders no map data: executeJob() opens the job's .map file through the map
 * database and fills the tile with the plain land colour, and throws when the file does not open. */
package org.mapsforge.android.maps.mapgenerator.databaserenderer;

import android.graphics.Bitmap;

import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.map.reader.MapDatabase;

public class DatabaseRenderer {
    public static final int LAND = 0xFFF2EFE9;
    private final MapDatabase database;

    public DatabaseRenderer(MapDatabase database) { this.database = database; }

    public void executeJob(MapGeneratorJob job, Bitmap bitmap) {
        if (job.mapFile == null || !database.openFile(job.mapFile).isSuccess()) {
            throw new IllegalStateException("map file does not open: " + job.mapFile);
        }
        bitmap.eraseColor(LAND);
    }
}
