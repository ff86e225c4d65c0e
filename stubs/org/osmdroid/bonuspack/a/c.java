/* Stand-in for the osmdroid bonus pack (no package serves it under the names the app calls):
 * a map marker. a(GeoPoint) places it, a(Drawable) sets its icon, a(a_2) its info window, a(String),
 * b(String) and c(String) the window's title, description and sub-description, c() opens it. */
package org.osmdroid.bonuspack.a;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class c extends Overlay {
    private final MapView mapView;
    GeoPoint position = new GeoPoint(0.0, 0.0);
    Drawable icon;
    a_2 infoWindow;
    String title, description, subDescription;

    public c(MapView mapView) { this.mapView = mapView; }

    public void a(GeoPoint position) { this.position = position; }

    public void a(Drawable icon) { this.icon = icon; }

    public void a(a_2 infoWindow) { this.infoWindow = infoWindow; }

    public void a(String title) { this.title = title; }

    public void b(String description) { this.description = description; }

    public void c(String subDescription) { this.subDescription = subDescription; }

    /** Opens the info window above the marker. */
    public void c() {
        if (infoWindow != null) {
            infoWindow.open(this);
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView) {
        if (icon != null) {
            Point p = mapView.toPixels(position);
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 24;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 24;
            icon.setBounds(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
            icon.draw(canvas);
        }
    }
}
