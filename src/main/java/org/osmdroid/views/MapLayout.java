/*
 * A RelativeLayout that builds its map interface asynchronously. start runs RefreshTask, which
 * loads a MapEngineConfig in the background using the activity's cache directory. Its
 * onPostExecute then calls createViews on the UI thread to build the MapView, the optional city
 * overlay, the legend, the play control and the menu, and afterwards notifies the observer. The
 * getters return null until createViews has run with a non-null config. The static flags
 * USE_512_TILES and mIsFreeVersion apply to every instance and are read only while the views are
 * being built.
 */
package org.osmdroid.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveza.mapengine.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderIndexed;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource512;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.views.overlay.CitiesOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embeds a map view together with its legend, play control and menu.
 */
public class MapLayout extends RelativeLayout
{
	private static final Logger logger = LoggerFactory.getLogger(MapLayout.class);
	
	static final String TAG = "MapLayout";
	
	/**
	 * This class calls initReady after each load and onGoto from its own onGoto method.
	 */
	public interface IMapLayoutObserver
	{
		public void initReady();
		public void onGoto(String id);
		public void onPlayPause(boolean isplaying);
	}
	
	protected Activity activity;
	protected IMapLayoutObserver observer;
	
	private final static int START_VIEWID = 12;
	
	private TextView debug;
	
	protected DefaultResourceProxyImpl mResourceProxy;
	protected MapView mOsmv;
	private MapLegend info;
	private MapMenu mMenu;
	private MapPlayControl playControl;
	private CitiesOverlay mCityOverlay;
	private ProgressBar mProgress;
	
	/**
	 * The delay before the play control and the menu are attached; with zero, they are still
	 * posted to run on a later pass of the message loop.
	 */
	private int layoutDelayInMs = 0;
	
	/**
	 * Use 512 pixel tiles instead of 256 pixel tiles. 
	 */
	static boolean USE_512_TILES = false;	
	
	/**
	 * Whether or not to enable the city overlay.
	 */
	private boolean useCityLayer = true;
	
	/**
	 * The observer and resource proxy are assigned before initView starts the load, so
	 * onPostExecute sees them.
	 */
	public MapLayout(Activity activity, DefaultResourceProxyImpl resourceProxy, IMapLayoutObserver obs)
	{
		super(activity);
		
		this.observer = obs;
		this.mResourceProxy = resourceProxy;
		initView(activity, resourceProxy);
	}
	
