/*
 * Sets up a tile provider list with an indexed local tile module followed by a network downloader,
 * and hands both the same IndexedTileWriter. The two shorter constructors supply the default tile
 * source, a register receiver and a network check, then refresh the package path. Detaching stops
 * the shared writer.
 */
package org.osmdroid.tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.IndexedTileProvider;
import org.osmdroid.tileprovider.modules.IndexedTileWriter;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Basically a file cache tile provider
 *
 */
public class MapTileProviderIndexed extends MapTileProviderArray {

    /**
     * Created with the instance so that the single writer exists before the constructor passes it
     * to both modules.
     */
    IndexedTileWriter tileWriter = new IndexedTileWriter();

    /**
     * Creates a MapTileProviderIndexed using the default tile source
     */
    public MapTileProviderIndexed(final Context pContext) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    public MapTileProviderIndexed(final Context pContext, final ITileSource pTileSource) {
        this(new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext), pTileSource);
        
        // Init package const once more
        packageConst.refreshPackagePath( pContext );
    }
   
    public MapTileProviderIndexed(final IRegisterReceiver pRegisterReceiver,
    		final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource) {
        super(pTileSource, pRegisterReceiver);

        // The indexed module gets the tile cache's bitmap provider and this long literal as given;
        // it is added before the downloader.
        final IndexedTileProvider indexedTileProvider = new IndexedTileProvider( pRegisterReceiver, pTileSource, 473040000000L, mTileCache.getBitmapProvider()); 
        indexedTileProvider.setWriter(tileWriter);
        mTileProviderList.add(indexedTileProvider);

        final MapTileDownloader downloaderTileProvider = new MapTileDownloader(pTileSource, tileWriter, aNetworkAvailablityCheck);
        mTileProviderList.add(downloaderTileProvider);
    }

    @Override
    public void detach() {
    	super.detach();
    	if (tileWriter != null) {
    		tileWriter.stop();
    	}
    }
}
