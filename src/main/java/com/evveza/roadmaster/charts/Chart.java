/*
 * Adapts a list of road-weather forecasts or observations into the numeric series that an
 * MGIGraphDataSource consumer plots, with one Chart instance per measured quantity chosen by the
 * source type passed at construction. Callers build it, attach data through the chaining setters,
 * then query record count, time stamps, values, colours and axis borders. Values run through
 * Converters with the stored Context before being returned, and accumulated types sum all records
 * up to the requested index. The indexes of the largest and smallest values are computed lazily,
 * cached in two fields, and reset whenever new data is attached; both border methods read them.
 */
package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Color;

import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.Converters;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Observation;

import java.util.Calendar;
import java.util.List;

/**
 * When both lists are set, forecasts win in every per-record lookup, so the observation list is
 * only read when no forecast list is attached.
 */
public class Chart implements MGIGraphDataSource {

    private static final String TAG = "Chart";

    /**
     * Passed to every Converters call so unit conversion can read app-level settings; it is never
     * read otherwise.
     */
    private final Context mContext;

    private List<Forecast> mForecasts = null;
    private List<Observation> mObservations = null;

    /**
     * Fixed for the life of the instance and drives every switch, so the quantity a Chart plots
     * cannot change after construction.
     */
    private final Constants.ChartDataSourceTypes mSourceType;

    /**
     * Integer.MAX_VALUE marks "not yet computed"; it stays at that value if no usable value is
     * found, which makes every later call rescan.
     */
    private int mMaximumValueIndex = Integer.MAX_VALUE;

    /**
     * Integer.MIN_VALUE is the matching "not yet computed" marker for the minimum scan.
     */
    private int mMinimumValueIndex = Integer.MIN_VALUE;

    public Chart(Context context, Constants.ChartDataSourceTypes type) {
        mSourceType = type;
        mContext = context;
    }

    /**
     * Resets both cached extreme indexes before swapping the list, so the next border query
     * rescans the new data; returns this so calls can be chained after construction.
     */
    public Chart setForecasts(List<Forecast> forecasts) {
        mMaximumValueIndex = Integer.MAX_VALUE;
        mMinimumValueIndex = Integer.MIN_VALUE;
        mForecasts = forecasts;
        return this;
    }

    /**
     * Same reset-and-chain behaviour as setForecasts, for the observation list.
     */
    public Chart setObservations(List<Observation> observations) {
        mMaximumValueIndex = Integer.MAX_VALUE;
        mMinimumValueIndex = Integer.MIN_VALUE;
        mObservations = observations;
        return this;
    }

	/*
	 * MGIGraphDataSource interface implementation
	 */

    @Override
    public int getNumberOfRecords() {
        // Forecast size is preferred even if observations are also set; with neither list attached
        // the chart has zero records.
        return (mForecasts != null ? mForecasts.size() : (mObservations != null ? mObservations
                .size() : 0));
    }

    @Override
    public String getName() {
        // The enum constant name doubles as the series name, e.g. "AIR_TEMPERATURE".
        return mSourceType.name();
    }

