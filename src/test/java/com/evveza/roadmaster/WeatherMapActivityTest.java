/*
 * Drives WeatherMapActivity under Robolectric against the server that StandIn starts. Each test
 * logs in first. Most tests then open the map with a layer type in the intent extras and idle the
 * main looper until frames, tiles or legend images arrive, before checking the map view, play
 * control, legend, city overlay, menu and tile sources. A few tests build map widgets or images
 * directly instead of going through the activity. After each test, background tasks are drained
 * and big tiles are switched off, so no late result or setting reaches the next test's setup.
 */
package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evveza.roadmaster.model.ConfigManager;
import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.User;
import com.talnelio.ui.ImageDownloader;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource512;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource512;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.LabeledTimeSeekBar;
import org.osmdroid.views.MapLayout;
import org.osmdroid.views.MapLegend;
import org.osmdroid.views.MapMenu;
import org.osmdroid.views.MapPlayControl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CitiesOverlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WeatherMapActivityTest {
	/**
	 * The logged-in user from StandIn; tests compare its radar overlay id with the layer the map
	 * selects.
	 */
	private User user;
	/**
	 * Set by start; subtitle and the city-button test read this activity's action bar.
	 */
	private WeatherMapActivity activity;

	/**
	 * Runs before every test, so DataManager and ConfigManager hold a session and the downloaded
	 * config by the time the activity is built.
	 */
	@Before
	public void login() {
		user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
	}

	/**
	 * Waits for every AsyncTask the test queued and runs their posted results, then turns big
	 * tiles off again so later tests get the default tile sources.
	 */
	@After
	public void smallTiles() {
		StandIn.finishBackgroundWork();
		MapLayout.enableBigTiles(false);
	}

	/* starts the map as MainActivity does and waits for the layer's frames */
	private MapLayout start(Constants.WeatherMapTypes type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherMapActivity.class);
		Bundle b = new Bundle();
		// The activity takes the layer type from the WEATHERMAPTYPE extra, as the enum's int
		// value.
		b.putInt("WEATHERMAPTYPE", type.getValue());
		intent.putExtras(b);
		// setup drives the activity through create, start, resume and visible, so its views exist
		// before findViewById is called.
		activity = Robolectric.buildActivity(WeatherMapActivity.class, intent).setup().get();
		// The MapLayout is taken as the first child of the content frame, which is where the
		// activity's root view goes.
		final MapLayout layout = (MapLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The map view and its frames arrive asynchronously, so the looper is idled until at least
		// one frame is loaded and each test starts from a built layer.
		StandIn.idleUntil(() -> layout.getMapView() != null && layout.getMapView().getFrameCount() > 0);
		return layout;
	}

	/**
	 * Reads the action bar subtitle, which the radar test expects to carry the formatted time of
	 * the frame on screen.
	 */
	private String subtitle() {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_header_subtitle))
				.getText().toString();
	}

	/**
	 * Moves the main looper's clock forward by ms and runs whatever falls due, so animation timers
	 * advance without real waiting.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void radarShowsTheUsersLayerAndAnimatesItsFrames() {
		MapView map = start(Constants.WeatherMapTypes.RADARPRECTYPE).getMapView();
		// Radar opens the overlay id that the user record names, with 32 frames in 8 progress
		// steps, playing from frame 0.
		assertEquals(user.GetRadarOverlayId(), map.getSelectedId());
		assertEquals(32, map.getFrameCount());
		assertEquals(8, map.getProgressCount());
		assertTrue(map.isPlay());
		assertEquals(0, map.atFrame());
		assertEquals(Formatters.FormatLastRefreshDate(map.firstDtg().getTime()), subtitle());
		// Each 400 ms step lets the animation advance; 40 steps cap the wait at 16 s of looper
		// time before the assertion below fails.
		for (int i = 0; i < 40 && map.atFrame() != map.getFrameCount() - 1; i++) {
			idleFor(400);
		}
		assertEquals(map.getFrameCount() - 1, map.atFrame());
		// At the last frame the subtitle follows, showing the last frame's time instead of the
		// first's.
		assertEquals(Formatters.FormatLastRefreshDate(map.lastDtg().getTime()), subtitle());
	}

	@Test
	public void satelliteShowsSatEu() {
		MapView map = start(Constants.WeatherMapTypes.SATELLITE).getMapView();
		// The SATELLITE type selects the sat_eu layer with 12 frames and the satellite title.
		assertEquals("sat_eu", map.getSelectedId());
		assertEquals(12, map.getFrameCount());
		assertEquals(activity.getString(R.string.satellite),
				((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_header_title)).getText());
	}

	@Test
	public void backgroundAndFrameTilesComeFromTheMapService() {
		final MapView map = start(Constants.WeatherMapTypes.RADARPRECTYPE).getMapView();
		// Pausing keeps the frame overlay on one frame while its tiles load.
		map.playPause();
		map.getController().setCenter(new GeoPoint(51.92, 4.48));
		final OverlayManager overlays = (OverlayManager) map.getOverlays();
		Rect screen = map.getProjection().getScreenRect();
		// Dividing the screen centre by the 256-pixel tile size gives the column and row of the
		// tile under it; for example, a centre at 1000, 600 lands in tile 3, 2.
		final MapTile centre = new MapTile(map.getZoomLevel(false), screen.centerX() / 256, screen.centerY() / 256);
		// Checks the background tiles overlay and then the frame overlay, which is first in the
		// overlay list.
		for (final TilesOverlay layer : new TilesOverlay[] { overlays.getTilesOverlay(), (TilesOverlay) overlays.get(0) }) {
			// Tiles come from downloads, so the loop waits until the provider's answer for that
			// tile is a BitmapDrawable.
			StandIn.idleUntil(() -> layer.getTileProvider().getMapTile(centre) instanceof BitmapDrawable);
			// Each tile the map service delivers must be 256 pixels wide.
			assertEquals(256, ((BitmapDrawable) layer.getTileProvider().getMapTile(centre)).getBitmap().getWidth());
		}

		// the next layer's frames load on the shared pool, which the dropped frames leave running
		map.setNewOverlay("Satellite Europe");
		// Twelve frames means the satellite layer has replaced the 32-frame radar one.
		StandIn.idleUntil(() -> map.getFrameCount() == 12);
		// One zoom level out, the same spot lies in the tile with halved column and row; for
		// example, tile 3, 2 becomes 1, 1.
		final MapTile below = new MapTile(centre.getZoomLevel() - 1, centre.getX() / 2, centre.getY() / 2);
		// The new layer's frame overlay must also get a tile, which shows that downloads still run
		// after the switch.
		StandIn.idleUntil(() -> ((TilesOverlay) overlays.get(0)).getTileProvider().getMapTile(below) instanceof BitmapDrawable);
	}

	@Test
	public void playControlsMoveThroughTheFrames() {
		MapLayout layout = start(Constants.WeatherMapTypes.RADARPRECTYPE);
		MapView map = layout.getMapView();
		View controls = layout.getPlayControl();
		assertEquals(View.VISIBLE, controls.getVisibility());

		// Tapping play while the map is playing pauses it; two seconds of looper time must then
		// leave the frame unchanged.
		controls.findViewById(com.evveza.mapengine.R.id.image_play).performClick();
		assertFalse(map.isPlay());
		int at = map.atFrame();
		idleFor(2000);
		assertEquals(at, map.atFrame());

		// Forward and back each move exactly one frame.
		controls.findViewById(com.evveza.mapengine.R.id.image_forward).performClick();
		assertEquals(at + 1, map.atFrame());
		controls.findViewById(com.evveza.mapengine.R.id.image_back).performClick();
		assertEquals(at, map.atFrame());

		// The seek bar is the first child of the image_seekbar container, and its progress mirrors
		// the frame index.
		SeekBar seekBar = (SeekBar) ((ViewGroup) controls.findViewById(com.evveza.mapengine.R.id.image_seekbar)).getChildAt(0);
		assertEquals(at, seekBar.getProgress());
		// A right-arrow key press moves the bar by its key increment, and the map must jump to the
		// new progress.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(seekBar.getProgress() > at);
		assertEquals(seekBar.getProgress(), map.atFrame());
		at = map.atFrame();

		// Play resumes the animation, so one second of looper time must move the frame.
		controls.findViewById(com.evveza.mapengine.R.id.image_play).performClick();
		assertTrue(map.isPlay());
		idleFor(1000);
		assertNotEquals(at, map.atFrame());
	}

	@Test
	public void legendButtonShowsTheLegendImage() {
		MapLayout layout = start(Constants.WeatherMapTypes.RADARPRECTYPE);
		View info = layout.getLegend().findViewById(com.evveza.mapengine.R.id.map_legend_info);
		final ImageView image = (ImageView) layout.getLegend().findViewById(com.evveza.mapengine.R.id.map_legend_image);
		// Before a tap only the info button shows; the image stays gone until its download is set.
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(View.GONE, image.getVisibility());
		info.performClick();
		StandIn.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The legend URL must end with the radar layer's id, which ties the image to the selected
		// layer.
		assertTrue(layout.getMapView().currentLegendUrl().endsWith("legend_" + user.GetRadarOverlayId() + ".png"));
	}

	/* as the legend does when the layer changes while its image still downloads */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLegendImageReplacedWhileDownloadingStaysReplaced() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView image = new ImageView(screen);
		String legends = ConfigManager.GetGlobalConfigManager().getValueForKey("MapEngineServer")
				+ ConfigManager.GetGlobalConfigManager().getValueForKey("MapEnginePath") + "legends/legend_";
		// Saves a 3x3 bitmap for the second URL before either call, so the second image is already
		// on hand.
		ImageDownloader.saveBitmap(screen, legends + "cached.png", Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
		// The first call must start a download from the server and return a non-null result for
		// it.
		assertNotNull(ImageDownloader.downloadImageAndSet(screen, legends + user.GetRadarOverlayId() + ".png", null, image));
		// A second call points the same view at the saved image, as a layer change would.
		ImageDownloader.downloadImageAndSet(screen, legends + "cached.png", null, image);
		// the first download is done once it has saved its image
		StandIn.idleUntil(new File(screen.getCacheDir(), "legend_" + user.GetRadarOverlayId() + ".png")::exists);
		// Runs whatever the first download posted; that result must not replace the image set
		// later.
		shadowOf(Looper.getMainLooper()).idle();
		// Width 3 shows that the view still holds the saved image, not the one downloaded first.
		assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cityButtonShowsAndHidesTheCityLabels() {
		MapLayout layout = start(Constants.WeatherMapTypes.RADARPRECTYPE);
		// The city toggle is the first child of the action bar's custom views container.
		View button = ((ViewGroup) activity.getSupportActionBar().getCustomView()
				.findViewById(R.id.actionbar_header_customviews)).getChildAt(0);
		// The city overlay starts attached and enabled, and each click flips its enabled flag.
		assertTrue(layout.getMapView().getOverlays().contains(layout.getCityOverlay()));
		assertTrue(layout.getCityOverlay().isEnabled());
		button.performClick();
		assertFalse(layout.getCityOverlay().isEnabled());
		button.performClick();
		assertTrue(layout.getCityOverlay().isEnabled());
	}

	@Test
	public void hiddenMenuSelectsALayerByName() {
		MapLayout layout = start(Constants.WeatherMapTypes.RADARPRECTYPE);
		final MapView map = layout.getMapView();
		MapMenu menu = layout.getMenu();
		// The menu starts invisible, and performItemClick below selects a row without showing it.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		ExpandableListAdapter adapter = menu.getExpandableListAdapter();
		// Walks every group and child for the Satellite Europe entry, builds its row view and
		// clicks it at its flat list position.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				Object child = adapter.getChild(g, c);
				if (child instanceof MapGroup && ((MapGroup) child).name.equals("Satellite Europe")) {
					View row = adapter.getChildView(g, c, false, null, menu);
					menu.performItemClick(row, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)),
							adapter.getChildId(g, c));
				}
			}
		}
		// The selection loads asynchronously, so the test waits for both the sat_eu id and its 12
		// frames.
		StandIn.idleUntil(() -> "sat_eu".equals(map.getSelectedId()) && map.getFrameCount() == 12);
	}

	@Test
	public void bigTilesUseThe512PixelSources() {
		// Must be set before start, because the map picks its background and overlay sources when
		// it is built.
		MapLayout.enableBigTiles(true);
		MapView map = start(Constants.WeatherMapTypes.RADARPRECTYPE).getMapView();
		OverlayManager overlays = (OverlayManager) map.getOverlays();
		assertTrue(overlays.getTilesOverlay().getTileProvider().getTileSource() instanceof TalneLioTileSource512);
		assertTrue(((TilesOverlay) overlays.get(0)).getTileProvider().getTileSource() instanceof TalneLioOverlaySource512);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void seekBarNamesEachDayAsItsMarkerInEveryTimeZone() {
		// the weekday row (top 20 px) comes out the same west of GMT as in GMT
		Bitmap[] drawn = new Bitmap[2];
		// Kept so that the JVM default zone, which the loop changes, is restored for other tests
		// even if drawing throws.
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int i = 0; i < 2; i++) {
				// The first pass draws in GMT and the second in New York, which is behind GMT.
				TimeZone.setDefault(TimeZone.getTimeZone(i == 0 ? "GMT" : "America/New_York"));
				LabeledTimeSeekBar bar = new LabeledTimeSeekBar(RuntimeEnvironment.getApplication());
				// The same start instant in both passes, with an end three days later (3 x
				// 86400000 ms).
				bar.setDates(new Date(1767247200000L), new Date(1767247200000L + 3 * 86400000L));
				// Measured, laid out and drawn at exactly 600x80, so both bitmaps have the same
				// size for the comparison.
				bar.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
				bar.layout(0, 0, 600, 80);
				drawn[i] = Bitmap.createBitmap(600, 80, Bitmap.Config.ARGB_8888);
				bar.draw(new Canvas(drawn[i]));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
		// Crops both bitmaps to the same strip and compares them pixel by pixel with sameAs.
		assertTrue(Bitmap.createBitmap(drawn[0], 0, 0, 600, 20).sameAs(Bitmap.createBitmap(drawn[1], 0, 0, 600, 20)));
	}

	@Test
	@Config(qualifiers = "large")
	public void legendFollowsTheNewLayerInHighResolution() {
		MapLayout layout = start(Constants.WeatherMapTypes.RADARPRECTYPE);
		final ImageView image = (ImageView) layout.getLegend().findViewById(com.evveza.mapengine.R.id.map_legend_image);
		layout.getLegend().findViewById(com.evveza.mapengine.R.id.map_legend_info).performClick();
		// The first legend must be loaded before the switch, so that the wait below sees it
		// replaced.
		StandIn.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		// the satellite legend comes in its @2x form, twice the 16 px of the plain one
		layout.getMapView().setNewOverlay("Satellite Europe");
		StandIn.idleUntil(() -> "sat_eu".equals(layout.getMapView().getSelectedId()) && image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 32);
	}

	@Test
	public void playControlFromALayoutHasItsButtons() {
		// Builds the control through its layout constructor with only the application as context
		// and checks that the play button was inflated.
		MapPlayControl control = new MapPlayControl(RuntimeEnvironment.getApplication(), (AttributeSet) null);
		assertNotNull(control.findViewById(com.evveza.mapengine.R.id.image_play));
	}

	@Test
	public void legendFromALayoutHasItsImage() {
		// Unlike the play control, the legend is built with an activity context.
		MapLegend legend = new MapLegend(Robolectric.buildActivity(Activity.class).get(), (AttributeSet) null);
		assertNotNull(legend.findViewById(com.evveza.mapengine.R.id.map_legend_image));
	}

	@Test
	public void legendWithoutAnInfoButtonHides() {
		// A legend built with the context-only constructor has no info button, and hide must still
		// return without throwing.
		new MapLegend(RuntimeEnvironment.getApplication()).hide();
	}

	@Test
	public void cityOverlayWithTheDefaultListShowsCities() {
		MapLayout layout = start(Constants.WeatherMapTypes.RADARPRECTYPE);
		final MapView map = layout.getMapView();
		// Pausing and centring fix the view, so each draw below shows the same map area.
		map.playPause();
		map.getController().setCenter(new GeoPoint(51.92, 4.48));
		// Turns off the layout's own city layer, so any text drawn comes from the overlay added
		// next.
		layout.enableCityLayer(false);
		map.getOverlays().add(new CitiesOverlay(activity, map));
		// Each check draws the whole map into an off-screen bitmap, until the canvas shadow
		// records at least one text draw, that is, city labels.
		StandIn.idleUntil(() -> {
			Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
			map.draw(canvas);
			return shadowOf(canvas).getTextHistoryCount() > 0;
		});
	}
}
