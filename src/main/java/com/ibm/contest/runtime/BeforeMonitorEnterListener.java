/*
 * Called before a monitor is entered, with the location and the lock.
 */
package com.ibm.contest.runtime;

public interface BeforeMonitorEnterListener {
	void beforeMonitorEnterEvent(String location, Object lock);
}
