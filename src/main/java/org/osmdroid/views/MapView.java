package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderIndexed;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource512;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource;
import org.osmdroid.tileprovider.util.Dtgs;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.TalneLioTilesOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * A map in an equirectangular world of TileSystem.MapSizeX(zoom) x MapSizeY(zoom) pixels (2:1),
 * with an animated weather layer over the background tiles: the shown frame's TilesOverlay is the
 * first entry of getOverlays(), below the overlays added by the callers (cities).
 *
 * Positions are world pixels: x from longitude -180..180, y from latitude 90..-90. The view
 * centre shows the world pixel (mCenterX, mCenterY); overlays draw in world pixels.
 */
public class MapView extends ViewGroup implements Observer {

	/** Current pinch scale, 1.0 without a pinch. */
	public float mMultiTouchScale = 1.0f;

	private final int mTileSizePx;
	private final ResourceProxy mResourceProxy;
	private final MapTileProviderBase mBackgroundProvider;
	private final TilesOverlay mBackgroundOverlay;
	private final OverlayManager mOverlays;
	private final MapController mMapController;
	private final Handler mRedrawHandler;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector mDragDetector;
	private ScaleGestureDetector mScaleDetector;
	private ZoomControls mZoomControls;

	private int mZoomLevel;
	private int mCenterX;
	private int mCenterY;
	private Integer mMinimumZoomLevel;
	private Integer mMaximumZoomLevel;
	private Projection mCurrentProjection;

	// The weather layer; all fields are used on the UI thread, except mLoadGeneration, which the
	// frame list loader reads.
	private MapEngineConfig mConfig;
	private final Observable mObservable = new Observable() {
		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};
	private IMapViewObserver mMapObserver;
	private boolean mToasts = true;
	private volatile int mLoadGeneration;
	private List<Frame> mFrames = Collections.emptyList();
	private MapParameterDescriptor[] mDescriptors;
	private String mSelectedId;
	private int mAt;
	private int mProgressCount;
	private boolean mPlay = true;
	private boolean mTimerRunning;
	/** The shown frame's overlay, lowest of the overlays. */
	private TilesOverlay mFrameOverlay;

	/** One time step of the weather layer. */
	private static final class Frame {
		final MapParameterDescriptor map;
		final Calendar date;
		final MapTileProviderBase provider;
		final TilesOverlay overlay;

		Frame(MapParameterDescriptor map, Calendar date, MapTileProviderBase provider, TilesOverlay overlay) {
			this.map = map;
			this.date = date;
			this.provider = provider;
			this.overlay = overlay;
		}
	}

