/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * makes marker icons from drawables. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId); }
}
