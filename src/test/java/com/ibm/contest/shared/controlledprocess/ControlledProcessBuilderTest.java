/*
 * Runs shell commands through ControlledProcessBuilder, keeping only stdout, allowing a timeout,
 * and allowing at most 500 ms between outputs. The tests check four things: silence stops the
 * child, each output restarts that limit, a multi-byte character split across reads decodes whole,
 * and interrupting the caller ends the run.
 */
package com.ibm.contest.shared.controlledprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.ibm.contest.shared.ThreadUtils;

class ControlledProcessBuilderTest {

	private static ProcessResults run(String script) {
		return new ControlledProcessBuilder(List.of("sh", "-c", script), OutputPolicy.STDOUT_ONLY,
				Logger.getAnonymousLogger()).setMaximalTimeBetweenOutputs(500).allowTimeout().run();
	}

	@Test
	void aSilentChildIsStoppedByTheLimitBetweenOutputs() {
		ProcessResults results = run("sleep 5");
		assertTrue(results.timeouted);
		// sleep 5 is silent, so about 500 ms without output stops the child well before its 5
		// seconds.
		assertTrue(results.totalRunningTime < 3000, "ran " + results.totalRunningTime + " ms");
	}

	@Test
	void eachOutputRestartsTheLimitBetweenOutputs() throws Exception {
		ProcessResults results = run("for i in 1 2 3 4 5 6; do echo $i; sleep 0.2; done");
		assertFalse(results.timeouted);
		assertEquals("1\n2\n3\n4\n5\n6\n", results.throwCheckedIfFailed().stdout);
	}

	@Test
	void aCharacterSplitBetweenTwoReadsIsKept() throws Exception {
		// one write of "a" and 200 two-byte characters in UTF-8, decoded as the platform does
		ProcessResults results = run("printf 'a%s' \"$(printf '\\303\\251%.0s' $(seq 200))\"");
		String text = "a" + "\u00e9".repeat(200);
		// The expected text decodes the same bytes with the default charset, so the check holds
		// whatever that charset is.
		String expected = new String(text.getBytes(StandardCharsets.UTF_8), Charset.defaultCharset());
		assertEquals(expected, results.throwCheckedIfFailed().stdout);
	}

	@Test
	void anInterruptedRunStopsTheChildAndReturns() {
		Thread caller = Thread.currentThread();
		// A helper thread interrupts the test thread after 300 ms, while run is waiting on the
		// child.
		new Thread(() -> { ThreadUtils.uninterruptibleSleep(300); caller.interrupt(); }).start();
		ProcessResults results = run("sleep 5");
		assertTrue(results.totalRunningTime < 1500, "ran " + results.totalRunningTime + " ms");
	}
}
