/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * a tile request handed to a tile loader. */
package org.osmdroid.tileprovider;

public class MapTileRequestState {
    private final MapTile tile;

    /**
     * Takes only the tile; osmdroid's also takes the provider queue and callback.
     */
    public MapTileRequestState(MapTile tile) { this.tile = tile; }

    public MapTile getMapTile() { return tile; }
}
