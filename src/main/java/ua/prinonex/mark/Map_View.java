/*
 * Shows on an osmdroid map the stored track of one device over a date range, read from the
 * "marktable" SQLite table, together with the phone's live GPS position. onCreate checks the map
 * file path, builds the query from Intent extras and walks the rows from oldest to newest. For
 * each row it places a marker whose icon depends on the packet type, draws direction arrows and
 * sums the distance, then asks the routing service for a red and a blue road. A ZoomWatcher thread
 * keeps a scale label in step with the zoom level while the static running flag is true, and
 * onResume and onPause attach and detach the GPS listener that feeds updatePosition. The map view
 * itself is the static HybridMap.mapView, shared with other screens.
 */
package ua.prinonex.mark;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

import smd.ua.markV2.R;

/**
 * The class declares no receiver methods, so the registerReceiver and unregisterReceiver it
 * inherits from Activity are what satisfy IRegisterReceiver.
 */
public class Map_View extends Activity implements IRegisterReceiver {
    private static final String TAG = "Map_View";

    /**
     * A value of 0,0 means "not set yet", so a stored point at exactly 0,0 leaves the centre unset
     * and the next non-zero point is used instead.
     */
    double centerLatitude=0, centerLongitude=0; // центр координат карты
    /**
     * Output of computeDestination; read these right after each call, since the next call
     * overwrites them.
     */
    public  double destLatitude=0,destLongitude=0;

    public ImageView mapImage;
    /**
     * Static so that the ZoomWatcher thread can reach it, but its text is only changed through
     * post, on the UI thread.
     */
    public static TextView scaleText;
    public ToggleButton trackToggle;
    String statusText = "", packType, speed;
    public Thread zoomThread;
    /**
     * Loop flag of ZoomWatcher. It is volatile so that the false written by onStop on the UI
     * thread is seen by the watcher thread.
     */
    public static volatile boolean running;
    public Button locateButton;

