/*
 * Shows a stack of forecast charts for a single station or for one surface type of a domain,
 * picked by the intent extras. onCreate resolves that source, binds the chart, grid, header and
 * axis views, writes unit-labelled header titles, registers as the forecast-feed listener and
 * starts an async download. When the feed reports success, onForecastDataUpdated takes the
 * forecast list from the resolved source, and updateData rebuilds each panel's series and passes
 * the chart's min and max to its grid and y axis. onScrollChanged moves every registered
 * horizontal scroller to the same x offset, so the day bar, the symbols and all panels stay
 * aligned in time. onDestroy drops the listener registration and destroys the views.
 */
package com.evveza.roadmaster;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.evveza.roadmaster.charts.Chart;
import com.evveza.roadmaster.charts.ChartConstants;
import com.evveza.roadmaster.charts.ChartDayBarView;
import com.evveza.roadmaster.charts.ChartGridView;
import com.evveza.roadmaster.charts.ChartHeaderView;
import com.evveza.roadmaster.charts.ChartRoadConditionBarView;
import com.evveza.roadmaster.charts.ChartSymbolBarView;
import com.evveza.roadmaster.charts.ChartWindArrowBarView;
import com.evveza.roadmaster.charts.ChartYAxisView;
import com.evveza.roadmaster.charts.MGBarChartView;
import com.evveza.roadmaster.charts.MGHorizontalScrollView;
import com.evveza.roadmaster.charts.MGIScrollViewListener;
import com.evveza.roadmaster.charts.MGLineChartView;
import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Domain;
import com.evveza.roadmaster.model.DomainValue;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.IForecastFeedEventListener;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.UnitManager;
import com.evveza.roadmaster.views.ActionBarHeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the scroll listener of every registered scroller and as the listener of the shared
 * forecast feed.
 */
public class ForecastChartsActivity extends AppCompatActivity implements MGIScrollViewListener, IForecastFeedEventListener
{
	private static final String TAG = "ForecastChartsActivity";
	
	/**
	 * Resolved from the STATION_ID extra; stays null when the extra is absent or no station of the
	 * user matches.
	 */
	private Station mStation;
	
	private Domain mDomain;
	
	/**
	 * Entry of mDomain for the SURFACE_TYPE extra; it is looked up only after mDomain is found, so
	 * it is null whenever mDomain is.
	 */
	private DomainValue mDomainValue;
	
	private ActionBar mBar;
	
	private ActionBarHeaderView mHeaderView;
	
	/**
	 * Created in onCreate only after the user check passes, so onDestroy uses null here to tell
	 * that no views were bound.
	 */
	private List<MGHorizontalScrollView> mScrollers;
	
	private ChartDayBarView mDayBarView;
	
	private ChartSymbolBarView mSymbolBarView;
	
	private ChartHeaderView mSymbolBarHeaderView;

    /**
     * Holds three series: surface, air and dewpoint temperature.
     */
    private MGLineChartView mTemperatureChartView;

    private ChartGridView mTemperatureChartGridView;	

    private ChartHeaderView mTemperatureChartHeaderView;
	
    private ChartYAxisView mTemperatureChartYAxisView;

    private ChartRoadConditionBarView mTemperatureRoadConditionBarView;

    private MGBarChartView mCloudCoverChartView;

    private ChartGridView mCloudCoverChartGridView;	

    private ChartHeaderView mCloudCoverChartHeaderView;
	
    private ChartYAxisView mCloudCoverChartYAxisView;

    private MGLineChartView mPrecProbChartView;

    private ChartGridView mPrecProbChartGridView;	

    private ChartHeaderView mPrecProbChartHeaderView;
	
    private ChartYAxisView mPrecProbChartYAxisView;

    private MGBarChartView mPrecAmountChartView;

    private ChartGridView mPrecAmountChartGridView;	

    private ChartHeaderView mPrecAmountChartHeaderView;
	
    private ChartYAxisView mPrecAmountChartYAxisView;

    private MGLineChartView mPrecAccumChartView;

