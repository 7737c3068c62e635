/*
 * Shows a small map tile for one location, with a transparent button over it that forwards taps to
 * a listener and a spinner while the map loads. The first LoadMap call fetches the map engine
 * configuration in a BackgroundLoader. createAndAddMap then builds a MapView on the UI thread,
 * centers it at the highest zoom and selects the overlay named by mOverlayId. As the map's
 * observer, this view seeks each new overlay to a position counted back from its last frame, and
 * ends the loading state when a frame arrives. Detaching pauses the map and clears its overlay,
 * and attaching restores the overlay.
 */
package com.evveza.roadmaster.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderIndexed;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.IMapViewObserver;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CitiesOverlay;

/**
 * Small Map Tile.
 * Loads the latest radar image for a location an shows it as one image.
 */
public class MGMapTileView extends RelativeLayout implements  IMapViewObserver {

	private final static String TAG = "MGMapTileView";

	private Context mContext = null;

	/**
	 * Background ImageView
	 */
	private ImageView mImageView = null;

	/**
	 * Merely a Button for click event forwarding
	 */
	private Button mButton = null;

	/**
	 * The center stays 0.0 until LoadMap sets it. createAndAddMap reads it only when the
	 * background load finishes, so a LoadMap call made during loading still decides where the new
	 * map is centered.
	 */
	private double mCenterLatitude = 0.0;
	private double mCenterLongitude = 0.0;

	private boolean mIsLoading = false;
	private ProgressBar mProgressBar;
	private CitiesOverlay mCityOverlay;

	/**
	 * The id of the overlay group looked up in the map configuration. LoadMap replaces it only
	 * with a non-null argument, and it is also part of every cache filename.
	 */
	private String mOverlayId = "rm_rad-prec_ec";

	private MGIMapTileEventListener mMapTileEventListener = null;

	//-----------------------------------------------------------------------------------------------
	// Listener for events regarding the map, implemented as of class MGIMapTileEventListener.
	//-----------------------------------------------------------------------------------------------

	public void setMapTileEventListener( MGIMapTileEventListener mtel ){
		mMapTileEventListener = mtel;
	}

	public MGMapTileView(Context context) {
		super(context);
		init(context);
	}

