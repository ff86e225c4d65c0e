/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * the map's controller: zoom and centre. */
package org.osmdroid.views;

import org.osmdroid.util.GeoPoint;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) { this.mapView = mapView; }

    public void setZoom(int zoom) {
        // Stores the zoom without clamping it, while osmdroid limits it to the map's zoom range.
        mapView.zoom = zoom;
        redraw();
    }

    /** Centres the map on the point. Callable from any thread. */
    public void setCenter(GeoPoint point) {
        mapView.center = point;
        redraw();
    }

    private void redraw() {
        mapView.post(new Runnable() {
            public void run() {
                mapView.requestLayout();
                mapView.invalidate();
            }
        });
    }
}
