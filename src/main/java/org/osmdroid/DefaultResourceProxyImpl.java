/*
 * Answers the map's density and resource questions from resources read once at construction.
 */
package org.osmdroid;

import android.content.Context;
import android.content.res.Resources;

/** The context's resources and screen density; without a context, density 1. */
public class DefaultResourceProxyImpl implements ResourceProxy {

	private final Resources mResources;

	public DefaultResourceProxyImpl(final Context pContext) {
		// A null context leaves the resources null, so getResources also returns null.
		mResources = pContext == null ? null : pContext.getResources();
	}

	@Override
	public float getDisplayMetricsDensity() {
		// Density 1 leaves any size scaled by it unchanged.
		return mResources == null ? 1.0f : mResources.getDisplayMetrics().density;
	}

	@Override
	public Resources getResources() {
		return mResources;
	}
}
