package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
 * The last module of a chain: it fetches a tile from the online source's server with the map
 * engine's HTTP client, stores the raw data in the given cache (the engine's indexed store) and
 * decodes it through the source. A tile that the source builds without data is not fetched.
 */
public class MapTileDownloader extends MapTileModuleProviderBase {

	/** Null for a source that is not online: then nothing is fetched. */
	private volatile OnlineTileSourceBase mTileSource;
	private final IFilesystemCache mStore;
	private final INetworkAvailablityCheck mNetworkCheck;

	private static final Logger logger = LoggerFactory.getLogger(MapTileDownloader.class);

	public MapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache,
			final INetworkAvailablityCheck pNetworkAvailablityCheck) {
		super(false, NUMBER_OF_TILE_DOWNLOAD_THREADS, TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
		mStore = pFilesystemCache;
		mNetworkCheck = pNetworkAvailablityCheck;
		setTileSource(pTileSource);
	}

	@Override
	protected String getName() {
		return "tile downloader";
	}

	@Override
	protected Runnable getTileLoader() {
		return new Fetcher();
	}

	@Override
	protected String getThreadGroupName() {
		return "downloader";
	}

	@Override
	public boolean getUsesDataConnection() {
		return true;
	}

	@Override
	public int getMinimumZoomLevel() {
		final ITileSource source = mTileSource;
		return source == null ? MINIMUM_ZOOMLEVEL : source.getMinimumZoomLevel();
	}

	@Override
	public int getMaximumZoomLevel() {
		final ITileSource source = mTileSource;
		return source == null ? MAXIMUM_ZOOMLEVEL : source.getMaximumZoomLevel();
	}

	@Override
	public void setTileSource(final ITileSource tileSource) {
		mTileSource = tileSource instanceof OnlineTileSourceBase ? (OnlineTileSourceBase) tileSource : null;
	}

	/**
	 * The body of a GET of the URL.
	 *
	 * @return the bytes, or null when the status is not 200 or there is no body
	 */
	public static byte[] getTileData(final String url) throws IOException {
		final HttpResponse response = MapEngineConfig.getHttpClient().execute(new HttpGet(url));
		final HttpEntity body = response.getEntity();
		final int status = response.getStatusLine().getStatusCode();
		if (body == null || status != HttpStatus.SC_OK) {
			logger.warn(url + ": " + response.getStatusLine() + (body == null ? ", no body" : ""));
			if (body != null) {
				body.getContent().close();
			}
			return null;
		}
		try (InputStream in = body.getContent()) {
			return IndexedTileWriter.getBytes(in);
		}
	}

	private class Fetcher extends TileLoader {

		@Override
		protected Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
			final OnlineTileSourceBase source = mTileSource;
			final MapTile tile = pState.getMapTile();
			if (source == null) {
				return null;
			}
			final Drawable built = source.hasPreAssemled(tile);
			if (built != null) {
				return built;
			}
			if (mNetworkCheck != null && !mNetworkCheck.getNetworkAvailable()) {
				return null;
			}
			try {
				final String url = source.getTileURLString(tile);
				final byte[] data = TextUtils.isEmpty(url) ? null : getTileData(url);
				if (data == null) {
					return null;
				}
				if (mStore != null) {
					mStore.saveFile(source, tile, data);
				}
				return source.getDrawable(tile, new ByteArrayInputStream(data));
			} catch (final LowMemoryException e) {
				logger.warn("out of memory decoding " + tile);
				pState.error_code = MapTileRequestState.STATE_MEMORY_FAILURE;
				throw new CantContinueException(e);
			} catch (final UnknownHostException e) {
				// Without the server no other tile can come either.
				logger.warn("no server for " + tile + ": " + e);
				throw new CantContinueException(e);
			} catch (final IOException e) {
				logger.warn("fetching " + tile + " failed: " + e);
				return null;
			}
		}
	}
}
