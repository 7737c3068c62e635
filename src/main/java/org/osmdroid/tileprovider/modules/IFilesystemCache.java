package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Represents a write-only interface into a file system cache.
 */
public interface IFilesystemCache {
	/**
	 * Save an InputStream as the specified tile in the file system cache for the specified tile
	 * provider.
	 *
	 * @return true if the tile was saved
	 */
	boolean saveFile(final ITileSource pTileSourceInfo, MapTile pTile, final InputStream pStream);

	/**
	 * Save tile data that was already read.
	 *
	 * @return true if the tile was saved
	 */
	default boolean saveFile(final ITileSource pTileSourceInfo, final MapTile pTile, final byte[] data) {
		return saveFile(pTileSourceInfo, pTile, new ByteArrayInputStream(data));
	}

	/**
	 * Save the stream's data and decode it, into a bitmap of the provider when one fits.
	 *
	 * @return the decoded bitmap, or null
	 */
	default Bitmap saveFile(final ITileSource pTileSourceInfo, final MapTile pTile, final InputStream pStream,
			final AllocatedBitmapProvider provider) {
		final byte[] data;
		try {
			data = IndexedTileWriter.getBytes(pStream);
		} catch (final IOException e) {
			return null;
		}
		saveFile(pTileSourceInfo, pTile, data);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inBitmap = provider != null ? provider.get() : null;
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (final IllegalArgumentException e) {
			// the pooled bitmap does not fit this image
			options.inBitmap = null;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
	}
}
