package com.evveza.roadmaster.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class MGChartView extends View {
  	protected double mMinX = Double.MAX_VALUE;
  	protected double mMaxX = Double.MIN_VALUE;
  	protected double mMinY;
  	protected double mMaxY;
  	protected int mMinI;
  	protected int mMaxI = Integer.MIN_VALUE;
  	protected final Paint mPaint = new Paint();
  	private static final String TAG = "MGChartView";

	public final List<MGIGraphDataSource> graphs = new ArrayList<MGIGraphDataSource>();

	/**
	 * regular always required constructor
	 *
	 * @param context
	 */
	public MGChartView(Context context) {
		super(context);
	}

	/**
	 * regular constructor, this is the standard entry point to inflate views from xml
	 *
	 * @param context
	 * @param attrs
	 */
	public MGChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * regular constructor, this is the standard entry point to inflate views from xml
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MGChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
  	public void addChart(MGIGraphDataSource graph) {
        double value = graph.getMinimumBorder();
        if (value < mMinY) {
            mMinY = value;
        }
        value = graph.getMaximumBorder();
        if (value > mMaxY) {
            mMaxY = value;
        }
        
        value = graph.getRecord(0);
        if (value < mMinX) {
            mMinX = value;
        }
        value = graph.getRecord(graph.getNumberOfRecords() -1);
        if (value > mMaxX) {
            mMaxX = value;
        }
        
        // min index is always 0
        mMinI = 0;
        final int graphDataLength = graph.getNumberOfRecords();
        if (graphDataLength > mMaxI) {
            mMaxI = graphDataLength;
        }
        
        graphs.add(graph);
    }
  	
  	/**
  	 * removes all cached graphs, stops drawing and drops the drawn image, and empties the ranges
  	 * so the next charts added set them anew
  	 */
  	public void removeAllCharts() {
  		destroy();
  		mMinX = Double.MAX_VALUE;
  		mMaxX = Double.MIN_VALUE;
  		mMinY = 0;
  		mMaxY = 0;
  		mMaxI = Integer.MIN_VALUE;

		invalidate();
  	}

	public double getMaximumValue() {
		return mMaxY;
	}

	public double getMinimumValue() {
		return mMinY;
	}

  	protected float mapXValue(double xval) {
        return (float)((xval - mMinX) * getWidth() / (mMaxX - mMinX));
    }
    
    protected float mapYValue(double yval) {
        return (float)(getHeight() - (yval - mMinY) * getHeight() / (mMaxY - mMinY));
    }

    protected float mapIndex(int idx) {
    	final float step = 1.0f * getWidth() / (mMaxI - mMinI);
        return step*idx + step/2;
    }
    
	/**
	 * removes all cached graphs
	 */
	public void destroy() {
		graphs.clear();
	}
}
