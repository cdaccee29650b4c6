/*
 * Called when a thread begins, with only a location.
 */
package com.ibm.contest.runtime;

public interface ThreadBeginListener {
	void threadBeginEvent(String location);
}
