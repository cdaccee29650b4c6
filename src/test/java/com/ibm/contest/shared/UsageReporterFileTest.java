package com.ibm.contest.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own: the report target is read once, when UsageReporter loads. */
class UsageReporterFileTest {

	@Test
	void eachReportAppendsOneLineAndLeavesUnsetParametersOut() throws Exception {
		File file = File.createTempFile("usageReports", ".txt");
		file.deleteOnExit();
		System.setProperty("star.usageReport.target", "FILE:" + file.getPath());
		Map<String, String> params = new TreeMap<String, String>();
		params.put("operation", "writeTasks");
		params.put("random", null);
		params.put("user", "a b\\c");
		UsageReporterExceptionHandler failOnError = e -> { throw new AssertionError(e); };
		new UsageReporterThread("addRecord.php", params, failOnError).run();
		new UsageReporterThread("addRecord.php", params, failOnError).run();
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches("http://usage-reports\\.example/star/addRecord\\.php\\?time="
				+ "\\d{4}-\\d\\d-\\d\\d%20\\d\\d:\\d\\d:\\d\\d&operation=writeTasks&user=a%20b\\\\\\\\c"), lines.get(0));
	}
}
