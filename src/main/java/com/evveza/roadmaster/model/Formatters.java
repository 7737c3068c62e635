/*
 * Turns raw model values and unit preference keys into display strings. Numeric formatters convert
 * a value through Converters into the user's chosen unit, then pass it to FormatDecimal, which
 * uses '.' as the separator and no grouping. Unit-label formatters read the current key from
 * UnitManager and look it up in a pair of parallel resource arrays: the key's index in a values
 * array picks the label at the same index in a text array. When nothing matches, the key itself is
 * returned.
 */
package com.evveza.roadmaster.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.evveza.roadmaster.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Formatters {

    public static SharedPreferences sharedPreferences = null;

    /**
     * Builds a pattern with one required integer digit and numberOfDecimals fixed fraction digits,
     * so 0 gives "0" and 2 gives "0.00"; a negative count behaves like 0. DecimalFormat's default
     * half-even rounding applies, so FormatDecimal(2.25, 1) gives "2.2" and FormatDecimal(7.0, 2)
     * gives "7.00".
     */
    public static String FormatDecimal(double value, int numberOfDecimals) {
        DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols(Locale.getDefault());
        // Forcing '.' keeps output identical in comma-decimal locales, while the other symbols
        // still come from the default locale.
        decimalSymbol.setDecimalSeparator('.');
        String df = new String();
        df += "0";
        if(numberOfDecimals > 0)
            df +=".";
        for(int i = 0; i < numberOfDecimals; i++)
            df += "0";
        DecimalFormat format = new DecimalFormat(df);
        format.setDecimalFormatSymbols(decimalSymbol);
        format.setGroupingUsed(false);
        return format.format(value);
    }

    /**
     * Maps the three surface keys to localized names, ignoring case; any other key is returned as
     * given. surfaceType must not be null.
     */
    public static String StringForSurfaceType(Context context, String surfaceType) {
        if (surfaceType.equalsIgnoreCase("kRoad"))
            surfaceType = context.getResources().getString(R.string.roadtype_road);
        else if (surfaceType.equalsIgnoreCase("kBridge"))
            surfaceType = context.getResources().getString(R.string.roadtype_bridge);
        else if (surfaceType.equalsIgnoreCase("kBicyclePath"))
            surfaceType = context.getResources().getString(R.string.roadtype_bicyclepath);
        return surfaceType;
    }

    /**
     * Joins the default-locale medium-style date and the 24-hour time from
     * FormatLastRefreshTimeOnly with one space.
     */
    public static String FormatLastRefreshDate(Date dtg) {
        DateFormat df = DateFormat.getDateInstance();
        return df.format(dtg) + " " + FormatLastRefreshTimeOnly(dtg);
    }

    public static String FormatLastRefreshTimeOnly(Date dtg) {
        // The hour has no leading zero, so 09:05 prints as "9:05".
        SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        return dateFormat.format(dtg);
    }

    /**
     * Null and "kUnknown" (any case) both become "?". Any other key is used as the name of a
     * string resource in the app package; its text is returned if that resource exists, otherwise
     * the key itself.
     */
    public static String FormatRoadCondition(Context context, String key) {
        if(key == null)
            key = "?";
        else
        if(key.equalsIgnoreCase("kUnknown"))
            key = "?";
        else
        {
            // getIdentifier returns 0 when no resource has that name, which the next check relies
            // on.
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if(id != 0){
                key = context.getResources().getString(id);
            }
        }
        return key;
    }

    /**
     * Finds key, ignoring case, in the valueId array and returns the entry at the same index of
     * the textId array, or null on no match. Both arrays must keep the same order, and the text
     * array must be at least as long.
     */
    private static String SearchUnitFormat(Context context, int valueId, int textId, String key) {
        String s = null;
        String[] values = context.getResources().getStringArray(valueId);
        for(int i = 0; i < values.length; i++) {
            if(values[i].equalsIgnoreCase(key)) {
                String[] texts = context.getResources().getStringArray(textId);
                s = texts[i];
                break;
            }
        }
        return s;
    }

    /**
     * Tries the wind, gusts, temperature and precipitation tables in that order and keeps the
     * first hit, so a key listed under both wind and gusts gets the wind label.
     */
    public static String FormatUnit(Context context, String key) {
        String label = null;
        if(label == null) {
            label = SearchUnitFormat(context, R.array.wind_units_values, R.array.wind_units, key);
        }
        if(label == null) {
            label = SearchUnitFormat(context, R.array.gusts_units_values, R.array.gusts_units, key);
        }
        if(label == null) {
            label = SearchUnitFormat(context, R.array.temperature_units_values, R.array.temperature_units, key);
        }
        if(label == null) {
            label = SearchUnitFormat(context, R.array.precipitation_units_values, R.array.precipitation_units, key);
        }

        if(label == null) {
            label = key;
        }

        return label;
    }

    public static String FormatTemperature(Context context, double value) {
        return FormatDecimal(Converters.ConvertTemperature(context, value), 1);
    }

    public static String FormatTemperatureUnit(Context context) {
        String temp = "";
        String[] texts = context.getResources().getStringArray(R.array.temperature_units);
        String[] values = context.getResources().getStringArray(R.array.temperature_units_values);
        temp = UnitManager.getTemperatureKey(context);
        for(int i = 0; i < values.length; i++) {
            if(values[i].equalsIgnoreCase(temp)) {
                temp = texts[i];
                break;
            }
        }
        return temp;
    }

    /**
     * Yields "mm" only when the stored key equals the mm resource key; every other key, including
     * unknown ones, yields "inch".
     */
    public static String FormatPrecipitationAmountUnit(Context context) {
        String unit = UnitManager.getPrecipitationUnitKey(context);
        if(unit.equalsIgnoreCase(context.getResources().getString(R.string.klength_unit_mm)))
            unit = "mm";
        else
            unit = "inch";

        return unit;
    }

    /**
     * Same rule as the precipitation unit: "cm" only for the cm key, "inch" otherwise.
     */
    public static String FormatSnowAmountUnit(Context context) {
        String unit = UnitManager.getSnowUnitKey(context);
        if(unit.equalsIgnoreCase(context.getResources().getString(R.string.klength_unit_cm)))
            unit = "cm";
        else
            unit = "inch";
        return unit;
    }

    /**
     * Fixed label regardless of context or preferences.
     */
    public static String FormatConductivityUnit(Context context) {
        return "\u03bcs";
    }

    /**
     * Same lookup as FormatWindSpeedUnit but with the short label array, which must follow the
     * order of wind_units_values.
     */
    public static String FormatWindSpeedShortUnit(Context context) {
        String temp = "";
        String[] texts = context.getResources().getStringArray(R.array.wind_units_short);
        String[] values = context.getResources().getStringArray(R.array.wind_units_values);
        temp = UnitManager.getWindSpeedUnitKey(context);
        for(int i = 0; i < values.length; i++) {
            if(values[i].equalsIgnoreCase(temp)) {
                temp = texts[i];
                break;
            }
        }
        return temp;
    }

    public static String FormatWindSpeedUnit(Context context) {
        String temp = "";
        String[] texts = context.getResources().getStringArray(R.array.wind_units);
        String[] values = context.getResources().getStringArray(R.array.wind_units_values);
        temp = UnitManager.getWindSpeedUnitKey(context);
        for(int i = 0; i < values.length; i++) {
            if(values[i].equalsIgnoreCase(temp)) {
                temp = texts[i];
                break;
            }
        }
        return temp;
    }

    public static String FormatGustsSpeedShortUnit(Context context) {
        String temp = "";
        String[] texts = context.getResources().getStringArray(R.array.gusts_units_short);
        String[] values = context.getResources().getStringArray(R.array.gusts_units_values);
        temp = UnitManager.getGustsSpeedUnitKey(context);
        for(int i = 0; i < values.length; i++) {
            if(values[i].equalsIgnoreCase(temp)) {
                temp = texts[i];
                break;
            }
        }
        return temp;
    }

    public static String FormatGustsSpeedUnit(Context context) {
        String temp = "";
        String[] texts = context.getResources().getStringArray(R.array.gusts_units);
        String[] values = context.getResources().getStringArray(R.array.gusts_units_values);
        temp = UnitManager.getGustsSpeedUnitKey(context);
        for(int i = 0; i < values.length; i++) {
            if(values[i].equalsIgnoreCase(temp)) {
                temp = texts[i];
                break;
            }
        }
        return temp;
    }

    /**
     * A positive amount below 0.1 would round to "0.0", so it prints as "<0.1" instead. Zero still
     * prints "0.0"; for example, 0.04 gives "<0.1" and 0.16 gives "0.2".
     */
    public static String FormatSnowAmount(Context context, double value) {
        double d = Converters.ConvertSnowAmount(context, value);
        if (d > 0 && d < 0.1)
            return "<" + FormatDecimal(0.1, 1);
        return FormatDecimal(d, 1);
    }

    public static String FormatProbability(int value) {
        return "" + value;
    }

    public static String FormatPrecipitationAmount(Context context, double value) {
        double d = Converters.ConvertPrecipitationAmount(context, value);
        if (d > 0 && d < 0.1)
            return "<" + FormatDecimal(0.1, 1);
        return FormatDecimal(d, 1);
    }

    /**
     * No conversion is applied; the value is only rounded to a whole number, so 12.5 gives "12"
     * under half-even rounding.
     */
    public static String FormatWindSpeedUnconverted(Context context, double value) {
        return FormatDecimal(value, 0);
    }

    public static String FormatWindSpeed(Context context, double value) {
        return FormatDecimal(Converters.ConvertWindSpeed(context, value), 0);
    }

    public static String FormatLongDayDate(Date dtg) {
        // The full weekday name plus ", " is placed before the long-style date in the default
        // locale.
        String dayOfTheWeek = (String) android.text.format.DateFormat.format("EEEE, ", dtg);
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        String s = dayOfTheWeek + df.format(dtg);
        return s;
    }

}
