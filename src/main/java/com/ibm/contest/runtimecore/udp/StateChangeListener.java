/*
 * Receives a StateChangeEvent describing a state property being changed.
 */
package com.ibm.contest.runtimecore.udp;

public interface StateChangeListener {

    void stateChanged(StateChangeEvent e);
}
