/*
 * Bounds an area by two latitudes and two longitudes, with optional integer block rectangles, and
 * tests points against either.
 */
package org.osmdroid.tileprovider.util;

public class MapBoundingRect {
	public MapBlockRect[] rect;
	public double latitude1;
	public double longitude1;
	public double latitude2;
	public double longitude2;
	
	public static class MapBlockRect {
		protected final int left;
		public final int top;
		public int right;
		public int bottom;
		
		public MapBlockRect(int left, int top) {
			this.left = left;
			this.top = top;
		}
		
		public MapBlockRect(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
		
		/**
		 * Inclusive on all edges; an inverted rect contains nothing.
		 */
		public boolean contains(int x, int y) {
			return left <= right && top <= bottom && x >= left
					&& x <= right && y >= top && y <= bottom;
		}
	};
	
	/**
	 * x is tested against the latitudes, with latitude2 as the low bound, and y against the
	 * longitudes. Example: latitude2 10 and latitude1 20 accept x from 10 to 20.
	 */
	public boolean contains(double x, double y)	{
		return (latitude2 <= latitude1
				&& longitude1 <= longitude2 && x >= latitude2
				&& x <= latitude1 && y >= longitude1
				&& y <= longitude2);
	}
}
