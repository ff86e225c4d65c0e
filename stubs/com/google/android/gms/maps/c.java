/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * GoogleMap under its short name: a(MarkerOptions) adds a marker, a(a_2) sets the info-window
 * adapter, a() clears the map. */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class c extends GoogleMap {
    public interface a_2 {
        View a(com.google.android.gms.maps.model.c marker);

        View b(com.google.android.gms.maps.model.c marker);
    }

    c(LinearLayout view) { super(view); }

    public com.google.android.gms.maps.model.c a(MarkerOptions options) {
        return show(new com.google.android.gms.maps.model.c(options));
    }

    public void a(final a_2 adapter) {
        setInfoWindowAdapter(new InfoWindowAdapter() {
            public View a(Marker marker) { return adapter.a((com.google.android.gms.maps.model.c) marker); }

            public View b(Marker marker) { return adapter.b((com.google.android.gms.maps.model.c) marker); }
        });
    }

    public void a() { view.removeAllViews(); }
}
