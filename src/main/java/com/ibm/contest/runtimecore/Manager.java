/*
 * Central dispatch point between the instrumented program and the registered runtime listeners.
 * Each static hook walks the array kept for one event kind and calls every listener in it with the
 * location string and the event data. addListener and removeListener, under addRemoveLock, replace
 * a listener array with a new copy that is one entry longer or shorter. A dispatch loop therefore
 * keeps walking whichever array it read when it started. prepareToReigsterListeners must run
 * before any hook fires, because it creates the empty arrays. When a begin checker is given,
 * listeners added with atEnd wait in a queue until beginConditionMet, testReset takes them out
 * again, and while the condition is awaited timeouts and sockets stay unaltered.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.TargetMethods;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.runtime.AfterArrayCellReadListener;
import com.ibm.contest.runtime.AfterArrayCellWriteListener;
import com.ibm.contest.runtime.AfterInterruptListener;
import com.ibm.contest.runtime.AfterJoinListener;
import com.ibm.contest.runtime.AfterMonitorEnterListener;
import com.ibm.contest.runtime.AfterMonitorExitListener;
import com.ibm.contest.runtime.AfterNotifyListener;
import com.ibm.contest.runtime.AfterStartListener;
import com.ibm.contest.runtime.AfterVarReadListener;
import com.ibm.contest.runtime.AfterVarWriteListener;
import com.ibm.contest.runtime.AfterWaitListener;
import com.ibm.contest.runtime.BasicBlockEntryListener;
import com.ibm.contest.runtime.BeforeArrayCellReadListener;
import com.ibm.contest.runtime.BeforeArrayCellWriteListener;
import com.ibm.contest.runtime.BeforeInterruptListener;
import com.ibm.contest.runtime.BeforeJoinListener;
import com.ibm.contest.runtime.BeforeMonitorEnterListener;
import com.ibm.contest.runtime.BeforeMonitorExitListener;
import com.ibm.contest.runtime.BeforeNotifyListener;
import com.ibm.contest.runtime.BeforeStartListener;
import com.ibm.contest.runtime.BeforeVarReadListener;
import com.ibm.contest.runtime.BeforeVarWriteListener;
import com.ibm.contest.runtime.BeforeWaitListener;
import com.ibm.contest.runtime.ClassInitializationListener;
import com.ibm.contest.runtime.MethodEntryListener;
import com.ibm.contest.runtime.MethodExitListener;
import com.ibm.contest.runtime.TestResetListener;
import com.ibm.contest.runtime.ThreadBeginListener;
import com.ibm.contest.runtime.ThreadEndListener;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.runtimecore.udp.Ct_DatagramSocket;
import com.ibm.contest.runtimecore.udp.Ct_MulticastSocket;
import com.ibm.contest.shared.MutableInt;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * All state is static and shared by every thread of the process, and every hook is a static
 * method, so callers never need an instance.
 */
public class Manager {

	/**
	 * One array per event kind. Each stays null until prepareToReigsterListeners runs, and
	 * afterwards it is only ever replaced by a new array from addOrRemoveListener, never edited in
	 * place.
	 */
	private static AfterArrayCellReadListener[] afterArrayCellReadListeners;
	private static AfterArrayCellWriteListener[] afterArrayCellWriteListeners;
	private static AfterInterruptListener[] afterInterruptListeners;
	private static AfterJoinListener[] afterJoinListeners;
	private static AfterMonitorEnterListener[] afterMonitorEnterListeners;
	private static AfterMonitorExitListener[] afterMonitorExitListeners;
	private static AfterNotifyListener[] afterNotifyListeners;
	private static AfterStartListener[] afterStartListeners;
	private static AfterVarReadListener[] afterVarReadListeners;
	private static AfterVarWriteListener[] afterVarWriteListeners;
	private static AfterWaitListener[] afterWaitListeners;
	private static BasicBlockEntryListener[] basicBlockEntryListeners;
	private static BeforeArrayCellReadListener[] beforeArrayCellReadListeners;
	private static BeforeArrayCellWriteListener[] beforeArrayCellWriteListeners;
	private static BeforeInterruptListener[] beforeInterruptListeners;
	private static BeforeJoinListener[] beforeJoinListeners;
	private static BeforeMonitorEnterListener[] beforeMonitorEnterListeners;
	private static BeforeMonitorExitListener[] beforeMonitorExitListeners;
	private static BeforeNotifyListener[] beforeNotifyListeners;
	private static BeforeStartListener[] beforeStartListeners;
	private static BeforeVarReadListener[] beforeVarReadListeners;
	private static BeforeVarWriteListener[] beforeVarWriteListeners;
	private static BeforeWaitListener[] beforeWaitListeners;
	private static MethodEntryListener[] methodEntryListeners;
	private static MethodExitListener[] methodExitListeners;
	private static TestResetListener[] testResetListeners;
	private static ThreadBeginListener[] threadBeginListeners;
	private static ThreadEndListener[] threadEndListeners;
	private static BeforeConcurrentMethodListener[] beforeConcurrentMethodListeners;
	private static AfterConcurrentMethodListener[] afterConcurrentMethodListeners;
	private static ClassInitializationListener[] classInitializationListeners;
	
	/**
	 * buffering due to the begin analyzer/checker 
	 */
	private static class Listener {
		/**
		 * The listener object and the kind it was queued for; beginConditionMet and testReset
		 * replay these pairs through addOrRemoveListener to register and unregister them.
		 */
		Object target;
		ListenerType type;
	}
	
	/**
	 * Listeners queued by addListener while a begin checker exists, guarded by addRemoveLock.
	 * Entries are not dropped when beginConditionMet registers them, so testReset can unregister
	 * the same objects and the next beginConditionMet can register them again.
	 */
	private static final List<Listener> deferredListeners = new LinkedList<Listener>();
	
	/**
	 * Set only by prepareToReigsterListeners when a checker is passed. Whether it is non-null
	 * decides if atEnd listeners are queued and if testReset re-arms the wait.
	 */
	private static BeginAtChecker beginAtChecker;
	/**
	 * True while the begin condition is awaited. It starts false, only testReset sets it and only
	 * beginConditionMet clears it. While it is true, timeouts pass through unchanged and the
	 * socket factories return plain JDK sockets.
	 */
	private static boolean waitingForBeginCondition = false;
	
	/**
	 * Reads the flag without taking addRemoveLock, like the timeout and socket code below.
	 */
	static boolean isBeginConditionMet() {
		return !waitingForBeginCondition;
	}

	/**
	 * Serializes changes to the listener arrays, the deferred queue and the writes of the begin
	 * flag; the event hooks never take it, so dispatch does not block on registration.
	 */
	private static final Object addRemoveLock = new Object();	

	/**
	 * Per-thread nesting depth of threadBegin calls, so that listeners see only the outermost
	 * begin and the outermost end on each thread.
	 */
	static ThreadLocal<MutableInt> threadRunMainStack;
	
	static {
		// Runs when the class is loaded, before any hook can be used. An IOException becomes a
		// RuntimeException, which the JVM reports as ExceptionInInitializerError, and Manager
		// cannot be used after that.
		try {
			StateHolder.initIfNotYetSet(State.TEST_STATICALLY_INSTRUMENTED_CLASSES);
		} catch (IOException e) {
			throw new RuntimeException("could not initialize ConTest", e);
		}
		assert StateHolder.isTestRuntime();
		// Each thread gets its own MutableInt on its first get, so depth counts are never shared
		// between threads.
		threadRunMainStack = new ThreadLocal<MutableInt>() {
			@Override
			protected MutableInt initialValue() {
				return new MutableInt();
			}
		};
	}

