/*
 * Caches the four views of a station list header; the fields stay null until connectViews has
 * looked them up in the inflated header view.
 */
package com.evveza.roadmaster;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class StationsHeaderViewHolder {
    public void connectViews(View convertView) {
        header = (ViewGroup)convertView.findViewById(R.id.dashboard_header_stations_header);
        units = (ViewGroup)convertView.findViewById(R.id.dashboard_header_stations_units);
        headerCurrent = (TextView)convertView.findViewById(R.id.dashboard_station_header_current);
        headerMinimum = (TextView)convertView.findViewById(R.id.dashboard_station_header_minimum);
    }

    ViewGroup header;
    ViewGroup units;
    TextView headerCurrent;
    TextView headerMinimum;
}
