/*
 * Holds the cells of a forecast row: time, weather symbol, road temperature and road condition,
 * precipitation chance and amount, snow, and wind with a direction arrow. There is no constructor,
 * so connectViews must run once on the inflated row before any field is used; until then every
 * field is null.
 */
package com.evveza.roadmaster;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evveza.roadmaster.views.WindArrowView;

class ForecastViewHolder
{
TextView  timeTextView;
ImageView symbolImageView;
TextView  roadTempTextView;
View      roadTempBox;
TextView  roadCondTextView;
View      roadCondBox;
TextView  precTextView;
TextView  precAmountTextView;
TextView  snowAmountTextView;
TextView  windTextView;
WindArrowView windDirImageView;

public void connectViews(View convertView) {

  //connect views
  timeTextView       = (TextView) convertView.findViewById(R.id.forecast_cell_time);
  symbolImageView    = (ImageView) convertView.findViewById(R.id.forecast_cell_symbolimage);

  roadTempTextView   = (TextView) convertView.findViewById(R.id.forecast_cell_temperature);
  // Temperature and condition each have a text view and a separate box view, kept as plain Views.
  roadTempBox        = convertView.findViewById(R.id.forecast_cell_temperature_box);
  roadCondTextView   = (TextView) convertView.findViewById(R.id.forecast_cell_condition);
  roadCondBox        = convertView.findViewById(R.id.forecast_cell_condition_box);

  precTextView       = (TextView) convertView.findViewById(R.id.forecast_cell_precipitation_probability);
  precAmountTextView = (TextView) convertView.findViewById(R.id.forecast_cell_precipitation);
  snowAmountTextView = (TextView) convertView.findViewById(R.id.forecast_cell_snow);

  windTextView       = (TextView) convertView.findViewById(R.id.forecast_cell_wind);
  // The cast requires the layout's wind image to be a WindArrowView; any other view type throws
  // ClassCastException.
  windDirImageView   = (WindArrowView) convertView.findViewById(R.id.forecast_cell_wind_image);
}
}
