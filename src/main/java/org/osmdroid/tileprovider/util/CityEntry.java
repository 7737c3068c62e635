/*
 * A city record that is stored in the quadtree and exposed as a geo point, with coordinates held
 * in millionths of a degree.
 */
package org.osmdroid.tileprovider.util;

import org.osmdroid.api.IGeoPoint;

public class CityEntry implements IQuadtreeElement,IGeoPoint {
	
	public int id;
	public int level;
	public String name;
	public int latitudeE6;
	public int longitudeE6;
	public Object data;
	public int icon;
	public int x,y;
	
	public boolean displayOnLevel(int zoomlevel) {
		return level <= zoomlevel;
	}
	/**
	 * The quadtree's x is longitude and its y is latitude, which matches the world bounds used by
	 * CityLayerList.
	 */
	public int getX() {
		return longitudeE6;
	}
	public int getY() {
		return latitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

}
