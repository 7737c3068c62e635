package com.evveza.roadmaster;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.Helpers;

import java.util.Calendar;
import java.util.List;

/**
 * Shows two kinds of row: a String becomes a date header, and a Forecast becomes a forecast cell.
 */
public class ForecastsListViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<Object> mRows;
	private double mLatitude, mLongitude;

	public ForecastsListViewAdapter(Context context, List<Object> rows, double lat, double lon) {
		mContext = context;
		mRows = rows;
		mLatitude = lat;
		mLongitude = lon;
	}

	@Override
	public int getViewTypeCount() {
		// Must match getItemViewType, where 0 is a header and 1 is a forecast. ListView then
		// recycles a convertView only into the same type, so the tag cast below finds the matching
		// holder.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object o = mRows.get(position);
		return (o instanceof  String) ? 0 : 1;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o = mRows.get(position);

		if (o instanceof String) {
			HeaderViewHolder holder;
			if (convertView == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				convertView = inflater.inflate(R.layout.forecasts_date_header, parent, false);
				holder = new HeaderViewHolder();

				// Now we can fill the layout with the right values
				holder.title = (TextView) convertView.findViewById(R.id.forecasts_date_header_title);

				convertView.setTag(holder);
			} else {
				// The ViewHolder also helps for performance, here we don't
				// need to call "findViewById" again.
				holder = (HeaderViewHolder) convertView.getTag();
			}

			holder.title.setText((String)o);
		} else if (o instanceof Forecast) {
			ForecastViewHolder holder;
			if (convertView == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				convertView = inflater.inflate(R.layout.forecast_cell, parent, false);
				holder = new ForecastViewHolder();

				// Now we can fill the layout with the right values
				holder.connectViews(convertView);

				convertView.setTag(holder);
			} else {
				// The ViewHolder also helps for performance, here we don't
				// need to call "findViewById" again.
				holder = (ForecastViewHolder) convertView.getTag();
			}

			try
			{
				Forecast forecast = (Forecast)o;

				Calendar cal = Calendar.getInstance();
				cal.setTime(forecast.dtg);

				if (forecast.isDay) {
					convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_day_background_color));
				}
				else {
					convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_night_background_color));
				}

				//time
				holder.timeTextView.setText(DateFormat.format("kk", forecast.dtg));

				//symbol
				if (forecast.symbol!=null) {
					// The drawable is looked up by name, for example symbol "3" resolves to
					// "symbol_3". An unknown name gives 0, and the image is then cleared.
					int resID = mContext.getResources().getIdentifier("symbol_" + forecast.symbol, "drawable", mContext.getPackageName());
					if (resID!=0)
						holder.symbolImageView.setImageDrawable(mContext.getResources().getDrawable(resID));
					else
						holder.symbolImageView.setImageResource(0);
				} else {
					// Clears the image so a recycled cell does not keep the previous row's symbol.
					holder.symbolImageView.setImageResource(0);
				}

				//road temp
				String temp = Formatters.FormatTemperature(mContext, forecast.roadTemperatureValue);
				holder.roadTempTextView.setText(temp);
				// The text colour is derived from the box's background colour, keeping the value
				// readable on any band colour.
				holder.roadTempTextView.setTextColor(Helpers.getTextColorFromBackgroundColor(forecast.roadTemperatureColor));
				holder.roadTempBox.setBackgroundColor(forecast.roadTemperatureColor);

				//road condition
				holder.roadCondTextView.setText(Formatters.FormatRoadCondition(mContext, forecast.roadConditionValue));
				holder.roadCondTextView.setTextColor(Helpers.getTextColorFromBackgroundColor(forecast.roadConditionColor));
				holder.roadCondBox.setBackgroundColor(forecast.roadConditionColor);

				//probability
				holder.precTextView.setText(Formatters.FormatProbability(forecast.precipitationProbability));

				//precipitation amount
				holder.precAmountTextView.setText(Formatters.FormatPrecipitationAmount(mContext, forecast.precipitationAmount));

				//snow amount
				holder.snowAmountTextView.setText(Formatters.FormatSnowAmount(mContext, forecast.snowAmount));

				//wind
				holder.windTextView.setText(Formatters.FormatWindSpeed(mContext, forecast.windSpeed));
				holder.windDirImageView.setDirection(forecast.windDirection);
			}
			catch(Exception e)
			{

			}
		}

		return convertView;
	}
}
