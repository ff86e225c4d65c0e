/* Stand-in for the osmdroid bonus pack (no registry here serves it):
 * a road, the points it runs through. */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Road {
    final ArrayList<GeoPoint> points;

    public Road(ArrayList<GeoPoint> points) { this.points = new ArrayList<GeoPoint>(points); }
}
