/*
 * Packs a map view request (the centre longitude and latitude, width and height of a target
 * rectangle, plus a set of layer bit flags) into an Android Intent, and rebuilds it from one.
 * createIntent sends to an explicitly named component, while createLaunchIntent reuses a package's
 * launcher intent. Both set the same action and type and write the same six extras under the same
 * keys. tryCreateFromIntent accepts an intent only when both its action and its type match, and it
 * fills any missing extra with a default.
 */
package org.osmdroid.util;

import android.content.Context;
import android.content.Intent;

public class MapViewIntent
{
	/**
	 * Each layer is a single bit, so layers combine with OR into layerFlags; for example
	 * Layer_Wind | Layer_Clouds gives 0x0C.
	 */
	public static final int Layer_None = 0x00000000;
	public static final int Layer_Temperature = 0x00000001;
	public static final int Layer_Precipitation = 0x00000002;
	public static final int Layer_Wind = 0x00000004;
	public static final int Layer_Clouds = 0x00000008;
	public static final int Layer_Pressure = 0x00000010;
	public static final int Layer_TropicalStorms = 0x00000020;
	
	/**
	 * tryCreateFromIntent requires this exact type string and the action below, so changing either
	 * one stops intents built earlier from being recognised.
	 */
	private static final String MapViewIntentType = "org.osmdroid.util.MapViewIntent";
	private static final String MapViewIntentShowMapViewAction = "org.osmdroid.util.MapViewIntent.ShowMapView";
	
	/**
	 * The writers and tryCreateFromIntent must use identical key strings, or the reader silently
	 * falls back to its defaults.
	 */
	private static final String MapViewIntentUseTargetViewRect = "org.osmdroid.util.MapViewIntent.useTargetViewRect";
	private static final String MapViewIntentLongitude = "org.osmdroid.util.MapViewIntent.longitude";
	private static final String MapViewIntentLatitude = "org.osmdroid.util.MapViewIntent.latitude";
	private static final String MapViewIntentWidth = "org.osmdroid.util.MapViewIntent.width";
	private static final String MapViewIntentHeight = "org.osmdroid.util.MapViewIntent.height";
	private static final String MapViewIntentLayerFlags = "org.osmdroid.util.MapViewIntent.layerFlags";
	
	/**
	 * When this is false, the four coordinates carry no request; the layer-only constructor sets
	 * them all to zero.
	 */
	public final boolean useTargetViewRect;
	public final float longitude, latitude, width, height;
	
	private final int layerFlags;
	
	public MapViewIntent(float longitude, float latitude, float width, float height, int layerFlags)
	{
		this.useTargetViewRect = true;
		
		this.longitude = longitude;
		this.latitude = latitude;
		this.width = width;
		this.height = height;
		this.layerFlags = layerFlags;
	}
	
	public MapViewIntent(int layerFlags)
	{
		this.useTargetViewRect = false;
		
		this.longitude = 0;
		this.latitude = 0;
		this.width = 0;
		this.height = 0;
		this.layerFlags = layerFlags;
	}
	
	/**
	 * Returns true only when every bit of layer is set, so a combined mask needs all of its bits;
	 * for flags 0x05, layer 0x05 gives true, layer 0x06 gives 0x04 != 0x06 and so false, and
	 * Layer_None always gives true.
	 */
	public boolean isLayerSet(int layer)
	{
		return (layerFlags & layer) == layer;
	}
	
	public Intent createIntent(String packageName, String className)
	{
		Intent intent = new Intent(MapViewIntentShowMapViewAction);
		intent.setClassName(packageName, className);
		// NEW_TASK lets a context that is not an activity start the target, and CLEAR_TOP removes
		// any activities above an existing instance of the target in its task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(MapViewIntentType);
		
		// The coordinate extras are written even for a layer-only request; the reader skips them
		// when this flag is false.
		intent.putExtra(MapViewIntentUseTargetViewRect, this.useTargetViewRect);
		intent.putExtra(MapViewIntentLongitude, this.longitude);
		intent.putExtra(MapViewIntentLatitude, this.latitude);
		intent.putExtra(MapViewIntentWidth, this.width);
		intent.putExtra(MapViewIntentHeight, this.height);
		intent.putExtra(MapViewIntentLayerFlags, this.layerFlags);
		return intent;
	}
	
	/**
	 * Starts from the package's launcher intent, keeping its component, and overwrites its action
	 * and type. Returns null when the package has no launcher activity or is not installed.
	 */
	public Intent createLaunchIntent(Context context, String packageName)
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null)
			return null;
		intent.setAction(MapViewIntentShowMapViewAction);
		intent.setType(MapViewIntentType);
		
		intent.putExtra(MapViewIntentUseTargetViewRect, this.useTargetViewRect);
		intent.putExtra(MapViewIntentLongitude, this.longitude);
		intent.putExtra(MapViewIntentLatitude, this.latitude);
		intent.putExtra(MapViewIntentWidth, this.width);
		intent.putExtra(MapViewIntentHeight, this.height);
		intent.putExtra(MapViewIntentLayerFlags, this.layerFlags);
		return intent;
	}
	
	public static MapViewIntent tryCreateFromIntent(Intent intent)
	{
		MapViewIntent mapViewIntent = null;

		// The constants are the receivers of equals, so an intent with a null action or type is
		// rejected instead of throwing.
		if (MapViewIntentShowMapViewAction.equals(intent.getAction()) && MapViewIntentType.equals(intent.getType()))
		{
			boolean useTargetViewRect = true;
			// These defaults apply extra by extra, so a matching intent with no extras yields a
			// rectangle request centred on 0,0 with width 180 and height 90.
			float longitude = 0, latitude = 0, width = 180, height = 90;
			int layerFlags = Layer_None;

			// A missing flag counts as true, so the coordinates are read.
			useTargetViewRect = intent.getBooleanExtra(MapViewIntentUseTargetViewRect, useTargetViewRect);
			layerFlags = intent.getIntExtra(MapViewIntentLayerFlags, layerFlags);
			
			if (useTargetViewRect)
			{
				longitude = intent.getFloatExtra(MapViewIntentLongitude, longitude);
				latitude = intent.getFloatExtra(MapViewIntentLatitude, latitude);
				width = intent.getFloatExtra(MapViewIntentWidth, width);
				height = intent.getFloatExtra(MapViewIntentHeight, height);
				
				mapViewIntent = new MapViewIntent(longitude, latitude, width, height, layerFlags);
			}
			else
			{
				// Any coordinate extras are ignored, and the object keeps zeros.
				mapViewIntent = new MapViewIntent(layerFlags);
			}
		}

		// Null whenever the action or the type does not match.
		return mapViewIntent;
	}
}
