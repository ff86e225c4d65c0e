/*
 * Combines one mapfile tile source and one rendering module into an osmdroid provider array. Both
 * share the source passed to super.
 */
package ua.prinonex.mark;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Provider che aggiunge un mapfile alla mappa
 */
public class MapsforgeOverlay extends org.osmdroid.tileprovider.MapTileProviderArray {
	/**
	 * Costruttore
	 */
	public MapsforgeOverlay(IRegisterReceiver pRegisterReceiver, File mapFile) {
		super(MapsforgeTileSource.create(mapFile), pRegisterReceiver);
		MapTileModuleProviderBase mapsforgeTileProvider = 
				new MapsforgeTileProvider(pRegisterReceiver, mapFile, (MapsforgeTileSource) getTileSource());
		MapTileModuleProviderBase[] providers = new MapTileModuleProviderBase[] { mapsforgeTileProvider };
		// This is the only module, so every tile request is rendered from the mapfile.
		Collections.addAll(mTileProviderList, providers);
	}
}
