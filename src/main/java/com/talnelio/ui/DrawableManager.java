/*
 * Keeps drawables in memory keyed by URL string: add stores or replaces the entry for that key,
 * and fetchDrawable returns it, or null when absent.
 */
package com.talnelio.ui;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DrawableManager {
    HashMap<String, Drawable> drawableMap;

    public DrawableManager() {
        drawableMap = new HashMap<String, Drawable>();
    }

    public int count() {
		return drawableMap.size();
	}

    public Drawable fetchDrawable(String urlString) {
        return drawableMap.get(urlString);
    }
    
    public void add( Drawable drawable, String urlString ) {
    	drawableMap.put(urlString, drawable);
    }

}
