/*
 * Shared-variable coverage hands out the raw trace writer instead of hooking events:
 * registerEventListener only stores the tracer's writer, which getWriterIfSpecifiedOrNull returns
 * after starting this type.
 */
package com.ibm.contest.coverage;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestPropertiesHolder;

import java.io.PrintWriter;
import java.util.Collections;

public class SharedVarsCov extends CovType {
	private volatile PrintWriter writer = null;

	public SharedVarsCov() {
		super("sharedVars", Collections.singleton(new Field("varName")), "sharedVarCoverage", false, false, 1 << 8);
	}

	@Override
	CovBufferPolicy getBufferPolicy(CovBufferPolicy recommended) {
		// Ignores the recommendation, which is why passing null below is allowed; rare events get
		// a 256-byte buffer that flushes automatically.
		return CovBufferPolicy.FOR_RARE_EVENTS;
	}

	@Override
	void registerEventListener(CovTracer tracer, MainUsageReportParams params) {
		writer = tracer.writer;
		params.addSetMember("coverage", "sharedVars");
	}

	/**
	 * @return the current print writer or <code>null</code> if shared-variable coverage is off
	 */
	public PrintWriter getWriterIfSpecifiedOrNull(ContestPropertiesHolder holder, MainUsageReportParams params) {
		registerAndStartIfNeeded(holder, null, params);
		// Stays null when sharedVarCoverage is off or the writer reported an error.
		return writer;
	}

}
