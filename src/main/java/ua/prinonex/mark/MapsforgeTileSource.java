package ua.prinonex.mark;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.b_2;

/**
 * Sorgente di tile che esegue il rendering di un mapfile
 */
public class MapsforgeTileSource extends org.osmdroid.d.c.a_2 {
	
	public static final b_2.b OFFLINE_MODE = b_2.b.offline_mode;

	private org.b.a.a.a.a.c renderer;
	private org.b.d.c.d renderTheme;
	private org.b.a.a.a.a_2 renderParams;
	private org.b.a.a_2 drawOptions;
	private org.b.d.b.d settings = new org.b.d.b.d();
	protected File mapFile;
	

	protected MapsforgeTileSource(int minZoomLevel, int maxZoomLevel, int tileSizePixels, File file) {
		super("MFTiles", OFFLINE_MODE, minZoomLevel, maxZoomLevel, tileSizePixels, ".png");
		
		// If this check fails, mapFile stays null, and renderTile still builds jobs with it.
		if (this.settings.a(file).a()) {
			this.mapFile = file;
		} else {
			this.mapFile = null;
		}
		
		this.renderer = new org.b.a.a.a.a.c(this.settings);
		this.renderTheme = org.b.d.c.b_2.OSMARENDER;
		this.renderParams = new org.b.a.a.a.a_2(this.renderTheme , 1f);
		this.drawOptions = new org.b.a.a_2(false, false, false);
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
	public synchronized Drawable renderTile(org.osmdroid.d.f tile) {
		org.b.b.a.f mft = new org.b.b.a.f(tile.b(), tile.c(), (byte)tile. a());
		// This is always 256x256, whatever tile size was passed to the constructor. RGB_565 has no
		// alpha channel.
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
		try {
			org.b.a.a.a.b job = new org.b.a.a.a.b(mft, this.mapFile, this.renderParams, this.drawOptions);
			this.renderer.a(job, bitmap);
		} catch (Exception e) {
			// On any render failure, the tile is filled with opaque yellow instead of being left
			// blank.
			bitmap.eraseColor(0xFFFFFF00);
		}
		return new BitmapDrawable(bitmap);
	}
}
