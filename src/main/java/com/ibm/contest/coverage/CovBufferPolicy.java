package com.ibm.contest.coverage;

import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.runtime.VerbosePrinter;

/**
 * Represents the policy on maintaining output buffers for traces
 */
public class CovBufferPolicy {
	final int bufferSize;
	final boolean autoFlush;
	private static final int MIN_BUF = 0x100;

	private CovBufferPolicy(int bufferSize, boolean autoFlush) {
		super();
		this.bufferSize = bufferSize;
		this.autoFlush = autoFlush;
	}

	/**
	 * Smallest buffer with auto-flush, for types that write so rarely that waiting for a full
	 * buffer could leave records unwritten.
	 */
	public static final CovBufferPolicy FOR_RARE_EVENTS = new CovBufferPolicy(MIN_BUF, true);

	/**
	 * Composes a buffering policy from the given buffer size chosen by the user.
	 * @param holder
	 */
	public static CovBufferPolicy init(ContestPropertiesHolder holder) {
		int bufferSize = holder.getIntProperty("buffer_size", ContestProperties.P_DEFAULT_BUF);
		// An unset property (default 0) or any size below 0x100 falls back to 0x100 with
		// auto-flush. Larger sizes are used as given with auto-flush off.
		if (bufferSize < MIN_BUF) {
			VerbosePrinter.verbosePrint("using minimal buffer for coverage", VerbosePrinter.INFORMATORY);
			return new CovBufferPolicy(MIN_BUF, true);
		} else {
			VerbosePrinter.verbosePrint("coverage buffer size: " + bufferSize, VerbosePrinter.INFORMATORY);
			return new CovBufferPolicy(bufferSize, false);
		}
	}
	
}
