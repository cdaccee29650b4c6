/*
 * Records coverage of pairs of consecutive concurrency-related events across threads. One listener
 * receives monitor, notify, wait, start, interrupt, variable, array-cell and concurrent-method
 * events. It pairs each event's location with the location of the event just before it, whichever
 * thread ran that one, and flags whether the thread changed. Each distinct pair goes once to the
 * locationPairs trace until the trace resets, printed as the two locations followed by t or f. A
 * test reset makes the next pair start from a dummy location.
 */
package com.ibm.contest.coverage;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.codelocation.LocationFields;
import com.ibm.contest.codelocation.LocationGeneratorForMethod;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.AfterArrayCellReadListener;
import com.ibm.contest.runtime.AfterArrayCellWriteListener;
import com.ibm.contest.runtime.AfterInterruptListener;
import com.ibm.contest.runtime.AfterMonitorEnterListener;
import com.ibm.contest.runtime.AfterMonitorExitListener;
import com.ibm.contest.runtime.AfterNotifyListener;
import com.ibm.contest.runtime.AfterStartListener;
import com.ibm.contest.runtime.AfterVarReadListener;
import com.ibm.contest.runtime.AfterVarWriteListener;
import com.ibm.contest.runtime.AfterWaitListener;
import com.ibm.contest.runtime.BeforeArrayCellReadListener;
import com.ibm.contest.runtime.BeforeArrayCellWriteListener;
import com.ibm.contest.runtime.BeforeInterruptListener;
import com.ibm.contest.runtime.BeforeMonitorEnterListener;
import com.ibm.contest.runtime.BeforeMonitorExitListener;
import com.ibm.contest.runtime.BeforeNotifyListener;
import com.ibm.contest.runtime.BeforeStartListener;
import com.ibm.contest.runtime.BeforeVarReadListener;
import com.ibm.contest.runtime.BeforeVarWriteListener;
import com.ibm.contest.runtime.BeforeWaitListener;
import com.ibm.contest.runtime.TestResetListener;
import com.ibm.contest.runtimecore.AfterConcurrentMethodListener;
import com.ibm.contest.runtimecore.BeforeConcurrentMethodListener;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Matches pairs of concurrent-sensitive events even when the corresponding events are in different threads.
 */
public class LocationPairsCoverage extends CovType {

	/**
	 * One pair task. CovTracer uses it as a HashMap key, because this type is built without
	 * identity semantics, so equals and hashCode decide what counts as a duplicate.
	 */
	private static final class Task {
		final String oldLocation;
		final String newLocation;
		/**
		 * True when this event ran on a different thread from the event before it.
		 */
		final boolean interfered;
		
		Task(String oldLocation, String newLocation, boolean interfered) {
			super();
			this.oldLocation = oldLocation;
			this.newLocation = newLocation;
			this.interfered = interfered;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof Task) {
				Task other = (Task)obj;
				// Locations compare by reference, not by content, so two tasks match only when the
				// same String instances recur; this keeps equals consistent with the
				// identity-based hashCode.
				return oldLocation == other.oldLocation && newLocation == other.newLocation && interfered == other.interfered;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			// Sums the two identity hashes and adds 1 for tasks that are not interfered, so equal
			// tasks get equal hashes. Tasks with the same two locations in swapped order collide
			// here, but equals still tells them apart.
			return System.identityHashCode(oldLocation) + 
			System.identityHashCode(newLocation) + (interfered ? 0 : 1);
		}
		
		@Override
		public String toString() {
			// For example, locations L1 and L2 with a thread switch print as "L1 L2 t".
			return new StringBuilder(oldLocation).append(' ').append(newLocation).append(' ').append(interfered ? 't' : 'f').toString();
		}
	}
	
	private static final class EventListener implements AfterArrayCellReadListener, AfterArrayCellWriteListener, AfterInterruptListener, AfterMonitorEnterListener, AfterMonitorExitListener, AfterNotifyListener, AfterStartListener, AfterVarReadListener, AfterVarWriteListener, AfterWaitListener, BeforeArrayCellReadListener, BeforeArrayCellWriteListener, BeforeInterruptListener, BeforeMonitorEnterListener, BeforeMonitorExitListener, BeforeNotifyListener, BeforeStartListener, BeforeVarReadListener, BeforeVarWriteListener, BeforeWaitListener, BeforeConcurrentMethodListener, AfterConcurrentMethodListener, TestResetListener {
		final CovTracer tracer;
		/**
		 * State of the last event seen across all threads, guarded by LOCK.
		 */
		String previousLocation;
		/**
		 * Starts null, so the first pair after construction is always marked interfered, since no
		 * current thread equals null.
		 */
		Thread previousThread;
		final Object LOCK = new Object();

