/* Stand-in for the osmdroid bonus pack (no registry here serves it):
 * the road manager. With no routing server here, the road getRoad() gives is the straight line
 * through the waypoints; buildRoadOverlay() turns a road into a polyline overlay. */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

public abstract class RoadManager {
    public Road getRoad(ArrayList<GeoPoint> waypoints) { return new Road(waypoints); }

    /**
     * Sets no colour or width; the bonus pack's version gives defaults.
     */
    public static Polyline buildRoadOverlay(Road road, Context context) { return new Polyline(road.points); }
}
