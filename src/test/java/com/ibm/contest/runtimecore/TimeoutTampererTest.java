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
			"      for (int i = 0; i < 10; i++) {",
			"        long start = System.nanoTime();",
			"        Thread.sleep(50);",
			"        System.out.println((System.nanoTime() - start) / 1000000);",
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
	void timedSleepsAreShortenedAndLengthened() throws Exception {
		String printed = new JobProgram(SOURCE, dir, "timeoutTampering=true").run();
		long[] millis = printed.lines().filter(l -> l.matches("\\d+")).mapToLong(Long::parseLong).toArray();
		// 20 sleeps of 50 ms, each given a timeout between 0 and 100 ms
		assertTrue(millis.length == 20 && Arrays.stream(millis).anyMatch(m -> m < 35)
				&& Arrays.stream(millis).anyMatch(m -> m > 65), printed);
	}
}
