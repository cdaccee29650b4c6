/*
 * Called after a wait, with the lock, its timeout and an exception or null.
 */
package com.ibm.contest.runtime;

public interface AfterWaitListener {
	void afterWaitEvent(String location, Object lock, long millis, int nanos, Exception exceptionOrNull);
}