	/**
	 * Resets every listener array to empty, which also drops any earlier registrations. It must
	 * run before the first hook fires. A hook that walks a null array throws NullPointerException
	 * outside the per-listener catch, so the outer catch treats it as a listener error and halts
	 * the JVM.
	 */
	public static void prepareToReigsterListeners(MainUsageReportParams params, BeginAtChecker beginAtChecker) {
		int count = 0;
		afterArrayCellReadListeners = new AfterArrayCellReadListener[0]; ++count;
		afterArrayCellWriteListeners = new AfterArrayCellWriteListener[0]; ++count;
		afterInterruptListeners = new AfterInterruptListener[0]; ++count;
		afterJoinListeners = new AfterJoinListener[0]; ++count;
		afterMonitorEnterListeners = new AfterMonitorEnterListener[0]; ++count;
		afterMonitorExitListeners = new AfterMonitorExitListener[0]; ++count;
		afterNotifyListeners = new AfterNotifyListener[0]; ++count;
		afterStartListeners = new AfterStartListener[0]; ++count;
		afterVarReadListeners = new AfterVarReadListener[0]; ++count;
		afterVarWriteListeners = new AfterVarWriteListener[0]; ++count;
		afterWaitListeners = new AfterWaitListener[0]; ++count;
		basicBlockEntryListeners = new BasicBlockEntryListener[0]; ++count;
		beforeArrayCellReadListeners = new BeforeArrayCellReadListener[0]; ++count;
		beforeArrayCellWriteListeners = new BeforeArrayCellWriteListener[0]; ++count;
		beforeInterruptListeners = new BeforeInterruptListener[0]; ++count;
		beforeJoinListeners = new BeforeJoinListener[0]; ++count;
		beforeMonitorEnterListeners = new BeforeMonitorEnterListener[0]; ++count;
		beforeMonitorExitListeners = new BeforeMonitorExitListener[0]; ++count;
		beforeNotifyListeners = new BeforeNotifyListener[0]; ++count;
		beforeStartListeners = new BeforeStartListener[0]; ++count;
		beforeVarReadListeners = new BeforeVarReadListener[0]; ++count;
		beforeVarWriteListeners = new BeforeVarWriteListener[0]; ++count;
		beforeWaitListeners = new BeforeWaitListener[0]; ++count;
		methodEntryListeners = new MethodEntryListener[0]; ++count;
		methodExitListeners = new MethodExitListener[0]; ++count;
		testResetListeners = new TestResetListener[0]; ++count;
		threadBeginListeners = new ThreadBeginListener[0]; ++count;
		threadEndListeners = new ThreadEndListener[0]; ++count;
		beforeConcurrentMethodListeners = new BeforeConcurrentMethodListener[0]; ++count;
		afterConcurrentMethodListeners = new AfterConcurrentMethodListener[0]; ++count;
		classInitializationListeners = new ClassInitializationListener[0]; ++count;
		// count was bumped once per array, so with assertions enabled a listener kind counted in
		// ListenerType but not reset above makes this fail at startup.
		assert count == ListenerType.REAL_LISTENER_TYPE_COUNT;
		
		ContestPropertiesHolder props = StateHolder.getPropertiesAfterInit();
		// The checker is registered with atEnd false, so it always goes straight into the
		// method-entry array and sees method entries from the start, instead of waiting in the
		// queue it controls.
		if (beginAtChecker != null) {
			Manager.beginAtChecker = beginAtChecker;
			addListener(beginAtChecker, ListenerType.METHOD_ENTRY, false);
		}
		// Both callback threads are set up from the loaded properties and the usage-report
		// parameters, after every listener array exists.
		KeyboardCallbackThread.init(props, params);
		PortCallbackThread.init(props, params);
	}

	/**
	 * With atEnd set and a begin checker present, the listener is only queued and gets no events
	 * until beginConditionMet. In every other case it is registered at once. For a queued entry,
	 * the type is checked only when it is replayed, so an unsupported type fails then rather than
	 * here.
	 */
	public static void addListener(Object listener, ListenerType type, boolean atEnd) {
		synchronized(addRemoveLock) {
			// Reads beginAtChecker under the same lock that guards the queue, so a listener is
			// either queued or registered, never both.
			if (atEnd && beginAtChecker != null) {
				Listener l = new Listener();
				l.target = listener;
				l.type = type;
				deferredListeners.add(l);
			} else {
				addOrRemoveListener(listener, type, true);
			}
		}
	}

	/**
	 * Removes by identity and throws Registrar.NotRegisteredException if the listener is not in
	 * the array for that type. Queued entries are not touched, so removing a listener that is
	 * still queued throws, and beginConditionMet will still register it later.
	 */
	public static void removeListener(Object listener, ListenerType type) {
		synchronized(addRemoveLock) {
			addOrRemoveListener(listener, type, false);
		}
	}

