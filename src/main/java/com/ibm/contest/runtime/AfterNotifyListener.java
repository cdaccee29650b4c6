package com.ibm.contest.runtime;

/** Called after notify() and notifyAll(). */
public interface AfterNotifyListener {
	void afterNotifyEvent(String location, Object lock, Exception exceptionOrNull);
}
