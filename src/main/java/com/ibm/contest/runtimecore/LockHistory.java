/*
 * When the "lockHistory" property is set, logs every monitor enter, monitor exit, wait start and
 * wait end as one line of a "lockHistory" trace. init records the setting in the usage report
 * parameters and registers a single instance. Each event method passes a fixed remark to report,
 * which writes the current thread, the lock object and the source location.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.AfterMonitorEnterListener;
import com.ibm.contest.runtime.AfterWaitListener;
import com.ibm.contest.runtime.BeforeMonitorExitListener;
import com.ibm.contest.runtime.BeforeWaitListener;
import com.ibm.contest.runtime.TraceWriter;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.Miscellaneous;
import com.ibm.contest.utils.ProgramLocationParser;

/**
 * Maintains detailed history of lock operations during execution of test
 */
class LockHistory implements AfterMonitorEnterListener, BeforeMonitorExitListener,
		BeforeWaitListener, AfterWaitListener{
	
	/**
	 * Initialization
	 */
	static void init(ContestPropertiesHolder props, MainUsageReportParams usageReportParams) {
		if (props.getBooleanProperty("lockHistory", false)) {
			usageReportParams.setBooleanParam("lockHistory", true);
			Registrar.addAsAllTypes(new LockHistory());
			VerbosePrinter.verbosePrint("lock history tracing is on",
					VerbosePrinter.INFORMATORY);
		} else {
			VerbosePrinter.verbosePrint("lock history tracing is off",
					VerbosePrinter.INFORMATORY);
		}
	}

	private final TraceWriter writer;
	private final Object LOCK = new Object();
	
	private LockHistory() {
		writer = new TraceWriter.Builder("lockHistory").build();
	}

	public void afterMonitorEnterEvent(String location, Object lock) {
		report(location, lock, "taken");
	}

	public void beforeMonitorExitEvent(String location, Object lock) {
		report(location, lock, "released");
	}

	public void beforeWaitEvent(String location, Object lock, long timeout,
			int nanos) {
		report(location, lock, "enterd wait on");
	}
	
	public void afterWaitEvent(String location, Object lock, long timeout,
			int nanos, Exception thrownException) {
		report(location, lock, "finished waiting on");
	}

	private void report(String location, Object lock, String remark) {
		// The line is built from several prints, so holding LOCK keeps lines from concurrent
		// threads from mixing. A line reads "<thread> has taken lock object: <object> at <source
		// location>".
		synchronized(LOCK) {
			writer.print(Miscellaneous.getThreadString(Thread.currentThread()));
			writer.print(" has ");
			writer.print(remark);
			writer.print(" lock object: ");
			writer.print(Miscellaneous.getObjectString(lock));
			writer.print(" at ");
			// The raw location string is turned into a source location before it is written.
			writer.print(new ProgramLocationParser(location).getSourceLocation());
			writer.println();
		}
	}
}
