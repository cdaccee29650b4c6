package com.ibm.contest.runtime;

import java.util.Random;

import com.ibm.contest.config.StateHolder;

/**
 * Identifiers of this run and of the current test, usable in file names.
 */
public final class TestID {
	/** time and a random number, fixed when the class is loaded */
	private static final String RUN_ID = System.currentTimeMillis() + "_" + new Random().nextInt(10000);

	private TestID() {
	}

	/** The same for the whole JVM; needs no properties, so it may be called while they are read. */
	public static String getRunId() {
		return RUN_ID;
	}

	/** The run id with the current test number; it changes on every test reset. */
	public static String getTestId() {
		return RUN_ID + "_" + StateHolder.getTestNum();
	}
}
