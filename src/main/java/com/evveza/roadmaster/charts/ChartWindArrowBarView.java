/*
 * Builds the whole strip once into mBuffer, and after that onDraw only copies that bitmap. The
 * setters store a list and drop the bitmap, and the next onDraw rebuilds it in init. init paints
 * forecasts first and then observations over the same bitmap, then calls invalidate so that a
 * further pass shows the result. Observation readings that share an hour are merged into one span
 * with a single arrow, or a "?" when the direction is NaN, and the observation pass needs at least
 * two readings.
 */
package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Helpers;
import com.evveza.roadmaster.model.Observation;
import com.evveza.roadmaster.views.WindArrowView;

import java.util.Calendar;
import java.util.List;

/**
 * Draws wind-direction arrows, one per forecast cell and then one per hourly observation group.
 * Each arrow is rendered by an offscreen WindArrowView laid out over mRect, and the result is
 * cached in a bitmap.
 */
@SuppressWarnings("unused")
public class ChartWindArrowBarView extends View {

    public ChartWindArrowBarView(Context context) {
        this(context, null);
    }

    public ChartWindArrowBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartWindArrowBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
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
        mPaint.setColor(getResources().getColor(R.color.cell_day_background_color));

        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        if (mForecasts != null && mForecasts.size() > 0) {

            // Anti-aliasing stays on for the lines and for the arrow bitmaps and text drawn later.
            mPaint.setAntiAlias(true);
            float cellWidth = ((float) getWidth()) / ((float) mForecasts.size());

            for (int i = 0; i < mForecasts.size(); i++) {
                Forecast forecast = mForecasts.get(i);
                /** get the current date around the data value from the forecast*/
                Calendar cal = Calendar.getInstance();
                cal.setTime(forecast.dtg);

                if (forecast.isDay) {
                    mPaint.setColor(getResources().getColor(R.color.cell_day_background_color));
                } else {
                    mPaint.setColor(getResources().getColor(R.color.cell_night_background_color));
                }
                canvas.drawRect(cellWidth * i, 0, cellWidth * i + cellWidth, getHeight(), mPaint);

                mPaint.setStrokeWidth(0f);

                // The start line below is thick only when this forecast is on a different day from
                // the previous one; the hairline set just above covers every other case.
                if (i > 0) {
                    Forecast lastForecast = mForecasts.get(i - 1);
                    boolean isSameDay = Helpers.CheckIfIsSameDay(forecast.dtg, lastForecast.dtg);
                    if (isSameDay && (i != mForecasts.size() - 1)) {
                        ;// draw nothing
                    } else {
                        boolean isLastForecastEntryOfCurrentDay = !isSameDay;
                        if (isLastForecastEntryOfCurrentDay) {//draw a thick vertical line to separate the days
                            mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                            mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                        }
                    }
                }

                /* draw a vertical bar at the start of each cell */
                mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                canvas.drawLine(cellWidth * i, 0, cellWidth * i, getHeight(), mPaint);


                /*get the wind arrow bounds */
                float margin;
                float weight;
                // scale the arrow dynamically
                if (cellWidth < getHeight()) {
                    margin = cellWidth / 10;
                    weight = cellWidth - 2 * margin;
                    mRect.left = (int) (cellWidth * i + margin);
                    mRect.top = (int) (getHeight() - weight) >> 1;
                    mRect.right = (int) (cellWidth * i + margin + weight);
                    mRect.bottom = getHeight() - ((int) (getHeight() - weight) >> 1);
                } else {
                    margin = getHeight() / 10f;
                    weight = getHeight() - 2 * margin;
                    mRect.left = (int) (cellWidth * i) + ((int) (cellWidth - weight) >> 1);
                    mRect.top = (int) margin;
                    mRect.right = (int) (cellWidth * i + cellWidth) - ((int) (cellWidth - weight) >> 1);
                    mRect.bottom = (int) (getHeight() - margin);
                }

                // A fresh WindArrowView for each cell, never attached to a window; it exists only
                // to render one arrow.
                WindArrowView windArrow = new WindArrowView(mContext);

                windArrow.measure(mRect.width(), mRect.height());
                // The view is laid out over mRect, so its cache is drawn into mRect unscaled.
                windArrow.layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
                // The direction is set before the drawing cache is requested, so the cached bitmap
                // shows it.
                windArrow.setDirection(forecast.windDirection);
                // Without enabling the cache first, getDrawingCache builds nothing and returns
                // null, and the arrow would be skipped.
                windArrow.setDrawingCacheEnabled(true);
                Bitmap drawingCache = windArrow.getDrawingCache();
                // A null cache leaves the cell without an arrow.
                if (drawingCache != null) {
                    canvas.drawBitmap(drawingCache, null, mRect, mPaint);
                }
            }

            // Hairline along the top edge, drawn after the cells so they do not cover it.
            mPaint.setStrokeWidth(0f);
            mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
            canvas.drawLine(0, 0, getWidth(), 0, mPaint);
        }

