package com.ibm.contest.shared.java5.focusutils;

import java.util.ArrayList;

/*
 * A task represented by a String Array.
 * This class is immutable, i.e. it is backed by a private ArrayList.
 * 
 */
public class StringArrayTask implements Task {

	private static final long serialVersionUID = 1L;
	
	private final ArrayList<String> task;
	private final int size;
	
	public StringArrayTask(ArrayList<String> task) {
		// The argument is copied, so later changes to the caller's list are not seen.
		this.task = new ArrayList<String>(task);
		this.size = task.size();
	}
	
	public String getValueAt(int i) {
		return task.get(i);
	}
	
	public int size() {
		return size;
	}
	
	public int hashCode() {
		return task.hashCode();
	}
	
	public boolean equals(Object other) {
		if (other instanceof StringArrayTask)
			return task.equals(((StringArrayTask)other).task);
		else return false;
	}
	
	/**
	 * Columns are compared in order by String.compareTo; the first difference decides the result,
	 * and without one the task with fewer columns comes first.
	 */
	public int compareTo(StringArrayTask other) {
		for (int i = 0; i < Math.min(size, other.size()); ++i) {
			int cmpi = task.get(i).compareTo(other.getValueAt(i));
			
			if (cmpi != 0) return cmpi;
		}
			
		return Integer.compare(size, other.size());
	}

	public int compareTo(Task other) {
		// Any other Task type makes this one compare as greater.
		if (!(other instanceof StringArrayTask))
			return 1;

		return compareTo((StringArrayTask) other);
	}
	
	public int getIndexAt(int i) {
		// Always throws, since this task holds only strings.
		throw new AssertionError("should not be called");
	}

}
