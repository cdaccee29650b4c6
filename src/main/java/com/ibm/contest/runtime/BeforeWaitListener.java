/*
 * Called before a wait, with the lock and the requested timeout.
 */
package com.ibm.contest.runtime;

public interface BeforeWaitListener {
	void beforeWaitEvent(String location, Object lock, long millis, int nanos);
}
