/*
 * Checks the Instrument command under a trial licence that caps the number of classes. Twelve
 * empty classes are compiled and packed into app.jar, which is instrumented in place. The report
 * must count ten classes as instrumented and give the limit message, and the jar must keep as many
 * entries as its backup copy. Then the plain classes folder is instrumented, and no .tmp file may
 * remain under the temporary directory.
 */
package com.ibm.contest.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.ClassNumLimit;
import com.ibm.contest.config.State;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With a trial licence, an archive of more classes than the limit gets the first ones instrumented
 * and keeps all the others; a folder past the limit keeps no temporary file.
 */
class TrialLimitTest {
    @TempDir
    File dir;

    @Test
    void archivePastTheLimitKeepsAllItsEntries() throws Exception {
        // Set up the static-instrumentation state before anything is instrumented, since the
        // commands below act on the state it sets.
        BehindLicenceCheck.start(State.STATIC_INSTRUMENTATION, InstrumentTest.properties(dir), true);
        List<String> sources = new ArrayList<>();
        // Twelve classes is two more than the ten the report is expected to count, so the limit is
        // surely passed; names and sources alternate in the order TestProgram takes them.
        for (int i = 1; i <= 12; i++) {
            sources.add("p.C" + i);
            sources.add("package p; class C" + i + " { }");
        }
        File classes = new TestProgram(dir, sources.toArray(new String[0])).classesDir;
        File jar = new File(dir, "app.jar");
        // The -C option makes the entries relative to the classes folder, so the jar holds
        // p/C1.class to p/C12.class.
        InstrumentTest.java("", "-m", "jdk.jartool/sun.tools.jar.Main", "cf", jar.getPath(), "-C", classes.getPath(), "p");

        String report = InstrumentTest.act(InstrumentTest.command(Instrument.class), List.of(jar));
        assertTrue(report.contains("10 classes - instrumented\n") && report.contains(ClassNumLimit.HIT_MSG), report);
        // The _backup jar is the untouched input, so equal sizes mean the two classes past the
        // limit were kept, not dropped.
        try (ZipFile instrumented = new ZipFile(jar); ZipFile orig = new ZipFile(jar + "_backup")) {
            assertEquals(orig.size(), instrumented.size());
        }
        // The folder run passes the same limit; afterwards a walk of the whole temporary directory
        // must find no .tmp file.
        InstrumentTest.act(InstrumentTest.command(Instrument.class), List.of(classes));
        assertTrue(Files.walk(dir.toPath()).noneMatch(f -> f.toString().endsWith(".tmp")));
    }
}
