package com.ibm.contest.runtime;

/** Called before notify() and notifyAll(). */
public interface BeforeNotifyListener {
	void beforeNotifyEvent(String location, Object lock);
}