    @Override
    public double getValueForRecord(int index) {

        // Out-of-range or negative indexes skip both branches and fall through to 0, which is also
        // what the cached-index markers resolve to.
        if ((mForecasts != null)
                && (index >= 0)
                && (index < mForecasts.size())) {

            final Forecast forecast = mForecasts.get(index);
            switch (mSourceType) {
                case SURFACE_TEMPERATURE:
                    return Converters.ConvertTemperature(mContext, forecast.roadTemperatureValue);
                case AIR_TEMPERATURE:
                    return Converters.ConvertTemperature(mContext, forecast.airTemperatureValue);
                case DEWPOINT:
                    return Converters.ConvertTemperature(mContext, forecast.dewpointTemperatureValue);
                case GUSTS:
                    return Converters.ConvertGusts(mContext, forecast.windGusts);
                case WIND:
                    return Converters.ConvertGusts(mContext, forecast.windSpeed);
                case CLOUDCOVER:
                    // Cloud cover is rounded to a whole number and not unit-converted; humidity
                    // and probability below are returned raw.
                    return Math.round(forecast.cloudcover);
                case RELATIVE_HUMIDITY:
                    return forecast.relativeHumidity;
                case PRECIPITATION_PROBABILITY:
                    return forecast.precipitationProbability;
                // Running total from record 0 through index inclusive: raw amounts 0.1, 0, 0.4
                // give 0.5 at index 2 before conversion. Each call costs O(index), so a full
                // extreme scan over n records costs O(n²).
                case RAIN_AMOUNT_ACCUMULATED:
                    double rainAmountAcc = 0;
                    for (int i = 0; i <= index; i++) {
                        Forecast tempForecast = mForecasts.get(i);
                        rainAmountAcc += tempForecast.rainAmount;
                    }
                    return Converters.ConvertPrecipitationAmount(mContext, rainAmountAcc);
                case SNOW_AMOUNT_ACCUMULATED:
                    double snowAmountAcc = 0;
                    for (int i = 0; i <= index; i++) {
                        Forecast tempForecast = mForecasts.get(i);
                        snowAmountAcc += tempForecast.snowAmount;
                    }
                    return Converters.ConvertPrecipitationAmount(mContext, snowAmountAcc);
                // This accumulated total sums only wetSnowAmount, unlike the per-record
                // PRECIPITATION_AMOUNT below, which adds hail, rain, snow and wet snow.
                case PRECIPITATION_AMOUNT_ACCUMULATED:
                    double precipitationAmountAcc = 0;
                    for (int i = 0; i <= index; i++) {
                        Forecast tempForecast = mForecasts.get(i);
                        precipitationAmountAcc += tempForecast.wetSnowAmount;
                    }
                    return Converters.ConvertPrecipitationAmount(mContext, precipitationAmountAcc);
                case PRECIPITATION_AMOUNT:
                    // The four amounts are added in raw units and converted once, so conversion
                    // applies to the total rather than to each part.
                    double precipitationAmount = forecast.hailAmount + forecast.rainAmount + forecast.snowAmount + forecast.wetSnowAmount;
                    return Converters.ConvertPrecipitationAmount(mContext, precipitationAmount);
            }
        } else if ((mObservations != null)
                && (index >= 0)
                && (index < mObservations.size())) {

            final Observation observation = mObservations.get(index);
            // Observations support a different set of types; a type handled only in the forecast
            // switch, such as CLOUDCOVER, yields 0 here.
            switch (mSourceType) {
                case SURFACE_TEMPERATURE:
                    return Converters.ConvertTemperature(mContext, observation.roadTemperatureValue);
                case AIR_TEMPERATURE:
                    return Converters.ConvertTemperature(mContext, observation.airTemperatureValue);
                case DEWPOINT:
                    return Converters.ConvertTemperature(mContext, observation.dewpointTemperatureValue);
                case GUSTS:
                    return Converters.ConvertGusts(mContext, observation.windGusts);
                case WIND:
                    return Converters.ConvertGusts(mContext, observation.windSpeed);
                case RELATIVE_HUMIDITY:
                    return observation.relativeHumidity;
                case PRECIPITATION_AMOUNT:
                    return Converters.ConvertPrecipitationAmount(mContext, observation.precipitationAmount);
                case DEEP_TEMPERATURE:
                    return Converters.ConvertTemperature(mContext, observation.deepTemperatureValue);
                case FREEZING_TEMPERATURE:
                    return Converters.ConvertTemperature(mContext, observation.freezingTemperatureValue);
                case PRECIPITATION_AVAILABILITY:
                    return observation.precipitationAvailability;
                case CONDUCTIVITY1:
                    return observation.conductivity1;
                case CONDUCTIVITY2:
                    return observation.conductivity2;
                case CONDUCTIVITY3:
                    return observation.conductivity3;
                case CONDUCTIVITY4:
                    return observation.conductivity4;
                case CONDUCTIVITY5:
                    return observation.conductivity5;
                case CONDUCTIVITY6:
                    return observation.conductivity6;
                case TW1:
                    return Converters.ConvertTemperature(mContext, observation.tw1);
                case TW2:
                    return Converters.ConvertTemperature(mContext, observation.tw2);
                case TW3:
                    return Converters.ConvertTemperature(mContext, observation.tw3);
                case TW4:
                    return Converters.ConvertTemperature(mContext, observation.tw4);
                case TW5:
                    return Converters.ConvertTemperature(mContext, observation.tw5);
                case TW6:
                    return Converters.ConvertTemperature(mContext, observation.tw6);
            }
        }

        // Reached for an unmatched type or an invalid index; plotted as zero rather than skipped.
        return 0D;
    }