    private LocationManager locationManager;
    /**
     * Forwards GPS fixes and provider changes to onGpsLocation and updateGpsStatus; it is
     * registered in onResume and removed in onPause.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            onGpsLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            updateGpsStatus();
        }

        @Override
        public void onProviderEnabled(String provider) {
            updateGpsStatus();
            // getLastKnownLocation may return null right after the provider turns on, and
            // onGpsLocation ignores a null.
            onGpsLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                // Пока пусто
            }
        }
    };
    public TextView gpsStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view);
        // Each failure branch closes the wait dialog opened by Data_Piker_Map before finishing,
        // otherwise it would stay on screen.
        if (MainWindowActivity.mapFilePath.equalsIgnoreCase("")) {
            Data_Piker_Map.progressDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.error_map_path), Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            File file = new File(MainWindowActivity.mapFilePath);
            String file_name = file.getName();
            // Takes the text after the last dot, e.g. "area.map" gives "map". A name without a dot
            // makes lastIndexOf return -1, so the whole name is compared and only a file named
            // exactly "map" passes.
            String file_extension = file_name.substring(file_name.lastIndexOf(".") + 1);
            Log.d(TAG, "Формат карты = "+file_extension);
            if (!file_extension.equalsIgnoreCase("map")) {
                Data_Piker_Map.progressDialog.dismiss();
                Toast.makeText(this, getResources().getString(R.string.format_error), Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                running = true;
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                gpsStatus = (TextView) findViewById(R.id.tvEnabledGPS);
                trackToggle = (ToggleButton) findViewById(R.id.trackGPS);
                distanceText = (TextView) findViewById(R.id.textView7);
                scaleText = (TextView) findViewById(R.id.textView45);
                locateButton = (Button) findViewById(R.id.button4);
                // The locate and track controls stay hidden until updatePosition gets a second GPS
                // fix.
                locateButton.setVisibility(View.INVISIBLE);
                trackToggle.setVisibility(View.INVISIBLE);

                //////************Масштабная линейка***********************
                mapImage = (ImageView) findViewById(R.id.imageView);

                // The scale bar image width is picked by exact screen size in pixels: 720x1280
                // gives 65, 1080x1920 gives 49, and 540x960 or any other size gives 87.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                Log.e(TAG, "wid="+width+" hei="+height);

                if((height == 1280)&&(width == 720)){
                    mapImage.getLayoutParams().width = 65;
                }
                else if ((height == 960)&&(width == 540)) {
                    mapImage.getLayoutParams().width = 87;
                }
                else if ((height == 1920)&&(width == 1080)) {
                    mapImage.getLayoutParams().width = 49;
                }
                else  mapImage.getLayoutParams().width = 87;

                ///**************************************************************
                roadManager = new org.osmdroid.bonuspack.routing.OSRMRoadManager();
                endPoints = new ArrayList<>();
                startPoints = new ArrayList<>();
                try{

                    // All seven extras must be present. A missing one is null, its length() call
                    // throws, and the catch block below shows the error toast.
                    Intent intent = getIntent();
                    String dev_id = intent.getStringExtra("id_dev");
                    String day_ot = intent.getStringExtra("day_ot");
                    String month_ot = intent.getStringExtra("month_ot");
                    String year_ot = intent.getStringExtra("year_ot");
                    String day_d_o = intent.getStringExtra("day_d_o");
                    String month_d_o = intent.getStringExtra("month_d_o");
                    String year_d_o = intent.getStringExtra("year_d_o");

                    //Обработка строк для формата базы
                    if (day_ot.length() == 1) day_ot = "0"+day_ot;
                    if (month_ot.length() == 1) month_ot = "0"+month_ot;
                    // A four-character year keeps its last two characters, so each bound date is
                    // six characters, two each for year, month and day.
                    if (year_ot.length() ==4) {
                        char[] yearChars = year_ot.toCharArray();
                        year_ot = ""+yearChars[2]+yearChars[3];
                    }
                    if (day_d_o.length() == 1) day_d_o = "0"+day_d_o;
                    if (month_d_o.length() == 1) month_d_o = "0"+month_d_o;
                    if (year_d_o.length() ==4) {
                        char[] yearChars = year_d_o.toCharArray();
                        year_d_o = ""+yearChars[2]+yearChars[3];
                    }

                    String date_ot = year_ot+month_ot+day_ot;
                    String date_do = year_d_o+month_d_o+day_d_o;
                    Log.d(TAG, "От: "+date_ot+" До: "+date_do);
                    // Bound in order to the three placeholders: device id, then lower and upper
                    // date, both ends included by BETWEEN.
                    String[] tables_columns = {dev_id, date_ot, date_do};   //Массив условий отбора
                    database = new MarkDatabaseHelper(this);
                    SQLiteDatabase db = database.getWritableDatabase();

                    // Rows come newest first. The loop starts at moveToLast and steps back with
                    // moveToPrevious, so points are handled oldest first.
                    Cursor cursor = db.query("marktable",
                            null,
                            "idDiv = ? AND date BETWEEN ? AND ?",
                            tables_columns,
                            null,
                            null,
                            "date DESC, time DESC");
                    Log.d(TAG, "Запрос прошел");
                    Log.d(TAG, "Получено "+cursor.getCount()+" точек");

                    // moveToLast returns false only when no row matched, which leads to the
                    // no-data toast in the else branch.
                    if (cursor.moveToLast()){
                        int columnIndexPackType = cursor.getColumnIndex("typePack");
                        int columnIndexId = cursor.getColumnIndex("idDiv");
                        int columnIndexDate = cursor.getColumnIndex("date");
                        int columnIndexTime = cursor.getColumnIndex("time");
                        int columnIndexLen = cursor.getColumnIndex("len");
                        int columnIndexLon = cursor.getColumnIndex("longitude");
                        int columnIndexSpeed = cursor.getColumnIndex("speed");
                        // count is 0 only for the first, oldest row; it is raised once at the
                        // info-window step and never again.
                        int count = 0;

                        do{
                            packType = cursor.getString(columnIndexPackType);
                            // Prefixing "" turns a null column into the text "null", which is too
                            // short for the index reads below and throws into the catch block.
                            String dateRaw = ""+ cursor.getString(columnIndexDate);
                            char[] dateChars = dateRaw.toCharArray();//Преоразование в масив
                            // The stored value is read as YYMMDD and shown as DD-MM-YY: characters
                            // 4 and 5, then 2 and 3, then 0 and 1.
                            String date_text = "" + dateChars[4] + dateChars[5] + "-" + dateChars[2] + dateChars[3] + "-" + dateChars[0] +dateChars[1]; //форматирование
                            Log.e(TAG,"date_text= "+date_text);
                            String time_int = ""+ cursor.getString(columnIndexTime);
                            Log.e(TAG,"time_text_int= "+time_int);
                            char[] timeChars = time_int.toCharArray();//Преоразование в масив
                            // Same idea for time: HHMMSS becomes HH:MM:SS, so the column needs at
                            // least six characters.
                            String time_text = "" + timeChars[0] + timeChars[1] + ":" + timeChars[2] + timeChars[3] + ":" + timeChars[4] +timeChars[5];
                            Log.e(TAG,"time_text= "+time_text);
                            speed = cursor.getString(columnIndexSpeed);
                            double len = toDouble(cursor.getString(columnIndexLen));                    //Пишем координаты
                            double lon = toDouble(cursor.getString(columnIndexLon));
                            Log.e(TAG,"////////////////////////////////////////////");
                            Log.e(TAG,"type = "+packType+" len = "+len+" lon = "+lon);

                            currentPoint = new GeoPoint(len, lon);
                            pointMarker = new Marker(HybridMap.mapView);
                            pointMarker.setPosition(currentPoint);

                            // The oldest point only sets the anchors. An "01" becomes the first
                            // anchor for blue arrows and a "03" for the other arrows, and any type
                            // other than 01, 02 or 03 keeps the default marker icon.
                            if(count == 0) {                                                            //Определение начала маршрута
                                if(packType.equals("01")){
                                    startPoints.add(currentPoint);
                                    pointMarker.setIcon(getResources().getDrawable(R.drawable.thieft_first));
                                    pointMarker.setSubDescription(getResources().getString(R.string.speed) + speed + getResources().getString(R.string.km_ch));
                                    startLatitude = len;
                                    startLongitude = lon;

                                }
                                if(packType.equals("02")){
                                    pointMarker.setIcon(getResources().getDrawable(R.drawable.parking_point));
                                }
                                if(packType.equals("03")){
                                    endPoints.add(currentPoint);
                                    pointMarker.setIcon(getResources().getDrawable(R.drawable.thieft_end));
                                    pointMarker.setSubDescription(getResources().getString(R.string.speed) + speed + getResources().getString(R.string.km_ch));
                                    endLatitude = len;
                                    endLongitude = lon;
                                }
                                // Seeding prev here makes the distance count from the oldest
                                // point.
                                prevLatitude = len;
                                prevLongitude = lon;
                            }// конец if(count == 0)
                            else { //если не начало маршрута
                                if(packType.equals("01")){
                                    Log.e(TAG,"type01");
                                    startPoints.add(currentPoint);
                                    pointMarker.setIcon(getResources().getDrawable(R.drawable.flash20roz));
                                    pointMarker.setSubDescription(getResources().getString(R.string.speed) + speed + getResources().getString(R.string.km_ch));
                                    // Each later "01" point gets an arrow at the midpoint between
                                    // the previous "01" point and itself, rotated by
                                    // MainWindowActivity.calculateAngle. It then becomes the
                                    // anchor for the next one. computeDestination writes
                                    // destLatitude and destLongitude, so they must be read right
                                    // after the call.
                                    // The first point of its type has no earlier one to point from.
                                    if (startPoints.size() > 1) {
                                        computeDestination(startLatitude, startLongitude, len, lon);//"Добиваем" отрезок
                                        GeoPoint endPoint = new GeoPoint(destLatitude, destLongitude);
                                        Marker pointMarker1 = new Marker(HybridMap.mapView);
                                        pointMarker1.setPosition(endPoint);
                                        double angle = MainWindowActivity.calculateAngle(startLatitude, startLongitude, len, lon);
                                        Log.e(TAG,"Angle = "+angle);
                                        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_center_blue_left);
                                        Bitmap arrowBitmap = MainWindowActivity.rotateBitmap(original, angle);
                                        Drawable arrowDrawable = new BitmapDrawable(getResources(), arrowBitmap);
                                        pointMarker1.setIcon(arrowDrawable);
                                        HybridMap.mapView.getOverlays().add(pointMarker1);
                                    }
                                    startLatitude = len;
                                    startLongitude = lon;
                                }
                                if(packType.equals("02")){
                                    pointMarker.setIcon(getResources().getDrawable(R.drawable.parking_point));
                                }
                                if(packType.equals("03")){
                                    Log.e(TAG,"type03");
                                    endPoints.add(currentPoint);
                                    pointMarker.setIcon(getResources().getDrawable(R.drawable.thieft220yel_bez));
                                    pointMarker.setSubDescription(getResources().getString(R.string.speed) + speed + getResources().getString(R.string.km));
                                    // Same as for "01", but chained through the previous "03"
                                    // point and drawn with the other arrow image.
                                    // The first point of its type has no earlier one to point from.
                                    if (endPoints.size() > 1) {
                                        computeDestination(endLatitude, endLongitude, len, lon);//"Добиваем" отрезок
                                        GeoPoint endPoint = new GeoPoint(destLatitude, destLongitude);
                                        Marker pointMarker1 = new Marker(HybridMap.mapView);
                                        Log.e(TAG,"Рисуем красную точку");
                                        pointMarker1.setPosition(endPoint);
                                        double angle = MainWindowActivity.calculateAngle(endLatitude, endLongitude, len, lon);
                                        Log.e(TAG,"Angle = "+angle);
                                        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_center1_left);
                                        Bitmap arrowBitmap = MainWindowActivity.rotateBitmap(original, angle);
                                        Drawable arrowDrawable = new BitmapDrawable(getResources(), arrowBitmap);
                                        pointMarker1.setIcon(arrowDrawable);
                                        HybridMap.mapView.getOverlays().add(pointMarker1);
                                    }
                                    endLatitude = len;
                                    endLongitude = lon;
                                }
                                // Distance grows when latitude or longitude changed. This keeps
                                // identical points out of haversineKm, where rounding can push the
                                // acos argument above 1 and make the result NaN, which would then
                                // stay in totalDistance.
                                if((prevLatitude != len)||(prevLongitude != lon)){
                                    totalDistance += haversineKm(prevLatitude, prevLongitude, len, lon);
                                    Log.e(TAG, "Пройдено "+totalDistance+" км =+ "+haversineKm(prevLatitude, prevLongitude, len, lon));
                                }
                                prevLatitude = len;
                                prevLongitude = lon;
                            }//конец else
                            // Every marker gets the bubble info window with date as title and time
                            // as snippet.
                            pointMarker.setInfoWindow(new org.osmdroid.bonuspack.overlays.MarkerInfoWindow(R.layout.bonuspack_bubble, HybridMap.mapView));
                            pointMarker.setTitle(getResources().getString(R.string.data) + date_text);
                            pointMarker.setSnippet(getResources().getString(R.string.time) + time_text);
                            // During the loop only the oldest point opens its info window.
                            if (count == 0){
                                pointMarker.showInfoWindow();
                                count++;
                            }
                            HybridMap.mapView.getOverlays().add(pointMarker);
                            //*****Параметры отображения карты
                            if((centerLatitude == 0)&&(centerLongitude == 0)){
                                Log.e(TAG,"Центер установлен!");
                                centerLatitude = len;
                                centerLongitude = lon;
                                HybridMap.centerOn( centerLatitude, centerLongitude);
                            }

                            //*****************************
                        }
                        while (cursor.moveToPrevious()); //переходим к следующей точке
                        // After the loop pointMarker, currentPoint, packType and speed still hold
                        // the newest row. That marker gets its final icon by type ("03" uses
                        // thieft_first here), opens its info window and is added to the overlays.
                        pointMarker.setPosition(currentPoint);
                        if(packType.equals("01")){
                            startPoints.add(currentPoint);
                            pointMarker.setIcon(getResources().getDrawable(R.drawable.flash20roz));
                            pointMarker.setSubDescription(getResources().getString(R.string.speed) + speed + getResources().getString(R.string.km_ch));
                        }
                        if(packType.equals("02")){
                            pointMarker.setIcon(getResources().getDrawable(R.drawable.parking_point));
                        }
                        if(packType.equals("03")){
                            endPoints.add(currentPoint);
                            pointMarker.setIcon(getResources().getDrawable(R.drawable.thieft_first));
                            pointMarker.setSubDescription(getResources().getString(R.string.speed) + speed + getResources().getString(R.string.km_ch));
                        }
                        pointMarker.showInfoWindow();
                        HybridMap.mapView.getOverlays().add(pointMarker);
                        HybridMap.mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        // getRoad asks the OSRM routing service for a road through the points in
                        // list order. The "03" points get a red line and the "01" points a blue
                        // one, both 1 pixel wide.
                        Road road = roadManager.getRoad(endPoints);
                        Polyline roadOverlay = RoadManager.buildRoadOverlay(road, Map_View.this);
                        roadOverlay.setColor(Color.RED);
                        roadOverlay.setWidth(1f);
                        HybridMap.mapView.getOverlays().add(roadOverlay);

                        Road road1 = roadManager.getRoad(startPoints);
                        Polyline roadOverlay1 = RoadManager.buildRoadOverlay(road1, Map_View.this);
                        roadOverlay1.setColor(Color.BLUE);
                        roadOverlay1.setWidth(1f);
                        HybridMap.mapView.getOverlays().add(roadOverlay1);

                        cursor.close();
                        Log.e(TAG, "Всего пройдено "+totalDistance+" км");
                        // Three decimals in the default locale, e.g. 12.34567 km is shown as
                        // "12.346".
                        distanceText.setText(getResources().getString(R.string.dist)+ String.format("%1$.3f", totalDistance) +getResources().getString(R.string.km));
                        // totalDistance is static and would otherwise carry into the next time
                        // this screen opens.
                        totalDistance = 0;
                        // The watcher starts only when points were found. On the other paths
                        // zoomThread stays null, which onRestart checks.
                        ZoomWatcher world = new ZoomWatcher();
                        zoomThread = new Thread(world);
                        zoomThread.start();
                        Data_Piker_Map.progressDialog.dismiss();
                    }
                    else {
                        Toast.makeText(this,getResources().getString(R.string.no_date_mapview), Toast.LENGTH_LONG).show();
                        cursor.close();
                        Data_Piker_Map.progressDialog.dismiss();
                        finish();
                    }
                    // Runs after both the data and the no-data branch; the helper is held in a
                    // static field.
                    database.close();
                }
                catch(Exception e){
                    Toast.makeText(this,getResources().getString(R.string.error_lc), Toast.LENGTH_LONG).show();
                    // The wait dialog closes and the part-counted distance is not carried over.
                    Data_Piker_Map.progressDialog.dismiss();
                    totalDistance = 0;
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG,"OnStop");
        // Makes the ZoomWatcher loop end after its current pass; onRestart starts a new one.
        running = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on screen: the zoom watcher that onStop ended starts again.
        running = true;
        if (zoomThread != null && !zoomThread.isAlive()) {
            zoomThread = new Thread(new ZoomWatcher());
            zoomThread.start();
        }
    }

    /**
     * Double.parseDouble throws NumberFormatException on non-numeric text and NullPointerException
     * on null.
     */
    public double toDouble(String text) {
        return Double.parseDouble(text);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Возобновление работы с датчиком GPS
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
        updateGpsStatus();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Остановка работы с датчиком GPS
        locationManager.removeUpdates(locationListener);
    }
    /**
     * Skips null locations and any provider other than GPS.
     */
    private void onGpsLocation(Location location) {
        if (location != null) {
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                updatePosition(location);
            }
        }
    }
    /**
     * Ends with "On" in green when the GPS provider is enabled, otherwise "Off" in red.
     */
    private void updateGpsStatus() {
        gpsStatus.setText("GPS: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsStatus.setText("On");
            gpsStatus.setTextColor(0xff00ff00);
        }
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsStatus.setText("Off");
            gpsStatus.setTextColor(Color.RED);
        }
    }

    /**
     * While onCreate reads rows, currentPoint and pointMarker hold the row being drawn; afterwards
     * they hold the newest one.
     */
    GeoPoint currentPoint;
    Marker pointMarker;
    public Marker myLocationMarker;
    /**
     * Last GPS fix in millionths of a degree, cut toward zero; 0,0 means no fix yet, which the
     * centring code checks.
     */
    public int latE6 = 0, lonE6 = 0;


    /**
     * Degrees times one million, cut toward zero: 50.4501234 gives 50450123. This int pair is
     * passed to GeoPoint. The first fix adds a marker with the inv icon; each later fix shows the
     * locate and track controls and replaces the marker with one using the man20 icon.
     */
    public void updatePosition(Location loc){
        latE6 = (int) (loc.getLatitude()*1e6);
        lonE6 = (int) (loc.getLongitude()*1e6);

        if(myLocationMarker == null){
            // This local shadows the currentPoint field, so the track data from onCreate is left
            // as it was.
            GeoPoint currentPoint = new GeoPoint(latE6, lonE6);
            myLocationMarker = new Marker(HybridMap.mapView);
            myLocationMarker.setPosition(currentPoint);
            myLocationMarker.setIcon(getResources().getDrawable(R.drawable.inv));
            HybridMap.mapView.getOverlays().add(myLocationMarker);
        }
        else{
            locateButton.setVisibility(View.VISIBLE);
            trackToggle.setVisibility(View.VISIBLE);
            // The old marker is removed before the new one is added, so at most one location
            // marker stays on the map.
            HybridMap.mapView.getOverlays().remove(myLocationMarker);
            HybridMap.mapView.invalidate();
            GeoPoint currentPoint = new GeoPoint(latE6, lonE6);
            myLocationMarker = new Marker(HybridMap.mapView);
            myLocationMarker.setPosition(currentPoint);
            myLocationMarker.setIcon(getResources().getDrawable(R.drawable.man20));
            HybridMap.mapView.getOverlays().add(myLocationMarker);
            // With tracking on, every later non-zero fix recentres the map on the phone.
            if(trackToggle.isChecked() && latE6 != 0 && lonE6 != 0){
                // Degrees from the E6 integer, e.g. 50450100 gives "50.4501", for any number of
                // integer digits and either sign.
                String lat_text = String.valueOf(latE6 / 1E6);
                Log.e(TAG,"lat = "+lat_text);
                double lat1 = Double.parseDouble(lat_text);

                String lon_text = String.valueOf(lonE6 / 1E6);
                Log.e(TAG,"lon = "+lon_text);
                double lon1 = Double.parseDouble(lon_text);
                Log.e(TAG,"lat1 = "+lat1+" Lon1 = "+lon1);
                HybridMap.centerOn(lat1, lon1);
            }
        }
    }

    /**
     * Centres on the last fix, and does nothing until a non-zero fix has arrived. Degrees come
     * from the E6 values as in updatePosition.
     */
    public void me_on_cart(View v){
        if(latE6 != 0 && lonE6 != 0){
            String lat_text = String.valueOf(latE6 / 1E6);
            Log.e(TAG,"lat = "+lat_text);
            double lat1 = Double.parseDouble(lat_text);

            String lon_text = String.valueOf(lonE6 / 1E6);
            Log.e(TAG,"lon = "+lon_text);
            double lon1 = Double.parseDouble(lon_text);

            Log.e(TAG,"lat1 = "+lat1+" Lon1 = "+lon1);
            HybridMap.centerOn(lat1, lon1);
        }

    }

    /**
     * Despite its name, this uses the spherical law of cosines: the central angle from acos is
     * turned into degrees and scaled to km.
     */
    public static double haversineKm( double lat1, double lon1, double lat2, double lon2) {
        double sinPart = sin(toRadians(lat1)) * sin(toRadians(lat2));
        double cosPart = cos(toRadians(lat1)) * cos(toRadians(lat2)) *
                cos(toRadians(lon1 - lon2));
        // Worked number: two points one degree of latitude apart on a meridian give acos of
        // cos(1°), so 1 degree, and 1 × 60 × 1.1515 × 1.609344 ≈ 111.19 km.
        double dist = toDegrees(acos(cosPart + sinPart)) * 60 * 1.1515 * 1.609344;
        return dist;
    }

    public static double toRadians(double degree) {
        return degree * Math.PI / 180;
    }

    public static double toDegrees(double radians) {
        return 180.0 * radians / Math.PI;
    }


    // Midpoint between two coordinates, stored in destLatitude/destLongitude
    public void computeDestination(double lat1, double lng1, double lat2, double lng2)
    {
        // Great-circle midpoint. At the equator, from 0,0 to 0,10, lon is 10°; atan2(sin 10°, 1 +
        // cos 10°) is 5° and the latitude term is atan2(0, …) = 0, so the result is 0,5.
        double lon =  Math.toRadians(lng2 - lng1);
        double lat = Math.toRadians(lat1);
        double lat_2  = Math.toRadians(lat2);
        double lng_source = Math.toRadians(lng1);

        double lng_destination  = Math.atan2(Math.cos(lat_2)*Math.sin(lon), Math.cos(lat) + Math.cos(lat_2)*Math.cos(lon));

        double lat_destination =Math.atan2(Math.sin(lat) + Math.sin(lat_2),
                Math.sqrt((Math.cos(lat)+Math.cos(lat_2)*Math.cos(lon)) *(Math.cos(lat)+Math.cos(lat_2)*Math.cos(lon)) + (Math.cos(lat_2)*Math.sin(lon))*(Math.cos(lat_2)*Math.sin(lon)) ));

        // The source longitude is added back without wrapping into -180..180, so 179 and -177 at
        // the equator give 181.
        lng_destination = lng_destination  + lng_source;

        lat_destination = Math.toDegrees( lat_destination);
        lng_destination = Math.toDegrees(lng_destination);

        destLatitude = lat_destination;
        destLongitude = lng_destination;

    }

    /**
     * Polls the map zoom level in a loop while running is true and, on each change, posts a new
     * scale label text to the UI thread.
     */
    private class ZoomWatcher implements Runnable {
        /**
         * Read when the watcher is built, on the thread creating it, so the label is first set
         * only after the zoom first changes.
         */
        int lastZoom = HybridMap.mapView.getZoomLevel();
        public int zoomLevel;

        @Override
        public void run() {
            while(running) {
                zoomLevel = HybridMap.mapView.getZoomLevel();
                if((zoomLevel < lastZoom)||(zoomLevel > lastZoom)){
                    // The posted task reads zoomLevel when the UI thread runs it, not when it was
                    // posted. Levels outside 8 to 18 leave the previous text in place.
                    scaleText.post(new Runnable() {
                        @Override
                        public void run() {
                            if(zoomLevel == 18) scaleText.setText("30м");
                            if(zoomLevel == 17) scaleText.setText("50м");
                            if(zoomLevel == 16) scaleText.setText("100м");
                            if(zoomLevel == 15) scaleText.setText("300м");
                            if(zoomLevel == 14) scaleText.setText("500м");
                            if(zoomLevel == 13) scaleText.setText("1км");
                            if(zoomLevel == 12) scaleText.setText("2км");
                            if(zoomLevel == 11) scaleText.setText("3км");
                            if(zoomLevel == 10) scaleText.setText("5км");
                            if(zoomLevel == 9) scaleText.setText("10км");
                            if(zoomLevel == 8) scaleText.setText("30км");
                        }
                    });
                }
                lastZoom = zoomLevel;
            }
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Shows the summed track distance in km, set once at the end of onCreate.
     */
    public TextView distanceText;

    ArrayList<GeoPoint> endPoints, startPoints;
    RoadManager roadManager;
    /**
     * Static helper opened in onCreate and closed once the query result has been used.
     */
    static MarkDatabaseHelper database;
    /**
     * Running sum in km of the legs between consecutive points that differ, built in onCreate and
     * reset to 0 after display or on error.
     */
    public static double totalDistance = 0;
    /**
     * prev holds the last point for distance legs; start and end hold the last "01" and "03"
     * points that the next arrow of the same type is drawn from.
     */
    double prevLatitude = 0, prevLongitude = 0, startLatitude = 0, startLongitude = 0, endLatitude = 0, endLongitude = 0, offset = 0;
}
