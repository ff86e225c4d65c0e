/*
 * Loads one device's stored fixes for a date range from the SQLite table "marktable" and draws
 * them on the map view held by HybridMap, but only after checking that
 * MainWindowActivity.mapFilePath ends in "map". Each fix gets a marker with date, time and speed,
 * and each leg between fixes gets a rotated arrow at its great-circle midpoint. The first and last
 * fixes get their own icons, and a red route line through all fixes comes from OSRMRoadManager.
 * The ZoomWatcher thread turns zoom changes into a scale label while isActive is true; onStop
 * clears that flag and onRestart starts a new watcher. GPS updates are registered in onResume and
 * removed in onPause, and they move the user's own marker and can recentre the map.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

import smd.ua.markV2.R;

/**
 * Every overlay made here is added to HybridMap.mapView, so that view must exist before this
 * activity's onCreate runs.
 */
public class Theft_Map extends Activity implements IRegisterReceiver {

    //Интерфейсные объекты
    public TextView gpsStatusText;
    /**
     * Changed only from the UI thread: ZoomWatcher reaches it through post rather than setting
     * text directly.
     */
    public static TextView distanceText;
    /**
     * Hidden until updateLocation sees a second fix; once shown and checked, each later GPS fix
     * recentres the map.
     */
    public ToggleButton trackToggle;

    //OSM объекты
    public org.osmdroid.bonuspack.overlays.Marker myMarker;
    /**
     * Speed text of the row being read, put into that row's marker bubble.
     */
    String speed;
    /**
     * Reassigned for each fix, so after the loop it holds the last fix's marker, which then gets
     * the end icon.
     */
    org.osmdroid.bonuspack.overlays.Marker trackMarker;
    org.osmdroid.bonuspack.routing.RoadManager roadManager;
    /**
     * Every fix in query order; the whole list goes to roadManager.getRoad for the red route line.
     */
    ArrayList<GeoPoint> trackPoints;
    GeoPoint lastPoint;

    //"Свои" объекты
    public static volatile boolean isActive;
    public Thread trackThread;
    public Button actionButton;
    public ImageView mapImageView;

