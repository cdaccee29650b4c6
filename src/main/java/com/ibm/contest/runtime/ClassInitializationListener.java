/*
 * Receives a class name, rather than a location, when a class is initialized.
 */
package com.ibm.contest.runtime;

public interface ClassInitializationListener {
	void classInitalizationEvent(String className);
}
