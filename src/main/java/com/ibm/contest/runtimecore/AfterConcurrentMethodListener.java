/*
 * Called after a concurrent method, with only its location.
 */
package com.ibm.contest.runtimecore;

public interface AfterConcurrentMethodListener {
    void afterConcurrentMethodEvent(String location);
}
