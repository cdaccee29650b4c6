/*
 * Called after a join, with its timeout and an exception or null.
 */
package com.ibm.contest.runtime;

public interface AfterJoinListener {
	void afterJoinEvent(String location, Thread thread, long millis, int nanos, Exception exceptionOrNull);
}
