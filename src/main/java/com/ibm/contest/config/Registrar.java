/*
 * Keeps a static record of which listener types have been registered. Listeners are passed on to
 * the runtime Manager only when StateHolder reports a test runtime. initListeners runs core and
 * extension registration, caches whether any method-invocation type is present, and then sets
 * doneRegistering. The queries assert that this flag is set, and addListener asserts that it is
 * not, so all registration must finish before any query. resetListeners clears the record and runs
 * the round again, and its assertion allows this only outside a test runtime.
 */
package com.ibm.contest.config;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.TargetMethods;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.runtimecore.CoreRegistrar;
import com.ibm.contest.runtimecore.Manager;

import java.io.IOException;
import java.util.EnumSet;

public class Registrar {
	
	/**
	 * EnumSet is not synchronized. It is changed during registration and by markMethodEntryActive.
	 */
	private static final EnumSet<ListenerType> registeredTypes =
		EnumSet.noneOf(ListenerType.class);
	
	/**
	 * A cached result, recomputed on each initListeners call.
	 */
	private static boolean anyMethodInvocationListenerRegistered = false;
	
	private static volatile boolean doneRegistering = false;
	
	/**
	 * The type is recorded even outside a test runtime, so a static run can still ask which types
	 * are in use.
	 */
	public static void addListener(Object listener, ListenerType type, boolean deferrable) {
		assert !doneRegistering;
		registeredTypes.add(type);
		if (StateHolder.isTestRuntime()) {
			Manager.addListener(listener, type, deferrable);
		}
	}

	public static void addPseudoListener(ListenerType type) {
		assert ! doneRegistering && type.isPseudo();
		registeredTypes.add(type);
	}
	
	public static class NotRegisteredException extends RuntimeException {
		public NotRegisteredException(String message) {
			super(message);
		}
	}
	
	public static int addAsAllTypes(Object listener) {
		return addAsAllImplementedTypes(listener, true);
	}
	
	/**
	 * Returns how many types were registered. It returns 0 when the listener implements none of
	 * them.
	 */
	static int addAsAllImplementedTypes(Object listener, boolean deferrable) {
		int count = 0;
		for (ListenerType listenerType : ListenerType.values()) {
			if (listenerType.isImplementedBy(listener)) {
				addListener(listener, listenerType, deferrable);
				++count;
			}
		}
		return count;
	}
	
	public static boolean hasRegistered(ListenerType byType) {
		assert doneRegistering;
		return registeredTypes.contains(byType);
	}
	
	public static void initListeners(MainUsageReportParams usageReportParams) {
		CoreRegistrar.register(usageReportParams);
		try {
			// A failure reading the extension registry is only logged. The round still completes,
			// and doneRegistering is still set.
			ExtensionsRegistrar.register(usageReportParams);
		} catch (IOException e1) {
			VerbosePrinter.printStackTrace("problem reading extension registry:", e1, 4);
		}
		// Computed before doneRegistering is set, because later reads through
		// isAnyMethodInvocationListenerRegistered assert that the flag is true.
		anyMethodInvocationListenerRegistered = computeAnyMethodInvocationListenerRegistered();
		doneRegistering = true;
		TargetMethods.init();
	}

//computes this data, called once per registration round.
	private static boolean computeAnyMethodInvocationListenerRegistered() {
		EnumSet<ListenerType> methodinvocationSet = EnumSet.of(
				ListenerType.BEFORE_WAIT, ListenerType.AFTER_WAIT,
				ListenerType.BEFORE_NOTIFY, ListenerType.AFTER_NOTIFY,
				ListenerType.BEFORE_JOIN, ListenerType.AFTER_JOIN,
				ListenerType.BEFORE_INTERRUPT, ListenerType.AFTER_INTERRUPT,
				ListenerType.BEFORE_CONCURRENT_METHOD, ListenerType.AFTER_CONCURRENT_METHOD,
				ListenerType.TIMEOUT_METHODS, ListenerType.UDP);
		return isAnyOfRegistered(methodinvocationSet);
	}

	public static boolean isAnyOfRegistered(EnumSet<ListenerType> listeners) {
		return doesSetContainAnyOf(registeredTypes, listeners);
	}
	
	/**
	 * Returns false when potentialElems is empty.
	 */
	private static <T extends Enum<T>> boolean doesSetContainAnyOf(EnumSet<T> set, EnumSet<T> potentialElems) {
		for (T potentialElem : potentialElems) {
			if (set.contains(potentialElem)) {
				return true;
			}
		}
		return false;
	}
	
	static void resetListeners(MainUsageReportParams usageReportParams) {
		assert ! StateHolder.isTestRuntime();
		doneRegistering = false;
		registeredTypes.clear();
		initListeners(usageReportParams);
	}
	
	/** marks method entry as a registered listener type */
	public static void markMethodEntryActive() {
		// Has no doneRegistering assertion, so it can add METHOD_ENTRY after registration has
		// finished.
		registeredTypes.add(ListenerType.METHOD_ENTRY);
	}
	
	public static boolean isAnyMethodInvocationListenerRegistered() {
		assert doneRegistering;
		return anyMethodInvocationListenerRegistered;
	}
	
	public static void addAsAllTypes(Object listener, EnumSet<ListenerType> listenerTypes, boolean runAlwaysPermission) {
		for (ListenerType listenerType : listenerTypes) {
			// The runAlwaysPermission argument is passed on as the deferrable flag.
			addListener(listener, listenerType, runAlwaysPermission);
		}
	}

}
