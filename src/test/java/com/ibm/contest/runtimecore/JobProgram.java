package com.ibm.contest.runtimecore;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.State;
import com.ibm.contest.instrumentation.TestProgram;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test code only: a small program whose two threads take two nested locks, wait (timed, so it
 * always waits) and notify, and write a field and array cells. It is started at test runtime
 * behind the licence check, with the given properties, output under the given directory, no noise
 * and no randomising.
 */
public final class JobProgram {

	static final String SOURCE = String.join("\n",
			"package prog;",
			"public class Main {",
			"  static final Object first = new Object();",
			"  static final Object second = new Object();",
			"  static int counter;",
			"  static int[] cells = new int[2];",
			"  public static void main(String[] args) throws Exception {",
			"    prepare();",
			"    if (args.length == 0) work();",
			"    System.out.println(\"counter \" + counter);",
			"  }",
			"  static void prepare() {",
			"    counter = 0;",
			"  }",
			"  static void work() throws InterruptedException {",
			"    Worker[] workers = { new Worker(0), new Worker(1) };",
			"    for (Worker w : workers) w.start();",
			"    for (Worker w : workers) w.join();",
			"  }",
			"  static void step(int id) throws InterruptedException {",
			"    synchronized (first) {",
			"      if (id == 0) first.wait(1);",
			"      else first.notifyAll();",
			"      synchronized (second) {",
			"        counter++;",
			"        cells[id] = counter;",
			"      }",
			"    }",
			"  }",
			"  static class Worker extends Thread {",
			"    final int id;",
			"    Worker(int id) { this.id = id; }",
			"    public void run() {",
			"      try { for (int i = 0; i < 3; i++) step(id); }",
			"      catch (InterruptedException e) { throw new RuntimeException(e); }",
			"    }",
			"  }",
			"}");

	/** The output root, dir/com_ibm_contest. */
	public final File contestDir;
	private final ClassLoader loader;

	/**
	 * @param properties KingProperties lines that switch the jobs on
	 */
	public JobProgram(File dir, String... properties) throws Exception {
		this(SOURCE, dir, properties);
	}

	/**
	 * @param source another program, whose class prog.Main has the main method
	 * @param properties KingProperties lines that switch the jobs on
	 */
	public JobProgram(String source, File dir, String... properties) throws Exception {
		File propertiesFile = new File(dir, "KingProperties");
		List<String> lines = new ArrayList<>(List.of("output=" + dir.getAbsolutePath(), "random=false",
				"noiseFrequency=0", "datagramFaultInjectionMode=disabled", "targetClasses=prog"));
		lines.addAll(List.of(properties));
		Files.write(propertiesFile.toPath(), lines);
		contestDir = new File(dir, "com_ibm_contest");
		BehindLicenceCheck.start(State.TEST_CLASS_LOAD_INSTRUMENTATION, propertiesFile);
		loader = new TestProgram(new File(dir, "program"), "prog.Main", source).instrumentedLoader();
	}

	/** Runs the program's main once and returns what it printed; with an argument, work() is not called. */
	public String run(String... args) throws Exception {
		return TestProgram.runMain(loader, "prog.Main", args);
	}

	/** The lines of every trace file in an inner directory of the output root, file by file. */
	public List<List<String>> traces(String innerDir) throws Exception {
		List<List<String>> traces = new ArrayList<>();
		File[] files = new File(contestDir, innerDir).listFiles((d, name) -> name.endsWith(".trace"));
		Arrays.sort(files);
		for (File f : files) {
			traces.add(Files.readAllLines(f.toPath()));
		}
		return traces;
	}
}
