/*
 * Shows one station's recent observations as stacked, horizontally scrolling charts under a shared
 * day bar: temperatures; humidity, conductivity and precipitation availability; precipitation
 * amount; and wind. onCreate looks up the station from the "STATION_ID" extra and registers this
 * activity as the global DataManager's observation feed listener. Each onResume shows a modal
 * progress dialog and starts an asynchronous download, and the data manager then calls
 * onObservationDataUpdated or onObservationDataUpdateFailed. The layout is inflated lazily by
 * attachViews on the first non-empty update, and updateData rebuilds every series and copies each
 * chart's range into its axis and grid views. All registered scrollers share one horizontal offset
 * through onScrollChanged.
 */
package com.evveza.roadmaster;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evveza.roadmaster.charts.Chart;
import com.evveza.roadmaster.charts.ChartConstants;
import com.evveza.roadmaster.charts.ChartDayBarView;
import com.evveza.roadmaster.charts.ChartGridView;
import com.evveza.roadmaster.charts.ChartHeaderView;
import com.evveza.roadmaster.charts.ChartRoadConditionBarView;
import com.evveza.roadmaster.charts.ChartWindArrowBarView;
import com.evveza.roadmaster.charts.ChartYAxisView;
import com.evveza.roadmaster.charts.MGBarChartView;
import com.evveza.roadmaster.charts.MGHorizontalScrollView;
import com.evveza.roadmaster.charts.MGIScrollViewListener;
import com.evveza.roadmaster.charts.MGLineChartView;
import com.evveza.roadmaster.model.Constants.ChartDataSourceTypes;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.IObservationFeedEventListener;
import com.evveza.roadmaster.model.Observation;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.UnitManager;
import com.evveza.roadmaster.views.ActionBarHeaderView;

import java.util.ArrayList;
import java.util.List;

