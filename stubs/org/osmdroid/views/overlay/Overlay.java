/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * what the map draws above its tiles. */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;

import org.osmdroid.views.MapView;

public abstract class Overlay {
    /**
     * Osmdroid's draw also takes a shadow flag.
     */
    public abstract void draw(Canvas canvas, MapView mapView);
}
