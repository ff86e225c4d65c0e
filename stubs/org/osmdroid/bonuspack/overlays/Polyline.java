/* Stand-in for the osmdroid bonus pack (no registry here serves it):
 * a polyline through its points, in the colour and width it is given. */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Polyline extends Overlay {
    private final List<GeoPoint> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Takes the points here; the bonus pack's Polyline is made from a Context and given points by
     * setPoints.
     */
    public Polyline(List<GeoPoint> points) {
        this.points = new ArrayList<GeoPoint>(points);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) { paint.setColor(color); }

    public void setWidth(float width) { paint.setStrokeWidth(width); }

    @Override
    public void draw(Canvas canvas, MapView mapView) {
        for (int i = 1; i < points.size(); i++) {
            Point from = mapView.toPixels(points.get(i - 1)), to = mapView.toPixels(points.get(i));
            canvas.drawLine(from.x, from.y, to.x, to.y, paint);
        }
    }
}
