/*
 * Paints a strip of road-condition cells into an offscreen bitmap, and onDraw then copies that
 * bitmap to the screen. Forecasts are drawn first as equal-width coloured cells, each with its
 * condition symbol centred. Observations are then drawn over the same bitmap, with consecutive
 * readings from one hour merged into a single span. setForecasts and setObservations only store
 * the list and drop the bitmap. The next onDraw rebuilds it through init, which ends with
 * invalidate so that a further pass shows the new bitmap.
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
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.Helpers;
import com.evveza.roadmaster.model.Observation;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("unused")
public class ChartRoadConditionBarView extends View {

    public ChartRoadConditionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public ChartRoadConditionBarView(Context context) {
        this(context, null);
    }

    public ChartRoadConditionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setForecasts(List<Forecast> forecasts) {
        mForecasts = forecasts;
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    public void setObservations(List<Observation> observations) {
        mObservations = observations;
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
    }

    private void init() {
        // Bitmap.createBitmap throws for a zero width or height, so the view needs a non-zero size
        // when it is first drawn.
        mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBuffer);
        mPaint.setStrokeWidth(0f);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setTextSize(getResources().getDimension(R.dimen.cell_value_textSize_small));
        mPaint.setAntiAlias(true);
        // The height of "A" in mBounds puts every text baseline at (height + textHeight) / 2,
        // which centres capitals vertically; e.g. a 40 px bar and 10 px text give baseline 25.
        mPaint.getTextBounds("A", 0, 1, mBounds);
        mPaint.setColor(getResources().getColor(R.color.cell_day_background_color));

          /*draw the whole bar view to one background color*/
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        /*draw forecast road-condition-bar*/
        if (mForecasts != null && mForecasts.size() > 0) {

            Forecast forecast = null;
            // Forecasts share the width evenly, e.g. 300 px over 12 forecasts gives 25 px cells
            // starting at 25 * i.
            float cellWidth = ((float) getWidth()) / ((float) mForecasts.size());

            for (int i = 0; i < mForecasts.size(); i++) {
                forecast = mForecasts.get(i);

                /** get the current date around the data value from the forecast */
                Calendar cal = Calendar.getInstance();
                cal.setTime(forecast.dtg);

        /*draw a rectangle based on the forecast's road condition color*/
                mPaint.setColor(forecast.roadConditionColor);
                canvas.drawRect(cellWidth * i, 0, cellWidth * i + cellWidth, getHeight(), mPaint);

                // The stroke width chosen here applies to the cell's start line below. It is a
                // hairline (0) by default and DAY_SEPARATOR_STROKE_WIDTH when this forecast falls
                // on a different day from the previous one; a same-day last forecast reaches the
                // else branch but keeps the hairline.
                mPaint.setStrokeWidth(0f);
                if (i > 0) {
                    Forecast lastForecast = mForecasts.get(i - 1);
                    boolean isSameDay = Helpers.CheckIfIsSameDay(forecast.dtg, lastForecast.dtg);
                    if (isSameDay && i != mForecasts.size() - 1) {
                        ;// draw nothing
                    } else {
                        boolean isLastForecastEntryOfCurrentDay = !isSameDay;
                        if (isLastForecastEntryOfCurrentDay) {//draw a thick vertical line to separate the days
                            mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                            mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                        }
                    }
                }

                /*draw a vertical bar at the start of each cell*/
                mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                canvas.drawLine(cellWidth * i, 0, cellWidth * i, getHeight(), mPaint);

        /*draw the forecast road condition letter*/
                mPaint.setColor(Helpers.getTextColorFromBackgroundColor(forecast.roadConditionColor));
                String roadConditionSym = Formatters.FormatRoadCondition(mContext, forecast.roadConditionValue);
                // Leftover width around the symbol, halved by >> 1 to centre it; e.g. a 25 px cell
                // and 9 px text give offset 16 and x = 25 * i + 8. Text wider than the cell gives
                // a negative offset and starts left of the cell.
                int posOffset = (int) (cellWidth - mPaint.measureText(roadConditionSym));
                canvas.drawText(roadConditionSym, cellWidth * i + (posOffset >> 1), (getHeight() + mBounds.height()) >> 1, mPaint);
            }

            // Hairline along the top edge of the whole strip, drawn after the cells so they do not
            // cover it.
            mPaint.setStrokeWidth(0f);
            mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
            canvas.drawLine(0, 0, getWidth(), 0, mPaint);
        }


          /*draw hourly observation road-condition-bar*/

        if (mObservations != null && mObservations.size() > 0) {

            float cellWidth = ((float) getWidth()) / ((float) mObservations.size());
            Observation observation = null;
            // X of the last hour boundary drawn; each hour span runs from here to the current
            // hourEndX.
            float posLastHourLongVerticalLine = 0;

            boolean nextLongVerticalLine = false;

            for (int i = 0; i < mObservations.size(); i++) {
                observation = mObservations.get(i);
                Observation lastObservation;

                // The first observation is compared with itself, so it counts as the same day and
                // hour and is skipped unless it is also the last one.
                if (i > 0)
                    lastObservation = mObservations.get(i - 1);
                else
                    lastObservation = observation;

                boolean lastObservationIsSameDay = Helpers.CheckIfIsSameDay(observation.dtg, lastObservation.dtg);
                boolean lastObservationIsSameHour = Helpers.CheckIfIsSameHour(observation.dtg, lastObservation.dtg);

                // Readings in the same hour as the one before are only passed over. A span is
                // painted at the first observation of a new hour, or at the final observation,
                // using that observation's colour and value.
                if (lastObservationIsSameHour && i != mObservations.size() - 1) {
                    ;// draw nothing
                } else {

                    // E.g. 10 px cells with an hour change at i = 4 give hourEndX 40 and timeDiff
                    // 40, so the rectangle runs from 0 to 80; the span painted at the next hour
                    // change starts at 40 and covers the part past hourEndX.
                    float hourEndX = cellWidth * i;
                    float timeDiff = hourEndX - posLastHourLongVerticalLine;

                    mPaint.setColor(observation.roadConditionColor);

                    /*draw a rectangle based on the observations's road condition color */
                    canvas.drawRect(posLastHourLongVerticalLine, 0, cellWidth * i + timeDiff, getHeight(), mPaint);

                    // The letter is centred between the previous hour line and hourEndX.
                    // FormatRoadCondition must return at least one character, since substring(0,
                    // 1) throws on an empty string.
                    mPaint.setColor(Helpers.getTextColorFromBackgroundColor(observation.roadConditionColor));
                    String roadCondition = Formatters.FormatRoadCondition(mContext, observation.roadConditionValue);
                    /*draw the observations's road condition letter*/
                    canvas.drawText(roadCondition.substring(0, 1),
                            cellWidth * i - timeDiff / 2 - mPaint.measureText(roadCondition.substring(0, 1)) / 2,
                            (getHeight() + mBounds.height()) >> 1
                            , mPaint);
                    // The thick day line is deferred: it is drawn at the boundary where the day
                    // changed only after the following span's rectangle is painted, so that
                    // rectangle does not cover it. A day change found on the final span leaves the
                    // flag set and draws no thick line.
                    if (nextLongVerticalLine) {
                        mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                        mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                        canvas.drawLine(posLastHourLongVerticalLine, 0, posLastHourLongVerticalLine, getHeight(), mPaint);
                        nextLongVerticalLine = false;
                    }
                    if (!lastObservationIsSameDay)
                        nextLongVerticalLine = true;

                    /*draw a vertical bar at the end of the hour*/
                    mPaint.setStrokeWidth(0f);
                    mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                    canvas.drawLine(hourEndX, 0, hourEndX, getHeight(), mPaint);
                    posLastHourLongVerticalLine = hourEndX;
                }
            }
        }
        // This pass drew nothing to the screen; invalidate asks for another onDraw, which finds
        // the bitmap and copies it.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBuffer == null)
            init();
        else {
            // The bitmap is copied unscaled, and only the setters drop it, so it keeps the size
            // the view had when init ran.
            canvas.drawBitmap(mBuffer, 0, 0, mPaint);
        }
    }

    /**
     * After this mPaint is null, so the view must not be drawn or rebuilt again; mObservations is
     * left as it was.
     */
    public void destroy() {
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
        mPaint = null;
        mForecasts = null;
    }

    private Bitmap mBuffer = null;
    private Paint mPaint = new Paint();
    /**
     * Size of "A", measured once per init and shared by the forecast and observation text.
     */
    private Rect mBounds = new Rect();
    private List<Forecast> mForecasts;
    private List<Observation> mObservations;
    private Context mContext = null;
}