	public MapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy,
			final MapTileProviderBase backgroundProvider) {
		super(context);
		setWillNotDraw(false);
		mTileSizePx = tileSizePixels;
		mResourceProxy = resourceProxy;
		mBackgroundProvider = backgroundProvider;
		TileSystem.setTileSize(tileSizePixels);

		mRedrawHandler = new SimpleInvalidationHandler(this);
		mBackgroundProvider.setTileRequestCompleteHandler(mRedrawHandler);
		if (backgroundProvider.getTileSource() instanceof TalneLioTileSource)
			mBackgroundOverlay = new TalneLioTilesOverlay(context, backgroundProvider, resourceProxy,
					((TalneLioTileSource) backgroundProvider.getTileSource()).getColorFilter());
		else
			mBackgroundOverlay = new TalneLioTilesOverlay(context, backgroundProvider, resourceProxy);
		mOverlays = new OverlayManager(mBackgroundOverlay);
		mMapController = new MapController(this);

		mZoomLevel = Math.max(0, getMinZoomLevel());
		mCenterX = TileSystem.MapSizeX(mZoomLevel) / 2;
		mCenterY = TileSystem.MapSizeY(mZoomLevel) / 2;

		mDragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				final float factor = getMapFactor();
				setMapCenter(mCenterX + (int) (distanceX * factor), mCenterY + (int) (distanceY * factor));
				return true;
			}
		});
	}

	// ---------------------------------------------------------------------------------------------
	// Map

	public MapController getController() {
		return mMapController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		if (mCurrentProjection == null)
			mCurrentProjection = new Projection();
		return mCurrentProjection;
	}

	/**
	 * There is no zoom animation, so the pending level is the current one.
	 */
	public int getZoomLevel(final boolean aPending) {
		return mZoomLevel;
	}

	public int getMinZoomLevel() {
		return mMinimumZoomLevel != null ? mMinimumZoomLevel : mBackgroundOverlay.getMinimumZoomLevel();
	}

	public int getMaxZoomLevel() {
		return mMaximumZoomLevel != null ? mMaximumZoomLevel : mBackgroundOverlay.getMaximumZoomLevel();
	}

	/**
	 * Keeps the geographic centre; returns the level set.
	 */
	int setZoomLevel(final int level) {
		final int newZoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), level));
		final int oldZoom = mZoomLevel;
		if (newZoom != oldZoom) {
			final double scale = Math.pow(2, newZoom - oldZoom);
			mZoomLevel = newZoom;
			setMapCenter((int) (mCenterX * scale), (int) (mCenterY * scale));
			updateZoomButtons();
		}
		return mZoomLevel;
	}

	boolean zoomIn() {
		final int before = mZoomLevel;
		return setZoomLevel(before + 1) != before;
	}

	boolean zoomOut() {
		final int before = mZoomLevel;
		return setZoomLevel(before - 1) != before;
	}

	void setMapCenter(final IGeoPoint point) {
		final Point p = TileSystem.LatLongToPixelXY(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6,
				mZoomLevel, new Point());
		setMapCenter(p.x, p.y);
	}

	void setMapCenter(final int x, final int y) {
		mCenterX = Math.max(0, Math.min(TileSystem.MapSizeX(mZoomLevel), x));
		mCenterY = Math.max(0, Math.min(TileSystem.MapSizeY(mZoomLevel), y));
		mCurrentProjection = null;
		postInvalidate();
	}

	public IGeoPoint getMapCenter() {
		return TileSystem.PixelXYToLatLong(mCenterX, mCenterY, mZoomLevel, null);
	}

	/**
	 * World pixels per screen pixel.
	 */
	public float getMapFactor() {
		return 1.0f / mMultiTouchScale;
	}

	/**
	 * The world pixels shown by this view.
	 */
	public Rect getScreenRect(final Rect reuse) {
		return screenRect(getMapFactor(), getWidth(), getHeight(), reuse);
	}

	private Rect screenRect(final float factor, final int width, final int height, final Rect reuse) {
		final Rect out = reuse != null ? reuse : new Rect();
		final int halfWidth = (int) (width * factor / 2);
		final int halfHeight = (int) (height * factor / 2);
		out.set(mCenterX - halfWidth, mCenterY - halfHeight, mCenterX + halfWidth, mCenterY + halfHeight);
		return out;
	}

	public BoundingBoxE6 getBoundingBox() {
		return getBoundingBox(getMapFactor(), getWidth(), getHeight(), null, null);
	}

	/**
	 * The geographic box a width x height view shows around the centre when one screen pixel
	 * covers factor world pixels; reuseScreenRect receives the world pixel rectangle.
	 * BoundingBoxE6 cannot be changed, so a new one is returned.
	 */
	public BoundingBoxE6 getBoundingBox(final float factor, final int width, final int height,
			final Rect reuseScreenRect, final BoundingBoxE6 reuse) {
		final Rect r = screenRect(factor, width, height, reuseScreenRect);
		final GeoPoint northWest = TileSystem.PixelXYToLatLong(r.left, r.top, mZoomLevel, null);
		final GeoPoint southEast = TileSystem.PixelXYToLatLong(r.right, r.bottom, mZoomLevel, null);
		return new BoundingBoxE6(northWest.getLatitudeE6(), southEast.getLongitudeE6(),
				southEast.getLatitudeE6(), northWest.getLongitudeE6());
	}

	/**
	 * Zoom in and out buttons in the lower right corner.
	 */
	public void setBuiltInZoomControls(final boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomIn();
				}
			});
			mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomOut();
				}
			});
			addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			updateZoomButtons();
		}
		if (mZoomControls != null)
			mZoomControls.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private void updateZoomButtons() {
		if (mZoomControls != null) {
			mZoomControls.setIsZoomInEnabled(mZoomLevel < getMaxZoomLevel());
			mZoomControls.setIsZoomOutEnabled(mZoomLevel > getMinZoomLevel());
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		if (mZoomControls != null)
			mZoomControls.layout(r - l - mZoomControls.getMeasuredWidth(), b - t - mZoomControls.getMeasuredHeight(),
					r - l, b - t);
	}

	public void setMultiTouchControls(final boolean on) {
		if (!on) {
			mScaleDetector = null;
			return;
		}
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMultiTouchScale = Math.max(0.25f, Math.min(4.0f, mMultiTouchScale * detector.getScaleFactor()));
				mCurrentProjection = null;
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				final int zoomBy = (int) Math.round(Math.log(mMultiTouchScale) / Math.log(2));
				mMultiTouchScale = 1.0f;
				mCurrentProjection = null;
				setZoomLevel(mZoomLevel + zoomBy);
				invalidate();
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (mOverlays.onTouchEvent(event, this))
			return true;
		if (mScaleDetector != null) {
			mScaleDetector.onTouchEvent(event);
			if (mScaleDetector.isInProgress())
				return true;
		}
		return mDragDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(final Canvas c) {
		mCurrentProjection = new Projection();
		c.save();
		c.translate(getWidth() / 2f, getHeight() / 2f);
		c.scale(mMultiTouchScale, mMultiTouchScale);
		c.translate(-mCenterX, -mCenterY);
		mOverlays.onDraw(c, this);
		c.restore();
		// Playback stopped by onPause starts again once the map is drawn.
		scheduleTick();
	}

	/**
	 * Converts between geographic positions and the world pixels overlays draw in; a snapshot of
	 * the zoom level and the visible rectangle.
	 */
	public class Projection {
		private final int mZoom = mZoomLevel;
		private final Rect mVisible = MapView.this.getScreenRect(null);

		private Projection() {
		}

		public int getZoomLevel() {
			return mZoom;
		}

		public Rect getScreenRect() {
			return mVisible;
		}

		/**
		 * World pixels of a position.
		 */
		public Point toMapPixels(final IGeoPoint in, final Point reuse) {
			return TileSystem.LatLongToPixelXY(in.getLatitudeE6() / 1E6, in.getLongitudeE6() / 1E6,
					mZoom, reuse != null ? reuse : new Point());
		}

		/**
		 * As toMapPixels: y is taken from the world's own height (MapSizeY), not its width.
		 */
		public Point toMapPixelsYAware(final IGeoPoint in, final Point reuse) {
			return toMapPixels(in, reuse);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Configuration and observers

	public void addObserver(final Observer observer) {
		mObservable.addObserver(observer);
	}

	/**
	 * A MapEngineConfig is kept and passed on to the observers.
	 */
	@Override
	public void update(final Observable observable, final Object data) {
		if (data instanceof MapEngineConfig) {
			mConfig = (MapEngineConfig) data;
			mObservable.notifyObservers(data);
		}
	}

	/**
	 * Keeps the config and takes the zoom range of its base configuration.
	 */
	public void updateConfiguration(final MapEngineConfig config) {
		mConfig = config;
		if (config != null) {
			mMinimumZoomLevel = config.getBaseConfiguration().minLevel;
			mMaximumZoomLevel = config.getBaseConfiguration().maxLevel;
			setZoomLevel(mZoomLevel);
			updateZoomButtons();
		}
	}

	public MapEngineConfig getConfiguration() {
		return mConfig;
	}

	public void setMapObserver(final IMapViewObserver observer) {
		mMapObserver = observer;
	}

	public void enableToasts(final boolean value) {
		mToasts = value;
	}

	/**
	 * Id of the selected map parameter, null when there is no weather layer.
	 */
	public String getSelectedId() {
		return mSelectedId;
	}

	public String currentLegendUrl() {
		return mDescriptors != null ? mDescriptors[0].getLegend() : null;
	}

	/**
	 * The menu's link entry.
	 */
	public void onGoto() {
		if (mMapObserver != null)
			mMapObserver.onGoto(getSelectedId());
	}

	// ---------------------------------------------------------------------------------------------
	// Weather layer

	/**
	 * Selects the menu item group of that name; null drops the weather layer.
	 */
	public void setNewOverlay(final String name) {
		if (name == null) {
			dropFrames();
			mSelectedId = null;
			mDescriptors = null;
			return;
		}
		final MapGroup group = mConfig != null ? mConfig.findName(name) : null;
		if (group != null)
			setNewOverlay(group.getParent(), group);
	}

	/**
	 * Shows the first map parameter of group (with its forecast companion) as the weather layer.
	 * The frame times are loaded off the UI thread; then the observers get the descriptors and
	 * newOverlay, and the first frame is shown. A group without own parameters is passed to
	 * showMenu.
	 */
	public void setNewOverlay(final MapGroup parent, final MapGroup group) {
		dropFrames();
		final MapParameterDescriptor map = group.getMapParameter(0);
		if (map == null) {
			mSelectedId = null;
			mDescriptors = null;
			if (mMapObserver != null)
				mMapObserver.showMenu(group);
			return;
		}
		final MapParameterDescriptor[] found = group.findMapParameter(map.id);
		final MapParameterDescriptor[] descriptors = found != null ? found : new MapParameterDescriptor[] { map };
		mSelectedId = map.id;
		mDescriptors = descriptors;

		final int generation = mLoadGeneration;
		final String cacheDir = getContext().getCacheDir().getAbsolutePath();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<List<Dtgs.Dtg>> times = new ArrayList<List<Dtgs.Dtg>>();
				for (MapParameterDescriptor descriptor : descriptors) {
					if (generation != mLoadGeneration)
						return;
					final Dtgs dtgs = MapEngineConfig.getDtgsForDescriptor(descriptor, null, cacheDir);
					times.add(dtgs != null ? dtgs.getList() : Collections.<Dtgs.Dtg>emptyList());
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (generation == mLoadGeneration)
							showFrames(group, descriptors, times);
					}
				});
			}
		}, "MapView frames").start();
	}

	private void showFrames(final MapGroup group, final MapParameterDescriptor[] descriptors,
			final List<List<Dtgs.Dtg>> times) {
		final List<Frame> frames = new ArrayList<Frame>();
		int progress = 0;
		for (int d = 0; d < descriptors.length; d++) {
			final MapParameterDescriptor descriptor = descriptors[d];
			for (Dtgs.Dtg dtg : times.get(d)) {
				final TalneLioOverlaySource source = mTileSizePx >= 512
						? TalneLioOverlaySource512.factory(group, descriptor, dtg.getDate(), frames.size())
						: TalneLioOverlaySource.factory(group, descriptor, dtg.getDate(), frames.size());
				source.setTimestamp(dtg.getModificationTime());
				final MapTileProviderIndexed provider = new MapTileProviderIndexed(getContext(), source);
				provider.setTileRequestCompleteHandler(mRedrawHandler);
				final TilesOverlay overlay = new TilesOverlay(provider, mResourceProxy);
				overlay.setLoadingBackgroundColor(0);
				frames.add(new Frame(descriptor, dtg.getDate(), provider, overlay));
				if (descriptor.isForecast())
					progress++;
			}
		}
		if (frames.isEmpty())
			return;
		mFrames = frames;
		mProgressCount = progress;
		mAt = 0;

		mObservable.notifyObservers(descriptors);
		if (mMapObserver != null)
			mMapObserver.newOverlay(group, descriptors[0], frames.size());
		// newOverlay may have chosen a frame already.
		if (mFrameOverlay == null)
			showFrame(mAt);
		scheduleTick();
	}

	/**
	 * Stops the timer and any frame list still loading, and releases the frames.
	 */
	private void dropFrames() {
		mLoadGeneration++;
		stopTimer();
		for (Frame frame : mFrames) {
			frame.provider.detach();
			frame.provider.clearTileCache();
		}
		mFrames = Collections.emptyList();
		mOverlays.remove(mFrameOverlay);
		mFrameOverlay = null;
		mAt = 0;
		mProgressCount = 0;
		invalidate();
	}

	private void showFrame(final int index) {
		final Frame frame = mFrames.get(index);
		mAt = index;
		final int at = mOverlays.indexOf(mFrameOverlay);
		if (at >= 0)
			mOverlays.set(at, frame.overlay);
		else
			mOverlays.add(0, frame.overlay);
		mFrameOverlay = frame.overlay;
		invalidate();
		if (mMapObserver != null)
			mMapObserver.newFrame(frame.map, frame.date, index);
	}

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mTimerRunning = false;
			if (mPlay && !mFrames.isEmpty()) {
				showFrame((mAt + 1) % mFrames.size());
				scheduleTick();
			}
		}
	};

	private void scheduleTick() {
		if (mPlay && !mTimerRunning && !mFrames.isEmpty()) {
			mTimerRunning = true;
			mHandler.postDelayed(mTick, mFrames.get(mAt).map.displayTimeInterval());
		}
	}

	private void stopTimer() {
		mHandler.removeCallbacks(mTick);
		mTimerRunning = false;
	}

	private void stopPlayback() {
		if (mPlay) {
			mPlay = false;
			stopTimer();
			firePlayPause();
		}
	}

	private void firePlayPause() {
		if (mMapObserver != null)
			mMapObserver.onPlayPause(mPlay);
	}

	/**
	 * Toggles playback; returns whether it was playing before.
	 */
	public boolean playPause() {
		final boolean wasPlay = mPlay;
		mPlay = !wasPlay;
		if (mPlay)
			scheduleTick();
		else
			stopTimer();
		firePlayPause();
		return wasPlay;
	}

	public boolean isPlay() {
		return mPlay;
	}

	/**
	 * Stops playback and shows frame index (clamped to the frames).
	 */
	public void setAt(final int index) {
		stopPlayback();
		if (!mFrames.isEmpty())
			stepTo(Math.max(0, Math.min(mFrames.size() - 1, index)));
	}

	/**
	 * Stops playback and shows the next frame, after the last the first.
	 */
	public void next() {
		stopPlayback();
		if (!mFrames.isEmpty())
			stepTo((mAt + 1) % mFrames.size());
	}

	/**
	 * Stops playback and shows the previous frame, before the first the last.
	 */
	public void previous() {
		stopPlayback();
		if (!mFrames.isEmpty())
			stepTo((mAt + mFrames.size() - 1) % mFrames.size());
	}

	private void stepTo(final int index) {
		showFrame(index);
		if (mToasts)
			Toast.makeText(getContext(), DateFormat.getDateTimeInstance().format(mFrames.get(index).date.getTime()),
					Toast.LENGTH_SHORT).show();
	}

	public int atFrame() {
		return mAt;
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	/**
	 * Number of forecast frames, at the end of the frames.
	 */
	public int getProgressCount() {
		return mProgressCount;
	}

	public Calendar firstDtg() {
		return mFrames.isEmpty() ? null : mFrames.get(0).date;
	}

	public Calendar lastDtg() {
		return mFrames.isEmpty() ? null : mFrames.get(mFrames.size() - 1).date;
	}

	/**
	 * Stops playback and the loading of frame lists; the map and its layer stay usable, and
	 * playback goes on once the map is drawn again.
	 */
	public void onPause() {
		mLoadGeneration++;
		stopTimer();
	}
}
