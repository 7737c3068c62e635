/*
 * Builds the More preference screen from a resource and turns six of its entries into links. Each
 * link opens WebViewActivity with a HEADER string and a URL extra. Every URL joins the configured
 * WebViewServer and WebViewPath values, a pages.php section name and the device language code,
 * which is captured once at creation. onResume closes the screen whenever the global DataManager
 * holds no user.
 */
package com.evveza.roadmaster.more;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evveza.roadmaster.AppCompatPreferenceActivity;
import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.ConfigManager;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.User;

import java.util.Locale;

public class MoreActivity extends AppCompatPreferenceActivity {
	private ActionBar mBar;
	/**
	 * Application context, used as the launch context for each web view intent.
	 */
	private Context mContext;

	@Override
	protected void onResume() {
		// Closes the screen on every resume when no user is present, for example after a logout
		// done on another screen.
		super.onResume();
		final User user = DataManager.GetGlobalDataManager().user;
		if (user == null) {
			finish();
		}
	}

    /**
     * Joins the two config values with no separator, so any slash between them has to be part of
     * the values: server S and path P give SP.
     */
    private String CreateServerString() {
        return ConfigManager.GetGlobalConfigManager().getValueForKey("WebViewServer") + ConfigManager.GetGlobalConfigManager().getValueForKey("WebViewPath");
    }

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();

		// Every findPreference key used below must exist in this resource.
		addPreferencesFromResource(R.layout.activity_more);
		setTitle(getString(R.string.more));
        ListView lv = (ListView)findViewById(android.R.id.list);
		((ViewGroup)lv.getParent()).setPadding(0, 0, 0, 0);
		lv.setPadding(0, 0, 0, 0);
        // Looks up the platform's action_bar_title id by name. The view may not be found, so the
        // colour changes only when it exists.
        int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView mActionBarTitle = (TextView) getWindow().findViewById(actionBarTitle);
        if (mActionBarTitle != null) {
            mActionBarTitle.setTextColor(Color.WHITE);
        }

        // Captured once, so a locale change while the screen stays open keeps the old code, such
        // as "de", until the activity is recreated.
        final String langCode = Locale.getDefault().getLanguage();

		Preference mPCopyright = findPreference("prefs_key_about_copyright");
		mPCopyright.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
			public boolean onPreferenceClick(Preference preference) {
				// Each click builds a fresh intent. Returning true marks the click as consumed.
				Intent copyrightIntent = new Intent(mContext, WebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("HEADER", getResources().getString(R.string.prefs_about_copyright));
				// replace runs on the literal alone, before concatenation: with langCode "fi" the
				// tail becomes "/pages.php?loadSection=roadmaster_copyright&langCode=fi".
				b.putString("URL", CreateServerString() + "/pages.php?loadSection=roadmaster_copyright&langCode=#LANGCODE#".replace("#LANGCODE#", langCode));
				copyrightIntent.putExtras(b);
				startActivity(copyrightIntent);
				return true;
			}
		});

		Preference mPContact = findPreference("prefs_key_contact");
		mPContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
			public boolean onPreferenceClick(Preference preference) {
				Intent contactIntent = new Intent(mContext, WebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("HEADER", getResources().getString(R.string.prefs_account_contact));
				// Same pattern as above, with the section name roadmaster_MGcontact and the
				// account contact header.
				b.putString("URL", CreateServerString() + "/pages.php?loadSection=roadmaster_MGcontact&langCode=#LANGCODE#".replace("#LANGCODE#", langCode));
				contactIntent.putExtras(b);
				startActivity(contactIntent);
				return true;
			}
		});

		Preference mPPrivacy = findPreference("prefs_key_about_privacy");
		mPPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
			public boolean onPreferenceClick(Preference preference) {
				Intent privacyIntent = new Intent(mContext, WebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("HEADER", getResources().getString(R.string.prefs_about_privacypolicy));
				// Same pattern, with the privacy section and the privacy policy header.
				b.putString("URL", CreateServerString() + "/pages.php?loadSection=roadmaster_privacyprinciple&langCode=#LANGCODE#".replace("#LANGCODE#", langCode));
				privacyIntent.putExtras(b);
				startActivity(privacyIntent);
				return true;
			}
		});

		Preference mPTerms = findPreference("prefs_key_about_terms");
		mPTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
			public boolean onPreferenceClick(Preference preference) {
				Intent termsIntent = new Intent(mContext, WebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("HEADER", getResources().getString(R.string.prefs_about_termsandconditions));
				// Same pattern, with the terms section and the terms and conditions header.
				b.putString("URL", CreateServerString() + "/pages.php?loadSection=roadmaster_termsandcondition&langCode=#LANGCODE#".replace("#LANGCODE#", langCode));
				termsIntent.putExtras(b);
				startActivity(termsIntent);
				return true;
			}
		});

		Preference mPNews = findPreference("prefs_key_news");
		mPNews.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
			public boolean onPreferenceClick(Preference preference) {
				Intent newsIntent = new Intent(mContext, WebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("HEADER", getResources().getString(R.string.prefs_app_news));
				// Same pattern, with the news section and the news header.
				b.putString("URL", CreateServerString() + "/pages.php?loadSection=roadmaster_news&langCode=#LANGCODE#".replace("#LANGCODE#", langCode));
				newsIntent.putExtras(b);
				startActivity(newsIntent);
				return true;
			}
		});

		Preference mPHelp = findPreference("prefs_key_help");
		mPHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
			public boolean onPreferenceClick(Preference preference) {
				Intent helpIntent = new Intent(mContext, WebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("HEADER", getResources().getString(R.string.prefs_online_help));
				// Same pattern, with the help section and the online help header.
				b.putString("URL", CreateServerString() + "/pages.php?loadSection=roadmaster_help&langCode=#LANGCODE#".replace("#LANGCODE#", langCode));
				helpIntent.putExtras(b);
				startActivity(helpIntent);
				return true;
			}
		});
	}

	/**
	 * Every item counts as handled; only home finishes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}
}
