/*
 * Fetches JSON feeds from a server whose base address comes from ConfigManager (login, dashboard,
 * map, per-station observations and forecasts, per-domain forecasts), parses them into the shared
 * User model, caches that model with User.Serialize, and reports each outcome to one listener per
 * feed. Each public download method first asks NeedsUpdate whether cached data is still fresh. If
 * it is, the method replays the cached data to the listener at once. Otherwise it starts an
 * AsyncTask whose doInBackground stores an HTTP-style status code and whose onPostExecute, on the
 * UI thread, reports success for 200 and failure with the code otherwise. setApplicationContext
 * must be called before any task runs, and a logged-in user must exist, because caching needs
 * mContext and every feed URL embeds user.token.
 */
package com.evveza.roadmaster.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evveza.roadmaster.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, returned by GetGlobalDataManager, holds the current user, the listeners and
 * the running flags; the inner task classes reach this state through the enclosing instance or
 * through the singleton.
 */
public final class DataManager {
	
    /**
     * DEBUG is the debug switch, currently off
     */
	private static final boolean DEBUG = false;
    /**
     * TAG is a string that is used to easily identify log statements
     */
	private static final String TAG = "DataManager";

    /* Members */
	private Context mContext;
	/**
	 * One listener slot per feed; a setter replaces the previous listener, and a null slot means
	 * results of that feed are dropped without notice.
	 */
	private IDashboardFeedEventListener mDashboardFeedEventListener;
    private IForecastFeedEventListener mForecastFeedEventListener;
    private IObservationFeedEventListener mObservationFeedEventListener;
    private IMapFeedEventListener mMapFeedEventListener;
	private ILoginFeedEventListener mLoginFeedEventListener;
	/**
	 * Set by LoginFeedAsyncTask.onPostExecute (null or partially filled after a failed login) and
	 * cleared by LogoutCurrentUser; background tasks read it through GetGlobalDataManager().user.
	 */
	public User user;

    /* Settings */
    private static final int TIMEOUT_MS = 8000;
    /**
     * TIMEOUT_MS is the connect timeout and TIMEOUT_DATA_MS the socket read timeout; both apply to
     * every DownloadJSONFeedFrom call but not to the login POST, which uses a default client.
     */
    private static final int TIMEOUT_DATA_MS = 5000;
	/**
	 * Set only by LogoutCurrentUser: true after a logout with status code -1, which also removes
	 * the stored credentials, and false after any other logout.
	 */
	public boolean UseAutologin;

    /* internal state variables */
    private boolean mIsDashboardFeedRunning = false;
    /**
     * Guard flags set to true just before a task is executed and reset at the end of that task's
     * onPostExecute; while a flag is true, further requests for that feed are ignored rather than
     * queued.
     */
    private boolean mIsForecastFeedRunning = false;
    private boolean mIsObservationFeedRunning = false;
    private boolean mIsMapFeedRunning = false;
    private boolean mIsLoginFeedRunning = false;

    /* Singleton static members */
	private static DataManager sGlobalDataManager = null;

    
    /* clears the cached data of the current user and logs the user out */
	public void LogoutCurrentUser(int statuscode) {
		// The cache is cleared while user still points at the logged-in user; nulling user first
		// would pass null to ClearCache.
		User.ClearCache(mContext, user);

		// Only status -1 removes the saved username and password from the default preferences;
		// commit writes them synchronously before UseAutologin is set.
		if (statuscode == -1) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		    SharedPreferences.Editor editor = preferences.edit();
		    editor.remove("username");
		    editor.remove("password");
		    editor.commit();
		    UseAutologin = true;
		} else {
			UseAutologin = false;
		}
		
