/*
 * Holds the process-wide state: the current State, the properties, the class-number limit, the
 * random seed and the test counter. A static run goes through initStaticActionRefreshProps, which
 * can be called again to reload properties and listeners. A runtime run goes through
 * initIfNotYetSet or initEnforceFirst, which take effect only once. Both paths load the properties
 * and check the license, register listeners, and send a usage report. getProperties_mayInitialize
 * can load the properties on its own without choosing a state.
 */
package com.ibm.contest.config;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.UsageReportSender;
import com.ibm.contest.VersionContainer;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.runtimecore.Manager;
import com.ibm.contest.shared.PropertiesReader;

import java.io.IOException;

public class StateHolder {
	
	/**
	 * Not volatile, and written only during initialization.
	 */
	private static State state_ = State.NOT_YET_SET;
	
	private static ContestPropertiesHolder props = null;
	
	private static ClassNumLimit classNumLimit = null;
	
	private static final MainUsageReportParams usageReportParams = MainUsageReportParams.createInstance();
	
	/**
	 * Stays -1 until a test-runtime initialization sets it to 1. Access goes through
	 * TEST_NUM_LOCK.
	 */
	private static int testNum = -1;
	
	private static final Object TEST_NUM_LOCK = new Object();

	/**
	 * Stays -1 outside a test runtime.
	 */
	private static long randomSeed = -1;
	
	public static State getState() {
		assert state_ != State.NOT_YET_SET;
		return state_;
	}

	public static boolean isTestRuntime() {
		return state_.isTestRuntime();
	}

	public static long getSeed() {
		return randomSeed;
	}

	public static ClassNumLimit getClassNumLimit() {
		return classNumLimit;
	}

	public static ContestPropertiesHolder getProperties_mayInitialize() throws IOException {
		// Prints version information and loads the properties and license without changing state_.
		// The check is not synchronized.
		if (props == null) {
			sharedInitOperations();
			assignPropsCheckLicense();
		}
		return props;
	}

	private static void sharedInitOperations() {
		final String[] versionInfo = new VersionContainer().getVersionInfo();
		for (int i = 0; i < versionInfo.length; i++) {
			VerbosePrinter.verbosePrint(versionInfo[i], 0);
		}
	}

	private static void assignPropsCheckLicense() throws IOException {
		// Assigned before the license check, because the license lookup reads licensePath and
		// parentDir from these properties.
		props = new ContestPropertiesHolder();
		classNumLimit = ClassNumLimit.getInstanceAccordingTo(LimitedVersion.initializeAndCheckExpiry(props));
	}
	
	/** call when you want to avoid having to handle the IOException thrown by getProperties */
	public static ContestPropertiesHolder getPropertiesAfterInit() {
		assert props != null;
		return props;
	}
	
	public static int getTestNum() {
		final int tNum;
		// The lock makes the most recent increment visible to the reading thread.
		synchronized (TEST_NUM_LOCK) {
			tNum = testNum;
		}
		return tNum;
	}

	/** setup for static instrumentation / writeTasks */
	public static void initStaticActionRefreshProps(boolean isWriteTasks) throws IOException {
		// Only the first static call picks the state and prints version information. Later calls
		// only refresh, and the assertion rejects a call after a test state has been set.
		if (state_ == State.NOT_YET_SET) {
			state_ = isWriteTasks ? State.WRITE_TASKS : State.STATIC_INSTRUMENTATION;
			sharedInitOperations();
		} else {
			assert ! isTestRuntime();
		}
		usageReportParams.reset();
		VerbosePrinter.verbosePrint("reading props for static instrumentation/write-tasks", 0);
		// Properties are re-read on every call, so a changed property takes effect on the next
		// static run.
		assignPropsCheckLicense();
		
		Registrar.resetListeners(usageReportParams);
		setUsageReportOperationParam(usageReportParams);
		UsageReportSender.sendMainUsageReport(usageReportParams);
	}

	private static void setUsageReportOperationParam(final MainUsageReportParams params) {
		params.setParam("operation", state_.getUsageReportValue());
	}

	/** setup runtime action */
	private static void initIfFirst(State newState, boolean throwIfNotFirst) throws IOException {
		if (newState == State.NOT_YET_SET) {
			throw new IllegalArgumentException();
		}
		// A repeated call either returns quietly or throws IllegalStateException, depending on
		// throwIfNotFirst.
		if (state_ != State.NOT_YET_SET) {
			if (! throwIfNotFirst) {
				return;
			} else {
				throw new IllegalStateException();
			}
		}
		// The state is set before the listeners are registered, so Registrar.addListener already
		// sees a test runtime and passes listeners to the Manager.
		state_ = newState;
		
		sharedInitOperations();
		VerbosePrinter.verbosePrint("Initializing state: " + newState.name(),
				0);

		assignPropsCheckLicense();

		if (isTestRuntime()) {
			try {
				randomSeed = props.getPropsHolder().getLongProperty(ContestProperties.P_SEED);
			} catch (PropertiesReader.MissingPropertyException e) {
				VerbosePrinter.verbosePrint("missing seed property, generating one", 0);
				// A missing seed is replaced by the current time in milliseconds and printed, so
				// the run can be repeated by setting that value.
				randomSeed = System.currentTimeMillis();
			}
			VerbosePrinter.verbosePrint("using seed: " + randomSeed, 0);
		
			//initialize counter
			synchronized (TEST_NUM_LOCK) {
				testNum = 1;
			}
		}
		
		Registrar.initListeners(usageReportParams);
		setUsageReportOperationParam(usageReportParams);
		UsageReportSender.sendMainUsageReport(usageReportParams);
		
		if (isTestRuntime()) {
			Manager.fireDoneRegisteringListeners();
			// Under TEST_CLASS_LOAD_INSTRUMENTATION, doneInit is not called here.
			if (state_ == State.TEST_STATICALLY_INSTRUMENTED_CLASSES) {
				doneInit();
			}
		}
	}
	
	
	public static void initIfNotYetSet(State newState) throws IOException {
		initIfFirst(newState, false);
	}

	public static void initEnforceFirst(State newState) throws IOException {
		initIfFirst(newState, true);
	}

	public static void incrementTestNum() {
		synchronized (TEST_NUM_LOCK) {
			++testNum;
		}
	}

	public static void doneInit() {
		VerbosePrinter.verbosePrint("done initializing", 0);
	}
	
}
