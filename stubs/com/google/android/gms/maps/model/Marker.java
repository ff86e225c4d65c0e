/* Stand-in for Google Maps (Google Play services, not served by the registries here):
 * a marker on the map: its title and snippet, and remove(). */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

public class Marker {
    public final MarkerOptions options;
    /** The view the map shows for it. */
    public View view;

    public Marker(MarkerOptions options) { this.options = options; }

    public String getSnippet() { return options.snippet; }

    public String getTitle() { return options.title; }

    public void remove() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
