/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * a tile source: its zoom range and tile size. */
package org.osmdroid.tileprovider.tilesource;

/**
 * Osmdroid's interface also declares naming and tile-decoding methods.
 */
public interface ITileSource {
    int getMinimumZoomLevel();

    int getMaximumZoomLevel();

    int getTileSizePixels();
}
