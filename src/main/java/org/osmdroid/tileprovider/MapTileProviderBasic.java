package org.osmdroid.tileprovider;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.IndexedTileWriter;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * This top-level tile provider implements a basic tile request chain which includes a
 * {@link MapTileFilesystemProvider} (a file-system cache), a {@link MapTileFileArchiveProvider}
 * (archive provider), and a {@link MapTileDownloader} (downloads map tiles via tile source).
 * {@link #getMapTileData(MapTile)} gives a tile's raw data from the same cache, or downloads it.
 */
public class MapTileProviderBasic extends MapTileProviderArray implements IMapTileProviderCallback {

	private final IFilesystemCache mTileWriter;

	/**
	 * Creates a {@link MapTileProviderBasic}.
	 */
	public MapTileProviderBasic(final Context pContext) {
		this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	/**
	 * Creates a {@link MapTileProviderBasic}.
	 */
	public MapTileProviderBasic(final Context pContext, final ITileSource pTileSource) {
		this(new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext), pTileSource);
	}

	/**
	 * Creates a {@link MapTileProviderBasic}.
	 */
	public MapTileProviderBasic(final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource) {
		super(pTileSource, pRegisterReceiver);

		mTileWriter = new TileWriter();

		final MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
		mTileProviderList.add(fileSystemProvider);

		final MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, pTileSource);
		mTileProviderList.add(archiveProvider);

		final MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource, mTileWriter, aNetworkAvailablityCheck);
		mTileProviderList.add(downloaderProvider);
	}

	/**
	 * The raw, undecoded data of a tile, read synchronously: from the file cache unless that copy
	 * is older than the source's timestamp, else downloaded and cached.
	 *
	 * @return the data, or null when it can't be had
	 */
	public byte[] getMapTileData(final MapTile pTile) {
		final ITileSource source = getTileSource();
		final File file = new File(TILE_PATH_BASE, source.getTileRelativeFilenameString(pTile) + TILE_PATH_EXTENSION);
		final Calendar timestamp = source.timestamp();
		try {
			if (file.exists() && (timestamp == null || file.lastModified() >= timestamp.getTimeInMillis())) {
				final InputStream in = new FileInputStream(file);
				try {
					return IndexedTileWriter.getBytes(in);
				} finally {
					in.close();
				}
			}
			if (!useDataConnection() || !(source instanceof OnlineTileSourceBase)) {
				return null;
			}
			final byte[] data = MapTileDownloader.getTileData(((OnlineTileSourceBase) source).getTileURLString(pTile));
			if (data != null) {
				mTileWriter.saveFile(source, pTile, data);
			}
			return data;
		} catch (final IOException e) {
			return null;
		}
	}
}
