package com.ibm.contest.runtimecore;

import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.Miscellaneous;
import com.ibm.contest.utils.Noise;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one thread up for a long time: the first thread that calls halt() makes, in a row, as
 * many units of noise as the noise type's getHaltOneThreadIterations(), while the other threads
 * run on. Later calls do nothing. Created by CoreRegistrar when haltOneThread is set.
 */
final class HaltOneThread {

	private final int iterations;

	private final AtomicBoolean halted = new AtomicBoolean(false);

	HaltOneThread(NoiseConfig noiseConfig) {
		iterations = noiseConfig.noiseType.getHaltOneThreadIterations();
	}

	void halt() {
		if (halted.compareAndSet(false, true)) {
			VerbosePrinter.verbosePrint("halting thread " + Miscellaneous.getThreadString(Thread.currentThread())
					+ " for " + iterations + " noise iterations", VerbosePrinter.INFORMATORY);
			for (int i = 0; i < iterations; i++) {
				Noise.makeNoise();
			}
		}
	}
}
