/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * a marker's options: position, icon, title, snippet and anchor, under readable and short names. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title, snippet;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions a(LatLng position) { return position(position); }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions a(BitmapDescriptor icon) { return icon(icon); }

    public MarkerOptions a(String title) { this.title = title; return this; }

    public MarkerOptions b(String snippet) { this.snippet = snippet; return this; }

    public MarkerOptions a(float anchorU, float anchorV) { return this; }
}
