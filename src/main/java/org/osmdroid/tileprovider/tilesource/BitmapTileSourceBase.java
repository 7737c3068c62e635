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
import org.osmdroid.ResourceProxy.string;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.IndexedTileWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BitmapTileSourceBase implements ITileSource, OpenStreetMapTileProviderConstants {

	private static final Logger logger = LoggerFactory.getLogger(BitmapTileSourceBase.class);

	private static int globalOrdinal = 0;

	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;

	private final int mOrdinal;
	protected final String mName;
	protected final String mImageFilenameEnding;
	protected final Random random = new Random();

	private final int mTileSizePixels;

	private final string mResourceId;

	/** Label of the source in log messages. */
	protected String mDebug = "BitmapTileSourceBase";

	/** Pool of bitmaps the decoders reuse; null decodes into new bitmaps. */
	private AllocatedBitmapProvider mBitmapProvider;

	private Calendar mTimestamp;

	public BitmapTileSourceBase(final String aName, final string aResourceId,
			final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
			final String aImageFilenameEnding) {
		mResourceId = aResourceId;
		mOrdinal = globalOrdinal++;
		mName = aName;
		mMinimumZoomLevel = aZoomMinLevel;
		mMaximumZoomLevel = aZoomMaxLevel;
		mTileSizePixels = aTileSizePixels;
		mImageFilenameEnding = aImageFilenameEnding;
	}

	@Override
	public int ordinal() {
		return mOrdinal;
	}

	@Override
	public String name() {
		return mName;
	}

	public String pathBase() {
		return mName;
	}

	public String imageFilenameEnding() {
		return mImageFilenameEnding;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	@Override
	public int getTileSizePixels() {
		return mTileSizePixels;
	}

	@Override
	public String localizedName(final ResourceProxy proxy) {
		return proxy.getString(mResourceId);
	}

	@Override
	public String getTileRelativeFilenameString(final MapTile tile) {
		final StringBuilder sb = new StringBuilder();
		sb.append(pathBase());
		sb.append('/');
		sb.append(tile.getZoomLevel());
		sb.append('/');
		sb.append(tile.getX());
		sb.append('/');
		sb.append(tile.getY());
		sb.append(imageFilenameEnding());
		return sb.toString();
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
		mBitmapProvider = provider;
	}

	@Override
	public Calendar timestamp() {
		return mTimestamp;
	}

	/**
	 * Sets the modification time of the source's data (null = unknown).
	 */
	public void setTimestamp(final Calendar timestamp) {
		mTimestamp = timestamp;
	}

	@Override
	public String getBaseDirectory() {
		return packageConst.getBaseDirectory();
	}

	/**
	 * A ready drawable for a tile that needs no data, or null when the tile must be loaded.
	 */
	public Drawable hasPreAssemled(final MapTile tile) {
		return null;
	}

	@Override
	public Drawable getDrawable(final String aFilePath) throws LowMemoryException {
		final Drawable drawable = getDrawable2(aFilePath);
		if (drawable == null) {
			// an undecodable file is dropped, so that it is loaded again
			new File(aFilePath).delete();
		}
		return drawable;
	}

	@Override
	public Drawable getDrawable(final InputStream aFileInputStream) throws LowMemoryException {
		return getDrawable2(aFileInputStream);
	}

	public Drawable getDrawable(final MapTile tile, final String aFilePath) throws LowMemoryException {
		final Drawable ready = hasPreAssemled(tile);
		return ready != null ? ready : getDrawable2(aFilePath);
	}

	public Drawable getDrawable(final MapTile tile, final InputStream aFileInputStream) throws LowMemoryException {
		final Drawable ready = hasPreAssemled(tile);
		return ready != null ? ready : getDrawable2(aFileInputStream);
	}

	public Drawable getDrawable2(final String aFilePath) throws LowMemoryException {
		try {
			final InputStream is = new FileInputStream(aFilePath);
			try {
				return getDrawable2(is);
			} finally {
				is.close();
			}
		} catch (final IOException e) {
			return null;
		}
	}

	public Drawable getDrawable2(final InputStream aFileInputStream) throws LowMemoryException {
		final byte[] data;
		try {
			data = IndexedTileWriter.getBytes(aFileInputStream);
		} catch (final IOException e) {
			return null;
		} catch (final OutOfMemoryError e) {
			throw lowMemory(e);
		}
		return getDrawable2(data);
	}

	/**
	 * Decodes into a mutable bitmap, reusing one from the bitmap provider when it fits.
	 */
	@Override
	public Drawable getDrawable2(final byte[] data) throws LowMemoryException {
		if (data == null || data.length == 0) {
			return null;
		}
		final AllocatedBitmapProvider provider = mBitmapProvider;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			final Bitmap reuse = provider != null ? provider.get() : null;
			options.inBitmap = reuse;
			Bitmap bitmap;
			if (provider != null) {
				options.inTempStorage = provider.getTempStorage();
			}
			try {
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} catch (final IllegalArgumentException e) {
					// the pooled bitmap does not fit this image
					options.inBitmap = null;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
			} finally {
				if (provider != null) {
					provider.releaseTempStorage();
				}
			}
			if (reuse != null && bitmap != reuse) {
				provider.put(reuse);
			}
			if (bitmap == null) {
				logger.debug(debug() + ": undecodable tile");
				return null;
			}
			return new ExpirableBitmapDrawable(bitmap);
		} catch (final OutOfMemoryError e) {
			throw lowMemory(e);
		}
	}

	private LowMemoryException lowMemory(final OutOfMemoryError e) {
		logger.error("OutOfMemoryError loading bitmap");
		System.gc();
		return new LowMemoryException(e);
	}

	public final class LowMemoryException extends Exception {
		private static final long serialVersionUID = 146526524087765134L;

		public LowMemoryException(final String pDetailMessage) {
			super(pDetailMessage);
		}

		public LowMemoryException(final Throwable pThrowable) {
			super(pThrowable);
		}
	}
}