		// With user null, downloadDashboardFeedAsync and downloadMapFeedAsync report failure code
		// 999 to their listeners until a new login sets user again.
		user = null;
	}
    
    /* shows an alert with a message generated from a status code */
	public static void ShowAlertDialog(Context context, int statuscode) {
        // Builds and shows the dialog immediately, so it must be called on the UI thread with a
        // context that can host a dialog, such as an Activity.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        // 401 shows the login_failed_forbidden text, 400 and 403 share login_failed_unauthorized,
        // and 408 plus every unlisted code (for example 999 from a network error, or 404) fall
        // through to the timeout text.
        switch (statuscode) {
        case 401:
        	alertBuilder.setMessage(context.getResources().getText(R.string.login_failed_forbidden));
        	alertBuilder.setTitle(R.string.login_failed);
        	break;
        case 403:
        case 400:
        	alertBuilder.setMessage(context.getResources().getText(R.string.login_failed_unauthorized));
        	alertBuilder.setTitle(R.string.login_failed);
        	break;
        case 408:
        	alertBuilder.setMessage(context.getResources().getText(R.string.connection_failed_timeout));
        	alertBuilder.setTitle(R.string.connection_failed);
        	break;
        case 503:
        	alertBuilder.setMessage(context.getResources().getText(R.string.connection_failed_serviceunavailable));
        	alertBuilder.setTitle(R.string.connection_failed);
        	break;
        case 500:
        	alertBuilder.setMessage(context.getResources().getText(R.string.connection_failed_internalservererror));
        	alertBuilder.setTitle(R.string.connection_failed);
        	break;
        default:
        	alertBuilder.setMessage(context.getResources().getText(R.string.connection_failed_timeout));
        	alertBuilder.setTitle(R.string.connection_failed);
        	break;
        }

        // The neutral button only dismisses the dialog; the caller gets no callback when the user
        // closes it.
        alertBuilder.setNeutralButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
	}
	
    /* returns true if we should logout with that statuscode */
	public static boolean ShouldLogoutForStatuscode(int statuscode) {
    	// Example: a ClientProtocolException in DownloadJSONFeedFrom becomes 500, so this returns
    	// true, while an IOException there becomes 999 and returns false; 400, 404 and 999 never
    	// cause a logout.
    	if ((statuscode == 401) || (statuscode == 403) || (statuscode == 408) || (statuscode == 500) || (statuscode == 205) || (statuscode == 503)) {
    		return true;
    	}
    	
    	return false;
	}
	
	
    /* GetGlobalDataManager returns the singleton DataManager for the data available in the application */
	public static DataManager GetGlobalDataManager() {
		// The instance is created lazily on the first call, and every later call returns that same
		// object.
		if (sGlobalDataManager == null) {
			sGlobalDataManager = new DataManager();
		}

		return sGlobalDataManager;
	}
	
	
    /* sets the context used by the data manager */
	public DataManager setApplicationContext(Context c) {
		// Returns this so setup can be chained as GetGlobalDataManager().setApplicationContext(c);
		// mContext is later used for caching, alert unit mapping and asset reads.
		mContext = c;
		return this;
	}
	
    /* add an interface that's to be called when a new forecast feed becomes available */
	public void setForecastFeedEventListener(IForecastFeedEventListener listener) {
	    // Tasks read the listener field in onPostExecute, so the listener registered when a
	    // download finishes, not the one registered when it started, receives the result.
	    mForecastFeedEventListener = listener;
	}
	public IForecastFeedEventListener getForecastFeedEventListener() { return mForecastFeedEventListener; }

    /* add an interface that's to be called when a new observation feed becomes available */
	public void setObservationFeedEventListener(IObservationFeedEventListener listener) {
	    mObservationFeedEventListener = listener;
	}

    /* add an interface that's to be called when a new dashboard feed becomes available */
	public void setDashboardFeedEventListener(IDashboardFeedEventListener listener) {
	    mDashboardFeedEventListener = listener;
	}

    /* add an interface that's to be called when a new login feed becomes available */
	public void setLoginFeedEventListener(ILoginFeedEventListener listener) {
	    mLoginFeedEventListener = listener;
	}


    /* add an interface that's to be called when a new map feed becomes available */
	public void setMapFeedEventListener(IMapFeedEventListener listener) {
	    mMapFeedEventListener = listener;
	}
	public IMapFeedEventListener getMapFeedEventListener() { return mMapFeedEventListener; }
	
	
    /* returns true if it's time for an update (last update missing or at least 600 seconds old) */
	private boolean NeedsUpdate(Date lastUpdate) {
		// A null timestamp always counts as stale. Integer division truncates, so 599.9 s counts
		// as 599. Example with a threshold of 600: an update 250 s ago gives 250 < 600, so false;
		// one 600 s ago gives true. A clock set back gives a negative age, so false.
		if (lastUpdate != null) {
			Date now = new Date();
		    long seconds = (now.getTime() - lastUpdate.getTime()) / 1000;
		    if (seconds < Constants.DATA_TIMEOUT_THRESHOLD) {
		    	return false;
		    }
		}
		
		return true;
	}
	
	
    /* forces a dashboard feed update, if necessary or if forcenow is set to true */
	public void downloadDashboardFeedAsync(boolean forcenow) {
		// Without a user the failure 999 is reported synchronously. With fresh data and no force,
		// the cached user is handed over synchronously on the caller's thread. Otherwise a task
		// starts unless one is already running, in which case this call is dropped and the caller
		// hears only the running task's result.
		if (user != null) {
			if (!NeedsUpdate(user.lastUpdate) && !forcenow) {
		          if (mDashboardFeedEventListener != null) {
		               // When this object is the singleton, GetGlobalDataManager().user is the
		               // same reference as user.
		               mDashboardFeedEventListener.onDashboardDataUpdated(GetGlobalDataManager().user);
		          }
			} else {
				if (!mIsDashboardFeedRunning)
				{
					mIsDashboardFeedRunning = true;
				    new DashboardFeedAsyncTask().execute();	
				}
			}
		} else {
	          if (mDashboardFeedEventListener != null) {
	               mDashboardFeedEventListener.onDashboardDataUpdateFailed(999);
	          }
		}
	}
	
    /* forces an observation feed update for a specific station, if necessary or if forcenow is set to true */
	public void downloadObservationFeedAsync(Station station, boolean forcenow) {
		// Same three-way choice as the dashboard: a null station reports 999, fresh data replays
		// success, and otherwise a single task runs per feed type.
		if (station != null) {
			if (!NeedsUpdate(station.observationsLastUpdate) && !forcenow) {
		          if (mObservationFeedEventListener != null) {
		               mObservationFeedEventListener.onObservationDataUpdated();
		          }
			} else {
				if (!mIsObservationFeedRunning)
				{
					mIsObservationFeedRunning = true;
				    // The station is passed as params[0]; ObservationFeedAsyncTask.doInBackground
				    // casts it back to Station.
				    new ObservationFeedAsyncTask().execute(station);	
				}
			}
		} else {
	          if (mObservationFeedEventListener != null) {
	             mObservationFeedEventListener.onObservationDataUpdateFailed(999);
	          }
		}
	}

    /* forces an forecast feed update for a specific station, if necessary or if forcenow is set to true */
	public void downloadForecastFeedAsync(Station station, boolean forcenow) {
		// Same freshness and single-task rules as the observation feed, using the station's
		// forecastsLastUpdate.
		if (station != null) {
			if (!NeedsUpdate(station.forecastsLastUpdate) && !forcenow) {
          	  	if (mForecastFeedEventListener != null) {
                  	mForecastFeedEventListener.onForecastDataUpdated();
             	}
			} else {
				if (!mIsForecastFeedRunning)
				{
					mIsForecastFeedRunning = true;
				    new ForecastFeedAsyncTask().execute(station);	
				}
			}
		} else {
          if (mForecastFeedEventListener != null) {
               mForecastFeedEventListener.onForecastDataUpdateFailed(999);
          }
		}
	}

	
	/* forces an forecast feed update for a specific region, if necessary or if forcenow is set to true */
	public void downloadForecastFeedAsync(Domain domain, String type, boolean forcenow) {
		// domain itself must not be null because it is dereferenced here; only the DomainValue
		// lookup for the surface type is null-checked, and a missing type reports 999.
		DomainValue dom = domain.findDomainValueForSurfaceType(type);
		if (dom != null) {
			if (!NeedsUpdate(dom.forecastsLastUpdate) && !forcenow) {
          	  	if (mForecastFeedEventListener != null) {
	                  mForecastFeedEventListener.onForecastDataUpdated();
             	}
			} else {
			    // This overload neither checks nor sets mIsForecastFeedRunning, so it starts a
			    // task on every stale or forced call; the task's onPostExecute still resets the
			    // flag to false.
			    new ForecastFeedAsyncTask().execute(domain, type);	
			}
		} else {
          if (mForecastFeedEventListener != null) {
               mForecastFeedEventListener.onForecastDataUpdateFailed(999);
          }
		}
	}
	
	
    /* forces an map feed update, if necessary or if forcenow is set to true */
	public void downloadMapFeedAsync(boolean forcenow) {
		// Freshness is measured by user.lastMapUpdate, which is separate from the dashboard's
		// lastUpdate.
		if (user != null) {
			if (!NeedsUpdate(user.lastMapUpdate) && !forcenow) {
		          if (mMapFeedEventListener != null) {
		               mMapFeedEventListener.onMapFeedDataUpdated();
		          }
			} else {
				if (!mIsMapFeedRunning)
				{
					mIsMapFeedRunning = true;
				    new MapFeedAsyncTask().execute();	
				}
			}
		} else {
	          if (mMapFeedEventListener != null) {
	               mMapFeedEventListener.onMapFeedDataUpdateFailed(999);
	          }
		}
	}
	
    /* login user async task */
	public void loginUserAsync(String username, String password, String udid)
	{
		// While a login is running, another call is ignored entirely and its listener receives
		// nothing for it.
		if (!mIsLoginFeedRunning)
		{
			mIsLoginFeedRunning = true;
		    // Argument order (username, password, udid) must match the indexes 0, 1 and 2 read in
		    // LoginFeedAsyncTask.doInBackground.
		    new LoginFeedAsyncTask().execute(username, password, udid);	
		}
	}

	
    /* downloads a JSON feed; returns the body as a String, or an Integer status code on failure */
	private static Object DownloadJSONFeedFrom(String fullUrl)
	{
        // Returns the body as a String only for HTTP 200. A non-200 status is returned as that
        // Integer, a ClientProtocolException becomes 500 and an IOException (including timeouts)
        // becomes 999. Callers tell the two kinds apart with instanceof Integer.
        InputStream is = null;
        String result = null;

        /* initialize the timeout */
        HttpParams httpParameters = new BasicHttpParams();
        // Each call builds its own connection manager with only the plain http scheme on port 80
        // registered, so no connection state is shared between calls.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
        // The timeouts are set on the same params object that the client is constructed with
        // below, so they apply to the request even though the manager was created first.
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_DATA_MS);
        
        /* try downloading the json */
        HttpClient httpclient = new DefaultHttpClient(cm, httpParameters);
        HttpGet httpget = new HttpGet(fullUrl);
        try {
            HttpResponse httpresponse = httpclient.execute(httpget);
            if (httpresponse.getStatusLine().getStatusCode() == 200) {
	            HttpEntity entity = httpresponse.getEntity();
	            is = entity.getContent();
	            // Reading line by line and appending "\n" normalises line endings and leaves a
	            // trailing newline, which JSONObject parsing ignores; 8 is the reader's buffer
	            // size in characters.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	
	            result = sb.toString();
            } else {
            	return httpresponse.getStatusLine().getStatusCode();
            }
        } catch (ClientProtocolException e) {
           	return 500;
        } catch (IOException e) {
           	return 999;
        } finally {
            // The finally block also runs on the early returns for non-200, 500 and 999, so the
            // stream is closed and the connection manager shut down on every path.
            try{if(is!=null)is.close();}catch(Exception squish){}

            /* force closing the connections */
            httpclient.getConnectionManager().closeExpiredConnections();
            httpclient.getConnectionManager().shutdown();
        }
        
        // Reaching this point implies the 200 branch set result, so this check only keeps the
        // String-or-Integer contract and never returns null.
        if (result == null) {
        	return 999;
        }

        /* return the result */
        return result;
	}
	
    /* reads a JSON feed from the assets; returns null on failure */
	private static String DownloadJSONFeedFromAssets(Context context, String filename)
	{
        // Reads a bundled asset as UTF-8 text; any exception (missing file, I/O error) yields null
        // instead of a status code.
        InputStream is = null;
        String result = null;
        
        /* try reading the json */
        try {
            is = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            result = sb.toString();
        } catch (Exception e) {
        	return result;
        } finally {
            try{if(is!=null)is.close();}catch(Exception squish){}
        }
        
        /* check whether we've got no result */
        if (result == null) {
        	return result;
        }

        /* return the result */
        return result;
		
	}
	
    /* identifies the task to use on updating the dashboard */
    private class DashboardFeedAsyncTask extends AsyncTask<Void, Void, User> {
    	/**
    	 * Starts at 200 and changes only when the download returns an Integer; JSON parse errors
    	 * leave it at 200, so onPostExecute then reports success with whatever was updated.
    	 */
    	private int mStatusCode = 200;
    	
    	/**
    	 * Removes from u.stations each station whose id matches no entry in stations
    	 * (case-insensitively). After each removal it restarts through recursion, so shifted
    	 * indexes are never skipped. Example: user has A, B, C and stations has A, C; B is removed
    	 * at j=1, the recursive pass finds A and C, and recursion ends. Depth equals removals plus
    	 * one.
    	 */
    	private void Cleanup(User u, List<Station> stations) {
    		for (int j = 0; j < u.stations.size(); j++) {
    			Station station = u.stations.get(j);
    			boolean found = false;
    			for (int i = 0; i < stations.size(); i++) {
    				Station sstation = stations.get(i);
    	    		if (station.stationId.equalsIgnoreCase(sstation.stationId)) {
    	    			found = true;
    	    			break;
    	    		}
    			}
    			if (!found) {
    				u.stations.remove(j);
    				Cleanup(u, stations);
    				return;
    			}
    		}
    	}
    	
        /**
         * Rebuilds u.stations in the feed's order. Existing Station objects matched by id are
         * reused, so data already attached to them stays. Stations absent from the feed are
         * dropped. An element that throws is left out of the new list, though a reused object may
         * already have been partly updated.
         */
        private void ParseStationsFrom(JSONArray stations, User u) {
        	List<Station> currentStations = new ArrayList<Station>();
        	
            for (int i=0; i < stations.length(); ++i) {
            	try {
					JSONObject jstation = stations.getJSONObject(i);
					
				    /* Parse the station attributes */
					Station station = u.findStationWithId(jstation.getString("station_id"));
	            	if (station == null) {
	            		station = new Station();
	            	}
		            station.status = jstation.getString("status");
	            	station.stationId = jstation.getString("station_id");
	            	// external_id is trimmed and falls back to stationId when the trimmed value is
	            	// empty. Example: " " becomes "" and then stationId. When the JSON value is
	            	// null, a reused station keeps its previous externalId.
	            	if (!jstation.isNull("external_id")) {
	            		station.externalId = jstation.getString("external_id").trim();
	            	}
	            	if ((station.externalId == null) || (station.externalId.length() == 0)) {
	            		station.externalId = station.stationId;
	            	}
	            	station.name = jstation.getString("name");
	            	JSONObject road_temperature = jstation.getJSONObject("road_temperature");
		            // Status "OUTDATED" (any case) marks the station offline. A missing or
		            // non-numeric temperature value then also forces offline, so the status check
		            // must come first: the value check can only set true, never clear it.
		            if (station.status.equalsIgnoreCase("OUTDATED")) {
		            	station.isOffline = true;
		            } else {
		            	station.isOffline = false;
		            }
		            try {
		            	station.roadTemperatureValue = road_temperature.getDouble("value");
		            } catch (JSONException ex)
		            {
		            	station.isOffline = true;
		            }
					station.roadTemperatureColor = Helpers.parseColor(road_temperature.getString("color"));
					String trend = road_temperature.getString("trend");
					// The trend defaults to EQUAL and only the exact strings kTrendUp and
					// kTrendDown (ignoring case) change it; any other text stays EQUAL.
					station.roadTemperatureTrend = Constants.TemperatureTrends.EQUAL;
					if (trend.equalsIgnoreCase("kTrendUp")) {
						station.roadTemperatureTrend = Constants.TemperatureTrends.UP;
					}
					if (trend.equalsIgnoreCase("kTrendDown")) {
						station.roadTemperatureTrend = Constants.TemperatureTrends.DOWN;
					}
					JSONObject road_temperature_minimum = jstation.getJSONObject("road_temperature_minimum");
					station.roadTemperatureMinimumValue = road_temperature_minimum.getDouble("value");
					station.roadTemperatureMinimumColor = Helpers.parseColor(road_temperature_minimum.getString("color"));
					JSONObject roadCondition = jstation.getJSONObject("road_condition");
					// A null condition value leaves a reused station's previous value in place,
					// whereas a null dtg explicitly clears roadConditionDtg.
					if (!roadCondition.isNull("value")) {
						station.roadConditionValue = roadCondition.getString("value");
					}
					station.roadConditionColor = Helpers.parseColor(roadCondition.getString("color"));
					if (!roadCondition.isNull("dtg")) {
						station.roadConditionDtg = parseTime(roadCondition.getString("dtg"));
					} else {
						station.roadConditionDtg = null;
					}
	            	currentStations.add(station);
            	} catch (Exception ex) {
            		
            	}
            }
            
            // The list is replaced in one assignment after the loop, so code reading u.stations
            // sees the old list until parsing finishes.
            u.stations = currentStations;
        }

        /**
         * A missing array yields an empty list. An exception in any alert stops the loop and
         * returns the alerts parsed before it. unit is mapped through UnitManager with mContext
         * only when the key exists.
         */
        private List<Alert> ParseAlertsFrom(JSONObject alerts, String alertName) {
        	List<Alert> lalerts = new ArrayList<Alert>();
        	try {
				JSONArray jsonAlerts = alerts.getJSONArray(alertName);
				for (int j=0; j < jsonAlerts.length(); ++j) {
					JSONObject jsonAlert = jsonAlerts.getJSONObject(j);
					Alert alert = new Alert();
					alert.dtg = parseTime(jsonAlert.getString("dtg"));
					alert.type = alertName;
					alert.value = jsonAlert.getString("value");
					alert.color = Helpers.parseColor(jsonAlert.getString("color"));
					alert.period = jsonAlert.getInt("period");
					if (jsonAlert.has("unit")) {
						alert.unit = UnitManager.mapAlertsFeedUnit(mContext, jsonAlert.getString("unit"));
					}
					lalerts.add(alert);
				}
        	} catch (JSONException e) {

		    } catch (ParseException e) {

			} catch (Exception e) {
				
			}            	
        	return lalerts;
        }
        
        /**
         * Builds new Domain and DomainValue objects on every refresh, so forecasts and timestamps
         * stored on the previous domain values are not carried over. domain_id falls back to name
         * when null. An exception in any surface type drops that whole domain, while other domains
         * continue.
         */
        private List<Domain> ParseDomainsFrom(JSONArray regions) {
        	List<Domain> lregions = new ArrayList<Domain>();
        	for (int i=0; i < regions.length(); ++i) {
            	try {
            		Domain region = new Domain();
            		JSONObject jsonRegion = regions.getJSONObject(i);
					region.name = jsonRegion.getString("name");
					if (!jsonRegion.isNull("domain_id")) {
						region.did = jsonRegion.getString("domain_id");
					} else {
						region.did = region.name;
					}
					JSONArray jsonTypes = jsonRegion.getJSONArray("types");
					for (int j=0; j < jsonTypes.length(); ++j) {
						DomainValue regionValue = new DomainValue();
						JSONObject jsonType = jsonTypes.getJSONObject(j);
						regionValue.surfaceType = jsonType.getString("surface_type");
						JSONObject road_temperature_minimum = jsonType.getJSONObject("road_temperature_minimum");
						regionValue.roadTemperatureMinimumValue = road_temperature_minimum.getDouble("value");
						regionValue.roadTemperatureMinimumColor = Helpers.parseColor(road_temperature_minimum.getString("color"));
						JSONObject road_condition = jsonType.getJSONObject("road_condition");
						if (!road_condition.isNull("value")) {
							regionValue.roadConditionValue = road_condition.getString("value");
						}
						regionValue.roadConditionColor = Helpers.parseColor(road_condition.getString("color"));
						if (!road_condition.isNull("dtg")) {
							regionValue.roadConditionDtg = parseTime(road_condition.getString("dtg"));
						} else {
							regionValue.roadConditionDtg = null;
						}
						region.values.add(regionValue);
			        }
					lregions.add(region);
            	} catch (JSONException e) {
            		
    		    } catch (ParseException e) {

    			} catch (Exception e) {
    				
    			}
        	}
        	return lregions;
        }
        
	    /* invokes the asynchronously executed dashboard fetch task */
	    @Override
	    protected User doInBackground(Void... nix) {
	    	Object response;
			
	    	// Reads the shared user and dereferences user.token, so a user must still be set when
	    	// the task runs.
	    	User user = GetGlobalDataManager().user;
            String result = null;
	    
	    	String url = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer") + 
	    			ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIPath") + "/dashboard?token=#TOKEN#".replace("#TOKEN#", user.token);
	    	
	    	// The token is inserted into the query string as is, with no encoding.
	    	response = DownloadJSONFeedFrom(url);
	    	if (response instanceof Integer) {
	    		mStatusCode = (int)response;
	    	} else {
	    		result = (String)response;
	    	}
	    	
            if (result != null) {
            	try {
		        	JSONObject jObject = new JSONObject(result);
		        	// center_location is expected as "latitude,longitude"; for example "52.1,5.3"
		        	// gives 52.1 and 5.3.
		        	String[] locations = jObject.getString("center_location").split(",");
					user.centerLocationLatitude = Helpers.parseDouble(locations[0]);
					user.centerLocationLongitude = Helpers.parseDouble(locations[1]);
		        	JSONObject jsonAlerts = jObject.getJSONObject("alerts");
		        	// Each alert category is parsed independently, and a missing category yields
		        	// an empty list rather than an error.
		        	user.roadConditionAlerts = ParseAlertsFrom(jsonAlerts, "road_conditions");
		        	user.snowAmountAlerts = ParseAlertsFrom(jsonAlerts, "snow_amounts");
		        	user.gustsAlerts = ParseAlertsFrom(jsonAlerts, "wind_gusts");

	            	// stations and domains are replaced only when the key is present and not null;
	            	// otherwise the previous lists stay on the user.
	            	if (!jObject.isNull("stations")) {
			    		JSONArray jsonStations = jObject.getJSONArray("stations");
			    		ParseStationsFrom(jsonStations, user);
	            	}
	            	
	            	if (!jObject.isNull("domains")) {
			    		JSONArray jsonRegions = jObject.getJSONArray("domains");
			    		user.domains = ParseDomainsFrom(jsonRegions);
	            	}

		        	// The timestamp is set only after the whole parse succeeds. A JSONException
		        	// before this point leaves the old time in place, so the next request still
		        	// counts as stale and nothing is cached.
		        	user.lastUpdate = new Date();
		        	
		            /* cache the user data */
		            User.Serialize(mContext, GetGlobalDataManager().user);
            	} catch (JSONException e) {
            		
            	}
            }
        	
	        return user;
	    }
	    
	    /* Runs on the UI thread after doInBackground(Params...) */
	    @Override
	      protected void onPostExecute(User u) {
	          super.onPostExecute(u);

	          /* notify the listener about the result */
	          if (mDashboardFeedEventListener != null) {
	        	  // A status of 200 hands over the same user object even when JSON parsing failed
	        	  // partway, so listeners may receive partly refreshed data.
	        	  if (mStatusCode == 200) {
		               mDashboardFeedEventListener.onDashboardDataUpdated(u);
	        	  } else {
	        		  mDashboardFeedEventListener.onDashboardDataUpdateFailed(mStatusCode);
	        	  }
	          }
	          
	          // The flag is cleared after the listener runs, so a listener that immediately calls
	          // downloadDashboardFeedAsync(true) from its callback finds the flag still set and
	          // its request is ignored.
	          mIsDashboardFeedRunning = false;
	      }
    }

    /* identifies the task to use on updating the login */
    private class LoginFeedAsyncTask extends AsyncTask<String, Void, User> {
    	private int mStatusCode = 200;
    	
        @Override
        protected User doInBackground(String... username_password_udid) {
        	Object response;
        	User user = null;
            String username = username_password_udid[0];
            String password = username_password_udid[1];
            String udid = username_password_udid[2];
            
            user = User.Deserialize(mContext, username);
            if (user == null || !password.equals(user.password)) {
	            user = new User();
	            try {
		  			HttpClient httpclient = new DefaultHttpClient();
		  			String url = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer") + 
		  					ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIPath") + "/authenticate";
		  			HttpPost httppost = new HttpPost(url);
		  			try {
		  				JSONObject jsonObject = new JSONObject();
		  				jsonObject.put("username", username);
		  				jsonObject.put("password", password);
		  				jsonObject.put("udid", udid);
		  				String jsonData = jsonObject.toString();

		  				// The body is encoded with the UTF8 charset name, and the Content-type
		  				// header declares JSON in UTF-8 to match.
		  				httppost.setEntity(new StringEntity(jsonData, "UTF8"));
		  				httppost.setHeader("Content-type", "application/json;charset=UTF-8");
		  				HttpResponse httpresponse = httpclient.execute(httppost);
		  				if (httpresponse.getStatusLine().getStatusCode() == 200) {
				            HttpEntity responseEntity = httpresponse.getEntity();
				            InputStream is = responseEntity.getContent();
				            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				            StringBuilder sb = new StringBuilder();
				            String line = null;
				            while ((line = reader.readLine()) != null) {
				                sb.append(line + "\n");
				            }
				
				            response = sb.toString();
		  				} else {
		  					response = httpresponse.getStatusLine().getStatusCode();
		  				}
		  			} catch (ClientProtocolException e) {
		  				// Here an IOException maps to 503, not to the 999 used by
		  				// DownloadJSONFeedFrom. Network failures during login therefore make
		  				// ShouldLogoutForStatuscode return true and show the service-unavailable
		  				// dialog.
		  				response = 500;
		  			} catch (IOException e) {
		  				response = 503;
		  			} finally {
		  				// Shutting the connection manager down in finally releases the connection
		  				// whether the request succeeded or threw.
		  				httpclient.getConnectionManager().shutdown();
		  			}
		  			
		  			// An Integer response gives a null user with that code. A String response
		  			// fills the user from the keys token, customer_name (companyName),
		  			// real_username (customerName) and country_code, plus the supplied
		  			// credentials.
		  			if (response instanceof Integer) {
		  				mStatusCode = (int)response;
		  				user = null;
		  			} else {
		  			    JSONObject jObject = new JSONObject((String)response);
		  				user.token = jObject.getString("token");
		  				user.companyName = jObject.getString("customer_name");
		  				user.customerName = jObject.getString("real_username");
		  				user.countryCode = jObject.getString("country_code");
		  				user.username = username;
		  				user.password = password;
		  				user.uid = udid;
		  				mStatusCode = 200;
		  			}
	            } catch (JSONException e) {
	            	Log.e(TAG, "JSONException " + e.getMessage());
	            	// On a JSONException (unparseable body or a missing key) the partly filled new
	            	// User is still returned, but with status 999.
	            	mStatusCode = 999;
	            }
            }
 			
            return user;
        }

        @Override
        protected void onPostExecute(User u) {
            // Assigns the outer user field even on failure, so a failed login leaves user null or
            // partly filled.
            super.onPostExecute(u);
            
            /* keep track of the active user */
            user = u;

            /* notify the listener about the result */
            if (mLoginFeedEventListener != null) {
          	  	if (mStatusCode == 200) {
		            mLoginFeedEventListener.onLoginSucceeded(u);
          	  	} else {
          	  		mLoginFeedEventListener.onLoginFailed(mStatusCode);
          	  	}
            }
            
            // Cleared after the listener call, so a login started from within onLoginFailed or
            // onLoginSucceeded is ignored.
            mIsLoginFeedRunning = false;
        }
      }

    /* MapFeedAsyncTask is responsible to update the contents of the map feed */
    private class MapFeedAsyncTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Changes only on a download failure; a JSONException while parsing leaves it at 200.
    	 */
    	private int mStatusCode = 200;
    	
    	
        @Override
        protected Void doInBackground(Void... nix) {
        	Object response;
        	// The user is read once at the start; all station updates below mutate the objects
        	// already in user.stations.
        	User user = GetGlobalDataManager().user;
            String result = null;
        	if (user != null) {
	        	try {
	    	    	String url = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer") + 
	    	    			ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIPath") + "/map?token=#TOKEN#".replace("#TOKEN#", user.token);
	    	    	
	    	    	response = DownloadJSONFeedFrom(url);
	    	    	if (response instanceof Integer) {
	    	    		mStatusCode = (int)response;
	    	    	} else {
	    	    		result = (String)response;
	    	    	}
	    	    	
		            if (result != null) {
		            	
		            	/* parse the map feed and update the matching stations of the user */
		            	JSONObject jObject = new JSONObject(result);
		            	// For each station in the feed, all user stations are scanned and each
		            	// case-insensitive id match is updated. Feed stations the user does not
		            	// have are ignored, so the map feed never adds stations.
		            	JSONArray stations = jObject.getJSONArray("stations");

		            	for (int i=0;i < stations.length(); ++i)
		            	{
		            		JSONObject jstation = stations.getJSONObject(i);
		            		
			            	/* update every existing station with the same id */
			            	for (int j = 0; j < user.stations.size(); j++) {
			            		Station station = null;
			            		if (user.stations.get(j).stationId.equalsIgnoreCase(jstation.getString("station_id")))
			            			station = user.stations.get(j);

		            		if (station != null) {
			            	
				            /* grab some station data */
				            station.status = jstation.getString("status");
				            
				            /* grab station locations */
				            String location = jstation.getString("location");
				            // location is expected as "latitude,longitude", split on the comma
				            // like the dashboard's center_location.
				            String locations[] = location.split(",");
				            station.locationLatitude = Helpers.parseDouble(locations[0]);
				            station.locationLongitude = Helpers.parseDouble(locations[1]);

			            	JSONObject road_temperature = jstation.getJSONObject("road_temperature");
				            // Same offline and trend rules as ParseStationsFrom. Any other
				            // JSONException ends the whole update, skipping lastMapUpdate and the
				            // cache write while status stays 200.
				            if (station.status.equalsIgnoreCase("OUTDATED")) {
				            	station.isOffline = true;
				            } else {
				            	station.isOffline = false;
				            }
				            try {
				            	station.roadTemperatureValue = road_temperature.getDouble("value");
				            } catch (JSONException ex)
				            {
				            	station.isOffline = true;
				            }
							station.roadTemperatureColor = Helpers.parseColor(road_temperature.getString("color"));
							String trend = road_temperature.getString("trend");
							station.roadTemperatureTrend = Constants.TemperatureTrends.EQUAL;
							if (trend.equalsIgnoreCase("kTrendUp")) {
								station.roadTemperatureTrend = Constants.TemperatureTrends.UP;
							}
							if (trend.equalsIgnoreCase("kTrendDown")) {
								station.roadTemperatureTrend = Constants.TemperatureTrends.DOWN;
							}
		            		}
			            	}
		            }
		            
		            // Set and cached only after every feed station has been processed, so an
		            // aborted parse leaves the map data counted as stale.
		            user.lastMapUpdate = new Date();
		            User.Serialize(mContext, GetGlobalDataManager().user);
		            }
	        	} catch (JSONException e) {
	            	e.printStackTrace();
	            }
        	}
            
            return null;
        }

        /* Runs on the UI thread after doInBackground(Params...) */
        @Override
          protected void onPostExecute(Void nix) {
              super.onPostExecute(nix);

              /* notify the listener about the result */
              if (mMapFeedEventListener != null) {
            	  if (mStatusCode == 200) {
		               mMapFeedEventListener.onMapFeedDataUpdated();
            	  } else {
            		  mMapFeedEventListener.onMapFeedDataUpdateFailed(mStatusCode);
            	  }
              }
              
              // Cleared after the listener call, as in the other tasks.
              mIsMapFeedRunning = false;
          }
      }

    /* ObservationFeedAsyncTask is responsible to update the contents of an observation list */
    private class ObservationFeedAsyncTask extends AsyncTask<Object, Void, Void> {
    	private int mStatusCode = 200;

        /* parses the list of observations returned by a call to the server and generates observation objects for them;
         * observations with an unparseable time are skipped */
        private List<Observation> ParseObservations(JSONArray jsonObservations) {
        	List<Observation> lobservations = new ArrayList<Observation>();
        	if (jsonObservations.length() != 0) {
	        	 try {
	        		 for (int i = 0; i < jsonObservations.length(); i++) {
							Observation observation = new Observation();
							JSONObject jsonObservation = jsonObservations.getJSONObject(i);
							try {
							if (jsonObservation.has("dtg")) {
								observation.dtg = parseTime(jsonObservation.getString("dtg"));
							}
							if (jsonObservation.has("weather_symbol")) {
								observation.symbol = jsonObservation.getString("weather_symbol");
							}
							if (jsonObservation.has("precipitation_availability")) {
								// Numeric fields are read with getString and converted by Helpers,
								// so JSON numbers and numeric strings are both handled as text.
								observation.precipitationAvailability = Helpers.parseInt(jsonObservation.getString("precipitation_availability"));
							}
							if (jsonObservation.has("precipitation_amount")) {
								observation.precipitationAmount = Helpers.parseDouble(jsonObservation.getString("precipitation_amount"));
							}
							if (jsonObservation.has("precipitation_amount_5m")) {
								observation.precipitationAmount5m = Helpers.parseDouble(jsonObservation.getString("precipitation_amount_5m"));
							}
							if (jsonObservation.has("relative_humidity")) {
								observation.relativeHumidity = Helpers.parseInt(jsonObservation.getString("relative_humidity"));
							}
							if (jsonObservation.has("wind_direction")) {
								observation.windDirection = Helpers.parseDouble(jsonObservation.getString("wind_direction"));
							}
							if (jsonObservation.has("wind_speed")) {
								observation.windSpeed = Helpers.parseDouble(jsonObservation.getString("wind_speed"));
							}
							if (jsonObservation.has("wind_gust")) {
								observation.windGusts = Helpers.parseDouble(jsonObservation.getString("wind_gust"));
							}
							if (jsonObservation.has("road_temperature_min")) {
								observation.roadTemperatureMinValue = Helpers.parseDouble(jsonObservation.getString("road_temperature_min"));
							}
							if (jsonObservation.has("road_temperature_max")) {
								observation.roadTemperatureMaxValue = Helpers.parseDouble(jsonObservation.getString("road_temperature_max"));
							}
							if (jsonObservation.has("tw1")) {
								observation.tw1 = Helpers.parseDouble(jsonObservation.getString("tw1"));
							}
							if (jsonObservation.has("tw2")) {
								observation.tw2 = Helpers.parseDouble(jsonObservation.getString("tw2"));
							}
							if (jsonObservation.has("tw3")) {
								observation.tw3 = Helpers.parseDouble(jsonObservation.getString("tw3"));
							}
							if (jsonObservation.has("tw4")) {
								observation.tw4 = Helpers.parseDouble(jsonObservation.getString("tw4"));
							}
							if (jsonObservation.has("tw5")) {
								observation.tw5 = Helpers.parseDouble(jsonObservation.getString("tw5"));
							}
							if (jsonObservation.has("tw6")) {
								observation.tw6 = Helpers.parseDouble(jsonObservation.getString("tw6"));
							}
							if (jsonObservation.has("conductivity1")) {
								observation.conductivity1 = Helpers.parseInt(jsonObservation.getString("conductivity1"));
							}
							if (jsonObservation.has("conductivity2")) {
								observation.conductivity2 = Helpers.parseInt(jsonObservation.getString("conductivity2"));
							}
							if (jsonObservation.has("conductivity3")) {
								observation.conductivity3 = Helpers.parseInt(jsonObservation.getString("conductivity3"));
							}
							if (jsonObservation.has("conductivity4")) {
								observation.conductivity4 = Helpers.parseInt(jsonObservation.getString("conductivity4"));
							}
							if (jsonObservation.has("conductivity5")) {
								observation.conductivity5 = Helpers.parseInt(jsonObservation.getString("conductivity5"));
							}
							if (jsonObservation.has("conductivity6")) {
								observation.conductivity6 = Helpers.parseInt(jsonObservation.getString("conductivity6"));
							}
							if (jsonObservation.has("road_temperature")) {
								JSONObject road_temperature = jsonObservation.getJSONObject("road_temperature");
								// A nested object may carry value, color or both; each part is
								// applied independently when present.
								if (road_temperature.has("value")) {
									observation.roadTemperatureValue = Helpers.parseDouble(road_temperature.getString("value"));								
								}
								if (road_temperature.has("color")) {
									observation.roadTemperatureColor = Helpers.parseColor(road_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("air_temperature")) {
								JSONObject air_temperature = jsonObservation.getJSONObject("air_temperature");
								if (air_temperature.has("value")) {
									observation.airTemperatureValue = Helpers.parseDouble(air_temperature.getString("value"));								
								}
								if (air_temperature.has("color")) {
									observation.airTemperatureColor = Helpers.parseColor(air_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("dewpoint_temperature")) {
								JSONObject dewpoint_temperature = jsonObservation.getJSONObject("dewpoint_temperature");
								if (dewpoint_temperature.has("value")) {
									observation.dewpointTemperatureValue = Helpers.parseDouble(dewpoint_temperature.getString("value"));								
								}
								if (dewpoint_temperature.has("color")) {
									observation.dewpointTemperatureColor = Helpers.parseColor(dewpoint_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("deep_temperature")) {
								JSONObject deep_temperature = jsonObservation.getJSONObject("deep_temperature");
								if (deep_temperature.has("value")) {
									observation.deepTemperatureValue = Helpers.parseDouble(deep_temperature.getString("value"));								
								}
								if (deep_temperature.has("color")) {
									observation.deepTemperatureColor = Helpers.parseColor(deep_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("freezingpoint_temperature")) {
								JSONObject freezing_temperature = jsonObservation.getJSONObject("freezingpoint_temperature");
								if (freezing_temperature.has("value")) {
									observation.freezingTemperatureValue = Helpers.parseDouble(freezing_temperature.getString("value"));								
								}
								if (freezing_temperature.has("color")) {
									observation.freezingTemperatureColor = Helpers.parseColor(freezing_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("road_condition")) {
								JSONObject road_condition = jsonObservation.getJSONObject("road_condition");
								if (road_condition.has("value")) {
									observation.roadConditionValue = road_condition.getString("value");								
								}
								if (road_condition.has("color")) {
									observation.roadConditionColor = Helpers.parseColor(road_condition.getString("color"));
								}
							}
							lobservations.add(observation);
							} catch (ParseException e) {

							}
	        		 }
	        	 } catch (JSONException e) {

	 			} catch (Exception e) {
	 				
	 			}
	         }
        	
        	return lobservations;
        }

        /* Runs on a background thread: downloads and parses the observation feed */
        @Override
        protected Void doInBackground(Object... stations) {
        	Object response;
        	if (stations.length != 0) {
        		Station station = (Station)stations[0];
        		String result = null;
		        try {
			    	String url = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer") + 
			    			ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIPath") + "/observation/stations/#STATIONID#/?token=#TOKEN#"
			    			.replace("#STATIONID#", station.stationId)
			    			.replace("#TOKEN#", GetGlobalDataManager().user.token);
			    	
			    	response = DownloadJSONFeedFrom(url);
			    	if (response instanceof Integer) {
			    		mStatusCode = (int)response;
			    	} else {
			    		result = (String)response;
			    	}
			    	
		            if (result != null) {
		            	/* parse the observations returned from the server */
		            	JSONObject jObject = new JSONObject(result);
		            	JSONArray jsonObservations = jObject.getJSONArray("observations");
		            	// The observation list is replaced as a whole, and the timestamp is set
		            	// only when a body was received and parsed.
		            	station.observations = ParseObservations(jsonObservations);
		            	station.observationsLastUpdate = new Date();
		            }
		            
		            // The cache write runs even when the download failed, saving the user
		            // unchanged.
		            User.Serialize(mContext, GetGlobalDataManager().user);
		        } catch (JSONException e) {

		        }
        	}

        	return null;
        }

        /* Runs on the UI thread after doInBackground(Params...) */
        @Override
          protected void onPostExecute(Void v) {
              super.onPostExecute(v);

              /* notify the listener about the result */
              if (mObservationFeedEventListener != null) {
            	  if (mStatusCode == 200) {
            		  mObservationFeedEventListener.onObservationDataUpdated();
            	  } else {
            		  mObservationFeedEventListener.onObservationDataUpdateFailed(mStatusCode);
            	  }
              }

              // Reset after the listener call, so a retry started from the failure callback is
              // ignored.
              mIsObservationFeedRunning = false;
          }
      }

    /* ObservationFeedRunnable is responsible to update the contents of an observation list */
    private class ObservationFeedRunnable implements Runnable {
    	private Context mContext = null;
    	private Station mStation = null;
        private int mStatusCode = 200;
        
        /* constructor used to set the context and the station to update */
        public ObservationFeedRunnable(Context context, Station station) {
        	mContext = context;
        	mStation = station;
        }
        
        /* parses the list of observations returned by a call to the server and generates observation objects for them */
        private List<Observation> ParseObservations(JSONArray jsonObservations) {
        	// Unlike the task's parser, any exception including a ParseException ends the whole
        	// loop. Fewer keys are read here, and gusts come from "wind_gusts".
        	List<Observation> lobservations = new ArrayList<Observation>();
        	if (jsonObservations.length() != 0) {
	        	 try {
	        		 for (int i = 0; i < jsonObservations.length(); i++) {
							Observation observation = new Observation();
							JSONObject jsonObservation = jsonObservations.getJSONObject(i);
							if (jsonObservation.has("dtg")) {
								observation.dtg = parseTime(jsonObservation.getString("dtg"));
							}
							if (jsonObservation.has("weather_symbol")) {
								observation.symbol = jsonObservation.getString("weather_symbol");
							}
							if (jsonObservation.has("precipitation_availability")) {
								observation.precipitationAvailability = Helpers.parseInt(jsonObservation.getString("precipitation_availability"));
							}
							if (jsonObservation.has("precipitation_amount")) {
								observation.precipitationAmount = Helpers.parseDouble(jsonObservation.getString("precipitation_amount"));
							}
							if (jsonObservation.has("precipitation_amount_5m")) {
								observation.precipitationAmount5m = Helpers.parseDouble(jsonObservation.getString("precipitation_amount_5m"));
							}
							if (jsonObservation.has("relative_humidity")) {
								observation.relativeHumidity = Helpers.parseInt(jsonObservation.getString("relative_humidity"));
							}
							if (jsonObservation.has("wind_direction")) {
								observation.windDirection = Helpers.parseDouble(jsonObservation.getString("wind_direction"));
							}
							if (jsonObservation.has("wind_speed")) {
								observation.windSpeed = Helpers.parseDouble(jsonObservation.getString("wind_speed"));
							}
							if (jsonObservation.has("wind_gusts")) {
								observation.windGusts = Helpers.parseDouble(jsonObservation.getString("wind_gusts"));
							}
							if (jsonObservation.has("road_temperature")) {
								JSONObject road_temperature = jsonObservation.getJSONObject("road_temperature");
								if (road_temperature.has("value")) {
									observation.roadTemperatureValue = Helpers.parseDouble(road_temperature.getString("value"));								
								}
								if (road_temperature.has("color")) {
									observation.roadTemperatureColor = Helpers.parseColor(road_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("air_temperature")) {
								JSONObject air_temperature = jsonObservation.getJSONObject("air_temperature");
								if (air_temperature.has("value")) {
									observation.airTemperatureValue = Helpers.parseDouble(air_temperature.getString("value"));								
								}
								if (air_temperature.has("color")) {
									observation.airTemperatureColor = Helpers.parseColor(air_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("dewpoint_temperature")) {
								JSONObject dewpoint_temperature = jsonObservation.getJSONObject("dewpoint_temperature");
								if (dewpoint_temperature.has("value")) {
									observation.dewpointTemperatureValue = Helpers.parseDouble(dewpoint_temperature.getString("value"));								
								}
								if (dewpoint_temperature.has("color")) {
									observation.dewpointTemperatureColor = Helpers.parseColor(dewpoint_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("deep_temperature")) {
								JSONObject deep_temperature = jsonObservation.getJSONObject("deep_temperature");
								if (deep_temperature.has("value")) {
									observation.deepTemperatureValue = Helpers.parseDouble(deep_temperature.getString("value"));								
								}
								if (deep_temperature.has("color")) {
									observation.deepTemperatureColor = Helpers.parseColor(deep_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("freezingpoint_temperature")) {
								JSONObject freezing_temperature = jsonObservation.getJSONObject("freezingpoint_temperature");
								if (freezing_temperature.has("value")) {
									observation.freezingTemperatureValue = Helpers.parseDouble(freezing_temperature.getString("value"));								
								}
								if (freezing_temperature.has("color")) {
									observation.freezingTemperatureColor = Helpers.parseColor(freezing_temperature.getString("color"));
								}
							}
							if (jsonObservation.has("road_condition")) {
								JSONObject road_condition = jsonObservation.getJSONObject("road_condition");
								if (road_condition.has("value")) {
									observation.roadConditionValue = road_condition.getString("value");								
								}
								if (road_condition.has("color")) {
									observation.roadConditionColor = Helpers.parseColor(road_condition.getString("color"));
								}
							}
							lobservations.add(observation);
	        		 }
	        	 } catch (JSONException e) {

	        	 } catch (ParseException e) {

	 			} catch (Exception e) {
	 				
	 			}
	         }
        	
        	return lobservations;
        }

        /* downloads the observations of the station and notifies the listener */
        public void run() {
        	Object response;
        	// With a null station or context, run returns without calling the listener and without
        	// clearing mIsObservationFeedRunning.
        	if ((mStation != null) && (mContext != null)) {
	            String result = null;
		        try {
			    	String url = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer") + 
			    			ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIPath") + "/observation/stations/#STATIONID#/?token=#TOKEN#"
			    			.replace("#STATIONID#", mStation.stationId)
			    			.replace("#TOKEN#", GetGlobalDataManager().user.token);
			    	
			    	response = DownloadJSONFeedFrom(url);
			    	if (response instanceof Integer) {
			    		mStatusCode = (int)response;
			    	} else {
			    		result = (String)response;
			    	}
			    	
		            if (result != null) {
		            	/* parse the observations returned from the server */
		            	JSONObject jObject = new JSONObject(result);
		            	JSONArray jsonObservations = jObject.getJSONArray("observations");
		            	mStation.observations = ParseObservations(jsonObservations);
		            	mStation.observationsLastUpdate = new Date();
		            }
		            
		            User.Serialize(mContext, GetGlobalDataManager().user);
		        } catch(Exception ex)
		        {
		            ex.printStackTrace();
		        }
                
           		/* notify the listener about the result */
           		if (mObservationFeedEventListener != null) {
           			if (mStatusCode == 200) {
		           		mObservationFeedEventListener.onObservationDataUpdated();
           			} else {
		           		mObservationFeedEventListener.onObservationDataUpdateFailed(mStatusCode);
           			}
           		}
           		
           		// Reset from this runnable's own thread rather than from the UI thread.
           		mIsObservationFeedRunning = false;
        	}
        }
    }
    
    /* ForecastFeedAsyncTask is responsible to update the contents of an forecast list */
    private class ForecastFeedAsyncTask extends AsyncTask<Object, Void, Void> {
    	/**
    	 * Shared by the station and domain paths; only a failed download changes it from 200.
    	 */
    	private int mStatusCode = 200;
    	
        /* parses the list of forecasts returned by a call to the server and
         * generates forecast objects for them */
        private List<Forecast> ParseForecasts(JSONArray jsonForecasts) {
        	// Any exception, including a bad dtg, ends the loop and returns the forecasts parsed
        	// before it, so one bad entry drops every later entry.
        	List<Forecast> lforecasts = new ArrayList<Forecast>();
            	try {
		            for (int i = 0; i < jsonForecasts.length(); i++) {
		            	Forecast forecast = new Forecast();
		            	JSONObject jsonForecast = jsonForecasts.getJSONObject(i);
		            	if (jsonForecast.has("is_day")) {
			            	// is_day "0" (compared ignoring case) means night; any other string
			            	// means day; if the key is absent, the Forecast keeps its default.
			            	if (jsonForecast.getString("is_day").compareToIgnoreCase("0") == 0) {
			            		forecast.isDay = false;
			            	} else {
			            		forecast.isDay = true;
			            	}
		            	}
		            	if (jsonForecast.has("dtg")) {
		            		forecast.dtg = parseTime(jsonForecast.getString("dtg"));
		            	}
		            	if (jsonForecast.has("symbol")) {
			            	forecast.symbol = jsonForecast.getString("symbol");
		            	}
		            	if (jsonForecast.has("cloudcover")) {
			            	forecast.cloudcover = Helpers.parseDouble(jsonForecast.getString("cloudcover"));
		            	}
		            	if (jsonForecast.has("precipitation_probability")) {
			            	// The probability is parsed as a double and truncated by the cast;
			            	// "37.9" becomes 37.
			            	forecast.precipitationProbability = (int)Helpers.parseDouble(jsonForecast.getString("precipitation_probability"));
		            	}
		            	if (jsonForecast.has("precipitation_amount")) {
		            		forecast.precipitationAmount = Helpers.parseDouble(jsonForecast.getString("precipitation_amount"));
		            	}
		            	if (jsonForecast.has("snow_amount")) {
		            		forecast.snowAmount = Helpers.parseDouble(jsonForecast.getString("snow_amount"));
		            	}
		            	if (jsonForecast.has("hail_amount")) {
		            		forecast.hailAmount = Helpers.parseDouble(jsonForecast.getString("hail_amount"));
		            	}
		            	if (jsonForecast.has("relative_humidity")) {
		            		forecast.relativeHumidity = Helpers.parseInt(jsonForecast.getString("relative_humidity"));
		            	}
		            	if (jsonForecast.has("wind_direction")) {
			            	forecast.windDirection = Helpers.parseDouble(jsonForecast.getString("wind_direction"));
		            	}
		            	if (jsonForecast.has("wind_speed")) {
			            	forecast.windSpeed = Helpers.parseDouble(jsonForecast.getString("wind_speed"));
		            	}
		            	if (jsonForecast.has("wind_gusts")) {
			            	forecast.windGusts = Helpers.parseDouble(jsonForecast.getString("wind_gusts"));
		            	}
		            	if (jsonForecast.has("wet_snow_amount")) {
			            	forecast.wetSnowAmount = Helpers.parseDouble(jsonForecast.getString("wet_snow_amount"));
		            	}
		            	if (jsonForecast.has("rain_amount")) {
			            	forecast.rainAmount = Helpers.parseDouble(jsonForecast.getString("rain_amount"));
		            	}
		            	if (jsonForecast.has("road_temperature")) {
			            	JSONObject road_temperature = jsonForecast.getJSONObject("road_temperature");
							if (road_temperature.has("value")) {
								// Unlike the sibling fields, this value is read with getDouble, so
								// a non-numeric string throws a JSONException and ends the loop.
								forecast.roadTemperatureValue = road_temperature.getDouble("value");
							}
							if (road_temperature.has("color")) {
								forecast.roadTemperatureColor = Helpers.parseColor(road_temperature.getString("color"));
							}
		            	}
		            	if (jsonForecast.has("air_temperature")) {
			            	JSONObject air_temperature = jsonForecast.getJSONObject("air_temperature");
							if (air_temperature.has("value")) {
								forecast.airTemperatureValue = Helpers.parseDouble(air_temperature.getString("value"));								
							}
							if (air_temperature.has("color")) {
								forecast.airTemperatureColor = Helpers.parseColor(air_temperature.getString("color"));
							}
		            	}
		            	if (jsonForecast.has("dewpoint_temperature")) {
			            	JSONObject dewpoint_temperature = jsonForecast.getJSONObject("dewpoint_temperature");
							if (dewpoint_temperature.has("value")) {
								forecast.dewpointTemperatureValue = Helpers.parseDouble(dewpoint_temperature.getString("value"));								
							}
							if (dewpoint_temperature.has("color")) {
								forecast.dewpointTemperatureColor = Helpers.parseColor(dewpoint_temperature.getString("color"));
							}
		            	}
		            	if (jsonForecast.has("deep_temperature")) {
			            	JSONObject deep_temperature = jsonForecast.getJSONObject("deep_temperature");
							if (deep_temperature.has("value")) {
								forecast.deepTemperatureValue = Helpers.parseDouble(deep_temperature.getString("value"));								
							}
							if (deep_temperature.has("color")) {
								forecast.deepTemperatureColor = Helpers.parseColor(deep_temperature.getString("color"));
							}
		            	}
		            	if (jsonForecast.has("freezingpoint_temperature")) {
			            	JSONObject freezing_temperature = jsonForecast.getJSONObject("freezingpoint_temperature");
							if (freezing_temperature.has("value")) {
								forecast.freezingTemperatureValue = Helpers.parseDouble(freezing_temperature.getString("value"));								
							}
							if (freezing_temperature.has("color")) {
								forecast.freezingTemperatureColor = Helpers.parseColor(freezing_temperature.getString("color"));
							}
		            	}
		            	if (jsonForecast.has("road_condition")) {
			            	JSONObject road_condition = jsonForecast.getJSONObject("road_condition");
							if (road_condition.has("value")) {
								forecast.roadConditionValue = road_condition.getString("value");								
							}
							if (road_condition.has("color")) {
								forecast.roadConditionColor = Helpers.parseColor(road_condition.getString("color"));
							}
		            	}
		            	lforecasts.add(forecast);
		            }
	            } catch (JSONException e) {
	
	            } catch (ParseException e) {
	
	 			} catch (Exception e) {
	 				
	 			}
        	return lforecasts;
        }

        /* Runs on a background thread: downloads and parses the forecast feed of a station or a region */
        @Override
        protected Void doInBackground(Object... stations_or_regions) {
	    	Object response;
        	// params[0] is either a Station or a Domain; the Domain form also requires params[1]
        	// to be the surface type String. If it is neither, only the cache write runs.
        	Object station_or_region = stations_or_regions[0];
        	
        	try {
				String result = null;
				if (station_or_region instanceof Station) {
					Station station = (Station)station_or_region;
			    	String url = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer") + 
			    			ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIPath") + "/forecast/stations/#STATIONID#/?token=#TOKEN#"
			    			.replace("#STATIONID#", station.stationId)
			    			.replace("#TOKEN#", GetGlobalDataManager().user.token);
			    	
			    	response = DownloadJSONFeedFrom(url);
			    	if (response instanceof Integer) {
			    		mStatusCode = (int)response;
			    	} else {
			    		result = (String)response;
			    	}
			    	
		            if (result != null) {
		            	/* parse the forecasts returned from the server */
		            	JSONObject jObject = new JSONObject(result);
		            	JSONArray jsonForecasts = jObject.getJSONArray("forecasts");
		            	station.forecasts = ParseForecasts(jsonForecasts);
		            	station.forecastsLastUpdate = new Date();
		            }
				}
				if (station_or_region instanceof Domain) {
					// Reads the same object as station_or_region and casts it to Domain.
					Domain region = (Domain)stations_or_regions[0];
			    	String type = (String)stations_or_regions[1];
				    	String url = ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIServer") + 
			            		ConfigManager.GetGlobalConfigManager().getValueForKey("TransportAPIPath") + "/forecast/domains/#DOMAINID#/#SURFACETYPE#/?token=#TOKEN#"
			            		.replace("#DOMAINID#", region.did)
			            		.replace("#SURFACETYPE#", type)
			            		.replace("#TOKEN#", GetGlobalDataManager().user.token);
			    	
				    	// Clears result so this path depends only on its own download.
				    	result = null;
				    	response = DownloadJSONFeedFrom(url);
				    	if (response instanceof Integer) {
				    		mStatusCode = (int)response;
				    	} else {
				    		result = (String)response;
				    	}
				    	
			            if (result != null) {
			            	/* parse the forecasts returned from the server */
			            	JSONObject jObject = new JSONObject(result);
			            	JSONArray jsonForecasts = jObject.getJSONArray("forecasts");
			            	// The lookup repeats the check made in downloadForecastFeedAsync
			            	// before the task started.
			            	DomainValue regionValue = region.findDomainValueForSurfaceType(type);
			            	regionValue.forecasts = ParseForecasts(jsonForecasts);
			            	regionValue.forecastsLastUpdate = new Date();
			            }
				}
	            
	            // Runs on both paths whether or not the download succeeded, saving the current
	            // user state.
	            User.Serialize(mContext, GetGlobalDataManager().user);
            } catch (JSONException e) {

            }
            
            return null;
        }

        /* Runs on the UI thread after doInBackground(Params...) */
        @Override
          protected void onPostExecute(Void v) {
              super.onPostExecute(v);
              
              /* notify the listener about the result */
              if (mForecastFeedEventListener != null) {
            	  if (mStatusCode == 200) {
		              mForecastFeedEventListener.onForecastDataUpdated();
            	  } else {
		              mForecastFeedEventListener.onForecastDataUpdateFailed(mStatusCode);
            	  }
              }
              
              // Also reset by domain-path tasks, which never set it, so finishing one can clear
              // the flag while a station forecast task is still running.
              mIsForecastFeedRunning = false;
          }
      }

    /* convenience function to parse a time string from a JSON feed */
	@SuppressLint("SimpleDateFormat")
	private static Date parseTime(String stime) throws java.text.ParseException {
    	// Tries the patterns in turn and returns the first successful parse. The first two
    	// attempts use the same pattern, so the accepted shapes are 'T' separator with a numeric
    	// offset, 'T' with a literal Z, a space separator with a numeric offset, and a space with
    	// a literal Z. Each call creates new SimpleDateFormat objects, so background tasks never
    	// share one.
    	Date time = null;
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    	// With a Z pattern the offset in the text decides the instant, so the UTC zone matters
    	// only for the literal-'Z' patterns, where no offset is parsed.
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	try {
    		time = format.parse(stime);
    	} catch (Exception e) {
	    	format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	try {
	    		time = format.parse(stime);
	    	} catch (Exception f) {
	    		// The trailing Z is matched as literal text, and the time is taken as UTC through
	    		// setTimeZone.
	    		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	    		try {
		    		time = format.parse(stime);
	    		} catch (Exception g) {
	    			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	    			format.setTimeZone(TimeZone.getTimeZone("UTC"));
	    			try {
	    				time = format.parse(stime);
	    			} catch (Exception h) {
		    			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
		    			format.setTimeZone(TimeZone.getTimeZone("UTC"));
	    				// A failure on this last pattern propagates as ParseException. Callers
	    				// handle it differently: station parsing skips the station, alert parsing
	    				// stops the list, and the task observation parser skips one entry.
	    				time = format.parse(stime);
	    				return time;
	    			}
	        		return time;
	    		}
	    		return time;
	    	}
	    	return time;
    	}
		
		return time;
    }

}
