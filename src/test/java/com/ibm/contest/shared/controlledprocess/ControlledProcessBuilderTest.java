package com.ibm.contest.shared.controlledprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ControlledProcessBuilderTest {

	private static ProcessResults run(String script) {
		return new ControlledProcessBuilder(List.of("sh", "-c", script), OutputPolicy.STDOUT_ONLY,
				Logger.getAnonymousLogger()).setMaximalTimeBetweenOutputs(500).allowTimeout().run();
	}

	@Test
	void aSilentChildIsStoppedByTheLimitBetweenOutputs() {
		ProcessResults results = run("sleep 5");
		assertTrue(results.timeouted);
		assertTrue(results.totalRunningTime < 3000, "ran " + results.totalRunningTime + " ms");
	}

	@Test
	void eachOutputRestartsTheLimitBetweenOutputs() throws Exception {
		ProcessResults results = run("for i in 1 2 3 4 5 6; do echo $i; sleep 0.2; done");
		assertFalse(results.timeouted);
		assertEquals("1\n2\n3\n4\n5\n6\n", results.throwCheckedIfFailed().stdout);
	}
}
