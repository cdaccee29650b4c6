/*
 * BeginAtChecker implements this interface to match the location of each entered method.
 */
package com.ibm.contest.runtime;

public interface MethodEntryListener {
	void methodEntryEvent(String location);
}
