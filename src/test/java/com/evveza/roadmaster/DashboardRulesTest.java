/*
 * Checks how DashboardFragment's background preparer flattens a User into the dashboard's row
 * list, how DashboardListViewAdapter gives those rows view types and binds the alerts row, and how
 * a logged-in MainActivity reacts to failure codes. The row list mixes marker strings with model
 * objects, and the adapter is read position by position. The first two tests call the preparer and
 * the adapter directly. The third logs in through StandIn, waits for the list, then calls
 * onDashboardDataUpdateFailed itself and watches dialogs, the header subtitle colour and
 * DataManager's logout rule.
 */
package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evveza.roadmaster.model.Alert;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Domain;
import com.evveza.roadmaster.model.DomainValue;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the dashboard rests on: its rows, its alert boxes, stale data and failure codes. */
@RunWith(RobolectricTestRunner.class)
public class DashboardRulesTest {

	/**
	 * Runs after every test here; the third test starts downloads through MainActivity that may
	 * still be running when it ends.
	 */
	@After
	public void finishBackgroundWork() {
		StandIn.finishBackgroundWork();
	}

	/**
	 * Sets only the four fields the alert boxes read; period is in hours, 24 for a day alert and 3
	 * or 6 for shorter ones.
	 */
	private static Alert alert(int period, String value, int color, String unit) {
		Alert a = new Alert();
		a.period = period;
		a.value = value;
		a.color = color;
		a.unit = unit;
		return a;
	}

