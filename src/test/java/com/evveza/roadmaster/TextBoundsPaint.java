package com.evveza.roadmaster;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test shadow: Robolectric's legacy graphics leave Paint.getTextBounds empty (its native code is
 * not run), so a text-sized bitmap would have no size. This one gives the text's measured width
 * and the paint's text size as height.
 */
@Implements(Paint.class)
public class TextBoundsPaint extends ShadowPaint {

	@RealObject
	private Paint realPaint;

	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds) {
		bounds.set(0, -Math.round(realPaint.getTextSize()), Math.round(realPaint.measureText(text, start, end)), 0);
	}
}
