/*
 * Lists the phases a run can be in: NOT_YET_SET until initialization, two static phases
 * (instrumentation and writing tasks), and two test phases. Each phase other than NOT_YET_SET maps
 * to a short usage-report value, and isTestRuntime separates the test phases from the rest.
 */
package com.ibm.contest.config;

public enum State {
	
	NOT_YET_SET,
	STATIC_INSTRUMENTATION,
	WRITE_TASKS,
	TEST_STATICALLY_INSTRUMENTED_CLASSES,
	TEST_CLASS_LOAD_INSTRUMENTATION
	;

	final String getUsageReportValue() {
		final String uRVal;
		switch (this) {
		case STATIC_INSTRUMENTATION:
			uRVal = "staticInst";
			break;
		case WRITE_TASKS:
			uRVal = "writeTasks";
			break;
		case TEST_STATICALLY_INSTRUMENTED_CLASSES:
			uRVal = "testStatInst";
			break;
		case TEST_CLASS_LOAD_INSTRUMENTATION:
			uRVal = "testClassLoad";
			break;
		// NOT_YET_SET reaches this branch and throws, so call this only after a state has been
		// chosen.
		default:
			throw new AssertionError();
		}
		return uRVal;
	}

	/** runtime in which test execution takes place, as opposed to the static instrumentation execution */
	boolean isTestRuntime() {
		final boolean isIt;
		switch (this) {
		case STATIC_INSTRUMENTATION:
			isIt = false;
			break;
		case WRITE_TASKS:
			isIt = false;
			break;
		case TEST_STATICALLY_INSTRUMENTED_CLASSES:
			isIt = true;
			break;
		case TEST_CLASS_LOAD_INSTRUMENTATION:
			isIt = true;
			break;
		// The initial state counts as not a test runtime, so listeners registered before
		// initialization are not passed to the Manager.
		case NOT_YET_SET:
			isIt = false;
			break;
		default:
			throw new AssertionError();
		}
		return isIt;
	}
}
