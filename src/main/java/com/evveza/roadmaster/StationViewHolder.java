package com.evveza.roadmaster;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewHolder that represents a row in a list of stations.
 */
class StationViewHolder {
    /**
     * Views of one station row, looked up once when the holder is built so that binding a reused
     * row needs no further findViewById calls.
     */
    final TextView stationNameTV;
    final TextView stationIdTV;
    final LinearLayout temperatureBox;
    final TextView temperature;
    final ImageView trendIcon;
    final TextView min;
    final TextView cond;
    final TextView timeTextView;

    /**
     * Creates the ViewHolder from the given Android view.
     *
     * @param convertView The Android view to get views from.
     */
    public StationViewHolder(View convertView) {
        stationNameTV = (TextView) convertView.findViewById(R.id.station_cell_name);
        stationIdTV = (TextView) convertView.findViewById(R.id.station_cell_id);

        temperatureBox = (LinearLayout) convertView.findViewById(R.id.station_cell_temperature_box);
        temperature = (TextView) convertView.findViewById(R.id.station_cell_temperature);
        trendIcon = (ImageView) convertView.findViewById(R.id.station_cell_trendicon);
        min = (TextView) convertView.findViewById(R.id.station_cell_temperature_minimum);
        cond = (TextView) convertView.findViewById(R.id.station_cell_condition);
        timeTextView = (TextView) convertView.findViewById(R.id.station_cell_time);
    }

}
