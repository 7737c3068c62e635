/*
 * Shows the signed-in user's stations as temperature markers on a Google map and keeps that data
 * fresh. onResume starts a download through the shared DataManager and a one-second timer; the
 * timer updates the header's age text and starts further downloads when the data grows old or
 * after a failure. DataManager reports back through onMapFeedDataUpdated, which redraws every
 * marker and fits the camera to the stations, or through onMapFeedDataUpdateFailed. Each marker's
 * title holds the station's list index, which the click handler turns back into a station to open
 * its forecasts. The showing progress dialog also tells the timer that a download is still
 * running.
 */
package com.evveza.roadmaster;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.Helpers;
import com.evveza.roadmaster.model.IMapFeedEventListener;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.User;
import com.evveza.roadmaster.views.ActionBarHeaderView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that shows the map to the user. All stations with their markers are
 * drawn to this activity.
 */
public class MapActivity extends AppCompatActivity implements IMapFeedEventListener {

    private GoogleMap mMap;
    private ActionBar mBar;
    private ActionBarHeaderView mHeaderView;
    private Timer mTimer;
    /**
     * Bounding box of all station positions. onMapFeedDataUpdated rebuilds it, and the deferred
     * camera listener reads it later, so both use the same values.
     */
    private double mMinLat = Double.MAX_VALUE;
    private double mMinLon = Double.MAX_VALUE;
    private double mMaxLat = Double.MIN_VALUE;
    private double mMaxLon = Double.MIN_VALUE;
    private SupportMapFragment mFragment;
    private ProgressDialog mDialog = null;
    /**
     * Set when the last download failed. While it is set, the timer counts ticks in
     * mAutoRefreshFailedCounter instead of checking data age; a successful update clears it.
     */
    private boolean mAutoRefreshFailed = false;
    private int mAutoRefreshFailedCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a signed-in user there is nothing to show, and the code below reads the user's
        // fields, so the screen closes at once.
        if (DataManager.GetGlobalDataManager().user == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_map);

        mBar = this.getSupportActionBar();

        mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        mBar.setDisplayHomeAsUpEnabled(true);
        mBar.setHomeButtonEnabled(true);

        mBar.setDisplayShowTitleEnabled(true);

