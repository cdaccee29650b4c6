/*
 * Called after a monitor is entered, with the location and the lock.
 */
package com.ibm.contest.runtime;

public interface AfterMonitorEnterListener {
	void afterMonitorEnterEvent(String location, Object lock);
}
