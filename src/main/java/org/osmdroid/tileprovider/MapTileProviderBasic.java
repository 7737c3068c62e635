package org.osmdroid.tileprovider;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.IndexedTileWriter;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Tiles from the library's file cache, then its archives, then the source's server; downloads go
 * into the file cache. {@link #getMapTileData(MapTile)} gives a tile's raw data the same way.
 */
public class MapTileProviderBasic extends MapTileProviderArray {

	private final IFilesystemCache mFileCache = new TileWriter();

	public MapTileProviderBasic(final Context pContext, final ITileSource pTileSource) {
		this(new SimpleRegisterReceiver(pContext), pContext, pTileSource);
	}

	private MapTileProviderBasic(final IRegisterReceiver receiver, final Context pContext, final ITileSource pTileSource) {
		super(pTileSource, receiver);
		mTileProviderList.add(new MapTileFilesystemProvider(receiver, pTileSource));
		mTileProviderList.add(new MapTileFileArchiveProvider(receiver, pTileSource));
		mTileProviderList.add(new MapTileDownloader(pTileSource, mFileCache, new NetworkAvailabliltyCheck(pContext)));
	}

	/**
	 * A tile's raw, undecoded data, read at once: the file cache's copy unless it is older than the
	 * source's timestamp, else downloaded and cached.
	 *
	 * @return the data, or null when it can't be had
	 */
	public byte[] getMapTileData(final MapTile pTile) {
		final ITileSource source = getTileSource();
		final File cached = new File(TILE_PATH_BASE, source.getTileRelativeFilenameString(pTile) + TILE_PATH_EXTENSION);
		final Calendar changed = source.timestamp();
		try {
			if (cached.exists() && (changed == null || cached.lastModified() >= changed.getTimeInMillis())) {
				try (InputStream in = new FileInputStream(cached)) {
					return IndexedTileWriter.getBytes(in);
				}
			}
			if (!useDataConnection() || !(source instanceof OnlineTileSourceBase)) {
				return null;
			}
			final byte[] data = MapTileDownloader.getTileData(((OnlineTileSourceBase) source).getTileURLString(pTile));
			if (data != null) {
				mFileCache.saveFile(source, pTile, data);
			}
			return data;
		} catch (final IOException e) {
			return null;
		}
	}
}
