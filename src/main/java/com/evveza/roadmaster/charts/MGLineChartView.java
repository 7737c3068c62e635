package com.evveza.roadmaster.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

public class MGLineChartView extends MGChartView {

	private Bitmap mBuffer = null;
	private AsyncTask<Void, Void, Bitmap> mBackgroundUpdater = null;
	private static final String TAG = "MGLineChartView";
	private static boolean DEBUG = false;

	/**
	 * regular always required constructor
	 *
	 * @param context
	 */
	public MGLineChartView(Context context) {
		super(context);
	}

	/**
	 * regular constructor, this is the standard entry point to inflate views from xml
	 *
	 * @param context
	 * @param attrs
	 */
	public MGLineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * regular constructor, this is the standard entry point to inflate views from xml
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MGLineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("DrawAllocation")
    @Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mBuffer == null) {
			if (mBackgroundUpdater == null) {
				mBackgroundUpdater = new BackgroundDataTask().execute();
			}
		} else {
			canvas.drawBitmap(mBuffer, 0, 0, mPaint);
		}
	}
	
	/**
	 * enable extra verbose logging
	 */
	public void enableDebug() {
		DEBUG = true;
	}

	/**
	 * stops drawing, releases the buffer and removes all cached graphs
	 */
	@Override
	public void destroy() {
		if (mBackgroundUpdater != null) {
			mBackgroundUpdater.cancel(true);
			mBackgroundUpdater = null;
		}
		if (mBuffer != null) {
			mBuffer.recycle();
			mBuffer = null;
		}
		super.destroy();
	}

	/**
	 * asynchronous task to draw into background
	 * 
	 *
	 */
	private class BackgroundDataTask extends AsyncTask<Void, Void, Bitmap> {
		private final int mWidth = getWidth();
		private final int mHeight = getHeight();

		@Override
		protected Bitmap doInBackground(Void... params) {
			// destroy old buffer
			if (mBuffer != null) {
				mBuffer.recycle();
				mBuffer = null;
			}

			// drawn into a bitmap of its own, which becomes the buffer only if the task is not
			// cancelled
			Bitmap buffer = null;
			try {
				buffer = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				// ignore
			}

			if (buffer != null) {
				final Canvas canvas = new Canvas(buffer);

				mPaint.setAntiAlias(true);
				mPaint.setStrokeWidth(2f);

				for (MGIGraphDataSource chart : graphs) {
					final int datalen = chart.getNumberOfRecords();
					float oldX = 0, oldY = 0;
					for (int k = 0; k < datalen; k++) {

						final float x = mapIndex(k);
						final float y = mapYValue(chart.getValueForRecord(k));

						if (DEBUG) {
							if (chart.getName().equals("PRECIPITATION_AVAILABILITY")) {
								Log.v(TAG, k + "# "+chart.getValueForRecord(k)+" -> "+y);
							}
						}
	                    
						if (k != 0) {
							mPaint.setStrokeWidth(ChartConstants.LINECHART_STROKE_WIDTH);
							mPaint.setColor(chart.getColorForRecord(k));
							canvas.drawLine(oldX, oldY, x, y, mPaint);
						}
						oldX = x;
						oldY = y;
					}
				}
			}
			return buffer;
		}

		@Override
		protected void onCancelled(Bitmap buffer) {
			if (buffer != null) {
				buffer.recycle();
			}
			if (mBackgroundUpdater == this) {
				mBackgroundUpdater = null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap buffer) {
			mBuffer = buffer;
			invalidate();

			mBackgroundUpdater = null;
		}
	}
}
