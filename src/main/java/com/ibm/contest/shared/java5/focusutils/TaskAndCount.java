/*
 * Pairs one report row with its hit count; the analyzer counts a row as covered when the count is
 * above zero.
 */
package com.ibm.contest.shared.java5.focusutils;

public class TaskAndCount implements DrillDownUnit {
	private Task task;
	private int count;
	
	public TaskAndCount(Task task, int count) {
		this.task = task;
		this.count = count;
	}
	
	public Task getTask() {
		return task;
	}
	
	public int getCount() {
		return count;
	}


	public String getAttrVal(int which) {
		return task.getValueAt(which);
	}


	public int numOutputs() {
		return 2;
	}


	/**
	 * countOutputs uses this as an index into a two-slot array, so only counts 0 and 1 fit there.
	 */
	public int output() {
		return count;
	}
	
	public String toString() {
		return String.format("%s,%d", task.toString(), count);
	}
}
