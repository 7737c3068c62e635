/*
 * Draws the background grid behind a time-series chart: day/night tinting for forecasts, vertical
 * lines at bar, hour and day boundaries, and horizontal value lines across the range set by
 * setMinimum and setMaximum. Like the day bar view, it renders once into a cached bitmap from
 * onDraw, and every setter drops that bitmap to force a rebuild. The protected mapYValue turns a
 * value into a y pixel on the same scale that the horizontal lines use, and subclasses can call
 * it.
 */
package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Helpers;
import com.evveza.roadmaster.model.Observation;

import java.util.Calendar;
import java.util.List;

public class ChartGridView extends View
{
    protected boolean mDrawHorizontalLines;
    protected Paint mPaint;
    protected List<Forecast> mForecasts = null;
    protected List<Observation> mObservations = null;

    // An empty range until the bounds are set: a grid drawn before its data has no value lines.
    private double mMinimum = 0;
    private double mMaximum = 0;
    private int mNumberOfHorizontalLines = ChartConstants.NUMBER_OF_HORIZONTAL_LINES;
    private boolean mShowZeroLine = false;
    private Bitmap mBuffer = null;

    public ChartGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mDrawHorizontalLines = true;
        mPaint = new Paint();
    }

    public ChartGridView(Context context)
    {
        this(context, null);
    }

    public ChartGridView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Keeps the caller's list and drops the cached bitmap so the next onDraw rebuilds it; every
     * setter below follows the same rule.
     */
    public void setForecasts(List<Forecast> forecasts)
    {
        mForecasts = forecasts;

        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }

    }

    public void setObservations(List<Observation> observations)
    {
        mObservations = observations;

        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    // <editor-fold desc="Accessors">
    public void setShowZeroLine(boolean showZeroLine)
    {
        mShowZeroLine = showZeroLine;
        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    public void setNumberOfHorizontalLines(int numberOfHorizontalLines)
    {
        // The value range is divided by this count to get the gap between horizontal lines, which
        // init then rounds.
        mNumberOfHorizontalLines = numberOfHorizontalLines;
        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    public void setMaximum(double maximum)
    {
        mMaximum = maximum;
        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    public void setMinimum(double minimum)
    {
        mMinimum = minimum;
        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    // </editor-fold>

    protected float mapYValue(double yval)
    {
        // Linear map with mMinimum at the bottom edge and mMaximum at the top; e.g. height 200 and
        // range -10 to 30 put 0 at y = 150. Values outside the range land above or below the view.
        return (float) (getHeight() - (yval - mMinimum) * getHeight() / (mMaximum - mMinimum));
    }

    private void init()
    {
        mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBuffer);
        mPaint.setStrokeWidth(0);

        //
        // Forecasts
        //
        if ((mForecasts != null) && (mForecasts.size() > 0))
        {
            // Same equal slices as the day bar view, so both views line up when they get the same
            // list and width.
            float barWidth = 1.0f * getWidth() / mForecasts.size();

            for (int i = 0; i < mForecasts.size(); ++i)
            {
                Forecast fc = mForecasts.get(i);

                Calendar cal = Calendar.getInstance();
                cal.setTime(fc.dtg);

                // Day / Night
                if (fc.isDay)
                    mPaint.setColor(getResources().getColor(R.color.cell_day_background_color));
                else
                    mPaint.setColor(getResources().getColor(R.color.cell_night_background_color));
                // Here the day/night tint fills the full height of each bar.
                canvas.drawRect(i * barWidth, 0, i * barWidth + barWidth, getHeight(), mPaint);

                // Vertical bar
                boolean isSameDay = true;
                // Every bar gets a line at its left edge; the stroke is thick only where the day
                // differs from the previous forecast's day.
                mPaint.setStrokeWidth(0);

                if (i > 0)
                {
                    Forecast fcPrevious = mForecasts.get(i - 1);
                    isSameDay = Helpers.CheckIfIsSameDay(fc.dtg, fcPrevious.dtg);
                    if (!isSameDay || i == mForecasts.size() - 1)
                    {
                        if (!isSameDay)
                        {
                            mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                            mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                        }
                    }
                }
                mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                canvas.drawLine(i * barWidth, 0, i * barWidth, getHeight(), mPaint);
            }
        }

        // Observations
        if ((mObservations != null) && (mObservations.size() > 0))
        {
            float barWidth = 1.0f * getWidth() / mObservations.size();
            // One colour serves every observation line, so it is set once before the loop.
            mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));

            for (int i = 0; i < mObservations.size(); ++i)
            {
                Observation obs;
                Observation obsPrev;

                obs = mObservations.get(i);
                obsPrev = obs;

                if (i > 0)
                    obsPrev = mObservations.get(i - 1);

                boolean isSameDay = Helpers.CheckIfIsSameDay(obs.dtg, obsPrev.dtg);
                boolean isSameHour = Helpers.CheckIfIsSameHour(obs.dtg, obsPrev.dtg);

                //
                // Hour boxes (lowest)
                //
                if (!isSameHour)
                {
                    mPaint.setStrokeWidth(0);
                    canvas.drawLine(i * barWidth, 0, i * barWidth, getHeight(), mPaint);
                }

                if (!isSameDay)
                {
                    mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                    canvas.drawLine(i * barWidth, 0, i * barWidth, getHeight(), mPaint);
                }
            }
        }

        // Horizontal lines
        mPaint.setColor(getResources().getColor(R.color.cell_separator_color));

        // Round the step between horizontal lines to a nice number
        double numberOfSteps = (mMaximum - mMinimum) / mNumberOfHorizontalLines;
        // Small gaps are rounded to one decimal with 0.1 as the floor, and larger gaps to a whole
        // number. E.g. over 10 lines, a range of 3 gives 0.3, a range of 0.04 gives 0 and so 0.1,
        // and a range of 27 gives 2.7 and so 3.
        if (numberOfSteps < 0.5)
        {
            numberOfSteps = Math.round(numberOfSteps * 10.0) / 10.0f;
            if (numberOfSteps == 0)
                numberOfSteps = 0.1;
        }
        else
            numberOfSteps = Math.round(numberOfSteps);

        int stepCount = 1;
        // Each line's value is recomputed from stepCount times the step rather than by repeated
        // subtraction, so rounding error doesn't build up from line to line.
        double currentValue = mMaximum - stepCount * numberOfSteps;
        float currentPos = mapYValue(currentValue);

        mPaint.setStrokeWidth(0);
        // The lines at mMaximum and mMinimum themselves are never drawn. E.g. max 30, min -10,
        // step 4 gives 9 lines from 26 down to -6. The loop ends only if the step is positive, so
        // mMaximum must not be below mMinimum.
        while (currentValue > mMinimum)
        {
            canvas.drawLine(0, currentPos, getWidth(), currentPos, mPaint);

            ++stepCount;
            currentValue = mMaximum - stepCount * numberOfSteps;
            currentPos = mapYValue(currentValue);
        }
        // The zero line uses the same colour at a heavier stroke, and it is drawn whether or not 0
        // lies inside the range.
        if (mShowZeroLine)
        {
            mPaint.setStrokeWidth(ChartConstants.ZERO_LINE_STROKE_WIDTH);
            canvas.drawLine(0, mapYValue(0), getWidth(), mapYValue(0), mPaint);
        }

        // The onDraw that called init drew nothing; this schedules the draw that copies the
        // bitmap.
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

    /**
     * Clears the paint, so call this only once the view will not be drawn again.
     */
    public void destroy()
    {
        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
        mPaint = null;
        mForecasts = null;
    }
}
