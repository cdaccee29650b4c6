/*
 * Two overloads report an interrupt, one of a single thread and one of a whole thread group.
 */
package com.ibm.contest.runtime;

public interface AfterInterruptListener {
	void afterInterruptEvent(String location, Thread target, Exception exceptionOrNull);
	void afterInterruptEvent(String location, ThreadGroup target, Exception exceptionOrNull);
}
