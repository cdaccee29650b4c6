/*
 * Runs two threads that each increment a shared static 2000 times, with haltOneThread on and noise
 * settings that stop other noise. The output must report a halt of 80 noise iterations and end
 * with done. It must also name a halting thread at most once.
 */
package com.ibm.contest.runtimecore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HaltOneThreadTest {

	static final String SOURCE = String.join("\n",
			"package prog;",
			"public class Main {",
			"  static int shared;",
			"  static void work() { for (int i = 0; i < 2000; i++) shared++; }",
			"  public static void main(String[] args) throws Exception {",
			"    Thread t = new Thread(Main::work);",
			"    t.start();",
			"    work();",
			"    t.join();",
			"    System.out.println(\"done\");",
			"  }",
			"}");

	@TempDir
	File dir;

	@Test
	void oneThreadIsHeldUpOnce() throws Exception {
		// noiseFrequency=0 keeps ordinary noise out, so any pause comes from the halt.
		JobProgram program = new JobProgram(SOURCE, dir, "haltOneThread=true",
				"noiseFrequency=0", "noiseType=yields", "strength=1");
		String printed = program.run();
		// 16000 noise points, each halting with 10 promil also with no other noise: a halt is all but certain
		assertTrue(printed.contains("for 80 noise iterations") && printed.strip().endsWith("done"), printed);
		// Equal first and last indexes mean that the text appears at most once.
		assertEquals(printed.indexOf("halting thread"), printed.lastIndexOf("halting thread"));
	}
}