	/**
	 * initView still runs start here, but with no activity doInBackground logs an error and
	 * returns null, so no views exist until setActivity supplies one.
	 */
	public MapLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if (!isInEditMode())
		{
			initView(null, null);
		}
	}
	
	public MapLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		if (!isInEditMode())
		{
			initView(null, null);
		}
	}
	
	/**
	 * mIsFreeVersion is static and is assigned after the load has already started. It is read only
	 * in the runnable posted from createViews, which runs after this constructor returns.
	 */
	public MapLayout(Activity activity, DefaultResourceProxyImpl resourceProxy, IMapLayoutObserver obs, boolean isFreeVersion)
	{
		this(activity, resourceProxy, obs);
		mIsFreeVersion = isFreeVersion;
	}
	
	public void setResourceProxy(DefaultResourceProxyImpl resourceProxy)
	{
		this.mResourceProxy = resourceProxy;
	}
	
	/**
	 * Each call starts a new load, and each successful load runs createViews again, which adds a
	 * fresh set of child views.
	 */
	public void setActivity(Activity a)
	{
		this.activity = a;
		start();
	}
	
	private static boolean mIsFreeVersion = false;
	
	/**
	 * This affects only layouts whose createViews runs after the change.
	 */
	public static void enableBigTiles(boolean enabled)
	{
		USE_512_TILES = enabled;
	}
	
	/**
	 * Disabling removes the overlay from the current map at once, while enabling takes effect only
	 * at the next createViews.
	 */
	public void enableCityLayer(boolean enabled)
	{
		useCityLayer = enabled;
		
		// Remove city overlay if disabled!
		if (!enabled && mCityOverlay != null)
		{
			mOsmv.getOverlays().remove(mCityOverlay);
			mCityOverlay = null;
		}
	}
	
	public void setLayoutDelay(int ms)
	{
		this.layoutDelayInMs = ms;
	}
	
	public void start()
	{
		new RefreshTask().execute();
	}
	
	/**
	 * doInBackground runs off the UI thread, where the network and disk load can block, and
	 * onPostExecute runs on the UI thread, where views may be created and added.
	 */
	class RefreshTask extends AsyncTask<Void, Void, MapEngineConfig>
	{
		@Override
		protected MapEngineConfig doInBackground(Void... params)
		{
			MapEngineConfig config = null;

			if (activity != null)
			{
				config = MapEngineConfig.loadConfig(MapEngineConfig.getParametersUrl(), activity.getCacheDir().getAbsolutePath(), null);
			}
			else
			{
				logger.error("Missing activity!");
			}
			
			return config;
		}

		@Override
		protected void onPostExecute(MapEngineConfig result)
		{
			// initReady fires even when the config is null and createViews returned early, so
			// observers must check the getters for null.
			createViews(result, mResourceProxy);
			if (observer != null)
				observer.initReady();
		}
	};
	

	private void createProgress()
	{
		if (mProgress == null)
		{
			mProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
			mProgress.setIndeterminate(true);
			LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			infoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			this.addView(mProgress, infoParams);
		}
	}
	
	/**
	 * The field must be set before start, because doInBackground reads it to find the cache
	 * directory.
	 */
	private void initView(Activity activity, DefaultResourceProxyImpl resourceProxy)
	{
		this.activity = activity;
		
		start();
	}
	
	@SuppressLint("NewApi")
	protected void createViews(MapEngineConfig config, DefaultResourceProxyImpl resourceProxy)
	{
		DisplayMetrics dm;
		int tileSizePx;
		ITileSource tileSource;
		
		// Without a configuration nothing can be created.
		if (config == null)
		{
			return;
		} 
		
		if (activity != null)
		{
			dm = new DisplayMetrics();	
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);			
		}
		
		this.mResourceProxy = resourceProxy;

		// The same tile size goes to both the tile source and the MapView, which keeps the two
		// consistent.
		if (USE_512_TILES)
		{
			tileSizePx = 512;

			final String baseUrl = config.getBaseConfiguration().getBaseUrl();	
			final int maxLevel = config.getBaseConfiguration().maxLevel;
			
			tileSource = new TalneLioTileSource512("WeatherPro512",
				ResourceProxy.string.base, 
				config.getBaseConfiguration().minLevel, maxLevel,
				tileSizePx, ".jpg", baseUrl);
		}
		else
		{
			tileSizePx = 256;
			

			tileSource = new TalneLioTileSource("TalneLio",
				ResourceProxy.string.talnelio, 
				config.getBaseConfiguration().minLevel, config.getBaseConfiguration().maxLevel,
				tileSizePx, ".jpg", config.getBaseConfiguration().getBaseUrl());
		}

		mOsmv = new MapView(activity, tileSizePx, mResourceProxy, new MapTileProviderIndexed(activity, tileSource));                        
		// Whether a city overlay is built depends on the flag's value at this moment.
		if (useCityLayer)
			mCityOverlay = new CitiesOverlay(this.activity, mOsmv, mResourceProxy, R.raw.cities);
		mOsmv.setId(START_VIEWID);

		mOsmv.setBuiltInZoomControls(true);
		mOsmv.setMultiTouchControls(true);
		        
		if (mCityOverlay != null)
			mOsmv.getOverlays().add(mCityOverlay);
		

		info = new MapLegend(activity, mOsmv, R.layout.menu_legend);
		LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mOsmv.addObserver(info);

		playControl = new MapPlayControl(activity, mOsmv, R.layout.menu_play);
		playControl.setId(27);
		final LayoutParams playParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.mapplay_height));
		playParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The play control is created hidden, and this method never makes it visible.
		playControl.setVisibility(View.GONE);

		LayoutParams mapMenuParams = null;
		
		LayoutParams mapViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// The order of addView sets the drawing order, so the map is at the bottom and the legend
		// is drawn over it.
		addView(mOsmv, mapViewParams);
		if (debug != null)		
			addView(debug, mapMenuParams);
		addView(info, infoParams);
		
		
		mMenu = new MapMenu(activity, mOsmv);
		// addView throws IllegalStateException when a child already has a parent; catching it
		// keeps the UI thread alive, and only the exception's class name is logged. The menu is
		// added only for the non-free variant and is then raised above its siblings.
		postDelayed(new Runnable()
		{
			
			@Override
            public void run()
            {
				try
				{
					addView(playControl, playParams);

					if (!mIsFreeVersion)
					{
						addView(mMenu, new LayoutParams(getResources().getDimensionPixelSize(R.dimen.mapmenu_minwidth), LayoutParams.MATCH_PARENT));
						mMenu.setText(false);
						bringChildToFront(mMenu);
					}
				}
				catch (IllegalStateException e)
				{
					logger.error(e.getClass().getSimpleName());
				}
            }
		}, layoutDelayInMs);
		
		bringChildToFront(playControl);
		
		// Apply base configuration right away.
		mOsmv.updateConfiguration(config);
		mOsmv.update(null, config);
	}
	
	public MapView getMapView()
	{
		return mOsmv;
	}
	
	public MapPlayControl getPlayControl()
	{
		return playControl;
	}
	
	public MapLegend getLegend()
	{
		return info;		
	}
	
	public MapMenu getMenu()
	{
		return mMenu;
	}
	
	public CitiesOverlay getCityOverlay()
	{
		return mCityOverlay;
	}
	
	/**
	 * Forwards the map view's selected id; mOsmv is null until createViews has run with a config.
	 */
	public void onGoto()
	{
		if (observer != null)
			observer.onGoto(mOsmv.getSelectedId());
	}
}
