/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * CameraUpdateFactory under its short name. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b extends CameraUpdateFactory {
    public static CameraUpdate a(LatLng target, float zoom) { return newLatLngZoom(target, zoom); }
}
