package com.ibm.contest.instrumentation;

import com.ibm.contest.config.StateHolder;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.Classpath;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Base for command-line actions that instrument paths.
 */
public abstract class StaticAction extends CommandLineAction {
	
	/**
	 * Instruments the given paths with the given classpath and returns the results.
	 */
	public static ClassGroupResults actOnPaths(List<File> initialPaths, Classpath labeledUserClasspath,
	boolean instrumentFilesFlag, boolean refreshProps)
	throws IOException, SpecificationException {
		// Shared state takes the refresh flag before the action is constructed with the same flag.
		StateHolder.initStaticActionRefreshProps(refreshProps);
		InstrumentationAction paths = new InstrumentationAction(labeledUserClasspath, refreshProps);
		try {
			// Archives are included and recursion is on, matching the includeJars and noRecurse
			// positions used by doAction.
			return paths.instrumentFiles(initialPaths, instrumentFilesFlag, true, false);
		} finally {
			// Closed even when instrumentation throws.
			paths.close();
		}
	}

	/**
	 * Instruments the given paths; specification problems are reported rather than thrown.
	 */
	void doAction(List<File> initialPaths, boolean includeJars, boolean noRecurse, boolean refreshProps)
	throws IOException {
		try {
			// No user classpath is given here.
			InstrumentationAction initiation = new InstrumentationAction(null, refreshProps);
			try {
				initiation.instrumentFiles(initialPaths, true, includeJars, noRecurse);
			} finally {
				initiation.close();
			}
		}
		catch (SpecificationException e) {
			// Specification problems are printed at verbosity level 2 and not rethrown. An
			// IOException still propagates.
			VerbosePrinter.printStackTrace("Specification problem: ", e, 2);
		}
	}
}
