/*
 * Called before a join, with the thread and the requested timeout.
 */
package com.ibm.contest.runtime;

public interface BeforeJoinListener {
	void beforeJoinEvent(String location, Thread thread, long millis, int nanos);
}
