/*
 * Shows on a map the last position reported over the chat service link, next to the phone's own
 * GPS position. onCreate checks the link and the chosen map file, binds the views and starts a
 * DataReader. The DataReader sends the request "15!", polls the shared static receivedData,
 * decodes fixed character positions into coordinates, date, time, signal and version text, and
 * adds a marker. The auto toggle repeats this every 10 seconds through RefreshTask, which first
 * removes the old marker. A ZoomWatcher thread updates the scale label while the static running
 * flag is true, and the GPS listener is registered in onResume and removed in onPause.
 */
package ua.prinonex.mark;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

import smd.ua.markV2.R;

/**
 * The labels and data strings below are static, so the reader and watcher threads reach them
 * without an instance. The views are bound only on the successful path of onCreate.
 */
public class Last_Coord extends Activity implements IRegisterReceiver { 
	  /**
	   * Both timer and refreshTask are replaced each time the toggle is switched on and in
	   * onRestart, and cancelled in onStop and when the toggle is switched off. A new Timer is
	   * made each time because a cancelled one cannot be scheduled again.
	   */
	  Timer timer;
	  RefreshTask refreshTask;
	  public ImageView mapImage;
	  public static TextView labelOne;
	  public static TextView labelTwo;
	  public static TextView signalB;
	  public static TextView labelThree;
	  public static TextView signalS;
	  public static TextView distanceLabel;
	  ToggleButton timerToggle;
	  final String log_tag="Last_Coord";
	  /**
	   * Scratch fields for one decoded reply. DataReader fills them and resets each one to empty
	   * after handling a "15" reply.
	   */
	  public static String command="";
	  public static String dateText="";
	  public static String timeText="";
	  public static String latText="";
	  public static String lonText="";
	  /**
	   * DataReader only reads and clears this reply text. It is emptied before each request is
	   * sent, so an empty value means no reply has come in yet.
	   */
	  public static String receivedData = "";
      /**
       * Volatile because ZoomWatcher reads it in a loop on another thread. It is set in onCreate
       * and onRestart and cleared in onStop, which ends the watcher loop.
       */
      public static volatile boolean running;
      public TextView versionB;
	  public TextView versionD;
	  public Button button;
	  /**
	   * Phone position in millionths of a degree, truncated toward zero. A 0 in either value is
	   * treated as "no fix yet" by me_on_cart and by tracking.
	   */
	  public int latitudeMicro = 0;
	  public int longitudeMicro = 0;
	  private LocationManager locationManager;
	
	/**
	 * Marker for the phone. Each GPS fix removes it and replaces it with a new one rather than
	 * moving it.
	 */
	public org.osmdroid.bonuspack.overlays.Marker myMarker;
	/**
	 * The last marker that DataReader added. RefreshTask removes it before sending the next
	 * request.
	 */
	org.osmdroid.bonuspack.overlays.Marker remoteMarker;
	public TextView gpsStatus;
	 /**
	  * The remote position the map was first centered on. 0,0 means it has not been centered yet.
	  */
	 double centerLat=0;
	  double centerLon=0;
	public ToggleButton trackToggle;
	public ToggleButton autoToggle;
	 public Thread readerThread;

