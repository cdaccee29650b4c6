package com.ibm.contest.utils;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QuickRandomTest {

	@Test
	void mainPrintsItsSamples() {
		PrintStream orig = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			QuickRandom.main(new String[0]);
		} finally {
			System.setOut(orig);
		}
		List<String> lines = printed.toString().lines().toList();
		int longs = lines.indexOf("10 random non-negative longs:");
		assertEquals("5 random integers up to 1", lines.get(0));
		for (String sample : lines.subList(longs + 1, longs + 11)) {
			assertTrue(Long.parseLong(sample) >= 0, sample);
		}
		assertTrue(lines.get(lines.size() - 2).startsWith("100 paces, setting promil to: 200"));
	}

	/** The low 32 bits are drawn as a signed int; they must not make the sum negative. */
	@Test
	void nonNegativeLongStaysNonNegativeWhenTheHighBitsAreZero() {
		long multiplier = 25214903917L;
		long mask = (1L << 48) - 1;
		long inverse = BigInteger.valueOf(multiplier).modInverse(BigInteger.ONE.shiftLeft(48)).longValue();
		// a seed after which the 31 high bits are 0 and the next 32 bits have their sign bit set
		long after = 0;
		while (((after * multiplier + 11) & mask) >>> 47 == 0) {
			after++;
		}
		QuickRandom random = QuickRandom.newInstance(0);
		random.setCurrentSeed(((after - 11) * inverse) & mask);
		assertTrue(random.nextNonNegativeLong() >= 0);
	}
}
