/*
 * Tests static instrumentation of a class folder and a jar, the status checker, and
 * uninstrumentation. BeforeAll starts the runtime in static-instrumentation state with coverage
 * on, p.Skipped excluded, an exclude-tasks file and an exit listener. Every task file and trace
 * goes under the shared home/com_ibm_contest. Each test compiles a small program into its own
 * fresh dir and runs the Instrument command with System.out captured. It then checks the printed
 * report, the backups and the task files, and runs the instrumented code in new JVMs, which read
 * the same properties through contest.preferences. Because home is shared, task files can hold
 * tasks from earlier tests.
 */
package com.ibm.contest.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.State;
import com.ibm.contest.runtime.BeforeJoinListener;
import com.ibm.contest.runtime.MethodExitListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Static instrumentation of a folder of classes and of a jar, behind the licence check; then the
 * status check and the uninstrumentation of what was instrumented.
 */
class InstrumentTest {
    /** Line 5's monitor enter is left out by excludeTasks, so only its two exits are instrumented. */
    static final String MAIN = "package p;\n"
        + "import com.ibm.contest.instrumentation.Instrumentation;\n"
        + "public class Main extends Thread {\n"
        + "  static int count;\n"
        + "  static synchronized void inc(int k) { if (k < 0) return; count++; }\n"
        + "  static int down(int n) { while (n > 0) n--; return n; }\n"
        + "  Main(String s) { super(new StringBuilder(s).append(s.isEmpty() ? 1 : down(3)).toString()); }\n"
        + "  public static void main(String[] args) throws Exception {\n"
        + "    Thread t = new Thread(() -> { for (int i = 0; i < 1000; i++) inc(i); });\n"
        + "    t.start();\n"
        + "    for (int i = 0; i < 1000; i++) inc(i);\n"
        + "    t.join();\n"
        + "    Object lock = new Object();\n"
        + "    synchronized (lock) { lock.wait(down(1) + 1, 1); }\n"
        + "    Instrumentation.disable(); synchronized (lock) { count++; } Instrumentation.enable();\n"
        + "    System.out.println(new Main(\"count \").getName() + count + \" \" + new Skipped().twice(21));\n"
        + "  }\n"
        + "}\n";
    /**
     * p.Skipped is named in excludedClasses, so instrumentation must leave its bytes as they are.
     */
    static final String SKIPPED = "package p;\n"
        + "class Skipped { int twice(int x) { return 2 * x; } }\n";
    /**
     * Main("count ") appends down(3), which is 0, giving "count 0". count is then 2001: each
     * thread calls inc 1000 times with k >= 0, and the block between disable and enable adds one
     * more. twice(21) gives 42.
     */
    static final String PRINTED = "count 02001 42\n";

    /**
     * home is shared by all tests: it holds the properties, the listeners/ folder and
     * com_ibm_contest.
     */
    @TempDir
    static File home;
    /**
     * dir is new for each test and holds that test's compiled program.
     */
    @TempDir
    File dir;

    /** An extension, so that method exits and joins are instrumented too. */
    public static class ExitListener implements MethodExitListener, BeforeJoinListener {
        /**
         * The bodies are empty because only the listener types matter to instrumentation.
         */
        public void methodExitEvent(String location, boolean isExn) { }
        public void beforeJoinEvent(String location, Thread thread, long millis, int nanos) { }
    }

    @BeforeAll
    static void behindLicenceCheck() throws Exception {
        File excluded = new File(home, "excluded.tasks");
        // The two lines are the exclude-task entries for inc(int)'s bme and ame events.
        Files.writeString(excluded.toPath(), "p Main.java inc(int) bme 5 1\np Main.java inc(int) ame 5 1\n");
        // listeners/ is looked for beside the properties file, so it goes in home.
        new File(home, "listeners").mkdir();
        Files.writeString(new File(home, "listeners/exits.xml").toPath(),
            "<listeners><extension class=\"" + ExitListener.class.getName() + "\"/></listeners>");
        // Output also points at home, so the task files of every test land in
        // home/com_ibm_contest.
        BehindLicenceCheck.start(State.STATIC_INSTRUMENTATION, properties(home, "excludedClasses = p.Skipped",
            "methodCoverage = true", "basicBlockCoverage = true", "synchronizationCoverage = true", "lockStatus = true", "random = false",
            "writeAllTasks = true", "excludeTasks = " + excluded));
    }

