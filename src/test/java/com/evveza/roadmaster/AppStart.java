package com.evveza.roadmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would; not a test (surefire's default includes don't match it).
 * It starts the stand-in server, launches the manifest's launcher activity, prints the texts on
 * the screen and saves the screen as a PNG. Given -Dappstart.user and -Dappstart.password it
 * types them, taps Login, and prints and saves the screen that follows too.
 *
 *   mvn -q test -Dtest=AppStart -Dappstart.user=jmodaal -Dappstart.password=secret
 *
 * Pictures go to target/appstart/ (or -Dappstart.out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	private static final long SETTLE_MS = 2500;
	private static final long MAX_WAIT_MS = 30000;

	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	@Test
	public void start() throws Exception {
		String user = System.getProperty("appstart.user", "");
		String password = System.getProperty("appstart.password", "");
		File out = new File(System.getProperty("appstart.out", "target/appstart"));
		out.mkdirs();

		standin.StandInServer.ensureStarted();

		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(launch);
		show(1, activity, out);

		if (user.length() > 0 || password.length() > 0) {
			View root = activity.getWindow().getDecorView();
			for (EditText field : views(root, EditText.class)) {
				boolean secret = (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
				field.requestFocus();
				field.setText(secret ? password : user);
			}
			for (Button button : views(root, Button.class)) {
				if (button.getText().toString().equalsIgnoreCase("login"))
					button.performClick();
			}
			Intent next = null;
			long end = System.currentTimeMillis() + MAX_WAIT_MS;
			while (next == null && System.currentTimeMillis() < end && !alertShown()) {
				idle(100);
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (next != null) {
				mStarted.get(0).pause();
				activity = launch(next);
				mStarted.get(0).stop();
			}
			show(2, activity, out);
		}

		for (ActivityController<?> controller : mStarted)
			controller.pause().stop().destroy();
	}

	/** Starts the activity an intent names, as the system would. */
	private Activity launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		mStarted.add(controller);
		return controller.get();
	}

	/** Waits until the screen's texts have stayed the same for a while, then prints and saves it. */
	private void show(int number, Activity activity, File out) throws Exception {
		String before = "";
		long stableSince = System.currentTimeMillis();
		long end = stableSince + MAX_WAIT_MS;
		while (System.currentTimeMillis() < end) {
			idle(100);
			String now = texts(activity);
			if (!now.equals(before)) {
				before = now;
				stableSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stableSince > SETTLE_MS) {
				break;
			}
		}
		File png = new File(out, number + "-" + activity.getClass().getSimpleName() + ".png");
		save(activity, png);
		System.out.println("== Screen " + number + ": " + activity.getClass().getName() + " (" + png.getPath() + ")");
		System.out.print(before);
	}

	private static void idle(long sleepMs) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(sleepMs);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean alertShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog))
				return true;
		}
		return false;
	}

	private static List<View> shownWindows(Activity activity) {
		List<View> windows = new ArrayList<>();
		windows.add(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing())
				windows.add(dialog.getWindow().getDecorView());
		}
		return windows;
	}

	/** The texts a person sees: one a line, hints in brackets, passwords as dots. */
	private static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		for (View window : shownWindows(activity)) {
			for (View v : views(window, View.class)) {
				String text = null;
				if (v instanceof EditText && ((EditText) v).getText().length() == 0 && ((EditText) v).getHint() != null) {
					text = "[" + ((EditText) v).getHint() + "]";
				} else if (v instanceof TextView) {
					TextView tv = (TextView) v;
					text = tv.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
							? "•".repeat(tv.getText().length()) : tv.getText().toString();
				} else if (v instanceof ImageView && v.getContentDescription() != null) {
					text = "[" + v.getContentDescription() + "]";
				}
				if (text != null && text.trim().length() > 0)
					sb.append(text.replace("\n", " ")).append('\n');
			}
		}
		return sb.toString();
	}

	/** Views of a type that are shown: visible, with a size, inside a shown parent. */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0 || root.getHeight() == 0)
			return found;
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				found.addAll(views(group.getChildAt(i), type));
		}
		return found;
	}

	/** Draws the activity's window and any dialog over it (centred) into a PNG. */
	private static void save(Activity activity, File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View window : shownWindows(activity)) {
			canvas.save();
			if (window != decor) {
				canvas.drawARGB(0x80, 0, 0, 0);
				canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			}
			window.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream os = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
