/*
 * Checks that a trial licence's class limit ends a run at the eleventh class initialised. The test
 * starts this class's main in a new JVM, since the stop takes down the whole JVM. That main writes
 * Main and C1 to C10, starts the runtime with the enforcing limit and runs the instrumented Main.
 * Main counts as the first class, so C1 to C9 bring the count to ten, and C10's initialisation
 * must not print.
 */
package com.ibm.contest.config;

import com.ibm.contest.instrumentation.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassNumLimitTest {

	@TempDir
	File dir;

	/** The run stops the JVM, so it runs in a JVM of its own: main below. */
	@Test
	void theEleventhClassInitialisedStopsATrialRun() throws Exception {
		// The child gets this JVM's class path and the temp dir as its only argument. Stderr is
		// merged into stdout, so whatever either stream carries ends up in printed.
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ClassNumLimitTest.class.getName(), dir.getPath())
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String printed = new String(run.getInputStream().readAllBytes());
		// A plain return from main would exit with 0, so exit code 1 shows the run was stopped.
		assertEquals(1, run.waitFor(), printed);
		assertTrue(printed.contains("C9 initialised") && !printed.contains("C10 initialised")
				&& printed.contains(ClassNumLimit.HIT_MSG), printed);
	}

	/** Main (the first class) initialises C1 to C10 in turn. */
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		// Main reads each class's static field in array order, so the initialisers run one by one,
		// C1 first and C10 last.
		List<String> sources = new ArrayList<>(List.of("p.Main",
				"package p; public class Main { public static void main(String[] a) {"
						+ " int[] all = { C1.x, C2.x, C3.x, C4.x, C5.x, C6.x, C7.x, C8.x, C9.x, C10.x }; } }"));
		for (int i = 1; i <= 10; i++) {
			sources.add("p.C" + i);
			sources.add("package p; class C" + i + " { static int x = " + i + ";"
					+ " static { System.out.println(\"C" + i + " initialised\"); } }");
		}
		// Output goes into the temp dir, and only package p is a target.
		File props = new File(dir, "KingProperties");
		Files.write(props.toPath(), List.of("output=" + dir, "random=false", "targetClasses=p",
				"noiseFrequency=0", "datagramFaultInjectionMode=disabled"));
		// true asks for the enforcing limit that a trial licence gives, in place of noLimit.
		BehindLicenceCheck.start(State.TEST_STATICALLY_INSTRUMENTED_CLASSES, props, true);
		// the classes are instrumented as by an earlier start: that one's count is not this run's
		Field limit = StateHolder.class.getDeclaredField("classNumLimit");
		limit.setAccessible(true);
		Field noLimit = ClassNumLimit.class.getDeclaredField("noLimit");
		noLimit.setAccessible(true);
		// While instrumentedLoader instruments the sources below, the StateHolder field holds
		// noLimit.
		limit.set(null, noLimit.get(null));
		ClassLoader loader = new TestProgram(dir, sources.toArray(new String[0])).instrumentedLoader();
		// main is invoked through the instrumented loader, so every class initialisation runs
		// instrumented code.
		loader.loadClass("p.Main").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}
}
