/*
 * Loads osmdroid tiles by rendering them from a mapfile on the base class's loader threads. Each
 * TileDrawableLoader hands the requested tile to the shared MapsforgeTileSource, whose zoom limits
 * this provider reports.
 */
package ua.prinonex.mark;

import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;

/**
 * Il rendering dei mapfile sulle tile è parallelizzato. Questa classe mi serve
 * proprio ad effettuare questo parallelismo.
 */
public class MapsforgeTileProvider extends MapTileFileStorageProviderBase {

	protected MapsforgeTileSource tileSource;
	
	/**
	 * Costruttore
	 */
	public MapsforgeTileProvider(IRegisterReceiver pRegisterReceiver,File mapFile, MapsforgeTileSource tileSource) {
		// Pool of 8 loader threads with room for 40 pending tile requests.
		super(pRegisterReceiver, 8, 40);
		this.tileSource = tileSource;
	}

	@Override
	protected String getName() {
		return "mapsforgetilesprovider";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileDrawableLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		// Tiles are rendered locally, so no network connection is needed.
		return false;
	}

	@Override
	public int getMinimumZoomLevel() {
		return this.tileSource.getMinimumZoomLevel();
	}

	@Override
	public int getMaximumZoomLevel() {
		return this.tileSource.getMaximumZoomLevel();
	}

	@Override
	public void setTileSource(org.osmdroid.tileprovider.tilesource.ITileSource pTileSource) {
		// Any source of another type is ignored, and the current one is kept.
		if (pTileSource instanceof MapsforgeTileSource) {
			this.tileSource = (MapsforgeTileSource) pTileSource;
		}
	}

	/**
	 * Classe che crea il drawable di ogni singola tile
	 */
	private class TileDrawableLoader extends MapTileModuleProviderBase.TileLoader {

		/**
		 * Costruttore
		 */
		private TileDrawableLoader() {
			super();
		}

		/**
		 * Metodo che crea un'immagine
		 */
		@Override
		public Drawable loadTile(MapTileRequestState pTileLoader) {
			// renderTile is synchronized on the single source, so the loader threads render one
			// tile at a time.
			return MapsforgeTileProvider.this.tileSource.renderTile(pTileLoader.getMapTile());
		}
	}
}
