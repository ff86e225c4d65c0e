package ua.prinonex.mark;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.ResourceProxy;

/**
 * Sorgente di tile che esegue il rendering di un mapfile
 */
public class MapsforgeTileSource extends org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase {
	
	public static final ResourceProxy.string OFFLINE_MODE = ResourceProxy.string.offline_mode;

	private org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer renderer;
	private org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme;
	private org.mapsforge.android.maps.mapgenerator.JobParameters renderParams;
	private org.mapsforge.android.maps.DebugSettings drawOptions;
	private org.mapsforge.map.reader.MapDatabase settings = new org.mapsforge.map.reader.MapDatabase();
	protected File mapFile;
	

	protected MapsforgeTileSource(int minZoomLevel, int maxZoomLevel, int tileSizePixels, File file) {
		super("MFTiles", OFFLINE_MODE, minZoomLevel, maxZoomLevel, tileSizePixels, ".png");
		
		// If this check fails, mapFile stays null, and renderTile still builds jobs with it.
		if (this.settings.openFile(file).isSuccess()) {
			this.mapFile = file;
		} else {
			this.mapFile = null;
		}
		
		this.renderer = new org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer(this.settings);
		this.renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
		this.renderParams = new org.mapsforge.android.maps.mapgenerator.JobParameters(this.renderTheme , 1f);
		this.drawOptions = new org.mapsforge.android.maps.DebugSettings(false, false, false);
	}

	/**
	 * Crea la nuova source con livelli di zoom tra 8 e 18 e dimensione tile pari a 256 pixel
	 */
	public static MapsforgeTileSource create(File file) {
		return new MapsforgeTileSource(8, 18, 256, file);
	}

	/**
	 * Esegue il rendering di una tile
	 * 
	 * @param tile
	 *            specifica la tile per cui eseguire il rendering
	 * @return ritorna un drawable con il disegno della tile
	 */
	public synchronized Drawable renderTile(org.osmdroid.tileprovider.MapTile tile) {
		org.mapsforge.core.model.Tile mapsforgeTile = new org.mapsforge.core.model.Tile(tile.getX(), tile.getY(), (byte)tile.getZoomLevel());
		// This is always 256x256, whatever tile size was passed to the constructor. RGB_565 has no
		// alpha channel.
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
		try {
			org.mapsforge.android.maps.mapgenerator.MapGeneratorJob job = new org.mapsforge.android.maps.mapgenerator.MapGeneratorJob(mapsforgeTile, this.mapFile, this.renderParams, this.drawOptions);
			this.renderer.executeJob(job, bitmap);
		} catch (Exception e) {
			// On any render failure, the tile is filled with opaque yellow instead of being left
			// blank.
			bitmap.eraseColor(0xFFFFFF00);
		}
		return new BitmapDrawable(bitmap);
	}
}
