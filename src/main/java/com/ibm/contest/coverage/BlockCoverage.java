/*
 * Records basic-block coverage. When the basicBlockCoverage property is on, CovType builds a
 * tracer and calls registerEventListener. That hooks a block-entry listener, which forwards each
 * entered location string to the tracer, so each location instance is written once to the
 * basicBlocks trace until the trace resets.
 */
package com.ibm.contest.coverage;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.codelocation.LocationFields;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.BasicBlockEntryListener;

import java.util.Collection;

/**
 * This class handles basic block coverage measurement.
 */
public class BlockCoverage extends CovType {
	/**
	 * Also names this type's inner trace directory, through the name passed to CovType.
	 */
	public static final String NAME = "basicBlocks";
	
	private static final class EventListener implements BasicBlockEntryListener {
		final CovTracer tracer;
		
		EventListener(CovTracer tracer) {
			this.tracer = tracer;
		}

		public void basicBlockEntryEvent(String location) {
			tracer.handleTask(location);
		}
	}

	public BlockCoverage() {
		// Locking is on, and location strings are deduplicated by reference identity; 8192 is the
		// initial capacity of the reported-task map.
		super(NAME, getFields(), "basicBlockCoverage", true, true, 8192);
	}

	private static Collection<Field> getFields() {
		LocationFields fields = new LocationFields();
		fields.multipleLines();
		fields.excludeByDefaultInFocus("opType");
		return fields.get();
	}

	/* (non-Javadoc)
	 * @see com.ibm.contest.coverage.CovType#registerEventListener(com.ibm.contest.coverage.CovTracer, com.ibm.contest.MainUsageReportParams)
	 */
	@Override
	void registerEventListener(CovTracer tracer, MainUsageReportParams params) {
		// The tracer is reached only through this listener; params adds block to the coverage set.
		Registrar.addListener(new EventListener(tracer), ListenerType.BASIC_BLOCK, true);
		params.addSetMember("coverage", "block");
	}

	/* (non-Javadoc)
	 * @see com.ibm.contest.coverage.CovType#getBufferPolicy(com.ibm.contest.coverage.CovBufferPolicy)
	 */
	@Override
	CovBufferPolicy getBufferPolicy(CovBufferPolicy recommended) {
		return recommended;
	}
}
