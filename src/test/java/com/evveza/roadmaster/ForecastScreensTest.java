/*
 * Drives the forecast list, forecast charts and observation charts screens under Robolectric,
 * after a login that loads the dashboard. Each screen is opened with the intent extras STATION_ID,
 * or DOMAIN_NAME with SURFACE_TYPE. Every screen goes through start, which records its controller
 * so that closeScreens can tear them all down after the test. The screens load in the background,
 * so tests wait with StandIn.idleUntil for an adapter or view to appear, then idle the main looper
 * to run what was posted. The tests then check counts, titles, visibility and started intents, and
 * draw renders views with a size check on each app view.
 */
package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evveza.roadmaster.charts.MGChartView;
import com.evveza.roadmaster.charts.MGHorizontalScrollView;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Forecast;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/* The forecast list and the chart screens, started with the extras the dashboard and the map pass, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForecastScreensTest {
	/**
	 * The shared global DataManager, read after failed downloads to see whether the user was kept
	 * or cleared.
	 */
	private static final DataManager DM = DataManager.GetGlobalDataManager();
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of every screen opened through start, in order; closeScreens pauses, stops and
	 * destroys each one so that no screen outlives its test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void closeScreens() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
	}

	/* logs in and loads the dashboard, which brings the stations and domains */
	private static User loginWithDashboard() {
		User user = StandIn.loginWithDashboard(StandIn.USER, StandIn.PASSWORD);
		// A non-empty station list shows the dashboard load came through; the tests look up
		// stations such as 27100 in it.
		assertFalse(user.stations.isEmpty());
		return user;
	}

	/**
	 * Aims the given intent at the screen and runs it through create, start and resume with setup,
	 * then records the controller for teardown. setClass changes the intent in place, so an intent
	 * taken from getNextStartedActivity keeps its extras and only has its target set again.
	 */
	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(ctx, screen)).setup();
		opened.add(c);
		return c.get();
	}

	/**
	 * The arguments come in key and value pairs, so extras("STATION_ID", "27100") gives an intent
	 * with one string extra.
	 */
	private static Intent extras(String... keysAndValues) {
		Intent intent = new Intent();
		for (int i = 0; i < keysAndValues.length; i += 2)
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		return intent;
	}

	/**
	 * The adapter is set only when the background load delivers, so this waits for it. It then
	 * idles the main looper so that work posted along with the data runs before the rows are read.
	 */
	private static ListAdapter loadedList(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.activity_forecasts_listview);
		StandIn.idleUntil(() -> list.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getAdapter();
	}

	/**
	 * The screens put their title in a custom action bar view rather than in the activity title,
	 * so the title is read from the TextView inside that view.
	 */
	private static String headerTitle(Activity screen) {
		View header = ((AppCompatActivity) screen).getSupportActionBar().getCustomView();
		return ((TextView) header.findViewById(R.id.actionbar_header_title)).getText().toString();
	}

	/* draws a view as the screen would: every chart view and wind arrow shown must have a size, as they
	 * draw into bitmaps of their own size; twice, so that what the charts draw in the background comes out */
	private static void draw(View view) {
		assertSized(view);
		// Bitmap.createBitmap rejects a zero width or height, which is why assertSized checks the
		// sizes first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		final boolean[] drawn = { false };
		// The serial executor runs its tasks in order, so once this marker task has run, the
		// background chart work queued before it is done. The looper idle then delivers that
		// work's results to the views before the second draw.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drawn[0] = true);
		StandIn.idleUntil(() -> drawn[0]);
		shadowOf(Looper.getMainLooper()).idle();
		view.draw(new Canvas(bitmap));
	}

	private static void assertSized(View view) {
		// Gone or invisible views are not drawn, so they and all their children are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only the app's own view classes must have a size; platform views are not checked, but
		// their children still are.
		if (view.getClass().getName().startsWith("com.evveza.roadmaster."))
			assertTrue(view.getClass().getSimpleName(), view.getWidth() > 0 && view.getHeight() > 0);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				assertSized(((ViewGroup) view).getChildAt(i));
	}

	/* the whole column of charts, not just the part on screen */
	private static View chartsContent(Activity charts) {
		// The content frame holds a ScrollView whose single child is the column of charts. Drawing
		// that child rather than the ScrollView also covers the charts scrolled out of view.
		ViewGroup content = (ViewGroup) charts.findViewById(android.R.id.content);
		return ((ScrollView) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Counts only the Forecast items. The adapter also holds other items, such as the String day
	 * heading at position 0, so getCount alone would be higher.
	 */
	private static int forecastRows(ListAdapter adapter) {
		int n = 0;
		for (int i = 0; i < adapter.getCount(); i++)
			n += adapter.getItem(i) instanceof Forecast ? 1 : 0;
		return n;
	}

	@Test
	public void stationForecastListShowsTheForecastsByDayAndOpensTheCharts() {
		User user = loginWithDashboard();
		Station station = user.findStationWithId("27100");
		Activity screen = start(ForecastsActivity.class, extras("STATION_ID", "27100"));
		ListAdapter adapter = loadedList(screen);

		// 48 forecast rows come for station 27100, and a String day heading comes first, ahead of
		// any forecast.
		assertEquals(48, forecastRows(adapter));
		assertTrue(adapter.getItem(0) instanceof String);
		assertEquals(station.name, headerTitle(screen));
		// Position 1 is the first forecast row after the heading, and its weather symbol image
		// must have a drawable.
		View cell = adapter.getView(1, null, null);
		assertNotNull(((ImageView) cell.findViewById(R.id.forecast_cell_symbolimage)).getDrawable());
		assertEquals("km/h", ((TextView) screen.findViewById(R.id.activity_forecasts_wind_unit)).getText().toString());
		draw(screen.getWindow().getDecorView());

		// The two station buttons each start a chart screen with the same STATION_ID.
		// getNextStartedActivity takes the intent off the queue, so each click is checked before
		// the next one.
		screen.findViewById(R.id.activity_forecasts_obschartsbutton).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ObservationChartsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("27100", next.getStringExtra("STATION_ID"));
		screen.findViewById(R.id.activity_forecasts_forecastschartsbutton).performClick();
		next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ForecastChartsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("27100", next.getStringExtra("STATION_ID"));
	}

	@Test
	public void domainForecastListHidesTheStationButtonsAndOffersTheCharts() {
		loginWithDashboard();
		// A domain list is opened by name and surface type, and the surface code kBridge shows as
		// Bridge in the road type label.
		ForecastsActivity screen = start(ForecastsActivity.class, extras("DOMAIN_NAME", "Rozenburg", "SURFACE_TYPE", "kBridge"));
		ListAdapter adapter = loadedList(screen);

		assertEquals(48, forecastRows(adapter));
		assertEquals("Rozenburg", headerTitle(screen));
		assertEquals("Bridge", ((TextView) screen.findViewById(R.id.activity_forecasts_roadtype)).getText().toString());
		// The station button bar is gone for a domain, so the charts are offered through the
		// options menu instead.
		assertEquals(View.GONE, screen.findViewById(R.id.activity_forecast_topbuttonbar).getVisibility());

		// A RoboMenu lets the test build and select the options menu without an action bar; item 0
		// is the charts entry.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertEquals("Charts", menu.getItem(0).getTitle().toString());
		screen.onOptionsItemSelected(menu.getItem(0));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ForecastChartsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Rozenburg", next.getStringExtra("DOMAIN_NAME"));
		assertEquals("kBridge", next.getStringExtra("SURFACE_TYPE"));
	}

	@Test
	public void aStationThatIsNotFoundLeavesNoLoadingDialogUp() {
		loginWithDashboard();
		// No station has id 00000, so no loading dialog may be left showing. A dialog that was
		// never created also passes.
		start(ForecastsActivity.class, extras("STATION_ID", "00000"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog == null || !dialog.isShowing());
	}

	@Test
	public void forecastChartsChartTheForecastsAndScrollTogether() {
		loginWithDashboard();
		Activity list = start(ForecastsActivity.class, extras("DOMAIN_NAME", "Hoogvliet", "SURFACE_TYPE", "kBicyclePath"));
		loadedList(list);
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.getItem(0));
		// The charts are started with the very intent the list's menu item fired, so they get the
		// same domain extras a tap would pass.
		Activity charts = start(ForecastChartsActivity.class, shadowOf(list).getNextStartedActivity());

		assertEquals("Hoogvliet", headerTitle(charts));
		MGChartView temperature = (MGChartView) charts.findViewById(R.id.activity_charts_temperature_chart);
		// The temperature chart holds three graphs, and the first spans all 48 forecasts. A
		// minimum below the maximum shows that the axis got a real range.
		assertEquals(3, temperature.graphs.size());
		assertEquals(48, temperature.graphs.get(0).getNumberOfRecords());
		assertTrue(temperature.getMinimumValue() < temperature.getMaximumValue());
		MGChartView cloud = (MGChartView) charts.findViewById(R.id.activity_charts_cloudcover_chart);
		// The cloud cover chart tops out at 9 and the precipitation probability chart at 110.
		assertEquals(9, cloud.getMaximumValue(), 0);
		assertEquals(110, ((MGChartView) charts.findViewById(R.id.activity_charts_precprob_chart)).getMaximumValue(), 0);
		draw(chartsContent(charts));

		((MGHorizontalScrollView) charts.findViewById(R.id.activity_charts_wind_scroller)).scrollTo(200, 0);
		assertTrue(charts.findViewById(R.id.activity_charts_daybar_scroller).getScrollX() > 0);
		assertEquals(charts.findViewById(R.id.activity_charts_wind_scroller).getScrollX(),
				charts.findViewById(R.id.activity_charts_symbols_scroller).getScrollX());
	}
	@Test
	public void forecastChartsClosedWhileLoadingTakeNoLaterAnswer() {
		// A forecastsLastUpdate at the epoch makes the station's forecasts look old, so the charts
		// screen asks for a download.
		loginWithDashboard().findStationWithId("27100").forecastsLastUpdate = new Date(0);
		// the charts' download waits behind this task until the screen is closed
		CountDownLatch closed = new CountDownLatch(1);
		// This task holds the serial executor until the latch opens, so the screen's download,
		// queued behind it, cannot run before destroy.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				closed.await();
			} catch (InterruptedException e) {
			}
		});
		ActivityController<ForecastChartsActivity> c = Robolectric.buildActivity(ForecastChartsActivity.class,
				extras("STATION_ID", "27100").setClass(ctx, ForecastChartsActivity.class)).setup();
		MGChartView temperature = (MGChartView) c.get().findViewById(R.id.activity_charts_temperature_chart);
		// The screen is closed while its download is still queued; only then is the latch opened,
		// so the download answers a destroyed screen.
		c.pause().stop().destroy();
		closed.countDown();
		final boolean[] loaded = { false };
		// As in draw, the marker task runs only after the download before it is done, and the
		// looper idle delivers any result. The chart must still have no graphs.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded[0] = true);
		StandIn.idleUntil(() -> loaded[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, temperature.graphs.size());
	}

	@Test
	public void observationChartsChartTheStationsObservations() {
		loginWithDashboard();
		Activity charts = start(ObservationChartsActivity.class, extras("STATION_ID", "27100"));
		// The day bar is built only after the observations arrive, so its appearance marks the
		// load as done.
		StandIn.idleUntil(() -> charts.findViewById(R.id.activity_charts_daybar) != null);

		assertEquals("Charlois", headerTitle(charts));
		MGChartView temperature = (MGChartView) charts.findViewById(R.id.activity_charts_temperature_chart);
		// freezing, deep, tw1 and tw2 (both in the header), dew point and air
		assertEquals(6, temperature.graphs.size());
		assertEquals(48, temperature.graphs.get(0).getNumberOfRecords());
		// Station 27100 gives 2 graphs on the combined chart and shows the precipitation amount
		// chart; station 27103 below gives 8 and hides it.
		assertEquals(2, ((MGChartView) charts.findViewById(R.id.activity_charts_grelrumprecavail_chart)).graphs.size());
		assertEquals(View.VISIBLE, charts.findViewById(R.id.activity_charts_precamount).getVisibility());
		assertEquals(View.VISIBLE, charts.findViewById(R.id.activity_charts_wind).getVisibility());
		draw(chartsContent(charts));
		// then all charts scroll to the latest hours together
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int x = charts.findViewById(R.id.activity_charts_daybar_scroller).getScrollX();
		assertTrue(x > 0);
		assertEquals(x, charts.findViewById(R.id.activity_charts_wind_scroller).getScrollX());

		// a station measuring conductivity charts it in place of the precipitation amount
		Activity motorway = start(ObservationChartsActivity.class, extras("STATION_ID", "27103"));
		StandIn.idleUntil(() -> motorway.findViewById(R.id.activity_charts_daybar) != null);
		assertEquals(8, ((MGChartView) motorway.findViewById(R.id.activity_charts_grelrumprecavail_chart)).graphs.size());
		assertEquals(View.GONE, motorway.findViewById(R.id.activity_charts_precamount).getVisibility());
	}

	@Test
	public void noObservationsShowNoDataAndCloseTheCharts() {
		Station station = loginWithDashboard().findStationWithId("27100");
		// the stand-in always sends observations: a fresh empty list is taken as it is, without a download
		station.observations = new ArrayList<>();
		station.observationsLastUpdate = new Date();
		Activity charts = start(ObservationChartsActivity.class, extras("STATION_ID", "27100"));

		// The empty list brings the no-data toast and builds no charts. The screen closes itself
		// only once the clock moves on, which is checked by advancing 3 seconds.
		assertEquals(ctx.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		assertNull(charts.findViewById(R.id.activity_charts_daybar));
		assertFalse(charts.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(charts.isFinishing());
	}

	/**
	 * Waits for an alert other than the one given. ProgressDialog is also an AlertDialog, so it is
	 * ruled out. Passing the last alert lets a test wait for the next one.
	 */
	private static AlertDialog awaitAlert(AlertDialog previous) {
		StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void failedDownloadsShowTheAlert_theListLogsOutOnItsCodes() {
		User user = loginWithDashboard();
		// a station the server does not know: 404, an alert, and the user stays
		user.findStationWithId("27102").stationId = "99999";
		Activity list = start(ForecastsActivity.class, extras("STATION_ID", "99999"));
		AlertDialog alert = awaitAlert(null);
		assertEquals(ctx.getString(R.string.connection_failed), shadowOf(alert).getTitle().toString());
		assertEquals(ctx.getString(R.string.connection_failed_timeout), shadowOf(alert).getMessage().toString());
		assertFalse(list.isFinishing());

		// a token the server does not know: 401; the charts only tell it
		user.token = "unknown";
		Activity charts = start(ObservationChartsActivity.class, extras("STATION_ID", "27100"));
		alert = awaitAlert(alert);
		assertEquals(ctx.getString(R.string.login_failed), shadowOf(alert).getTitle().toString());
		assertEquals(ctx.getString(R.string.login_failed_forbidden), shadowOf(alert).getMessage().toString());
		assertFalse(charts.isFinishing());
		// The charts screen keeps the same user in the DataManager after the 401.
		assertEquals(user, DM.user);

		// while the list logs out and closes
		Activity list2 = start(ForecastsActivity.class, extras("STATION_ID", "27100"));
		StandIn.idleUntil(list2::isFinishing);
		assertNull(DM.user);
	}
}
