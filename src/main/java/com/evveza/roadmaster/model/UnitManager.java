/*
 * Reads and writes the user's unit choices in the app's default SharedPreferences. Each getter
 * returns the stored key or, if that preference was never set, a default taken from string
 * resources. Formatters then matches these keys against its values arrays. mapAlertsFeedUnit
 * converts short unit codes into the same key form.
 */
package com.evveza.roadmaster.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evveza.roadmaster.R;

public class UnitManager {

    public static String getGustsSpeedUnitKey(Context context) {
        SharedPreferences defpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gusts fall back to the wind default, so both start with the same unit until one is
        // changed.
        String unit = defpreferences.getString("prefs_gusts_unit", context.getResources().getString(R.string.default_wind_unit));
        return unit;
    }

    public static String getWindSpeedUnitKey(Context context) {
        SharedPreferences defpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String unit = defpreferences.getString("prefs_wind_unit", context.getResources().getString(R.string.default_wind_unit));
        return unit;
    }

    public static String getPrecipitationUnitKey(Context context) {
        SharedPreferences defpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String unit = defpreferences.getString("prefs_precipitation_unit", context.getResources().getString(R.string.default_precipitation_unit));
        return unit;
    }

    public static void setPrecipitationUnitKey(Context context, String key) {
        SharedPreferences defpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defpreferences.edit();
        editor.putString("prefs_precipitation_unit", key);
        // commit writes synchronously and returns a success flag, which is not read here.
        editor.commit();
    }

    public static String getSnowUnitKey(Context context) {
        SharedPreferences defpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String unit = defpreferences.getString("prefs_snow_unit", context.getResources().getString(R.string.default_snow_unit));
        return unit;
    }

    /**
     * Mirrors setPrecipitationUnitKey for the snow preference.
     */
    public static void setSnowUnitKey(Context context, String key) {
        SharedPreferences defpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defpreferences.edit();
        editor.putString("prefs_snow_unit", key);
        editor.commit();
    }

    public static String getTemperatureKey(Context context) {
        SharedPreferences defpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String unit = defpreferences.getString("prefs_temperature_unit", context.getResources().getString(R.string.default_temperature_unit));
        return unit;
    }

    /**
     * Matches five codes, ignoring case, to wind unit resource keys; "kts" maps to kwind_unit_kn.
     * Any other code is returned unchanged, and unit must not be null.
     */
    public static String mapAlertsFeedUnit(Context context, String unit) {
        if (unit.equalsIgnoreCase("mph"))
            unit = context.getResources().getString(R.string.kwind_unit_mph);
        else if (unit.equalsIgnoreCase("kmh"))
            unit = context.getResources().getString(R.string.kwind_unit_kmh);
        else if (unit.equalsIgnoreCase("ms"))
            unit = context.getResources().getString(R.string.kwind_unit_ms);
        else if (unit.equalsIgnoreCase("kts"))
            unit = context.getResources().getString(R.string.kwind_unit_kn);
        else if (unit.equalsIgnoreCase("bft"))
            unit = context.getResources().getString(R.string.kwind_unit_bft);
        return unit;
    }
}
