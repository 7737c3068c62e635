/*
 * Draws a chart legend strip: a filled background with, for each entry, a bold title followed by
 * an optional colour swatch circle. Entries are Bundles built with the nested HeaderTitleBundle,
 * laid out left to right, or right to left from the right edge when reversed. Like the other chart
 * views, the strip is rendered once into a cached bitmap on the first draw and copied on later
 * draws.
 */
package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.evveza.roadmaster.R;

import java.util.ArrayList;
import java.util.List;

public class ChartHeaderView extends View
{
    private static final String TAG = "ChartHeaderView";
    private List<Bundle> mTitleNameBundles;

    private Bitmap mBuffer = null;
    private Paint mPaint;
    /**
     * When true, entries run leftward from the right edge, and each swatch sits to the left of its
     * title.
     */
    private boolean mReverse;
    private final Rect mBounds = new Rect();

    public ChartHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mTitleNameBundles = new ArrayList<Bundle>();
        mPaint = new Paint();
    }

    public ChartHeaderView(Context context)
    {
        this(context, null);
    }

    public ChartHeaderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Keeps the caller's list itself, so the clear in destroy also empties that list.
     */
    public void setTitleNameBundles(List<Bundle> titleNameList)
    {
        mTitleNameBundles = titleNameList;
        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }

    }

    public void setReverse(boolean yesno)
    {
        // Unlike the other setter, this leaves the cached bitmap in place, so a change shows only
        // after the bitmap is next rebuilt.
        mReverse = yesno;
    }

    private void init()
    {
        mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBuffer);

        mPaint.setAntiAlias(true);
        mPaint.setTextSize(getResources().getDimension(R.dimen.charts_blackheader_textsize));
        mPaint.setColor(getResources().getColor(R.color.blackheader_background_color));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        float x;
        if (mReverse)
            x = this.getWidth() - ChartConstants.CHARTS_HEADER_LEFT_PADDING;
        else
            x = ChartConstants.CHARTS_HEADER_LEFT_PADDING;
        for (Bundle bundle : mTitleNameBundles)
        {
            mPaint.setStrokeWidth(0);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);

            String title = bundle.getString(HeaderTitleBundle.TITLE);

            // A bundle without a title draws an empty string but still takes up its gap and swatch
            // space.
            if (title == null)
                title = "";

            int textColor = R.color.blackheader_foreground_color;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(getResources().getColor(textColor));
            float textWidth = mPaint.measureText(title);
            mPaint.getTextBounds("A", 0, 1, mBounds);

            // In reverse, x is the title's right edge, so the title is moved left by its width
            // before drawing.
            if (mReverse)
                x -= textWidth;
            // Parsed as (height + letterHeight) >> 1, since plus binds tighter than shift, which
            // centres a capital on the strip; e.g. 40 and 12 give 26.
            canvas.drawText(title, x, this.getHeight() + mBounds.height() >> 1, mPaint);

            if (mReverse)
                x -= 10;
            else
                x += 10 + textWidth;

            // A quarter of the height, e.g. 10 px on a 40 px strip. Going forward, a 50 px title
            // at x = P puts the circle centre at P + 70 and the next entry at P + 120.
            float radius = (getHeight() >> 1) * 0.5f;
            if (mReverse)
                x -= radius;
            else
                x += radius;

            // Without a colour the circle is skipped, but x still advances past its space.
            if (bundle.containsKey(HeaderTitleBundle.COLOR))
            {
                int color = bundle.getInt(HeaderTitleBundle.COLOR);

                mPaint.setColor(color);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, getHeight() >> 1, radius, mPaint);

                mPaint.setColor(getResources().getColor(textColor));

                // Outline in the text colour, drawn after the fill so it sits on top.
                mPaint.setStrokeWidth(2);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, getHeight() >> 1, radius, mPaint);
            }

            if (mReverse)
                x -= radius + 40.0f;
            else
                x += radius + 40.0f;
        }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mBuffer == null)
            init();
        else
            canvas.drawBitmap(mBuffer, 0, 0, mPaint);
    }

    public void destroy()
    {
        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
        mPaint = null;
        // Empties the list the caller passed in, since the view holds that list itself.
        mTitleNameBundles.clear();
        mTitleNameBundles = null;
    }

    /**
     * Builder for the Bundles that init reads; create returns the same Bundle it fills, so setter
     * calls after create still change the returned bundle.
     */
    public static class HeaderTitleBundle
    {
        private static final String TITLE = "title";
        private static final String COLOR = "color";
        private Bundle bundle;

        public HeaderTitleBundle()
        {
            bundle = new Bundle();
        }

        /**
         * @param message The title name of a chart.
         */
        public HeaderTitleBundle setTitle(String message)
        {
            bundle.putString(TITLE, message);
            return this;
        }

        /**
         * @param color The corresponding color in a chart.
         */
        public HeaderTitleBundle setColor(int color)
        {
            bundle.putInt(COLOR, color);
            return this;
        }

        public Bundle create()
        {
            return bundle;
        }
    }

}
