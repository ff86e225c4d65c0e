package ua.prinonex.mark;

import java.io.File;
import java.util.Collections;

import org.osmdroid.d.b.n;
import org.osmdroid.d.d_2;

/**
 * Provider che aggiunge un mapfile alla mappa
 */
public class MapsforgeOverlay extends org.osmdroid.d.h {
	/**
	 * Costruttore
	 */
	public MapsforgeOverlay(d_2 pRegisterReceiver, File mapFile) {
		// The source comes from create(), which uses zoom levels 8 to 18 and 256-pixel tiles.
		super(MapsforgeTileSource.create(mapFile), pRegisterReceiver);
		n mMapsforgeTileProvider = 
				new MapsforgeTileProvider(pRegisterReceiver, mapFile, (MapsforgeTileSource) d());
		n[] reArray = new n[] { mMapsforgeTileProvider };
		Collections.addAll(b, reArray);
	}
}