	public MGMapTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MGMapTileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		// Children stack in the order they are added: the image at the bottom, the transparent
		// button above it catching taps over the whole tile, and the centered progress bar on top.
		LayoutParams fillParam = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );

		mImageView = new ImageView(mContext);
		addView( mImageView, fillParam );

		mButton = new Button( mContext );
		mButton.setBackgroundColor( Color.TRANSPARENT );
		mButton.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				if( mMapTileEventListener != null){
					mMapTileEventListener.onMapTileTapped();
				}
			}
		});
		addView( mButton, fillParam );

		mProgressBar = new ProgressBar( mContext );
		mProgressBar.setIndeterminate( true ); // show Animation
		LayoutParams centerParam = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		centerParam.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
		addView( mProgressBar, centerParam );

		// The bar starts hidden and mIsLoading false, so the first LoadMap call is free to start a
		// load.
		setNotLoading();
	}	

	/**
	 * Shows the progress bar.
	 * Brought to front, as the map would otherwise cover it
	 */
	private void setLoading(){
		mProgressBar.bringToFront();
		mButton.bringToFront(); // Stay above the Mapview Children for event forwarding
		mProgressBar.setVisibility( View.VISIBLE );
		if ( mMapTileEventListener != null )
			mMapTileEventListener.onMapTileLoadingBegins();
		// This stays true until newFrame arrives or no config comes, so repeated LoadMap calls
		// start only one BackgroundLoader.
		mIsLoading = true;
	}

	/**
	 * Hides the progress bar.
	 */
	private void setNotLoading(){
		mProgressBar.setVisibility( View.INVISIBLE );
		mIsLoading = false;
	}

	/**
	 * Starts loading.
	 */
	public void LoadMap( double centerLatitude, double centerLongitude, String overLayId ){
		mCenterLatitude = centerLatitude;
		mCenterLongitude = centerLongitude;
		if ( overLayId != null){
			mOverlayId = overLayId;
		}
		// Only a call that finds no map and no load in progress starts a BackgroundLoader. A call
		// during loading just stores the center and overlay id for createAndAddMap. Once the map
		// exists, a call only re-zooms and re-centers it; a new overlay id is not applied here.
		if ( mOsmv == null ) {
			if( !mIsLoading ){
				setLoading();
				new BackgroundLoader().execute();
			}
		}else{
			mOsmv.getController().setZoom( mOsmv.getMaxZoomLevel() );
			mOsmv.getController().setCenter( new GeoPoint( mCenterLatitude, mCenterLongitude ) );
		}

	}

	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();

		// A map kept from before a detach gets its overlay back, which loads its frames again.
		if( mOsmv != null && mOsmv.getSelectedId() == null ){
			MapGroup radGroup = mOsmv.getConfiguration().findId( mOverlayId );
			if (radGroup != null) {
				mOsmv.setNewOverlay(radGroup.getParent(), radGroup);
			}
		}
	}

	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();

		// The map view is kept after detach. Only its overlay is cleared and it is paused, until
		// the tile is attached again.
		if( mOsmv != null){
			mOsmv.setNewOverlay( null );
			mOsmv.onPause();
		}

	}

	/**
	 * doInBackground runs off the UI thread and fetches the configuration. onPostExecute hands the
	 * result, possibly null, to createAndAddMap on the UI thread.
	 */
	class BackgroundLoader extends AsyncTask<Void, Void, MapEngineConfig> {
		@Override
		protected MapEngineConfig doInBackground(Void... nix) {

			// The server URL is the two config values joined with no separator, so any slash
			// between them must be part of one of the values.
			MapEngineConfig.overrideUrl( ConfigManager.GetGlobalConfigManager().getValueForKey("MapEngineServer") +
					ConfigManager.GetGlobalConfigManager().getValueForKey("MapEnginePath") );

			return MapEngineConfig.loadConfig( MapEngineConfig.getParametersUrlVersion("1.0", "de.evveza.Roads"),
					mContext.getCacheDir().getAbsolutePath(), null);
		}

		@Override
		protected void onPostExecute( final MapEngineConfig config) {			
			createAndAddMap(config);
		}
	}

	//-----------------------------------------------------------------------------------------------
	// Variables
	//-----------------------------------------------------------------------------------------------

	private MapView mOsmv;


	/**
	 * Builds the tile source from the config's minimum and maximum level and base URL, using
	 * 256-pixel JPEG tiles. It then creates the MapView with toasts and both zoom and multi-touch
	 * controls off, and adds a city overlay at the stored center.
	 */
	private void createAndAddMap(MapEngineConfig config) {
		// A null config adds no map; loading ends, so a later LoadMap tries again.
		if( config != null ){

			final DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(mContext);

			int tileSize = 256;
			ITileSource tileSource = new TalneLioTileSource(
					"TalneLio",
					ResourceProxy.string.talnelio,
					config.getBaseConfiguration().minLevel,
					config.getBaseConfiguration().maxLevel,
					tileSize,
					".jpg",
					config.getBaseConfiguration().getBaseUrl());

			mOsmv = new MapView(mContext, tileSize, resourceProxy ,new MapTileProviderIndexed(mContext,tileSource));

			mOsmv.enableToasts( false );

			mOsmv.setDrawingCacheEnabled( true );

			// Through this registration the map calls back newOverlay and newFrame. newFrame is
			// what clears the loading state set by LoadMap.
			mOsmv.setMapObserver( this );

			mOsmv.setBuiltInZoomControls(false);
			mOsmv.setMultiTouchControls(false);
			
			mCityOverlay = new CitiesOverlay( mContext, mOsmv, resourceProxy, R.raw.nocities );
			mCityOverlay.setLocation( "", 0 , mCenterLatitude, mCenterLongitude);
			mOsmv.getOverlays().add( mCityOverlay );
			     

			LayoutParams fillParam = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
			addView( mOsmv, fillParam );

			// The map was added after the button and progress bar and would cover them. Bringing
			// both to the front keeps the spinner visible and lets taps reach the button.
			mProgressBar.bringToFront();
			mButton.bringToFront();

			mOsmv.updateConfiguration(config);
			mOsmv.update(null, config);

			if (!mOsmv.playPause()) {
				mOsmv.playPause();
			}
			
			// These are the same zoom and center steps that LoadMap repeats for a map that already
			// exists.
			mOsmv.getController().setZoom( mOsmv.getMaxZoomLevel() );
			mOsmv.getController().setCenter( new GeoPoint( mCenterLatitude, mCenterLongitude ) );

			// An id missing from the config leaves the map without an overlay.
			MapGroup radGroup = config.findId( mOverlayId );
			if (radGroup != null) {
				mOsmv.setNewOverlay(radGroup.getParent(), radGroup);
			}			

		}else{
			setNotLoading();
		}

	}


	@Override
	public void newOverlay(MapGroup grp, MapParameterDescriptor map, int overlayCount) {
		// seek to latest image
		int position = mOsmv.getFrameCount()-1 - mOsmv.getProgressCount();
		if(position >0 ){
			mOsmv.setAt(position);
		}
	}

	@Override
	public void newFrame(MapParameterDescriptor map, Calendar calendar, int index) {
		// The frame's time goes to the listener before the progress bar is hidden and mIsLoading
		// is cleared.
		if( mMapTileEventListener != null )
			mMapTileEventListener.onMapTileLoadingFinished( calendar );
		setNotLoading();
	}

	/**
	 * These observer callbacks need no action in this tile.
	 */
	@Override
	public void onGoto(String id) {
	}

	@Override
	public void showMenu(MapGroup map) {	
	}

	@Override
	public void onPlayPause(boolean value) {
	}

	
	//------------------------ imagecache related stuff --------------------------------
	
	
	private boolean existsCacheFile(Calendar calendar){
		// The file is looked up in the app's private files directory, the same place openFileInput
		// reads from in getCachedImage.
		String filename = createCacheFilename( calendar );
		File file = mContext.getFileStreamPath( filename );
		return file.exists();
	}

	private static String addLeadingZero( int val ){
		// Single digits are padded, so 7 becomes "07", while 12 stays "12".
		return ( val < 10 ) ? ( "0" + val ) : ( "" + val );
	}

	/**
	 * The name joins the overlay id, the calendar fields as padded year, month, day, hour, minute
	 * and second run together, and the view's current width and height. A resized view therefore
	 * looks for a different file.
	 */
	private String createCacheFilename( Calendar calendar ){
		int year = calendar.get( Calendar.YEAR );
		String month = addLeadingZero( calendar.get( Calendar.MONTH ) );
		String day = addLeadingZero( calendar.get( Calendar.DAY_OF_MONTH ) );

		String hour = addLeadingZero( calendar.get( Calendar.HOUR_OF_DAY ) );
		String minute = addLeadingZero( calendar.get( Calendar.MINUTE ) );
		String second = addLeadingZero( calendar.get( Calendar.SECOND ) );

		return	"tilecache_" + mOverlayId + "_" +
				(year + month + day + hour + minute + second) + "_" +
				getWidth() + "x" +
				getHeight() +
				".jpg";
	}


	/**
	 * Returns the decoded bitmap, or null when no file exists or when opening or closing it
	 * throws. decodeStream can also give null for data it cannot decode.
	 */
	private Bitmap getCachedImage( Calendar calendar ){
		if(existsCacheFile( calendar )) {
			String filename = createCacheFilename( calendar );

			try {
				FileInputStream is = mContext.openFileInput( filename );	
				Bitmap bitmap = BitmapFactory.decodeStream( is );
				is.close();

				return bitmap;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {}
		}
		return null;
	}


	//-----------------------------------------------------------------------------------------------

};
