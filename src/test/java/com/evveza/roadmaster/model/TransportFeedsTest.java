/*
 * Runs DataManager's login, dashboard, map, forecast and observation requests, plus
 * ConfigManager's download and cache, against the server that StandIn starts. Each request goes
 * through await, which puts one Status recorder into all five DataManager listener slots, starts
 * the call and idles the looper until a code arrives: 200 on success, otherwise the failure
 * reason. DM is the global manager, so its user and session carry from one request to the next
 * within a test.
 */
package com.evveza.roadmaster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evveza.roadmaster.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/* The transport API and the config download against the stand-in server, through DataManager and ConfigManager. */
@RunWith(RobolectricTestRunner.class)
public class TransportFeedsTest {
	/**
	 * The same global instance StandIn logs in through, so DM.user is the logged-in user.
	 */
	private static final DataManager DM = DataManager.GetGlobalDataManager();

	/* records the status code the feed listeners report */
	private static final class Status implements ILoginFeedEventListener, IDashboardFeedEventListener, IMapFeedEventListener,
			IForecastFeedEventListener, IObservationFeedEventListener {
		/**
		 * Zero means nothing has been reported yet; await polls until it changes.
		 */
		int code;
		public void onLoginSucceeded(User user) { code = 200; }
		public void onLoginFailed(int reason) { code = reason; }
		public void onDashboardDataUpdated(User user) { code = 200; }
		public void onDashboardDataUpdateFailed(int reason) { code = reason; }
		public void onMapFeedDataUpdated() { code = 200; }
		public void onMapFeedDataUpdateFailed(int reason) { code = reason; }
		public void onForecastDataUpdated() { code = 200; }
		public void onForecastDataUpdateFailed(int reason) { code = reason; }
		public void onObservationDataUpdated() { code = 200; }
		public void onObservationDataUpdateFailed(int reason) { code = reason; }
	}

	/* starts a request and returns the status its listener reports */
	private static int await(Runnable request) {
		// A fresh recorder for each request, so a code left by an earlier call cannot end the
		// wait.
		Status status = new Status();
		DM.setLoginFeedEventListener(status);
		DM.setDashboardFeedEventListener(status);
		DM.setMapFeedEventListener(status);
		DM.setForecastFeedEventListener(status);
		DM.setObservationFeedEventListener(status);
		// The listeners are set before the request starts, so no callback is missed.
		request.run();
		StandIn.idleUntil(() -> status.code != 0);
		return status.code;
	}

	@Test
	public void loginReturnsTheUser_wrongPasswordGivesItsStatus() {
		User user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
		assertEquals(StandIn.USER, user.username);
		assertFalse(user.token.isEmpty());
		assertEquals("Example Municipality", user.companyName);
		assertEquals("Jan Modaal", user.customerName);
		assertEquals("NL", user.countryCode);

		// A wrong password gives 401 and clears DM.user.
		assertEquals(401, await(() -> DM.loginUserAsync(StandIn.USER, "wrong", null)));
		assertNull(DM.user);
	}

	@Test
	public void cachedUserStillNeedsItsPassword() {
		// A user already loaded with its dashboard does not let a wrong password through, and the
		// right one still logs in.
		StandIn.loginWithDashboard(StandIn.USER, StandIn.PASSWORD);
		assertEquals(401, await(() -> DM.loginUserAsync(StandIn.USER, "wrong", null)));
		assertNull(DM.user);
		assertEquals(200, await(() -> DM.loginUserAsync(StandIn.USER, StandIn.PASSWORD, null)));
	}

	@Test
	public void dashboardFillsStationsDomainsAndAlerts_mapFillsLocations() {
		User user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
		assertEquals(200, await(() -> DM.downloadDashboardFeedAsync(true)));
		// The dashboard sets the centre location, four stations, one of them offline with no road
		// condition time, and two domains with road and bridge values.
		assertEquals(51.9225, user.centerLocationLatitude, 1e-6);
		assertEquals(4, user.stations.size());
		assertFalse(user.findStationWithId("27100").isOffline);
		assertFalse(Double.isNaN(user.findStationWithId("27100").roadTemperatureValue));
		assertNotNull(user.findStationWithId("27100").roadConditionValue);
		Station offline = user.findStationWithId("27101");
		assertTrue(offline.isOffline);
		assertEquals("27101", offline.externalId);
		assertNull(offline.roadConditionDtg);
		assertEquals(2, user.domains.size());
		for (Domain domain : user.domains) {
			assertNotNull(domain.findDomainValueForSurfaceType("kRoad"));
			assertNotNull(domain.findDomainValueForSurfaceType("kBridge"));
		}
		assertEquals(5, user.roadConditionAlerts.size());
		assertEquals(1, user.snowAmountAlerts.size());
		// Parsing throws if the snow alert value is not a number.
		Double.parseDouble(user.snowAmountAlerts.get(0).value);
		// Gust alerts are looked up by the unit that mapAlertsFeedUnit gives for the feed's kmh.
		assertEquals(1, user.findWindGustsForUnit(UnitManager.mapAlertsFeedUnit(RuntimeEnvironment.getApplication(), "kmh")).size());

		// The map feed adds coordinates to the stations that the dashboard loaded.
		assertEquals(200, await(() -> DM.downloadMapFeedAsync(true)));
		assertEquals(51.8833, user.findStationWithId("27100").locationLatitude, 1e-6);
		assertEquals(4.4667, user.findStationWithId("27100").locationLongitude, 1e-6);
	}

