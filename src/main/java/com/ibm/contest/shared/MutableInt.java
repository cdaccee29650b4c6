package com.ibm.contest.shared;

/**
 * An int that can be changed in place, e.g. as a map value or a thread-local counter. Not
 * synchronized.
 */
public final class MutableInt {
	private int value = 0;

	public int intValue() {
		return value;
	}

	public void increment() {
		value++;
	}

	public void decrement() {
		value--;
	}
}
