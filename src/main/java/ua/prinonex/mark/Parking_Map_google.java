/*
 * Shows saved parking points for one device on a Google map, alongside the user's live GPS
 * position. onCreate sizes the pin image and asks for the map asynchronously. onMapReady then
 * reads the device id and date range from the launching intent, queries the local table and adds
 * one marker per row. GPS updates run only between onResume and onPause, and each fix goes through
 * handleLocation to showMyPosition. The map and the user's marker live in static fields, so
 * onCreate clears them before a new map arrives.
 */
package ua.prinonex.mark;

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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.osmdroid.tileprovider.IRegisterReceiver;

import smd.ua.markV2.R;

/**
 * Acts as its own map-ready callback, so onMapReady runs on this instance once the fragment's map
 * exists.
 */
public class Parking_Map_google extends AppCompatActivity implements OnMapReadyCallback, IRegisterReceiver{
	private Button satelliteButton;
	
	public TextView gpsStatusView;
	public ToggleButton trackToggle; 
	public Button locateButton;
	
	
	/**
	 * Static, so these are shared by every instance of the screen; isActive is true from onCreate
	 * until onStop.
	 */
	public static TextView statusText;  
	public  static boolean isActive;
 
	public static MarkerOptions userMarkerOptions = null;
	public static Marker userMarker = null;
	public ImageView pinImage;
	public static GoogleMap googleMap;
	public MarkerOptions parkingMarkerOptions;
 
	/**
	 * The camera centre; both values at zero mean no parking point has centred the map yet.
	 */
	double centerLat=0;
	double centerLon=0;
	/**
	 * Last GPS fix in micro-degrees. Zero means no fix yet, which hides tracking and stops
	 * me_on_cart.
	 */
	public int latitudeMicro = 0;
    public int longitudeMicro = 0;
   
