package org.osmdroid.tileprovider.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class MapArea {
	private int minZoom;
	private int maxZoom;
	private List<MapBoundingRect> boundingRects = new ArrayList<MapBoundingRect>();
	private String name;
	
	public String getName()
	{
		return name;
	}
	public int minZoom()
	{
		return minZoom;
	}
	public int maxZoom()
	{
		return maxZoom;
	}
	public List<MapBoundingRect> boundingRects()
	{
		return boundingRects;
	}
	public void setName(String value)
	{
		name = value;
	}
	public void setMinZoom(int value)
	{
		minZoom = value;
	}
	public void setMaxZoom(int value)
	{
		maxZoom = value;
	}
	public void addBoundingRect(MapBoundingRect rect)	{
		boundingRects.add(rect);
	}
	/**
	 * Latitude maps to left and right, the southern latitude2 on the left, and longitude to top and
	 * bottom. The first rect seeds the result, so the initial all-zero rect is never unioned in. An
	 * empty list returns the all-zero rect.
	 */
	public RectF maximumRectangle()
	{
		RectF ret = new RectF();
		int at = 0;
		for (MapBoundingRect rect: boundingRects) {
			if (at == 0) {
				ret.left 	= (float) rect.latitude2;
				ret.top 	= (float) rect.longitude1;
				ret.right  	= (float) rect.latitude1;
				ret.bottom = (float) rect.longitude2;
			}	else {
				// RectF.union ignores a rect whose left >= right or top >= bottom.
				ret.union(new RectF((float) rect.latitude2, (float) rect.longitude1, (float) rect.latitude1, (float) rect.longitude2));
			}
			++at;
		}
		return ret;
	}
}
