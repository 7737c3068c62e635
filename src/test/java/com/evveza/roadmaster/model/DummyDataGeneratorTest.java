/*
 * Checks that DummyDataGenerator fills in every field: a fixed user with alerts, stations and
 * domains, and a forecast for a given time whose values fall in plausible ranges. Runs as a plain
 * JUnit test without Robolectric, since the generator needs no Android context.
 */
package com.evveza.roadmaster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DummyDataGeneratorTest {

	@Test
	public void dummyUserIsComplete() {
		User user = DummyDataGenerator.createDummyUser();
		assertEquals("jmodaal", user.username);
		assertNotNull(user.token);
		assertEquals("rm_rad-prec_ec", user.GetRadarOverlayId());
		// Five road condition alerts, the last one with period 24, and eight stations, the last
		// one with id 27107.
		assertEquals(5, user.roadConditionAlerts.size());
		assertEquals(24, user.roadConditionAlerts.get(4).period);
		assertEquals(8, user.stations.size());
		assertEquals("27107", user.stations.get(7).stationId);
		assertTrue(user.findStationWithId("27103") != null);
		assertFalse(user.domains.isEmpty());
		// Every station needs a name, a road condition and at least one forecast.
		for (Station station : user.stations) {
			assertNotNull(station.name);
			assertNotNull(station.roadConditionValue);
			assertFalse(station.forecasts.isEmpty());
		}
	}

	@Test
	public void dummyForecastIsComplete() {
		Date now = new Date();
		Forecast forecast = DummyDataGenerator.createDummyForecast(now);
		// The forecast keeps the exact time it was given.
		assertEquals(now, forecast.dtg);
		assertNotNull(forecast.symbol);
		assertNotNull(forecast.roadConditionValue);
		assertFalse(Double.isNaN(forecast.roadTemperatureValue));
		assertFalse(Double.isNaN(forecast.precipitationAmount));
		assertFalse(Double.isNaN(forecast.snowAmount));
		// Probability must lie in 20 to 80 inclusive, and gusts must be at least the wind speed.
		assertTrue(forecast.precipitationProbability >= 20 && forecast.precipitationProbability <= 80);
		assertTrue(forecast.windGusts >= forecast.windSpeed);
	}
}