 	private LocationManager locationManager;
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) { handleLocation(location); }
		@Override
		public void onProviderDisabled(String provider) { updateGpsStatus(); }
        @Override
        public void onProviderEnabled(String provider) { 
        	updateGpsStatus();
        	// Replays the provider's last known location only when at least one of the two
        	// location permissions is granted.
        	if ((ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {} 
        	else handleLocation(locationManager.getLastKnownLocation(provider));
        }
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {}
		}
	};
	
	
	static MarkDatabaseHelper dbHelper;
	@Override		
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          setContentView(R.layout.map_view_google);
        isActive = true; 
        // The map and the position marker of an earlier visit are not this screen's.
        googleMap = null;
        userMarkerOptions = null;
        
        
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsStatusView = (TextView) findViewById(R.id.tvEnabledGPS);
		trackToggle = (ToggleButton) findViewById(R.id.trackGPS);
        statusText = (TextView) findViewById(R.id.textView45);
		locateButton=(Button) findViewById(R.id.button8);
		locateButton.setVisibility(View.INVISIBLE);
		trackToggle.setVisibility(View.INVISIBLE);
		satelliteButton=(Button) findViewById(R.id.button37);
		
		
		pinImage=(ImageView) findViewById(R.id.imageView);
    	 Display display = getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
			int width = size.x;
		    int height = size.y;
		    Log.e("Parking_Map", "wid="+width+" hei="+height);
		    // Pin width follows the exact screen size: 720x1280 gives 65, 1080x1920 gives 49, and
		    // 540x960 or any other size gives 87.
		    if((height==1280)&&(width==720)) pinImage.getLayoutParams().width=65;
		   else if((height==960)&&(width==540)) pinImage.getLayoutParams().width=87; 
		  else if((height==1920)&&(width==1080)) pinImage.getLayoutParams().width=49; else pinImage.getLayoutParams().width=87;
		    
		    
		    SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

    	// The map is delivered later through onMapReady; nothing before that point may touch
    	// googleMap.
    	mapFrag.getMapAsync((OnMapReadyCallback)this);
   }
	/*
	 * called when the map is ready
	 */
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Parking_Map_google.googleMap= googleMap;
		// Returning null from getInfoWindow keeps the default frame, with only its contents
		// replaced by a view that shows the marker's snippet.
		Parking_Map_google.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			    @Override
			    public View getInfoWindow(Marker marker) {
			        return null;
			    }
			 
			    @Override
			    public View getInfoContents(Marker marker) {
			 
			        View v = getLayoutInflater().inflate(R.layout.info_window_google, null);
			 
			        TextView info = (TextView) v.findViewById(R.id.info);
			        info.setText(marker.getSnippet().toString());
		 
			        return v;
			      
			       
			    }
			});
		((Button) findViewById(R.id.button37)).setOnClickListener(new View.OnClickListener() {  // меняем карту
				  // Switches between normal and hybrid map types, and the button background
				  // follows the new type.
				  @Override  public void onClick(View v) {  	
					  if(Parking_Map_google.googleMap.getMapType()==GoogleMap.MAP_TYPE_NORMAL) {Parking_Map_google.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); satelliteButton.setBackgroundResource(R.drawable.satellite_s);}
			      else {Parking_Map_google.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);  satelliteButton.setBackgroundResource(R.drawable.satellite_b);}
		   
					  }});
		
		
		
		
		
		// Any failure in this block shows the error toast and closes the screen, including missing
		// intent extras, a bad coordinate string or a short date or time. Markers added before the
		// failure stay on the map.
		try{
		Intent intent=getIntent();
		String id_device=intent.getStringExtra("id_dev");
		String date_one_d=intent.getStringExtra("day_ot");
		String date_one_m=intent.getStringExtra("month_ot");
		String date_one_y=intent.getStringExtra("year_ot");
		
		String date_two_d=intent.getStringExtra("day_d_o");
		String date_two_m=intent.getStringExtra("month_d_o");
		String date_two_y=intent.getStringExtra("year_d_o");
	 
		// Day and month are padded to two digits and a four-digit year is cut to its last two, so
		// day "5", month "3", year "2016" become "05", "03", "16".
		if(date_one_d.length()==1){date_one_d="0"+date_one_d;}
		if(date_one_m.length()==1){date_one_m="0"+date_one_m;}
		if(date_one_y.length()==4){char[] yearChars = date_one_y.toCharArray();  date_one_y=""+yearChars[2]+""+yearChars[3];}
		if(date_two_d.length()==1){date_two_d="0"+date_two_d;}
		if(date_two_m.length()==1){date_two_m="0"+date_two_m;}
		if(date_two_y.length()==4){char[] yearChars = date_two_y.toCharArray();  date_two_y=""+yearChars[2]+""+yearChars[3];}

		
		
		
		Log.d("Parking_Map", "От: "+date_one_d+date_one_m+date_one_y+" До: "+date_two_d+date_two_m+date_two_y+" id = "+id_device);
		
		
	    // The bounds are built as yymmdd, so the example above gives "160305", matching the stored
	    // date format read below.
	    String fromDate = date_one_y+""+date_one_m+""+date_one_d;
		String toDate = date_two_y+""+date_two_m+""+date_two_d;
		String selection = "typePack = '02' AND idDiv = ? AND date BETWEEN ? AND ?";
    	
		String[] selectionArgs = {id_device, fromDate, toDate};
		dbHelper = new MarkDatabaseHelper(this);
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
       	
   			// Newest rows come first, so the first row that is added centres the camera.
   			Cursor cursor = db.query("marktable", null, selection, selectionArgs, null, null, "date DESC");
    	
   			Log.e("Parking_Map", "Получено "+cursor.getCount()+" точек");
    	// An empty result shows the "no data" toast and closes the screen without adding markers.
    	if (cursor.moveToFirst()) {
    	int typePackCol;
 	int idDivCol;
	int dateCol;
	int timeCol;
	int lenCol;
	int lonCol;
	
 	 typePackCol = cursor.getColumnIndex("typePack");
 	 idDivCol   = cursor.getColumnIndex("idDiv");
 	 dateCol        = cursor.getColumnIndex("date");
 	 timeCol        = cursor.getColumnIndex("time");
 	 lenCol        = cursor.getColumnIndex("len");
 	 lonCol        = cursor.getColumnIndex("longitude");
	 
      
    	do { 
       String type_pack=cursor.getString(typePackCol);
       Log.e("Parking_Map","type_pack = "+typePackCol+ " id_div = "+ idDivCol+ " data = "+dateCol+" time = "+timeCol+ " len = "+lenCol+ " lon = "+lonCol );
		 if (type_pack.equalsIgnoreCase("02"))  {
				 String lat_str=cursor.getString(lenCol); String lon_str=cursor.getString(lonCol);  
   			     String  zero="";
   			     double lat = parseCoord(lat_str); double lon = parseCoord(lon_str);
   			  
   			  
				   	// A stored date "160305" becomes "05-03-16" (day-month-year). The value needs
				   	// at least six characters or the catch below takes over.
				   	char[] dateChars = (zero+cursor.getString(dateCol)).toCharArray();
				   	String date_text = ""+dateChars[4]+""+dateChars[5]+"-"+dateChars[2]+""+dateChars[3]+"-"+dateChars[0]+""+dateChars[1]; 													
				    Log.e("Parking_Map","date_text= "+date_text);
				   	// A stored time "143005" becomes "14:30:05".
				   	char[] timeChars = (zero+cursor.getString(timeCol)).toCharArray();
				   	String time_text = ""+timeChars[0]+""+timeChars[1]+":"+timeChars[2]+""+timeChars[3]+":"+timeChars[4]+""+timeChars[5]; 	
				   	Log.e("Parking_Map","time_text= "+time_text);
		       
		             parkingMarkerOptions = new MarkerOptions(); //Создаем фигурку-маркер 
		             LatLng point = new LatLng(lat, lon);
		            	parkingMarkerOptions.position(point); //Заносим в нее координаты
		            
		                 parkingMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_point)); //и ее вид 
		                 parkingMarkerOptions.title("Parking"); //Ну и наконец название 
		                 parkingMarkerOptions.snippet(getResources().getString(R.string.data)+date_text+"\n"+getResources().getString(R.string.time)+time_text);
		                 
		           googleMap.addMarker(parkingMarkerOptions); 
		           
		           // Only the first point moves the camera, at zoom 16, because its coordinates
		           // then make centerLat and centerLon non-zero.
		           if(centerLat==0 && centerLon==0) { // Выставляем центр карты
			       	   Log.e("Parking_Map", "Центер установлен!"); 
			       	   centerLat=lat;
			       	   centerLon=lon; 
		                 googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), 16));	 
			       }
	    }
    	} while (cursor.moveToNext());
    	cursor.close();
		
 	
	} else {Toast.makeText(this,getResources().getString(R.string.no_date_mapview), Toast.LENGTH_LONG).show(); cursor.close(); finish();}
	


	dbHelper.close();
   	

		} catch (Exception e) { Toast.makeText(this, getResources().getString(R.string.error_lc), Toast.LENGTH_LONG).show(); finish(); }
	}
	  
	@Override
		protected void onStop() {
			super.onStop();
			Log.e("Parking_Map", "OnStop");
			isActive=false;
		}

	/**
	 * Throws NumberFormatException on text that is not a number; in onMapReady that lands in the
	 * catch block.
	 */
	public double parseCoord(String item)
	{
		
	    return Double.parseDouble(item);  
		
	}
	
	@Override
	protected void onResume()
    { super.onResume();
    // Asks for GPS fixes every 3000 ms with no minimum distance, but only when at least one
    // location permission is granted. The same check guards removal in onPause.
    if ((ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {} 
    else { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);   updateGpsStatus();  }}
  
  @Override
  protected void onPause()
  { super.onPause(); if ((ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {} 
  else  locationManager.removeUpdates(locationListener);}
  
  /**
   * Fixes from any provider other than GPS are ignored, as is a null last known location.
   */
  private void handleLocation(Location location) { if ((location != null) && (location.getProvider().equals(LocationManager.GPS_PROVIDER))) showMyPosition(location); }
  
  private void updateGpsStatus() {
	  boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	  gpsStatusView.setText("GPS: " + isGpsEnabled); 
	  // The "GPS: " text set above is always replaced by "On" in green or "Off" in red.
	  if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))  {gpsStatusView.setText("On"); gpsStatusView.setTextColor(Color.GREEN);}
	  if(! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {gpsStatusView.setText("Off"); gpsStatusView.setTextColor(Color.RED);}
  }
  
  public void showMyPosition(Location location)  {
	    // The cast truncates toward zero, so 50.4501239 degrees becomes 50450123.
	    latitudeMicro =  (int)(location.getLatitude()*1e6); longitudeMicro = (int)(location.getLongitude()*1e6);
	   
	   // micro-degrees are turned back into a "dd.dddddd" string
	String latText = String.valueOf(latitudeMicro / 1E6); Log.e("Parking_Map", "lat = "+ latText);
				// 50450123 becomes "50.450123", for any number of integer digits and either sign.
				double lat = Double.parseDouble(latText);
			String lonText = String.valueOf(longitudeMicro / 1E6); Log.e("Parking_Map", "lon = "+ lonText);
				double lon = Double.parseDouble(lonText);
				  Log.e("Parking_Map", "lat1 = "+ lat + " Lon1 = "+lon);
			
				  
				  
				  // No marker until this screen's map is delivered.
				  if (googleMap == null) return;
				  // The first fix adds a marker with the "inv" icon and leaves the tracking
				  // controls hidden. Later fixes take the else branch.
				  if(userMarkerOptions==null)
			        {
				
				  userMarkerOptions = new MarkerOptions(); //Создаем фигурку-маркер 
	             LatLng position = new LatLng(lat, lon);
	            userMarkerOptions.position(position); //Заносим в нее координаты
	            
	             userMarkerOptions.anchor(0.5f, 0.5f);
	            
	                 userMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.inv)); //и ее вид 
		              
			        userMarker  = googleMap.addMarker(userMarkerOptions);
			       
			        }
				  else
				    {
			        	 // From the second fix on, the locate button and track toggle become
			        	 // visible and the marker uses the "man20" icon.
			        	 locateButton.setVisibility(View.VISIBLE);
			        	 trackToggle.setVisibility(View.VISIBLE);
			        	 // replace the previous position marker
			        	userMarker.remove();
			        userMarkerOptions = new MarkerOptions();
			        LatLng position = new LatLng(lat, lon);
			        userMarkerOptions.position(position);
			              userMarkerOptions.anchor(0.5f, 0.5f);
			              userMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.man20));
			               userMarker = googleMap.addMarker(userMarkerOptions);
			       
			                // With tracking checked, each fix recentres the camera at zoom 16.
			                if (trackToggle.isChecked() && latitudeMicro != 0 && longitudeMicro != 0) {
			                	googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16));
			                	Log.e("Parking_Map", "TrackMe!");
			                }
			    }
  
    
	   
}
  
  public void me_on_cart(View view) {
	// Needs both micro-degree values to be non-zero, meaning a fix has arrived.
	if (!((latitudeMicro == 0) || (longitudeMicro == 0)))   {
        String latText = String.valueOf(latitudeMicro / 1E6); Log.e("Parking_Map", "lat = " + latText);
		double lat = Double.parseDouble(latText);
           String lonText = String.valueOf(longitudeMicro / 1E6); Log.e("Parking_Map", "lon = "+ lonText);
			double lon = Double.parseDouble(lonText);
           Log.e("Parking_Map", "lat1 = "+ lat + " Lon1 = "+lon);
           // Passes the last fix in degrees to HybridMap.centerOn.
           HybridMap.centerOn(lat, lon);
           
	}

}
  
  
}
