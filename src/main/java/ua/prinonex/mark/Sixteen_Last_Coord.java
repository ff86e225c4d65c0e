/*
 * Shows up to 16 stored position rows for this device on the shared HybridMap view, and also
 * tracks the phone's own GPS fix. onCreate reads the rows from marktable and adds one marker per
 * row, styled by its packet type. It places rotated arrows midway between consecutive "01" rows
 * and between consecutive "03" rows. It then asks the OSRM road manager for two routes, red
 * through the "03" points and blue through the "01" points. The static mapActive flag links the
 * activity lifecycle to the ZoomWatcher thread, which turns zoom changes into a scale label.
 * onResume and onPause register and remove the GPS listener that feeds showLocation.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

import smd.ua.markV2.R;

/**
 * IRegisterReceiver is satisfied by the registerReceiver and unregisterReceiver methods that
 * Activity inherits from Context, so no extra methods are written for it here.
 */
public class Sixteen_Last_Coord extends Activity implements IRegisterReceiver
{
    /**
     * Read once when the instance is created, so a later change to MainWindowActivity.deviceId
     * does not change which rows this screen queries.
     */
    public String idDiv = MainWindowActivity.deviceId;
    /**
     * Zero in both means no map center has been chosen yet; the first parsed row sets them.
     */
    double centerLat = 0, centerLon = 0;
    String packType, speed, placeholder = "";
    /**
     * Microdegree copies of the last GPS fix. Both zero means no fix has arrived yet, which the
     * follow branch of showLocation and me_on_cart check before centering.
     */
    public int latitudeE6 = 0, longitudeE6 = 0;
    public Thread worker;
    static MarkDatabaseHelper dbHelper;
    /**
     * Volatile so that the ZoomWatcher loop sees the false that onStop writes on the main thread.
     * It is set true in onCreate and in onRestart.
     */
    public static volatile boolean mapActive;
    public TextView gpsStatusText;
    private LocationManager locationManager;
    public ToggleButton trackToggle;
    public Button trackButton;
    public org.osmdroid.bonuspack.overlays.Marker myLocationMarker;
    public ImageView imageView;
    org.osmdroid.bonuspack.routing.RoadManager roadManager;
    /**
     * endPoints collects the "03" rows and startPoints the "01" rows, in query order; each list
     * becomes the waypoint list of one road.
     */
    ArrayList<GeoPoint> endPoints, startPoints;
    GeoPoint currentPoint;
    org.osmdroid.bonuspack.overlays.Marker marker;
    /**
     * Static so that the posted runnable inside ZoomWatcher can reach it.
     */
    public static TextView distanceText;
/**
 * Output of computeDestination, read right after each call.
 */
public double destLat=0,destLon=0;
/**
 * segStart holds the position of the latest "01" row seen and lastEnd that of the latest "03" row.
 * Each later row of the same type draws an arrow from the stored point and then replaces it.
 */
double prevLat=0,prevLon=0,segStartLat=0,segStartLon=0,lastEndLat=0,lastEndLon=0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view);
        try
        {
            // An empty map path shows an error and finishes before any map work; all setup runs in
            // the else branch.
            String mapPath = MainWindowActivity.mapFilePath;
            if(mapPath.equalsIgnoreCase(""))
            {
                Toast.makeText(this, getResources().getString(R.string.error_map_path), Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                mapActive = true;
                roadManager = new org.osmdroid.bonuspack.routing.OSRMRoadManager();
                endPoints = new ArrayList<GeoPoint>();
                startPoints = new ArrayList<GeoPoint>();
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                gpsStatusText = (TextView) findViewById(R.id.tvEnabledGPS);
                trackToggle = (ToggleButton)findViewById(R.id.trackGPS);
                trackButton = (Button)findViewById(R.id.button4);
                distanceText = (TextView)findViewById(R.id.textView45);
                trackToggle = (ToggleButton)findViewById(R.id.trackGPS);


                imageView = (ImageView)findViewById(R.id.imageView);
                // Display.getSize reports the current orientation, so the exact width and height
                // pairs below match only in portrait; every other size, landscape included, gets
                // width 87.
                Display display = getWindowManager().getDefaultDisplay();
                android.graphics.Point size = new android.graphics.Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                Log.e("Sixteen_Last_Coord", "wid="+width+" hei="+height);
                if((height == 1280)&&(width == 720))
                                         {
                                                 imageView.getLayoutParams().width = 65;
                                         }
                else if((height == 960)&&(width == 540))
                                         {
                                                 imageView.getLayoutParams().width = 87;
                                         }

                else if((height == 1920)&&(width == 1080))
                                                         {
                                                                 imageView.getLayoutParams().width = 49;
                                                         }
                else
                                        {
                                                imageView.getLayoutParams().width = 87;

                                        }


                // The track controls stay hidden until showLocation receives its second GPS fix.
                trackButton.setVisibility(View.INVISIBLE);
                trackToggle.setVisibility(View.INVISIBLE);
                String sqlQuery = "idDiv = ?";
                String[] args = {idDiv};
                dbHelper = new MarkDatabaseHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The orderBy text ends in LIMIT 16, which SQLiteDatabase.query appends after
                // ORDER BY. At most 16 rows come back, sorted by date and then time, both
                // descending.
                Cursor cursor = db.query("marktable", null, sqlQuery, args, null, null, "date DESC, time DESC LIMIT 16");
                Log.e("Sixteen_Last_Coord", "Получено "+cursor.getCount()+" записей");
                // No rows makes moveToFirst false, and the else branch shows a toast, closes the
                // database and finishes.
                if (cursor.moveToFirst())
                {
                    int typeColIndex = cursor.getColumnIndex("typePack");
                    cursor.getColumnIndex("idDiv");
                    int dateColIndex = cursor.getColumnIndex("date");
                    int timeColIndex = cursor.getColumnIndex("time");
                    int lenColIndex = cursor.getColumnIndex("len");
                    int lonColIndex = cursor.getColumnIndex("longitude");
                    int speedColIndex = cursor.getColumnIndex("speed");
                    double len, lon;
                    int pointIndex = 0;
                    do
                    {
                       packType = cursor.getString(typeColIndex);
                        // The "len" column is used as latitude, the first GeoPoint argument. Null
                        // or non-numeric text throws here and jumps to the catch at the end of
                        // onCreate, leaving any markers already added on the map.
                        len = parseCoord(cursor.getString(lenColIndex));


                        lon = parseCoord(cursor.getString(lonColIndex));


                        // Reorders six characters: "abcdef" becomes "ef-cd-ab". Text shorter than
                        // six characters throws ArrayIndexOutOfBoundsException, which is caught at
                        // the end of onCreate.
                        char[] dateChars = new String(placeholder + cursor.getString(dateColIndex)).toCharArray();
                        String date_text = placeholder + dateChars[4] + dateChars[5] + "-" + dateChars[2] + dateChars[3] + "-" + dateChars[0] + dateChars[1];
                        Log.e("Sixteen_Last_Coord", "date_text= " + date_text);
                        // Splits six characters into pairs, so "134507" becomes "13:45:07".
                        char[] timeChars = new String(placeholder + cursor.getString(timeColIndex)).toCharArray();
                        String time_text = placeholder + timeChars[0] + timeChars[1] + ":" + timeChars[2] + timeChars[3] + ":" + timeChars[4] + timeChars[5];
                        Log.e("Sixteen_Last_Coord", "time_text= " + time_text);
                        speed = cursor.getString(speedColIndex);

                        currentPoint = new GeoPoint(len, lon);
                        // Each row gets its own marker on HybridMap.mapView, which must already
                        // exist because this activity never creates it.
                        marker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
                        marker.setPosition(currentPoint);

                        // pointIndex becomes 1 once the first row has been handled and never
                        // changes again, so this branch runs only for the top row of the query.
                        if (pointIndex == 0) //если мы находимся на нулевой координате
                        {
                            // On the top row, "01" and "03" also store the point as the first
                            // anchor for later arrows. "02" only gets the parking icon, and any
                            // other type keeps the default icon and joins no list.
                            if (packType.equals("01"))
                            {
                                startPoints.add(currentPoint);
                                marker.setIcon(getResources().getDrawable(R.drawable.thieft_first));
                                marker.setSubDescription(getResources().getString(R.string.speed) + speed +getResources().getString(R.string.km_ch));
                                segStartLat=len;segStartLon=lon;
                            }
                            if (packType.equals("02"))
                            {
                                marker.setIcon(getResources().getDrawable(R.drawable.parking_point));
                            }
                            if (packType.equals("03"))
                            {
                                endPoints.add(currentPoint);
                                marker.setIcon(getResources().getDrawable(R.drawable.thieft_end));
                                marker.setSubDescription(getResources().getString(R.string.speed) + speed +getResources().getString(R.string.km_ch));
                                lastEndLat=len;lastEndLon=lon;
                            }

prevLat = len;
prevLon=lon;

                        }
                        else //если мы находимся не на нулевой координате
                        {
                            // Each later "01" row draws a blue arrow at the midpoint between the
                            // previous "01" point and this one, turned by
                            // MainWindowActivity.calculateAngle over the same pair.
                            if (packType.equals("01"))
                            {
Log.e("Sixteen_Last_Coord", "type01");
                                startPoints.add(currentPoint);
                                marker.setIcon(getResources().getDrawable(R.drawable.flash20roz));
                                marker.setSubDescription(getResources().getString(R.string.speed) + speed+getResources().getString(R.string.km_ch));
                                // computeDestination returns nothing and writes destLat and
                                // destLon, so it must run before the GeoPoint on the next line
                                // reads them.
                                computeDestination(segStartLat,segStartLon,len,lon);
        GeoPoint destPoint = new GeoPoint(destLat, destLon);
        org.osmdroid.bonuspack.overlays.Marker destMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
        destMarker.setPosition(destPoint);

        double angle = MainWindowActivity.calculateAngle(segStartLat,segStartLon,len,lon);
        Log.e("Sixteen_Last_Coord", "Angle = "+angle);
        Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_center_blue);
        Bitmap rotatedArrow = MainWindowActivity.rotateBitmap(arrow,angle);
        Drawable arrowDrawable = new BitmapDrawable(getResources(), rotatedArrow);
        destMarker.setIcon(arrowDrawable);

        HybridMap.mapView.getOverlays().add(destMarker);
// The anchor moves only after the arrow is drawn, so the next "01" row measures from this row.
segStartLat = len;segStartLon=lon;

                            }
                            if (packType.equals("02"))
                            {
                                marker.setIcon(getResources().getDrawable(R.drawable.parking_point));
                            }
                            // Mirrors the "01" case for "03" rows, using the lastEnd anchor and a
                            // different arrow image.
                            if (packType.equals("03"))
                            {
                                Log.e("Sixteen_Last_Coord", "type03");
                                endPoints.add(currentPoint);
                                marker.setIcon(getResources().getDrawable(R.drawable.thieft220yel_bez));
                                marker.setSubDescription(getResources().getString(R.string.speed) + speed+getResources().getString(R.string.km_ch));
                                computeDestination(lastEndLat,lastEndLon,len,lon);
        GeoPoint destPoint = new GeoPoint(destLat, destLon);
        org.osmdroid.bonuspack.overlays.Marker destMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
        Log.e("Sixteen_Last_Coord", "Рисуем красную точку");
        destMarker.setPosition(destPoint);
        double angle = MainWindowActivity.calculateAngle(lastEndLat,lastEndLon,len,lon);
        Log.e("Sixteen_Last_Coord", "Angle = "+angle);
        Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_center1);
        Bitmap rotatedArrow = MainWindowActivity.rotateBitmap(arrow,angle);
        Drawable arrowDrawable = new BitmapDrawable(getResources(), rotatedArrow);
        destMarker.setIcon(arrowDrawable);

        HybridMap.mapView.getOverlays().add(destMarker);
lastEndLat = len;lastEndLon=lon;
                            }
prevLat = len;
prevLon=lon;

                        }

                        // The bubble shows the reformatted date as title and the reformatted time
                        // as snippet.
                        marker.setInfoWindow(new org.osmdroid.bonuspack.overlays.MarkerInfoWindow(R.layout.bonuspack_bubble, HybridMap.mapView));// для bubble
                        marker.setTitle(getResources().getString(R.string.data) + date_text);
                        marker.setSnippet(getResources().getString(R.string.time) + time_text);
                        // Only the top row opens its bubble inside the loop.
                        if (pointIndex == 0)
                        {
                            marker.showInfoWindow();
                            pointIndex++;
                        }
                        HybridMap.mapView.getOverlays().add(marker);


                        // Centers once, on the first parsed point. If that point is exactly 0,0
                        // the test stays true, and the next row centers the map again.
                        if ((centerLat == 0) && (centerLon == 0))
                        {
                            Log.e("Sixteen_Last_Coord", "Центер установлен!");
                            centerLat = len;
                            centerLon = lon;
                            HybridMap.centerOn(centerLat, centerLon);
                        }

                        Log.e("Sixteen_Last_Coord", "type= " + packType + " len= " + len + " lon= " + lon + " date= " + cursor.getInt(dateColIndex) + " time= " + cursor.getInt(timeColIndex));
                    } while (cursor.moveToNext());//do

// After the loop, marker and currentPoint belong to the last row read. That marker is styled again
// with the later-row icons, except that "03" gets thieft_end. For "01" and "03" its point is
// appended to its list a second time, its bubble is opened, and it is added to the overlays again,
// so both the top and bottom rows show bubbles.
marker.setPosition(currentPoint);

                    if (packType.equals("01"))
                    {
                        startPoints.add(currentPoint);
                        marker.setIcon(getResources().getDrawable(R.drawable.flash20roz));
                        marker.setSubDescription(getResources().getString(R.string.speed) + speed+getResources().getString(R.string.km_ch));
                    }
                    if (packType.equals("02"))
                    {
                        marker.setIcon(getResources().getDrawable(R.drawable.parking_point));
                    }
                    if (packType.equals("03"))
                    {
                        endPoints.add(currentPoint);
                        marker.setIcon(getResources().getDrawable(R.drawable.thieft_end));
                        marker.setSubDescription(getResources().getString(R.string.speed) + speed+getResources().getString(R.string.km_ch));
                    }

marker.showInfoWindow();
                    HybridMap.mapView.getOverlays().add(marker);
                    HybridMap.mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // getRoad asks OSRM for a route through the points in list order and waits for
                    // the reply, so onCreate blocks until it returns. buildRoadOverlay turns the
                    // result into a polyline, drawn here in red through the "03" points.
                    Road roadEnd = roadManager.getRoad(endPoints);
                    org.osmdroid.bonuspack.overlays.Polyline roadOverlayGreen = org.osmdroid.bonuspack.routing.RoadManager.buildRoadOverlay(roadEnd, this);
                    roadOverlayGreen.setColor(Color.RED);
                    roadOverlayGreen.setWidth(1.0f);
                    HybridMap.mapView.getOverlays().add(roadOverlayGreen);

                    // The same steps for the "01" points, drawn in blue.
                    Road roadStart = roadManager.getRoad(startPoints);
                    org.osmdroid.bonuspack.overlays.Polyline roadOverlayBlue = org.osmdroid.bonuspack.routing.RoadManager.buildRoadOverlay(roadStart, this);
                    roadOverlayBlue.setColor(Color.BLUE);
                    roadOverlayBlue.setWidth(1.0f);
                    HybridMap.mapView.getOverlays().add(roadOverlayBlue);

                    cursor.close();
                    dbHelper.close();
                    // The worker starts only after mapActive is true; otherwise its loop would
                    // exit at once.
                    worker = new Thread(new Sixteen_Last_Coord.ZoomWatcher());
                    worker.start();
                }//if  moveToFirst
                else
                {

                    Toast.makeText(this, getResources().getString(R.string.no_date_mapview), Toast.LENGTH_LONG).show();
                    cursor.close();
                    dbHelper.close();
                    finish();

                }

            }
        }
        catch(Exception e)
        {
            // Any exception during setup is only logged. The activity stays open with whatever was
            // drawn and the worker may never start, in which case onRestart finds it null and
            // starts nothing.
            Log.e("Sixteen_Last_Coord", e.toString());
        }
    }

    @Override
    protected void onStop()
    {
        // Clearing the flag ends the ZoomWatcher loop at its next check; the thread is not joined.
        super.onStop();
        Log.e("Sixteen_Last_Coord", "OnStop");
        mapActive = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on screen: the zoom watcher that onStop ended starts again.
        mapActive = true;
        // A worker that is null, because setup failed before creating it, stays null; only a
        // finished worker is replaced.
        if (worker != null && !worker.isAlive()) {
            worker = new Thread(new ZoomWatcher());
            worker.start();
        }
    }

    public double parseCoord(String string)  //парсинг координаты
    {
        // Double.parseDouble accepts text such as "50.45" or "-30.5". It throws
        // NumberFormatException for other text and NullPointerException for null.
        double _double = Double.parseDouble(string);
        return _double;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Either permission is enough to register. Updates come from the GPS provider every 3000
        // ms with no minimum distance, and the status label is refreshed at once.
        if ((ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
            updateGpsStatus();
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removes the same listener object registered in onResume, so no fixes arrive while the
        // activity is paused.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            locationManager.removeUpdates(locationListener);
    }


    private void handleLocation(Location location)
    {
        // Drops null locations, which onProviderEnabled can pass from getLastKnownLocation, and
        // any location not from the GPS provider.
        if ((location != null) && location.getProvider().equals(LocationManager.GPS_PROVIDER))
            showLocation(location);
    }

    private void updateGpsStatus()
    {


        // This "GPS: true" or "GPS: false" text is always overwritten straight away by "On" in
        // green or "Off" in red.
        gpsStatusText.setText("GPS: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            gpsStatusText.setText("On");
            gpsStatusText.setTextColor(Color.GREEN);
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            gpsStatusText.setText("Off");
            gpsStatusText.setTextColor(Color.RED);

//обновляем экран на изменение статуса
        }

    }

    public void showLocation(Location location)
    {

        // The cast truncates toward zero, so 50.4500019 becomes 50450001.
        latitudeE6 = (int) (location.getLatitude() * 1E6);
        longitudeE6 = (int) (location.getLongitude() * 1E6);

        // The first fix only adds a marker with the inv icon and leaves the track controls hidden.
        // Each later fix shows the controls and replaces the marker with one using the man20 icon.
        if (myLocationMarker == null)
        {
            // The int GeoPoint constructor takes microdegrees, matching the E6 fields.
            GeoPoint my_location = new GeoPoint(latitudeE6, longitudeE6);
            myLocationMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
            myLocationMarker.setPosition(my_location);
            myLocationMarker.setIcon(getResources().getDrawable(R.drawable.inv));
            HybridMap.mapView.getOverlays().add(myLocationMarker);
        }
        else
        {
            trackButton.setVisibility(View.VISIBLE);
            trackToggle.setVisibility(View.VISIBLE);
            // The old marker is removed before the new one is added, so only one own-position
            // marker is on the map.
            HybridMap.mapView.getOverlays().remove(myLocationMarker);
            HybridMap.mapView.invalidate();
            GeoPoint my_location = new GeoPoint(latitudeE6, longitudeE6);
            myLocationMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
            myLocationMarker.setPosition(my_location);
            myLocationMarker.setIcon(getResources().getDrawable(R.drawable.man20));
            HybridMap.mapView.getOverlays().add(myLocationMarker);

            // In follow mode the map recenters on every fix while the toggle is checked and the
            // fix is not zero.
            if ((trackToggle.isChecked())&&((latitudeE6!=0)&&(longitudeE6!=0)))
            {
                Log.e("Sixteen_Last_Coord","кнопка включена TrackME");
                // Degrees from the E6 value, e.g. 50450001 gives "50.450001".
                String lat = String.valueOf(latitudeE6 / 1E6);
                Log.e("Sixteen_Last_Coord","lat = "+ lat);
                // Parsing the string back gives the same double as latitudeE6 / 1E6.
                double lat_dbl = Double.parseDouble(lat);

                String lon = String.valueOf(longitudeE6 / 1E6);
                Log.e("Sixteen_Last_Coord","lon = "+ lon);
                double lon_dbl = Double.parseDouble(lon);
                Log.e("Sixteen_Last_Coord","lat1 = "+ lat_dbl + " Lon1 = " + lon_dbl);


                HybridMap.centerOn(lat_dbl, lon_dbl);
            }


        }

    }

    /**
     * Centers the map on the last GPS fix. Before any fix both values are zero and nothing
     * happens.
     */
    public void me_on_cart(View view)
    {
        if ((latitudeE6!=0)&&(longitudeE6!=0))
        {
            // Same conversion as in showLocation.
            String lat = String.valueOf(latitudeE6 / 1E6);
            Log.e("Sixteen_Last_Coord","lat = "+ lat);
            double lat_dbl = Double.parseDouble(lat);

            String lon = String.valueOf(longitudeE6 / 1E6);
            Log.e("Sixteen_Last_Coord","lon = "+ lon);
            double lon_dbl = Double.parseDouble(lon);
            Log.e("Sixteen_Last_Coord","lat1 = "+ lat_dbl + " Lon1 = " + lon_dbl);
            HybridMap.centerOn(lat_dbl, lon_dbl);
        }
    }

    /**
     * Polls the map zoom level in a loop without sleeping for as long as mapActive stays true, and
     * posts a scale label update to the UI thread on each change.
     */
    private class ZoomWatcher implements Runnable
    {
        /**
         * Captured when the runnable is built in onCreate on the main thread, so the first poll
         * reacts only if the zoom has changed since then.
         */
        int lastZoom = HybridMap.mapView.getZoomLevel();
        public int zoomLevel;

        @Override
        public void run()
        {
            while (mapActive)
            {
                zoomLevel = HybridMap.mapView.getZoomLevel();
                if ((zoomLevel < lastZoom) || (zoomLevel > lastZoom))
                {
                    // The posted runnable reads the zoomLevel field when it runs, not when it is
                    // posted, so it shows the most recently polled level.
                    distanceText.post(new Runnable()
                    {
                        public void run()
                        {
                            // Maps levels 8 to 18 to a label, for example level 15 gives "300м".
                            // Levels outside that range leave the previous text in place.
                            if (zoomLevel == 18)
                                distanceText.setText("30м");
                            if (zoomLevel == 17)
                                distanceText.setText("50м");
                            if (zoomLevel == 16)
                                distanceText.setText("100м");
                            if (zoomLevel == 15)
                                distanceText.setText("300м");
                            if (zoomLevel == 14)
                                distanceText.setText("500м");
                            if (zoomLevel == 13)
                                distanceText.setText("1км");
                            if (zoomLevel == 12)
                                distanceText.setText("2км");
                            if (zoomLevel == 11)
                                distanceText.setText("3км");
                            if (zoomLevel == 10)
                                distanceText.setText("5км");
                            if (zoomLevel == 9)
                                distanceText.setText("10км");
                            if (zoomLevel == 8)
                                distanceText.setText("30км");
                        }
                    });
                }
                lastZoom = zoomLevel;
            }//while
            // The loop has already ended, so this only sets the interrupt flag just before run
            // returns.
            Thread.currentThread().interrupt();
        }

    }


 /**
  * Registered in onResume and removed in onPause; it funnels provider events into handleLocation
  * and updateGpsStatus.
  */
 private LocationListener locationListener = new LocationListener()
 {
    @Override
    public void onLocationChanged(Location location)
    {
        handleLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Switches the label to "Off" in red.
        updateGpsStatus();
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // After GPS is turned on, the last known fix, if there is one, is shown without waiting
        // for the next update.
        updateGpsStatus();
        if ((ActivityCompat.checkSelfPermission(Sixteen_Last_Coord.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(Sixteen_Last_Coord.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            handleLocation(locationManager.getLastKnownLocation(provider));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Status changes are ignored for every provider.
        if (provider.equals(LocationManager.GPS_PROVIDER))
        {
            ;
        }
    }

};



/**
 * Computes the great-circle midpoint of two points with the spherical midpoint formula and stores
 * it in destLat and destLon. For example, 0,0 and 0,90 give bx 0 and by 1, so the latitude is
 * atan2(0, √2), which is 0, and the longitude is 0 plus atan2(1, 1), which is 45.
 */
public void computeDestination(double lat1,double lon1,double lat2,double lon2)
{
	double deltalon = Math.toRadians(lon2-lon1);
	double lat1rad = Math.toRadians(lat1);
	double lat2rad = Math.toRadians(lat2);
	double lon1rad = Math.toRadians(lon1);
	double bx = Math.cos(lat2rad)*Math.cos(deltalon);
	double by = Math.cos(lat2rad)*Math.sin(deltalon);
	double latcenterrad = Math.atan2(Math.sin(lat1rad)+Math.sin(lat2rad),
			Math.sqrt( (Math.cos(lat1rad)+bx)*(Math.cos(lat1rad)+bx) + by*by));
	double loncenterrad = lon1rad + Math.atan2(by, Math.cos(lat1rad)+bx);
			
	destLat = Math.toDegrees(latcenterrad);
	destLon = Math.toDegrees(loncenterrad);
}


}
