package org.osmdroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.views.util.constants.MapViewConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default texts, the library's bitmaps (packaged next to this class) and the app's resources.
 */
public class DefaultResourceProxyImpl implements ResourceProxy, MapViewConstants {

	private static final Logger logger = LoggerFactory.getLogger(DefaultResourceProxyImpl.class);

	private Resources mResources;
	private DisplayMetrics mDisplayMetrics;

	public DefaultResourceProxyImpl(final Context pContext) {
		if (pContext != null) {
			mResources = pContext.getResources();
			mDisplayMetrics = mResources.getDisplayMetrics();
		}
	}

	@Override
	public String getString(final string pResId) {
		switch (pResId) {
		case mapnik: return "Mapnik";
		case cyclemap: return "Cycle Map";
		case public_transport: return "Public transport";
		case base: return "OSM base layer";
		case topo: return "Topographic";
		case hills: return "Hills";
		case cloudmade_standard: return "CloudMade (Standard tiles)";
		case cloudmade_small: return "CloudMade (small tiles)";
		case mapquest_osm: return "Mapquest";
		case mapquest_aerial: return "Mapquest Aerial";
		case bing: return "Bing";
		case fiets_nl: return "OpenFietsKaart overlay";
		case base_nl: return "Netherlands base overlay";
		case roads_nl: return "Netherlands roads overlay";
		case unknown: return "Unknown";
		case format_distance_meters: return "%s m";
		case format_distance_kilometers: return "%s km";
		case format_distance_miles: return "%s mi";
		case format_distance_nautical_miles: return "%s nm";
		case format_distance_feet: return "%s ft";
		case online_mode: return "Online mode";
		case offline_mode: return "Offline mode";
		case my_location: return "My location";
		case compass: return "Compass";
		case map_mode: return "Map mode";
		case talnelio: return "Background map";
		case talnelio_sat: return "Weather overlay";
		default: throw new IllegalArgumentException();
		}
	}

	@Override
	public String getString(final string pResId, final Object... formatArgs) {
		return String.format(getString(pResId), formatArgs);
	}

	@Override
	public Bitmap getBitmap(final bitmap pResId) {
		final String resName = pResId.name() + ".png";
		final InputStream is = DefaultResourceProxyImpl.class.getResourceAsStream(resName);
		if (is == null) {
			throw new IllegalArgumentException("Resource not found: " + resName);
		}
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			if (mDisplayMetrics != null) {
				options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
				options.inTargetDensity = mDisplayMetrics.densityDpi;
			}
			return BitmapFactory.decodeStream(is, null, options);
		} catch (final OutOfMemoryError e) {
			logger.error("OutOfMemoryError getting bitmap resource: " + pResId);
			System.gc();
			return null;
		} finally {
			try {
				is.close();
			} catch (final IOException ignore) {
			}
		}
	}

	@Override
	public Drawable getDrawable(final bitmap pResId) {
		return new BitmapDrawable(mResources, getBitmap(pResId));
	}

	@Override
	public float getDisplayMetricsDensity() {
		return mDisplayMetrics != null ? mDisplayMetrics.density : 1.0f;
	}

	@Override
	public Resources getResources() {
		return mResources;
	}
}