        mBar.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.actionbar_top_background));

        mBar.setDisplayShowCustomEnabled(true);

        mHeaderView = new ActionBarHeaderView(getApplicationContext());

        mBar.setCustomView(mHeaderView);

        User user = DataManager.GetGlobalDataManager().user;

        mHeaderView.setTitle(getResources().getString(R.string.maps));
        mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(user.lastMapUpdate), false);

        mFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        // getMap can return null, for example when the map service is unavailable. In that case no
        // click listener is set and onMapFeedDataUpdated skips all drawing.
        mMap = mFragment.getMap();

        if (mMap != null) {
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // onMapFeedDataUpdated sets each marker's title to the station's index in the
                    // user's list, so parsing it recovers the station. The index matches only
                    // while the list is the one the markers were drawn from.
                    int stationIndex = Integer.parseInt(marker.getTitle());
                    User currentUser = DataManager.GetGlobalDataManager().user;
                    Station selectedStation = currentUser.stations.get(stationIndex);

                    Intent intent = new Intent(MapActivity.this,
                            ForecastsActivity.class);

                    Bundle b = new Bundle();

                    // ForecastsActivity receives the chosen station through the STATION_ID extra.
                    b.putString("STATION_ID", selectedStation.stationId);

                    intent.putExtras(b); //Put your id to your next Intent

                    MapActivity.this.startActivity(intent);

                    // Returning true consumes the click, so the map skips its default marker
                    // handling of moving the camera and opening an info window.
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // A cancelled Timer cannot schedule new tasks, so it is dropped here and onResume creates
        // a fresh one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A download still running must not call back into this closed screen or its dialog.
        this.hideProgressDialog();
        // The listener is cleared only when it still points here, so a screen that registered
        // after this one keeps its callbacks.
        if (DataManager.GetGlobalDataManager().getMapFeedEventListener() == this) {
            DataManager.GetGlobalDataManager().setMapFeedEventListener(null);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // With no stations there is nothing to fetch or draw, so neither the download nor the
        // timer starts.
        if (DataManager.GetGlobalDataManager().user.stations.isEmpty()) {
            return;
        }

        // The first download passes forceBgProcess as false; the timer's later downloads pass
        // true.
        this.RefreshData(false);

        if (mTimer == null) {
            mTimer = new Timer();
        }

        // Runs at once and then every second on the timer's own thread, which is why every view
        // change below is posted to the UI thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (DataManager.GetGlobalDataManager().user == null) {
                    return;
                }
                Date currentDate = new Date();
                final Date lastMapUpdate = DataManager.GetGlobalDataManager().user.lastMapUpdate;

                // Age in milliseconds. The checks below divide by 1000, so the thresholds are in
                // whole seconds: for example, 61500 ms counts as 61 s.
                final long dataAge = currentDate.getTime()
                        - lastMapUpdate
                        .getTime();

                MapActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The second argument of setSubtitle becomes true once the data is at
                        // least the timeout age old. This is the same flag used for a failed load.
                        if ((dataAge / 1000) >= Constants.DATA_TIMEOUT_THRESHOLD)
                            mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(lastMapUpdate),true);
                        else
                            mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(lastMapUpdate),false);

                    }
                });

                // refresh every 9 minutes
                // if last map feed request failed, refresh every 2 minutes
                boolean doAutomaticRefresh = false;
                // After a failure, the counter counts one-second ticks since
                // onMapFeedDataUpdateFailed reset it to 0. The retry therefore waits
                // DATA_AUTO_REFRESH_ON_FAILED ticks whatever the data age; otherwise data age
                // alone decides.
                if (mAutoRefreshFailed) {
                    mAutoRefreshFailedCounter++;
                    if (mAutoRefreshFailedCounter >= Constants.DATA_AUTO_REFRESH_ON_FAILED) {
                        doAutomaticRefresh = true;
                    }
                } else {
                    if ((dataAge / 1000) >= Constants.DATA_AUTO_REFRESH) {
                        doAutomaticRefresh = true;
                    }
                }

                if (doAutomaticRefresh) {
                    // The refresh is posted to the UI thread because it shows a dialog and
                    // registers the feed listener.
                    MapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A showing dialog means a download is still running, so no second
                            // one is started.
                            if (!mDialog.isShowing())
                                MapActivity.this.RefreshData(true);
                        }
                    });
                }

            }
        }, 0, 1000);

    }

    /**
     * Shows the blocking dialog, registers this activity as the feed listener and then starts the
     * download. The listener is set first so the result reaches this screen. The dialog stays up
     * until one of the two feed callbacks hides it.
     */
    private void RefreshData(boolean forceBgProcess) {

        showProgressDialog();

        DataManager.GetGlobalDataManager().setMapFeedEventListener(this);
        DataManager.GetGlobalDataManager().downloadMapFeedAsync(forceBgProcess);

    }

    /**
     * Creates the dialog once and reuses it. The user cannot cancel it, so it keeps showing for
     * the whole download; the timer checks this before starting another.
     */
    private void showProgressDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(getResources().getText((R.string.dialog_pleasewaitloading)));
            mDialog.setCancelable(false);
        }
        mDialog.show();
    }

    /**
     * Does nothing when no dialog has been created yet, as when onDestroy runs after an early
     * finish.
     */
    private void hideProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen. Every item, handled or not, is reported as consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Draws a bordered, coloured box with the text into a bitmap and adds it as a marker at the
     * location; the title carries the station index for the click handler. The text is centred
     * horizontally by half the leftover width. Its baseline sits half the leftover height below
     * the top, plus the text height: for a 34-pixel box and 17-pixel text, that is 8 + 17 = 25.
     */
    private void addCustomMarker(String title, String text, int backgroundColor,
                                 double latitude, double longitude) {

        // An empty label would leave a blank box, so a dash is shown instead.
        if (text.length() == 0)
            text = " - ";

        Paint p = new Paint();
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(24f);

        Rect bounds = new Rect();
        // The size comes from the first five characters of a fixed sample rather than from the
        // label, so every marker box has the same size.
        p.getTextBounds("-##.##", 0, 5, bounds);
        int textWidth = bounds.width();
        int textHeight = bounds.height();

        // The box is 1.2 times the sample width and twice its height: a 60 by 17 sample gives a 72
        // by 34 bitmap.
        int width = (int) (textWidth * 1.2f);
        int height = (int) (textHeight * 2.0f);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // draw background
        p.setColor(backgroundColor);
        canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), p);

        // draw border
        p.setColor(Helpers.getTextColorFromBackgroundColor(backgroundColor));
        // One-pixel lines in the contrast colour trace the four edges; the right and bottom ones
        // use the last pixel column and row so they land inside the bitmap.
        canvas.drawLine(0, 0, bmp.getWidth(), 0, p);
        canvas.drawLine(bmp.getWidth() - 1, 0, bmp.getWidth(), bmp.getHeight(),
                p);
        canvas.drawLine(bmp.getWidth(), bmp.getHeight() - 1,
                0, bmp.getHeight() - 1, p);
        canvas.drawLine(0, bmp.getHeight(), 0, 0, p);

        // draw temperature text
        canvas.drawText(text,
                ((bmp.getWidth() - (int) p.measureText(text)) >> 1), ((bmp.getHeight() - textHeight) >> 1)
                        + textHeight, p);

        // An anchor of 0.5, 0.5 puts the box's centre, not its bottom edge, on the station's
        // position.
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(title)
                .anchor(0.5f, 0.5f));
    }

    /**
     * Redraws the map from the user's current stations after a successful download and ends retry
     * mode. All markers are removed first, so a station dropped from the list also loses its
     * marker.
     */
    @Override
    public void onMapFeedDataUpdated() {

        mAutoRefreshFailed = false;

        User user = DataManager.GetGlobalDataManager().user;

        if (mMap != null) {

            mMap.clear();

            if (!user.stations.isEmpty()) {

                // The box starts at inverted extremes so that the first station sets all four
                // bounds.
                mMinLat = Double.MAX_VALUE;
                mMinLon = Double.MAX_VALUE;
                mMaxLat = -Double.MAX_VALUE;
                mMaxLon = -Double.MAX_VALUE;

                for (int stationIndex = 0; stationIndex < user.stations.size(); stationIndex++) {

                    Station station = user.stations.get(stationIndex);

                    if (station.locationLatitude > mMaxLat)
                        mMaxLat = station.locationLatitude;

                    if (station.locationLongitude > mMaxLon)
                        mMaxLon = station.locationLongitude;

                    if (station.locationLatitude < mMinLat)
                        mMinLat = station.locationLatitude;

                    if (station.locationLongitude < mMinLon)
                        mMinLon = station.locationLongitude;

                    // Offline stations get a white box with a dash instead of a coloured
                    // temperature.
                    if (station.isOffline) {
                        addCustomMarker("" + stationIndex, " - ", Color.WHITE,
                                station.locationLatitude, station.locationLongitude);
                    } else {
                        addCustomMarker(
                                "" + stationIndex,
                                Formatters.FormatTemperature(
                                        getApplicationContext(),
                                        station.roadTemperatureValue),
                                station.roadTemperatureColor,
                                station.locationLatitude,
                                station.locationLongitude);
                    }
                }

                // Padding is a tenth of the map view's width, for example 108 pixels on a
                // 1080-pixel view. newLatLngBounds with padding throws IllegalStateException
                // before the map has been laid out. The catch then waits for the first camera
                // change, repeats the move with the stored box and removes its own listener so it
                // runs only once.
                try {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(mMinLat, mMinLon), new LatLng(mMaxLat, mMaxLon)), (int) (mFragment.getView().getWidth() * 0.1f)));
                } catch (IllegalStateException e) {
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(mMinLat, mMinLon), new LatLng(mMaxLat, mMaxLon)), (int) (mFragment.getView().getWidth() * 0.1f)));
                            mMap.setOnCameraChangeListener(null);
                        }
                    });
                }

            }

        }

        // The subtitle returns to the normal style with the new update time, and the dialog opened
        // by RefreshData is closed.
        mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(user.lastMapUpdate), false);

        this.hideProgressDialog();

    }

    /**
     * Switches the timer into retry mode with the counter at 0, marks the header with the failure
     * text and closes the dialog. For status codes where DataManager says the user must be signed
     * out, this signs the user out and closes the screen; any other code is shown as an alert.
     */
    @Override
    public void onMapFeedDataUpdateFailed(int errorCode) {

        mAutoRefreshFailedCounter = 0;
        mAutoRefreshFailed = true;

        mHeaderView.setSubtitle(getResources().getString(R.string.loading_failed), true);

        this.hideProgressDialog();

        if (DataManager.ShouldLogoutForStatuscode(errorCode)) {

            DataManager.GetGlobalDataManager().LogoutCurrentUser(errorCode);

            MapActivity.this.finish();

        } else {
            DataManager.ShowAlertDialog(MapActivity.this, errorCode);
        }

    }

}
