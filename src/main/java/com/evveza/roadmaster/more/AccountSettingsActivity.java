/*
 * Shows the username, company name and customer name of the user held by the global DataManager.
 * Its logout button logs that user out and then closes the screen. The user is read once in
 * onCreate, so the text fields keep the values they had when the screen was built.
 */
package com.evveza.roadmaster.more;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.User;

public class AccountSettingsActivity extends AppCompatActivity {

    ActionBar mBar;
    SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_account_settings);

        mBar = getSupportActionBar();
        mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mBar.setDisplayHomeAsUpEnabled(true);
        mBar.setHomeButtonEnabled(true);
        mBar.setDisplayShowTitleEnabled(true);

        mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_background));
        mBar.setTitle(R.string.prefs_account_settings);

        // Expects a logged-in user here, because its fields are read directly in the lines below.
        final User user = DataManager.GetGlobalDataManager().user;

        final TextView username = (TextView) findViewById(R.id.activity_more_account_settings_username);
        username.setText(user.username);

        final TextView companyName = (TextView) findViewById(R.id.activity_more_account_settings_companyname);
        companyName.setText(user.companyName);

        final TextView customerName = (TextView) findViewById(R.id.activity_more_account_settings_customername);
        customerName.setText(user.customerName);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Button logout = (Button) findViewById(R.id.activity_more_account_settings_logoutbutton);
        logout.setBackgroundColor(getResources().getColor(R.color.cell_night_background_color));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout goes through the shared DataManager with the argument -1, and only then
                // does the screen close.
                DataManager.GetGlobalDataManager().LogoutCurrentUser(-1);
                finish();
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
