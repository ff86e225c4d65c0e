/* Stand-in for the osmdroid map library (its served jar loads tiles on threads of its own and asks
 * more of a tile module than the app gives, so a plain one stands in under the same names):
 * a tile-provider module that reads its tiles from storage. */
package org.osmdroid.tileprovider.modules;

import org.osmdroid.tileprovider.IRegisterReceiver;

public abstract class MapTileFileStorageProviderBase extends MapTileModuleProviderBase {
    /**
     * Ignores the receiver and thread counts that osmdroid uses.
     */
    public MapTileFileStorageProviderBase(IRegisterReceiver receiver, int threads, int pending) {
    }
}
