/*
 * Tracks, for every lock object seen in monitor or wait events, which thread holds it, where it
 * was acquired, which threads are about to enter it and which are waiting on it, and can also feed
 * synchronization coverage. init creates the single static instance when coverage is requested or
 * "lockStatus" is set, and registers it for six event types. Each event method takes LOCK, finds
 * or creates the lock's LockInfoImpl in lockToLockInfo, and delegates to it. printReport lists the
 * locks in creation order. testResetEvent discards entries for locks that no thread is touching.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.UsageReportSender;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.coverage.SynchCoverage;
import com.ibm.contest.runtime.AfterMonitorEnterListener;
import com.ibm.contest.runtime.AfterWaitListener;
import com.ibm.contest.runtime.BeforeMonitorEnterListener;
import com.ibm.contest.runtime.BeforeMonitorExitListener;
import com.ibm.contest.runtime.BeforeWaitListener;
import com.ibm.contest.runtime.TestResetListener;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.MutableInt;
import com.ibm.contest.utils.LocksInfo;
import com.ibm.contest.utils.Miscellaneous;
import com.ibm.contest.utils.ProgramLocationParser;
import com.ibm.contest.utils.WeakIdentityHashMap;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of {@link com.ibm.contest.utils.LocksInfo}
 */
public final class LocksInfoImpl
	extends LocksInfo
	implements BeforeMonitorEnterListener, AfterMonitorEnterListener, BeforeMonitorExitListener,
		BeforeWaitListener, AfterWaitListener, TestResetListener {
	/**
	 * Initialization
	 */
	static void init(ContestPropertiesHolder props, MainUsageReportParams usageReportParams) {
		// The coverage listener is null unless coverage is specified, and a non-null listener
		// enables collection even without "lockStatus".
		final SynchCoverage.EventListener listener = 
			(new SynchCoverage()).createEventListenerIfSpecifiedOrNull(props, usageReportParams);
		if ((listener != null) || (props.getBooleanProperty("lockStatus", false))) {
			VerbosePrinter.verbosePrint("locks info is being collected", VerbosePrinter.INFORMATORY);
			instance = new LocksInfoImpl(listener);
			Registrar
				.addAsAllTypes(
					instance, EnumSet.of(
						ListenerType.BEFORE_MONITOR_ENTER, ListenerType.AFTER_MONITOR_ENTER,
						ListenerType.BEFORE_MONITOR_EXIT, ListenerType.BEFORE_WAIT,
						ListenerType.AFTER_WAIT, ListenerType.TEST_RESET), false);
		} else {
			VerbosePrinter.verbosePrint("locks info is not collected", VerbosePrinter.INFORMATORY);
			// A null instance makes getInstance return null and makes printReport_ print an error
			// line.
			instance = null;
		}
	}

	/** may be null if coverage is not needed */
	private final SynchCoverage.EventListener synchCov;

	private LocksInfoImpl(final SynchCoverage.EventListener synchCov) {
		this.synchCov = synchCov;
	}

	/** it is set to null when not used */
	private static volatile LocksInfo instance = null;

	/**
	 * Initializes ConTest state if needed, wrapping an IOException as a RuntimeException, and
	 * sends a usage report before returning the instance, which may be null.
	 */
	public static LocksInfo getInstance() {
		try {
			StateHolder.initIfNotYetSet(State.TEST_STATICALLY_INSTRUMENTED_CLASSES);
		} catch (IOException e) {
			throw new RuntimeException("could not initialize ConTest", e);
		}
		UsageReportSender.sendSpecialOpReport("lockStatus");
		return instance;
	}

	public static void printReport_(PrintStream out) {
		// A null stream falls back to standard output.
		if (out == null) {
			out = System.out;
		}

		if (instance == null) {
			out.println("Error: lock status report requested but not enabled");
		} else {
			instance.printReport(out);
		}
	}

	// public interface

	/**
	 * Returns an unmodifiable view of the locks info map.
	 */
	public Map<Object, LockInfoImpl> getLocksInfo() {
		// The view reflects the live map, so it changes as events keep arriving.
		return Collections.unmodifiableMap(lockToLockInfo);
	}

	/**
	 * Returns the info for the given lock.
	 */
	public LockInfo getInfoFor(Object lock) {
		synchronized (LOCK) {
			return lockToLockInfo.get(lock);
		}
	}

	/**
	 * State of one lock. It is changed only from the outer event methods, which all hold the outer
	 * LOCK.
	 */
	private static final class LockInfoImpl implements LockInfo {
		/** may be null if coverage is not needed */
		private final SynchCoverage.EventListener synchCov;

		private final int instanceNumber;

		LockInfoImpl(final SynchCoverage.EventListener synchCov) {
			this.synchCov = synchCov;
			// Taken from a static counter at creation, so numbers follow the order in which locks
			// were first seen; printReport sorts by them.
			this.instanceNumber = lockSerialNum++;
		}

		private Thread holdingThread = null;

		public Thread getHoldingThread() {
			return holdingThread;
		}

		private String acquiringLocation = null;

		/**
		 * Returns the location in the source code which attempted to acquire the lock and is the one
		 * that got it.
		 */
		public String getAcquiringLocation() {
			return acquiringLocation;
		}

		private ThreadLocal<String> threadAcquiringLocation = new ThreadLocal<String>();

		/**
		 * Per-thread count of nested enters of this lock, which lets the holder be cleared only at
		 * the outermost exit.
		 */
		private SynchStack synchStack = new SynchStack();
		
		public int getLockingDepth() {
			return synchStack.get().intValue();
		}

		private final WeakIdentityHashMap<Thread, String> threadsBeforeMonitorEnter =
				new WeakIdentityHashMap<Thread, String>(128);

		/**
		 * Returns an unmodifiable view of the threads about to enter the monitor.
		 */
		public Map<Thread, String> getThreadsBeforeMonitorEnter() {
			return Collections.unmodifiableMap(threadsBeforeMonitorEnter);
		}

		private final WeakIdentityHashMap<Thread, String> waiting =
				new WeakIdentityHashMap<Thread, String>(8);

		/**
		 * Returns an unmodifiable view of the waiting threads.
		 */
		public Map<Thread, String> getWaitingThreads() {
			return Collections.unmodifiableMap(waiting);
		}

		/**
		 * Holding is checked first, so a holding thread is reported as HOLDING even if it also
		 * appears in another map.
		 */
		public ThreadState getThreadState(Thread t) {
			if (t == holdingThread) {
				return ThreadState.HOLDING;
			}
			if (threadsBeforeMonitorEnter.containsKey(t)) {
				return ThreadState.BEFORE_MONITOR_ENTER;
			}
			if (waiting.containsKey(t)) {
				return ThreadState.IN_WAIT;
			}
			return ThreadState.NOT_TOUCHING;
		}

		/**
		 * This is a map for faster coverage computation. It maps thread to waiting locations (locations
		 * where they have waited) performed since the last monitor exit.
		 */
		private ThreadLocal<Collection<String>> didWaitInLastSynchBlock =
				new ThreadLocal<Collection<String>>();

		public boolean isEmpty() {
			return holdingThread == null && threadsBeforeMonitorEnter.isEmpty() && waiting.isEmpty();
		}

		/**
		 * Called before a thread enters a synchronized block.
		 */
		void beforeMonitorEnter(final String location) {
			final Thread curThread = Thread.currentThread();

			// A thread that already holds the lock is re-entering, so it is not recorded as about
			// to enter. afterMonitorEnter then finds no location and keeps the original acquiring
			// location.
			if (holdingThread != curThread) {
				threadsBeforeMonitorEnter.put(curThread, location);

				if (synchCov != null) {
					// When another thread holds the lock, coverage receives both the entering
					// location and the holder's acquiring location.
					if (holdingThread != null) {
						// someone already has the lock (thus it is a synch proper)
						synchCov.report(location, 0, 2);
						synchCov.report(acquiringLocation, 0, 1);
					}
				}
			} else if (synchCov != null) {
				// another recursive monitor enter
				synchCov.report(location, 0, 3);
			}
		}

		/**
		 * Called after a thread enters a synchronized block successfully.
		 */
		void afterMonitorEnter() {
			final Thread curThread = Thread.currentThread();

			synchStack.get().increment();

			holdingThread = curThread;

			// On a recursive enter this is null, so acquiringLocation still names the outermost
			// acquisition.
			final String location = threadsBeforeMonitorEnter.remove(curThread);
			if (location != null) {
				acquiringLocation = location;
				threadAcquiringLocation.set(location);
			}
		}

		/**
		 * Called before a thread exits a synchronized block.
		 */
		void beforeMonitorExit() {
			final MutableInt depth = synchStack.get();
			depth.decrement();
			// For enter, enter, exit the depth goes 1, 2, 1, so the thread still holds the lock;
			// only the exit that brings it to 0 clears the holder.
			if (depth.intValue() == 0) {
				holdingThread = null;
			}

			if (synchCov != null) {
				// Leaving a block clears this thread's record of where it waited inside that
				// block.
				didWaitInLastSynchBlock.set(null);
			}
		}

		void beforeWait(final String location, final ThreadLocal<Boolean> inFaultyWait) {
			final Thread curThread = Thread.currentThread();

			// The flag makes afterWaitEvent skip the matching after-wait, and this lock's state is
			// left unchanged.
			if (holdingThread != curThread) {
				// programmer calls wait without get monitor
				inFaultyWait.set(Boolean.TRUE);
			} else {
				// regular case
				holdingThread = null;
				waiting.put(curThread, location);

				if (synchCov != null) {
					synchCov.report(location, 1, 0);
					final Collection<String> alreadyWaited = didWaitInLastSynchBlock.get();
					if (alreadyWaited == null) {
						final LinkedList<String> newList = new LinkedList<String>();
						newList.add(location);
						didWaitInLastSynchBlock.set(newList);
					} else {
						// A second wait at the same location within one synchronized block is
						// reported to coverage separately.
						if (alreadyWaited.contains(location)) {
							synchCov.report(location, 1, 4);
						} else {
							alreadyWaited.add(location);
						}
					}
				}
			}
		}

		void afterWait() {
			final Thread curThread = Thread.currentThread();
			waiting.remove(curThread);
			// Returning from wait means the monitor was reacquired. The acquiring location comes
			// from this thread's own last acquisition, because another thread may have overwritten
			// the shared field meanwhile.
			holdingThread = curThread;

			acquiringLocation = threadAcquiringLocation.get();
		}

		public void writeReport(PrintStream out) {
			// A lock with no holder, no entrants and no waiters gets a single line instead of
			// three sections.
			if (isEmpty()) {
				out.println("   The lock is not used by any thread");
				return;
			}
			if (holdingThread == null) {
				out.println("   The lock is not held by any thread");
			} else {
				out.print("   The lock is held by thread: ");
				out.println(Miscellaneous.getThreadString(holdingThread));
				out.print("      It was obtained at ");
				out.println(new ProgramLocationParser(acquiringLocation).getSourceLocation());
			}

			if (threadsBeforeMonitorEnter.isEmpty()) {
				out.println("   No thread is waiting to enter a synchronized block");
			} else {
				out.println("   The following threads are waiting to enter synchronized blocks:");
				printThreadToLocationMap(out, threadsBeforeMonitorEnter);
			}

			if (waiting.isEmpty()) {
				out.println("   No thread is in (or just after) wait");
			} else {
				out
					.println("   The following threads are in wait, or waiting for the lock after wait:");
				printThreadToLocationMap(out, waiting);
			}
		}

		public void printThreadToLocationMap(PrintStream out, Map<Thread, String> map) {
			// The purpose of the following code is to print in predictable order.
			final TreeMap<Thread, String> sortedMap = new TreeMap<Thread, String>(THREAD_BY_NAME_COMPARATOR);
			sortedMap.putAll(map);

			for (Map.Entry<Thread, String> entry: sortedMap.entrySet()) {
				final Thread thread = entry.getKey();

				out.println("      " + Miscellaneous.getThreadString(thread) + ", at "
						+ new ProgramLocationParser(entry.getValue()).getSourceLocation());
			}
		}
	}

	/**
	 * the map that connects an lock to the lock info
	 */
	private WeakIdentityHashMap<Object, LockInfoImpl> lockToLockInfo =
			new WeakIdentityHashMap<Object, LockInfoImpl>(128);

	private final Object LOCK = new Object();

	/**
	 * events listeners that store information about the locks status in each point in the program
	 */
	public void beforeMonitorEnterEvent(String location, Object lock) {
		// A null lock is ignored before any state is touched.
		if (lock == null) {
			// bad behavior, no reason to report an error here,
			// not my job.
			return;
		}

		synchronized (LOCK) {
			if (synchCov != null) {
				// Coverage receives every monitor enter, whether or not the lock is contended.
				synchCov.report(location, 0, 0);
			}

			LockInfoImpl info = lockToLockInfo.get(lock);
			// A lock's info is created on its first before-enter or before-wait event.
			if (info == null) {
				info = new LockInfoImpl(synchCov);
				lockToLockInfo.put(lock, info);
			}

			info.beforeMonitorEnter(location);
		}
	}

	public void afterMonitorEnterEvent(String location, Object lock) {
		synchronized (LOCK) {
			final LockInfoImpl info = lockToLockInfo.get(lock);
			// Relies on beforeMonitorEnterEvent having created the info for this lock.
			assert info != null;
			info.afterMonitorEnter();
		}
	}

	public void beforeMonitorExitEvent(String location, Object lock) {
		if (lock == null) {
			// bad behavior, no reason to report an error here,
			// not my job.
			return;
		}
		synchronized (LOCK) {
			final LockInfoImpl info = lockToLockInfo.get(lock);
			if (info != null) {
				info.beforeMonitorExit();
			}
		}
	}

	public void beforeWaitEvent(String location, Object lock, long timeout, int nanos) {
		// Object.wait throws for a null lock, a negative timeout, nanos outside 0..999999 or an
		// interrupted thread. These calls are marked faulty in advance and leave the state alone.
		if (lock == null || timeout < 0 || nanos < 0 || nanos > 999999
				|| Thread.currentThread().isInterrupted()) {
			inFaultyWait.set(Boolean.TRUE);
			return;
		}
		synchronized (LOCK) {
			LockInfoImpl info = lockToLockInfo.get(lock);
			// If a wait is the first event seen for a lock, the new info has no holder, so
			// beforeWait marks the wait faulty.
			if (info == null) {
				info = new LockInfoImpl(synchCov);
				lockToLockInfo.put(lock, info);
			}
			info.beforeWait(location, inFaultyWait);
		}
	}

	public void afterWaitEvent(String location, Object lock, long timeout, int nanos, Exception e) {
		// The flag is cleared for the thread's next wait. A faulty wait that threw nothing was
		// predicted wrongly, so a warning is printed; either way the state is left unchanged.
		if (inFaultyWait.get() == Boolean.TRUE) {
			inFaultyWait.set(null);
			if (e == null) {
				VerbosePrinter.verbosePrint("Warning: wait wrongly assumed faulty: " + lock + ' '
						+ timeout + ' ' + nanos, VerbosePrinter.CONTEST_ERROR);
			}
			return;
		}
		assert lock != null;
		// Any exception other than InterruptedException means wait failed without being predicted.
		// A warning is printed, and the state is still updated as if the wait had returned.
		if (e != null && !(e instanceof InterruptedException)) {
			VerbosePrinter.verbosePrint("Warning: faulty wait missed: " + e, VerbosePrinter.CONTEST_ERROR);
		}
		synchronized (LOCK) {
			final LockInfoImpl info = lockToLockInfo.get(lock);
			assert info != null;
			info.afterWait();
		}
	}

	private static final Comparator<Thread> THREAD_BY_NAME_COMPARATOR = new Comparator<Thread>() {
		public int compare(Thread o1, Thread o2) {
			// Threads of the same name are told apart by id, so none is left out of a report.
			int byName = o1.getName().compareTo(o2.getName());
			return byName != 0 ? byName : Long.compare(o1.getId(), o2.getId());
		}
	};

	private static final Comparator<LockInfoImpl> LOCK_BY_NUMBER_COMPARATOR =
			new Comparator<LockInfoImpl>() {
				public int compare(LockInfoImpl o1, LockInfoImpl o2) {
					// Equal numbers occur only for the same info, as the assertion checks, so no
					// lock is merged away in the sorted map.
					int difference = o1.instanceNumber - o2.instanceNumber;
					assert (difference == 0) ^ (o1 != o2);

					return difference;
				}
			};

	/**
	 * This is the main reporting method of this class
	 */
	public void printReport(PrintStream out) {
		synchronized (LOCK) {
			if (lockToLockInfo.isEmpty()) {
				out.println("no lock info available");
				out.println();
				return;
			}

			out.println();
			out.println("Lock status report:");
			out.println("---------------------------------");

			// Keyed by info, so locks appear in the order they were first seen rather than in hash
			// order.
			final TreeMap<LockInfoImpl, Object> sortedMap =
					new TreeMap<LockInfoImpl, Object>(LOCK_BY_NUMBER_COMPARATOR);
			for (Map.Entry<Object, LockInfoImpl> entry: lockToLockInfo.entrySet()) {
				final Object key = entry.getKey();
				sortedMap.put(entry.getValue(), key);
			}
			for (Map.Entry<LockInfoImpl, Object> entry: sortedMap.entrySet()) {
				final LockInfoImpl info = entry.getKey();
				final Object key = entry.getValue();
				out.println();
				out.println("Info for lock: " + Miscellaneous.getObjectString(key));

				info.writeReport(out);
			}

			out.println();
			out.println("End of lock status report.");
			out.println();
		}
	}

	private static class SynchStack extends ThreadLocal<MutableInt> {
		/**
		 * Each thread starts at depth 0 for each lock.
		 */
		protected MutableInt initialValue() {
			return new MutableInt();
		}
		
	}
	
	/**
	 * Used for sorting reports.
	 */
	static private int lockSerialNum = 0;
	
	public void testResetEvent(){
		synchronized (LOCK){
			// Removes only locks that no thread holds, is entering or is waiting on. Kept entries
			// keep their serial numbers, so the report order is unchanged.
			for (Iterator<LockInfoImpl> it = lockToLockInfo.values().iterator(); it.hasNext();){
				LockInfoImpl lockInfo = it.next();
				if (lockInfo.isEmpty()){
					it.remove();
				}
			}
		}
	}

	/** Per thread value: true if the current wait call is faulty. */
	private ThreadLocal<Boolean> inFaultyWait = new ThreadLocal<Boolean>();
}
