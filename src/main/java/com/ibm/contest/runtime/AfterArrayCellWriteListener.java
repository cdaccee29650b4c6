/*
 * Callbacks after an array cell is written, one per value kind; the integral kinds share a long
 * value, told apart by typeCode.
 */
package com.ibm.contest.runtime;

/** typeCode is 0 byte (and boolean), 1 char, 2 short, 3 int, 4 long. */
public interface AfterArrayCellWriteListener {
	void afterDoubleArrayCellWriteEvent(String location, Object array, int index, double value);
	void afterFloatArrayCellWriteEvent(String location, Object array, int index, float value);
	/**
	 * A short -3 arrives as the long -3 with typeCode 2.
	 */
	void afterIntegralArrayCellWriteEvent(String location, Object array, int typeCode, int index, long value);
	void afterRefArrayCellWriteEvent(String location, Object array, int index, Object value);
}
