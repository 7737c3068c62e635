package com.evveza.roadmaster.more;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evveza.roadmaster.R;

/**
 * Shows the page at the URL extra in a WebView, with the HEADER extra as its title.
 */
public class WebViewActivity extends AppCompatActivity {

    ActionBar mBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Bundle b = getIntent().getExtras();

        mBar = getSupportActionBar();
        mBar.setDisplayHomeAsUpEnabled(true);
        mBar.setHomeButtonEnabled(true);
        mBar.setDisplayShowTitleEnabled(true);
        mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_background));
        mBar.setTitle(b.getString("HEADER"));

        // Links stay in this view instead of opening a browser.
        WebView webView = (WebView) findViewById(R.id.activity_webview_webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(b.getString("URL"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
