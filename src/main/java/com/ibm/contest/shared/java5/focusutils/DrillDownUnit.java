/*
 * Lets rows be grouped by a column value and tallied by output.
 */
package com.ibm.contest.shared.java5.focusutils;

public interface DrillDownUnit {
	String getAttrVal(int which);
	
	int numOutputs();
	int output();
	
}
