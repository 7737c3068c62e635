/*
 * Login screen that fills username and password from the default shared preferences, loads the
 * server configuration and then logs the user in, opening MainActivity on success. The login
 * button, Enter in the password field and autologin on resume all enter at startLoadingConfig. The
 * config callbacks, on success or failure alike, hand on to LogUserIn, and the login callbacks end
 * the chain. The single mDialog field is both the progress indicator and a busy flag: each step
 * runs only while it is null, so each callback must dismiss and null it before the next step can
 * start.
 */
package com.evveza.roadmaster;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evveza.roadmaster.model.ConfigManager;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.IConfigFeedEventListener;
import com.evveza.roadmaster.model.ILoginFeedEventListener;
import com.evveza.roadmaster.model.User;
import com.evveza.roadmaster.more.WebViewActivity;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity implements ILoginFeedEventListener, IConfigFeedEventListener {

	/**
	 * True until a resume has prefilled the fields. onResume sets it back to true whenever no user
	 * is logged in, so false together with a logged-in user means the activity is being resumed
	 * after a login.
	 */
	private boolean mFirstStart = true;
	private EditText mUsername;
	private EditText mPassword;
	private ProgressDialog mDialog;
	private TextView mMoreText2;

	/**
	 * Starts the config load only when no dialog is open and both fields are non-empty; otherwise
	 * it does nothing. This also absorbs repeated Enter events or taps while a request is running.
	 * The result arrives through onConfigFeedDataUpdated or onConfigFeedDataUpdateFailed.
	 */
	private void startLoadingConfig(){

		if (mDialog == null && mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
			mDialog = new ProgressDialog(LoginActivity.this);
			mDialog.setMessage(getResources().getText(R.string.dialog_pleasewaitloading));
			mDialog.setCancelable(false);
			mDialog.show();

			// The listener is registered before the load starts so the config manager's callback
			// reaches this activity.
			ConfigManager.GetGlobalConfigManager().setConfigFeedEventListener(LoginActivity.this);
			ConfigManager.GetGlobalConfigManager().loadConfigFrom("http://config.weatherfeed.example/DefaultServerConfig.plist");
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// With no logged-in user the resume counts as a first start again, so the fields are
		// refilled from preferences.
		if (DataManager.GetGlobalDataManager().user == null)
			mFirstStart = true;

		// When a user is logged in and this is not the first resume, the else branch finishes the
		// activity, so returning from MainActivity does not show the login form again.
		if (mFirstStart) {
			mFirstStart = false;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
			String user = prefs.getString("username", "");
			String pass = prefs.getString("password", "");

			mUsername.setText(user);
			mPassword.setText(pass);

			if (user.length() > 0 && pass.length() > 0) {
				mPassword.requestFocus();
				// Autologin needs both stored values. startLoadingConfig checks the fields again,
				// and at this point they hold those stored values.
				if (DataManager.GetGlobalDataManager().UseAutologin) {
					startLoadingConfig();
				}

			}
		} else
			finish();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Only the trimmed username is saved here; the password reaches preferences only through
		// onLoginSucceeded.
		if (mUsername.getText().toString().trim().length() > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("username", mUsername.getText().toString().trim());
			edit.commit();
		}

	}

	@SuppressLint({ "NewApi", "DefaultLocale" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		DataManager.GetGlobalDataManager().setApplicationContext(this.getApplicationContext());
		ConfigManager.GetGlobalConfigManager().setApplicationContext(this.getApplicationContext());

		this.mMoreText2 = (TextView)findViewById(R.id.activity_login_more2);
		String tncUPPER = this.getResources().getString(R.string.termsandconditions).toUpperCase();
		String textUPPER = this.getResources().getString(R.string.login_moretext2).toUpperCase();
		SpannableString contentUnderline = new SpannableString(this.getResources().getString(R.string.login_moretext2));
		// Underlines every case-insensitive occurrence of the terms text. After each match, the
		// uppercase copy is lowercased up to the match's end so indexOf moves on to the next one.
		// For example, terms "TERMS" in "SEE TERMS, TERMS" matches at 4 and then at 11. The spans
		// go on the original-case string at the positions found in the copy.
		int pos = textUPPER.indexOf(tncUPPER);
    while(pos != -1) {
			contentUnderline.setSpan(new UnderlineSpan(), pos, pos + tncUPPER.length(), 0);
			textUPPER = textUPPER.substring(0, pos + tncUPPER.length()).toLowerCase() + textUPPER.substring(pos + tncUPPER.length());
			pos = textUPPER.indexOf(tncUPPER);
		}
		this.mMoreText2.setText(contentUnderline);
		this.mMoreText2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Builds the terms URL from the WebViewServer and WebViewPath config values, with
				// the device language code in place of #LANGCODE#. Returning false leaves the
				// touch event unconsumed.
				String server = ConfigManager.GetGlobalConfigManager().getValueForKey("WebViewServer") + ConfigManager.GetGlobalConfigManager().getValueForKey("WebViewPath");
				Intent termsIntent = new Intent(LoginActivity.this, WebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("HEADER", getResources().getString(R.string.termsandconditions));
				b.putString("URL", server + "/pages.php?loadSection=roadmaster_termsandcondition&langCode=#LANGCODE#".replace("#LANGCODE#", Locale.getDefault().getLanguage()));
				termsIntent.putExtras(b);
				startActivity(termsIntent);				
				
				return false;
			}
		});
		
		mUsername = (EditText)findViewById(R.id.activity_login_username);
		mPassword = (EditText)findViewById(R.id.activity_login_password);

		this.mUsername.setTextColor(getResources().getColor(R.color.cell_foreground_color));
		this.mUsername.setBackgroundColor(getResources().getColor(R.color.cell_day_background_color));

		this.mUsername.setImeActionLabel(this.getResources().getText(R.string.next), KeyEvent.KEYCODE_ENTER);
		// Enter in the username field moves focus to the password field and consumes the key.
		this.mUsername.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					mPassword.requestFocus();
					handled = true;
				}
				
				return handled;
			}
		});
	
		this.mPassword.setTextColor(getResources().getColor(R.color.cell_foreground_color));
		this.mPassword.setBackgroundColor(getResources().getColor(R.color.cell_day_background_color));
		
		this.mPassword.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		
				boolean handled = false;
				// Enter in the password field starts the same config-then-login chain as the login
				// button.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					startLoadingConfig();
					handled = true;
				}
				
				return handled;
			}
		});
		
		// title bar
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(R.string.app_name);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_background));
		
		Button button = (Button)findViewById(R.id.activity_login_loginbutton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadingConfig();
			}
		});
	}

	/**
	 * Uses the same guard as startLoadingConfig: it runs only with no dialog open and both fields
	 * filled. It sends the username, the password and the ANDROID_ID device identifier. The result
	 * comes back through onLoginFailed or onLoginSucceeded.
	 */
	private void LogUserIn(){
		if (mDialog == null && mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
			mDialog = new ProgressDialog(LoginActivity.this);
			mDialog.setMessage(getResources().getText(R.string.dialog_pleasewaitlogin));
			mDialog.setCancelable(false);
			mDialog.show();

			DataManager.GetGlobalDataManager().setLoginFeedEventListener(LoginActivity.this);
			DataManager.GetGlobalDataManager().loginUserAsync(mUsername.getText().toString(), mPassword.getText().toString(),
					Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		}
	}

	@Override
	public void onLoginFailed(int statuscode) {

		// Nulling the dialog reopens the guard so the user can try again.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		DataManager.ShowAlertDialog(this, statuscode);
	}

	@Override
	public void onLoginSucceeded(User user) {

		// Stores the credentials as returned in the User object; onResume uses them next time to
		// prefill the fields and autologin.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("username", user.username);
		edit.putString("password", user.password);
		edit.commit();

		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		// The login activity stays on the back stack, and its onResume finishes it when a user is
		// logged in.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onConfigFeedDataUpdated() {
		// The dialog must be nulled first, or LogUserIn would find it still set and do nothing.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		if (mPassword.getText().length() > 0) {
			LogUserIn();
		}
	}

	@Override
	public void onConfigFeedDataUpdateFailed(int statuscode) {
		// A failed config load still goes on to login, using whatever configuration the manager
		// holds.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		if (mPassword.getText().length() > 0) {
			LogUserIn();
		}
	}
}
