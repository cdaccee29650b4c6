package com.ibm.contest.instrumentation.taskwriting;

import com.ibm.contest.instrumentation.WarningsHandler;

import java.io.IOException;

/**
 * Shared by the task types of one instrumentation action: once writing tasks has failed, no more
 * tasks are written.
 */
public class ActionHandler {
    private final WarningsHandler warningsHandler;
    /** Volatile, since classes may be instrumented at load time by several threads. */
    private volatile boolean ioExceptionOccurred = false;

    public ActionHandler(WarningsHandler warningsHandler) {
        this.warningsHandler = warningsHandler;
    }

    public boolean didIoExceptionOccur() {
        return ioExceptionOccurred;
    }

    public void flagIoExceptionOccurred() {
        ioExceptionOccurred = true;
    }

    public void reportFailure(IOException e) {
        flagIoExceptionOccurred();
        warningsHandler.warn("Could not write coverage tasks, no more are written", e);
    }
}
