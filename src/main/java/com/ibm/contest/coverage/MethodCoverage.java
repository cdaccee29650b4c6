/*
 * Records method coverage. When methodCoverage is on, a method-entry listener forwards each
 * entered method's location string to a locking tracer that keys strings by reference. Each method
 * location instance is thus written once to the methods trace until the trace resets.
 */
package com.ibm.contest.coverage;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.codelocation.LocationFields;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.MethodEntryListener;

import java.util.Collection;

/**
 * Tracks method executions.
 */
public class MethodCoverage extends CovType {
	public static final String NAME = "methods";

	private static final class EventListener implements MethodEntryListener {
		final CovTracer tracer;
		
		EventListener(CovTracer tracer) {
			this.tracer = tracer;
		}

		public void methodEntryEvent(String methodName) {
			tracer.handleTask(methodName);
		}
	}

	public MethodCoverage() {
		// Initial capacity 8192, as 1 << 13; locking and identity semantics are both on, as for
		// basic blocks.
		super(NAME, getFields(), "methodCoverage", true, true, 1 << 13);
	}

	private static Collection<Field> getFields() {
		LocationFields fields = new LocationFields();
		// opType, line and serialNumber start excluded from focus, leaving the other location
		// fields shown by default.
		fields.excludeByDefaultInFocus("opType");
		fields.excludeByDefaultInFocus("line");
		fields.excludeByDefaultInFocus("serialNumber");
		return fields.get();
	}

	/* (non-Javadoc)
	 * @see com.ibm.contest.coverage.CovType#registerEventListener(com.ibm.contest.coverage.CovTracer, com.ibm.contest.MainUsageReportParams)
	 */
	@Override
	void registerEventListener(CovTracer tracer, MainUsageReportParams params) {
		Registrar.addListener(new EventListener(tracer), ListenerType.METHOD_ENTRY, true);
		params.addSetMember("coverage", "method");
	}

	/* (non-Javadoc)
	 * @see com.ibm.contest.coverage.CovType#getBufferPolicy(com.ibm.contest.coverage.CovBufferPolicy)
	 */
	@Override
	CovBufferPolicy getBufferPolicy(CovBufferPolicy recommended) {
		return recommended;
	}

}
