/*
 * Runs one usage report on its own thread, stamped with the time run() starts rather than the time
 * the thread was built. Any UsageReporterException goes to the given handler; unchecked exceptions
 * are not caught here.
 */
package com.ibm.contest.shared;

import java.util.Date;
import java.util.Map;

/**
 * A simple thread that reports usage
 */
public class UsageReporterThread extends Thread {

	private final UsageReporter reporter = new UsageReporter();
	private final UsageReporterExceptionHandler exceptionHandler;
	private final String scriptName;
	private final Map<String, String> parameters;

	public UsageReporterThread(String scriptName, Map<String, String> parameters,
			UsageReporterExceptionHandler exceptionHandler) {
		this.scriptName = scriptName;
		this.parameters = parameters;
		this.exceptionHandler= exceptionHandler;
	}

	public void run() {
		try {
			reporter.report(scriptName, parameters, new Date());
		} catch (UsageReporterException e) {
			exceptionHandler.handle(e);
		}
	}
}
