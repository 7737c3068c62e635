/*
 * A header view for the action bar that inflates its own layout into itself and offers a title, a
 * subtitle that can switch into a warning state, and a row for extra views. The constructor looks
 * up the four child views once, so every setter relies on that inflation having run first.
 */
package com.evveza.roadmaster.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveza.roadmaster.R;

public class ActionBarHeaderView extends RelativeLayout {

	TextView mTitle;
	TextView mSubtitle;
	ImageView mWarningIcon;
	LinearLayout mCustomViews;
	Context mContext;

	public ActionBarHeaderView(Context context) {
		this(context, null);
	}

	public ActionBarHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_header, this, true);
		// These lookups run after the inflate call attached the layout to this view; each cast
		// assumes the layout's child type at that id.
		mTitle = (TextView) findViewById(R.id.actionbar_header_title);
		mSubtitle = (TextView) findViewById(R.id.actionbar_header_subtitle);
		mWarningIcon = (ImageView) findViewById(R.id.actionbar_header_alertimage);
		mCustomViews = (LinearLayout) findViewById(R.id.actionbar_header_customviews);
	}

	public void setTitle(CharSequence text) {
		mTitle.setText(text);
	}

	/**
	 * The flag picks the subtitle colour and shows or hides the icon only through its width. True
	 * copies the height into the width so the icon is square, and false sets the width to 0 so it
	 * takes no space. The cast needs the icon's parent to be a LinearLayout.
	 */
	public void setSubtitle(CharSequence text, boolean warning) {
		mSubtitle.setText(text);
		if (warning) {
			mSubtitle.setTextColor(mContext.getResources().getColor(R.color.actionbar_alert_color));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mWarningIcon.getLayoutParams();
			lp.width = lp.height;
			mWarningIcon.setLayoutParams(lp);
		} else {
			mSubtitle.setTextColor(mContext.getResources().getColor(R.color.actionbar_foreground2_color));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mWarningIcon.getLayoutParams();
			lp.width = 0;
			mWarningIcon.setLayoutParams(lp);
		}
	}

	public void addCustomView(View view, LayoutParams lp) {
		mCustomViews.addView(view, lp);
	}

}
