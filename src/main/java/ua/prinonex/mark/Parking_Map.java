/*
 * Shows one device's parking points on a shared map for a chosen date range, and tracks the
 * phone's own GPS position on the same map. onCreate checks that MainWindowActivity.mapFilePath
 * ends in ".map", builds yyMMdd bounds from the launching intent's extras, and reads matching "02"
 * rows from marktable into markers on HybridMap.mapView. A ZoomWatcher thread runs while the
 * static isActive flag is true: onStop clears the flag and onRestart starts a new watcher.
 * onResume and onPause register and remove a GPS listener, whose fixes pass through handleLocation
 * to updateLocation, which moves a position marker and can recenter the map.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

import smd.ua.markV2.R;

public class Parking_Map extends Activity implements IRegisterReceiver{

    /**
     * Written on the UI thread in onStop and onRestart and read by the ZoomWatcher loop on another
     * thread; volatile makes each change visible there, so the loop ends once the flag goes false.
     */
    public static volatile boolean isActive;
    public TextView gpsStatusView;
    public ToggleButton trackButton;
    public Thread loaderThread;
    /**
     * Static, so the ZoomWatcher thread reads this field to post label changes.
     */
    public static TextView distanceView;
    private LocationManager locationManager;
    public org.osmdroid.bonuspack.overlays.Marker locationMarker;
    public Button actionButton;
    public ImageView mapImageView;
    /**
     * 0,0 means no center has been set yet; the first parking point loaded replaces it.
     */
    double centerLat = 0D;
    double centerLon = 0D;
    /**
     * Last GPS fix in millionths of a degree, truncated; both stay 0 until the first fix, and
     * me_on_cart and the tracking branch skip centering while either is 0.
     */
    public int latE6 = 0;
    public int lonE6 = 0;
    static MarkDatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view);

        // An empty path ends the activity before any view setup, so none of the fields below are
        // assigned.
        if(MainWindowActivity.mapFilePath.equalsIgnoreCase("")){

            Toast.makeText(this, getResources().getString(R.string.error_map_path),Toast.LENGTH_LONG).show();
            finish();

        } else {

            File file=new File(MainWindowActivity.mapFilePath);
            String file_name=file.getName();
            // lastIndexOf gives -1 when there is no dot, so the whole name is compared;
            // "parking.map" gives "map".
            String fileExtension=file_name.substring(file_name.lastIndexOf(".") + 1);
            Log.d("Parking_Map","Формат карты = "+fileExtension);
            if(!fileExtension.equalsIgnoreCase("map")){

                // A progress dialog held by Data_Piker_Map is dismissed only on this branch,
                // before the activity closes.
                Data_Piker_Map.progressDialog.dismiss();
                Toast.makeText(this, getResources().getString(R.string.format_error),Toast.LENGTH_LONG).show();
                finish();

            } else {

                isActive = true;
/**************************************GPS*******************************************/
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                gpsStatusView = (TextView) findViewById(R.id.tvEnabledGPS);
                trackButton = (ToggleButton) findViewById(R.id.trackGPS);
                distanceView = (TextView)findViewById(R.id.textView45);
                actionButton = (Button)findViewById(R.id.button4);
                // Both buttons stay hidden until updateLocation handles a second GPS fix.
                actionButton.setVisibility(View.INVISIBLE);
                trackButton.setVisibility(View.INVISIBLE);


                mapImageView = (ImageView)findViewById(R.id.imageView);
/***********************************Настройка картинки************************************************/
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                Log.e("Parking_Map","wid="+width+" hei="+height);
                // The width is picked by exact display size, and only these three sizes get their
                // own value; any other size, including a rotated one, falls back to 87.
                if(height==1280 && width==720){mapImageView.getLayoutParams().width = 65;}
                else if(height==960 && width==540){mapImageView.getLayoutParams().width = 87;}
                else if(height==1920 && width==1080){mapImageView.getLayoutParams().width = 49;} else {
                    mapImageView.getLayoutParams().width = 87;
                }
/********************************Получаем Маркеры парковки*****************************************/
                try{

                    Intent intent = getIntent();
                    String id = intent.getStringExtra("id_dev");

                    String dayOt = intent.getStringExtra("day_ot");
                    String monthOt = intent.getStringExtra("month_ot");
                    String yearOt = intent.getStringExtra("year_ot");

                    String dayDo = intent.getStringExtra("day_d_o");
                    String monthDo = intent.getStringExtra("month_d_o");
                    String yearDo = intent.getStringExtra("year_d_o");

                    // Each part is padded or cut to two digits so the bounds match the stored
                    // format: day "5", month "3" and year "2016" become "05", "03" and "16",
                    // giving "160305".
                    if(dayOt.length()==1){dayOt="0"+dayOt;}
                    if(monthOt.length()==1){monthOt="0"+monthOt;}
                    if(yearOt.length()==4){
                        char [] year = yearOt.toCharArray();
                        yearOt=""+year[2]+year[3];
                    }
                    if(dayDo.length()==1){dayDo="0"+dayDo;}
                    if(monthDo.length()==1){monthDo="0"+monthDo;}
                    if(yearDo.length()==4){
                        char [] year = yearDo.toCharArray();
                        yearDo=""+year[2]+year[3];
                    }
                    Log.d("Parking_Map", "От: "+dayOt+monthOt+yearOt+" До: "+dayDo+monthDo+yearDo+" id = "+id);


                    // Dates are stored as yyMMdd
                    String date_ot=""+yearOt+monthOt+dayOt;
                    String date_do=""+yearDo+monthDo+dayDo;
                    dbHelper = new MarkDatabaseHelper(Parking_Map.this);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // BETWEEN compares the equal-length yyMMdd strings as text, which orders them
                    // like dates within one century and includes both end days. Rows come newest
                    // first.
                    Cursor cursor = db.query("marktable", null, "typePack = '02' AND idDiv = ? AND date BETWEEN ? AND ?", new String[]{id, date_ot, date_do}, null, null, "date DESC");
                    Log.e("Parking_Map", "Получено "+cursor.getCount()+" точек");
                    // With no rows the activity shows a message and finishes, and no ZoomWatcher
                    // is started, so loaderThread stays null.
                    if(cursor.moveToFirst()){

                        int typePackCol = cursor.getColumnIndex("typePack");
                        int idDivCol = cursor.getColumnIndex("idDiv");
                        int dateCol = cursor.getColumnIndex("date");
                        int timeCol = cursor.getColumnIndex("time");
                        int lenCol = cursor.getColumnIndex("len");
                        int lonCol = cursor.getColumnIndex("longitude");

                        do{

                            String typePack = cursor.getString(typePackCol);
                            Log.e("Parking_Map", "type_pack = "+typePackCol+" id_div = "+idDivCol+" data = "+dateCol+" time = "+timeCol+" len = "+lenCol+" lon = "+lonCol);
                            // Only rows whose typePack is "02" become markers.
                            if(typePack.equalsIgnoreCase("02")){

                                // The "len" column is read as the latitude.
                                double lat = toDouble(cursor.getString(lenCol));
                                double lon = toDouble(cursor.getString(lonCol));

                                String dateRaw = ""+cursor.getString(dateCol);
                                char [] dateChars = dateRaw.toCharArray();
                                // Reorders the stored yyMMdd into dd-MM-yy for the bubble title:
                                // "160305" becomes "05-03-16". A value shorter than six characters
                                // throws, which the catch below handles.
                                String date_text = ""+dateChars[4]+dateChars[5]+"-"+dateChars[2]+dateChars[3]+"-"+dateChars[0]+dateChars[1];
                                Log.e("Parking_Map", "date_text= "+date_text);

                                String timeRaw = ""+cursor.getString(timeCol);
                                char [] timeChars = timeRaw.toCharArray();
                                // Splits HHmmss into HH:mm:ss, so "142530" becomes "14:25:30".
                                String time_text = ""+timeChars[0]+timeChars[1]+":"+timeChars[2]+timeChars[3]+":"+timeChars[4]+timeChars[5];
                                Log.e("Parking_Map", "time_text= "+time_text);

                                GeoPoint point = new GeoPoint(lat, lon);
                                org.osmdroid.bonuspack.overlays.Marker marker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
                                marker.setPosition(point);
                                marker.setIcon(getResources().getDrawable(R.drawable.parking_point));
                                marker.setInfoWindow(new org.osmdroid.bonuspack.overlays.MarkerInfoWindow(R.layout.bonuspack_bubble, HybridMap.mapView));
                                marker.setTitle(getResources().getString(R.string.data)+date_text);
                                marker.setSnippet(getResources().getString(R.string.time) + time_text);
                                // Every marker opens its bubble as soon as it is created.
                                marker.showInfoWindow();
                                HybridMap.mapView.getOverlays().add(marker);

                                // Because rows come newest first, the map centers on the most
                                // recent parking point, and later rows do not move it.
                                if(centerLat==0D && centerLon==0D){

                                    Log.e("Parking_Map", "Центер установлен!");
                                    centerLat = lat;
                                    centerLon = lon;
                                    HybridMap.centerOn(centerLat, centerLon);

                                }

                            }
                        }while(cursor.moveToNext());
                        cursor.close();
                        // The watcher starts only after markers are added and the cursor is
                        // closed, and it keeps running until isActive turns false.
                        loaderThread = new Thread(new ZoomWatcher());
                        loaderThread.start();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.no_date_mapview), Toast.LENGTH_LONG).show();
                        cursor.close();
                        finish();
                    }
                    dbHelper.close();

                } catch(Exception e){
                    Toast.makeText(this, getResources().getString(R.string.error_lc),Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Parking_Map","OnStop");
        isActive = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on screen: the zoom watcher that onStop ended starts again.
        isActive = true;
        // A null loaderThread means onCreate never started a watcher, for example when no rows
        // were found, so none is started here either.
        if (loaderThread != null && !loaderThread.isAlive()) {
            loaderThread = new Thread(new ZoomWatcher());
            loaderThread.start();
        }
    }

    /**
     * Throws NumberFormatException on text that is not a number and NullPointerException on null;
     * in onCreate both reach the catch block.
     */
    public double toDouble(String text) {
        return Double.parseDouble(text);
    }

    @Override
    protected void onResume(){
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS fixes are requested at most every 3000 ms with no minimum distance. The listener
            // is removed in onPause under the same permission test.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000,0,locationListener);
            updateGpsStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
    }
    /**
     * Fixes and provider changes all end in handleLocation or updateGpsStatus.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) { handleLocation(location); }

        @Override
        public void onProviderDisabled(String provider) { updateGpsStatus(); }

        @Override
        public void onProviderEnabled(String provider) {
            updateGpsStatus();
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                // A newly enabled provider may have no last fix; handleLocation drops null and
                // non-GPS locations.
                handleLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
            }
        }
    };

    private void updateGpsStatus() {
        // The later branches replace this text, leaving "On" in green or "Off" in red.
        gpsStatusView.setText("GPS: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsStatusView.setText("On");
            gpsStatusView.setTextColor(Color.GREEN);
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsStatusView.setText("Off");
            gpsStatusView.setTextColor(Color.RED);
        }
    }

    private void handleLocation(Location location) {
        if (location != null) {
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                updateLocation(location);
            }
        }
    }

    /**
     * The first fix only places a marker with the inv icon. Each later fix shows the coordinates,
     * reveals both buttons, replaces the marker with one using the man20 icon and, if tracking is
     * on, recenters the map.
     */
    public void updateLocation(Location location) {

        // The cast truncates toward zero: 50.4500001 becomes 50450000.
        latE6 = (int) (location.getLatitude() * 1E6);
        lonE6 = (int) (location.getLongitude() * 1E6);

        if(locationMarker==null){

            // osmdroid's int constructor takes E6 values, so latE6 and lonE6 go in unchanged.
            GeoPoint point = new GeoPoint(latE6, lonE6);
            locationMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
            locationMarker.setPosition(point);
            locationMarker.setIcon(getResources().getDrawable(R.drawable.inv));
            HybridMap.mapView.getOverlays().add(locationMarker);

        } else {

            Toast.makeText(this,"Lat = "+latE6+" Lon = "+lonE6, Toast.LENGTH_LONG).show();
            actionButton.setVisibility(View.VISIBLE);
            trackButton.setVisibility(View.VISIBLE);
            // The old marker is removed before a new one is added, so the overlays keep one
            // position marker.
            HybridMap.mapView.getOverlays().remove(locationMarker);
            HybridMap.mapView.invalidate();
            GeoPoint point = new GeoPoint(latE6, lonE6);
            locationMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
            locationMarker.setPosition(point);
            locationMarker.setIcon(getResources().getDrawable(R.drawable.man20));
            HybridMap.mapView.getOverlays().add(locationMarker);

            // Centering follows the fix only while the toggle is checked, and only when both
            // coordinates are nonzero.
            if(trackButton.isChecked()){
                if(latE6!=0 && lonE6!=0){

                    // Degrees from the E6 value, so 50450000 becomes "50.45" and then 50.45, for
                    // any number of integer digits and either sign.
                    String latText = String.valueOf(latE6 / 1E6);
                    Log.e("Parking_Map", "lat = "+latText);
                    double lat1 = Double.parseDouble(latText);

                    String lonText = String.valueOf(lonE6 / 1E6);
                    Log.e("Parking_Map", "lon = "+lonText);
                    double lon1 = Double.parseDouble(lonText);
                    Log.e("Parking_Map", "lat1 = "+lat1+" Lon1 = "+lon1);
                    HybridMap.centerOn(lat1,lon1);
                }
            }

        }

    }

    // Polls the map zoom level while the activity is active and updates the scale label
    private class ZoomWatcher implements Runnable {

        public int zoom;
        /**
         * Set from the map's zoom when the runnable is built, so the label first changes only
         * after the zoom changes.
         */
        int lastZoom = HybridMap.mapView.getZoomLevel();

        @Override
        public void run() {
            // The loop polls with no pause and posts only when the zoom differs from the previous
            // pass.
            while (isActive){

                zoom = HybridMap.mapView.getZoomLevel();
                if(zoom<lastZoom || zoom>lastZoom){

                    // Views are changed only on the UI thread, so the label update is posted
                    // there. The posted code reads the zoom field when it runs, which may be a
                    // newer value than the one that triggered the post.
                    distanceView.post(new Runnable() {
                        @Override
                        public void run() {

                            // Only zoom levels 8 to 18 have a label; any other level leaves the
                            // previous text.
                            if(zoom==18){distanceView.setText("30м");}
                            if(zoom==17){distanceView.setText("50м");}
                            if(zoom==16){distanceView.setText("100м");}
                            if(zoom==15){distanceView.setText("300м");}
                            if(zoom==14){distanceView.setText("500м");}
                            if(zoom==13){distanceView.setText("1км");}
                            if(zoom==12){distanceView.setText("2км");}
                            if(zoom==11){distanceView.setText("3км");}
                            if(zoom==10){distanceView.setText("5км");}
                            if(zoom==9){distanceView.setText("10км");}
                            if(zoom==8){distanceView.setText("30км");}

                        }
                    });
                }

                lastZoom=zoom;
            }
            // Sets this thread's own interrupt flag just before run returns and the thread ends.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes a View, so it can serve as a click handler. It centers on the last fix and does
     * nothing before one arrives, because both coordinates are still 0.
     */
    public void me_on_cart(View view){

        if(latE6!=0 && lonE6!=0){

            // Same conversion as in updateLocation: 30523400 becomes "30.5234".
            String latText = String.valueOf(latE6 / 1E6);
            Log.e("Parking_Map", "lat = "+latText);
            double lat1 = Double.parseDouble(latText);

            String lonText = String.valueOf(lonE6 / 1E6);
            Log.e("Parking_Map", "lon = "+lonText);
            double lon1 = Double.parseDouble(lonText);
            Log.e("Parking_Map", "lat1 = "+lat1+" Lon1 = "+lon1);
            HybridMap.centerOn(lat1,lon1);

        }

    }

}
