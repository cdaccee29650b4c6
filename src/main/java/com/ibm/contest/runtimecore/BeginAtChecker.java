package com.ibm.contest.runtimecore;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.runtime.MethodEntryListener;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.ProgramLocationParser;

/**
 * Holds the deferrable listeners back until a method that matches the beginAtDir, beginAtFile and
 * beginAtMethod properties is entered. Manager registers it as a METHOD_ENTRY listener; on the
 * first match it disarms itself and calls Manager.beginConditionMet, and testReset re-arms it.
 */
class BeginAtChecker implements MethodEntryListener {

	/**
	 * Returns null when none of the three properties is set. An unset property matches any
	 * location; beginAtMethod matches the method's signature or its name alone.
	 */
	static BeginAtChecker init(ContestPropertiesHolder props, MainUsageReportParams params) {
		String dir = props.getStringProperty(ContestProperties.P_BEGIN_AT_DIR, null);
		String file = props.getStringProperty(ContestProperties.P_BEGIN_AT_FILE, null);
		String method = props.getStringProperty(ContestProperties.P_BEGIN_AT_METHOD, null);
		boolean on = dir != null || file != null || method != null;
		params.setBooleanParam("beginAt", on);
		if (!on) {
			VerbosePrinter.verbosePrint("begin-at is off", VerbosePrinter.INFORMATORY);
			return null;
		}
		VerbosePrinter.verbosePrint("heuristics begin at dir " + dir + ", file " + file + ", method " + method, VerbosePrinter.INFORMATORY);
		return new BeginAtChecker(dir, file, method);
	}

	private final String dir;
	private final String file;
	private final String method;
	private boolean armed = true;

	private BeginAtChecker(String dir, String file, String method) {
		this.dir = dir;
		this.file = file;
		this.method = method;
	}

	public void methodEntryEvent(String location) {
		if (!armed) {
			return;
		}
		ProgramLocationParser parsed = new ProgramLocationParser(location);
		String signature = parsed.getMethodSignature();
		if ((dir == null || dir.equals(parsed.getDirName()))
				&& (file == null || file.equals(parsed.getFileName()))
				&& (method == null || method.equals(signature) || signature.startsWith(method + '('))) {
			// Only the first thread to see a match starts the deferred listeners.
			synchronized (this) {
				if (!armed) {
					return;
				}
				armed = false;
			}
			VerbosePrinter.verbosePrint("begin condition met at " + location, VerbosePrinter.INFORMATORY);
			Manager.beginConditionMet(location);
		}
	}

	synchronized void reactivate() {
		armed = true;
	}
}
