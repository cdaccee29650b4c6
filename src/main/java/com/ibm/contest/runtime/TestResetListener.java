/*
 * Callback with no arguments, called when a test is reset.
 */
package com.ibm.contest.runtime;

public interface TestResetListener {
	void testResetEvent();
}
