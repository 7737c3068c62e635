/*
 * Shows each not-yet-loaded map tile as its matching slice of one background image that is
 * stretched over the whole map, with an optional color filter. Every constructor calls
 * prepareBackground, which sets shiftValue and decodes the image before getLoadingTile reads them.
 * If the image could not be decoded, getLoadingTile builds a gridded placeholder tile once and
 * caches it.
 */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evveza.mapengine.R;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.util.ReferenceDrawable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalneLioTilesOverlay extends TilesOverlay {
	public TalneLioTilesOverlay(final Context context,
			final MapTileProviderBase tileProvider,
			final ResourceProxy pResourceProxy) {
		super(tileProvider, pResourceProxy);
		prepareBackground(context);
	}

	public TalneLioTilesOverlay(final Context context,
			final MapTileProviderBase tileProvider,
			final ResourceProxy pResourceProxy, final ColorFilter cf) {
		super(tileProvider, pResourceProxy);
		// This filter is applied to every background slice returned by getLoadingTile.
		this.cf = cf;
		prepareBackground(context);
	}

	public TalneLioTilesOverlay(final MapTileProviderBase tileProvider,
			final Context context) {
		super(tileProvider, context);
		prepareBackground(context);
	}

	private int shiftValue = 0;
	private ColorFilter cf;

	private void prepareBackground(final Context context) {
		// shiftValue becomes log2 of the tile size
		int tileSize = TileSystem.getTileSize();
		while (tileSize > 1) {
			tileSize >>= 1;
			shiftValue++;
		}
		// If decoding fails or runs out of memory, background stays null and getLoadingTile falls
		// back to the grid tile.
		try {
			background = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.mapengine_background);

			src = new Rect();
			dest = new Rect();

			// The tile source's pixel size wins over the TileSystem default when a source is set.
			int dim = TileSystem.getTileSize();
			if (this.mTileProvider.getTileSource() != null)
				dim = this.mTileProvider.getTileSource().getTileSizePixels();
			dest.right = dim - 1;
			dest.bottom = dim - 1;

		} catch (final Exception e) {
			logger.error("Exception ", e);
		} catch (final OutOfMemoryError e) {
			logger.error("Can't load background ");
		}
	}

	/** background of loading tile */
	private Bitmap background;

	/** src rect on the background for drawing bitmap when loading tile */
	private Rect src;

	/** dest rect on the tile for drawing bitmap when loading tile */
	private Rect dest;

	@Override
	Drawable getLoadingTile(final int x, final int y, final int tileZoomLevel) {

		if (background != null)
			try {

				// x << shiftValue turns the tile index into a pixel offset, for example x=3 with
				// 256-pixel tiles gives 768. Multiplying before dividing keeps the integer result
				// from truncating early; the product is taken in long, as it passes the int range
				// at high zoom levels.
				src.left = (int) ((long) background.getWidth() * (x << shiftValue)
						/ TileSystem.MapSizeX(tileZoomLevel));
				src.top = (int) ((long) background.getHeight() * (y << shiftValue)
						/ TileSystem.MapSizeY(tileZoomLevel));

				// Starting the right and bottom edges from the left and top edges lets the slice
				// size be added separately.
				src.right = src.left;
				src.bottom = src.top;

				// One tile covers width times tile size over map width; for example, a 1024-pixel
				// background with 256-pixel tiles on a 1024-pixel map gives 256, so x=3 spans 768
				// to 1024. Once the map is wider than width times tile size, this rounds to zero.
				src.right += (background.getWidth() << shiftValue)
						/ TileSystem.MapSizeX(tileZoomLevel);
				src.bottom += (background.getHeight() << shiftValue)
						/ TileSystem.MapSizeY(tileZoomLevel);

				Drawable drawable = new ReferenceDrawable(background, src);
				if (cf != null)
					drawable.setColorFilter(cf);

				return drawable;

			} catch (final OutOfMemoryError e) {
				logger.error("OutOfMemoryError ", e);
			}

		// The grid is built only once and only when a loading background color is set; otherwise
		// the cached value, possibly null, is returned.
		if (mLoadingTile == null && mLoadingBackgroundColor != 0)
			try {
				int tileSizePixels = 256;
				if (this.mTileProvider.getTileSource() != null)
					tileSizePixels = this.mTileProvider.getTileSource()
							.getTileSizePixels();
				final Bitmap kBitmapTile = Bitmap.createBitmap(tileSizePixels,
						tileSizePixels, Bitmap.Config.RGB_565);
				final Canvas canvas = new Canvas(kBitmapTile);
				canvas.drawColor(mLoadingBackgroundColor);
				if (loadingPaint == null)
					loadingPaint = new Paint();
				loadingPaint.setColor(mLoadingLineColor);
				loadingPaint.setStrokeWidth(0);
				// An eighth of the tile size gives eight lines each way, one every 32 pixels for a
				// 256-pixel tile.
				final int size8 = tileSizePixels >> 3;
				for (int a = 0; a < tileSizePixels; a += size8) {
					canvas.drawLine(0, a, tileSizePixels, a, loadingPaint);
					canvas.drawLine(a, 0, a, tileSizePixels, loadingPaint);
				}
				mLoadingTile = new BitmapDrawable(mResourceProxy.getResources(),
						kBitmapTile);
			} catch (final OutOfMemoryError e) {
				logger.error("OutOfMemoryError getting loading tile", e);
				// mLoadingTile stays null here, so the next call tries again after this collection
				// request.
				System.gc();
			}
		return mLoadingTile;
	}

	private static final Logger logger = LoggerFactory
			.getLogger(TalneLioTilesOverlay.class);

}
