/*
 * Gives the preference screen the AppCompat look by handing view inflation, layout, title and
 * lifecycle calls to one delegate made on first use. The view factory goes in before the
 * superclass's onCreate, while post-create, post-resume, stop and destroy reach the delegate after
 * the activity's own steps.
 */
package com.evveza.roadmaster;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that shows the AppCompat action bar: its content and lifecycle go through
 * an AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before super.onCreate, or views inflated during the
        // superclass's setup would miss AppCompat's factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Not passed to super: the delegate places the layout under its own decor, which holds the
        // action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // Made on first use, so any override may run first; no callback is given.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
