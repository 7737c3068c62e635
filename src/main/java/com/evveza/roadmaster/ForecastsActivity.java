/*
 * Shows the forecasts for one station or for one surface type of a domain, chosen by the extras of
 * the starting intent, in a list with day headers. On resume it starts a download through the
 * global DataManager behind a progress dialog. It also runs a once-per-second timer that marks the
 * header subtitle as stale and forces a reload when the data gets too old, or some ticks after a
 * failed load. Download results arrive through the listener callbacks: success hands the forecasts
 * to an AsyncTask that builds the rows, and failure either alerts or logs out. mDialog doubles as
 * the "load in progress" flag read by the timer, the refresh path and the callbacks.
 */
package com.evveza.roadmaster;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Domain;
import com.evveza.roadmaster.model.DomainValue;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.IForecastFeedEventListener;
import com.evveza.roadmaster.model.Observation;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.views.ActionBarHeaderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForecastsActivity extends AppCompatActivity implements IForecastFeedEventListener {
	private ProgressDialog mDialog;
	private ActionBarHeaderView mHeaderView;
	private ListView mListView;
	private Button mObservationButton, mForecastButton;
	private ActionBar mBar;
	private Station mStation;
	private Domain mDomain;
	private DomainValue mDomainValue;
	private Timer mTimer;
	/**
	 * Holds the starting intent's extras, which are passed unchanged to the chart activities;
	 * stays null when the intent had none.
	 */
	private Bundle mExtras = null;
	/**
	 * Set on a failed load and cleared on success; while set, the timer retries by tick count
	 * instead of by data age.
	 */
	private boolean mLastRefreshFailed = false;
	/**
	 * Counts timer ticks, one per second, since the last failure reset it to 0.
	 */
	private int mLastRefreshFailedCounter = 0;
	private TextView roadTypeTextView, roadTemperatureTextView, windUnitTextView, snowUnitTextView, precipitationAmountUnitTextView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a logged-in user the activity closes before any view is set up; the rest of the
		// class reads user without checking it again.
		if (DataManager.GetGlobalDataManager().user==null) {
			finish();
		} else {
			setContentView(R.layout.activity_forecasts);

			mBar = getSupportActionBar();
			mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mBar.setDisplayHomeAsUpEnabled(true);
			mBar.setHomeButtonEnabled(true);
			mBar.setDisplayShowTitleEnabled(false);
			mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_background));

			mBar.setDisplayShowCustomEnabled(true);
			mHeaderView = new ActionBarHeaderView(getApplicationContext());
			mBar.setCustomView(mHeaderView);

			mListView = (ListView)findViewById(R.id.activity_forecasts_listview);
			mListView.setVerticalFadingEdgeEnabled(false);
			roadTypeTextView = (TextView)findViewById(R.id.activity_forecasts_roadtype);
			roadTemperatureTextView = (TextView)findViewById(R.id.activity_forecasts_temp_short);
			roadTemperatureTextView.setText(getResources().getString(R.string.temperature_short) + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");

			precipitationAmountUnitTextView = (TextView)findViewById(R.id.activity_forecasts_precipitation_unit);
			precipitationAmountUnitTextView.setText(Formatters.FormatPrecipitationAmountUnit(getApplicationContext()));
			windUnitTextView = (TextView)findViewById(R.id.activity_forecasts_wind_unit);
			windUnitTextView.setText(Formatters.FormatWindSpeedShortUnit(getApplicationContext()));
			snowUnitTextView = (TextView)findViewById(R.id.activity_forecasts_snow_unit);
			snowUnitTextView.setText(Formatters.FormatSnowAmountUnit(getApplicationContext()));

			mObservationButton = (Button)findViewById(R.id.activity_forecasts_obschartsbutton);
			mObservationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent observationChartsIntent = new Intent(ForecastsActivity.this, ObservationChartsActivity.class);
					observationChartsIntent.putExtras(mExtras);
					startActivity(observationChartsIntent);
				}
			});

			mForecastButton = (Button)findViewById(R.id.activity_forecasts_forecastschartsbutton);
			mForecastButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent forecastChartsIntent = new Intent(ForecastsActivity.this, ForecastChartsActivity.class);
					forecastChartsIntent.putExtras(mExtras);
					startActivity(forecastChartsIntent);
				}
			});

			Bundle extras = getIntent().getExtras();
			if(extras !=null)
			{
				mExtras = extras;
				// Station mode: observation charts are available, and the header is filled only if
				// the id matches a station of the user.
				if (extras.containsKey("STATION_ID")) {
					mObservationButton.setEnabled(true);
					roadTypeTextView.setText(getResources().getString(R.string.roadtype_road));
					mStation = DataManager.GetGlobalDataManager().user.findStationWithId(extras.getString("STATION_ID"));
					if (mStation != null) {
						mHeaderView.setTitle(mStation.name);
						mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mStation.forecastsLastUpdate), false);
					}
				}

				// The domain branch runs after the station branch, so when both keys are present
				// its button state and header title win.
				if (extras.containsKey("DOMAIN_NAME")) {
					mObservationButton.setEnabled(false);
					mDomain = DataManager.GetGlobalDataManager().user.findDomainWithName(extras.getString("DOMAIN_NAME"));
					if (mDomain != null) {
						// Domain mode hides the top buttons; charts are reached instead through
						// the menu item added in onCreateOptionsMenu.
						LinearLayout ll = (LinearLayout)findViewById(R.id.activity_forecast_topbuttonbar);
						if (ll!=null)
							ll.setVisibility(View.GONE);
						mBar.setTitle(mDomain.name);

						// Without SURFACE_TYPE mDomainValue stays null, so RefreshData finds
						// nothing to download and shows no dialog.
						if (extras.containsKey("SURFACE_TYPE")) {
							mDomainValue = mDomain.findDomainValueForSurfaceType(extras.getString("SURFACE_TYPE"));
							roadTypeTextView.setText(Formatters.StringForSurfaceType(getApplicationContext(), extras.getString("SURFACE_TYPE")));

							if (mDomainValue != null) {
								mHeaderView.setTitle(mDomain.name);
								mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mDomainValue.forecastsLastUpdate), false);
							}
						}
					}
				}
			}
		}
	}

	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot take new tasks, so the field is cleared and onResume builds a
		// new one.
		if (mTimer!=null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing when the activity ends and clears the field.
		HideProgressDialog();
	}

	/**
	 * Returns the time of the last forecast update, falling back to now, which gives an age of 0.
	 * When both a station and a domain value are set, the domain value wins because it is checked
	 * last.
	 */
	private Date getDate() {
		Date data = new Date();
		if (mStation!=null) {
			data = mStation.forecastsLastUpdate;
		}

		if (mDomain!=null && mDomainValue!=null) {
			data = mDomainValue.forecastsLastUpdate;
		}
		return data;
	}

	public void onResume() {
		super.onResume();

		// The first load passes force false; loads started by the timer pass true.
		RefreshData(false);
		if (mTimer==null)
			mTimer = new Timer();
		// Runs at once and then every 1000 ms on the Timer's own thread, so every view change is
		// posted with runOnUiThread.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (DataManager.GetGlobalDataManager().user!=null) {
					Date now = new Date();

					Date lastUpdate = getDate();

					// Age in milliseconds; the checks below divide by 1000 to compare seconds. For
					// example, data updated 90 s ago gives 90000, which is compared as 90.
					final long dataAge = now.getTime() - lastUpdate.getTime();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skipped while a dialog is showing, so the loading text set by
							// ShowProgressDialog is not overwritten.
							if (mDialog == null) {
								Date data = getDate();
								if (dataAge/1000>=Constants.DATA_TIMEOUT_THRESHOLD) {
									mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(data), true);
								} else {
									mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(data), false);
								}
							}
						}
					});

					boolean refreshMe = false;
					// While a failure is pending, data age is ignored. A retry comes once the
					// counter reaches DATA_AUTO_REFRESH_ON_FAILED, and it is requested again on
					// each later tick until a new failure resets the counter or a success clears
					// the flag.
					if (mLastRefreshFailed) {
						mLastRefreshFailedCounter++;
						if (mLastRefreshFailedCounter >= Constants.DATA_AUTO_REFRESH_ON_FAILED) {
							refreshMe = true;
						}
					} else if (dataAge/1000>=Constants.DATA_AUTO_REFRESH) {
						refreshMe = true;
					}

					if (refreshMe) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again on the UI thread because a load may have started
								// between the tick and this runnable.
								if (mDialog == null) {
									RefreshData(true);
								}
							}
						});
					}
				}
			}
		}, 0, 1000);
	}

	private void RefreshData(boolean force) {
		// ShowProgressDialog returns false while a dialog is already showing, which keeps
		// downloads from overlapping. Without a station or domain value there is nothing to
		// download, so no dialog is shown. The listener is registered before the download starts
		// so its callbacks reach this activity.
		if ((mStation!=null || mDomainValue!=null) && ShowProgressDialog()) {
			DataManager.GetGlobalDataManager().setForecastFeedEventListener(this);
			if (mStation!=null) {
				DataManager.GetGlobalDataManager().downloadForecastFeedAsync(mStation, force);
			}
			if (mDomain!=null && mDomainValue!=null)
				DataManager.GetGlobalDataManager().downloadForecastFeedAsync(mDomain, mDomainValue.surfaceType, force);
		}
	}

	/**
	 * Returns true only when it created a new dialog. The dialog cannot be cancelled by the user,
	 * and the header subtitle shows the loading text while it is up.
	 */
	private boolean ShowProgressDialog() {
		boolean shown = false;
		if (mDialog==null) {
			shown = true;
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getResources().getText(R.string.dialog_pleasewaitloading));
			mDialog.setCancelable(false);
			mHeaderView.setSubtitle(getResources().getString(R.string.loading_please_wait), true);
			mDialog.show();
		}
		return shown;
	}

	private void HideProgressDialog() {
		// Does nothing when no dialog is showing, so onDestroy and each callback can all call it.
		if (mDialog!=null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added without an id, so onOptionsItemSelected recognises this item by its title text.
		if (mDomain!=null) {
			MenuItem miCharts = menu.add(getResources().getString(R.string.charts));
			miCharts.setIcon(R.drawable.action_chart).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The charts item is matched by title; every other item goes to the switch on its id.
		if (mDomain!=null && item.getTitle()!=null && item.getTitle().toString().compareTo(getResources().getString(R.string.charts))==0) {
			Intent forecastChartsIntent = new Intent(this, ForecastChartsActivity.class);
			forecastChartsIntent.putExtras(mExtras);
			startActivity(forecastChartsIntent);
		} else {
			switch (item.getItemId()) {
				case android.R.id.home:
					finish();
					break;

				case R.id.menuItemObservationCharts:
					Intent observationChartsIntent = new Intent(this, ObservationChartsActivity.class);
					observationChartsIntent.putExtras(mExtras);
					startActivity(observationChartsIntent);
					break;

				case R.id.menuItemForecastCharts:
					Intent forecastChartsIntent = new Intent(this, ForecastChartsActivity.class);
					forecastChartsIntent.putExtras(mExtras);
					startActivity(forecastChartsIntent);
					break;
			}
		}
		return true;
	}

	/**
	 * A new adapter is built on each call. The rows mix String day headers with Forecast objects,
	 * and the adapter tells them apart by type. After fresh data the subtitle is shown as not
	 * stale.
	 */
	private void updateListWith(List<Object> result) {
		ForecastsListViewAdapter adapter = new ForecastsListViewAdapter(this, result, DataManager.GetGlobalDataManager().user.centerLocationLatitude, DataManager.GetGlobalDataManager().user.centerLocationLongitude);

		mListView.setAdapter(adapter);

		if (mStation!=null) {
			mHeaderView.setTitle(mStation.name);
			mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mStation.forecastsLastUpdate), false);
		}

		if (mDomainValue!=null) {
			mHeaderView.setTitle(mDomain.name);
			mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mDomainValue.forecastsLastUpdate), false);
		}
	}

	@Override
	public void onForecastDataUpdateFailed(int statuscode) {
		// Resetting the counter and setting the flag make the timer wait
		// DATA_AUTO_REFRESH_ON_FAILED ticks before it retries.
		mLastRefreshFailedCounter = 0;
		mLastRefreshFailed = true;
		HideProgressDialog();
		// Some status codes end the session, so the user is logged out and the screen closes;
		// other codes only show an alert.
		if (DataManager.ShouldLogoutForStatuscode(statuscode)) {
			DataManager.GetGlobalDataManager().LogoutCurrentUser(statuscode);
			finish();
		} else
			DataManager.ShowAlertDialog(this, statuscode);
	}

	@Override
	public void onForecastDataUpdated() {
		// The dialog stays up until the row builder's onPostExecute hides it, so the timer cannot
		// start another load while rows are being prepared.
		mLastRefreshFailed = false;
		if (mStation!=null) {
			new DatabaseForecastBackgroundPreparer().execute(mStation.forecasts);
		}

		if (mDomainValue!=null) {
			new DatabaseForecastBackgroundPreparer().execute(mDomainValue.forecasts);
		}
	}

	class DatabaseObservationBackgroundPreparer extends AsyncTask< List<Observation>, Void, List<Object> > {
		private boolean checkIfIsSameDay(Date date1, Date date2) {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTime(date1);
			cal2.setTime(date2);
			boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
					cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

			return sameDay;
		}

		@Override
		protected List<Object> doInBackground(List<Observation>... observationLists) {
			List<Object> rows = new ArrayList<Object>();

			return rows;
		}

		@Override
		protected void onPostExecute(List<Object> result) {
			updateListWith(result);
			HideProgressDialog();
		}
	}

	class DatabaseForecastBackgroundPreparer extends AsyncTask<List<Forecast>, Void, List<Object>> {
		/**
		 * Compares year and day of year in Calendar's default time zone. For example, 23:00 and
		 * 01:00 the next morning differ in day of year, so the result is false.
		 */
		private boolean checkIfIsSameDay(Date date1, Date date2) {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTime(date1);
			cal2.setTime(date2);
			boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
					cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

			return sameDay;
		}

		@Override
		protected List<Object> doInBackground(List<Forecast>... forecastLists) {
			List<Object> rows = new ArrayList<Object>();

			for (int x=0; x<forecastLists.length; x++) {
				List<Forecast> forecasts = forecastLists[x];

				// a date header row precedes the first forecast of each day
				Date lastDate = new Date();
				// Traced: forecasts at Mon 10:00, Mon 13:00 and Tue 01:00 give rows "Mon header",
				// f1, f2, "Tue header", f3. Index 0 always gets a header, whatever lastDate starts
				// as.
				for (int i = 0; i < forecasts.size(); i++) {
					Forecast forecast = forecasts.get(i);

					if (i != 0 && checkIfIsSameDay(lastDate, forecast.dtg)) {
						rows.add(forecast);
					} else {
						rows.add(Formatters.FormatLongDayDate(forecast.dtg));
						rows.add(forecast);
						lastDate = forecast.dtg;
					}

					// Cancellation ends only the inner loop after the current row is added;
					// AsyncTask then skips onPostExecute.
					if (isCancelled()) break;
				}
			}

			return rows;
		}

		@Override
		protected void onPostExecute(List<Object> result) {
			// Runs on the UI thread. Showing the rows and then dismissing the dialog ends the
			// loading state that the timer checks.
			updateListWith(result);
			HideProgressDialog();
		}
	}
}
