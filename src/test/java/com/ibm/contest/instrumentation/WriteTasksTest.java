/*
 * Compares WriteTasks with instrumentation. WriteTasks runs over a compiled two-class program with
 * four kinds of coverage switched on. It must report two classes, leave Main's bytes and backup
 * untouched, and write six .tasks files. Instrumenting the same folder must then leave exactly the
 * same tasks files behind.
 */
package com.ibm.contest.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.State;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WriteTasks writes the tasks files, the same as instrumenting writes, and changes no class.
 */
class WriteTasksTest {
    @TempDir
    File dir;

    @Test
    void writesTheTasksOfTheInstrumentationAndChangesNoClass() throws Exception {
        // Starting in the WRITE_TASKS state with four coverage kinds on is what makes six tasks
        // files expected below.
        BehindLicenceCheck.start(State.WRITE_TASKS, InstrumentTest.properties(dir, "methodCoverage = true",
            "basicBlockCoverage = true", "synchronizationCoverage = true", "lockStatus = true"));
        File classes = new TestProgram(dir, "p.Main", InstrumentTest.MAIN, "p.Skipped", InstrumentTest.SKIPPED).classesDir;
        File main = new File(classes, "p/Main.class");
        byte[] mainBytes = Files.readAllBytes(main.toPath());

        String report = InstrumentTest.act(InstrumentTest.command(WriteTasks.class), List.of(classes));
        // The report line is the folder path, a colon and a newline, then the class count.
        assertTrue(report.contains(classes + ":\n2 classes - wrote tasks\n"), report);
        assertArrayEquals(mainBytes, Files.readAllBytes(main.toPath()));
        assertFalse(new File(classes, "p/Main.class_backup").exists());
        Map<String, List<String>> written = tasks();
        // The key set is printed on failure, so a missing or extra tasks file shows by name.
        assertEquals(6, written.size(), written.keySet().toString());

        // Instrumenting the same folder rewrites the tasks files; equal maps afterwards show that
        // both actions write the same tasks.
        ClassGroupResults results = new InstrumentationAction(null, false).instrumentFiles(List.of(classes), false, true, false);
        assertEquals(2, results.getSuccessfuls().size());
        assertEquals(written, tasks());
    }

    /**
     * Reads every .tasks file under dir/com_ibm_contest into a map from path to lines; the TreeMap
     * keeps paths sorted, so failure messages list them in a fixed order.
     */
    private Map<String, List<String>> tasks() throws Exception {
        Map<String, List<String>> tasks = new TreeMap<>();
        for (Path file : Files.walk(new File(dir, "com_ibm_contest").toPath()).filter(f -> f.toString().endsWith(".tasks")).toArray(Path[]::new)) {
            tasks.put(file.toString(), Files.readAllLines(file));
        }
        return tasks;
    }
}
