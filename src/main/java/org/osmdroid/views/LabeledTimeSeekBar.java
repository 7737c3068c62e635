package org.osmdroid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evveza.mapengine.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Seek bar with a time scale drawn around it: weekday names and day markers at the top, time ticks
 * and labels at the bottom. The scale is cached in a bitmap that is redrawn only when the dates or
 * the canvas size change.
 */
public class LabeledTimeSeekBar extends RelativeLayout
{
	static final String TAG = "LabeledTimeSeekBar";
	
	private SeekBar timeSeekBar;
	private RelativeLayout.LayoutParams timeSeekBarLayoutParams;
	
	private Date startDate = null, endDate = null;
	private TextPaint textPaint;
	private int thumbWidth = 0;
	private Canvas bufferedCanvas;
	private Bitmap bufferedBitmap;
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * 82800000 ms is 23 hours, so dtg2300 starts at 23:00 of the epoch day.
	 */
	private Date dtg = new Date(0), dtgStart = new Date(0), dtg0000 = new Date(0), dtg2300 = new Date(82800000);
	private boolean bufferedBitmapIsDirty = true;	

	private SimpleDateFormat weekDay = new SimpleDateFormat("EEE", Locale.getDefault());
	
	public LabeledTimeSeekBar(Context context)
	{
		super(context);
		init(context);
	}
	
	public LabeledTimeSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public LabeledTimeSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressLint("NewApi")
	private void init(Context context)
	{
		int fontSize = getDips(context, 12);
		
		setWillNotDraw(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_HARDWARE, null);		
		
		textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DEV_KERN_TEXT_FLAG);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(fontSize);
		
		// Day boundaries for ticks are computed in GMT, not the device zone, and the weekday names
		// are taken in GMT too, so each names the day its marker starts.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		weekDay.setTimeZone(calendar.getTimeZone());

