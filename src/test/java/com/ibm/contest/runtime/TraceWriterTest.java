/*
 * Checks that a TraceWriter whose file cannot be opened still works but discards output. A
 * directory is created on the path of this run's first lockHistory trace, and the state is started
 * with lockHistory on. A println on the built writer must not throw, and it must leave the error
 * flag set.
 */
package com.ibm.contest.runtime;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.State;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceWriterTest {

	@TempDir
	File dir;

	@Test
	void aTraceFileThatCannotBeOpenedLeavesAWriterThatDiscards() throws Exception {
		// The run id comes from TestID, so the blocking directory matches the name the writer will
		// try to open.
		File traceDir = new File(dir, "com_ibm_contest/lockHistory");
		// a directory where the first test's trace file would go
		new File(traceDir, "lockHistory_" + TestID.getRunId() + "_1.trace").mkdirs();
		File props = new File(dir, "KingProperties");
		Files.write(props.toPath(), List.of("output=" + dir, "random=false", "noiseFrequency=0",
				"datagramFaultInjectionMode=disabled", "lockHistory=true"));
		BehindLicenceCheck.start(State.TEST_CLASS_LOAD_INSTRUMENTATION, props);
		TraceWriter writer = new TraceWriter.Builder("lockHistory").build();
		writer.println("discarded");
		// checkError being true shows the failure was recorded rather than thrown.
		assertTrue(writer.checkError());
	}
}
