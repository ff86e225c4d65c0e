/* Stand-in for the osmdroid bonus pack (no registry here serves it):
 * a map marker: its place, icon and info window, the window's title, snippet and sub-description,
 * and showInfoWindow(), which opens it. */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {
    private final MapView mapView;
    GeoPoint position = new GeoPoint(0.0, 0.0);
    Drawable icon;
    MarkerInfoWindow infoWindow;
    String title, description, subDescription;

    /**
     * Starts with no icon and no info window, so it draws nothing and opens nothing until both are
     * set; the bonus pack's Marker gives defaults for both.
     */
    public Marker(MapView mapView) { this.mapView = mapView; }

    public void setPosition(GeoPoint position) { this.position = position; }

    public void setIcon(Drawable icon) { this.icon = icon; }

    public void setInfoWindow(MarkerInfoWindow infoWindow) { this.infoWindow = infoWindow; }

    public void setTitle(String title) { this.title = title; }

    public void setSnippet(String description) { this.description = description; }

    public void setSubDescription(String subDescription) { this.subDescription = subDescription; }

    /** Opens the info window above the marker. */
    public void showInfoWindow() {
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
