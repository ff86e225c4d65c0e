package ua.prinonex.mark;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Every device in marktable at its newest fix, each marker titled with the device's id.
 */
public class Show_all_div_google extends Map_View_google {

    @Override
    protected Cursor query(SQLiteDatabase db) {
        // Keeps each device's rows whose yyMMdd + HHmmss string equals that device's latest. Two
        // rows with the same latest stamp both show. The rows are ordered by id.
        return db.query("marktable", null,
                "date || time = (SELECT MAX(m.date || m.time) FROM marktable m WHERE m.idDiv = marktable.idDiv)",
                null, null, null, "idDiv");
    }
}