	/**
	 * Maps a listener type to its array and stores the new array that addToOrRemoveFrom returns.
	 * Before-kinds and unpaired kinds are prepended, and the after-kinds other than
	 * AFTER_CONCURRENT_METHOD are appended. The newest before-listener therefore runs first and
	 * the newest after-listener runs last. Each cast holds because the new array keeps the old
	 * component type. A listener that does not implement that interface causes
	 * ArrayStoreException.
	 */
	private static void addOrRemoveListener(Object listener, ListenerType type, boolean isAdd) {
		switch (type) {
		case THREAD_BEGIN:
			threadBeginListeners = (ThreadBeginListener[]) 
				addToOrRemoveFrom(threadBeginListeners, listener, isAdd, true);
			break;
		case THREAD_END:
			threadEndListeners = (ThreadEndListener[]) 
				addToOrRemoveFrom(threadEndListeners, listener, isAdd, true);
			break;
		case METHOD_ENTRY:
			methodEntryListeners = (MethodEntryListener[]) 
				addToOrRemoveFrom(methodEntryListeners, listener, isAdd, true);
			break;
		case METHOD_EXIT:
			methodExitListeners = (MethodExitListener[]) 
				addToOrRemoveFrom(methodExitListeners, listener, isAdd, true);
			break;
		case BASIC_BLOCK:
			basicBlockEntryListeners = 
				(BasicBlockEntryListener[]) addToOrRemoveFrom(basicBlockEntryListeners, listener, isAdd, true);
			break;
		case BEFORE_START:
			beforeStartListeners = (BeforeStartListener[]) 
				addToOrRemoveFrom(beforeStartListeners, listener, isAdd, true);
			break;
		case AFTER_START:
			afterStartListeners = (AfterStartListener[]) 
				addToOrRemoveFrom(afterStartListeners, listener, isAdd, false);
			break;
		case BEFORE_MONITOR_ENTER:
			beforeMonitorEnterListeners = (BeforeMonitorEnterListener[]) 
				addToOrRemoveFrom(beforeMonitorEnterListeners, listener, isAdd, true);
			break;
		case AFTER_MONITOR_ENTER:
			afterMonitorEnterListeners = (AfterMonitorEnterListener[]) 
				addToOrRemoveFrom(afterMonitorEnterListeners, listener, isAdd, false);
			break;
		case BEFORE_MONITOR_EXIT:
			beforeMonitorExitListeners = (BeforeMonitorExitListener[]) 
				addToOrRemoveFrom(beforeMonitorExitListeners, listener, isAdd, true);
			break;
		case AFTER_MONITOR_EXIT:
			afterMonitorExitListeners = (AfterMonitorExitListener[]) 
				addToOrRemoveFrom(afterMonitorExitListeners, listener, isAdd, false);
			break;
		case BEFORE_WAIT:
			beforeWaitListeners = (BeforeWaitListener[]) 
				addToOrRemoveFrom(beforeWaitListeners, listener, isAdd, true);
			break;
		case AFTER_WAIT:
			afterWaitListeners = (AfterWaitListener[]) 
				addToOrRemoveFrom(afterWaitListeners, listener, isAdd, false);
			break;
		case BEFORE_NOTIFY:
			beforeNotifyListeners = (BeforeNotifyListener[]) 
				addToOrRemoveFrom(beforeNotifyListeners, listener, isAdd, true);
			break;
		case AFTER_NOTIFY:
			afterNotifyListeners = (AfterNotifyListener[]) 
				addToOrRemoveFrom(afterNotifyListeners, listener, isAdd, false);
			break;
		case BEFORE_JOIN:
			beforeJoinListeners = (BeforeJoinListener[]) 
				addToOrRemoveFrom(beforeJoinListeners, listener, isAdd, true);
			break;
		case AFTER_JOIN:
			afterJoinListeners = (AfterJoinListener[]) 
				addToOrRemoveFrom(afterJoinListeners, listener, isAdd, false);
			break;
		case BEFORE_INTERRUPT:
			beforeInterruptListeners = (BeforeInterruptListener[]) 
				addToOrRemoveFrom(beforeInterruptListeners, listener, isAdd, true);
			break;
		case AFTER_INTERRUPT:
			afterInterruptListeners = (AfterInterruptListener[]) 
				addToOrRemoveFrom(afterInterruptListeners, listener, isAdd, false);
			break;
		case BEFORE_VAR_READ:
			beforeVarReadListeners = (BeforeVarReadListener[]) 
				addToOrRemoveFrom(beforeVarReadListeners, listener, isAdd, true);
			break;
		case AFTER_VAR_READ:
			afterVarReadListeners = (AfterVarReadListener[]) 
				addToOrRemoveFrom(afterVarReadListeners, listener, isAdd, false);
			break;
		case BEFORE_VAR_WRITE:
			beforeVarWriteListeners = (BeforeVarWriteListener[]) 
				addToOrRemoveFrom(beforeVarWriteListeners, listener, isAdd, true);
			break;
		case AFTER_VAR_WRITE:
			afterVarWriteListeners = (AfterVarWriteListener[]) 
				addToOrRemoveFrom(afterVarWriteListeners, listener, isAdd, false);
			break;
		case BEFORE_ARRAY_CELL_READ:
			beforeArrayCellReadListeners = (BeforeArrayCellReadListener[]) 
				addToOrRemoveFrom(beforeArrayCellReadListeners, listener, isAdd, true);
			break;
		case AFTER_ARRAY_CELL_READ:
			afterArrayCellReadListeners = (AfterArrayCellReadListener[]) 
				addToOrRemoveFrom(afterArrayCellReadListeners, listener, isAdd, false);
			break;
		case BEFORE_ARRAY_CELL_WRITE:
			beforeArrayCellWriteListeners = (BeforeArrayCellWriteListener[])
				addToOrRemoveFrom(beforeArrayCellWriteListeners, listener, isAdd, true);
			break;
		case AFTER_ARRAY_CELL_WRITE:
			afterArrayCellWriteListeners = (AfterArrayCellWriteListener[]) 
				addToOrRemoveFrom(afterArrayCellWriteListeners, listener, isAdd,false);
			break;
		case TEST_RESET:
			testResetListeners = (TestResetListener[]) 
				addToOrRemoveFrom(testResetListeners, listener, isAdd, true);
			break;
		case BEFORE_CONCURRENT_METHOD:
			beforeConcurrentMethodListeners = (BeforeConcurrentMethodListener[])
				addToOrRemoveFrom(beforeConcurrentMethodListeners, listener, isAdd, true);
			break;
		case AFTER_CONCURRENT_METHOD:
			afterConcurrentMethodListeners = (AfterConcurrentMethodListener[]) 
				addToOrRemoveFrom(afterConcurrentMethodListeners, listener, isAdd, true);
			break;
		case CLASS_INITIALIZATION:
			classInitializationListeners = (ClassInitializationListener[]) 
				addToOrRemoveFrom(classInitializationListeners, listener, isAdd, true);
			break;
		// Any other type value is rejected here; through addListener or removeListener the
		// exception reaches the caller with the lock released.
		default:
			throw new IllegalArgumentException("unknown type in Manager.addListener");
		}
	}

	/**
	 * Chooses the helper; addToBeginning matters only when adding, since removal searches for the
	 * first identical entry wherever it sits.
	 */
	private static Object[] addToOrRemoveFrom(Object[] arr, Object listener, boolean isAdd, boolean addToBeginning) {
		if (isAdd) {
			if (addToBeginning) {
				return addFirst(arr, listener);
			} else {
				return addLast(arr, listener);
			}
		}
		return remove(arr, listener);
	}
	
	/**
	 * Registration stays open after this call: addListener and removeListener keep working, and
	 * new arrays replace old ones as before.
	 */
	public static void fireDoneRegisteringListeners() {
		PanaceaThread.startIfPanaceaClassAvailable();
	}
	
	/**
	 * Builds a new array of the same runtime component type, with the listener at index 0 and the
	 * old entries shifted up by one. For example, [A, B] plus C gives [C, A, B]. The input array
	 * is left as it was, so a dispatch loop already walking it finishes on the old contents.
	 */
	private static Object[] addFirst(Object[] arr, Object listener) {
		Class<?> cls = arr.getClass().getComponentType();
		int size = arr.length;
		Object[] toReturn;
		try {
			toReturn = (Object[]) Array.newInstance(cls, size + 1);
		} catch (NegativeArraySizeException e) {
			throw new AssertionError();
		}
		toReturn[0] = listener;
		for (int i = 0; i < size; i++) {
			toReturn[i + 1] = arr[i];
		}
		return toReturn;
	}

	/**
	 * Same copy as addFirst, but the listener goes last: [A, B] plus C gives [A, B, C].
	 */
	private static Object[] addLast(Object[] arr, Object listener) {
		Class<?> cls = arr.getClass().getComponentType();
		int size = arr.length;
		Object[] toReturn;
		try {
			toReturn = (Object[]) Array.newInstance(cls, size + 1);
		} catch (NegativeArraySizeException e) {
			throw new AssertionError();
		}
		for (int i = 0; i < size; i++) {
			toReturn[i] = arr[i];
		}
		toReturn[size] = listener;
		return toReturn;
	}
	
	/**
	 * Returns a copy without the first entry that is the same object as listener. A listener
	 * registered twice needs two removals. For example, removing B from [A, B, C] copies A, stops
	 * at i = 1, and the tail loop moves C to index 1, giving [A, C].
	 */
	private static Object[] remove(Object[] arr, Object listener) {
		Class<?> cls = arr.getClass().getComponentType();
		int size = arr.length;
		Object[] toReturn;
		try {
			// An empty array makes size - 1 negative, and that is how the nothing-registered case
			// is found.
			toReturn = (Object[]) Array.newInstance(cls, size - 1);
		} catch (NegativeArraySizeException e) {
			assert size == 0;
			throw new Registrar.NotRegisteredException("nothing is registered for type " + cls);
		}
		
		int i;
		for (i = 0; i < size; i++) {
			Object current = arr[i];
			// Identity comparison: an equal but distinct listener object does not match.
			if (current == listener) {
				break;
			}
			// Reaching the last slot without a match means the listener is absent. The test comes
			// before the copy because the result has no room for a last element. For a one-element
			// array holding another object, this throws at i = 0.
			if (i == size - 1) {
				throw new Registrar.NotRegisteredException(listener.toString() + " was not registered as " + cls);
			}
			toReturn[i] = current;
		}
		
		// Moves the entries after the match down by one slot; when the match was the last entry,
		// this loop does nothing.
		for (; i < size - 1; i++) {
			toReturn[i] = arr[i + 1]; 
		}
		
		return toReturn;
	}
	
