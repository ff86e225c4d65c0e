/*
 * Creates the SQLite file "mark_db.prinonex.ua" at schema version 1, with one all-text table,
 * marktable, keyed on typePack, idDiv, date and time together, so no two rows can share all four
 * values.
 */
package ua.prinonex.mark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MarkDatabaseHelper extends SQLiteOpenHelper {
    public MarkDatabaseHelper(Context context) {
        super(context, "mark_db.prinonex.ua", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table marktable (" +
        "typePack text," +
                "idOpt text," +
                "idDiv text," +
                "date text,"+
                "time text,"+
                "len text,"+
                "longitude text,"+
                "speed text,"+
                "height text,"+
                "byte23 text,"+
                "batt text,"+
                "temp text,"+
                "dvig text,"+
                "byte28 text,"+
                "byte29 text,"+
                "azimut text,"+
                "byte31 text,"+
                "byte32 text,"+

        "PRIMARY KEY(typePack,idDiv,date,time));");
    }

    /**
     * A version change leaves the existing table and its rows as they are.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
