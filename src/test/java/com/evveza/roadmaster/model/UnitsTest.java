/*
 * Writes unit preferences into the default shared preferences and checks Converters, Formatters
 * and UnitManager against them: the defaults, chosen units, the Beaufort scale, NaN, negative and
 * tiny values, and the mapping of unit keys and conditions to labels. Robolectric gives each test
 * a fresh application, so preferences set in one test do not reach the others.
 */
package com.evveza.roadmaster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Unit conversion and formatting as the unit preferences select them. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * commit writes synchronously, so the next conversion already reads the new unit.
	 */
	private void setUnit(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
	}

	@Test
	public void defaultsAreCelsiusKmhAndMillimetres() {
		assertEquals("-3.5", Formatters.FormatTemperature(ctx, -3.5));
		assertEquals("°C", Formatters.FormatTemperatureUnit(ctx));
		// With no preference, 10 times 1.852 gives 18.52 km/h, which the formatter rounds to 19.
		assertEquals("19", Formatters.FormatWindSpeed(ctx, 10));
		assertEquals("km/h", Formatters.FormatWindSpeedShortUnit(ctx));
		// Gusts fall back to the wind default.
		assertEquals("kmh", UnitManager.getGustsSpeedUnitKey(ctx));
		assertEquals(18.52, Converters.ConvertGusts(ctx, 10), 1e-9);
		assertEquals("mm", Formatters.FormatPrecipitationAmountUnit(ctx));
		assertEquals("cm", Formatters.FormatSnowAmountUnit(ctx));
	}

	@Test
	public void chosenUnitsConvertAndLabel() {
		setUnit("prefs_temperature_unit", "fahrenheit");
		setUnit("prefs_wind_unit", "ms");
		setUnit("prefs_gusts_unit", "mph");
		setUnit("prefs_precipitation_unit", "inch");
		setUnit("prefs_snow_unit", "inch");

		// 20 °C becomes 20 × 9/5 + 32 = 68, formatted with one decimal.
		assertEquals("68.0", Formatters.FormatTemperature(ctx, 20));
		assertEquals("°F", Formatters.FormatTemperatureUnit(ctx));
		assertEquals(5.2, Converters.ConvertWindSpeed(ctx, 10), 1e-9);
		assertEquals("m/s", Formatters.FormatWindSpeedUnit(ctx));
		// Gusts follow their own preference: 10 × 1.15077945 gives the mph value.
		assertEquals(11.5077945, Converters.ConvertGusts(ctx, 10), 1e-9);
		assertEquals("mph", Formatters.FormatGustsSpeedShortUnit(ctx));
		// 25.4 mm is one inch, and 10 cm of snow is 10 / 2.54 ≈ 3.937 inch.
		assertEquals("1.0", Formatters.FormatPrecipitationAmount(ctx, 25.4));
		assertEquals("inch", Formatters.FormatPrecipitationAmountUnit(ctx));
		assertEquals(3.937, Converters.ConvertSnowAmount(ctx, 10), 1e-3);
		assertEquals("inch", Formatters.FormatSnowAmountUnit(ctx));
	}

	@Test
	public void beaufortScaleHasInclusiveUpperBounds() {
		setUnit("prefs_wind_unit", "bft");
		// Bounds are inclusive: 0.5 is still force 0, 10 is force 3, 10.5 is already force 4, and
		// 64 reaches 12.
		assertEquals(0, Converters.ConvertWindSpeed(ctx, 0.5), 0);
		assertEquals(3, Converters.ConvertWindSpeed(ctx, 10), 0);
		assertEquals(4, Converters.ConvertWindSpeed(ctx, 10.5), 0);
		assertEquals(12, Converters.ConvertWindSpeed(ctx, 64), 0);
		assertEquals("Beaufort", Formatters.FormatWindSpeedUnit(ctx));
	}

	@Test
	public void missingAndSmallValues() {
		// NaN passes through, negative amounts are not clamped, amounts below 0.1 show as <0.1,
		// but zero shows as 0.0.
		assertTrue(Double.isNaN(Converters.ConvertWindSpeed(ctx, Double.NaN)));
		assertEquals(-5, Converters.ConvertPrecipitationAmount(ctx, -5), 0);
		assertEquals("<0.1", Formatters.FormatPrecipitationAmount(ctx, 0.04));
		assertEquals("<0.1", Formatters.FormatSnowAmount(ctx, 0.04));
		assertEquals("0.0", Formatters.FormatSnowAmount(ctx, 0));
		// Half-even rounding and a decimal point whatever the locale, no grouping.
		assertEquals("0.2", Formatters.FormatDecimal(0.25, 1));
		assertEquals("12345.6", Formatters.FormatDecimal(12345.6, 1));
	}

	@Test
	public void unitKeysAndConditionsMapToLabels() {
		// Unit keys match regardless of case, and an unknown key comes back unchanged.
		assertEquals("km/h", Formatters.FormatUnit(ctx, "KMH"));
		assertEquals("°F", Formatters.FormatUnit(ctx, "fahrenheit"));
		assertEquals("inch", Formatters.FormatUnit(ctx, "inch"));
		assertEquals("furlong", Formatters.FormatUnit(ctx, "furlong"));
		// Alert feed units: kts becomes kn, KMH becomes kmh, and an unknown unit stays as it is.
		assertEquals("kn", UnitManager.mapAlertsFeedUnit(ctx, "kts"));
		assertEquals("kmh", UnitManager.mapAlertsFeedUnit(ctx, "KMH"));
		assertEquals("xyz", UnitManager.mapAlertsFeedUnit(ctx, "xyz"));
		// A null or kUnknown condition shows as ?, other conditions pass through, and surface
		// types match regardless of case, with unknown ones returned as given.
		assertEquals("?", Formatters.FormatRoadCondition(ctx, null));
		assertEquals("?", Formatters.FormatRoadCondition(ctx, "kUnknown"));
		assertEquals("WET", Formatters.FormatRoadCondition(ctx, "WET"));
		assertEquals("Bridge", Formatters.StringForSurfaceType(ctx, "kbridge"));
		assertEquals("kTunnel", Formatters.StringForSurfaceType(ctx, "kTunnel"));
	}
}
