/*
 * Checks shared-variable noise and collection. sharedVars.txt is written beforehand, listing only
 * prog.Main.a. Two threads then each run 500 increments of a and b with shared-variable noise,
 * collection and coverage on. The noise count is read by reflection, and the file and the coverage
 * traces are checked after the first run and again after testReset and a second run.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.utils.Noise;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharedVarsHandlerTest {

	static final String SOURCE = String.join("\n",
			"package prog;",
			"public class Main {",
			"  static int a, b;",
			"  static void work() { for (int i = 0; i < 500; i++) { a++; b++; } }",
			"  public static void main(String[] args) throws Exception {",
			"    Thread t = new Thread(Main::work);",
			"    t.start();",
			"    work();",
			"    t.join();",
			"  }",
			"}");

	@TempDir
	File dir;

	@Test
	void noiseOnlyAtListedVariablesAndSharedOnesAreFoundEachTest() throws Exception {
		// Set before the program is started; the count checked below is read from
		// Noise.noiseCount.
		System.setProperty("com.ibm.contest.countNoise", "");
		File contestDir = new File(dir, "com_ibm_contest");
		// The output root must exist before the list of shared variables is written into it.
		contestDir.mkdirs();
		File sharedVars = new File(contestDir, "sharedVars.txt");
		Files.write(sharedVars.toPath(), List.of("prog.Main.a"));
		JobProgram program = new JobProgram(SOURCE, dir, "noiseFrequency=1000", "noiseType=yields", "strength=1",
				"sharedVarNoise=true", "collectShared=true", "sharedVarCoverage=true");
		program.run();

		Field count = Noise.class.getDeclaredField("noiseCount");
		count.setAccessible(true);
		// noise before and after each read and write of a, none at b or at thread events
		assertEquals(2 * 500 * 4, ((AtomicInteger) count.get(null)).get());
		// b was found shared during the run and added after a.
		assertEquals(List.of("prog.Main.a", "prog.Main.b"), Files.readAllLines(sharedVars.toPath()));

		// the next test finds them again, for its own coverage trace, and adds no line to the file
		Manager.testReset();
		program.run();
		File[] traces = new File(contestDir, "sharedVars").listFiles((d, name) -> name.endsWith(".trace"));
		// There is one coverage trace per run, two after the second run.
		assertEquals(2, traces.length);
		for (File trace : traces) {
			List<String> coverage = Files.readAllLines(trace.toPath());
			assertTrue(coverage.containsAll(List.of("prog.Main.a", "prog.Main.b")), coverage.toString());
		}
		// The file is unchanged by the second run, since both variables are already listed.
		assertEquals(List.of("prog.Main.a", "prog.Main.b"), Files.readAllLines(sharedVars.toPath()));
	}
}
