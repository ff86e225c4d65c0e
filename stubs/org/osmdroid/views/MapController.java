/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * the map's controller: zoom and centre. */
package org.osmdroid.views;

import org.osmdroid.util.GeoPoint;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) { this.mapView = mapView; }

    public void setZoom(int zoom) {
        mapView.zoom = zoom;
        mapView.requestLayout();
        mapView.invalidate();
    }

    /** Centres the map on the point. */
    public void b(GeoPoint point) {
        mapView.center = point;
        mapView.requestLayout();
        mapView.invalidate();
    }
}
