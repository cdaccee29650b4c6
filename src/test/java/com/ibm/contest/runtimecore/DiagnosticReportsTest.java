/*
 * Runs JobProgram once with the orange box, lock status, lock history, lock discipline, and
 * keyboard and port callbacks on. The tests then read the orange-box and lock reports, the trace
 * files, and what the callbacks print. System.in is replaced by a pipe before the run, so a
 * newline written to the pipe triggers the keyboard callback. The port is found by binding port 0
 * and closing the socket again. One test also sends events straight to the orange box, which
 * checks a self-holding array.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.utils.OrangeBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The orange box, the lock reports and traces, and the keyboard and port callbacks of one run.
 */
class DiagnosticReportsTest {

	@TempDir
	static File dir;
	static JobProgram program;
	static PipedOutputStream keyboard;
	static int port;

	@BeforeAll
	static void runWithReports() throws Exception {
		keyboard = new PipedOutputStream();
		// Replaced before the program starts, so that the keyboard callback reads from this pipe.
		System.setIn(new PipedInputStream(keyboard));
		// Port 0 lets the system pick a free port; the socket is closed so that the callback can
		// listen on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		program = new JobProgram(dir, "orange_box=true", "lockStatus=true", "lockHistory=true",
				"lockDiscipline=true", "enable_keyboard_callback=true", "enable_port_callback=true",
				"callback_port_number=" + port);
		// Two workers each run step three times, and each step adds one, so counter ends at 6.
		assertEquals("counter 6\n", program.run());
	}

	@Test
	void orangeBoxGivesTheLastValuesOfFieldsAndCells() {
		assertNotNull(OrangeBox.getInstance());
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		OrangeBox.printReportIfEnabled(null, new PrintStream(report, true));
		String text = report.toString().replace(System.lineSeparator(), "\n");
		assertTrue(text.contains("Variable: prog.Main.counter\n  Last access:\n"
				+ "    6, read at prog/Main.java 10 by thread: java.lang.Thread:main\n  Prior to that:\n"), text);
		assertTrue(text.contains("Variable: prog.Main.cells"), text);
		// Index 1 is written only by worker 1.
		assertTrue(text.contains("  At index 1:\n    Last access:\n"), text);
		// an instance field write: field name and location as for static fields
		assertTrue(text.contains("Variable: prog.Main$Worker.id\n") && text.contains(", written at prog/Main.java 32 by"), text);
	}

	@Test
	void orangeBoxReportsAnArrayThatHoldsItselfAndItsLaterCellsInTheNextReport() {
		// The events are sent straight to the box, outside the program run.
		OrangeBoxImpl box = (OrangeBoxImpl) OrangeBox.getInstance();
		Object[] cells = new Object[2];
		// A location string in the form the box's events take.
		String at = "prog Main.java main() x 5 1";
		box.afterRefVarWriteEvent(at, "prog.Main.selfHolding", null, cells, "[Ljava/lang/Object;");
		// Cell 0 now holds the array itself, so the report must not follow it again; it prints a
		// back reference instead.
		box.afterRefArrayCellWriteEvent(at, cells, 0, cells);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		box.printReport("selfHolding", new PrintStream(first, true));
		assertTrue(first.toString().contains("Last value is an array - reported above"), first.toString());
		// A cell written after the first report must appear in the next one.
		box.afterRefArrayCellWriteEvent(at, cells, 1, "later");
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		box.printReport("selfHolding", new PrintStream(second, true));
		assertTrue(second.toString().contains("At index 1:"), second.toString());
	}

	@Test
	void lockStatusHistoryAndDisciplineTraces() throws Exception {
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		LocksInfoImpl.printReport_(new PrintStream(report, true));
		// The split count minus one counts how often the phrase appears: after the run, neither
		// first nor second is held.
		assertEquals(2, report.toString().split("The lock is not used by any thread").length - 1, report.toString());

		List<String> history = program.traces("lockHistory").get(0);
		// Twelve takes and twelve releases come from two workers times three steps times two
		// locks; the three waits are worker 0's wait(1), one per step.
		assertEquals(12, history.stream().filter(l -> l.contains(" has taken lock object: ")).count());
		assertEquals(12, history.stream().filter(l -> l.contains(" has released lock object: ")).count());
		assertEquals(3, history.stream().filter(l -> l.contains(" has enterd wait on lock object: ")).count());

		List<String> chains = program.traces("lockDisciplineTraces").get(0);
		assertEquals(1, chains.size(), chains.toString());
		assertTrue(chains.get(0).matches("prog Main.java step\\(int\\) ame 21 1;0;prog Main.java step\\(int\\) ame 24 1;1;"),
				chains.get(0));
	}

	@Test
	void keyboardAndPortCallbacksGiveTheReports() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is redirected to catch the callback's output and is restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			keyboard.write('\n');
			keyboard.flush();
			// Polls up to 100 times at 100 ms, about 10 seconds, for the end of the lock report.
			for (int i = 0; i < 100 && !printed.toString().contains("End of lock status report."); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Variable: prog.Main.counter"), printed.toString());
		assertTrue(printed.toString().contains("End of lock status report."), printed.toString());

		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// readAllBytes blocks until the callback closes the connection, so sent holds both
			// whole reports.
			String sent = new String(socket.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(sent.contains("Variable: prog.Main.counter"), sent);
			assertTrue(sent.contains("End of lock status report."), sent);
		}
	}
}
