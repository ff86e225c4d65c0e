/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * a plain map view. It keeps its overlays, centre, zoom and tile provider, draws the tiles the
 * provider loads in Web Mercator, then each overlay, and lays out each child (an info window)
 * above the point it is anchored to. */
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

public class MapView extends FrameLayout {
    private final MapTileProviderArray tileProvider;
    private final int tileSize;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final HashMap<View, GeoPoint> anchors = new HashMap<View, GeoPoint>();
    int zoom = 0;
    GeoPoint center = new GeoPoint(0.0, 0.0);

    /**
     * Ignores the resource proxy.
     */
    public MapView(Context context, int tileSize, ResourceProxy resourceProxy, MapTileProviderArray tileProvider) {
        super(context);
        this.tileSize = tileSize;
        this.tileProvider = tileProvider;
        setWillNotDraw(false);
    }

    /**
     * Does nothing here, while osmdroid shows or hides its zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Does nothing here, while osmdroid turns pinch zoom on or off.
     */
    public void setMultiTouchControls(boolean on) {
    }

    public MapController getController() { return controller; }

    public List<Overlay> getOverlays() { return overlays; }

    public int getZoomLevel() { return zoom; }

    /** Adds a view laid out with its bottom centre at the point. */
    public void addView(View view, GeoPoint point) {
        anchors.put(view, point);
        addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        anchors.remove(child);
    }

    private double worldX(double lon) {
        return (lon + 180) / 360 * ((double) tileSize * (1 << zoom));
    }

    private double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * ((double) tileSize * (1 << zoom));
    }

    /** The point's place on this view. */
    public Point toPixels(GeoPoint p) {
        return new Point((int) Math.round(worldX(p.getLongitude()) - worldX(center.getLongitude()) + getWidth() / 2.0),
                (int) Math.round(worldY(p.getLatitude()) - worldY(center.getLatitude()) + getHeight() / 2.0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double left = worldX(center.getLongitude()) - getWidth() / 2.0;
        double top = worldY(center.getLatitude()) - getHeight() / 2.0;
        int tiles = 1 << zoom;
        for (int x = (int) Math.floor(left / tileSize); x * tileSize < left + getWidth(); x++) {
            for (int y = (int) Math.floor(top / tileSize); y * tileSize < top + getHeight(); y++) {
                if (x < 0 || y < 0 || x >= tiles || y >= tiles) {
                    continue;
                }
                // Tiles are drawn here directly, while osmdroid draws them through a tiles overlay
                // beneath the other overlays.
                Drawable tile = tileProvider.getMapTile(new MapTile(zoom, x, y));
                if (tile != null) {
                    int px = (int) Math.round(x * tileSize - left), py = (int) Math.round(y * tileSize - top);
                    tile.setBounds(px, py, px + tileSize, py + tileSize);
                    tile.draw(canvas);
                }
            }
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            GeoPoint point = anchors.get(child);
            if (point != null) {
                Point p = toPixels(point);
                int w = child.getMeasuredWidth(), hgt = child.getMeasuredHeight();
                child.layout(p.x - w / 2, p.y - hgt, p.x - w / 2 + w, p.y);
            }
        }
    }
}
