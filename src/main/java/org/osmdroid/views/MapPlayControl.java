/*
 * An Android view that inflates play, forward and back buttons and a time-labeled seek bar to step
 * or animate through map frames held by a MapView. When it is built with a MapView, it registers
 * as that map's observer. On each MapParameterDescriptor array update it shows itself and copies
 * the play state, frame range, dates and positions from the map. Button clicks call the map's
 * playPause, next or previous, then pass the button id to observers added through
 * registerPlayControlClickedObserver. User drags on the seek bar move the map with setAt.
 */
package org.osmdroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evveza.mapengine.R;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class MapPlayControl extends RelativeLayout implements Observer,
		SeekBar.OnSeekBarChangeListener {
	static final String TAG = "MapPlay";

	/**
	 * These ids are passed, boxed as Integer, as the data argument to click observers.
	 */
	public final static int PLAY_BUTTON_ID = 0;
	public final static int FOREWARD_BUTTON_ID = 1;
	public final static int BACKWARD_BUTTON_ID = 2;

	private LabeledTimeSeekBar seekBar;

	private ImageButton playPauseButton;
	private MapPlayControlClickedObservable playControlClickedObservable = new MapPlayControlClickedObservable();

	private MapView mOsmv;

	public MapPlayControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context, R.layout.menu_play);
	}

	public MapPlayControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context, R.layout.menu_play);
	}

	/**
	 * This is the only constructor that stores a map. The map must be assigned before initView
	 * runs, because initView registers this control as the map's observer.
	 */
	public MapPlayControl(Context context, MapView osmv, int layoutId) {
		super(context);
		mOsmv = osmv;

		initView(context, layoutId);
	}

	/**
	 * This replaces the handlers that initView installed on these buttons. Afterward their clicks
	 * no longer call the map or notify click observers.
	 */
	public void setListener(OnClickListener listener) {
		// Wire up our forward listener to the forward button
		View resource = findViewById(R.id.image_forward);
		if (resource != null)
			resource.setOnClickListener(listener);

		// Wire up our backwards listener to the backwards button
		resource = findViewById(R.id.image_back);
		if (resource != null)
			resource.setOnClickListener(listener);

		// Wire up our play listener to the play button
		playPauseButton = (ImageButton) findViewById(R.id.image_play);
		if (playPauseButton != null)
			playPauseButton.setOnClickListener(listener);
	}

	/**
	 * This replaces this control as the seek bar listener, so onProgressChanged stops reaching the
	 * map. A null listener also disables the bar.
	 */
	public void setSeekbarListener(
			SeekBar.OnSeekBarChangeListener seekBarListener) {
		seekBar = (LabeledTimeSeekBar) findViewById(R.id.image_seekbar);

		if (seekBar != null) {
			// Wire up our seekbar listener to the seekbar
			seekBar.setOnSeekBarChangeListener(seekBarListener);

			// Disable the seek bar when no listener is given
			if (seekBarListener == null)
				seekBar.setEnabled(false);
		}

	}

	private void initView(Context context, int layoutId) {
		// In a layout editor preview nothing is inflated or wired.
		if(isInEditMode())
		{
			return;
		}


		// A control inflated from a layout has no map; its host wires it with setListener and
		// setSeekbarListener.
		if (mOsmv != null)
			mOsmv.addObserver(this);

		// Inflate our layout
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// With attachToRoot set to true, the inflated views become children of this layout, so the
		// findViewById calls below can find them.
		layoutInflater.inflate(layoutId, this, true);

		seekBar = (LabeledTimeSeekBar) findViewById(R.id.image_seekbar);

		if (seekBar != null) {

			// Wire up our seekbar listener to the seekbar
			seekBar.setOnSeekBarChangeListener(this);

		}

		View resource = findViewById(R.id.image_forward);
		if (resource != null)
			resource.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onForward(v);
					playControlClickedObservable
							.notifyObservers(FOREWARD_BUTTON_ID);
				}
			});

		playPauseButton = (ImageButton) findViewById(R.id.image_play);
		if (playPauseButton != null)
			playPauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View source) {
					onPlay(source);
					playControlClickedObservable.notifyObservers(PLAY_BUTTON_ID);
				}
			});

		resource = findViewById(R.id.image_back);
		if (resource != null)
			resource.setOnClickListener(new View.OnClickListener() {
				public void onClick(View source) {
					onBack(source);
					playControlClickedObservable
							.notifyObservers(BACKWARD_BUTTON_ID);
				}
			});
	}

	public void onPlay(View button) {

		// playPause returns the state before the toggle, so the icon shows the opposite. For
		// example, if it returns true (it was playing), the start icon is shown.
		boolean wasPlay = mOsmv.playPause();

		
		updatePlayPauseButton(!wasPlay);
	}

	public void updatePlayPauseButton(boolean playing){
		// While playing, the button offers stop; otherwise it offers start.
		if(playing)
		{
			playPauseButton.setImageResource(R.drawable.stop_selector);
			
		}
		else
		{
			playPauseButton.setImageResource(R.drawable.start_selector);
		}
	}
	
	public void onForward(View button) {
		mOsmv.next();
		// Stepping one frame always resets the icon to start.
		updatePlayPauseButton(false);
	}

	public void onBack(View button) {
		mOsmv.previous();
		updatePlayPauseButton(false);
	}

	public void limitScrollbar(int max) {
		seekBar.setMax(max);
	}

	public void updateScrollbar(int progress) {

		seekBar.setProgress(progress);

	}

	public void updateSecondary(int secondaryProgress) {

		seekBar.setSecondaryProgress(secondaryProgress);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {

		// updateScrollbar also triggers this callback, with fromUser false. This check keeps those
		// map-driven updates from being sent back to the map through setAt.
		if (fromUser) {
			mOsmv.setAt(progress);
			updatePlayPauseButton(false);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof MapParameterDescriptor[]) {
			setVisibility(View.VISIBLE);
			
			updatePlayPauseButton(mOsmv.isPlay());

			// Frames are indexed from zero, so 10 frames give a maximum of 9.
			limitScrollbar(mOsmv.getFrameCount() - 1);

			Date start_date = mOsmv.firstDtg().getTime();
			Date end_date = mOsmv.lastDtg().getTime();

			// The field's declared type makes this false only when no seek bar was found.
			if (seekBar instanceof LabeledTimeSeekBar) {
				seekBar.setDates(start_date, end_date);
			}

			// Fall back to the first frame when the current frame is out of range
			int position = mOsmv.atFrame() < 0 || mOsmv.atFrame() >= mOsmv.getFrameCount()? 0: mOsmv.atFrame();

			updateScrollbar(position);

			// Secondary progress marks the frames remaining to load. For example, with 10 frames
			// and a progress count of 3, it is 9 - 3 = 6.
			seekBar.setSecondaryProgress(mOsmv.getFrameCount() - 1
					- mOsmv.getProgressCount());

			this.invalidate();
		}

	}

	public void unregisterPlayControlClickedObserver(Observer observer) {
		if (observer != null) {
			playControlClickedObservable.deleteObserver(observer);
		}
	}

	public void registerPlayControlClickedObserver(Observer observer) {
		if (observer != null) {
			playControlClickedObservable.addObserver(observer);
		}
	}

	public class MapPlayControlClickedObservable extends Observable {
		/**
		 * Without setChanged, Observable.notifyObservers notifies no one.
		 */
		public void notifyObservers(int buttonId) {
			setChanged();
			super.notifyObservers(buttonId);
		}
	}

}
