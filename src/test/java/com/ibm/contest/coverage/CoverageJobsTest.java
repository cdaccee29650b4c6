/*
 * Runs one job with method, basic-block, synchronisation and concurrent-event-pairs coverage on.
 * It then compares the trace of each kind with the tasks written for it. Task files under
 * contestDir/<kind>/tasks list what instrumentation found, and a trace lists what the run hit. The
 * job runs once in BeforeAll, and both tests read the same files.
 */
package com.ibm.contest.coverage;

import com.ibm.contest.runtimecore.JobProgram;
import com.ibm.contest.utils.ProgramLocationParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Method, basic-block, synchronisation and concurrent-event-pairs coverage of one run.
 */
class CoverageJobsTest {

	@TempDir
	static File dir;
	static JobProgram program;

	@BeforeAll
	static void runWithAllCoverage() throws Exception {
		program = new JobProgram(dir, "methodCoverage=true", "basicBlockCoverage=true",
				"synchronizationCoverage=true", "concurrentEventPairsCoverage=true");
		program.run();
	}

	/** The lines of the one trace file of that coverage kind, without its header. */
	private static List<String> trace(String name) throws Exception {
		// The job ran once, so each coverage kind must have exactly one trace file.
		List<List<String>> traces = program.traces(name);
		assertEquals(1, traces.size());
		List<String> lines = traces.get(0);
		assertTrue(lines.get(0).startsWith("<traceHeader="));
		return lines.subList(1, lines.size());
	}

	private static Set<String> tasks(String name) throws Exception {
		Set<String> tasks = new HashSet<>();
		// Task lines from every class's file of that kind are merged into one set.
		for (File f : new File(program.contestDir, name + "/tasks").listFiles()) {
			tasks.addAll(Files.readAllLines(f.toPath()));
		}
		return tasks;
	}

	@Test
	void methodAndBlockTracesHoldTheTasksThatRan() throws Exception {
		Set<String> methodTasks = tasks("methods");
		// Main()'s tasks are removed before the compare, because the trace must equal every other
		// method task exactly.
		methodTasks.removeIf(task -> task.contains(" Main() "));
		assertEquals(methodTasks, new HashSet<>(trace("methods")));
		List<String> blocks = trace("basicBlocks");
		assertTrue(tasks("basicBlocks").containsAll(blocks));
		assertTrue(blocks.stream().anyMatch(b -> b.contains(" step(int) bb ")), blocks.toString());
	}

	@Test
	void synchronisationAndEventPairTraces() throws Exception {
		List<String> synch = trace("synchronization");
		assertTrue(tasks("synchronization").containsAll(synch));
		// At least one traced wt event must end with the fields 1 and 0.
		assertTrue(synch.stream().anyMatch(s -> s.contains(" wt ") && s.endsWith(" 1 0")), synch.toString());
		List<String> pairs = trace("locationPairs");
		List<String> interfered = new ArrayList<>();
		for (String pair : pairs) {
			String[] f = pair.split(" ");
			// A pair line has two locations of six fields each, then one flag field: 6 + 6 + 1 =
			// 13.
			assertEquals(13, f.length, pair);
			// Each half is given to ProgramLocationParser as a location on its own.
			new ProgramLocationParser(String.join(" ", List.of(f).subList(0, 6)));
			new ProgramLocationParser(String.join(" ", List.of(f).subList(6, 12)));
			if (f[12].equals("t")) {
				interfered.add(pair);
			}
		}
		// The first pair must begin with the DummyDir DummyFile.java DummyMethod location.
		assertTrue(pairs.get(0).startsWith("DummyDir DummyFile.java DummyMethod"), pairs.get(0));
		// More than one pair must carry the t flag.
		assertTrue(interfered.size() > 1, pairs.toString());
	}
}
