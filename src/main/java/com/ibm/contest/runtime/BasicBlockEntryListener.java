/*
 * Called on entry to a basic block, with only its location.
 */
package com.ibm.contest.runtime;

public interface BasicBlockEntryListener {
	void basicBlockEntryEvent(String location);
}
