/*
 * Immutable record of how a finished process ended: exit code, runtime, timeout flag and captured
 * streams, built within the package and able to write itself to a logger.
 */
package com.ibm.contest.shared.controlledprocess;

import java.util.logging.Logger;

public class ProcessEndData
{
	final int exitCode;
	final long runtime;
	final boolean timeouted;
	final String stdout;
	final String stderr;

	ProcessEndData(int exitCode_, long runtime_, boolean timeouted_, String stdout_, String stderr_) {
		exitCode = exitCode_;
		runtime = runtime_;
		timeouted = timeouted_;
		stdout = stdout_;
		stderr = stderr_;
	}
	
	/**
	 * Logs at FINE only, so nothing shows unless the logger admits FINE. An empty stream is logged
	 * as "empty" rather than as a blank value.
	 */
	void log(Logger logger) {
		logger.fine("finished running after " + runtime + " milliseconds.");
		if (timeouted) logger.fine("terminated due to timeout");
		logger.fine("exit code: " + exitCode);
		if (stdout.length() == 0) logger.fine("standard output empty");
		else logger.fine("standard output: " + stdout);
		if (stderr.length() == 0) logger.fine("standard error empty");
		else logger.fine("standard error: " + stderr);
	}
}
