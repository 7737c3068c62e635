package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MapTileDownloader} loads tiles from an HTTP server. It saves the downloaded data in
 * the filesystem cache (the indexed store of the map engine) and decodes it through the tile
 * source, whose decoder reuses pooled bitmaps. Tiles the source can build without data are not
 * downloaded.
 */
public class MapTileDownloader extends MapTileModuleProviderBase {

	private static final Logger logger = LoggerFactory.getLogger(MapTileDownloader.class);

	private final IFilesystemCache mFilesystemCache;

	private OnlineTileSourceBase mTileSource;

	private final INetworkAvailablityCheck mNetworkAvailablityCheck;

	public MapTileDownloader(final ITileSource pTileSource) {
		this(pTileSource, null, null);
	}

	public MapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache) {
		this(pTileSource, pFilesystemCache, null);
	}

	public MapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache,
			final INetworkAvailablityCheck pNetworkAvailablityCheck) {
		this(pTileSource, pFilesystemCache, pNetworkAvailablityCheck,
				NUMBER_OF_TILE_DOWNLOAD_THREADS, TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
	}

	public MapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache,
			final INetworkAvailablityCheck pNetworkAvailablityCheck, final int pThreadPoolSize,
			final int pPendingQueueSize) {
		super(pThreadPoolSize, pPendingQueueSize);

		mFilesystemCache = pFilesystemCache;
		mNetworkAvailablityCheck = pNetworkAvailablityCheck;
		setTileSource(pTileSource);
	}

	public ITileSource getTileSource() {
		return mTileSource;
	}

	@Override
	public boolean getUsesDataConnection() {
		return true;
	}

	@Override
	protected String getName() {
		return "Online Tile Download Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "downloader";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader();
	}

	@Override
	public int getMinimumZoomLevel() {
		return (mTileSource != null ? mTileSource.getMinimumZoomLevel() : MINIMUM_ZOOMLEVEL);
	}

	@Override
	public int getMaximumZoomLevel() {
		return (mTileSource != null ? mTileSource.getMaximumZoomLevel() : MAXIMUM_ZOOMLEVEL);
	}

	@Override
	public void setTileSource(final ITileSource tileSource) {
		// We are only interested in OnlineTileSourceBase tile sources
		if (tileSource instanceof OnlineTileSourceBase) {
			mTileSource = (OnlineTileSourceBase) tileSource;
		} else {
			// Otherwise shut down the tile downloader
			mTileSource = null;
		}
	}

	/**
	 * Fetches the body of a URL.
	 *
	 * @return the data, or null when the server answers with another status than 200 or no body
	 */
	public static byte[] getTileData(final String url) throws IOException {
		final HttpClient client = MapEngineConfig.getHttpClient();
		final HttpResponse response = client.execute(new HttpGet(url));
		final HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			logger.warn("Problem downloading " + url + " HTTP response: " + response.getStatusLine());
			if (entity != null) {
				entity.getContent().close();
			}
			return null;
		}
		if (entity == null) {
			logger.warn("No content downloading " + url);
			return null;
		}
		final InputStream in = entity.getContent();
		try {
			return IndexedTileWriter.getBytes(in);
		} finally {
			in.close();
		}
	}

	private class TileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		public Drawable loadTile(final MapTileRequestState aState) throws CantContinueException {

			final OnlineTileSourceBase tileSource = mTileSource;
			if (tileSource == null) {
				return null;
			}

			final MapTile tile = aState.getMapTile();
			final Drawable ready = tileSource.hasPreAssemled(tile);
			if (ready != null) {
				return ready;
			}

			if (mNetworkAvailablityCheck != null && !mNetworkAvailablityCheck.getNetworkAvailable()) {
				logger.debug("Skipping " + getName() + " due to NetworkAvailabliltyCheck.");
				return null;
			}

			try {
				final String tileURLString = tileSource.getTileURLString(tile);
				if (TextUtils.isEmpty(tileURLString)) {
					return null;
				}

				final byte[] data = getTileData(tileURLString);
				if (data == null) {
					return null;
				}

				// Save the data to the cache, then decode it
				if (mFilesystemCache != null) {
					mFilesystemCache.saveFile(tileSource, tile, data);
				}
				return tileSource.getDrawable(tile, new ByteArrayInputStream(data));
			} catch (final UnknownHostException e) {
				// no network connection so empty the queue
				logger.warn("UnknownHostException downloading MapTile: " + tile + " : " + e);
				throw new CantContinueException(e);
			} catch (final LowMemoryException e) {
				// low memory so empty the queue
				logger.warn("LowMemoryException downloading MapTile: " + tile + " : " + e);
				aState.error_code = MapTileRequestState.STATE_MEMORY_FAILURE;
				throw new CantContinueException(e);
			} catch (final FileNotFoundException e) {
				logger.warn("Tile not found: " + tile + " : " + e);
			} catch (final IOException e) {
				logger.warn("IOException downloading MapTile: " + tile + " : " + e);
			}

			return null;
		}
	}
}
