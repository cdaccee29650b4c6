package com.ibm.contest.runtimecore;

import com.ibm.contest.ListenerType;
import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.QuickRandom;

/**
 * Changes the timeouts of timed sleeps, waits and joins (Manager.ct_Thread_sleep and the timed
 * wait and join that the instrumentation calls once the pseudo listener type TIMEOUT_METHODS is
 * registered) to a random value between 0 and twice the original; a wait or join gets at least
 * 1 ms, since 0 means no limit. Off, or before init, the original timeout is kept: classes may have been
 * instrumented statically under other properties.
 */
final class TimeoutTamperer {

	private static volatile QuickRandom random = null;

	private TimeoutTamperer() {
	}

	static void init(ContestPropertiesHolder props, MainUsageReportParams params) {
		boolean on = props.getBooleanProperty(ContestProperties.P_TIMEOUT_TAMPERING, false);
		params.setBooleanParam("timeoutTamper", on);
		if (on) {
			random = QuickRandom.newInstance(QuickRandom.DEFAULT_FREQUENCY);
			Registrar.addPseudoListener(ListenerType.TIMEOUT_METHODS);
			VerbosePrinter.verbosePrint("timeout tampering is on", VerbosePrinter.INFORMATORY);
		} else {
			VerbosePrinter.verbosePrint("timeout tampering is off", VerbosePrinter.INFORMATORY);
		}
	}

	/**
	 * Never negative for a non-negative original. A zero or negative original, or one so large
	 * that twice it overflows, is kept as it is.
	 */
	static long getRandomTimeout(long original) {
		QuickRandom r = random;
		long bound = 2 * original + 1;
		if (r == null || original <= 0 || bound <= 0) {
			return original;
		}
		return r.nextNonNegativeLong() % bound;
	}
}
