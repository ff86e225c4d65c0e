/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * OnMapReadyCallback under its short name. */
package com.google.android.gms.maps;

public interface e {
    void a(c map);
}
