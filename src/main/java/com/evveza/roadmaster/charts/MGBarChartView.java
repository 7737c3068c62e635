package com.evveza.roadmaster.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;

/**
 * multi-layer bar chart view to draw multiple graphs in one view,
 * each bar is colored by its graph's color for the record
 *
 */
public class MGBarChartView extends MGChartView {
	private static final String TAG = "MGBarChartView";

	private Bitmap mBuffer = null;
	private AsyncTask<Void, Void, Bitmap> mBackgroundUpdater = null;
	private int mBarPadding = 2;

	/**
	 * regular always required constructor
	 *
	 * @param context
	 */
	public MGBarChartView(Context context) {
		super(context);
	}

	/**
	 * regular constructor, this is the standard entry point to inflate views from xml
	 *
	 * @param context
	 * @param attrs
	 */
	public MGBarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * regular constructor, this is the standard entry point to inflate views from xml
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MGBarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * sets the padding between two bars, where half of it belongs to one side
	 * and the other half is padded to the next bar
	 * 
	 * <p>defaults to 2</p>
	 * 
	 * @param padding
	 */
	public void setBarPadding(int padding) {
		mBarPadding = padding;
		if (mBackgroundUpdater != null) {
			mBackgroundUpdater.cancel(true);
			mBackgroundUpdater = null;
		}
		if (mBuffer != null) {
			mBuffer.recycle();
			mBuffer = null;
		}
		invalidate();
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
				
				// 2*mBarPadding is the padding between two bars
				// an empty index range counts as one item to avoid division by zero
				final int itemCount = mMaxI - mMinI == 0 ? 1 : mMaxI - mMinI;
				final int barWidth = (mWidth / itemCount) - (mBarPadding*2);

				mPaint.setAntiAlias(true);

				for (MGIGraphDataSource chart : graphs) {
					final int datalen = chart.getNumberOfRecords();
					for (int k=0;k<datalen ;k++) {
						final float x = mapIndex(k);
						final float y = mapYValue(chart.getValueForRecord(k));

						mPaint.setColor(chart.getColorForRecord(k));
						canvas.drawRect(x - (barWidth >> 1), y, x + (barWidth >> 1), mHeight, mPaint);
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
			mBackgroundUpdater = null;
			
			invalidate();
		}
	}
}