	@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.map_view);
    // Any exception during setup is only logged, and the activity then stays open.
    try{
	// The screen stays open only when the link is connected, a file is selected and its
	// extension is "map". Every other path shows a message and finishes.
	if (MainWindowActivity.chatService!=null){
		if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED){
			if(MainWindowActivity.mapFilePath.equalsIgnoreCase("")){
	  			Toast.makeText(this,getResources().getString(R.string.conn_or_int) , Toast.LENGTH_LONG).show();
	  			
	  					finish();
	  		   			
	  			
			}else{
			
				
			String mapPath=MainWindowActivity.mapFilePath;		
				File mapFile = new File(mapPath);						
				String path=mapFile.getName();//получили имя файла и расширение
				// lastIndexOf returns -1 when the name has no dot, so substring(0) makes ext the
				// whole name, and that whole name must then equal "map".
				int pos = path.lastIndexOf(".");
				String ext = path.substring(pos + 1);	
				Log.d(log_tag,"Формат карты = "+ext);
			    if (ext.equalsIgnoreCase("map")){
					 // Set before any thread starts, so the zoom watcher started later enters its
					 // loop.
					 running=true;
					 labelOne=(TextView)findViewById(R.id.textView34);
					 labelTwo=(TextView)findViewById(R.id.textView36);
					 signalB=(TextView)findViewById(R.id.textView38);
					 labelThree=(TextView)findViewById(R.id.textView35);
					 signalS=(TextView)findViewById(R.id.textView37);
					 versionB=(TextView)findViewById(R.id.textView28);
					 versionD=(TextView)findViewById(R.id.textView29);
					 button = (Button)findViewById(R.id.button4);
					 distanceLabel=(TextView)findViewById(R.id.textView45);
					 locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					 gpsStatus=(TextView)findViewById(R.id.tvEnabledGPS);
					 trackToggle=(ToggleButton) findViewById(R.id.trackGPS);
					 autoToggle=(ToggleButton) findViewById(R.id.toggleButton); 	 
					// autoToggle and timerToggle are looked up by the same id, so they are the
					// same button. The locate button and the track toggle stay hidden until the
					// second GPS fix, when updateLocation shows them.
					autoToggle.setVisibility(View.VISIBLE);
					button.setVisibility(View.INVISIBLE);
					trackToggle.setVisibility(View.INVISIBLE);
					 mapImage =(ImageView)findViewById(R.id.imageView);	
				       
				       Display display = getWindowManager().getDefaultDisplay();
				       Point size = new Point();
				         display.getSize(size);
				         int width = size.x;
				         int height = size.y;
				     	Log.e(log_tag, "wid="+width+" hei="+height);
				     	
				     	// The icon width is chosen by exact screen size in pixels. Any other size,
				     	// for example 1440x2560, falls through to 87.
				     	if (height==1280 && width==720){mapImage.getLayoutParams().width=65;}
				 		else if (height==960 && width==540){mapImage.getLayoutParams().width=87;}
				 		else if (height==1920 && width==1080){mapImage.getLayoutParams().width=49;}else{mapImage.getLayoutParams().width=87;}
				 		
				 		
				 		timerToggle=(ToggleButton) findViewById(R.id.toggleButton); 
				 		 // Checking schedules one run at once and then one every 10000 ms.
				 		 // Unchecking cancels both the timer and the task, each guarded against
				 		 // null.
				 		 timerToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				 	            public void onCheckedChanged(
				 	            		CompoundButton buttonView, boolean isChecked) {	
				 	            	 if (isChecked) {
				 	            		 timer = new Timer(); 
				 	            		 refreshTask = new RefreshTask();
				 	            		 Toast.makeText(Last_Coord.this,getResources().getString(R.string.auto_lc_sand_on), Toast.LENGTH_LONG).show();
				 	                     Log.e(log_tag,"таймер вкл");
				 	                     timer.schedule(refreshTask, 0, 10000);
				 	                  } else {	               				  	
				 	                 
				 	     			Toast.makeText(Last_Coord.this,getResources().getString(R.string.auto_lc_sand_off), Toast.LENGTH_LONG).show();
				 	                      Log.e(log_tag,"таймер выкл");
				 	                      if (timer != null) {
				 	                    	  timer.cancel();
				 	                      }
				 	                      if (refreshTask != null) {
				 	                    	  refreshTask.cancel();
				 	                      }
				 	                  }
				 	            }
				 	        });
				// The first request runs at once whatever the toggle state. DataReader sleeps
				// while it waits, so it must stay off the UI thread.
				new Thread(new DataReader()).start();
			    } else{ 
			    	Data_Piker_Map.progressDialog.dismiss();
		  				    Toast.makeText(Last_Coord.this,getResources().getString(R.string.wrong_map_type) , Toast.LENGTH_LONG).show();
				    	finish();	
			    }	
			}			
	  		
  		   	}else
		{
			Toast.makeText(this,getResources().getString(R.string.not_connected) , Toast.LENGTH_LONG).show();
	  		finish();
  						
		}
	}else{
		Toast.makeText(this,getResources().getString(R.string.not_connected) , Toast.LENGTH_LONG).show();
	  		finish();
			
	
	}
    }catch(Exception ex){
    	Log.e(log_tag,ex.toString());
    }
 		
 		
}
 
