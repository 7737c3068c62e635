/*
 * Draws a two-row date header for a time-series chart: the upper half carries day labels and the
 * lower half carries hour labels, and forecasts also get day/night tinting. Forecasts and
 * observations are set independently, and each list is spread over the full width in equal bars,
 * with the forecast pass drawn first and the observation pass over it. Everything is rendered once
 * into an offscreen bitmap by init, which onDraw calls when the bitmap is missing and otherwise
 * just copies; each setter drops the bitmap so the next draw rebuilds it. Day and hour boundaries
 * are found by comparing each entry's time with the previous entry's.
 */
package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.Helpers;
import com.evveza.roadmaster.model.Observation;

import java.util.Calendar;
import java.util.List;

public class ChartDayBarView extends View
{
    /**
     * Cached rendering of the whole view; null means it has to be rebuilt, which onDraw does on
     * its next call.
     */
    private Bitmap mBuffer = null;
    private Paint mPaint = new Paint();
    private List<Forecast> mForecasts;
    private List<Observation> mObservations;
    /**
     * Filled in init with the bounds of the full alphabet, so its height covers both tall letters
     * and descenders; every label's vertical centring uses it.
     */
    private Rect mBounds = new Rect();

    public ChartDayBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ChartDayBarView(Context context)
    {
        this(context, null);
    }

    public ChartDayBarView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Keeps the caller's list itself and drops the cached bitmap. Nothing here requests a redraw,
     * so the new data appears on the next onDraw after the view is invalidated.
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

