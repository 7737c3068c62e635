/*
 * Logs in through StandIn before each test, builds MainActivity and waits for the dashboard list's
 * first adapter, then checks what the list shows and where taps lead. No started activity is run;
 * each tap's result is read as the next started Intent from the activity's Robolectric shadow.
 * list, waitForRows and pull are package-level so DashboardRulesTest can use them too. After each
 * test, background work is finished first, then the activity is torn down and DataManager's global
 * user cleared, so the next login starts from nothing.
 */
package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Domain;
import com.evveza.roadmaster.model.DomainValue;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.User;
import com.evveza.roadmaster.more.MoreActivity;
import com.evveza.roadmaster.more.WebViewActivity;
import com.evveza.roadmaster.views.MGMapTileView;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dashboard of a user logged in at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private ActivityController<MainActivity> mMain;
	/**
	 * The user returned by login is the object the dashboard shows: list items are compared to its
	 * stations and domains, and moving its lastUpdate drives the refresh timer.
	 */
	private User mUser;

	@Before
	public void startDashboard() {
		mUser = StandIn.login(StandIn.USER, StandIn.PASSWORD);
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		waitForRows(mMain.get());
	}

	@After
	public void stop() {
		// Finishes background work before the activity is destroyed, so no download outlives this
		// test.
		StandIn.finishBackgroundWork();
		mMain.pause().stop().destroy();
		// The global user is set again by the next test's login, or by ForecastRulesTest's
		// listFor.
		DataManager.GetGlobalDataManager().user = null;
	}

	static PullToRefreshListView list(MainActivity main) {
		// Looked up anew on each call, so the helpers work on whichever MainActivity they are
		// given.
		return (PullToRefreshListView) main.findViewById(R.id.dashboard_listview);
	}

	/** The list gets its first adapter once the dashboard feed is in. */
	static void waitForRows(MainActivity main) {
		StandIn.idleUntil(() -> list(main).getAdapter() != null);
	}

	/** Drags the list down from its top and lets go. */
	static void pull(MainActivity main) {
		// All events share time t. The finger goes down at y 10, moves in thirteen 50 px steps to
		// 650 and lifts there: a 640 px drag from near the top.
		PullToRefreshListView list = list(main);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 50; y <= 650; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 650, 0));
	}

	/**
	 * Gives the first matching list position, or the last one when last is true, and -1 if none
	 * matches. Positions count the header at 0, as getItemAtPosition takes them.
	 */
	private int positionOf(Class<?> type, boolean last) {
		int found = -1;
		for (int i = 0; i < list(mMain.get()).getCount(); i++) {
			if (type.isInstance(list(mMain.get()).getItemAtPosition(i)) && (found < 0 || last))
				found = i;
		}
		return found;
	}

	private Intent next() {
		// Each call takes the next started intent off the shadow's queue, so every tap must be
		// read once and in order.
		return shadowOf(mMain.get()).getNextStartedActivity();
	}

	@Test
	public void listsAlertsStationsAndDomainsUnderTheCompanyHeader() {
		PullToRefreshListView list = list(mMain.get());
		// Position 0 is the pull-to-refresh header.
		assertEquals("ALERTS", list.getItemAtPosition(1));
		assertEquals("STATIONS_HEADER", list.getItemAtPosition(2));
		assertEquals(mUser.stations.get(0), list.getItemAtPosition(3));
		// Alerts at 1, stations header at 2, stations from 3, so the domains header sits at 3 +
		// station count; with 4 stations that is 7.
		int domains = 3 + mUser.stations.size();
		assertEquals("DOMAINS_HEADER", list.getItemAtPosition(domains));
		assertEquals(mUser.domains.get(0), list.getItemAtPosition(domains + 1));
		assertEquals(mUser.domains.get(0).values.get(0), list.getItemAtPosition(domains + 2));

		MainActivity main = mMain.get();
		assertEquals("Example Municipality", ((TextView) main.mHeaderView.findViewById(R.id.actionbar_header_title)).getText().toString());
		// Title and subtitle come from the logged-in user's data as StandIn serves it; the
		// subtitle ends with the user's name in brackets.
		assertTrue(((TextView) main.mHeaderView.findViewById(R.id.actionbar_header_subtitle)).getText().toString().endsWith(" (Jan Modaal)"));

		// A station row shows its name; an offline one a dash instead of its temperature.
		int offline = -1;
		for (int i = 0; i < mUser.stations.size(); i++) {
			// The list's adapter includes the header row, so its positions equal list positions
			// and station i is at 3 + i.
			View row = list.getAdapter().getView(3 + i, null, list);
			assertEquals(mUser.stations.get(i).name, ((TextView) row.findViewById(R.id.station_cell_name)).getText().toString());
			if (mUser.stations.get(i).isOffline) {
				offline = i;
				assertEquals("-", ((TextView) row.findViewById(R.id.station_cell_temperature)).getText().toString());
			} else {
				assertEquals(View.VISIBLE, row.findViewById(R.id.station_cell_trendicon).getVisibility());
			}
		}
		// The served data must hold an offline station, or the dash branch would never be checked.
		assertTrue(offline >= 0);

		// A header row bound for the first time, before any layout, still has its height.
		assertTrue(list.getAdapter().getView(2, null, list).getLayoutParams().height > 0);
		// The domains header, at 3 + station count, is checked the same way.
		assertTrue(list.getAdapter().getView(3 + mUser.stations.size(), null, list).getLayoutParams().height > 0);
	}

	/** Waits for a new download and the list rebuilt from it. */
	private void waitForRefresh(Date before, ListAdapter rows) {
		// A later lastUpdate shows that a download finished, and a different adapter object shows
		// that the list was rebuilt from it; the adapter is compared by identity.
		StandIn.idleUntil(() -> mUser.lastUpdate.after(before) && list(mMain.get()).getAdapter() != rows);
	}

	@Test
	public void pullingTheListDownRefreshesIt() {
		Date before = mUser.lastUpdate;
		// after() is strict, so without this pause a download in the same millisecond would not
		// count as newer.
		SystemClock.sleep(5);
		pull(mMain.get());
		waitForRefresh(before, list(mMain.get()).getAdapter());
	}

	@Test
	public void theTimerRefreshesDataOfNineMinutes() {
		// Data nine minutes (540 000 ms) old is refreshed by the timer with no pull, though
		// DashboardRulesTest marks data stale only past about ten minutes.
		mUser.lastUpdate = new Date(System.currentTimeMillis() - 540000);
		waitForRefresh(mUser.lastUpdate, list(mMain.get()).getAdapter());
	}

	@Test
	public void stationAndDomainValueRowsOpenTheirForecasts() {
		PullToRefreshListView list = list(mMain.get());
		int station = positionOf(Station.class, false);
		// The click goes through the list with a list position; the station's id travels as
		// STATION_ID.
		list.performItemClick(null, station, 0);
		Intent intent = next();
		assertEquals(ForecastsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(((Station) list.getItemAtPosition(station)).stationId, intent.getStringExtra("STATION_ID"));

		// The last value belongs to the last domain above it.
		int value = positionOf(DomainValue.class, true);
		list.performItemClick(null, value, 0);
		intent = next();
		assertEquals(ForecastsActivity.class.getName(), intent.getComponent().getClassName());
		// Values follow their domain, so the last Domain row is the one that owns the last value.
		assertEquals(((Domain) list.getItemAtPosition(positionOf(Domain.class, true))).name, intent.getStringExtra("DOMAIN_NAME"));
		assertEquals(((DomainValue) list.getItemAtPosition(value)).surfaceType, intent.getStringExtra("SURFACE_TYPE"));
	}

	@Test
	public void buttonsMenuKeyInfoAndRadarTileOpenTheirScreens() {
		MainActivity main = mMain.get();
		View root = list(main).getRootView();
		// Found by tag. Radar and satellite both open WeatherMapActivity with WEATHERMAPTYPE i -
		// 1, so 0 for radar and 1 for satellite.
		String[] tags = { "maps", "radar", "satellite", "more" };
		Class<?>[] screens = { MapActivity.class, WeatherMapActivity.class, WeatherMapActivity.class, MoreActivity.class };
		for (int i = 0; i < tags.length; i++) {
			root.findViewWithTag(tags[i]).performClick();
			Intent intent = next();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (screens[i] == WeatherMapActivity.class)
				assertEquals(i - 1, intent.getIntExtra("WEATHERMAPTYPE", -1));
		}

		// The menu key opens MoreActivity, just as the "more" button does.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(MoreActivity.class.getName(), next().getComponent().getClassName());

		ViewGroup custom = (ViewGroup) main.mHeaderView.findViewById(R.id.actionbar_header_customviews);
		((ImageButton) custom.getChildAt(0)).performClick();
		Intent help = next();
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getStringExtra("URL").contains("loadSection=roadmaster_help"));

		MGMapTileView tile = (MGMapTileView) root.findViewById(R.id.dashboard_alerts_radar_image);
		// Every Button child of the radar tile is clicked, but only one intent is read: the
		// weather map with type 0, as from the radar button.
		for (int i = 0; i < tile.getChildCount(); i++) {
			if (tile.getChildAt(i) instanceof android.widget.Button)
				tile.getChildAt(i).performClick();
		}
		Intent radar = next();
		assertEquals(WeatherMapActivity.class.getName(), radar.getComponent().getClassName());
		assertEquals(0, radar.getIntExtra("WEATHERMAPTYPE", -1));
	}
}
