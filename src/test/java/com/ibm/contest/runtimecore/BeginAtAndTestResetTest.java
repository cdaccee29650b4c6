/*
 * Runs the shared JobProgram four times in one process, with begin-at on work() in prog/Main.java,
 * method coverage, the orange box and lock history. Manager.testReset is called between the runs.
 * Traces and orange-box reports are kept in static fields for the tests to check. The third run
 * skips work(), so it must trace no method, and the fourth must match the first.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.utils.OrangeBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Begin-at holds the deferrable listeners back until prog/Main.java work() is entered; Manager.testReset between
 * two runs of the program starts new trace files, clears the orange box and re-arms begin-at.
 */
class BeginAtAndTestResetTest {

	@TempDir
	static File dir;
	static JobProgram program;
	static List<List<String>> methodsAfterFirstTest;
	static String orangeBoxBeforeReset;
	static String orangeBoxAfterReset;
	static List<List<String>> methodsAfterSecondTest;
	static List<List<String>> historyAfterSecondTest;

	@BeforeAll
	static void runTwoTests() throws Exception {
		program = new JobProgram(dir, "beginAtDir=prog", "beginAtFile=Main.java", "beginAtMethod=work", "methodCoverage=true", "orange_box=true",
				"lockHistory=true");
		program.run();
		methodsAfterFirstTest = program.traces("methods");
		orangeBoxBeforeReset = orangeBox();
		Manager.testReset();
		orangeBoxAfterReset = orangeBox();
		program.run();
		methodsAfterSecondTest = program.traces("methods");
		historyAfterSecondTest = program.traces("lockHistory");
		Manager.testReset();
		// Any argument makes main skip work(), so begin-at never fires in this run.
		program.run("without work()");
		Manager.testReset();
		program.run();
	}

	private static String orangeBox() {
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		OrangeBox.printReportIfEnabled(null, new PrintStream(report, true));
		return report.toString();
	}

	private static Set<String> methods(List<String> trace) {
		// Skips the first line of a trace and takes the third space-separated word of each other
		// line as the method.
		return trace.stream().skip(1).map(l -> l.split(" ")[2]).collect(Collectors.toSet());
	}

	@Test
	void deferredListenersStartWhenTheMethodIsEntered() {
		assertEquals(1, methodsAfterFirstTest.size());
		// main and prepare() run before work() is entered, so only work() and what it reaches are
		// listed.
		assertEquals(Set.of("work()", "Worker(int)", "run()", "step(int)"), methods(methodsAfterFirstTest.get(0)));
	}

	@Test
	void testResetStartsNewTracesClearsTheOrangeBoxAndReArmsBeginAt() throws Exception {
		List<List<String>> methods = methodsAfterSecondTest;
		assertEquals(2, methods.size());
		assertEquals(methods(methods.get(0)), methods(methods.get(1)));
		List<List<String>> history = historyAfterSecondTest;
		assertEquals(2, history.size());
		for (List<String> trace : history) {
			// Each trace has two workers times three steps times two nested locks, which makes 12
			// takes.
			assertEquals(12, trace.stream().filter(l -> l.contains(" has taken lock object: ")).count());
		}
		assertTrue(orangeBoxBeforeReset.contains("Variable: prog.Main.counter"), orangeBoxBeforeReset);
		// The report is taken right after testReset and before the next run, so any variable line
		// would be left over from the first run.
		assertFalse(orangeBoxAfterReset.contains("Variable:"), orangeBoxAfterReset);
	}

	@Test
	void aTestThatNeverReachesTheMethodLeavesBeginAtArmedForTheNext() throws Exception {
		// By now all four runs have written a methods trace, read in sorted file-name order.
		List<List<String>> methods = program.traces("methods");
		assertEquals(4, methods.size());
		assertEquals(Set.of(), methods(methods.get(2)));
		// The fourth run equals the first, so the run without work() left begin-at armed.
		assertEquals(methods(methods.get(0)), methods(methods.get(3)));
	}
}
