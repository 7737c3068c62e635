/*
 * Preference category header that restyles its row each time it is bound to a view. It paints the
 * background and the title with the black-header colours and sets the title size from a dimension
 * resource.
 */
package com.evveza.roadmaster.more;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evveza.roadmaster.R;

public class CustomPreferenceCateogory extends PreferenceCategory {

    /**
     * Stored by all three constructors so that onBindView can look up resources.
     */
    private Context mContext;

    public CustomPreferenceCateogory(Context context) {
        super(context);
        mContext = context;
    }

    public CustomPreferenceCateogory(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CustomPreferenceCateogory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.setBackgroundColor(mContext.getResources().getColor(R.color.blackheader_background_color));
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTextColor(mContext.getResources().getColor(R.color.blackheader_foreground_color));
        // getDimension already returns pixels, hence COMPLEX_UNIT_PX; using a scaled unit here
        // would convert the value a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.preference_header_textSize));
    }
}
