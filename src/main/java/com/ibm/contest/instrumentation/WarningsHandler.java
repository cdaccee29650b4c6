/*
 * Deduplicates warnings: every call logs the full detail, but each distinct stripped message
 * reaches the console at most once, and only while the run state is class-load instrumentation.
 * The set of distinct messages is kept for later retrieval through getGenericWarnings.
 */
package com.ibm.contest.instrumentation;

import com.ibm.contest.config.State;
import com.ibm.contest.config.StateHolder;
import com.ibm.contest.runtime.VerbosePrinter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * concatenates warnings, queues some for later printing
 *
 */
public class WarningsHandler {
    private final Set<String> genericWarningMsgs = new HashSet<String>(2);
    /**
     * The state is read once, when the handler is constructed; later state changes do not turn
     * printing on or off.
     */
    private final boolean printMsgs = StateHolder.getState() == State.TEST_CLASS_LOAD_INSTRUMENTATION;
    private static final String ENDL = System.getProperty("line.separator");

    public void warn(String strippedMsg, String verboseCause) {
        addGenericAndPrint(strippedMsg);
        VerbosePrinter.log(strippedMsg + ENDL + verboseCause);
    }

    private void addGenericAndPrint(String strippedMsg) {
        // add runs first and returns false for a repeat, so a message is recorded even when
        // printing is off and never printed twice.
        if (genericWarningMsgs.add(strippedMsg) && printMsgs) {
            VerbosePrinter.verbosePrint(strippedMsg + " (see log)", VerbosePrinter.WARNING);
        }
    }

    public void warn(String strippedMsg, Exception verboseReason) {
        addGenericAndPrint(strippedMsg);
        VerbosePrinter.log(strippedMsg, verboseReason);
    }

    /**
     * Read-only view of the live set, so it also shows warnings added after this call.
     */
    Collection<String> getGenericWarnings() {
        return Collections.unmodifiableSet(genericWarningMsgs);
    }
}
