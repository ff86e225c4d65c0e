/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * the tile-provider array: it asks its modules in turn and keeps what they load. */
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileProviderArray {
    protected final List<MapTileModuleProviderBase> mTileProviderList = new ArrayList<MapTileModuleProviderBase>();
    private final ITileSource source;
    private final HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

    public MapTileProviderArray(ITileSource source, IRegisterReceiver receiver) {
        this.source = source;
    }

    public ITileSource getTileSource() { return source; }

    /**
     * Loads on the caller's thread, skipping modules whose zoom range misses the tile; osmdroid's
     * array returns only cached tiles and loads the rest in the background.
     */
    public Drawable getMapTile(MapTile tile) {
        Drawable drawable = cache.get(tile.toString());
        for (int i = 0; drawable == null && i < mTileProviderList.size(); i++) {
            MapTileModuleProviderBase module = mTileProviderList.get(i);
            if (tile.getZoomLevel() >= module.getMinimumZoomLevel() && tile.getZoomLevel() <= module.getMaximumZoomLevel()) {
                drawable = module.loadMapTile(tile);
            }
        }
        if (drawable != null) {
            cache.put(tile.toString(), drawable);
        }
        return drawable;
    }
}
