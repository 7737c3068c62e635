package org.osmdroid.tileprovider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;

/**
 * In-memory tile cache. Bitmaps of evicted tiles go back to the shared bitmap pool, from which
 * the decoders take them again.
 */
public class MapTileCache implements OpenStreetMapTileProviderConstants {

	protected final Object mCachedTilesLockObject = new Object();
	protected LRUMapTileCache mCachedTiles;

	public MapTileCache() {
		this(CACHE_MAPTILECOUNT_DEFAULT);
	}

	public MapTileCache(final int aMaximumCacheSize) {
		mCachedTiles = new LRUMapTileCache(aMaximumCacheSize) {
			private static final long serialVersionUID = 1L;

			@Override
			public Drawable remove(final Object aKey) {
				final Drawable drawable = super.remove(aKey);
				if (drawable instanceof BitmapDrawable) {
					final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null && !bitmap.isRecycled()) {
						getBitmapProvider().put(bitmap);
					}
				}
				return drawable;
			}
		};
	}

	/** The shared pool of reusable tile bitmaps. */
	public AllocatedBitmapProvider getBitmapProvider() {
		return AllocatedBitmapProvider.getInstance();
	}

	public void ensureCapacity(final int aCapacity) {
		synchronized (mCachedTilesLockObject) {
			mCachedTiles.ensureCapacity(aCapacity);
		}
	}

	public Drawable getMapTile(final MapTile aTile) {
		synchronized (mCachedTilesLockObject) {
			return mCachedTiles.get(aTile);
		}
	}

	public void putTile(final MapTile aTile, final Drawable aDrawable) {
		if (aDrawable != null) {
			synchronized (mCachedTilesLockObject) {
				mCachedTiles.put(aTile, aDrawable);
			}
		}
	}

	public boolean containsTile(final MapTile aTile) {
		synchronized (mCachedTilesLockObject) {
			return mCachedTiles.containsKey(aTile);
		}
	}

	public void clear() {
		synchronized (mCachedTilesLockObject) {
			mCachedTiles.clear();
		}
	}
}
