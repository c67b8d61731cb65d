package com.brivelin.tools.profile.instrument.bwfilter;

/**
 * Filters the calls that are counted as bandwidth between entities.
 */
public interface BandwidthFilter {

	/**
	 * @return true if there is a possibility to filter otherwise return false.
	 */
	public boolean canFilter();
	/**
	 * 
	 * @param args :- variable number of parameters, it can be anything depending on the type filter
	 * @return true if the data can be needed, otherwise false
	 */
	public boolean accept(Object...args);
	
	/**
	 * Checks the given class names against the package include and exclude lists.
	 * Default Behavior :- true
	 * @param args : variable number of parameters, it can be anything depending on the type filter
	 * @return true for processing, otherwise false
	 */
	public boolean allow(Object...args);
}
