package ua.prinonex.mark;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.d.d_2;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Map view loaded from MainWindowActivity.mapFilePath, read once when this view is built.
 */
public class HybridMap extends FrameLayout {
	private ResourceProxy resourceProxy = new DefaultResourceProxyImpl(getContext());
	private String mapPath = MainWindowActivity.mapFilePath;
	public static MapView mapView;

	public HybridMap(Context context, AttributeSet attrs) {		
		super(context, attrs);
		
		loadMap(mapPath);

		// mapView exists only after loadMap, so zoom is set afterwards.
		mapView.getController().setZoom(15);
	}
	
	public void loadMap(String mapPath){
		// mapView is static and shared, so the previous one is detached before being replaced.
		if(mapView != null) {
			removeView(mapView);
			mapView = null;
		}
		
		File fs = new File(mapPath);
		// The hosting context must be a d_2, or this cast throws ClassCastException.
		MapsforgeOverlay MAP_LAYER = new MapsforgeOverlay((d_2) getContext(), fs);

		mapView = new MapView(getContext(), MAP_LAYER.d().f(), resourceProxy, MAP_LAYER);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		addView(mapView);
	}
	
	/**
	 * Uses the static mapView, so a HybridMap must have been built first.
	 */
	public static void centerOn(double lat, double lon){
		GeoPoint pt = new GeoPoint(lat, lon);
		mapView.getController().b(pt);
	}
}