		timeSeekBar = new SeekBar(getContext());
		timeSeekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.timeseekbar));

		timeSeekBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(timeSeekBar, timeSeekBarLayoutParams);

		// The thumb offset is half the thumb width. Doubling it gives the full width, which insets
		// the scale so ticks line up with thumb positions.
		thumbWidth = timeSeekBar.getThumbOffset() * 2;

		if (isInEditMode())
		{
			startDate = new Date();
			// 432000000 ms is five days, a preview range for the layout editor.
			endDate = new Date(startDate.getTime() + 432000000);
		}
	}
	
	/**
	 * Multiplies by density and rounds, e.g. 12 at density 2.0 gives 24.
	 */
	public int getDips(Context context, int dips)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return (int) (dips * metrics.density + 0.5f);
	}	
	
	/**
	 * Divides by density and rounds, e.g. 10 at density 2.0 gives 5.
	 */
	public int getPixels(Context context, int pixels)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return (int) (pixels/metrics.density + 0.5f);
	}	

	private static float getTimeDelta(Date before, Date after)
	{
		// Result is in seconds, e.g. 90000 ms apart gives 90.0.
		return (after.getTime() - before.getTime()) * 0.001f;
	}	
	
	private void updateBufferedBitmap(Canvas c)
	{
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// Get left and right margin so that ticks and text are in line with cursors on SeekBar
		int x0 = thumbWidth / 2;
		int x1 = c.getWidth() - thumbWidth / 2;
		int dx = x1 - x0;
		
		// Draw time ticks
		float dt = getTimeDelta(startDate, endDate);
		float tx = 0;
		boolean drawMinorTicks;
		long tickDuration;
		
		float textHeight = textPaint.getTextSize();
		DateFormat tf;
		if (isInEditMode())
			tf = DateFormat.getTimeInstance(DateFormat.SHORT);
		else
			tf = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());
		
		
		// Subtracts the format's raw offset so these instants format as 00:00 and 23:00 local.
		// They are used only to measure the widest time label.
		dtg0000.setTime(86400000 - tf.getCalendar().getTimeZone().getRawOffset());
		dtg2300.setTime(82800000 - tf.getCalendar().getTimeZone().getRawOffset());
		CharSequence text0000 = tf.format(dtg0000);
		CharSequence text2300 = tf.format(dtg2300);
		float tw0000 = textPaint.measureText(text0000, 0, text0000.length());
		float tw2300 = textPaint.measureText(text2300, 0, text2300.length());
		
		float maxtw = 0;
		if (tw0000 > tw2300)
			maxtw = tw0000;
		else
			maxtw = tw2300;
		
		// Use 2 hourly ticks if we have less than 1 day, else use 6 hourly ticks 
		if (dt * 1000 < 86400000)
			tickDuration = 2 * 3600 * 1000;
		else
			tickDuration = 6 * 3600 * 1000;		
		
		// Start at the beginning of the day.
		calendar.setTime(startDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		dtgStart = (Date)calendar.getTime().clone();
		
		// Find first tick.
		dtg.setTime(dtgStart.getTime());
		// The first tick is the first multiple of tickDuration after GMT midnight that is not
		// before the start, e.g. start 07:30 with 6-hour ticks gives 12:00.
		while (dtg.before(startDate))
		{
			dtg.setTime(dtg.getTime() + tickDuration);
		}
		
		// Number of ticks
		float num = dt / (tickDuration / 1000);
		
		// Spacing between two ticks in pixels
		float spacing = dx / num;
		
		// Draw minor ticks only if the minimum space between ticks is above this number
		drawMinorTicks = spacing >= 5;
		
		// Draw the major ticks' labels at every nth tick. Number of ticks times spacing equals space filled with text.
		// Simply draw text at every nth tick.
		num = (float)Math.floor(num);
		int n = 1;
		// Smallest n with n * spacing above the widest label, capped at 300. For example, spacing
		// 20 px and label 50 px give n = 3.
		while ((spacing <= maxtw / n) && n < 300)
			n = n + 1;
		

		int tickTopMargin = getPixels(getContext(), 10);
		// Draw ticks
		tx = x0 + getTimeDelta(startDate, dtg) / dt * dx;

		// num was floored, so only whole tick intervals within the range are drawn.
		for(int i=0; i<num; i++)
		{
			if (i % n == 0)
			{
				// For major ticks, we draw the time of day as text
				CharSequence str = tf.format(dtg);
				int ix = Math.round(tx - textPaint.measureText(str, 0, str.length()) / 2);
				// Keeps the first label from starting left of the canvas.
				if (ix<0) ix=0;
				c.drawText(str, 0, str.length(), ix, getHeight(), textPaint);
				
				int tickX = Math.round(tx);
				c.drawLine(tickX, getHeight() - textHeight - getPixels(getContext(), 2),
						tickX, getHeight() / 2 + tickTopMargin, textPaint);
			}
			else if (drawMinorTicks)
			{
				// Draw minor ticks
				int tickX = Math.round(tx);
				c.drawLine(tickX, getHeight() - textHeight - getPixels(getContext(), 7),
						tickX, getHeight() / 2 + tickTopMargin, textPaint);
			}
	
			tx += spacing;
			dtg.setTime(dtg.getTime() + tickDuration);
		}
	
		// Next draw day markers and weekday text labels
		// Reset time to start of day
		dtg.setTime(dtgStart.getTime());
		
		// Draw ticks every day.
		dt /= 86400;
		// dt is now in days, so spacing is pixels per day.
		spacing = dx / dt;

		long v0 = startDate.getTime() / 86400000;
		long v1 = endDate.getTime() / 86400000;
		// Counts GMT calendar days touched, inclusive, e.g. start on day 10 and end on day 12
		// gives 3.
		num = (int)(v1 - v0) + 1;

		String str = null;

		float tx2 = 0;
		int margin = -5;
		float lastEndingPoint = 0;
		// dtg is midnight of the start day, which is at or before startDate, so tx starts at or
		// left of x0.
		tx = x0 + (getTimeDelta(startDate, dtg)) / (getTimeDelta(startDate, endDate)) * dx;
		for(int i=0; i<num; i++)
		{
			if (isInEditMode())
				str = "Mo";
			else								
				str = weekDay.format(dtg);
			
			float tw_t = textPaint.measureText(str, 0, str.length());

			int ix = Math.round(tx);
			// Keeps day markers and labels at least 10 px from the left edge.
			if(ix < 10)
				ix = 10;
			
			if (i == 0)
			{
				// Do not draw a vertical tick
				// Draw leading day name text label at x offset -5 pixels.
				// Check whether the first text fully fits before the next one.
				if (ix + tw_t < tx + spacing + margin)	
					c.drawText(str, 0, str.length(), ix+margin, textHeight, textPaint);
			}
			else
			{
				// Draw ticks
				c.drawLine(ix, textHeight + 5, ix, getHeight() / 2, textPaint);

				// Correct the x position if the text would go beyond the canvas' width
				tx2 = ix + tw_t - c.getWidth();
				if (tx2 > 0)
					ix = ix - (int)tx2;

				// Skip labels that would overlap the previous one
				if (ix + margin > lastEndingPoint)
				{	
					c.drawText(str, 0, str.length(), ix + margin, textHeight, textPaint);
					lastEndingPoint = ix + margin + tw_t;
				}
			}
			tx += spacing;
			dtg.setTime(dtg.getTime() + 86400000);
		}
	}	

	/**
	 * Draws nothing until both dates are set. If allocation fails, the previous bitmap, if any,
	 * stays in place and is still drawn.
	 */
	private  void conditionalUpdateBufferedBitmap(Canvas c)
	{
		if (startDate != null && endDate != null)
		{
			// Reallocate buffered bitmap if the size has changed.
			if (bufferedBitmap == null || bufferedBitmap.getWidth() != c.getWidth() || bufferedBitmap.getHeight() != c.getHeight())
				try
				{
					bufferedBitmap = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
					bufferedCanvas = new Canvas(bufferedBitmap);
					// A fresh bitmap is empty, so it must be fully redrawn.
					bufferedBitmapIsDirty = true;
				}
				catch (OutOfMemoryError e)
				{
					Log.e(TAG, "OutofMemoryError " + e.getMessage());
					return;
				}

			// If the buffered bitmap is dirty, we should redraw it.
			if (bufferedBitmapIsDirty)
			{
				updateBufferedBitmap(bufferedCanvas);
				bufferedBitmapIsDirty = false;
			}
		}
	}
	
	public void setProgress(int progress)
	{
		timeSeekBar.setProgress(progress);
	}
	
	public void setSecondaryProgress(int progress)
	{
		timeSeekBar.setSecondaryProgress(progress);
	}	
	
	public void setMax(int range)
	{
		timeSeekBar.setMax(range);
	}
	
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l)
	{
		timeSeekBar.setOnSeekBarChangeListener(l);
	}
	
	@Override
	protected synchronized void onDraw(Canvas c)
	{
		super.onDraw(c);
		// Clears first because the cached bitmap has transparent areas and would otherwise blend
		// with old content.
		c.drawColor(Color.TRANSPARENT,
				PorterDuff.Mode.CLEAR);
		
		conditionalUpdateBufferedBitmap(c);
		
		if (bufferedBitmap != null)
			c.drawBitmap(bufferedBitmap, 0, 0, null);
	}	

	/**
	 * Both dates must be non-null before anything is drawn. Setting them also resets progress to
	 * 0.
	 */
	public void setDates(Date start, Date end)
	{
		startDate = start;
		endDate = end;
		
		// Invalidate buffered bitmap so that it will be repainted
		bufferedBitmapIsDirty = true;
		
		// Repaint main view.
		invalidate();
		
		timeSeekBar.setProgress(0);
	}
}
