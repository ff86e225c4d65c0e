/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * the database renderer. It renders no map data: a() opens the job's .map file through the map
 * database and fills the tile with the plain land colour, and throws when the file does not open. */
package org.b.a.a.a.a;

import android.graphics.Bitmap;

import org.b.a.a.a.b;
import org.b.d.b.d;

public class c {
    public static final int LAND = 0xFFF2EFE9;
    private final d database;

    public c(d database) { this.database = database; }

    public void a(b job, Bitmap bitmap) {
        if (job.mapFile == null || !database.a(job.mapFile).a()) {
            throw new IllegalStateException("map file does not open: " + job.mapFile);
        }
        bitmap.eraseColor(LAND);
    }
}