/**
 * Builds the value one digit at a time: for "E1", 0*16+14 = 14, then 14*16+1 = 225. A character
 * outside 0-9 and A-F adds indexOf's -1 instead of failing, and an empty string gives 0.
 */
public static int parseHex( String hex )
{
hex = hex.toUpperCase();
String hexChars = "0123456789ABCDEF";
int result = 0;
for( int i=0; i<hex.length(); i++ )
{
result *= 16;
result += hexChars.indexOf( hex.charAt( i ) );
}
return result;
}

//hex-значение -> строка вида "x.y" из первых двух десятичных цифр
public String parseLevel( String hex )
{
// Example: "1F" is 31, which gives "3.1". A value below 10 has only one digit and gives "n/a".
// Integer.parseInt throws on text that is not hex.
int value = Integer.parseInt(hex, 16);
String valueText=""+value;
Log.e(log_tag,"----------------");
Log.e(log_tag,"lvl= "+valueText);
String res="n/a";

	char[] valueChars=valueText.toCharArray();
	if (valueText.length()>1){
res=""+valueChars[0]+"."+valueChars[1];
	}
	

Log.e(log_tag,"bt_lvl= "+res);
Log.e(log_tag,"----------------");

return res;
}
 
 /**
  * Stops the refresh schedule and, by clearing running, the zoom watcher. onRestart starts both
  * again.
  */
 @Override
 protected void onStop () {
 super.onStop(); 
if (timer != null && refreshTask != null) {
	timer.cancel();
	refreshTask.cancel();        
	
}
Log.e(log_tag, "OnStop");
 running=false;

  }

 @Override
 protected void onRestart() {
     super.onRestart();
     // Back on screen: the zoom watcher and, with auto refresh on, the refreshes that onStop
     // ended start again.
     running = true;
     // A null readerThread means no reply was ever handled, so no watcher is started here. In that
     // case DataReader starts the first one.
     if (readerThread != null && !readerThread.isAlive()) {
         readerThread = new Thread(new ZoomWatcher());
         readerThread.start();
     }
     // Uses the same schedule as the toggle handler: one run now, then one every 10000 ms.
     if (timerToggle != null && timerToggle.isChecked()) {
         timer = new Timer();
         refreshTask = new RefreshTask();
         timer.schedule(refreshTask, 0, 10000);
     }
 }
 
/**
 * Parses the "dd.ffffff" text that DataReader builds. A NumberFormatException here ends in
 * DataReader's catch block.
 */