	/**
	 * Called when the begin condition holds at loc. Under the lock, it replays the whole queue in
	 * insertion order, each entry under the normal add rule for its type. An exception thrown
	 * during the replay is not caught here and leaves the later entries unregistered.
	 */
	static void beginConditionMet(String loc) {
		synchronized(addRemoveLock) {
			// Cleared first, so timeouts and sockets switch to their altered forms even if a later
			// replay step throws.
			waitingForBeginCondition = false;
			for (Listener l : deferredListeners) {
				// A queued method-entry listener first gets an event for loc, so it also sees the
				// entry at which the condition was met, before joining the array for later
				// entries.
				if (l.type == ListenerType.METHOD_ENTRY) {
					((MethodEntryListener)l.target).methodEntryEvent(loc);
				}
				addOrRemoveListener(l.target, l.type, true);
			}
		}
	}
	
	/**
	 * Logs the trace and returns, so the dispatch loop goes on to the next listener; a
	 * RuntimeException from one listener does not stop the program or the others.
	 */
	private static void handleRuntimeExceptionFromListener(RuntimeException e) {
		VerbosePrinter.printStackTrace("Exception from a listener:", e, VerbosePrinter.CONTEST_ERROR);
	}

	/**
	 * Handles whatever escaped the per-listener catch: an Error, any other Throwable that is not a
	 * RuntimeException, or a failure of the loop itself. It prints the trace and halts the JVM
	 * with status 1 through Runtime.halt, which skips shutdown hooks.
	 */
	private static void handleErrorFromListener(Throwable e) {
		System.err.println("!!! An Error was thrown from a ConTest listener:");
		e.printStackTrace();
		try {
			java.lang.Runtime.getRuntime().halt(1);
		} catch (Throwable t) {
			System.err.println("!!! ConTest tried to abort but failed:");
			t.printStackTrace();
			throw new Error(t);
		}
	}
	
	//--- Class init -----------------------------------------------------------------------------
	
