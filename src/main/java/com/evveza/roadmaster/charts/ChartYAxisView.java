/*
 * Draws right-aligned numeric labels for the range mMinimum to mMaximum into an offscreen bitmap,
 * stepping down from the maximum by a rounded step derived from the number of horizontal lines.
 * Every setter drops the bitmap and calls invalidate, and the next onDraw rebuilds it in init.
 * mapYValue places a value on its pixel row, with the maximum at the top edge and the minimum at
 * the bottom.
 */
package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.Formatters;

@SuppressWarnings("unused")
public class ChartYAxisView extends View {

    /**
     * true formats labels with no decimals, false with one.
     */
    public void setHideDecimals(boolean hideDecimals) {
        mHideDecimals = hideDecimals;
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
        invalidate();
    }

    public void setMaximum(double max) {
        mMaximum = max;
        clear();
    }

    /**
     * Returns this so calls can be chained. Each bound change drops the cached labels and asks
     * for a redraw.
     */
    public ChartYAxisView setMinimum(double min) {
        mMinimum = min;
        clear();

        return this;
    }

    public ChartYAxisView(Context context) {
        this(context, null);
    }

    public ChartYAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartYAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void clear() {
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
        invalidate();
    }

    /**
     * The count divides the range in init; 0 gives an infinite or NaN step there, which draws no
     * labels.
     */
    public void setNumberOfHorizontalLines(int numberOfHorizontalLines) {
        mNumberOfHorizontalLines = numberOfHorizontalLines;
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
        invalidate();
    }

    /**
     * Linear map from value to pixel row, e.g. range 0..10 on a 200 px view puts 8 at 200 - 160 =
     * 40.
     */
    protected float mapYValue(double yval) {
        return (float) (getHeight() - ((yval - mMinimum) * getHeight() / (mMaximum - mMinimum)));
    }

    private void init() {
        mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBuffer);
        mPaint.setStrokeWidth(0f);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextSize(getResources().getDimension(R.dimen.charts_axis_textsize));
        mPaint.getTextBounds("A", 0, 1, mBounds);
        mPaint.setColor(getResources().getColor(R.color.cell_foreground_color));
        // Requires mMaximum >= mMinimum, which makes the rounded step positive so the loop below
        // ends.
        double numStep = (mMaximum - mMinimum) / mNumberOfHorizontalLines;
        int adder = 1;
        // Steps below 0.5 are rounded to one decimal and only every second line is labelled;
        // larger steps round to a whole number. E.g. 0..20 with 5 lines gives step 4 and labels
        // 16, 12, 8 and 4. A range of 0..2 gives step 0.4 and labels 1.6 and 0.8. A range of
        // 0..0.2 rounds 0.04 to 0, so the 0.1 fallback yields the single label 0.1. Neither the
        // maximum nor the minimum is labelled.
        if (numStep < 0.5) {
            numStep = Math.round(10.0 * numStep) /* round to one decimal */ / 10.0f;
            if (numStep == 0) numStep = 0.1; //fallback
            adder = 2;
        } else {
            numStep = Math.round(numStep);
        }
        int i = 1;
        double value = mMaximum - i * numStep;
        float y = mapYValue(value);

        //draw labels from the top down while above the minimum
        while (value > mMinimum) {
            String text = Formatters.FormatDecimal(value, mHideDecimals ? 0 : 1);
            // The baseline sits half a text height below y, which centres the label on its line; a
            // label whose baseline would reach the bottom edge is skipped.
            if (((mBounds.height() >> 1) + y) < getHeight())
                canvas.drawText(text, (getWidth() - mPaint.measureText(text)) - mRightPadding, (mBounds.height() >> 1) + y, mPaint);
            i += adder;
            value = mMaximum - i * numStep;
            y = mapYValue(value);
        }
        // This pass drew nothing; invalidate asks for another onDraw, which copies the new bitmap.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBuffer == null)
            init();
        else
            canvas.drawBitmap(mBuffer, 0, 0, mPaint);
    }

    public void destroy() {
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
        mPaint = null;
    }


    /**
     * An empty range until the bounds are set: a view drawn before its data shows no labels.
     */
    private double mMinimum = 0;
    private double mMaximum = 0;
    /**
     * Default line count until setNumberOfHorizontalLines changes it.
     */
    private int mNumberOfHorizontalLines = ChartConstants.NUMBER_OF_HORIZONTAL_LINES;
    private boolean mHideDecimals = false;
    private final float mRightPadding = 5;
    /*buffer bitmap*/
    private Bitmap mBuffer = null;
    private Paint mPaint = new Paint();
    private final Rect mBounds = new Rect();
}
