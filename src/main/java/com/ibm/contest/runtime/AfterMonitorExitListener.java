/*
 * Called after a monitor is exited, with the location and the lock.
 */
package com.ibm.contest.runtime;

public interface AfterMonitorExitListener {
	void afterMonitorExitEvent(String location, Object lock);
}
