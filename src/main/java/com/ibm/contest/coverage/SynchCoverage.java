package com.ibm.contest.coverage;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.codelocation.LocationFields;
import com.ibm.contest.config.ContestPropertiesHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Synchronization coverage: for each synchronized block (kind 0) and wait call (kind 1), which of
 * its events happened. A task is the location followed by the kind and the event; the events of
 * kind 0 are 0 reached, 1 blocked another thread, 2 was blocked, 3 entered recursively; of kind 1,
 * 0 waited and 4 waited again in the same synchronized block.
 */
public class SynchCoverage extends CovType {
	public static final String NAME = "synchronization";

	private static final int[][] EVENTS_OF_KIND = { { 0, 1, 2, 3 }, { 0, 4 } };

	/** Stays null while this coverage is off. */
	private volatile EventListener listener = null;

	/** Gets the synchronization events from LocksInfoImpl, which listens to the monitors. */
	public static class EventListener {
		private final CovTracer tracer;

		EventListener(CovTracer tracer) {
			this.tracer = tracer;
		}

		public void report(String location, int kind, int event) {
			tracer.handleTask(task(location, kind, event));
		}
	}

	public SynchCoverage() {
		// Tasks are new strings, so they are told apart by equality, not identity.
		super(NAME, getFields(), "synchronizationCoverage", true, false, 1 << 8);
	}

	private static Collection<Field> getFields() {
		LocationFields fields = new LocationFields();
		fields.excludeByDefaultInFocus("opType");
		fields.excludeByDefaultInFocus("serialNumber");
		Collection<Field> result = new ArrayList<Field>(fields.get());
		for (String name : new String[] { "constructType", "eventType" }) {
			Field field = new Field(name);
			field.setInteger(true);
			result.add(field);
		}
		return result;
	}

	/** The one text of a task, in the tasks files and in the traces alike. */
	private static String task(String location, int kind, int event) {
		return location + ' ' + kind + ' ' + event;
	}

	/** Adds the tasks of every event that the construct at the location can have. */
	public static void addTasks(String location, List<String> holderOrNull, int kind) {
		if (holderOrNull != null) {
			for (int event : EVENTS_OF_KIND[kind]) {
				holderOrNull.add(task(location, kind, event));
			}
		}
	}

	@Override
	CovBufferPolicy getBufferPolicy(CovBufferPolicy recommended) {
		// Each task is written once, so writes are rare.
		return CovBufferPolicy.FOR_RARE_EVENTS;
	}

	@Override
	void registerEventListener(CovTracer tracer, MainUsageReportParams params) {
		// Not registered with the Registrar: LocksInfoImpl hands the events on.
		listener = new EventListener(tracer);
		params.addSetMember("coverage", "synchronization");
	}

	/**
	 * @return the listener of synchronization events, or <code>null</code> if this coverage is off
	 */
	public EventListener createEventListenerIfSpecifiedOrNull(ContestPropertiesHolder holder,
			MainUsageReportParams params) {
		registerAndStartIfNeeded(holder, null, params);
		return listener;
	}
}
