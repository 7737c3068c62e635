/*
 * Round-trips a MapViewIntent through an Android Intent. The full constructor carries a target
 * rectangle and layer flags, so useTargetViewRect comes back true. The layers-only constructor
 * leaves it false. An intent without the map's data gives null.
 */
package org.osmdroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewIntentTest {

	@Test
	public void mapRequestTravelsThroughAnIntent() {
		Intent intent = new MapViewIntent(4.5f, 52f, 2f, 1f, MapViewIntent.Layer_Wind | MapViewIntent.Layer_Clouds)
				.createIntent("com.evveza.roadmaster", "com.evveza.roadmaster.WeatherMapActivity");
		MapViewIntent back = MapViewIntent.tryCreateFromIntent(intent);
		assertTrue(back.useTargetViewRect);
		assertEquals(4.5f, back.longitude, 0);
		assertEquals(52f, back.latitude, 0);
		assertEquals(2f, back.width, 0);
		assertEquals(1f, back.height, 0);
		assertTrue(back.isLayerSet(MapViewIntent.Layer_Wind | MapViewIntent.Layer_Clouds));
		// The test expects isLayerSet to be true only when every flag in the mask is set: Wind is
		// set but Temperature is not.
		assertFalse(back.isLayerSet(MapViewIntent.Layer_Temperature | MapViewIntent.Layer_Wind));

		back = MapViewIntent.tryCreateFromIntent(new MapViewIntent(MapViewIntent.Layer_Pressure).createIntent("p", "p.C"));
		assertFalse(back.useTargetViewRect);
		assertTrue(back.isLayerSet(MapViewIntent.Layer_Pressure));
		assertNull(MapViewIntent.tryCreateFromIntent(new Intent(Intent.ACTION_VIEW)));
	}

	@Test
	public void launchIntentForAMissingPackageIsNull() {
		// The test expects null, not an exception, when no launch intent exists for the package.
		assertNull(new MapViewIntent(MapViewIntent.Layer_Wind).createLaunchIntent(RuntimeEnvironment.getApplication(), "com.example.absent"));
	}
}
