/*
 * Compile-time settings shared across the app: data flags, map engine identifiers, refresh
 * timings, the configuration server address, and keys into the server configuration dictionary. It
 * also holds feed and page path templates, preference keys, and enums for chart data sources,
 * temperature trends, weather map types and temperature units. Path templates carry names between
 * hash marks, such as #TOKEN#, which are replaced by real values before use.
 */
package com.evveza.roadmaster.model;

public final class Constants {
	public static final boolean USE_DUMMY_DATA = false;
	public static final boolean USE_DEMO_DATA = false;
	
	public static final String MAP_ENGINE_APPID = "YOUR_MAP_ENGINE_APPID";
	public static final String MAP_ENGINE_VERSION = "1.0";
	public static final String MAP_SATELLITE_ID = "sat_eu";
	
	/**
	 * Multiplied out, these are 540, 120 and 600. The refresh after a failure is shorter than the
	 * regular one, and the timeout threshold is longer than both.
	 */
	public static final int DATA_AUTO_REFRESH = 9*60;
	public static final int DATA_AUTO_REFRESH_ON_FAILED = 2*60;
	public static final int DATA_TIMEOUT_THRESHOLD = 10*60;
	
	public static final String CONFIG_MANAGER_SERVER = "http://config.mobile.example/DefaultServerConfig.plist";

	public static final String CONFIG_MANAGER_SERVER_DEBUG = "";
	/**
	 * Keys passed to ConfigManager.getValueForKey; each service has one key for its server and one
	 * for its path.
	 */
	public static final String CONFIG_LBSSERVICE_SERVER_KEY = "LBSServiceServer";
	public static final String CONFIG_LBSSERVICE_PATH_KEY = "LBSServicePath";
	public static final String CONFIG_TRANSPORTAPI_SERVER_KEY = "TransportAPIServer";
	public static final String CONFIG_TRANSPORTAPI_PATH_KEY = "TransportAPIPath";
	public static final String CONFIG_WEATHERSERVICE_SERVER_KEY = "WeatherServiceServer";
	public static final String CONFIG_WEATHERSERVICE_PATH_KEY = "WeatherServicePath";
	public static final String CONFIG_MAPENGINE_SERVER_KEY = "MapEngineServer";
	public static final String CONFIG_MAPENGINE_PATH_KEY = "MapEnginePath";
	public static final String CONFIG_WEBVIEW_SERVER_KEY = "WebViewServer";
	public static final String CONFIG_WEBVIEW_PATH_KEY = "WebViewPath";

    /**
     * Integer.MIN_VALUE serves as the marker for an int that has never been set.
     */
    public static final int UNSET_DEFAULT_INT = Integer.MIN_VALUE;

	public static final String DEFAULT_RADAR = "rm_rad-prec_ec";
	
	// paths
	public static final String PATH_LOGIN_FEED = "/authenticate";
	public static final String PATH_DASHBOARD_FEED = "/dashboard?token=#TOKEN#";
	/**
	 * This template needs three replacements: domain id, surface type and token.
	 */
	public static final String PATH_FORECAST_DOMAIN_FEED = "/forecast/domains/#DOMAINID#/#SURFACETYPE#/?token=#TOKEN#";
	public static final String PATH_FORECAST_STATION_FEED = "/forecast/stations/#STATIONID#/?token=#TOKEN#";
	public static final String PATH_OBSERVATION_STATION_FEED = "/observation/stations/#STATIONID#/?token=#TOKEN#";
	public static final String PATH_MAP_FEED = "/map?token=#TOKEN#";

	// pages support
	public static final String PAGE_INFO_URL = "/pages.php?loadSection=roadmaster_news&langCode=#LANGCODE#";
	public static final String PAGE_HELP_URL = "/pages.php?loadSection=roadmaster_help&langCode=#LANGCODE#";
	/**
	 * Dashboard help loads the same section as general help; only the #LANGCODE# replacement
	 * changes which page is returned.
	 */
	public static final String PAGE_DASHBOARD_HELP_URL = "/pages.php?loadSection=roadmaster_help&langCode=#LANGCODE#";
	public static final String PAGE_T_AND_C_HELP_URL = "/pages.php?loadSection=roadmaster_termsandcondition&langCode=#LANGCODE#";
	public static final String PAGE_PRIVACY_HELP_URL = "/pages.php?loadSection=roadmaster_privacyprinciple&langCode=#LANGCODE#";
	public static final String PAGE_COPYRIGHT_URL = "/pages.php?loadSection=roadmaster_copyright&langCode=#LANGCODE#";
	public static final String PAGE_MGCONTACT_URL = "/pages.php?loadSection=roadmaster_MGcontact&langCode=#LANGCODE#";
	
	// preferences keys
	public static final String PREFS_KEY_USERNAME = "username";
	public static final String PREFS_KEY_PASSWORD = "password";

    // enums
    public static enum ChartDataSourceTypes {
    	SURFACE_TEMPERATURE,
    	AIR_TEMPERATURE,
    	DEWPOINT,
    	WIND,
    	GUSTS,
    	CLOUDCOVER,
    	RELATIVE_HUMIDITY,
    	PRECIPITATION_PROBABILITY,
    	PRECIPITATION_AMOUNT,
    	RAIN_AMOUNT_ACCUMULATED,
    	SNOW_AMOUNT_ACCUMULATED,
    	PRECIPITATION_AMOUNT_ACCUMULATED,
    	/**
    	 * MGLineChartView's debug logging compares a graph's name with this constant's exact text.
    	 */
    	PRECIPITATION_AVAILABILITY,
    	CONDUCTIVITY1,
    	CONDUCTIVITY2,
    	CONDUCTIVITY3,
    	CONDUCTIVITY4,
    	CONDUCTIVITY5,
    	CONDUCTIVITY6,
    	DEEP_TEMPERATURE,
    	FREEZING_TEMPERATURE,
    	TW1,
    	TW2,
    	TW3,
    	TW4,
    	TW5,
    	TW6
    }
	
	public static enum TemperatureTrends {
		UP,
		DOWN,
		EQUAL
	}
	
	public static enum WeatherMapTypes {
		/**
		 * Each map type carries an explicit int, returned by getValue: 0 for radar and 1 for
		 * satellite, set in the constructor call rather than taken from declaration order.
		 */
		RADARPRECTYPE(0),
		SATELLITE(1);
        
        private int _value;
        
        WeatherMapTypes(int Value) {
            this._value = Value;
        }
        
        public int getValue() {
        	return _value;
        }
	}

    public static enum TemperatureUnits {
    	TEMPUNIT_CELSIUS,
    	TEMPUNIT_FAHRENHEIT
    }
}
