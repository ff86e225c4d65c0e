/*
 * Hosts an osmdroid MapView whose tiles come from a MapsforgeOverlay over the map file at
 * MainWindowActivity.mapFilePath. The MapView is kept in a static field, so the static centerOn
 * moves the most recently loaded map, and loadMap removes any earlier MapView before adding a new
 * one.
 */
package ua.prinonex.mark;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class HybridMap extends FrameLayout {
	private ResourceProxy resourceProxy = new DefaultResourceProxyImpl(getContext());
	/**
	 * Read once per instance; field initializers run before the constructor body, so loadMap
	 * receives this value.
	 */
	private String mapPath = MainWindowActivity.mapFilePath;
	public static MapView mapView;

	public HybridMap(Context context, AttributeSet attrs) {		
		super(context, attrs);
		
		loadMap(mapPath);

		mapView.getController().setZoom(15);
	}
	
	public void loadMap(String mapPath){
		if(mapView != null) {
			removeView(mapView);
			mapView = null;
		}
		
		File mapFile = new File(mapPath);
		// The hosting context must be an IRegisterReceiver, or this cast throws ClassCastException.
		MapsforgeOverlay mapLayer = new MapsforgeOverlay((IRegisterReceiver) getContext(), mapFile);

		// The tile size comes from the overlay's tile source, so the MapView matches the tiles it
		// draws.
		mapView = new MapView(getContext(), mapLayer.getTileSource().getTileSizePixels(), resourceProxy, mapLayer);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		addView(mapView);
	}
	
	/**
	 * Needs a map to have been loaded first, because mapView is null until then.
	 */
	public static void centerOn(double lat, double lon){
		GeoPoint point = new GeoPoint(lat, lon);
		mapView.getController().setCenter(point);
	}
}
