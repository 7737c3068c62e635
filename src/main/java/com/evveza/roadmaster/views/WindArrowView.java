package com.evveza.roadmaster.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evveza.roadmaster.R;

@SuppressLint("DrawAllocation")
public class WindArrowView extends View {

	private Context mContext;
	private Paint mPaint;

	private Bitmap mBuffer = null;

	private double mDirection = 0.0;

	public WindArrowView(Context context) {
		this(context, null);
	}

	public WindArrowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WindArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mPaint = new Paint();
	}

	/**
	 * Set the wind direction in degrees. 0 degrees for North (wind coming from North).
	 * The buffered wind arrow bitmap is discarded and redrawn on the next draw.
	 * 
	 * @param dir
	 *            wind direction in degrees
	 * 
	 */
	public void setDirection(double dir) {
		mDirection = dir;
		if (mBuffer != null) {
			// Recycling frees the old bitmap's pixels at once. The null makes onDraw build a new
			// one.
			mBuffer.recycle();
			mBuffer = null;
		}
		invalidate();
	}

	/**
	 * Converts degrees to a direction index.
	 *
	 * @param dgrs
	 *            degrees, where value 0 = north, 90 = east, ...
	 *            values below -90 are considered to be illegal; value -1 is
	 *            returned in this case.
	 * 
	 * @param parts
	 *            total amount of directions [e.g. 12] by which degrees should be
	 *            split; 360 divided by this value must be an integer
	 * 
	 * @return direction index, where value 0 = north, parts/2 = south, 1 = next
	 *         direction clockwise, etc.
	 */
	private static int DegreesToDirection(float dgrs, int parts) {
		if (dgrs < -90.0f) {
			return -1;
		}

		// With parts 12 each section is 30 degrees. Input 100 gives round(130/30)=4, minus 1 is 3.
		// Input 350 gives round(380/30)=13, minus 1 is 12, and % 12 wraps it to 0.
		final float sectionDegrees = (360.0f / parts);
		return (Math.round((dgrs + sectionDegrees) / sectionDegrees) - 1)
				% parts;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBuffer == null) {
			// The buffer is built once per direction at the current size. createBitmap rejects a
			// zero width or height, so this needs a laid-out view.
			mBuffer = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);

			double dir;
			// rotate by 180 degrees (icons: wind coming from north)
			if (mDirection >= 180.0) {
				dir = mDirection - 180.0;
			} else {
				dir = mDirection + 180.0;
			}
			// For mDirection in [0, 360), dir stays in [0, 360). That gives 0 to 11 here, which
			// map to drawables wind_1 to wind_12.
			int windid = DegreesToDirection( (float) dir, 12 );
			windid = windid + 1;

			Canvas bCanvas = new Canvas(mBuffer);

			int resID = mContext.getResources().getIdentifier("wind_" + windid,
					"drawable", mContext.getPackageName());
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
			// The layout editor gets only the empty buffer.
			if (!isInEditMode()) {
				bCanvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
				// draw circle
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wind_circle);
				bCanvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
			}

		}
		if (mBuffer != null) {
			canvas.drawBitmap(mBuffer, 0f, 0f, mPaint);
		}

	}

}
