/*
 * Parses small coverage CSV tables and checks the per-line coverage built from them. Each test
 * writes a table to a temporary directory and parses it with FocusCSVCoverageTableParser. The
 * rows, together with the parser's directory, file and lines column indexes, go to
 * FocusReportAnalyzer.analyze, whose result maps directory to file to line data.
 */
package com.ibm.contest.shared.java5.focusutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FocusReportAnalyzerTest {

	@Test
	void reportsTheCoverageStateOfEachLineOfEachFile(@TempDir Path dir) throws Exception {
		Path table = Files.writeString(dir.resolve("coverage.csv"),
				"\"directory\",\"file\",\"lines\",\"COUNT\",\n"
				+ "\"src\",\"A.java\",\"1-3\",\"2\",\n"
				+ "\"src\",\"A.java\",\"3-4\",\"0\",\n");
		FocusCSVCoverageTableParser parser = new FocusCSVCoverageTableParser();
		List<TaskAndCount> rows = parser.parse(table.toString());
		Map<String, Map<String, FileCoverageData>> report = new FocusReportAnalyzer().analyze(rows,
				parser.getDirIndex(), parser.getFileIndex(), parser.getLinesIndex());
		assertEquals("{1=COVERED, 2=COVERED, 3=PARTIALLY_COVERED, 4=NOT_COVERED}",
				report.get("src").get("A.java").getLineData().toString());
	}

	@Test
	void columnsAfterCountAreReadFromTheirHeaderNames(@TempDir Path dir) throws Exception {
		// COUNT comes first here and a method column sits between file and lines, so the indexes
		// must come from the header names, not fixed positions.
		Path table = Files.writeString(dir.resolve("coverage.csv"),
				"\"COUNT\",\"directory\",\"file\",\"method\",\"lines\",\n"
				+ "\"0\",\"src\",\"A.java\",\"f\",\"5-6\",\n");
		FocusCSVCoverageTableParser parser = new FocusCSVCoverageTableParser();
		List<TaskAndCount> rows = parser.parse(table.toString());
		Map<String, Map<String, FileCoverageData>> report = new FocusReportAnalyzer().analyze(rows,
				parser.getDirIndex(), parser.getFileIndex(), parser.getLinesIndex());
		assertEquals("{5=NOT_COVERED, 6=NOT_COVERED}", report.get("src").get("A.java").getLineData().toString());
	}

	@Test
	void fieldsWithoutATrailingCommaAreRead(@TempDir Path dir) throws Exception {
		// Unlike the other tables, no field here ends with a comma.
		Path table = Files.writeString(dir.resolve("coverage.csv"),
				"\"directory\",\"file\",\"lines\",\"COUNT\"\n"
				+ "\"src\",\"A.java\",\"7\",\"1\"\n");
		List<TaskAndCount> rows = new FocusCSVCoverageTableParser().parse(table.toString());
		assertEquals(1, rows.get(0).getCount());
		// Attribute index 2 is the lines column, read back as the text 7.
		assertEquals("7", rows.get(0).getAttrVal(2));
	}

	@Test
	void aRangeThatIsNotANumberIsRefused() {
		// A range whose ends are not numbers makes parseLines throw SharedException.
		assertThrows(SharedException.class, () -> FocusReportAnalyzer.parseLines("x-y"));
	}
}
