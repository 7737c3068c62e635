/*
 * Builds forecasts and observations by hand and checks ForecastsActivity's list and the chart
 * classes against them. listFor puts one station into a new global user and opens
 * ForecastsActivity for it, so the activity takes the forecasts from DataManager. The chart tests
 * build Chart objects and chart views straight on the application context. Unit preferences are
 * committed before the objects that read them are built. tearDown destroys the activity when one
 * was opened and clears the global user.
 */
package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evveza.roadmaster.charts.Chart;
import com.evveza.roadmaster.charts.ChartGridView;
import com.evveza.roadmaster.charts.ChartWindArrowBarView;
import com.evveza.roadmaster.charts.ChartYAxisView;
import com.evveza.roadmaster.charts.MGBarChartView;
import com.evveza.roadmaster.charts.MGLineChartView;
import com.evveza.roadmaster.model.Constants.ChartDataSourceTypes;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.Observation;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/* The rules the forecast list and the charts rest on, with small hand-made forecasts. */
@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set only by listFor; it stays null in the chart-only tests, which is why tearDown checks it.
	 */
	private ActivityController<ForecastsActivity> controller;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		DataManager.GetGlobalDataManager().user = null;
	}

	/**
	 * Fixes the wind direction at 90 for every forecast; fields not set here keep Forecast's
	 * defaults.
	 */
	private static Forecast forecast(Date dtg, double road, String symbol) {
		Forecast f = new Forecast();
		f.dtg = dtg;
		f.roadTemperatureValue = road;
		f.symbol = symbol;
		f.windDirection = 90;
		return f;
	}

	/**
	 * Whole hour in the default time zone, dayOffset days from today; at(1, 0) is midnight
	 * tomorrow, so at(0, 23) and at(1, 0) fall on different days.
	 */
	private static Date at(int dayOffset, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, dayOffset);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/* opens the list for a station whose forecasts are fresh, so the screen shows them without a download */
	private ListAdapter listFor(List<Forecast> forecasts) {
		Station station = new Station("Test");
		station.stationId = "T1";
		station.forecasts = forecasts;
		station.forecastsLastUpdate = new Date();
		User user = new User();
		// Adds to user.stations, so a new User must already hold a list that can grow.
		user.stations.add(station);
		DataManager.GetGlobalDataManager().user = user;
		controller = Robolectric.buildActivity(ForecastsActivity.class,
				new Intent(ctx, ForecastsActivity.class).putExtra("STATION_ID", "T1")).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.activity_forecasts_listview);
		// idleUntil runs the main looper until the list has its adapter.
		StandIn.idleUntil(() -> list.getAdapter() != null);
		return list.getAdapter();
	}

	@Test
	public void forecastsAreGroupedUnderOneHeaderPerDay() {
		// Five forecasts over three days: 22:00 and 23:00 today, 0:00 and 1:00 tomorrow, 0:00 the
		// day after. Each midnight starts a new group, giving eight rows: three day headers and
		// the five forecasts.
		Forecast a = forecast(at(0, 22), 1, null), b = forecast(at(0, 23), 1, null);
		Forecast c = forecast(at(1, 0), 1, null), d = forecast(at(1, 1), 1, null), e = forecast(at(2, 0), 1, null);
		ListAdapter adapter = listFor(new ArrayList<>(Arrays.asList(a, b, c, d, e)));
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		assertEquals(Arrays.asList(Formatters.FormatLongDayDate(a.dtg), a, b, Formatters.FormatLongDayDate(c.dtg), c, d,
				Formatters.FormatLongDayDate(e.dtg), e), rows);
		// A day header is view type 0 and a forecast row type 1.
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals(1, adapter.getItemViewType(1));
	}
	@Test
	public void cellsShowColoursConditionsSymbolsInChosenUnits() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("prefs_temperature_unit", "fahrenheit").commit();
		// In Fahrenheit, 20 °C shows as 68.0 (20 × 1.8 + 32) and -5 °C as 23.0. The column header
		// reads Temp. (°F).
		Forecast dark = forecast(at(1, 3), 20, "1111999");
		dark.isDay = false;
		// Text colour follows box brightness: the near-black temperature box and the light blue
		// condition box are paired with white and black text, the yellow box and the black box
		// with black and white.
		dark.roadTemperatureColor = Color.rgb(0x10, 0x10, 0x10);
		// An unknown condition is shown as "?".
		dark.roadConditionValue = "kUnknown";
		dark.roadConditionColor = Color.rgb(0x7C, 0xB6, 0xDF);
		Forecast light = forecast(at(1, 4), -5, null);
		light.roadTemperatureColor = Color.rgb(0xF4, 0xE7, 0x34);
		light.roadConditionValue = "WET";
		light.roadConditionColor = Color.BLACK;
		ListAdapter adapter = listFor(new ArrayList<>(Arrays.asList(dark, light)));
		assertEquals("Temp. (°F)", ((TextView) controller.get().findViewById(R.id.activity_forecasts_temp_short)).getText().toString());

		// Position 1, as position 0 is the day header; both forecasts fall tomorrow, at 3:00 and
		// 4:00, so the second one is at position 2.
		View cell = adapter.getView(1, null, null);
		TextView temp = (TextView) cell.findViewById(R.id.forecast_cell_temperature);
		assertEquals("68.0", temp.getText().toString());
		assertEquals(Color.WHITE, temp.getCurrentTextColor());
		assertEquals(dark.roadTemperatureColor, ((ColorDrawable) cell.findViewById(R.id.forecast_cell_temperature_box).getBackground()).getColor());
		TextView cond = (TextView) cell.findViewById(R.id.forecast_cell_condition);
		assertEquals("?", cond.getText().toString());
		assertEquals(Color.BLACK, cond.getCurrentTextColor());
		assertEquals(ctx.getResources().getColor(R.color.cell_night_background_color), ((ColorDrawable) cell.getBackground()).getColor());
		assertNotNull(((ImageView) cell.findViewById(R.id.forecast_cell_symbolimage)).getDrawable());

		// the recycled cell takes the second forecast: light box, white condition box text, no symbol
		cell = adapter.getView(2, cell, null);
		// temp and cond are the views taken from the first binding; the recycled cell keeps them,
		// so they show the second forecast.
		assertEquals("23.0", temp.getText().toString());
		assertEquals(Color.BLACK, temp.getCurrentTextColor());
		assertEquals("WET", cond.getText().toString());
		assertEquals(Color.WHITE, cond.getCurrentTextColor());
		assertEquals(ctx.getResources().getColor(R.color.cell_day_background_color), ((ColorDrawable) cell.getBackground()).getColor());
		assertNull(((ImageView) cell.findViewById(R.id.forecast_cell_symbolimage)).getDrawable());
	}

	@Test
	public void chartRangesFollowTheChosenUnits() {
		// °F for temperature, Beaufort for wind, mph for gusts, inches for rain and snow.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("prefs_temperature_unit", "fahrenheit")
				.putString("prefs_wind_unit", "bft").putString("prefs_gusts_unit", "mph")
				.putString("prefs_precipitation_unit", "inch").putString("prefs_snow_unit", "inch").commit();
		List<Forecast> forecasts = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Two forecasts tomorrow at 0:00 and 1:00. Road -25 and -15 °C, air -20 and -10, wind
			// 10 and 20, cloud cover 3, rain 25.4 mm then 0, snow 2.54 each.
			Forecast f = forecast(at(1, i), i == 0 ? -25 : -15, null);
			f.airTemperatureValue = i == 0 ? -20 : -10;
			f.windSpeed = 10 * (i + 1);
			f.cloudcover = 3;
			f.rainAmount = i == 0 ? 25.4 : 0;
			f.snowAmount = 2.54;
			f.hailAmount = 0;
			f.wetSnowAmount = 0;
			forecasts.add(f);
		}
		// road -13..5 °F padded by a quarter of the range and rounded out to whole degrees
		Chart road = new Chart(ctx, ChartDataSourceTypes.SURFACE_TEMPERATURE).setForecasts(forecasts);
		// -25 °C is -13 °F and -15 °C is 5 °F. The range of 18 padded by 4.5 gives -17.5 and 9.5,
		// rounded out to -18 and 10.
		assertEquals(-18, road.getMinimumBorder(), 0);
		assertEquals(10, road.getMaximumBorder(), 0);
		MGLineChartView view = new MGLineChartView(ctx);
		view.addChart(road);
		view.addChart(new Chart(ctx, ChartDataSourceTypes.AIR_TEMPERATURE).setForecasts(forecasts));
		// Air -20 to -10 °C is -4 to 14 °F, padded by 4.5 to -8.5 and 18.5, rounded out to -9 and
		// 19. The view spans both charts: -18 from the road, 19 from the air.
		assertEquals(-18, view.getMinimumValue(), 0);
		assertEquals(19, view.getMaximumValue(), 0);

		// wind is charted in the gusts unit (mph), from 0
		Chart wind = new Chart(ctx, ChartDataSourceTypes.WIND).setForecasts(forecasts);
		assertEquals(23.0156, wind.getValueForRecord(1), 1e-4);
		assertEquals(0, wind.getMinimumBorder(), 0);
		// 25.8925 is the largest value, 23.0156, times 1.125, so the top border lies an eighth
		// above it.
		assertEquals(25.8925, wind.getMaximumBorder(), 1e-4);

		// amounts in inches: the sum of all kinds (25.4 + 2.54), and snow summed over two records
		Chart amount = new Chart(ctx, ChartDataSourceTypes.PRECIPITATION_AMOUNT).setForecasts(forecasts);
		// Record 0 sums 25.4 mm of rain and 2.54 mm of snow to 27.94 mm, which is 1.1 inch.
		assertEquals(1.1, amount.getValueForRecord(0), 1e-6);
		assertEquals(0, amount.getMinimumBorder(), 0);
		Chart snow = new Chart(ctx, ChartDataSourceTypes.SNOW_AMOUNT_ACCUMULATED).setForecasts(forecasts);
		// Accumulated snow by record 1 is 2.54 + 2.54 = 5.08 mm, which is 0.2 inch.
		assertEquals(0.2, snow.getValueForRecord(1), 1e-6);

		// fixed ranges: cloud cover 0..9, percentages 0..110
		Chart cloud = new Chart(ctx, ChartDataSourceTypes.CLOUDCOVER).setForecasts(forecasts);
		assertEquals(0, cloud.getMinimumBorder(), 0);
		assertEquals(9, cloud.getMaximumBorder(), 0);
		// Humidity gets its fixed 0 to 110 range although no forecast sets it.
		assertEquals(110, new Chart(ctx, ChartDataSourceTypes.RELATIVE_HUMIDITY).setForecasts(forecasts).getMaximumBorder(), 0);
	}

	@Test
	public void chartsAddedAfterAllWereRemovedSetTheRangeAnew() {
		// All values are 0, so only the fixed ranges decide: after removeAllCharts, cloud cover's
		// maximum of 9 must replace humidity's 110.
		List<Forecast> forecasts = Arrays.asList(forecast(at(1, 0), 0, null), forecast(at(1, 1), 0, null));
		MGLineChartView view = new MGLineChartView(ctx);
		view.addChart(new Chart(ctx, ChartDataSourceTypes.RELATIVE_HUMIDITY).setForecasts(forecasts));
		view.removeAllCharts();
		view.addChart(new Chart(ctx, ChartDataSourceTypes.CLOUDCOVER).setForecasts(forecasts));
		assertEquals(9, view.getMaximumValue(), 0);
	}

	/* the chart screens draw the axes and grids before a forecast download brings their range */
	@Test
	public void axisAndGridDrawnBeforeTheirRangeIsSetAreDone() throws InterruptedException {
		// Neither view has a chart, so both draw with no range set. The daemon thread and the
		// ten-second join keep a draw that never returns from hanging the run; a live thread fails
		// the test.
		View[] views = { new ChartYAxisView(ctx), new ChartGridView(ctx) };
		Thread drawing = new Thread(() -> {
			for (View v : views) {
				v.layout(0, 0, 40, 100);
				v.draw(new Canvas(Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888)));
			}
		});
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(10000);
		assertFalse("still drawing", drawing.isAlive());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void barsWhosePaddingChangesWhileTheyAreDrawnShowTheNewPadding() {
		List<Forecast> forecasts = Arrays.asList(forecast(at(1, 0), 0, null), forecast(at(1, 1), 0, null));
		// Cloud cover 9 on the fixed 0 to 9 scale makes both bars full height.
		for (Forecast f : forecasts)
			f.cloudcover = 9;
		MGBarChartView bars = new MGBarChartView(ctx);
		bars.addChart(new Chart(ctx, ChartDataSourceTypes.CLOUDCOVER).setForecasts(forecasts));
		bars.layout(0, 0, 40, 20);
		Bitmap shown = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// the bars are drawn in the background, here behind other work that is still busy
		CountDownLatch busy = new CountDownLatch(1);
		// This task blocks the serial executor until busy is counted down. Bar drawing queued by
		// the next draws waits behind it, so the padding changes while that drawing is still
		// queued.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		bars.draw(new Canvas(shown));
		bars.setBarPadding(0);
		bars.draw(new Canvas(shown));
		// Frees the executor. Because it runs tasks in order, done becomes true only after all
		// drawing queued before it has finished.
		busy.countDown();
		final boolean[] done = { false };
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		StandIn.idleUntil(() -> done[0]);
		// Runs what the background drawing posted to the main thread, so the last draw shows its
		// result.
		shadowOf(Looper.getMainLooper()).idle();
		bars.draw(new Canvas(shown));
		// two 20 px cells: without padding the bar fills its cell up to the edge
		int bar = shown.getPixel(10, 10);
		assertNotEquals(0, bar);
		assertEquals(bar, shown.getPixel(19, 10));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void windArrowOfAnHourWiderThanTheBarIsHigh_staysInsideTheBar() {
		// every 5 minutes for two hours: 5 px cells, 60 px hours, a 40 px high bar
		List<Observation> observations = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			Observation o = new Observation();
			// 24 observations 5 minutes apart from tomorrow 10:00, all from the north; at 120 px
			// wide that gives 5 px per observation and 60 px per hour.
			o.dtg = new Date(at(1, 10).getTime() + i * 300000L);
			o.windDirection = 0;
			observations.add(o);
		}
		ChartWindArrowBarView bar = new ChartWindArrowBarView(ctx);
		bar.setObservations(observations);
		bar.layout(0, 0, 120, 40);
		Bitmap shown = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(shown));
		bar.draw(new Canvas(shown));
		// the first hour's arrow, 32 px high and centred, leaves the bottom rows plain
		assertEquals(Color.WHITE, shown.getPixel(30, 37));
	}
}
