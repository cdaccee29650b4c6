/*
 * Callbacks after an array cell is read, one per value kind; the integral kinds share a long
 * value, told apart by typeCode.
 */
package com.ibm.contest.runtime;

/** typeCode is 0 byte (and boolean), 1 char, 2 short, 3 int, 4 long. */
public interface AfterArrayCellReadListener {
	void afterDoubleArrayCellReadEvent(String location, Object array, int index, double value);
	void afterFloatArrayCellReadEvent(String location, Object array, int index, float value);
	/**
	 * A char arrives widened, e.g. 'A' as 65 with typeCode 1.
	 */
	void afterIntegralArrayCellReadEvent(String location, Object array, int typeCode, int index, long value);
	void afterRefArrayCellReadEvent(String location, Object array, int index, Object value);
}
