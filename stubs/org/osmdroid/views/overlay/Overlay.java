/* Stand-in for the osmdroid map library (no package serves it under the names the app calls):
 * what the map draws above its tiles. */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;

import org.osmdroid.views.MapView;

public abstract class Overlay {
    public abstract void draw(Canvas canvas, MapView mapView);
}