		EventListener(CovTracer tracer) {
			this.tracer = tracer;
			// Seeds the previous location so the first event pairs with the dummy location rather
			// than null; new StringBuilder in Task.toString would reject a null with
			// NullPointerException.
			resetLocation();
		}

		/**
		 * Only the location is reset; previousThread keeps the last thread, so the first pair
		 * after a reset still compares against it.
		 */
		private void resetLocation() {
			synchronized (LOCK) {
				previousLocation = LocationGeneratorForMethod.getDummyConcurrentEventLocation();
			}
		}

		/* (non-Javadoc)
		 * @see com.ibm.contest.runtime.TestResetListener#testResetEvent()
		 */
		public void testResetEvent() {
			resetLocation();
		}

		void handleLocation(String location) {
			Task task;
			// Read before the lock so that the lock covers only the swap of the saved state.
			Thread currentThread = Thread.currentThread();
			synchronized (LOCK) {
				// Reading the old state and storing the new one in one critical section means two
				// threads never take the same predecessor, so no pair is doubled.
				String oldLocation = previousLocation;
				Thread oldThread = previousThread;
				previousThread = currentThread;
				previousLocation = location;
				task = new Task(oldLocation, location, currentThread != oldThread);
			}
			// The tracer is called outside LOCK; it takes its own lock, because this type is built
			// with needsSynch true.
			tracer.handleTask(task);
		}

		/**
		 * Every callback below ignores its other arguments and passes only the location, so all
		 * event kinds share one sequence of pairs.
		 */
		public void beforeMonitorEnterEvent(String opTypeFullLocation,
				Object lock) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeMonitorExitEvent(String opTypeFullLocation, Object lock) {
			handleLocation(opTypeFullLocation);
		}

		public void afterMonitorEnterEvent(String opTypeFullLocation,
				Object lock) {
			handleLocation(opTypeFullLocation);
		}

		public void afterMonitorExitEvent(String opTypeFullLocation,
				Object lock) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * Both interrupt overloads, for a Thread and for a ThreadGroup, feed the same sequence.
		 */
		public void beforeInterruptEvent(String opTypeFullLocation,
				Thread target) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeInterruptEvent(String opTypeFullLocation,
				ThreadGroup target) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * After-events are recorded even when exceptionThrown is non-null, so a failed operation
		 * still forms a pair.
		 */
		public void afterInterruptEvent(String opTypeFullLocation,
				Thread target, Exception exceptionThrown) {
			handleLocation(opTypeFullLocation);
		}

		public void afterInterruptEvent(String opTypeFullLocation,
				ThreadGroup target, Exception exceptionThrown) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeNotifyEvent(String opTypeFullLocation, Object lock) {
			handleLocation(opTypeFullLocation);
		}

		public void afterNotifyEvent(String opTypeFullLocation, Object lock,
				Exception exceptionThrown) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeStartEvent(String opTypeFullLocation,
				Thread startedThread) {
			handleLocation(opTypeFullLocation);
		}

		public void afterStartEvent(String opTypeFullLocation,
				Thread startedThread, Exception exceptionThrown) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * Timeout and nanos play no part; each wait yields two events, one before it and one
		 * after.
		 */
		public void beforeWaitEvent(String opTypeFullLocation, Object lock,
				long timeout, int nanos) {
			handleLocation(opTypeFullLocation);
		}

		public void afterWaitEvent(String opTypeFullLocation, Object lock,
				long timeout, int nanos, Exception exceptionThrown) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * Concurrent-method events come from separate runtimecore interfaces but join the same
		 * sequence.
		 */
		public void beforeConcurrentMethodEvent(String opTypeFullLocation) {
			handleLocation(opTypeFullLocation);
		}

