/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * the base of a bitmap tile source. */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;

public abstract class BitmapTileSourceBase implements ITileSource {
    private final int minZoom, maxZoom, tileSize;

    /**
     * Drops the name, resource id and extension, which osmdroid keeps for naming tile files.
     */
    public BitmapTileSourceBase(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom, int tileSize, String extension) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSize = tileSize;
    }

    public int getMinimumZoomLevel() { return minZoom; }

    public int getMaximumZoomLevel() { return maxZoom; }

    public int getTileSizePixels() { return tileSize; }
}
