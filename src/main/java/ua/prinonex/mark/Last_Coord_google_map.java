/*
 * Shows the last position reported by a Bluetooth-connected device on a Google map, plus the
 * phone's own GPS position. onCreate closes the screen unless the shared chat service is
 * connected; onMapReady then starts a DataPoller thread that sends "15!", waits for a reply in the
 * static receivedData, decodes fixed character positions and posts a marker and label updates to
 * the main thread. A toggle runs RequestTimerTask every 10 s to clear the map and poll again;
 * onStop cancels it and onRestart restarts it. GPS updates, requested in onResume and removed in
 * onPause, feed showLocation, which draws on HybridMap.mapView.
 */
package ua.prinonex.mark;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

import smd.ua.markV2.R;

/**
 * Decoded frame text, the map and most labels sit in static fields, so they are shared by every
 * instance and reachable from other classes; a new instance overwrites them in onCreate and
 * onMapReady.
 */
public class Last_Coord_google_map extends AppCompatActivity implements OnMapReadyCallback, IRegisterReceiver {

	/**
	 * One request-and-wait cycle for command 15, run on its own thread so the 100 ms sleeps do not
	 * block the main thread; every view or map change is therefore posted with runOnUiThread. Any
	 * exception, such as a frame too short for the fixed indexes or non-digit text, ends in the
	 * catch block, which shows error_lc and closes the screen.
	 */
	private class DataPoller implements Runnable {
		@Override
		public void run() {
			try {
				// Checked again on each poll, since the connection can drop between timer ticks;
				// when not connected the screen shows not_connected and closes.
				if (MainWindowActivity.chatService.getState() == BluetoothChatService.STATE_CONNECTED) {
					// Cleared before sending so that text left from an earlier reply is not taken
					// as the answer to this request.
					receivedData = "";
					// Request the last coordinates (command 15) and wait for the reply
					Log.e("Last_Coord_google",
							"Отправка команды 15!");
					MainWindowActivity.chatService.write("15!".getBytes());
					int size = 0;

					// The wait ends through size: it grows once per empty poll and reaches 70
					// after about 70 sleeps of 100 ms, roughly 7 s, before ind passes 200.
					for (int ind = 0; ind <= 200; ind++) {
						size++;
						Log.e("Last_Coord_google",
								"Приходит = " + receivedData);
						// Any non-empty text ends the wait; a frame whose characters 4 and 5 are
						// not "15" falls to the break below without drawing anything.
						if (!receivedData.equalsIgnoreCase("")) {
							char[] frameChars = receivedData.toCharArray();

							// Character layout as read below: 4-5 command, 14-19 date pairs, 20-25
							// time, 26-27 and 28-33 latitude degrees and minutes, 36-37 and 38-43
							// longitude degrees and minutes, 50-53 and 64-67 four two-character
							// hex values.
							commandCode = "" + frameChars[4]
									+ frameChars[5];
							if (commandCode.equalsIgnoreCase("15")) {
								String latFraction;
								String lonFraction;
								char[] dateChars;
								// Minutes are converted to a fraction of a degree, padded to 6 digits
								latFraction = String.valueOf(Integer.parseInt(""
										+ frameChars[28]
										+ frameChars[29]
										+ frameChars[30]
										+ frameChars[31]
										+ frameChars[32]
										+ frameChars[33]) * 100 / 60);
								// Restores leading zeros lost by the integer: "012000" gives
								// 20000, padded to "020000", so 1.2 minutes become .020000 of a
								// degree rather than .2.
								while (true) {
									if (latFraction.length() == 6) {
										break;
									} else {
										latFraction = "0" + latFraction;
										Log.e("Last_Coord_google",
												"Дописеваем 0 в len = ");
									}
								}
								// The degree part is exactly the characters at 26 and 27, placed
								// in front of the six padded fraction digits.
								latitudeText = ""
										+ frameChars[26]
										+ frameChars[27]
										+ "."
										+ latFraction;
								// The same minutes-to-fraction step for longitude, from characters
								// 38 to 43, with degrees from 36 and 37.
								lonFraction = String.valueOf(Integer.parseInt(""
										+ frameChars[38]
										+ frameChars[39]
										+ frameChars[40]
										+ frameChars[41]
										+ frameChars[42]
										+ frameChars[43]) * 100 / 60);
								while (true) {
									if (lonFraction.length() == 6) {

										break;
									} else {
										lonFraction = "0" + lonFraction;
										Log.e("Last_Coord_google",
												"Дописеваем 0 в dol = ");
									}
								}
								longitudeText = ""
										+ frameChars[36]
										+ frameChars[37]
										+ "."
										+ lonFraction;
								// A text that is not a number makes Double.parseDouble throw,
								// which the outer catch turns into the error_lc message.
								double lat = parseCoordinate(latitudeText);
								double lon = parseCoordinate(longitudeText);
								// Reverses the order of the three character pairs at 14, 16 and
								// 18: a field "ABCDEF" becomes "EFCDAB" before it goes, with the
								// six time characters, to MainWindowActivity.formatDateTime.
								dateText = "" + frameChars[18]
										+ frameChars[19]
										+ frameChars[16]
										+ frameChars[17]
										+ frameChars[14]
										+ frameChars[15];
								timeText = "" + frameChars[20]
										+ frameChars[21]
										+ frameChars[22]
										+ frameChars[23]
										+ frameChars[24]
										+ frameChars[25];
								// Indexes 0 to 12 of the formatted result are read, so it must be
								// at least 13 characters long; a shorter one raises an exception
								// that the catch block reports.
								dateChars = MainWindowActivity
										.formatDateTime(dateText, timeText)
										.toCharArray();
								// Rebuilds the date from pairs 4-5, 2-3 and 0-1 joined by dashes,
								// and the time from 7-8, 9-10 and 11-12 joined by colons; index 6
								// is skipped.
								dateText = "" + dateChars[4] + dateChars[5] + "-"
										+ dateChars[2] + dateChars[3] + "-" + dateChars[0]
										+ dateChars[1];
								timeText = "" + dateChars[7] + dateChars[8] + ":"
										+ dateChars[9] + dateChars[10] + ":"
										+ dateChars[11] + dateChars[12];
								Log.e("Last_Coord_google", "len = " + lat
										+ " dol = " + lon);
								// Kept in a field, so the runnable posted below reads
								// markerOptions when it runs on the main thread, not when it is
								// posted.
								markerOptions = new MarkerOptions();
								LatLng latLng = new LatLng(lat, lon);
								markerOptions
										.position(latLng);
								markerOptions
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_point));
								markerOptions.title("Point");
								markerOptions
										.snippet(getResources().getString(
												R.string.data)
												+ dateText
												+ "\n"
												+ getResources().getString(
														R.string.time)
												+ timeText);
								// GoogleMap is changed only on the main thread, so the marker is
								// added there while this poller keeps running.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										googleMap.addMarker(markerOptions);
									}
								});

								// Zero in both fields means no center yet, so only the first
								// decoded position moves the camera, at zoom 16; later refreshes
								// add markers without moving the view.
								if ((centerLat == 0.0) && (centerLon == 0.0)) {
									Log.e("Last_Coord_google",
											"Центер установлен!");
									centerLat = lat;
									centerLon = lon;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
													new LatLng(centerLat,
															centerLon), 16));
										}
									});

								}
								/* Задаем текст для Tview */
								Log.e("Last_Coord_google",
										"установка батареи");
								String battery1;
								// Values used inside the runnable below are held in final locals,
								// as an anonymous class can capture only final or effectively
								// final variables.
								final String versionD = "" + frameChars[52]
										+ frameChars[53];
								battery1 = "" + frameChars[66] + frameChars[67];
								final String battery2 = battery1;
								final String versionB = ""
										+ frameChars[50] + frameChars[51];
								String battery3 = ""
										+ frameChars[64] + frameChars[65];
								final String battery4 = battery3;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										coordLabel1.setVisibility(TextView.VISIBLE);
										coordLabel2.setVisibility(TextView.VISIBLE);
										batteryLabel1.setVisibility(TextView.VISIBLE);
										batteryLabel2.setVisibility(TextView.VISIBLE);
										coordLabel3.setVisibility(TextView.VISIBLE);
										versionBText.setVisibility(TextView.VISIBLE);
										versionDText.setVisibility(TextView.VISIBLE);
										// Characters 64-65 go through parseBatteryLevel to
										// versionBText and characters 50-51 to versionDText.
										Log.e("Last_Coord_google", "1 = " + parseBatteryLevel(battery4)
												+ " | 2 = " + parseBatteryLevel(versionB));
										versionBText.setText("ver.b-" + parseBatteryLevel(battery4));
										versionDText.setText("ver.d-"
												+ parseBatteryLevel(versionB));
										// Characters 66-67 read as hex give 0 to 255: 225 and up
										// shows b_h in green, 218 to 224 b_s in red, below 218 b_l
										// in red. For example "E6" is 14*16+6 = 230, so b_h.
										int batteryValue = parseHex(battery2);
										if ((255 >= batteryValue) && (batteryValue >= 225)) {
											batteryLabel1
													.setText(getResources()
															.getString(
																	R.string.b_h));
											batteryLabel1
													.setTextColor(Color
															.parseColor("#FF2F781F"));

										}
										if ((224 >= batteryValue) && (batteryValue >= 218)) {
											batteryLabel1
													.setText(getResources()
															.getString(
																	R.string.b_s));
											batteryLabel1
													.setTextColor(Color.RED);
										}
										if (218 > batteryValue) {
											batteryLabel1
													.setText(getResources()
															.getString(
																	R.string.b_l));
											batteryLabel1
													.setTextColor(Color.RED);
										}
										// Characters 52-53 set batteryLabel2 with a wider middle
										// band: 225 and up b_h in green, 171 to 224 b_s, below 171
										// b_l, both red. For example "B4" is 180, so b_s.
										int versionValue = parseHex(versionD);

										if ((255 >= versionValue) && (versionValue >= 225)) {
											batteryLabel2
													.setText(getResources()
															.getString(
																	R.string.b_h));
											batteryLabel2
													.setTextColor(Color
															.parseColor("#FF2F781F"));

										}

										if ((224 >= versionValue) && (versionValue >= 171)) {
											batteryLabel2
													.setText(getResources()
															.getString(
																	R.string.b_s));
											batteryLabel2
													.setTextColor(Color.RED);
										}
										if (171 > versionValue) {
											batteryLabel2
													.setText(getResources()
															.getString(
																	R.string.b_l));
											batteryLabel2
													.setTextColor(Color.RED);
										}

									}

								});
								// Clears the shared frame state after a decoded reply so the next
								// poll starts from empty fields.
								commandCode = "";
								dateText = "";
								timeText = "";
								latitudeText = "";
								longitudeText = "";
								receivedData = "";
								break;
							}
							// Reached for a non-empty frame with another command; the loop ends
							// and run returns without closing the screen.
							break;
						}
						try {
							Log.e("Last_Coord_google", "Сон 100");
							Thread.sleep(100);
						} catch (InterruptedException ie) {

						}
						// After 70 empty polls the screen shows no_data_lc and closes.
						if (size == 70) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											Last_Coord_google_map.this,
											getResources().getString(
													R.string.no_data_lc),
											Toast.LENGTH_LONG).show();
								}
							});
							finish();
							return;
						}

					}
					return;

				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									Last_Coord_google_map.this,
									getResources().getString(
											R.string.not_connected),
									Toast.LENGTH_SHORT).show();
						}
					});

					finish();
					return;
				}
			} catch (Exception ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								Last_Coord_google_map.this,
								getResources()
										.getString(R.string.error_lc),
								Toast.LENGTH_LONG).show();
					}
				});

				Log.e("Last_Coord_google", ex.toString());
				Last_Coord_google_map.this.finish();
			}
		}
	}


	/**
	 * True while the screen was created with a connection or restarted, false after onStop.
	 */
	public static boolean active;
	public static String commandCode = "";
	public static String dateText = "";
	public static String timeText = "";
	public static String latitudeText = "";
	public static TextView statusLabel;
	public static String longitudeText = "";
	/**
	 * Reply text the poller reads; it is cleared before each request and after a decoded reply,
	 * and any non-empty value is treated as a whole frame.
	 */
	public static String receivedData = "";
	public static GoogleMap googleMap;
	public static TextView coordLabel1;
	public static TextView coordLabel2;
	public static TextView batteryLabel1;
	public static TextView coordLabel3;
	public static TextView batteryLabel2;
	public ImageView markerImage;
	public TextView versionBText;
	public TextView versionDText;
	public MarkerOptions markerOptions;
	/**
	 * Timer and task are always replaced together, since a cancelled java.util.Timer cannot
	 * schedule again.
	 */
	Timer timer;
	RequestTimerTask timerTask;
	public ToggleButton toggleButton;
	ToggleButton autoTimerToggle;
	private LocationManager locationManager;
	public TextView gpsStatusText;
	public ToggleButton trackToggle;
	public org.osmdroid.bonuspack.overlays.Marker locationMarker;
	public Button actionButton;
	/**
	 * Own GPS position in millionths of a degree; zero in both means no fix yet, for me_on_cart
	 * and tracking.
	 */
	public int latitudeMicro = 0,
			longitudeMicro = 0;
	/**
	 * Center of the first decoded device position; zero in both means the camera has not been
	 * moved yet.
	 */
	double centerLat = 0, centerLon = 0;

	/**
	 * GPS listener registered in onResume; enabling the provider also shows its last known
	 * location at once, when a location permission is granted.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location newLocation) {
			handleLocation(newLocation);
		}

		@Override
		public void onProviderDisabled(String arg0) {
			updateGpsStatus();

		}

		@Override
		public void onProviderEnabled(String arg0) {
			updateGpsStatus();
			if ((ActivityCompat.checkSelfPermission(
					getApplicationContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					|| (ActivityCompat.checkSelfPermission(
							getApplicationContext(),
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				Location loc = locationManager
						.getLastKnownLocation(arg0);
				handleLocation(loc);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
			}
		}
	};

	/**
	 * Reads the text as base 16, most significant digit first, after upper-casing: "1f" becomes
	 * "1F", then 1*16 + 15 = 31.
	 */
	public static int parseHex(String hex) {
		String digits = "0123456789ABCDEF";
		int value = 0;
		hex = hex.toUpperCase();
		for (int i = 0; i < hex.length(); i++) {
			char ch = hex.charAt(i);
			int pos = digits.indexOf(ch);
			value = 16 * value + pos;

		}
		return value;
	}

	/**
	 * Converts hex to decimal, then keeps only the first two decimal digits with a dot between
	 * them: "24" is 36, giving "3.6"; "A5" is 165, giving "1.6". A value below 10 has one digit
	 * and yields "n/a". Non-hex text makes Integer.parseInt throw NumberFormatException.
	 */
	public String parseBatteryLevel(String number){
        String lvl = "" + Integer.parseInt(number,16);
        Log.e("Last_Coord_google","----------------");
        Log.e("Last_Coord_google", "lvl= " + lvl);
        String bt_lvl;
        char[] array = lvl.toCharArray();
        if (lvl.length() > 1) {
			bt_lvl = array[0] + "." + array[1];
		} else {
			bt_lvl = "n/a";
		}

       Log.e("Last_Coord_google","bt_lvl= "+bt_lvl);
        Log.e("Last_Coord_google", "----------------");
        return bt_lvl;
    }

	/**
	 * Stops the periodic refresh while off screen; the toggle keeps its state so onRestart can
	 * start it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (timer != null && timerTask != null) {
			timer.cancel();
			timerTask.cancel();
		}
		Log.e("Last_Coord_google","OnStop");
		active = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on screen with auto refresh on: the refreshes that onStop ended start again.
		active = true;
		if (autoTimerToggle != null && autoTimerToggle.isChecked()) {
			timer = new Timer();
			timerTask = new RequestTimerTask();
			timer.schedule(timerTask, 0, 10000);
		}
	}

	public double parseCoordinate(String s) {
		return Double.parseDouble(s);
	}

	/**
	 * The first poll starts only here, so googleMap is set before the poller posts any marker or
	 * camera move.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {

		Last_Coord_google_map.googleMap = googleMap;

		Last_Coord_google_map.googleMap
				.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					// Custom info window view inflated from info_window_google

					@Override
					public View getInfoWindow(Marker marker) {
						// Returning null keeps the default window frame and uses getInfoContents
						// for its body.
						return null;
					}

					@Override
					public View getInfoContents(Marker marker) {

						// The body is the info_window_google layout holding only the marker
						// snippet, the date and time lines built by the poller; the title is not
						// shown.
						View view = getLayoutInflater().inflate(
								R.layout.info_window_google, null);
						TextView info = (TextView) view
								.findViewById(R.id.info);

						info.setText(marker.getSnippet().toString());

						return view;
					}

				});
		new Thread(new DataPoller()).start();


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_view_google);

		// The map and views are set up only when the connection exists and is connected.
		// Otherwise the screen closes right away.
		if (MainWindowActivity.chatService != null) {
			if (MainWindowActivity.chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				Toast.makeText(
						this,
						this.getResources().getString(R.string.not_connected),
						Toast.LENGTH_LONG).show();
				this.finish();
			} else {

				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				mapFragment.getMapAsync(this);

				active = true;

				coordLabel1 = (TextView) findViewById(R.id.textView34);
				coordLabel2 = (TextView) findViewById(R.id.textView36);
				batteryLabel1 = (TextView) findViewById(R.id.textView38);
				coordLabel3 = (TextView) findViewById(R.id.textView35);
				batteryLabel2 = (TextView) findViewById(R.id.textView37);
				versionBText = (TextView) findViewById(R.id.textView28);
				versionDText = (TextView) findViewById(R.id.textView29);
				actionButton = (Button) findViewById(R.id.button8);
				statusLabel = (TextView) findViewById(R.id.textView45);

				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                gpsStatusText = (TextView) findViewById(R.id.tvEnabledGPS);
                trackToggle = (ToggleButton) findViewById(R.id.trackGPS);
				toggleButton = (ToggleButton) findViewById(R.id.toggleButton4);
				toggleButton.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.INVISIBLE);
				trackToggle.setVisibility(View.INVISIBLE);
				markerImage = (ImageView) findViewById(R.id.imageView);

				// Picks the marker image width in pixels for three exact screen sizes; any other
				// size, such as 1440 by 2560, gets 87.
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				int height = size.y;
				Log.e("Last_Coord_google","wid="+width+" hei="+height);
				if(height == 1280&&width == 720){
					markerImage.getLayoutParams().width = 65;

				}
				else if(height == 960&&width == 540) {
					markerImage.getLayoutParams().width = 87;
				}
				else if (height==1920&&width == 1080){
					markerImage.getLayoutParams().width = 49;
				}else{
					markerImage.getLayoutParams().width = 87;
				}

				// The same view as toggleButton, looked up again.
				autoTimerToggle = (ToggleButton) findViewById(R.id.toggleButton4);
				autoTimerToggle
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Any running refresh is stopped first, so switching on again does
								// not leave a second timer polling.
								if (timer != null && timerTask != null) {
									timer.cancel();
									timerTask.cancel();
								}
								timer = new Timer();
								timerTask = new RequestTimerTask();
								if (isChecked) {
									Toast.makeText(
											Last_Coord_google_map.this,
											getResources()
													.getString(
															R.string.auto_lc_sand_on),
											Toast.LENGTH_LONG).show();
									Log.e("Last_Coord_google",
											"таймер вкл");
									// Runs the first refresh at once and then every 10000 ms.
									timer.schedule(timerTask, 0, 10000);
								} else {
									Toast.makeText(
											Last_Coord_google_map.this,
											getResources()
													.getString(
															R.string.auto_lc_sand_off),
											Toast.LENGTH_LONG).show();
									Log.e("Last_Coord_google",
											"таймер выкл");
									// Switching off cancels the freshly made timer and task, so
									// nothing stays scheduled.
									timer.cancel();
									timerTask.cancel();
								}
							}
						});

			}

		} else {
			Toast.makeText(
					this,
					this.getResources().getString(R.string.not_connected),
					Toast.LENGTH_LONG).show();
			this.finish();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				|| (ActivityCompat.checkSelfPermission(
						this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			// GPS updates at most every 3000 ms with no minimum distance; onPause removes the same
			// listener, so updates stop while the screen is hidden.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
			updateGpsStatus();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				|| (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Drops null locations, which getLastKnownLocation can return, and any from a provider other
	 * than GPS.
	 */
	private void handleLocation(Location location) {
		if (location != null && location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			showLocation(location);
		}
	}

	/**
	 * Ends showing "On" in green or "Off" in red, from the current state of the GPS provider.
	 */
	private void updateGpsStatus() {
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


	/**
	 * osmdroid's GeoPoint(int, int) takes millionths of a degree, so coordinates are stored as
	 * truncated micro-degree ints: 50.5 becomes 50500000. The first fix adds a marker with the inv
	 * icon; each later one shows the extra buttons and swaps in a new marker with the man20 icon.
	 */
	public void showLocation(Location location) {

		latitudeMicro = (int) (location.getLatitude()*1E6);
		longitudeMicro= (int) (location.getLongitude()*1E6);

		if (locationMarker==null) {
			GeoPoint startGeoPoint = new GeoPoint(latitudeMicro, longitudeMicro);
			locationMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
			locationMarker.setPosition(startGeoPoint);
			locationMarker.setIcon(getResources().getDrawable(R.drawable.inv));
			HybridMap.mapView.getOverlays().add(locationMarker);
		} else {
			actionButton.setVisibility(View.VISIBLE);
			trackToggle.setVisibility(View.VISIBLE);
			// The old marker is removed and the view invalidated before the new one is added, so
			// one own-position marker stays on the map.
			HybridMap.mapView.getOverlays().remove(locationMarker);
			HybridMap.mapView.invalidate();
			GeoPoint startGeoPoint = new GeoPoint(latitudeMicro, longitudeMicro);
			locationMarker = new org.osmdroid.bonuspack.overlays.Marker(HybridMap.mapView);
			locationMarker.setPosition(startGeoPoint);
			locationMarker.setIcon(getResources().getDrawable(R.drawable.man20));
			HybridMap.mapView.getOverlays().add(locationMarker);

			// With tracking on, every fix after the first recenters the map; zero in both fields
			// counts as no fix.
			if (trackToggle.isChecked() && latitudeMicro !=0 && longitudeMicro !=0){
				Log.e("Last_Coord_google", "кнопка включена TrackME");
				// Micro-degrees back to degrees, for any number of integer digits and either sign.
				// For example, 50450001 gives "50.450001".
				String latText = String.valueOf(latitudeMicro / 1E6);
				Log.e("Last_Coord_google", "lat = "+latText);
				double lat = parseCoordinate(latText);
				String lonText = String.valueOf(longitudeMicro / 1E6);
				Log.e("Last_Coord_google", "lon = "+lonText);
				double lon = parseCoordinate(lonText);
				Log.e("Last_Coord_google", "lat1 = "+lat+" Lon1 = "+lon);
				HybridMap.centerOn(lat,lon);
			}
		}
	}


	/**
	 * Centers the map on the last own GPS fix; does nothing until one has arrived, since both
	 * fields start at zero.
	 */
	public void me_on_cart(View view) {
		if (latitudeMicro !=0 && longitudeMicro !=0){
		String latText = String.valueOf(latitudeMicro / 1E6);
		Log.e("Last_Coord_google", "lat = "+latText);
		double lat = parseCoordinate(latText);
		String lonText = String.valueOf(longitudeMicro / 1E6);
		Log.e("Last_Coord_google", "lon = "+lonText);
		double lon = parseCoordinate(lonText);
		Log.e("Last_Coord_google", "lat1 = "+lat+" Lon1 = "+lon);
		HybridMap.centerOn(lat,lon);
		}
	}

	/**
	 * Runs on the Timer's thread each tick. The clear is posted to the main thread before the new
	 * poller starts, and the poller posts its marker only after a reply arrives, so old markers
	 * are removed first and the newest one remains.
	 */
	class RequestTimerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The map may not be delivered yet when the first tick comes.
					if (googleMap != null) {
						googleMap.clear();
					}
				}
			});
			// centerLat and centerLon are not reset, so refreshes keep the current camera
			// position.
			new Thread(new DataPoller()).start();
		}
	}
}
