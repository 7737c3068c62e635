/*
 * Drives the More menu under Robolectric, with a user logged in through StandIn.login before each
 * test, and follows each entry to the screen or web page it launches. The helpers imitate list
 * taps: click finds a preference's row in the root adapter and taps it, and choose builds on click
 * to pick an entry in the list dialog that opens. titled looks up a row by its title resource, and
 * start checks an intent's target before building that activity. The tests check intent extras,
 * the loaded page and its HTTP status, logout clearing the user and saved credentials, and unit
 * choices reaching Formatters and UnitManager.
 */
package com.evveza.roadmaster.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.StandIn;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.UnitManager;
import com.evveza.roadmaster.model.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The More menu and the screens it opens, after a login against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Application context shared by the tests for string resources, default shared preferences and
	 * the unit formatters.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set fresh before each test; the account test copies its username and password into
	 * preferences.
	 */
	private User user;

	@Before
	public void login() {
		// Runs before every test, so each More screen opens with a user logged in, which the menu
		// needs to stay open.
		user = StandIn.login(StandIn.USER, StandIn.PASSWORD);
	}

	/** Clicks the row of the preference as a tap on the list does and returns the started intent. */
	private static Intent click(PreferenceActivity activity, Preference preference) {
		// Rows are matched against the root adapter's items, which is how the list view positions
		// them, so the index passed to performItemClick lines up with the preference.
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Identity comparison: the same Preference object must be in the adapter; if it is
			// not, nothing is tapped and the returned intent is null.
			if (adapter.getItem(i) == preference) {
				// Position and id are both the row index; no view is passed.
				activity.getListView().performItemClick(null, i, i);
			}
		}
		// Pops the next activity intent the shadow recorded; rows that open a dialog instead of an
		// activity give null, which choose ignores.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Opens the list dialog of the preference and picks the entry at index. The dialog posts its
	 * dismissal to a window Robolectric never attaches, so the test dismisses it.
	 */
	private static void choose(PreferenceActivity activity, Preference preference, int index) {
		click(activity, preference);
		// The list dialog opened by the tap is the latest dialog Robolectric has seen; the cast
		// fails if the preference opened something other than an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, index, index);
		dialog.dismiss();
		// Idling the main looper runs what the pick and the dismissal posted, so the stored value
		// and the summary are in place when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Preference titled(PreferenceActivity activity, int title) {
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference) adapter.getItem(i);
			// Titles are CharSequences and may be null; String.valueOf turns them into text, so
			// equals compares plain strings.
			if (activity.getString(title).equals(String.valueOf(p.getTitle()))) {
				return p;
			}
		}
		// A missing title fails the test at once, naming the expected title text.
		throw new AssertionError("no entry " + activity.getString(title));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Fails early if the intent targets a different class than the one about to be built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views and action bar
		// are ready.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private MoreActivity more() {
		// A fresh More menu started with no intent, fully set up.
		return Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	@Test
	public void entriesOpenTheirPagesAndScreens() {
		MoreActivity more = more();
		assertEquals(ctx.getString(R.string.more), String.valueOf(more.getSupportActionBar().getTitle()));
		// The port comes from the standin.port system property and falls back to 80 when it is
		// unset; each information page is this base plus its section name.
		String base = "http://127.0.0.1:" + Integer.getInteger("standin.port", 80) + "/web/pages.php?loadSection=";
		// The language code comes from the default locale, so the expected URL follows whatever
		// locale the test JVM runs with.
		String lang = "&langCode=" + Locale.getDefault().getLanguage();
		// Each row holds the preference key, the expected HEADER extra and the section name placed
		// in the URL.
		String[][] pages = {
				{"prefs_key_about_copyright", "Copyright", "roadmaster_copyright"},
				{"prefs_key_contact", "Contact information", "roadmaster_MGcontact"},
				{"prefs_key_about_privacy", "Privacy policy", "roadmaster_privacyprinciple"},
				{"prefs_key_about_terms", "Terms and conditions", "roadmaster_termsandcondition"},
				{"prefs_key_news", "News", "roadmaster_news"},
				{"prefs_key_help", "Help", "roadmaster_help"}};
		// Every page entry must launch WebViewActivity with its header and full URL; the help row,
		// for example, gives the base, the section roadmaster_help and the language suffix.
		for (String[] page : pages) {
			Intent intent = click(more, more.findPreference(page[0]));
			assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(page[1], intent.getStringExtra("HEADER"));
			assertEquals(base + page[2] + lang, intent.getStringExtra("URL"));
		}
		// The last three entries are found by title instead of key and must each start their own
		// activity.
		assertEquals(AccountSettingsActivity.class.getName(),
				click(more, titled(more, R.string.prefs_account_settings)).getComponent().getClassName());
		assertEquals(UnitsActivity.class.getName(),
				click(more, titled(more, R.string.prefs_settings_units)).getComponent().getClassName());
		assertEquals(AccountContactInformationActivity.class.getName(),
				click(more, titled(more, R.string.prefs_account_contact)).getComponent().getClassName());
	}

	@Test
	public void informationPageShowsItsTitleAndUrl() throws Exception {
		MoreActivity more = more();
		// The help intent is used twice: to start the page and as the source of the expected URL.
		Intent intent = click(more, more.findPreference("prefs_key_help"));
		WebViewActivity page = start(WebViewActivity.class, intent);
		assertEquals("Help", String.valueOf(page.getSupportActionBar().getTitle()));
		// The shadow records the last URL handed to the WebView, which must match the URL extra
		// unchanged.
		String url = shadowOf((WebView) page.findViewById(R.id.activity_webview_webview)).getLastLoadedUrl();
		assertEquals(intent.getStringExtra("URL"), url);
		// Fetches the page over a real HTTP connection, so the test needs the server on the
		// configured port and expects status 200.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		// The home (up) item finishes the page.
		page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(page.isFinishing());
	}

	@Test
	public void accountSettingsShowTheUserAndLogoutClearsIt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Saved as LoginActivity saves them after a login.
		prefs.edit().putString("username", user.username).putString("password", user.password).commit();
		// The controller is kept so the More menu can be paused and resumed after the logout.
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		// Account settings are reached through the menu row, as a user would reach them.
		AccountSettingsActivity settings = start(AccountSettingsActivity.class,
				click(more.get(), titled(more.get(), R.string.prefs_account_settings)));
		// The three fields show the logged-in user's username, company name and customer name.
		assertEquals("jmodaal", ((TextView) settings.findViewById(R.id.activity_more_account_settings_username)).getText().toString());
		assertEquals("Example Municipality", ((TextView) settings.findViewById(R.id.activity_more_account_settings_companyname)).getText().toString());
		assertEquals("Jan Modaal", ((TextView) settings.findViewById(R.id.activity_more_account_settings_customername)).getText().toString());

		// Logging out finishes the screen, clears the global user and removes both saved keys.
		settings.findViewById(R.id.activity_more_account_settings_logoutbutton).performClick();
		assertTrue(settings.isFinishing());
		assertNull(DataManager.GetGlobalDataManager().user);
		assertFalse(prefs.contains("username"));
		assertFalse(prefs.contains("password"));
		// Back on the More menu, which closes with nobody logged in.
		more.pause().resume();
		assertTrue(more.get().isFinishing());
	}

	@Test
	public void unitChangeIsStoredForTheConvertersAndShown() {
		MoreActivity more = more();
		UnitsActivity units = start(UnitsActivity.class, click(more, titled(more, R.string.prefs_settings_units)));
		// With the starting Celsius unit the formatter prints the value unchanged with one decimal
		// place.
		assertEquals("20.0", Formatters.FormatTemperature(ctx, 20));
		Preference temperature = units.findPreference("prefs_temperature_unit");
		assertEquals("°C", String.valueOf(temperature.getSummary()));

		// Picks Fahrenheit (second entry) in the list dialog.
		choose(units, temperature, 1);
		// Index 1 is stored under the key fahrenheit; 20 °C then formats as 20 × 9 / 5 + 32 =
		// 68.0.
		assertEquals("fahrenheit", UnitManager.getTemperatureKey(ctx));
		assertEquals("68.0", Formatters.FormatTemperature(ctx, 20));
		// The summary follows the new choice once choose has dismissed the dialog and idled the
		// looper.
		assertEquals("°F", String.valueOf(temperature.getSummary()));

		// Precipitation in inch also sets snow to inch.
		Preference precipitation = units.findPreference("prefs_precipitation_unit");
		choose(units, precipitation, 1);
		assertEquals("inch", UnitManager.getPrecipitationUnitKey(ctx));
		// Snow has no picker in this test; its unit is read back through Formatters after only
		// precipitation was changed.
		assertEquals("inch", Formatters.FormatSnowAmountUnit(ctx));

		SwitchPreference showUnits = (SwitchPreference) units.findPreference("prefs_show_units");
		// The switch starts checked.
		assertTrue(showUnits.isChecked());
		// Tapping the row toggles the switch and stores false; getBoolean falls back to true, so
		// only a stored false passes.
		click(units, showUnits);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("prefs_show_units", true));
	}
}