	/**
	 * Assumes a ColorDrawable background; any other background fails the test with a
	 * ClassCastException.
	 */
	private static int colorOf(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/**
	 * Searches only the given row's subtree, so the same helper reads a fresh row and a recycled
	 * one.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsFollowTheUsersStationsAndDomains() {
		User user = new User();
		Station a = new Station("A"), b = new Station("B");
		user.stations = Arrays.asList(a, b);
		Domain d = new Domain(), empty = new Domain();
		DomainValue v1 = new DomainValue(), v2 = new DomainValue();
		d.values = Arrays.asList(v1, v2);
		user.domains = Arrays.asList(d, empty);

		// doInBackground is called on the test thread. Each header is followed by its stations or
		// domains, and each domain by its values in order; a domain without values still gets a
		// row.
		List<Object> rows = new DashboardFragment().new DatabaseBackgroundPreparer().doInBackground(user);
		assertEquals(Arrays.asList("ALERTS", "STATIONS_HEADER", a, b, "DOMAINS_HEADER", d, v1, v2, empty), rows);
		// The null context suffices because only getItemViewType and isEnabled are called here,
		// never getView.
		DashboardListViewAdapter adapter = new DashboardListViewAdapter(null, user, rows);
		// 0 alerts, 1 stations header, 2 station, 3 domains header, 4 domain, 5 domain value; only
		// types 2 and 5 are enabled, i.e. tappable.
		int[] types = { 0, 1, 2, 2, 3, 4, 5, 5, 4 };
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(types[i], adapter.getItemViewType(i));
			assertEquals(types[i] == 2 || types[i] == 5, adapter.isEnabled(i));
		}

		// Without stations or domains only the alerts row is left; so too without a user.
		user.stations = new ArrayList<>();
		user.domains = new ArrayList<>();
		// Empty sections get no header, so an empty user and a null user both leave only ALERTS.
		assertEquals(Arrays.asList("ALERTS"), new DashboardFragment().new DatabaseBackgroundPreparer().doInBackground(user));
		assertEquals(Arrays.asList("ALERTS"), new DashboardFragment().new DatabaseBackgroundPreparer().doInBackground((User) null));
	}

	@Test
	public void alertBoxesShowDayAlertsLargeShorterOnesSmallAndGustsInTheChosenUnit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		User user = new User();
		user.countryCode = "NL";
		// The red 24-hour alert fills the large road box, whatever its place in the list. The
		// 3-hour and 6-hour ones fill box1 and box2 in list order, blue then green.
		user.roadConditionAlerts = Arrays.asList(alert(3, "WET", Color.BLUE, null), alert(24, "SNO", Color.RED, null), alert(6, "DRY", Color.GREEN, null));
		user.snowAmountAlerts = Arrays.asList(alert(24, "2.5", Color.WHITE, null));
		// One gust alert per unit. With no prefs_gusts_unit set, the kmh one is shown; once "ms"
		// is set, the ms one is.
		user.gustsAlerts = Arrays.asList(alert(24, "60", Color.YELLOW, "kmh"), alert(24, "17", Color.MAGENTA, "ms"));
		DashboardListViewAdapter adapter = new DashboardListViewAdapter(activity, user, Arrays.<Object>asList("ALERTS"));
		FrameLayout parent = new FrameLayout(activity);

		View row = adapter.getView(0, null, parent);
		assertEquals(Color.RED, colorOf(row.findViewById(R.id.dashboard_alerts_road_box)));
		// Compared with Formatters' own output instead of a literal, so the check follows whatever
		// text the formatter gives.
		assertEquals(Formatters.FormatRoadCondition(activity, "SNO"), text(row, R.id.dashboard_alerts_road));
		assertEquals(Color.BLUE, colorOf(row.findViewById(R.id.dashboard_alerts_road_box1)));
		assertEquals(Color.GREEN, colorOf(row.findViewById(R.id.dashboard_alerts_road_box2)));
		assertEquals(Formatters.FormatSnowAmount(activity, 2.5), text(row, R.id.dashboard_alerts_snow));
		assertEquals("Snow\n(cm)", text(row, R.id.dashboard_alerts_snow_title));
		assertEquals(Color.YELLOW, colorOf(row.findViewById(R.id.dashboard_alerts_gusts_box)));
		assertEquals(Formatters.FormatWindSpeedUnconverted(activity, 60), text(row, R.id.dashboard_alerts_gusts));
		assertEquals("Wind gusts\n(km/h)", text(row, R.id.dashboard_alerts_gusts_title));

		// commit() writes at once, so the getView call right after already reads the new unit.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefs_gusts_unit", "ms").commit();
		row = adapter.getView(0, null, parent);
		assertEquals(Color.MAGENTA, colorOf(row.findViewById(R.id.dashboard_alerts_gusts_box)));
		assertEquals("Wind gusts\n(m/s)", text(row, R.id.dashboard_alerts_gusts_title));

		// Bound again after a refresh without road alerts, the row shows empty road boxes as a new row does.
		user.roadConditionAlerts = new ArrayList<>();
		// A freshly inflated row gives the reference colours, so the test needs no literal default
		// colour. The old row, bound again as convertView, must lose its red and blue boxes and
		// its road text.
		View fresh = adapter.getView(0, null, parent);
		row = adapter.getView(0, row, parent);
		assertEquals(colorOf(fresh.findViewById(R.id.dashboard_alerts_road_box)), colorOf(row.findViewById(R.id.dashboard_alerts_road_box)));
		assertEquals(colorOf(fresh.findViewById(R.id.dashboard_alerts_road_box1)), colorOf(row.findViewById(R.id.dashboard_alerts_road_box1)));
		assertEquals("", text(row, R.id.dashboard_alerts_road));
	}

	@Test
	public void aFailureThatKeepsTheUserAlertsAndStaleDataIsMarked() {
		// waitForRows idles the main looper until the list has its first adapter, so the feed has
		// arrived before the fragment is looked up.
		StandIn.login(StandIn.USER, StandIn.PASSWORD);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		DashboardTest.waitForRows(main.get());
		DashboardFragment fragment = (DashboardFragment) main.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		TextView subtitle = (TextView) main.get().mHeaderView.findViewById(R.id.actionbar_header_subtitle);
		// The subtitle's colours for fresh and stale data, read from resources and not hard-coded.
		int normal = main.get().getResources().getColor(R.color.actionbar_foreground2_color);
		int warning = main.get().getResources().getColor(R.color.actionbar_alert_color);
		User user = DataManager.GetGlobalDataManager().user;

		// 404 is no logout code: an alert, and the user stays. After a failure only the retry
		// counter starts downloads, so old data stays old and is marked.
		fragment.onDashboardDataUpdateFailed(404);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection failed", shadowOf(alert).getTitle().toString());
		assertFalse(main.get().isFinishing());
		// Data 601 s old turns the subtitle to the warning colour and 599 s old turns it back, so
		// the limit lies between them, at about ten minutes. idleUntil runs the looper until a
		// check picks up the changed lastUpdate.
		user.lastUpdate = new Date(System.currentTimeMillis() - 601000);
		StandIn.idleUntil(() -> subtitle.getCurrentTextColor() == warning);
		assertTrue(subtitle.getText().toString().startsWith(Formatters.FormatLastRefreshDate(user.lastUpdate)));
		user.lastUpdate = new Date(System.currentTimeMillis() - 599000);
		StandIn.idleUntil(() -> subtitle.getCurrentTextColor() == normal);

		// A logout code ends the session without an alert.
		fragment.onDashboardDataUpdateFailed(401);
		// The latest dialog is still the 404 one, so a 401 shows none of its own.
		assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(DataManager.GetGlobalDataManager().user);
		assertTrue(main.get().isFinishing());
		// This test built its own controller, so it tears it down itself; the @After only finishes
		// background work.
		main.pause().stop().destroy();

		// 205 and 503 count as logout codes next to 401 and 403; 400, 404 and the unknown 999 do
		// not.
		for (int code : new int[] { 401, 403, 408, 500, 205, 503 })
			assertTrue(DataManager.ShouldLogoutForStatuscode(code));
		for (int code : new int[] { 400, 404, 999 })
			assertFalse(DataManager.ShouldLogoutForStatuscode(code));
	}
}
