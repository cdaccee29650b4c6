/*
 * Called before an array cell is read, with the array and index only.
 */
package com.ibm.contest.runtime;

public interface BeforeArrayCellReadListener {
	void beforeArrayCellReadEvent(String location, Object array, int index);
}
