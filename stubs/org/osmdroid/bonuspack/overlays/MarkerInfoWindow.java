/* Stand-in for the osmdroid bonus pack (no registry here serves it):
 * a marker's info window, inflated from the given layout; it fills the views named bubble_title,
 * bubble_description and bubble_subdescription there. */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.views.MapView;

public class MarkerInfoWindow {
    private final View view;
    private final MapView mapView;

    public MarkerInfoWindow(int layoutResId, MapView mapView) {
        this.mapView = mapView;
        this.view = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
    }

    void open(Marker marker) {
        set("bubble_title", marker.title);
        set("bubble_description", marker.description);
        set("bubble_subdescription", marker.subDescription);
        if (view.getParent() != null) {
            mapView.removeView(view);
        }
        // Places the window at the marker's point with no offset; the bonus pack lifts it above
        // the icon.
        mapView.addView(view, marker.position);
    }

    private void set(String name, String text) {
        int id = view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
        TextView field = id == 0 ? null : (TextView) view.findViewById(id);
        if (field != null) {
            field.setText(text);
            field.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }
}
