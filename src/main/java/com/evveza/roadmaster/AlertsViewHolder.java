/*
 * Wraps the alerts card of the dashboard: it finds the radar tile view, its timestamp label and
 * the road, snow and gusts boxes inside a given row view, and exposes the boxes so other code can
 * fill them. The radar tile reports back through the MGIMapTileEventListener callbacks, which set
 * the timestamp label and open the full weather map when tapped. Call setContext before LoadMap,
 * because the loading and tap callbacks read resources and start activities through the stored
 * context.
 */
package com.evveza.roadmaster;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.views.MGIMapTileEventListener;
import com.evveza.roadmaster.views.MGMapTileView;

import java.util.Calendar;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CitiesOverlay;

class AlertsViewHolder implements MGIMapTileEventListener {
    private double mCenterLatitude = 0.0d;
    private double mCenterLongitude = 0.0d;
    private boolean loading = false;
    private Button radarButton;
    private final TextView radarDtg;
    private final MGMapTileView radarImage;
    public final View roadBox1View;
    public final View roadBox2View;
    public final View roadBox3View;
    public final View roadBox4View;
    public final View roadBoxView;
    public final TextView roadBoxTextView;
    public final TextView roadBoxTitleTextView;
    public final View snowBox1View;
    public final View snowBox2View;
    public final View snowBox3View;
    public final View snowBox4View;
    public final View snowBoxView;
    public final TextView snowBoxTextView;
    public final TextView snowBoxTitleTextView;
    public final View gustsBox1View;
    public final View gustsBox2View;
    public final View gustsBox3View;
    public final View gustsBox4View;
    public final View gustsBoxView;
    public final TextView gustsBoxTextView;
    public final TextView gustsBoxTitleTextView;
    private CitiesOverlay mCityOverlay;
    private Context mContext;
    private MapView mOsmv;

    /**
     * All views are looked up once from the passed row view; a missing id gives null, and the
     * callbacks only guard radarDtg against that.
     */
    public AlertsViewHolder(View view) {
        this.radarImage = (MGMapTileView) view.findViewById(R.id.dashboard_alerts_radar_image);
        this.radarDtg = (TextView) view.findViewById(R.id.dashboard_alerts_radar_dtg);

        this.roadBoxView = view.findViewById(R.id.dashboard_alerts_road_box);
        this.roadBox1View = view.findViewById(R.id.dashboard_alerts_road_box1);
        this.roadBox2View = view.findViewById(R.id.dashboard_alerts_road_box2);
        this.roadBox3View = view.findViewById(R.id.dashboard_alerts_road_box3);
        this.roadBox4View = view.findViewById(R.id.dashboard_alerts_road_box4);
        this.roadBoxTextView = (TextView) view.findViewById(R.id.dashboard_alerts_road);
        this.roadBoxTitleTextView = (TextView) view.findViewById(R.id.dashboard_alerts_road_title);

        this.snowBoxView = view.findViewById(R.id.dashboard_alerts_snow_box);
        this.snowBox1View = view.findViewById(R.id.dashboard_alerts_snow_box1);
        this.snowBox2View = view.findViewById(R.id.dashboard_alerts_snow_box2);
        this.snowBox3View = view.findViewById(R.id.dashboard_alerts_snow_box3);
        this.snowBox4View = view.findViewById(R.id.dashboard_alerts_snow_box4);
        this.snowBoxTextView = (TextView) view.findViewById(R.id.dashboard_alerts_snow);
        this.snowBoxTitleTextView = (TextView) view.findViewById(R.id.dashboard_alerts_snow_title);

        this.gustsBoxView = view.findViewById(R.id.dashboard_alerts_gusts_box);
        this.gustsBox1View = view.findViewById(R.id.dashboard_alerts_gusts_box1);
        this.gustsBox2View = view.findViewById(R.id.dashboard_alerts_gusts_box2);
        this.gustsBox3View = view.findViewById(R.id.dashboard_alerts_gusts_box3);
        this.gustsBox4View = view.findViewById(R.id.dashboard_alerts_gusts_box4);
        this.gustsBoxTextView = (TextView) view.findViewById(R.id.dashboard_alerts_gusts);
        this.gustsBoxTitleTextView = (TextView) view.findViewById(R.id.dashboard_alerts_gusts_title);
    }

    /**
     * Returns this so it can be chained right after the constructor; the callbacks fail if
     * mContext is still null when they run.
     */
    public AlertsViewHolder setContext(Context context) {
        this.mContext = context;
        return this;
    }

    /**
     * The listener is registered before loading starts, so the first onMapTileLoadingBegins
     * callback already reaches this holder.
     */
    public void LoadMap(double centerLatitude, double centerLongitude, String overlayId) {
        this.radarImage.setMapTileEventListener(this);
        this.radarImage.LoadMap(centerLatitude, centerLongitude, overlayId);
    }

    @Override
    public void onMapTileLoadingBegins() {
        // Shows the localized loading text followed by "..." while the tile is fetched.
        if (this.radarDtg != null) {
            this.radarDtg.setText(this.mContext.getResources().getString(R.string.loading) + "...");
        }
    }

    @Override
    public void onMapTileLoadingFinished(Calendar utcTimestamp) {
        // A null timestamp leaves the label as it was; otherwise the time is formatted as the last
        // refresh time, with the loading text as the fallback when the Calendar yields no Date.
        if (this.radarDtg != null && utcTimestamp != null) {
            if (utcTimestamp.getTime() != null) {
                this.radarDtg.setText(Formatters.FormatLastRefreshTimeOnly(utcTimestamp.getTime()));
            } else {
                this.radarDtg.setText(this.mContext.getResources().getString(R.string.loading) + "...");
            }
        }
    }

    @Override
    public void onMapTileTapped() {
        // Opens WeatherMapActivity with WEATHERMAPTYPE set to the integer value of the
        // precipitation radar type, so that screen starts on the same map as this tile.
        Intent radarIntent = new Intent(this.mContext, WeatherMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("WEATHERMAPTYPE", Constants.WeatherMapTypes.RADARPRECTYPE.getValue());
        radarIntent.putExtras(bundle);
        this.mContext.startActivity(radarIntent);
    }
}
