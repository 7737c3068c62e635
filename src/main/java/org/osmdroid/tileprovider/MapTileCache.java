package org.osmdroid.tileprovider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;

/**
 * The tiles a provider holds in memory, least recently used dropped first. The bitmap of a dropped
 * tile goes back to the shared bitmap pool, from which the decoders take it again.
 */
public class MapTileCache implements OpenStreetMapTileProviderConstants {

	protected LRUMapTileCache mCachedTiles = new LRUMapTileCache(CACHE_MAPTILECOUNT_DEFAULT) {
		private static final long serialVersionUID = 1L;

		@Override
		public Drawable remove(final Object tile) {
			final Drawable dropped = super.remove(tile);
			final Bitmap bitmap = dropped instanceof BitmapDrawable ? ((BitmapDrawable) dropped).getBitmap() : null;
			if (bitmap != null && !bitmap.isRecycled()) {
				getBitmapProvider().put(bitmap);
			}
			return dropped;
		}
	};

	public AllocatedBitmapProvider getBitmapProvider() {
		return AllocatedBitmapProvider.getInstance();
	}

	public synchronized void ensureCapacity(final int tiles) {
		mCachedTiles.ensureCapacity(tiles);
	}

	public synchronized Drawable getMapTile(final MapTile tile) {
		return mCachedTiles.get(tile);
	}

	public synchronized void putTile(final MapTile tile, final Drawable drawable) {
		if (drawable != null) {
			mCachedTiles.put(tile, drawable);
		}
	}

	public synchronized boolean containsTile(final MapTile tile) {
		return mCachedTiles.containsKey(tile);
	}

	public synchronized void clear() {
		mCachedTiles.clear();
	}
}