    private ChartGridView mPrecAccumChartGridView;	

    private ChartHeaderView mPrecAccumChartHeaderView;
	
    private ChartYAxisView mPrecAccumChartYAxisView;

    private MGLineChartView mRelHumChartView;

    private ChartGridView mRelHumChartGridView;	

    private ChartHeaderView mRelHumChartHeaderView;
	
    private ChartYAxisView mRelHumChartYAxisView;

    private MGLineChartView mWindChartView;

    private ChartGridView mWindChartGridView;	

    private ChartHeaderView mWindChartHeaderView;
	
    private ChartYAxisView mWindChartYAxisView;

    /**
     * Fed the same forecast list as the wind chart.
     */
    private ChartWindArrowBarView mWindArrowBarView;
    
    private void addSymbolBar()
    {
    	// The symbol bar's header gets a single title with no "color" entry, unlike the chart
    	// headers.
    	mSymbolBarView = (ChartSymbolBarView)findViewById(R.id.activity_charts_symbolbar_bar);
    	mSymbolBarHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_symbolbar_header);
    	
    	List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle weatherTitle = new Bundle();
		weatherTitle.putString("title", getResources().getString(R.string.weather));
		headerNames.add(weatherTitle);
		mSymbolBarHeaderView.setTitleNameBundles(headerNames);
    }
    
    /**
     * Must run after onCreate has resolved mStation and mDomainValue, because the first header
     * title depends on them.
     */
    private void addTemperatureChart()
    {
        mTemperatureChartView = (MGLineChartView)findViewById(R.id.activity_charts_temperature_chart);
        mTemperatureChartGridView = (ChartGridView)findViewById(R.id.activity_charts_temperature_grid);
        mTemperatureRoadConditionBarView = (ChartRoadConditionBarView)findViewById(R.id.activity_charts_temperature_condition_bar);
        
		List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle surface = new Bundle();
        String title = getResources().getString(R.string.temperature);
        // A station source names the first series road temperature; with no station and no domain
        // value the generic temperature title stays.
        if (mStation != null) {
            title = getResources().getString(R.string.road_temperature);
        }
        if (mDomainValue != null) {
            // Surface types match case-insensitively, so "KBRIDGE" gives the bridge title; a type
            // matching none of the three keeps the title chosen above.
            if(mDomainValue.surfaceType.equalsIgnoreCase("kRoad")) {
                title = getResources().getString(R.string.road_temperature);
            }
            if(mDomainValue.surfaceType.equalsIgnoreCase("kBridge")) {
                title = getResources().getString(R.string.bridge_temperature);
            }
            if(mDomainValue.surfaceType.equalsIgnoreCase("kBicyclePath")) {
                title = getResources().getString(R.string.bicyclepath_temperature);
            }
        }
		// Each header bundle carries a "title" and a "color"; the three entries follow the same
		// surface, air, dewpoint order as the series added in updateData.
		surface.putString("title", title + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
		surface.putInt("color", ChartConstants.COLOR_TEMPERATURE_ROAD);
		headerNames.add(surface);
		Bundle air = new Bundle();
		air.putString("title", getResources().getString(R.string.temperature_air) + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
		air.putInt("color", ChartConstants.COLOR_TEMPERATURE_AIR);
		headerNames.add(air);
		Bundle dewp = new Bundle();
		dewp.putString("title", getResources().getString(R.string.temperature_dewpoint) + " (" + Formatters.FormatTemperatureUnit(getApplicationContext()) + ")");
		dewp.putInt("color", ChartConstants.COLOR_TEMPERATURE_DEWPOINT);
		headerNames.add(dewp);
		mTemperatureChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_temperature_header);
		mTemperatureChartHeaderView.setTitleNameBundles(headerNames);

		mTemperatureChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_temperature_axis);
    }
    
    private void addCloudCoverChart()
    {
        mCloudCoverChartView = (MGBarChartView)findViewById(R.id.activity_charts_cloudcover_chart);
        mCloudCoverChartGridView = (ChartGridView)findViewById(R.id.activity_charts_cloudcover_grid);
        // The grid and the y axis both get 8 horizontal lines.
        mCloudCoverChartGridView.setNumberOfHorizontalLines(8);

        
		List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle cloudCoverTitle = new Bundle();
		cloudCoverTitle.putString("title", getResources().getString(R.string.cloudcover_withunit));
		cloudCoverTitle.putInt("color", Color.DKGRAY);
		headerNames.add(cloudCoverTitle);
		mCloudCoverChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_cloudcover_header);
		mCloudCoverChartHeaderView.setTitleNameBundles(headerNames);

		mCloudCoverChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_cloudcover_axis);
        mCloudCoverChartYAxisView.setNumberOfHorizontalLines(8);
        // Decimals are hidden on the axis labels.
        mCloudCoverChartYAxisView.setHideDecimals(true);
    }
    
    private void addPrecProbChart()
    {
        mPrecProbChartView = (MGLineChartView)findViewById(R.id.activity_charts_precprob_chart);
        mPrecProbChartGridView = (ChartGridView)findViewById(R.id.activity_charts_precprob_grid);

        
		List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle precProbTitle = new Bundle();
		precProbTitle.putString("title", getResources().getString(R.string.precipitation_probability) + " (%)");
		precProbTitle.putInt("color", Color.DKGRAY);
		headerNames.add(precProbTitle);
		mPrecProbChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_precprob_header);
		mPrecProbChartHeaderView.setTitleNameBundles(headerNames);

		mPrecProbChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_precprob_axis);
        // 11 horizontal lines mark 10 equal intervals on the axis.
        mPrecProbChartYAxisView.setNumberOfHorizontalLines(11);
        mPrecProbChartYAxisView.setHideDecimals(true);
    }
    
    private void addPrecAmountChart()
    {
        mPrecAmountChartView = (MGBarChartView)findViewById(R.id.activity_charts_precamount_chart);
        mPrecAmountChartGridView = (ChartGridView)findViewById(R.id.activity_charts_precamount_grid);

        
		List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle rainTitle = new Bundle();
		// The header lists four precipitation kinds, yet updateData adds a single
		// PRECIPITATION_AMOUNT series to this chart.
		rainTitle.putString("title", getResources().getString(R.string.rain) + " (" + Formatters.FormatPrecipitationAmountUnit(getApplicationContext()) + ")");
		rainTitle.putInt("color", ChartConstants.COLOR_RAIN);
		headerNames.add(rainTitle);
		Bundle rainSnowTitle = new Bundle();
		rainSnowTitle.putString("title", getResources().getString(R.string.rainsnow) + " (" + Formatters.FormatPrecipitationAmountUnit(getApplicationContext()) + ")");
		rainSnowTitle.putInt("color", ChartConstants.COLOR_RAINSNOW);
		headerNames.add(rainSnowTitle);
		Bundle snowTitle = new Bundle();
		// Snow takes its unit from the snow formatter, while rain, rain/snow and hail use the
		// precipitation unit.
		snowTitle.putString("title", getResources().getString(R.string.snow) + " (" + Formatters.FormatSnowAmountUnit(getApplicationContext()) + ")");
		snowTitle.putInt("color", ChartConstants.COLOR_SNOW);
		headerNames.add(snowTitle);
		Bundle hailTitle = new Bundle();
		hailTitle.putString("title", getResources().getString(R.string.hail) + " (" + Formatters.FormatPrecipitationAmountUnit(getApplicationContext()) + ")");
		hailTitle.putInt("color", ChartConstants.COLOR_HAIL);
		headerNames.add(hailTitle);

		mPrecAmountChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_precamount_header);
		mPrecAmountChartHeaderView.setTitleNameBundles(headerNames);	
		
		mPrecAmountChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_precamount_axis);
    }

    private void addPrecAccumChart()
    {
        mPrecAccumChartView = (MGLineChartView)findViewById(R.id.activity_charts_precaccum_chart);
        mPrecAccumChartGridView = (ChartGridView)findViewById(R.id.activity_charts_precaccum_grid);

        
		List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle rainTitle = new Bundle();
		// Only the first entry carries the "accumulated" prefix; the three entries follow the
		// rain, rain/snow, snow order of the series in updateData.
		rainTitle.putString("title", getResources().getString(R.string.accumulated) + ": " + getResources().getString(R.string.rain) + " (" + Formatters.FormatPrecipitationAmountUnit(getApplicationContext()) + ")");
		rainTitle.putInt("color", ChartConstants.COLOR_RAIN);
		headerNames.add(rainTitle);
		Bundle rainSnowTitle = new Bundle();
		rainSnowTitle.putString("title", getResources().getString(R.string.rainsnow) + " (" + Formatters.FormatPrecipitationAmountUnit(getApplicationContext()) + ")");
		rainSnowTitle.putInt("color", ChartConstants.COLOR_RAINSNOW);
		headerNames.add(rainSnowTitle);
		Bundle snowTitle = new Bundle();
		snowTitle.putString("title", getResources().getString(R.string.snow) + " (" + Formatters.FormatSnowAmountUnit(getApplicationContext()) + ")");
		snowTitle.putInt("color", ChartConstants.COLOR_SNOW);
		headerNames.add(snowTitle);

		mPrecAccumChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_precaccum_header);
		mPrecAccumChartHeaderView.setTitleNameBundles(headerNames);	
		
		mPrecAccumChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_precaccum_axis);
    }
    
    private void addRelHumChart()
    {
        mRelHumChartView = (MGLineChartView)findViewById(R.id.activity_charts_relhum_chart);
        mRelHumChartGridView = (ChartGridView)findViewById(R.id.activity_charts_relhum_grid);

        
		List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle relHumTitle = new Bundle();
		relHumTitle.putString("title", getResources().getString(R.string.relative_humidity) + " (%)");
		relHumTitle.putInt("color", ChartConstants.COLOR_RELATIVE_HUMIDITY);
		headerNames.add(relHumTitle);
		mRelHumChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_relhum_header);
		mRelHumChartHeaderView.setTitleNameBundles(headerNames);

		mRelHumChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_relhum_axis);
        // 11 lines, so 10 intervals, with decimals hidden as on the other percentage panel.
        mRelHumChartYAxisView.setNumberOfHorizontalLines(11);
        mRelHumChartYAxisView.setHideDecimals(true);
    }
    
    private boolean isBeaufort()
    {
    	// Compares the stored wind speed unit key, case-insensitively, with the Beaufort key from
    	// the resources.
    	String windUnitKey = UnitManager.getWindSpeedUnitKey(this);
    	
    	return windUnitKey.equalsIgnoreCase(getResources().getString(R.string.kwind_unit_bft));
    }
    
    private void addWindChart()
    {
        mWindChartView = (MGLineChartView)findViewById(R.id.activity_charts_wind_chart);
        mWindChartGridView = (ChartGridView)findViewById(R.id.activity_charts_wind_grid);
        mWindArrowBarView = (ChartWindArrowBarView)findViewById(R.id.activity_charts_wind_arrow_bar);

        
		List<Bundle> headerNames = new ArrayList<Bundle>();
		Bundle windTitle = new Bundle();
		// Wind speed and gusts both take their unit from the gusts speed formatter, so the two
		// share one axis unit.
		windTitle.putString("title", getResources().getString(R.string.wind_speed) + " (" + Formatters.FormatGustsSpeedUnit(getApplicationContext()) + ")");
		windTitle.putInt("color", ChartConstants.COLOR_WINDSPEED);
		headerNames.add(windTitle);
		Bundle gustsTitle = new Bundle();
		gustsTitle.putString("title", getResources().getString(R.string.wind_gusts) + " (" + Formatters.FormatGustsSpeedUnit(getApplicationContext()) + ")");
		gustsTitle.putInt("color", ChartConstants.COLOR_GUSTS);
		headerNames.add(gustsTitle);

		mWindChartHeaderView = (ChartHeaderView)findViewById(R.id.activity_charts_wind_header);
		mWindChartHeaderView.setTitleNameBundles(headerNames);					

		mWindChartYAxisView = (ChartYAxisView)findViewById(R.id.activity_charts_wind_axis);
        mWindChartYAxisView.setHideDecimals(true);
    }
	
	
	/**
	 * mScrollers must already exist; onCreate creates the list before the first call.
	 */
	private void addScrollerWithId(int id)
	{
		MGHorizontalScrollView hsv = (MGHorizontalScrollView) findViewById(id);
		// With this registration, any scroll of this view reaches onScrollChanged and is copied to
		// the others.
		hsv.setScrollViewListener(this);
		mScrollers.add(hsv);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// With no logged-in user the screen closes without a layout, leaving every view field and
		// mScrollers null.
		if(DataManager.GetGlobalDataManager().user == null)
		{
			finish();
		}
		else
		{
			setContentView(R.layout.activity_charts_forecasts);
			
			mDayBarView = (ChartDayBarView)findViewById(R.id.activity_charts_daybar);
	
			// Must be created before the addScrollerWithId calls below, which append to it.
			mScrollers = new ArrayList<MGHorizontalScrollView>();
	
			mBar = getSupportActionBar();
			mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mBar.setDisplayHomeAsUpEnabled(true);
			mBar.setHomeButtonEnabled(true);
			// The built-in title is hidden; the custom header view below shows title and subtitle.
			mBar.setDisplayShowTitleEnabled(false);
			mBar.setDisplayShowCustomEnabled(true);
			mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_background));

			mHeaderView = new ActionBarHeaderView(getApplicationContext());
			mBar.setCustomView(mHeaderView);
	
			Bundle extras = getIntent().getExtras();
	
			// set title
			if (extras != null) 
			{
				if(extras.containsKey("STATION_ID"))
				{
					// findStationWithId is called on the user, which the check above ensured is
					// non-null.
					mStation = DataManager.GetGlobalDataManager().user.findStationWithId(extras.getString("STATION_ID"));
					
					if(mStation != null)
					{
						mHeaderView.setTitle(mStation.name);					
						mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mStation.forecastsLastUpdate), false);
					}
				}
				
				// When both a station and a domain extra resolve, the domain name set here
				// replaces the station title.
				if(extras.containsKey("DOMAIN_NAME"))
				{
					mDomain = DataManager.GetGlobalDataManager().user.findDomainWithName(extras.getString("DOMAIN_NAME"));
					
					if(mDomain != null)
					{
						mHeaderView.setTitle(mDomain.name);
						
						if(extras.containsKey("SURFACE_TYPE"))
						{
							// The subtitle with the last refresh date is set only if the surface
							// type also resolves; otherwise the domain title has no subtitle.
							mDomainValue = mDomain.findDomainValueForSurfaceType(extras.getString("SURFACE_TYPE"));
							
							if(mDomainValue != null)
							{
								mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mDomainValue.forecastsLastUpdate), false);
							}
						}
					}
				}
			}
	
			// Nine scrollers are registered: the day bar, the symbol bar and the seven chart
			// panels.
			addScrollerWithId(R.id.activity_charts_daybar_scroller);
			addScrollerWithId(R.id.activity_charts_symbols_scroller);
			addScrollerWithId(R.id.activity_charts_temperature_scroller);
			addScrollerWithId(R.id.activity_charts_cloudcover_scroller);
			addScrollerWithId(R.id.activity_charts_precprob_scroller);
			addScrollerWithId(R.id.activity_charts_precamount_scroller);
			addScrollerWithId(R.id.activity_charts_precaccum_scroller);
			addScrollerWithId(R.id.activity_charts_relhum_scroller);
			addScrollerWithId(R.id.activity_charts_wind_scroller);
	
			// The add calls run after the extras are read, so addTemperatureChart sees the
			// resolved station or domain value.
			addSymbolBar();
			addTemperatureChart();
			addCloudCoverChart();
			addPrecProbChart();
			addPrecAmountChart();
			addPrecAccumChart();
			addRelHumChart();
			addWindChart();
	
			// The listener is set before either download starts, so a callback cannot arrive
			// unheard.
			DataManager.GetGlobalDataManager().setForecastFeedEventListener(this);
			
			
			// If both a station and a domain value resolved, both downloads start and report to
			// the same listener.
			if(mStation != null)
				DataManager.GetGlobalDataManager().downloadForecastFeedAsync(mStation, false);
			
			// The domain download needs the surface type, so it starts only when mDomainValue also
			// resolved.
			if(mDomain != null && mDomainValue != null)
				DataManager.GetGlobalDataManager().downloadForecastFeedAsync(mDomain, mDomainValue.surfaceType, false);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    
	    // A download still running must not call back into this closed screen. The forecast list
	    // below may have taken the listener over already, and keeps it.
	    if(DataManager.GetGlobalDataManager().getForecastFeedEventListener() == this)
	    	DataManager.GetGlobalDataManager().setForecastFeedEventListener(null);
	    
	    // views are only created when a user was present in onCreate
	    if(mScrollers == null)
	    	return;
	    
	    // Every view below was bound by the add methods in onCreate, which run whenever mScrollers
	    // is non-null.
	    mSymbolBarHeaderView.destroy();
	    mSymbolBarView.destroy();
	    mDayBarView.destroy();
	    
	    mCloudCoverChartView.destroy();
	    mCloudCoverChartGridView.destroy();
	    mCloudCoverChartHeaderView.destroy();
	    mCloudCoverChartYAxisView.destroy();
	    
	    mPrecAccumChartView.destroy();
	    mPrecAccumChartGridView.destroy();
	    mPrecAccumChartHeaderView.destroy();
	    mPrecAccumChartYAxisView.destroy();

	    mPrecAmountChartView.destroy();
	    mPrecAmountChartGridView.destroy();
	    mPrecAmountChartHeaderView.destroy();
	    mPrecAmountChartYAxisView.destroy();
	    
	    mPrecProbChartView.destroy();
	    mPrecProbChartGridView.destroy();
	    mPrecProbChartHeaderView.destroy();
	    mPrecProbChartYAxisView.destroy();
	    
	    mTemperatureChartView.destroy();
	    mTemperatureChartGridView.destroy();
	    mTemperatureChartHeaderView.destroy();
	    mTemperatureChartYAxisView.destroy();
	    mTemperatureRoadConditionBarView.destroy();
	    
	    mRelHumChartView.destroy();
	    mRelHumChartGridView.destroy();
	    mRelHumChartHeaderView.destroy();
	    mRelHumChartYAxisView.destroy();
	    
	    mWindChartView.destroy();
	    mWindChartGridView.destroy();
	    mWindChartHeaderView.destroy();
	    mWindChartYAxisView.destroy();
	    mWindArrowBarView.destroy();
	}
		
	@Override
	public void onBackPressed ()
	{
		// Closes this screen directly instead of using the default back handling.
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{		
			// The home (up) button closes this screen.
			case android.R.id.home:
				this.finish();
			break;			
			
			default:
			break;
		} 
		
		// True is returned for every item, so no selection is handed on to the superclass.
		return true;
	}

	@Override
	public void onScrollChanged(View sender, int x, int y, int oldx, int oldy) 
	{
		// Example: dragging the temperature panel to x = 240 moves the other eight scrollers to x
		// = 240, each keeping its own y.
		for(MGHorizontalScrollView scroller : mScrollers)
		{
			// The sender is skipped because it is already at x.
			if(scroller != sender)
				scroller.scrollTo(x, scroller.getScrollY());
		}
	}

	@Override
	public void onForecastDataUpdateFailed(int statuscode) 
	{
		// Shows the status code of the failed download in an alert dialog; the charts keep what
		// they showed before.
		DataManager.ShowAlertDialog(this, statuscode);
	}
	
	@Override
	public void onForecastDataUpdated()
	{
		List<Forecast> forecasts = null;
		
		// Both sources are checked in turn; if a station and a domain value are both set, the
		// domain value's forecasts and refresh date win because they are read last.
		if(mStation != null)			
		{
			forecasts = mStation.forecasts;	
			
			mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mStation.forecastsLastUpdate), false);
		}
		
		if(mDomainValue != null)
		{
			forecasts = mDomainValue.forecasts;					
			
			mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(mDomainValue.forecastsLastUpdate), false);				
		}
		
		// With neither source resolved the list stays null and the charts are not touched.
		if(forecasts != null)
		{
			updateData(forecasts);
		}
	}
	
	/**
	 * Runs for every successful feed update, so each panel clears its series before adding new
	 * ones; otherwise a second download would stack duplicate series.
	 */
	private void updateData(List<Forecast> forecasts)
	{
		// The day bar and symbol bar take the raw list and need no range.
		mDayBarView.setForecasts(forecasts);
		mSymbolBarView.setForecasts(forecasts);
		
		// temperature
        Chart roadTempChart = new Chart(this, Constants.ChartDataSourceTypes.SURFACE_TEMPERATURE).setForecasts(forecasts);
        Chart airTempChart = new Chart(this, Constants.ChartDataSourceTypes.AIR_TEMPERATURE).setForecasts(forecasts);
        Chart dewpTempChart = new Chart(this, Constants.ChartDataSourceTypes.DEWPOINT).setForecasts(forecasts);
        
        // Series are added in the same order as the header entries made in addTemperatureChart.
        mTemperatureChartView.removeAllCharts();
        mTemperatureChartView.addChart(roadTempChart);		
        mTemperatureChartView.addChart(airTempChart);		
        mTemperatureChartView.addChart(dewpTempChart);		
     
        // Min and max are read only after all three addChart calls, so the axis and grid get the
        // view's range with every series in place.
        mTemperatureChartYAxisView.setMinimum(mTemperatureChartView.getMinimumValue());
        mTemperatureChartYAxisView.setMaximum(mTemperatureChartView.getMaximumValue());
         
        mTemperatureChartGridView.setForecasts(forecasts);
        mTemperatureChartGridView.setMinimum(mTemperatureChartView.getMinimumValue());
        mTemperatureChartGridView.setMaximum(mTemperatureChartView.getMaximumValue());
        // Only the temperature grid turns on the zero line.
        mTemperatureChartGridView.setShowZeroLine(true);

        mTemperatureRoadConditionBarView.setForecasts(forecasts);

        // cloudcover
        
        Chart cloudCover = new Chart(this, Constants.ChartDataSourceTypes.CLOUDCOVER).setForecasts(forecasts);
		
        mCloudCoverChartView.removeAllCharts();
        mCloudCoverChartView.addChart(cloudCover);
        // The grid and axis take the same min and max as the chart, so grid lines and labels match
        // the bars.
        mCloudCoverChartGridView.setMinimum(mCloudCoverChartView.getMinimumValue());
        mCloudCoverChartGridView.setMaximum(mCloudCoverChartView.getMaximumValue());
        
        mCloudCoverChartYAxisView.setMinimum(mCloudCoverChartView.getMinimumValue());
        mCloudCoverChartYAxisView.setMaximum(mCloudCoverChartView.getMaximumValue());
        
		mCloudCoverChartGridView.setForecasts(forecasts);
		
        // precipitation probability
        
        Chart precProb = new Chart(this, Constants.ChartDataSourceTypes.PRECIPITATION_PROBABILITY).setForecasts(forecasts);
		
        mPrecProbChartView.removeAllCharts();
        // One series; the min and max below come from it alone.
        mPrecProbChartView.addChart(precProb);
        
        mPrecProbChartGridView.setMinimum(mPrecProbChartView.getMinimumValue());
        mPrecProbChartGridView.setMaximum(mPrecProbChartView.getMaximumValue());
        
        mPrecProbChartYAxisView.setMinimum(mPrecProbChartView.getMinimumValue());
        mPrecProbChartYAxisView.setMaximum(mPrecProbChartView.getMaximumValue());
        
		mPrecProbChartGridView.setForecasts(forecasts);

        // precipitation amount
        
        Chart precAmount = new Chart(this, Constants.ChartDataSourceTypes.PRECIPITATION_AMOUNT).setForecasts(forecasts);
		
        mPrecAmountChartView.removeAllCharts();
        // A single series covers all precipitation kinds listed in the panel header.
        mPrecAmountChartView.addChart(precAmount);
        
        mPrecAmountChartGridView.setMinimum(mPrecAmountChartView.getMinimumValue());
        mPrecAmountChartGridView.setMaximum(mPrecAmountChartView.getMaximumValue());
        
        mPrecAmountChartYAxisView.setMinimum(mPrecAmountChartView.getMinimumValue());
        mPrecAmountChartYAxisView.setMaximum(mPrecAmountChartView.getMaximumValue());
		mPrecAmountChartGridView.setForecasts(forecasts);
        
		// precipitation accumulated
		
		Chart rainAccum = new Chart(this, Constants.ChartDataSourceTypes.RAIN_AMOUNT_ACCUMULATED).setForecasts(forecasts);
        Chart rainSnowAccum = new Chart(this, Constants.ChartDataSourceTypes.PRECIPITATION_AMOUNT_ACCUMULATED).setForecasts(forecasts);
        Chart snowAccum = new Chart(this, Constants.ChartDataSourceTypes.SNOW_AMOUNT_ACCUMULATED).setForecasts(forecasts);
        
        // Three accumulated series, added in the rain, rain/snow, snow order of the header
        // entries.
        mPrecAccumChartView.removeAllCharts();
        mPrecAccumChartView.addChart(rainAccum);
        mPrecAccumChartView.addChart(rainSnowAccum);
        mPrecAccumChartView.addChart(snowAccum);
        
        // Read after all three series are added, so the range covers every accumulated curve.
        mPrecAccumChartGridView.setMinimum(mPrecAccumChartView.getMinimumValue());
        mPrecAccumChartGridView.setMaximum(mPrecAccumChartView.getMaximumValue());
   
        mPrecAccumChartYAxisView.setMinimum(mPrecAccumChartView.getMinimumValue());
        mPrecAccumChartYAxisView.setMaximum(mPrecAccumChartView.getMaximumValue());
        
		mPrecAccumChartGridView.setForecasts(forecasts);
		
        // relative humidity
        
		Chart relHum = new Chart(this, Constants.ChartDataSourceTypes.RELATIVE_HUMIDITY).setForecasts(forecasts);
		
        mRelHumChartView.removeAllCharts();
        // One series; its range feeds both grid and axis below.
        mRelHumChartView.addChart(relHum);
        
        mRelHumChartGridView.setMinimum(mRelHumChartView.getMinimumValue());
        mRelHumChartGridView.setMaximum(mRelHumChartView.getMaximumValue());
        
        mRelHumChartYAxisView.setMinimum(mRelHumChartView.getMinimumValue());
        mRelHumChartYAxisView.setMaximum(mRelHumChartView.getMaximumValue());
        
		mRelHumChartGridView.setForecasts(forecasts);

        // wind
        
		Chart wind = new Chart(this, Constants.ChartDataSourceTypes.WIND).setForecasts(forecasts);
        Chart gusts = new Chart(this, Constants.ChartDataSourceTypes.GUSTS).setForecasts(forecasts);
        
        // Wind speed and gusts share one chart, so the range below is read after both are added.
        mWindChartView.removeAllCharts();
        mWindChartView.addChart(wind);
        mWindChartView.addChart(gusts);
        
        mWindChartGridView.setMinimum(mWindChartView.getMinimumValue());
        mWindChartGridView.setMaximum(mWindChartView.getMaximumValue());
        
        mWindChartYAxisView.setMinimum(mWindChartView.getMinimumValue());
        mWindChartYAxisView.setMaximum(mWindChartView.getMaximumValue());
        
		mWindChartGridView.setForecasts(forecasts);
		
		// The arrow bar shares the forecast list with the wind chart.
		mWindArrowBarView.setForecasts(forecasts);
	}	
}