    @Override
    public double getRecord(int index) {

        if ((mForecasts != null)
                && (index >= 0)
                && (index < mForecasts.size())) {
            Forecast forecast = mForecasts.get(index);
            // Calendar is only used to turn the record's dtg into epoch milliseconds, which are
            // returned as a double x-value.
            Calendar cal = Calendar.getInstance();
            cal.setTime(forecast.dtg);
            return cal.getTimeInMillis();
        } else if ((mObservations != null)
                && (index >= 0)
                && (index < mObservations.size())) {
            Observation observation = mObservations.get(index);
            Calendar cal = Calendar.getInstance();
            cal.setTime(observation.dtg);
            return cal.getTimeInMillis();
        }
        // Invalid indexes map to time 0 rather than throwing.
        return 0;
    }

    @Override
    public int getColorForRecord(int index) {

        // Colour depends only on the type, except PRECIPITATION_AMOUNT on forecasts, which picks
        // per record.
        switch (mSourceType) {
            case SURFACE_TEMPERATURE:
                return ChartConstants.COLOR_TEMPERATURE_ROAD;
            case AIR_TEMPERATURE:
                return ChartConstants.COLOR_TEMPERATURE_AIR;
            case DEWPOINT:
                return ChartConstants.COLOR_TEMPERATURE_DEWPOINT;
            case GUSTS:
                return ChartConstants.COLOR_GUSTS;
            case WIND:
                return ChartConstants.COLOR_WINDSPEED;
            case RELATIVE_HUMIDITY:
                return ChartConstants.COLOR_RELATIVE_HUMIDITY;
            case PRECIPITATION_AMOUNT:
                // Checks wet snow, then snow, then rain, then hail, so a record with both rain and
                // snow is coloured as snow; a record with no precipitation gets
                // COLOR_CONDUCTIVITY1.
                if (mForecasts != null) {
                    final Forecast forecast = mForecasts.get(index);
                    if (forecast.wetSnowAmount > 0) {
                        return ChartConstants.COLOR_RAINSNOW;
                    }
                    if (forecast.snowAmount > 0) {
                        return ChartConstants.COLOR_SNOW;
                    }
                    if (forecast.rainAmount > 0) {
                        return ChartConstants.COLOR_RAIN;
                    }
                    if (forecast.hailAmount > 0) {
                        return ChartConstants.COLOR_HAIL;
                    }
                    return ChartConstants.COLOR_CONDUCTIVITY1;
                }
                // Observation precipitation carries a single total, so it always uses the rain
                // colour.
                return ChartConstants.COLOR_RAIN;
            case RAIN_AMOUNT_ACCUMULATED:
                return ChartConstants.COLOR_RAIN;
            case SNOW_AMOUNT_ACCUMULATED:
                return ChartConstants.COLOR_SNOW;
            case PRECIPITATION_AMOUNT_ACCUMULATED:
                return ChartConstants.COLOR_RAINSNOW;
            case DEEP_TEMPERATURE:
                return ChartConstants.COLOR_TEMPERATURE_DEEP;
            case FREEZING_TEMPERATURE:
                return ChartConstants.COLOR_TEMPERATURE_FREEZING;
            case PRECIPITATION_AVAILABILITY:
                return ChartConstants.COLOR_PRECIPITATION_AVAILABILITY;

            case CONDUCTIVITY1:
                return ChartConstants.COLOR_CONDUCTIVITY1;
            case CONDUCTIVITY2:
                return ChartConstants.COLOR_CONDUCTIVITY2;
            case CONDUCTIVITY3:
                return ChartConstants.COLOR_CONDUCTIVITY3;
            case CONDUCTIVITY4:
                return ChartConstants.COLOR_CONDUCTIVITY4;
            case CONDUCTIVITY5:
                return ChartConstants.COLOR_CONDUCTIVITY5;
            case CONDUCTIVITY6:
                return ChartConstants.COLOR_CONDUCTIVITY6;

            case TW1:
                return ChartConstants.COLOR_TW1;
            case TW2:
                return ChartConstants.COLOR_TW2;
            case TW3:
                return ChartConstants.COLOR_TW3;
            case TW4:
                return ChartConstants.COLOR_TW4;
            case TW5:
                return ChartConstants.COLOR_TW5;
            case TW6:
                return ChartConstants.COLOR_TW6;
        }

        // Types with no case here, such as CLOUDCOVER and PRECIPITATION_PROBABILITY, fall back to
        // dark grey.
        return Color.DKGRAY;
    }

