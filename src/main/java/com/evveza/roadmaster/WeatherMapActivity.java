/*
 * Shows an animated radar or satellite weather map built on the osmdroid MapLayout. onCreate picks
 * the map type from the intent, sets up the header with an overlay toggle and creates the layout,
 * which calls initReady once set up; both initReady and onResume run PrepareAndLoadMap. That
 * method centres the view on the user's location and starts BackgroundLoader. The loader fetches
 * the map engine configuration off the UI thread and hands it to createAndAddMap, which installs
 * the matching overlay. While frames play, newFrame moves the scrollbar and shows each frame's
 * time, and onPause removes the overlay again.
 */
package com.evveza.roadmaster;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evveza.roadmaster.model.ConfigManager;
import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.User;
import com.evveza.roadmaster.views.ActionBarHeaderView;

import java.util.Calendar;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.IMapViewObserver;
import org.osmdroid.views.MapLayout;

/**
 * Observes both the layout, which reports initReady, and the map view, which reports frames
 * through newFrame. onGoto, onPlayPause, newOverlay and showMenu have empty bodies.
 */
public class WeatherMapActivity extends AppCompatActivity implements
        MapLayout.IMapLayoutObserver, IMapViewObserver {

    private ActionBar mBar;
    private ActionBarHeaderView mHeaderView;
    /**
     * Radar is shown unless the intent's WEATHERMAPTYPE extra selects another type.
     */
    private Constants.WeatherMapTypes mType = Constants.WeatherMapTypes.RADARPRECTYPE;
    private ImageButton mLayerToggleButton;
    private MapLayout mMapLayout;
    /**
     * Captured in onCreate after the null check; the later methods read the user through this
     * field.
     */
    private User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (DataManager.GetGlobalDataManager().user == null) {
            finish();
            return;
        }

        mUser = DataManager.GetGlobalDataManager().user;

        mBar = this.getSupportActionBar();

        mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        mBar.setDisplayHomeAsUpEnabled(true);
        mBar.setHomeButtonEnabled(true);

        mBar.setDisplayShowTitleEnabled(false);

        mBar.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.actionbar_top_background));

        mBar.setDisplayShowCustomEnabled(true);

        mLayerToggleButton = new ImageButton(getApplicationContext());

        mLayerToggleButton.setScaleType(ImageView.ScaleType.CENTER);
        mLayerToggleButton.setAdjustViewBounds(true);

        // Flips the city overlay's visibility, redraws the map and sets the button icon from the
        // new state. Nothing happens before the layout and its overlay exist.
        mLayerToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mMapLayout != null) {

                    if (mMapLayout.getCityOverlay() != null) {
                        mMapLayout.getCityOverlay().setEnabled(
                                !mMapLayout.getCityOverlay().isEnabled());
                        mMapLayout.getMapView().invalidate();

                        mLayerToggleButton.setBackgroundResource(mMapLayout
                                .getCityOverlay() != null
                                && mMapLayout.getCityOverlay()
                                .isEnabled() ? R.drawable.ic_overlay_on
                                : R.drawable.ic_overlay_off);
                    }

                }

            }
        });

        mHeaderView = new ActionBarHeaderView(getApplicationContext());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        mHeaderView.addCustomView(mLayerToggleButton.getRootView(), lp);

        mBar.setCustomView(mHeaderView);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("WEATHERMAPTYPE")) {
                // The extra is an ordinal of WeatherMapTypes; an index outside values() throws.
                mType = Constants.WeatherMapTypes.values()[extras.getInt("WEATHERMAPTYPE")];
            }
        }

        // Until the configuration arrives, the subtitle shows a loading message; createAndAddMap
        // then replaces it with the update time.
        if (mType == Constants.WeatherMapTypes.SATELLITE) {
            updateTitle(
                    getResources().getString(R.string.satellite),
                    getResources().getString(R.string.loading_please_wait));
        }

        if (mType == Constants.WeatherMapTypes.RADARPRECTYPE) {
            updateTitle(
                    getResources().getString(R.string.radar),
                    getResources().getString(R.string.loading_please_wait));
        }

        // The activity is passed as the observer so the layout can call initReady when it is
        // ready.
        mMapLayout = new MapLayout(this,
                new DefaultResourceProxyImpl(getApplicationContext()), this);

        setContentView(mMapLayout);

        // The icon starts as on; each tap recomputes it from the overlay's actual state.
        mLayerToggleButton.setBackgroundResource(R.drawable.ic_overlay_on);
    }

    /**
     * Does nothing until the map view exists. It hides the layout's menu, registers for frame
     * callbacks, zooms to the highest level centred on the user's centre location and marks that
     * spot on the city overlay. It then starts a configuration download; each call starts another
     * one.
     */
    private void PrepareAndLoadMap() {

        if (mMapLayout.getMapView() != null) {

            mMapLayout.getMenu().setVisibility(View.INVISIBLE);
            mMapLayout.getMapView().setMapObserver(this);
            mMapLayout.getMapView().enableToasts(false);

            mMapLayout.getMapView().getController().setZoom(mMapLayout.getMapView().getMaxZoomLevel());
            mMapLayout.getMapView().getController().setCenter(new GeoPoint(mUser.centerLocationLatitude, mUser.centerLocationLongitude));

            mMapLayout.getCityOverlay().setLocation("", 0,
                    mUser.centerLocationLatitude,
                    mUser.centerLocationLongitude);

            new BackgroundLoader().execute();

        }

    }

    @Override
    public void onPause() {

        super.onPause();

        // Pauses the map view and removes its overlay to release memory; onResume reloads the
        // overlay through PrepareAndLoadMap.
        if (mMapLayout != null && mMapLayout.getMapView() != null) {
            mMapLayout.getMapView().onPause();
            freeMemory();
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        if (mMapLayout != null && mMapLayout.getMapView() != null) {
            PrepareAndLoadMap();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen; other items get the default handling.
        boolean result = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    void updateTitle(String txt, String secondary) {

        // Does nothing while the header view is still null.
        if (mHeaderView != null) {
            mHeaderView.setTitle(txt);
            mHeaderView.setSubtitle(secondary, false);
        }

    }

    /**
     * The layout calls this when its setup has finished. A null map view means setup failed, so
     * only the download failure message is shown.
     */
    @Override
    public void initReady() {

        if (mMapLayout.getMapView() != null) {
            PrepareAndLoadMap();
        } else {
            Toast.makeText(this, getString(R.string.download_failed),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Logs a map group's name, its parameters and then all subgroups recursively. Parameters and
     * subgroups get one more dash of indent than their group: a root called with an empty indent
     * logs its children with "-" and grandchildren with "--".
     */
    @SuppressWarnings("unused")
    private void LogIt(String ident, MapGroup group) {
        Log.d(ident + " " + "GROUP ", group.name);

        ident += "-";

        int i;
        for (i = 0; i < group.getMapParameterCount(); ++i) {
            Log.d(ident + "PARAM #" + i, group.getMapParameter(i).getName());
        }

        for (i = 0; i < group.groupCount(); ++i) {
            LogIt(ident, group.groupAt(i));
        }
    }

    /**
     * Installs the downloaded configuration and picks the overlay group: satellite uses a fixed
     * group id, and every other type uses the radar id the user provides. A null configuration
     * leaves the map and the loading title unchanged. An id not found installs the configuration
     * but no overlay.
     */
    private void createAndAddMap(MapEngineConfig config) {

        if (config != null) {

            mMapLayout.getMapView().updateConfiguration(config);

            if (mType == Constants.WeatherMapTypes.SATELLITE) {

                updateTitle(
                        getResources().getString(R.string.satellite),
                        Formatters.FormatLastRefreshDate(mUser.lastUpdate));

                MapGroup grp = config.findId("sat_eu");

                if (grp != null) {
                    mMapLayout.getMapView().setNewOverlay(grp.getParent(), grp);
                }

            } else {

                updateTitle(
                        getResources().getString(R.string.radar),
                        Formatters.FormatLastRefreshDate(mUser.lastUpdate));

                String strID = mUser.GetRadarOverlayId();

                MapGroup grp = config.findId(strID);

                if (grp != null) {
                    mMapLayout.getMapView().setNewOverlay(grp.getParent(), grp);
                }
            }

        }
    }

    /**
     * Loads the map engine configuration on a worker thread and delivers it to createAndAddMap on
     * the UI thread.
     */
    class BackgroundLoader extends
            AsyncTask<Void, Void, MapEngineConfig> {

        @Override
        protected MapEngineConfig doInBackground(Void... nix) {

            // The server and path values from ConfigManager are joined without a separator into
            // the base URL for the request below.
            MapEngineConfig.overrideUrl(ConfigManager
                    .GetGlobalConfigManager().getValueForKey(
                            "MapEngineServer")
                    + ConfigManager.GetGlobalConfigManager().getValueForKey("MapEnginePath"));

            MapEngineConfig result = MapEngineConfig.loadConfig(
                    MapEngineConfig.getParametersUrlVersion("1.0",
                            "de.evveza.Roads"),
                    getCacheDir().getAbsolutePath(), null);

            return result;
        }

        @Override
        protected void onPostExecute(MapEngineConfig engineConfig) {
            createAndAddMap(engineConfig);
        }

    }


    @Override
    public void onGoto(String id) {

    }

    @Override
    public void onPlayPause(boolean value) {

    }

    /**
     * This only asks the layout to redraw; unlike onPause, it releases no overlay.
     */
    @Override
    public void onLowMemory() {
        mMapLayout.invalidate();
    }

    /**
     * Passing null removes the current overlay; createAndAddMap sets a new one after the next
     * load.
     */
    private void freeMemory() {
        if (mMapLayout != null && mMapLayout.getMapView() != null) {
            mMapLayout.getMapView().setNewOverlay(null);
        }
    }

    @Override
    public void newOverlay(MapGroup grp, MapParameterDescriptor map, int overlayCount) {

    }

    /**
     * Called for each animation frame. The scrollbar follows the frame index, and the subtitle
     * shows the frame's own time instead of the user's last update.
     */
    @Override
    public void newFrame(MapParameterDescriptor map, Calendar calendar, int index) {
        mMapLayout.getPlayControl().updateScrollbar(index);

        if (mType == Constants.WeatherMapTypes.SATELLITE) {
            updateTitle(
                    getResources().getString(R.string.satellite),
                    Formatters.FormatLastRefreshDate(calendar.getTime()));
        }

        if (mType == Constants.WeatherMapTypes.RADARPRECTYPE) {
            updateTitle(
                    getResources().getString(R.string.radar),
                    Formatters.FormatLastRefreshDate(calendar.getTime()));
        }
    }

    @Override
    public void showMenu(MapGroup map) {

    }

}
