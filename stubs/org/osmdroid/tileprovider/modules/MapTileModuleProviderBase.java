/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * the base of a tile-provider module: it loads a tile through the loader that getTileLoader() makes. */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public abstract class MapTileModuleProviderBase {
    protected abstract String getName();

    protected abstract Runnable getTileLoader();

    public abstract boolean getUsesDataConnection();

    public abstract int getMinimumZoomLevel();

    public abstract int getMaximumZoomLevel();

    public abstract void setTileSource(ITileSource tileSource);

    /**
     * Runs the loader at once on the calling thread, while osmdroid queues the request for its own
     * loader threads.
     */
    public Drawable loadMapTile(MapTile tile) {
        TileLoader loader = (TileLoader) getTileLoader();
        loader.request = new MapTileRequestState(tile);
        loader.run();
        return loader.result;
    }

    /** Loads the tile of its request when run. */
    public abstract class TileLoader implements Runnable {
        MapTileRequestState request;
        Drawable result;

        public abstract Drawable loadTile(MapTileRequestState state);

        public void run() { result = loadTile(request); }
    }
}
