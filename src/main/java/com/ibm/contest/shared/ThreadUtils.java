package com.ibm.contest.shared;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Sleeps the full time even if interrupted, then sets the interrupt flag again if an interrupt
	 * came.
	 */
	public static void uninterruptibleSleep(long millis) {
		boolean interrupted = false;
		long end = System.currentTimeMillis() + millis;
		long left = millis;
		while (left > 0) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			left = end - System.currentTimeMillis();
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
