/*
 * Offers four unit choices (wind, gusts, temperature and precipitation) as list preferences, each
 * summary showing the current unit formatted by Formatters. The activity is the change listener
 * for all four, and each change refreshes that entry's summary. A precipitation change also sets
 * the snow unit through UnitManager. The screen closes on resume when no user is logged in.
 */
package com.evveza.roadmaster.more;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evveza.roadmaster.AppCompatPreferenceActivity;
import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.UnitManager;
import com.evveza.roadmaster.model.User;

public class UnitsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener {

	ActionBar mBar;
	ListPreference mPWind;
	ListPreference mPGusts;
	ListPreference mPTemp;
	ListPreference mPPrec;
	/**
	 * Application context, used for formatting and for unit string resources.
	 */
	Context mContext;

	@Override
	protected void onResume() {
		super.onResume();
		final User user = DataManager.GetGlobalDataManager().user;
		if (user == null) {
			finish();
		}
	}

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_more_units);
		mContext = getApplicationContext();
		setTitle(getString(R.string.prefs_settings_units));
        ListView lv = (ListView)findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) lv.getParent();
        parent.setPadding(0, 0, 0, 0);
		lv.setPadding(0, 0, 0, 0);
        int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView mActionBarTitle = (TextView) getWindow().findViewById(actionBarTitle);
        if (mActionBarTitle != null) {
            mActionBarTitle.setTextColor(Color.WHITE);
        }

        // Each key must exist in activity_more_units. The listener is set here and the summary is
        // seeded from the current setting.
        mPWind = (ListPreference) findPreference("prefs_wind_unit");
        mPWind.setOnPreferenceChangeListener(this);
        mPWind.setSummary(Formatters.FormatWindSpeedUnit(mContext));

        mPGusts = (ListPreference) findPreference("prefs_gusts_unit");
        mPGusts.setOnPreferenceChangeListener(this);
        mPGusts.setSummary(Formatters.FormatGustsSpeedUnit(mContext));

        mPTemp = (ListPreference) findPreference("prefs_temperature_unit");
        mPTemp.setOnPreferenceChangeListener(this);
        mPTemp.setSummary(Formatters.FormatTemperatureUnit(mContext));

        mPPrec = (ListPreference) findPreference("prefs_precipitation_unit");
        mPPrec.setOnPreferenceChangeListener(this);
        // Precipitation has no dedicated formatter, so its summary is built from the unit key that
        // UnitManager holds.
        mPPrec.setSummary(Formatters.FormatUnit(mContext, UnitManager.getPrecipitationUnitKey(mContext)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

    /**
     * Runs before the new value is stored, and returning true lets it be saved.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equalsIgnoreCase("prefs_precipitation_unit")) {
            // Choosing the mm entry sets the snow unit to cm. Any other precipitation value sets
            // it to inch.
            if (mContext.getResources().getString(R.string.klength_unit_mm).equalsIgnoreCase((String)newValue)) {
                UnitManager.setSnowUnitKey(mContext, mContext.getResources().getString(R.string.klength_unit_cm));
            } else {
                UnitManager.setSnowUnitKey(mContext, mContext.getResources().getString(R.string.klength_unit_inch));
            }
        }
        // The summary comes from newValue because the stored preference still holds the old unit
        // at this point.
        preference.setSummary(Formatters.FormatUnit(mContext, (String)newValue));
        return true;
    }
}
