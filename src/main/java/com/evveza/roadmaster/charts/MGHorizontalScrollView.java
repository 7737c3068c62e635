/*
 * A horizontal scroll view that turns off its horizontal fading edge in every constructor and
 * passes each scroll position change to one optional listener, after the platform has handled the
 * change. Setting the listener also turns off overscroll effects on platform levels above Froyo.
 */
package com.evveza.roadmaster.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MGHorizontalScrollView extends HorizontalScrollView {
	private MGIScrollViewListener scrollViewListener = null;

    public MGHorizontalScrollView(Context context) {
        super(context);
        
        setHorizontalFadingEdgeEnabled(false);
    }

    public MGHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        setHorizontalFadingEdgeEnabled(false);
    }

    public MGHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setHorizontalFadingEdgeEnabled(false);
    }

    @SuppressLint("NewApi")
	public void setScrollViewListener(MGIScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
        // setOverScrollMode is only available above Froyo, so this check keeps older devices from
        // reaching it; the lint suppression on the method covers this call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
        	setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
