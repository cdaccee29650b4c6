package com.ibm.contest.instrumentation;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test code only: compiles a small program, instruments its classes the way the tool does
 * (ClassStreamInstrumentor with an InstrumentationAction, after BehindLicenceCheck has set up the
 * state), loads the instrumented bytes and runs the program's main.
 */
public final class TestProgram {

	/** Where the compiled (uninstrumented) classes are. */
	public final File classesDir;

	/**
	 * @param sources pairs of (fully qualified class name, source text)
	 */
	public TestProgram(File dir, String... sources) throws Exception {
		classesDir = new File(dir, "classes");
		classesDir.mkdirs();
		File srcDir = new File(dir, "src");
		String[] args = new String[sources.length / 2 + 2];
		args[0] = "-d";
		args[1] = classesDir.getPath();
		for (int i = 0; i < sources.length; i += 2) {
			File f = new File(srcDir, sources[i].replace('.', '/') + ".java");
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), sources[i + 1]);
			args[i / 2 + 2] = f.getPath();
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, args) != 0) {
			throw new AssertionError("test program does not compile");
		}
	}

	/** Instruments every class of the program in memory and returns a loader that defines them. */
	public ClassLoader instrumentedLoader() throws Exception {
		URLClassLoader plain = new URLClassLoader(new URL[] { classesDir.toURI().toURL() },
				TestProgram.class.getClassLoader());
		InstrumentationAction action = new InstrumentationAction(null, false);
		Map<String, byte[]> instrumented = new HashMap<>();
		try {
			for (File f : Files.walk(classesDir.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
				if (!f.getName().endsWith(".class")) {
					continue;
				}
				String name = classesDir.toPath().relativize(f.toPath()).toString()
						.replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(f)) {
					new ClassStreamInstrumentor(in, f.getPath()).instrumentInto(out, action, plain);
				}
				instrumented.put(name, out.toByteArray());
			}
		} finally {
			action.close();
		}
		return new ClassLoader(TestProgram.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				byte[] b = instrumented.get(name);
				if (b == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, b, 0, b.length);
			}
		};
	}

	/** Runs main of the named class from the loader and returns what it printed. */
	public static String runMain(ClassLoader loader, String mainClass, String... args) throws Exception {
		Method main = loader.loadClass(mainClass).getMethod("main", String[].class);
		PrintStream orig = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			main.invoke(null, (Object) args);
		} finally {
			System.setOut(orig);
		}
		return printed.toString();
	}
}
