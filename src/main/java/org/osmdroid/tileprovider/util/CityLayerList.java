/*
 * Holds parsed cities in a quadtree that spans the whole globe in millionths of a degree, and
 * answers rectangle queries against it.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.Rect;

public class CityLayerList {    
	private int count = 0;
    private Quadtree<CityEntry> mEntries = new Quadtree<CityEntry>(-180000000,-90000000,360000000,180000000,16);

	public CityLayerList() {
    	
    }
    
    public void add(CityEntry aEntry) {
    	// Every add is counted, so a duplicate entry counts twice.
    	count++;
    	mEntries.insert(aEntry);
    }
   
    public int size() {
    	return count;
    }
    
    public void query(Rect range, Quadtree.IQuadQuery results) {
    	mEntries.query(range, results);
    }

}
