/*
 * Signals the end of a thread, with no location or other arguments.
 */
package com.ibm.contest.runtime;

public interface ThreadEndListener {
	void threadEndEvent();
}
