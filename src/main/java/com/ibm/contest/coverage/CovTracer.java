/*
 * Writes each distinct coverage task once to one trace. The constructor builds a TraceWriter from
 * the buffer policy and header. handleTask records tasks in a map and prints a task's toString
 * only on its first insertion. A trace reset clears the map, so tasks print again in the new
 * trace.
 */
package com.ibm.contest.coverage;

import com.ibm.contest.runtime.TraceWriter;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A single coverage tracer.
 * Encapsulates a trace writing coverage record according to some {@link CovType}.
 */
class CovTracer {
	final TraceWriter writer;
	private final Map<Object, Boolean> reportedTasks;
	private final Object LOCK;
	
	CovTracer(String name, CovBufferPolicy policy, boolean needsSynch, boolean identitySemantics, 
			int initialCapacity, String traceHeader) {
		writer = new TraceWriter.Builder(name)
			.setBufferSize(policy.bufferSize)
			.setAutoFlush(policy.autoFlush)
			.setTraceResetListener(traceResetListener)
			.setTraceHeader(traceHeader)
			.build();
		// A null lock means no synchronization is used at all.
		LOCK = needsSynch ? new Object() : null;
		reportedTasks =
			identitySemantics ?
				new IdentityHashMap<Object, Boolean>(initialCapacity) :
				new HashMap<Object, Boolean>(initialCapacity);
	}

	/**
	 * Instance initializers run before the constructor body, so this listener is already set when
	 * it is passed to the builder.
	 */
	private final TraceWriter.TraceResetListener traceResetListener = new TraceWriter.TraceResetListener() {
		/* (non-Javadoc)
		 * @see com.ibm.contest.runtime.TraceWriter.TraceResetListener#beforeTraceReset()
		 */
		public void beforeTraceReset() {
			reportedTasks.clear();
		}
	};

	void handleTask(Object task) {
		if (LOCK != null) {
			// Tasks already reported skip the lock; the put inside addAndPrint still decides
			// whether anything is printed.
			if (!reportedTasks.containsKey(task)) {
				synchronized (LOCK) {
					addAndPrint(task);
				}
			}
		} else {
			addAndPrint(task);
		}
	}

	private void addAndPrint(Object task) {
		if (reportedTasks.put(task, Boolean.TRUE) == null)
			writer.println(task.toString());
	}
}
