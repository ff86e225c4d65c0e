/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * a point in degrees. */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude, longitude;

    /**
     * Stores the degrees as given; the real LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
