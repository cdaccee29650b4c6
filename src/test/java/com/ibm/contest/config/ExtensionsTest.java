/*
 * Runs one job program with two listener registry files in listeners/ and checks what the
 * extensions printed. The BeforeAll step writes and compiles two MethodEntryListener classes into
 * ext/classes, which both registry files name as their classpath. It then runs the job once and
 * keeps the whole output in printed. Both tests only read that string, so they share a single run.
 */
package com.ibm.contest.config;

import com.ibm.contest.runtimecore.JobProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two registry files in listeners/ beside the properties file: one names a method-entry listener
 * on its own class path, the other a missing class and then a listener that is therefore skipped.
 */
class ExtensionsTest {

	@TempDir
	static File dir;
	static String printed;

	/**
	 * Each generated listener prints its text and then the third space-separated field of the
	 * location. The tests below expect that field to be a method signature such as main(String[]).
	 */
	private static String printer(String name, String text) {
		return "package ext;\n"
				+ "public class " + name + " implements com.ibm.contest.runtime.MethodEntryListener {\n"
				+ "  public " + name + "(com.ibm.contest.runtime.ReplayParams replay) { }\n"
				+ "  public void methodEntryEvent(String location) {\n"
				+ "    System.out.println(\"" + text + " \" + location.split(\" \")[2]);\n"
				+ "  }\n"
				+ "}\n";
	}

	@BeforeAll
	static void runWithExtensions() throws Exception {
		File src = new File(dir, "ext/src/ext");
		src.mkdirs();
		Files.writeString(new File(src, "EntryPrinter.java").toPath(), printer("EntryPrinter", "entered"));
		Files.writeString(new File(src, "SkippedPrinter.java").toPath(), printer("SkippedPrinter", "skipped"));
		// The listeners refer only to tool types, so the folder or jar that Registrar was loaded
		// from is enough as the compile class path.
		String toolClasses = new File(Registrar.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The compiler returns 0 only when both sources compile.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", toolClasses, "-d",
				new File(dir, "ext/classes").getPath(), new File(src, "EntryPrinter.java").getPath(),
				new File(src, "SkippedPrinter.java").getPath()));
		File listeners = new File(dir, "listeners");
		listeners.mkdirs();
		Files.writeString(new File(listeners, "printer.xml").toPath(), "<?xml version=\"1.0\"?>\n"
				+ "<listeners classpath=\"../ext/classes\">\n"
				+ "  <extension class=\"ext.EntryPrinter\" deferrable=\"false\" typeCount=\"1\"/>\n"
				+ "</listeners>\n");
		// ext.Missing has no class file, so it cannot be loaded. SkippedPrinter comes after it in
		// the same file.
		Files.writeString(new File(listeners, "broken.xml").toPath(), "<?xml version=\"1.0\"?>\n"
				+ "<listeners classpath=\"../ext/classes\">\n"
				+ "  <extension class=\"ext.Missing\"/>\n"
				+ "  <extension class=\"ext.SkippedPrinter\"/>\n"
				+ "</listeners>\n");
		// The job runs with the properties that JobProgram sets up in dir. The listeners/ folder
		// sits beside those properties.
		printed = new JobProgram(dir).run();
	}

	@Test
	void registryRegistersTheNamedListener() {
		// The three entries must be adjacent and in this order, one per line.
		assertTrue(printed.contains("entered main(String[])\nentered prepare()\nentered work()\n"), printed);
		assertTrue(printed.contains("entered step(int)\n"), printed);
	}

	@Test
	void aBadEntrySkipsTheRestOfItsFileOnly() {
		// Nothing from broken.xml prints, since its listener comes after the bad entry.
		// printer.xml's listener still prints.
		assertFalse(printed.contains("skipped"), printed);
		assertTrue(printed.contains("entered"), printed);
	}
}
