/*
 * handle picks the class-load or static tasks file from the current state and overwrites it with
 * one task per line. It then deletes the other file, so at most one of the two remains for the
 * class. Any IOException goes to the shared ActionHandler, which stops all later writes.
 */
package com.ibm.contest.instrumentation.taskwriting;

import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.runtime.VerbosePrinter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes the coverage tasks of one class, one task a line, in place of the tasks written for it
 * before.
 */
public class TasksFileWriter {

    private TasksFileWriter() { }

    public static void handle(TypeHandler type, String className, List<String> tasks, String classSource) {
        // Once any write in this action has failed, every later call returns at once.
        if (type.actionHandler.didIoExceptionOccur()) {
            return;
        }
        ExistingFilesForClassName existing = new ExistingFilesForClassName(type, className);
        boolean classLoad = StateHolder.getState() == State.TEST_CLASS_LOAD_INSTRUMENTATION;
        File file = classLoad ? existing.classLoadFile : existing.staticFile;
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try {
                for (String task : tasks) {
                    writer.write(task);
                    writer.newLine();
                }
            } finally {
                // Closing in finally releases the file even when a write throws.
                writer.close();
            }
            // This step is reached only after a successful write, so on a failure the older file
            // is kept.
            File other = classLoad ? existing.staticFile : existing.classLoadFile;
            if (other.exists() && !other.delete()) {
                throw new IOException("could not delete " + other);
            }
            VerbosePrinter.log("wrote " + tasks.size() + " tasks of " + classSource + " to " + file);
        } catch (IOException e) {
            // The failure is not rethrown, so instrumentation goes on without tasks.
            type.actionHandler.reportFailure(e);
        }
    }
}
