package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One module of a tile provider chain. Requests wait in a bounded queue; loader runs take the
 * newest waiting request first, on a pool of the module's own or, for the many providers of an
 * animation, on the shared {@link WorkingThreadPool}. When the queue is full, the oldest waiting
 * request is given up.
 */
public abstract class MapTileModuleProviderBase implements OpenStreetMapTileProviderConstants {

	private static final Logger logger = LoggerFactory.getLogger(MapTileModuleProviderBase.class);

	public abstract void setTileSource(ITileSource tileSource);

	public abstract int getMinimumZoomLevel();

	public abstract int getMaximumZoomLevel();

	public abstract boolean getUsesDataConnection();

	/** A run that loads waiting requests until none is left; see {@link TileLoader}. */
	protected abstract Runnable getTileLoader();

	protected abstract String getName();

	/** Names the threads of the module's own pool. */
	protected abstract String getThreadGroupName();

	private final ExecutorService mExecutor;
	/** The shared pool outlives this module: detach leaves it running. */
	private final boolean mSharedExecutor;
	private final int mQueueLimit;
	/** Unfinished requests by tile, in access order: the last one is the newest. */
	private final LinkedHashMap<MapTile, MapTileRequestState> mRequests;
	/** Tiles of mRequests that a loader has taken. */
	private final Set<MapTile> mTaken = new HashSet<MapTile>();

	public MapTileModuleProviderBase(final boolean pUseSharedPool, final int pThreadPoolSize, final int pPendingQueueSize) {
		final int threads = Math.min(pThreadPoolSize, pPendingQueueSize);
		mSharedExecutor = pUseSharedPool;
		mExecutor = pUseSharedPool ? WorkingThreadPool.getInstance(threads, pPendingQueueSize).service()
				: Executors.newFixedThreadPool(threads,
						new ConfigurablePriorityThreadFactory(Thread.NORM_PRIORITY, getThreadGroupName()));
		mQueueLimit = pPendingQueueSize;
		mRequests = new LinkedHashMap<MapTile, MapTileRequestState>(pPendingQueueSize + 2, 0.75f, true);
	}

	/** Queues the request, or makes it the newest when its tile waits already, and starts a loader run. */
	public void loadMapTileAsync(final MapTileRequestState pState) {
		MapTileRequestState givenUp = null;
		synchronized (mRequests) {
			mRequests.put(pState.getMapTile(), pState);
			if (mRequests.size() > mQueueLimit) {
				givenUp = takeWaiting(false);
				if (givenUp != null) {
					mRequests.remove(givenUp.getMapTile());
				}
			}
		}
		if (givenUp != null) {
			givenUp.getCallback().mapTileRequestFailed(givenUp);
		}
		try {
			mExecutor.execute(getTileLoader());
		} catch (final RejectedExecutionException e) {
			logger.warn(getName() + " takes no more loader runs", e);
		}
	}

	/** The oldest or newest request that no loader has taken, or null. The caller holds mRequests. */
	private MapTileRequestState takeWaiting(final boolean newest) {
		MapTileRequestState found = null;
		for (final Iterator<MapTileRequestState> it = mRequests.values().iterator(); it.hasNext();) {
			final MapTileRequestState state = it.next();
			if (!mTaken.contains(state.getMapTile())) {
				found = state;
				if (!newest) {
					break;
				}
			}
		}
		return found;
	}

	private void forget(final MapTile tile) {
		synchronized (mRequests) {
			mRequests.remove(tile);
			mTaken.remove(tile);
		}
	}

	private void forgetAll() {
		synchronized (mRequests) {
			mRequests.clear();
			mTaken.clear();
		}
	}

	/** Drops every request. The module's own pool stops; loader runs on the shared one end with the empty queue. */
	public void detach() {
		forgetAll();
		if (!mSharedExecutor) {
			mExecutor.shutdown();
		}
	}

	/**
	 * A loader run: it takes the newest waiting request, loads it with {@link #loadTile} and tells the
	 * request's callback the outcome (null counts as failed, so that the chain's next module is
	 * asked), until no request waits.
	 */
	protected abstract class TileLoader implements Runnable {

		/**
		 * @return the tile, or null when this module has none
		 * @throws CantContinueException when the module can load nothing more for now: every
		 *             request is then dropped
		 */
		protected abstract Drawable loadTile(MapTileRequestState pState) throws CantContinueException;

		@Override
		public void run() {
			for (MapTileRequestState state = next(); state != null; state = next()) {
				Drawable tile = null;
				try {
					tile = loadTile(state);
				} catch (final CantContinueException e) {
					logger.info(getName() + " stops loading at " + state.getMapTile(), e);
					forgetAll();
				} catch (final Throwable e) {
					logger.error(getName() + " failed on " + state.getMapTile(), e);
				}
				forget(state.getMapTile());
				final IMapTileProviderCallback callback = state.getCallback();
				if (tile == null) {
					callback.mapTileRequestFailed(state);
				} else if (ExpirableBitmapDrawable.isDrawableExpired(tile)) {
					callback.mapTileRequestExpiredTile(state, tile);
				} else {
					callback.mapTileRequestCompleted(state, tile);
				}
			}
		}

		private MapTileRequestState next() {
			synchronized (mRequests) {
				final MapTileRequestState state = takeWaiting(true);
				if (state != null) {
					mTaken.add(state.getMapTile());
				}
				return state;
			}
		}
	}

	/** Thrown by {@link TileLoader#loadTile} when the module can load nothing more for now. */
	public class CantContinueException extends Exception {
		private static final long serialVersionUID = 1L;

		public CantContinueException(final Throwable pCause) {
			super(pCause);
		}
	}
}
