package com.ibm.contest.runtime;

/**
 * The replay settings of this run. An extension listener may take one in a public constructor.
 */
public final class ReplayParams {
	public final ReplayMode mode;

	/** the run recorded (RECORD) or replayed (DO_REPLAY); null for NO_REPLAY */
	public final String runId;

	public ReplayParams(ReplayMode mode, String runId) {
		this.mode = mode;
		this.runId = runId;
	}
}
