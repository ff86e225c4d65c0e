/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * BitmapDescriptorFactory under its short name. */
package com.google.android.gms.maps.model;

public class b extends BitmapDescriptorFactory {
    public static BitmapDescriptor a(int resourceId) { return fromResource(resourceId); }
}
