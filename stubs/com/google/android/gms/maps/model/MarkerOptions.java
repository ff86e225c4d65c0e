/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * a marker's options: position, icon, title, snippet and anchor. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title, snippet;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

    /**
     * Ignores the anchor, which the real MarkerOptions keeps for placing the icon.
     */
    public MarkerOptions anchor(float anchorU, float anchorV) { return this; }
}