    @Override
    public int getMaximumValueRecordIndex() {
        // Recomputes only while the marker is set; setters restore the marker, so the scan runs at
        // most once per attached list when a usable value exists.
        if (mMaximumValueIndex == Integer.MAX_VALUE) {
            double max = -Double.MAX_VALUE;
            double v;
            if (mForecasts != null) {
                for (int i = 0; i < mForecasts.size(); i++) {
                    v = getValueForRecord(i);

                    // NaN and values equal to Integer.MIN_VALUE are skipped when searching for the
                    // maximum; the strict greater-than keeps the first index on ties.
                    if (!(Double.isNaN(v) || v == Integer.MIN_VALUE) && v > max) {
                        max = v;
                        mMaximumValueIndex = i;
                    }
                }
            }
            if (mObservations != null) {
                // The running maximum restarts for the observation list, so when both lists are
                // set an index found here replaces the one from the forecast scan.
                max = -Double.MAX_VALUE;
                for (int i = 0; i < mObservations.size(); i++) {
                    v = getValueForRecord(i);

                    if (!(Double.isNaN(v) || v == Integer.MIN_VALUE) && v > max) {
                        max = v;
                        mMaximumValueIndex = i;
                    }
                }
            }
        }
        return mMaximumValueIndex;
    }

    @Override
    public int getMinimumValueRecordIndex() {
        // Mirrors the maximum scan with reversed comparison and Double.MAX_VALUE as the starting
        // bound.
        if (mMinimumValueIndex == Integer.MIN_VALUE) {
            double min = Double.MAX_VALUE;
            double v;
            if (mForecasts != null) {
                for (int i = 0; i < mForecasts.size(); i++) {
                    v = getValueForRecord(i);

                    // Strict less-than keeps the earliest index when several records share the
                    // minimum.
                    if (!(Double.isNaN(v) || v == Integer.MIN_VALUE) && v < min) {
                        min = v;
                        mMinimumValueIndex = i;
                    }
                }
            }
            if (mObservations != null) {
                min = Double.MAX_VALUE;
                for (int i = 0; i < mObservations.size(); i++) {
                    v = getValueForRecord(i);

                    if (!(Double.isNaN(v) || v == Integer.MIN_VALUE) && v < min) {
                        min = v;
                        mMinimumValueIndex = i;
                    }
                }
            }
        }
        return mMinimumValueIndex;
    }

