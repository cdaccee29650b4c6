/*
 * Checks that usage reports sent to a database target reach a local UsageReportServer as stored
 * records, and that an error answer goes to the failure handler. The server starts on port 0 and
 * writes to a temporary file, and system properties point the reporter at it before any test runs.
 * Each report runs synchronously through UsageReporterThread.run and collects failures in a
 * per-instance list.
 */
package com.ibm.contest.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import usagereport.UsageReportServer;

/** Runs in a JVM of its own: the report target is read once, when UsageReporter loads. */
class UsageReporterDbTest {

	private static File records;
	private static UsageReportServer server;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in each one.
	 */
	private final List<UsageReporterException> failures = new ArrayList<UsageReporterException>();

	@BeforeAll
	static void startServer() throws Exception {
		records = File.createTempFile("records", ".txt");
		records.deleteOnExit();
		// Port 0 lets the server choose a free port; getAddress then gives where it listens.
		server = new UsageReportServer(0, records);
		System.setProperty("star.usageReport.target", "DB");
		System.setProperty("star.usageReport.address", server.getAddress());
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private void report(Map<String, String> params) {
		// Calling run directly instead of start finishes the report before the test inspects the
		// file.
		new UsageReporterThread("addRecord.php", params, failures::add).run();
	}

	@Test
	void aReportIsAddedAsARecordOnTheServer() throws Exception {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("table", "contestSpecialOps");
		params.put("type", "uninstrument");
		report(params);
		assertEquals(List.of(), failures);
		List<String> lines = Files.readAllLines(records.toPath());
		assertEquals(1, lines.size());
		// The record ends with the parameters in the TreeMap's sorted key order, after whatever
		// the server writes first.
		assertTrue(lines.get(0).endsWith("&table=contestSpecialOps&type=uninstrument"), lines.get(0));
	}

	@Test
	void anErrorAnswerFailsTheReport() throws Exception {
		long recorded = records.length();
		// An empty parameter map draws an answer starting with ERROR. The file length must not
		// change, which shows nothing was recorded.
		report(new TreeMap<String, String>());
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).getMessage().startsWith("ERROR"), failures.get(0).getMessage());
		assertEquals(recorded, records.length());
	}
}
