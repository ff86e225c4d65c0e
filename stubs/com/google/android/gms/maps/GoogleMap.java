/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * a plain map. It draws no map: it keeps the camera and the map type, and lists each marker as
 * the view the info-window adapter gives for it (its title and snippet when there is no adapter, or
 * when it has neither). */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final LinearLayout view;
    InfoWindowAdapter adapter;
    int mapType = MAP_TYPE_NORMAL;
    public CameraUpdate camera;

    GoogleMap(LinearLayout view) { this.view = view; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.adapter = adapter; }

    public int getMapType() { return mapType; }

    public void setMapType(int mapType) { this.mapType = mapType; }

    public void moveCamera(CameraUpdate camera) { this.camera = camera; }

    /**
     * Builds the info view at once and lists it, never asking getInfoWindow; the real map draws
     * the marker and asks getInfoWindow, then getInfoContents, only when its window opens.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        // As on the real map, a marker with neither title nor snippet has no info window.
        marker.view = adapter == null || (marker.getTitle() == null && marker.getSnippet() == null)
                ? null : adapter.getInfoContents(marker);
        if (marker.view == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle() + "\n" + marker.getSnippet());
            marker.view = title;
        }
        view.addView(marker.view);
        return marker;
    }

    public void clear() { view.removeAllViews(); }
}
