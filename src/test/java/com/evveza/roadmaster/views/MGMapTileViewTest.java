/*
 * Loads the radar overlay into an MGMapTileView at the logged-in user's centre and waits on the
 * background loading with StandIn.idleUntil, while StandIn.finishBackgroundWork runs after every
 * test. The first test counts loading callbacks through the event listener and checks the reported
 * frame time and the inner MapView's selected layer, frame position and centre. The second
 * detaches and re-attaches the tile, as a scrolling list does, and checks that the MapView drops
 * its frames on removal and loads them again after LoadMap is called once more.
 */
package com.evveza.roadmaster.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.evveza.roadmaster.StandIn;
import com.evveza.roadmaster.model.User;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MGMapTileViewTest {

	@After
	public void finishBackgroundWork() {
		// Runs after each test so loading started by one test does not run on into the next.
		StandIn.finishBackgroundWork();
	}

	@Test
	public void loadsTheRadarLayerAtTheUsersCentreAndReportsTheLatestFrame() {
		User user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
		// One-element arrays let the anonymous listener write results the test reads afterwards; a
		// null calendar means loading has not finished.
		final Calendar[] finished = { null };
		final int[] begun = { 0 };
		MGMapTileView tile = new MGMapTileView(RuntimeEnvironment.getApplication());
		tile.setMapTileEventListener(new MGIMapTileEventListener() {
			public void onMapTileLoadingBegins() {
				begun[0]++;
			}

			public void onMapTileLoadingFinished(Calendar calendar) {
				finished[0] = calendar;
			}

			public void onMapTileTapped() {
			}
		});
		// Loading runs in the background; the listener reports its start and then its finish with
		// the frame time.
		tile.LoadMap(user.centerLocationLatitude, user.centerLocationLongitude, user.GetRadarOverlayId());
		// Blocks until the finish callback has delivered a calendar.
		StandIn.idleUntil(() -> finished[0] != null);
		// One load announces its start exactly once.
		assertEquals(1, begun[0]);

		// the newest observed radar frame: at most 5 + 3 minutes old, not a forecast
		long age = System.currentTimeMillis() - finished[0].getTimeInMillis();
		// Eight minutes is 8 × 60000 ms; a negative age would mean a frame time in the future.
		assertTrue("frame age " + age, age >= 0 && age <= 8 * 60000L);
		MapView map = null;
		// The MapView is one of the tile's children; if several matched, the last one found would
		// be used.
		for (int i = 0; i < tile.getChildCount(); i++) {
			if (tile.getChildAt(i) instanceof MapView)
				map = (MapView) tile.getChildAt(i);
		}
		assertEquals(user.GetRadarOverlayId(), map.getSelectedId());
		// The shown frame lies getProgressCount frames before the last one; with 10 frames and a
		// count of 3 it must be index 6.
		assertEquals(map.getFrameCount() - 1 - map.getProgressCount(), map.atFrame());
		// The map centre comes in microdegrees, so dividing by 1E6 gives degrees, compared within
		// 0.01.
		assertEquals(user.centerLocationLatitude, map.getMapCenter().getLatitudeE6() / 1E6, 0.01);
		assertEquals(user.centerLocationLongitude, map.getMapCenter().getLongitudeE6() / 1E6, 0.01);
	}

	/**
	 * Returns the first MapView child, or null while the tile has not created one.
	 */
	private static MapView mapOf(MGMapTileView tile) {
		for (int i = 0; i < tile.getChildCount(); i++) {
			if (tile.getChildAt(i) instanceof MapView)
				return (MapView) tile.getChildAt(i);
		}
		return null;
	}

	/* as the dashboard's list does with its radar row when it scrolls out and back */
	@Test
	public void aTileAttachedAgainShowsTheRadarAgain() {
		User user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
		MGMapTileView tile = new MGMapTileView(RuntimeEnvironment.getApplication());
		// An activity window hosts the tile, so removing it from its parent detaches it.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		screen.setContentView(tile);
		tile.LoadMap(user.centerLocationLatitude, user.centerLocationLongitude, user.GetRadarOverlayId());
		// Waits until the MapView exists and holds at least one frame.
		StandIn.idleUntil(() -> mapOf(tile) != null && mapOf(tile).getFrameCount() > 0);
		MapView map = mapOf(tile);

		ViewGroup parent = (ViewGroup) tile.getParent();
		parent.removeView(tile);
		// Removal from the parent empties the MapView's frames at once.
		assertEquals(0, map.getFrameCount());
		parent.addView(tile);
		// After re-adding, LoadMap is called again, and the same MapView object must fill its
		// frames and reselect the radar layer.
		tile.LoadMap(user.centerLocationLatitude, user.centerLocationLongitude, user.GetRadarOverlayId());
		StandIn.idleUntil(() -> map.getFrameCount() > 0);
		assertEquals(user.GetRadarOverlayId(), map.getSelectedId());
	}
}