	public static void classInitialization(String classNameByteCode) {
		// The event hooks below follow this pattern. The inner catch logs a RuntimeException from
		// one listener and moves on, and the outer catch hands any other Throwable to
		// handleErrorFromListener, which halts. The for-each reads the array field once, so a
		// registration change during the loop does not affect this event.
		try {
			for (ClassInitializationListener l : classInitializationListeners) {
				try {
					l.classInitalizationEvent(classNameByteCode);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	
	//--- Monitor Enter/exit ---------------------------------------------------------------------

	public static void afterMonitorEnter(Object monitor, String loc) {
		// The listener gets loc first and the monitor second, the reverse of this hook's parameter
		// order.
		try {
			for (AfterMonitorEnterListener l : afterMonitorEnterListeners) {
				try {
					l.afterMonitorEnterEvent(loc, monitor);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterMonitorExit(Object monitor, String loc) {
		try {
			for (AfterMonitorExitListener l : afterMonitorExitListeners) {
				try {
					l.afterMonitorExitEvent(loc, monitor);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	//--- Read Var ------------------------------------------------------------------------------- 
	
	public static void afterInstanceRead_ref(Object var, Object v, String varName, String loc, String declaredType) {
		// An access through a null owner fires no event; the static variants pass null as the
		// owner themselves.
		try {
			if (var == null) {
				return;
			}
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterRefVarReadEvent(loc, varName, var, v, declaredType);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	// integral type codes: 0 byte, 1 char, 2 short, 3 int, 4 long
	public static void afterInstanceRead_int(Object var, int v, String varName, String loc) {
		// The int is widened to long, so -5 arrives as -5L with code 3; the code is the only
		// record of the declared width.
		afterInstanceReadIntegral(var, varName, loc, v, 3);
	}
	
	public static void afterInstanceRead_byte(Object var, byte v, String varName, String loc) {
		afterInstanceReadIntegral(var, varName, loc, v, 0);
	}
	
	public static void afterInstanceRead_short(Object var, short v, String varName, String loc) {
		afterInstanceReadIntegral(var, varName, loc, v, 2);
	}
	
	public static void afterInstanceRead_long(Object var, long v, String varName, String loc) {
		afterInstanceReadIntegral(var, varName, loc, v, 4);
	}
	
	public static void afterInstanceRead_char(Object var, char v, String varName, String loc) {
		// A char widens without sign extension: the char 0xFFFF arrives as 65535 with code 1,
		// while a byte -1 arrives as -1 with code 0.
		afterInstanceReadIntegral(var, varName, loc, v, 1);
	}

	/**
	 * Null-owner guard for the integral instance reads. afterVarReadIntegral holds the try and
	 * catch, so the guard needs none.
	 */
	private static void afterInstanceReadIntegral(Object var, String varName, String loc, long v, int type) {
		if (var != null) {
			afterVarReadIntegral(varName, loc, v, var, type);
		}
	}

	public static void afterInstanceRead_boolean(Object var, boolean v, String varName, String loc) {
		try {
			if (var == null) {
				return;
			}
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterBooleanVarReadEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterInstanceRead_float(Object var, float v, String varName, String loc) {
		try {
			if (var == null) {
				return;
			}
			
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterFloatVarReadEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterInstanceRead_double(Object var, double v, String varName, String loc) {
		try {
			if (var == null) {
				return;
			}
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterDoubleVarReadEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	/**
	 * Static read: the owner passed to the listeners is null.
	 */
	public static void afterStaticRead_ref(Object v, String varName, String loc, String declaredType) {
		try {
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterRefVarReadEvent(loc, varName, null, v, declaredType);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterStaticRead_int(int v, String varName, String loc) {
		afterVarReadIntegral(varName, loc, v, null, 3);
	}

	public static void afterStaticRead_byte(byte v, String varName, String loc) {
		afterVarReadIntegral(varName, loc, v, null, 0);
	}

	public static void afterStaticRead_short(short v, String varName, String loc) {
		afterVarReadIntegral(varName, loc, v, null, 2);
	}

	public static void afterStaticRead_long(long v, String varName, String loc) {
		afterVarReadIntegral(varName, loc, v, null, 4);
	}

	public static void afterStaticRead_char(char v, String varName, String loc) {
		afterVarReadIntegral(varName, loc, v, null, 1);
	}

	/**
	 * Integral reads from both static and instance hooks end here, with the value as a long and
	 * its width code; var is null for static fields.
	 */
	private static void afterVarReadIntegral(String varName, String loc, long v, Object var, int type) {
		try {
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterIntegralVarReadEvent(loc, varName, var, v, type);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterStaticRead_boolean(boolean v, String varName, String loc) {
		try {
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterBooleanVarReadEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterStaticRead_float(float v, String varName, String loc) {
		try {
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterFloatVarReadEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterStaticRead_double(double v, String varName, String loc) {
		try {
			for (AfterVarReadListener l : afterVarReadListeners) {
				try {
					l.afterDoubleVarReadEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	//--- Write Var ------------------------------------------------------------------------------

	public static void afterStaticWrite_ref(Object v, String varName, String loc, String declaredType) {
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterRefVarWriteEvent(loc, varName, null, v, declaredType);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterStaticWrite_byte(byte v, String varName, String loc) {
		// afterVarWriteIntegral takes its arguments as value, loc, owner, name, code, an order
		// different from the read helper's name, loc, value, owner, code.
		afterVarWriteIntegral(v, loc, null, varName, 0);
	}
	
	public static void afterStaticWrite_short(short v, String varName, String loc) {
		afterVarWriteIntegral(v, loc, null, varName, 2);
	}

	public static void afterStaticWrite_int(int v, String varName, String loc) {
		afterVarWriteIntegral(v, loc, null, varName, 3);
	}

	public static void afterStaticWrite_long(long v, String varName, String loc) {
		afterVarWriteIntegral(v, loc, null, varName, 4);
	}

	public static void afterStaticWrite_char(char v, String varName, String loc) {
		afterVarWriteIntegral(v, loc, null, varName, 1);
	}

	public static void afterStaticWrite_boolean(boolean v, String varName, String loc) {
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterBooleanVarWriteEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterStaticWrite_float(float v, String varName, String loc) {
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterFloatVarWriteEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterStaticWrite_double(double v, String varName, String loc) {
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterDoubleVarWriteEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	//--- Read Ary -------------------------------------------------------------------------------
	
	public static void afterArrayCellRead_ref(Object arrayRef, int index, Object element, String loc) {
		// The listener gets loc, then the array, the index and the element that was read.
		try {
			for (AfterArrayCellReadListener l : afterArrayCellReadListeners) {
				try {
					l.afterRefArrayCellReadEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterArrayCellRead_int(Object arrayRef, int index, int element, String loc) {
		// Array cells use the same width codes as variables; a short cell holding -2 arrives as
		// -2L with code 2.
		afterArrayCellReadIntegral(arrayRef, index, loc, element, 3);
	}

	public static void afterArrayCellRead_byte(Object arrayRef, int index, byte element, String loc) {
		afterArrayCellReadIntegral(arrayRef, index, loc, element, 0);
	}

	public static void afterArrayCellRead_short(Object arrayRef, int index, short element, String loc) {
		afterArrayCellReadIntegral(arrayRef, index, loc, element, 2);
	}

	public static void afterArrayCellRead_long(Object arrayRef, int index, long element, String loc) {
		afterArrayCellReadIntegral(arrayRef, index, loc, element, 4);
	}

	public static void afterArrayCellRead_char(Object arrayRef, int index, char element, String loc) {
		afterArrayCellReadIntegral(arrayRef, index, loc, element, 1);
	}

	/**
	 * The listener call takes the width code before the index: (loc, array, code, index, element).
	 */
	private static void afterArrayCellReadIntegral(Object arrayRef, int index, String loc, long element, int type) {
		try {
			for (AfterArrayCellReadListener l : afterArrayCellReadListeners) {
				try {
					l.afterIntegralArrayCellReadEvent(loc, arrayRef, type, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterArrayCellRead_float(Object arrayRef, int index, float element, String loc) {
		try {
			for (AfterArrayCellReadListener l : afterArrayCellReadListeners) {
				try {
					l.afterFloatArrayCellReadEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterArrayCellRead_double(Object arrayRef, int index, double element, String loc) {
		try {
			for (AfterArrayCellReadListener l : afterArrayCellReadListeners) {
				try {
					l.afterDoubleArrayCellReadEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	//--- Write Ary -----------------------------------------------------------------------------

	public static void beforeArrayCellWrite_ref(Object arrayRef, int index, String loc, Object element) {
		try {
			for (BeforeArrayCellWriteListener l : beforeArrayCellWriteListeners) {
				try {
					l.beforeRefArrayCellWriteEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeArrayCellWrite_int(Object arrayRef, int index, String loc, int element) {
		beforeArrayCellWriteIntegral(arrayRef, index, loc, element, 3);
	}
	
	public static void beforeArrayCellWrite_byte(Object arrayRef, int index, String loc, byte element) {
		beforeArrayCellWriteIntegral(arrayRef, index, loc, element, 0);
	}
	
	public static void beforeArrayCellWrite_short(Object arrayRef, int index, String loc, short element) {
		beforeArrayCellWriteIntegral(arrayRef, index, loc, element, 2);
	}
	
	public static void beforeArrayCellWrite_long(Object arrayRef, int index, String loc, long element) {
		beforeArrayCellWriteIntegral(arrayRef, index, loc, element, 4);
	}
	
	public static void beforeArrayCellWrite_char(Object arrayRef, int index, String loc, char element) {
		beforeArrayCellWriteIntegral(arrayRef, index, loc, element, 1);
	}

	private static void beforeArrayCellWriteIntegral(Object arrayRef, int index, String loc, long element, int type) {
		try {
			for (BeforeArrayCellWriteListener l : beforeArrayCellWriteListeners) {
				try {
					l.beforeIntegralArrayCellWriteEvent(loc, arrayRef, type, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeArrayCellWrite_float(Object arrayRef, int index, String loc, float element) {
		try {
			for (BeforeArrayCellWriteListener l : beforeArrayCellWriteListeners) {
				try {
					l.beforeFloatArrayCellWriteEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeArrayCellWrite_double(Object arrayRef, int index, String loc, double element) {
		try {
			for (BeforeArrayCellWriteListener l : beforeArrayCellWriteListeners) {
				try {
					l.beforeDoubleArrayCellWriteEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterArrayCellWrite_ref(Object arrayRef, int index, String loc, Object element) {
		try {
			for (AfterArrayCellWriteListener l : afterArrayCellWriteListeners) {
				try {
					l.afterRefArrayCellWriteEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	

	public static void afterArrayCellWrite_int(Object arrayRef, int index, String loc, int element) {
		afterArrayCellWriteIntegral(arrayRef, index, loc, element, 3);
	}
	
	public static void afterArrayCellWrite_byte(Object arrayRef, int index, String loc, byte element) {
		afterArrayCellWriteIntegral(arrayRef, index, loc, element, 0);
	}
	
	public static void afterArrayCellWrite_short(Object arrayRef, int index, String loc, short element) {
		afterArrayCellWriteIntegral(arrayRef, index, loc, element, 2);
	}

	public static void afterArrayCellWrite_long(Object arrayRef, int index, String loc, long element) {
		afterArrayCellWriteIntegral(arrayRef, index, loc, element, 4);
	}

	public static void afterArrayCellWrite_char(Object arrayRef, int index, String loc, char element) {
		afterArrayCellWriteIntegral(arrayRef, index, loc, element, 1);
	}

	private static void afterArrayCellWriteIntegral(Object arrayRef, int index, String loc, long element, int type) {
		try {
			for (AfterArrayCellWriteListener l : afterArrayCellWriteListeners) {
				try {
					l.afterIntegralArrayCellWriteEvent(loc, arrayRef, type, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterArrayCellWrite_float(Object arrayRef, int index, String loc, float element) {
		try {
			for (AfterArrayCellWriteListener l : afterArrayCellWriteListeners) {
				try {
					l.afterFloatArrayCellWriteEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterArrayCellWrite_double(Object arrayRef, int index, String loc,double element) {
		try {
			for (AfterArrayCellWriteListener l : afterArrayCellWriteListeners) {
				try {
					l.afterDoubleArrayCellWriteEvent(loc, arrayRef, index, element);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	//--- Flow ----------------------------------------------------------------------------------- 
	
	public static void basicBlockEntry(String loc) {
		try {
			for (BasicBlockEntryListener l : basicBlockEntryListeners) {
				try {
					l.basicBlockEntryEvent(loc);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	//--- Read Ary ------------------------------------------------------------------------------- 
	
	public static void beforeArrayCellRead(Object arrayRef, int index, String loc) {
		// Before a read only the array and the index are known, so no element is passed.
		try {
			for (BeforeArrayCellReadListener l : beforeArrayCellReadListeners) {
				try {
					l.beforeArrayCellReadEvent(loc, arrayRef, index);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	//--- Monitor enter --------------------------------------------------------------------------
	
	public static Object beforeMonitorEnter(Object monitor, String loc) {
		// Returns the monitor it was given after the listeners have run, so a caller can use the
		// result directly as the object it then locks. When a listener throws a RuntimeException,
		// that exception is logged and the monitor is still returned.
		try {
			for (BeforeMonitorEnterListener l : beforeMonitorEnterListeners) {
				try {
					l.beforeMonitorEnterEvent(loc, monitor);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
		return monitor;
	}
	
	//--- Monitor exit --------------------------------------------------------------------------- 
	
	public static Object beforeMonitorExit(Object monitor, String loc) {
		// Same pass-through as beforeMonitorEnter, for the exit side.
		try {
			for (BeforeMonitorExitListener l : beforeMonitorExitListeners) {
				try {
					l.beforeMonitorExitEvent(loc, monitor);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
		return monitor;
	}

	//--- Read Var ------------------------------------------------------------------------------- 
	
	public static void beforeInstanceRead(Object var, String varName, String declaredType, String loc) {
		// Instance reads with a null owner fire nothing; declaredType is forwarded as given.
		try {
			if (var != null) {
				for (BeforeVarReadListener l : beforeVarReadListeners) {
					try {
						l.beforeVarReadEvent(loc, varName, var, declaredType);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	/**
	 * Static read: the owner passed to the listeners is null.
	 */
	public static void beforeStaticRead(String varName, String loc, String declaredType) {
		try {
			for (BeforeVarReadListener l : beforeVarReadListeners) {
				try {
					l.beforeVarReadEvent(loc, varName, null, declaredType);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	//--- Write Var ------------------------------------------------------------------------------ 
	
	public static void beforeStaticWrite_ref(Object v, String varName, String loc, String declaredType) {
		try {
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeRefVarWriteEvent(loc, varName, null, v, declaredType);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeStaticWrite_byte(byte v, String varName, String loc) {
		beforeVarWriteIntegral(v, loc, null, varName, 0);
	}
	
	public static void beforeStaticWrite_short(short v, String varName, String loc) {
		beforeVarWriteIntegral(v, loc, null, varName, 2);
	}
	
	public static void beforeStaticWrite_int(int v, String varName, String loc) {
		beforeVarWriteIntegral(v, loc, null, varName, 3);
	}
	
	public static void beforeStaticWrite_long(long v, String varName, String loc) {
		beforeVarWriteIntegral(v, loc, null, varName, 4);
	}
	
	public static void beforeStaticWrite_char(char v, String varName, String loc) {
		beforeVarWriteIntegral(v, loc, null, varName, 1);
	}

	public static void beforeStaticWrite_boolean(boolean v, String varName, String loc) {
		try {
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeBooleanVarWriteEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeStaticWrite_float(float v, String varName, String loc) {
		try {
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeFloatVarWriteEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeStaticWrite_double(double v, String varName, String loc) {
		try {
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeDoubleVarWriteEvent(loc, varName, null, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeInstanceWrite_ref(Object var, Object v, String loc, String varName, String declaredType) {
		try {
			if (var == null) {
				return;
			}
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeRefVarWriteEvent(loc, varName, var, v, declaredType);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	/**
	 * Shared by static and instance integral writes; static callers pass null for var.
	 */
	private static void beforeVarWriteIntegral(long v, String loc, Object var, String varName, int type) {
		try {
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeIntegralVarWriteEvent(loc, varName, var, v, type);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	/**
	 * Null-owner guard for instance integral writes; a null owner fires nothing.
	 */
	private static void beforeInstanceWriteIntegral(long v, String loc, Object var, String varName, int type) {
		if (var != null) {
			beforeVarWriteIntegral(v, loc, var, varName, type);
		}
	}
	
	public static void beforeInstanceWrite_byte(Object var, byte v, String loc, String varName) {
		beforeInstanceWriteIntegral(v, loc, var, varName, 0);
	}
	
	public static void beforeInstanceWrite_short(Object var, short v, String loc, String varName) {
		beforeInstanceWriteIntegral(v, loc, var, varName, 2);
	}
	
	public static void beforeInstanceWrite_int(Object var, int v, String loc, String varName) {
		beforeInstanceWriteIntegral(v, loc, var, varName, 3);
	}
	
	public static void beforeInstanceWrite_long(Object var, long v, String loc, String varName) {
		beforeInstanceWriteIntegral(v, loc, var, varName, 4);
	}
	
	public static void beforeInstanceWrite_char(Object var, char v, String loc, String varName) {
		beforeInstanceWriteIntegral(v, loc, var, varName, 1);
	}
	
	public static void beforeInstanceWrite_boolean(Object var, boolean v, String loc, String varName) {
		try {
			if (var == null) {
				return;
			}
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeBooleanVarWriteEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeInstanceWrite_float(Object var, float v, String loc, String varName) {
		try {
			if (var == null) {
				return;
			}
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeFloatVarWriteEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void beforeInstanceWrite_double(Object var, double v, String loc, String varName) {
		try {
			if (var == null) {
				return;
			}
			for (BeforeVarWriteListener l : beforeVarWriteListeners) {
				try {
					l.beforeDoubleVarWriteEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterInstanceWrite_ref(Object var, Object v, String loc, String varName, String declaredType) {
		try {
			if (var == null) {
				return;
			}
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterRefVarWriteEvent(loc, varName, var, v, declaredType);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}


	/**
	 * Shared by static and instance integral writes after the store; static callers pass null for
	 * var.
	 */
	private static void afterVarWriteIntegral(long v, String loc, Object var, String varName, int type) {
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterIntegralVarWriteEvent(loc, varName, var, v, type);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	/**
	 * Null-owner guard for instance integral writes after the store.
	 */
	private static void afterInstanceWriteIntegral(long v, String loc, Object var, String varName, int type) {
		if (var != null) {
			afterVarWriteIntegral(v, loc, var, varName, type);
		}
	}
	
	public static void afterInstanceWrite_byte(Object var, byte v, String loc, String varName) {
		afterInstanceWriteIntegral(v, loc, var, varName, 0);
	}
	
	public static void afterInstanceWrite_short(Object var, short v, String loc, String varName) {
		afterInstanceWriteIntegral(v, loc, var, varName, 2);
	}
	
	public static void afterInstanceWrite_int(Object var, int v, String loc, String varName) {
		afterInstanceWriteIntegral(v, loc, var, varName, 3);
	}
	
	public static void afterInstanceWrite_long(Object var, long v, String loc, String varName) {
		afterInstanceWriteIntegral(v, loc, var, varName, 4);
	}
	public static void afterInstanceWrite_char(Object var, char v, String loc, String varName) {
		afterInstanceWriteIntegral(v, loc, var, varName, 1);
	}
	
	public static void afterInstanceWrite_boolean(Object var, boolean v, String loc, String varName) {
		// This hook has no null-owner check, so its listeners can receive a null var from an
		// instance write.
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterBooleanVarWriteEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterInstanceWrite_float(Object var, float v, String loc, String varName) {
		// Like afterInstanceWrite_boolean, listeners run even when var is null.
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterFloatVarWriteEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void afterInstanceWrite_double(Object var, double v, String loc, String varName) {
		// Like afterInstanceWrite_boolean, listeners run even when var is null.
		try {
			for (AfterVarWriteListener l : afterVarWriteListeners) {
				try {
					l.afterDoubleVarWriteEvent(loc, varName, var, v);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	
	// --- Method begin and end -------------------------------------------------------------------
	
	public static void methodEntry(String loc) {
		// The begin checker registered in prepareToReigsterListeners sits in this array and is
		// called here like any other method-entry listener.
		try {
			for (MethodEntryListener l : methodEntryListeners) {
				try {
					l.methodEntryEvent(loc);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void methodExit(String loc, boolean isExn) {
		try {
			for (MethodExitListener l : methodExitListeners) {
				try {
					l.methodExitEvent(loc, isExn);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	
	// --- Thread Begin and End -------------------------------------------------------------------
	
	public static void threadBegin(String loc) {
		// Counts nested begins per thread. For the sequence begin, begin, end, end on one thread,
		// the begin listeners fire on the first call only and the end listeners on the last call
		// only.
		try {
			MutableInt mi = threadRunMainStack.get();
			int initValue = mi.intValue();

			assert initValue >= 0;
			
			// Only the outermost begin fires: at depth 0 the listeners run and the depth becomes
			// 1, while a nested begin at depth 1 just raises it to 2.
			if (initValue == 0) {
				for (ThreadBeginListener l : threadBeginListeners) {
					try {
						l.threadBeginEvent(loc);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			}	
			// Raised after the listeners run, so a listener that re-enters threadBegin on the same
			// thread still sees depth 0 and fires again.
			mi.increment();
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	public static void threadEnd() {
		try {
			MutableInt mi = threadRunMainStack.get();
			int initValue = mi.intValue();

			assert initValue >= 1;

			// Mirror of threadBegin: only the end that takes the depth from 1 to 0 fires the
			// listeners.
			if (initValue == 1) {
				for (ThreadEndListener l : threadEndListeners) {
					try {
						l.threadEndEvent();
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			}
			
			// Lowered after the listeners. An end without a matching begin trips the assertion
			// when assertions are enabled, and otherwise takes the count below zero.
			mi.decrement();
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}
	
	// --- interrupt ------------------------------------------------------------------------------
	
	public static void ct_Thread_interrupt(Thread t, String loc) {
		// Events are produced only when TargetMethods reports t as a real target; otherwise the
		// plain interrupt runs with no events.
		if (TargetMethods.THREAD_INTERRUPT.isTargetReal(t)) {
			try {
				for (BeforeInterruptListener l : beforeInterruptListeners) {
					try {
						l.beforeInterruptEvent(loc, t);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			} catch (Throwable th) {
				handleErrorFromListener(th);
			}
			
			// A RuntimeException from the real call, such as SecurityException, is held so the
			// after-listeners can receive it, then rethrown unchanged at the end; null means the
			// call succeeded.
			RuntimeException exception = null;
			// An Error from interrupt is not caught here and skips the after-listeners.
			try {
				t.interrupt();
			} catch (RuntimeException e) {
				exception = e;
			}
			
			try {
				for (AfterInterruptListener l : afterInterruptListeners) {
					try {
						l.afterInterruptEvent(loc, t, exception);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			} catch (Throwable th) {
				handleErrorFromListener(th);
			}
			
			if (exception != null) {
				throw exception;
			}
		} else {
			t.interrupt();
		}
	}
	
	/**
	 * Same sequence as ct_Thread_interrupt, with the group passed to the listeners and
	 * TargetMethods consulted for the group.
	 */
	public static void ct_ThreadGroup_interrupt(ThreadGroup tg, String loc) {
		if (TargetMethods.THREADGROUP_INTERRUPT.isTargetReal(tg)) {
			try {
				for (BeforeInterruptListener l : beforeInterruptListeners) {
					try {
						l.beforeInterruptEvent(loc, tg);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			} catch (Throwable th) {
				handleErrorFromListener(th);
			}
			
			RuntimeException exception = null;
			try {
				tg.interrupt();
			} catch (RuntimeException e) {
				exception = e;
			}
			
			try {
				for (AfterInterruptListener l : afterInterruptListeners) {
					try {
						l.afterInterruptEvent(loc, tg, exception);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			} catch (Throwable th) {
				handleErrorFromListener(th);
			}
			
			if (exception != null) {
				throw exception;
			}
		} else {
			tg.interrupt();
		}
	}
	
	// --- join -----------------------------------------------------------------------------------
	
	public static void ct_Thread_join(Thread thread, long millis, int nanos, String loc) throws InterruptedException {
		// There is no target check here, so every join through this hook fires events.
		try {
			for (BeforeJoinListener l : beforeJoinListeners) {
				try {
					l.beforeJoinEvent(loc, thread, millis, nanos);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}

		InterruptedException e1 = null;
		RuntimeException e2 = null;
		try {
			// The join uses an altered timeout while the listeners get the original millis and
			// nanos. A join with millis 0 still waits without limit, because getRandomWaitTimeout
			// keeps 0 unchanged.
			thread.join(getRandomWaitTimeout(millis), nanos);
		} catch (InterruptedException e) {
			e1 = e;
		} catch (RuntimeException e) {
			e2 = e;
		}
		
		try {
			for (AfterJoinListener l : afterJoinListeners) {
				try {
					// A single call throws at most one exception, so the listener receives that
					// exception or null.
					l.afterJoinEvent(loc, thread, millis, nanos, e1 != null ? e1 : e2);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}

		// The captured exception is rethrown only after the after-listeners, so the caller sees
		// the same exception the plain join would have thrown.
		if (e1 != null) {
			throw e1;
		} else if (e2 != null) {
			throw e2;
		}
	}

	public static void ct_Thread_join(Thread thread, long millis, String loc) throws InterruptedException {
		ct_Thread_join(thread, millis, 0, loc);
	}
	
	/**
	 * millis 0 means waiting without a limit, and it stays 0 through getRandomWaitTimeout.
	 */
	public static void ct_Thread_join(Thread thread, String loc) throws InterruptedException {
		ct_Thread_join(thread, 0, 0, loc);
	}

	// --- notify ---------------------------------------------------------------------------------
	
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NO_NOTIFY_NOT_NOTIFYALL", justification = "a wrapper")
	public static void ct_Object_notify(Object obj, String loc) {
		// Notify involves no timing change; the listeners only bracket the real call.
		try {
			for (BeforeNotifyListener l : beforeNotifyListeners) {
				try {
					l.beforeNotifyEvent(loc, obj);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}

		RuntimeException e = null;
		try {
			// The wrapper takes no lock itself and relies on the caller holding obj's monitor.
			// IllegalMonitorStateException, thrown when it does not, is captured and rethrown
			// after the after-listeners.
			obj.notify();
		} catch (RuntimeException e2) {
			e = e2;
		}
		
		try {
			for (AfterNotifyListener l : afterNotifyListeners) {
				try {
					l.afterNotifyEvent(loc, obj, e);
				} catch (RuntimeException e2) {
					handleRuntimeExceptionFromListener(e2);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}

		if (e != null) {
			throw e;
		}
	}

	/**
	 * Same sequence as ct_Object_notify, with notifyAll as the real call; both use the same
	 * listener arrays.
	 */
	public static void ct_Object_notifyAll(Object obj, String loc) {
		try {
			for (BeforeNotifyListener l : beforeNotifyListeners) {
				try {
					l.beforeNotifyEvent(loc, obj);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
		
		RuntimeException e = null;
		try {
			obj.notifyAll();
		} catch (RuntimeException e2) {
			e = e2;
		}
		
		try {
			for (AfterNotifyListener l : afterNotifyListeners) {
				try {
					l.afterNotifyEvent(loc, obj, e);
				} catch (RuntimeException e2) {
					handleRuntimeExceptionFromListener(e2);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}

		if (e != null) {
			throw e;
		}
	}

	/**
	 * Follows the interrupt wrapper: a TargetMethods check, before-listeners, the real start,
	 * after-listeners, then a rethrow.
	 */
	public static void ct_Thread_start(Thread t, String loc) {
		if (TargetMethods.THREAD_START.isTargetReal(t)) {
			try {
				for (BeforeStartListener l : beforeStartListeners) {
					try {
						l.beforeStartEvent(loc, t);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			} catch (Throwable th) {
				handleErrorFromListener(th);
			}
			
			RuntimeException exception = null;
			try {
				// IllegalThreadStateException from starting a thread twice is captured like any
				// other RuntimeException and reaches the after-listeners.
				t.start();
			} catch (RuntimeException e) {
				exception = e;
			}

			try {
				for (AfterStartListener l : afterStartListeners) {
					try {
						l.afterStartEvent(loc, t, exception);
					} catch (RuntimeException e) {
						handleRuntimeExceptionFromListener(e);
					}
				}
			} catch (Throwable th) {
				handleErrorFromListener(th);
			}

			if (exception != null) {
				throw exception;
			}
		} else {
			// A thread that is not a real target is started with no events.
			t.start();
		}
	}

	// --- wait -----------------------------------------------------------------------------------

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "WA_NOT_IN_LOOP", justification = "a wrapper")
	public static void ct_Object_wait(Object obj, long millis, int nanos, String loc) throws InterruptedException {
		// When the caller holds obj's monitor, the before-listeners run while it is held and the
		// after-listeners run after wait has reacquired it.
		try {
			for (BeforeWaitListener l : beforeWaitListeners) {
				try {
					l.beforeWaitEvent(loc, obj, millis, nanos);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}

		InterruptedException e1 = null;
		RuntimeException e2 = null;
		try {
			// Only the timeout passed to wait is altered. A timed wait may end sooner or later
			// than requested, while wait without a timeout stays unbounded.
			obj.wait(getRandomWaitTimeout(millis), nanos);
		} catch (InterruptedException e) {
			e1 = e;
		} catch (RuntimeException e) {
			e2 = e;
		}
		
		try {
			for (AfterWaitListener l : afterWaitListeners) {
				try {
					// The InterruptedException is preferred when both are set, though a single
					// call sets at most one.
					l.afterWaitEvent(loc, obj, millis, nanos, e1 == null ? e2 : e1);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}

		if (e1 != null) {
			throw e1;
		} else if (e2 != null) {
			throw e2;
		}
	}

	public static void ct_Object_wait(Object obj, long millis, String loc) throws InterruptedException {
		ct_Object_wait(obj, millis, 0, loc);
	}

	public static void ct_Object_wait(Object obj, String loc) throws InterruptedException {
		ct_Object_wait(obj, 0, 0, loc);
	}

	/**
	 * Like getRandomTimeout for a timed wait or join, where 0 means no time limit: 0 stays 0, and
	 * another timeout never becomes 0.
	 */
	private static long getRandomWaitTimeout(long millis) {
		// For example, 250 becomes whatever TimeoutTamperer returns, but a result of 0 or below is
		// raised to 1; 0 returns at once without calling the tamperer.
		return millis == 0 ? 0 : Math.max(1, getRandomTimeout(millis));
	}

	/**
	 * Sleep fires no listeners, and unlike wait and join it uses getRandomTimeout directly, so the
	 * altered value goes to Thread.sleep as it is.
	 */
	public static void ct_Thread_sleep(long millis, String loc) throws InterruptedException {
		Thread.sleep(getRandomTimeout(millis));
	}

	/**
	 * nanos is passed unchanged alongside the altered millis.
	 */
	public static void ct_Thread_sleep(long millis, int nanos, String loc) throws InterruptedException {
		Thread.sleep(getRandomTimeout(millis), nanos);
	}

	// --- test related ---------------------------------------------------------------------------
	
	public static void beforeConcurrentMethod(String loc) {
		// Both concurrent-method arrays are filled by prepending, so in each the newest listener
		// runs first.
		try {
			for (BeforeConcurrentMethodListener l : beforeConcurrentMethodListeners) {
				try {
					l.beforeConcurrentMethodEvent(loc);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	public static void afterConcurrentMethod(String loc) {
		try {
			for (AfterConcurrentMethodListener l : afterConcurrentMethodListeners) {
				try {
					l.afterConcurrentMethodEvent(loc);
				} catch (RuntimeException e) {
					handleRuntimeExceptionFromListener(e);
				}
			}
		} catch (Throwable t) {
			handleErrorFromListener(t);
		}
	}

	// --- datagram ----------------------------------------------------------------------------

	public static DatagramSocket ct_DatagramSocket_init(String loc) throws IOException {
		// While the begin condition is awaited a plain JDK socket is returned, and afterwards the
		// Ct_ wrapper. A socket created before the condition keeps its plain type for its whole
		// life.
		if (waitingForBeginCondition) {
			return new DatagramSocket();
		}
		return new Ct_DatagramSocket();
	}

	public static DatagramSocket ct_DatagramSocket_init(int port, String loc) throws IOException {
		if (waitingForBeginCondition) {
			return new DatagramSocket(port);
		}
		return new Ct_DatagramSocket(port);
	}

	public static DatagramSocket ct_DatagramSocket_init(int port, InetAddress laddr, String loc) throws IOException {
		if (waitingForBeginCondition) {
			return new DatagramSocket(port, laddr);
		}
		return new Ct_DatagramSocket(port, laddr);
	}

	public static DatagramSocket ct_DatagramSocket_init(SocketAddress bindaddr, String loc) throws SocketException {
		if (waitingForBeginCondition) {
			return new DatagramSocket(bindaddr);
		}
		return new Ct_DatagramSocket(bindaddr);
	}
	
	// -- multicast ---------------------------------------------------------------------------
	
	public static MulticastSocket ct_MulticastSocket_init(String loc) throws IOException {
		// Same switch as the datagram factories: plain multicast socket while waiting, wrapper
		// afterwards.
		if (waitingForBeginCondition) {
			return new MulticastSocket();
		}
		return new Ct_MulticastSocket();
	}

	public static MulticastSocket ct_MulticastSocket_init(int port, String loc) throws IOException {
		if (waitingForBeginCondition) {
			return new MulticastSocket(port);
		}
		return new Ct_MulticastSocket(port);
	}

	public static MulticastSocket ct_MulticastSocket_init(SocketAddress laddr, String loc) throws IOException {
		if (waitingForBeginCondition) {
			return new MulticastSocket(laddr);
		}
		return new Ct_MulticastSocket(laddr);
	}
	
	// -- auxiliaries -------------------------------------------------------------------------
	
	private static long getRandomTimeout(long originalTimeout) {
		// Before the begin condition timeouts pass through untouched; after it, every timed wait,
		// join and sleep goes through TimeoutTamperer.
		if (waitingForBeginCondition) {
			return originalTimeout;
		}
		return TimeoutTamperer.getRandomTimeout(originalTimeout);
	}

	/**
	 * Starts a new test by bumping the test number in StateHolder, then calls the reset listeners
	 * directly. There is no catch here as in the event hooks, so an exception from one listener
	 * propagates to the caller and skips the rest.
	 */
	public static void testReset() {
		StateHolder.incrementTestNum();
		for (TestResetListener l: testResetListeners) {
			l.testResetEvent();
		}
		// With a checker, the deferred listeners are taken out of the arrays and the wait
		// restarts, so they get events again only after the next beginConditionMet.
		if (beginAtChecker != null) {
			synchronized (addRemoveLock) {
				Iterator<Listener> it = deferredListeners.iterator();
				while (it.hasNext()) {
					Listener l = it.next();
					try {
						// Removal is by identity. The iterator is only read, never used to remove,
						// so every entry stays queued for the next round.
						addOrRemoveListener(l.target, l.type, false);
					} catch (Registrar.NotRegisteredException e) {
						// Not registered in this test, whose begin condition was not met: the
						// entry stays queued for the next round.
					}
				}
				// Set before the checker is reactivated, both under the lock, so timeouts and
				// sockets return to their plain forms for the new test before the checker starts
				// looking again.
				waitingForBeginCondition = true;
				beginAtChecker.reactivate();
			}
		}
	}

}
