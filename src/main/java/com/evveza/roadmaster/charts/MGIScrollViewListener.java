/*
 * Receives the scrolled view with its new and previous scroll offsets.
 */
package com.evveza.roadmaster.charts;

import android.view.View;

public interface MGIScrollViewListener {
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
}