public class ObservationChartsActivity   
	extends AppCompatActivity
	implements MGIScrollViewListener, IObservationFeedEventListener
	{
	private static final String TAG = "ObservationChartsActivity";

	/**
	 * Resolved in onCreate from the intent extra; stays null when the extra is missing or no
	 * station of the user matches, and then onResume starts no download.
	 */
	private Station			mStation;

	private ChartDayBarView mDayBarView;

	private MGBarChartView		mPrecAmountChartView;
	private ChartGridView		mPrecAmountChartGridView;
	private ChartHeaderView		mPrecAmountChartHeaderView;
	private ChartYAxisView		mPrecAmountChartYAxisView;

	private MGLineChartView		mGRelHumPrecAvailChartView;
	private ChartGridView		mGRelHumPrecAvailChartGridView;
	private ChartHeaderView		mGRelHumPrecAvailChartHeaderView;
	private ChartYAxisView		mGRelHumPrecAvailChartYAxisView;
	
	private MGLineChartView		mTemperatureChartView;
	private ChartGridView		mTemperatureChartGridView;
	private ChartHeaderView		mTemperatureChartHeaderView;
	private ChartYAxisView		mTemperatureChartYAxisView;
	private ChartRoadConditionBarView mTemperatureRoadConditionBarView;
	
	private MGLineChartView mWindChartView;
	private ChartGridView mWindChartGridView;
	private ChartHeaderView mWindChartHeaderView;
	private ChartYAxisView mWindChartYAxisView;
	private ChartWindArrowBarView mWindArrowBarView;

	/**
	 * Scroll views kept at the same horizontal offset; filled by addScrollerWithId in the order
	 * attachViews registers them.
	 */
	private List<MGHorizontalScrollView> mScrollers;
	
	private ActionBarHeaderView mHeaderView;
	
	/**
	 * Non-null exactly while the loading dialog is showing; ShowProgressDialog and
	 * HideProgressDialog use it as their flag.
	 */
	private ProgressDialog mDialog;    
	
	/**
	 * True until attachViews has inflated the layout; onDestroy calls destroy on the chart views
	 * only once this is false, since before that their fields were never looked up.
	 */
	private boolean mViewsUnset = true;    		
	
	/**
	 * Looks up the temperature chart, grid and road condition bar, then builds one header entry
	 * per temperature series the station reports, in the order air, dewpoint, tw1 to tw6, deep,
	 * freezing. When the station has no observations it returns before any lookup, leaving these
	 * fields null, which updateData checks before use.
	 */
	private void addTemperatureChart()
		{
		if ((mStation==null) || 
				(mStation.observations==null) || 
				(mStation.observations.isEmpty()==true)) return;
		
		mTemperatureChartView = (MGLineChartView)findViewById(R.id.activity_charts_temperature_chart);
		mTemperatureChartGridView = (ChartGridView)findViewById(R.id.activity_charts_temperature_grid);
		mTemperatureRoadConditionBarView = (ChartRoadConditionBarView)findViewById(R.id.activity_charts_temperature_condition_bar);
		
		List<Bundle> headerNames = new ArrayList<Bundle>();
		
		if (mStation.hasAirTemperatureValue())
				{
				// Built with the HeaderTitleBundle builder, while the other entries are written by
				// hand with the "title" and "color" keys; every title ends with the current
				// temperature unit from Formatters in parentheses.
				ChartHeaderView.HeaderTitleBundle	bundle = new ChartHeaderView.HeaderTitleBundle().
						setTitle(getResources().getString(R.string.temperature_air) + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")").
						setColor(ChartConstants.COLOR_TEMPERATURE_AIR);
				
				headerNames.add(bundle.create());
				}

		if (mStation.hasDewpointTemperatureValue())
				{
				Bundle bundle = new Bundle();
				bundle.putString("title",getResources().getString(R.string.temperature_dewpoint) + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
				bundle.putInt("color", ChartConstants.COLOR_TEMPERATURE_DEWPOINT);
				headerNames.add(bundle);
				}
		
		if (mStation.hasTw1Value())
				{
				Bundle bundle = new Bundle();
				bundle.putString("title","tw1" + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_TW1);
				headerNames.add(bundle);
				}
		
		if (mStation.hasTw2Value())
			{
			Bundle bundle = new Bundle();
			bundle.putString("title","tw2" + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
			bundle.putInt("color",ChartConstants.COLOR_TW2);
			headerNames.add(bundle);
			}
		
		if (mStation.hasTw3Value())
			{
			Bundle bundle = new Bundle();
			bundle.putString("title","tw3" + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
			bundle.putInt("color",ChartConstants.COLOR_TW3);
			headerNames.add(bundle);
			}
		
		if (mStation.hasTw4Value())
			{
			Bundle bundle = new Bundle();
			bundle.putString("title","tw4" + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
			bundle.putInt("color",ChartConstants.COLOR_TW4);
			headerNames.add(bundle);
			}
		
		if (mStation.hasTw5Value())
			{
			Bundle bundle = new Bundle();
			bundle.putString("title","tw5" + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
			bundle.putInt("color",ChartConstants.COLOR_TW5);
			headerNames.add(bundle);
			}
		
		if (mStation.hasTw6Value())
			{
			Bundle bundle = new Bundle();
			bundle.putString("title","tw6" + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
			bundle.putInt("color",ChartConstants.COLOR_TW6);
			headerNames.add(bundle);
			}	
		
		if (mStation.hasDeepTemperatureValue())
				{
				Bundle bundle = new Bundle();
				bundle.putString("title",getResources().getString(R.string.temperature_deep) + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_TEMPERATURE_DEEP);
				headerNames.add(bundle);
				}
		
		if (mStation.hasFreezingTemperatureValue())
				{
				Bundle bundle = new Bundle();
				bundle.putString("title",getResources().getString(R.string.temperature_freezing) + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
				bundle.putInt("color", ChartConstants.COLOR_TEMPERATURE_FREEZING);
				headerNames.add(bundle);
				}
		
		mTemperatureChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_temperature_header);
		mTemperatureChartHeaderView.setReverse(true);
		mTemperatureChartHeaderView.setTitleNameBundles(headerNames);
		mTemperatureChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_temperature_axis);
		}
			
	/**
	 * Same pattern for the middle chart: header entries for relative humidity, each conductivity
	 * sensor g1 to g6 the station reports, and precipitation availability. Percent series get a
	 * literal "(%)" and conductivity series get the unit from Formatters. It returns early without
	 * view lookups when the station has no observations.
	 */
	private void addGRelHumPrecAvailChart()
		{
		if ((mStation==null) || 
				(mStation.observations==null) || 
				(mStation.observations.isEmpty()==true)) return;
		
		mGRelHumPrecAvailChartView = (MGLineChartView)findViewById(R.id.activity_charts_grelrumprecavail_chart);
		mGRelHumPrecAvailChartGridView = (ChartGridView)findViewById(R.id.activity_charts_grelrumprecavail_grid);
		
		List<Bundle> headerNames = new ArrayList<Bundle>();
		
		if (mStation.hasRelativeHumidity()==true)
				{
				Bundle bundle = new Bundle();
				bundle.putString("title",getResources().getString(R.string.relative_humidity) + " (%)");
				bundle.putInt("color",ChartConstants.COLOR_RELATIVE_HUMIDITY);
				headerNames.add(bundle);
				}

		if (mStation.hasConductivity1()==true)
			{
				Bundle bundle = new Bundle();
				bundle.putString("title","g1" + " (" + Formatters.FormatConductivityUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_CONDUCTIVITY1);
				headerNames.add(bundle);
			}
		
		if (mStation.hasConductivity2()==true)
			{
				Bundle bundle = new Bundle();
				bundle.putString("title","g2" + " (" + Formatters.FormatConductivityUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_CONDUCTIVITY2);
				headerNames.add(bundle);
			}
		
		if (mStation.hasConductivity3()==true)
			{
				Bundle bundle = new Bundle();
				bundle.putString("title","g3" + " (" + Formatters.FormatConductivityUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_CONDUCTIVITY3);
				headerNames.add(bundle);
			}
		
		if (mStation.hasConductivity4()==true)
				{
				Bundle bundle = new Bundle();
				bundle.putString("title","g4" + " (" + Formatters.FormatConductivityUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_CONDUCTIVITY4);
				headerNames.add(bundle);
				}
		
		if (mStation.hasConductivity5()==true)
			{
				Bundle bundle = new Bundle();
				bundle.putString("title","g5" + " (" + Formatters.FormatConductivityUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_CONDUCTIVITY5);
				headerNames.add(bundle);
			}
		
		if (mStation.hasConductivity6()==true)
			{
				Bundle bundle = new Bundle();
				bundle.putString("title","g6" + " (" + Formatters.FormatConductivityUnit(getApplicationContext()) + ")");
				bundle.putInt("color",ChartConstants.COLOR_CONDUCTIVITY6);
				headerNames.add(bundle);
			}
		
		if (mStation.hasPrecipitationAvailability()==true)
				{
				Bundle bundle = new Bundle();
				bundle.putString("title",getResources().getString(R.string.precipitation_availability) + " (%)");
				bundle.putInt("color",ChartConstants.COLOR_PRECIPITATION_AVAILABILITY);
				headerNames.add(bundle);
				}
		
		mGRelHumPrecAvailChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_grelrumprecavail_header);
		mGRelHumPrecAvailChartHeaderView.setReverse(true);
		mGRelHumPrecAvailChartHeaderView.setTitleNameBundles(headerNames);
		mGRelHumPrecAvailChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_grelrumprecavail_axis);
		// The axis is drawn with eleven horizontal lines and whole-number labels.
		mGRelHumPrecAvailChartYAxisView.setNumberOfHorizontalLines(11);
		mGRelHumPrecAvailChartYAxisView.setHideDecimals(true);
		}
	
	
	/**
	 * Unlike the temperature and humidity setups there is no station check here; the header always
	 * has the single precipitation entry.
	 */
	private void addPrecAmountChart()
		{
		mPrecAmountChartView = (MGBarChartView)findViewById(R.id.activity_charts_precamount_chart);
		mPrecAmountChartGridView = (ChartGridView)findViewById(R.id.activity_charts_precamount_grid);
		
		List<Bundle> headerNames = new ArrayList<Bundle>();		
		
		Bundle bundle = new ChartHeaderView.HeaderTitleBundle().setTitle(getResources().getString(R.string.precipitation) + " (" + Formatters.FormatPrecipitationAmountUnit(getApplicationContext()) + ")").
				setColor(ChartConstants.COLOR_RAIN).create();
		headerNames.add(bundle);
		
		mPrecAmountChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_precamount_header);
		mPrecAmountChartHeaderView.setReverse(true);
		mPrecAmountChartHeaderView.setTitleNameBundles(headerNames);
		mPrecAmountChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_precamount_axis);
		}
	
	/**
	 * Compares the stored wind speed unit key with the Beaufort key string, ignoring case, and
	 * returns true only on a match.
	 */
	private boolean isBeaufort()
		{
		String windUnitKey = UnitManager.getWindSpeedUnitKey(this);
		
		if (windUnitKey.equalsIgnoreCase(this.getResources().getString(R.string.kwind_unit_bft)))
			return true;
		
		return false;
		}
	
	
	/**
	 * The wind header always lists speed and gusts, both labelled with the gusts speed unit from
	 * Formatters, whether or not the station reports wind; updateData hides the whole section when
	 * it does not.
	 */
	private void addWindChart()
		{
		mWindChartView = (MGLineChartView)findViewById(R.id.activity_charts_wind_chart);
		mWindChartGridView = (ChartGridView)findViewById(R.id.activity_charts_wind_grid);
		mWindArrowBarView = (ChartWindArrowBarView) findViewById(R.id.activity_charts_wind_arrow_bar);
		
		List<Bundle> headerNames = new ArrayList<Bundle>();
		
		Bundle windTitle = new Bundle();
		windTitle.putString("title",getResources().getString(R.string.wind_speed) + " (" + Formatters.FormatGustsSpeedUnit(getApplicationContext()) + ")");
		windTitle.putInt("color",ChartConstants.COLOR_WINDSPEED);
		headerNames.add(windTitle);
  
	
		Bundle gustsTitle = new Bundle();
		gustsTitle.putString("title",getResources().getString(R.string.wind_gusts) + " (" + Formatters.FormatGustsSpeedUnit(getApplicationContext()) + ")");
		gustsTitle.putInt("color",ChartConstants.COLOR_GUSTS);
		headerNames.add(gustsTitle);	
		
		mWindChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_wind_header);
		mWindChartHeaderView.setTitleNameBundles(headerNames);
		mWindChartHeaderView.setReverse(true);
		
		mWindChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_wind_axis);
		mWindChartYAxisView.setHideDecimals(true);
		}
	
	/**
	 * Registers this activity as the scroll listener of the given scroller so that its movement
	 * reaches onScrollChanged, and adds it to the synchronised set.
	 */
	private void addScrollerWithId(int id)
		{
		MGHorizontalScrollView hsv = (MGHorizontalScrollView)findViewById(id);
		hsv.setScrollViewListener(this);
        mScrollers.add(hsv);		
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		// Without a logged-in user the screen closes at once; returning here leaves mScrollers and
		// the station unset, and onDestroy then skips view cleanup because mViewsUnset is still
		// true.
		if (DataManager.GetGlobalDataManager().user==null)
				{
				finish();
				return ;
				}
		
		mScrollers = new ArrayList<MGHorizontalScrollView>();
		
		final ActionBar mBar = getSupportActionBar();

		if (mBar!=null)
				{
				mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				mBar.setDisplayHomeAsUpEnabled(true);
				mBar.setHomeButtonEnabled(true);
				mBar.setDisplayShowTitleEnabled(false);
				mBar.setDisplayShowCustomEnabled(true);

				mBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_top_background));
				}
		// The custom header view carries the station name as title and the last refresh time or
		// loading text as subtitle.
		mHeaderView= new ActionBarHeaderView(getApplicationContext());
		
		mBar.setCustomView(mHeaderView);
		
		Bundle extras = this.getIntent().getExtras();
				
		if (extras!=null)
				{
				if (extras.containsKey("STATION_ID"))
						{
						// Looked up among the current user's stations; when not found, the header
						// keeps no title and no download is started.
						mStation = DataManager.GetGlobalDataManager().user.findStationWithId(extras.getString("STATION_ID"));
					
						if (mStation!=null) 
								{
								mHeaderView.setTitle(mStation.name);
								
								if (mStation.observationsLastUpdate!=null)
										mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mStation.observationsLastUpdate),false);
								}
						}
				}
		
        // Registration happens in onCreate, before the first download in onResume, so the first
        // result already reaches this activity; onDestroy clears it again.
        DataManager.GetGlobalDataManager().setObservationFeedEventListener(this);
		}
	
	@Override
	public void onResume()
		{	
		super.onResume();
		
		// Every resume starts a fresh download; ShowProgressDialog creates a dialog only when none
		// is showing, so repeated resumes do not stack dialogs.
		if (mStation!=null)
			{
			ShowProgressDialog();
			
	        DataManager.GetGlobalDataManager().downloadObservationFeedAsync(mStation, false);
			}
		}
	
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		
		// A download still running must not call back into this closed screen or its dialog.
		HideProgressDialog();
		DataManager.GetGlobalDataManager().setObservationFeedEventListener(null);
		
		// The chart fields are only assigned by attachViews, so they are destroyed only after it
		// has run.
		if(mViewsUnset==false)
				{
				mDayBarView.destroy();
				
				mPrecAmountChartView.destroy();
				mPrecAmountChartGridView.destroy();
				mPrecAmountChartHeaderView.destroy();
				mPrecAmountChartYAxisView.destroy();
	
				mGRelHumPrecAvailChartView.destroy();
				mGRelHumPrecAvailChartGridView.destroy();
				mGRelHumPrecAvailChartHeaderView.destroy();
				mGRelHumPrecAvailChartYAxisView.destroy();
				
				mTemperatureChartView.destroy();
				mTemperatureChartGridView.destroy();
				mTemperatureChartHeaderView.destroy();
				mTemperatureChartYAxisView.destroy();
				
				mWindChartView.destroy();
				mWindChartGridView.destroy();
				mWindChartHeaderView.destroy();
				mWindChartYAxisView.destroy();
				}
		}
	
	@Override
	public void onBackPressed()
		{
		// Closes the screen directly instead of going through the default back handling.
		finish();
		}
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
		{
		// The home (up) button closes the screen; true is returned for every item, so the event is
		// always consumed here.
		switch(item.getItemId())
				{
		        case android.R.id.home:
		                finish();
		            
		        default:
		                break;
				}
		return true;
		}
	
	@Override
	public void onScrollChanged(View sender, int newX, int newY, int oldX,
			int oldY) {
		
	     // Copies the new horizontal offset to every other scroller and keeps each one's own
	     // vertical offset; the sender is skipped because it is already there. For example,
	     // dragging the temperature chart to x = 240 moves the day bar, humidity, precipitation
	     // and wind scrollers to x = 240 as well.
	     for (MGHorizontalScrollView v : mScrollers) {
	            if (v != sender)
	            		v.scrollTo(newX, v.getScrollY());
		}
	}
	
	@Override
	public void onObservationDataUpdateFailed(int statuscode)
		{
		// The dialog is removed before the alert so the alert for the status code is not shown
		// behind it; any charts already drawn keep their previous data.
		HideProgressDialog();
		
		DataManager.ShowAlertDialog(this,statuscode);
		}

	@Override
	public void onObservationDataUpdated()
		{
		// Called when a download finishes; the dialog goes first, then the subtitle switches from
		// the loading text to the last refresh time.
		HideProgressDialog();
		
		List<Observation> observations = null;
		
		if (mStation!=null)
				{
				observations = mStation.observations;
                mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mStation.observationsLastUpdate),false);
				}
		
		// With no observations the user sees a toast and the screen closes 3000 ms later, posted
		// through the header view so it runs on the UI thread.
		if ((observations==null) || (observations.size()==0))
			{
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
			
			mHeaderView.postDelayed(new Runnable()
				{
				@Override
				public void run()
					{
					ObservationChartsActivity.this.finish();
					}
				}, 3000);
			}
		
		// An empty but non-null list still reaches updateData, which returns at once on size zero,
		// so no layout is inflated for it.
		if (observations!=null)
			updateData(observations);
		}
	
	private void attachViews()
		{
		// The flag is cleared before inflating, so a later call does nothing and the views and
		// scroll listeners are set up only once.
		if (mViewsUnset==true)
				{
                mViewsUnset = false;
				
				// The content view is set here rather than in onCreate, so until the first
				// non-empty data arrives only the action bar is shown; every findViewById in the
				// add methods depends on this running first.
				setContentView(R.layout.activity_charts_observations);
				
				mDayBarView = (ChartDayBarView)findViewById(R.id.activity_charts_daybar);
				
				addScrollerWithId(R.id.activity_charts_daybar_scroller);
				addScrollerWithId(R.id.activity_charts_temperature_scroller);
				addScrollerWithId(R.id.activity_charts_grelrumprecavail_scroller);
				addScrollerWithId(R.id.activity_charts_precamount_scroller);
				addScrollerWithId(R.id.activity_charts_wind_scroller);
				
				addTemperatureChart();
				addGRelHumPrecAvailChart();
				addPrecAmountChart();
				addWindChart();
				}		
		}
	
	private void updateData(List<Observation> observations)
		{			    
		// Guards attachViews as well, so an empty list never inflates the layout.
		if (observations.size() == 0)
            return;
        attachViews();
        mDayBarView.setObservations(observations);
		// These series are built with the same observations list the other views receive, so all
		// charts share one time axis.
		Chart roadTW1Chart = new Chart(this, ChartDataSourceTypes.TW1).setObservations(observations);
		
		Chart airTempChart = new Chart(this, ChartDataSourceTypes.AIR_TEMPERATURE).setObservations(observations);
		Chart dewpTempChart = new Chart(this, ChartDataSourceTypes.DEWPOINT).setObservations(observations);
		Chart deepTempChart = new Chart(this, ChartDataSourceTypes.DEEP_TEMPERATURE).setObservations(observations);
		Chart freezingTempChart = new Chart(this, ChartDataSourceTypes.FREEZING_TEMPERATURE).setObservations(observations);
		
		//Temperatures
		if (mTemperatureChartView!=null)
				{
				// Each update clears the old series first; without this, every resume and download
				// would add a second copy of each line.
				mTemperatureChartView.removeAllCharts();
				mTemperatureChartView.addChart(freezingTempChart);
				mTemperatureChartView.addChart(deepTempChart);
				// Road sensors two to six are charted when the station reports them, as the header
				// lists them; the series go in the header's order reversed, as the others do.
				if (mStation.hasTw6Value())
					mTemperatureChartView.addChart(new Chart(this, ChartDataSourceTypes.TW6).setObservations(observations));
				if (mStation.hasTw5Value())
					mTemperatureChartView.addChart(new Chart(this, ChartDataSourceTypes.TW5).setObservations(observations));
				if (mStation.hasTw4Value())
					mTemperatureChartView.addChart(new Chart(this, ChartDataSourceTypes.TW4).setObservations(observations));
				if (mStation.hasTw3Value())
					mTemperatureChartView.addChart(new Chart(this, ChartDataSourceTypes.TW3).setObservations(observations));
				if (mStation.hasTw2Value())
					mTemperatureChartView.addChart(new Chart(this, ChartDataSourceTypes.TW2).setObservations(observations));
				mTemperatureChartView.addChart(roadTW1Chart);
				mTemperatureChartView.addChart(dewpTempChart);
				mTemperatureChartView.addChart(airTempChart);
				}
		
		// The axis and grid ranges are read from the chart view after all series are added, so
		// axis labels, grid lines and plotted lines share one scale; moving this above the
		// addChart calls would size them to an older range.
		if ((mTemperatureChartYAxisView!=null) && (mTemperatureChartView!=null))
				{
				mTemperatureChartYAxisView.setMinimum(mTemperatureChartView.getMinimumValue());
				mTemperatureChartYAxisView.setMaximum(mTemperatureChartView.getMaximumValue());
				} 
		
		if ((mTemperatureChartGridView!=null) && (mTemperatureChartView!=null))
				{
				mTemperatureChartGridView.setMinimum(mTemperatureChartView.getMinimumValue());
				mTemperatureChartGridView.setMaximum(mTemperatureChartView.getMaximumValue());
				// The temperature grid also marks the zero line, which the other grids do not set.
				mTemperatureChartGridView.setShowZeroLine(true);
				mTemperatureChartGridView.setObservations(observations);
				}

		// The road condition strip is filled only when the station reports road conditions and is
		// otherwise removed from layout.
		if (mTemperatureRoadConditionBarView!=null)
			{
			if (mStation.hasObservationRoadCondition() == true)
				{
				mTemperatureRoadConditionBarView.setObservations(observations);
				}
			else
				{
				mTemperatureRoadConditionBarView.setVisibility(View.GONE);
				}
			}
		
		// The middle section is made visible on every update.
		RelativeLayout gRelHumPrecAvail = (RelativeLayout)findViewById(R.id.activity_charts_grelrumprecavail);
		gRelHumPrecAvail.setVisibility(View.VISIBLE);
		
		
		Chart relHum = new Chart(this, ChartDataSourceTypes.RELATIVE_HUMIDITY).setObservations(observations);		
		Chart precAvail = new Chart(this, ChartDataSourceTypes.PRECIPITATION_AVAILABILITY).setObservations(observations);	

		mGRelHumPrecAvailChartView.removeAllCharts();
		mGRelHumPrecAvailChartView.addChart(relHum);
		mGRelHumPrecAvailChartView.addChart(precAvail);

		// When the station reports any conductivity, all six conductivity series are added,
		// independent of the individual sensor checks used for the header.
		if (mStation.hasConductivity() == true)
			{
			Chart g1 = new Chart(this, ChartDataSourceTypes.CONDUCTIVITY1).setObservations(observations);
			Chart g2 = new Chart(this, ChartDataSourceTypes.CONDUCTIVITY2).setObservations(observations);
			Chart g3 = new Chart(this, ChartDataSourceTypes.CONDUCTIVITY3).setObservations(observations);	
			Chart g4 = new Chart(this, ChartDataSourceTypes.CONDUCTIVITY4).setObservations(observations);
			Chart g5 = new Chart(this, ChartDataSourceTypes.CONDUCTIVITY5).setObservations(observations);
			Chart g6 = new Chart(this, ChartDataSourceTypes.CONDUCTIVITY6).setObservations(observations);

			mGRelHumPrecAvailChartView.addChart(g1);
			mGRelHumPrecAvailChartView.addChart(g2);
			mGRelHumPrecAvailChartView.addChart(g3);
			mGRelHumPrecAvailChartView.addChart(g4);
			mGRelHumPrecAvailChartView.addChart(g5);
			mGRelHumPrecAvailChartView.addChart(g6);
			}

		mGRelHumPrecAvailChartYAxisView.setMinimum(mGRelHumPrecAvailChartView.getMinimumValue());
		mGRelHumPrecAvailChartYAxisView.setMaximum(mGRelHumPrecAvailChartView.getMaximumValue());

		mGRelHumPrecAvailChartGridView.setMinimum(mGRelHumPrecAvailChartView.getMinimumValue());
		mGRelHumPrecAvailChartGridView.setMaximum(mGRelHumPrecAvailChartView.getMaximumValue());

		mGRelHumPrecAvailChartGridView.setObservations(observations);


		// Precipitation amount is shown only for stations without conductivity and is hidden
		// otherwise.
		if (mStation.hasConductivity() == false)
			{
			RelativeLayout precamount = (RelativeLayout)findViewById(R.id.activity_charts_precamount);
			precamount.setVisibility(View.VISIBLE);
			Chart precAmount = new Chart(this, ChartDataSourceTypes.PRECIPITATION_AMOUNT).setObservations(observations);
			mPrecAmountChartView.removeAllCharts();
			mPrecAmountChartView.addChart(precAmount);
			// Bars are drawn with no padding between them.
			mPrecAmountChartView.setBarPadding(0);

			mPrecAmountChartYAxisView.setMinimum(mPrecAmountChartView.getMinimumValue());
			mPrecAmountChartYAxisView.setMaximum(mPrecAmountChartView.getMaximumValue());

			mPrecAmountChartGridView.setMinimum(mPrecAmountChartView.getMinimumValue());
			mPrecAmountChartGridView.setMaximum(mPrecAmountChartView.getMaximumValue());

			mPrecAmountChartGridView.setObservations(observations);
			}
		else
			{
			RelativeLayout precamount = (RelativeLayout)findViewById(R.id.activity_charts_precamount);
			precamount.setVisibility(View.GONE);
			}

		// The wind section and its arrow bar are filled only when the station reports wind;
		// otherwise the whole section is removed from layout.
		if (mStation.hasObservationWind() == true)
			{
			RelativeLayout wind = (RelativeLayout)findViewById(R.id.activity_charts_wind);
			wind.setVisibility(View.VISIBLE);

			Chart windChart = new Chart(this, ChartDataSourceTypes.WIND).setObservations(observations);
			Chart gustsChart = new Chart(this, ChartDataSourceTypes.GUSTS).setObservations(observations);

			mWindChartView.removeAllCharts();
			mWindChartView.addChart(windChart);
			mWindChartView.addChart(gustsChart);

			mWindChartYAxisView.setMinimum(mWindChartView.getMinimumValue());
			mWindChartYAxisView.setMaximum(mWindChartView.getMaximumValue());

			mWindChartGridView.setMinimum(mWindChartView.getMinimumValue());
			mWindChartGridView.setMaximum(mWindChartView.getMaximumValue());
			mWindChartGridView.setObservations(observations);

			mWindArrowBarView.setObservations(observations);
			}
		else
			{
			RelativeLayout wind = (RelativeLayout)findViewById(R.id.activity_charts_wind);
			wind.setVisibility(View.GONE);
			}

		// After a 100 ms delay the day bar scroller is moved right by one chart width plus two
		// axis widths; for example, with a chart width of 800 and an axis width of 40 the offset
		// is 800 + 2 * 40 = 880. The scroller is looked up again and checked for null, since the
		// activity may be gone by then.
		Handler handler = new Handler();

		handler.postDelayed(new Runnable()
			{
			@Override
			public void run()
				{
				MGHorizontalScrollView scroller = (MGHorizontalScrollView)findViewById(R.id.activity_charts_daybar_scroller);

				if (scroller != null)
					{
					int val = (int)(getResources().getDimension(R.dimen.charts_chart_width) + 2 * getResources().getDimension(R.dimen.charts_axis_width));
					scroller.scrollTo(val, 0);
					}
				}
			}, 100);
		}
	
	/**
	 * Show Progressbar dialog.
	 */
	private boolean ShowProgressDialog()
		{		
		// Returns true only when this call created and showed a new dialog. The dialog cannot be
		// cancelled, so it stays until a download callback or onDestroy dismisses it, and the
		// header subtitle switches to the loading text at the same time.
		boolean didCreate = false;
		
		if(mDialog == null)
			{
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getResources().getText(R.string.dialog_pleasewaitloading));
			mDialog.setCancelable(false);
            mHeaderView.setSubtitle(getResources().getString(R.string.loading_please_wait),true);
			mDialog.show();
			didCreate = true;
			}
		return didCreate;
		}
	
	/**
	 * Hide Progressbar dialog.
	 */
	private void HideProgressDialog()
		{
		// Clearing the field lets the next ShowProgressDialog create a new dialog; when no dialog
		// is showing, calling this does nothing.
		if(mDialog != null)
			{
			mDialog.dismiss();
			mDialog = null;
			}
		}
}
