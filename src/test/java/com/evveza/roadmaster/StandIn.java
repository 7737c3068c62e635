package com.evveza.roadmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.evveza.roadmaster.model.ConfigManager;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.IConfigFeedEventListener;
import com.evveza.roadmaster.model.IDashboardFeedEventListener;
import com.evveza.roadmaster.model.ILoginFeedEventListener;
import com.evveza.roadmaster.model.User;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/* Test helper: logs in against the stand-in server (stubs/server) the way LoginActivity does. */
public final class StandIn {
	public static final String USER = "jmodaal";
	public static final String PASSWORD = "secret";
	private static final String CONFIG_URL = "http://config.weatherfeed.example/DefaultServerConfig.plist";

	/* starts the server, loads the config and logs in through DataManager; returns the logged-in user */
	public static User login(String username, String password) {
		StandInServer.ensureStarted();
		Context context = RuntimeEnvironment.getApplication();
		DataManager.GetGlobalDataManager().setApplicationContext(context);
		ConfigManager.GetGlobalConfigManager().setApplicationContext(context);

		final boolean[] configLoaded = { false };
		ConfigManager.GetGlobalConfigManager().setConfigFeedEventListener(new IConfigFeedEventListener() {
			public void onConfigFeedDataUpdated() {
				configLoaded[0] = true;
			}

			public void onConfigFeedDataUpdateFailed(int reason) {
				configLoaded[0] = true;
			}
		});
		ConfigManager.GetGlobalConfigManager().loadConfigFrom(CONFIG_URL);
		idleUntil(() -> configLoaded[0]);

		final int[] status = { 0 };
		DataManager.GetGlobalDataManager().setLoginFeedEventListener(new ILoginFeedEventListener() {
			public void onLoginSucceeded(User user) {
				status[0] = 200;
			}

			public void onLoginFailed(int reason) {
				status[0] = reason;
			}
		});
		DataManager.GetGlobalDataManager().loginUserAsync(username, password,
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		idleUntil(() -> status[0] != 0);
		assertEquals("login status", 200, status[0]);
		return DataManager.GetGlobalDataManager().user;
	}

	/* logs in as above and loads the dashboard feed, which brings the stations and domains */
	public static User loginWithDashboard(String username, String password) {
		User user = login(username, password);
		final boolean[] done = { false };
		DataManager.GetGlobalDataManager().setDashboardFeedEventListener(new IDashboardFeedEventListener() {
			public void onDashboardDataUpdated(User u) {
				done[0] = true;
			}

			public void onDashboardDataUpdateFailed(int reason) {
				done[0] = true;
			}
		});
		DataManager.GetGlobalDataManager().downloadDashboardFeedAsync(true);
		idleUntil(() -> done[0]);
		return user;
	}

	/* lets the background tasks that a test started post their results and runs them, so that none
	 * lands in the next test's setup, before its application is made */
	public static void finishBackgroundWork() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* idles the main looper with short sleeps until done, for at most about 20 s */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}
}
