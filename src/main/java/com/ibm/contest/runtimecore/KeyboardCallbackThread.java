/*
 * KeyboardCallbackThread.init checks the property, adds "keyboard" to the callback set of the
 * usage parameters, and starts one daemon thread. That thread blocks reading standard input and
 * prints both reports for each line it reads. It stops at end of input, or logs a warning and
 * stops on a read error.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.OrangeBox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * With enable_keyboard_callback on, every line read from standard input prints the orange-box
 * report and the lock status report to standard output.
 */
class KeyboardCallbackThread extends Thread {

	static void init(ContestPropertiesHolder props, MainUsageReportParams params) {
		if (props.getBooleanProperty(ContestProperties.P_ENABLE_KEYBOARD_CALLBACK, false)) {
			params.addSetMember("callback", "keyboard");
			new KeyboardCallbackThread().start();
			VerbosePrinter.verbosePrint("keyboard callback is on: press Enter for the reports", VerbosePrinter.INFORMATORY);
		}
	}

	private KeyboardCallbackThread() {
		super("keyboard callback");
		// As a daemon, the thread blocked on standard input does not keep the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			// readLine returns null once standard input is closed, which ends the loop and the
			// thread.
			while (in.readLine() != null) {
				OrangeBox.printReportIfEnabled(null, System.out);
				LocksInfoImpl.printReport_(System.out);
				System.out.flush();
			}
		} catch (IOException e) {
			VerbosePrinter.printStackTrace("keyboard callback stopped:", e, VerbosePrinter.WARNING);
		}
	}
}
