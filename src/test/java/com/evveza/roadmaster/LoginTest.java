/*
 * Tests the login screen by typing into its fields and clicking its button, then checks where it
 * leads. The cases are the dashboard intent, the failure alert, nothing for an empty password, the
 * terms page, and back and logout from the dashboard. typeAndLogin and loginToDashboard are static
 * so that other tests can log in the same way. After each test, background work is finished and
 * the global user is cleared, as the DataManager is shared between tests.
 */
package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Locale;

import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.more.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The login screen against the stand-in server, through its own views. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The dashboard controller, set only by loginAndShowDashboard; logOut destroys it when
	 * present.
	 */
	private ActivityController<MainActivity> mMain;

	@After
	public void logOut() {
		// Background work is drained before teardown so that no late answer from one test changes
		// state in the next.
		StandIn.finishBackgroundWork();
		if (mMain != null)
			mMain.pause().stop().destroy();
		DataManager.GetGlobalDataManager().user = null;
	}

	/** Logs in and starts the dashboard as the system would, the login screen going to the back. */
	private ActivityController<LoginActivity> loginAndShowDashboard() {
		standin.StandInServer.ensureStarted();
		ActivityController<LoginActivity> login = typeAndLogin(StandIn.USER, StandIn.PASSWORD);
		mMain = Robolectric.buildActivity(MainActivity.class, loginToDashboard(login));
		// The steps follow a real switch between screens: the login pauses, the dashboard is
		// created and resumed, and then the login stops.
		login.pause();
		mMain.setup();
		login.stop();
		// Waits until the dashboard rows have loaded, so the tests start from a dashboard that is
		// shown.
		DashboardTest.waitForRows(mMain.get());
		return login;
	}

	static ActivityController<LoginActivity> typeAndLogin(String user, String password) {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) login.get().findViewById(R.id.activity_login_username)).setText(user);
		((EditText) login.get().findViewById(R.id.activity_login_password)).setText(password);
		login.get().findViewById(R.id.activity_login_loginbutton).performClick();
		return login;
	}

	/** Logs in through the login screen and starts the activity it asks for, as the system does. */
	static Intent loginToDashboard(ActivityController<LoginActivity> login) {
		final Intent[] next = new Intent[1];
		// The login starts the next screen only after the server replies, so this polls until a
		// started intent appears. The assignment inside the condition keeps the intent, because
		// getNextStartedActivity takes it off the queue.
		StandIn.idleUntil(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
		return next[0];
	}

	private static AlertDialog shownAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is also an AlertDialog, so it is ruled out; only an alert still showing
		// is returned, otherwise null.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	@Test
	public void loginOpensTheDashboard() {
		standin.StandInServer.ensureStarted();
		Intent next = loginToDashboard(typeAndLogin(StandIn.USER, StandIn.PASSWORD));

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Example Municipality", DataManager.GetGlobalDataManager().user.companyName);
	}

	@Test
	public void aWrongPasswordShowsTheLoginFailedAlert() {
		standin.StandInServer.ensureStarted();
		ActivityController<LoginActivity> login = typeAndLogin(StandIn.USER, "wrong");
		StandIn.idleUntil(() -> shownAlert() != null);

		assertEquals("Login failed", shadowOf(shownAlert()).getTitle().toString());
		assertNull(shadowOf(login.get()).getNextStartedActivity());
		assertNull(DataManager.GetGlobalDataManager().user);
	}

	@Test
	public void anEmptyPasswordStartsNothingAndTheUserNameIsRemembered() {
		ActivityController<LoginActivity> login = typeAndLogin(StandIn.USER, "");
		login.pause().stop();

		// An empty password starts no dialog at all and no screen. A new login screen still shows
		// the user name typed before, once the first screen was paused and stopped.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(login.get()).getNextStartedActivity());
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(StandIn.USER, ((EditText) again.findViewById(R.id.activity_login_username)).getText().toString());
	}

	@Test
	public void theTermsTextOpensTheTermsPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at 5,5 inside the terms text is enough to start the page.
		login.findViewById(R.id.activity_login_more2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));

		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("Terms and Conditions", page.getStringExtra("HEADER"));
		// The URL ends with the language code of the default Locale.
		assertTrue(page.getStringExtra("URL").endsWith("/web/pages.php?loadSection=roadmaster_termsandcondition&langCode=" + Locale.getDefault().getLanguage()));
	}

	@Test
	public void backFromTheDashboardLeavesTheApp() {
		ActivityController<LoginActivity> login = loginAndShowDashboard();

		mMain.get().onBackPressed();
		mMain.pause();
		// When the login screen comes back to the front after back on the dashboard, it must
		// finish too, so the app is left.
		login.restart().start().resume();
		assertTrue(mMain.get().isFinishing());
		assertTrue(login.get().isFinishing());
	}

	@Test
	public void aLogoutCodeSendsTheUserBackToLogin() {
		ActivityController<LoginActivity> login = loginAndShowDashboard();

		// The stand-in answers an unknown token with 401.
		DataManager.GetGlobalDataManager().user.token = "expired";
		// A pull to refresh with the rejected token makes the dashboard finish. The login screen
		// that comes back stays open with the user name kept.
		DashboardTest.pull(mMain.get());
		StandIn.idleUntil(() -> mMain.get().isFinishing());
		mMain.pause();
		login.restart().start().resume();

		assertNull(DataManager.GetGlobalDataManager().user);
		assertFalse(login.get().isFinishing());
		assertEquals(StandIn.USER, ((EditText) login.get().findViewById(R.id.activity_login_username)).getText().toString());
	}
}
