/*
 * Paints a strip of weather-symbol images into an offscreen bitmap, one equal-width cell per
 * forecast on a day or night background, and onDraw copies that bitmap to the screen. setForecasts
 * stores the list and drops the bitmap. The next onDraw rebuilds it in init, which ends with
 * invalidate so that a later pass shows it. Each symbol drawable is looked up by a name built from
 * the forecast's symbol value; a cell with no matching drawable keeps only its background and
 * start line.
 */
package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evveza.roadmaster.R;
import com.evveza.roadmaster.model.Forecast;
import com.evveza.roadmaster.model.Helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("unused")
public class ChartSymbolBarView extends View {

    public ChartSymbolBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mPaint = new Paint();
        mRect = new RectF();
        // Starts with an empty list, so a view drawn before setForecasts shows only the day
        // background.
        mForecasts = new ArrayList<>();
    }

    public ChartSymbolBarView(Context context) {
        this(context, null);
    }

    public ChartSymbolBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setForecasts(List<Forecast> forecasts) {
        mForecasts = forecasts;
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
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setAntiAlias(true);
        Rect bounds = new Rect();
        mPaint.getTextBounds("A", 0, 1, bounds);

        mPaint.setColor(getResources().getColor(R.color.cell_day_background_color));

        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        if (mForecasts != null && mForecasts.size() > 0) {

            // With no margin the symbol fills the shorter side of its cell.
            int margin = 0;
            float cellWidth = ((float) getWidth()) / ((float) mForecasts.size());

            for (int i = 0; i < mForecasts.size(); i++) {
                Forecast forecast = mForecasts.get(i);
                /*get the current date around the data value from the forecast*/
                Calendar cal = Calendar.getInstance();
                cal.setTime(forecast.dtg);

                /*draw the day or night background of the cell*/
                if (forecast.isDay) {
                    mPaint.setColor(getResources().getColor(R.color.cell_day_background_color));
                } else {
                    mPaint.setColor(getResources().getColor(R.color.cell_night_background_color));
                }
                canvas.drawRect(cellWidth * i, 0, cellWidth * i + cellWidth, getHeight(), mPaint);

                // The start line is thick only when this forecast is on a different day from the
                // previous one; otherwise it stays a hairline, because the stroke is reset to 0
                // here on each pass.
                if (i > 0) {
                    mPaint.setStrokeWidth(0f);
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

                /*draw a vertical bar at the start of each cell*/
                mPaint.setColor(getResources().getColor(R.color.cell_vertical_bar_light_color));
                canvas.drawLine(cellWidth * i, 0, cellWidth * i, getHeight(), mPaint);

                /*get the weather symbol drawable*/
                int resID = mContext.getResources().getIdentifier("symbol_" + forecast.symbol, "drawable", mContext.getPackageName());

                if (resID != 0) {

                    // A new bitmap is decoded for every cell on each rebuild. If it can't be
                    // decoded, that cell is skipped.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);

                    // scale the symbol dynamically
                    if (cellWidth < getHeight()) {
                        // Fits a square with side min(cellWidth, height) into the cell, centred
                        // along the other axis. E.g. a 30 px cell in a 50 px bar gives top 10 and
                        // bottom 40; a 60 px cell in a 40 px bar gives left 60 * i + 10 and right
                        // 60 * i + 50.
                        float weight = cellWidth - 2 * margin;
                        mRect.left = cellWidth * i + margin;
                        mRect.top = (int) (getHeight() - weight) >> 1;
                        mRect.right = cellWidth * i + margin + weight;
                        mRect.bottom = getHeight() - ((int) (getHeight() - weight) >> 1);
                    } else {
                        int weight = getHeight() - 2 * margin;
                        mRect.left = cellWidth * i + ((int) (cellWidth - weight) >> 1);
                        mRect.top = margin;
                        mRect.right = cellWidth * i + cellWidth - ((int) (cellWidth - weight) >> 1);
                        mRect.bottom = getHeight() - margin;
                    }
                    // A null source rectangle scales the whole decoded bitmap into mRect.
                    if (bitmap != null)
                        canvas.drawBitmap(bitmap, null, mRect, mPaint);
                }
            }
        }
        // Nothing reached the screen in this pass; invalidate asks for another onDraw, which
        // copies the new bitmap.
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
        mForecasts = null;
    }

    private Bitmap mBuffer = null;
    private Context mContext;
    private Paint mPaint;

    /**
     * Reused as each symbol's target square, so no rectangle is allocated per cell.
     */
    private final RectF mRect;

    private List<Forecast> mForecasts;

}
