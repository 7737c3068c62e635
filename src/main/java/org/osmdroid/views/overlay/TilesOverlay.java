package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

/**
 * Draws the tiles of one tile provider in the map's equirectangular grid: 2^(zoom+1) columns and
 * 2^zoom rows of TileSystem.getTileSize() pixels, in world pixels. A tile the provider does not
 * have yet is drawn with getLoadingTile(x, y, zoom), if that gives one. Above the provider's
 * maximum zoom level the tiles of that level are drawn enlarged; below its minimum nothing.
 */
public class TilesOverlay extends Overlay {

	protected final MapTileProviderBase mTileProvider;

	/** Cached grid tile; null until built. */
	BitmapDrawable mLoadingTile;
	/** 0 draws no loading tile. */
	int mLoadingBackgroundColor = 0xFFD8D8D8;
	int mLoadingLineColor = 0xFFC0C0C0;
	Paint loadingPaint;

	private final Rect mTileBounds = new Rect();

	public TilesOverlay(final MapTileProviderBase provider, final Context context) {
		super(context);
		mTileProvider = provider;
	}

	public TilesOverlay(final MapTileProviderBase provider, final ResourceProxy resourceProxy) {
		super(resourceProxy);
		mTileProvider = provider;
	}

	public MapTileProviderBase getTileProvider() {
		return mTileProvider;
	}

	@Override
	public void onDetach(final MapView map) {
		mTileProvider.detach();
	}

	public int getMinimumZoomLevel() {
		return mTileProvider.getMinimumZoomLevel();
	}

	public int getMaximumZoomLevel() {
		return mTileProvider.getMaximumZoomLevel();
	}

	/**
	 * Transparent (0) turns the loading tile off, so that a layer shows what lies below it.
	 */
	public void setLoadingBackgroundColor(final int color) {
		mLoadingTile = color == mLoadingBackgroundColor ? mLoadingTile : null;
		mLoadingBackgroundColor = color;
	}

	/**
	 * Called by OverlayManager; this overlay always draws on the plain canvas.
	 */
	public void setUseSafeCanvas(final boolean pUseSafeCanvas) {
	}

	@Override
	protected void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow)
			return;

		final MapView.Projection pj = osmv.getProjection();
		final int zoom = pj.getZoomLevel();
		if (zoom < getMinimumZoomLevel())
			return;
		// Above the provider's last level its tiles are drawn enlarged.
		final int tileZoom = Math.min(zoom, getMaximumZoomLevel());
		final int tileSize = TileSystem.getTileSize();
		final int drawSize = tileSize << (zoom - tileZoom);
		final Rect screen = pj.getScreenRect();
		final int columns = TileSystem.MapSizeX(tileZoom) / tileSize;
		final int rows = TileSystem.MapSizeY(tileZoom) / tileSize;
		final int left = Math.max(0, Math.floorDiv(screen.left, drawSize));
		final int top = Math.max(0, Math.floorDiv(screen.top, drawSize));
		final int right = Math.min(columns - 1, Math.floorDiv(screen.right, drawSize));
		final int bottom = Math.min(rows - 1, Math.floorDiv(screen.bottom, drawSize));
		if (left > right || top > bottom)
			return;

		mTileProvider.ensureCapacity((right - left + 2) * (bottom - top + 2));
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				Drawable tile = mTileProvider.getMapTile(new MapTile(tileZoom, x, y));
				if (tile == null)
					tile = getLoadingTile(x, y, tileZoom);
				if (tile != null) {
					mTileBounds.set(x * drawSize, y * drawSize, (x + 1) * drawSize, (y + 1) * drawSize);
					tile.setBounds(mTileBounds);
					tile.draw(c);
				}
			}
		}
	}

	/**
	 * The tile drawn where the provider has none yet: none here. The engine's background overlay
	 * gives one in the loading colours.
	 */
	Drawable getLoadingTile(final int x, final int y, final int tileZoomLevel) {
		return null;
	}
}
