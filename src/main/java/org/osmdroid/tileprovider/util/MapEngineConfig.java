/*
 * Builds map-service request URLs, loads the map configuration and answers lookups in its tree of
 * MapGroup entries. loadConfig first tries a cache file named for the locale in cacheDir and
 * accepts it only while it is younger than maxCacheAge. Otherwise fromUrl downloads the body,
 * unzips it when the response is marked gzip, saves the decoded bytes to the cache and parses
 * them. getDtgsForDescriptor follows the same cache-then-download path for each map parameter,
 * with a five-minute limit. Caught network and file errors leave a null result instead of
 * propagating.
 */
package org.osmdroid.tileprovider.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class MapEngineConfig {
	static final String TAG = "MapEngineConfig";
	static final long ONE_DAY_IN_MS = 3600000L * 24;  // 24 hours
	static final long SEVEN_DAY_IN_MS = 3600000L * 24 * 7;  // 7 days
	
	/**
	 * A value of zero or less accepts a cache file of any age. The field is public and mutable, so
	 * a change applies to every later load.
	 */
	public static long maxCacheAge = 7L * ONE_DAY_IN_MS; // 7 days
	/**
	 * This is the cache limit used by getDtgsForDescriptor: 5 × 60 × 1000 = 300000 ms.
	 */
	public static long fiveMinuteCacheAge = 5L * 60L * 1000L; // min * sec * msec 
	public static long fifteenMinuteCacheAge = 15L * 60L * 1000L; // min * sec * msec 
	
	private final static boolean DEBUG = false;
	
	private final static String MAP_SERVER_DEBUG = "mapservice-dev.mapdata.example/";
	private final static String MAP_SERVER_RELEASE = "mapservice.mapdata.example/";	
	private final static String PROTOCOL = "http://";
	/**
	 * Set through overrideUrl, it replaces the protocol and host for every URL builder. It must
	 * end with a slash, because MapService.php is appended directly.
	 */
	private static String overideUrl = null;

	private static String getMapServiceUrl() {
		return mapService() + "MapService.php";
	}

	private static String mapService() {
		return
			overideUrl != null ? overideUrl :
			DEBUG ? PROTOCOL + MAP_SERVER_DEBUG : PROTOCOL + MAP_SERVER_RELEASE;
	}
	
	public static void overrideUrl(String value) {
		overideUrl = value;
	}
	
	/**
	 * Built once when the class loads, from the default locale, for example config_enUS.xml. A
	 * later change of locale keeps the first name.
	 */
	private static final String CONFIG_CACHENAME = "config_" + Locale.getDefault().getLanguage() + Locale.getDefault().getCountry() + ".xml";
	
	public static class BaseConfig {
		public String backgroundBaseURL;
		public String overlayBaseURL;
		public String iconBaseURL;
		public int minLevel;
		public int maxLevel;
		public int version;
		public String extension;
		
		public BaseConfig() {
			this.minLevel = 0;
			this.maxLevel = 5;
			this.version = 0;
		}
		
		public String getBaseUrl() {
			String ret = backgroundBaseURL;
			// Adds a trailing slash only when one is missing, so "a/b" becomes "a/b/" and "a/b/"
			// stays as it is. A null URL is returned as null.
			if (ret != null && ret.lastIndexOf('/')!= ret.length()-1) {
				ret += "/";
			}
			return ret;
		}
	}

	private List<MapGroup> mapConfig = new ArrayList<MapGroup>();
	
	private BaseConfig base = new BaseConfig();
	
	public BaseConfig getBaseConfiguration() {
		return base;
	}
	
	public List<MapGroup> getMapConfiguration() {
		return mapConfig;
	}
	
	public static String getParametersUrlVersion(String serviceVersion, String productId) {
		
		// productId must not be null, since contains is called on it. Ids containing this marker
		// are reduced to the base id.
		if (productId.contains("com.mg.meteoearth.ultimata"))
			productId = "com.mg.meteoearth";
		
		// Result shape:
		// <service>?method=getParameters&version=…&productid=…&language=en&locale=en_US.
		return String.format(Locale.ENGLISH,
			"%s&version=" + serviceVersion + "&productid=" + productId + "&language=%s&locale=%s_%s",
			getMapServerMethod("getParameters"), Locale.getDefault().getLanguage(),
			Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
	}
	public static String getParametersUrl() {
		return String.format(Locale.ENGLISH,
			"%s&language=%s&locale=%s_%s",
			getMapServerMethod("getParameters"), Locale.getDefault().getLanguage(),
			Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
	}

	public static String dtgsForDescriptorUrl(String mapId, String productId) {
		return String.format(Locale.ENGLISH,
			"%s&parameter=%s%s",
			getMapServerMethod("getDtgsForParameter"), mapId, productId != null ? "&productid=" + productId : "");
	}
	
    public static String gribParametersUrl(String serviceVersion, String productId) {
		
		if (productId.contains("com.mg.meteoearth.ultimata"))
			productId = "com.mg.meteoearth";
		
        return getMapServerMethod("getGribParameters") + "&version=" + serviceVersion + "&productid=" + productId;
    }
    
	/**
	 * Every method URL has the form <service URL>?method=<name>; callers append further &key=value
	 * pairs.
	 */
	private static String getMapServerMethod(String methodName) {
		return String.format(Locale.ENGLISH, "%s?method=%s", getMapServiceUrl(), methodName);
	}
	
	/**
	 * Depth-first search. It returns the group that directly holds a parameter whose id equals
	 * toFind, checking that group's own parameters before its subgroups. The parameter loop stops
	 * at the first index where getMapParameter returns null.
	 */
	private static MapGroup findMapParameterId(MapGroup root, String toFind)
	{
		int at;
		if (root == null)
			return null;
		for (at = 0; root.getMapParameter(at) != null; at++)
		{
			if (root.getMapParameter(at) != null && root.getMapParameter(at).id.equals(toFind))
			{
				return root;
			}
		}
		MapGroup ret;
		for (at = 0; at < root.groupCount(); at++)
		{
			if ((ret = findMapParameterId(root.groupAt(at), toFind)) != null)
			{
				return ret;
			}
		}
		return null;
	}
	
	/**
	 * Despite the argument name, this matches a parameter id exactly. Top-level groups are
	 * searched in list order, so the earliest match wins.
	 */
	public MapGroup findId(String prefix)
	{
		MapGroup ret;
		for (MapGroup entry: mapConfig)
		{
			if ((ret = findMapParameterId(entry, prefix)) != null)
			{
				return ret;
			}
		}
		return null;
	}

	/*
	 *  Depth-first search for the group whose prefix equals toFind; null if none.
	 */
	private static MapGroup findMapGroupPrefix(MapGroup root, String toFind)
	{
		MapGroup ret;
		int at;
		if (root == null)
			return null;
		// A group with a null prefix never matches itself, but its subgroups are still searched.
		if (root.prefix == null || !root.prefix.equals(toFind))
		{
			for (at = 0; at < root.groupCount(); at++)
			{
				if ((ret = findMapGroupPrefix(root.groupAt(at), toFind)) != null)
				{
					return ret;
				}
			}
		}	else
			return root;
		return null;
	}
	
	public MapGroup findGroupPrefix(String prefix)
	{
		MapGroup ret = null;
		for (MapGroup entry : mapConfig) {
			if ((ret = findMapGroupPrefix(entry, prefix)) != null) {
				return ret;
			}
		}
		return null;
	}


	/**
	 * Walks getLeaves rather than groupAt. name is read only when the type matches, so groups of
	 * the requested type need a non-null name. The first match in leaf order wins.
	 */
	private static MapGroup findType(MapGroup grp, String toFind, int type) {
		MapGroup res = null;
		if (grp == null)
			return null;
		
		if (grp.getType() == type && grp.name.equals(toFind))
			return grp;
		
		if (grp.getLeaves() != null)
		{
			for (MapGroup leave : grp.getLeaves())
			{
				res = findType(leave, toFind, type);
				if (res != null)
					break;
			}
		}
		
		return res;
	}
	
	public MapGroup findName(String toFind) {
		MapGroup ret = null;
		for (MapGroup group : mapConfig) {
			ret = findType(group, toFind, MapGroup.GROUP_MENUITEM);
			if (ret != null)
				return ret;
		}
		return null;
	}
	
	public MapGroup findGroup(String toFind) {
		MapGroup ret = null;
		for (MapGroup group : mapConfig) {
			ret = findType(group, toFind, MapGroup.GROUP_GROUPITEM);
			if (ret != null)
				return ret;
		}
		return null;
	}

	public void addGroup(MapGroup group) {
		if (group != null)
			mapConfig.add(group);
	}
	
	/**
	 * Null groups are ignored. A position outside 0..groupCount() throws
	 * IndexOutOfBoundsException, as with List.add.
	 */
	public void addGroup(int position, MapGroup group) {
		if (group != null)
			mapConfig.add(position, group);
	}
	public int groupCount() {
		return mapConfig.size();
	}

	public MapGroup groupAt(int index) throws ArrayIndexOutOfBoundsException {
		return mapConfig.get(index);
	}
	
	/**
	 * Joins the base and the name by plain concatenation, so iconBaseURL must already end with any
	 * separator. Without a base, the bare name is returned.
	 */
	public String getIconFull(MapGroup mg)
	{
		String fileName = mg.getIconName();
		if (fileName == null)
			return null;
		if (base.iconBaseURL != null) {
			fileName = base.iconBaseURL + fileName;
		}
		return fileName;
	}
	
	public String getIconFullHires(MapGroup mg)
	{
		String fileName = mg.getIconHiresName();
		if (fileName == null)
			return null;
		if (base.iconBaseURL != null) {
			fileName = base.iconBaseURL + fileName;
		}
		return fileName;
	}
	
	/**
	 * downloads the maps configuration from the server synchronously.
	 * @param url server map configuration url.
	 * @param observer callback
	 * @return loaded config
	 * @deprecated use loadConfig
	 */
	@Deprecated
	public static MapEngineConfig downloadConfig(String url, java.util.Observer observer) {
		return loadConfig(url, null, observer);
	}
	
	/**
	 * With the 7-day default, a file written 8 days ago is ignored and null is returned. A missing
	 * file reports lastModified 0, so it fails the age test, or it throws FileNotFoundException
	 * when the age check is off; either way the result is null.
	 */
	private static MapEngineConfig fromLocalFile(String cacheDir) {
		MapEngineConfig result = null;
		
		File file = new File(cacheDir, CONFIG_CACHENAME);

		try {
			Calendar cal = Calendar.getInstance();
			if (maxCacheAge <= 0 || file.lastModified() >= cal.getTimeInMillis() - maxCacheAge)
				result = new ConfigurationParser().parse(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			
		}
			
		return result;
	}
	
	/**
	 * A fresh cached config goes to the observer and is returned without contacting the server.
	 */
	public static MapEngineConfig loadConfig(String url, String cacheDir, java.util.Observer observer) {
		MapEngineConfig result;
		
		if (cacheDir != null) {
			result = fromLocalFile(cacheDir);
			if (result != null) {
				if (observer != null)
					observer.update(null, result);
				return result;
			}
		}
		
		result = fromUrl(url, cacheDir);
		
		// With an observer, the downloaded result is reported as is, even when null. Without one,
		// the result is replaced by a parse of the cache file of any age when that file opens;
		// otherwise the download stands.
		if (observer != null)
			observer.update(null, result);
		else {
			File file = new File(cacheDir, CONFIG_CACHENAME);
			try {
				result = new ConfigurationParser().parse(new FileInputStream(file));
				if (observer != null)
					observer.update(null, result);
			} catch (FileNotFoundException e) {
			
			}
		}
		
		return result;
	}
	
	/**
	 * Any status other than 200, or a missing body, gives null. The whole body is buffered first,
	 * so the cache and the parser receive the same decoded bytes.
	 */
	private static MapEngineConfig fromUrl(String url, String cacheDir) {
		MapEngineConfig config = null;
		try {
			HttpClient client = getHttpClient();
			HttpUriRequest head = new HttpGet(url);
			head.setHeader(ACCEPT_ENCODING, GZIP);
			HttpResponse response = client.execute(head);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "Missing config " + status.getStatusCode()  + " - " + url);
			} else {
				HttpEntity entity = response.getEntity();
		        if (entity == null) {
		        	Log.e(TAG, "Missing config " + url);
		        } else {
					InputStream input;
			        String contentEncoding = null;

					Header ceheader = response.getFirstHeader(CONTENT_ENCODING);
			        // Only a Content-Encoding equal to gzip, ignoring case, sets contentEncoding.
			        // A value such as "gzip, deflate" leaves the body undecoded.
			        if (ceheader != null && ceheader.getValue().equalsIgnoreCase(GZIP)) {
						contentEncoding = ceheader.getValue();
					}
			        if (contentEncoding != null && (contentEncoding.equalsIgnoreCase(GZIP) || contentEncoding.indexOf(GZIP) >= 0)) {
			        	input = new GZIPInputStream(entity.getContent());
			        } else {
			        	input = entity.getContent();
					}
					byte bytes[] = toByteArray(input);
					input.close();
					// saveFile logs its own IO errors, so a failed cache write does not stop the
					// parse.
					if (cacheDir != null) {
						saveFile(cacheDir + File.separatorChar + CONFIG_CACHENAME, new ByteArrayInputStream(bytes));
					}
					
					config = new ConfigurationParser().parse(new ByteArrayInputStream(bytes));
		        }
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
		} catch (SecurityException e) {
		}
		// Null after any caught failure: a protocol or IO error, running out of memory while
		// buffering, or a denied permission.
		return config;
	}
	
    /**
     * Reads to end of stream. An IOException partway through, such as a dropped connection, is
     * passed on, so a cut-off body is neither cached nor parsed.
     */
    private static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return baos.toByteArray();
    }
    
    /**
     * Creates or overwrites filename byte by byte. An IOException is only logged, and the caller
     * carries on.
     */
    private static void saveFile(String filename, InputStream inputStr) {
       try {
        //create an object of FileOutputStream
        FileOutputStream fos=new FileOutputStream(filename);

        int temp;
        while ((temp=inputStr.read())!=-1) {
           fos.write(temp);
        }
        
        fos.close();
       } catch(IOException ioe) {
        Log.e(TAG, "saveFile IOException " + filename);
       }
    }
    
    
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String GZIP = "gzip";
	/**
	 * Each call builds a new client with 5-second connect and read timeouts, so a stalled server
	 * fails instead of blocking indefinitely.
	 */
	public static HttpClient getHttpClient() {
        BasicHttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        return new DefaultHttpClient(httpParameters);
	}
	
	/**
	 * Groups without a prefix are walked recursively into their subgroups before their own
	 * parameters are refreshed. Groups with a prefix skip the subgroup walk. No product id is
	 * sent.
	 */
	static void getDtgsForGroup(MapGroup mapGroup, String cacheDir)
	{
		if (mapGroup.prefix == null)
		{
			for (int at = 0; at < mapGroup.groupCount(); at++)
				getDtgsForGroup(mapGroup.groupAt(at), cacheDir);
		}
		for (int index = 0; mapGroup.getMapParameter(index) != null; index++)
			getDtgsForDescriptor(mapGroup.getMapParameter(index), null, cacheDir);
	}
	
	/**
	 * A cache hit returns the DtgParser result without storing it on map.dtgs; only a download
	 * assigns map.dtgs. The cache name comes from map.id(), and the URL from the map.id field.
	 */
	public static Dtgs getDtgsForDescriptor(MapParameterDescriptor map, String productId, String cacheDir) {
		String cacheName = map.id() + ".xml";
		long cacheAge = fiveMinuteCacheAge;
		
		if (cacheDir != null) {
			File file = new File(cacheDir, cacheName);
	
			try {
				Calendar cal = Calendar.getInstance();
				// Example: a file written 3 minutes ago passes (180000 ≤ 300000 ms) and is parsed,
				// while one written 6 minutes ago is downloaded again. A missing file reports
				// lastModified 0 and goes straight to the download.
				if (cacheAge <= 0 || file.lastModified() >= cal.getTimeInMillis() - cacheAge) {
					return new DtgParser(map.dtgs).parse(new FileInputStream(file));
				}
			} catch (FileNotFoundException e) {}
		}
		try {
			String url = MapEngineConfig.dtgsForDescriptorUrl(map.id, productId);
			HttpClient client = getHttpClient();
			HttpUriRequest head = new HttpGet(url);
			head.setHeader(ACCEPT_ENCODING, GZIP);
			HttpResponse response = client.execute(head);
			StatusLine status = response.getStatusLine();
			// A status other than 200, or a missing body, returns null at once and leaves map.dtgs
			// unchanged.
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				Log.v(TAG, "missings Dtgs " + url);
				return null;
			} else {
				HttpEntity entity = response.getEntity();
		        if (entity == null) {
		        	Log.v(TAG, "missings Dtgs2 " + url);
		        	return null;
		        } else {
					InputStream input;
			        String contentEncoding = null;
					Header ceheader = response.getFirstHeader(CONTENT_ENCODING);
			        if (ceheader != null && ceheader.getValue().equalsIgnoreCase(GZIP)) {
						contentEncoding = ceheader.getValue();
					}
			        if (contentEncoding != null && (contentEncoding.equalsIgnoreCase(GZIP) || contentEncoding.indexOf(GZIP) >= 0)) {
			        	input = new GZIPInputStream(entity.getContent());
			        } else {
			        	input = entity.getContent();
					}
					byte bytes[] = MapEngineConfig.toByteArray(input);
					input.close();
					if (cacheDir != null) {
						MapEngineConfig.saveFile(cacheDir + File.separatorChar + cacheName, new ByteArrayInputStream(bytes));
					}
					
					map.dtgs  = new DtgParser(map.dtgs).parse(new ByteArrayInputStream(bytes));
					return map.dtgs;
		        }
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			// Only IO errors are logged; protocol, argument and permission errors end silently in
			// the null below.
			Log.e(TAG, "IOException", e);
		} catch (IllegalArgumentException ignore) {
		} catch (SecurityException ignore) {
			
		}
		return null;
	}
}
