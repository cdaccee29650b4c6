package com.ibm.contest.runtime;

/** isExn is true when the method exits through an uncaught exception. */
public interface MethodExitListener {
	void methodExitEvent(String location, boolean isExn);
}
