/*
 * Called before a monitor is exited, with the location and the lock.
 */
package com.ibm.contest.runtime;

public interface BeforeMonitorExitListener {
	void beforeMonitorExitEvent(String location, Object lock);
}
