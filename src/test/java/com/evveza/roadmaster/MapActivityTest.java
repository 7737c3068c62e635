/*
 * Tests the station map, with a login and dashboard load done before every test. The cases are the
 * markers and camera fit, taps opening a station's forecasts, one reload of data nine minutes old,
 * and a rejected token. The markers are read as child views of the SupportMapFragment view, with
 * their titles in the content description. Each test polls with StandIn.idleUntil, as the map
 * loads in the background.
 */
package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.User;
import com.google.android.gms.maps.SupportMapFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The station map, started after a login and a dashboard load as the dashboard's maps button does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextBoundsPaint.class)
public class MapActivityTest {

	/**
	 * The logged-in user, whose stations, token and lastMapUpdate the tests read and change.
	 */
	private User user;

	@Before
	public void loginAndLoadDashboard() {
		user = StandIn.loginWithDashboard(StandIn.USER, StandIn.PASSWORD);
	}

	private static ViewGroup mapView(MapActivity activity) {
		return (ViewGroup) ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
	}

	@Test
	public void oneMarkerPerStationAndATapOpensItsForecasts() {
		assertEquals(4, user.stations.size());
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		final ViewGroup map = mapView(controller.get());
		// Waits for both a map update time and one child view per station; the extra 100 ms lets
		// the camera settle.
		StandIn.idleUntil(() -> user.lastMapUpdate != null && map.getChildCount() == user.stations.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		List<String> titles = new ArrayList<String>();
		int minX = Integer.MAX_VALUE, maxX = 0, minY = Integer.MAX_VALUE, maxY = 0;
		for (int i = 0; i < map.getChildCount(); i++) {
			View marker = map.getChildAt(i);
			titles.add(String.valueOf(marker.getContentDescription()));
			// Each marker's centre is the midpoint of its bounds, and the loop tracks the smallest
			// and largest centres on each axis.
			int x = (marker.getLeft() + marker.getRight()) / 2, y = (marker.getTop() + marker.getBottom()) / 2;
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// The camera fits the stations into the view less 10 % padding a side.
		assertTrue(minX >= 0 && maxX <= map.getWidth() && minY >= 0 && maxY <= map.getHeight());
		// With 10 % padding a side, the stations span 80 % of the view on at least one axis; 0.78
		// allows a little below that.
		assertTrue(maxX - minX >= 0.78 * map.getWidth() || maxY - minY >= 0.78 * map.getHeight());
		assertEquals(List.of("0", "1", "2", "3"), titles);

		// The offline station's marker opens that station too.
		assertTrue(user.stations.get(1).isOffline);
		// Station 1 is offline and station 2 is not; both must start ForecastsActivity with their
		// own STATION_ID.
		for (int i : new int[] { 1, 2 }) {
			map.getChildAt(i).performClick();
			Intent intent = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(ForecastsActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(user.stations.get(i).stationId, intent.getStringExtra("STATION_ID"));
		}
		controller.pause();
	}

	@Test
	public void dataOfNineMinutesIsLoadedOnceNotOnEveryTick() throws InterruptedException {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		// Waits for the first load's progress dialog to close, then counts how often that dialog
		// has been shown so far.
		StandIn.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		int shown = Collections.frequency(ShadowDialog.getShownDialogs(), dialog);
		// 540000 ms is nine minutes, so the map data is as old as the test name says.
		Date old = new Date(System.currentTimeMillis() - 540000);
		user.lastMapUpdate = old;
		// ticks pile up while the main thread is held, then run before the download can end
		Thread.sleep(2500);
		StandIn.idleUntil(() -> user.lastMapUpdate.after(old) && !dialog.isShowing());
		// The dialog must be shown exactly once more, so the piled-up ticks started one download
		// rather than one each.
		assertEquals(shown + 1, Collections.frequency(ShadowDialog.getShownDialogs(), dialog));
		controller.pause();
	}

	@Test
	public void aRejectedTokenLogsOutAndClosesTheMap() {
		// The server rejects the changed token, so the map must clear the user and finish.
		user.token = "expired";
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		StandIn.idleUntil(() -> controller.get().isFinishing());
		assertNull(DataManager.GetGlobalDataManager().user);
		controller.pause();
	}
}
