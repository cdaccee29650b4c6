/*
 * Callbacks before an array cell is written, one per value kind, each given the value about to be
 * stored.
 */
package com.ibm.contest.runtime;

/** typeCode is 0 byte (and boolean), 1 char, 2 short, 3 int, 4 long. */
public interface BeforeArrayCellWriteListener {
	void beforeDoubleArrayCellWriteEvent(String location, Object array, int index, double value);
	void beforeFloatArrayCellWriteEvent(String location, Object array, int index, float value);
	/**
	 * typeCode tells which integral type the long was widened from, e.g. 2 for a short.
	 */
	void beforeIntegralArrayCellWriteEvent(String location, Object array, int typeCode, int index, long value);
	void beforeRefArrayCellWriteEvent(String location, Object array, int index, Object value);
}
