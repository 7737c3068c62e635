package com.evveza.roadmaster.charts;

/**
 * base interface class to provide all needed information about the graph
 *
 */
public interface MGIGraphDataSource {
	/**
	 * @param idx index of the data set
	 * @return x x axis value at given index
	 */
	public double getRecord(int idx);
	
	/**
	 * @param idx index of the data set
	 * @return y y axis value at given index
	 */
	public double getValueForRecord(int idx);
	
	/**
	 * get the maximum border value to draw to
	 * @return double value for maximum border
	 */
	public double getMaximumBorder();
	
	/**
	 * get the minimum border value to draw to
	 * @return double value for minimum border
	 */
	public double getMinimumBorder();
	
	/**
	 * get the number of records
	 * @return int length of x or y array
	 */
	public int getNumberOfRecords();
	
	/**
	 * get the name of this graph
	 * @return String name of the graph
	 */
	public String getName();
	
	/**
	 * get the color for the given index
	 * either from a fixed source, or do some calculations
	 * @param idx
	 * @return int color value for the given index
	 */
	public int getColorForRecord(int idx);

	/**
	 * return the index of the maximum record
	 * @return int index of the maximum value
	 */
	public int getMaximumValueRecordIndex();
	
	/**
	 * return the index of the minimum record
	 * @return int index of the minimum value
	 */
	public int getMinimumValueRecordIndex();
}
