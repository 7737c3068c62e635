/*
 * Shows a fixed contact layout under a styled action bar whose home arrow closes the screen.
 */
package com.evveza.roadmaster.more;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.evveza.roadmaster.R;

public class AccountContactInformationActivity extends AppCompatActivity {

    ActionBar mBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_account_contact);

        mBar = getSupportActionBar();
        mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mBar.setDisplayHomeAsUpEnabled(true);
        mBar.setHomeButtonEnabled(true);
        mBar.setDisplayShowTitleEnabled(true);

        mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_background));
        mBar.setTitle(R.string.prefs_account_contact);
    }

    /**
     * Reports every menu item as handled, but only the home item finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

}
