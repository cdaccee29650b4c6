/*
 * Checks that a FILE: report target appends one URL line per report to a temporary file. One test
 * checks the line format: the time stamp, the escaping, and that null parameters are left out. The
 * other runs four threads reporting at once with given dates. It checks that every line's time
 * equals the expected value carried on that same line, so no report takes its time from another
 * thread's.
 */
package com.ibm.contest.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own: the report target is read once, when UsageReporter loads. */
class UsageReporterFileTest {

	private static File file;

	@BeforeAll
	static void reportToAFile() throws Exception {
		file = File.createTempFile("usageReports", ".txt");
		file.deleteOnExit();
		System.setProperty("star.usageReport.target", "FILE:" + file.getPath());
	}

	@Test
	void eachReportAppendsOneLineAndLeavesUnsetParametersOut() throws Exception {
		// Lines are counted first because both tests append to the same file, in no fixed order.
		int before = Files.readAllLines(file.toPath()).size();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("operation", "writeTasks");
		// A null value must leave its key out of the line entirely.
		params.put("random", null);
		params.put("user", "a b\\c");
		UsageReporterExceptionHandler failOnError = e -> { throw new AssertionError(e); };
		new UsageReporterThread("addRecord.php", params, failOnError).run();
		new UsageReporterThread("addRecord.php", params, failOnError).run();
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(before + 2, lines.size());
		// The time uses %20 for its space, keys follow in sorted order, the space in "a b\c"
		// becomes %20, and the one backslash is written as two. The pattern needs eight
		// backslashes in Java source to match those two.
		assertTrue(lines.get(before).matches("http://usage-reports\\.example/star/addRecord\\.php\\?time="
				+ "\\d{4}-\\d\\d-\\d\\d%20\\d\\d:\\d\\d:\\d\\d&operation=writeTasks&user=a%20b\\\\\\\\c"), lines.get(before));
	}

	@Test
	void reportsMadeAtOnceKeepEachItsOwnTime() throws Exception {
		List<Thread> threads = new ArrayList<Thread>();
		List<Throwable> failures = new ArrayList<Throwable>();
		for (int t = 0; t < 4; t++) {
			// Each thread starts 100000000000 ms after the previous one and steps 37 days per
			// report, so the four threads report different dates.
			long start = t * 100000000000L;
			threads.add(new Thread(() -> {
				try {
					for (int i = 0; i < 300; i++) {
						Date date = new Date(start + i * 86400000L * 37);
						// The expected time is formatted on this thread with its own formatter, in
						// the same pattern as the report line, %20 included.
						String expected = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(date);
						new UsageReporter().report("addRecord.php", Map.of("expected", expected), date);
					}
				} catch (Throwable e) {
					synchronized (failures) { failures.add(e); }
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread thread : threads)
			thread.join();
		assertEquals(List.of(), failures);
		for (String line : Files.readAllLines(file.toPath()))
			if (line.contains("&expected="))
				assertTrue(line.matches(".*time=(.*)&expected=\\1"), line);
	}
}
