/*
 * A comparable row; StringArrayTask orders tasks column by column.
 */
package com.ibm.contest.shared.java5.focusutils;

public interface Task extends RowData, Comparable<Task> {
	int getIndexAt(int index);
}
