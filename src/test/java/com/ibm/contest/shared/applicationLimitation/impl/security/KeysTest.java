/*
 * Captures what Keys.main prints and checks its first two lines: a masks table of five to nine
 * signed integers, and a swapIncrements table of five to nine integers, each from 1 to 96.
 */
package com.ibm.contest.shared.applicationLimitation.impl.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class KeysTest {

	@Test
	void mainPrintsNewMaskAndSwapTables() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Keys.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split(System.lineSeparator());
		assertTrue(lines[0].matches("masks=\\{-?\\d+(,-?\\d+){4,8}\\}"), lines[0]);
		assertTrue(lines[1].matches("swapIncrements=\\{\\d+(,\\d+){4,8}\\}"), lines[1]);
		for (String value : lines[1].replaceAll("[^,\\d]", "").split(",")) {
			int increment = Integer.parseInt(value);
			assertTrue(increment >= 1 && increment <= 96, lines[1]);
		}
	}
}