    static File properties(File dir, String... lines) throws Exception {
        File file = new File(dir, "KingProperties");
        // output always comes first and points at the given dir; the given lines follow, one per
        // line.
        Files.writeString(file.toPath(), "output = " + dir + "\n" + String.join("\n", lines) + "\n");
        return file;
    }

    static <T extends StaticAction> T command(Class<T> c) throws Exception {
        // The command classes are built through a declared no-arg constructor with setAccessible,
        // so that constructor need not be public.
        Constructor<T> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Runs the command on the paths and returns what it printed. */
    static String act(StaticAction command, List<File> paths) throws Exception {
        PrintStream orig = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream is set to autoflush so the captured report is complete when read. finally
        // puts the real System.out back even when act throws.
        System.setOut(new PrintStream(printed, true));
        try {
            command.act(paths, true, false);
        } finally {
            System.setOut(orig);
        }
        return printed.toString();
    }

    /** Runs main in a new JVM, with the class path of the tests after the given one. */
    static String java(String classPath, String... mainAndArgs) throws Exception {
        return java(0, classPath, mainAndArgs);
    }

    static String java(int exitCode, String classPath, String... mainAndArgs) throws Exception {
        // The given path goes ahead of the test class path, so the program's classes come from it.
        // contest.preferences passes on the properties file that this JVM uses.
        List<String> command = new java.util.ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            classPath + File.pathSeparator + System.getProperty("java.class.path"),
            "-Dcontest.preferences=" + System.getProperty("contest.preferences"), "-Dcontest.verbose=0"));
        command.addAll(Arrays.asList(mainAndArgs));
        Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe, and stderr
        // is merged in.
        String printed = new String(java.getInputStream().readAllBytes());
        // The printed output is the failure message when the exit code differs.
        assertEquals(exitCode, java.waitFor(), printed);
        return printed;
    }

    /**
     * Entry point for the child JVM. start is given no properties file, so the preferences come
     * from -Dcontest.preferences set by java(). The named class's main then runs with no
     * arguments.
     */
    public static class RunBehindLicenceCheck {
        public static void main(String[] args) throws Exception {
            BehindLicenceCheck.start(State.TEST_STATICALLY_INSTRUMENTED_CLASSES, null);
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }

    /** The program's classes in a folder and in a jar. */
    List<File> program() throws Exception {
        // Main and Skipped are both compiled into one classes folder.
        File classes = new TestProgram(dir, "p.Main", MAIN, "p.Skipped", SKIPPED).classesDir;
        File jar = new File(dir, "app.jar");
        // The jar tool runs as a module in a child JVM. -C makes every entry name start at p/.
        java("", "-m", "jdk.jartool/sun.tools.jar.Main", "cf", jar.getPath(), "-C", classes.getPath(), "p");
        return Arrays.asList(classes, jar);
    }

    @Test
    void instrumentsFolderAndJarThatThenRunAsBefore() throws Exception {
        List<File> paths = program();
        File classes = paths.get(0);
        File skipped = new File(classes, "p/Skipped.class");
        byte[] skippedBytes = Files.readAllBytes(skipped.toPath());
        byte[] jarBytes = Files.readAllBytes(paths.get(1).toPath());

        // Both paths go through one command, so the report has a section for each.
        String report = act(command(Instrument.class), paths);
        for (File path : paths) {
            // Each path reports Main as instrumented and Skipped as excluded.
            assertTrue(report.contains(path + ":\n1 classes - instrumented\n1 classes - excluded per request\n"), report);
        }
        // In a folder, each changed class is backed up as <name>.class_backup beside it. A jar is
        // backed up whole as app.jar_backup, with its original bytes.
        assertTrue(new File(classes, "p/Main.class_backup").isFile());
        assertArrayEquals(jarBytes, Files.readAllBytes(new File(dir, "app.jar_backup").toPath()));
        assertArrayEquals(skippedBytes, Files.readAllBytes(skipped.toPath()));
        // An excluded class keeps its bytes and gets no backup.
        assertFalse(new File(classes, "p/Skipped.class_backup").exists());
        File contest = new File(home, "com_ibm_contest");
        assertTrue(Files.readAllLines(new File(contest, "methods/tasks/p.Main.tasks").toPath())
            .contains("p Main.java down(int) me 6 1"));
        List<String> synchTasks = Files.readAllLines(new File(contest, "synchronization/tasks/p.Main.tasks").toPath());
        assertTrue(synchTasks.contains("p Main.java main(String[]) wt 14 1 1 0"), synchTasks.toString());
        // all.tasks has tasks that the per-kind files need not show, such as inc(int)'s bmx;
        // writeAllTasks = true is set in BeforeAll.
        assertTrue(Files.readAllLines(new File(contest, "all.tasks").toPath()).contains("p Main.java inc(int) bmx 5 1"));

        // A second run over the jar reports it as already instrumented.
        assertTrue(act(command(Instrument.class), paths.subList(1, 2)).contains("already instrumented"));
        // The folder and a class inside it, given together, must leave no .tmp file anywhere under
        // dir.
        act(command(Instrument.class), List.of(classes, new File(classes, "p/Main.class")));
        assertTrue(Files.walk(dir.toPath()).noneMatch(f -> f.toString().endsWith(".tmp")));

        for (File path : paths) {
            // Each instrumented copy runs in a new JVM and prints the same text as the plain
            // program.
            assertEquals(PRINTED, java(path.getPath(), RunBehindLicenceCheck.class.getName(), "p.Main"));
        }
        // Those runs wrote synchronization traces into home. traces[0] is whichever file is listed
        // first.
        File[] traces = new File(contest, "synchronization").listFiles((d, name) -> name.endsWith(".trace"));
        List<String> traced = Files.readAllLines(traces[0].toPath());
        // Every traced line after the header is a task from instrumentation time, and at least one
        // line was traced.
        assertTrue(synchTasks.containsAll(traced.subList(1, traced.size())), traced + " in " + synchTasks);
        assertTrue(traced.size() > 1);
    }

    /** A class's own start() and join(long, int) are its own methods: no target, no class to look up. */
    @Test
    void ownMethodsNamedLikeTargetsAreLeftAlone() throws Exception {
        // Own declares start() and join(long, int) itself and calls them from go().
        File classes = new TestProgram(dir, "p.Own", "package p;\nclass Own {\n  int n;\n  void start() { n++; }\n"
            + "  void join(long millis, int nanos) { n += nanos; }\n  void go() { start(); join(1L, 2); }\n}\n").classesDir;
        String report = act(command(Instrument.class), List.of(classes));
        // The report must count the class as instrumented and must not say "not found".
        assertTrue(report.contains("1 classes - instrumented") && !report.contains("not found"), report);
    }

    /** An archive that is not a zip, given as a path or nested in a jar, keeps its bytes. */
    @Test
    void archivesThatAreNotZipsKeepTheirBytes() throws Exception {
        // The text content makes this file unreadable as a zip, although it is named .jar.
        File notZip = new File(dir, "not.jar");
        Files.writeString(notZip.toPath(), "not a zip");
        File outer = new File(dir, "outer.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outer))) {
            // The nested entry is not a zip either, but it sits inside a valid outer jar.
            zip.putNextEntry(new ZipEntry("lib/inner.jar"));
            zip.write("not a zip".getBytes());
        }
        String report = act(command(Instrument.class), List.of(notZip, outer));
        // Each unreadable archive is reported by its path, and the nested one as outer:entry.
        assertTrue(report.contains(notZip + ": Could not parse as a zip")
            && report.contains(outer + ":lib/inner.jar: Could not parse as a zip"), report);
        // Both unreadable archives keep their bytes: the file itself and the entry inside the
        // rewritten outer jar.
        assertEquals("not a zip", Files.readString(notZip.toPath()));
        try (ZipFile zip = new ZipFile(outer)) {
            assertEquals("not a zip", new String(zip.getInputStream(zip.getEntry("lib/inner.jar")).readAllBytes()));
        }
    }

    /** Each case of a switch starts a basic block, whether javac makes it a tableswitch or a lookupswitch. */
    @Test
    void everySwitchCaseStartsABlock() throws Exception {
        // Both methods use the same case bodies. String.format fills in the two labels after case
        // 0: 1 and 2 are next to each other, while 1000 and 2000 are far apart.
        String cases = "    switch (k) {\n      case 0: return 10;\n      case %d: return 11;\n"
            + "      case %d: return 12;\n      default: return 13;\n    }\n  }\n";
        File classes = new TestProgram(dir, "p.Sw", "package p;\nclass Sw {\n  static int dense(int k) {\n"
            + String.format(cases, 1, 2) + "  static int sparse(int k) {\n" + String.format(cases, 1000, 2000) + "}\n").classesDir;
        act(command(Instrument.class), List.of(classes));
        List<String> blocks = Files.readAllLines(new File(home, "com_ibm_contest/basicBlocks/tasks/p.Sw.tasks").toPath());
        // Each method must have the listed bb tasks for its case bodies.
        assertTrue(blocks.containsAll(List.of("p Sw.java dense(int) bb 5 1", "p Sw.java dense(int) bb 8 1",
            "p Sw.java sparse(int) bb 13 1", "p Sw.java sparse(int) bb 16 1")), blocks.toString());
    }

    @Test
    void codeBetweenDisableAndEnableIsLeftAlone() throws Exception {
        // Only the classes folder is instrumented here.
        act(command(Instrument.class), program().subList(0, 1));
        List<String> tasks = Files.readAllLines(new File(home, "com_ibm_contest/synchronization/tasks/p.Main.tasks").toPath());
        // The wait's synchronized block gets its bme task. No task carries the position of the
        // synchronized block between disable and enable.
        assertTrue(tasks.contains("p Main.java main(String[]) bme 14 1 0 0"), tasks.toString());
        assertFalse(tasks.toString().contains(" 15 "), tasks.toString());
    }

    @Test
    void statusCheckerCountsEachPathWithoutLicence() throws Exception {
        List<File> paths = program();
        act(command(Instrument.class), paths);
        File skipped = new File(paths.get(0), "p/Skipped.class");
        // Three bytes that do not form a class file, written after the jar was made, so only the
        // folder holds them.
        Files.write(new File(paths.get(0), "p/Broken.class").toPath(), new byte[] { 1, 2, 3 });
        // The checker runs with an empty path of its own and without BehindLicenceCheck, and must
        // still exit with 0. It gets the folder, the jar and Skipped.class as a single file.
        String printed = java(0, "", InstrumentedStatusChecker.class.getName(), paths.get(0).getPath(),
            paths.get(1).getPath(), skipped.getPath());
        // The folder holds Main (instrumented), Skipped (not) and Broken (unparsable). The jar
        // holds only Main and Skipped. The single file is reported on one line.
        assertTrue(printed.contains(paths.get(0) + ":\n1 classes - instrumented\n1 classes - not instrumented\n"
            + "1 classes - could not parse the class\n" + paths.get(1) + ":\n1 classes - instrumented\n"
            + "1 classes - not instrumented\n" + skipped + " - not instrumented\n"), printed);
        // -all is not an accepted option, so the checker prints its usage and never reaches the
        // path after it.
        String usage = java(0, "", InstrumentedStatusChecker.class.getName(), "-all", skipped.getPath());
        assertTrue(usage.contains("usage: java " + InstrumentedStatusChecker.class.getName()
            + " [-noRecurse] [-includeJars] path...\n") && !usage.contains(skipped.getPath()), usage);
    }

    @Test
    void uninstrumentBringsBackTheBackups() throws Exception {
        List<File> paths = program();
        File main = new File(paths.get(0), "p/Main.class");
        byte[] mainBytes = Files.readAllBytes(main.toPath());
        byte[] jarBytes = Files.readAllBytes(paths.get(1).toPath());
        act(command(Instrument.class), paths);
        // Uninstrumenting the same two paths must bring back Main's class bytes and the jar's
        // bytes exactly.
        Uninstrumentor.uninstrument(paths, true);
        assertArrayEquals(mainBytes, Files.readAllBytes(main.toPath()));
        assertArrayEquals(jarBytes, Files.readAllBytes(paths.get(1).toPath()));
    }
}