    //Переменные
    double centerLat = 0.0d;
    double centerLon = 0;
    /**
     * Latest GPS fix in microdegrees (degrees times 1E6, truncated); zero means no fix yet, which
     * me_on_cart and the recentre step test for.
     */
    public int lat, lon;
    static MarkDatabaseHelper dbHelper;
    /**
     * Previous fix of the track, needed for the midpoint and arrow angle of the next leg.
     */
    double prevLat = 0.0d, prevLon = 0.0d;


    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.map_view);

        // With no map path set there is nothing to show, so the activity closes with a message.
        if (MainWindowActivity.mapFilePath.equalsIgnoreCase("")) {
            Toast.makeText(this, getResources().getString(R.string.error_map_path), Toast.LENGTH_LONG).show();
            finish();
        } else {
            //Получаем расширение файла
            String extension = new File(MainWindowActivity.mapFilePath).getName();
            // Text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
            // kept, e.g. "city" stays "city" and fails the check below.
            int dot = extension.lastIndexOf(".");
            extension = extension.substring(dot + 1);
            Log.d("Theft_Map", "Формат карты = " + extension);
            if (!extension.equalsIgnoreCase("map")) {
                Data_Piker_Map.progressDialog.dismiss();
                Toast.makeText(this, getResources().getString(R.string.format_error), Toast.LENGTH_LONG).show();
                finish();
            } else {
                //Получаем компененты
                isActive = true;
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                gpsStatusText = (TextView) findViewById(R.id.tvEnabledGPS);
                trackToggle = (ToggleButton) findViewById(R.id.trackGPS);
                roadManager = new org.osmdroid.bonuspack.routing.OSRMRoadManager();
                trackPoints = new ArrayList<>();
                distanceText = (TextView) findViewById(R.id.textView45);
                actionButton = (Button) findViewById(R.id.button4);
                // Both controls wait for a second GPS fix; see updateLocation.
                actionButton.setVisibility(View.INVISIBLE);
                trackToggle.setVisibility(View.INVISIBLE);
                mapImageView = (ImageView) findViewById(R.id.imageView);

                //Проверка разрешения экрана и если что то подгоняем под то что нужно
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                Log.e("Theft_Map", "wid=" + width + " hei=" + height);
                // Image width is chosen by exact screen size, e.g. 720x1280 gives 65 and 1080x1920
                // gives 49; every other size, rotated ones included, gets 87.
                if (height == 1280 && width == 720)
                    mapImageView.getLayoutParams().width = 65; //720x1280
                else if (height == 960 && width == 540)
                    mapImageView.getLayoutParams().width = 87; //540x960
                else if (height == 1920 && width == 1080)
                    mapImageView.getLayoutParams().width = 49; //1080x1920
                else
                    mapImageView.getLayoutParams().width = 87; //остальные

                try {
                    Log.e("Theft_Map", "Приходит интент");
                    //Получение данных из Активити
                    Intent intent = this.getIntent();
                    // A missing extra gives null, and the length calls below then throw into the
                    // catch, which shows error_lc and closes.
                    String id_div = intent.getStringExtra("id_dev");
                    String day = intent.getStringExtra("day_ot");
                    String month = intent.getStringExtra("month_ot");
                    String year = intent.getStringExtra("year_ot");
                    String day_d = intent.getStringExtra("day_d_o");
                    String month_d = intent.getStringExtra("month_d_o");
                    String year_d = intent.getStringExtra("year_d_o");

                    //Дополнение 0 (для имени поиска в базе!)
                    if (day.length() == 1) day = "0" + day;
                    if (month.length() == 1) month = "0" + month;
                    if (year.length() == 4) {
                        //Четырёхзначный год (например: 2015)
                        char[] yearChars = year.toCharArray();
                        year = "" + yearChars[2] + yearChars[3];
                    }
                    if (day_d.length() == 1) day_d = "0" + day_d;
                    if (month_d.length() == 1) month_d = "0" + month_d;
                    if (year_d.length() == 4) {
                        //Четырёхзначный год (например: 2015)
                        char[] yearChars = year_d.toCharArray();
                        year_d = "" + yearChars[2] + yearChars[3];
                    }

                    //Приведение к формату чя поиска в БД
                    String date_from = year + month + day;
                    String date_to = year_d + month_d + day_d;
                    // Order must match the three placeholders in the query: device id, start date,
                    // end date.
                    String date_name[] = new String[]{id_div, date_from, date_to};

                    //Работа с базой
                    dbHelper = new MarkDatabaseHelper(Theft_Map.this);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Rows come oldest first (date, time), so the first row drawn, with the start
                    // icon, is the earliest fix and the last row, with the end icon, the latest.
                    // BETWEEN compares text, which works only because both bounds and the stored
                    // dates are fixed-width YYMMDD.
                    Cursor cursor = db.query("marktable", null, "typePack = '03' AND idDiv = ? AND date BETWEEN ? AND ?", date_name, null, null, "date, time");
                    Log.e("Theft_Map", "c= " + cursor.getCount());
                    // No rows in the range shows no_date and closes the activity.
                    if (cursor.moveToFirst()) {
                        int typepackColIndex = cursor.getColumnIndex("typePack");
                        cursor.getColumnIndex("idDiv");
                        int dateColIndex = cursor.getColumnIndex("date");
                        int timeColIndex = cursor.getColumnIndex("time");
                        int latColIndex = cursor.getColumnIndex("len");
                        int lonColIndex = cursor.getColumnIndex("longitude");
                        int speedColIndex = cursor.getColumnIndex("speed");
                        int firstPoint = 0;
                        do {
                            String type_pack = cursor.getString(typepackColIndex);
                            // Repeats the query's typePack filter, so in practice every row is
                            // drawn.
                            if (type_pack.equalsIgnoreCase("03")) {
                                double lat1 = parseCoordinate(cursor.getString(latColIndex));
                                double lon1 = parseCoordinate(cursor.getString(lonColIndex));
                                // Stored date YYMMDD is shown as DD-MM-YY, e.g. "150305" gives
                                // "05-03-15"; time HHMMSS becomes HH:MM:SS. A value shorter than
                                // six characters throws and ends in the catch.
                                char[] dateChars = ("" + cursor.getString(dateColIndex)).toCharArray();
                                String date_text = "" + dateChars[4] + dateChars[5] + "-" + dateChars[2] + dateChars[3] + "-" + dateChars[0] + dateChars[1];
                                Log.e("Theft_Map", "date_text= " + date_text);
                                char[] timeChars = ("" + cursor.getString(timeColIndex)).toCharArray();
                                String time_text = "" + timeChars[0] + timeChars[1] + ":" + timeChars[2] + timeChars[3] + ":" + timeChars[4] + timeChars[5];
                                Log.e("Theft_Map", "time_text= " + time_text);
                                speed = cursor.getString(speedColIndex);
                                Log.e("Theft_Map", "type_pack= " + type_pack + " len1= " + lat1 + " lon1= " + lon1 + " date= " + dateColIndex + " time= " + timeColIndex);

                                //GeoPoint[] нам нужны для Polyline
                                lastPoint = new GeoPoint(lat1, lon1);
                                trackPoints.add(lastPoint);

                                //Включение маркеров
                                trackMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
                                trackMarker.setPosition(lastPoint);
                                // firstPoint is 0 only for the first fix: it gets the start icon
                                // and an open bubble, while each later fix gets the middle icon
                                // plus an arrow on the leg from the previous fix.
                                if (firstPoint == 0)
                                    trackMarker.setIcon(getResources().getDrawable(R.drawable.thieft_first));
                                else {
                                    trackMarker.setIcon(getResources().getDrawable(R.drawable.thieft220yel_bez));
                                    //Середины
                                    computeMidpoint(prevLat, prevLon, lat1, lon1);
                                    Log.e("Theft_Map", "mid_len = " + midLat + " mid_lon = " + midLon);
                                    //GeoPoint для середины
                                    GeoPoint middle_point = new GeoPoint(midLat, midLon);
                                    org.osmdroid.bonuspack.overlays.Marker marker1 = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
                                    marker1.setPosition(middle_point);

                                    //Добовление стрелочки!
                                    double angle = MainWindowActivity.calculateAngle(prevLat, prevLon, lat1, lon1);
                                    Log.e("Theft_Map", "Angle = " + angle);
                                    Bitmap arrow = MainWindowActivity.rotateBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_center1), angle);
                                    marker1.setIcon(new BitmapDrawable(getResources(), arrow));
                                    HybridMap.mapView.getOverlays().add(marker1);
                                }
                                //Предыдущие точки!
                                prevLat = lat1;
                                prevLon = lon1;

                                //== Все опции особой точки!
                                trackMarker.setInfoWindow(new org.osmdroid.bonuspack.overlays.MarkerInfoWindow(R.layout.bonuspack_bubble, HybridMap.mapView));
                                trackMarker.setTitle(getResources().getString(R.string.data) + date_text);
                                trackMarker.setSnippet(getResources().getString(R.string.time) + time_text);
                                trackMarker.setSubDescription(getResources().getString(R.string.speed) + speed + getResources().getString(R.string.km_ch));
                                if (firstPoint == 0) {
                                    trackMarker.showInfoWindow();
                                    firstPoint = 1;
                                }
                                HybridMap.mapView.getOverlays().add(trackMarker);
                                //Центрирование карты на первой точке
                                if (centerLat == 0 && centerLon == 0) {
                                    Log.e("Theft_Map", "Центер установлен!");
                                    centerLat = lat1;
                                    centerLon = lon1;
                                    HybridMap.centerOn(centerLat, centerLon);
                                }
                            }
                        } while (cursor.moveToNext());

                        //Последняя точка
                        trackMarker.setPosition(lastPoint);
                        trackMarker.setIcon(getResources().getDrawable(R.drawable.thieft_end));
                        trackMarker.showInfoWindow();
                        HybridMap.mapView.getOverlays().add(trackMarker);

                        //Создание Polyline
                        HybridMap.mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        // Route through all fixes in order, drawn as a red line one pixel wide on
                        // top of the markers.
                        org.osmdroid.bonuspack.overlays.Polyline roadOverlay = org.osmdroid.bonuspack.routing.RoadManager.buildRoadOverlay(roadManager.getRoad(trackPoints), this);
                        roadOverlay.setColor(Color.RED);
                        roadOverlay.setWidth(1.0f);
                        HybridMap.mapView.getOverlays().add(roadOverlay);

                        //Setup the background thread
                        trackThread = new Thread(new ZoomWatcher());
                        // Started only when a track was drawn, so trackThread stays null
                        // otherwise.
                        trackThread.start();

                    } else {
                        Toast.makeText(this, getResources().getString(R.string.no_date), Toast.LENGTH_LONG).show();
                        cursor.close();
                        finish();
                    }
                    cursor.close();
                    dbHelper.close();
                } catch (Exception ex) {
                    // Any failure above, such as a bad number, a short date or a route error,
                    // shows error_lc and closes the activity.
                    Toast.makeText(this, getResources().getString(R.string.error_lc), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Polls the zoom level with no pause while isActive holds, and posts a new scale label only
     * when the level changes.
     */
    private class ZoomWatcher implements Runnable {

        /**
         * Read once when the watcher is built, so the first change is measured from the zoom at
         * that moment.
         */
        int lastZoom = HybridMap.mapView.getZoomLevel();
        public int zoom;

        //Обновляем подпись масштаба при изменении зума
        @Override
        public void run() {
            while (isActive) {
                zoom = HybridMap.mapView.getZoomLevel();
                if (zoom < lastZoom || zoom > lastZoom) {
                    //Background callback
                    distanceText.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only zoom levels 8 to 18 have labels; any other level leaves the
                            // previous text in place.
                            if (zoom == 18)
                                distanceText.setText("30м");
                            if (zoom == 17)
                                distanceText.setText("50м");
                            if (zoom == 16)
                                distanceText.setText("100м");
                            if (zoom == 15)
                                distanceText.setText("300м");
                            if (zoom == 14)
                                distanceText.setText("500м");
                            if (zoom == 13)
                                distanceText.setText("1км");
                            if (zoom == 12)
                                distanceText.setText("2км");
                            if (zoom == 11)
                                distanceText.setText("3км");
                            if (zoom == 10)
                                distanceText.setText("5км");
                            if (zoom == 9)
                                distanceText.setText("10км");
                            if (zoom == 8)
                                distanceText.setText("30км");
                        }
                    });
                }
                lastZoom = zoom;
            }
            // Reached once isActive is false; the thread then returns and ends.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Theft_Map", "OnStop");
        // Ends the ZoomWatcher loop while the activity is not visible.
        isActive = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on screen: the zoom watcher that onStop ended starts again.
        isActive = true;
        // No watcher when no track was drawn, and isAlive keeps a second watcher from running
        // beside a live one.
        if (trackThread != null && !trackThread.isAlive()) {
            trackThread = new Thread(new ZoomWatcher());
            trackThread.start();
        }
    }

    /**
     * Non-numeric text throws NumberFormatException and null throws NullPointerException; in
     * onCreate both end in the catch.
     */
    public double parseCoordinate(String value) {
        return Double.parseDouble(value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GPS fixes every 3000 ms with no minimum distance, delivered only while the activity is
        // in the foreground; onPause removes them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
        updateGpsStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
    }


    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            updateGpsStatus();
        }

        @Override
        public void onProviderEnabled(String provider) {
            updateGpsStatus();
            // The last known location can be null; handleLocation ignores null.
            Location lastLocation = locationManager.getLastKnownLocation(provider);
            handleLocation(lastLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
            }
        }
    };


    private void handleLocation(Location location) {
        if (location != null) {
            // Fixes from providers other than GPS are dropped.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                updateLocation(location);
            }
        }
    }

    private void updateGpsStatus() {

        // Replaced at once by the On or Off text set below.
        gpsStatusText.setText("GPS: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsStatusText.setText("On");
            gpsStatusText.setTextColor(Color.GREEN);
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsStatusText.setText("Off");
            gpsStatusText.setTextColor(Color.RED);
        }
    }

    public void updateLocation(Location curLocation) {
        // Degrees to microdegrees, truncated toward zero, e.g. 50.4500012 becomes 50450001.
        lat = (int) (curLocation.getLatitude() * 1E6);
        lon = (int) (curLocation.getLongitude() * 1E6);

        // The first fix adds a marker with the inv icon and leaves the controls hidden; each later
        // fix shows them and swaps in a new marker with the man20 icon.
        if (myMarker == null) {
            GeoPoint myPoint = new GeoPoint(lat, lon);
            myMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
            myMarker.setPosition(myPoint);
            myMarker.setIcon(getResources().getDrawable(R.drawable.inv));
            HybridMap.mapView.getOverlays().add(myMarker);
        } else {
            //Если маркер уже добавлен
            actionButton.setVisibility(View.VISIBLE);
            trackToggle.setVisibility(View.VISIBLE);
            // The old marker is removed before the new one is added, so only one own-position
            // marker stays on the map.
            HybridMap.mapView.getOverlays().remove(myMarker);
            HybridMap.mapView.invalidate();
            //Update маркера
            GeoPoint myPoint = new GeoPoint(lat, lon);
            myMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
            myMarker.setPosition(myPoint);
            myMarker.setIcon(getResources().getDrawable(R.drawable.man20));
            HybridMap.mapView.getOverlays().add(myMarker);

            // Recentring happens only with the toggle on and a nonzero fix.
            if (trackToggle.isChecked() && lat != 0 && lon != 0) {
                // Turns microdegrees back into degrees, e.g. 50450001 becomes "50.450001".
                String latText = String.valueOf(lat / 1E6);
                Log.e("Theft_Map", "lat = " + latText);
                double latDegrees = Double.parseDouble(latText);

                String lonText = String.valueOf(lon / 1E6);
                Log.e("Theft_Map", "lon = " + lonText);
                double lonDegrees = Double.parseDouble(lonText);

                Log.e("Theft_Map", "lat1 = " + latDegrees + " Lon1 = " + lonDegrees);
                HybridMap.centerOn(latDegrees, lonDegrees);
                HybridMap.centerOn(latDegrees, lonDegrees);
            }
        }
    }

    /**
     * Outputs of computeMidpoint, read by onCreate right after each call.
     */
    public double midLat = 0.0d;
    public double midLon = 0.0d;

    /**
     * Great-circle midpoint: Bx and By place the second point relative to the first's meridian,
     * then atan2 gives latitude and longitude. For (0,0) and (0,90), dLon is pi/2, Bx is 0 and By
     * is 1, so the latitude is atan2(0, sqrt 2), which is 0, and the longitude is atan2(1,1),
     * which is 45 degrees. The longitude is not wrapped into plus or minus 180.
     */
    public void computeMidpoint(double lat1, double lon1, double lat2, double lon2) {
        double lat = 0.0, lon = 0.0;
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        lat = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        lon = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        //Перевод в градусы!
        midLat = Math.toDegrees(lat);
        midLon = Math.toDegrees(lon);
    }

    //Кнопка Меня!
    public void me_on_cart(View view) {
        // Does nothing until a GPS fix has arrived, since lat and lon stay zero until then.
        if (lat != 0 && lon != 0) {
            // Microdegrees back to degrees, e.g. 50450001 gives 50.450001, then the map is centred
            // on the user's last fix.
            String new_lat = String.valueOf(lat / 1E6);
            Log.e("Theft_Map", "lat = " + new_lat);
            double new_lat_d = Double.parseDouble(new_lat);

            String new_lon = String.valueOf(lon / 1E6);
            Log.e("Theft_Map", "lon = " + new_lon);
            double new_lon_d = Double.parseDouble(new_lon);

            Log.e("Theft_Map", "lat1 = " + new_lat_d + " Lon1 = " + new_lon_d);
            HybridMap.centerOn(new_lat_d, new_lon_d);
        }
    }

}
