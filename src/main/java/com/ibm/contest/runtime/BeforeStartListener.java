/*
 * Called before a thread is started, with the thread about to run.
 */
package com.ibm.contest.runtime;

public interface BeforeStartListener {
	void beforeStartEvent(String location, Thread thread);
}