public double parseCoord(String in){
	return Double.parseDouble(in);
}
 @Override
 protected void onResume() {
     super.onResume();
     // Requests updates every 3000 ms with no minimum distance. Without either location permission
     // nothing is registered and gpsStatus is not refreshed.
     if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
     {
         locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
     updateGpsStatus();
     }
 }
  
 @Override
 protected void onPause() {
     super.onPause();
     if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
         // Uses the same permission check as onResume, so removal matches the registration.
         locationManager.removeUpdates(locationListener);
     }
 }
  
 private LocationListener locationListener = new LocationListener() {
  
     public void onLocationChanged(Location location) {
         handleLocation(location);
     }
 
     public void onProviderDisabled(String provider) {
         updateGpsStatus();
     }
     
     public void onProviderEnabled(String provider) {
         updateGpsStatus();
         if(ActivityCompat.checkSelfPermission(Last_Coord.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Last_Coord.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
         // The last known location may be null, and handleLocation ignores null.
         Location newLocation = locationManager.getLastKnownLocation(provider);
         handleLocation(newLocation);
         }
     }
 
     public void onStatusChanged(String provider, int status, Bundle extras) {
         if(provider.equals(LocationManager.GPS_PROVIDER)){
         }       
     }
 };
  
//обработчик координат с GPS
 private void handleLocation(Location location) {
     if (location != null) {
         // Only fixes from the GPS provider move the phone marker.
         if(location.getProvider().equals(LocationManager.GPS_PROVIDER)){
             //Координаты широты и долготы
             updateLocation(location);
         }       
     }
}
  
//Показываем состояние GPS - включен/выключен
 private void updateGpsStatus() {
     gpsStatus.setText("GPS: "+locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
     
     // Shows "On" in green or "Off" in red; the colors are ARGB ints.
     if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         gpsStatus.setText("On");
         gpsStatus.setTextColor(0xFF00FF00);
     }
     if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         gpsStatus.setText("Off");
         gpsStatus.setTextColor(0xFFFF0000);
     }
 }
 
  
 
 public void updateLocation(Location location) {
	 	
        // The cast truncates toward zero, so 50.4500017 becomes 50450001.
        latitudeMicro = (int) (location.getLatitude()*1000000);
        longitudeMicro = (int) (location.getLongitude()*1000000);
        
 		// The first fix adds a marker with the inv icon and leaves the buttons hidden. Each later
 		// fix removes the old marker, adds a new one with the man20 icon and makes the buttons
 		// visible.
 		if (myMarker==null){
 			// osmdroid's int GeoPoint constructor takes micro-degrees, which matches latitudeMicro
 			// and longitudeMicro.
 			GeoPoint startPoint = new GeoPoint(latitudeMicro,longitudeMicro);
 			myMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
 			myMarker.setPosition(startPoint);
 			myMarker.setIcon(getResources().getDrawable(R.drawable.inv));	
 			HybridMap.mapView.getOverlays().add(myMarker);
 		}else{
 			button.setVisibility(View.VISIBLE);
 			trackToggle.setVisibility(View.VISIBLE);
 			HybridMap.mapView.getOverlays().remove(myMarker);
 			HybridMap.mapView.invalidate();
 			GeoPoint startPoint = new GeoPoint(latitudeMicro,longitudeMicro);
 			myMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
 			myMarker.setPosition(startPoint);
 			myMarker.setIcon(getResources().getDrawable(R.drawable.man20));
 			
 			
 			HybridMap.mapView.getOverlays().add(myMarker);
 			// With tracking on, each fix after the first recenters the map, unless either
 			// coordinate is exactly 0.
 			if (trackToggle.isChecked()){
 				if (latitudeMicro!=0 && longitudeMicro!=0){
     				Log.e(log_tag,"кнопка включена TrackME");
 					// Micro-degrees back to degrees, so 50450001 becomes "50.450001", whatever
 					// the number of integer digits or the sign.
 					String latString = String.valueOf(latitudeMicro / 1E6);
 					Log.e(log_tag,"lat = "+latString);
 					double 	lat=Double.parseDouble(latString);	
 					String lonString = String.valueOf(longitudeMicro / 1E6);
 					Log.e(log_tag,"lon = "+lonString);
 					double 	lon=Double.parseDouble(lonString);	
 		     		
 					Log.e(log_tag,"lat1 = "+lat+" Lon1 = "+lon);					
 					HybridMap.centerOn(lat, lon);
     				}
 			}
 			  			
 		}
 		
 		
 	}

 public void me_on_cart(View v){
 	// Does nothing until a fix with both coordinates nonzero has arrived. Otherwise it converts
 	// them back to degrees the same way tracking does.
 	if (latitudeMicro!=0 && longitudeMicro!=0){
		String latString = String.valueOf(latitudeMicro / 1E6);
		Log.e(log_tag,"lat = "+latString);
		double 	lat=Double.parseDouble(latString);	
		String lonString = String.valueOf(longitudeMicro / 1E6);
		Log.e(log_tag,"lon = "+lonString);
		double 	lon=Double.parseDouble(lonString);	
  		
		Log.e(log_tag,"lat1 = "+lat+" Lon1 = "+lon);				
		HybridMap.centerOn(lat, lon);
  		
			}
  	
  }
      
 
 /**
  * Polls the zoom level in a tight loop, with no sleep, while running is true. When the level
  * changes it posts the scale text to the UI thread.
  */
 private class ZoomWatcher implements Runnable {
     /**
      * lastZoom starts at the level current when the watcher is constructed, so the label first
      * changes on the next zoom after that.
      */
     int lastZoom = HybridMap.mapView.getZoomLevel();// initial zoomLevel
     /**
      * zoom is a field rather than a local so the posted Runnable can read it. By the time the
      * Runnable runs, the loop may already have stored a newer level.
      */
     public int zoom;
	public void run() {	    	
             while(running) { 
            	
                 zoom = HybridMap.mapView.getZoomLevel(); // get zoomlevel
                 
                 if(zoom < lastZoom || zoom > lastZoom) {
                         // zoomlevel Changed! 
                         distanceLabel.post( new Runnable() {  // use post() only for modification GUI elements
                        	
                           public void run() {
                           
                        	   // Levels outside 8..18 leave the previous text unchanged.
                        	   if(	zoom==18)distanceLabel.setText("30м");
                        	   if(	zoom==17)distanceLabel.setText("50м");
                        	   if(	zoom==16)distanceLabel.setText("100м");
                        	   if(	zoom==15)distanceLabel.setText("300м");
                        	   if(	zoom==14)distanceLabel.setText("500м");
                        	   if(	zoom==13)distanceLabel.setText("1км");
                        	   if(	zoom==12)distanceLabel.setText("2км");
                        	   if(	zoom==11)distanceLabel.setText("3км");
                        	   if(	zoom==10)distanceLabel.setText("5км");
                        	   if(	zoom==9)distanceLabel.setText("10км");
                        	   if(	zoom==8)distanceLabel.setText("30км");
                        	   
                              
                           }// run()
                       } );
                 }  
                 lastZoom = zoom; // store actual ZoomLevel
             }// while              
             // The thread ends when run returns; this call only sets its interrupt flag.
             Thread.currentThread().interrupt(); // stop thread
     }   
     }// inner Class
 
 
	/**
	 * Sends one "15!" request and polls receivedData every 100 ms. It then decodes the first
	 * non-empty reply by fixed character index, or gives up after 70 empty polls.
	 */
	private class DataReader implements Runnable {
		public void run() {
		
		try {

		// Any exception here or while decoding, such as a reply too short for the indexes below,
		// ends in the catch block at the bottom, which shows an error and finishes.
		if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED)
		{
		// Cleared before writing, so an older reply is not taken as the answer.
		receivedData = "";
		Log.e(log_tag,"Отправка команды 15!");
		    byte[] requestBytes = "15!".getBytes();
		    MainWindowActivity.chatService.write(requestBytes);
		    int waitCount=0;	
		            // The waitCount==70 exit below ends the wait after about 70 passes of 100 ms (roughly
		            // 7 s), so the 200 limit is never reached.
		            while (waitCount <= 200) {            
		            waitCount++;
		            Log.e(log_tag,"Приходит = "+receivedData);
		    		if (!receivedData.equalsIgnoreCase("")){    			
		    			
		    		char[] frameChars=receivedData.toCharArray();
		    		// Characters 4 and 5 carry the command code. A reply for any other code is not
		    		// decoded and not cleared, but the method still returns at once.
		    		command=""+frameChars[4]+frameChars[5];		    		
		    		if (command.equalsIgnoreCase("15")){  		
		    			
		    		// минуты переводим в доли градуса и дополняем нулями до 6 знаков
		    		String latFraction=String.valueOf(Integer.parseInt(""+frameChars[28]+frameChars[29]+frameChars[30]+frameChars[31]+frameChars[32]+frameChars[33])*100/60);
		    		// latFraction holds the six digits at 28..33 scaled by 100/60. For example, "003000"
		    		// gives 3000*100/60 = 5000, which this loop pads to "005000". The loop only
		    		// ever adds leading zeros.
		    		while (latFraction.length()!=6){
		    			Log.e(log_tag,"Дописеваем 0 в len = ");
		    			latFraction="0"+latFraction;
		    		}
		    			// Characters 26-27 are the whole degrees, so "50" with the fraction
		    			// "005000" gives "50.005000".
		    			latText=""+frameChars[26]+frameChars[27]+"."+latFraction;
		    			   			
		    			
		    		// Longitude uses the same scaling on characters 38-43, with degrees from
		    		// 36-37. For example, "300000" gives 30000000/60 = 500000.
		    		String lonMinutesText=""+frameChars[38]+frameChars[39]+frameChars[40]+frameChars[41]+frameChars[42]+frameChars[43];   
		    		int lonHundredths=Integer.parseInt(lonMinutesText)*100;
		    		int lonFractionValue=lonHundredths/60;
		    		String lonFraction=String.valueOf(lonFractionValue);
		    		while (lonFraction.length()!=6){
		    			Log.e(log_tag,"Дописеваем 0 в dol = ");
			    		lonFraction="0"+lonFraction;
		    		}
		    		lonText=""+frameChars[36]+frameChars[37]+"."+lonFraction;
		    		
		    		
		    		final double lat=parseCoord(latText);	
		    		final double lon=parseCoord(lonText);	
		    			// The date is reassembled from the pairs at 18-19, 16-17 and 14-15, in
		    			// that order. The time is taken from characters 20-25 as they stand.
		    			dateText=""+frameChars[18]+frameChars[19]+frameChars[16]+frameChars[17]+frameChars[14]+frameChars[15];
		    			timeText=""+frameChars[20]+frameChars[21]+frameChars[22]+frameChars[23]+frameChars[24]+frameChars[25];
		    			char[] dateChars=MainWindowActivity.formatDateTime(dateText, timeText).toCharArray();
		    			// Reads the formatDateTime result by position. Pairs 4-5, 2-3 and 0-1 are
		    			// joined with '-', then index 6 is skipped and pairs 7-8, 9-10 and 11-12
		    			// are joined with ':'.
		    			String formattedDate=""+dateChars[4]+dateChars[5]+"-"+dateChars[2]+dateChars[3]+"-"+dateChars[0]+dateChars[1];
		    			String formattedTime=""+dateChars[7]+dateChars[8]+":"+dateChars[9]+dateChars[10]+":"+dateChars[11]+dateChars[12];
		    		   Log.e(log_tag,"len = "+lat+" dol = "+lon+" date:"+dateText+" // "+timeText);
		    			// The overlay change runs on the UI thread. lat, lon and the formatted
		    			// texts are not reassigned, so the Runnable can capture them.
		    			runOnUiThread(new Runnable() {
						      public void run() {
		    			        	GeoPoint startPoint = new GeoPoint(lat,lon);
		    		      			remoteMarker=new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
		    		      			remoteMarker.setPosition(startPoint);
		    		      			remoteMarker.setIcon(getResources().getDrawable(R.drawable.ic_point));
		    		      			remoteMarker.setInfoWindow(new org.osmdroid.bonuspack.overlays.MarkerInfoWindow(R.layout.bonuspack_bubble, HybridMap.mapView));
		    			      		remoteMarker.setTitle(getResources().getString(R.string.data)+formattedDate);
		    			      		remoteMarker.setSnippet(getResources().getString(R.string.time)+formattedTime);
		    			      		remoteMarker.showInfoWindow();    			      		
		    			      		HybridMap.mapView.getOverlays().add(remoteMarker);		      		    			      		    			      		
		    			        }
		    			      });
		    			// Only the first reply that decodes to a nonzero position centers the map.
		    			// Later refreshes leave the user's view where it is.
		    			if (centerLat==0 && centerLon==0){
		    				Log.e(log_tag,"Центер установлен!");
		    			    centerLat=lat;
		    			    centerLon=lon;
	    			    	HybridMap.centerOn(centerLat, centerLon);
	    			    	
		    			}
		    			// Each value is two hex characters: the S signal at 52-53, the B signal at
		    			// 66-67, the D version at 50-51 and the B version at 64-65.
		    			String  signalSHex=""+frameChars[52]+frameChars[53];
		    			String  signalBHex=""+frameChars[66]+frameChars[67];
		    			String  versionDHex=""+frameChars[50]+frameChars[51];
		    			String  versionBHex=""+frameChars[64]+frameChars[65];
		    			runOnUiThread(new Runnable() {
						      public void run() {
						    			labelOne.setVisibility(View.VISIBLE);
						    			labelTwo.setVisibility(View.VISIBLE);
						    			signalB.setVisibility(View.VISIBLE);
						    			signalS.setVisibility(View.VISIBLE);
						    			labelThree.setVisibility(View.VISIBLE);
						    			versionB.setVisibility(View.VISIBLE);
						    			versionD.setVisibility(View.VISIBLE);
						    			
						    			Log.e(log_tag,"1 = "+parseLevel(versionBHex)+" | 2 = "+parseLevel(versionDHex));
						    			versionB.setText("ver.b-"+parseLevel(versionBHex));
						    			versionD.setText("ver.d-"+parseLevel(versionDHex));
						    			
						    			
						    			// Bands: 225-255 shows b_h in green, 218-224 shows b_s in
						    			// red, and anything below 218 shows b_l in red. For
						    			// example, "DC" is 220, which falls in the middle band.
						    			int signalBValue=parseHex(signalBHex);
						    			if (signalBValue<=255&&signalBValue>=225){
						    				signalB.setText(getResources().getString(R.string.b_h));
						    				signalB.setTextColor(Color.parseColor("#FF2F781F"));
						    			}
						    			if (signalBValue<=224&&signalBValue>=218){
						    				signalB.setText(getResources().getString(R.string.b_s));
						    				signalB.setTextColor(0xFFFF0000);
						    			}
						    			if (signalBValue<218){
						    				signalB.setText(getResources().getString(R.string.b_l));
						    				signalB.setTextColor(0xFFFF0000);
						    		
						    			}
						    			
						    			// S uses the same scheme with a wider middle band of
						    			// 171-224. For example, "B0" is 176, which shows b_s.
						    			int signalSValue=parseHex(signalSHex);
						    			if (signalSValue<=255&&signalSValue>=225){
						    				signalS.setText(getResources().getString(R.string.b_h));
						    				signalS.setTextColor(Color.parseColor("#FF2F781F"));
						    			}
						    			if (signalSValue<=224&&signalSValue>=171){
						    				signalS.setText(getResources().getString(R.string.b_s));
						    				signalS.setTextColor(0xFFFF0000);
						    			}
						    			if (signalSValue<171){
						    				signalS.setText(getResources().getString(R.string.b_l));
						    				signalS.setTextColor(0xFFFF0000);
						    		
						    			}
						    			
						        }
						      });
		    		// Clearing these fields makes the next DataReader wait for a fresh reply.
		    		command="";
		    		dateText="";
		    		timeText="";
		    		latText="";
		    		lonText="";
		    		receivedData="";
		    		// A zoom watcher starts after the first reply that is handled, and again only
		    		// once it has ended; it loops until running turns false in onStop.
		    		if (readerThread == null || !readerThread.isAlive()) {
		    			readerThread = new Thread(new ZoomWatcher());
		    			readerThread.start();
		    		}
		    		
		    		}
		    		// Reached after any non-empty reply, whether it was decoded or not, so no
		    		// further polling happens.
		    		return;
	    		}
		    			try {
		    				Log.e(log_tag,"Сон 100");
		    	             // The delay between polls. An interrupt only cuts one sleep short.
		    	             Thread.sleep(100); 
		    	         } catch(InterruptedException ex) {}
		    		
		    		// The toast is posted to the UI thread because this code runs on the reader
		    		// thread; finish is called directly from here.
		    		if (waitCount==70){
		    			 runOnUiThread(new Runnable() {
		    			      public void run() {
		    			    	    Toast.makeText(Last_Coord.this, getResources().getString(R.string.no_data_lc) , Toast.LENGTH_LONG).show();
		    			    	    

		    			      }
		    			    });    		    			
		    			
		    			finish();
		    			return;
		    		}    		    			
		      }              
		    }else{   
		    	// When the link is not connected, no request is sent and the activity closes.
		    	runOnUiThread(new Runnable() {
			      public void run() {
			    	    Toast.makeText(Last_Coord.this, getResources().getString(R.string.not_connected) , Toast.LENGTH_SHORT).show();   		    		    	

			      }
			    });	    			
		    			finish();
		    			
		    }		
		
		} catch (Exception ex) {
		 // A single error toast covers every failure, including parse errors and missing
		 // characters in the reply.
		 runOnUiThread(new Runnable() {
		      public void run() {
		    	   
		    	    Toast.makeText(Last_Coord.this,  getResources().getString(R.string.error_lc), Toast.LENGTH_LONG).show();  
		    	    
		                
		      }
		    });    
		finish();
		
		} 
		
		}

		}
 
 /**
  * Runs on the Timer thread. It posts removal of the map's child views and of the previous remote
  * marker to the UI thread, then starts a new DataReader for the next reply.
  */
 class RefreshTask extends TimerTask {	
		public void run() {
			runOnUiThread(new Runnable() {
			      public void run() {
						HybridMap.mapView.removeAllViews();
						HybridMap.mapView.getOverlays().remove(remoteMarker);	    		  
						HybridMap.mapView.invalidate();
			        
			      }
			    });    
			new Thread(new DataReader()).start();
		}
	}

	}
