package com.ibm.contest.shared.java5.focusutils;

import java.util.TreeMap;

/**
 * Indicates the coverage information over a line range of a file.
 * 
 */
public class FileCoverageData {

	/*
	 * The coarsest level of information for line level coverage.
	 */
	public static enum CoverageState { COVERED, NOT_COVERED, PARTIALLY_COVERED };
		
	
	/**
	 * TreeMap keeps lines in ascending numeric order; a line with no entry has no reported state.
	 */
	private TreeMap<Integer,CoverageState> _data = new TreeMap<Integer, CoverageState>();
	
	public void setLineData(int lineNum, CoverageState covState) {
		_data.put(lineNum, covState);
	}
	
	/**
	 * 
	 * @return line data indexed by line number
	 */
	public TreeMap<Integer,CoverageState> getLineData() {
		// This is the live map, so a caller's changes alter this object.
		return _data;
	}
	
}
