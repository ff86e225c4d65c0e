package ua.prinonex.mark;

import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.d.b.l;
import org.osmdroid.d.b.n;
import org.osmdroid.d.d_2;
import org.osmdroid.d.k;

/**
 * Il rendering dei mapfile sulle tile è parallelizzato. Questa classe mi serve
 * proprio ad effettuare questo parallelismo.
 */
public class MapsforgeTileProvider extends l {

	protected MapsforgeTileSource tileSource;
	
	/**
	 * Costruttore
	 */
	public MapsforgeTileProvider(d_2 pRegisterReceiver,File mapFile, MapsforgeTileSource tileSource) {
		super(pRegisterReceiver, 8, 40);
		this.tileSource = tileSource;
	}

	@Override
	protected String b() {
		return "mapsforgetilesprovider";
	}

	@Override
	protected Runnable c() {
		return new TileDrawableLoader();
	}

	@Override
	public boolean a() {
		return false;
	}

	@Override
	public int d() {
		return this.tileSource.d();
	}

	@Override
	public int e() {
		return this.tileSource.e();
	}

	@Override
	public void a(org.osmdroid.d.c.d pTileSource) {
		// Sources of any other type are ignored and the current one is kept.
		if (pTileSource instanceof MapsforgeTileSource) {
			this.tileSource = (MapsforgeTileSource) pTileSource;
		}
	}

	/**
	 * Classe che crea il drawable di ogni singola tile
	 */
	private class TileDrawableLoader extends n.b {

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
		public Drawable a(k pTileLoader) {
			// renderTile is synchronized, so loader threads render tiles one at a time.
			return MapsforgeTileProvider.this.tileSource.renderTile(pTileLoader.a());
		}
	}
}
