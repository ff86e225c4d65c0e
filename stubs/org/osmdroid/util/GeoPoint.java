/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * a point in degrees, or in micro-degrees for the int constructor. */
package org.osmdroid.util;

public class GeoPoint {
    private final double latitude, longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this(latitudeE6 / 1e6, longitudeE6 / 1e6);
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
