/*
 * Checks timeout tampering. Two threads each sleep 50 ms and wait 50 ms ten times, and print the
 * elapsed milliseconds after each. With timeoutTampering on, there must be 20 lines of each kind,
 * with at least one under 35 ms and one over 65 ms, which shows timeouts both shortened and
 * lengthened.
 */
package com.ibm.contest.runtimecore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TimeoutTampererTest {

	static final String SOURCE = String.join("\n",
			"package prog;",
			"public class Main {",
			"  static void sleeps() {",
			"    try {",
			"      Object lock = new Object();",
			"      for (int i = 0; i < 10; i++) {",
			"        long start = System.nanoTime();",
			"        Thread.sleep(50);",
			"        System.out.println(\"sleep \" + (System.nanoTime() - start) / 1000000);",
			"        start = System.nanoTime();",
			"        synchronized (lock) { lock.wait(50); }",
			"        System.out.println(\"wait \" + (System.nanoTime() - start) / 1000000);",
			"      }",
			"    } catch (InterruptedException e) { throw new RuntimeException(e); }",
			"  }",
			"  public static void main(String[] args) throws Exception {",
			"    Thread t = new Thread(Main::sleeps);",
			"    t.start();",
			"    sleeps();",
			"    t.join();",
			"  }",
			"}");

	@TempDir
	File dir;

	@Test
	void timedSleepsAndWaitsAreShortenedAndLengthened() throws Exception {
		// JobProgram already sets noiseFrequency=0 and random=false, so only the tampering changes
		// the timings.
		String printed = new JobProgram(SOURCE, dir, "timeoutTampering=true").run();
		for (String kind : new String[] { "sleep ", "wait " }) {
			// Parses the number after the prefix; the program divides by 1000000 from nanoseconds,
			// so values are whole milliseconds.
			long[] millis = printed.lines().filter(l -> l.startsWith(kind))
					.mapToLong(l -> Long.parseLong(l.substring(kind.length()))).toArray();
			// 20 timeouts of 50 ms, each replaced by one between 0 (1 for a wait) and 100 ms
			assertTrue(millis.length == 20 && Arrays.stream(millis).anyMatch(m -> m < 35)
					&& Arrays.stream(millis).anyMatch(m -> m > 65), printed);
		}
	}
}
