/*
 * Two overloads report an interrupt about to happen, of a thread or of a thread group.
 */
package com.ibm.contest.runtime;

public interface BeforeInterruptListener {
	void beforeInterruptEvent(String location, Thread target);
	void beforeInterruptEvent(String location, ThreadGroup target);
}
