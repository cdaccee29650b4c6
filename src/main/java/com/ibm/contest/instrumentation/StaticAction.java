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
	boolean report, boolean taskWritingOnly)
	throws IOException, SpecificationException {
		// Shared state takes the task-writing flag before the action is constructed with the same flag.
		StateHolder.initStaticActionRefreshProps(taskWritingOnly);
		InstrumentationAction action = new InstrumentationAction(labeledUserClasspath, taskWritingOnly);
		try {
			// Subdirectories are entered; archives found in directories are not.
			return action.instrumentFiles(initialPaths, report, true, false);
		} finally {
			// Closed even when instrumentation throws.
			action.close();
		}
	}

	/**
	 * Instruments the given paths; specification problems are reported rather than thrown.
	 */
	void doAction(List<File> initialPaths, boolean recurseIntoSubdirectories, boolean enterArchivesInDirectories,
	boolean taskWritingOnly)
	throws IOException {
		try {
			// No user classpath is given here.
			InstrumentationAction action = new InstrumentationAction(null, taskWritingOnly);
			try {
				action.instrumentFiles(initialPaths, true, recurseIntoSubdirectories, enterArchivesInDirectories);
			} finally {
				action.close();
			}
		}
		catch (SpecificationException e) {
			// Specification problems are printed as usage errors and not rethrown. An IOException
			// still propagates.
			VerbosePrinter.printStackTrace("Specification problem: ", e, VerbosePrinter.USER_ERROR);
		}
	}
}
