/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * told when the map is ready. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
