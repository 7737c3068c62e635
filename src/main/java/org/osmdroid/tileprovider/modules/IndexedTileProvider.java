/*
 * Loads map tiles from the indexed tile files instead of the network. Its TileLoader asks the
 * IndexedTileWriter given through setWriter for the stream of the tile's level and reads the tile
 * bytes from it, which also returns tiles still queued for writing. The tile source then turns the
 * bytes into a Drawable. Call setWriter before any tile is loaded, because loadTile uses the
 * writer directly.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tile provider that reads tiles from the indexed tile files managed by an
 * {@link IndexedTileWriter}.
 */
public class IndexedTileProvider extends MapTileFileStorageProviderBase {

	// ===========================================================
	// Fields
	// ===========================================================
	
	private static final Logger logger = LoggerFactory.getLogger(IndexedTileProvider.class);

    protected ITileSource mTileSource;
	private TileLoader mTileLoader;
    private IndexedTileWriter writer;

	// ===========================================================
	// Constructors
	// ===========================================================

	public IndexedTileProvider(final IRegisterReceiver pRegisterReceiver, AllocatedBitmapProvider bitmapProvider) {
		this(pRegisterReceiver, TileSourceFactory.DEFAULT_TILE_SOURCE, bitmapProvider);
	}

	public IndexedTileProvider(final IRegisterReceiver pRegisterReceiver,
			final ITileSource aTileSource, AllocatedBitmapProvider bitmapProvider) {
		// 30 days in milliseconds, 2,592,000,000. The L makes the last multiplication long, since
		// the result exceeds the int range.
		this(pRegisterReceiver, aTileSource, 1000 * 60 * 60 * 24 * 30L, bitmapProvider);
	}

    public IndexedTileProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource,
                               final long pMaximumCachedFileAge, AllocatedBitmapProvider bitmapProvider) {
		// Clamps one less than the processor count into 1..3: 8 processors give 3, 2 give 1, and 1
		// gives 0, raised to 1.
		super(pTileSource instanceof TalneLioOverlaySource, pRegisterReceiver, Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() - 1)), 40);
        mTileSource = pTileSource;
        // Only bitmap tile sources take the allocated bitmap provider; any other source is left as
        // it is.
        if ( mTileSource instanceof BitmapTileSourceBase ) {
            BitmapTileSourceBase bmpSource = (BitmapTileSourceBase) mTileSource;
            bmpSource.setBitmapProvider( bitmapProvider );
        }
	}

    /**
     * The writer's streams are used for reading as well, so the provider and the cache share one
     * open stream per level.
     */
    public void setWriter(IndexedTileWriter writer) {
        this.writer = writer;
    }

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	@Override
	public String getName() {
		return IndexedTileProvider.class.getName();
	}
	
	@Override
	protected String getThreadGroupName() {
		return IndexedTileProvider.class.getName();
	}

	@Override
	protected Runnable getTileLoader() {
		if (mTileLoader==null)
			mTileLoader = new TileLoader();
		return mTileLoader;
	}

	@Override
	public boolean getUsesDataConnection() {
		// Every read is from local files.
		return false;
	}

	@Override
	public int getMinimumZoomLevel() {
		// Falls back to the library-wide zoom limits while no tile source is set.
		return mTileSource != null?mTileSource.getMinimumZoomLevel():MINIMUM_ZOOMLEVEL;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null?mTileSource.getMaximumZoomLevel():MAXIMUM_ZOOMLEVEL;
	}

	@Override
	public void setTileSource(final ITileSource tileSource) {
		mTileSource = tileSource;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private class TileLoader extends MapTileModuleProviderBase.TileLoader {
		/**
		 * Load a tile from the indexed tiles
		 */
		@Override
		public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
			if (mTileSource == null) {
                logger.error( "no tile source!!!" );
                return null;
            }
			final MapTile tile = pState.getMapTile();
			// Without the storage the index files cannot be reached, so the tile is reported as
			// missing.
			if ( !getSdCardAvailable() ) {
                return null;
            }
			try {
                // getStream opens the level on first use and returns null if its files cannot be
                // opened. A source different from the writer's current one makes it close the
                // streams open for the previous source.
                IndexedTileOutputStream idx = writer.getStream(mTileSource, tile.getZoomLevel());
                if (idx != null) {
                    byte[] data = idx.getTile(tile.getX(), tile.getY());
                    if ( data == null ) {
                        return  null;
                    }
                    final Drawable drawable = mTileSource.getDrawable2(data);
                    // An undecodable tile is logged and returned as null, the same as a missing
                    // one.
                    if (drawable==null){
                        logger.error("decoding error! "+tile);
                    }
                    return drawable;
				}
            } catch ( BitmapTileSourceBase.LowMemoryException e ) {
                // low memory so empty the queue
                pState.error_code = MapTileRequestState.STATE_MEMORY_FAILURE;
                // The error code is set on the request before CantContinueException reaches the
                // base loader.
                throw new CantContinueException( e );
            }
            return null;
		}

	}



}
