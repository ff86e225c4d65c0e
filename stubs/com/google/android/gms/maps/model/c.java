/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * Marker under its short name. */
package com.google.android.gms.maps.model;

public class c extends Marker {
    public c(MarkerOptions options) { super(options); }
}
