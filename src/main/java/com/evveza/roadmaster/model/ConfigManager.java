/*
 * Supplies configuration strings by key from a property list dictionary. A lookup tries memory
 * first, then a cached copy in app-private storage, then a bundled asset. One shared instance is
 * created lazily, and setApplicationContext must be called first: without a context every lookup
 * returns null and loadConfigFrom reports the unconfigured error code. loadConfigFrom downloads a
 * fresh dictionary on a background task, keeps it in memory and writes it to the cache file. It
 * then reports success, or the failure status, to the listener on the main thread.
 */
package com.evveza.roadmaster.model;

import android.content.Context;
import android.os.AsyncTask;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class ConfigManager {
	private static ConfigManager sGlobalConfigManager;
	
	private IConfigFeedEventListener mConfigFeedEventListener = null;
	public Context mContext = null;
	
	private NSDictionary mConfig = null;

	public String DefaultConfigServerFilename = "DefaultServerConfig.plist";
	public String DebugConfigServerFilename = "DefaultServerConfig_DEBUG.plist";
	
	private static final String CONFIG_MANAGER_CACHE_FILENAME = "ConfigManagerCache.plist";
	private static final String TAG = "ConfigManager";
	private static final boolean USE_DEBUG_SERVICE = false;
	
	public static final int CONFIG_MANAGER_UNCONFIGURED_ERRORCODE = 666;
	
	/**
	 * Creates the shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static ConfigManager GetGlobalConfigManager() {
		if (sGlobalConfigManager == null) {
			sGlobalConfigManager = new ConfigManager();
		}
		return sGlobalConfigManager;
	}

	public void setApplicationContext(Context c) {
		mContext = c;
	}
	
	public void setConfigFeedEventListener(IConfigFeedEventListener listener) {
		mConfigFeedEventListener = listener;
	}
	
	public void loadConfigFrom(String url) {
		if (mContext == null || url == null) {
			mConfigFeedEventListener.onConfigFeedDataUpdateFailed(CONFIG_MANAGER_UNCONFIGURED_ERRORCODE);
			return;
		}
		// An empty URL skips the download and reports success at once, so later lookups use the
		// in-memory, cached or bundled values.
		if (url.length() == 0) { 
			// nothing to fetch, keep working with the existing data
			mConfigFeedEventListener.onConfigFeedDataUpdated();
		} else {
			new ConfigFeedAsyncTask().execute(url);
		}
	}
	
	public String getValueForKey(String key) {
		String value = null;
		
		// check if context is set, otherwise no assets could be read
		if (mContext == null) {
			return null;
		} else {
			// check if data is already available in memory
			if (mConfig != null && mConfig.containsKey(key)) {
				 value = (String) mConfig.objectForKey(key).toJavaObject();
				return value;
			} else {
				// if not, try to read from cache
				try {
					final InputStream in = mContext.openFileInput(CONFIG_MANAGER_CACHE_FILENAME);
					try {
						// Parsing the cache also replaces the in-memory dictionary, so later
						// lookups for other keys are answered from memory without reading the file
						// again.
						mConfig = (NSDictionary)PropertyListParser.parse(in);
						// If the cached dictionary lacks the key, this line throws and the
						// exception is caught, so the lookup falls through to the bundled asset.
						value = (String) mConfig.objectForKey(key).toJavaObject();
						return value;
					} catch (Exception e) {
					} 
				} catch (FileNotFoundException e) {
				} catch (Exception e) {
				}
			}
				
			// since cache didn't work out, try to read the bundled data
			try {
				// USE_DEBUG_SERVICE is false, so the default bundled file is read. The bundled
				// dictionary is not stored, so each lookup that reaches this step parses the asset
				// again.
				final InputStream in = mContext.getAssets().open((USE_DEBUG_SERVICE ? DebugConfigServerFilename : DefaultConfigServerFilename));
				final NSDictionary defaults = (NSDictionary)PropertyListParser.parse(in);
				return (String) defaults.objectForKey(key).toJavaObject();
			} catch (IOException e) {
			} catch (Exception e) {
	        }
			
			return null;
		}
	}
	
	private class ConfigFeedAsyncTask extends AsyncTask<String, Void, NSDictionary> {
		/**
		 * Stays OK unless a non-OK response or an exception replaces it; onPostExecute uses it to
		 * choose between the success and failure callbacks.
		 */
		private int mStatusCode = HttpStatus.SC_OK;
		
		@Override
		protected NSDictionary doInBackground(String... params) {
			final DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
	        final HttpGet httpget = new HttpGet(params[0]);
	        
			InputStream inputStream = null;

	        try {
	            HttpResponse response = httpclient.execute(httpget);
	            
	            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	                HttpEntity entity = response.getEntity();
	                inputStream = entity.getContent();
	                NSDictionary data = (NSDictionary)PropertyListParser.parse(inputStream);
	                
					// The new dictionary is put in memory before the cache is written. If writing
					// throws, the exception is caught below and the task reports failure even
					// though memory already holds the new data.
					mConfig = data;
					
					// cache config for later access
					save(data);
					
					return data;
	            } else {
	            	mStatusCode = response.getStatusLine().getStatusCode();
	            }

			} catch (ClientProtocolException e) {
				// Protocol errors are reported as 500; I/O and all other exceptions are reported
				// as 999.
				mStatusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
			} catch (IOException e) {
				mStatusCode = 999;
			} catch (Exception e) {
				mStatusCode = 999;
			} finally {
				try {
					if(inputStream != null) inputStream.close();
				} catch (Exception ignored) {
				}
			}

			return null;
		}

		/**
		 * Overwrites the cache file in private mode with the dictionary as XML, the same file that
		 * getValueForKey parses back.
		 */
		private void save(NSDictionary result) throws IOException {
			final FileOutputStream fos = mContext.openFileOutput(CONFIG_MANAGER_CACHE_FILENAME, Context.MODE_PRIVATE);
			PropertyListParser.saveAsXML(result, fos);
			fos.close();
		}

		@Override
		protected void onPostExecute(NSDictionary result) {
			super.onPostExecute(result);
			
			// Runs on the main thread; when no listener is set, the outcome is dropped.
			if (mConfigFeedEventListener != null) {
				if (mStatusCode == HttpStatus.SC_OK) {
					mConfigFeedEventListener.onConfigFeedDataUpdated();
				} else {
					mConfigFeedEventListener.onConfigFeedDataUpdateFailed(mStatusCode);
				}
			}
		}
	}
}
