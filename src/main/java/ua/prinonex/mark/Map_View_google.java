/*
 * Draws stored marktable rows as markers on a Google map, one icon per packet type, once the map
 * fragment reports it is ready. query chooses the rows and is the hook that subclasses override.
 * This base version takes one device and a date range from the seven extras and dismisses the
 * picker's progress dialog. onMapReady turns each row into a titled marker with date, time and
 * speed, and moves the camera to every point it adds. An empty result shows a notice and closes
 * the screen.
 */
package ua.prinonex.mark;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import smd.ua.markV2.R;

/**
 * Google twin of Map_View: one device's stored points for the date range in the seven extras
 * that Data_Piker_Map sends, as markers by type.
 */
public class Map_View_google extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Static, so other code can reach the map after onMapReady has stored it.
     */
    public static GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view_google);
        // Only Parking_Map_google and Last_Coord_google_map answer tracking, Me, Satellite and Auto.
        for (int id : new int[]{R.id.trackGPS, R.id.button8, R.id.button37, R.id.toggleButton4}) {
            findViewById(id).setVisibility(View.GONE);
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /** Two-digit day and month, two-digit year, as the database stores dates. */
    static String yymmdd(String day, String month, String year) {
        // For example, day "5", month "3" and year "2024" give "240305". Single digits are
        // zero-padded and the year keeps its last two digits.
        return year.substring(year.length() - 2) + (month.length() == 1 ? "0" + month : month)
                + (day.length() == 1 ? "0" + day : day);
    }

    /** The rows to show, oldest first. */
    protected Cursor query(SQLiteDatabase db) {
        Intent intent = getIntent();
        // The picker's dialog is dismissed only here, so subclasses that override query do not
        // touch it.
        Data_Piker_Map.progressDialog.dismiss();
        // BETWEEN compares yyMMdd strings, which sort by date because they have a fixed width.
        // Both end days are included.
        return db.query("marktable", null, "idDiv = ? AND date BETWEEN ? AND ?",
                new String[]{intent.getStringExtra("id_dev"),
                        yymmdd(intent.getStringExtra("day_ot"), intent.getStringExtra("month_ot"), intent.getStringExtra("year_ot")),
                        yymmdd(intent.getStringExtra("day_d_o"), intent.getStringExtra("month_d_o"), intent.getStringExtra("year_d_o"))},
                null, null, "date, time");
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        MarkDatabaseHelper dbHelper = new MarkDatabaseHelper(this);
        Cursor cursor = query(dbHelper.getWritableDatabase());
        // With no rows the screen closes, but the cursor and helper are still closed below.
        if (!cursor.moveToFirst()) {
            Toast.makeText(this, getResources().getString(R.string.no_date_mapview), Toast.LENGTH_LONG).show();
            finish();
        } else {
            do {
                String type = cursor.getString(cursor.getColumnIndex("typePack"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                LatLng point = new LatLng(Double.parseDouble(cursor.getString(cursor.getColumnIndex("len"))),
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitude"))));
                // The icon follows typePack, which holds the 01, 02 or 03 type byte that
                // storeRecord keeps. Any other value gets the plain point.
                int icon = type.equals("01") ? R.drawable.flash20roz : type.equals("02") ? R.drawable.parking_point
                        : type.equals("03") ? R.drawable.thieft220yel_bez : R.drawable.ic_point;
                googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(icon))
                        .title(cursor.getString(cursor.getColumnIndex("idDiv")))
                        .snippet(getResources().getString(R.string.data) + date.substring(4) + "-" + date.substring(2, 4) + "-" + date.substring(0, 2)
                                + "\n" + getResources().getString(R.string.time) + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4)
                                + "\n" + getResources().getString(R.string.speed) + cursor.getString(cursor.getColumnIndex("speed"))
                                + getResources().getString(R.string.km_ch)));
                // The camera moves at every marker, so it rests on the last row of the cursor's
                // order.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
    }
}