    /**
     * Same contract as setForecasts; the two lists are drawn independently, and each is spread
     * over the full width.
     */
    public void setObservations(List<Observation> observations)
    {
        mObservations = observations;

        if (mBuffer != null)
        {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    private void init()
    {
        // createBitmap rejects a zero width or height, so this relies on the view having a nonzero
        // laid-out size before its first draw.
        mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBuffer);
        mPaint.setStrokeWidth(0);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setAntiAlias(true);
        mPaint.getTextBounds("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", 0, 52, mBounds);
        mPaint.setColor(getResources().getColor(R.color.cell_day_background_color));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        //
        // Forecasts
        //
        if ((mForecasts != null) && (mForecasts.size() > 0))
        {
            // Each forecast gets an equal slice of the width, e.g. 480 px and 24 forecasts give 20
            // px bars. The size check above keeps this from dividing by zero.
            float barWidth = 1.0f * getWidth() / mForecasts.size();
            // X position where the current day started; each day label is centred between it and
            // the next day change.
            float previousDayChangeX = 0;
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
                // Only the lower half is tinted by day or night; the upper half keeps the
                // background filled above.
                canvas.drawRect(i * barWidth, getHeight() >> 1, i * barWidth + barWidth, getHeight(), mPaint);

                // Vertical bar background
                mPaint.setStrokeWidth(0);
                mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                canvas.drawLine(i * barWidth, getHeight() >> 1, i * barWidth, getHeight(), mPaint);

                // Grid
                if (i > 0)
                {
                    Forecast fcPrevious = mForecasts.get(i - 1);

                    boolean isSameDay = Helpers.CheckIfIsSameDay(fc.dtg, fcPrevious.dtg);
                    // A label is written either when the day changes at bar i, naming the day that
                    // just ended, or at the final bar, naming the last day. E.g. with 20 px bars
                    // and the first change at i = 10, the first label is centred at x = 100. On
                    // the last bar, the label is centred up to that bar's left edge.
                    if (!isSameDay || i == mForecasts.size() - 1)
                    {
                        if (!isSameDay)
                        {
                            mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                            mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                            // Day separators span the full height, cutting through both the label
                            // row and the hour row.
                            canvas.drawLine(i * barWidth, 0, i * barWidth, getHeight(), mPaint);
                        }
                        else
                            mPaint.setStrokeWidth(0);

                        // Day/time label
                        mPaint.setTextSize(getResources().getDimension(R.dimen.charts_dayheader_textsize_normal));
                        mPaint.setColor(getResources().getColor(R.color.cell_foreground_color));
                        String text = Formatters.FormatLongDayDate(fcPrevious.dtg);
                        float textWidth = mPaint.measureText(text);

                        // The y expression parses as half - ((half - textHeight) >> 1), because
                        // minus binds tighter than shift, which centres the text in the upper
                        // half; e.g. height 80 and text height 20 give 40 - 10 = 30.
                        canvas.drawText(text, previousDayChangeX + ((i * barWidth - previousDayChangeX) / 2) - textWidth / 2, (getHeight() >> 1) - ((getHeight() >> 1) - mBounds.height() >> 1), mPaint);
                        previousDayChangeX = i * barWidth;
                    }
                }

                // Hour
                mPaint.setTextSize(getResources().getDimension(R.dimen.charts_dayheader_textsize_small));
                mPaint.setStrokeWidth(0);
                mPaint.setColor(getResources().getColor(R.color.cell_foreground_color));
                // The two-digit hour of day for every forecast, centred in its own bar; the
                // baseline is centred in the lower half, e.g. 80 - 10 = 70 for height 80 and text
                // height 20.
                String text = (String) DateFormat.format("kk", fc.dtg);
                float textWidth = mPaint.measureText(text);
                canvas.drawText(text, i * barWidth + (barWidth - textWidth) / 2, getHeight() - ((getHeight() >> 1) - mBounds.height() >> 1), mPaint);
            }
        }

        // Observations
        if ((mObservations != null) && (mObservations.size() > 0))
        {
            float barWidth = 1.0f * getWidth() / mObservations.size();
            float previousDayChangeX = 0;
            // Right edge of the previous hour box; each hour label is centred between it and the
            // next hour change.
            float lastHourTextPos = 0;
            for (int i = 0; i < mObservations.size(); ++i)
            {
                Observation obs;
                Observation obsPrev;

                obs = mObservations.get(i);
                // At i = 0 the observation is compared with itself, so the first index counts as
                // the same hour and the same day.
                obsPrev = obs;

                if (i > 0)
                    obsPrev = mObservations.get(i - 1);

                boolean isSameDay = Helpers.CheckIfIsSameDay(obs.dtg, obsPrev.dtg);
                boolean isSameHour = Helpers.CheckIfIsSameHour(obs.dtg, obsPrev.dtg);

                //
                // Hour boxes (lowest)
                //
                if (!isSameHour || i == mObservations.size() - 1)
                {
                    mPaint.setTextSize(getResources().getDimension(R.dimen.charts_dayheader_textsize_small));
                    mPaint.setStrokeWidth(0);
                    mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                    canvas.drawLine(i * barWidth, getHeight() >> 1, i * barWidth, getHeight(), mPaint);
                    mPaint.setColor(getResources().getColor(R.color.cell_foreground_color));
                    mPaint.setStrokeWidth(0);
                    String text = (String) DateFormat.format("kk", obsPrev.dtg);
                    float textWidth = mPaint.measureText(text);

                    canvas.drawText(text, i * barWidth - (i * barWidth - lastHourTextPos) / 2 - textWidth / 2, getHeight() - ((getHeight() >> 1) - mBounds.height() >> 1), mPaint);

                    lastHourTextPos = i * barWidth;
                }

                if (!isSameDay || i == mObservations.size() - 1)
                {
                    // No separator is drawn at the last index; that pass only writes the final
                    // day's label.
                    if (i < mObservations.size() - 1)
                    {
                        // Vertical bar
                        mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                        mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                        canvas.drawLine(i * barWidth, 0, i * barWidth, getHeight(), mPaint);
                    }

                    // Day/time label
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(obs.dtg);

                    mPaint.setTextSize(getResources().getDimension(R.dimen.charts_dayheader_textsize_normal));
                    mPaint.setColor(getResources().getColor(R.color.cell_foreground_color));

                    String text = Formatters.FormatLongDayDate(obsPrev.dtg);
                    float textWidth = mPaint.measureText(text);

                    // previousDayChangeX cancels out, so x is i * barWidth - textWidth - 6 *
                    // barWidth, putting the label's right edge six bars left of the boundary. E.g.
                    // i = 100, 5 px bars and a 60 px label give x = 410.
                    canvas.drawText(text, i * barWidth - previousDayChangeX + previousDayChangeX - textWidth - 6.0f * barWidth, (getHeight() >> 1) - ((getHeight() >> 1) - mBounds.height() >> 1), mPaint);

                    previousDayChangeX = i * barWidth * 1.0f;
                }
            }
        }

        // Seperator
        mPaint.setStrokeWidth(0);
        mPaint.setColor(getResources().getColor(R.color.cell_separator_color));
        // Drawn last so the divider between the label row and the hour row lies over both data
        // passes.
        canvas.drawLine(0, getHeight() >> 1, getWidth(), getHeight() >> 1, mPaint);
        // The onDraw that called init has put nothing on screen; invalidate schedules another
        // draw, which copies the finished bitmap.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The first draw after any data change only builds the bitmap, and the picture appears on
        // the draw that init's invalidate triggers.
        if (mBuffer == null)
            init();
        else
            canvas.drawBitmap(mBuffer, 0, 0, mPaint);
    }

    /**
     * Frees the bitmap and clears the paint, so call this only once the view will not be drawn
     * again, since init and onDraw both use mPaint.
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