    @Override
    public double getMinimumBorder() {
        // Quantities that cannot be negative, such as amounts, speeds, percentages and
        // conductivities, pin the lower border at zero.
        if ((mSourceType == Constants.ChartDataSourceTypes.CLOUDCOVER)
                || (mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_PROBABILITY)
                || (mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_AMOUNT_ACCUMULATED)
                || (mSourceType == Constants.ChartDataSourceTypes.RAIN_AMOUNT_ACCUMULATED)
                || (mSourceType == Constants.ChartDataSourceTypes.SNOW_AMOUNT_ACCUMULATED)
                || (mSourceType == Constants.ChartDataSourceTypes.RELATIVE_HUMIDITY)
                || (mSourceType == Constants.ChartDataSourceTypes.WIND)
                || (mSourceType == Constants.ChartDataSourceTypes.GUSTS)
                || (mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_AMOUNT)
                || (mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_AVAILABILITY)
                || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY1)
                || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY2)
                || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY3)
                || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY4)
                || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY5)
                || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY6)
                ) {
            return 0;
        } else {
            // Pads below the smallest value by a quarter of the value range: min -3.2 and max 4.8
            // give a pad of 2.0 and a border of -5.2.
            double minY = getValueForRecord(getMinimumValueRecordIndex());
            double maxY = getValueForRecord(getMaximumValueRecordIndex());
            double differ = Math.abs(maxY - minY) * 0.25;
            double val = minY - differ;

            // Temperature-like types round the border down to a whole degree, so -5.2 becomes -6.
            if ((mSourceType == Constants.ChartDataSourceTypes.AIR_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.DEWPOINT)
                    || (mSourceType == Constants.ChartDataSourceTypes.SURFACE_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.DEEP_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.FREEZING_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW1)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW2)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW3)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW4)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW5)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW6)
                    ) {
                val = Math.floor(val);
            }

            return val;
        }
    }

    @Override
    public double getMaximumBorder() {
        // Cloud cover has a fixed top of 9, and the percentage-style types below a fixed top of
        // 110, independent of the data.
        if (mSourceType == Constants.ChartDataSourceTypes.CLOUDCOVER) {
            return 9d;
        } else if ((mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_PROBABILITY)
                || (mSourceType == Constants.ChartDataSourceTypes.RELATIVE_HUMIDITY)
                || (mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_AVAILABILITY)
                ) {
            return 110d;
        } else {
            double minY = getValueForRecord(getMinimumValueRecordIndex());
            double maxY = getValueForRecord(getMaximumValueRecordIndex());

            // Pads above the largest value by a quarter of the range: min -3.2 and max 4.8 give
            // 4.8 + 2.0 = 6.8. With a single distinct value the pad is zero and the border equals
            // that value.
            double differ = Math.abs(maxY - minY) * 0.25;
            double val = maxY + differ;

            if ((mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_AMOUNT_ACCUMULATED)
                    || (mSourceType == Constants.ChartDataSourceTypes.RAIN_AMOUNT_ACCUMULATED)
                    || (mSourceType == Constants.ChartDataSourceTypes.SNOW_AMOUNT_ACCUMULATED)
                    || (mSourceType == Constants.ChartDataSourceTypes.PRECIPITATION_AMOUNT)
                    ) {
                // Amount charts keep a minimum top of 0.5 so near-dry series still get visible
                // height: max 0.2 and min 0 give 0.25, raised to 0.5.
                if (val < 0.5d) {
                    val = 0.5d;
                }
            } else if ((mSourceType == Constants.ChartDataSourceTypes.AIR_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.DEWPOINT)
                    || (mSourceType == Constants.ChartDataSourceTypes.SURFACE_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.DEEP_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.FREEZING_TEMPERATURE)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW1)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW2)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW3)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW4)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW5)
                    || (mSourceType == Constants.ChartDataSourceTypes.TW6)
                    || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY1)
                    || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY2)
                    || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY3)
                    || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY4)
                    || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY5)
                    || (mSourceType == Constants.ChartDataSourceTypes.CONDUCTIVITY6)
                    ) {
                // Temperature and conductivity types round the top border up, so 6.8 becomes 7.
                val = Math.ceil(val);
            }

            return val;
        }
    }
}
