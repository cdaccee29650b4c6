/*
 * Records, per thread, the ordered chain of monitors that thread currently holds, and writes each
 * distinct chain of nested lock acquisitions once to a "lockChains" trace. When the property is
 * set, init registers a single tracer for after-enter and before-exit events. Each enter appends
 * to the calling thread's LockChain. Each exit first hands the chain to register, but only if it
 * grew since the last report, then pops the last entry. register drops recursive re-entries, skips
 * chains already in the shared set encounteredChains, and writes new ones through report.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.ListenerType;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.AfterMonitorEnterListener;
import com.ibm.contest.runtime.BeforeMonitorExitListener;
import com.ibm.contest.runtime.TraceWriter;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.ObjectEnumerator;

import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LockDisciplineTracer implements
		AfterMonitorEnterListener, BeforeMonitorExitListener {

	/**
	 * Tracing is enabled only when the PROP property is true; otherwise nothing is registered and
	 * only a message is printed.
	 */
	static void init(ContestPropertiesHolder props)
	{
		if(props.getBooleanProperty(LockDisciplineTracer.PROP,false))
		{
			Registrar.addAsAllTypes(new LockDisciplineTracer(), EnumSet.of(ListenerType.AFTER_MONITOR_ENTER,ListenerType.BEFORE_MONITOR_EXIT),false);
			VerbosePrinter.verbosePrint("lock discipline tracing is on", VerbosePrinter.INFORMATORY);
		}
		else
			VerbosePrinter.verbosePrint("lock discipline tracing is off", VerbosePrinter.INFORMATORY);
	}

	public static final String PROP =
		"lockDiscipline";
	
	public static final String DIR_NAME =
		"lockDisciplineTraces";

	/**
	 * Written after both the location and the id of every operation, so a chain of two locks
	 * becomes a line such as "locA;3;locB;7;".
	 */
	public static final char TRACE_SEPARATOR = ';';

	/**
	 * One acquisition: where it happened, the enumerator number of the lock, and whether this
	 * thread already held that lock earlier in the chain.
	 */
	private static final class LockOperation {
		final String location;
		final int lockId;
		final boolean recursive;

		LockOperation(String location, int lockId, boolean recursive) {
			this.location = location;
			this.lockId = lockId;
			this.recursive = recursive;
		}

		public boolean equals(Object o) {
			if (o == null || !(o instanceof LockOperation)) {
				return false;
			}
			final LockOperation other = (LockOperation) o;
			// Locations are compared by reference, not by string contents, and the recursive flag
			// is ignored; hashCode uses the same two parts, so the two stay consistent.
			return other.location == this.location && other.lockId == this.lockId;
		}

		public int hashCode() {
			return System.identityHashCode(this.location) + this.lockId;
		}
	}

	private final class LockChain {

		final LinkedList<LockOperation> chain = new LinkedList<LockOperation>();
		/**
		 * Stays true from an add until the next release reports the chain. For enter A, enter B,
		 * exit B, exit A, only [A,B] is reported, because the exit of A follows no new
		 * acquisition.
		 */
		boolean atGrowth = false;
		int uniqueSize = 0;

		void add(Object o, String location) {
			int objectId = ObjectEnumerator.getNumber(o);
			boolean recursive = false;
			// An acquisition counts as recursive if any entry already in the chain has the same
			// lock id.
			for (LockOperation cur: chain) {
				if (cur.lockId == objectId) {
					recursive = true;
					break;
				}
			}
			chain.addLast(new LockOperation(location, objectId, recursive));
			if (!recursive) {
				uniqueSize++;
			}
			atGrowth = true;
		}

		void reportAndRemove() {
			if (atGrowth) {
				LockDisciplineTracer.this.register(chain);
				atGrowth = false;
			}
			// Always drops the newest entry, whichever lock is passed, so the chain relies on
			// exits matching enters in nested order.
			chain.removeLast();
		}
	}

	// holds information about the locks that each thread holds at the moment
	private ThreadLocal<LockChain> lockChain = new ThreadLocal<LockChain>() {
		// Each thread starts with its own empty chain on first access.
		protected LockChain initialValue() {
			return new LockChain();
		}
	};
	/**
	 * Shared across all threads. It holds copies, so later changes to a thread's live chain do not
	 * alter stored entries.
	 */
	private final Set<LinkedList<LockOperation>> encounteredChains =
			ConcurrentHashMap.newKeySet();

	private final Object LOCK = new Object();

	private final PrintWriter writer = 
		new TraceWriter.Builder(DIR_NAME).setFilenamePrefix("lockChains").build();
	
	private LockDisciplineTracer() {
	}

	public void afterMonitorEnterEvent(String location, Object lock) {
		lockChain.get().add(lock, location);
	}

	public void beforeMonitorExitEvent(String location, Object lock) {
		lockChain.get().reportAndRemove();
	}

	/**
	 * Registers the currently acquired locks
	 */
	private void register(LinkedList<LockOperation> cur) {
		boolean report = true;
		LinkedList<LockOperation> copy = new LinkedList<LockOperation>();
		for (LockOperation lock: cur) {
			if (!lock.recursive) {
				copy.addLast(lock);
			}
		}
		while (copy.size() > 0) {
			// The unsynchronized check skips the lock for chains that are already known. The
			// recheck under LOCK ensures that two threads with the same new chain report it only
			// once.
			if (encounteredChains.contains(copy)) {
				break;
			}
			synchronized (this.LOCK) {
				if (encounteredChains.contains(copy)) {
					break;
				} else {
					// After this add, the next pass finds copy in the set and leaves the loop, so
					// a new chain is stored and written once.
					encounteredChains.add(new LinkedList<LockOperation>(copy));
					if (report) {
						report(copy);
						report = false;
					}
				}
			}
		}
	}

	private void report(LinkedList<LockOperation> chain) {
		for (LockOperation lock: chain) {
			writer.print(lock.location);
			writer.print(TRACE_SEPARATOR);
			writer.print(lock.lockId);
			writer.print(TRACE_SEPARATOR);
		}
		writer.println();
	}
}
