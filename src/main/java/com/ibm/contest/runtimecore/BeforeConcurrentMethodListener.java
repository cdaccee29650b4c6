/*
 * Called before a concurrent method, with only its location.
 */
package com.ibm.contest.runtimecore;

public interface BeforeConcurrentMethodListener {
    void beforeConcurrentMethodEvent(String location);
}
