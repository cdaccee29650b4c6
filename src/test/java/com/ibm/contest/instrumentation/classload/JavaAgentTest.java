/*
 * Drives the class-load hook directly, without a running agent. A properties file targets package
 * prog and turns on method coverage and saving. The hook is allocated without its constructor, and
 * its action and output directory are set by reflection. Class bytes of three compiled classes go
 * through transform: only the targeted ones come back as new bytes, and a lookup from the hook's
 * own shadow loader gets null. The new bytes are then defined and run, which must save a copy and
 * write a methods trace naming main and run.
 */
package com.ibm.contest.instrumentation.classload;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.State;
import com.ibm.contest.instrumentation.InstrumentationAction;
import com.ibm.contest.instrumentation.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sun.misc.Unsafe;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The class-load hook, built as JavaAgent.premain builds it once the licence check has passed. */
class JavaAgentTest {

	@Test
	void transformsTargetedClassesWhoseEventsReachManager(@TempDir File dir) throws Exception {
		File propertiesFile = new File(dir, "KingProperties");
		// The output root is the test directory, with no randomness and no noise; prog is the only
		// targeted package, and instrumented classes are saved.
		Files.write(propertiesFile.toPath(), List.of("output=" + dir.getAbsolutePath(), "random=false",
				"noiseFrequency=0", "datagramFaultInjectionMode=disabled", "targetClasses=prog",
				"methodCoverage=true", "saveInstrumented=true"));
		BehindLicenceCheck.start(State.TEST_CLASS_LOAD_INSTRUMENTATION, propertiesFile);
		TestProgram program = new TestProgram(new File(dir, "program"),
				"prog.Main", "package prog; public class Main { public static void main(String[] a) {"
						+ " new Worker().run(); System.out.println(\"done\"); } }",
				"prog.Worker", "package prog; public class Worker extends Thread { public void run() { } }",
				"other.Plain", "package other; public class Plain { }");

		Instrumentor hook = newInstrumentorBehindTheCheck();
		// The null parent keeps the test classpath out of this loader, so it sees the compiled
		// program and the platform classes only.
		ClassLoader app = new URLClassLoader(new URL[] { program.classesDir.toURI().toURL() }, null);
		byte[] main = transform(hook, app, "prog/Main", program);
		byte[] worker = transform(hook, app, "prog/Worker", program);
		assertNotNull(main);
		assertNotNull(worker);
		// other.Plain lies outside targetClasses=prog, and a null result from a class file
		// transformer means the original bytes are kept.
		assertNull(transform(hook, app, "other/Plain", program));
		// Classes that the instrumentor itself looks up through its shadow loader come back
		// through the hook; they are left alone.
		Method shadow = Instrumentor.class.getDeclaredMethod("getShadowClassLoaderFor", ClassLoader.class);
		shadow.setAccessible(true);
		// The shadow loader is got from the private static method for app, and a request coming
		// from it must also return null.
		assertNull(transform(hook, (ClassLoader) shadow.invoke(null, app), "prog/Worker", program));

		// Defines only the two transformed classes; standard delegation first asks the test
		// loader, so every other class, including the runtime the instrumented code calls, comes
		// from there.
		ClassLoader instrumented = new ClassLoader(JavaAgentTest.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				byte[] b = name.equals("prog.Main") ? main : name.equals("prog.Worker") ? worker : null;
				if (b == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, b, 0, b.length);
			}
		};
		// Running main executes the instrumented calls, which write the trace checked below.
		assertEquals("done", TestProgram.runMain(instrumented, "prog.Main").trim());
		File contestDir = new File(dir, "com_ibm_contest");
		// The saved copy's name is the internal class name with its slash replaced by an
		// underscore.
		assertTrue(new File(contestDir, "instrumentedClasses/prog_Main.class").isFile());
		File[] traces = new File(contestDir, "methods").listFiles((d, n) -> n.endsWith(".trace"));
		assertNotNull(traces);
		// Only the first .trace file is read; both main and run are expected in it.
		String traced = Files.readString(traces[0].toPath());
		assertTrue(traced.contains(" main(String[]) "), traced);
		assertTrue(traced.contains(" run() "), traced);
	}

	private static byte[] transform(Instrumentor hook, ClassLoader loader, String name, TestProgram program)
			throws Exception {
		// Reads the uncompiled bytes for an internal name with slashes, the form the hook
		// receives.
		byte[] bytes = Files.readAllBytes(new File(program.classesDir, name + ".class").toPath());
		return hook.transform(loader, name, null, null, bytes);
	}

	/** Its constructor starts with the licence check, so its fields are filled as it fills them. */
	private static Instrumentor newInstrumentorBehindTheCheck() throws Exception {
		// Unsafe.allocateInstance creates the object without running any constructor, so the
		// licence check in it never runs, and every field stays at its default until set below.
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Instrumentor hook = (Instrumentor) ((Unsafe) theUnsafe.get(null)).allocateInstance(Instrumentor.class);
		// The action is made after the state has been started, the same way TestProgram makes its
		// action.
		InstrumentationAction action = new InstrumentationAction(null, false);
		set(hook, "instAction", action);
		set(hook, "instrumentedFilesDir", action.instrumentedFilesDir);
		// The output directory of the action is created before any transform can save into it.
		action.instrumentedFilesDir.mkdirs();
		return hook;
	}

	/**
	 * Sets a private field of the hook by name; a renamed field makes getDeclaredField throw
	 * NoSuchFieldException.
	 */
	private static void set(Instrumentor hook, String name, Object value) throws Exception {
		Field f = Instrumentor.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(hook, value);
	}
}