	@Test
	public void stationAndDomainFeedsFillTheirLists() {
		User user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
		assertEquals(200, await(() -> DM.downloadDashboardFeedAsync(true)));
		Station station = user.findStationWithId("27103");
		// Taken before the request, so every forecast must lie after the time the request was
		// made.
		long now = System.currentTimeMillis();

		assertEquals(200, await(() -> DM.downloadForecastFeedAsync(station, true)));
		// 48 forecasts, each exactly 3600000 ms (one hour) after the previous one.
		assertEquals(48, station.forecasts.size());
		assertTrue(station.forecasts.get(0).dtg.getTime() > now);
		for (int i = 1; i < station.forecasts.size(); i++) {
			assertEquals(3600000L, station.forecasts.get(i).dtg.getTime() - station.forecasts.get(i - 1).dtg.getTime());
		}
		Forecast forecast = station.forecasts.get(0);
		assertNotNull(forecast.symbol);
		// Summing the values makes the check fail if any single one is NaN.
		assertFalse(Double.isNaN(forecast.roadTemperatureValue + forecast.windDirection + forecast.rainAmount + forecast.snowAmount
				+ forecast.wetSnowAmount + forecast.hailAmount));

		assertEquals(200, await(() -> DM.downloadObservationFeedAsync(station, true)));
		assertEquals(48, station.observations.size());
		// Observations must start within the last 24 hours, rise strictly, and end no later than
		// now.
		Date previous = new Date(now - 24 * 3600000L);
		for (Observation observation : station.observations) {
			assertTrue(observation.dtg.after(previous));
			assertNotNull(observation.roadConditionValue);
			previous = observation.dtg;
		}
		assertFalse(previous.after(new Date()));
		assertTrue(station.hasConductivity());

		Domain domain = user.domains.get(0);
		// Domain forecasts are fetched per surface type and land in that type's value.
		assertEquals(200, await(() -> DM.downloadForecastFeedAsync(domain, "kBridge", true)));
		assertEquals(48, domain.findDomainValueForSurfaceType("kBridge").forecasts.size());
	}

	@Test
	public void unknownTokenLogsOut_unknownStationDoesNot() {
		User user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
		String token = user.token;
		// A token the server does not know gives 401, a code that should log the user out.
		user.token = "unknown";
		int status = await(() -> DM.downloadDashboardFeedAsync(true));
		assertEquals(401, status);
		assertTrue(DataManager.ShouldLogoutForStatuscode(status));

		// Restores the real token, so the next failure comes from the station and not from the
		// session.
		user.token = token;
		Station unknown = new Station();
		unknown.stationId = "99999";
		status = await(() -> DM.downloadForecastFeedAsync(unknown, true));
		// An unknown station gives 404, which must not log the user out.
		assertEquals(404, status);
		assertFalse(DataManager.ShouldLogoutForStatuscode(status));
	}

	@Test
	public void downloadedConfigIsCachedAndReadByAFreshConfigManager() {
		StandIn.login(StandIn.USER, StandIn.PASSWORD);
		String downloaded = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer");
		// the stand-in names its port, the bundled asset does not
		assertNotEquals("http://127.0.0.1", downloaded);

		// A new manager given only a context must read the downloaded config from its cache,
		// without a download.
		ConfigManager fresh = new ConfigManager();
		fresh.setApplicationContext(RuntimeEnvironment.getApplication());
		assertEquals(downloaded, fresh.getValueForKey("TransportAPIServer"));
		// a key the config lacks leaves the loaded values in place
		assertNull(fresh.getValueForKey("NoSuchKey"));
		assertEquals(downloaded, fresh.getValueForKey("TransportAPIServer"));
	}

	@Test
	public void unreachableConfigServerIsReportedAsAFailure() {
		ConfigManager config = new ConfigManager();
		config.setApplicationContext(RuntimeEnvironment.getApplication());
		final int[] status = { 0 };
		config.setConfigFeedEventListener(new IConfigFeedEventListener() {
			public void onConfigFeedDataUpdated() { status[0] = 200; }
			public void onConfigFeedDataUpdateFailed(int reason) { status[0] = reason; }
		});
		// The URL points at port 1 on the local host, where the download is expected to fail; the
		// listener must get a code other than 200.
		config.loadConfigFrom("http://127.0.0.1:1/DefaultServerConfig.plist");
		StandIn.idleUntil(() -> status[0] != 0);
		assertNotEquals(200, status[0]);
	}
}
