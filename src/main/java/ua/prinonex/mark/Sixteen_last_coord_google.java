/*
 * Maps the current profile's device's 16 most recent fixes.
 */
package ua.prinonex.mark;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Google twin of Sixteen_Last_Coord: the current device's last 16 fixes.
 */
public class Sixteen_last_coord_google extends Map_View_google {

    @Override
    protected Cursor query(SQLiteDatabase db) {
        // LIMIT rides in the ORDER BY text, and the order is newest first. Because the base class
        // moves the camera at each marker, the view ends on the oldest of the 16.
        return db.query("marktable", null, "idDiv = ?", new String[]{MainWindowActivity.deviceId},
                null, null, "date DESC, time DESC LIMIT 16");
    }
}