		public void afterConcurrentMethodEvent(String opTypeFullLocation) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * The before-read callback carries no value. The typed before-write and after-read or
		 * after-write variants below differ only in the value type, and all reduce to the
		 * location.
		 */
		public void beforeVarReadEvent(String opTypeFullLocation,
				String varName, Object target, String declaredType) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeBooleanVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, boolean value) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeDoubleVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, double value) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeFloatVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, float value) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeIntegralVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, long value, int typeCode) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeRefVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, Object value,
				String declaredType) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * Array-cell callbacks ignore the array, index and value, so accesses to different cells
		 * at one location form the same pair.
		 */
		public void beforeArrayCellReadEvent(String opTypeFullLocation,
				Object array, int index) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeDoubleArrayCellWriteEvent(String opTypeFullLocation,
				Object array, int index, double value) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeFloatArrayCellWriteEvent(String opTypeFullLocation,
				Object array, int index, float value) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * Here typeCode comes before index, unlike in the double and float variants; neither
		 * argument is used.
		 */
		public void beforeIntegralArrayCellWriteEvent(
				String opTypeFullLocation, Object array, int typeCode,
				int index, long value) {
			handleLocation(opTypeFullLocation);
		}

		public void beforeRefArrayCellWriteEvent(String opTypeFullLocation,
				Object array, int index, Object value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterBooleanVarReadEvent(String opTypeFullLocation,
				String varName, Object target, boolean value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterDoubleVarReadEvent(String opTypeFullLocation,
				String varName, Object target, double value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterFloatVarReadEvent(String opTypeFullLocation,
				String varName, Object target, float value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterIntegralVarReadEvent(String opTypeFullLocation,
				String varName, Object target, long value, int typeCode) {
			handleLocation(opTypeFullLocation);
		}

		public void afterRefVarReadEvent(String opTypeFullLocation,
				String varName, Object target, Object value,
				String declaredType) {
			handleLocation(opTypeFullLocation);
		}

		public void afterBooleanVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, boolean value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterDoubleVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, double value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterFloatVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, float value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterIntegralVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, long value, int typeCode) {
			handleLocation(opTypeFullLocation);
		}

		public void afterRefVarWriteEvent(String opTypeFullLocation,
				String varName, Object target, Object value,
				String declaredType) {
			handleLocation(opTypeFullLocation);
		}

		public void afterDoubleArrayCellReadEvent(String opTypeFullLocation,
				Object array, int index, double value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterFloatArrayCellReadEvent(String opTypeFullLocation,
				Object array, int index, float value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterIntegralArrayCellReadEvent(String opTypeFullLocation,
				Object array, int typeCode, int index, long value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterRefArrayCellReadEvent(String opTypeFullLocation,
				Object array, int index, Object value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterDoubleArrayCellWriteEvent(String opTypeFullLocation,
				Object array, int index, double value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterFloatArrayCellWriteEvent(String opTypeFullLocation,
				Object array, int index, float value) {
			handleLocation(opTypeFullLocation);
		}

		/**
		 * A listener interface added to the class list needs its own method here forwarding to
		 * handleLocation.
		 */
		public void afterIntegralArrayCellWriteEvent(
				String opTypeFullLocation, Object array, int typeCode,
				int index, long value) {
			handleLocation(opTypeFullLocation);
		}

		public void afterRefArrayCellWriteEvent(String opTypeFullLocation,
				Object array, int index, Object value) {
			handleLocation(opTypeFullLocation);
		}
	}
	
	/**
	 * Built with locking on and identity semantics off, so CovTracer keys each Task by its equals
	 * and hashCode; 1 << 13 gives an initial map capacity of 8192.
	 */
	public LocationPairsCoverage() {
		super("locationPairs", getFields(), "concurrentEventPairsCoverage", true, false, 1 << 13);
	}

	/**
	 * Header order is the first location's fields suffixed 1, then the second's suffixed 2, then
	 * interfered, matching the old, new, interfered order of Task.toString.
	 */
	private static Collection<Field> getFields() {
		LocationFields firstFields = new LocationFields();
		firstFields.addSuffixToAllFieldNames('1');
		LocationFields secondFields = new LocationFields();
		secondFields.addSuffixToAllFieldNames('2');
		Collection<Field> fields = new LinkedList<Field>();
		fields.addAll(firstFields.get());
		fields.addAll(secondFields.get());
		fields.add(new Field("interfered"));
		return fields;
	}

	/* (non-Javadoc)
	 * @see com.ibm.contest.coverage.CovType#getBufferPolicy(com.ibm.contest.coverage.CovBufferPolicy)
	 */
	@Override
	CovBufferPolicy getBufferPolicy(CovBufferPolicy recommended) {
		return recommended;
	}

	/* (non-Javadoc)
	 * @see com.ibm.contest.coverage.CovType#registerEventListener(com.ibm.contest.coverage.CovTracer, com.ibm.contest.MainUsageReportParams)
	 */
	@Override
	void registerEventListener(CovTracer tracer, MainUsageReportParams params) {
		// A single listener instance goes to Registrar.addAsAllTypes, so whatever event kinds it
		// is registered for share one previous-event state.
		Registrar.addAsAllTypes(new EventListener(tracer));
		params.addSetMember("coverage", "pairs");
	}
	
}
