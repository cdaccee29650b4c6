package com.ibm.contest.runtimecore;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.State;
import com.ibm.contest.instrumentation.TestProgram;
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
			"package p;",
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
	void noiseOnlyAtListedVariablesAndNewSharedOnesAreCollected() throws Exception {
		System.setProperty("com.ibm.contest.countNoise", "");
		File contestDir = new File(dir, "com_ibm_contest");
		contestDir.mkdirs();
		File sharedVars = new File(contestDir, "sharedVars.txt");
		Files.write(sharedVars.toPath(), List.of("p.Main.a"));
		File props = new File(dir, "KingProperties");
		Files.write(props.toPath(), List.of("output=" + dir, "random=false", "targetClasses=p",
				"datagramFaultInjectionMode=disabled", "noiseFrequency=1000", "noiseType=yields", "strength=1",
				"sharedVarNoise=true", "collectShared=true", "sharedVarCoverage=true"));
		BehindLicenceCheck.start(State.TEST_CLASS_LOAD_INSTRUMENTATION, props);
		TestProgram.runMain(new TestProgram(dir, "p.Main", SOURCE).instrumentedLoader(), "p.Main");

		Field count = Noise.class.getDeclaredField("noiseCount");
		count.setAccessible(true);
		// noise before and after each read and write of a, none at b or at thread events
		assertEquals(2 * 500 * 4, ((AtomicInteger) count.get(null)).get());
		assertEquals(List.of("p.Main.a", "p.Main.b"), Files.readAllLines(sharedVars.toPath()));
		List<String> coverage = Files.readAllLines(new File(contestDir, "sharedVars").listFiles(
				(d, name) -> name.endsWith(".trace"))[0].toPath());
		assertTrue(coverage.containsAll(List.of("p.Main.a", "p.Main.b")), coverage.toString());
	}
}
