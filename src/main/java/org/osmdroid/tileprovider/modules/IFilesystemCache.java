package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** A store that tile data is written to; each form tells whether the tile was stored. */
public interface IFilesystemCache {

	boolean saveFile(ITileSource pTileSourceInfo, MapTile pTile, InputStream pStream);

	/** Stores data already read; the library's own file cache takes it as a stream. */
	default boolean saveFile(final ITileSource pTileSourceInfo, final MapTile pTile, final byte[] data) {
		return saveFile(pTileSourceInfo, pTile, new ByteArrayInputStream(data));
	}

	/** Stores the stream's data and gives it decoded, into a bitmap of the provider where one fits; null when it can't. */
	Bitmap saveFile(ITileSource pTileSourceInfo, MapTile pTile, InputStream pStream, AllocatedBitmapProvider provider);
}
