package com.ibm.contest.runtimecore;

import com.ibm.contest.runtime.VerbosePrinter;

/**
 * Starts the optional Panacea add-on once all listeners are registered: when its class is on the
 * class path and is a Runnable, an instance runs in a daemon thread. Without the class nothing
 * happens, and no failure escapes.
 */
class PanaceaThread {

	static final String PANACEA_CLASS_NAME = "com.ibm.contest.panacea.Panacea";

	private PanaceaThread() {
	}

	static void startIfPanaceaClassAvailable() {
		try {
			Class<?> panacea = Class.forName(PANACEA_CLASS_NAME);
			Thread thread = new Thread((Runnable) panacea.getDeclaredConstructor().newInstance(), "Panacea");
			thread.setDaemon(true);
			thread.start();
			VerbosePrinter.verbosePrint("Panacea started", VerbosePrinter.INFORMATORY);
		} catch (ClassNotFoundException e) {
			// The add-on is not installed.
		} catch (Exception e) {
			VerbosePrinter.printStackTrace("could not start Panacea:", e, VerbosePrinter.WARNING);
		} catch (LinkageError e) {
			VerbosePrinter.verbosePrint("could not start Panacea: " + e, VerbosePrinter.WARNING);
		}
	}
}
