/*
 * Checks that, without a licence, nothing is changed. Each command run by its main must print that
 * the licence file is not found, and a direct StaticAction call must throw. After that, the Main
 * class bytes must be unchanged, no backup may exist, and no tasks directory may have been
 * written.
 */
package com.ibm.contest.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without a licence file the commands and the driver call stop at the licence check and change
 * nothing.
 */
class WithoutLicenceTest {
    @TempDir
    File dir;

    @Test
    void staticActionsAreRefused() throws Exception {
        // Only the preferences path is given, and BehindLicenceCheck.start is never called, so
        // every action below meets the licence check without a licence.
        System.setProperty("contest.preferences", InstrumentTest.properties(dir, "methodCoverage = true").getPath());
        File classes = new TestProgram(dir, "p.Main", InstrumentTest.MAIN, "p.Skipped", InstrumentTest.SKIPPED).classesDir;
        File main = new File(classes, "p/Main.class");
        byte[] mainBytes = Files.readAllBytes(main.toPath());
        // Both static commands are tried through the InstrumentTest helper with the classes folder
        // as their argument.
        for (Class<?> command : new Class<?>[] { Instrument.class, WriteTasks.class }) {
            String printed = InstrumentTest.java(1, "", command.getName(), classes.getPath());
            assertTrue(printed.contains("license file not found"), printed);
        }
        // The direct call gets past no command-line code, so the refusal must come from the check
        // inside the action itself.
        assertThrows(RuntimeException.class, () -> StaticAction.actOnPaths(List.of(classes), null, true, false));
        assertArrayEquals(mainBytes, Files.readAllBytes(main.toPath()));
        assertFalse(new File(classes, "p/Main.class_backup").exists());
        // The tasks folder would exist if any tasks had been written before the refusal.
        assertFalse(new File(dir, "com_ibm_contest/methods/tasks").exists());
    }
}
