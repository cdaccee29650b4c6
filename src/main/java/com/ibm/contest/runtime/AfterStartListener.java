/*
 * Called after a thread is started, with an exception or null.
 */
package com.ibm.contest.runtime;

public interface AfterStartListener {
	void afterStartEvent(String location, Thread thread, Exception exceptionOrNull);
}
