package org.osmdroid.tileprovider.tilesource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.IndexedTileWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tile source whose tiles are images. Each instance gets the next ordinal. Its decoders read into
 * mutable bitmaps, taken from the bitmap pool where one is set; each decoder form ends in
 * {@link #getDrawable2(byte[])}, and the sources change the forms they need.
 */
public abstract class BitmapTileSourceBase implements ITileSource, OpenStreetMapTileProviderConstants {

	private static final Logger logger = LoggerFactory.getLogger(BitmapTileSourceBase.class);

	private static int instances;

	/** Label of the source in log messages. */
	protected String mDebug = "BitmapTileSourceBase";
	/** Picks one of an online source's servers. */
	protected final Random random = new Random();
	protected final String mImageFilenameEnding;
	protected final String mName;

	private final int mOrdinal = instances++;
	private final int mMinZoom;
	private final int mMaxZoom;
	private final int mTileSize;
	private AllocatedBitmapProvider mPool;
	private Calendar mTimestamp;

	/** The name's resource id is not kept: the engine names its sources itself. */
	public BitmapTileSourceBase(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding) {
		mImageFilenameEnding = aImageFilenameEnding;
		mName = aName;
		mMinZoom = aZoomMinLevel;
		mMaxZoom = aZoomMaxLevel;
		mTileSize = aTileSizePixels;
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public int ordinal() {
		return mOrdinal;
	}

	@Override
	public int getTileSizePixels() {
		return mTileSize;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinZoom;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaxZoom;
	}

	/** The folder of the source's tiles: its name. */
	public String pathBase() {
		return mName;
	}

	public String imageFilenameEnding() {
		return mImageFilenameEnding;
	}

	/** pathBase/zoom/x/y and the image ending. */
	@Override
	public String getTileRelativeFilenameString(final MapTile tile) {
		return pathBase() + "/" + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + imageFilenameEnding();
	}

	public String debug() {
		return mDebug;
	}

	/**
	 * Suffix naming the quadrant of a 2x2 server tile that holds map tile (x, y): "_" followed by
	 * the low bit of x and of y, e.g. "_01" for even x and odd y.
	 */
	public static String tileNumberToPart(final int x, final int y) {
		return "_" + (x & 1) + (y & 1);
	}

	public void setBitmapProvider(final AllocatedBitmapProvider provider) {
		mPool = provider;
	}

	@Override
	public Calendar timestamp() {
		return mTimestamp;
	}

	/** Sets the modification time of the source's data (null = unknown). */
	public void setTimestamp(final Calendar timestamp) {
		mTimestamp = timestamp;
	}

	@Override
	public String getBaseDirectory() {
		return packageConst.getBaseDirectory();
	}

	/** A ready drawable for a tile that needs no data, or null when the tile must be loaded. */
	public Drawable hasPreAssemled(final MapTile tile) {
		return null;
	}

	/** A file that does not decode is deleted, so that the tile is fetched again. */
	@Override
	public Drawable getDrawable(final String aFilePath) throws LowMemoryException {
		final Drawable tile = getDrawable2(aFilePath);
		if (tile == null) {
			new File(aFilePath).delete();
		}
		return tile;
	}

	@Override
	public Drawable getDrawable(final InputStream aFileInputStream) throws LowMemoryException {
		return getDrawable2(aFileInputStream);
	}

	public Drawable getDrawable(final MapTile tile, final String aFilePath) throws LowMemoryException {
		final Drawable built = hasPreAssemled(tile);
		return built != null ? built : getDrawable2(aFilePath);
	}

	public Drawable getDrawable(final MapTile tile, final InputStream aFileInputStream) throws LowMemoryException {
		final Drawable built = hasPreAssemled(tile);
		return built != null ? built : getDrawable2(aFileInputStream);
	}

	public Drawable getDrawable2(final String aFilePath) throws LowMemoryException {
		try (InputStream in = new FileInputStream(aFilePath)) {
			return getDrawable2(in);
		} catch (final IOException e) {
			return null;
		}
	}

	public Drawable getDrawable2(final InputStream aFileInputStream) throws LowMemoryException {
		try {
			return getDrawable2(IndexedTileWriter.getBytes(aFileInputStream));
		} catch (final IOException e) {
			return null;
		} catch (final OutOfMemoryError e) {
			throw lowMemory(e);
		}
	}

	@Override
	public Drawable getDrawable2(final byte[] data) throws LowMemoryException {
		if (data == null || data.length == 0) {
			return null;
		}
		final AllocatedBitmapProvider pool = mPool;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inBitmap = pool == null ? null : pool.get();
		final Bitmap offered = options.inBitmap;
		Bitmap bitmap;
		try {
			if (pool != null) {
				options.inTempStorage = pool.getTempStorage();
			}
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (final IllegalArgumentException e) {
				// The offered bitmap has another size or format: decode into a new one.
				options.inBitmap = null;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} finally {
				if (pool != null) {
					pool.releaseTempStorage();
				}
			}
		} catch (final OutOfMemoryError e) {
			throw lowMemory(e);
		}
		if (offered != null && offered != bitmap) {
			pool.put(offered);
		}
		if (bitmap == null) {
			logger.debug(debug() + ": tile data that does not decode");
			return null;
		}
		return new ExpirableBitmapDrawable(bitmap);
	}

	private static LowMemoryException lowMemory(final OutOfMemoryError e) {
		System.gc();
		return new LowMemoryException(e);
	}

	/** A decoder ran out of memory; the loader drops its queue. */
	public static final class LowMemoryException extends Exception {
		private static final long serialVersionUID = 1L;

		public LowMemoryException(final Throwable pCause) {
			super(pCause);
		}
	}
}
