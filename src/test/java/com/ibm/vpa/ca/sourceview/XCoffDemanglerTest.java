/*
 * Runs XCoffDemangler.main on a file of names and captures what it prints. Each non-empty line is
 * printed with a running number and its demangled form, and a name that is not mangled, such as
 * printf, is printed unchanged. A missing file produces a message on System.err starting with
 * "file not found: ".
 */
package com.ibm.vpa.ca.sourceview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XCoffDemanglerTest {

	@Test
	void mainPrintsEachNameOfTheFileDemangled(@TempDir Path dir) throws Exception {
		Path names = Files.writeString(dir.resolve("names.txt"),
				"__ct__3FooFv\n\nbar__3BarCFi\nget__3VecYTi_Fv\n__ct__Q1_3FooFv\nprintf\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			XCoffDemangler.main(new String[] { names.toString() });
		} finally {
			System.setOut(out);
		}
		// The blank second line of the file is skipped without using a number, so the third name
		// prints as 1. The expected output ends with a line separator.
		assertEquals(String.join(System.lineSeparator(), "0 - Foo::Foo()", "1 - Bar::bar(int) const",
				"2 - Vec<const int>::get()", "3 - Foo::Foo()", "4 - printf", ""), printed.toString());
	}

	@Test
	void mainSaysWhenTheFileIsNotFound(@TempDir Path dir) {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			XCoffDemangler.main(new String[] { dir.resolve("missing.txt").toString() });
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().startsWith("file not found: "), printed.toString());
	}
}
