/*
 * Main screen shown after login. It finishes at once when DataManager has no user; otherwise it
 * sets up an action bar with a header view and an info button, and shows DashboardFragment as its
 * content. onResume refreshes the header from the current user. Leaving the screen or running low
 * on memory clears cached map bitmaps and starts a map clean-up on a background thread. The menu
 * key and the button bar's image buttons open the map, weather map and more screens.
 */
package com.evveza.roadmaster;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evveza.roadmaster.model.ConfigManager;
import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.User;
import com.evveza.roadmaster.more.MoreActivity;
import com.evveza.roadmaster.more.WebViewActivity;
import com.evveza.roadmaster.views.ActionBarHeaderView;

import java.util.Locale;

import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.util.CleanUpMap;

public class MainActivity extends AppCompatActivity {

	private ActionBar mBar;
	private ImageButton mInfoButton;
  /**
   * Set in onCreate only when a user exists; onResume reads it only under the same condition.
   */
  protected ActionBarHeaderView mHeaderView;
  private DashboardFragment mDashboardFragment = null;

  @Override
  protected void onResume() {

    super.onResume();

    final User user = DataManager.GetGlobalDataManager().user;
    if (user == null)
      finish();
    else {
      mHeaderView.setTitle(user.companyName);
      // The subtitle is the formatted last update followed by the customer name in parentheses.
      mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(user.lastUpdate) + " (" + user.customerName + ")", false);
    }

  }

  @Override
  protected void onPause() {

    super.onPause();
    freeMemory();
  }

  @Override
  public void onLowMemory() {

    super.onLowMemory();
    freeMemory();
  }

  /**
   * Clears the shared bitmap provider on the calling thread, then runs CleanUpMap on a new thread
   * so the UI thread is not blocked. The catch covers only failures while creating or starting the
   * thread, such as OutOfMemoryError; errors thrown inside run are not caught here.
   */
  private void freeMemory() {

    AllocatedBitmapProvider.getInstance().clear();
    try {
      new Thread(new Runnable() {
        public void run() {
          CleanUpMap.start();
        }
      }).start();
    } catch (Exception | OutOfMemoryError e) {
    }
  }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (DataManager.GetGlobalDataManager().user == null)
		  finish();
		else {

      // The title is turned off and a custom view is enabled so the header view set below takes
      // the title's place.
      this.mBar = getSupportActionBar();
      this.mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      this.mBar.setDisplayShowTitleEnabled(false);
      this.mBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_top_background));
      this.mBar.setDisplayShowCustomEnabled(true);	
			
			this.mInfoButton = new ImageButton(getApplicationContext());
			this.mInfoButton.setBackgroundResource(R.drawable.info);
			this.mInfoButton.setScaleType(ImageView.ScaleType.CENTER);
			this.mInfoButton.setAdjustViewBounds(true);		
			// Opens online help in WebViewActivity, with a URL built from the WebViewServer and
			// WebViewPath config values and the device language code.
			this.mInfoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent helpIntent = new Intent(MainActivity.this, WebViewActivity.class);
					Bundle b = new Bundle();
					b.putString("HEADER", MainActivity.this.getResources().getString(R.string.prefs_online_help));			
					b.putString("URL", ConfigManager.GetGlobalConfigManager().getValueForKey("WebViewServer") +
							ConfigManager.GetGlobalConfigManager().getValueForKey("WebViewPath") +
							"/pages.php?loadSection=roadmaster_help&langCode=#LANGCODE#".replace("#LANGCODE#", Locale.getDefault().getLanguage()));
					helpIntent.putExtras(b);
					MainActivity.this.startActivity(helpIntent);	
				}
			});		

      this.mHeaderView = new ActionBarHeaderView(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			// The info button is attached to the header view, which then becomes the action bar's
			// custom view.
			this.mHeaderView.addCustomView(this.mInfoButton.getRootView(), lp); 
			this.mBar.setCustomView(this.mHeaderView);	

      FragmentManager fm = this.getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();

      this.mDashboardFragment = new DashboardFragment();
      // No layout is set here, so replacing android.R.id.content puts the dashboard in the
      // activity's root content area.
      ft.replace(android.R.id.content, this.mDashboardFragment);

      ft.commit();

    }
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		// The hardware menu key opens MoreActivity and is consumed; any other key gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			ret = true;
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; the menu key is handled in onKeyDown instead.
		return true;
	}

	/**
	 * Routes a button-bar tap by the view's string tag and ignores views that are not
	 * ImageButtons. Its public, View-taking signature is the form that a layout's onClick
	 * attribute calls.
	 */
	public void buttonBarClick(View v) {

		if (v instanceof ImageButton) {
			
			// A switch on a null String throws NullPointerException, so each ImageButton passed
			// here needs a string tag. Unknown tags do nothing.
			switch ((String)v.getTag()) {
      case "maps":
        // show map activity
        Intent mapIntent = new Intent(MainActivity.this, MapActivity.class);
        startActivity(mapIntent);
        break;
			case "radar":
				//show weather map with radar
				Intent radarIntent = new Intent(MainActivity.this, WeatherMapActivity.class);
				Bundle b = new Bundle();
				// The map type travels as an int extra under WEATHERMAPTYPE; the radar and
				// satellite cases differ only in this value.
				b.putInt("WEATHERMAPTYPE", Constants.WeatherMapTypes.RADARPRECTYPE.getValue());
				radarIntent.putExtras(b);					
				startActivity(radarIntent);				
				break;
			case "satellite":
				//show weather map with satellite
				Intent satIntent = new Intent(MainActivity.this, WeatherMapActivity.class);
				Bundle satBundle = new Bundle();
				satBundle.putInt("WEATHERMAPTYPE", Constants.WeatherMapTypes.SATELLITE.getValue());
				satIntent.putExtras(satBundle);					
				startActivity(satIntent);				
				break;
			case "more":
				//show more menu
				Intent intent = new Intent(MainActivity.this, MoreActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}
}
