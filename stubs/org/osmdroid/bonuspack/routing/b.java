/* Stand-in for the osmdroid bonus pack (no package serves it under the names the app calls):
 * the road manager. With no routing server here, the road b() gives is the straight line through
 * the waypoints; a() turns a road into a polyline overlay. */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.bonuspack.a.f;
import org.osmdroid.util.GeoPoint;

public abstract class b {
    public Road b(ArrayList<GeoPoint> waypoints) { return new Road(waypoints); }

    public static f a(Road road, Context context) { return new f(road.points); }
}
