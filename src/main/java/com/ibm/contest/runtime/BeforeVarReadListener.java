/*
 * Called before a field read, with the name, receiver and declared type, but no value.
 */
package com.ibm.contest.runtime;

public interface BeforeVarReadListener {
	void beforeVarReadEvent(String location, String varName, Object receiver, String declaredType);
}
