package com.ibm.contest.shared;

/**
 * A boolean that can be changed in place, e.g. as an out-parameter. Not synchronized.
 */
public final class MutableBool {
	private boolean value;

	public MutableBool(boolean value) {
		this.value = value;
	}

	public boolean get() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}
}
