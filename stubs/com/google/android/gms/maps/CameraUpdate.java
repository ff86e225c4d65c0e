/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * a camera move: centre and zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    /**
     * Public here; the real CameraUpdate exposes neither target nor zoom.
     */
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
