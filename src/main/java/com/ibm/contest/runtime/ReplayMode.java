package com.ibm.contest.runtime;

/**
 * Whether this run records its properties for a later replay, replays an earlier run, or neither.
 */
public enum ReplayMode {
	NO_REPLAY, RECORD, DO_REPLAY
}
