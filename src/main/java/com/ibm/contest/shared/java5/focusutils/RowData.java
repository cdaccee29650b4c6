/*
 * Gives a row's column values by index, and its column count.
 */
package com.ibm.contest.shared.java5.focusutils;

public interface RowData {
	String getValueAt(int index);
	int size();
}
