package org.osmdroid.views.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Like a bitmap drawable, but just a reference to a bitmap
 * that does not include any other drawing properties like paint.
 * The reference Bitmap is not owned by me and not freed in any way
 * 
 * Can be used to produce individual drawables for a slice of a larger reference bitmap
 * sharing the same underlying storage. 
 * The dest position can be set individually through setBounds.
 */
public class ReferenceDrawable extends Drawable {
	@SuppressWarnings("unused")
	final static String TAG = "ReferenceDrawable";
	/** The reference to the bitmap */
	private Bitmap reference;
		
	private Paint mPaint;
	
	/** The source rect of the bitmap to fill in the dest rect */
	private Rect src;
	
	/** The area this drawable should draw itself */
	private Rect dest;
	
	public ReferenceDrawable(Bitmap bitmap, Rect portion) {
		super();
		this.reference = bitmap;
		this.src = new Rect(portion);
		// Starts empty, so nothing is drawn and intrinsic sizes are 0 until setBounds is called.
		this.dest = new Rect();
		
		mPaint = new Paint();
		mPaint.setDither(false);	
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The src slice is scaled to fill dest, so dest's size sets the drawn size.
		canvas.drawBitmap(reference, src, dest, mPaint);
	}

	@Override
	protected void onBoundsChange(Rect rect) {
		// Called for either setBounds overload. Copies the rect, since the base class reuses it.
		this.dest = new Rect(rect);
	}
		
	/*
	 * We have per pixel transparency
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity() {		
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha){
		mPaint.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}
	
	
	@Override
	public int getIntrinsicWidth() {
		// Reports the target area, not the slice size.
		return dest.width();
	}

	@Override
	public int getIntrinsicHeight() {
		return dest.height();
	}
	
	@Override 
	public int getMinimumWidth() {
		return dest.width();
	}
	@Override
	public int getMinimumHeight() {
		return dest.height();
	}
}