        // A single observation draws nothing here; more than one reading is needed to form an hour
        // span.
        if (mObservations != null && mObservations.size() > 1) {
            // These text settings serve only the "?" drawn for a span whose direction is NaN.
            mPaint.setTypeface(Typeface.DEFAULT);
            mPaint.setTextSize(getResources().getDimension(R.dimen.cell_value_textSize_small));
            mPaint.setAntiAlias(true);
            float cellWidth = ((float) getWidth()) / ((float) mObservations.size());
            // X of the last hour boundary drawn; each span runs from here to hourEndX.
            float posLastHourLongVerticalLine = 0;

            for (int i = 0; i < mObservations.size(); i++) {
                Observation observation = mObservations.get(i);
                Observation lastObservation;

                // The first observation is compared with itself, so it counts as the same day and
                // hour and is skipped unless it is also the last one.
                if (i > 0)
                    lastObservation = mObservations.get(i - 1);
                else
                    lastObservation = observation;

                boolean lastObservationIsSameDay = Helpers.CheckIfIsSameDay(observation.dtg, lastObservation.dtg);
                boolean lastObservationIsSameHour = Helpers.CheckIfIsSameHour(observation.dtg, lastObservation.dtg);

                // Readings in the same hour as the one before are passed over. A span is drawn at
                // the first observation of a new hour, or at the final reading.
                if (lastObservationIsSameHour && (i != mObservations.size() - 1)) {
                    ;// draw nothing
                } else {

                    float hourEndX = cellWidth * i;
                    float timeDiffBetweenCells = hourEndX - posLastHourLongVerticalLine;


                    // The boundary at hourEndX is drawn at once: thick when this observation
                    // starts a new day, a hairline otherwise.
                    if (!lastObservationIsSameDay) {
                        mPaint.setStrokeWidth(ChartConstants.DAY_SEPARATOR_STROKE_WIDTH);
                    } else {
                        mPaint.setStrokeWidth(0f);
                    }
                    mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                    canvas.drawLine(cellWidth * i, 0, cellWidth * i, getHeight(), mPaint);


                    // A NaN direction gets a "?" instead of an arrow. Otherwise the arrow shows
                    // the direction of the observation that closes the span, which is the first
                    // one of the new hour or the final reading.
                    if (!Double.isNaN(observation.windDirection)) {

                    /*get the wind arrow bounds */
                        float margin;
                        float weight;

                        // scale the arrow dynamically
                        if (timeDiffBetweenCells < getHeight()) {
                            // The arrow size comes from the whole hour span, the shorter side.
                            // E.g. span 60 and height 80 give margin 6, side 48, top 16 and
                            // bottom 64.
                            margin = timeDiffBetweenCells / 10;
                            weight = timeDiffBetweenCells - 2 * margin;
                            mRect.left = (int) (posLastHourLongVerticalLine + margin);
                            mRect.top = (int) (getHeight() - weight) >> 1;
                            mRect.right = (int) (posLastHourLongVerticalLine + margin + weight);
                            mRect.bottom = getHeight() - ((int) (getHeight() - weight) >> 1);
                        } else {
                            // E.g. a 100 px span in a 40 px bar gives margin 4, side 32, left
                            // posLastHourLongVerticalLine + 34, right posLastHourLongVerticalLine
                            // + 66, top 4 and bottom 36.
                            margin = getHeight() / 10f;
                            weight = getHeight() - 2 * margin;
                            mRect.left = (int) posLastHourLongVerticalLine + ((int) (timeDiffBetweenCells - weight) >> 1);
                            mRect.top = (int) margin;
                            mRect.right = (int) (posLastHourLongVerticalLine + timeDiffBetweenCells) - ((int) (timeDiffBetweenCells - weight) >> 1);
                            mRect.bottom = (int) (getHeight() - margin);
                        }

                        WindArrowView windArrow = new WindArrowView(mContext);

                        windArrow.measure(mRect.width(), mRect.height());
                        windArrow.layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
                        windArrow.setDirection(observation.windDirection);
                        windArrow.setDrawingCacheEnabled(true);
                        Bitmap drawingCache = windArrow.getDrawingCache();

                        if (drawingCache != null) {
                            canvas.drawBitmap(drawingCache, null, mRect, mPaint);
                        }

                    } else {
                        // Centres "?" in the span with x = hourEndX - span / 2 - textWidth / 2,
                        // and sets the baseline from the height of "A".
                        String windDirection = "?";
                        Rect bounds = new Rect();
                        mPaint.setColor(Color.BLACK);
                        mPaint.getTextBounds("A", 0, 1, bounds);
                        canvas.drawText(windDirection, cellWidth * i -
                                        timeDiffBetweenCells / 2 - mPaint.measureText(windDirection) / 2
                                , (getHeight() + bounds.height()) >> 1, mPaint
                        );
                    }

                    // Advanced only for drawn spans, so skipped same-hour readings widen the next
                    // span.
                    posLastHourLongVerticalLine = hourEndX;
                }
                // Runs on every iteration, skipped or not, and redraws the top border as a
                // hairline over whatever the loop painted.
                mPaint.setStrokeWidth(0f);
                mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                canvas.drawLine(0, 0, getWidth(), 0, mPaint);

            }
        }
        // This pass drew nothing to the screen; invalidate asks for another onDraw, which copies
        // the new bitmap.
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

    /**
     * After this mPaint is null, so the view must not be drawn again; mObservations is left as it
     * was.
     */
    public void destroy() {
        if (mBuffer != null) {
            mBuffer.recycle();
            mBuffer = null;
        }
        mPaint = null;
        mForecasts = null;
    }

    private Bitmap mBuffer;
    private Paint mPaint = new Paint();
    private List<Forecast> mForecasts;
    private List<Observation> mObservations;
    private final Context mContext;
    /**
     * One integer rectangle reused for every arrow, both as the WindArrowView bounds and as the
     * copy destination.
     */
    private final Rect mRect = new Rect();
}
