/*
 * Records a run of a small two-thread program with random=true, then builds the properties again
 * the way a replay of that run id does, and compares them. The output folder has a space in its
 * name. Before the replay, sharedVars.txt is changed so the test can see that the replay writes
 * back the recorded shared-variable list.
 */
package com.ibm.contest.config;

import com.ibm.contest.instrumentation.TestProgram;
import com.ibm.contest.runtime.TestID;
import com.ibm.contest.shared.EnhancedProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReplayTest {

	static final String SOURCE = String.join("\n",
			"package p;",
			"public class Main {",
			"  static int a;",
			"  public static void main(String[] args) throws Exception {",
			"    Thread t = new Thread(() -> a++);",
			"    t.start();",
			"    t.join();",
			"    System.out.println(\"a \" + a);",
			"  }",
			"}");

	@TempDir
	File dir;

	@Test
	void aRecordedRunIsReplayedWithItsRandomisedPropertiesAndSharedVariables() throws Exception {
		// The space in the folder name checks that paths with spaces survive recording and replay.
		File output = new File(dir, "output with spaces");
		File contestDir = new File(output, "com_ibm_contest");
		contestDir.mkdirs();
		File sharedVars = new File(contestDir, "sharedVars.txt");
		Files.write(sharedVars.toPath(), List.of("p.Main.a"));
		File props = new File(dir, "KingProperties");
		Files.write(props.toPath(), List.of("output=" + output, "replay=true", "random=true", "targetClasses=p",
				"datagramFaultInjectionMode=disabled"));
		BehindLicenceCheck.start(State.TEST_CLASS_LOAD_INSTRUMENTATION, props);
		// reduce keeps only the last printed line. The thread's a++ always runs before join
		// returns, so it reads a 1.
		assertEquals("a 1", TestProgram.runMain(new TestProgram(dir, "p.Main", SOURCE).instrumentedLoader(),
				"p.Main").lines().reduce((x, y) -> y).get());
		EnhancedProperties recorded = StateHolder.getPropertiesAfterInit().getPropsHolder();
		// The copy of the properties saved under the run id has random=false, although the given
		// file said true.
		assertEquals("false", new EnhancedProperties(new File(contestDir, "KingProperties_" + TestID.getRunId()),
				true).getProperty("random"));

		Files.write(sharedVars.toPath(), List.of("p.Main.b"));
		// contest.replay names the recorded run. The new ContestPropertiesHolder below reads its
		// properties from that run.
		System.setProperty("contest.replay", TestID.getRunId());
		EnhancedProperties replayed = new ContestPropertiesHolder().getPropsHolder();
		// Each of these properties must come back exactly as it was recorded.
		for (String key : List.of("seed", "noiseType", "noiseFrequency", "strength", "haltOneThread",
				"timeoutTampering", "sharedVarNoise", "shared", "nonVarNoise")) {
			assertEquals(recorded.getProperty(key), replayed.getProperty(key), key);
		}
		// Building the replay properties restored the recorded list and replaced p.Main.b.
		assertEquals(List.of("p.Main.a"), Files.readAllLines(sharedVars.toPath()));
	}
}
